/*
 * Tests the settings screens, which edit fields of GlobalValue and save them. restarted() loads
 * the saved settings into a new GlobalValue, which is how each test proves a change survives a
 * restart without disturbing app. The tests cover app start, navigation from the settings list,
 * edits made through dialogs, and cancelled edits.
 */
package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	GlobalValue app;

	@Before
	public void setUp() {
		app = (GlobalValue) RuntimeEnvironment.getApplication();
	}

	private String text(BaseActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads from app's storage into a fresh GlobalValue, leaving app's own fields as they are.
	 */
	private GlobalValue restarted() {
		GlobalValue fresh = new GlobalValue();
		Utils.LoadSettings(fresh, app);
		return fresh;
	}

	@Test
	public void startLoadsSavedSettingsAndStartsRegisterCheck() {
		// Starting the app has already started CheckRegisterService.
		assertEquals(CheckRegisterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		GlobalValue other = restarted();
		other.iLiveRes = 2;
		// The value is saved from another instance, so only a reload in onCreate can bring 2 into
		// app.
		Utils.SaveSettings(other, app);
		app.onCreate();
		assertEquals(2, app.iLiveRes);
	}

	@Test
	public void settingScreenLeadsToEachScreen() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		// rows and screens are parallel: each row's click must start the screen at the same index.
		int[] rows = {R.id.setting_videodevice, R.id.setting_audiodevice, R.id.setting_capturevideo,
				R.id.setting_capturepicture, R.id.setting_videolive, R.id.setting_watermark,
				R.id.setting_videostyle, R.id.setting_about, R.id.setting_register};
		Class<?>[] screens = {VideoDeviceSetting.class, AudioDeviceSetting.class, CaptureVideo.class,
				CapturePicture.class, VideoLive.class, WaterMark.class, VideoStyle.class, AboutActivity.class,
				RegisterActivity.class};
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void changesAreShownSavedAndSurviveRestart() {
		CaptureVideo video = Robolectric.setupActivity(CaptureVideo.class);
		video.OnChangeResClicked(null);
		// Resolution dialog item 2 shows as 720X480 and is saved as iVideoRes 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("720X480", text(video, R.id.resolution));
		video.OnChangeDurationClicked(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(2);
		// button1 confirms the picker; index 2 shows as 5Min and is saved as 5.
		d.findViewById(R.id.button1).performClick();
		assertEquals("5Min", text(video, R.id.duration));

		WaterMark mark = Robolectric.setupActivity(WaterMark.class);
		mark.OnChangeColorClicked(null);
		// The swatches sit in the first child of the dialog's content; swatch 7 sets red.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		swatches.getChildAt(7).performClick();
		assertEquals(Color.rgb(255, 0, 0), ((ColorDrawable) mark.findViewById(R.id.color).getBackground()).getColor());

		// Choosing stereo is saved as iAudioChannel 2.
		AudioDeviceSetting audio = Robolectric.setupActivity(AudioDeviceSetting.class);
		((RadioButton) audio.findViewById(R.id.stereo)).performClick();

		// the title edit comes last: any later save would also store it
		VideoLive live = Robolectric.setupActivity(VideoLive.class);
		live.OnTitleClicked(null);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(0)).setText("My show");
		AppTestSupport.press(edit, DialogInterface.BUTTON_POSITIVE);
		assertEquals("My show", text(live, R.id.title));

		GlobalValue fresh = restarted();
		assertEquals(2, fresh.iVideoRes);
		assertEquals(5, fresh.iVideoDuration);
		assertEquals("My show", fresh.cLiveTitle);
		assertEquals(Color.rgb(255, 0, 0), fresh.iWaterMarkColor);
		assertEquals(2, fresh.iAudioChannel);

		// app's resolution is cleared, then reloaded to 2, so the screens built next show the
		// saved values.
		app.iVideoRes = 0;
		Utils.LoadSettings(app, app);
		CaptureVideo again = Robolectric.setupActivity(CaptureVideo.class);
		assertEquals("720X480", text(again, R.id.resolution));
		assertEquals("5Min", text(again, R.id.duration));
		assertTrue(((RadioButton) Robolectric.setupActivity(AudioDeviceSetting.class).findViewById(R.id.stereo)).isChecked());
	}

	@Test
	public void cancelChangesNothing() {
		CaptureVideo video = Robolectric.setupActivity(CaptureVideo.class);
		int bitrate = app.iVideoBitrate;
		video.OnChangeBitrateClicked(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(0);
		// button2 closes the picker without applying its value, so the label and the saved bitrate
		// stay as they were.
		d.findViewById(R.id.button2).performClick();
		assertEquals(bitrate + "KBps", text(video, R.id.bitrate));

		VideoLive live = Robolectric.setupActivity(VideoLive.class);
		String title = app.cLiveTitle;
		live.OnTitleClicked(null);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(0)).setText("Other");
		// The negative button discards the typed title.
		AppTestSupport.press(edit, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(title, text(live, R.id.title));

		GlobalValue fresh = restarted();
		assertEquals(bitrate, fresh.iVideoBitrate);
		assertEquals(title, fresh.cLiveTitle);
	}
}
