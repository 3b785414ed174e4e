/*
 * Turns an NV21 camera frame into an ARGB bitmap pixel by pixel in integer math, then rotates it
 * when degrees is non-zero.
 */
package com.calveria.originalscanner.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {

    /**
     * NV21(YUV420SP)转ARGB_8888: a width x height Y plane, then one V,U pair per 2x2 block.
     * BT.601 video range, coefficients scaled by 1024.
     */
    public static Bitmap yuv2Bitmap(byte[] yuv420sp, int width, int height, float degrees) {
        int frameSize = width * height;
        int[] colors = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Two Y rows share one chroma row; for example, with width 640, rows 2 and 3 both
            // start reading at frameSize + 640.
            int uvIndex = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max((yuv420sp[j * width + i] & 0xff) - 16, 0);
                // NV21 stores V before U; the pair is read at even columns and reused for the odd
                // column after it.
                if ((i & 1) == 0) {
                    v = (yuv420sp[uvIndex++] & 0xff) - 128;
                    u = (yuv420sp[uvIndex++] & 0xff) - 128;
                }
                // 1192 is 1.164 x 1024; for example, y = 235 gives 219 and c = 261048, and with u
                // = v = 0 each channel is 261048 >> 10 = 254.
                int c = 1192 * y;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                colors[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A 90 or 270 degree turn swaps the width and height of the result.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
