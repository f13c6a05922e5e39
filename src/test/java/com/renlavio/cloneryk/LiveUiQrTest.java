package com.renlavio.cloneryk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveUiQrTest {

	/** An NV21 frame (grey chroma) whose luminance shows the QR code of text on white. */
	static byte[] qrFrame(String text, int width, int height) throws Exception {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				boolean inside = x >= left && x < left + side && y >= top && y < top + side;
				frame[y * width + x] = (byte) (inside && code.get(x - left, y - top) ? 0 : 255);
			}
		return frame;
	}

	@Test
	public void qrButtonOpensCaptureAndScannedAddressFillsForm() throws Exception {
		MainActivity main = LiveUiDialogTest.launchMain();
		main.BeforeLiveCustomDialog();
		ArrayList<View> found = new ArrayList<View>();
		main.liveCustomDialog.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.scan_qr), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();

		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "rtmp://host/app/key"));
		assertEquals("rtmp://host/app/", ((EditText) main.liveCustomDialog.findViewById(R.id.rtmpurl)).getText().toString());
		assertEquals("key", ((EditText) main.liveCustomDialog.findViewById(R.id.streamkey)).getText().toString());
	}

	@Test
	public void captureDecodesPreviewFrameAndReturnsText() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MipcaActivityCapture capture = Robolectric.setupActivity(MipcaActivityCapture.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = capture.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		byte[] blank = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(blank, (byte) 128);
		shadowOf(camera).invokePreviewCallback(blank);
		assertFalse(capture.isFinishing());

		shadowOf(camera).invokePreviewCallback(qrFrame("rtmp://host/app/key", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("rtmp://host/app/key", shadowOf(capture).getResultIntent().getStringExtra("result"));
		assertTrue(shadowOf(camera).isReleased());
	}
}
