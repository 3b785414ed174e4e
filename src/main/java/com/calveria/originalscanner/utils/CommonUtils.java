package com.calveria.originalscanner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calveria.originalscanner.common.Const;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * JPEG格式的Image转Bitmap: the whole JPEG is in plane 0.
     */
    public static Bitmap imageToBitmap(Image image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 是否为运单号: 8 to 30 letters, digits or '-'. An identify code (YZ + 18 chars) is not one,
     * and a JD waybill with its piece suffix (e.g. JDVA00012345678-1-1-) counts only while
     * Const.scannerJDWithHZ is on.
     */
    public static boolean isRightCode(String code) {
        if (code.startsWith("YZ") && code.length() == 20) {
            return false;
        }
        if (!Const.scannerJDWithHZ && code.startsWith("JD") && code.matches(".*-\\d+-\\d+-?")) {
            return false;
        }
        return code.matches("[A-Za-z0-9-]{8,30}");
    }
}
