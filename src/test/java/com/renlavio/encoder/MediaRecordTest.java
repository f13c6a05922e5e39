/*
 * Checks local recording through MediaMuxerWrapper with no stream. TrackShadow replaces MediaMuxer
 * so that each track's format and sample sizes can be inspected afterwards. setUpHost supplies the
 * H.264 encoder and a microphone that plays a tone in real time. The tests cover the muxed video
 * and audio tracks, the microphone level callback, playback into AudioTrack, and
 * MediaAudioEncoder.waitthreadterminate blocking until the recording ends.
 */
package com.renlavio.encoder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTestSupport.TrackShadow.class)
public class MediaRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        MediaTestSupport.setUpHost(320, 240);
    }

    @Test
    public void recordingWritesVideoAndAudioTracksAtTheSetSize() throws Exception {
        String path = new File(tmp.getRoot(), "video/HCWH01012024000000.mp4").getPath();
        // Null URL, key and listener make this a local recording only.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(path, null, null, null);
        MediaVideoEncoder video = new MediaVideoEncoder(muxer, 320, 240, 1000000);
        new MediaAudioEncoder(muxer, 2, 0, null);
        muxer.startRecording();
        // The picture is 640×480, but the encoder's input holds only 320×240, so the sample sizes
        // asserted below show each picture is brought to the encoder's size.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int i = 0; i < 10; i++) {
            video.frameAvailable(picture);
            Thread.sleep(40);
        }
        muxer.stopRecording();

        assertEquals(path, MediaMuxerWrapper.getRecordingFilePath());
        List<Map<String, Object>> tracks = MediaTestSupport.TrackShadow.tracks;
        assertEquals(2, tracks.size());
        // The order in which tracks were added is not assumed; the video track is picked by its
        // MIME type.
        Map<String, Object> v = tracks.get(0).get("mime").equals("video/avc") ? tracks.get(0) : tracks.get(1);
        Map<String, Object> a = v == tracks.get(0) ? tracks.get(1) : tracks.get(0);
        assertEquals(320, v.get("width"));
        assertEquals(240, v.get("height"));
        assertEquals("audio/mp4a-latm", a.get("mime"));
        assertEquals(44100, a.get("sample-rate"));
        assertEquals(2, a.get("channel-count"));
        long total = 0;
        // tracks.indexOf(v) is used as the track number given to nativeWriteSampleData, so the
        // list order must match the muxer's track numbering.
        List<Integer> frames = MediaTestSupport.TrackShadow.samples.get(tracks.indexOf(v));
        assertTrue("frames " + frames, frames.size() >= 5);
        // 5 + 115,200 = 115,205: the start code and NAL header that the host encoder puts before
        // each NV12 frame.
        for (int size : frames) assertEquals(5 + 320 * 240 * 3 / 2, size);      // IDR NAL of one NV12 frame
        for (List<Integer> sizes : MediaTestSupport.TrackShadow.samples.values()) for (int size : sizes) total += size;
        assertTrue(total > frames.size() * 320 * 240 * 3 / 2);   // sound too
        // The file must hold exactly the sample bytes, nothing more.
        assertEquals(total, new File(path).length());
    }

    @Test
    public void micLevelFollowsTheSound() throws Exception {
        final List<Integer> levels = Collections.synchronizedList(new ArrayList<Integer>());
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(tmp.getRoot(), "a.mp4").getPath(), null, null, null);
        // The callback gets the microphone level while recording; the list is synchronized because
        // it is filled while the test thread reads it.
        new MediaAudioEncoder(muxer, 1, 1, new MediaAudioEncoder.ResultCallBack() {
            @Override
            public void callback(int volume) {
                levels.add(volume);
            }
        });
        muxer.startRecording();
        // Waits for more than three levels first, so the loud reading comes from the steady tone.
        assertTrue(MediaTestSupport.waitFor(() -> levels.size() > 3, 2000));
        int loud = levels.get(levels.size() - 1);
        // The field is volatile, so the microphone's reading thread sees the silence on its next
        // samples.
        MediaTestSupport.toneAmplitude = 0;
        boolean silent = MediaTestSupport.waitFor(() -> levels.get(levels.size() - 1) == 0, 2000);
        muxer.stopRecording();
        assertTrue("level " + loud, loud > 60 && loud < 90);     // 8000 peak: -15 dBFS
        assertTrue(silent);
        assertEquals(Collections.singleton(MediaRecorder.AudioSource.CAMCORDER), new HashSet<>(MediaTestSupport.audioSources));
    }

    @Test
    public void soundIsPlayedBackOnlyWhilePlayBackIsOn() throws Exception {
        final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());
        // Counts the bytes of each AudioTrack write; the listener is removed in finally because
        // ShadowAudioTrack holds it statically.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> played.add(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(tmp.getRoot(), "b.mp4").getPath(), null, null, null);
            MediaAudioEncoder audio = new MediaAudioEncoder(muxer, 2, 0, null);
            muxer.startRecording();
            Thread.sleep(200);
            // 200 ms of recording with playback off writes nothing to any AudioTrack.
            assertTrue(played.isEmpty());
            audio.setPlayBack(true);
            assertTrue(MediaTestSupport.waitFor(() -> played.size() > 2, 2000));
            audio.setPlayBack(false);
            // The 100 ms lets a write already under way land before n is taken; the next 200 ms
            // must add none.
            Thread.sleep(100);
            int n = played.size();
            Thread.sleep(200);
            assertEquals(n, played.size());
            muxer.stopRecording();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void waitthreadterminateReturnsOnceTheRecordingsAudioThreadHasEnded() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(tmp.getRoot(), "c.mp4").getPath(), null, null, null);
        new MediaAudioEncoder(muxer, 1, 0, null);
        muxer.startRecording();
        // waitthreadterminate blocks its caller, so it runs on another thread. Still alive after
        // 300 ms shows it waits during recording, and ended within 2 s of stopRecording shows it
        // returns.
        Thread waiter = new Thread(MediaAudioEncoder::waitthreadterminate);
        waiter.start();
        waiter.join(300);
        assertTrue(waiter.isAlive());
        muxer.stopRecording();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }
}
