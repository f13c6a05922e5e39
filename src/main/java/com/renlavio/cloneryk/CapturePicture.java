/*
 * Shows and changes the snapshot file format. iSnapShotFormat on GlobalValue is an index into
 * pictureformat: 0 for JPEG and 1 for PNG.
 */
package com.renlavio.cloneryk;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CapturePicture extends BaseActivity {

	final String[] pictureformat = new String[]{"JPEG", "PNG"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_picture);
		((TextView)findViewById(R.id.format)).setText(pictureformat[((GlobalValue)getApplication()).iSnapShotFormat]);		
	}

    public void OnChangeFormatClicked(View view){
    	// The popup reports the chosen index as flag, which is stored directly, shown and then
    	// saved with all other settings.
    	showPopupMenu(pictureformat, new ResultCallBack3() {
			@Override
			public void callback(int flag) {
				((GlobalValue)getApplication()).iSnapShotFormat = flag;
				((TextView)findViewById(R.id.format)).setText(pictureformat[((GlobalValue)getApplication()).iSnapShotFormat]);
				Utils.SaveSettings((GlobalValue)getApplication(), CapturePicture.this);				
			}
		});
    }
}
