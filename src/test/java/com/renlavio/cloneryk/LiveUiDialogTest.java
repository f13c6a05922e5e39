package com.renlavio.cloneryk;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveUiDialogTest {

	/** The main screen, after the host's part of Facebook's start (its init provider) is done. */
	static MainActivity launchMain() {
		Robolectric.setupContentProvider(FacebookInitProvider.class, "com.renlavio.cloneryk.FacebookInitProvider");
		return CameraTestSupport.launchMain().get();
	}

	@Test
	public void beforeLiveChoicesAreSavedAndUsedForTheStream() throws Exception {
		final MediaFormat[] video = new MediaFormat[1];
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				new ShadowMediaCodec.CodecConfig.Codec() {
					public void process(ByteBuffer in, ByteBuffer out) {
						out.put(in);
					}

					public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) {
						video[0] = format;
					}
				}));
		MainActivity main = launchMain();
		CameraTestSupport.connect(main);
		main.BeforeLiveDialog("rtmp://localhost:1/app/", "key");
		Dialog options = ShadowDialog.getLatestDialog();

		options.findViewById(R.id.liveres).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		options.findViewById(R.id.livebitrate).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(8);
		picker.findViewById(R.id.button1).performClick();

		GlobalValue saved = new GlobalValue();
		Utils.LoadSettings(saved, main);
		assertEquals(0, saved.iLiveRes);
		assertEquals(2000, saved.iLiveBitrate);

		options.findViewById(R.id.startlive).performClick();
		CameraTestSupport.waitUntil(() -> video[0] != null);
		assertEquals(1920, video[0].getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(1080, video[0].getInteger(MediaFormat.KEY_HEIGHT));
		assertEquals(2000 * 1000, video[0].getInteger(MediaFormat.KEY_BIT_RATE));
	}

	@Test
	public void shareOffersTheLiveAddress() {
		MainActivity main = launchMain();
		((GlobalValue) RuntimeEnvironment.getApplication()).LiveAddress = "https://www.twitch.tv/me";
		main.BeforeLiveDialog("rtmp://host/app/", "key");
		ShadowDialog.getLatestDialog().findViewById(R.id.liveshare).performClick();

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.twitch.tv/me"));
	}

	@Test
	public void emptyUrlOrKeyKeepsCustomFormOpen() {
		MainActivity main = launchMain();
		main.BeforeLiveCustomDialog();
		Dialog form = main.liveCustomDialog;
		((EditText) form.findViewById(R.id.rtmpurl)).setText("rtmp://host/app/");
		((EditText) form.findViewById(R.id.streamkey)).setText("");
		form.findViewById(R.id.startlive).performClick();
		assertTrue(form.isShowing());
		((EditText) form.findViewById(R.id.rtmpurl)).setText("");
		((EditText) form.findViewById(R.id.streamkey)).setText("key");
		form.findViewById(R.id.startlive).performClick();
		assertTrue(form.isShowing());
	}
}
