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

/**
 * Besides the camera dialog and connection callbacks, the activity is itself a touch listener, and
 * it is set on the ad WebView when a blacklist entry asks for ads.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent,RESConnectionListener,
        GoogleApiClient.OnConnectionFailedListener,View.OnTouchListener {
    private static final boolean DEBUG = true;
    private static final String TAG = "MainActivity";

    /**
     * These sizes and the bitrate are not final, so code in the class can reassign them before
     * onConnect passes them to UVCCameraHandler.SetCaptureParam.
     */
    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int CAPTURE_WIDTH = 1280;
    private static int CAPTURE_HEIGHT = 720;
    /**
     * 5 * 1024 * 1024 gives 5,242,880 bits per second for the video encoder.
     */
    private static int VBITRATE = (5 * 1024 * 1024);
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
    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    /**
     * Becomes true once a UVC device is opened in onConnect, and false again on disconnect or
     * detach; while it is true onAttach does not request permission for further devices.
     */
    private boolean mIsPreviewing = false;
    private boolean mRecording = false;
    private boolean mLiving = false;
    Runnable GifRecRunable;
    Runnable RecordCountRunable;
    Runnable OchCountRunable;
    private SignInButton signinButton;
    private ProgressDialog mProgressDialog;
    /**
     * Started at most once per connection, and only when bHasSound is not 0; onDisconnect clears
     * the reference so the next connect creates a new thread.
     */
    private AudioThread mAudioThread=null;
    AudioRecord audioRecord=null;
    AudioTrack localAudioTrack = null;
    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;
    private ToggleButton mCameraButton;
    int timecount = 0;
    int iWaterMarkShowFlag = 0;
    int iVideoEffectShowFlag = 0;
    int iCaptureShowFlag = 0;
    boolean bRecGifFlag = false;
    CallbackManager callbackManager;
    /**
     * The UVC device currently open; onDisconnect clears it only when the disconnecting device
     * matches it.
     */
    UsbDevice curDevice = null;
    NormalDrawBoardView myDrawView;
    FloatingActionButton effectButton;
    FloatingActionButton readyButton;
    FloatingActionMenu rightLowerMenu;
    FloatingActionMenu leftLowerMenu;
    Dialog liveCustomDialog;
    GoogleAccountCredential credential;
    private String mChosenAccountName;
    private SensorManager mSensorManager;
    private Sensor mLight;
    LocationManager locationManager;
    // thread for custlized process
    private HandlerThread thread1 = null;
    private Handler mHandler1 = null;
    private HandlerThread thread2 = null;
    private Handler mHandler2 = null;
    private boolean mRunning2 = false;
    private HandlerThread thread3 = null;
    private Handler mHandler3 = null;
    private boolean mRunning3 = false;
    private float mLat=.0f;
    private float mLon=.0f;
    private String province="";
    private String city="";
    private long statisticstarttime = 0;
    private boolean bShowButtons = false;
    private boolean bShortRecStatus = false;
    private long exitTime = 0;
    private boolean bOchHasOccured = false;
    /**
     * Starts at -1, and any value other than 0 lets onConnect start the audio thread, so the
     * initial state counts as having sound.
     */
    private int bHasSound = -1;
    private boolean bWebrtcInit = false;
    public boolean bLivingStream = false;
    public String rtmpurl = "";
    public String rtmpplaypath = "";
    Dialog waterMarkDialog = null;
    Dialog CurOpeningDialog = null;
    MediaAudioEncoder.ResultCallBack dbcallback = null;
    private int currentlivemode = -1;
    private CameraViewInterface mUVCCameraView = null;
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
     */
    String BlackListName = "";
    public int previewOchCount = 0;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Resolution labels, ordered from highest to lowest.
     */
    final String resitems[] = {"1080P", "720P", "480P"};
    /**
     * Privacy values in the JSON form the Facebook Graph API expects, ordered from widest audience
     * to the user alone.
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
                        UVCCameraHandler.SetCaptureParam(PREVIEW_WIDTH, PREVIEW_HEIGHT, VBITRATE, CAPTURE_WIDTH, CAPTURE_WIDTH, ((GlobalValue) getApplication()).iAudioChannel, ((GlobalValue) getApplication()).iAudioWhileRec, PREVIEW_MODE, ((GlobalValue) getApplication()).iAudioSource, dbcallback, ((GlobalValue) getApplication()).iLiveSaveOption);
                        startPreview();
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

}
