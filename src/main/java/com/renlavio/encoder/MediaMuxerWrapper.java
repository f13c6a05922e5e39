/*
 * Joins the video and audio encoders of one recording or live session: their output goes to an
 * MP4 file (MediaMuxer) when outputPath is given and over RTMP when rtmpUrl is given.
 */
package com.renlavio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.renlavio.core.listener.RESConnectionListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    private static String sRecordingPath;

    private final MediaMuxer mMuxer;
    private final LiveSender mLive;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mTracks;
    private boolean mMuxerStarted;

    public MediaMuxerWrapper(String outputPath, String rtmpUrl, String rtmpPlayPath, RESConnectionListener listener) throws IOException {
        // a live stream that isn't kept has no file: an empty path, whose size reads 0
        sRecordingPath = outputPath != null ? outputPath : "";
        if (outputPath != null) {
            new File(outputPath).getParentFile().mkdirs();
            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            mMuxer = null;
        }
        mLive = rtmpUrl != null ? new LiveSender(rtmpUrl, rtmpPlayPath, listener) : null;
    }

    /** The current or last recording's path (null before any). */
    public static String getRecordingFilePath() {
        return sRecordingPath;
    }

    public void startRecording() {
        if (mLive != null) mLive.start();
        for (MediaEncoder encoder : mEncoders) encoder.start();
    }

    /** Ends the encoders, finishes the file and closes the live connection. */
    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) encoder.stop();
        for (MediaEncoder encoder : mEncoders) encoder.join();
        if (mMuxer != null) {
            try {
                synchronized (this) {
                    if (mMuxerStarted) mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop: " + e);
            }
            mMuxer.release();
        }
        if (mLive != null) mLive.stop();
    }

    void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /** The file starts once every encoder has its track. */
    synchronized int addTrack(MediaEncoder encoder, MediaFormat format) {
        int track = -1;
        if (mMuxer != null) {
            track = mMuxer.addTrack(format);
            if (++mTracks == mEncoders.size()) {
                mMuxer.start();
                mMuxerStarted = true;
            }
        }
        if (mLive != null) mLive.addTrack(encoder instanceof MediaVideoEncoder, format);
        return track;
    }

    synchronized void writeSampleData(MediaEncoder encoder, int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mMuxerStarted) mMuxer.writeSampleData(track, data, info);
        if (mLive != null) mLive.write(encoder instanceof MediaVideoEncoder, data, info);
    }
}
