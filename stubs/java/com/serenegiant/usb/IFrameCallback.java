// A stand-in for the USB camera library, written for this project.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Receives each preview frame on the camera's own thread, as a direct buffer in YUV420SP (NV21).
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
