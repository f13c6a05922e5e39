/*
 * Stand-in for com.serenegiant.usb.UVCCamera of the UVCCamera library (libuvccamera), which no
 * registry serves: the USB video camera itself. It opens on a connected device, reports the frame
 * sizes it supports (an MJPEG and a YUV list), and while previewing yields frames of the chosen
 * size: a plain test picture (colour bars over a grey ramp, with a box moving along the ramp) that
 * follows its brightness, contrast and saturation controls. Its och count (transfer errors of a
 * faulty connection) is 0 unless the run sets the system property "uvccamera.ochcount".
 */
package com.serenegiant.usb;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PU_BRIGHTNESS = 0x80000001;
    public static final int PU_CONTRAST = 0x80000002;
    public static final int PU_SATURATION = 0x80000008;

    private static final int[] MJPEG_SIZES = {1920, 1080, 1280, 720, 640, 480};
    private static final int[] YUV_SIZES = {640, 480, 320, 240};
    private static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mWidth = 640, mHeight = 480;
    private boolean mPreviewing;
    private int mBrightness = 50, mContrast = 50, mSaturation = 50;
    private int mOchCount;
    private long mFrameCount;
    private int[] mBarsRow, mRampRow;
    private int mBox;

    public synchronized void open(final USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock.getConnection() == null) throw new IllegalStateException("device is not connected");
        mCtrlBlock = ctrlBlock;
        mOchCount = Integer.getInteger("uvccamera.ochcount", 0);
    }

    public synchronized void close() {
        mPreviewing = false;
        mCtrlBlock = null;
    }

    public List<Size> getSupportedSizeList(final int frameFormat) {
        final int[] sizes = frameFormat == FRAME_FORMAT_MJPEG ? MJPEG_SIZES : YUV_SIZES;
        final List<Size> list = new ArrayList<Size>();
        for (int i = 0; i < sizes.length; i += 2) list.add(new Size(sizes[i], sizes[i + 1]));
        return list;
    }

    public synchronized void setPreviewSize(final int width, final int height, final int frameFormat) {
        for (final Size s : getSupportedSizeList(frameFormat)) {
            if (s.width == width && s.height == height) {
                mWidth = width;
                mHeight = height;
                mBarsRow = null;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    public synchronized void startPreview() {
        if (mCtrlBlock == null) throw new IllegalStateException("camera is not open");
        mPreviewing = true;
    }

    /**
     * Fills argb (width * height pixels of the preview size) with the next frame; false when
     * there is no frame, because the camera is not previewing or its device is gone.
     */
    public synchronized boolean getFrame(final int[] argb) {
        if (!mPreviewing || mCtrlBlock.getConnection() == null) return false;
        final int w = mWidth, h = mHeight;
        if (mBarsRow == null) {
            mBarsRow = new int[w];
            mRampRow = new int[w];
            for (int x = 0; x < w; x++) {
                mBarsRow[x] = adjust(BARS[x * BARS.length / w]);
                final int g = x * 255 / (w - 1);
                mRampRow[x] = adjust((g << 16) | (g << 8) | g);
            }
            mBox = adjust(0xff0000);
        }
        final int split = h * 2 / 3;
        for (int y = 0; y < h; y++) {
            System.arraycopy(y < split ? mBarsRow : mRampRow, 0, argb, y * w, w);
        }
        final int s = h / 6;
        final int x0 = (int) (mFrameCount * (w / 64) % (w - s));
        final int y0 = split + (h - split - s) / 2;
        for (int y = y0; y < y0 + s; y++) {
            for (int x = x0; x < x0 + s; x++) argb[y * w + x] = mBox;
        }
        mFrameCount++;
        return true;
    }

    // saturation around the pixel's grey level, contrast around mid grey, then the brightness shift
    private int adjust(final int rgb) {
        final int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        final int l = (r * 77 + g * 150 + b * 29) >> 8;
        return 0xff000000 | (channel(r, l) << 16) | (channel(g, l) << 8) | channel(b, l);
    }

    private int channel(final int c, final int l) {
        int v = l + (c - l) * mSaturation / 50;
        v = 128 + (v - 128) * mContrast / 50;
        v += (mBrightness - 50) * 255 / 100;
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    public boolean checkSupportFlag(final int flag) {
        return flag == PU_BRIGHTNESS || flag == PU_CONTRAST || flag == PU_SATURATION;
    }

    public synchronized int getBrightness() {
        return mBrightness;
    }

    public synchronized void setBrightness(final int brightness) {
        mBrightness = clamp(brightness);
        mBarsRow = null;
    }

    public synchronized int getContrast() {
        return mContrast;
    }

    public synchronized void setContrast(final int contrast) {
        mContrast = clamp(contrast);
        mBarsRow = null;
    }

    public synchronized int getSaturation() {
        return mSaturation;
    }

    public synchronized void setSaturation(final int saturation) {
        mSaturation = clamp(saturation);
        mBarsRow = null;
    }

    private static int clamp(final int percent) {
        return percent < 0 ? 0 : (percent > 100 ? 100 : percent);
    }

    public synchronized int getOchCount() {
        return mOchCount;
    }
}
