/*
 * Shows the page named by the "url" extra in a WebView (help, feedback, contact, home page, demo).
 * An "orientation" extra of Configuration.ORIENTATION_PORTRAIT (the one its callers pass) fixes
 * the screen in portrait. Back steps back through the pages, then closes.
 */
package com.renlavio.cloneryk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Browser extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("orientation", Configuration.ORIENTATION_UNDEFINED) == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_browser);
		webView = (WebView) findViewById(R.id.browserview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			finish();
	}
}
