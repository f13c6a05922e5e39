/*
 * Drives the main camera screen's settings and a second, device-camera picture-in-picture preview.
 * Taps change fields on the shared GlobalValue application object, persist them with
 * Utils.SaveSettings, and refresh icons and labels. ReadyPip opens the device camera and attaches
 * a CameraPreview, StartPip and StopPip toggle its preview and tell the UVCCameraHandler, and
 * destoryPip tears both down. PIPOptionDialog gathers face, resolution, position, opacity and
 * chroma-key settings, first making sure the stored preview size is one the camera supports.
 * iCameraSwitch gates StartPip and StopPip, so it must be set before either is called.
 */
package com.renlavio.cloneryk;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;
import java.util.List;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener,View.OnTouchListener {
    /**
     * Handler for the USB camera pipeline; StartPip checks it for null, while StopPip calls it
     * inside a try block whose exceptions are ignored.
     */
    private UVCCameraHandler mCameraHandler;
    /**
     * Filled by getCameraInstance together with mCamera and handed to CameraPreview.
     */
    private Camera.CameraInfo mCameraInfo;
    /**
     * Null whenever no device camera is open; ReadyPip opens it lazily and destoryPip releases it
     * and resets it to null.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Holds the dialog most recently shown by PIPOptionDialog or by its opacity picker; the nested
     * picker overwrites the outer dialog here.
     */
    Dialog CurOpeningDialog = null;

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
                onDestroy();
                finish();
                mRecording=false;
                Intent intent = new Intent(MainActivity.this,MainActivity.class);
                startActivity(intent);

            }
        });



    }
    /**
     * Entry order must match the stored iVideoRes value, which is used directly as an index here.
     */
    final String[] resitems=new String[]{"1080P","720P","480P"};
    private boolean mRecording = false;
    /**
     * Starts at -1; the value 1 makes onCameraPipClicked refuse to turn picture-in-picture on.
     */
    private int currentlivemode=-1;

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
     * Requires an open mCamera. Filters the supported sizes in place, keeping only those within
     * 1280x720 inclusive: 1920x1080 is removed and 1280x720 stays.
     */
    private List<Camera.Size> getPreviewListFromCamera()
    {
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
        final View chromakey=(View) d.findViewById(R.id.chromakey);
        ImageButton chromakeywarn=(ImageButton) d.findViewById(R.id.chromakeywarn);

        cameraface.setText(camerafacelist[((GlobalValue)getApplication()).iCameraFace]+" ▼");
        cameraopacity.setText(((GlobalValue)getApplication()).iCameraAlpha +"% ▼");
        enablechromakey.setChecked(((GlobalValue)getApplication()).iCameraEnableChromaKey ==1);

        chromakey.setBackgroundColor(((GlobalValue)getApplication()).iCameraChromaKey);
        // Each toggle writes 1 or 0 and saves immediately rather than waiting for the start
        // button.
        enablechromakey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                       @Override
                                                       public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                           if(b)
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
                ColorPickerDialog mdlg=new ColorPickerDialog(MainActivity.this, colors);
                mdlg.setOnColorChangedListener(new OnColorChangedListener() {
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
        // against that camera.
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
                TextView t = (TextView) d.findViewById(R.id.title);
                t.setText(getString(R.string.transparency));
                TextView tt = (TextView) d.findViewById(R.id.unit);
                tt.setText("%");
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
        startActivityForResult(intent, 1);

    }
}
