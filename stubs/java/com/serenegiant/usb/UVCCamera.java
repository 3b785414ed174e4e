// A stand-in for the USB camera library, written for this project.
package com.serenegiant.usb;

import android.view.Surface;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * A started camera sends about four frames a second to the frame callback, on its own thread, in
 * YUV420SP (NV21) at the preview size. The frames are the pictures (PNG/JPEG) in the folder that
 * the system property "uvc.frames." + product id names, in name order, each for about a second.
 * The folder is looked at again as it goes, so pictures added later are played too; when none
 * is left (or no folder is set) the frame is plain grey.
 */
public class UVCCamera {
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int DEFAULT_PREVIEW_MODE = 0;

    private static final List<Size> SIZES = Arrays.asList(new Size(640, 480), new Size(1280, 720),
            new Size(1920, 1080), new Size(2048, 1536));
    private int mProductId;
    private int mWidth = 640;
    private int mHeight = 480;
    private IFrameCallback mFrameCallback;
    private Thread mThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mProductId = ctrlBlock.device.getProductId();
    }

    public List<Size> getSupportedSizeList() {
        return SIZES;
    }

    /**
     * Both modes offer the same sizes; any other size is refused.
     */
    public void setPreviewSize(int width, int height, int mode) {
        for (Size s : SIZES) {
            if (s.width == width && s.height == height) {
                mWidth = width;
                mHeight = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    /**
     * Nothing is drawn to the surface: frames reach the app only through the frame callback.
     */
    public void setPreviewDisplay(Surface surface) {
    }

    /**
     * Frames are always YUV420SP, the format the app asks for.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    public synchronized void startPreview() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "UVCCamera-" + mProductId);
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void stopPreview() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    public void setStatusCallback(IStatusCallback callback) {
    }

    public void setButtonCallback(IButtonCallback callback) {
    }

    public void close() {
        stopPreview();
    }

    public void destroy() {
        stopPreview();
    }

    private void play() {
        int w = mWidth, h = mHeight;
        ByteBuffer frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
        byte[] grey = new byte[frame.capacity()];
        Arrays.fill(grey, (byte) 128);
        Set<String> played = new HashSet<>();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] picture = nextPicture(played, w, h);
                // A picture is held for four frames; grey for one, then the folder is looked at again.
                for (int i = picture == null ? 1 : 4; i > 0; i--) {
                    frame.clear();
                    frame.put(picture == null ? grey : picture);
                    frame.rewind();
                    mFrameCallback.onFrame(frame);
                    Thread.sleep(250);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private byte[] nextPicture(Set<String> played, int w, int h) {
        String dir = System.getProperty("uvc.frames." + mProductId);
        String[] names = dir == null ? null : new File(dir).list();
        if (names == null) return null;
        Arrays.sort(names);
        for (String name : names) {
            if (played.contains(name)) continue;
            try {
                BufferedImage image = ImageIO.read(new File(dir, name));
                played.add(name);
                if (image != null) return nv21(image, w, h);
            } catch (IOException e) {
                // A file still being written is tried again on the next look.
            }
        }
        return null;
    }

    /**
     * Scales the picture to w x h and converts it with the BT.601 video-range formulas: w*h luma
     * bytes, then V/U pairs for each 2x2 block.
     */
    private static byte[] nv21(BufferedImage image, int w, int h) {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        int[] rgb = scaled.getRGB(0, 0, w, h, null, 0, w);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = rgb[y * w + x];
                int r = (p >> 16) & 0xff, gr = (p >> 8) & 0xff, b = p & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    yuv[i] = (byte) (((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
