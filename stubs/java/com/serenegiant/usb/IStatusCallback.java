// A stand-in for the USB camera library, written for this project.
package com.serenegiant.usb;

/**
 * Camera status events. The stand-in camera has none; the app only clears the callback.
 */
public interface IStatusCallback {
}
