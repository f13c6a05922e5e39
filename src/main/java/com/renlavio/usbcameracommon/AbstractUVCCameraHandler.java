/*
 * The camera handler and its CameraThread. The thread opens the UVC camera on a connected device,
 * runs its preview and turns each camera frame into one picture: the chosen video effect, then the
 * watermark, then the pen drawing, then the picture-in-picture of the device camera. That picture
 * is drawn to the preview surface and is what snapshots, GIFs, recordings and live streams carry.
 * Work asked of the handler runs on the thread in the order it was asked; overlay settings are
 * picked up by the next frame.
 */
package com.renlavio.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.renlavio.cloneryk.Utils;
import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.encoder.MediaVideoEncoder;
import com.renlavio.widget.CameraViewInterface;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The public methods work in two ways: open, close, release and startPreview queue a message that
 * CameraThread handles in order, while the others call the thread directly or write its shared
 * fields under mSync or mRecSync. The concrete subclass needs a constructor taking a CameraThread,
 * because the thread creates the handler by reflection.
 */
public abstract class AbstractUVCCameraHandler {
    private static final String TAG = "AbstractUVCCameraHandler";

    private final CameraThread mThread;

    protected AbstractUVCCameraHandler(final CameraThread thread) {
        mThread = thread;
    }

    public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
        // On the camera thread any camera that is already open is closed first, which also ends a
        // running GIF and recording.
        mThread.send(CameraThread.MSG_OPEN, ctrlBlock);
    }

    public void close() {
        // The close also finishes the GIF file and stops the recording before the camera is
        // closed.
        mThread.send(CameraThread.MSG_CLOSE, null);
    }

    /**
     * After this message is handled the run loop ends, so nothing queued behind it is processed.
     */
    public void release() {
        mThread.send(CameraThread.MSG_RELEASE, null);
    }

    /**
     * The object must be an android.view.Surface, because the thread casts it. The message is
     * ignored when no camera is open or a preview is already running.
     */
    public void startPreview(final Object surface) {
        mThread.send(CameraThread.MSG_PREVIEW_START, surface);
    }

    public boolean isOpened() {
        return mThread.isCameraOpened();
    }

    public boolean isPreviewing() {
        // Reads the thread's volatile flag directly instead of queueing, so the answer can lag an
        // open or preview message that is still waiting.
        return mThread.mPreviewing;
    }

    public boolean isRecording() {
        return mThread.isRecording();
    }

    /**
     * Runs on the caller's thread rather than through the queue; it is guarded by mRecSync on the
     * camera thread.
     */
    public void startRecording(final int hasSound) {
        mThread.startRecording(hasSound);
    }

    public void stopRecording() {
        mThread.stopRecording();
    }

    /**
     * Writes the next picture to a file of its own in VendorApp/snap.
     */
    public void captureStill(final int saveformat) {
        // Locale.US keeps the digits of the name in ASCII; the seconds resolution decides the
        // name.
        final String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        captureStill(saveformat, new File(Environment.getExternalStorageDirectory(),
                "VendorApp/snap/" + name + (saveformat == 0 ? ".jpg" : ".png")).getAbsolutePath());
    }

    /**
     * Writes the next picture to path, as JPEG for saveformat 0 and PNG otherwise.
     */
    public void captureStill(final int saveformat, final String path) {
        // Only records a request. drawFrame takes the request and clears it on the next frame, so
        // a second call before that frame replaces the first path.
        synchronized (mThread.mSync) {
            mThread.mStillFormat = saveformat;
            mThread.mStillPath = path;
        }
    }

    /**
     * Gathers the picture at width x height from now until stopGif.
     */
    public void startGif(final int width, final int height, final String path) {
        mThread.startGif(width, height, path);
    }

    /**
     * Ends the GIF; returns once the file is written.
     */
    public void stopGif() {
        mThread.stopGif();
    }

    /**
     * Reads the live camera value on each call; 0 is returned when no camera is open and for any
     * flag besides these three.
     */
    public int getValue(final int flag) {
        final UVCCamera camera = mThread.mUVCCamera;
        if (camera == null) return 0;
        switch (flag) {
            case UVCCamera.PU_BRIGHTNESS: return camera.getBrightness();
            case UVCCamera.PU_CONTRAST: return camera.getContrast();
            case UVCCamera.PU_SATURATION: return camera.getSaturation();
        }
        return 0;
    }

    /**
     * Does nothing when no camera is open or the flag is not one of the three handled here.
     */
    public void setValue(final int flag, final int value) {
        final UVCCamera camera = mThread.mUVCCamera;
        if (camera == null) return;
        switch (flag) {
            case UVCCamera.PU_BRIGHTNESS: camera.setBrightness(value); break;
            case UVCCamera.PU_CONTRAST: camera.setContrast(value); break;
            case UVCCamera.PU_SATURATION: camera.setSaturation(value); break;
        }
    }

    /**
     * Only brightness is checked against the camera's support flags.
     */
    public boolean isBrightnessCanAdjust() {
        final UVCCamera camera = mThread.mUVCCamera;
        return camera != null && camera.checkSupportFlag(UVCCamera.PU_BRIGHTNESS);
    }

    /**
     * TextOrIMG: 0 the text in textcolor, 1 the image at strIMGFullPath, 2 the date and time,
     * 3 the place (province and city), anything else no watermark. alpha is a percentage and
     * watermarkposition the corner: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
     */
    public void setWaterMark(final String province, final String city, final int TextOrIMG, final int alpha,
                             final int watermarkposition, final int textcolor, final String strTextInfo, final String strIMGFullPath) {
        // All fields are written under mSync, so drawWaterMark copies one consistent set and never
        // mixes an old position with a new text.
        synchronized (mThread.mSync) {
            // A null part becomes empty, so a null province with a city gives a leading space
            // before the city, and both null give the single space mPlace starts with.
            mThread.mPlace = (province == null ? "" : province) + " " + (city == null ? "" : city);
            mThread.mWaterMarkIndex = TextOrIMG;
            mThread.mWaterMarkAlpha = alpha;
            mThread.mWaterMarkPosition = watermarkposition;
            mThread.mWaterMarkColor = textcolor;
            mThread.mWaterMarkText = strTextInfo;
            mThread.mWaterMarkImagePath = strIMGFullPath;
        }
    }

    /**
     * 0 grey, 1 vertical flip, 2 horizontal flip, 3 nostalgic, 4 shade, 5 freezing, 6 negative,
     * 7 eclosion, 8 diffuse, anything else none.
     */
    public void setVideoEffect(final int effect) {
        // The field is volatile and unlocked; the next drawn frame applies the new value.
        mThread.mEffect = effect;
    }

    /**
     * The pen drawing (a Bitmap) laid over the whole picture when flag is 1; flag 0 removes it.
     */
    public void setPenBitMap(final Object bitmap, final int flag) {
        // Any non-zero flag keeps the Bitmap, and a non-Bitmap object then fails the cast here.
        // The reference is drawn on every frame until it is replaced.
        mThread.mPenBitmap = flag != 0 ? (Bitmap) bitmap : null;
    }

    /**
     * One NV21 frame (width x height) of the device camera for the picture-in-picture: x 0 puts it
     * at the left, 1 at the right; y 0 at the top, 1 at the bottom. alpha is a percentage; with
     * enablechromakey 1 the pixels close to chromakey are left out.
     */
    public void setCameraData(final byte[] yuvall, final int x, final int y, final int width, final int height,
                              final int alpha, final int enablechromakey, final int chromakey) {
        // The byte array is only referenced. drawPip converts it once and then sets it back to
        // null, so each call supplies at most one new picture-in-picture image.
        synchronized (mThread.mSync) {
            mThread.mPipData = yuvall;
            mThread.mPipRight = x != 0;
            mThread.mPipBottom = y != 0;
            mThread.mPipWidth = width;
            mThread.mPipHeight = height;
            mThread.mPipAlpha = alpha;
            mThread.mPipKeyOn = enablechromakey == 1;
            mThread.mPipChromaKey = chromakey;
        }
    }

    /**
     * Both the raw and the converted frame are dropped, so after switching on, nothing is shown
     * until setCameraData delivers a new frame.
     */
    public void setPipSwitch(final int on) {
        synchronized (mThread.mSync) {
            mThread.mPipOn = on == 1;
            mThread.mPipData = null;
            mThread.mPipArgb = null;
        }
    }

    /**
     * The next startRecording publishes to LiveUrl with the stream key playPath.
     */
    public void StartLive(final String LiveUrl, final String playPath, final RESConnectionListener connectionListener) {
        // The three values are set together under mRecSync, which startRecording also holds while
        // it reads them. A recording already running keeps the target it started with.
        synchronized (mThread.mRecSync) {
            mThread.mLiveUrl = LiveUrl;
            mThread.mLivePlayPath = playPath;
            mThread.mLiveListener = connectionListener;
        }
    }

    public void StopLive() {
        synchronized (mThread.mRecSync) {
            mThread.mLiveUrl = null;
            mThread.mLivePlayPath = null;
            mThread.mLiveListener = null;
        }
    }

    /**
     * Runs a single loop that takes queued messages and, while previewing, draws a frame about
     * every FRAME_INTERVAL_MS. Fields shared with other threads are either volatile or guarded by
     * mSync (overlays and snapshot) or mRecSync (capture settings, recording, live target); GIF
     * state has its own mGifSync.
     */
    protected static final class CameraThread extends Thread {
        static final int MSG_OPEN = 0;
        static final int MSG_CLOSE = 1;
        static final int MSG_PREVIEW_START = 2;
        static final int MSG_RELEASE = 3;
        /**
         * 80 ms between frame starts caps drawing at 12.5 frames per second.
         */
        private static final long FRAME_INTERVAL_MS = 80;

        final Object mSync = new Object();
        final Object mRecSync = new Object();
        /**
         * Each message is a two-element array: the Integer message code and its argument.
         */
        private final LinkedBlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<Object[]>();
        private final AbstractUVCCameraHandler mHandler;

        volatile UVCCamera mUVCCamera;
        volatile boolean mPreviewing;
        private Surface mPreviewSurface;
        private int mWidth, mHeight, mPreviewMode;

        // picture settings
        volatile int mEffect = 9;
        /**
         * The Bitmap is drawn as it is at each frame; no copy is made.
         */
        volatile Bitmap mPenBitmap;
        /**
         * Matches what setWaterMark stores when both province and city are null.
         */
        String mPlace = " ";
        /**
         * Index 4 falls into the default case, so no watermark is drawn until setWaterMark is
         * called; alpha 100 means fully opaque.
         */
        int mWaterMarkIndex = 4, mWaterMarkAlpha = 100, mWaterMarkPosition, mWaterMarkColor;
        String mWaterMarkText, mWaterMarkImagePath;
        /**
         * The path last decoded, so the image file is read once per path change rather than on
         * every frame.
         */
        private String mWaterMarkImageLoaded;
        private Bitmap mWaterMarkImage;
        boolean mPipOn, mPipRight, mPipBottom, mPipKeyOn;
        byte[] mPipData;
        int mPipWidth, mPipHeight, mPipAlpha = 100, mPipChromaKey;
        /**
         * The last converted picture-in-picture frame; drawPip keeps drawing it until new NV21
         * data arrives.
         */
        int[] mPipArgb;
        private Bitmap mPipBitmap;

        // frame buffers
        private int[] mFrame, mEffected;
        /**
         * Depends on the frame size, so it is set to null whenever the frame buffers are
         * reallocated and rebuilt on first use.
         */
        private short[] mEclosionMask;
        /**
         * Random offsets for the diffuse effect, each packing an x offset in the high 16 bits and
         * a y offset in the low 16 bits, both from -4 to 4. They are made once, so the pattern is
         * the same on every frame.
         */
        private final int[] mDiffuse = new int[4093];
        private Bitmap mPicture;
        /**
         * Shared by the pen overlay and the surface drawing, both on this thread; filtering
         * smooths the stretched Bitmaps.
         */
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // snapshot
        String mStillPath;
        int mStillFormat;

        // GIF
        private final Object mGifSync = new Object();
        private GifEncoder mGifEncoder;
        private OutputStream mGifStream;
        private ExecutorService mGifExecutor;
        private int mGifWidth, mGifHeight;
        /**
         * Pixels of the last GIF frame, kept back until the next frame arrives and its display
         * time is known.
         */
        private int[] mGifPending;
        private long mGifPendingTime;
        /**
         * Frames handed to the executor but not yet encoded; gifFrame uses it to skip frames when
         * encoding falls behind.
         */
        private int mGifQueued;

        // recording and live
        private int mBitrate, mCaptureWidth, mCaptureHeight, mChannel, mAudioSource, mLiveSave;
        private int mPlayBack;
        private MediaAudioEncoder.ResultCallBack mAudioCallback;
        String mLiveUrl, mLivePlayPath;
        RESConnectionListener mLiveListener;
        private MediaMuxerWrapper mMuxer;
        private MediaVideoEncoder mVideoEncoder;
        private MediaAudioEncoder mAudioEncoder;
        /**
         * Audio data reaches the encoder only while this flag is set by initProccesor and an audio
         * encoder exists.
         */
        private boolean mProcessing;

        /**
         * parent, cameraView, encoderType, bandwidthFactor and ochcount are not needed: the
         * picture reaches the view through the surface given to startPreview.
         */
        CameraThread(final Class<? extends AbstractUVCCameraHandler> clazz, final Activity parent,
                     final CameraViewInterface cameraView, final int encoderType, final int width, final int height,
                     final int format, final float bandwidthFactor, final int capturewidth, final int captureheight,
                     final int ochcount) {
            super("CameraThread");
            mWidth = width;
            mHeight = height;
            mPreviewMode = format;
            mCaptureWidth = capturewidth;
            mCaptureHeight = captureheight;
            final Random random = new Random();
            for (int i = 0; i < mDiffuse.length; i++) {
                // Example: x offset -2 and y offset 3 store (-2 << 16) | 3. Decoding with d >> 16
                // gives -2 by sign extension, and (short) d gives 3; a y offset of -1 is stored as
                // 0xffff and read back by (short) as -1.
                mDiffuse[i] = (random.nextInt(9) - 4) << 16 | (random.nextInt(9) - 4) & 0xffff;
            }
            try {
                // A failed reflective construction is rethrown as a RuntimeException, so the
                // thread cannot be built without its handler.
                mHandler = clazz.getDeclaredConstructor(CameraThread.class).newInstance(this);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }

        public AbstractUVCCameraHandler getHandler() {
            return mHandler;
        }

        void send(final int what, final Object obj) {
            // The queue is unbounded, so callers never block, and the thread handles messages
            // strictly in the order they were added.
            mQueue.add(new Object[]{what, obj});
        }

        public boolean isCameraOpened() {
            return mUVCCamera != null;
        }

        public List<Size> getSupportedSizeList() {
            return getSupportedSizeList(mPreviewMode);
        }

        public List<Size> getSupportedSizeList(final int format) {
            final UVCCamera camera = mUVCCamera;
            // Returns null when no camera is open.
            return camera != null ? camera.getSupportedSizeList(format) : null;
        }

        public int getOchCount() {
            final UVCCamera camera = mUVCCamera;
            return camera != null ? camera.getOchCount() : 0;
        }

        /**
         * Stores the preview size and mode for the next startPreview, and the size, bitrate (in
         * kbit/s, as the settings hold it) and sound options (channels, listening, source,
         * level callback, keep a live stream's file when l_save is 0) for the next recording.
         */
        public void SetCaptureParam(final int previewWidth, final int previewHeight, final int bitrate,
                                    final int capwidth, final int capheight, final int channel, final int audiowithrec,
                                    final int previewMode, final int audiosource, final MediaAudioEncoder.ResultCallBack cb,
                                    final int l_save) {
            // Only stored; the preview size applies at the next preview start and the rest at the
            // next startRecording, never to ones already running.
            synchronized (mRecSync) {
                mWidth = previewWidth;
                mHeight = previewHeight;
                mPreviewMode = previewMode;
                // Converts kbit/s to bit/s, e.g. 2000 becomes 2000000.
                mBitrate = bitrate * 1000;
                mCaptureWidth = capwidth;
                mCaptureHeight = capheight;
                mChannel = channel;
                mPlayBack = audiowithrec;
                mAudioSource = audiosource;
                mAudioCallback = cb;
                mLiveSave = l_save;
            }
        }

        public void SetAudioPlayBack(final int on) {
            synchronized (mRecSync) {
                mPlayBack = on;
                // Also switches listening on a recording in progress.
                if (mAudioEncoder != null) mAudioEncoder.setPlayBack(on == 1);
            }
        }

        public void initProccesor() {
            synchronized (mRecSync) {
                mProcessing = true;
            }
        }

        public void releaseProcessor() {
            synchronized (mRecSync) {
                mProcessing = false;
            }
        }

        public void processData(final byte[] data) {
            synchronized (mRecSync) {
                // Data that arrives while processing is off or no recording with sound exists is
                // dropped.
                if (mProcessing && mAudioEncoder != null) mAudioEncoder.processData(data);
            }
        }

        public void processData(final short[] data) {
            synchronized (mRecSync) {
                if (mProcessing && mAudioEncoder != null) mAudioEncoder.processData(data);
            }
        }

        boolean isRecording() {
            synchronized (mRecSync) {
                return mMuxer != null;
            }
        }

        /**
         * Records the picture (and, when hasSound is not 0, the sound) into
         * VendorApp/video, or publishes it to the live address that StartLive gave.
         */
        void startRecording(final int hasSound) {
            synchronized (mRecSync) {
                // A second start while recording is ignored.
                if (mMuxer != null) return;
                String path = null;
                // A file is written when there is no live address, or when a live stream was asked
                // to keep its file with l_save 0; a live stream with any other l_save gets a null
                // path.
                if (mLiveUrl == null || mLiveSave == 0) {
                    path = new File(Environment.getExternalStorageDirectory(), "VendorApp/video/" + Utils.GetFileNameString()).getAbsolutePath();
                }
                try {
                    final MediaMuxerWrapper muxer = new MediaMuxerWrapper(path, mLiveUrl, mLivePlayPath, mLiveListener);
                    mVideoEncoder = new MediaVideoEncoder(muxer, mCaptureWidth, mCaptureHeight, mBitrate);
                    if (hasSound != 0) {
                        mAudioEncoder = new MediaAudioEncoder(muxer, mChannel, mAudioSource, mAudioCallback);
                        mAudioEncoder.setPlayBack(mPlayBack == 1);
                    }
                    // mMuxer is assigned only after startRecording succeeds, so isRecording stays
                    // false if it throws, and the encoders created so far are dropped in the
                    // catch.
                    muxer.startRecording();
                    mMuxer = muxer;
                } catch (final IOException e) {
                    Log.e(TAG, "startRecording:", e);
                    mVideoEncoder = null;
                    mAudioEncoder = null;
                }
            }
        }

        void stopRecording() {
            final MediaMuxerWrapper muxer;
            synchronized (mRecSync) {
                muxer = mMuxer;
                // Clearing the fields under the lock stops drawFrame and processData from feeding
                // the encoders at once.
                mMuxer = null;
                mVideoEncoder = null;
                mAudioEncoder = null;
            }
            // The muxer is stopped outside mRecSync, so frame drawing and audio input do not wait
            // on it.
            if (muxer != null) muxer.stopRecording();
        }

        void startGif(final int width, final int height, final String path) {
            synchronized (mGifSync) {
                // A GIF that is already being written makes a second start do nothing.
                if (mGifEncoder != null) return;
                try {
                    new File(path).getParentFile().mkdirs();
                    mGifStream = new FileOutputStream(path);
                    mGifEncoder = new GifEncoder(mGifStream, width, height, 0);
                    mGifWidth = width;
                    mGifHeight = height;
                    mGifPending = null;
                    mGifQueued = 0;
                    // A single worker encodes frames in the order they were added, and the
                    // finishing task queued by stopGif runs after all of them.
                    mGifExecutor = Executors.newSingleThreadExecutor();
                } catch (final IOException e) {
                    Log.e(TAG, "startGif:", e);
                    mGifEncoder = null;
                }
            }
        }

        void stopGif() {
            final ExecutorService executor;
            synchronized (mGifSync) {
                if (mGifEncoder == null) return;
                final GifEncoder encoder = mGifEncoder;
                final OutputStream stream = mGifStream;
                // The held-back last frame has no successor, so it gets the fixed 80 ms delay.
                if (mGifPending != null) addGifImage(mGifPending, FRAME_INTERVAL_MS);
                mGifEncoder = null;
                mGifPending = null;
                executor = mGifExecutor;
                // Queued behind every frame on the same worker, so the file is completed and
                // closed only after all frames are encoded.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            encoder.finishEncoding();
                            stream.close();
                        } catch (final IOException e) {
                            Log.e(TAG, "stopGif:", e);
                        }
                    }
                });
            }
            // Shutdown and waiting happen outside mGifSync, because each frame task takes that
            // lock to decrement mGifQueued and could not finish while it was held. The caller
            // waits at most one minute.
            executor.shutdown();
            try {
                executor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (final InterruptedException e) {
                Log.w(TAG, e);
            }
        }

        // a GIF frame is written once the next one comes, so that it shows for the time between them
        private void gifFrame(final Bitmap picture) {
            synchronized (mGifSync) {
                if (mGifEncoder == null) return;
                final long now = System.currentTimeMillis();
                // frames are left out while the encoder is behind
                if (mGifQueued > 1) return;
                // Frames at 1000 ms and 1080 ms give the first a delay of 80 ms.
                if (mGifPending != null) addGifImage(mGifPending, now - mGifPendingTime);
                final Bitmap scaled = Bitmap.createScaledBitmap(picture, mGifWidth, mGifHeight, true);
                // A new array each time, because the previous one may still be queued for encoding
                // on the worker.
                mGifPending = new int[mGifWidth * mGifHeight];
                scaled.getPixels(mGifPending, 0, mGifWidth, 0, 0, mGifWidth, mGifHeight);
                scaled.recycle();
                mGifPendingTime = now;
            }
        }

        private void addGifImage(final int[] argb, final long delayMs) {
            // Encoder and width are captured now, so the task still uses this GIF's values after
            // stopGif clears the fields.
            final GifEncoder encoder = mGifEncoder;
            final int width = mGifWidth;
            // Counted before handing off and decremented after the task, including when encoding
            // throws IOException.
            mGifQueued++;
            mGifExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        encoder.addImage(argb, width, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
                    } catch (final IOException e) {
                        Log.e(TAG, "gif:", e);
                    }
                    synchronized (mGifSync) {
                        mGifQueued--;
                    }
                }
            });
        }

        @Override
        public void run() {
            // Starting from 0 makes the first frame after the preview starts draw immediately.
            long nextFrame = 0;
            for (;;) {
                Object[] msg;
                try {
                    if (mPreviewing) {
                        // While previewing, the wait lasts only until the next frame is due;
                        // otherwise the loop blocks until a message arrives.
                        msg = mQueue.poll(Math.max(0, nextFrame - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    } else {
                        msg = mQueue.take();
                    }
                } catch (final InterruptedException e) {
                    break;
                }
                if (msg != null) {
                    try {
                        // Only MSG_RELEASE returns false and ends the loop; any other exception is
                        // logged and the loop goes on.
                        if (!handle((Integer) msg[0], msg[1])) break;
                    } catch (final Exception e) {
                        Log.e(TAG, "camera:", e);
                    }
                    continue;
                }
                // The deadline is set before drawing, so drawing time counts toward the interval:
                // a 30 ms draw leaves a 50 ms wait.
                nextFrame = System.currentTimeMillis() + FRAME_INTERVAL_MS;
                try {
                    drawFrame();
                } catch (final Exception e) {
                    Log.e(TAG, "frame:", e);
                }
            }
        }

        private boolean handle(final int what, final Object obj) {
            switch (what) {
                case MSG_OPEN:
                    // The previous camera, with its GIF and recording, is closed before the new
                    // one opens.
                    handleClose();
                    final UVCCamera camera = new UVCCamera();
                    camera.open((USBMonitor.UsbControlBlock) obj);
                    mUVCCamera = camera;
                    break;
                case MSG_CLOSE:
                    handleClose();
                    break;
                case MSG_PREVIEW_START:
                    // To change the size, the camera has to be closed or reopened first, because
                    // an active preview makes this message do nothing.
                    if (mUVCCamera == null || mPreviewing) break;
                    final int width, height, mode;
                    // Read under mRecSync because SetCaptureParam writes them from other threads.
                    synchronized (mRecSync) {
                        width = mWidth;
                        height = mHeight;
                        mode = mPreviewMode;
                    }
                    mUVCCamera.setPreviewSize(width, height, mode);
                    mPreviewSurface = (Surface) obj;
                    mUVCCamera.startPreview();
                    // Reallocated when the pixel count or the width changes: 640×480 to 480×640
                    // keeps the count but changes the width. mPicture is read only when mFrame
                    // exists, and both are always created together.
                    if (mFrame == null || mFrame.length != width * height || mPicture.getWidth() != width) {
                        mFrame = new int[width * height];
                        mEffected = new int[width * height];
                        mEclosionMask = null;
                        mPicture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                    // Set last so that the run loop starts drawing only once the buffers are
                    // ready.
                    mPreviewing = true;
                    break;
                case MSG_RELEASE:
                    handleClose();
                    return false;
            }
            return true;
        }

        private void handleClose() {
            // The GIF and recording are finished before the camera closes.
            stopGif();
            stopRecording();
            mPreviewing = false;
            mPreviewSurface = null;
            if (mUVCCamera != null) {
                mUVCCamera.close();
                mUVCCamera = null;
            }
        }

        private void drawFrame() {
            final Bitmap picture = mPicture;
            final int w = picture.getWidth(), h = picture.getHeight();
            // a snapshot asked for before this frame shows every setting made before asking
            final String stillPath;
            final int stillFormat;
            synchronized (mSync) {
                stillPath = mStillPath;
                stillFormat = mStillFormat;
                mStillPath = null;
            }
            // When the camera has no frame, the whole frame is skipped and the surface keeps its
            // last picture.
            if (!mUVCCamera.getFrame(mFrame)) return;
            // The effect may return mFrame itself or mEffected, so the result is copied into the
            // picture right away.
            picture.setPixels(applyEffect(mEffect, mFrame, mEffected, w, h), 0, w, 0, 0, w, h);
            final Canvas canvas = new Canvas(picture);
            drawWaterMark(canvas, w, h);
            final Bitmap pen = mPenBitmap;
            if (pen != null) canvas.drawBitmap(pen, null, new Rect(0, 0, w, h), mPaint);
            drawPip(canvas, w, h);

            // Snapshot, GIF and encoder all receive the composited picture before it is drawn to
            // the surface.
            if (stillPath != null) writeStill(picture, stillFormat, stillPath);
            gifFrame(picture);
            synchronized (mRecSync) {
                // Under mRecSync so that stopRecording cannot clear the encoder during the call.
                if (mVideoEncoder != null) mVideoEncoder.frameAvailable(picture);
            }
            final Canvas surfaceCanvas = mPreviewSurface.lockCanvas(null);
            // The picture is stretched to the whole surface, whatever the surface size.
            surfaceCanvas.drawBitmap(picture, null, new Rect(0, 0, surfaceCanvas.getWidth(), surfaceCanvas.getHeight()), mPaint);
            mPreviewSurface.unlockCanvasAndPost(surfaceCanvas);
        }

        // written beside and then renamed, so that the file is whole once it is there
        private static void writeStill(final Bitmap picture, final int format, final String path) {
            // Written to a ".part" file beside the target first.
            final File file = new File(path), temp = new File(path + ".part");
            file.getParentFile().mkdirs();
            try {
                final OutputStream out = new FileOutputStream(temp);
                try {
                    // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
                    picture.compress(format == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
                } finally {
                    out.close();
                }
                temp.renameTo(file);
            } catch (final IOException e) {
                Log.e(TAG, "captureStill:", e);
            }
        }

        /**
         * Returns the frame with the effect applied, in src itself or in dst.
         */
        private int[] applyEffect(final int effect, final int[] src, final int[] dst, final int w, final int h) {
            final int n = w * h;
            // Colour effects rewrite src in place; the flips and diffuse read pixels that an
            // in-place pass would already have overwritten, so they write into dst instead.
            switch (effect) {
                case 0: // grey
                    for (int i = 0; i < n; i++) {
                        final int l = luma(src[i]);
                        src[i] = 0xff000000 | l << 16 | l << 8 | l;
                    }
                    return src;
                case 1: // vertical flip: upside down
                    // With h = 480, output row 0 is copied from source row 479.
                    for (int y = 0; y < h; y++) System.arraycopy(src, (h - 1 - y) * w, dst, y * w, w);
                    return dst;
                case 2: // horizontal flip: mirrored
                    for (int y = 0; y < h; y++) {
                        final int row = y * w;
                        for (int x = 0; x < w; x++) dst[row + x] = src[row + w - 1 - x];
                    }
                    return dst;
                case 3: // nostalgic: sepia
                    for (int i = 0; i < n; i++) {
                        final int c = src[i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                        // Weights are scaled by 256, and rgb clamps the result: white gives 346 ×
                        // 255 >> 8 = 344 red, stored as 255.
                        src[i] = rgb((101 * r + 197 * g + 48 * b) >> 8, (89 * r + 176 * g + 43 * b) >> 8, (70 * r + 137 * g + 34 * b) >> 8);
                    }
                    return src;
                case 4: // shade: darkened
                    // Shifting halves every channel, and the mask drops the bit each channel takes
                    // from its neighbour: 0xffc86432 becomes 0xff643219, i.e. 200, 100, 50 become
                    // 100, 50, 25.
                    for (int i = 0; i < n; i++) src[i] = 0xff000000 | (src[i] >> 1) & 0x7f7f7f;
                    return src;
                case 5: // freezing: icy blue
                    for (int i = 0; i < n; i++) {
                        final int l = luma(src[i]);
                        // Luma 200 gives red 150, green 191 and blue 264, clamped to 255.
                        src[i] = rgb(l * 3 / 4, l * 7 / 8 + 16, l + 64);
                    }
                    return src;
                case 6: // negative
                    // XOR inverts the three colour bytes and leaves alpha alone.
                    for (int i = 0; i < n; i++) src[i] ^= 0x00ffffff;
                    return src;
                case 7: // eclosion: feathered into white towards the edges
                    if (mEclosionMask == null) mEclosionMask = eclosionMask(w, h);
                    for (int i = 0; i < n; i++) {
                        final int c = src[i], t = mEclosionMask[i];
                        // A mask of 0 covers the inner area, whose pixels stay unchanged.
                        if (t == 0) continue;
                        final int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                        // Moves each channel towards 255 by t / 256: red 100 with t = 128 becomes
                        // 100 + (155 × 128 >> 8) = 177.
                        src[i] = rgb(r + ((255 - r) * t >> 8), g + ((255 - g) * t >> 8), b + ((255 - b) * t >> 8));
                    }
                    return src;
                case 8: // diffuse: each pixel taken from a random neighbour
                    int k = 0;
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // The offset index runs on across rows and wraps at the table's end.
                            final int d = mDiffuse[k];
                            if (++k == mDiffuse.length) k = 0;
                            final int sx = Math.min(w - 1, Math.max(0, x + (d >> 16)));
                            // Offsets are clamped so edge pixels repeat the border instead of
                            // reading outside the frame.
                            final int sy = Math.min(h - 1, Math.max(0, y + (short) d));
                            dst[y * w + x] = src[sy * w + sx];
                        }
                    }
                    return dst;
            }
            return src;
        }

        private static short[] eclosionMask(final int w, final int h) {
            final short[] mask = new short[w * h];
            for (int y = 0; y < h; y++) {
                final double dy = (y - h / 2.0) / (h / 2.0);
                for (int x = 0; x < w; x++) {
                    final double dx = (x - w / 2.0) / (w / 2.0);
                    // Distance is normalised so the edge midpoints lie at 1 and the corners at
                    // about 1.41. Whitening starts beyond 0.6 and is full from 1.1: an edge
                    // midpoint gives t = 0.8, i.e. 204 of 256.
                    final double t = (Math.sqrt(dx * dx + dy * dy) - 0.6) / 0.5;
                    mask[y * w + x] = (short) (t <= 0 ? 0 : (t >= 1 ? 256 : t * 256));
                }
            }
            return mask;
        }

        private static int luma(final int c) {
            // The weights sum to 256, so white gives exactly 255.
            return (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
        }

        private static int rgb(final int r, final int g, final int b) {
            // Only the top is clamped; every caller in this class passes channels that are never
            // negative.
            return 0xff000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }

        private void drawWaterMark(final Canvas canvas, final int w, final int h) {
            final int index, alpha, position, color;
            final String text, imagePath, place;
            synchronized (mSync) {
                index = mWaterMarkIndex;
                alpha = mWaterMarkAlpha;
                position = mWaterMarkPosition;
                color = mWaterMarkColor;
                text = mWaterMarkText;
                imagePath = mWaterMarkImagePath;
                place = mPlace;
            }
            // At a height of 480 the margin is 16 pixels.
            final int margin = h / 30;
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            String line = null;
            switch (index) {
                case 0: line = text; break;
                case 2: line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()); break;
                case 3: line = place; break;
                case 1:
                    // The file is decoded once per new path; a failed decode leaves the image
                    // null, and nothing is drawn until the path changes.
                    if (imagePath != null && !imagePath.equals(mWaterMarkImageLoaded)) {
                        mWaterMarkImageLoaded = imagePath;
                        mWaterMarkImage = BitmapFactory.decodeFile(imagePath);
                    }
                    final Bitmap image = mWaterMarkImage;
                    if (imagePath == null || image == null) return;
                    // at most a third of the picture each way
                    final float scale = Math.min(1f, Math.min(w / 3f / image.getWidth(), h / 3f / image.getHeight()));
                    final int iw = (int) (image.getWidth() * scale), ih = (int) (image.getHeight() * scale);
                    final int left = position % 2 == 0 ? margin : w - iw - margin;
                    final int top = position < 2 ? margin : h - ih - margin;
                    // Percentage to paint alpha: 50 becomes 127.
                    paint.setAlpha(alpha * 255 / 100);
                    canvas.drawBitmap(image, null, new Rect(left, top, left + iw, top + ih), paint);
                    return;
                default:
                    return;
            }
            if (line == null) return;
            paint.setColor(color);
            paint.setAlpha(alpha * 255 / 100);
            // The text is a fifteenth of the picture's height: 48 pixels at 720.
            paint.setTextSize(h / 15f);
            final Paint.FontMetrics fm = paint.getFontMetrics();
            final float tw = paint.measureText(line);
            final float left = position % 2 == 0 ? margin : w - tw - margin;
            final float top = position < 2 ? margin : h - margin - (fm.descent - fm.ascent);
            // drawText takes a baseline, and ascent is negative, so subtracting it moves the
            // baseline down from the top of the text box.
            canvas.drawText(line, left, top - fm.ascent, paint);
        }

        private void drawPip(final Canvas canvas, final int w, final int h) {
            final byte[] data;
            final int pw, ph, alpha;
            final boolean right, bottom;
            synchronized (mSync) {
                // Nothing is drawn when picture-in-picture is off or no frame has arrived since it
                // was switched on.
                if (!mPipOn || (mPipData == null && mPipArgb == null)) return;
                data = mPipData;
                mPipData = null;
                pw = mPipWidth;
                ph = mPipHeight;
                alpha = mPipAlpha;
                right = mPipRight;
                bottom = mPipBottom;
                // Conversion happens only when new data has arrived; otherwise the previous ARGB
                // frame is reused.
                if (data != null) mPipArgb = nv21ToArgb(data, pw, ph, mPipKeyOn, mPipChromaKey);
                if (mPipBitmap == null || mPipBitmap.getWidth() != pw || mPipBitmap.getHeight() != ph) {
                    mPipBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                }
                mPipBitmap.setPixels(mPipArgb, 0, pw, 0, 0, pw, ph);
            }
            // a third of the picture's width, in the chosen corner
            final int dw = w / 3, dh = dw * ph / pw, margin = h / 30;
            final int left = right ? w - dw - margin : margin;
            final int top = bottom ? h - dh - margin : margin;
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(alpha * 255 / 100);
            canvas.drawBitmap(mPipBitmap, null, new Rect(left, top, left + dw, top + dh), paint);
        }

        /**
         * With keyOn, pixels close to the colour key become transparent.
         */
        private static int[] nv21ToArgb(final byte[] data, final int w, final int h, final boolean keyOn, final int key) {
            final int[] argb = new int[w * h];
            final int kr = (key >> 16) & 0xff, kg = (key >> 8) & 0xff, kb = key & 0xff;
            for (int y = 0; y < h; y++) {
                // In NV21 the chroma plane follows the luma plane, with one row of interleaved V
                // and U bytes per two picture rows. Clearing bit 0 of x makes each column pair
                // read the same V then U.
                final int uv = w * h + (y >> 1) * w;
                for (int x = 0; x < w; x++) {
                    final int l = data[y * w + x] & 0xff;
                    final int v = (data[uv + (x & ~1)] & 0xff) - 128;
                    final int u = (data[uv + (x & ~1) + 1] & 0xff) - 128;
                    final int r = clamp(l + (359 * v >> 8)), g = clamp(l - ((88 * u + 183 * v) >> 8)), b = clamp(l + (454 * u >> 8));
                    // The key distance is the sum of channel differences. With key 0x00ff00, the
                    // pixel (20, 230, 30) scores 20 + 25 + 30 = 75 and stays 0, which is fully
                    // transparent.
                    if (keyOn && Math.abs(r - kr) + Math.abs(g - kg) + Math.abs(b - kb) < 120) continue;
                    argb[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
            return argb;
        }

        private static int clamp(final int c) {
            return c < 0 ? 0 : (c > 255 ? 255 : c);
        }
    }
}
