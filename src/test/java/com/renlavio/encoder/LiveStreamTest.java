/*
 * Streams from MediaMuxerWrapper to a local nginx RTMP server and checks the RESConnectionListener
 * results. Each test gets a free port, and the tests that need a server start nginx on it with a
 * temporary folder to record into. Listener calls are noted as short strings in one list, which
 * the test polls with waitFor. A working stream is checked by parsing the FLV file nginx recorded.
 * A port with no server gives open -1, an unknown application gives -2, and a killed server gives
 * a write error. tearDown kills any nginx still running.
 */
package com.renlavio.encoder;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renlavio.core.listener.RESConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because listener calls may arrive while the test thread is polling the list
     * through waitFor.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final RESConnectionListener listener = new RESConnectionListener() {
        @Override
        public void onOpenConnectionResult(int result) {
            events.add("open " + result);
        }

        @Override
        public void onWriteError(int errno) {
            events.add("write " + errno);
        }

        @Override
        public void onCloseConnectionResult(int result) {
            events.add("close " + result);
        }
    };
    /**
     * Stays null in tests without a server; a test that kills nginx itself sets it back to null so
     * tearDown skips it.
     */
    private Process nginx;
    private int port;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.setUpHost(320, 240);
        // Chosen even when no server starts, so the unreachable test connects to a port nothing
        // listens on.
        port = MediaTestSupport.freePort();
    }

    @After
    public void tearDown() throws Exception {
        if (nginx != null) {
            nginx.destroy();
            nginx.waitFor();
        }
    }

    /**
     * Creates both encoders on the muxer before startRecording; the audio encoder is not kept, and
     * the video one is returned so frames can be fed to it.
     */
    private MediaVideoEncoder live(MediaMuxerWrapper muxer) {
        MediaVideoEncoder video = new MediaVideoEncoder(muxer, 320, 240, 500000);
        new MediaAudioEncoder(muxer, 2, 0, null);
        muxer.startRecording();
        return video;
    }

    /**
     * Feeds one blue 320×240 bitmap count times, 40 ms apart, about 25 a second, so 25 frames last
     * roughly one second.
     */
    private static void frames(MediaVideoEncoder video, int count) throws Exception {
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int i = 0; i < count; i++) {
            video.frameAvailable(picture);
            Thread.sleep(40);
        }
    }

    @Test
    public void streamReachesTheServerWhichRecordsVideoAndAudio() throws Exception {
        nginx = MediaTestSupport.startNginx(tmp.getRoot(), port);
        String saved = new File(tmp.getRoot(), "HCWH.mp4").getPath();
        // With a local path besides the URL, the stream is also saved as a file, which is checked
        // at the end.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(saved, "rtmp://127.0.0.1:" + port + "/live", "key1", listener);
        MediaVideoEncoder video = live(muxer);
        // The list's text is the failure message, showing which events did arrive.
        assertTrue(events.toString(), MediaTestSupport.waitFor(() -> events.contains("open 0"), 5000));
        frames(video, 25);
        muxer.stopRecording();
        assertTrue(MediaTestSupport.waitFor(() -> events.contains("close 0"), 2000));
        // Exactly these two events are allowed, so no write error may occur during the stream.
        assertEquals("[open 0, close 0]", events.toString());

        File flv = new File(tmp.getRoot(), "key1.flv");
        // nginx may still be writing after the close, so this waits for more than 320*240*20 =
        // 1,536,000 bytes, less than the 25 frames of 115,200 bytes sent.
        assertTrue(MediaTestSupport.waitFor(() -> flv.length() > 320 * 240 * 20, 3000));
        int video0 = -1, audio0 = -1, videoFrames = 0, audioFrames = 0;
        // In FLV, tag type 9 is video and 8 is audio, and the second body byte is the packet type:
        // 0 for a sequence header, 1 for frame data. The loop notes the first header of each kind
        // and counts the frames.
        List<Object[]> tags = MediaTestSupport.flvTags(flv);
        for (int i = 0; i < tags.size(); i++) {
            byte[] body = (byte[]) tags.get(i)[1];
            if ((int) tags.get(i)[0] == 9 && body[1] == 0 && video0 < 0) video0 = i;
            if ((int) tags.get(i)[0] == 9 && body[1] == 1) videoFrames++;
            if ((int) tags.get(i)[0] == 8 && body[1] == 0 && audio0 < 0) audio0 = i;
            if ((int) tags.get(i)[0] == 8 && body[1] == 1) audioFrames++;
        }
        assertTrue("AVC sequence header", video0 >= 0);
        assertTrue("AAC sequence header", audio0 >= 0);
        assertArrayEquals(new byte[]{(byte) 0xaf, 0, 0x12, 0x10}, (byte[]) tags.get(audio0)[1]);   // AAC LC 44100 stereo
        assertTrue("video frames " + videoFrames, videoFrames >= 10);
        assertTrue("audio frames " + audioFrames, audioFrames >= 10);
        assertTrue(new File(saved).length() > 0);     // live save "yes": kept as a recording too
    }

    @Test
    public void unreachableServerGivesNonZeroOpenResult() throws Exception {
        // A null path means no local file, so getRecordingFilePath gives an empty string.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(null, "rtmp://127.0.0.1:" + port + "/live/", "key2", listener);
        live(muxer);
        assertTrue(MediaTestSupport.waitFor(() -> !events.isEmpty(), 5000));
        assertEquals("[open -1]", events.toString());
        assertEquals("", MediaMuxerWrapper.getRecordingFilePath());
        muxer.stopRecording();
        // The close callback still comes after a failed open, and it reports -1.
        assertTrue(MediaTestSupport.waitFor(() -> events.size() == 2, 2000));
        assertEquals("close -1", events.get(1));
    }

    @Test
    public void serverRefusingTheAppGivesNonZeroOpenResult() throws Exception {
        nginx = MediaTestSupport.startNginx(tmp.getRoot(), port);
        // The server runs but has no application of this name, which gives -2 rather than the -1
        // of no connection.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(null, "rtmp://127.0.0.1:" + port + "/nosuchapp/", "key3", listener);
        live(muxer);
        assertTrue(MediaTestSupport.waitFor(() -> !events.isEmpty(), 5000));
        muxer.stopRecording();
        assertEquals("open -2", events.get(0));
    }

    @Test
    public void serverGoingAwayGivesWriteError() throws Exception {
        nginx = MediaTestSupport.startNginx(tmp.getRoot(), port);
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(null, "rtmp://127.0.0.1:" + port + "/live/", "key4", listener);
        MediaVideoEncoder video = live(muxer);
        assertTrue(MediaTestSupport.waitFor(() -> events.contains("open 0"), 5000));
        frames(video, 5);
        assertTrue(new File(tmp.getRoot(), "key4.flv").exists());     // joined with the trailing '/'
        // Kills the server mid-stream and resets the field to null so tearDown does not destroy it
        // again.
        nginx.destroy();
        nginx.waitFor();
        nginx = null;
        // More frames, so that writes reach the closed connection and a write error is reported.
        frames(video, 25);
        assertTrue(events.toString(), MediaTestSupport.waitFor(() -> events.size() > 1, 2000));
        muxer.stopRecording();
        // Either errno passes; the event after the open must be a write error.
        assertTrue(events.get(1), events.get(1).equals("write 32") || events.get(1).equals("write 104"));
    }
}
