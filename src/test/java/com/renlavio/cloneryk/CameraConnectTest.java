/*
 * Exercises what MainActivity does as a USB device is attached, granted or refused, and detached.
 * The tests check whether the camera handler opens and previews, and whether the help tip, status
 * bar and location toast show. setUp idles the main looper for a second after launch so that
 * start-up work posted there has run before any device arrives. Tests that expect nothing to
 * happen have no event to wait for, so they sleep for a fixed time and then check that the camera
 * stayed closed.
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.renlavio.cloneryk.CameraTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Plugging the USB camera in and out of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        controller = launchMain();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void pluggedCameraAsksPermissionThenPreviewsAndTipsHide() throws Exception {
        assertEquals(View.VISIBLE, visibility(R.id.helptip));
        UsbDevice camera = camera();
        // Passing false as plug's second argument leaves permission unanswered, and the handler
        // must stay closed until answerPermission grants it.
        plug(camera, false);
        assertFalse(activity.getCameraHandler().isOpened());

        answerPermission(camera, true);
        waitUntil(() -> activity.getCameraHandler().isPreviewing());
        assertEquals(View.GONE, visibility(R.id.helptip));
        // A snapshot 640 px wide shows the preview is running at the camera's picture size.
        assertEquals(640, snapshot(activity).getWidth());
    }

    @Test
    public void refusedPermissionOpensNothing() throws Exception {
        UsbDevice camera = camera();
        plug(camera, false);
        answerPermission(camera, false);
        // A refusal produces no event to wait on, so a short sleep gives any wrongly started open
        // time to happen before the check.
        sleep(300);
        assertFalse(activity.getCameraHandler().isOpened());
        assertEquals(View.VISIBLE, visibility(R.id.helptip));
    }

    @Test
    public void deviceThatIsNoCameraIsIgnored() throws Exception {
        // This device's ids describe no camera. Even with permission granted, the handler must
        // stay closed and the tip must stay visible.
        plug(device("/dev/bus/usb/001/009", 0x046d, 0xc52b, "USB Receiver", "Logitech"), true);
        sleep(300);
        assertFalse(activity.getCameraHandler().isOpened());
        assertEquals(View.VISIBLE, visibility(R.id.helptip));
    }

    /** With location off, connecting asks to turn it on for the place watermark (3), not the date one (2). */
    @Test
    public void locationOffAsksForItOnlyForThePlaceWatermark() throws Exception {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off so that neither GPS nor network location is available to
        // the app.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GlobalValue global = (GlobalValue) activity.getApplication();
        // With watermark index 2, connecting must raise no toast. The second of sleep plus a final
        // idle gives a late toast time to appear before asserting that none did.
        global.iWaterMarkIndex = 2;
        UsbDevice camera = connect(activity);
        sleep(1000);
        idle();
        assertNull(ShadowToast.getLatestToast());

        // Unplugging and waiting for the handler to close means the second connect is a fresh open
        // that reads the new index 3.
        unplug(camera);
        waitUntil(() -> !activity.getCameraHandler().isOpened());
        global.iWaterMarkIndex = 3;
        connect(activity);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.enabled_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnPictureShowsAndHidesControls() throws Exception {
        connect(activity);
        assertEquals(View.VISIBLE, visibility(R.id.statusbar));
        View picture = activity.findViewById(R.id.camera_view);
        // Each tap on the picture toggles the controls: the first hides the status bar and the
        // second shows it again.
        activity.onCameraClicked(picture);
        assertEquals(View.GONE, visibility(R.id.statusbar));
        activity.onCameraClicked(picture);
        assertEquals(View.VISIBLE, visibility(R.id.statusbar));
    }

    @Test
    public void unplugStopsThePictureAndBringsTheTipBack() throws Exception {
        UsbDevice camera = connect(activity);
        // Unplugging must close the handler, stop the preview and bring the help tip back.
        unplug(camera);
        waitUntil(() -> !activity.getCameraHandler().isOpened());
        assertEquals(View.VISIBLE, visibility(R.id.helptip));
        assertFalse(activity.getCameraHandler().isPreviewing());
    }
}
