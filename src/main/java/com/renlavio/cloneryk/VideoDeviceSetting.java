/*
 * Screen that edits three picture settings and an on/off flag, all held as fields of the
 * application object cast to GlobalValue. The checkbox writes the flag and enables or disables the
 * three seek bars. Each seek bar writes its value, updates its percent label and persists through
 * Utils.SaveSettings on every change. The fields are read once in onCreate to set up the widgets,
 * so the application object is the only state this screen keeps.
 */
package com.renlavio.cloneryk;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoDeviceSetting extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bcssettingdialog);
		// Only 0 disables the bars and any other value enables them, while the checkbox below is
		// checked only for exactly 1.
		if (((GlobalValue)getApplication()).iEnableBCS==0) 
		{
			((SeekBar)findViewById(R.id.brightnessbar)).setEnabled(false);
			((SeekBar)findViewById(R.id.contrastbar)).setEnabled(false);
			((SeekBar)findViewById(R.id.saturationbar)).setEnabled(false);
		}
		else
		{
			((SeekBar)findViewById(R.id.brightnessbar)).setEnabled(true);
			((SeekBar)findViewById(R.id.contrastbar)).setEnabled(true);
			((SeekBar)findViewById(R.id.saturationbar)).setEnabled(true);			
		}
		CheckBox cb=((CheckBox)findViewById(R.id.checkBox));
		// The listener is attached before setChecked below. If the restored state differs from the
		// box's current one, it runs once during setup and rewrites and saves the same flag.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((GlobalValue)getApplication()).iEnableBCS=isChecked?1:0;
				// The flag is saved before the bars are toggled: a checked box stores 1 and an
				// unchecked box stores 0.
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoDeviceSetting.this);
				if (((GlobalValue)getApplication()).iEnableBCS==0) 
				{
					((SeekBar)findViewById(R.id.brightnessbar)).setEnabled(false);
					((SeekBar)findViewById(R.id.contrastbar)).setEnabled(false);
					((SeekBar)findViewById(R.id.saturationbar)).setEnabled(false);
				}
				else
				{
					((SeekBar)findViewById(R.id.brightnessbar)).setEnabled(true);
					((SeekBar)findViewById(R.id.contrastbar)).setEnabled(true);
					((SeekBar)findViewById(R.id.saturationbar)).setEnabled(true);			
				}
			}
		});
		// setMax(99) gives positions 0..99 for the stored values 1..100, so value v sets position
		// v-1. They are applied before the seek bar listeners are attached, so restoring them
		// triggers no write or save.
		cb.setChecked(((GlobalValue)getApplication()).iEnableBCS==1);
		((SeekBar)findViewById(R.id.brightnessbar)).setMax(99);
		((SeekBar)findViewById(R.id.brightnessbar)).setProgress(((GlobalValue)getApplication()).iBrightness-1);
		((TextView)findViewById(R.id.brightnessnum)).setText(((GlobalValue)getApplication()).iBrightness+"%");
		((SeekBar)findViewById(R.id.contrastbar)).setMax(99);
		((SeekBar)findViewById(R.id.contrastbar)).setProgress(((GlobalValue)getApplication()).iContrast-1);
		((TextView)findViewById(R.id.contrastnum)).setText(((GlobalValue)getApplication()).iContrast+"%");
		((SeekBar)findViewById(R.id.saturationbar)).setMax(99);
		((SeekBar)findViewById(R.id.saturationbar)).setProgress(((GlobalValue)getApplication()).iSaturation-1);
		((TextView)findViewById(R.id.saturationnum)).setText(((GlobalValue)getApplication()).iSaturation+"%");
		((SeekBar)findViewById(R.id.brightnessbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    // Position 0..99 is stored as 1..100, so a thumb at 49 stores 50 and the label reads
		    // 50%. Saving runs on every step of a drag, not only when the touch ends.
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	((GlobalValue)getApplication()).iBrightness=progress+1;
				((TextView)findViewById(R.id.brightnessnum)).setText(((GlobalValue)getApplication()).iBrightness+"%");
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoDeviceSetting.this);				
		    }

		    // The touch start and stop callbacks are empty because all the work happens in
		    // onProgressChanged.
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
		((SeekBar)findViewById(R.id.contrastbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    // Uses the same mapping as brightness: position p stores p+1, updates the label and
		    // saves at once.
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	((GlobalValue)getApplication()).iContrast=progress+1;
				((TextView)findViewById(R.id.contrastnum)).setText(((GlobalValue)getApplication()).iContrast+"%");
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoDeviceSetting.this);				
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
		((SeekBar)findViewById(R.id.saturationbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    // Uses the same mapping again: position p stores p+1 as the saturation and saves on
		    // every step.
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	((GlobalValue)getApplication()).iSaturation=progress+1;
				((TextView)findViewById(R.id.saturationnum)).setText(((GlobalValue)getApplication()).iSaturation+"%");
				Utils.SaveSettings(((GlobalValue)getApplication()),VideoDeviceSetting.this);				
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
	}

}
