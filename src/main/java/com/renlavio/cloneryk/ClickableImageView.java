/*
 * An ImageView that shows itself darkened while it is pressed (the watermark image of the
 * watermark settings dialog, tapped to pick another image).
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClickableImageView extends ImageView {
    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(Color.argb(96, 0, 0, 0));
        } else {
            clearColorFilter();
        }
    }
}
