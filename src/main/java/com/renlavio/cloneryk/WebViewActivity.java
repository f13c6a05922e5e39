/*
 * Activity that loads the URL from the extra_url intent extra in a WebView and waits for a
 * redirect carrying an access token. A progress dialog shown before loading is dismissed when a
 * page finishes. A navigation to a localhost URL has its token cut out and returned to the caller
 * with result code 101, and the activity closes. All other navigations load normally.
 */
package com.renlavio.cloneryk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends BaseActivity {
    public static String EXTRA_URL = "extra_url";

    private WebView webView;
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        setTitle(getString(R.string.login_twitch));

        String url = getIntent().getStringExtra(EXTRA_URL);

        // Without a URL there is nothing to load, so the activity closes before creating the
        // dialog or the WebView.
        if (url == null) {
            Log.e("Twitch", "URL cannot be null");
            finish();
            return;
        }

        dialog = ProgressDialog.show(WebViewActivity.this, null, this.getString(R.string.Loading));
        dialog.setCancelable(true);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // The client must be installed before loadUrl so that the redirect is intercepted.
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            dialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The token lies between "access_token=" and the next "&" or the end of the URL, so
            // "...#access_token=abc&scope=x" yields abc. A redirect without a token (access
            // denied) closes the screen with no result.
            if (url.contains("http://localhost")) {
                Log.e("Twitch token url", "Twitch token url received");

                int startpos = url.indexOf("access_token=");
                if (startpos < 0) {
                    finish();
                    return true;
                }
                startpos += "access_token=".length();
                int endpos = url.indexOf("&", startpos);
                String accesstoken = url.substring(startpos, endpos < 0 ? url.length() : endpos);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("accesstoken", accesstoken);
                // The caller reads the extra "accesstoken" when the result code is 101. Returning
                // true keeps the WebView from loading the localhost address.
                setResult(101, resultIntent);
                finish();
                return true;
            }
            return false;
        }

    }
}
