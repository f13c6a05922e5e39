/*
 * The application object: holds every setting the screens read and write (loaded at start by
 * Utils.LoadSettings, written back by Utils.SaveSettings), the recorded-file list, the current
 * live address and device name, the registration data and the analytics instance. At start it
 * also starts CheckRegisterService, which sends a pending registration to the licence server.
 */
package com.renlavio.cloneryk;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class GlobalValue extends Application {

	public FirebaseAnalytics mFirebaseAnalytics;

	public ArrayList<Files> FilesList = new ArrayList<Files>();
	public String LiveAddress = "";
	public String VideoDeviceName = "";
	public int iCameraSwitch = 0;

	public String Name = "";
	public String Email = "";
	public String SN = "";
	public int iRegistation;

	public int iEnableBCS;
	public int iBrightness;
	public int iContrast;
	public int iSaturation;

	public int iAudioChannel;
	public int iAudioWhileRec;
	public int iAudioSource;

	public int iVideoRes;
	public int iVideoBitrate;
	public int iVideoDuration;

	public int iShortVideoRes;
	public int iShortVideoBitrate;
	public int iShortVideoDuration;

	public int iSnapShotFormat;

	public int iGifRes;
	public int iGifDuration;

	public int iLiveRes;
	public int iLiveBitrate;
	public int iLivePrivacy;
	public int iLiveSaveOption;
	public String cLiveTitle;
	public String cLiveDescription;

	public int iWaterMarkAlpha;
	public int iWaterMarkPosition;
	public int iWaterMarkColor;
	public int iWaterMarkIndex;
	public String iWaterMarkText;
	public String iWaterMarkImage;

	public int iEffectIndex;

	public int iPenColor;
	public int iPenSize;

	public int iShowRattingFlag;
	public int iUsedCount;
	public int iPopupTips;

	public String TwitchServer;
	public String CustomRtmpUrl;
	public String CustomStreamKey;

	public int iCameraFace;
	public int iCameraPosition;
	public int iCameraWidth;
	public int iCameraHeight;
	public int iCameraAlpha;
	public int iCameraEnableChromaKey;
	public int iCameraChromaKey;

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.LoadSettings(this, this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		startService(new Intent(this, CheckRegisterService.class));
	}
}
