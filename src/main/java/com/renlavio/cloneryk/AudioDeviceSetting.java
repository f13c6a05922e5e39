/*
 * Lets the user pick the audio channel count, the audio source and whether audio is captured while
 * recording. All three are stored as integer fields on the GlobalValue application object.
 * onCreate shows the stored values in the controls, and each control handler writes its new value
 * back and persists every setting through Utils.SaveSettings.
 */
package com.renlavio.cloneryk;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class AudioDeviceSetting extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_device_setting);

		// 1 checks mono and 2 checks stereo; any other stored value leaves both unchecked.
		if (((GlobalValue) getApplication()).iAudioChannel == 1){
			((RadioButton) (findViewById(R.id.mono))).setChecked(true);
		}
		else if (((GlobalValue) getApplication()).iAudioChannel == 2){
			((RadioButton) (findViewById(R.id.stereo))).setChecked(true);
		}		
    	CheckBox cb = (CheckBox)findViewById(R.id.checkBox);
    	// Stored as 1 for on and 0 for off.
    	cb.setChecked(((GlobalValue) getApplication()).iAudioWhileRec == 1 ? true : false);   //0=off,1=on
    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((GlobalValue) getApplication()).iAudioWhileRec = isChecked ? 1 : 0;
				Utils.SaveSettings((GlobalValue) getApplication(), AudioDeviceSetting.this);				
			}
		});
		// 0 selects USB and 1 the microphone; other values leave both unchecked.
		if (((GlobalValue) getApplication()).iAudioSource == 0){
			((RadioButton) (findViewById(R.id.usb))).setChecked(true);
		}
		else if (((GlobalValue) getApplication()).iAudioSource == 1){
			((RadioButton) (findViewById(R.id.mic))).setChecked(true);
		}		
	}

	/**
	 * Wired to the channel radio buttons. The value changes only when the clicked button is
	 * checked, but the settings are saved either way.
	 */
	public void onChannelRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.mono:	            
	            if (checked)
	            	((GlobalValue) getApplication()).iAudioChannel = 1;
	    		Utils.SaveSettings((GlobalValue) getApplication(), AudioDeviceSetting.this);
				break;
	        case R.id.stereo:
	            if (checked)
	            	((GlobalValue) getApplication()).iAudioChannel = 2;
	    		Utils.SaveSettings((GlobalValue) getApplication(), AudioDeviceSetting.this);
				break;
	    }
	}
	
	/**
	 * Same pattern for the source buttons: USB stores 0 and mic stores 1.
	 */
	public void onChannelRadioButtonClicked1(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.usb:	            
	            if (checked)
	            	((GlobalValue) getApplication()).iAudioSource = 0;
	    		Utils.SaveSettings((GlobalValue) getApplication(), AudioDeviceSetting.this);
				break;
	        case R.id.mic:
	            if (checked)
	            	((GlobalValue) getApplication()).iAudioSource = 1;
	    		Utils.SaveSettings((GlobalValue) getApplication(), AudioDeviceSetting.this);
				break;
	    }
	}
}
