/*
 * Drives a USB (UVC) camera through a USBMonitor listener. When a UVC device attaches it asks for
 * permission, and when it connects it opens the device through UVCCameraHandler, applies watermark
 * and effect settings held by the application object, sets capture parameters and starts preview.
 * Disconnect closes the handler and resets the preview state. The callbacks share flags such as
 * mIsPreviewing, curDevice, mAudioThread and mRecording. A device listed by BlackList can, once a
 * use count reaches its threshold, either halt the connect flow with an alert or show an ad page
 * in a WebView. A LocationListener passes location updates to onGetGpsLocation.
 */
package com.renlavio.cloneryk;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.CameraViewInterface;
import com.facebook.CallbackManager;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Surface;
import android.widget.EditText;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.serenegiant.usb.Size;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.widget.Toast;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.util.ExponentialBackOff;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import java.util.Date;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.graphics.Color;
import android.view.KeyEvent;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import android.graphics.Rect;
import com.renlavio.widget.UVCCameraTextureView;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.location.Criteria;
import android.media.AudioFormat;
import android.media.AudioManager;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Besides the camera dialog and connection callbacks, the activity is itself a touch listener, and
 * it is set on the ad WebView when a blacklist entry asks for ads.
 *
 * The activity is the dialog parent for USB camera selection, a connection listener, a Google API
 * failure listener and a touch listener; the handlers for those interfaces come from elsewhere in
 * the class.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent,RESConnectionListener,
        GoogleApiClient.OnConnectionFailedListener,View.OnTouchListener {
    private static final boolean DEBUG = true;
    private static final String TAG = "MainActivity";

    /**
     * These sizes and the bitrate are not final, so code in the class can reassign them before
     * onConnect passes them to UVCCameraHandler.SetCaptureParam.
     * Static, so every instance shares these sizes; they start at 1080p preview and 720p capture
     * until GetAllParam or GetLiveParam overwrites them.
     * Static and non-final, so every instance shares these values. The record and live paths call
     * GetAllParam and then pass them straight to SetCaptureParam.
     * Fixed target size for the pen overlay: every drawn bitmap is scaled to PREVIEW_WIDTH x
     * PREVIEW_HEIGHT before the handler sees it, whatever size the on-screen preview has.
     */
    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int CAPTURE_WIDTH = 1280;
    private static int CAPTURE_HEIGHT = 720;
    /**
     * 5 * 1024 * 1024 gives 5,242,880 bits per second for the video encoder.
     * 1024*1024*5 = 5242880; replaced by iVideoBitrate, iShortVideoBitrate or iLiveBitrate
     * whenever the matching parameter method runs.
     */
    private static int VBITRATE = (5 * 1024 * 1024);
    /**
     * 1 when the preview size came from the list read with getSupportedSizeList(1), 0 when it came
     * from getSupportedSizeList(0); GetAllParam sets it and it is passed to both createHandler and
     * SetCaptureParam.
     */
    private static int PREVIEW_MODE = 1;
    /**
     * Request codes 0 to 4, told apart when an activity result arrives.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    private static final int REQUEST_GMS_ERROR_DIALOG = 1;
    private static final int REQUEST_ACCOUNT_PICKER = 2;
    private static final int REQUEST_AUTHORIZATION = 3;
    private static final int REQUEST_STREAMER = 4;

    private static final int SCANNIN_GREQUEST_CODE = 1;
    private static final int IMAGE_REQUEST_CODE = 102;
    private static final int RESULT_REQUEST_CODE = 103;

    private static final int RC_SIGN_IN = 100;

    /**
     * Candidate audio inputs, with the microphone listed first and the camcorder source second.
     */
    private static final int[] AUDIO_SOURCES = new int[] {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
    };

    private CameraPreview mPreview;
    /**
     * Null whenever no device camera is open; ReadyPip opens it lazily and destoryPip releases it
     * and resets it to null.
     */
    private Camera mCamera;
    /**
     * Filled by getCameraInstance together with mCamera and handed to CameraPreview.
     */
    private Camera.CameraInfo mCameraInfo;
    /**
     * Becomes true once a UVC device is opened in onConnect, and false again on disconnect or
     * detach; while it is true onAttach does not request permission for further devices.
     */
    private boolean mIsPreviewing = false;
    private boolean mRecording = false;
    /**
     * Read only by onStopButtonClicked, where it chooses between StopLive and StartRecord(false).
     */
    private boolean mLiving = false;
    Runnable GifRecRunable;
    Runnable RecordCountRunable;
    Runnable OchCountRunable;
    private SignInButton signinButton;
    private ProgressDialog mProgressDialog;
    /**
     * Started at most once per connection, and only when bHasSound is not 0; onDisconnect clears
     * the reference so the next connect creates a new thread.
     * Made in StartRecord(false) when bHasSound is 1, and joined and cleared in StartRecord(true)
     * before recording starts; null means the next StartRecord(false) must set up capture again.
     */
    private AudioThread mAudioThread=null;
    AudioRecord audioRecord=null;
    AudioTrack localAudioTrack = null;
    /**
     * Used without a null check by most button handlers, so it must be set before those handlers
     * can be reached.
     * Camera handler that the image-adjustment dialog reads its starting values from and writes
     * slider changes to.
     * Receives every watermark update; it must be non-null before any dialog handler fires,
     * because none of them checks it.
     * Takes the chosen effect index through setVideoEffect and the pen overlay through
     * setPenBitMap; every effect and pen change in this class ends in a call on it.
     * Handler for the USB camera pipeline; StartPip checks it for null, while StopPip calls it
     * inside a try block whose exceptions are ignored.
     */
    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;
    private ToggleButton mCameraButton;
    /**
     * Recording length that stopRecordAndAddFiles stores in the file entry, one more when
     * bShortRecStatus is set.
     * Seconds of the current recording, reset by RecordCountThread and raised by one on the UI
     * thread per tick; the limit checks read the last posted value.
     */
    int timecount = 0;
    int iWaterMarkShowFlag = 0;
    int iVideoEffectShowFlag = 0;
    int iCaptureShowFlag = 0;
    /**
     * While true, taps on the preview no longer toggle the control overlay.
     * True only while a GifRecThread loop is running.
     */
    boolean bRecGifFlag = false;
    CallbackManager callbackManager;
    /**
     * The UVC device currently open; onDisconnect clears it only when the disconnecting device
     * matches it.
     */
    UsbDevice curDevice = null;
    /**
     * Null until the first showPenLayout(1); a new view replaces it each time the pen layout
     * opens, and hiding detaches it from the drawboard but keeps the reference.
     */
    NormalDrawBoardView myDrawView;
    FloatingActionButton effectButton;
    FloatingActionButton readyButton;
    /**
     * Both menus are closed before any control group is hidden, so a menu is never left open over
     * a hidden panel.
     */
    FloatingActionMenu rightLowerMenu;
    FloatingActionMenu leftLowerMenu;
    /**
     * Form for a user-supplied RTMP address, kept in a field so the start handler can close it.
     */
    Dialog liveCustomDialog;
    GoogleAccountCredential credential;
    private String mChosenAccountName;
    private SensorManager mSensorManager;
    private Sensor mLight;
    LocationManager locationManager;
    // thread for custlized process
    /**
     * Each of the three HandlerThread and Handler pairs runs one runnable: mRecordCountThread the record
     * counter, mOchCountThread the OchCount runnable and mGifRecThread the GIF runnable; onStop quits any that
     * still exist.
     */
    private HandlerThread mRecordCountThread = null;
    private Handler mRecordCountHandler = null;
    private HandlerThread mOchCountThread = null;
    private Handler mOchCountHandler = null;
    /**
     * Set true just before OchCountRunable is posted and false in onStop before its looper quits.
     */
    private boolean mOchCountRunning = false;
    /**
     * Each GIF or short-clip start creates a new HandlerThread and overwrites these references;
     * the earlier thread is not touched here.
     * mGifRecThread and mGifRecHandler are set to null by GifRecThread when its countdown ends; mGifRecRunning
     * stops that countdown early when cleared, and mOchCountRunning keeps OchCountThread polling.
     */
    private HandlerThread mGifRecThread = null;
    private Handler mGifRecHandler = null;
    private boolean mGifRecRunning = false;
    /**
     * Coordinates and region names stay at 0 and empty until GetLocationThread gets a last-known
     * fix and a geocoder result.
     */
    private float mLat=.0f;
    private float mLon=.0f;
    /**
     * Sent as the first two arguments of every setWaterMark call and start empty; here they are
     * only read, never assigned.
     */
    private String province="";
    private String city="";
    /**
     * Uptime in milliseconds taken when onCreate runs, so later code can measure elapsed time from
     * screen creation.
     */
    private long statisticstarttime = 0;
    /**
     * Set to true by mode 1 and to false by mode 0 of both ShowPreviewControls and
     * ShowRecordingControls.
     */
    private boolean bShowButtons = false;
    /**
     * Set by the short-clip start and checked by the high-quality record button, so the two
     * recordings cannot be started together from these handlers.
     */
    private boolean bShortRecStatus = false;
    /**
     * Time of the last back press that showed the quit toast; a second press within 2000 ms of it
     * exits.
     */
    private long exitTime = 0;
    /**
     * Once true, the och tip is never shown again for this activity.
     */
    private boolean bOchHasOccured = false;
    /**
     * Starts at -1, and any value other than 0 lets onConnect start the audio thread, so the
     * initial state counts as having sound.
     * Starts at -1; only the value 1 makes StartRecord(false) start an AudioThread, and the value
     * is passed as is to startRecording.
     * -1 until AudioThread decides, 1 when monitoring started within its time budget, 0 when it
     * took too long.
     */
    private int bHasSound = -1;
    private boolean bWebrtcInit = false;
    public boolean bLivingStream = false;
    /**
     * Set by the first Graph callback as everything up to and including "/rtmp/" in the returned
     * stream URL; read when BeforeLiveDialog is posted.
     * StartLive passes these as they stand, so they must hold the stream address before a live
     * start.
     * Together with rtmpplaypath, written on the OkHttp callback thread from IngestionInfo before
     * a Runnable posted to the UI thread reads both values.
     * RTMP server address and stream key for the next broadcast, both set just before StartLive is
     * called.
     */
    public String rtmpurl = "";
    /**
     * The remainder of the stream URL after "/rtmp/", paired with rtmpurl.
     */
    public String rtmpplaypath = "";
    /**
     * Keeps the settings dialog after a nested transparency dialog overwrites CurOpeningDialog.
     */
    Dialog waterMarkDialog = null;
    /**
     * Most recently shown dialog that was passed to AnimateDialog, overwritten by each dialog that
     * records itself here.
     * Tracks whichever dialog was shown most recently, so a nested dialog replaces the reference
     * to its parent.
     * Each dialog opener overwrites this after show(), so it holds only the most recent dialog;
     * nothing here clears it when that dialog is dismissed.
     * Holds the dialog most recently shown by PIPOptionDialog or by its opacity picker; the nested
     * picker overwrites the outer dialog here.
     */
    Dialog CurOpeningDialog = null;
    /**
     * Stays null until onCreate assigns the volume callback, so anything handing it to the encoder
     * must run after onCreate.
     * Passed unchanged to every SetCaptureParam call.
     */
    MediaAudioEncoder.ResultCallBack dbcallback = null;
    /**
     * -1 means no live session is in progress, and every failure path in the login chain resets it
     * to -1. The live menu button sets it to 3.
     * Chooses the live logo in StartRecord: 0 to 3 pick one of four drawables, and -1 or any other
     * value leaves the current image.
     * Reset to -1 by onStopButtonClicked.
     * Live destination picked in OpenSelectLiveDialog: 0, 1, 2 or 3 for the four buttons in order,
     * and -1 until the user picks one.
     * Starts at -1; the value 1 makes onCameraPipClicked refuse to turn picture-in-picture on.
     */
    private int currentlivemode = -1;
    private CameraViewInterface mUVCCameraView = null;
    /**
     * The HTTP transport and JSON factory are shared by every YouTube client that
     * handleSignInResult builds.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    UpdateManager mUpdateManager = null;
    /**
     * Set once the ad page has finished loading; after that, blacklist triggers are skipped for
     * later connections.
     */
    boolean adpopupflag = false;
    /**
     * Title of the blacklist entry whose ad was shown, used as the campaign name in Firebase
     * reports.
     * Campaign label passed to both Firebase reports in the ad handlers.
     */
    String BlackListName = "";
    /**
     * Reset to 0 every time startPreview runs.
     * Counts OchCountThread polls so the first two are ignored.
     */
    public int previewOchCount = 0;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Resolution labels, ordered from highest to lowest.
     * Indexed by GlobalValue.iVideoRes, so that value must be 0 to 2: 0 gives "1080P" and 2 gives
     * "480P"; any other index throws ArrayIndexOutOfBoundsException.
     * Labels for the live resolution menu, where GlobalValue.iLiveRes is an index into this array
     * and must stay within 0..2.
     * Entry order must match the stored iVideoRes value, which is used directly as an index here.
     */
    final String resitems[] = {"1080P", "720P", "480P"};
    /**
     * Privacy values in the JSON form the Facebook Graph API expects, ordered from widest audience
     * to the user alone.
     * Privacy values sent to the live_videos call, picked by GlobalValue.iLivePrivacy; that index
     * must be 0, 1 or 2, or the array lookup throws.
     */
    final String[] facebookprivacylist = {"{\"value\":\"EVERYONE\"}",
            "{\"value\":\"ALL_FRIENDS\"}",
            "{\"value\":\"SELF\"}"};
    /**
     * USB摄像头状态变更事件监听器
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        // Requests permission for a UVC device as soon as it is plugged in; the grant leads to
        // onConnect.
        @Override
        public void onAttach(final UsbDevice device) {
            if(Utils.IsUVCDevice(device)){
                // If a camera is already previewing, the new device is ignored, so only one camera
                // is driven at a time.
                if(mIsPreviewing)
                    return;
                //当设备插入直接请求权限
                getUSBMonitor().requestPermission(device);
            }

        }

        // Runs only for UVC devices and only when mCameraHandler exists; for any other device
        // nothing happens.
        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            if (DEBUG) Log.v(TAG, "onConnect:");
            if(Utils.IsUVCDevice(device)){
                //相机打开操作
                if(mCameraHandler != null){

                    // The device is opened and marked as previewing before the blacklist check, so
                    // even the disabled branch below leaves it open.
                    mCameraHandler.open(ctrlBlock);
                    mIsPreviewing = true;
                    curDevice = device;
                    // A null entry or Action 0 means no restriction; Action 1 shows an ad and
                    // Action 2 disables preview.
                    BlackListItem ditem = BlackList.IsDeviceInBlackList(device);
                    if(ditem != null && ditem.Action != 0) {
                        //trigger feature
                        if(ditem.Trigerthreshold <= ((GlobalValue)getApplication()).iUsedCount && !adpopupflag){
                            // Disabled preview: the trigger is reported to Firebase and an alert
                            // with the trial limit is shown.
                            if(ditem.Action == 2){
                                //disable
                                Utils.ReportCampaignToFireBase((GlobalValue)MainActivity.this.getApplication(), BlackListName, "preview was disabled triggered by " + ditem.Title);
                                Utils.ReportEventToFireBase((GlobalValue)MainActivity.this.getApplication(), "disabled", "preview was disabled triggered by " + ditem.Title, "ads");
                                // The message is made by joining two string resources around the
                                // threshold number.
                                String strmsg = getString(R.string.limit_trial_count) + ditem.Trigerthreshold + getString(R.string.continue_purchase_product);
                                MainActivity.this.showAlert1(strmsg, "OK");
                                // Returning here skips the watermark, the effect, the capture
                                // parameters and startPreview, so no preview is shown.
                                return;
                            }
                            else if(ditem.Action == 1) {
                                //ads
                                final BlackListItem item = ditem;
                                // WebView calls must run on the UI thread, and USB callbacks may
                                // arrive on another thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebView myWebView = (WebView) findViewById(R.id.adview);
                                        myWebView.setOnTouchListener(MainActivity.this);
                                        myWebView.getSettings().setJavaScriptEnabled(true);
                                        myWebView.getSettings().setLoadWithOverviewMode(true);
                                        myWebView.getSettings().setUseWideViewPort(true);
                                        // Every link is loaded inside the same WebView instead of
                                        // going to an outside browser.
                                        myWebView.setWebViewClient(new WebViewClient(){
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                view.loadUrl(url);
                                                return true;
                                            }
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                // Turns the entry's dp size into pixels with
                                                // rounding; at density 2.0 a width of 300 gives
                                                // 600.5, which becomes 600.
                                                float scale = MainActivity.this.getResources().getDisplayMetrics().density;
                                                int width = (int)((float)item.Width * scale + 0.5f);
                                                int height = (int)((float)item.Height * scale + 0.5f);
                                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                                                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                                ((RelativeLayout)findViewById(R.id.adlayout)).setLayoutParams(lp);
                                                ((RelativeLayout)findViewById(R.id.adlayout)).setVisibility(View.VISIBLE);
                                                // Only after the page loads are the name recorded,
                                                // the load reported and adpopupflag set, so a page
                                                // that never finishes can trigger again on the next
                                                // connect.
                                                BlackListName = item.Title;
                                                Utils.ReportCampaignToFireBase((GlobalValue)getApplication(), BlackListName, "Loaded");
                                                Utils.ReportEventToFireBase((GlobalValue)getApplication(), "loaded", item.Title, "ads");
                                                adpopupflag = true;
                                            }
                                        });
                                        myWebView.loadUrl(item.Adurl);
                                    }
                                });
                            }
                        }
                    }
                    // UsbDevice.getProductName exists only from API 21.
                    if (Build.VERSION.SDK_INT >= 21) {
                        ((GlobalValue) getApplication()).VideoDeviceName = device.getProductName();
                    }
                    // Applies the watermark settings (region, style, text and image) kept in the
                    // application object, together with province and city from the location
                    // lookup.
                    mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha, ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor, ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
                    mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
                    if (Build.VERSION.SDK_INT >= 21) {
                        Utils.ReportUserPropertyToFireBase((GlobalValue) getApplication(), "UVC_device_ID", device.getVendorId() + "__" + device.getManufacturerName());
                        Utils.ReportUserPropertyToFireBase((GlobalValue) getApplication(), "UVC_device_firmware_ID", device.getProductId() + "__" + device.getProductName());

                        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "UVC_device_ID", device.getVendorId() + "__" + device.getManufacturerName(), "UVC_device_ID");
                        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "UVC_device_firmware_ID", device.getProductId() + "__" + device.getProductName(), "UVC_device_firmware_ID");
                        // UsbDevice.getVersion exists only from API 23.
                        if (Build.VERSION.SDK_INT >= 23) {
                            Utils.ReportUserPropertyToFireBase((GlobalValue) getApplication(), "UVC_device_firmware_VERSION", device.getProductId() + "__" + device.getVersion());
                            Utils.ReportEventToFireBase((GlobalValue) getApplication(), "UVC_device_firmware_VERSION", device.getProductId() + "__" + device.getVersion(), "UVC_device_firmware_VERSION");
                        }
                    }
                    // The capture setup and preview below run only when GetAllParam(0) returns
                    // false.
                    if (!GetAllParam(0)) {
                        MyLog.e("onConnect ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
                        // Location is fetched on a separate plain thread so the connect callback
                        // is not blocked.
                        GetLocationThread getLocationThread = new GetLocationThread();
                        Thread mThread = new Thread(getLocationThread);
                        mThread.start();
                        // Capture parameters must be set before startPreview so the encoder uses
                        // these sizes, bitrate and audio options.
                        UVCCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT, ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);
                        startPreview();
                        AdjustBCC();
                        // The null check keeps a second audio thread from starting if connect
                        // fires again while one is still running.
                        if (mAudioThread == null && bHasSound != 0) {
                            mAudioThread = new AudioThread();
                            mAudioThread.start();
                        }

                        // Preview controls are hidden on the UI thread now that a camera is
                        // showing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowPreviewControl(false);
                            }
                        });
                        // One second after preview starts, a handler that is still not previewing
                        // is taken as a firmware problem and the device's names are reported to
                        // Firebase.
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!mCameraHandler.isPreviewing()) {
                                            if (Build.VERSION.SDK_INT >= 21) {
                                                Utils.ReportUserPropertyToFireBase((GlobalValue) getApplication(), "UVC_device_firmware_ERROR", device.getProductName() + "__" + device.getManufacturerName());
                                                Utils.ReportEventToFireBase((GlobalValue) getApplication(), "UVC_device_firmware_ERROR", device.getProductName() + "__" + device.getManufacturerName(), "UVC_device_firmware_ERROR");
                                            }
                                        }
                                    }
                                }, 1000);
                    }
                }
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

            if (DEBUG) Log.v(TAG, "onDisconnect:");
            if(Utils.IsUVCDevice(device)){
                // Devices are matched by hashCode, so curDevice is cleared only for the device
                // that was opened.
                if ((curDevice != null) && (device.hashCode() == curDevice.hashCode()))
                    curDevice = null;

                if (mCameraHandler != null) {
                    // The close call is queued on the activity's event handler rather than run
                    // inside the callback; the null check is repeated because the field may change
                    // before it runs.
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (mCameraHandler != null) mCameraHandler.close();
                        }
                    }, 0);
                    // The flags are reset at once, without waiting for the queued close to finish.
                    mIsPreviewing = false;
                    mAudioThread = null;
                }

                // Shows the preview controls again, hides the pen layout, and if a recording was
                // running, stops it and saves its files.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowPreviewControl(true);
                        MainActivity.this.showPenLayout(0);
                        if (mRecording) {
                            if(mCameraHandler != null) {
                                stopRecordAndAddFiles();
                            }
                        }
                    }
                });

            }

        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Detach only clears the previewing flag; the handler is closed in onDisconnect.
            if(Utils.IsUVCDevice(device)){
                mIsPreviewing = false;
            }
        }

        @Override
        public void onCancel(final UsbDevice device) {
            Log.v(TAG, "onCancel:" + "UsbDevice device");
        }
    };
    /**
     * Every callback forwards to onGetGpsLocation; a disabled provider sends null, and re-enabling
     * a provider sends its last known fix, which may also be null.
     */
    private final LocationListener locationListener = new LocationListener() {

        //当设备的位置发生改变时调用
        @Override
        public void onLocationChanged(Location location) {
            //将位置信息传递给位置显示方法
            onGetGpsLocation(location);
        }

        //当某个位置提供器被设为不可用时调用
        @Override
        public void onProviderDisabled(String provider) {
            onGetGpsLocation(null);
        }

        //当某个位置提供器被设为可用时调用
        @Override
        public void onProviderEnabled(String provider) {
            //根据指定的参数（provider）获取最后一次可用的位置
            Location location = locationManager.getLastKnownLocation(provider);
            //将位置信息传递给位置显示方法
            onGetGpsLocation(location);
        }

        // Status changes are ignored; only location values are used.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };


	/*
	 * Builds the camera app's main screen and wires it to a Facebook live-broadcast flow, a background
	 * blacklist refresh and an update check. onCreate hides some layout elements and starts two frame
	 * animations. It routes microphone levels from the audio encoder callback to a progress bar on the
	 * UI thread. It then builds two hidden floating menus and registers a Facebook login callback.
	 * That callback chains two asynchronous Graph requests: one creates a live video, and the other
	 * fetches its permalink. Their results go into the rtmpurl and rtmpplaypath fields and the
	 * application-wide GlobalValue object before the pre-live dialog opens.
	 */


	/**
	 * Runs on its own thread, started from onCreate. It stores a blacklist result only when the
	 * query returns a non-null, non-empty string. Any exception is printed and dropped, so a
	 * failed query leaves the stored list untouched.
	 */
	public class CheckBlackListThread implements Runnable {

		@Override
		public void run() {
			try {
				String ResultData;
				ResultData = HttpRequest.QueryBlackList();
				if (ResultData != null) {
					if (ResultData.length() != 0) {
						com.renlavio.cloneryk.BlackList.UpdateBlackList(MainActivity.this, ResultData);
						Log.e("MainActivity", "BlackList.UpdateBlackList=====");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Creation must keep this order: call super, set the flags, then inflate the layout before any
	 * findViewById. Setting FLAG_KEEP_SCREEN_ON stops the display from sleeping while the preview
	 * or recording is showing.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.v("MainActivity", "onCreate:");
		setContentView(R.layout.activity_main);
		Utils.LoadFileList((GlobalValue) getApplication(), this);
		BlackList.LoadBlackList(this);

		TextView demobutton = (TextView) findViewById(R.id.demobutton);
		demobutton.setVisibility(View.GONE);
		LinearLayout productbutton = (LinearLayout) findViewById(R.id.productbutton);
		productbutton.setVisibility(View.GONE);

		ImageView helpAnimView = (ImageView) this.findViewById(R.id.helpanim);
		helpAnimView.setBackgroundResource(R.drawable.helpanim);
		AnimationDrawable helpAnimation = (AnimationDrawable) helpAnimView.getBackground();
		helpAnimation.start();

		ImageView recorderAnimView = (ImageView) this.findViewById(R.id.recorderanim);
		recorderAnimView.setBackgroundResource(R.drawable.recorderanim);
		AnimationDrawable recorderAnimation = (AnimationDrawable) recorderAnimView.getBackground();
		recorderAnimation.start();

		statisticstarttime =  SystemClock.uptimeMillis();

		String model = android.os.Build.MODEL;
		String sdkVersion=android.os.Build.VERSION.SDK;
		String releaseVersion=android.os.Build.VERSION.RELEASE;
		String manufacturer = android.os.Build.MANUFACTURER;

		bOchHasOccured=false;

		NumberProgressBar npb = (NumberProgressBar)findViewById(R.id.micprogress);
		npb.setMax(100);
		// The encoder can invoke this off the main thread, so the volume is posted to the UI
		// thread before the bar is touched. The bar's maximum is 100 from the line above, so a
		// volume of 40 fills 40 percent.
		dbcallback = new MediaAudioEncoder.ResultCallBack(){

			@Override
			public void callback(final int volume) {
				runOnUiThread(new Runnable() {
					public void run() {
						NumberProgressBar npb = (NumberProgressBar)findViewById(R.id.micprogress);
						npb.setProgress(volume);
					}
				});
			}
		};

		// 創建 Facebook CallbackManager
		final LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);
		// Asks for publish permission because the success handler creates a live video for the
		// user, which needs write access.
		loginButton.setPublishPermissions(Arrays.asList("publish_actions"));
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		callbackManager = CallbackManager.Factory.create();

		// The callback manager only receives the login result if the activity forwards its
		// activity results to callbackManager; onSuccess then starts the two-step Graph chain.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						AccessToken accessToken = loginResult.getAccessToken();
						String uid= accessToken.getUserId();

						GraphRequest request = null;
						try {
							Log.e("MainActivity", "requist: /" + uid + "/live_videos?title=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveTitle) + "&description=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveDescription) + "&privacy="+ Utils.toURLEncoded(facebookprivacylist[((GlobalValue) getApplication()).iLivePrivacy]));
							// Title, description and privacy go URL-encoded in the query string,
							// and the POST body is an empty JSON object. If JSON parsing throws,
							// request stays null and the mode is reset to -1.
							request = GraphRequest.newPostRequest(accessToken, "/" + uid + "/live_videos?title=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveTitle) + "&description=" + Utils.toURLEncoded(((GlobalValue) getApplication()).cLiveDescription) + "&privacy="+ Utils.toURLEncoded(facebookprivacylist[((GlobalValue) getApplication()).iLivePrivacy]), new JSONObject("{}"), new GraphRequest.Callback() {
										@Override
										public void onCompleted(GraphResponse response) {
											Log.e("MainActivity", "" + response);
											JSONObject result = response.getJSONObject();
											if (result != null) {
												try {
													String id = result.getString("id");
													String stream_url = result.getString("stream_url");
													Log.e("MainActivity", "liveid: " + id);
													// "/rtmp/" is six characters, so index + 6 is the
													// split point. For example, in a 30-character URL
													// with "/rtmp/" starting at index 10, rtmpurl
													// becomes characters 0–15 and rtmpplaypath
													// characters 16–29.
													int index = stream_url.indexOf("/rtmp/");
													rtmpurl = stream_url.substring(0, index + 6);
													rtmpplaypath = stream_url.substring(index + 6, stream_url.length());

													// The second request needs the id returned by the
													// first one, so it is built and sent only inside the
													// first request's completion handler.
													GraphRequest request = GraphRequest.newGraphPathRequest(
															accessToken,
															"/" + id + "?fields=permalink_url",
															new GraphRequest.Callback() {
																@Override
																public void onCompleted(GraphResponse response) {
																	// Logs out as soon as the permalink response
																	// arrives, so the next live session has to go
																	// through login again.
																	LoginManager.getInstance().logOut();
																	JSONObject result = response.getJSONObject();
																	if (result != null) {
																		try {
																			String permalink_url = result.getString("permalink_url");
																			((GlobalValue) getApplication()).LiveAddress = "https://www.facebook.com" + permalink_url;
																			// Dialogs must be opened on the UI thread, so the
																			// pre-live dialog is posted there with the two
																			// stream parts already filled in.
																			runOnUiThread(new Runnable() {
																				public void run() {
																					BeforeLiveDialog(rtmpurl, rtmpplaypath);
																				}
																			});
																		} catch (JSONException e1) {
																			e1.printStackTrace();
																			currentlivemode=-1;
																		}
																	} else
																		currentlivemode=-1;
																}
															}
													);
													request.executeAsync();

												} catch (JSONException e) {
													e.printStackTrace();
													currentlivemode=-1;
												}
											} else
												currentlivemode=-1;
										}
									}
							);
						} catch (JSONException e) {
							Log.e("MainActivity", "" + e);
							e.printStackTrace();
							currentlivemode = -1;
						}
						Log.e("MainActivity", "request.executeAsync executed.");
						// Sends the create-video request; everything after this point happens in
						// the nested completion handlers.
						request.executeAsync();

					}


					// A cancelled or failed login clears the live mode, so the live button can
					// start over.
					@Override
					public void onCancel() {
						Log.i("MainActivity","login canceled");
						currentlivemode=-1;
					}

					@Override
					public void onError(FacebookException exception) {
						Log.i("MainActivity","login error.");
						currentlivemode=-1;
					}
				});

		// The blacklist query runs off the main thread so onCreate can carry on building the UI
		// without waiting for it.
		Runnable r=new CheckBlackListThread();
		new Thread(r).start();

		// ready button with its share / live / record menu
		final ImageView readyButtonImage = new ImageView(this);
		// The ready button carries the share, live and record sub-menu. Its icon and layout params
		// are set here before the builder wraps them.
		readyButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_ready));
		int redActionButtonSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
		int redActionButtonMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
		FloatingActionButton.LayoutParams starParams = new FloatingActionButton.LayoutParams(redActionButtonSize,
				redActionButtonSize);
		starParams.setMargins(redActionButtonMargin, redActionButtonMargin, redActionButtonMargin,
				redActionButtonMargin);
		readyButtonImage.setLayoutParams(starParams);
		int redActionButtonContentSize = getResources().getDimensionPixelSize(R.dimen.action_button_size);
		int redActionButtonContentMargin = getResources().getDimensionPixelSize(R.dimen.action_button_size);
		FloatingActionButton.LayoutParams fabIconStarParams = new FloatingActionButton.LayoutParams(redActionButtonContentSize,
				redActionButtonContentSize);
		fabIconStarParams.setMargins(redActionButtonContentMargin, redActionButtonContentMargin,
				redActionButtonContentMargin, redActionButtonContentMargin);
		// Transparent background, so only the icon drawable shows. The button starts hidden and
		// other code must make it visible.
		readyButton = new FloatingActionButton.Builder(this)
				.setContentView(readyButtonImage, fabIconStarParams).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT))
				.setPosition(FloatingActionButton.POSITION_RIGHT_CENTER)
				.setLayoutParams(starParams).build();


		readyButton.setVisibility(View.GONE);
		final ImageView shareIcon = new ImageView(this);
		shareIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_share));
		final ImageView liveIcon = new ImageView(this);
		liveIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_live));
		final ImageView recordIcon = new ImageView(this);
		recordIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_rec));


		// One builder is reused for all seven sub-buttons in both menus, so they all share the
		// transparent background and the size set by the last setLayoutParams call.
		SubActionButton.Builder lCSubBuilder = new SubActionButton.Builder(this);
		lCSubBuilder.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Set custom layout params
		int blueSubActionButtonContentMargin = getResources()
				.getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin);
		FrameLayout.LayoutParams blueContentParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		blueContentParams.setMargins(blueSubActionButtonContentMargin, blueSubActionButtonContentMargin,
				blueSubActionButtonContentMargin, blueSubActionButtonContentMargin);
		lCSubBuilder.setLayoutParams(blueContentParams);


		int blueSubActionButtonSize = getResources().getDimensionPixelSize(R.dimen.blue_sub_action_button_size);
		FrameLayout.LayoutParams blueParams = new FrameLayout.LayoutParams(blueSubActionButtonSize,
				blueSubActionButtonSize);
		lCSubBuilder.setLayoutParams(blueParams);

		// Each build uses the builder's current content view, so the icon has to be set just
		// before each build call.
		SubActionButton shareItem = lCSubBuilder.setContentView(shareIcon, blueContentParams).build();
		SubActionButton liveItem = lCSubBuilder.setContentView(liveIcon, blueContentParams).build();
		SubActionButton recordItem = lCSubBuilder.setContentView(recordIcon, blueContentParams).build();


		int redActionMenuRadius = getResources().getDimensionPixelSize(R.dimen.red_action_menu_radius);
		// The three sub-buttons fan out along an arc from 230 to 130 degrees, added in the order
		// record, live, share.
		rightLowerMenu = new FloatingActionMenu.Builder(this)
				.addSubActionView(recordItem)
				.addSubActionView(liveItem)
				.addSubActionView(shareItem)
				.setRadius(redActionMenuRadius)
				.setStartAngle(+230)
				.setEndAngle(+130)
				.attachTo(readyButton)
				.build();

		// Share asks for a format. Choice 0 records a short clip, and any other choice takes a GIF
		// snapshot. runOnUiThread runs at once here because click handlers already run on the UI
		// thread.
		shareItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] shareformat = { getString(R.string.share_small_video_file), getString(R.string.share_gif_imag) };

				runOnUiThread(new Runnable() {
					public void run() {
						showPopupMenu(shareformat,new BaseActivity.ResultCallBack3(){
							@Override
							public void callback(int flag) {
								if (flag == 0) {
									onLowRecordClicked(null);
								} else {
									onGifSnapShotClicked(null);
								}
							}
						});
						rightLowerMenu.close(true);
					}
				});

			}
		});
		// Live first checks iAudioWhileRec. When it is 1, a confirmation dialog is shown, and mode
		// 3, the custom pre-live dialog and the menu close all wait for the user to confirm.
		liveItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {

						Utils.ReportEventToFireBase((GlobalValue) getApplication(), "Live button", "Live button was clicked", "click");
						if (((GlobalValue) getApplication()).iAudioWhileRec == 1) {
							showAlert2(getString(R.string.there_noise_recorded), getString(R.string.keep_going), getString(R.string.cancel), new BaseActivity.ResultCallBack() {

								@Override
								public void callback(boolean flag) {
									if (flag) {
										SetMuteImagIcon();
										currentlivemode=3;
										BeforeLiveCustomDialog();
										rightLowerMenu.close(true);
									}
								}
							});
						} else {
							currentlivemode=3;
							BeforeLiveCustomDialog();
							rightLowerMenu.close(true);
						}
					}
				});
			}
		});
		// Record goes through the same confirmation as live. It then starts recording, hides the
		// preview controls and shows the recording controls, in that order.
		recordItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (((GlobalValue) getApplication()).iAudioWhileRec == 1) {
							showAlert2(getString(R.string.there_noise_recorded), getString(R.string.keep_going), getString(R.string.cancel), new BaseActivity.ResultCallBack() {
								@Override
								public void callback(boolean flag) {
									if (flag) {
										onHightRecordClicked(null);
										rightLowerMenu.close(true);
										ShowPreviewControls(0);
										ShowRecordingControls(1);
									}
								}
							});
						} else {
							onHightRecordClicked(null);
							rightLowerMenu.close(true);
							ShowPreviewControls(0);
							ShowRecordingControls(1);
						}
					}
				});
			}
		});

		// Each animation first snaps the button to the angle it starts from, so the rotation
		// always runs 0 to 45 on open and 45 to 0 on close, even if a previous animation was cut
		// short.
		rightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {

			@Override
			public void onMenuOpened(FloatingActionMenu menu) {
				// Rotate the ready button 45 degrees clockwise
				readyButton.setRotation(0);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
				animation.start();
			}

			@Override
			public void onMenuClosed(FloatingActionMenu menu) {
				// Rotate the ready button back to 0 degrees
				readyButton.setRotation(45);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(readyButton, pvhR);
				animation.start();
			}
		});
		// effect button with its brightness / watermark / effect / pen menu
		final ImageView effectButtonImage = new ImageView(this);
		effectButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_wand));
		// The effect button uses a different size resource from the ready button but the same
		// margin resource, and its own content size and margin resources.
		int pinkActionButtonSize = getResources().getDimensionPixelSize(R.dimen.action_button_size1);
		int pinkActionButtonMargin = getResources().getDimensionPixelOffset(R.dimen.action_button_margin);
		FloatingActionButton.LayoutParams starPinkParams = new FloatingActionButton.LayoutParams(pinkActionButtonSize,
				pinkActionButtonSize);
		starPinkParams.setMargins(pinkActionButtonMargin, pinkActionButtonMargin, pinkActionButtonMargin,
				pinkActionButtonMargin);
		effectButtonImage.setLayoutParams(starPinkParams);
		int pinkActionButtonContentSize = getResources().getDimensionPixelSize(
				R.dimen.red_action_button_content_size);
		int pinkActionButtonContentMargin = getResources().getDimensionPixelSize(
				R.dimen.red_action_button_content_margin);
		FloatingActionButton.LayoutParams pinkIconStarParams = new FloatingActionButton.LayoutParams(pinkActionButtonContentSize,
				pinkActionButtonContentSize);
		pinkIconStarParams.setMargins(pinkActionButtonContentMargin, pinkActionButtonContentMargin,
				pinkActionButtonContentMargin, pinkActionButtonContentMargin);
		// Also transparent and hidden at start, like the ready button, but placed at a different
		// library position so the two menus sit on opposite sides.
		effectButton = new FloatingActionButton.Builder(this)
				.setContentView(effectButtonImage, pinkIconStarParams).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT))
				.setPosition(FloatingActionButton.POSITION_LEFT_CENTER)
				.setLayoutParams(starPinkParams).build();
		effectButton.setVisibility(View.GONE);
		final ImageView brightnessIcon = new ImageView(this);
		brightnessIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_brightness));
		final ImageView watermarkIcon = new ImageView(this);
		watermarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_watermark));
		final ImageView effectIcon = new ImageView(this);
		effectIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_effect));
		final ImageView penIcon = new ImageView(this);
		penIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_style_write));
		SubActionButton brightnessItem = lCSubBuilder.setContentView(brightnessIcon, blueContentParams).build();
		SubActionButton watermarkItem = lCSubBuilder.setContentView(watermarkIcon, blueContentParams).build();
		SubActionButton effectItem = lCSubBuilder.setContentView(effectIcon, blueContentParams).build();
		SubActionButton penItem = lCSubBuilder.setContentView(penIcon, blueContentParams).build();
		// The four sub-buttons spread from 60 to -60 degrees, added in the order pen, effect,
		// watermark, brightness.
		leftLowerMenu = new FloatingActionMenu.Builder(this)
				.addSubActionView(penItem)
				.addSubActionView(effectItem)
				.addSubActionView(watermarkItem)
				.addSubActionView(brightnessItem)
				.setRadius(redActionMenuRadius)
				.setStartAngle(+60)
				.setEndAngle(-60)
				.attachTo(effectButton)
				.build();

		brightnessItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds an exception only to print the current call stack to the log; nothing is
				// thrown.
				Exception e=new Exception("this is a log");
				e.printStackTrace();

				runOnUiThread(new Runnable() {
					public void run() {
						OnBCSSettingDialog();
						leftLowerMenu.close(true);
					}
				});
			}
		});
		watermarkItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						OpenWaterMarkDialog();
						leftLowerMenu.close(true);
					}
				});
			}
		});

		effectItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					public void run() {
						OnVideoEffectDialog();
						leftLowerMenu.close(true);
					}
				});
			}
		});


		// Pen mode hides both the preview and the recording controls before showing the drawing
		// layout, so the pen layout is the only control set visible.
		penItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("onWindowFocusChanged","=======================");
				runOnUiThread(new Runnable() {
					public void run() {
						ShowPreviewControls(0);
						ShowRecordingControls(0);
						showPenLayout(1);
						leftLowerMenu.close(true);
					}
				});
			}
		});



		leftLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {

			@Override
			public void onMenuOpened(FloatingActionMenu menu) {
				// Rotate the effect button 45 degrees clockwise
				effectButton.setRotation(0);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
				animation.start();
			}

			@Override
			public void onMenuClosed(FloatingActionMenu menu) {
				// Rotate the effect button back to 0 degrees
				effectButton.setRotation(45);
				PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
				ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(effectButton, pvhR);
				animation.start();
			}
		});

				// Updates the mute icon from the current settings before the optional
				// picture-in-picture start.
				SetMuteImagIcon();

				// When iCameraSwitch is 1, picture-in-picture is prepared and then started, and
				// the prepare call must come first.
				if (((GlobalValue) getApplication()).iCameraSwitch == 1) {
					ReadyPip();
					StartPip();
				}


		// Created last so the update check runs after the UI and listeners are in place;
		// checkUpdateInfo receives true.
		mUpdateManager = new UpdateManager(MainActivity.this);
		// 调用检查新版本方法
		mUpdateManager.checkUpdateInfo(true);



	}

	/*
	 * Runs the main screen of a USB camera recorder: it finds a UVC camera, opens it through
	 * UVCCameraHandler and shows its preview, then records or streams from it. Capture size, bitrate
	 * and preview format live in static fields that GetAllParam and GetLiveParam rewrite from the
	 * GlobalValue settings, and StartRecord passes them to the handler before each session. onStart
	 * builds the camera objects, asks for device permission and starts a counter thread; onStop undoes
	 * this in reverse, first finishing any recording so its file is listed. onActivityResult brings
	 * back results from the QR scan, sign-in, token and image-picker screens.
	 */

    /**
     * Sends each request code to its own handler; codes that match no case go to the social login
     * callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Splits the scanned text at its last slash: "a/b/c" gives "a/b/" as the URL
                    // and "c" as the key. Text with no slash leaves both fields as they were.
                    String scanResult = data.getStringExtra("result");
                    int pos=scanResult.lastIndexOf("/");
                    if(pos!=-1){
                        ((EditText)liveCustomDialog.findViewById(R.id.rtmpurl)).setText(scanResult.substring(0,pos+1));
                        ((EditText)liveCustomDialog.findViewById(R.id.streamkey)).setText(scanResult.substring(pos+1,scanResult.length()));
                    }
                }
                break;
            // Code 100 carries the sign-in result, read from the intent and passed to
            // handleSignInResult.
            case RC_SIGN_IN:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                break;
            // A token is read from the extras and a SetTwitchLiveThread is started with it on a
            // new thread while progress shows. Any exception, such as missing extras, is caught
            // and ignored, so no progress is shown in that case.
            case 101: // http response
                try {
                    String access_token = data.getExtras().getString("accesstoken");
                    Log.e("Twitch token url", "Twitch access_token received");
                    showProgress(getString(R.string.connecting));
                    Runnable r=new SetTwitchLiveThread(access_token);
                    Thread mThread=new Thread(r);
                    mThread.start();
                } catch (Exception e) {

                }
                break;
            // Saves the picked image path as the watermark image and stores the settings; the path
            // is empty when saveTrimedIcon rejected the image or failed.
            case IMAGE_REQUEST_CODE:
                if (data != null) {
                    String PictureFilePath = saveTrimedIcon(data);
                    ((GlobalValue) getApplication()).iWaterMarkImage=PictureFilePath;
                    Utils.SaveSettings((GlobalValue) this.getApplication(),this);
                    mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                            ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                            ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
                }
                break;
            case RESULT_REQUEST_CODE:
                break;
            default:
                //  For fb
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            new BitmapDrawable(photo);
        }
    }

    /**
     * Resolves the picked image Uri to a file path. The size check runs only while the watermark
     * dialog is showing: a decoded image wider than 1920 or taller than 1080 shows an alert and
     * returns an empty path, and a smaller one becomes the dialog preview. On an exception, such
     * as an image that can't be decoded, it returns an empty path.
     */
    private String saveTrimedIcon(Intent data) {
        String savePath = "";
        try {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                savePath = UriToPathUtil.getRealFilePath(this,selectedImage);
                if(waterMarkDialog!=null && waterMarkDialog.isShowing()) {
                    ClickableImageView watermarkimage = (ClickableImageView) waterMarkDialog.findViewById(R.id.watermarkimage);
                    File imgFile = new File(savePath);
                    if (imgFile.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        if(myBitmap.getWidth()>1920 || myBitmap.getHeight()>1080) {
                            showAlert1(getString(R.string.max_image_size), getString(R.string.OK));
                            savePath="";
                        }
                        else
                            watermarkimage.setImageBitmap(myBitmap);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            savePath="";
        }
        return savePath;
    }

    /**
     * Builds the camera view, USB monitor and camera handler from the settings and registers the
     * monitor so device callbacks start. mCameraHandler is null on entry after a fresh start or
     * after onStop, so GetAllParam here applies only the settings and skips the camera probe.
     */
    private void startCameraView() {
        GetAllParam(0);
        MyLog.e("startCameraView ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
        View view = findViewById(R.id.camera_view);
        mUVCCameraView = (CameraViewInterface) view;
        // Aspect ratio is taken from the settings size, for example 1920/1080 = 1.777.
        mUVCCameraView.setAspectRatio(PREVIEW_WIDTH / (float) PREVIEW_HEIGHT);
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, 1, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE,
                CAPTURE_WIDTH, CAPTURE_HEIGHT,
                ((GlobalValue) getApplication()).iAudioChannel);
        mUSBMonitor.register();
    }

    /**
     * Safe to call twice: each object is released once and then nulled, so onStop and onDestroy
     * can both call it.
     */
    private void stopCameraView(){
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("MainActivity", "onStart:");

        startCameraView();

        ((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.GONE);
        // The help tip is hidden at once and shown after one second only if no preview has started
        // by then, so it does not flash when a camera is already connected.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(!mIsPreviewing)
                    ((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.VISIBLE);
            }
        }, 1000);

        if (mUVCCameraView != null)
            mUVCCameraView.onResume();
        // Asks permission only for the first device that Utils.IsUVCDevice accepts, 100 ms later;
        // errors from that request are ignored.
        if(!mIsPreviewing) {
            List<UsbDevice> devlist = getUSBMonitor().getDeviceList();
            Iterator<UsbDevice> it = devlist.iterator();
            while (it.hasNext()) {
                final UsbDevice device = it.next();
                if (Utils.IsUVCDevice(device)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {getUSBMonitor().requestPermission(device);} catch (Exception e) {}
                        }
                    }, 100);
                    break;
                }
            }
        }

        // mOchCountRunning is set before the runnable is posted so the OchCount loop sees it as running
        // from its first pass.
        mOchCountRunning=true;
        OchCountRunable=new OchCountThread();
        mOchCountThread = new HandlerThread("MyPlayerThread2");
        mOchCountThread.start();
        mOchCountHandler=new Handler(mOchCountThread.getLooper());
        mOchCountHandler.post(OchCountRunable);
        StartPip();
    }


    /**
     * Closes the camera and pauses the view first, then finishes any active recording so its file
     * is saved, then quits the three worker threads, and only at the end releases the handler and
     * USB monitor.
     */
    @Override
    protected void onStop() {
        Log.v("MainActivity", "onStop:");

        if (mCameraHandler != null) {
            mCameraHandler.close();
        }
        if (mUVCCameraView != null)
            mUVCCameraView.onPause();
        mIsPreviewing = false;
        mAudioThread = null;
        // stopRecordAndAddFiles still needs mCameraHandler, so it must run before stopCameraView
        // below.
        if (mRecording) {
            stopRecordAndAddFiles();
        }
        if(mRecordCountHandler!=null && mRecordCountThread!=null) {
            mRecordCountHandler.removeCallbacks(RecordCountRunable);
            mRecordCountThread.getLooper().quit();
            mRecordCountHandler = null;
            mRecordCountThread = null;
        }
        if(mOchCountHandler!=null && mOchCountThread!=null) {
            mOchCountRunning=false;
            mOchCountHandler.removeCallbacks(OchCountRunable);
            mOchCountThread.getLooper().quit();
            mOchCountHandler = null;
            mOchCountThread = null;
        }
        if(mGifRecHandler!=null && mGifRecThread!=null) {
            mGifRecRunning=false;
            mGifRecHandler.removeCallbacks(GifRecRunable);
            mGifRecThread.getLooper().quit();
            mGifRecHandler = null;
            mGifRecThread = null;
        }
        stopCameraView();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v("MainActivity", "onDestroy:");
        // Repeats the stopCameraView from onStop; its null checks make the second call do nothing.
        stopCameraView();
        mUVCCameraView=null;
        destoryPip();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Sets only the capture size and bitrate for live streaming; an iLiveRes other than 0, 1 or 2
     * keeps the previous capture size.
     */
    private void GetLiveParam() {
        if (((GlobalValue) getApplication()).iLiveRes ==0) //1920x1080
        {
            CAPTURE_WIDTH = 1920;
            CAPTURE_HEIGHT = 1080;
        } else if (((GlobalValue) getApplication()).iLiveRes ==1) {
            CAPTURE_WIDTH = 1280;
            CAPTURE_HEIGHT = 720;
        } else if (((GlobalValue) getApplication()).iLiveRes ==2) {
            CAPTURE_WIDTH = 720;
            CAPTURE_HEIGHT = 480;
        }

        VBITRATE = ((GlobalValue) getApplication()).iLiveBitrate;
    }

    /**
     * Loads preview size from iVideoRes, then capture size and bitrate from the normal settings
     * when captureflag is 0 or from the short video settings otherwise. With an open camera it
     * then swaps the preview size for a size the camera supports. Returns true only when the
     * camera did not open in time, leaving the settings sizes in place; otherwise false.
     */
    private boolean GetAllParam(int captureflag) {

        if (((GlobalValue) getApplication()).iVideoRes == 0) //1920x1080
        {
            PREVIEW_WIDTH = 1920;
            PREVIEW_HEIGHT = 1080;
        } else if (((GlobalValue) getApplication()).iVideoRes == 1) {
            PREVIEW_WIDTH = 1280;
            PREVIEW_HEIGHT = 720;
        } else if (((GlobalValue) getApplication()).iVideoRes == 2) {
            PREVIEW_WIDTH = 720;
            PREVIEW_HEIGHT = 480;
        }

        // Unknown setting indexes leave the earlier width and height as they were, for both
        // preview and capture.
        if (captureflag == 0) {
            if (((GlobalValue) getApplication()).iVideoRes == 0) //1920x1080
            {
                CAPTURE_WIDTH = 1920;
                CAPTURE_HEIGHT = 1080;
            } else if (((GlobalValue) getApplication()).iVideoRes == 1) {
                CAPTURE_WIDTH = 1280;
                CAPTURE_HEIGHT = 720;
            } else if (((GlobalValue) getApplication()).iVideoRes == 2) {
                CAPTURE_WIDTH = 720;
                CAPTURE_HEIGHT = 480;
            }

            VBITRATE = ((GlobalValue) getApplication()).iVideoBitrate;
        } else {
            if (((GlobalValue) getApplication()).iShortVideoRes == 0) //320x240
            {
                CAPTURE_WIDTH = 320;
                CAPTURE_HEIGHT = 240;
            } else if (((GlobalValue) getApplication()).iShortVideoRes == 1) {
                CAPTURE_WIDTH = 640;
                CAPTURE_HEIGHT = 480;
            } else if (((GlobalValue) getApplication()).iShortVideoRes == 2) {
                CAPTURE_WIDTH = 1280;
                CAPTURE_HEIGHT = 720;
            }

            VBITRATE = ((GlobalValue) getApplication()).iShortVideoBitrate;
        }
        // The wait blocks the calling thread: it checks 30 times and sleeps 100 ms after each of
        // the first 29 failures, about 2.9 s in all.
        if (mCameraHandler != null) {
            int count = 0;
            // wait up to 30 * 100 ms for the camera to open, then pick the supported size closest in area
            for (; ; ) {
                if (mCameraHandler.isCameraOpened()) {
                    final List<Size> mjpeg_camera_sizes = mCameraHandler.getSupportedSizeList(1);
                    final List<Size> yuv_camera_sizes = mCameraHandler.getSupportedSizeList(0);
                    // Closest area wins, and the first size wins a tie. For 1920x1080 (2073600),
                    // 1280x720 gives error 1152000 and 1600x1200 gives 153600, so 1600x1200 is
                    // chosen.
                    int required_area = PREVIEW_WIDTH * PREVIEW_HEIGHT;
                    int preview_width = 0;
                    int preview_height = 0;
                    int error = Integer.MAX_VALUE;

                    if (mjpeg_camera_sizes != null) {
                        for (Size s : mjpeg_camera_sizes) {
                            int s_area = s.width * s.height;
                            int abs_error = Math.abs(s_area - required_area);
                            if (abs_error < error) {
                                error = abs_error;
                                preview_width = s.width;
                                preview_height = s.height;
                            }
                        }
                    }
                    // Sizes from the list read with index 1 take priority; the list read with
                    // index 0 is searched only when the first list is null or empty.
                    if (preview_width != 0 && preview_height != 0) {
                        PREVIEW_WIDTH = preview_width;
                        PREVIEW_HEIGHT = preview_height;
                        PREVIEW_MODE = 1;
                        break;
                    }

                    // error is reset so the second search starts without the first search's best
                    // match.
                    error = Integer.MAX_VALUE;

                    if (yuv_camera_sizes != null) {
                        for (Size s : yuv_camera_sizes) {
                            int s_area = s.width * s.height;
                            int abs_error = Math.abs(s_area - required_area);
                            if (abs_error < error) {
                                error = abs_error;
                                PREVIEW_WIDTH = s.width;
                                PREVIEW_HEIGHT = s.height;
                            }
                        }
                    }
                    // Mode 0 is set even when the second list is null or empty, in which case the
                    // preview size from the settings is kept.
                    PREVIEW_MODE = 0;

                    break;
                } else {
                    count++;
                    if (count >= 30) {
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.v("MainActivity", "============ preview width: " + PREVIEW_WIDTH + ", height: " + PREVIEW_HEIGHT + " =============");

        return false;
    }


    /**
     * Formats milliseconds as hours, minutes and seconds, dropping the leftover milliseconds:
     * 3725000 gives "01:02:05". Hours do not wrap at 24, so 90000000 gives "25:00:00".
     */
    private String GetTimeString(long ms) {
        long seconds = ms / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600,
                seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Starts the preview only when the view already has a SurfaceTexture; previewOchCount is reset
     * either way.
     */
    private void startPreview() {
        final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
        if (st != null) {
            mCameraHandler.startPreview(new Surface(st));
        }
        previewOchCount=0;
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    public void applyforusbpermission(UsbDevice device) {
        getUSBMonitor().requestPermission(device);
    }

    @Override
    public void onDialogResult(boolean canceled) {
        Log.v("MainActivity", "onDialogResult:canceled=" + canceled);
    }

    /**
     * Shifts each of len samples from index off right by two bits, dividing by 4 and rounding
     * toward negative infinity: 100 becomes 25 and -5 becomes -2.
     */
    void quarterSamples(short[] lin,
               int off, int len)
    {
        int j;

        for (int i = 0; i < len; i++) {
            j = lin[i+off];
            lin[i+off] = (short) (j>>2);
        }
    }


    /**
     * With the control buttons showing, back only hides them. Otherwise the first press shows a
     * toast and starts a 2000 ms window, and a second press inside that window ends the activity
     * and the whole process.
     */
    @Override
    public void onBackPressed() {
        if (bShowButtons == true) {
            ShowPreviewControls(0);
        } else {
            if (System.currentTimeMillis() - exitTime > 2000) {
                ToastUtil.showMessage(this, getString(R.string.press_back_to_quit), 3000);
                exitTime = System.currentTimeMillis();
            } else {
                ToastUtil.CancelMessage();
                onDestroy();
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }

    }

    /**
     * The file browser opens only when the handler is not recording and an SD card is present;
     * mCameraHandler must not be null here.
     */
    public void onFilesClicked(View v) {
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "FileBrowser button", "FileBrowser button was clicked", "click");
        if (mCameraHandler.isRecording()) {
            ToastUtil.showMessage(this, getString(R.string.cannot_operation_recording), 3000);
        } else if (!FileUtils.hasSdcard()) {
            ToastUtil.showMessage(this, getString(R.string.no_sd_card), 3000);
        } else {
            Intent intent = new Intent(this, FilesActivity.class);
            startActivity(intent);
        }
    }

    /**
     * true starts a session: it sets up the recording UI, waits for any pending AudioThread,
     * starts recording and starts the record counter thread. false ends the session and prepares
     * the next one, setting up capture size, watermark and audio again when no AudioThread is
     * waiting.
     */
    public void StartRecord(boolean startflag) {
        if (startflag == true) {
            ((TextView)findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(0));
            ((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.recorderanim)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.liveanim)).setVisibility(View.VISIBLE);

            if (currentlivemode == 0)
                ((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logoyoutube);
            if (currentlivemode == 1)
                ((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logofacebook);
            if (currentlivemode == 2)
                ((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logotwitch);
            if (currentlivemode == 3)
                ((ImageView) findViewById(R.id.liveanim)).setImageResource(R.drawable.logocustom);

            // mRecording is set before startRecording so onStop will stop and save this session
            // even if it arrives while the audio thread is being joined.
            mRecording = true;
            try {
                if (mAudioThread != null)
                    mAudioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAudioThread = null;

            // bHasSound is passed as is, so the starting value -1 reaches the handler when no
            // sound setting has been made.
            mCameraHandler.startRecording(bHasSound);
            RecordCountRunable = new RecordCountThread();
            mRecordCountThread = new HandlerThread("MyPlayerThread");
            mRecordCountThread.start();
            mRecordCountHandler = new Handler(mRecordCountThread.getLooper());
            mRecordCountHandler.post(RecordCountRunable);
        } else {
            ((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.GONE);
            if (mRecording && mCameraHandler != null) {
                stopRecordAndAddFiles();
            }

            bShortRecStatus = false;
            if (mRecordCountHandler != null && mRecordCountThread != null) {
                mRecordCountHandler.removeCallbacks(RecordCountRunable);
                mRecordCountThread.getLooper().quit();
                mRecordCountHandler = null;
                mRecordCountThread = null;
            }
            // Only a null mAudioThread triggers setup again, so calling StartRecord(false) twice
            // in a row does not start a second AudioThread.
            if (mAudioThread == null) {
                GetAllParam(0);
                MyLog.e("StartRecord ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT+",   bHasSound: "+bHasSound);
                // Capture parameters come from GetAllParam(0), so the normal video settings apply
                // here and not the short video or live values.
                mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE,
                        CAPTURE_WIDTH, CAPTURE_HEIGHT,
                        ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE,
                        ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);


                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex,
                        ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition,
                        ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText,
                        ((GlobalValue) getApplication()).iWaterMarkImage);
                if (bHasSound == 1) {
                    mAudioThread = new AudioThread();
                    mAudioThread.start();
                }
            }
        }
    }

    /**
     * Starts recording only when the camera is open, both storage and audio permissions are
     * granted and the handler is not already recording.
     */
    public void onRecordClicked(int flag) {

        if (mCameraHandler.isOpened() == true && checkPermissionWriteExternalStorage() && checkPermissionAudio()) {
            if (!mCameraHandler.isRecording())
                StartRecord(true);
        }
    }

    /**
     * Stops the recorder and adds the new file to the file list. The calling thread is blocked for
     * about one second: 800 ms before stopRecording and 200 ms after it, before the file size is
     * read.
     */
    private void stopRecordAndAddFiles() {
        // The output path is read before stopRecording so it still names the file that is about to
        // be closed.
        final String outputPath = MediaMuxerWrapper.getRecordingFilePath();
        try {
            Thread.sleep(800); //Add Delay 0.8 seconds
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mCameraHandler != null)
            mCameraHandler.stopRecording();
        mRecording = false;
        mLiving = false;

        try {
            Thread.sleep(200); //Add Delay 0.2 seconds
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Files get type 0, a random UUID and timecount as their length, with one added when
        // bShortRecStatus is set.
        final Files file = new Files();
        file.setType(0);
        file.setPath(FileUtils.getFilePath(outputPath));
        file.setName(FileUtils.getFileName(outputPath));
        file.setSize(FileUtils.getFileSize(outputPath));
        file.setUuid(UUID.randomUUID().toString());
        if (bShortRecStatus==true)
            timecount=timecount+1;
        file.setLength(timecount);

        Log.e("MainActivity", "==================> Length: "+timecount);

        // Files smaller than 51200 bytes are neither added to the list nor announced, but the UI
        // is reset either way.
        if (file.getSize()>=50*1024) {   // don't add files smaller than 50k
            Utils.AddFileList((GlobalValue) getApplication(), this, file);
            // During preview the result goes to RecVideoFinished 200 ms later; without preview a
            // toast names the saved file.
            if (mIsPreviewing == true) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecVideoFinished(file);
                    }
                }, 200);
            }
            else {
                ToastUtil.showMessage(this, getString(R.string.the_recorded_file) + file.getName() + getString(R.string.has_been_saved), 3000);
            }
        }
        ((TextView) findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(0));
        bShortRecStatus = false;
        ((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.GONE);
    }

    /**
     * Settings open only when the handler is not recording; mCameraHandler must not be null here.
     */
    public void onSettingClicked(View v) {
        Utils.ReportEventToFireBase((GlobalValue) getApplication(), "Settings button", "Settings button was clicked", "click");
        if (mCameraHandler.isRecording())
            ToastUtil.showMessage(this, getString(R.string.cannot_operation_recording), 3000);
        else {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
    }



	/*
	 * Drives the main camera screen. Button handlers read settings from the application object, push
	 * capture parameters into the camera handler, then start recording, streaming, still or GIF
	 * capture. Timed captures (GIF and short clips) post a runnable to a fresh background
	 * HandlerThread while the screen shows a progress bar and the time left. Streaming reports back
	 * through the connection callbacks, which either reveal the live controls or stop the stream and
	 * alert the user. Location lookups feed the watermark, and a Google sign-in path prepares OAuth
	 * credentials before launching the sign-in screen.
	 */
    
	/**
	 * Toggles the control overlay. It is ignored while the GIF flag is set or the ochtip layout is
	 * visible. With bShowButtons set it passes 0. Otherwise it passes 1, but only while
	 * previewing. The recording variant replaces the preview variant whenever mRecording is true.
	 */
	public void onCameraClicked(View view)
	{
		if(!bRecGifFlag && ((RelativeLayout)findViewById(R.id.ochtip)).getVisibility() != View.VISIBLE)
		{
			if(bShowButtons)
			{
				if(!mRecording)	ShowPreviewControls(0);
				else			ShowRecordingControls(0);
			}else
			{
				if(mIsPreviewing)
				{
					if(!mRecording)	ShowPreviewControls(1);
					else			ShowRecordingControls(1);
				}
			}
		}
	}
	
	public void onHightRecordClicked(View view)
	{
		Utils.ReportEventToFireBase((GlobalValue)getApplication(),"HightRecord button","HightRecord button was clicked","click");
		// Skipped while a short clip is running.
		if(!bShortRecStatus)
		{
			// Parameters are loaded with mode 0 and handed to the camera handler before
			// onRecordClicked(0), so recording starts with the fresh settings.
			GetAllParam(0);
			MyLog.e("onHightRecordClicked ====> ", "PREVIEW_WIDTH: " + PREVIEW_WIDTH + ",  PREVIEW_HEIGHT: " + PREVIEW_HEIGHT);
			mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel,((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE,((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);
			onRecordClicked(0);
			((LinearLayout)findViewById(R.id.recordinglayout)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.recorderanim)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.liveanim)).setVisibility(View.GONE);
		}
	}
		
	public void onLowRecordClicked(View view)
	{
		Utils.ReportEventToFireBase((GlobalValue)getApplication(),"LowRecord button","LowRecord button was clicked","click");
		// Guarded by mRecording rather than bShortRecStatus, unlike the high-quality handler.
		if(!mRecording)
		{
			GetAllParam(1);
			mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel,((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE,((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);
			onRecordClicked(1);
			
			bShortRecStatus = true;
			mGifRecRunning = true;
			// Mode 1 with the short-video duration and no output path; the GIF handler uses mode 0
			// with the GIF path.
			GifRecRunable = new GifRecThread(1,((GlobalValue)getApplication()).iShortVideoDuration,null);
			mGifRecThread = new HandlerThread("MyPlayerThread3");
			mGifRecThread.start();
			mGifRecHandler = new Handler(mGifRecThread.getLooper());
			mGifRecHandler.post(GifRecRunable);
	    	((NumberProgressBar)findViewById(R.id.gifprogress)).setVisibility(View.VISIBLE);
	    	((TextView)findViewById(R.id.reclefttime)).setVisibility(View.VISIBLE);
	    	((NumberProgressBar)findViewById(R.id.gifprogress)).setProgress(0);
	    	((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.GONE);
	    	((LinearLayout)findViewById(R.id.recordinglayout)).setVisibility(View.GONE);
	    	// The overlay is switched to its 0 state so the progress bar is not covered while the
	    	// clip runs.
	    	ShowPreviewControls(0);
		}
	} 
	
	    
	public void StartLive()
	{
		// The connection is opened first with the current rtmpurl and rtmpplaypath, and this
		// activity receives the open, write and close results. Capture parameters are set
		// afterwards, before StartRecord(true).
		mCameraHandler.StartLive(rtmpurl,rtmpplaypath,this);
		mLiving = true;
		
		GetAllParam(0);
		GetLiveParam();
		mCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_HEIGHT,((GlobalValue)getApplication()).iAudioChannel,((GlobalValue)getApplication()).iAudioWhileRec,PREVIEW_MODE,((GlobalValue)getApplication()).iAudioSource,dbcallback,((GlobalValue)getApplication()).iLiveSaveOption);
		StartRecord(true);
	}
	
	public void StopLive()
	{
		if(mCameraHandler != null)	mCameraHandler.StopLive();
		StartRecord(false);
	}

	@Override
	public void onOpenConnectionResult(int result) {
		// A result of 0 reveals the live controls. Any other value stops the stream and shows an
		// alert.
		if(result == 0)
		{
			Log.e("MainActivity","onOpenConnectionResult = result");
			ShowPreviewControls(0);
			ShowRecordingControls(1);
		}else
		{
			StopLive();
			showAlert1(getString(R.string.cannot_connect_liveserver),getString(R.string.OK));
		}
		Log.e("TAG","open="+result); 
	}

	@Override
	public void onWriteError(int errno) {
		// Only errno 9 triggers a full stop and restart on the same URL and play path; every other
		// value is just logged.
		if(errno == 9)
		{
			StopLive();
			StartLive();
			// The toast goes through runOnUiThread, so it shows whatever thread delivered the
			// error.
			runOnUiThread(new Runnable() {
				public void run() 
				{
					Toast.makeText(MainActivity.this, R.string.reconnection_been_performed, Toast.LENGTH_SHORT).show();
				 }
			});
		}
		Log.e("MainActivity","writeError="+errno);
	}

	@Override
	public void onCloseConnectionResult(int result) {
		Log.e("MainActivity","close="+result);
	}

	public void onStaticSnapShotClicked(View view) 
	{
		Utils.ReportEventToFireBase((GlobalValue)getApplication(),"SnapShot button","SnapShot button was clicked","click");
		// Does nothing unless the camera is open and write permission is granted.
		if(mCameraHandler.isOpened())
		{
			if(checkPermissionWriteExternalStorage())
			{
				final GregorianCalendar now = new GregorianCalendar();
				SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.US);
				String Snapshotfile = mDateTimeFormat.format(now.getTime());
				
				File dir = new File(Environment.getExternalStorageDirectory(), "VendorApp/snap/");
				String SnapshotPath = dir.getAbsolutePath() + "/" + Snapshotfile + ".png";
				// A format of 0 gives a .jpg name; any other value keeps .png.
				if(((GlobalValue)getApplication()).iSnapShotFormat == 0)
				{
					SnapshotPath = dir.getAbsolutePath() + "/" + Snapshotfile + ".jpg";
				}
				
				mCameraHandler.captureStill(((GlobalValue)getApplication()).iSnapShotFormat,SnapshotPath);
				
				final String finalSnapshotPath = SnapshotPath;
				// The Handler is bound to the calling thread. After 1000 ms it records the
				// snapshot in the file list, on the expectation that captureStill has written the
				// file by then.
				Handler handler= new Handler();           
				handler.postDelayed(new Runnable(){   
			         @Override   
			         public void run() 
			         {
			        	 Files file = new Files();
			        	 file.setType(1);
			        	 file.setPath(FileUtils.getFilePath(finalSnapshotPath));
			        	 file.setName(FileUtils.getFileName(finalSnapshotPath));
			        	 file.setSize(FileUtils.getFileSize(finalSnapshotPath));
			        	 file.setUuid(UUID.randomUUID().toString());
			        	 file.setLength(0);
			        	 // A size of 0 means nothing was found at the path, so no entry is added.
			        	 if(file.getSize() != 0)	Utils.AddFileList((GlobalValue)getApplication(),MainActivity.this, file);
				     }   
			    }, 1000);
				
				// Shown at once, before the delayed check confirms that the file exists.
				ToastUtil.showMessage(MainActivity.this,getString(R.string.the_recorded_file)+SnapshotPath+getString(R.string.has_been_saved),3000);
			}
		}
	}

	public void onGifSnapShotClicked(View view) 
	{
		Utils.ReportEventToFireBase((GlobalValue)getApplication(),"GifSnapShot button","GifSnapShot button was clicked","click");
		if(mCameraHandler.isOpened())
		{
			if(checkPermissionWriteExternalStorage())
			{
				int width, height;
				// iGifRes 0 gives 320x240, 1 gives 480x320, and any other value falls through to
				// 640x480.
				if(((GlobalValue)getApplication()).iGifRes == 0)
				{
					width = 320;
					height = 240;
				}else if(((GlobalValue)getApplication()).iGifRes == 1)
				{
					width = 480;
					height = 320;
				}else
				{
					width = 640;
					height = 480;
				}
				
				final GregorianCalendar now = new GregorianCalendar();
				SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.US);
				String Snapshotfile = mDateTimeFormat.format(now.getTime());
				File dir = new File(Environment.getExternalStorageDirectory(), "VendorApp/gif/");
				String SnapshotPath = dir.getAbsolutePath() + "/" + Snapshotfile + ".gif";
				// GIF capture starts first. The timer runnable then gets the same path so it can
				// act on that file when the duration ends.
				mCameraHandler.startGif(width,height,SnapshotPath);
				
				mGifRecRunning = true;
	    		GifRecRunable = new GifRecThread(0,((GlobalValue)getApplication()).iGifDuration,SnapshotPath);
	    		mGifRecThread = new HandlerThread("MyPlayerThread3");
	    		mGifRecThread.start();
	    		mGifRecHandler = new Handler(mGifRecThread.getLooper());
	    		mGifRecHandler.post(GifRecRunable);
		    	
				((NumberProgressBar)findViewById(R.id.gifprogress)).setVisibility(View.VISIBLE);
		    	((TextView)findViewById(R.id.reclefttime)).setVisibility(View.VISIBLE);
		    	((NumberProgressBar)findViewById(R.id.gifprogress)).setProgress(0);
		    	((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.GONE);
		    	ShowPreviewControls(0);
			}
		}
	}
    
    /**
     * Acts only on a change relative to mIsPreviewing. Enabling while not yet previewing shows the
     * help tip and closes the opening dialog. Disabling while previewing hides the tip.
     */
    private void ShowPreviewControl(boolean enable)
    {
        if(enable)
        {
	        if(!mIsPreviewing)
	        {
	        	((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.VISIBLE);
	        	ShowPreviewControls(0);
	        	
	    		// A failure while dismissing the dialog is swallowed, so it cannot interrupt the
	    		// control update.
	    		try{
	    			if(CurOpeningDialog != null && CurOpeningDialog.isShowing())	CurOpeningDialog.dismiss();
	    		}catch(Exception e){
	    			
	    		}
	        }
	    }else
	    {
	        if(mIsPreviewing)
	        {
	        	((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.GONE);
	        	ShowPreviewControls(1);
	    	}
	    }
    }
    
    /**
     * Returns true if either the GPS or the network provider is enabled. For example, network
     * alone is enough.
     */
    public boolean isOPen(Context context) 
    {
    	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	if(gps || network) 
    	{
    		return true;
    	}
		return false;
	}
    
    private void onGetGpsLocation(Location location)
    {
        // A null location returns at once and keeps the listener registered, so a later fix can
        // still arrive.
        if(location !=null)
        {
        	mLon = (float)location.getLongitude(); 		     
        	mLat = (float)location.getLatitude();
            Geocoder gc = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = null;
			// On IOException, addresses stays null and the watermark is left unchanged. Updates
			// are still removed below, so only one fix is used.
			try {
				addresses = gc.getFromLocation(mLat, mLon, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (addresses != null && addresses.size() > 0){
                Address address = addresses.get(0);
                if (address.getAdminArea() != null)	province = address.getAdminArea();
                if (address.getLocality() != null)		city = address.getLocality();
                // The current province and city are combined with the watermark settings from the
                // application object.
                mCameraHandler.setWaterMark(province, city, ((GlobalValue)getApplication()).iWaterMarkIndex,
                															((GlobalValue)getApplication()).iWaterMarkAlpha,
                															((GlobalValue)getApplication()).iWaterMarkPosition,
                															((GlobalValue)getApplication()).iWaterMarkColor,
                															((GlobalValue)getApplication()).iWaterMarkText,
                															((GlobalValue)getApplication()).iWaterMarkImage);
            }
            locationManager.removeUpdates(locationListener);
        }
    }
    
    /**
     * Opens location settings, falling back to the general settings screen if that activity is
     * missing. A failure of the fallback is ignored.
     */
    public void openGPS(){    
        Intent intent = new Intent();    
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
        // The toast is shown before startActivity, so the user sees it as the settings screen
        // opens.
        ToastUtil.showMessage(this,getString(R.string.enabled_gps),3000);
        startActivity(intent);         
        }catch(ActivityNotFoundException ex){
                      
          intent.setAction(Settings.ACTION_SETTINGS);
          try {
                  startActivity(intent);
          } catch (Exception e) {
          	  
          }
        }   
     }
    
    public void AdjustBCC()
    {
    	// The Handler is bound to the calling thread and the work runs 1000 ms later, giving the
    	// camera time to be ready.
    	Handler handler= new Handler();           
		handler.postDelayed(new Runnable(){   
	         @Override   
	         public void run() 
	         {
	        	 try 
	        	 {
	        		 // Runs only when BCS is enabled in the settings. Any exception from the
	        		 // camera calls is ignored.
	        		 if (mCameraHandler != null && ((GlobalValue)getApplication()).iEnableBCS == 1) 
	        		 {  
	        			 // UVC processing-unit controls: brightness, contrast, saturation
		        		 int brightness = mCameraHandler.getValue(UVCCamera.PU_BRIGHTNESS);
		        		 // The same code is used for getValue and setValue. A value is written
		        		 // only when it differs from the stored setting, so matching values cost
		        		 // no write.
		        		 int contrast = mCameraHandler.getValue(UVCCamera.PU_CONTRAST);
		        		 int saturation = mCameraHandler.getValue(UVCCamera.PU_SATURATION);
		        		 if(((GlobalValue)getApplication()).iBrightness != brightness)
		        			 mCameraHandler.setValue(UVCCamera.PU_BRIGHTNESS, ((GlobalValue)getApplication()).iBrightness);
		        		 if(((GlobalValue)getApplication()).iContrast != contrast)
		        			 mCameraHandler.setValue(UVCCamera.PU_CONTRAST, ((GlobalValue)getApplication()).iContrast);
		        		 if(((GlobalValue)getApplication()).iSaturation != saturation)
		        			 mCameraHandler.setValue(UVCCamera.PU_SATURATION, ((GlobalValue)getApplication()).iSaturation);
	        		 }
	        	 } catch (final Exception ex) {
	        		 
	        	 }
			}   
		}, 1000);
    }
    
    public void OnHelpClicked(View view)
    {
    	Intent intent = new Intent(MainActivity.this, Browser.class);  
    	intent.putExtra("url", "https://www.vendor.example/app-faq/how-to-connect-devices.html?utm_source=app&utm_campaign=how_to_connect&utm_medium=cover");
    	startActivity(intent);
    }
    
    public void onBuyClicked(View view)
    {
    	Intent intent = new Intent(MainActivity.this, Browser.class);  
    	intent.putExtra("url", "https://www.vendor.example/store.html?utm_source=app&utm_campaign=purchase_promo&utm_medium=cover_buylink");
    	startActivity(intent);
    }
    
    public void OnDemoClicked(View view)
    {
    	Utils.ReportEventToFireBase((GlobalValue)getApplication(),"Demo button","Demo button was clicked","click");
    	Intent intent = new Intent(MainActivity.this, Browser.class);  
    	intent.putExtra("url", "https://www.youtube.com/embed/koiiPmYyVxI");
    	// Only the demo page passes an orientation extra, asking the browser for portrait.
    	intent.putExtra("orientation",Configuration.ORIENTATION_PORTRAIT);
    	startActivity(intent);
    }
    
    
    public void onOchClicked(View view)
    {
    	// Opens the help page only when the camera handler is not recording.
    	if(!mCameraHandler.isRecording())
    	{
    		Intent intent = new Intent(MainActivity.this, Browser.class);  
        	intent.putExtra("url", "https://www.vendor.example/app-faq/how-to-connect-devices.html?utm_source=app&utm_campaign=och_resolve&utm_medium=och_promopt");
        	startActivity(intent);
    	}
    }
    
    /**
     * A single-button alert whose button only closes it.
     */
    protected void showAlert1(String msg,String yes)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage(msg);  
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * Same as the plain alert but with a custom title. The callback, if given, receives true after
     * the dialog closes.
     */
    protected void showAlert1(String msg,String yes,final BaseActivity.ResultCallBack mRCallBack)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage(msg);  
		TextView title = new TextView(this);
		title.setText(R.string.noctice);
		title.setTextSize(22);
		title.setPadding(30, 20, 10, 20);
		builder.setCustomTitle(title);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if(mRCallBack != null)	mRCallBack.callback(true);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * Not cancelable, so back or an outside tap cannot close it. The callback receives true for
     * the positive button and false for the negative one.
     */
    protected void showAlert2(String msg,String yes,String no,final BaseActivity.ResultCallBack mRCallBack)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				if(mRCallBack != null)	mRCallBack.callback(true);
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				if(mRCallBack != null)	mRCallBack.callback(false);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    public void LoginYouTube(View view)
    {
		// The credential asks for the profile scope and YouTube access, and it retries with
		// exponential back-off.
		String[] SCOPES = {"profile", "https://www.googleapis.com/auth/youtube"};
    	credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES));
    	credential.setBackOff(new ExponentialBackOff());
    	// Sign-in is attempted only when Play services reports SUCCESS. Otherwise any progress
    	// indicator is dismissed and the user is told to update.
    	if(checkPlayServices())
    	{
    		String serverClientId = getString(R.string.server_client_id);
	    	GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						                                .requestServerAuthCode(serverClientId)
						                                .requestIdToken(serverClientId)
						                                .requestEmail()
						                                .build();
	    	mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
	    	Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
	        // Request code 100 identifies the sign-in result when it returns to this activity.
	        startActivityForResult(signInIntent, RC_SIGN_IN);
    	}else
    	{
    		dismissProgress();
    		showAlert1(getString(R.string.update_google_service),getString(R.string.OK));
    	}
    }
    
    private void haveGooglePlayServices() {
        // Opens the account picker only when no account is selected yet.
        if (credential.getSelectedAccountName() == null) 		chooseAccount();
    }
    
    /**
     * Request code 2 identifies the account-picker result.
     */
    private void chooseAccount() {startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);}

    private boolean checkGooglePlayServicesAvailable() 
    {
    	final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	// Returns false only for a user-recoverable status, after showing the matching dialog.
    	// Every other status returns true.
    	if(GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) 
    	{
    		showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
    		return false;
    	}
    	return true;
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) 
    {
    	// Posted to the UI thread so the dialog can be shown from any caller. It uses request code
    	// 0.
    	runOnUiThread(new Runnable() {
    		public void run() 
			{
    			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, MainActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
    			dialog.show();
    		}
    	});
    }
    
    private boolean checkPlayServices() 
    {
    	GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    	int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Strict equality: any status other than SUCCESS, recoverable or not, counts as
		// unavailable.
		return resultCode == ConnectionResult.SUCCESS;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) 
	{
        Log.e("MainActivity","onConnectionFailed");
    }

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
                                String responseBody = response.body().string();
                                Log.e("MainActivity", "youtube: response received");
                                JSONObject jsonObject = new JSONObject(responseBody);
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
                                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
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
    public void onCloseAdClicked(View view) {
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

	/*
	 * Builds the dialogs through which the user handles a finished recording, chooses a live
	 * destination, sets stream options and tunes the camera image, and keeps the chosen settings in
	 * the application-wide GlobalValue object. A recording dialog previews the file and offers actions
	 * to play it, share it or delete it. Picking a destination sets currentlivemode and leads either
	 * to a login step or to the custom RTMP form. Both BeforeLiveDialog and the custom form store the
	 * RTMP address in rtmpurl and rtmpplaypath before calling StartLive. Dialogs that animate usually
	 * record themselves in CurOpeningDialog, and a single ProgressDialog is tracked in
	 * mProgressDialog.
	 */


    /**
     * Shows the dialog for a finished recording, and any name containing ".gif" anywhere is
     * treated as an image rather than a video.
     */
    public void RecVideoFinished(final Files file)
    {
        final Dialog d=new Dialog(MainActivity.this,R.style.selectorDialog);
        d.setContentView(R.layout.recsharedialog);

        final ImageButton closebutton=(ImageButton)d.findViewById(R.id.closedialog);
        final ImageView preview=(ImageView)d.findViewById(R.id.preview);
        final ImageButton playbutton=(ImageButton)d.findViewById(R.id.playbutton);
        final ImageButton sharebutton=(ImageButton)d.findViewById(R.id.sharebutton);
        final ImageButton deletebutton=(ImageButton)d.findViewById(R.id.deletebutton);

        // The full path is path plus name joined with no separator, so getPath() must already end
        // with one, and thumbnails are requested at 320x180.
        if(file.getName().indexOf(".gif")>=0)preview.setImageBitmap(FileUtils.getImageThumbnail(file.getPath() + file.getName(), 320, 180));
        else  preview.setImageBitmap(FileUtils.getVideoThumbnail(file.getPath()+file.getName(),320,180,1));

        // Refresh the thumbnail once the file has been fully written
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(file.getName().indexOf(".gif")>=0)preview.setImageBitmap(FileUtils.getImageThumbnail(file.getPath()+file.getName(),320,180));
                else  preview.setImageBitmap(FileUtils.getVideoThumbnail(file.getPath() + file.getName(), 320, 180, 1));
            }
        },1000);

        playbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(file.getName().indexOf(".gif")>=0) {
                    File mediaFile = new File(file.getPath() + file.getName());
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    Uri uri = Uri.fromFile(mediaFile);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }else{
                    File mediaFile = new File(file.getPath() + file.getName());
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    Uri uri = Uri.fromFile(mediaFile);
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                }
            }
        });

        sharebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the file through ACTION_SEND inside a chooser, with its type set the same
                // way as in the play branch.
                if(file.getName().indexOf(".gif")>=0){
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    File mediaFile = new File(file.getPath() + file.getName());
                    Uri uri = Uri.fromFile(mediaFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_to)));
                }else{
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    File mediaFile = new File(file.getPath() + file.getName());
                    Uri uri = Uri.fromFile(mediaFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("video/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_to)));
                }
            }
        });

        deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the file on disk, removes the first entry of the shared FilesList,
                // writes the list back to storage, then shows a three-second toast before closing.
                FileUtils.deleteFile(file.getPath() + file.getName());
                ((GlobalValue) getApplication()).FilesList.remove(0);
                Utils.SaveFileList(((GlobalValue) getApplication()),MainActivity.this);
                ToastUtil.showMessage(MainActivity.this, getString(R.string.recorded_removed),3000);
                d.dismiss();
            }
        });

        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.show();
        CurOpeningDialog=d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Shows a list dialog and passes the index the user taps, counted from 0 in the order of
     * items, to mRCallBack, and a null callback only closes the menu.
     */
    public void showPopupMenu(String items[],final BaseActivity.ResultCallBack3 mRCallBack){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.selectorDialog);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if(mRCallBack!=null){
                    mRCallBack.callback(which);
                }
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
        CurOpeningDialog=alertDialog;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Offers the four live destinations, and every button first stores its mode code in
     * currentlivemode so later steps know which service was picked.
     */
    public void OpenSelectLiveDialog()
    {
        final Dialog d=new Dialog(MainActivity.this,R.style.selectorDialog);
        d.setContentView(R.layout.liveselectdialog);
        ImageButton youtube=(ImageButton)d.findViewById(R.id.youtube);
        ImageButton facebook=(ImageButton)d.findViewById(R.id.facebook);
        ImageButton twitch=(ImageButton)d.findViewById(R.id.twitch);
        ImageButton custom=(ImageButton)d.findViewById(R.id.custom);

        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlivemode=0;
                // The progress dialog stays up while LoginYouTube runs, because this branch never
                // dismisses it.
                showProgress(getString(R.string.connecting));
                LoginYouTube(null);
                d.dismiss();
            }
        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlivemode=1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears any progress dialog left over from another branch before showing
                        // the tip, then waits for the user to acknowledge it.
                        dismissProgress();
                        showAlert1(getString(R.string.facebook_tips), getString(R.string.got_it),new BaseActivity.ResultCallBack() {
                            @Override
                            public void callback(boolean flag) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clicks the LoginButton in the activity's own layout
                                        // rather than in this dialog to start the login flow.
                                        LoginButton b=(LoginButton)findViewById(R.id.login_button);
                                        b.performClick();
                                        d.dismiss();
                                        // When iCameraSwitch is 1, the code sets it to 0, stops
                                        // and destroys the picture-in-picture, and saves the
                                        // settings.
                                        if(((GlobalValue) getApplication()).iCameraSwitch ==1){
                                            ((GlobalValue) getApplication()).iCameraSwitch =0;
                                            StopPip();
                                            destoryPip();
                                            Utils.SaveSettings(((GlobalValue)getApplication()),MainActivity.this);
                                        }
                                    }
                                });
                            }
                        });

                    }
                });
            }
        });

        twitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlivemode=2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the authorization page in WebViewActivity, and its result returns
                        // to this activity tagged with request code 101.
                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_URL, "https://api.twitch.tv/kraken/oauth2/authorize?response_type=token&client_id="+getString(R.string.twitch_client_id)+"&redirect_uri=http://localhost&scope=channel_read");
                        startActivityForResult(intent, 101);
                        d.dismiss();
                    }
                });
            }
        });

        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlivemode=3;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BeforeLiveCustomDialog();
                        d.dismiss();
                    }
                });
            }
        });

        d.show();
        CurOpeningDialog=d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Only one progress dialog is tracked, so a visible one is dismissed before the field is
     * overwritten, since otherwise the old dialog would stay on screen with no reference left to
     * close it.
     */
    protected void showProgress(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissProgress();
        }

        mProgressDialog = ProgressDialog.show(MainActivity.this, null, msg);

        // true if we want to let users cancel this progress
        mProgressDialog.setCancelable(true);
    }


    /**
     * Same as the one-argument version, except the caller decides whether back or an outside tap
     * can cancel the dialog.
     */
    protected void showProgress(String msg, boolean cancelable) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissProgress();
        }

        mProgressDialog = ProgressDialog.show(MainActivity.this, null, msg);
        mProgressDialog.setCancelable(cancelable);
    }

    /**
     * Setting the field to null after dismissing makes repeated calls harmless and lets
     * showProgress tell that nothing is showing.
     */
    protected void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the pre-broadcast options for a destination that is already known, and the arguments
     * are copied into rtmpurl and rtmpplaypath only when the user starts, so closing the dialog
     * any other way leaves the fields unchanged.
     */
    public void BeforeLiveDialog(final String newRtmpUrl,final String newRtmpPlayPath) {
        // Bitrate choices in KBps, parsed with Integer.parseInt both to find the current selection
        // and to store the new one.
        final String[] bitratelist={"100","200","300","400","500","700","1000","1500","2000","2500","3000","4000","5000","6000","7000","8000","9000","10000"};
        final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);
        d.setContentView(R.layout.liveoptiondialog);
        TextView startlivebutton = (TextView) d.findViewById(R.id.startlive);
        final TextView liveres=(TextView)d.findViewById(R.id.liveres);
        final TextView livebitrate=(TextView)d.findViewById(R.id.livebitrate);
        final TextView liveshare=(TextView)d.findViewById(R.id.liveshare);
        // Throws if iLiveRes is outside 0..2, because it indexes resitems directly, and the
        // trailing character is a down-arrow hint.
        liveres.setText(resitems[((GlobalValue) getApplication()).iLiveRes]+" \u25BC");
        livebitrate.setText(((GlobalValue) getApplication()).iLiveBitrate+"KBps \u25BC");

        startlivebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rtmpurl=newRtmpUrl;
                rtmpplaypath=newRtmpPlayPath;
                StartLive();
                d.dismiss();
            }
        });

        liveres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is built from resitems, so the returned index is always a valid
                // iLiveRes, and it is saved at once.
                showPopupMenu(resitems, new BaseActivity.ResultCallBack3() {
                    @Override
                    public void callback(int flag) {
                        ((GlobalValue)getApplication()).iLiveRes=flag;
                        liveres.setText(resitems[((GlobalValue)getApplication()).iLiveRes]+" \u25BC");
                        Utils.SaveSettings(((GlobalValue)getApplication()),MainActivity.this);
                    }
                });
            }
        });

        livebitrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This inner Dialog shadows the outer d, so the buttons below close only the
                // number picker while the options dialog stays open.
                final Dialog d=new Dialog(MainActivity.this);
                d.setContentView(R.layout.numberpickerdialog);
                Button b1=(Button)d.findViewById(R.id.button1);
                Button b2=(Button)d.findViewById(R.id.button2);
                d.setTitle(getString(R.string.bitrate));
                ((TextView)d.findViewById(R.id.title)).setText(getString(R.string.bitrate));
                ((TextView)d.findViewById(R.id.unit)).setText("KBps");
                final NumberPicker np=(NumberPicker)d.findViewById(R.id.numberPicker1);
                // The picker works on indices 0..17 and shows the matching bitratelist strings, so
                // the value it returns is an index and not a bitrate.
                np.setMaxValue(bitratelist.length-1);
                np.setMinValue(0);
                np.setDisplayedValues(bitratelist);
                np.setWrapSelectorWheel(false);
                // Selects the entry equal to the current bitrate, so 1500 selects index 7, and
                // when nothing matches setValue is never called.
                for(int i=0;i<bitratelist.length;i++){
                    if(Integer.parseInt(bitratelist[i]) == ((GlobalValue)getApplication()).iLiveBitrate){
                        np.setValue(i);
                    }
                }
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GlobalValue)getApplication()).iLiveBitrate=Integer.parseInt(bitratelist[np.getValue()]);
                        livebitrate.setText(((GlobalValue)getApplication()).iLiveBitrate+"KBps");
                        Utils.SaveSettings(((GlobalValue)getApplication()),MainActivity.this);
                        d.dismiss();
                    }
                });
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.show();
                // Recording the picker in CurOpeningDialog replaces the options dialog there,
                // which itself is never recorded.
                CurOpeningDialog=d;
                AnimateDialog(CurOpeningDialog);
            }
        });

        liveshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the welcome text followed by GlobalValue.LiveAddress as plain text
                // through a chooser.
                Intent sharedIntent = new Intent();
                sharedIntent.setAction(Intent.ACTION_SEND);
                sharedIntent.putExtra("oneshot", 0);
                sharedIntent.putExtra("configchange", 0);
                sharedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sharedIntent.setType("text/*");
                sharedIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.welcome_to_my_channel) + ((GlobalValue) getApplication()).LiveAddress);
                startActivity(Intent.createChooser(sharedIntent, getString(R.string.share_to)));
            }
        });

        // Animated without being recorded in CurOpeningDialog, unlike most other dialogs here.
        d.show();
        AnimateDialog(d);
    }


    /**
     * Pre-fills the form with the last custom address and key from GlobalValue, and both values
     * are needed before a broadcast can start.
     */
    public void BeforeLiveCustomDialog() {
        liveCustomDialog= new Dialog(MainActivity.this, R.style.selectorDialog);
        liveCustomDialog.setContentView(R.layout.livecustomdialog);
        TextView startlivebutton = (TextView)liveCustomDialog.findViewById(R.id.startlive);
        final EditText rtmpurledit=(EditText)liveCustomDialog.findViewById(R.id.rtmpurl);
        final EditText streamkeyedit=(EditText)liveCustomDialog.findViewById(R.id.streamkey);

        rtmpurledit.setText(((GlobalValue) getApplication()).CustomRtmpUrl);
        streamkeyedit.setText(((GlobalValue)getApplication()).CustomStreamKey);

        startlivebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue)getApplication()).CustomRtmpUrl=rtmpurledit.getText().toString();
                ((GlobalValue)getApplication()).CustomStreamKey=streamkeyedit.getText().toString();
                rtmpurl=((GlobalValue) getApplication()).CustomRtmpUrl;
                rtmpplaypath=((GlobalValue)getApplication()).CustomStreamKey;
                // With an empty URL or key, the handler returns before StartLive and the form
                // stays open for correction.
                if(rtmpurl.length()==0||rtmpplaypath.length()==0)return;
                StartLive();
                liveCustomDialog.dismiss();
            }
        });

        liveCustomDialog.show();
        AnimateDialog(liveCustomDialog);
    }

    /**
     * Opens the brightness, contrast and saturation sliders, or shows a notice and returns when
     * isBrightnessCanAdjust reports that adjustment is not possible.
     */
    public void OnBCSSettingDialog(){
        if(!mCameraHandler.isBrightnessCanAdjust()){
            showAlert1(getString(R.string.bcs_modified),getString(R.string.OK));
            return;
        }
        final Dialog d=new Dialog(MainActivity.this,R.style.selectorDialog);
        d.setContentView(R.layout.bcssettingdialog);

        // Camera control ids: brightness, contrast, saturation
        final int brightness=mCameraHandler.getValue(UVCCamera.PU_BRIGHTNESS);
        final int contrast=mCameraHandler.getValue(UVCCamera.PU_CONTRAST);
        final int saturation=mCameraHandler.getValue(UVCCamera.PU_SATURATION);

        SeekBar brightnessbar=(SeekBar)d.findViewById(R.id.brightnessbar);
        SeekBar contrastbar=(SeekBar)d.findViewById(R.id.contrastbar);
        SeekBar saturationbar=(SeekBar)d.findViewById(R.id.saturationbar);

        final TextView brightnesstext=(TextView) d.findViewById(R.id.brightnessnum);
        final TextView contrasttext=(TextView) d.findViewById(R.id.contrastnum);
        final TextView saturationtext=(TextView) d.findViewById(R.id.saturationnum);

        // The sliders run from 0 to 99 for the values 1 to 100, so the current camera value v
        // starts the thumb at v-1.
        brightnessbar.setMax(99);
        brightnessbar.setProgress(brightness-1);
        brightnesstext.setText((brightness)+"%");

        contrastbar.setMax(99);
        contrastbar.setProgress(contrast-1);
        contrasttext.setText((contrast)+"%");

        saturationbar.setMax(99);
        saturationbar.setProgress(saturation-1);
        saturationtext.setText((saturation)+"%");

        brightnessbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is shifted by one, so the 0..99 slider sends 1..100, and a progress of
                // 49 sends 50 and shows "50%".
                brightnesstext.setText((progress+1)+"%");
                mCameraHandler.setValue(UVCCamera.PU_BRIGHTNESS, progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        contrastbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as brightness, with the contrast id sent to the camera on every
                // change, including changes made from code.
                contrasttext.setText((progress+1)+"%");
                mCameraHandler.setValue(UVCCamera.PU_CONTRAST, progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        saturationbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping for saturation, and only onProgressChanged does any work.
                saturationtext.setText((progress+1)+"%");
                mCameraHandler.setValue(UVCCamera.PU_SATURATION, progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Shown and recorded like the recording dialog, so CurOpeningDialog points here until
        // another dialog takes its place.
        d.show();
        CurOpeningDialog=d;
        AnimateDialog(CurOpeningDialog);
    }



	/*
	 * Lets the user choose and tune a watermark drawn by the USB camera pipeline, through two chained
	 * dialogs: a type picker and a settings editor. All watermark state lives in fields of the
	 * GlobalValue application object rather than in the activity. Every handler follows the same
	 * order: write the changed field, persist everything with Utils.SaveSettings, then push the full
	 * set, plus the province and city strings, to mCameraHandler.setWaterMark. Because each push
	 * resends every field, a single edit is enough to bring the camera's watermark in line with the
	 * stored settings. Each dialog is recorded in CurOpeningDialog and passed to AnimateDialog after
	 * it is shown.
	 */


    /**
     * Builds the type-picker dialog and marks the current choice by swapping in the selected icon
     * of that button.
     */
    public void OpenWaterMarkDialog() {
        // A fresh Dialog is created on every call, so listeners from earlier dialogs are never
        // reused.
        final Dialog d = new Dialog(this, R.style.selectorDialog);

        d.setContentView(R.layout.watermarkdialog);
        ImageButton textmark = (ImageButton) d.findViewById(R.id.textmark);
        ImageButton imagemark = (ImageButton) d.findViewById(R.id.imagemark);
        ImageButton datemark = (ImageButton) d.findViewById(R.id.datemark);
        ImageButton gpsmark = (ImageButton) d.findViewById(R.id.gpsmark);
        ImageButton clearmark = (ImageButton) d.findViewById(R.id.clearmark);

        // Indices 0 to 4 map to the text, image, date, gps and clear buttons in that order; any
        // other value leaves every icon unselected.
        switch (((GlobalValue) getApplication()).iWaterMarkIndex) {
            case 0:
                textmark.setImageResource(R.drawable.t_2);
                break;
            case 1:
                imagemark.setImageResource(R.drawable.p_2);
                break;
            case 2:
                datemark.setImageResource(R.drawable.s_2);
                break;
            case 3:
                gpsmark.setImageResource(R.drawable.d_2);
                break;
            case 4:
                clearmark.setImageResource(R.drawable.n_2);
                break;
            default:
                break;
        }

        // The first four buttons share one pattern: store the index, save, open the settings
        // dialog on top, push the watermark, then dismiss this picker.
        textmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalValue) getApplication()).iWaterMarkIndex = 0;
                // Saving before WaterMarkSettingsDialog runs means the new dialog reads the index
                // just chosen and hides the matching sections.
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                WaterMarkSettingsDialog();

                // Sends the whole stored configuration rather than only the index, so the camera
                // handler always receives a consistent set of values.
                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                // Only the picker is dismissed; the settings dialog opened two lines above stays
                // on screen.
                d.dismiss();
            }
        });

        imagemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalValue) getApplication()).iWaterMarkIndex = 1;
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                WaterMarkSettingsDialog();

                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                d.dismiss();
            }
        });

        datemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalValue) getApplication()).iWaterMarkIndex = 2;
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                WaterMarkSettingsDialog();

                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                d.dismiss();
            }
        });

        gpsmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalValue) getApplication()).iWaterMarkIndex = 3;
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                WaterMarkSettingsDialog();

                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                d.dismiss();
            }
        });

        // Index 4 is the one choice that skips the settings dialog, because there is nothing to
        // configure; it only saves and pushes.
        clearmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalValue) getApplication()).iWaterMarkIndex = 4;
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);

                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                d.dismiss();
            }
        });

        // The dialog is shown before it is recorded and animated, matching the order used for
        // every dialog in this class.
        d.show();
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }

    /**
     * Builds the settings dialog. The position, transparency, text, image and colour controls each
     * edit one GlobalValue field and push the result straight away, so there is no separate apply
     * step; the OK button only closes the dialog.
     */
    public void WaterMarkSettingsDialog() {

        // Order matters: iWaterMarkPosition is used as an index into this array, so stored
        // positions must be 0 to 3.
        final String[] positionlist = {getString(R.string.top_left), getString(R.string.top_right), getString(R.string.bottom_left), getString(R.string.bottom_right)};
        // Seven grey steps from black to white, followed by a hue sweep from red back round
        // towards red, handed unchanged to ColorPickerDialog as its palette.
        final int[] colors = {
                Color.rgb(0, 0, 0),
                Color.rgb(0x2A, 0x2A, 0x2A),
                Color.rgb(0x55, 0x55, 0x55),
                Color.rgb(0x80, 0x80, 0x80),
                Color.rgb(0xAA, 0xAA, 0xAA),
                Color.rgb(0xD5, 0xD5, 0xD5),
                Color.WHITE,
                Color.rgb(0xFF, 0, 0),
                Color.rgb(0xFF, 0, 0x2A),
                Color.rgb(0xFF, 0, 0x55),
                Color.rgb(0xFF, 0, 0x80),
                Color.rgb(0xFF, 0, 0xAA),
                Color.rgb(0xFF, 0, 0xD5),
                Color.rgb(0xFF, 0, 0xFF),
                Color.rgb(0xD5, 0, 0xFF),
                Color.rgb(0xAA, 0, 0xFF),
                Color.rgb(0x80, 0, 0xFF),
                Color.rgb(0x55, 0, 0xFF),
                Color.rgb(0x2A, 0, 0xFF),
                Color.rgb(0, 0, 0xFF),
                Color.rgb(0, 0x2A, 0xFF),
                Color.rgb(0, 0x55, 0xFF),
                Color.rgb(0, 0x80, 0xFF),
                Color.rgb(0, 0xAA, 0xFF),
                Color.rgb(0, 0xD5, 0xFF),
                Color.rgb(0, 0xFF, 0xFF),
                Color.rgb(0, 0xFF, 0xD5),
                Color.rgb(0, 0xFF, 0xAA),
                Color.rgb(0, 0xFF, 0x80),
                Color.rgb(0, 0xFF, 0x55),
                Color.rgb(0, 0xFF, 0x2A),
                Color.rgb(0, 0xFF, 0),
                Color.rgb(0x2A, 0xFF, 0),
                Color.rgb(0x55, 0xFF, 0),
                Color.rgb(0x80, 0xFF, 0),
                Color.rgb(0xAA, 0xFF, 0),
                Color.rgb(0xD5, 0xFF, 0),
                Color.rgb(0xFF, 0xFF, 0),
                Color.rgb(0xFF, 0xD5, 0),
                Color.rgb(0xFF, 0xAA, 0),
                Color.rgb(0xFF, 0x80, 0),
                Color.rgb(0xFF, 0x55, 0),
                Color.rgb(0xFF, 0x2A, 0)
        };


        // Display strings whose parsed values become iWaterMarkAlpha; a picker index i stands for
        // (i + 1) * 10 percent.
        final String[] opacitylist = {"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
        final Dialog d = new Dialog(this, R.style.selectorDialog);
        waterMarkDialog = d;
        d.setContentView(R.layout.watermarksettingsdialog);
        final TextView position = (TextView) d.findViewById(R.id.position);
        final TextView transparency = (TextView) d.findViewById(R.id.transparency);
        final EditText watertext = (EditText) d.findViewById(R.id.watertext);
        final ClickableImageView watermarkimage = (ClickableImageView) d.findViewById(R.id.watermarkimage);
        final View color = d.findViewById(R.id.color);
        TextView watermarkok = (TextView) d.findViewById(R.id.watermarkok);

        LinearLayout imageLayout = (LinearLayout) d.findViewById(R.id.imageLayout);
        LinearLayout colorLayout = (LinearLayout) d.findViewById(R.id.colorLayout);
        LinearLayout textLayout = (LinearLayout) d.findViewById(R.id.textLayout);


        // The arrow suffix marks the label as tappable; the labels set later by the pickers omit
        // it.
        transparency.setText(((GlobalValue) getApplication()).iWaterMarkAlpha + "% ▼");
        position.setText(positionlist[((GlobalValue) getApplication()).iWaterMarkPosition] + " ▼");
        color.setBackgroundColor(((GlobalValue) getApplication()).iWaterMarkColor);


        // The stored image is decoded only if the path names an existing file; otherwise the view
        // keeps its layout default.
        File imgFile = new File(((GlobalValue) getApplication()).iWaterMarkImage);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            watermarkimage.setImageBitmap(myBitmap);
        }

        // The text is stored only when the keyboard's editor action fires, so typing without
        // confirming changes nothing.
        watertext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ((GlobalValue) getApplication()).iWaterMarkText = watertext.getText().toString();
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                        ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                        ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
                // Returning false leaves the action unconsumed, so the default IME handling still
                // runs after the save.
                return false;
            }
        });


        // Prefills the field after the listener is attached; setText does not trigger an editor
        // action, so nothing is saved here.
        watertext.setText(((GlobalValue) getApplication()).iWaterMarkText);


        // Hides the controls that do not apply to the chosen type. Text (0) hides the image row,
        // image (1) hides colour and text, and date (2) and gps (3) keep only the shared rows;
        // index 4 or any other value hides nothing.
        switch (((GlobalValue) getApplication()).iWaterMarkIndex) {
            case 0:
                imageLayout.setVisibility(View.GONE);
                break;
            case 1:
                colorLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                break;
            case 2:
                imageLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                break;
            case 3:
                imageLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                break;
        }


        position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback's flag is the chosen row, stored directly as the position index.
                showPopupMenu(positionlist, new BaseActivity.ResultCallBack3() {
                    @Override
                    public void callback(int flag) {
                        ((GlobalValue) getApplication()).iWaterMarkPosition = flag;
                        position.setText(positionlist[((GlobalValue) getApplication()).iWaterMarkPosition]);
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                        mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                                ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                                ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                    }
                });
            }
        });

        transparency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local d shadows the settings dialog; dismissing it closes only the number
                // picker.
                final Dialog d = new Dialog(MainActivity.this, R.style.selectorDialog);
                d.setContentView(R.layout.numberpickerdialog);

                Button b1 = (Button) d.findViewById(R.id.button1);
                Button b2 = (Button) d.findViewById(R.id.button2);
                d.setTitle(R.string.transparency);
                ((TextView) d.findViewById(R.id.title)).setText(R.string.transparency);
                ((TextView) d.findViewById(R.id.unit)).setText("%");
                final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);

                // The picker ranges over indices 0 to 9, not percentages, so setDisplayedValues
                // can label each index with its string.
                np.setMaxValue(opacitylist.length - 1);
                np.setMinValue(0);

                np.setDisplayedValues(opacitylist);
                np.setWrapSelectorWheel(false);

                // Selects the row whose value equals the stored alpha; for example, 70 selects
                // index 6. A stored value that is not a multiple of ten from 10 to 100 matches no
                // row, and the picker keeps its initial value.
                for (int i = 0; i < opacitylist.length; i++)
                    if (Integer.parseInt(opacitylist[i]) == ((GlobalValue) getApplication()).iWaterMarkAlpha)
                        np.setValue(i);

                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GlobalValue) getApplication()).iWaterMarkAlpha = Integer.parseInt(opacitylist[np.getValue()]);
                        transparency.setText(((GlobalValue) getApplication()).iWaterMarkAlpha + "%");
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                        // Runs only on b1; b2 dismisses without touching the stored alpha.
                        mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                                ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                                ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);
                        d.dismiss();
                    }
                });
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });

                // Shown on top of the settings dialog and recorded as CurOpeningDialog, while
                // waterMarkDialog still holds the settings dialog.
                d.show();
                CurOpeningDialog = d;
                AnimateDialog(CurOpeningDialog);

            }
        });


        // Nothing is saved here; the picked image returns through the activity's result callback
        // under request code 102.
        watermarkimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFromGallery = new Intent();
                intentFromGallery.setType("image/*"); // 设置文件类型
                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
            }
        });


        // Each colour choice is applied at once: swatch, save and camera push all happen inside
        // the change listener.
        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(MainActivity.this, colors);
                colorPickerDialog.setOnColorChangedListener(new OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int newColor) {
                        ((GlobalValue) getApplication()).iWaterMarkColor = newColor;
                        color.setBackgroundColor(((GlobalValue) getApplication()).iWaterMarkColor);

                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                        mCameraHandler.setWaterMark(province, city, ((GlobalValue) getApplication()).iWaterMarkIndex, ((GlobalValue) getApplication()).iWaterMarkAlpha,
                                ((GlobalValue) getApplication()).iWaterMarkPosition, ((GlobalValue) getApplication()).iWaterMarkColor,
                                ((GlobalValue) getApplication()).iWaterMarkText, ((GlobalValue) getApplication()).iWaterMarkImage);

                    }
                });
                // Pre-checks the stored colour so the picker opens on the current value before
                // showing the palette built above.
                colorPickerDialog.setCheckedColor(((GlobalValue) getApplication()).iWaterMarkColor).setTitle(getString(R.string.color)).build(9).show();
            }
        });

        // All edits are already saved and pushed, so closing the dialog needs no further work.
        watermarkok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });

        // Shown last, after every listener is attached, so no control can be used before it is
        // wired.
        d.show();
        CurOpeningDialog = d;
        AnimateDialog(CurOpeningDialog);
    }


	/*
	 * Runs a USB camera preview through a UVCCameraHandler and lets the user pick a video effect or
	 * draw a pen overlay on top of the video. The effect index, pen colour and pen size are kept on
	 * the GlobalValue application object. Each change is written there first, saved with
	 * Utils.SaveSettings, then passed on to the camera handler or the drawing view. Pen drawing runs
	 * from showPenLayout(1), which builds a NormalDrawBoardView the size of the on-screen preview.
	 * Each finished stroke bitmap is scaled to the fixed preview size and handed to the handler. The
	 * pen colour, size, clear and close handlers use myDrawView, so they assume showPenLayout(1) has
	 * already run.
	 */

	/**
	 * Shows a grid of ten effect buttons mapped to indices 0 to 9, with 9 being the "none" button;
	 * a tap stores, saves and applies that index, then closes the dialog.
	 */
	public void OnVideoEffectDialog() {

		final Dialog d=new Dialog(this, R.style.selectorDialog) ;

		d.setContentView(R.layout.effectdialog);
		ImageButton grey = (ImageButton) d.findViewById(R.id.grey);
		ImageButton verticalflip = (ImageButton) d.findViewById(R.id.verticalflip);
		ImageButton horizontalflip = (ImageButton) d.findViewById(R.id.horizontalflip);
		ImageButton nostalgic = (ImageButton) d.findViewById(R.id.nostalgic);
		ImageButton shade = (ImageButton) d.findViewById(R.id.shade);
		ImageButton freezing = (ImageButton) d.findViewById(R.id.freezing);
		ImageButton negative = (ImageButton) d.findViewById(R.id.negative);
		ImageButton eclosion = (ImageButton) d.findViewById(R.id.eclosion);
		ImageButton diffuse = (ImageButton) d.findViewById(R.id.diffuse);
		ImageButton none = (ImageButton) d.findViewById(R.id.none);

		// Marks the current choice by giving its button the "a" drawable; an index outside 0 to 9
		// matches no case, so no button is marked.
		switch (((GlobalValue)getApplication()).iEffectIndex){
			case 0:grey.setImageResource(R.drawable.effect1a);break;
			case 1:verticalflip.setImageResource(R.drawable.effect2a);break;
			case 2:horizontalflip.setImageResource(R.drawable.effect3a);break;
			case 3:nostalgic.setImageResource(R.drawable.effect4a);break;
			case 4:shade.setImageResource(R.drawable.effect5a);break;
			case 5:freezing.setImageResource(R.drawable.effect6a);break;
			case 6:negative.setImageResource(R.drawable.effect7a);break;
			case 7:eclosion.setImageResource(R.drawable.effect8a);break;
			case 8:diffuse.setImageResource(R.drawable.effect9a);break;
			case 9:none.setImageResource(R.drawable.effect0a);break;
		}

		// All ten listeners follow the same order: write the index to GlobalValue so SaveSettings
		// stores the new value, then read it back for the handler, then dismiss. For example,
		// tapping "nostalgic" stores and applies 3.
		grey.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=0;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		verticalflip.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=1;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		horizontalflip.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=2;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		nostalgic.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=3;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});
		shade.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=4;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		freezing.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=5;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		negative.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=6;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		eclosion.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=7;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		diffuse.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=8;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});

		none.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				((GlobalValue)getApplication()).iEffectIndex=9;
				Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
				mCameraHandler.setVideoEffect(((GlobalValue)getApplication()).iEffectIndex);
				d.dismiss();
			}
		});



		// The dialog is shown first, then recorded as the current one and passed to AnimateDialog.
		d.show();
		CurOpeningDialog=d;
		AnimateDialog(CurOpeningDialog);
	}


    /*
    * 0 -> hide    1-> show
    * */
    public void showPenLayout(int showflag)
    {
        // The hide branch only runs when the pen bar is not already GONE, so a second hide does
        // not replay the exit animation or remove the view twice.
        if (showflag==0)
        {
            if( ((LinearLayout) findViewById(R.id.penlayout)).getVisibility() != View.GONE)
            {
                // The pen bar stays on screen for the 300 ms slide-out and only becomes GONE in
                // onAnimationEnd, while the drawboard is hidden and the draw view removed at once.
                Animation animation=AnimationUtils.loadAnimation(this,R.anim.push_bot_out);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((LinearLayout) findViewById(R.id.penlayout)).setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ((LinearLayout) findViewById(R.id.penlayout)).startAnimation(animation);

                ((RelativeLayout) findViewById(R.id.drawboard)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.drawboard)).removeView(myDrawView);
            }
        }
        else
        {
            // Runs only when the bar is not already VISIBLE, so repeat calls do not stack a second
            // drawing view on the drawboard.
            if( ((LinearLayout) findViewById(R.id.penlayout)).getVisibility() != View.VISIBLE)
            {
                ((ImageViewSubClass) findViewById(R.id.pencolor)).setBackgroundColor(((GlobalValue)getApplication()).iPenColor);
                // Pen sizes 0 to 9 map to icons a01 to a10; any other value leaves the icon as it
                // was.
                switch (((GlobalValue)getApplication()).iPenSize){
                    case 0:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a01);break;
                    case 1:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a02);break;
                    case 2:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a03);break;
                    case 3:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a04);break;
                    case 4:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a05);break;
                    case 5:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a06);break;
                    case 6:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a07);break;
                    case 7:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a08);break;
                    case 8:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a09);break;
                    case 9:((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a10);break;
                }
                // The bar is made VISIBLE before the slide-in starts, since a GONE view is not
                // drawn and its animation would not be seen.
                Animation animation=AnimationUtils.loadAnimation(this,R.anim.push_top_in);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((LinearLayout) findViewById(R.id.penlayout)).setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                ((LinearLayout) findViewById(R.id.penlayout)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.penlayout)).startAnimation(animation);

                ((RelativeLayout) findViewById(R.id.drawboard)).setVisibility(View.VISIBLE);

                // The drawing view takes the preview's on-screen size so that strokes line up with
                // the video under them.
                Rect rect = ((UVCCameraTextureView) findViewById(R.id.camera_view)).GetPreviewViewSize();

                myDrawView = new NormalDrawBoardView(this, rect.width(), rect.height());
                myDrawView.setOnDrawHandle(new NormalDrawBoardView.ResultCallBack() {
                    @Override
                    public void callback(Bitmap cachebitmap) {
                		// Scales without filtering to the fixed preview size; for example, a
                		// 960x540 on-screen board is scaled by 2 in each direction to 1920x1080.
                		// Flag 1 goes with a bitmap here, while closing the pen sends null with 0.
                		Bitmap result = Bitmap.createScaledBitmap(cachebitmap, PREVIEW_WIDTH, PREVIEW_HEIGHT, false);
                        mCameraHandler.setPenBitMap(result,1);
                    }
                });
                myDrawView.setPaintColor(((GlobalValue)getApplication()).iPenColor);
                // Width grows in steps of 2 from the stored size: size 0 gives 2, size 3 gives 8,
                // size 9 gives 20. The size dialog uses the same formula.
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                ((RelativeLayout) findViewById(R.id.drawboard)).addView(myDrawView);
                // Placed after addView so the view already has layout params for setLayout to
                // copy. The left offset is the preview's left edge minus the navigation bar width,
                // for example 200 - 96 = 104, and the top offset is 0.
                setLayout(myDrawView,rect.left - Utils.getNavigaterBarWidth(MainActivity.this),0);
            }
        }
    }
    /**
     * Copies the view's current layout params, so the view must already have them. It then sets
     * the left and top margins to x and y, and the right and bottom margins to the params' width
     * and height plus those offsets, as a RelativeLayout.LayoutParams.
     */
    public static void setLayout(View view, int x, int y) {
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(x, y, margin.width + x, margin.height + y);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }
    /**
     * Opens the colour picker; the picked colour goes to myDrawView, so a drawing view must exist.
     */
    public void onPenColorClicked(View v) {
        SelectPenColorDialog();
    }
    /**
     * Opens the size picker, which also updates myDrawView.
     */
    public void onPenSizeClicked(View v) {
        SelectPenSizeDialog();
    }
    /**
     * Wipes the strokes on the current drawing view; it sends nothing to the camera handler
     * itself.
     */
    public void onPenClearClicked(View v) {
        myDrawView.clearCanvas();
    }
    /**
     * Clears the canvas, hides the bar and drawboard, then sends null with flag 0 so the handler
     * drops the overlay it was given.
     */
    public void onPenCloseClicked(View v) {
        myDrawView.clearCanvas();
        showPenLayout(0);
        mCameraHandler.setPenBitMap(null,0);
    }
    /**
     * Ten buttons map to pen sizes 0 to 9. A tap stores the size, updates the toolbar icon and the
     * stroke width, saves settings and closes. Unlike the effect dialog, the current size is not
     * marked.
     */
    public void SelectPenSizeDialog(){
        final Dialog d=new Dialog(this, R.style.selectorDialog) ;
        d.setContentView(R.layout.penselectdialog);
        ImageButton pensize1 = (ImageButton) d.findViewById(R.id.pensize1);
        ImageButton pensize2 = (ImageButton) d.findViewById(R.id.pensize2);
        ImageButton pensize3 = (ImageButton) d.findViewById(R.id.pensize3);
        ImageButton pensize4 = (ImageButton) d.findViewById(R.id.pensize4);
        ImageButton pensize5 = (ImageButton) d.findViewById(R.id.pensize5);
        ImageButton pensize6 = (ImageButton) d.findViewById(R.id.pensize6);
        ImageButton pensize7 = (ImageButton) d.findViewById(R.id.pensize7);
        ImageButton pensize8 = (ImageButton) d.findViewById(R.id.pensize8);
        ImageButton pensize9 = (ImageButton) d.findViewById(R.id.pensize9);
        ImageButton pensize10 = (ImageButton) d.findViewById(R.id.pensize10);

        // For example, the fourth button stores 3, shows icon a04 and sets a stroke width of 2 + 3
        // * 2 = 8.
        pensize1.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=0;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a01);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize2.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=1;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a02);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize3.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=2;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a03);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize4.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=3;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a04);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize5.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=4;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a05);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize6.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=5;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a06);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize7.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=6;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a07);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize8.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=7;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a08);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize9.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=8;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a09);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        pensize10.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                ((GlobalValue)getApplication()).iPenSize=9;
                ((ImageView) findViewById(R.id.pensize)).setImageResource(R.drawable.a10);
                myDrawView.setPaintWidth(2+((GlobalValue)getApplication()).iPenSize*2);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
                d.dismiss();
            }
        });
        // Shown, recorded as the current dialog and animated in the same way as the effect dialog.
        d.show();
        CurOpeningDialog=d;
        AnimateDialog(CurOpeningDialog);
    }


    /**
     * Builds a fixed palette and opens a ColorPickerDialog with the current pen colour checked. A
     * pick updates the stored colour, the toolbar swatch and the drawing paint, then saves
     * settings.
     */
    public void SelectPenColorDialog()
    {

        // Seven grey steps from black to white, then a hue wheel. It runs red to magenta, blue,
        // cyan, green, yellow and back toward red, changing one channel in steps of about 42 or
        // 43. That gives 43 colours in all.
        int[] intColor_list;
//灰度, 然后色环
        intColor_list= new int[]{
                Color.rgb(0,   0,   0  ) ,
                Color.rgb(42,  42,  42 ) ,
                Color.rgb(85,  85,  85 ) ,
                Color.rgb(128, 128, 128) ,
                Color.rgb(170, 170, 170) ,
                Color.rgb(213, 213, 213) ,
                Color.rgb(255, 255, 255) ,

                Color.rgb(255, 0,   0  ) ,
                Color.rgb(255, 0,   42 ) ,
                Color.rgb(255, 0,   85 ) ,
                Color.rgb(255, 0,   128) ,
                Color.rgb(255, 0,   170) ,
                Color.rgb(255, 0,   213) ,
                Color.rgb(255, 0,   255) ,

                Color.rgb(213, 0,   255) ,
                Color.rgb(170, 0,   255) ,
                Color.rgb(128, 0,   255) ,
                Color.rgb(85,  0,   255) ,
                Color.rgb(42,  0,   255) ,
                Color.rgb(0,   0,   255) ,

                Color.rgb(0,   42,  255) ,
                Color.rgb(0,   85,  255) ,
                Color.rgb(0,   128, 255) ,
                Color.rgb(0,   170, 255) ,
                Color.rgb(0,   213, 255) ,
                Color.rgb(0,   255, 255) ,

                Color.rgb(0,   255, 213) ,
                Color.rgb(0,   255, 170) ,
                Color.rgb(0,   255, 128) ,
                Color.rgb(0,   255, 85 ) ,
                Color.rgb(0,   255, 42 ) ,
                Color.rgb(0,   255, 0  ) ,

                Color.rgb(42,  255, 0  ) ,
                Color.rgb(85,  255, 0  ) ,
                Color.rgb(128, 255, 0  ) ,
                Color.rgb(170, 255, 0  ) ,
                Color.rgb(213, 255, 0  ) ,
                Color.rgb(255, 255, 0  ) ,

                Color.rgb(255, 213, 0  ) ,
                Color.rgb(255, 170, 0  ) ,
                Color.rgb(255, 128, 0  ) ,
                Color.rgb(255, 85,  0  ) ,
                Color.rgb(255, 42,  0  ) };

        // This dialog is neither stored in CurOpeningDialog nor passed to AnimateDialog. The
        // listener does not dismiss it; closing is left to the library dialog.
        final ColorPickerDialog dialog = new ColorPickerDialog(this,intColor_list);
        //设置事件监听接口
        dialog.setOnColorChangedListener(new OnColorChangedListener() {
            // Writes the colour to GlobalValue before SaveSettings so the saved settings hold it.
            // The drawing view reads the same stored value, so swatch, paint and saved setting
            // stay in step.
            @Override
            public void onColorChanged(int newColor) {
                ((GlobalValue)getApplication()).iPenColor=newColor;
                ((ImageViewSubClass)findViewById(R.id.pencolor)).setBackgroundColor(newColor);
                myDrawView.setPaintColor(((GlobalValue)getApplication()).iPenColor);
                Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
            }
        }).setCheckedColor(((GlobalValue)getApplication()).iPenColor).setTitle(getString(R.string.color)).build(9)
                .show();

    }


	/*
	 * Drives the main camera screen's settings and a second, device-camera picture-in-picture preview.
	 * Taps change fields on the shared GlobalValue application object, persist them with
	 * Utils.SaveSettings, and refresh icons and labels. ReadyPip opens the device camera and attaches
	 * a CameraPreview, StartPip and StopPip toggle its preview and tell the UVCCameraHandler, and
	 * destoryPip tears both down. PIPOptionDialog gathers face, resolution, position, opacity and
	 * chroma-key settings, first making sure the stored preview size is one the camera supports.
	 * iCameraSwitch gates StartPip and StopPip, so it must be set before either is called.
	 */

    /**
     * Stores the picked index into resitems as iVideoRes, updates the label and saves, then
     * replaces this activity. mRecording is true while it sleeps one second on the calling thread
     * and while onDestroy and finish run, then it is cleared and a fresh MainActivity is started.
     */
    public void onAspectClicked(View v) {
        showPopupMenu(resitems, new BaseActivity.ResultCallBack3() {
            @Override
            public void callback(int flag) {
                ((GlobalValue) getApplication()).iVideoRes = flag;
                        ((TextView)findViewById(R.id.aspecttext)).setText(resitems[((GlobalValue)getApplication()).iVideoRes] + " ▼");
                // Saved before the restart below because this instance is about to finish.
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                try {
                    mRecording = true;

                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                stopCameraView();
                finish();
                mRecording=false;
                Intent intent = new Intent(MainActivity.this,MainActivity.class);
                startActivity(intent);

            }
        });



    }

    /**
     * Marks the tip as shown and reveals the previewtip layout.
     */
    public void onMuteWarnClicked(View v) {
        ((GlobalValue) getApplication()).iPopupTips = 1;
        Utils.SaveSettings((GlobalValue) getApplication(), this);
        ((RelativeLayout)findViewById(R.id.previewtip)).setVisibility(View.VISIBLE);
        Utils.SaveSettings((GlobalValue) getApplication(), this);
    }

    /**
     * iAudioWhileRec of 0 shows the mute image and hides the warning icon; any other value shows
     * the unmute image and the warning.
     */
    public void SetMuteImagIcon() {
        if (((GlobalValue) getApplication()).iAudioWhileRec == 0) {
            ((ImageButton) findViewById(R.id.mutebtn)).setImageResource(R.drawable.btn_style_mute);
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.mutebtn)).setImageResource(R.drawable.btn_style_unmute);
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips iAudioWhileRec between 0 and 1. On the first switch to 1 while iPopupTips is still 0,
     * the tip is shown once and iPopupTips is set so it does not appear again.
     */
    public void onCameraMuteClicked(View v) {
        if (((GlobalValue) getApplication()).iAudioWhileRec == 0) {
            ((GlobalValue) getApplication()).iAudioWhileRec = 1;
            if (((GlobalValue) getApplication()).iPopupTips == 0) {
                ((GlobalValue) getApplication()).iPopupTips = 1;
                Utils.SaveSettings((GlobalValue) getApplication(), this);
                ((RelativeLayout)findViewById(R.id.previewtip)).setVisibility(View.VISIBLE);
            }
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.VISIBLE);
        } else {
            ((GlobalValue) getApplication()).iAudioWhileRec = 0;
            ((ImageButton) findViewById(R.id.mutewarnicon)).setVisibility(View.GONE);
        }
        Utils.SaveSettings((GlobalValue) getApplication(), this);


        // Refreshes the button image, then passes the new value to the static audio playback
        // setter so the USB pipeline follows the toggle.
        SetMuteImagIcon();
        UVCCameraHandler.SetAudioPlayBack(((GlobalValue) getApplication()).iAudioWhileRec);

    }
    /**
     * Removes the dimmed backdrop and applies the selectorDialog animation style; callers invoke
     * it right after show().
     */
    public void AnimateDialog(Dialog d) {
        Window win = d.getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setWindowAnimations(R.style.selectorDialog);
    }
    /**
     * faceflag is used as the camera id for both open and getCameraInfo. If open throws,
     * mCameraInfo is not refreshed and null is returned.
     */
    public Camera getCameraInstance(int faceflag) {
        Camera c = null;
        try {
            c = Camera.open(faceflag); // attempt to get a Camera instance
            mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(faceflag, mCameraInfo);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();

        }
        return c; // returns null if camera is unavailable
    }
    /**
     * Idempotent: the camera is opened only when mCamera is null and the preview view is created
     * only when mPreview is null, so repeated calls add nothing. On open failure it shows an alert
     * and leaves mPreview untouched.
     */
    public void ReadyPip() {
        // Create an instance of Camera
        if (mCamera == null)
            mCamera = getCameraInstance(((GlobalValue) getApplication()).iCameraFace);
        if (mCamera == null)
            showAlert1(getString(R.string.cannot_found_camera),getString(R.string.OK));
        else {
            if (mPreview == null) {
                // The preview gets the activity, camera and its info; destoryPip later removes
                // this same view from camera_preview.
                mPreview = new CameraPreview(this, mCamera, mCameraInfo, this);
                FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
                preview.addView(mPreview);
            }
        }
    }


    /**
     * Detaches the preview view before releasing the camera, then nulls both fields so the next
     * ReadyPip reopens from scratch; exceptions are swallowed.
     */
    public void destoryPip() {
        try {
            if (mPreview != null) {
                FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
                preview.removeView(mPreview);
                mPreview = null;
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {


        }
    }
    /**
     * Acts only when a camera is open and iCameraSwitch is already 1, which is why the startpip
     * button sets the switch before calling it.
     */
    public void StartPip()
    {
        if(mCamera!=null && ((GlobalValue) getApplication()).iCameraSwitch==1)
        {
            mCamera.startPreview();
            if(mCameraHandler!=null)
            mCameraHandler.setPipSwitch(1);
            ((ImageButton) findViewById(R.id.camerapip)).setImageResource(R.drawable.btn_style_pip1);
        }

    }
    /**
     * Mirror of StartPip: acts only when the switch is already 0, so onCameraPipClicked clears it
     * before calling.
     */
    public void StopPip()
    {
        try {
            if(mCamera!=null && ((GlobalValue) getApplication()).iCameraSwitch==0){
                mCamera.stopPreview();
                if(mCameraHandler!=null)
                mCameraHandler.setPipSwitch(0);
                ((ImageButton) findViewById(R.id.camerapip)).setImageResource(R.drawable.btn_style_pip);
            }
        } catch (Exception e) {



        }
    }
    public UVCCameraHandler getCameraHandler() {
        return mCameraHandler;
    }
    /**
     * Turning off clears the switch, stops and tears down the preview, then saves. Turning on does
     * not set the switch here; it opens PIPOptionDialog, whose start button sets it. When
     * currentlivemode is 1 it alerts and returns without saving.
     */
    public void onCameraPipClicked(View v) {
        if (((GlobalValue) getApplication()).iCameraSwitch == 1) {
            ((GlobalValue) getApplication()).iCameraSwitch = 0;
            StopPip();
            destoryPip();
        } else {
            if (currentlivemode == 1) {
                showAlert1(getString(R.string.pip_not_facebook),getString(R.string.OK));
                return;
            }
            else {
                PIPOptionDialog();
            }
        }
        Utils.SaveSettings((GlobalValue) getApplication(), this);
    }
    /**
     * Returns the index of the size whose width and height both equal the stored iCameraWidth and
     * iCameraHeight, or -1 when none does.
     */
    private int isInThePreviewSizeList(List<Camera.Size> previewSizelist)
    {
        for( int i=0; i<previewSizelist.size();i++ )
        {
            Camera.Size item=previewSizelist.get(i);
            if(item.width==((GlobalValue) getApplication()).iCameraWidth && item.height==((GlobalValue) getApplication()).iCameraHeight)
                return i;
        }
        return -1;
    }
    /**
     * Scores each size as |width-640| times |height-480| and keeps the first lowest score. For
     * example 800x600 scores 160*120=19200, while 640x360 scores 0*120=0, so any size with width
     * 640 or height 480 scores zero. An empty list returns -1, so callers check the size first.
     */
    private int GetPropriateSizeMinimun(List<Camera.Size> previewSizelist)
    {
        int mindiff,tmpdiff;
        int minindex=previewSizelist.size()-1;
        mindiff=10000000;
        for( int i=0; i<previewSizelist.size();i++ )
        {
            Camera.Size item=previewSizelist.get(i);
            if((tmpdiff=Math.abs(item.width-640)*Math.abs(item.height-480))<mindiff)
            {
                mindiff=tmpdiff;
                minindex=i;
            }
        }
        return minindex;
    }
    /**
     * Gives an empty list when no mCamera is open. Filters the supported sizes in place, keeping
     * only those within 1280x720 inclusive: 1920x1080 is removed and 1280x720 stays.
     */
    private List<Camera.Size> getPreviewListFromCamera()
    {
        if(mCamera==null) return new ArrayList<Camera.Size>();
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> previewSizelist = params.getSupportedPreviewSizes();
        // drop every size larger than 1280x720
        int i=0;
        // The index advances only when an entry is kept, so removing one never skips its
        // successor.
        while( i<previewSizelist.size() )
        {
            Camera.Size item=previewSizelist.get(i);
            if(item.width<=1280 && item.height<=720)
            {
                i++;
                continue;
            }
            previewSizelist.remove(i);
        }
        return previewSizelist;
    }
    public void PIPOptionDialog() {
        // Array order matches the stored iCameraFace and iCameraPosition values, which index these
        // arrays directly.
        final String[] camerafacelist={getString(R.string.back_camera),getString(R.string.front_camera)};
        final String[] positionlist={getString(R.string.top_left),getString(R.string.top_right),getString(R.string.bottom_left),getString(R.string.bottom_right)};
        // Opacity strings are parsed back to ints for iCameraAlpha, so each must be a plain
        // number.
        final String[] opacitylist={"10","20","30","40","50","60","70","80","90","100"};
        final int colors[] = {0xff000000, 0xff2a2a2a, 0xff555555, 0xff808080, 0xffaaaaaa, 0xffd5d5d5, 0xffffffff, 0xffff0000, 0xffff002a, 0xffff0055, 0xffff0080, 0xffff00aa, 0xffff00d5, 0xffff00ff, 0xffd500ff, 0xffaa00ff, 0xff8000ff, 0xff5500ff, 0xff2a00ff, 0xff0000ff, 0xff002aff, 0xff0055ff, 0xff0080ff, 0xff00aaff, 0xff00d5ff, 0xff00ffff, 0xff00ffd5, 0xff00ffaa, 0xff00ff80, 0xff00ff55, 0xff00ff2a, 0xff00ff00, 0xff2aff00, 0xff55ff00, 0xff80ff00, 0xffaaff00, 0xffd5ff00, 0xffffff00, 0xffffd500, 0xffffaa00, 0xffff8000, 0xffff5500, 0xffff2a00};
        // The camera must be open before building the size list below; if opening fails the dialog
        // is never shown.
        ReadyPip();
        if(mCamera==null)
        {
            showAlert1( getString(R.string.enable_camera),getString(R.string.OK) );
            return;
        }
        final Dialog d=new Dialog(this, R.style.selectorDialog);
        d.setContentView(R.layout.pipoptiondialog);
        final TextView  cameraface=(TextView) d.findViewById(R.id.cameraface);
        final TextView  camerares=(TextView) d.findViewById(R.id.camerares);
        final TextView  cameraposition=(TextView) d.findViewById(R.id.cameraposition);
        final TextView  cameraopacity=(TextView) d.findViewById(R.id.cameraopacity);
        TextView startpip=(TextView) d.findViewById(R.id.startpip);
        CheckBox enablechromakey=(CheckBox) d.findViewById(R.id.enablechromakey);
        final View chromakey=d.findViewById(R.id.chromakey);
        ImageButton chromakeywarn=(ImageButton) d.findViewById(R.id.chromakeywarn);

        cameraface.setText(camerafacelist[((GlobalValue)getApplication()).iCameraFace]+" ▼");
        cameraopacity.setText(((GlobalValue)getApplication()).iCameraAlpha +"% ▼");
        enablechromakey.setChecked(((GlobalValue)getApplication()).iCameraEnableChromaKey ==1);

        chromakey.setBackgroundColor(((GlobalValue)getApplication()).iCameraChromaKey);
        // Each toggle writes 1 or 0 and saves immediately rather than waiting for the start
        // button.
        enablechromakey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                       @Override
                                                       public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                           if(isChecked)
                                                               ((GlobalValue)getApplication()).iCameraEnableChromaKey =1;
                                                           else
                                                               ((GlobalValue)getApplication()).iCameraEnableChromaKey =0;
                                                           Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                                                       }
                                                   });
        chromakeywarn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert1(getString(R.string.chrome_key_color),getString(R.string.OK));
            }
        });
        chromakey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a picker over the colors array, preselecting the current key color; every
                // change is stored, painted on the swatch and saved at once.
                ColorPickerDialog colorPickerDialog=new ColorPickerDialog(MainActivity.this, colors);
                colorPickerDialog.setOnColorChangedListener(new OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int newColor) {
                        ((GlobalValue)getApplication()).iCameraChromaKey=newColor;
                        chromakey.setBackgroundColor(((GlobalValue)getApplication()).iCameraChromaKey);
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                    }

                }).setCheckedColor(((GlobalValue)getApplication()).iCameraChromaKey).setTitle(getString(R.string.color)).build(9).show();
            }
        });
        // An empty filtered list means no size fits, so the dialog is abandoned.
        final List<Camera.Size> previewSizelist=getPreviewListFromCamera();
        if(previewSizelist.size()==0) {
            showAlert1(getString(R.string.enable_camera),getString(R.string.OK));
            return;
        }
        int cursize=isInThePreviewSizeList(previewSizelist);
        // When the stored size is unsupported, the closest match is stored in GlobalValue; it is
        // persisted only by a later save.
        if(cursize==-1)
        {
           cursize= GetPropriateSizeMinimun(previewSizelist);
           ((GlobalValue)getApplication()).iCameraWidth=previewSizelist.get(cursize).width;
           ((GlobalValue)getApplication()).iCameraHeight=previewSizelist.get(cursize).height;
        }
        camerares.setText(((GlobalValue)getApplication()).iCameraWidth+"X"+((GlobalValue)getApplication()).iCameraHeight+" ▼");
        cameraposition.setText(positionlist[((GlobalValue)getApplication()).iCameraPosition]+" ▼");
        // Sets the switch before StartPip because StartPip checks it, and calls ReadyPip first
        // since a face or resolution change may have released the camera.
        startpip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalValue)getApplication()).iCameraSwitch =1;
                Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                ReadyPip();
                StartPip();
                d.dismiss();
            }
        });

        camerares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on every tap because a face change may have opened a different camera;
                // the chosen flag indexes this same list.
                final List<Camera.Size> previewSizelist=getPreviewListFromCamera();
                if(previewSizelist.size()==0) {
                    showAlert1(getString(R.string.enable_camera),getString(R.string.OK));
                    return;
                }
                String[] reslist=new String[previewSizelist.size()];

                for( int i=0; i<previewSizelist.size();i++ )
                {   Camera.Size item=previewSizelist.get(i);
                    reslist[i]=item.width+"X"+item.height;
                }

                showPopupMenu(reslist, new BaseActivity.ResultCallBack3() {
                    @Override
                    public void callback(int flag) {

                        ((GlobalValue)getApplication()).iCameraWidth=previewSizelist.get(flag).width;
                        ((GlobalValue)getApplication()).iCameraHeight=previewSizelist.get(flag).height;
                        camerares.setText(((GlobalValue)getApplication()).iCameraWidth+"X"+((GlobalValue)getApplication()).iCameraHeight+" ▼");
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                        // Tears down and reopens the camera and preview after storing the new
                        // size.
                        destoryPip();
                        ReadyPip();

                    }
                });
            }
        });
        // Changing the face reopens the camera under the new id, then re-checks the stored size
        // against that camera; a camera that fails to open ends it at ReadyPip's alert.
        cameraface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(camerafacelist, new BaseActivity.ResultCallBack3() {
                    @Override
                    public void callback(int index) {
                        ((GlobalValue)getApplication()).iCameraFace=index;
                        cameraface.setText(camerafacelist[((GlobalValue)getApplication()).iCameraFace]+" ▼");
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                        destoryPip();
                        ReadyPip();
                        if(mCamera==null) return;
                        final List<Camera.Size> previewSizelist=getPreviewListFromCamera();
                        if(previewSizelist.size()==0) {
                            showAlert1(getString(R.string.enable_camera),getString(R.string.OK));
                            return;
                        }
                        int cursize=isInThePreviewSizeList(previewSizelist);
                        // Falls back to the first supported size here, not to the 640x480-closest
                        // pick used when the dialog opens.
                        if(cursize==-1)
                        {
                            ((GlobalValue)getApplication()).iCameraWidth=previewSizelist.get(0).width;
                            ((GlobalValue)getApplication()).iCameraHeight=previewSizelist.get(0).height;
                        }
                        camerares.setText(((GlobalValue)getApplication()).iCameraWidth+"X"+((GlobalValue)getApplication()).iCameraHeight+" ▼");

                    }
                });
            }
        });

        cameraposition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(positionlist, new BaseActivity.ResultCallBack3() {
                    @Override
                    public void callback(int index) {
                        ((GlobalValue)getApplication()).iCameraPosition=index;
                        cameraposition.setText(positionlist[((GlobalValue)getApplication()).iCameraPosition]+" ▼");
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                    }
                });
            }
        });
        // Opens a number picker whose values 0 to 9 index opacitylist. If no entry equals the
        // stored iCameraAlpha, the picker stays at its default.
        cameraopacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog d=new Dialog(MainActivity.this, R.style.selectorDialog);
                d.setContentView(R.layout.numberpickerdialog);
                Button b1 = (Button) d.findViewById(R.id.button1);
                Button b2 = (Button) d.findViewById(R.id.button2);
                d.setTitle(getString(R.string.transparency));
                TextView title = (TextView) d.findViewById(R.id.title);
                title.setText(getString(R.string.transparency));
                TextView unit = (TextView) d.findViewById(R.id.unit);
                unit.setText("%");
                final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
                np.setMaxValue(opacitylist.length-1);
                np.setMinValue(0);
                np.setDisplayedValues(opacitylist);
                np.setWrapSelectorWheel(false);
                for(int i=0;i<opacitylist.length;i++)
                    if(Integer.parseInt(opacitylist[i])==((GlobalValue)getApplication()).iCameraAlpha)
                        np.setValue(i);


                // Confirm stores the parsed opacity, updates the label, saves and closes; the
                // other button closes without changes.
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GlobalValue)getApplication()).iCameraAlpha=Integer.parseInt(opacitylist[np.getValue()]);
                        cameraopacity.setText(((GlobalValue)getApplication()).iCameraAlpha+"% ▼");
                        Utils.SaveSettings((GlobalValue) getApplication(), MainActivity.this);
                        d.dismiss();
                    }
                });
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        d.dismiss();
                    }
                });
                d.show();
                CurOpeningDialog=d;
                AnimateDialog(CurOpeningDialog);
            }
        });
        // The outer dialog is shown last, after all listeners are attached.
        d.show();
        CurOpeningDialog=d;
        AnimateDialog(CurOpeningDialog);
    }
    /**
     * Starts the capture screen for a result, tagged with request code 1.
     */
    public void OnQRCODEClicked(View v) {
        Intent intent = new Intent();
        intent.setClass(this,MipcaActivityCapture.class);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);

    }

	/*
	 * Hosts a USB camera preview screen and runs its background jobs: Twitch ingest setup, blacklist
	 * refresh, location lookup for the watermark, GIF and short-clip countdown, an och-count monitor,
	 * recording limits and live audio monitoring. Each job is a Runnable or Thread that does blocking
	 * work off the UI thread and posts view changes back through runOnUiThread. The jobs coordinate
	 * through this activity's fields: mIsPreviewing, mRecording and mLiving gate the audio and record
	 * loops, mOchCountRunning and mGifRecRunning keep the monitor and countdown threads alive, and timecount is
	 * shared between the record loop and the UI. The recording stop path always goes through
	 * stopRecordAndAddFiles followed by ShowRecordingControls(0) and ShowPreviewControls(1).
	 */

	/**
	 * Reads the Twitch channel for the given token, stores the stream key and ingest URL, then
	 * lists ingest servers in a single-choice dialog whose pick leads to BeforeLiveDialog.
	 */
	public class SetTwitchLiveThread implements Runnable {
		String access_token="";
		public SetTwitchLiveThread(String token){
			access_token = token;
		}
		@Override
		public void run() {
			try{
				String ResultData=HttpRequest.QueryTwitchChannel(getString(R.string.twitch_client_id),access_token);
				if (ResultData == null || ResultData.length() == 0) return;

				// the response carries the stream key, so its content is not logged
				Log.e("MainActivity", "Twitch get channel: received " + ResultData.length() + " chars");
				JSONTokener jsonTokener = new JSONTokener(ResultData);
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				// A missing "stream_key" leaves rtmpplaypath null, which leads to the permission alert.
				rtmpplaypath = jsonObject.optString("stream_key", null);
				if(rtmpplaypath!=null){
					((GlobalValue)getApplication()).LiveAddress=jsonObject.getString("url");

					// The server list is a second request, made only after the channel data has
					// been read.
					ResultData=HttpRequest.QueryTwitchServer(getString(R.string.twitch_client_id));
					if (ResultData == null || ResultData.length() == 0) return;
					JSONObject jsonObjectall = new JSONObject(ResultData);
					JSONArray jsonArray=jsonObjectall.getJSONArray("ingests");
					int server_nums = jsonArray.length();
					final String[] twitchServerName=new String[server_nums];
					final String[] twitchServerUrl=new String[server_nums];
					// The entry flagged "default" is preselected, but the second loop overrides it
					// with the saved TwitchServer name when one matches; with duplicates the last
					// match wins.
					int defaultindex = 0;
					for(int i=0;i<server_nums;i++){
						JSONObject ingestserver = jsonArray.getJSONObject(i);
						if(ingestserver.getBoolean("default")){
							defaultindex=i;
						}
						twitchServerName[i]=ingestserver.getString("name");
						twitchServerUrl[i]=ingestserver.getString("url_template");
					}
					for(int i=0;i<server_nums;i++){
						if(((GlobalValue)getApplication()).TwitchServer.equals(twitchServerName[i])){
							defaultindex=i;
						}
					}

					final int finalDefaultindex = defaultindex;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
									.setTitle("Select ingest server")
									.setSingleChoiceItems(twitchServerName, finalDefaultindex, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((GlobalValue)getApplication()).TwitchServer = twitchServerName[which];
											Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
											// Removing the "{stream_key}" placeholder leaves the
											// base RTMP URL; the key travels separately as
											// rtmpplaypath.
											rtmpurl = twitchServerUrl[which].replace("{stream_key}","");
											dialog.dismiss();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													BeforeLiveDialog(rtmpurl, rtmpplaypath);
												}
											});
										}
									}).create();
							alertDialog.show();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAlert1(getString(R.string.permission_twitch_account),getString(R.string.OK));
						}
					});
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
					}
				});
			}
		}
	}



	/**
	 * Resolves province and city for the watermark from the last known coarse location, then keeps
	 * locationListener subscribed for updates.
	 */
	public class GetLocationThread implements Runnable {
		@Override
		public void run() {
			try{
				Thread.sleep(500);


				// With location off, the only effect is a toast, and only when watermark index 3
				// is selected.
				if(!isOPen(MainActivity.this))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(((GlobalValue)getApplication()).iWaterMarkIndex==3) ToastUtil.showMessage(MainActivity.this, getString(R.string.enabled_gps), 3000);
						}
					});
				}else{
					locationManager =(LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					// Coarse, low-power, no-cost criteria; getBestProvider is called with false so
					// a disabled provider may be returned.
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					criteria.setAltitudeRequired(false);
					criteria.setBearingRequired(false);
					criteria.setCostAllowed(false);
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					String provider =locationManager.getBestProvider(criteria, false);
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null) {
						mLon = (float)location.getLongitude();
						mLat = (float)location.getLatitude();

						Geocoder gc = new Geocoder(MainActivity.this, Locale.getDefault());
						// Asks for at most one address; an empty list skips the watermark update
						// but still re-registers the listener.
						List<Address> locationList = gc.getFromLocation(mLat, mLon, 1);
						if (locationList.size()>0)
						{
							Address address = locationList.get(0);
							// Each part is taken only when the address has it, so province can
							// remain empty while city is filled.
							if (address.getAdminArea() != null)
							{
								province = address.getAdminArea();
							}
							if (address.getLocality() != null)
							{
								city = address.getLocality();
							}

							mCameraHandler.setWaterMark(province,city,
									((GlobalValue)getApplication()).iWaterMarkIndex, ((GlobalValue)getApplication()).iWaterMarkAlpha,
									((GlobalValue)getApplication()).iWaterMarkPosition,((GlobalValue)getApplication()).iWaterMarkColor,
									((GlobalValue)getApplication()).iWaterMarkText,((GlobalValue)getApplication()).iWaterMarkImage	);
						}
					}

					// Removing first prevents a duplicate registration when this runnable runs
					// again; updates then arrive on the main thread at most every 1000 ms or 10 m,
					// also when no fix is known yet.
					locationManager.removeUpdates(locationListener);
					locationManager.requestLocationUpdates(provider, 1000, 10, locationListener, Looper.getMainLooper());
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Counts down totaltime seconds, updating a progress bar and remaining-time label each second;
	 * flag 0 finishes a GIF, any other flag stops a short recording.
	 */
	private class GifRecThread extends Thread
	{
		int flag;
		int totaltime;
		String filepath;
		public GifRecThread(int flag, int totaltime, String filepath) {
			this.flag = flag;
			this.totaltime = totaltime;
			this.filepath = filepath;
		}

		@Override
		public void run() {
			bRecGifFlag = true;
			// Runs totaltime+1 passes while mGifRecRunning holds; with totaltime 5, pass 2 shows
			// 2*100/5 = 40 percent and 3 seconds left.
			for(int i=0;i<=totaltime&&mGifRecRunning;i++)
			{
				final int finalI = i;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((NumberProgressBar)findViewById(R.id.gifprogress)).setProgress(finalI*100/totaltime);
						((TextView)findViewById(R.id.reclefttime)).setText(""+(totaltime - finalI));
					}
				});

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Fires after the sleep of the pass where i+1 equals totaltime, one pass before
				// the loop's last.
				if(i+1==totaltime){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if(flag==0){
								mCameraHandler.stopGif();
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								final Files file = new Files();
								file.setType(1);
								file.setPath(FileUtils.getFilePath(filepath));
								file.setName(FileUtils.getFileName(filepath));
								file.setSize(FileUtils.getFileSize(filepath));
								file.setUuid(UUID.randomUUID().toString());
								file.setLength(0);
								// Files under 50*1024 bytes are not added to the list and
								// RecVideoFinished is not called; the 200 ms delay lets the list
								// update land first.
								if(file.getSize()>=50*1024){
									Utils.AddFileList(((GlobalValue)getApplication()),MainActivity.this,file);
									new Handler().postDelayed(new Runnable() {
										public void run() {
											RecVideoFinished(file);
										}
									}, 200);
								}
							}else{
								// Captures the recording path after stopping, so later use of
								// filepath refers to this clip.
								if(bShortRecStatus) StartRecord(false);
								filepath = MediaMuxerWrapper.getRecordingFilePath();
							}
						}
					});
				}
			}
			// Clears the shared state whether the countdown finished or mGifRecRunning was cleared,
			// then hides the countdown views.
			bRecGifFlag = false;
			mGifRecHandler = null;
			mGifRecThread = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((NumberProgressBar)findViewById(R.id.gifprogress)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.reclefttime)).setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * Polls the camera handler's och count every 3 seconds while mOchCountRunning holds and shows or
	 * hides the och tip.
	 */
	private class OchCountThread extends Thread {
		public OchCountThread() {
		}
		@Override
		public void run() {
			while (mOchCountRunning) {
				try {
					sleep(3000);
					int ochcount = mCameraHandler.getOchCount();
					previewOchCount++;
					// The first two polls, about 6 seconds, are skipped so early counts after
					// preview start are ignored.
					if(previewOchCount<3) continue;

					if(curDevice == null || !Utils.IsOurFlintDevice(curDevice)) continue;

					Log.e("MainActivity", "ochcount:"+ ochcount + ",   mIsPreviewing:" + mIsPreviewing + ",  bOchHasOccured: "+ bOchHasOccured);

					// A count from 2 to 59 while previewing shows the tip, hides the help tip and
					// reports the event once; a negative count hides the tip and also sets
					// bOchHasOccured, so the tip cannot appear later.
					if(ochcount>1 && ochcount<60 && mIsPreviewing ){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!bOchHasOccured){
									((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.GONE);
									((RelativeLayout)findViewById(R.id.ochtip)).setVisibility(View.VISIBLE);
									ShowPreviewControls(0);
									bOchHasOccured = true;

									Utils.ReportEventToFireBase(((GlobalValue)getApplication()),"och","och is occur","error");
								}
							}
						});
					}else if(ochcount<0){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mIsPreviewing) {
									((RelativeLayout) findViewById(R.id.ochtip)).setVisibility(View.GONE);
									bOchHasOccured = true;
								}
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Ticks once per second while mRecording holds, checking stop conditions in order: file size
	 * limit, free space, scheduled duration, then registration; the first match stops and ends the
	 * thread.
	 */
	private class RecordCountThread extends Thread
	{
		public RecordCountThread() {
		}
		@Override
		public void run()
		{
			timecount = 0;
			while(mRecording)
			{
				try {
					sleep(1000);
					String mOutputPath=MediaMuxerWrapper.getRecordingFilePath();
					final long fileSize = FileUtils.getFileSize(mOutputPath);
					// The file size is compared against a fixed byte limit.
					if(fileSize>=4242538496L&&mRecording)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecordAndAddFiles();
								showAlert1(getString(R.string.exceed_limit),getString(R.string.OK));
								ShowRecordingControls(0);
								ShowPreviewControls(1);
							}
						});
						return;
					}else if(FileUtils.getFreeDiskSpace()<=50*1024&&mRecording)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecordAndAddFiles();
								showAlert1(getString(R.string.less_than_20),getString(R.string.OK));
								ShowRecordingControls(0);
								ShowPreviewControls(1);
							}
						});
						return;
					}else if(((GlobalValue)getApplication()).iVideoDuration!=0&&timecount>=(((GlobalValue)getApplication()).iVideoDuration*60)&&mRecording&&!mLiving)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecordAndAddFiles();
								showAlert1(getString(R.string.finished_as_scheduled)+((GlobalValue)getApplication()).iVideoDuration+getString(R.string.minutes),getString(R.string.OK));
								ShowRecordingControls(0);
								ShowPreviewControls(1);
							}
						});
						return;
					}else if(((GlobalValue)getApplication()).iRegistation !=2&& timecount >= 600)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAlert2(getString(R.string.regalert), getString(R.string.register),getString(R.string.cancel), new BaseActivity.ResultCallBack() {
									@Override
									public void callback(boolean flag) {
										if(flag){
											Intent intent=new Intent(MainActivity.this,RegisterActivity.class);
											startActivity(intent);
										}else{
											stopRecordAndAddFiles();
											ShowRecordingControls(0);
											ShowPreviewControls(1);
										}
									}
								});
							}
						});
						return;
					}else{
						// The increment runs on the UI thread, so timecount and the displayed time
						// stay in step.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView)findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(++timecount));
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Captures PCM with AudioRecord while previewing and not recording, passes each chunk to quarterSamples
	 * and optionally plays it back through an AudioTrack.
	 */
	private class AudioThread extends Thread {
		private static final String MIME_TYPE = "audio/mp4a-latm";    // AAC audio
		private static final int SAMPLE_RATE = 44100;
		private static final int BIT_RATE = 128000;
		public static final int SAMPLES_PER_FRAME = 1024;
		public static final int FRAMES_PER_BUFFER = 25;

		@Override
		public void run() {
			// Waits for the encoder's audio thread to end before opening the microphone.
			MediaAudioEncoder.waitthreadterminate();
			final long start_time=SystemClock.uptimeMillis();

			int Channel_in_flag = AudioFormat.CHANNEL_IN_STEREO;
			int Channel_out_flag = AudioFormat.CHANNEL_OUT_STEREO;

			// iAudioChannel 1 selects mono for both capture and playback; any other value keeps
			// stereo.
			if(((GlobalValue)getApplication()).iAudioChannel ==1){
				Channel_in_flag = AudioFormat.CHANNEL_IN_MONO;
				Channel_out_flag = AudioFormat.CHANNEL_OUT_MONO;
			}


			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			final int min_buffer_size = AudioRecord.getMinBufferSize(
					SAMPLE_RATE, Channel_in_flag, AudioFormat.ENCODING_PCM_16BIT);
			// Defaults to 1024*25 = 25600; if the minimum is larger, e.g. 30000, it rounds to
			// (29+1)*1024 = 30720, times iAudioChannel.
			int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
			if (buffer_size < min_buffer_size)
				buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * ((GlobalValue)getApplication()).iAudioChannel;

			// Each read takes up to 1024 bytes, which decode to 512 16-bit samples.
			ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
			buf.order(ByteOrder.nativeOrder());
			AudioRecord audioRecord = null;
			try{
				if(((GlobalValue)getApplication()).iAudioSource==0){
					audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
							Channel_in_flag, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
				}else{
					audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
							Channel_in_flag, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
				}
				// A recorder that fails to initialize is released and treated like a failed
				// constructor, so nothing is captured.
				if (audioRecord != null) {
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						audioRecord.release();
						audioRecord = null;
					}
				}
			}catch (Exception ex){
				audioRecord = null;
			}

			if (audioRecord != null) {
				try {
					// When preview is not running, the recorder is only released.
					if(mIsPreviewing){
						Log.v("MainActivity", "AudioThread:start audio recording");

						audioRecord.startRecording();
						localAudioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,SAMPLE_RATE,Channel_out_flag,
								AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE, Channel_out_flag, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
						localAudioTrack.play();

						try {
							final long usedtime = SystemClock.uptimeMillis()-start_time;
							Log.e("MainActivity", "======usedtime======= :" +usedtime);
							// If startup took 3000 ms or more, bHasSound becomes 0 and the loop is
							// skipped.
							if(usedtime < 3000){

								bHasSound = 1;

								while (mIsPreviewing &&!mRecording ) {
									buf.clear();
									final int readBytes;
									try{
										readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);
									}catch (Exception e){
										break;
									}
									if (readBytes > 0) {
										buf.limit(readBytes);
										byte[] temBuffer = new byte[buf.remaining()];
										buf.get(temBuffer);

										short[] shorts = new short[temBuffer.length/2];

										// The bytes are read as little-endian shorts before level
										// calculation and playback.
										ByteBuffer.wrap(temBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

										quarterSamples(shorts, 0, shorts.length);

										// Playback happens only when iAudioWhileRec is 1; quarterSamples
										// runs either way.
										if (shorts.length > 0 && ((GlobalValue)getApplication()).iAudioWhileRec ==1) {
											localAudioTrack.write(shorts,0,shorts.length);
										}
									}
								}
							}else{
								bHasSound = 0;
							}
						} finally {
							// Stops capture and tears down the track when the loop ends or a read
							// fails.
							if (audioRecord != null) audioRecord.stop();
							if (localAudioTrack!=null) {
								localAudioTrack.stop();
								localAudioTrack.release();
								localAudioTrack=null;
							}
						}
					}
				} catch (Exception e) {
					Log.e("MainActivity", "AudioThread#run", e);
				} finally {
					// Release errors are ignored so the thread can still log its end.
					try{
					audioRecord.release();
					} catch (Exception ignored) { }
				}
			}

			Log.v("MainActivity", "AudioThread:finished");
		}
	}
}
