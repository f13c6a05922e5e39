/*
 * Live part of MediaMuxerWrapper: packs the encoders' output as FLV tag bodies (AVC and AAC,
 * each led by its sequence header) and publishes them over RTMP from its own thread. The
 * listener hears the results on the main thread.
 */
package com.renlavio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renlavio.core.listener.RESConnectionListener;

import net.rtmp.RtmpPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LiveSender implements Runnable {
    private static final String TAG = "LiveSender";
    private static final int TIMEOUT_MS = 5000;
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final String mUrl;
    private final RESConnectionListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BlockingQueue<Packet> mQueue = new LinkedBlockingQueue<>(500);
    private final RtmpPublisher mPublisher = new RtmpPublisher();
    private volatile boolean mStopping, mOpen, mFailed;
    private Thread mThread;
    private long mBaseUs = -1;
    private int mLastTs;

    private static class Packet {
        final boolean video;
        final int ts;
        final byte[] body;

        Packet(boolean video, int ts, byte[] body) {
            this.video = video;
            this.ts = ts;
            this.body = body;
        }
    }

    /** The stream goes to the URL joined with the stream key (URLs come with and without a trailing '/'). */
    LiveSender(String rtmpUrl, String playPath, RESConnectionListener listener) {
        mUrl = rtmpUrl.endsWith("/") ? rtmpUrl + playPath : rtmpUrl + "/" + playPath;
        mListener = listener;
    }

    void start() {
        mThread = new Thread(this, TAG);
        mThread.start();
    }

    /** Sends what is queued (up to 3 s), closes the connection and reports it. */
    void stop() {
        mStopping = true;
        try {
            mThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mPublisher.close();
        report(2, mOpen ? 0 : -1);
    }

    @Override
    public void run() {
        try {
            mPublisher.connect(mUrl, TIMEOUT_MS);
        } catch (IOException e) {
            Log.e(TAG, "connect " + mUrl + ": " + e);
            fail();
            if (!mStopping) report(0, e instanceof RtmpPublisher.RefusedException ? -2 : -1);
            return;
        }
        mOpen = true;
        report(0, 0);
        try {
            while (true) {
                Packet p = mQueue.poll(100, TimeUnit.MILLISECONDS);
                if (p == null) {
                    if (mStopping) break;
                } else if (p.video) {
                    mPublisher.writeVideo(p.ts, p.body);
                } else {
                    mPublisher.writeAudio(p.ts, p.body);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "send: " + e);
            fail();
            if (!mStopping) report(1, errno(e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sequence header of a track, from the codec's csd-0/csd-1 (AAC's config built from the format when absent). */
    synchronized void addTrack(boolean video, MediaFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (video) {
            byte[] sps = nal(format, "csd-0"), pps = nal(format, "csd-1");
            out.write(0x17);
            out.write(new byte[]{0, 0, 0, 0, 1}, 0, 5);     // AVC sequence header, cts 0, configurationVersion 1
            out.write(sps.length > 3 ? sps[1] : 0);
            out.write(sps.length > 3 ? sps[2] : 0);
            out.write(sps.length > 3 ? sps[3] : 0);
            out.write(0xff);                                  // 4-byte NALU lengths
            out.write(0xe0 | (sps.length > 0 ? 1 : 0));
            writeWithLength(out, sps, 2);
            out.write(pps.length > 0 ? 1 : 0);
            writeWithLength(out, pps, 2);
        } else {
            byte[] asc = bytes(format, "csd-0");
            if (asc.length == 0) {
                int rate = 0;
                while (rate < AAC_RATES.length - 1 && AAC_RATES[rate] != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) rate++;
                int config = (2 << 11) | (rate << 7) | (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3);   // AAC LC
                asc = new byte[]{(byte) (config >> 8), (byte) config};
            }
            out.write(0xaf);
            out.write(0);
            out.write(asc, 0, asc.length);
        }
        enqueue(new Packet(video, mLastTs, out.toByteArray()));
    }

    /** One encoded frame: AVC NAL units with 4-byte lengths, or a raw AAC frame. */
    synchronized void write(boolean video, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mBaseUs < 0) mBaseUs = info.presentationTimeUs;
        mLastTs = (int) Math.max(0, (info.presentationTimeUs - mBaseUs) / 1000);
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 16);
        boolean key = false;
        if (video) {
            out.write(new byte[]{0x27, 1, 0, 0, 0}, 0, 5);    // inter frame, AVC NALU, cts 0
            int start = startCode(bytes);
            if (start < 0) writeWithLength(out, bytes, 4);     // not Annex B: one unit
            while (start >= 0) {
                int next = nextNal(bytes, start);
                int end = next < 0 ? bytes.length : next - (next >= 4 && bytes[next - 4] == 0 ? 4 : 3);
                byte[] nal = new byte[end - start];
                System.arraycopy(bytes, start, nal, 0, nal.length);
                key |= nal.length > 0 && (nal[0] & 0x1f) == 5;
                writeWithLength(out, nal, 4);
                start = next;
            }
        } else {
            out.write(0xaf);
            out.write(1);
            out.write(bytes, 0, bytes.length);
        }
        byte[] body = out.toByteArray();
        if (key) body[0] = 0x17;                               // holds an IDR slice: key frame
        enqueue(new Packet(video, mLastTs, body));
    }

    /** Nothing more is sent on this connection. */
    private void fail() {
        mFailed = true;
        mQueue.clear();
    }

    private void enqueue(Packet p) {
        if (!mStopping && !mFailed && !mQueue.offer(p)) Log.w(TAG, "send queue full, packet dropped");
    }

    private void report(final int what, final int value) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (what == 0) mListener.onOpenConnectionResult(value);
                else if (what == 1) mListener.onWriteError(value);
                else mListener.onCloseConnectionResult(value);
            }
        });
    }

    private static int errno(IOException e) {
        String msg = String.valueOf(e.getMessage());
        if (msg.contains("Broken pipe")) return 32;     // EPIPE
        if (msg.contains("reset")) return 104;          // ECONNRESET
        if (msg.contains("closed")) return 9;           // EBADF
        return 5;                                       // EIO
    }

    /** Length of the Annex-B start code that b begins with (3 or 4), -1 if none. */
    private static int startCode(byte[] b) {
        if (b.length > 3 && b[0] == 0 && b[1] == 0 && b[2] == 1) return 3;
        if (b.length > 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) return 4;
        return -1;
    }

    /** Index after the next Annex-B start code (00 00 01) at or after from, -1 if none. */
    private static int nextNal(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) return i + 3;
        }
        return -1;
    }

    /** A csd buffer without its start code. */
    private static byte[] nal(MediaFormat format, String key) {
        byte[] b = bytes(format, key);
        int start = startCode(b);
        if (start < 0) return b;
        byte[] nal = new byte[b.length - start];
        System.arraycopy(b, start, nal, 0, nal.length);
        return nal;
    }

    private static byte[] bytes(MediaFormat format, String key) {
        ByteBuffer buf = format.containsKey(key) ? format.getByteBuffer(key) : null;
        if (buf == null) return new byte[0];
        byte[] b = new byte[buf.remaining()];
        buf.duplicate().get(b);
        return b;
    }

    private static void writeWithLength(ByteArrayOutputStream out, byte[] data, int lengthBytes) {
        for (int i = lengthBytes - 1; i >= 0; i--) out.write(data.length >> (8 * i));
        out.write(data, 0, data.length);
    }
}
