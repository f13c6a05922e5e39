/*
 * Drives AboutActivity and Browser under Robolectric. The about screen's version label, its
 * four-row list and its home and help handlers are checked by the Browser intent each one starts.
 * Browser is then checked for loading the page it is given and for taking the requested
 * orientation. Each click is followed by exactly one openedUrl call, so every check reads the
 * intent that click started.
 */
package com.renlavio.cloneryk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppAboutTest {

	/**
	 * Takes the next started intent off Robolectric's queue and checks that it targets Browser.
	 * The page address comes back from the "url" extra.
	 */
	private String openedUrl(AboutActivity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Browser.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("url");
	}

	@Test
	public void versionRowsAndButtonsOpenTheirPages() {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Ver: 1.00", ((TextView) a.findViewById(R.id.appver)).getText().toString());
		ListView rows = (ListView) a.findViewById(R.id.listView1);
		assertEquals(4, rows.getAdapter().getCount());
		// A null row view is passed, so only the position and id, both set to the row index, reach
		// the listener.
		rows.performItemClick(null, 1, 1);
		// Only the start of the address is compared, so whatever follows OS= is left free.
		assertTrue(openedUrl(a).startsWith("https://www.vendor.example/app/feedback?AppName=CV&AppVersion=100&OS="));
		rows.performItemClick(null, 2, 2);
		assertTrue(openedUrl(a).startsWith("https://www.vendor.example/app-faq?"));
		rows.performItemClick(null, 3, 3);
		assertEquals("https://support.vendor.example/portal/newticket", openedUrl(a));
		// The handlers are called directly with a null View.
		a.OnHomePageClicked(null);
		assertTrue(openedUrl(a).startsWith("https://www.vendor.example/?"));
		a.OnHelpClicked(null);
		assertTrue(openedUrl(a).startsWith("https://www.vendor.example/app-faq?"));
	}

	@Test
	public void browserShowsThePageInTheAskedOrientation() {
		Intent intent = new Intent().putExtra("url", "https://www.vendor.example/store.html")
				.putExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		// The extra uses Configuration's orientation constant, while the check below reads
		// ActivityInfo's requested-orientation constant.
		Browser b = Robolectric.buildActivity(Browser.class, intent).setup().get();
		assertEquals("https://www.vendor.example/store.html", shadowOf((WebView) b.findViewById(R.id.browserview)).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
	}
}
