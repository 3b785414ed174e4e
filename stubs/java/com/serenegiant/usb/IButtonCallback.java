// A stand-in for the USB camera library, written for this project.
package com.serenegiant.usb;

/**
 * Camera button events. The stand-in camera has no button; the app only clears the callback.
 */
public interface IButtonCallback {
}
