/*
 * AAC ("audio/mp4a-latm", 44100 Hz) encoder of the sound. Its own thread reads the microphone
 * (AudioRecord: MIC for source 0, CAMCORDER for 1) until recording stops; PCM handed in by
 * processData takes the same path. Each chunk's level (0..100) goes to the ResultCallBack, and
 * with play-back on the sound is played through an AudioTrack.
 */
package com.renlavio.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Feeds PCM to the codec with timestamps counted from samples rather than from arrival time, so
 * gaps in reading don't shift the audio clock. start runs the base encoder thread first and then
 * the record thread. stop reverses that: it ends the record thread, then lets the base thread
 * drain and end the stream, then frees the play-back track. Both forms of processData build the
 * other layout and meet in handle, which is synchronized so that microphone and handed-in PCM
 * share one sample counter consistently.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String TAG = "MediaAudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;      // per channel
    private static final int SAMPLES_PER_FRAME = 1024;

    public interface ResultCallBack {
        void callback(int volume);
    }

    /**
     * Static so that waitthreadterminate can wait on the last recording's thread, whichever
     * instance started it.
     */
    private static volatile Thread sAudioThread;

    private final int mChannels;
    private final int mAudioSource;
    private final ResultCallBack mCallBack;
    private volatile boolean mPlayBack;
    private volatile boolean mRecording;
    private Thread mRecordThread;
    private AudioTrack mAudioTrack;
    private long mStartUs = -1;
    private long mSamples;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, int channels, int audioSource, ResultCallBack cb) {
        // Any channel count other than 1 becomes stereo. The base queue holds 50 chunks, and
        // chunks offered past that are dropped.
        super(muxer, createFormat(channels == 1 ? 1 : 2), 50);
        mChannels = channels == 1 ? 1 : 2;
        mAudioSource = audioSource;
        mCallBack = cb;
    }

    private static MediaFormat createFormat(int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE * channels);
        // One frame of 1024 16-bit samples per channel: 2048 bytes for mono, 4096 for stereo.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * 2 * channels);
        return format;
    }

    public void setPlayBack(boolean on) {
        mPlayBack = on;
    }

    /** Returns once the audio thread of the current or last recording has ended (the microphone is free). */
    public static void waitthreadterminate() {
        // Read once into a local, so the null check and the join see the same thread. The join has
        // no timeout.
        Thread t = sAudioThread;
        if (t == null) return;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    void start() {
        super.start();
        mRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioThread");
        sAudioThread = mRecordThread;
        mRecordThread.start();
    }

    @Override
    void stop() {
        mRecording = false;
        try {
            // The record thread must end before super.stop clears capturing; otherwise its last
            // chunk would be dropped by handle and offer.
            mRecordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.stop();
        // Taken because handle may be creating or writing the track on a processData caller's
        // thread.
        synchronized (this) {
            releaseTrack();
        }
    }

    private void record() {
        int channelIn = mChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        byte[] buf = new byte[SAMPLES_PER_FRAME * 2 * mChannels];
        // Rounds the minimum up to whole frames, always adding one. For example, a minimum of 3528
        // with 2048-byte frames gives (1 + 1) * 2048 = 4096.
        int size = (AudioRecord.getMinBufferSize(SAMPLE_RATE, channelIn, AudioFormat.ENCODING_PCM_16BIT) / buf.length + 1) * buf.length;
        AudioRecord record = null;
        try {
            record = new AudioRecord(mAudioSource == 0 ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER,
                    SAMPLE_RATE, channelIn, AudioFormat.ENCODING_PCM_16BIT, size);
            // An uninitialized recorder ends the thread without reading; finally still releases
            // it.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) return;
            record.startRecording();
            while (mRecording) {
                int n = record.read(buf, 0, buf.length);
                if (n < 0) break;
                // The chunk is copied because buf is reused on the next read while the copy waits
                // in the queue.
                if (n > 0) processData(Arrays.copyOf(buf, n));
            }
            record.stop();
        } catch (Exception e) {
            Log.e(TAG, "audio recording failed", e);
        } finally {
            if (record != null) record.release();
        }
    }

    public void processData(byte[] pcm16le) {
        short[] pcm = new short[pcm16le.length / 2];
        ByteBuffer.wrap(pcm16le).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        handle(pcm, pcm16le);
    }

    public void processData(short[] pcm) {
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        handle(pcm, bytes.array());
    }

    private synchronized void handle(short[] pcm, byte[] pcm16le) {
        // Drops input before start and after stop. Empty input is skipped, which keeps level from
        // dividing by zero.
        if (!isCapturing() || pcm.length == 0) return;
        if (mCallBack != null) mCallBack.callback(level(pcm));
        if (mPlayBack) {
            if (mAudioTrack == null) {
                int channelOut = mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, channelOut, AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(SAMPLE_RATE, channelOut, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                mAudioTrack.play();
            }
            mAudioTrack.write(pcm16le, 0, pcm16le.length);
        } else {
            // Turning play-back off frees the track at the next chunk.
            releaseTrack();
        }
        if (mStartUs < 0) mStartUs = System.nanoTime() / 1000;
        // The time is the first chunk's clock plus the samples sent so far. With stereo, 2048
        // shorts are 1024 frames, so the next chunk comes about 23219 µs later.
        offer(pcm16le, mStartUs + mSamples * 1000000L / SAMPLE_RATE);
        mSamples += pcm.length / mChannels;
    }

    private void releaseTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /** RMS level in dB, -60..0 dBFS mapped to 0..100. */
    private static int level(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        double rms = Math.sqrt(sum / pcm.length);
        // Keeps log10 away from zero; silence reads 0.
        if (rms < 1) return 0;
        double db = 20 * Math.log10(rms / 32768);
        // For example, rms 3277 is about -20 dBFS, and (-20 + 60) * 100 / 60 gives 66. Full scale
        // reads 100.
        return (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
    }

    @Override
    long offsetUs(int byteOffset) {
        // Used by feed when a chunk spans codec buffers. For stereo, 4096 bytes are 1024 frames,
        // which is 23219 µs. Frames are counted first by integer division.
        return byteOffset / (2L * mChannels) * 1000000L / SAMPLE_RATE;
    }
}
