package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveUiTwitchTest {

	/** Stand-in for Twitch's API on this machine: the channel of token "tok", and two ingest servers. */
	private static HttpServer twitch() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String reply = null;
				if (path.equals("/channel") && "OAuth tok".equals(ex.getRequestHeaders().getFirst("Authorization")))
					reply = "{\"stream_key\":\"live_1\",\"url\":\"https://www.twitch.tv/me\"}";
				else if (path.equals("/ingests"))
					reply = "{\"ingests\":[{\"name\":\"EU\",\"url_template\":\"rtmp://eu/app/{stream_key}\",\"default\":false},"
							+ "{\"name\":\"US\",\"url_template\":\"rtmp://us/app/{stream_key}\",\"default\":true}]}";
				byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
				ex.sendResponseHeaders(reply == null ? 401 : 200, body.length == 0 ? -1 : body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void twitchTokenLeadsToIngestChoiceAndBeforeLiveDialog() throws Exception {
		HttpServer server = twitch();
		HttpRequest.TwitchApi = "http://localhost:" + server.getAddress().getPort();
		try {
			MainActivity main = LiveUiDialogTest.launchMain();
			main.OpenSelectLiveDialog();
			ShadowDialog.getLatestDialog().findViewById(R.id.twitch).performClick();
			Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(WebViewActivity.class.getName(), login.getComponent().getClassName());

			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, login).setup().get();
			WebView view = (WebView) web.findViewById(R.id.webView);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/#access_token=tok&scope=channel_read");
			shadowOf(main).receiveResult(login, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

			CameraTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
			AlertDialog ingests = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(1, ingests.getListView().getCheckedItemPosition());
			shadowOf(ingests).clickOnItem(0);
			CameraTestSupport.idle();
			Dialog options = ShadowDialog.getLatestDialog();
			assertTrue(options.isShowing() && options.findViewById(R.id.liveres) != null);
			assertEquals("EU", ((GlobalValue) main.getApplication()).TwitchServer);
			assertEquals("rtmp://eu/app/", main.rtmpurl);
			assertEquals("live_1", main.rtmpplaypath);
			assertEquals("https://www.twitch.tv/me", ((GlobalValue) main.getApplication()).LiveAddress);
		} finally {
			server.stop(0);
		}
	}

	/** The token is read from a redirect with other parameters around it, and a denied sign-in closes the screen with no result. */
	@Test
	public void loginRedirectGivesTheTokenOrNothing() {
		String[] tokens = new String[2];
		String[] urls = {"http://localhost/?state=s&x=y#access_token=tok", "http://localhost/?error=access_denied&state=s"};
		for (int i = 0; i < 2; i++) {
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra(WebViewActivity.EXTRA_URL, "about:blank")).setup().get();
			WebView view = (WebView) web.findViewById(R.id.webView);
			assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, urls[i]));
			assertTrue(web.isFinishing());
			if (shadowOf(web).getResultCode() == 101) tokens[i] = shadowOf(web).getResultIntent().getStringExtra("accesstoken");
		}
		assertEquals("tok", tokens[0]);
		assertEquals(null, tokens[1]);
	}
}
