// A stand-in for the USB camera library, written for this project.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Attaches the cameras that the system property uvc.devices lists (USB product ids, comma
 * separated; default "10436,384", the scanner camera and the face camera) about 300 ms after
 * register, on its own thread. Permission is granted at once.
 */
public class USBMonitor {
    private final OnDeviceConnectListener mListener;
    private ScheduledExecutorService mWorker;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mListener = listener;
    }

    public synchronized void register() {
        mWorker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "USBMonitor");
            t.setDaemon(true);
            return t;
        });
        mWorker.schedule(new Runnable() {
            @Override
            public void run() {
                int n = 0;
                for (String id : System.getProperty("uvc.devices", "10436,384").split(",")) {
                    mListener.onAttach(device(++n, Integer.parseInt(id.trim())));
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    public synchronized void unregister() {
        if (mWorker != null) {
            mWorker.shutdownNow();
            mWorker = null;
        }
    }

    /** Ends the monitor for good: no device is reported after it. */
    public synchronized void destroy() {
        unregister();
    }

    public void requestPermission(UsbDevice device) {
        mListener.onConnect(device, new UsbControlBlock(device), true);
    }

    /**
     * The framework's hidden builder makes the device; its serial number reader must not be a
     * binder stub outside the system process, so a plain one is given.
     */
    private static UsbDevice device(int n, int productId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + n, 0x0c45, productId, 0xef, 2, 1,
                "UVC", "UVC Camera " + productId, "1.00", new UsbConfiguration[0], null,
                false, false, false, false, true).build(new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return null;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * The opened connection to one device.
     */
    public static class UsbControlBlock {
        final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }
    }
}
