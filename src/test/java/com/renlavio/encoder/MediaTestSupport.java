/*
 * Sets up the host side that the encoder tests run against. setUpHost must run before each test:
 * it registers an H.264 encoder that wraps each raw frame, resets the static tone and records, and
 * gives every AudioRecord a 16-bit 44,100 Hz microphone that sleeps as long as its samples last.
 * The microphone threads read toneAmplitude, and TrackShadow fills its static maps from the
 * muxer's calls for tests to read afterwards. The other helpers poll the main looper until a
 * condition holds, find a free port, start and wait for nginx from a config template, and split an
 * FLV file into its tags.
 */
package com.renlavio.encoder;

import android.media.AudioRecord;
import android.media.MediaMuxer;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the encoder tests: codecs, a microphone that runs in real time, an RTMP server. */
public final class MediaTestSupport {
    /** Amplitude of the 440 Hz tone that the stand-in microphone gives (0: silence). */
    static volatile int toneAmplitude = 8000;
    /** Audio source of each AudioRecord opened. */
    static final List<Integer> audioSources = Collections.synchronizedList(new ArrayList<Integer>());

    private MediaTestSupport() {
    }

    /**
     * The device's H.264 codec: its buffers hold a whole frame, and each output is the frame as one IDR
     * slice (Annex B start code, NAL header 0x65, the NV12 bytes). AAC keeps Robolectric's pass-through.
     */
    public static void setUpHost(int width, int height) {
        // Input holds one NV12 frame, w*h*3/2, for example 115,200 bytes at 320×240; output holds
        // 5 bytes more for the prefix.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(width * height * 3 / 2, width * height * 3 / 2 + 5,
                (in, out) -> {
                    // An empty input, such as an end-of-stream buffer, yields an empty output.
                    if (in.hasRemaining()) out.put(new byte[]{0, 0, 0, 1, 0x65}).put(in);
                }));
        // Statics outlive a test in the same JVM, so each setup restores the tone and empties the
        // lists.
        toneAmplitude = 8000;
        audioSources.clear();
        TrackShadow.tracks.clear();
        TrackShadow.samples.clear();
        // Each AudioRecord opened after this gets its own source, with its own frame counter and
        // its record's channel count.
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> {
            audioSources.add(record.getAudioSource());
            final int channels = record.getChannelCount();
            return new ShadowAudioRecord.AudioRecordSource() {
                // Counts frames across reads, so the sine wave has no jump between buffers.
                long frame;

                @Override
                public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                    // Two bytes per sample per channel: a 4096-byte stereo read is 1024 frames,
                    // and any remainder of size is left unfilled.
                    int frames = size / (2 * channels);
                    try {
                        // Sleeps as long as the frames last at 44,100 Hz, for example 1024 frames
                        // for 23 ms (rounded down), so the microphone runs in about real time.
                        Thread.sleep(frames * 1000L / 44100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    for (int i = 0; i < frames; i++, frame++) {
                        // A 440 Hz sine at 44,100 frames a second with toneAmplitude as its peak;
                        // the field is read on every sample, so a change applies mid-buffer.
                        short s = (short) (toneAmplitude * Math.sin(2 * Math.PI * 440 * frame / 44100));
                        for (int c = 0; c < channels; c++) {
                            // Little-endian, low byte first, with the same sample in every channel
                            // of a frame.
                            buf[off + (i * channels + c) * 2] = (byte) s;
                            buf[off + (i * channels + c) * 2 + 1] = (byte) (s >> 8);
                        }
                    }
                    return frames * 2 * channels;
                }
            };
        });
    }

    /** Runs the main looper until cond holds or ms pass. */
    public static boolean waitFor(Callable<Boolean> cond, long ms) throws Exception {
        // The condition is checked before any idling, so a true one returns at once, and false
        // comes only after the deadline. Each round runs pending main-looper work, so UI callbacks
        // can make the condition true.
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Debian's nginx with the RTMP module, configured by src/test/resources/nginx-rtmp.conf, recording into dir. */
    public static Process startNginx(File dir, int port) throws Exception {
        String conf;
        try (InputStream in = MediaTestSupport.class.getResourceAsStream("/nginx-rtmp.conf")) {
            conf = new String(readAll(in), StandardCharsets.UTF_8);
        }
        File file = new File(dir, "nginx.conf");
        // Fills @PORT@ and @DIR@ in the template and writes the result as nginx.conf in dir.
        Files.write(file.toPath(), conf.replace("@PORT@", String.valueOf(port)).replace("@DIR@", dir.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
        // -p makes dir, with a trailing slash, nginx's prefix; all output goes to nginx.out for
        // the error message.
        Process nginx = new ProcessBuilder("nginx", "-p", dir.getAbsolutePath() + "/", "-c", file.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
        // Up to 100 tries 50 ms apart, about five seconds, until a connection is accepted.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return nginx;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        nginx.destroy();
        throw new IllegalStateException("nginx did not start: " + new String(Files.readAllBytes(new File(dir, "nginx.out").toPath())));
    }

    /** FLV tags of a recorded file: {type, body}. */
    public static List<Object[]> flvTags(File flv) throws Exception {
        byte[] b = Files.readAllBytes(flv.toPath());
        List<Object[]> tags = new ArrayList<>();
        // Skips the 9-byte FLV header and the 4-byte previous-tag size that follows it; each round
        // needs a whole 11-byte tag header.
        for (int p = 13; p + 11 <= b.length; ) {
            // Bytes 1 to 3 of the tag header give the body size as a 24-bit big-endian number.
            int size = ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
            // A tag cut off at the end, as in a file still being written, ends the list.
            if (p + 11 + size > b.length) break;
            byte[] body = new byte[size];
            System.arraycopy(b, p + 11, body, 0, size);
            // Only the low 5 bits are the tag type: 8 for audio, 9 for video.
            tags.add(new Object[]{b[p] & 0x1f, body});
            // Moves past the header, the body and the 4-byte size that follows each tag.
            p += 11 + size + 4;
        }
        return tags;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at the first read that returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** MediaMuxer as Robolectric has it, also noting each track's format and sample sizes. */
    @Implements(MediaMuxer.class)
    public static class TrackShadow extends ShadowMediaMuxer {
        /**
         * Static so tests can read them after the muxer is gone, and synchronized because the
         * muxer's calls may come from threads other than the test's.
         */
        static final List<Map<String, Object>> tracks = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
        static final Map<Integer, List<Integer>> samples = Collections.synchronizedMap(new HashMap<Integer, List<Integer>>());

        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            Map<String, Object> format = new HashMap<>();
            for (int i = 0; i < keys.length; i++) format.put(keys[i], values[i]);
            tracks.add(format);
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int track, ByteBuffer buf, int offset, int size, long ptsUs, int flags) {
            // Keeps one list of sizes per track number, created on that track's first sample.
            List<Integer> sizes = samples.get(track);
            if (sizes == null) samples.put(track, sizes = Collections.synchronizedList(new ArrayList<Integer>()));
            sizes.add(size);
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, track, buf, offset, size, ptsUs, flags);
        }
    }
}
