package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import vendorserver.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the App* tests: the vendor server stand-in on a free port, files, waiting. */
class AppTestSupport {

	static VendorServer startVendorServer(File dir, String blacklistJson, String versionJson) throws IOException {
		File blacklist = write(new File(dir, "blacklist.json"), blacklistJson.getBytes("UTF-8"));
		File version = write(new File(dir, "version.json"), versionJson.getBytes("UTF-8"));
		VendorServer server = new VendorServer(0, blacklist, version).start();
		HttpRequest.VendorServer = "http://localhost:" + server.getPort();
		return server;
	}

	static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Presses a dialog button; the dialog runs the button's listener through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until an alert dialog shows (work done on other threads posts to it). */
	static AlertDialog waitForAlert() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
				return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog shown");
	}
}
