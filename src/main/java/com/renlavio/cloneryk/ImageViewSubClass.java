/*
 * The pen bar's colour swatch: an ImageView whose background shows the pen colour.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewSubClass extends ImageView {
    public ImageViewSubClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
