/*
 * Shared part of the video and audio encoders: a MediaCodec fed with raw buffers on its own
 * thread, whose output goes to the MediaMuxerWrapper (the file and/or the live stream).
 */
package com.renlavio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    private static final long TIMEOUT_US = 10000;

    private final MediaMuxerWrapper mMuxer;
    private final MediaCodec mCodec;
    private final BlockingQueue<Input> mInput;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private volatile boolean mCapturing;
    private Thread mThread;
    private int mTrack = -1;

    private static class Input {
        final byte[] data;
        final long ptsUs;

        Input(byte[] data, long ptsUs) {
            this.data = data;
            this.ptsUs = ptsUs;
        }
    }

    MediaEncoder(MediaMuxerWrapper muxer, MediaFormat format, int queueSize) {
        mMuxer = muxer;
        mInput = new ArrayBlockingQueue<>(queueSize);
        try {
            mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer.addEncoder(this);
    }

    void start() {
        mCodec.start();
        mCapturing = true;
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
    }

    /** The thread encodes what is queued, ends the stream and releases the codec. */
    void stop() {
        mCapturing = false;
    }

    void join() {
        try {
            mThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    boolean isCapturing() {
        return mCapturing;
    }

    /** Queues raw input for the codec; dropped when not capturing or the codec is behind. */
    void offer(byte[] data, long ptsUs) {
        if (mCapturing) mInput.offer(new Input(data, ptsUs));
    }

    /** Time of a byte offset inside one input (audio splits its PCM over several codec buffers). */
    long offsetUs(int byteOffset) {
        return 0;
    }

    @Override
    public void run() {
        try {
            long lastPts = 0;
            while (true) {
                Input in = mInput.poll(10, TimeUnit.MILLISECONDS);
                if (in != null) {
                    feed(in.data, in.ptsUs, 0);
                    lastPts = in.ptsUs;
                } else if (!mCapturing) {
                    feed(null, lastPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                    break;
                }
                drain(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "encoding failed", e);
        } finally {
            try {
                mCodec.stop();
            } catch (Exception ignored) {
            }
            mCodec.release();
        }
    }

    private void feed(byte[] data, long ptsUs, int flags) {
        ByteBuffer[] buffers = mCodec.getInputBuffers();
        int off = 0;
        while (true) {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer buf = buffers[index];
            buf.clear();
            int n = data == null ? 0 : Math.min(buf.remaining(), data.length - off);
            if (n > 0) buf.put(data, off, n);
            mCodec.queueInputBuffer(index, 0, n, ptsUs + offsetUs(off), flags);
            off += n;
            if (data == null || off >= data.length) return;
        }
    }

    /** Hands encoded output to the muxer; with untilEos it waits (up to 2 s) for the end of stream. */
    private void drain(boolean untilEos) {
        ByteBuffer[] buffers = mCodec.getOutputBuffers();
        long deadline = System.currentTimeMillis() + 2000;
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEos || System.currentTimeMillis() > deadline) return;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                buffers = mCodec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrack = mMuxer.addTrack(this, mCodec.getOutputFormat());
            } else if (index >= 0) {
                // codec config (csd) reaches the muxer in the output format
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
                    ByteBuffer buf = buffers[index];
                    buf.position(mInfo.offset);
                    buf.limit(mInfo.offset + mInfo.size);
                    mMuxer.writeSampleData(this, mTrack, buf, mInfo);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}
