/*
 * Tests the About screen's update check against a local vendor server. Each test serves a version
 * file whose code is the installed versionCode plus an offset. It then taps the list's first item
 * and inspects the alert that follows. An offset of 1 must give an offer whose positive button
 * opens the served download address. An offset of 0 must give the up-to-date message built from
 * the installed versionName. tearDown stops any server a test started.
 */
package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	VendorServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** Serves a newest version `ahead` above the app's own and runs the About screen's check. */
	private AlertDialog checkFromAbout(AboutActivity a, int ahead) throws Exception {
		// The offset is added to the installed code, so the served version stays relative to
		// whatever the build's own code is; for example, code 7 with ahead 1 serves 8.
		int code = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
		server = AppTestSupport.startVendorServer(tmp.getRoot(), "[]",
				"{\"versionCode\":" + (code + ahead) + ",\"versionName\":\"9.9\",\"url\":\"http://localhost/app.apk\"}");
		((ListView) a.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		return AppTestSupport.waitForAlert();
	}

	@Test
	public void newerVersionIsOffered() throws Exception {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		AlertDialog offer = checkFromAbout(a, 1);
		assertTrue(shadowOf(offer).getMessage().toString().contains("9.9"));
		AppTestSupport.press(offer, DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://localhost/app.apk", download.getDataString());
	}

	@Test
	public void upToDateAppSaysSoOnAbout() throws Exception {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		AlertDialog said = checkFromAbout(a, 0);
		String name = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		assertEquals(a.getString(R.string.update_latest, name), shadowOf(said).getMessage().toString());
	}
}
