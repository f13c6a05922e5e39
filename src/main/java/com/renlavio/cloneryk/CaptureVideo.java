/*
 * Shows and edits the video resolution, bitrate and maximum duration held on the GlobalValue
 * application object. Resolution is stored as an index into resitems. Bitrate (in KBps) and
 * duration (in minutes) are stored as numbers, and a duration of 0 means no limit. Each editor
 * updates its field, refreshes its label and persists all settings through Utils.SaveSettings;
 * cancelling a dialog changes nothing.
 */
package com.renlavio.cloneryk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class CaptureVideo extends BaseActivity {

	/**
	 * iVideoRes indexes this array, so its order must match the values already stored in settings.
	 */
	final String[] resitems = new String[]{"1920X1080", "1280X720", "720X480"};
	/**
	 * Entry 0 is a label, not a number, and is handled separately wherever entries are parsed.
	 */
	final String[] durationlist = new String[]{"Infinity", "3", "5", "8", "9", "10", "15", "20", "25", "30", "40", "50", "60", "90", "120", "150", "180", "210", "240", "270"};
	/**
	 * Every entry must parse as an integer, since both the preselect loop and the confirm handler
	 * call parseInt on it.
	 */
	final String[] bitratelist = new String[]{"100", "200", "300", "400", "500", "700", "1000", "1500", "2000", "2500", "3000", "4000", "5000", "6000", "7000", "8000", "9000", "10000"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_video);
		((TextView)findViewById(R.id.resolution)).setText(resitems[((GlobalValue)getApplication()).iVideoRes]);
		((TextView)findViewById(R.id.bitrate)).setText(((GlobalValue)getApplication()).iVideoBitrate + "KBps");
		// A duration of 0 or below shows the Infinity string instead of a minute count.
		if (((GlobalValue)getApplication()).iVideoDuration >= 1)
			((TextView)findViewById(R.id.duration)).setText(((GlobalValue)getApplication()).iVideoDuration + "Min");
		else
			((TextView)findViewById(R.id.duration)).setText(R.string.Infinity);
	}

    public void OnChangeResClicked(View view){
    	showPopupMenu(resitems, new ResultCallBack3() {		

			@Override
			public void callback(int flag) {
				((GlobalValue)getApplication()).iVideoRes = flag;
				((TextView)findViewById(R.id.resolution)).setText(resitems[((GlobalValue)getApplication()).iVideoRes]);
				Utils.SaveSettings((GlobalValue)getApplication(), CaptureVideo.this);				
			}
		});
    }

    /**
     * Opens a picker over bitratelist indices 0 to 17 that shows the bitrate strings; button1
     * confirms and button2 cancels.
     */
    public void OnChangeBitrateClicked(View view){
        final Dialog d = new Dialog(CaptureVideo.this);
        d.setContentView(R.layout.numberpickerdialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        d.setTitle(R.string.bitrate);
        ((TextView)(d.findViewById(R.id.title))).setText(R.string.bitrate);
        ((TextView)(d.findViewById(R.id.unit))).setText("KBps");
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(bitratelist.length - 1);
        np.setMinValue(0);   // min value 0
        np.setDisplayedValues(bitratelist);
        // Stops the wheel from wrapping from the last entry back to the first.
        np.setWrapSelectorWheel(false);
        
        // Preselects the entry equal to the stored bitrate; if none matches, the picker keeps its
        // starting value.
        for(int i=0; i<bitratelist.length; i++){
        	if (Integer.parseInt(bitratelist[i]) == ((GlobalValue)getApplication()).iVideoBitrate)
                np.setValue(i);
        }
        b1.setOnClickListener(new View.OnClickListener()
        {
            // Converts the picked index back to a number; for example, index 6 stores 1000.
            @Override
            public void onClick(View v) { 
                ((GlobalValue)getApplication()).iVideoBitrate = Integer.parseInt(bitratelist[np.getValue()]);
				((TextView)findViewById(R.id.bitrate)).setText(((GlobalValue)getApplication()).iVideoBitrate + "KBps");
				Utils.SaveSettings((GlobalValue)getApplication(), CaptureVideo.this);				
                d.dismiss();
            }    
        });
        b2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { 
                 d.dismiss();
            }    
        });
        d.show();
    	
    }
    
    /**
     * Same dialog as for bitrate, except that index 0 stands for no limit and stores 0.
     */
    public void OnChangeDurationClicked(View view){
        final Dialog d = new Dialog(CaptureVideo.this);
        d.setContentView(R.layout.numberpickerdialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        d.setTitle(R.string.duration);
        ((TextView)(d.findViewById(R.id.title))).setText(R.string.duration);
        ((TextView)(d.findViewById(R.id.unit))).setText("Min");
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(durationlist.length-1);
        np.setMinValue(0);   // min value 0
        np.setDisplayedValues(durationlist);
        np.setWrapSelectorWheel(false);
        if (((GlobalValue)getApplication()).iVideoDuration == 0)
            np.setValue(0);
        
        // Starts at 1 because parseInt on "Infinity" would throw NumberFormatException.
        for(int i=1; i<durationlist.length; i++){
        	if (Integer.parseInt(durationlist[i]) == ((GlobalValue)getApplication()).iVideoDuration)
                np.setValue(i);
        }
        b1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) { 
            	// Index 0 saves 0 and shows Infinity; other indices store their minutes, so index
            	// 4 stores 9.
            	if (np.getValue() == 0){
                    ((GlobalValue)getApplication()).iVideoDuration = 0;
    				((TextView)findViewById(R.id.duration)).setText(R.string.Infinity);
            	}
            	else {
                    ((GlobalValue)getApplication()).iVideoDuration = Integer.parseInt(durationlist[np.getValue()]);
    				((TextView)findViewById(R.id.duration)).setText(((GlobalValue)getApplication()).iVideoDuration + "Min");
            	}
    			Utils.SaveSettings((GlobalValue)getApplication(), CaptureVideo.this);
                d.dismiss();
            }    
        });
        b2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { 
                 d.dismiss();
            }    
        });
        d.show();
    	
    }
}
