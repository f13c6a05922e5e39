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
package com.renlavio.cloneryk;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;

import java.io.File;

/**
 * Besides the dialogs shown here, the class also serves as the camera-selection dialog parent, the
 * RES connection listener, the Google API connection-failure listener and a touch listener.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
    /**
     * Receives every watermark update; it must be non-null before any dialog handler fires,
     * because none of them checks it.
     */
    private UVCCameraHandler mCameraHandler;
    /**
     * Sent as the first two arguments of every setWaterMark call and start empty; here they are
     * only read, never assigned.
     */
    private String province = "";
    private String city = "";
    /**
     * Tracks whichever dialog was shown most recently, so a nested dialog replaces the reference
     * to its parent.
     */
    Dialog CurOpeningDialog = null;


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
     * Keeps the settings dialog after a nested transparency dialog overwrites CurOpeningDialog.
     */
    Dialog waterMarkDialog = null;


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
                NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);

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

                // Copied to a final local so the anonymous listener below can read the picker.
                final NumberPicker finalNp = np;
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GlobalValue) getApplication()).iWaterMarkAlpha = Integer.parseInt(opacitylist[finalNp.getValue()]);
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
                startActivityForResult(intentFromGallery, 102);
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

}
