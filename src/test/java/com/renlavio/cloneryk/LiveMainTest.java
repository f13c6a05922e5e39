package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.renlavio.encoder.MediaTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.renlavio.cloneryk.CameraTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live streaming from the main screen's custom RTMP form to an RTMP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LiveMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<MainActivity> controller;
    MainActivity main;
    GlobalValue global;
    Process nginx;
    int port;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.setUpHost(720, 480);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);   // 2 GB free
        port = MediaTestSupport.freePort();
        controller = launchMain();
        main = controller.get();
        global = (GlobalValue) RuntimeEnvironment.getApplication();
        global.iLiveRes = 2;
        global.iAudioWhileRec = 1;      // sound with the recording (and played back)
        connect(main);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        if (nginx != null) {
            nginx.destroy();
            nginx.waitFor();
        }
    }

    void startCustomLive(String url, String key) {
        main.BeforeLiveCustomDialog();
        Dialog form = main.liveCustomDialog;
        ((EditText) form.findViewById(R.id.rtmpurl)).setText(url);
        ((EditText) form.findViewById(R.id.streamkey)).setText(key);
        form.findViewById(R.id.startlive).performClick();
    }

    int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void customFormStreamsPictureAndSoundThatTheServerRecords() throws Exception {
        nginx = MediaTestSupport.startNginx(tmp.getRoot(), port);
        global.iLiveSaveOption = 0;     // yes: keep it as a recording too
        startCustomLive("rtmp://127.0.0.1:" + port + "/live/", "fromform");
        waitUntil(() -> visibility(R.id.micprogress) == View.VISIBLE && visibility(R.id.aspectimg) == View.GONE);
        assertEquals(View.VISIBLE, visibility(R.id.recordinglayout));
        for (int i = 0; i < 75; i++) {
            idle();
            sleep(20);
        }
        main.onStopButtonClicked(null);
        waitUntil(() -> visibility(R.id.aspectimg) == View.VISIBLE);
        // stopped as a live: the next recording goes to no server
        Object handler = ReflectionHelpers.getField(main, "mCameraHandler");
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "mThread"), "mLiveUrl"));

        File flv = new File(tmp.getRoot(), "fromform.flv");
        int[] counts = new int[10];
        MediaTestSupport.waitFor(() -> {
            counts[8] = counts[9] = 0;
            if (flv.exists()) for (Object[] tag : MediaTestSupport.flvTags(flv)) counts[(int) tag[0]]++;
            return counts[8] > 5 && counts[9] > 5;
        }, 5000);
        assertTrue("audio, video tags: " + counts[8] + ", " + counts[9], counts[8] > 5 && counts[9] > 5);
        String kept = global.FilesList.get(0).getPath() + global.FilesList.get(0).getName();
        assertTrue(kept, kept.endsWith(".mp4") && new File(kept).length() > 0);
    }

    @Test
    public void serverThatIsNotRunningGivesCannotConnectAndNoLiveControls() throws Exception {
        global.iLiveSaveOption = 1;
        startCustomLive("rtmp://127.0.0.1:" + port + "/live/", "key");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.cannot_connect_liveserver), shadowOf(alert).getMessage().toString());
        assertEquals(View.GONE, visibility(R.id.recordinglayout));
        assertEquals(View.VISIBLE, visibility(R.id.aspectimg));
        assertTrue(global.FilesList.isEmpty());
    }
}
