/*
 * A board the size of the picture on the screen for drawing with a finger. After each stroke, and
 * when cleared, it hands its drawing (transparent where nothing is drawn) to its ResultCallBack.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

/**
 * Strokes are drawn into an off-screen bitmap of the size given to the constructor. The stroke
 * still under the finger stays in mPath, and it is painted into that bitmap only when the finger
 * lifts.
 */
public class NormalDrawBoardView extends View {
    public interface ResultCallBack {
        void callback(Bitmap cachebitmap);
    }

    private final int mWidth, mHeight;
    /**
     * Holds every finished stroke. As an ARGB_8888 bitmap it starts fully transparent, so only
     * drawn pixels are opaque.
     */
    private final Bitmap mCacheBitmap;
    private final Canvas mCacheCanvas;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * The previous touch point, used as the control point of the next curve segment.
     */
    private float mLastX, mLastY;
    private ResultCallBack mCallBack;

    public NormalDrawBoardView(Context context, int w, int h) {
        super(context);
        mWidth = w;
        mHeight = h;
        mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCacheCanvas = new Canvas(mCacheBitmap);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The callback gets mCacheBitmap itself, so later strokes and clears change the bitmap the
     * receiver holds.
     */
    public void setOnDrawHandle(ResultCallBack callBack) {
        mCallBack = callBack;
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    public void setPaintWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    public void clearCanvas() {
        // CLEAR mode wipes every pixel to transparent; drawing TRANSPARENT with the default blend
        // would leave the strokes in place.
        mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
        if (mCallBack != null) mCallBack.callback(mCacheBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs, so the view is always exactly w by h.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mCacheBitmap, 0, 0, null);
        // Drawn over the finished strokes, so the current stroke shows before it is committed.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the line: the previous point is the control point and the midpoint is
                // the end. Last (10,10), now (20,30) curves to (15,20).
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                // The last curve stopped at a midpoint, so this line carries the stroke to the
                // lift point.
                mPath.lineTo(x, y);
                mCacheCanvas.drawPath(mPath, mPaint);
                // Reset after committing so onDraw does not draw the stroke a second time from
                // mPath.
                mPath.reset();
                if (mCallBack != null) mCallBack.callback(mCacheBitmap);
                break;
        }
        // Updated on every event, DOWN included, so the first MOVE bends through the down point.
        mLastX = x;
        mLastY = y;
        invalidate();
        // Returning true keeps MOVE and UP events coming after DOWN.
        return true;
    }
}
