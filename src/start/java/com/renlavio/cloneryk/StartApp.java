/*
 * The start: runs the app in its host, Robolectric, as a user would. It launches MainActivity as
 * Android's launcher does, plugs in the stand-in USB camera and grants its permission (the host's
 * and the user's part, nothing more), lets the app run a few seconds and writes a PNG of the
 * screen to target/start.png. Run it with `mvn -Pstart test` (see README); it is not a test.
 * Robolectric draws views in software, where a TextureView shows nothing; the two shadows below do
 * the host's compositor's part: what the app posts to a SurfaceTexture, its TextureView shows.
 */
package com.renlavio.cloneryk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowTextureView;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi", shadows = {StartApp.PostedSurface.class, StartApp.ShownTextureView.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(2000);

        // The user plugs the camera in; the app asks for permission and the user grants it.
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice camera = camera();
        shadowOf(usb).addOrUpdateUsbDevice(camera, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        run(500);
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        app.sendBroadcast(new Intent("com.serenegiant.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        run(4000);

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    /** Lets the app run for ms milliseconds of real time, its main looper included. */
    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The stand-in UVC capture camera, as the USB host reports it when plugged in. */
    private static UsbDevice camera() throws Exception {
        Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class,
                int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                IUsbSerialReader.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        c.setAccessible(true);
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        };
        return c.newInstance("/dev/bus/usb/001/002", 0x1E4E, 0x7102, 0xEF, 2, 1, "Capture Inc",
                "Live Streaming USB Device", "1.00", new UsbConfiguration[0], serial, false, true, false, false, true);
    }

    private static final Map<Long, SurfaceTexture> textureSurfaces = new ConcurrentHashMap<>();
    private static final Map<SurfaceTexture, Bitmap> posted = new ConcurrentHashMap<>();

    /** A Surface made from a SurfaceTexture keeps the last picture posted to it. */
    @Implements(Surface.class)
    public static class PostedSurface extends ShadowNativeSurface {
        @RealObject
        private Surface surface;
        private Bitmap buffer;

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            long handle = ShadowNativeSurface.nativeCreateFromSurfaceTexture(texture);
            textureSurfaces.put(handle, texture);
            return handle;
        }

        private SurfaceTexture texture() {
            return textureSurfaces.get((Long) ReflectionHelpers.getField(surface, "mNativeObject"));
        }

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (texture() == null) return reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
            buffer = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            return new Canvas(buffer);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            SurfaceTexture texture = texture();
            if (texture == null) super.unlockCanvasAndPost(canvas);
            else posted.put(texture, buffer);
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect dirty);
    }

    /** A TextureView shows the last picture posted to its SurfaceTexture. */
    @Implements(TextureView.class)
    public static class ShownTextureView extends ShadowTextureView {
        @RealObject
        private TextureView view;

        @Implementation
        protected void draw(Canvas canvas) {
            Bitmap picture = view.getSurfaceTexture() == null ? null : posted.get(view.getSurfaceTexture());
            if (picture != null) canvas.drawBitmap(picture, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
        }
    }
}
