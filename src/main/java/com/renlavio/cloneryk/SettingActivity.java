/*
 * The settings screen opened from the main screen: one row for each setting screen, About and
 * registration; a tap opens that screen.
 */
package com.renlavio.cloneryk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SettingActivity extends BaseActivity {

	/**
	 * Parallel to screens: a tap on rows[i] opens screens[i]. The loop indexes screens by
	 * rows.length, so both arrays must grow together, keeping the same order.
	 */
	final int[] rows = {R.id.setting_videodevice, R.id.setting_audiodevice, R.id.setting_capturevideo,
			R.id.setting_capturepicture, R.id.setting_videolive, R.id.setting_watermark,
			R.id.setting_videostyle, R.id.setting_about, R.id.setting_register};
	final Class<?>[] screens = {VideoDeviceSetting.class, AudioDeviceSetting.class, CaptureVideo.class,
			CapturePicture.class, VideoLive.class, WaterMark.class,
			VideoStyle.class, AboutActivity.class, RegisterActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		for (int i = 0; i < rows.length; i++) {
			// A final local, so each listener captures its own screen rather than the loop index.
			final Class<?> screen = screens[i];
			findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SettingActivity.this, screen));
				}
			});
		}
	}
}
