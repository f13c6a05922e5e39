/*
 * Drives MainActivity's snapshot and GIF buttons with a connected camera, then reads back what the
 * app saved. Before each test, setUp empties the application's shared FilesList and connects the
 * camera. Each capture is awaited until an entry with the wanted suffix shows up in that list. The
 * saved file is then found from the entry's path and name and checked by its format signature,
 * dimensions and pixels.
 */
package com.renlavio.cloneryk;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.renlavio.cloneryk.CameraTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Snapshots and GIFs of the camera's picture, listed as files. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GlobalValue global;

    @Before
    public void setUp() throws Exception {
        controller = launchMain();
        activity = controller.get();
        global = (GlobalValue) activity.getApplication();
        // Emptying the list first means the first entry with a given suffix is the one this test
        // produced.
        global.FilesList.clear();
        connect(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Returns the first listed entry whose name ends with suffix, or null while none is listed
     * yet; the waitUntil conditions rely on that null.
     */
    com.renlavio.cloneryk.Files listed(String suffix) {
        for (com.renlavio.cloneryk.Files f : global.FilesList)
            if (f.getName().endsWith(suffix)) return f;
        return null;
    }

    /**
     * Sets the snapshot format (0 yields a .jpg and 1 a .png, as the calls below show), triggers a
     * capture and returns the saved file. Snapshot entries must have type 1. The file is built by
     * concatenating path and name, so getPath() has to end with a separator.
     */
    File snapshotFile(int format, String suffix) throws Exception {
        global.iSnapShotFormat = format;
        activity.onStaticSnapShotClicked(null);
        waitUntil(() -> listed(suffix) != null);
        com.renlavio.cloneryk.Files entry = listed(suffix);
        assertEquals(1, entry.getType());
        return new File(entry.getPath() + entry.getName());
    }

    @Test
    public void snapshotsInJpegAndPngShowThePictureAndAreListed() throws Exception {
        // Effect 6 is set both in the settings and on the handler. The checks below expect pixel
        // (40,100), inside the first 80 px bar, to come out black.
        global.iEffectIndex = 6;
        activity.getCameraHandler().setVideoEffect(6);
        byte[] jpeg = Files.readAllBytes(snapshotFile(0, ".jpg").toPath());
        // FF D8 begins every JPEG file, and 0x89 followed by 'P' begins the PNG signature.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        byte[] png = Files.readAllBytes(snapshotFile(1, ".png").toPath());
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(640, picture.getWidth());
        assertEquals(0xff000000, picture.getPixel(40, 100));
        Bitmap lossy = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // JPEG is lossy, so its pixel only has to be near black (each channel under 0x20) rather
        // than exactly 0xff000000 as in the PNG.
        assertTrue((lossy.getPixel(40, 100) & 0xffffff) < 0x202020);
    }

    @Test
    public void gifGathersThePictureForItsDurationAndIsListedWithPlayShareAndDelete() throws Exception {
        // With a duration of 2 and resolution index 0, the header checks below expect a 320x240
        // logical screen and at least three frames.
        global.iGifDuration = 2;
        global.iGifRes = 0;
        activity.onGifSnapShotClicked(null);
        waitUntil(() -> listed(".gif") != null);
        com.renlavio.cloneryk.Files entry = listed(".gif");
        File gif = new File(entry.getPath() + entry.getName());
        byte[] data = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(data, 0, 6, "US-ASCII"));
        // GIF stores the logical width and height as little-endian 16-bit values in bytes 6-9; for
        // example, bytes 0x40 0x01 give 320.
        assertEquals(320, (data[6] & 0xff) | (data[7] & 0xff) << 8);
        assertEquals(240, (data[8] & 0xff) | (data[9] & 0xff) << 8);
        int frames = 0;
        // Counts Graphic Control Extension headers (0x21 0xF9 followed by block size 4), which
        // GIF89a writers place before animation frames. A raw byte scan can also match inside
        // image data, so only a lower bound is asserted.
        for (int i = 0; i + 2 < data.length; i++)
            if (data[i] == 0x21 && data[i + 1] == (byte) 0xf9 && data[i + 2] == 4) frames++;
        assertTrue("frames " + frames, frames >= 3);

        // The result dialog is recognised by having a delete button. Play and share must be
        // visible on it, and pressing delete must remove the file from disk.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.deletebutton) != null);
        Dialog finished = ShadowDialog.getLatestDialog();
        assertTrue(finished.findViewById(R.id.playbutton).isShown());
        assertTrue(finished.findViewById(R.id.sharebutton).isShown());
        finished.findViewById(R.id.deletebutton).performClick();
        assertFalse(gif.exists());
    }
}
