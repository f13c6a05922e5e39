/*
 * Stand-in for com.serenegiant.usb.Size of the UVCCamera library (libuvccamera), which no registry
 * serves: one frame size that the camera reports as supported.
 */
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
