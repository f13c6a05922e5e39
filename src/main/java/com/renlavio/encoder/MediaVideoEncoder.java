/*
 * H.264 ("video/avc") encoder of the composited camera picture: each Bitmap is scaled to the
 * capture size and converted to YUV420 semi-planar (NV12) for the codec.
 */
package com.renlavio.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Each frame is scaled and converted on the caller's thread and handed to the codec by the
 * inherited offer method, stamped with the monotonic clock at the moment of the call.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int IFRAME_INTERVAL = 1;

    /**
     * The encoded size, fixed for the encoder's life; every incoming Bitmap is resampled to it
     * whatever its own size.
     */
    private final int mWidth, mHeight;
    /**
     * Reused source pixel buffer, reallocated only when the incoming pixel count changes, so
     * same-sized frames cause no new int array.
     */
    private int[] mPixels;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, int width, int height, int bitrate) {
        // createFormat is static because it has to run before the super constructor, where no
        // instance method can be called yet.
        super(muxer, createFormat(width, height, bitrate), 2);
        mWidth = width;
        mHeight = height;
    }

    private static MediaFormat createFormat(int width, int height, int bitrate) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // The colour format promised to the codec here must match the byte layout toNV12 writes: a
        // full luma plane followed by interleaved chroma pairs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        return format;
    }

    /** Encodes the picture (scaled to the capture size) while recording; frames are dropped when the codec is behind. */
    public void frameAvailable(Bitmap picture) {
        if (!isCapturing()) return;
        // Nanoseconds divided by 1000 give the microsecond presentation time.
        long ptsUs = System.nanoTime() / 1000;
        offer(toNV12(picture), ptsUs);
    }

    private byte[] toNV12(Bitmap picture) {
        int sw = picture.getWidth(), sh = picture.getHeight();
        // Reallocation is keyed on the pixel count alone, so a frame with the same count but
        // different shape reuses the buffer with the new stride.
        if (mPixels == null || mPixels.length != sw * sh) mPixels = new int[sw * sh];
        picture.getPixels(mPixels, 0, sw, 0, 0, sw, sh);
        // For even sizes this is a luma byte per pixel plus a chroma pair per 2×2 block; 640×480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[mWidth * mHeight * 3 / 2];
        // The chroma write position starts right after the luma plane and advances by two on each
        // even row and even column.
        int uv = mWidth * mHeight;
        for (int y = 0; y < mHeight; y++) {
            // Nearest-neighbour sampling: with a 1280-wide source and a 640-wide target, x = 3
            // reads source column 3 × 1280 / 640 = 6. The products are taken in long so large
            // sizes cannot overflow int.
            int row = (int) ((long) y * sh / mHeight) * sw;
            for (int x = 0; x < mWidth; x++) {
                int c = mPixels[row + (int) ((long) x * sw / mWidth)];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Fixed-point weights scaled by 256: +128 rounds, >> 8 divides, and +16 lifts into
                // studio range. White (255,255,255) gives (220 × 255 + 128) >> 8 = 219, plus 16 =
                // 235.
                yuv[y * mWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only the top-left pixel of each 2×2 block supplies its chroma pair; the other
                // three pixels add luma only.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Chroma is centred on 128, so any grey, white included, gives 0 before the
                    // offset and writes 128 and 128.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
