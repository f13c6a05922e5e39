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
package com.renlavio.cloneryk;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.renlavio.widget.UVCCameraTextureView;
import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;

/**
 * The interfaces make this activity the camera-selection dialog parent, a connection listener, a
 * Google API connection-failure listener and a touch listener, besides the UI handlers below.
 */
public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent,RESConnectionListener,GoogleApiClient.OnConnectionFailedListener,View.OnTouchListener {

	/**
	 * Takes the chosen effect index through setVideoEffect and the pen overlay through
	 * setPenBitMap; every effect and pen change in this class ends in a call on it.
	 */
	private UVCCameraHandler mCameraHandler;

	/**
	 * Fixed target size for the pen overlay: every drawn bitmap is scaled to PREVIEW_WIDTH x
	 * PREVIEW_HEIGHT before the handler sees it, whatever size the on-screen preview has.
	 */
	private static int PREVIEW_WIDTH = 1920;
	private static int PREVIEW_HEIGHT = 1080;

    /**
     * Each dialog opener overwrites this after show(), so it holds only the most recent dialog;
     * nothing here clears it when that dialog is dismissed.
     */
    Dialog CurOpeningDialog=null;//当前弹出的悬浮工具条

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


    /**
     * Null until the first showPenLayout(1); a new view replaces it each time the pen layout
     * opens, and hiding detaches it from the drawboard but keeps the reference.
     */
    NormalDrawBoardView myDrawView;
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

}
