/*
 * Stand-in for com.serenegiant.usb.CameraDialog of the UVCCamera library (libuvccamera), which no
 * registry serves: only its CameraDialogParent interface, which the app's activity implements.
 */
package com.serenegiant.usb;

public class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
        void onDialogResult(boolean canceled);
    }
}
