/*
 * Checks what the main screen's picture controls do to the camera's picture by taking a snapshot
 * after each change and reading pixels at known places. Video effects and watermarks are picked by
 * clicking buttons in their settings dialogs. Each result is then compared with an expected colour
 * within 3 per channel, with an unchanged snapshot, or by counting exact-colour pixels in a
 * region. The pen test sends touch strokes to the drawing board. The picture-in-picture tests feed
 * NV21 frames to the device camera's preview callback, and one of them uses a Camera shadow whose
 * front camera fails to open.
 */
package com.renlavio.cloneryk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;

import com.renlavio.widget.UVCCameraTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static com.renlavio.cloneryk.CameraTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the main screen's controls do to the camera's picture, seen in snapshots. The stand-in
 * camera's 640x480 picture: eight 80 px colour bars (white, yellow, cyan, green, magenta, red,
 * blue, black) in rows 0-319, a grey ramp (grey = x * 255 / 639) in rows 320-479 with a red box
 * moving in rows 360-439.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPictureTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GlobalValue global;

    @Before
    public void setUp() throws Exception {
        controller = launchMain();
        activity = controller.get();
        global = (GlobalValue) activity.getApplication();
        connect(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static int[] rgb(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        return new int[]{Color.red(c), Color.green(c), Color.blue(c)};
    }

    /**
     * A tolerance of 3 per channel absorbs small rounding differences. The failure message gives
     * the coordinates and the actual ARGB value in hex.
     */
    static void assertRgb(int expected, Bitmap b, int x, int y) {
        int[] c = rgb(b, x, y);
        String msg = "(" + x + "," + y + ") " + Integer.toHexString(b.getPixel(x, y));
        assertTrue(msg, Math.abs(c[0] - Color.red(expected)) <= 3 && Math.abs(c[1] - Color.green(expected)) <= 3
                && Math.abs(c[2] - Color.blue(expected)) <= 3);
    }

    /**
     * Counts pixels in the half-open rectangle [left,right) x [top,bottom) whose full ARGB values
     * differ. The tests use it to show that one region changed and another did not.
     */
    static int countDiffering(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    /**
     * Counts exact ARGB matches only, so blended pixels are not counted. At 50 opacity the
     * watermark test expects no exact match at all.
     */
    static int count(Bitmap b, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    /**
     * Opens the effect dialog anew, clicks the button with the given id and returns the snapshot
     * taken afterwards.
     */
    Bitmap effect(int buttonId) throws Exception {
        activity.OnVideoEffectDialog();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        return snapshot(activity);
    }

    @Test
    public void eachEffectDoesWhatItsNameSays() throws Exception {
        Bitmap none = effect(R.id.none);
        // The bars are 80 px wide, so x 40 is white, x 120 yellow and x 600 black. At (40,474) the
        // ramp gives 40*255/639 = 15, which is 0x0f.
        assertRgb(0xffffff, none, 40, 100);
        assertRgb(0xffff00, none, 120, 100);
        assertRgb(0x000000, none, 600, 100);
        assertRgb(0x0f0f0f, none, 40, 474);

        Bitmap grey = effect(R.id.grey);
        // The expected greys match BT.601 luma: 0.299*255 + 0.587*255 is about 226 (0xe2) for the
        // yellow bar, and 0.299*255 is about 76 (0x4c) for the red bar at x 440.
        assertRgb(0xe2e2e2, grey, 120, 100);
        assertRgb(0x4c4c4c, grey, 440, 100);
        Bitmap vertical = effect(R.id.verticalflip);
        // The vertical flip must move the ramp's 0x0f from row 474 up to row 5 and the white bar
        // down to row 474. The horizontal flip must swap the bars at x 40 and x 600.
        assertRgb(0x0f0f0f, vertical, 40, 5);
        assertRgb(0xffffff, vertical, 40, 474);
        Bitmap horizontal = effect(R.id.horizontalflip);
        assertRgb(0x000000, horizontal, 40, 100);
        assertRgb(0xffffff, horizontal, 600, 100);
        Bitmap nostalgic = effect(R.id.nostalgic);
        // x 520 lies in the blue bar, and the sepia result there must order its channels red >
        // green > blue.
        int[] blue = rgb(nostalgic, 520, 100);
        assertTrue("sepia", blue[0] > blue[1] && blue[1] > blue[2]);
        Bitmap shade = effect(R.id.shade);
        // Shade must turn the white bar into mid grey, 0x7f.
        assertRgb(0x7f7f7f, shade, 40, 100);
        Bitmap freezing = effect(R.id.freezing);
        // x 440 lies in the red bar, and the icy result there must order its channels blue > green
        // > red.
        int[] red = rgb(freezing, 440, 100);
        assertTrue("icy", red[2] > red[1] && red[1] > red[0]);
        Bitmap negative = effect(R.id.negative);
        // Negative must turn white (x 40) into black and yellow (x 120) into blue.
        assertRgb(0x000000, negative, 40, 100);
        assertRgb(0x0000ff, negative, 120, 100);
        Bitmap eclosion = effect(R.id.eclosion);
        // The corner (637,2), black in the plain picture, must come out white. The point
        // (330,240), in the magenta bar near the centre, must stay magenta.
        assertRgb(0xffffff, eclosion, 637, 2);
        assertRgb(0xff00ff, eclosion, 330, 240);
        Bitmap diffuse = effect(R.id.diffuse);
        assertRgb(0xffffff, diffuse, 40, 100);
        // The strip x 76-83 over rows 0-299 straddles the white-yellow edge. Diffusion must change
        // some but not all of its 8*300 = 2400 pixels: more than 200 and fewer than 2000.
        int mixed = countDiffering(none, diffuse, 76, 0, 84, 300);
        assertTrue("diffused edge " + mixed, mixed > 200 && mixed < 2000);
    }

    /** A 40x40 PNG of one colour among the app's files, as a picked watermark image. */
    File image(String name, int color) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Opens the watermark dialog anew, clicks the button with the given id and returns the
     * snapshot taken afterwards.
     */
    Bitmap watermark(int buttonId) throws Exception {
        activity.OpenWaterMarkDialog();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        return snapshot(activity);
    }

    @Test
    public void watermarkShowsTextImageDateAndPlaceAtItsCornerAndOpacity() throws Exception {
        // At full opacity and position 3, over 50 exact-colour text pixels must land in x 440-639,
        // y 400-479, and the bars above row 320 must stay untouched.
        int color = 0xff123456;
        global.iWaterMarkText = "WWWW";
        global.iWaterMarkColor = color;
        global.iWaterMarkAlpha = 100;
        global.iWaterMarkPosition = 3;
        Bitmap none = watermark(R.id.clearmark);
        Bitmap text = watermark(R.id.textmark);
        assertTrue(count(text, color, 440, 400, 640, 480) > 50);
        assertEquals(0, countDiffering(none, text, 0, 0, 640, 320));

        // Position 1 places the mark in the top-right region x 400-639, y 0-79. At 50 opacity the
        // colour is blended, so no exact pixel of it remains anywhere, yet that region must still
        // change.
        global.iWaterMarkPosition = 1;
        global.iWaterMarkAlpha = 50;
        text = watermark(R.id.textmark);
        assertEquals(0, count(text, color, 0, 0, 640, 480));
        assertTrue(countDiffering(none, text, 400, 0, 640, 80) > 50);

        // A solid red 40x40 image at position 0 and full opacity must cover (36,36).
        global.iWaterMarkImage = image("mark.png", Color.RED).getPath();
        global.iWaterMarkPosition = 0;
        global.iWaterMarkAlpha = 100;
        assertRgb(0xff0000, watermark(R.id.imagemark), 36, 36);

        global.iWaterMarkPosition = 1;
        assertTrue(countDiffering(none, watermark(R.id.datemark), 400, 0, 640, 80) > 50);
        // The place text comes from the activity's private province and city fields, which are set
        // here by reflection.
        ReflectionHelpers.setField(activity, "province", "Ontario");
        ReflectionHelpers.setField(activity, "city", "Ottawa");
        assertTrue(countDiffering(none, watermark(R.id.gpsmark), 300, 0, 640, 80) > 50);
        // Clearing must restore the bars exactly.
        assertEquals(0, countDiffering(none, watermark(R.id.clearmark), 0, 0, 640, 320));
    }

    /** An image picked from the settings dialog's gallery button shows in the very next snapshot. */
    @Test
    public void pickedWatermarkImageShowsAtOnce() throws Exception {
        global.iWaterMarkPosition = 0;
        global.iWaterMarkAlpha = 100;
        activity.OpenWaterMarkDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.imagemark).performClick();
        // Picking twice with different colours shows that each newly picked file replaces the
        // previous mark in the very next snapshot, not only the first pick.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            ShadowDialog.getLatestDialog().findViewById(R.id.watermarkimage).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            File image = image("pick" + color + ".png", color);
            // receiveResult delivers the picked file's uri as the result of the ACTION_GET_CONTENT
            // request just started.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            assertRgb(color, snapshot(activity), 36, 36);
        }
    }

    /**
     * Draws a horizontal stroke in view coordinates from 20% to 80% of the preview view's width,
     * at height fraction y. The assertions read column 320, the middle of the 640 px picture,
     * which every such stroke crosses.
     */
    void stroke(NormalDrawBoardView board, float y) {
        Rect size = ((UVCCameraTextureView) activity.findViewById(R.id.camera_view)).GetPreviewViewSize();
        int w = size.width(), h = size.height();
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.2f, h * y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.5f, h * y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.8f, h * y, 0));
    }

    /**
     * Counts exact-colour pixels down one column across all 480 rows, which measures how thick a
     * horizontal stroke is where it crosses.
     */
    int penRows(Bitmap b, int x, int color) {
        return count(b, color, x, 0, x + 1, 480);
    }

    @Test
    public void penStrokesShowInThePictureInTheirColourAndSizeUntilClearedOrClosed() throws Exception {
        int purple = 0xff800080;
        global.iPenColor = purple;
        global.iPenSize = 0;
        activity.showPenLayout(1);
        idle();
        NormalDrawBoardView board = activity.myDrawView;
        stroke(board, 0.5f);
        Bitmap thin = snapshot(activity);
        assertTrue(penRows(thin, 320, purple) > 0);

        activity.onPenSizeClicked(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.pensize10).performClick();
        stroke(board, 0.25f);
        Bitmap thick = snapshot(activity);
        // The thin stroke at half height is looked for in rows 200-279 and the thick one at a
        // quarter height in rows 60-179. The thick one must cover over three times as many rows.
        int thinRows = count(thick, purple, 320, 200, 321, 280), thickRows = count(thick, purple, 320, 60, 321, 180);
        assertTrue(thinRows + " < " + thickRows, thickRows > 3 * thinRows);

        // Clearing removes the strokes but leaves the pen on, so a new stroke shows again. Closing
        // the pen layout then removes it from the picture.
        activity.onPenClearClicked(null);
        assertEquals(0, penRows(snapshot(activity), 320, purple));

        stroke(board, 0.5f);
        assertTrue(penRows(snapshot(activity), 320, purple) > 0);
        activity.onPenCloseClicked(null);
        assertEquals(0, penRows(snapshot(activity), 320, purple));
    }

    /** An NV21 frame, its left half green and its right half red. */
    static byte[] greenAndRed(int w, int h) {
        // An NV21 frame holds w*h luma bytes followed by interleaved V,U pairs at half resolution
        // in both directions, which makes w*h*3/2 bytes in all.
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // In BT.601, Y 150 with V 21 and U 44 is green, and Y 76 with V 255 and U 85 is
                // red. One chroma pair is written per 2x2 block, at its even-x, even-y corner.
                boolean green = x < w / 2;
                f[y * w + x] = (byte) (green ? 150 : 76);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    f[uv] = (byte) (green ? 21 : 255);
                    f[uv + 1] = (byte) (green ? 44 : 85);
                }
            }
        return f;
    }

    @Test
    public void pictureInPictureShowsTheDeviceCameraAtItsCornerOpacityAndChromaKeyUntilStopped() throws Exception {
        // A front camera is registered as id 1 and chosen with iCameraFace 1, and the start button
        // must set iCameraSwitch to 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        global.iCameraFace = 1;
        global.iCameraPosition = 3;
        global.iCameraAlpha = 100;
        activity.onCameraPipClicked(null);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.startpip).performClick();
        assertEquals(1, global.iCameraSwitch);
        // mCamera is the device camera the activity opened. Frames go through its preview callback
        // at the size the app stored in iCameraWidth and iCameraHeight.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        byte[] frame = greenAndRed(global.iCameraWidth, global.iCameraHeight);

        // bottom right: x 411-623, y 305-463
        shadowOf(camera).invokePreviewCallback(frame);
        // x 460 falls in the left (green) half of that region and x 570 in the right (red) half.
        Bitmap pip = snapshot(activity);
        assertRgb(0x00ff00, pip, 460, 450);
        assertRgb(0xff0000, pip, 570, 450);

        // top left at half opacity (x 16-228, y 16-174), green left out
        global.iCameraPosition = 0;
        global.iCameraAlpha = 50;
        // With the chroma key on for pure green, the green half is left out, so (60,100) shows the
        // white bar. At (200,100), red at 50% over the cyan bar gives about 0x7f7f7f. The old spot
        // at (570,450) is back to the ramp's 570*255/639 = 227, which is 0xe3.
        global.iCameraEnableChromaKey = 1;
        global.iCameraChromaKey = 0xff00ff00;
        shadowOf(camera).invokePreviewCallback(frame);
        pip = snapshot(activity);
        assertRgb(0xffffff, pip, 60, 100);
        assertRgb(0x7f7f7f, pip, 200, 100);
        assertRgb(0xe3e3e3, pip, 570, 450);

        // A second tap stops the picture-in-picture: iCameraSwitch returns to 0 and (200,100)
        // shows the cyan bar again.
        activity.onCameraPipClicked(null);
        assertEquals(0, global.iCameraSwitch);
        assertRgb(0x00ffff, snapshot(activity), 200, 100);
    }

    /** A device whose front camera (id 1) fails to open. */
    @Implements(Camera.class)
    public static class ShadowCameraWithoutFront extends ShadowCamera {
        /**
         * Opening id 1 throws a RuntimeException, and any other id is passed on to
         * ShadowCamera.open.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId == 1) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowCameraWithoutFront.class)
    public void pictureInPictureFaceThatFailsToOpenGivesAlerts() {
        // Only id 0 is registered here. Picking item 1 in the face list must give the
        // camera-not-found alert, and the resolution button must then give the enable-camera
        // alert.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        global.iCameraFace = 0;
        activity.onCameraPipClicked(null);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.cameraface).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(activity.getString(R.string.cannot_found_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        options.findViewById(R.id.camerares).performClick();
        assertEquals(activity.getString(R.string.enable_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
