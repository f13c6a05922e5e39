/*
 * The main screen's camera_view: a TextureView that measures itself to the picture's aspect ratio
 * inside the space it is given and shows what the camera handler draws into its SurfaceTexture.
 */
package com.renlavio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private double mRequestedAspect = -1.0;

    public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAspectRatio(final double aspectRatio) {
        if (mRequestedAspect != aspectRatio) {
            mRequestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                // the largest size of the requested aspect that fits the given space
                if (width > height * mRequestedAspect) {
                    width = (int) (height * mRequestedAspect + 0.5);
                } else {
                    height = (int) (width / mRequestedAspect + 0.5);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gives the view its SurfaceTexture at once when it has none yet, so the camera can start
     * drawing before the view is first drawn.
     */
    @Override
    public void onResume() {
        if (getSurfaceTexture() == null) {
            setSurfaceTexture(new SurfaceTexture(false));
        }
    }

    @Override
    public void onPause() {
    }

    /**
     * The picture's area on the screen.
     */
    public Rect GetPreviewViewSize() {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }
}
