/*
 * Activity that only shows its layout; it reads no settings and installs no listeners.
 */
package com.renlavio.cloneryk;

import android.os.Bundle;

public class VideoStyle extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_style);
	}
}
