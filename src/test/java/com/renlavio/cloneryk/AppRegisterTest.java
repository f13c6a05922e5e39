/*
 * Tests registration through RegisterActivity's field checks and CheckRegisterService's request to
 * the licence server. app.iRegistation holds the state: 0 means none and 1 means pending. The
 * service works in the background, so the service tests poll for up to about five seconds, 500
 * steps of 10 ms, before asserting.
 */
package com.renlavio.cloneryk;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	GlobalValue app;
	VendorServer server;

	@Before
	public void setUp() {
		app = (GlobalValue) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Fills name, email and serial, then clicks the register button, which shows an alert when the
	 * entry is refused.
	 */
	private void enter(RegisterActivity a, String name, String email, String sn) {
		((EditText) a.findViewById(R.id.regname)).setText(name);
		((EditText) a.findViewById(R.id.regemail)).setText(email);
		((EditText) a.findViewById(R.id.regsn)).setText(sn);
		a.findViewById(R.id.regbutton).performClick();
	}

	private String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emptyFieldOrInvalidSerialIsRefusedOnScreen() {
		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		// An empty name is caught first; a filled form with a serial it rejects gets invalid_sn.
		// In both cases the state stays 0 and the screen stays open.
		enter(a, "", "me@example.com", "DA02-1234");
		assertEquals(app.getString(R.string.should_not_empty), alertText());
		enter(a, "Me", "me@example.com", "DA02-1234");
		assertEquals(app.getString(R.string.invalid_sn), alertText());
		assertEquals(0, app.iRegistation);
		assertFalse(a.isFinishing());
	}

	@Test
	public void licenceServerRefusesTheRegistration() throws Exception {
		// With this server's answer for the serial below, the service drops the state from pending
		// back to 0.
		server = AppTestSupport.startVendorServer(tmp.getRoot(), "[]", "{}");
		app.Name = "Me";
		app.Email = "me@example.com";
		app.SN = "not-a-serial";
		app.iRegistation = 1;
		// Creating the service starts its check; the loop waits until the state leaves 1 or time
		// runs out.
		Robolectric.buildService(CheckRegisterService.class).create();
		for (int i = 0; i < 500 && app.iRegistation == 1; i++)
			Thread.sleep(10);
		assertEquals(0, app.iRegistation);
		// A fresh GlobalValue loaded from storage shows that the 0 was saved, not only set in
		// memory.
		GlobalValue restarted = new GlobalValue();
		Utils.LoadSettings(restarted, app);
		assertEquals(0, restarted.iRegistation);
	}

	/** State 1 with its name, email and serial survives a restart; the screen and the service use them. */
	@Test
	public void pendingRegistrationKeepsItsEntriesAfterARestart() throws Exception {
		app.Name = "Me";
		app.Email = "me@example.com";
		app.SN = "AB-12";
		app.iRegistation = 1;
		Utils.SaveSettings(app, app);
		app.Name = app.Email = app.SN = "";
		app.iRegistation = 0;
		Utils.LoadSettings(app, app);     // what GlobalValue.onCreate does on a restart

		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		assertEquals("me@example.com", ((EditText) a.findViewById(R.id.regemail)).getText().toString());
		final String[] query = new String[1];
		// A server on a free loopback port records the query of one /register request and answers
		// 200 with no body, since a length of -1 sends none.
		HttpServer unanswered = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		unanswered.createContext("/register", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		unanswered.start();
		// Points the app's requests at this server.
		HttpRequest.VendorServer = "http://localhost:" + unanswered.getAddress().getPort();
		Robolectric.buildService(CheckRegisterService.class).create();
		for (int i = 0; i < 500 && query[0] == null; i++)
			Thread.sleep(10);
		unanswered.stop(0);
		// The email's @ is percent-encoded. An empty answer leaves the state at 1.
		assertEquals("name=Me&email=me%40example.com&sn=AB-12", query[0]);
		assertEquals(1, app.iRegistation);
	}
}
