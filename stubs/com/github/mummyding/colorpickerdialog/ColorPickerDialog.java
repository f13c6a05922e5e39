/*
 * Stand-in for the colorpickerdialog library (com.github.mummyding), which no registry serves: a
 * small dialog showing the given colours as swatches in rows of build(columns); the checked colour
 * has a frame, and a tap reports the swatch's colour to the listener and closes the dialog.
 */
package com.github.mummyding.colorpickerdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerDialog {
    private final Context context;
    private final int[] colors;
    private OnColorChangedListener listener;
    private int checkedColor;
    private String title;
    private Dialog dialog;

    public ColorPickerDialog(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    public ColorPickerDialog setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public ColorPickerDialog setCheckedColor(int color) {
        checkedColor = color;
        return this;
    }

    public ColorPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPickerDialog build(int columns) {
        dialog = new Dialog(context);
        dialog.setTitle(title);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                context.getResources().getDisplayMetrics());
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        for (final int color : colors) {
            View swatch = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            if (color == checkedColor)
                shape.setStroke(size / 8, color == Color.BLACK ? Color.GRAY : Color.BLACK);
            swatch.setBackground(shape);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onColorChanged(color);
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(swatch, params);
        }
        dialog.setContentView(grid);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
