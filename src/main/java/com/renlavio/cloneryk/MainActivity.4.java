/*
 * Drives the main camera screen. Button handlers read settings from the application object, push
 * capture parameters into the camera handler, then start recording, streaming, still or GIF
 * capture. Timed captures (GIF and short clips) post a runnable to a fresh background
 * HandlerThread while the screen shows a progress bar and the time left. Streaming reports back
 * through the connection callbacks, which either reveal the live controls or stop the stream and
 * alert the user. Location lookups feed the watermark, and a Google sign-in path prepares OAuth
 * credentials before launching the sign-in screen.
 */
package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.serenegiant.usb.CameraDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener,GoogleApiClient.OnConnectionFailedListener,
	View.OnTouchListener {
    /**
     * Static and non-final, so every instance shares these values. The record and live paths call
     * GetAllParam and then pass them straight to SetCaptureParam.
     */
    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int CAPTURE_WIDTH = 1280;
    private static int CAPTURE_HEIGHT = 720;
    /**
     * 5 * 1024 * 1024 = 5,242,880.
     */
    private static int VBITRATE = 5 * 1024 * 1024;
    private static int PREVIEW_MODE = 1;
    
    /**
     * Used without a null check by most button handlers, so it must be set before those handlers
     * can be reached.
     */
    private UVCCameraHandler mCameraHandler;
    private boolean mIsPreviewing = false;
    private boolean mRecording = false;
    private boolean mLiving = false;
    
    /**
     * While true, taps on the preview no longer toggle the control overlay.
     */
    boolean bRecGifFlag = false;
    /**
     * Each GIF or short-clip start creates a new HandlerThread and overwrites these references;
     * the earlier thread is not touched here.
     */
    private HandlerThread thread3 = null;
	private Handler mHandler3 = null;
	Runnable GifRecRunable;
	private boolean mRunning3 = false;
	
	private GoogleApiClient mGoogleApiClient;
    GoogleAccountCredential credential;
	LocationManager locationManager;
	private float mLat = 0.0f;
	private float mLon = 0.0f;
	private String province = "";
	private String city = "";
	
	private boolean bShowButtons = false;
	
	/**
	 * Set by the short-clip start and checked by the high-quality record button, so the two
	 * recordings cannot be started together from these handlers.
	 */
	private boolean bShortRecStatus = false;
	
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
			mRunning3 = true;
			// Mode 1 with the short-video duration and no output path; the GIF handler uses mode 0
			// with the GIF path.
			GifRecRunable = new GifRecThread(1,((GlobalValue)getApplication()).iShortVideoDuration,null);
			thread3 = new HandlerThread("MyPlayerThread3");
			thread3.start();
			mHandler3 = new Handler(thread3.getLooper());
			mHandler3.post(GifRecRunable);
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
				
				mRunning3 = true;
	    		GifRecRunable = new GifRecThread(0,((GlobalValue)getApplication()).iGifDuration,SnapshotPath);
	    		thread3 = new HandlerThread("MyPlayerThread3");
	    		thread3.start();
	    		mHandler3 = new Handler(thread3.getLooper());
	    		mHandler3.post(GifRecRunable);
		    	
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
                if (address.getCountryName() != null)	province = address.getAdminArea();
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
		        		 int brightness = mCameraHandler.getValue(-2147483647);
		        		 // The same code is used for getValue and setValue. A value is written
		        		 // only when it differs from the stored setting, so matching values cost
		        		 // no write.
		        		 int contrast = mCameraHandler.getValue(-2147483646);
		        		 int saturation = mCameraHandler.getValue(-2147483640);
		        		 if(((GlobalValue)getApplication()).iBrightness != brightness)
		        			 mCameraHandler.setValue(-2147483647, ((GlobalValue)getApplication()).iBrightness);
		        		 if(((GlobalValue)getApplication()).iContrast != contrast)
		        			 mCameraHandler.setValue(-2147483646, ((GlobalValue)getApplication()).iContrast);
		        		 if(((GlobalValue)getApplication()).iSaturation != saturation)
		        			 mCameraHandler.setValue(-2147483640, ((GlobalValue)getApplication()).iSaturation);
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
    
    /**
     * StartLive passes these as they stand, so they must hold the stream address before a live
     * start.
     */
    public String rtmpurl = "";
    public String rtmpplaypath = "";
    Dialog CurOpeningDialog = null;
    /**
     * Passed unchanged to every SetCaptureParam call.
     */
    MediaAudioEncoder.ResultCallBack dbcallback = null;
    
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
	        startActivityForResult(signInIntent, 100);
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
    private void chooseAccount() {startActivityForResult(credential.newChooseAccountIntent(), 2);}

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
    			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, MainActivity.this, 0);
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
}
