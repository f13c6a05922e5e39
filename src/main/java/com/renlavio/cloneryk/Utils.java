/*
 * Static helpers shared by the app's screens: they recognise attached capture hardware by USB
 * identifiers, format times and file names, persist a GlobalValue's settings and recorded-file
 * list, show edit and rating dialogs, report analytics events and read display geometry. Settings
 * and file-list helpers all open the private preferences file named by
 * R.string.preference_file_key, so LoadSettings/SaveSettings and LoadFileList/SaveFileList must
 * keep identical key strings and value types for data to round-trip. The file-list helpers mutate
 * GlobalValue.FilesList in place, and cached entry sizes only match the disk after LoadFileList,
 * AddFileList or AdjustFileListSize re-read them.
 */
package com.renlavio.cloneryk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class Utils {
    /**
     * Scans every device currently attached to the USB host and returns true as soon as one
     * matches any of three vendor/product ID pairs; with nothing attached, or no match, it returns
     * false. Only the two IDs are compared, never names or serials.
     */
    public static boolean QueryDeviceFromUsb(Context ctx){
        boolean found = false;
        UsbManager usbManager = (UsbManager) (ctx.getSystemService(Context.USB_SERVICE));
        HashMap<String, UsbDevice> connectedDevices = usbManager.getDeviceList();
        for (UsbDevice device : connectedDevices.values()) {
            if ((device.getVendorId() == 0xEB1A && device.getProductId() == 0x8387)
                    || (device.getVendorId() == 0xEB1A && device.getProductId() == 0x07D4)
            ||(device.getVendorId()==0x1B80&&device.getProductId()==0xe60d)){
                found = true;
                // Breaking at the first match is enough because later devices cannot change a true
                // result.
                break;
            }
        }
        return found;
    }

    /**
     * Formats a signed count of seconds as hours, minutes and seconds, each padded to at least two
     * digits, with hours never wrapped at 24. For example 3725 gives 01:02:05, 360000 gives
     * 100:00:00, and -65 gives -00:01:05 because the negative branch formats the absolute value
     * behind a leading minus sign.
     */
    public static String SecondToTimeString(int Second){
        String display = "";
        if(Second >= 0)
            display = String.format("%02d:%02d:%02d", Second/3600, Second%3600/60, Second%60);
        else if(Second < 0)
            display = String.format("-%02d:%02d:%02d", Math.abs(Second)/3600, Math.abs(Second)%3600/60, Math.abs(Second)%60);
        return display;
    }

    /**
     * Builds a recording file name from the current local time: the fixed prefix HCWH, then
     * two-digit month, two-digit day, four-digit year and 24-hour hour, minute and second (14
     * digits in all), then .mp4. Two calls within the same second return the same name.
     */
    public static String GetFileNameString(){
        SimpleDateFormat formatter = new SimpleDateFormat("MMddyyyyHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        return "HCWH" + formatter.format(curDate) + ".mp4";
    }

    /**
     * Copies every persisted setting into the given GlobalValue, falling back to the literal
     * default beside each key when it was never saved. Keys come from string resources, so
     * changing a resource value orphans the stored setting and its default comes back. Each key
     * must hold the type read here; an int key holding a string makes SharedPreferences throw
     * ClassCastException.
     */
    public static void LoadSettings(GlobalValue Global, Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Global.iEnableBCS = sharedPref.getInt(context.getString(R.string.enablebcs), 0);
        Global.iBrightness = sharedPref.getInt(context.getString(R.string.brightness), 50);
        Global.iContrast = sharedPref.getInt(context.getString(R.string.contrast), 50);
        Global.iSaturation = sharedPref.getInt(context.getString(R.string.saturation), 50);

        Global.iAudioChannel = sharedPref.getInt(context.getString(R.string.audiochannel), 1);
        Global.iAudioWhileRec = sharedPref.getInt(context.getString(R.string.audiowhilerec), 0);
        Global.iAudioSource = sharedPref.getInt(context.getString(R.string.audiosource), 0);

        Global.iVideoRes = sharedPref.getInt(context.getString(R.string.videores), 1);
        Global.iVideoBitrate = sharedPref.getInt(context.getString(R.string.videobitrate), 4000);
        Global.iVideoDuration = sharedPref.getInt(context.getString(R.string.videoduration), 0);

        Global.iShortVideoRes = sharedPref.getInt(context.getString(R.string.shortvideores), 0);
        Global.iShortVideoBitrate = sharedPref.getInt(context.getString(R.string.shortvideobitrate), 500);
        Global.iShortVideoDuration = sharedPref.getInt(context.getString(R.string.shortvideoduration), 10);

        Global.iSnapShotFormat = sharedPref.getInt(context.getString(R.string.snapformat), 0);

        Global.iGifRes = sharedPref.getInt(context.getString(R.string.gifres), 0);
        Global.iGifDuration = sharedPref.getInt(context.getString(R.string.gifduration), 10);

        Global.iLiveRes = sharedPref.getInt(context.getString(R.string.liveres), 1);
        Global.iLiveBitrate = sharedPref.getInt(context.getString(R.string.livebitrate), 500);
        Global.iLivePrivacy = sharedPref.getInt(context.getString(R.string.liveprivacy), 0);
        Global.iLiveSaveOption = sharedPref.getInt(context.getString(R.string.livesave), 0);

        Global.cLiveTitle = sharedPref.getString(context.getString(R.string.livetitle), "Welcome my channel");
        Global.cLiveDescription = sharedPref.getString(context.getString(R.string.livedescription), "The broacast is encoded by ExampleStudio.");

        Global.iWaterMarkAlpha = sharedPref.getInt(context.getString(R.string.watermarkaplpha), 100);
        Global.iWaterMarkPosition = sharedPref.getInt(context.getString(R.string.watermarkposition), 1);
        Global.iWaterMarkColor = sharedPref.getInt(context.getString(R.string.watermarkcolor), Color.YELLOW);
        Global.iWaterMarkIndex = sharedPref.getInt(context.getString(R.string.watermarkindex), 4);
        Global.iWaterMarkText = sharedPref.getString(context.getString(R.string.watermarktext), "Water mark.");
        Global.iWaterMarkImage = sharedPref.getString(context.getString(R.string.watermarkimage), "");

        Global.iEffectIndex = sharedPref.getInt(context.getString(R.string.effectindex), 9);

        Global.iPenColor = sharedPref.getInt(context.getString(R.string.pencolor), Color.rgb(42, 0, 255));
        Global.iPenSize = sharedPref.getInt(context.getString(R.string.pensize), 2);

        Global.iShowRattingFlag = sharedPref.getInt(context.getString(R.string.rattingflag), 0);
        Global.iUsedCount = sharedPref.getInt(context.getString(R.string.usedcount), 0);

        Global.iPopupTips = sharedPref.getInt(context.getString(R.string.pupuptips),0);

        Global.TwitchServer = sharedPref.getString(context.getString(R.string.twitchserver), "");
        Global.CustomRtmpUrl = sharedPref.getString(context.getString(R.string.customrtmpurl), "rtmp://");
        Global.CustomStreamKey = sharedPref.getString(context.getString(R.string.customrtmpkey), "");

        Global.iCameraFace = sharedPref.getInt(context.getString(R.string.cameraface), 1);
        Global.iCameraPosition = sharedPref.getInt(context.getString(R.string.cameraposition), 3);
        Global.iCameraWidth = sharedPref.getInt(context.getString(R.string.camerawidth), 640);
        Global.iCameraHeight = sharedPref.getInt(context.getString(R.string.cameraheight), 480);
        Global.iCameraAlpha = sharedPref.getInt(context.getString(R.string.cameraopacity), 100);
        Global.iCameraEnableChromaKey = sharedPref.getInt(context.getString(R.string.cameraenablechromakey), 0);
        Global.iCameraChromaKey = sharedPref.getInt(context.getString(R.string.camerachromakey), 0xFF00FF00);

        Global.iRegistation = sharedPref.getInt(context.getString(R.string.registration), 0);
        Global.Name = sharedPref.getString(context.getString(R.string.registername), "");
        Global.Email = sharedPref.getString(context.getString(R.string.registeremail), "");
        Global.SN = sharedPref.getString(context.getString(R.string.registersn), "");
    }

    /**
     * Writes every GlobalValue setting back under the same keys and types LoadSettings reads, then
     * commits synchronously, blocking the calling thread until the write finishes; the boolean
     * result of commit is ignored. A field read in LoadSettings but not written here would always
     * load its default.
     */
    public static void SaveSettings(GlobalValue Global, Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(context.getString(R.string.enablebcs), Global.iEnableBCS);
        editor.putInt(context.getString(R.string.brightness), Global.iBrightness);
        editor.putInt(context.getString(R.string.contrast), Global.iContrast);
        editor.putInt(context.getString(R.string.saturation), Global.iSaturation);

        editor.putInt(context.getString(R.string.audiochannel), Global.iAudioChannel);
        editor.putInt(context.getString(R.string.audiowhilerec), Global.iAudioWhileRec);
        editor.putInt(context.getString(R.string.audiosource), Global.iAudioSource);

        editor.putInt(context.getString(R.string.videores), Global.iVideoRes);
        editor.putInt(context.getString(R.string.videobitrate), Global.iVideoBitrate);
        editor.putInt(context.getString(R.string.videoduration), Global.iVideoDuration);

        editor.putInt(context.getString(R.string.shortvideores), Global.iShortVideoRes);
        editor.putInt(context.getString(R.string.shortvideobitrate), Global.iShortVideoBitrate);
        editor.putInt(context.getString(R.string.shortvideoduration), Global.iShortVideoDuration);

        editor.putInt(context.getString(R.string.snapformat), Global.iSnapShotFormat);

        editor.putInt(context.getString(R.string.gifres), Global.iGifRes);
        editor.putInt(context.getString(R.string.gifduration), Global.iGifDuration);

        editor.putInt(context.getString(R.string.liveres), Global.iLiveRes);
        editor.putInt(context.getString(R.string.livebitrate), Global.iLiveBitrate);
        editor.putString(context.getString(R.string.livetitle), Global.cLiveTitle);
        editor.putString(context.getString(R.string.livedescription), Global.cLiveDescription);
        editor.putInt(context.getString(R.string.liveprivacy), Global.iLivePrivacy);
        editor.putInt(context.getString(R.string.livesave), Global.iLiveSaveOption);

        editor.putInt(context.getString(R.string.watermarkaplpha), Global.iWaterMarkAlpha);
        editor.putInt(context.getString(R.string.watermarkposition), Global.iWaterMarkPosition);
        editor.putInt(context.getString(R.string.watermarkcolor), Global.iWaterMarkColor);
        editor.putInt(context.getString(R.string.watermarkindex), Global.iWaterMarkIndex);
        editor.putString(context.getString(R.string.watermarktext), Global.iWaterMarkText);
        editor.putString(context.getString(R.string.watermarkimage), Global.iWaterMarkImage);

        editor.putInt(context.getString(R.string.effectindex), Global.iEffectIndex);

        editor.putInt(context.getString(R.string.pencolor), Global.iPenColor);
        editor.putInt(context.getString(R.string.pensize), Global.iPenSize);

        editor.putInt(context.getString(R.string.rattingflag), Global.iShowRattingFlag);
        editor.putInt(context.getString(R.string.usedcount), Global.iUsedCount);
        editor.putInt(context.getString(R.string.pupuptips),Global.iPopupTips);

        editor.putString(context.getString(R.string.twitchserver), Global.TwitchServer);
        editor.putString(context.getString(R.string.customrtmpurl), Global.CustomRtmpUrl);
        editor.putString(context.getString(R.string.customrtmpkey), Global.CustomStreamKey);

        editor.putInt(context.getString(R.string.cameraface), Global.iCameraFace);
        editor.putInt(context.getString(R.string.cameraposition), Global.iCameraPosition);
        editor.putInt(context.getString(R.string.camerawidth), Global.iCameraWidth);
        editor.putInt(context.getString(R.string.cameraheight), Global.iCameraHeight);
        editor.putInt(context.getString(R.string.cameraopacity), Global.iCameraAlpha);
        editor.putInt(context.getString(R.string.cameraenablechromakey), Global.iCameraEnableChromaKey);
        editor.putInt(context.getString(R.string.camerachromakey), Global.iCameraChromaKey);

        editor.putInt(context.getString(R.string.registration), Global.iRegistation);
        editor.putString(context.getString(R.string.registername), Global.Name);
        editor.putString(context.getString(R.string.registeremail), Global.Email);
        editor.putString(context.getString(R.string.registersn), Global.SN);

        editor.commit();
    }

    /**
     * Replaces GlobalValue.FilesList with the list stored as JSON under the filelist key, then
     * refreshes each entry's size from disk. With no stored JSON (null or empty) the result is the
     * cleared, empty list; otherwise Gson builds a new ArrayList, and a stored JSON null is
     * replaced by an empty list. Any exception, such as malformed JSON, is printed and swallowed,
     * leaving FilesList cleared or only partly refreshed.
     */
    public static void LoadFileList(GlobalValue context, Activity activity)
    {
        try{
            SharedPreferences sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String FileListJSON = sharedPref.getString(activity.getString(R.string.filelist), null);
            // The existing list object is emptied before the field is reassigned, so code still
            // holding the old reference sees an empty list rather than the newly parsed one.
            context.FilesList.clear();
            if(FileListJSON != null && FileListJSON.length() != 0) {
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson creates Files objects instead of generic maps.
                context.FilesList = gson.fromJson(FileListJSON, new TypeToken<ArrayList<Files>>(){}.getType());
                if(context.FilesList == null)
                    context.FilesList = new ArrayList<Files>();
            }
            AdjustFileListSize(context);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Serialises the whole FilesList with Gson and stores it under the filelist key with a
     * synchronous commit, overwriting the previous JSON; LoadFileList is the reader of that key.
     */
    public static void SaveFileList(GlobalValue context, Context activity)
    {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String FileListJSON = gson.toJson(context.FilesList);
        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(activity.getString(R.string.filelist), FileListJSON);
        editor.commit();
    }

    /**
     * Merges one recorded file into FilesList, matched by name only. If an entry with that name
     * exists, its size is re-read from disk and its length copied from the argument, nothing else
     * changes, the list is not persisted, and false is returned. Otherwise a copy of type, name,
     * path, length and uuid is inserted at index 0, keeping newest first, the list is saved, and
     * true is returned. Entries with a null name never match, so a null incoming name always adds.
     */
    public static boolean AddFileList(GlobalValue context, Context activity, Files file){
        int i;
        // When no name matches, the loop leaves i equal to the list size, which the next branch
        // treats as not found.
        for(i = 0;i < context.FilesList.size();i++){
            Files cells = context.FilesList.get(i);
            if(cells.getName() != null && cells.getName().equals(file.getName()))
                break;
        }
        boolean NeedAdd2Device = true;
        if(i < context.FilesList.size()){
            Files cells = context.FilesList.get(i);
            // The disk lookup joins path and name with no separator, so stored paths must already
            // end with one for the size to come from the right file.
            cells.setSize(FileUtils.getFileSize(cells.getPath()+cells.getName()));
            cells.setLength(file.getLength());
            NeedAdd2Device = false;
        }else {
            Files cells = new Files();
            cells.setType(file.getType());
            cells.setName(file.getName());
            cells.setPath(file.getPath());
            cells.setLength(file.getLength());
            cells.setSize(FileUtils.getFileSize(cells.getPath()+cells.getName()));
            cells.setUuid(file.getUuid());
            context.FilesList.add(0, cells);
            SaveFileList(context, activity);
        }
        return NeedAdd2Device;
    }

    /**
     * Re-reads the size of every entry using the same path plus name join as AddFileList; what a
     * missing file yields is decided by FileUtils.getFileSize.
     */
    public static void AdjustFileListSize(GlobalValue context){
        for(int i = 0;i < context.FilesList.size();i++){
            Files cells = context.FilesList.get(i);
            cells.setSize(FileUtils.getFileSize(cells.getPath()+cells.getName()));
        }
    }

    /**
     * Sums the cached sizes of all entries without touching disk, so the total is only as current
     * as the last refresh; an empty list gives 0, and entries of 1000 and 2500 give 3500. The long
     * accumulator avoids int overflow on large totals.
     */
    public static long CalFileListSize(GlobalValue context){
        long totalsize = 0;
        for(int i = 0;i < context.FilesList.size();i++){
            Files cells = context.FilesList.get(i);
            totalsize += cells.getSize();
        }
        return totalsize;
    }



    /**
     * Outcome of StartEditer: confirmed is true with the entered text when OK is accepted, and
     * false with an empty string on Cancel.
     */
    public interface ResultCallBack2{
        void callback(boolean confirmed, String content);
    }
    /**
     * Shows a dialog with a custom title and one single-line EditText prefilled with content, and
     * reports the outcome through mRCallBack, which may be null. IME_FLAG_NO_EXTRACT_UI stops the
     * keyboard from switching to a full-screen edit view in landscape, and SOFT_INPUT_STATE_HIDDEN
     * keeps the keyboard closed until the field is tapped. The callback runs on the UI thread from
     * the button listeners.
     */
    public static void StartEditer(String titleText, String content,final Context context, final ResultCallBack2 mRCallBack){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final TextView titleView = new TextView(context);
        titleView.setText(titleText);
        titleView.setTextSize(22);
        titleView.setPadding(30,20,10,20);
        builder.setCustomTitle(titleView);

        final EditText input = new EditText(context);
        input.setText(content);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setSingleLine();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 20, 20, 20);
        layout.addView(input, params);
        builder.setView(layout);
        builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty text only shows a toast and skips the callback; the callback sees
                // confirmed true only with non-empty text.
                if(TextUtils.isEmpty(input.getText().toString())){
                    Toast.makeText(context, R.string.should_not_empty, Toast.LENGTH_SHORT).show();
                }else {
                    dialog.dismiss();
                    if(mRCallBack != null)
                        mRCallBack.callback(true, input.getText().toString());
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(mRCallBack != null)
                    mRCallBack.callback(false, "");
            }
        });
        final AlertDialog dialog = builder.create();
        // The window is adjusted between create and show, which is why the two calls are separate
        // here.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }

    /**
     * Checks only the shape of a serial number: exactly 34 characters, prefix DA02 or DA03, and
     * dashes at indexes 6, 13, 20 and 27. That layout is five six-character groups joined by four
     * dashes (5 x 6 + 4 = 34), with the prefix inside the first group; no other character is
     * checked, and null returns false.
     */
    public static boolean CheckSN(String SN){
        boolean valid = false;
        if(SN != null && SN.length() == 34){
            String SNN = SN.substring(0, 4);
            if((SNN.equals("DA02") || SNN.equals("DA03"))
                    && SN.charAt(6) == '-' && SN.charAt(13) == '-'
                    && SN.charAt(20) == '-' && SN.charAt(27) == '-'){
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Logs an analytics event named Eventtype carrying cmd and text as the Command and full_text
     * parameters; app.mFirebaseAnalytics must already be set or this throws NullPointerException.
     */
    public static void ReportEventToFireBase(GlobalValue app, String cmd, String text, String Eventtype){
        Bundle params = new Bundle();
        params.putString("Command", cmd);
        params.putString("full_text", text);
        app.mFirebaseAnalytics.logEvent(Eventtype, params);
    }

    /**
     * Logs a campaign_details event with fixed source and medium values plus the caller's campaign
     * and content, all as string parameters.
     */
    static public void ReportCampaignToFireBase(GlobalValue app, String campaign, String content){

        Bundle params = new Bundle();
        params.putString("source", "CA_app");
        params.putString("medium", "CA_app_popup");
        params.putString("campaign", campaign);
        params.putString("content", content);

        app.mFirebaseAnalytics.logEvent("campaign_details", params);
    }

    /**
     * Sets a user property named cmd to text on the same analytics instance.
     */
    static public void ReportUserPropertyToFireBase(GlobalValue app, String cmd, String text){
        app.mFirebaseAnalytics.setUserProperty(cmd, text);
    }

    /**
     * Derives an identifier string from the telephony device ID, the SIM serial and
     * Settings.Secure.ANDROID_ID. Each value is concatenated onto an empty string, so a null
     * becomes the text null and still hashes the same way every time. The UUID uses ANDROID_ID's
     * hash, widened to long, as its most significant bits, and the device ID hash shifted left 32
     * bits ORed with the SIM serial hash as its least significant bits, so equal inputs always
     * give the same string.
     */
    public static String getUUID(Context context){

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }
    /**
     * Builds and shows a RatingDialog with a threshold of 4; the library decides from the chosen
     * rating whether onThresholdCleared or onThresholdFailed runs. Texts come from string
     * resources and the colour arguments are resource IDs.
     */
    public static void ShowRatingDlg(final Context context){
        RatingDialog ratingDialog = new RatingDialog.Builder(context)
                .threshold(4)
                .title(context.getString(R.string.how_your_experince))
                .titleTextColor(R.color.appgraytextcolor)
                .positiveButtonText(context.getString(R.string.not_now))
                .positiveButtonTextColor(R.color.RED)
                .negativeButtonText(context.getString(R.string.never))
                .negativeButtonTextColor(R.color.RED)
                .formTitle(context.getString(R.string.submit_feedback))
                .formHint(context.getString(R.string.tell_improve))
                .formSubmitText(context.getString(R.string.submit))
                .formCancelText(context.getString(R.string.cancel))
                .ratingBarColor(R.color.RED)
                .playstoreUrl("https://microsoft.com")
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        // A cleared rating closes the dialog and opens a web page with
                        // ACTION_VIEW; if no app handles the intent the ActivityNotFoundException
                        // is ignored and nothing else happens.
                        ratingDialog.dismiss();
                        Uri marketUri = Uri.parse("https://microsoft.com");
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                })
                .onThresholdFailed(new RatingDialog.Builder.RatingThresholdFailedListener() {
                    @Override
                    public void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        ratingDialog.dismiss();
                        // The feedback query carries the OS release, Build.MODEL under the Mode
                        // parameter, and the getUUID identifier, appended as plain text.
                        Uri uri = Uri.parse("https://www.feedback-host.example/app/feedback?AppName=CV&AppVersion=100"+ "&OS="+Build.VERSION.RELEASE+"&Mode="+Build.MODEL+"&UID="+getUUID(context));
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

                    }
                })
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {

                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                    }
                }).build();
        ratingDialog.show();
    }
    /**
     * True only for one specific vendor/product pair that also reports one exact product name; a
     * null product name returns false instead of throwing.
     */
    public static boolean IsOurFlintDevice(UsbDevice device){
        return ((device.getProductId() == 0x2C99
                &&device.getVendorId() == 0x1BCF))&&(device.getProductName()!=null &&device.getProductName().equals("CA FLINT"));
    }
    /**
     * UVC detection is exactly the IsYKDevice check, so changing that method changes both.
     */
    public static boolean IsUVCDevice(UsbDevice device){
        return IsYKDevice(device);
    }
    /**
     * Because && binds tighter than ||, this is true either when the vendor/product pair matches
     * together with one exact product name, or when any product name contains the fixed substring,
     * whatever the IDs. A device accepted by IsOurFlintDevice therefore also passes here, since
     * its exact name contains that substring.
     */
    public static boolean IsYKDevice(UsbDevice device){
        return (device.getProductId() == 0x7102&&device.getVendorId() == 0x1E4E)
                &&(device.getProductName()!=null &&device.getProductName().equals("Live Streaming USB Device"))
                ||(device.getProductName()!=null&&device.getProductName().contains("FLINT"))
                ;
    }
    /**
     * Joins manufacturer and product names with an underscore; a null name appears as the text
     * null in the result.
     */
    public static String GetDeviceName(UsbDevice device){
        return device.getManufacturerName()+"_"+device.getProductName();
    }
    /**
     * Builds a one-line description with vendor and product IDs in decimal, the device version on
     * API 23 and later (empty before that, since getVersion only exists from M), and the serial
     * number, which prints as null when absent.
     */
    public static String GetDeviceParam(UsbDevice device){
        String DeviceParam ="vid: "+device.getVendorId()+", pid: "+device.getProductId();
        String version="";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            version=device.getVersion();
        }
        DeviceParam+=", version: "+version;
        DeviceParam+=", sn: "+device.getSerialNumber();
        return DeviceParam;
    }
    /**
     * Renders view into a srcwidth x srcheight bitmap, then scales it to width x height. Forcing
     * layout to the source size makes the view draw at that size even when it was never measured,
     * and it also moves the view to 0,0 within its parent until the next layout pass. Scaling uses
     * filter false, nearest-neighbour sampling, and the ARGB_8888 source takes 4 bytes per pixel,
     * about 8.3 MB for 1920 x 1080.
     */
    public static Bitmap getBitmapFromView(View view,int width,int height,int srcwidth,int srcheight) {
        Bitmap returnedBitmap = Bitmap.createBitmap(srcwidth, srcheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0,0,srcwidth,srcheight);
        view.draw(canvas);
        return Bitmap.createScaledBitmap(returnedBitmap,width,height,false);
    }

    /**
     * Form-encodes a string as UTF-8 for use in a query: spaces become + and reserved characters
     * become percent escapes, so a b&c yields a+b%26c. Null or empty input returns an empty string
     * after a debug log, and an encoding exception is logged and also yields an empty string, so
     * callers cannot tell failure from empty input.
     */
    public static String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            Log.d("TAG","toURLEncoded error:"+paramString);
            return "";
        }
        try {
            // Re-decodes the platform-default bytes as UTF-8; Android's default charset is UTF-8,
            // so the text comes back unchanged.
            String str = new String(paramString.getBytes(), "UTF-8");
            String str1 = URLEncoder.encode(str, "UTF-8");
            return str1;
        } catch (Exception localException) {
            Log.e("TAG","toURLEncoded error:"+paramString, localException);
        }

        return "";
    }
    public static void clearCookies(Context context) {
        // Make sure a CookieSyncManager instance exists before using CookieManager
        @SuppressWarnings("unused")
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie, session and persistent, from the app's WebView cookie store.
        cookieManager.removeAllCookie();
    }
    /**
     * Returns the framework's navigation_bar_height dimension in pixels, only when the device has
     * neither a permanent menu key nor a hardware back key; otherwise, or when the resource is
     * missing (identifier 0), it returns 0. It reports the resource size, not whether the bar is
     * currently shown.
     */
    public static int getNavigaterBarWidth(Context context){
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }
    /**
     * Returns the default display's current rotation as one of the Surface.ROTATION_* constants,
     * relative to the device's natural orientation.
     */
    public static int getDisplayDefaultRotation(Context ctx)
    {
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Maps that constant to degrees, so ROTATION_90 gives 90; any other value hits the default
     * branch and returns 0.
     */
    public static int getDeviceRotationDegree(Context ctx)
    {
        int degree = 0;
        int rotation = getDisplayDefaultRotation(ctx);
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:

                break;
        }
        return degree;
    }
    /**
     * Fills a Point with the default display's size in pixels as Display.getSize reports it, which
     * follows the current rotation and can leave out system decoration, so it may be smaller than
     * the physical panel.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        return size;
    }
    /**
     * Landscape means strictly wider than tall, so a square display counts as portrait, and the
     * answer flips when the device rotates because getSize follows rotation.
     */
    public static boolean isLandscape(Context ctx)
    {
        Point point = getScreenSize(ctx);
        return point.x > point.y;
    }
}
