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
package com.renlavio.cloneryk;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;

import java.io.File;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {

    /**
     * Camera handler that the image-adjustment dialog reads its starting values from and writes
     * slider changes to.
     */
    private UVCCameraHandler mCameraHandler;
    /**
     * RTMP server address and stream key for the next broadcast, both set just before StartLive is
     * called.
     */
    public String rtmpurl="",rtmpplaypath="";
    /**
     * Most recently shown dialog that was passed to AnimateDialog, overwritten by each dialog that
     * records itself here.
     */
    Dialog CurOpeningDialog=null;
    /**
     * Live destination picked in OpenSelectLiveDialog: 0, 1, 2 or 3 for the four buttons in order,
     * and -1 until the user picks one.
     */
    private int currentlivemode=-1;
    private ProgressDialog mProgressDialog;
    /**
     * Labels for the live resolution menu, where GlobalValue.iLiveRes is an index into this array
     * and must stay within 0..2.
     */
    final String[] resitems={"1080P","720P","480P"};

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
                    File file1 = new File(file.getPath() + file.getName());
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    Uri uri = Uri.fromFile(file1);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }else{
                    File file1 = new File(file.getPath() + file.getName());
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("oneshot", 0);
                    intent.putExtra("configchange", 0);
                    Uri uri = Uri.fromFile(file1);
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
                    File file1 = new File(file.getPath() + file.getName());
                    Uri uri = Uri.fromFile(file1);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_to)));
                }else{
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    File file1 = new File(file.getPath() + file.getName());
                    Uri uri = Uri.fromFile(file1);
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
    public void BeforeLiveDialog(final String rtmpurl1,final String rtmpplaypath1) {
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
                rtmpurl=rtmpurl1;
                rtmpplaypath=rtmpplaypath1;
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
     * Form for a user-supplied RTMP address, kept in a field so the start handler can close it.
     */
    Dialog liveCustomDialog;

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
        final int brightness=mCameraHandler.getValue(-2147483647);
        final int contrast=mCameraHandler.getValue(-2147483646);
        final int saturation=mCameraHandler.getValue(-2147483640);

        SeekBar brightnessbar=(SeekBar)d.findViewById(R.id.brightnessbar);
        SeekBar contrastbar=(SeekBar)d.findViewById(R.id.contrastbar);
        SeekBar saturationbar=(SeekBar)d.findViewById(R.id.saturationbar);

        final TextView brightnesstext=(TextView) d.findViewById(R.id.brightnessnum);
        final TextView contrasttext=(TextView) d.findViewById(R.id.contrastnum);
        final TextView saturationtext=(TextView) d.findViewById(R.id.saturationnum);

        // The sliders run from 0 to 99, and the current camera value sets the starting position
        // directly.
        brightnessbar.setMax(99);
        brightnessbar.setProgress(brightness);
        brightnesstext.setText((brightness)+"%");

        contrastbar.setMax(99);
        contrastbar.setProgress(contrast);
        contrasttext.setText((contrast)+"%");

        saturationbar.setMax(99);
        saturationbar.setProgress(saturation);
        saturationtext.setText((saturation)+"%");

        brightnessbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is shifted by one, so the 0..99 slider sends 1..100, and a progress of
                // 49 sends 50 and shows "50%".
                brightnesstext.setText((i+1)+"%");
                mCameraHandler.setValue(-2147483647, i + 1);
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
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Same mapping as brightness, with the contrast id sent to the camera on every
                // change, including changes made from code.
                contrasttext.setText((i+1)+"%");
                mCameraHandler.setValue(-2147483646, i + 1);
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
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Same mapping for saturation, and only onProgressChanged does any work.
                saturationtext.setText((i+1)+"%");
                mCameraHandler.setValue(-2147483640, i + 1);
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


}
