/*
 * Screen for live streaming and recording. After a Google sign-in, handleSignInResult trades the
 * server auth code for OAuth tokens over HTTP, builds a YouTube client from credential, and asks
 * YouTubeApi.getLiveEvents for ingestion info. It stores the RTMP address and stream name in
 * rtmpurl and rtmpplaypath, then calls BeforeLiveDialog on the UI thread. The other methods manage
 * overlay controls: ShowPreviewControls and ShowRecordingControls switch views and call the two
 * slide-animation helpers. Network work runs off the main thread, and every view change from a
 * callback goes through runOnUiThread. Ad touches and closes are reported to Firebase through
 * Utils.
 */
package com.renlavio.cloneryk;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

    /**
     * Both menus are closed before any control group is hidden, so a menu is never left open over
     * a hidden panel.
     */
    FloatingActionMenu rightLowerMenu;
    FloatingActionMenu leftLowerMenu;
    FloatingActionButton readyButton;
    FloatingActionButton effectButton;
    /**
     * Read only by onStopButtonClicked, where it chooses between StopLive and StartRecord(false).
     */
    private boolean mLiving = false;

    /**
     * Set to true by mode 1 and to false by mode 0 of both ShowPreviewControls and
     * ShowRecordingControls.
     */
    private boolean bShowButtons = false;

    /**
     * Together with rtmpplaypath, written on the OkHttp callback thread from IngestionInfo before
     * a Runnable posted to the UI thread reads both values.
     */
    public String rtmpurl = "";
    public String rtmpplaypath = "";
    /**
     * Reset to -1 by onStopButtonClicked.
     */
    private int currentlivemode = -1;

    GoogleAccountCredential credential;
    /**
     * The HTTP transport and JSON factory are shared by every YouTube client that
     * handleSignInResult builds.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Campaign label passed to both Firebase reports in the ad handlers.
     */
    String BlackListName = "";
    /**
     * Indexed by GlobalValue.iVideoRes, so that value must be 0 to 2: 0 gives "1080P" and 2 gives
     * "480P"; any other index throws ArrayIndexOutOfBoundsException.
     */
    final String[] resitems = {"1080P", "720P", "480P"};

    /**
     * On success it starts an AsyncTask whose doInBackground only queues an OkHttp call and
     * returns, so the real work runs later on OkHttp's callback thread. On failure it logs the
     * status and shows the wrong_youtube alert. Every path that ends in a dialog or alert first
     * calls dismissProgress on the UI thread.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            final String AuthCode = acct.getServerAuthCode();
            acct.getIdToken();
            acct.getDisplayName();
            String acctEmail =acct.getEmail();

            Log.e("MainActivity", "===============> " + acctEmail);

            credential.setSelectedAccountName(acctEmail);

            // exchange the server auth code for tokens, then fetch the YouTube ingestion info
            AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Resources are read inside the background task. They are used only to build
                    // the token request form.
                    final String serverClientId = MainActivity.this.getString(R.string.server_client_id);
                    final String client_secret = MainActivity.this.getString(R.string.client_secret);

                    OkHttpClient client = new OkHttpClient();
                    // Form-encoded authorization-code grant: the sign-in's server auth code is
                    // exchanged together with the client id and secret.
                    RequestBody requestBody = new FormEncodingBuilder()
                            .add("grant_type", "authorization_code")
                            .add("client_id", serverClientId)
                            .add("client_secret", client_secret)
                            .add("redirect_uri", "")
                            .add("code", AuthCode)
                            .build();
                    Request request = new Request.Builder()
                            .url("https://www.googleapis.com/oauth2/v4/token")
                            .post(requestBody)
                            .build();
                    // enqueue is asynchronous, so doInBackground returns "" before any response
                    // arrives, and onPostExecute cannot see the outcome.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // onFailure runs on an OkHttp worker thread, so the view change is
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  MainActivity.this.dismissProgress();
                                              }
                                          });
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {

                            try {
                                // The body can be read only once, so it is kept as a string for
                                // parsing.
                                String youtube = response.body().string();
                                Log.e("MainActivity", "youtube: response received");
                                JSONObject jsonObject = new JSONObject(youtube);
                                Log.e("MainActivity", "jsonObject: OK");
                                // getString throws JSONException when access_token is missing, for
                                // example in an error reply, so a failed exchange stops here
                                // before any YouTube call.
                                jsonObject.getString("access_token");
                                final YouTube youtubeService = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName("RenlaVio")
                                                    .build();
                                try {
                                    Log.e("MainActivity", "youtube try to getLiveEvents:" + ((GlobalValue) getApplication()).cLiveTitle);
                                    new Date().toString();
                                    // Blocking network call on the callback thread. It uses the
                                    // title, description and privacy held in GlobalValue.
                                    final IngestionInfo mediaInfo = YouTubeApi.getLiveEvents((GlobalValue) getApplication(), youtubeService, ((GlobalValue) getApplication()).cLiveTitle, ((GlobalValue) getApplication()).cLiveDescription, ((GlobalValue) getApplication()).iLivePrivacy);
                                    rtmpurl = mediaInfo.getIngestionAddress();
                                    rtmpplaypath = mediaInfo.getStreamName();
                                    // Posted after both fields are assigned, so BeforeLiveDialog
                                    // receives the new address and stream name.
                                    runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          MainActivity.this.dismissProgress();
                                                          BeforeLiveDialog(rtmpurl,rtmpplaypath);
                                                      }
                                                  });

                                } catch(UserRecoverableAuthIOException e){
                                    // This catch must come before the general Exception catch,
                                    // because Java rejects a subclass catch placed after its
                                    // superclass. The exception's Intent asks the user for
                                    // consent, and request code 3 identifies that launch when its
                                    // result returns.
                                    Log.e("MainActivity", " UserRecoverableAuthIOException:" + e.getMessage());
                                    startActivityForResult(e.getIntent(), 3);
                                } catch (Exception e) {
                                    // Any other failure, including a NullPointerException if
                                    // getLiveEvents returns null, ends with the
                                    // description_illegal alert.
                                    Log.e("MainActivity", "IOException:" + e.getMessage());
                                    runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          MainActivity.this.dismissProgress();
                                                          showAlert1(MainActivity.this.getString(R.string.description_illegal),MainActivity.this.getString(R.string.OK));
                                                      }
                                                  });
                                }

                            } catch (JSONException e) {
                                // too bad. this may happen.
                                Log.e("MainActivity", "JSONException e:" + e.getMessage());
                                // A failed token parse only calls dismissProgress; no alert is
                                // shown on this path.
                                runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      MainActivity.this.dismissProgress();
                                                  }
                                              });
                            }
                        }
                    });

                    return "";
                }
                @Override
                protected void onPostExecute(String acctEmail) {
                }
            };
            // Starts doInBackground on AsyncTask's default executor.
            mTask.execute(new Void[0]);

        } else {
            // When called on the UI thread, runOnUiThread runs the Runnable immediately; otherwise
            // it posts it.
            com.google.android.gms.common.api.Status stat = result.getStatus();
            Log.e("MainActivity", "===============> " + stat.getStatusMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.dismissProgress();
                    showAlert1(MainActivity.this.getString(R.string.wrong_youtube),MainActivity.this.getString(R.string.OK));
                }
            });
        }
    }

    /**
     * Hides the whole ad layout, then sends two reports: a campaign report with "Closed" and an
     * event report with "closed".
     */
    public void onCloseAdClicked(View av) {
        (((RelativeLayout) findViewById(R.id.adlayout)))
                .setVisibility(View.GONE);
        Utils.ReportCampaignToFireBase((GlobalValue) getApplication(), BlackListName, "Closed");
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "closed", "ads was closed", "ads");
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the ad view is handled, and only ACTION_DOWN, so each touch is reported once and
        // not once per move event.
        if (v.getId() == R.id.adview) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.ReportCampaignToFireBase((GlobalValue) getApplication(), BlackListName, "clicked");
                Utils.ReportEventToFireBase((GlobalValue) getApplication(), "clicked", BlackListName, "ads");
            }
        }
        // Returning false leaves the touch unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

    /**
     * Mode 0 slides out the preview controls and hides the status bar; mode 1 slides them in and
     * sets up the status bar for preview. Any other value does nothing.
     */
    public void ShowPreviewControls(int iRecordingMode) {
        switch (iRecordingMode) {
            case 0:	// unable preview, button
                bShowButtons = false;
                if (leftLowerMenu.isOpen())
                    leftLowerMenu.close(true);
                if (rightLowerMenu.isOpen())
                    rightLowerMenu.close(true);
                // The menus are closed first; the slide-out also closes them at its end in case
                // they were reopened during the 300 ms.
                ShowControlsAnimation(0);
                ((LinearLayout)findViewById(R.id.statusbar)).setVisibility(View.GONE);
                break;
            case 1:	// able preview, button

                bShowButtons = true;
                if (leftLowerMenu.isOpen())
                    leftLowerMenu.close(true);
                if (rightLowerMenu.isOpen())
                    rightLowerMenu.close(true);
                ShowControlsAnimation(1);
                ((ImageButton)findViewById(R.id.stopbutton)).setVisibility(View.GONE);
                // Called with null, because the method ignores its view argument.
                OnClosePreviewTips(null);
                ((LinearLayout)findViewById(R.id.statusbar)).setVisibility(View.VISIBLE);
                ((ImageButton)findViewById(R.id.aspectimg)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.muteimg)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.aspecttext)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.aspecttext)).setText(resitems[((GlobalValue) getApplication()).iVideoRes]+" \u25BC");
                ((ImageView)findViewById(R.id.micimg)).setVisibility(View.GONE);
                ((NumberProgressBar)findViewById(R.id.micprogress)).setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Mode 0 closes only the left menu, then slides out the effect and stop buttons. Mode 1 hides
     * both side layouts and readyButton at once, then slides in the effect and stop buttons. Other
     * values do nothing.
     */
    public void ShowRecordingControls(int iRecordingMode) {
        switch (iRecordingMode) {
            case 0:	// unable preview, button
                bShowButtons = false;
                if (leftLowerMenu.isOpen())
                    leftLowerMenu.close(true);

                ShowRecordingControlsAnimation(0);
                break;
            case 1:	// able preview, button

                bShowButtons = true;
                if (leftLowerMenu.isOpen())
                    leftLowerMenu.close(true);
                ((LinearLayout) findViewById(R.id.rightLayout)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.leftLayout)).setVisibility(View.GONE);
                // readyButton is hidden without animation, unlike the effect and stop buttons.
                readyButton.setVisibility(View.GONE);

                ShowRecordingControlsAnimation(1);
                OnClosePreviewTips(null);
                ((LinearLayout)findViewById(R.id.statusbar)).setVisibility(View.VISIBLE);
                ((ImageButton)findViewById(R.id.aspectimg)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.muteimg)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.aspecttext)).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.micimg)).setVisibility(View.VISIBLE);
                ((NumberProgressBar)findViewById(R.id.micprogress)).setVisibility(View.VISIBLE);
                ((NumberProgressBar)findViewById(R.id.micprogress)).setProgress(0);
                break;
        }
    }

    /**
     * The view parameter is unused, so this works both as a layout click handler and as a direct
     * call with null.
     */
    public void OnClosePreviewTips(View view) {
        (((RelativeLayout) findViewById(R.id.previewtip)))
                .setVisibility(View.GONE);
    }

    /**
     * Mode 0 runs four 300 ms slide-outs and sets each view to GONE in onAnimationEnd, so the
     * views stay visible while they move. Any nonzero mode runs the slide-ins and makes each view
     * VISIBLE before its animation starts, so the motion can be seen.
     */
    public void ShowControlsAnimation (final int iRecordingMode) {
        if (iRecordingMode == 0) {
            // If playercontrols is already GONE, the controls are hidden, so the slide-outs are
            // not replayed.
            if ((((RelativeLayout) findViewById(R.id.playercontrols))).getVisibility() == View.GONE) return;

            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    if (leftLowerMenu.isOpen())
                        leftLowerMenu.close(true);
                    if (rightLowerMenu.isOpen())
                        rightLowerMenu.close(true);

                    (((RelativeLayout) findViewById(R.id.playercontrols))).setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((LinearLayout) findViewById(R.id.leftLayout))).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    (((LinearLayout) findViewById(R.id.rightLayout))).setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((LinearLayout) findViewById(R.id.rightLayout))).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            (effectButton).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    readyButton.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            (readyButton).startAnimation(slide);

        } else {	// 1
            // The container and left layout are shown before the animation starts; the end handler
            // sets VISIBLE again.
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    (((LinearLayout) findViewById(R.id.leftLayout))).setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((RelativeLayout) findViewById(R.id.playercontrols))).setVisibility(View.VISIBLE);
            (((LinearLayout) findViewById(R.id.leftLayout))).setVisibility(View.VISIBLE);
            (((LinearLayout) findViewById(R.id.leftLayout))).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    (((LinearLayout) findViewById(R.id.rightLayout))).setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((LinearLayout) findViewById(R.id.rightLayout))).setVisibility(View.VISIBLE);
            (((LinearLayout) findViewById(R.id.rightLayout))).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Shown before the animation so the slide-in can be seen; hiding is left to the mode 0
            // end handler.
            effectButton.setVisibility(View.VISIBLE);
            (effectButton).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    readyButton.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Same order as the effect button: VISIBLE first, then the slide-in.
            readyButton.setVisibility(View.VISIBLE);
            (readyButton).startAnimation(slide);
        }
    }

    /**
     * Mode 0 slides out the effect and stop buttons and sets each to GONE when its animation ends.
     * Any nonzero mode makes them VISIBLE and slides them in.
     */
    public void ShowRecordingControlsAnimation (final int iRecordingMode) {
        if (iRecordingMode == 0) {
            // effectButton being GONE means the recording controls are already hidden, so no
            // slide-out is started.
            if (effectButton.getVisibility() == View.GONE) return;

            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                // Runs 300 ms after the start, so if mode 1 is called during that time, this
                // handler can still hide the button afterwards.
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            (effectButton).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    (((ImageButton) findViewById(R.id.stopbutton))).setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((ImageButton) findViewById(R.id.stopbutton))).startAnimation(slide);

        } else {	// 1
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                // playercontrols is set VISIBLE again at the end, after ShowControlsAnimation's
                // left-layout end handler may have set it GONE.
                public void onAnimationEnd(Animation animation) {
                    effectButton.setVisibility(View.VISIBLE);
                    (((RelativeLayout) findViewById(R.id.playercontrols))).setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((RelativeLayout) findViewById(R.id.playercontrols))).setVisibility(View.VISIBLE);
            effectButton.setVisibility(View.VISIBLE);
            (effectButton).startAnimation(slide);

            slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slide.setDuration(300);
            slide.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    (((ImageButton) findViewById(R.id.stopbutton))).setVisibility(View.VISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            (((ImageButton) findViewById(R.id.stopbutton))).setVisibility(View.VISIBLE);
            (((ImageButton) findViewById(R.id.stopbutton))).startAnimation(slide);
        }
    }

    /**
     * Ends the session first, with StopLive when mLiving is set and otherwise StartRecord(false).
     * It then clears currentlivemode and swaps the controls: the recording controls slide out and
     * the preview controls slide in.
     */
    public void onStopButtonClicked(View view) {
        if (mLiving) {
            StopLive();
        } else {
            StartRecord(false);
        }
        currentlivemode = -1;

        ShowRecordingControls(0);
        ShowPreviewControls(1);
    }
}
