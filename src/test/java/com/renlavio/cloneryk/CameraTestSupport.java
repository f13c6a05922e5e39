package com.renlavio.cloneryk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's side of the USB camera for tests: plug the stand-in camera in, answer the permission
 * question, unplug it, open the main screen and take a snapshot of the camera's picture.
 */
public final class CameraTestSupport {
    private CameraTestSupport() {
    }

    /** A UVC camera (its name holds "FLINT", so Utils.IsUVCDevice accepts it) that the blacklist may list. */
    public static UsbDevice camera() {
        return device("/dev/bus/usb/001/002", 0x1234, 0x5678, "Grab FLINT", "Grabber Inc");
    }

    /** The vendor's own FLINT camera (Utils.IsOurFlintDevice). */
    public static UsbDevice flintCamera() {
        return device("/dev/bus/usb/001/003", 0x1BCF, 0x2C99, "CA FLINT", "Vendor");
    }

    public static UsbDevice device(String name, int vendorId, int productId, String productName, String manufacturer) {
        try {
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
            return c.newInstance(name, vendorId, productId, 0xEF, 2, 1, manufacturer, productName, "1.00",
                    new UsbConfiguration[0], serial, false, true, false, false, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Plugs the device in; with granted the app already holds its permission. */
    public static void plug(UsbDevice device, boolean granted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user's answer to the permission question. */
    public static void answerPermission(UsbDevice device, boolean granted) {
        if (granted) shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        Application app = RuntimeEnvironment.getApplication();
        broadcast(new Intent("com.serenegiant.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * Does the host's part for the Facebook SDK, grants storage, audio and camera permissions,
     * gives the microphone a silent real-time source, sets the 480P picture and PNG snapshots and
     * opens the main screen.
     */
    public static ActivityController<MainActivity> launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                sleep(size * 1000L / (44100 * 2 * record.getChannelCount()));
                return size;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking) {
                sleep(size * 1000L / (44100 * 2 * record.getChannelCount()));
                return size;
            }
        });
        ((GlobalValue) app).iVideoRes = 2;
        ((GlobalValue) app).iSnapShotFormat = 1;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Plugs a permitted camera into the open main screen and waits for its preview. */
    public static UsbDevice connect(MainActivity activity) throws Exception {
        UsbDevice device = camera();
        plug(device, true);
        waitUntil(() -> activity.getCameraHandler().isPreviewing());
        return device;
    }

    /** The picture as a snapshot (the main screen's snapshot button, PNG) shows it. */
    public static Bitmap snapshot(MainActivity activity) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "VendorApp/snap");
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        activity.onStaticSnapShotClicked(null);
        final File[] shot = new File[1];
        waitUntil(() -> {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
            if (files == null || files.length == 0) return false;
            shot[0] = files[0];
            return true;
        });
        byte[] png = java.nio.file.Files.readAllBytes(shot[0].toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        shot[0].delete();
        return bitmap;
    }

    /** Runs the main looper, its clock going with real time, until cond holds (at most 10 s). */
    public static void waitUntil(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
