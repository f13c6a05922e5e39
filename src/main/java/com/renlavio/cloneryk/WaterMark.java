/*
 * Screen that edits watermark opacity, corner position and color, stored as fields on the
 * GlobalValue application object. onCreate shows the stored values. Each click handler opens a
 * number picker, popup menu or color picker dialog. Its callback writes the field, refreshes the
 * label or swatch and persists through Utils.SaveSettings. Opacity is kept as a percentage,
 * position as an index into positionlist, and color as a packed int.
 */
package com.renlavio.cloneryk;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mummyding.colorpickerdialog.ColorPickerDialog;
import com.github.mummyding.colorpickerdialog.OnColorChangedListener;

public class WaterMark extends BaseActivity {
	// filled in onCreate, resources are not available while the activity is constructed
	String[] positionlist;
	/**
	 * Palette handed to the color picker. It holds seven greys from black to white, then a hue
	 * cycle through magenta, blue, cyan, green and yellow back toward red, with each channel
	 * stepping by 42 or 43.
	 */
	int[] colors = {
			Color.rgb(0,0,0),
			Color.rgb(42,42,42),
			Color.rgb(85,85,85),
			Color.rgb(128,128,128),
			Color.rgb(170,170,170),
			Color.rgb(213,213,213),
			Color.rgb(255,255,255),
			Color.rgb(255,0,0),
			Color.rgb(255,0,42),
			Color.rgb(255,0,85),
			Color.rgb(255,0,128),
			Color.rgb(255,0,170),
			Color.rgb(255,0,213),
			Color.rgb(255,0,255),
			Color.rgb(213,0,255),
			Color.rgb(170,0,255),
			Color.rgb(128,0,255),
			Color.rgb(85,0,255),
			Color.rgb(42,0,255),
			Color.rgb(0,0,255),
			Color.rgb(0,42,255),
			Color.rgb(0,85,255),
			Color.rgb(0,128,255),
			Color.rgb(0,170,255),
			Color.rgb(0,213,255),
			Color.rgb(0,255,255),
			Color.rgb(0,255,213),
			Color.rgb(0,255,170),
			Color.rgb(0,255,128),
			Color.rgb(0,255,85),
			Color.rgb(0,255,42),
			Color.rgb(0,255,0),
			Color.rgb(42,255,0),
			Color.rgb(85,255,0),
			Color.rgb(128,255,0),
			Color.rgb(170,255,0),
			Color.rgb(213,255,0),
			Color.rgb(255,255,0),
			Color.rgb(255,213,0),
			Color.rgb(255,170,0),
			Color.rgb(255,128,0),
			Color.rgb(255,85,0),
			Color.rgb(255,42,0)
		};
	/**
	 * Opacity options as percentages, where picker index i stands for (i+1)*10.
	 */
	final String[] opacitylist = new String[]{"10","20","30","40","50","60","70","80","90","100"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		positionlist = new String[] {getString(R.string.top_left),getString(R.string.top_right),getString(R.string.bottom_left),getString(R.string.bottom_right)};
		// The position label below indexes positionlist by the stored value, so that value must be
		// 0..3.
		setContentView(R.layout.activity_water_mark);
		((TextView)findViewById(R.id.opacity)).setText(((GlobalValue)getApplication()).iWaterMarkAlpha+"%");
		((TextView)findViewById(R.id.position)).setText(positionlist[((GlobalValue)getApplication()).iWaterMarkPosition]);
		// The color is shown as the background of the swatch view, not as text.
		findViewById(R.id.color).setBackgroundColor(((GlobalValue)getApplication()).iWaterMarkColor);
	}

	public void OnChangeOpacityClicked(View v)
	{
		final Dialog d = new Dialog(WaterMark.this);
		d.setContentView(R.layout.numberpickerdialog); 
		Button b1 = (Button) d.findViewById(R.id.button1);
		Button b2 = (Button) d.findViewById(R.id.button2);
		d.setTitle(R.string.transparency);
		((TextView)d.findViewById(R.id.title)).setText(R.string.transparency);
		((TextView)d.findViewById(R.id.unit)).setText("%");
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		// Picker values 0..9 index opacitylist. Wrapping is off, so the wheel stops at 10 and at
		// 100.
		np.setMaxValue(opacitylist.length-1); 
		np.setMinValue(0);
		np.setDisplayedValues(opacitylist);
		np.setWrapSelectorWheel(false);
		// Selects the entry equal to the stored alpha; for example, 30 selects index 2. A value
		// that is not a multiple of 10 between 10 and 100 matches nothing and leaves the picker at
		// its initial value.
		for(int i=0;i<opacitylist.length;i++)
		{
			if (Integer.parseInt(opacitylist[i]) == ((GlobalValue)getApplication()).iWaterMarkAlpha) 
			{
				np.setValue(i); 
			}
		}
		
	    // OK stores the number, so index 4 stores 50 and shows 50%, then saves and closes. The
	    // other button closes without changes.
	    b1.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	((GlobalValue)getApplication()).iWaterMarkAlpha=Integer.parseInt(opacitylist[np.getValue()]);
				((TextView)findViewById(R.id.opacity)).setText(((GlobalValue)getApplication()).iWaterMarkAlpha+"%");
				Utils.SaveSettings(((GlobalValue)getApplication()),WaterMark.this);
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
	}
	/**
	 * The menu's flag is stored as the position index and also indexes positionlist, so it must be
	 * 0..3.
	 */
	public void OnChangePositionClicked(View v)
	{
		showPopupMenu(positionlist, new ResultCallBack3() {
			
			@Override
			public void callback(int flag) {
				((GlobalValue)getApplication()).iWaterMarkPosition=flag;
				((TextView)findViewById(R.id.position)).setText(positionlist[((GlobalValue)getApplication()).iWaterMarkPosition]);
				Utils.SaveSettings(((GlobalValue)getApplication()),WaterMark.this);
			}
		});
	}
	public void OnChangeColorClicked(View v)
	{
		// The dialog starts with the stored color checked. Each pick stores the new color,
		// repaints the swatch and saves at once.
		new ColorPickerDialog(WaterMark.this, colors)
        .setOnColorChangedListener(new OnColorChangedListener() {

            @Override
            public void onColorChanged(int newColor) {
				((GlobalValue)getApplication()).iWaterMarkColor=newColor;
				findViewById(R.id.color).setBackgroundColor(((GlobalValue)getApplication()).iWaterMarkColor);
				Utils.SaveSettings(((GlobalValue)getApplication()),WaterMark.this);
            }
        }).setCheckedColor(((GlobalValue)getApplication()).iWaterMarkColor)// sets the default checked color
                .setTitle("Color")// sets title of color picker dialog.
                .build(9).show();
	}
}
