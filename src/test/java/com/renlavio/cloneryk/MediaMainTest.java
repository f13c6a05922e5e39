/*
 * Drives MainActivity under Robolectric against the encoder host that MediaTestSupport sets up,
 * and checks what the record buttons leave behind. Each test starts from setUp: a storage volume
 * with room, a launched main screen, 720×480 video with sound switched on through the GlobalValue
 * application, and then connect. Tests press buttons by calling the click handlers directly, then
 * poll the main looper until the recording layout, a dialog or the application's FilesList
 * changes. Limits that would take minutes are reached by writing the activity's timecount forward
 * while its record loop runs.
 */
package com.renlavio.cloneryk;

import android.os.Environment;
import android.view.View;

import com.renlavio.encoder.MediaTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.renlavio.cloneryk.CameraTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Recording with sound from the main screen's record button. */
@RunWith(RobolectricTestRunner.class)
public class MediaMainTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    GlobalValue global;

    @Before
    public void setUp() throws Exception {
        // The volume has 1<<20 blocks in all, with 1<<19 of them both free and available, so the
        // recordings' storage reports room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);   // 2 GB free
        controller = launchMain();
        main = controller.get();
        // Registers an H.264 encoder whose buffers hold one 720×480 NV12 frame of 518,400 bytes,
        // and resets the microphone tone.
        MediaTestSupport.setUpHost(720, 480);    // 480P recording; the microphone hears a tone
        global = (GlobalValue) RuntimeEnvironment.getApplication();
        // Sound is on for every recording in this class; tests set other GlobalValue fields
        // themselves before pressing a button.
        global.iAudioWhileRec = 1;
        connect(main);
    }

    @After
    public void tearDown() {
        // Ends the lifecycle of the activity launched in setUp, in the order Android itself uses.
        controller.pause().stop().destroy();
    }

    @Test
    public void recordButtonRecordsIntoAListedFileWhileTheMicBarMoves() throws Exception {
        main.onHightRecordClicked(null);
        NumberProgressBar mic = (NumberProgressBar) main.findViewById(R.id.micprogress);
        // The bar's progress field is read by reflection; passing 50 shows the bar follows the
        // microphone rather than staying at zero.
        waitUntil(() -> (int) ReflectionHelpers.getField(mic, "progress") > 50);     // the tone: about 74
        assertEquals(View.VISIBLE, main.findViewById(R.id.recordinglayout).getVisibility());
        // Fifty rounds of idling the main looper and sleeping 20 ms keep the recording going for
        // at least one second.
        for (int i = 0; i < 50; i++) {
            idle();
            sleep(20);
        }
        String path = com.renlavio.encoder.MediaMuxerWrapper.getRecordingFilePath();
        main.onStopButtonClicked(null);
        // The wait ends once a dialog with a play button shows; the file and list checks come
        // after it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.playbutton) != null);

        File file = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "VendorApp/video"), file.getParentFile());
        assertTrue(file.getName().matches("HCWH\\d{14}\\.mp4"));
        Files listed = global.FilesList.get(0);
        assertEquals(file.getName(), listed.getName());
        assertEquals(file.length(), listed.getSize());
        // 720*480*3/2*10 = 5,184,000 bytes is ten raw NV12 frames, and the host encoder outputs
        // each frame uncompressed.
        assertTrue(listed.getSize() > 720 * 480 * 3 / 2 * 10);
        assertNotNull(listed.getUuid());
    }

    /** The record loop's limits: the set duration stops and says so; unconfirmed, 10 minutes ask to register. */
    @Test
    public void recordingStopsAtItsDurationAndAsksToRegisterAtTenMinutes() throws Exception {
        global.iVideoDuration = 3;
        main.onHightRecordClicked(null);
        waitUntil(() -> main.timecount > 0);     // the record loop has started counting
        // 3*60 = 180 is the 3-minute duration in the counter's unit, as 600 stands for ten minutes
        // below; jumping there avoids waiting in real time.
        main.timecount = 3 * 60;
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Recording finished as set, after 3 minutes.",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, main.findViewById(R.id.recordinglayout).getVisibility());
        assertEquals(1, global.FilesList.size());

        ShadowAlertDialog.reset();
        global.iVideoDuration = 0;
        global.iRegistation = 1;     // sent, but the licence server has not confirmed it
        main.timecount = 0;          // still the first recording's count until the new loop starts
        main.onHightRecordClicked(null);
        // This wait only works because timecount was zeroed, since the first recording's count
        // would pass it at once.
        waitUntil(() -> main.timecount > 0);
        // iVideoDuration 0 keeps the duration message from coming first, so the dialog expected is
        // the registration one.
        main.timecount = 600;
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.regalert),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Share, then small video: a clip of the short-video duration is recorded, stops by itself and is listed. */
    @Test
    public void shortClipStopsAfterItsDurationAndIsListed() throws Exception {
        global.iShortVideoDuration = 2;
        long started = System.currentTimeMillis();
        main.onLowRecordClicked(null);
        assertTrue(main.getCameraHandler().isRecording());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gifprogress).getVisibility());
        waitUntil(() -> !main.getCameraHandler().isRecording() && global.FilesList.size() == 1);
        // At least 1500 ms for the 2 set in iShortVideoDuration, leaving 500 ms of slack for
        // timing.
        assertTrue(System.currentTimeMillis() - started >= 1500);
        assertTrue(new File(global.FilesList.get(0).getPath(), global.FilesList.get(0).getName()).length() > 0);
    }

    /** Leaving the screen while recording saves the recording and lists it. */
    @Test
    public void leavingTheScreenWhileRecordingSavesTheRecording() throws Exception {
        main.onHightRecordClicked(null);
        waitUntil(() -> main.findViewById(R.id.recordinglayout).getVisibility() == View.VISIBLE);
        sleep(500);
        String path = com.renlavio.encoder.MediaMuxerWrapper.getRecordingFilePath();
        // No stop button is pressed, and the list is checked without idling, so the pause and stop
        // alone must save the file.
        controller.pause().stop();
        assertEquals(1, global.FilesList.size());
        assertEquals(new File(path).getName(), global.FilesList.get(0).getName());
        assertTrue(new File(path).length() > 0);
        // Resumed again so that tearDown's pause, stop and destroy start from a resumed activity.
        controller.start().resume();
    }
}
