/*
 * Checks that CheckBlackListThread fills BlackList.blacklist from the local server and stores it.
 * A second run after the server stops must keep the stored copy, which LoadBlackList then brings
 * back.
 */
package com.renlavio.cloneryk;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppBlacklistTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	VendorServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	@Test
	public void fetchedFromVendorServerStoredAndKeptWhenServerIsGone() throws Exception {
		server = AppTestSupport.startVendorServer(tmp.getRoot(),
				"[{\"VendorId\":4660,\"ProductId\":22136,\"Mask\":3,\"Title\":\"Blocked grabber\"},"
				+ "{\"ProductName\":\"Cam X\",\"Mask\":4,\"Title\":\"Cam X\"}]", "{}");
		// The activity is only built, not set up, and serves as context and as the inner thread's
		// outer instance.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// run() is called on the test thread rather than start(), so the asserts need no waiting.
		main.new CheckBlackListThread().run();
		assertEquals(2, BlackList.blacklist.size());
		assertEquals("Blocked grabber", BlackList.blacklist.get(0).Title);

		server.stop();
		server = null;
		main.new CheckBlackListThread().run();
		// The in-memory list is emptied so that the next asserts can only pass from what was
		// stored.
		BlackList.blacklist = new ArrayList<BlackListItem>();
		BlackList.LoadBlackList(main);
		assertEquals(2, BlackList.blacklist.size());
		assertEquals(22136, BlackList.blacklist.get(0).ProductId);
	}
}
