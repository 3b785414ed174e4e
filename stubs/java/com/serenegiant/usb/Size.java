// A stand-in for the USB camera library, written for this project.
package com.serenegiant.usb;

/**
 * One preview size a camera supports.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
