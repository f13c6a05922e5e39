/*
 * Runs the main screen of a USB camera recorder: it finds a UVC camera, opens it through
 * UVCCameraHandler and shows its preview, then records or streams from it. Capture size, bitrate
 * and preview format live in static fields that GetAllParam and GetLiveParam rewrite from the
 * GlobalValue settings, and StartRecord passes them to the handler before each session. onStart
 * builds the camera objects, asks for device permission and starts a counter thread; onStop undoes
 * this in reverse, first finishing any recording so its file is listed. onActivityResult brings
 * back results from the QR scan, sign-in, token and image-picker screens.
 */
package com.renlavio.cloneryk;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.CameraViewInterface;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

    /**
     * Static, so every instance shares these sizes; they start at 1080p preview and 720p capture
     * until GetAllParam or GetLiveParam overwrites them.
     */
    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int CAPTURE_WIDTH = 1280;
    private static int CAPTURE_HEIGHT = 720;

    /**
     * 1024*1024*5 = 5242880; replaced by iVideoBitrate, iShortVideoBitrate or iLiveBitrate
     * whenever the matching parameter method runs.
     */
    private static int VBITRATE = 1024*1024*5;
    /**
     * 1 when the preview size came from the list read with getSupportedSizeList(1), 0 when it came
     * from getSupportedSizeList(0); GetAllParam sets it and it is passed to both createHandler and
     * SetCaptureParam.
     */
    private static int PREVIEW_MODE = 1;

    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;

    private CameraViewInterface mUVCCameraView = null;

    private boolean mIsPreviewing = false;
    private boolean mRecording = false;
    private boolean mLiving = false;

    /**
     * Made in StartRecord(false) when bHasSound is 1, and joined and cleared in StartRecord(true)
     * before recording starts; null means the next StartRecord(false) must set up capture again.
     */
    private AudioThread mAudioThread = null;
    /**
     * Recording length that stopRecordAndAddFiles stores in the file entry, one more when
     * bShortRecStatus is set.
     */
    int timecount = 0;

    /**
     * Each of the three HandlerThread and Handler pairs runs one runnable: thread1 the record
     * counter, thread2 the OchCount runnable and thread3 the GIF runnable; onStop quits any that
     * still exist.
     */
    private HandlerThread thread1 = null;
    private Handler mHandler1 = null;
    private HandlerThread thread2 = null;
    private Handler mHandler2 = null;
    /**
     * Set true just before OchCountRunable is posted and false in onStop before its looper quits.
     */
    private boolean mRunning2 = false;
    private HandlerThread thread3 = null;
    private Handler mHandler3 = null;
    private boolean mRunning3 = false;
    private String province = "";
    private String city = "";
    Dialog liveCustomDialog;

    private boolean bShowButtons = false;
    private boolean bShortRecStatus = false;

    /**
     * Time of the last back press that showed the quit toast; a second press within 2000 ms of it
     * exits.
     */
    private long exitTime = 0;
    /**
     * Starts at -1; only the value 1 makes StartRecord(false) start an AudioThread, and the value
     * is passed as is to startRecording.
     */
    private int bHasSound = -1;
    Runnable RecordCountRunable;
    Runnable OchCountRunable;
    Runnable GifRecRunable;
    Dialog waterMarkDialog = null;

    MediaAudioEncoder.ResultCallBack dbcallback = null;

    CallbackManager callbackManager;

    /**
     * Chooses the live logo in StartRecord: 0 to 3 pick one of four drawables, and -1 or any other
     * value leaves the current image.
     */
    private int currentlivemode = -1;

    /**
     * Reset to 0 every time startPreview runs.
     */
    public int previewOchCount = 0;

    /**
     * Sends each request code to its own handler; codes that match no case go to the social login
     * callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Splits the scanned text at its last slash: "a/b/c" gives "a/b/" as the URL
                    // and "c" as the key. Text with no slash leaves both fields as they were.
                    String Result = data.getStringExtra("result");
                    int pos=Result.lastIndexOf("/");
                    if(pos!=-1){
                        ((EditText)liveCustomDialog.findViewById(R.id.rtmpurl)).setText(Result.substring(0,pos+1));
                        ((EditText)liveCustomDialog.findViewById(R.id.streamkey)).setText(Result.substring(pos+1,Result.length()));
                    }
                }
                break;
            // Code 100 carries the sign-in result, read from the intent and passed to
            // handleSignInResult.
            case 100: //_SIGNFORYOUTUBECODE :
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
            case 102:
                if (data != null) {
                    String PictureFilePath = saveTrimedIcon(data);
                    ((GlobalValue) getApplication()).iWaterMarkImage=PictureFilePath;
                    Utils.SaveSettings((GlobalValue) this.getApplication(),this);
                }
                break;
            case 103:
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
     * returns an empty path, and a smaller one becomes the dialog preview. On an exception it
     * returns whatever path was reached so far.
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
                final UsbDevice device = (UsbDevice) it.next();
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

        // mRunning2 is set before the runnable is posted so the OchCount loop sees it as running
        // from its first pass.
        mRunning2=true;
        OchCountRunable=new OchCountThread();
        thread2 = new HandlerThread("MyPlayerThread2");
        thread2.start();
        mHandler2=new Handler(thread2.getLooper());
        mHandler2.post(OchCountRunable);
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
        if(mHandler1!=null && thread1!=null) {
            mHandler1.removeCallbacks(RecordCountRunable);
            thread1.getLooper().quit();
            mHandler1 = null;
            thread1 = null;
        }
        if(mHandler2!=null && thread2!=null) {
            mRunning2=false;
            mHandler2.removeCallbacks(OchCountRunable);
            thread2.getLooper().quit();
            mHandler2 = null;
            thread2 = null;
        }
        if(mHandler3!=null && thread3!=null) {
            mRunning3=false;
            mHandler3.removeCallbacks(GifRecRunable);
            thread3.getLooper().quit();
            mHandler3 = null;
            thread3 = null;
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
                    int required_area = (int) (PREVIEW_WIDTH * PREVIEW_HEIGHT);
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
        long l = ms / 1000;
        String timestr = String.format("%02d:%02d:%02d", l / 3600,
                l % 3600 / 60, l % 60);
        return timestr;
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
    void calc1(short[] lin,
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
            thread1 = new HandlerThread("MyPlayerThread");
            thread1.start();
            mHandler1 = new Handler(thread1.getLooper());
            mHandler1.post(RecordCountRunable);
        } else {
            ((LinearLayout) findViewById(R.id.recordinglayout)).setVisibility(View.GONE);
            if (mRecording && mCameraHandler != null) {
                stopRecordAndAddFiles();
            }

            bShortRecStatus = false;
            if (mHandler1 != null && thread1 != null) {
                mHandler1.removeCallbacks(RecordCountRunable);
                thread1.getLooper().quit();
                mHandler1 = null;
                thread1 = null;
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
        final String mOutputPath = MediaMuxerWrapper.getRecordingFilePath();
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
        file.setPath(FileUtils.getFilePath(mOutputPath));
        file.setName(FileUtils.getFileName(mOutputPath));
        file.setSize(FileUtils.getFileSize(mOutputPath));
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


}
