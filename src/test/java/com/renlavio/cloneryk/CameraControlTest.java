/*
 * Covers MainActivity's controls once a camera is connected. These include the brightness,
 * contrast and saturation dialog with its stored defaults, the resolution choice that restarts the
 * screen, mute, the blacklist reactions on connect, the och tip, and the help, buy and demo links.
 * setUp gives the static BlackList.blacklist a new empty list before launch, and listed() adds one
 * item to it when a test needs it. tearDown clears the system property the och test sets. It skips
 * destroying the controller when a test has already taken it over and nulled it.
 */
package com.renlavio.cloneryk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.renlavio.usbcameracommon.UVCCameraHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static com.renlavio.cloneryk.CameraTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's camera controls, the blacklist on connect, the och tip and the links. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {
    /**
     * Keys passed to the handler's setValue and getValue. The dialog's bars and the stored
     * defaults are read and checked through them.
     */
    static final int BRIGHTNESS = -2147483647, CONTRAST = -2147483646, SATURATION = -2147483640;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GlobalValue global;

    @Before
    public void setUp() {
        BlackList.blacklist = new ArrayList<BlackListItem>();
        controller = launchMain();
        activity = controller.get();
        global = (GlobalValue) activity.getApplication();
    }

    @After
    public void tearDown() {
        // System properties are process-wide, so the one set by the och test is cleared here even
        // when that test fails.
        System.clearProperty("uvccamera.ochcount");
        // controller is null when the resolution test has already destroyed it itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    UVCCameraHandler handler() {
        return activity.getCameraHandler();
    }

    @Test
    public void brightnessDialogReadsAndSetsTheCameraValues() throws Exception {
        connect(activity);
        // Contrast is set on the handler before the dialog opens, and the dialog must read it
        // back. Each bar shows the value minus one: contrast 30 shows 29, and the default
        // brightness of 50 shows 49.
        handler().setValue(CONTRAST, 30);
        activity.OnBCSSettingDialog();
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar brightness = (SeekBar) d.findViewById(R.id.brightnessbar);
        assertEquals(49, brightness.getProgress());
        assertEquals(29, ((SeekBar) d.findViewById(R.id.contrastbar)).getProgress());

        // Moving a bar writes through at once with the value set to progress plus one, so progress
        // 89 gives brightness 90 and progress 9 gives saturation 10.
        brightness.setProgress(89);
        ((SeekBar) d.findViewById(R.id.saturationbar)).setProgress(9);
        // With integer division the black bar in the snapshot below works out to 128 - 76 + 102 =
        // 154, which is 0x9a in each channel.
        assertEquals(90, handler().getValue(BRIGHTNESS));
        assertEquals(10, handler().getValue(SATURATION));
        // black: 128 - 128 * 30 / 50 + 40 * 255 / 100
        assertEquals(0xff9a9a9a, snapshot(activity).getPixel(600, 100));
    }

    @Test
    public void storedDefaultsAreAppliedOnConnectWhenEnabled() throws Exception {
        // With iEnableBCS at 1, connecting applies the stored values. The test waits for
        // brightness to reach 70 because the values may arrive after connect returns.
        global.iEnableBCS = 1;
        global.iBrightness = 70;
        global.iContrast = 40;
        global.iSaturation = 50;
        connect(activity);
        waitUntil(() -> handler().getValue(BRIGHTNESS) == 70);
        assertEquals(40, handler().getValue(CONTRAST));
        assertEquals(50, handler().getValue(SATURATION));
    }

    @Test
    public void storedDefaultsAreLeftAloneWhenDisabled() throws Exception {
        global.iEnableBCS = 0;
        global.iBrightness = 70;
        connect(activity);
        // Two seconds of main-looper time give any posted apply a chance to run; brightness must
        // still be the camera's 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(50, handler().getValue(BRIGHTNESS));
    }

    @Test
    public void otherResolutionRestartsTheScreenWithTheCameraAtTheNearestSize() throws Exception {
        connect(activity);
        // Choosing item 1 in the resolution dialog must store index 1 and start a new MainActivity
        // while finishing this one.
        activity.onAspectClicked(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, global.iVideoRes);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // what the system does with a finishing activity
        ActivityController<MainActivity> finishing = controller;
        // The field is nulled before destroying so that tearDown does not destroy the same
        // controller a second time.
        controller = null;
        finishing.pause().stop().destroy();

        // The new screen is built from the exact intent that was started, and its snapshot must be
        // 1280 px wide.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, next).setup();
        try {
            MainActivity second = restarted.get();
            waitUntil(() -> second.getCameraHandler().isPreviewing());
            assertEquals(1280, snapshot(second).getWidth());
        } finally {
            restarted.pause().stop().destroy();
        }
    }

    @Test
    public void muteIconAndWarningFollowTheSettingAndTheTipShowsOnce() throws Exception {
        // With both settings at 0, the first mute tap must set iAudioWhileRec to 1 and show both
        // the warning icon and the preview tip.
        global.iAudioWhileRec = 0;
        global.iPopupTips = 0;
        connect(activity);
        activity.onCameraMuteClicked(null);
        assertEquals(1, global.iAudioWhileRec);
        assertEquals(View.VISIBLE, visibility(R.id.mutewarnicon));
        assertEquals(View.VISIBLE, visibility(R.id.previewtip));

        // Once the tip is closed, the next tap returns audio to 0 and hides the icon. A further
        // tap must not bring the tip back, so it shows only once.
        activity.OnClosePreviewTips(null);
        activity.onCameraMuteClicked(null);
        assertEquals(0, global.iAudioWhileRec);
        assertEquals(View.GONE, visibility(R.id.mutewarnicon));
        activity.onCameraMuteClicked(null);
        assertEquals(View.GONE, visibility(R.id.previewtip));
    }

    /**
     * Adds a blacklist item for vendor 0x1234 with the given action and a threshold of 0, and
     * returns it. The tests rely on the plugged camera matching it.
     */
    BlackListItem listed(int action) {
        BlackListItem item = new BlackListItem();
        item.VendorId = 0x1234;
        item.Mask = 1;
        item.Action = action;
        item.Trigerthreshold = 0;
        item.Title = "Listed grabber";
        item.Adurl = "https://ads.example/offer.html";
        item.Width = 300;
        item.Height = 200;
        BlackList.blacklist.add(item);
        return item;
    }

    @Test
    public void listedCameraWithAction2ShowsTheTrialAlertAndNoPreview() throws Exception {
        listed(2);
        UsbDevice camera = camera();
        // With action 2, plugging the camera with permission must show the alert at once. Its
        // message must contain the trial-limit text directly followed by the digit 0.
        plug(camera, true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains(activity.getString(R.string.limit_trial_count) + 0));
        // No preview may start afterwards, and the sleep gives a wrong start time to show up.
        sleep(300);
        assertFalse(handler().isPreviewing());
    }

    @Test
    public void listedCameraWithAction1ShowsTheAdPageWhichCanBeClosed() throws Exception {
        BlackListItem item = listed(1);
        // With action 1, the item's Adurl must load into the ad view. The test runs the
        // page-finished callback by hand before checking that the layout is visible, and the close
        // button must hide it.
        connect(activity);
        WebView ad = (WebView) activity.findViewById(R.id.adview);
        assertEquals(item.Adurl, shadowOf(ad).getLastLoadedUrl());
        shadowOf(ad).getWebViewClient().onPageFinished(ad, item.Adurl);
        assertEquals(View.VISIBLE, visibility(R.id.adlayout));
        activity.onCloseAdClicked(null);
        assertEquals(View.GONE, visibility(R.id.adlayout));
    }

    @Test
    public void ochTipShowsForTheFlintCameraAndLinksToHelp() throws Exception {
        // The property is set to 5 before the camera is plugged. Once the camera previews,
        // previewOchCount is forced to 10, and the och tip must appear in place of the help tip.
        System.setProperty("uvccamera.ochcount", "5");
        plug(flintCamera(), true);
        waitUntil(() -> handler().isPreviewing());
        activity.previewOchCount = 10;
        waitUntil(() -> visibility(R.id.ochtip) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.helptip));

        // Tapping the tip must open the in-app Browser with a url extra containing och_resolve.
        activity.onOchClicked(null);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").contains("och_resolve"));
    }

    @Test
    public void helpBuyAndDemoOpenTheirPagesInTheBrowser() {
        // Each link starts an intent whose url extra must contain its page's path, and the demo
        // intent, aimed at Browser, also carries an orientation extra.
        activity.OnHelpClicked(null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("how-to-connect"));
        activity.onBuyClicked(null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("store"));
        activity.OnDemoClicked(null);
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Browser.class.getName(), demo.getComponent().getClassName());
        assertTrue(demo.hasExtra("orientation"));
    }

    @Test
    public void backHidesTheControls() throws Exception {
        connect(activity);
        assertEquals(View.VISIBLE, visibility(R.id.statusbar));
        // Pressing back while the controls are showing must hide them rather than finish the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.statusbar));
        assertFalse(activity.isFinishing());
    }
}
