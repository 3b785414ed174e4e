package com.calveria.originalscanner.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures go into one folder per day, named yyyy-MM-dd: barcode + ".png" for the label and
 * barcode + "_face.png" for the person.
 */
public class FileUtils {

    private static final String TAG = "Main_File";

    /**
     * 当天的图片目录(/结尾), 不存在时创建. Under Const.IMAGE_SAVE_PATH for the internal card, else
     * under HBT_Scanner/ of the card root held in Const.storageImagePlace.
     */
    public static String getStoragePath() throws IOException {
        String root = "内置SD卡".equals(Const.storageImagePlace)
                ? Const.IMAGE_SAVE_PATH : new File(Const.storageImagePlace, "HBT_Scanner").getPath() + "/";
        String path = root + DateTimeUtil.getCurrentTimeByFormat("yyyy-MM-dd") + "/";
        File dir = new File(path);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create " + path);
        }
        return path;
    }

    /**
     * Writes the PNG into today's folder (time is not used for the path, so it matches the path
     * MainController recorded). 低质量 halves width and height.
     */
    public static String saveBitmap(String barcode, long time, Bitmap bitmap, boolean isFace) {
        try {
            String fileName = getStoragePath() + barcode + (isFace ? "_face.png" : ".png");
            if (Const.imageQualityArray[0].equals(Const.storageImageQuality)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            }
            // Written beside its name and renamed once whole, as MainController uploads the file
            // as soon as it exists.
            File part = new File(fileName + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (!part.renameTo(new File(fileName))) {
                throw new IOException("cannot rename " + part);
            }
            return "saved " + fileName;
        } catch (IOException e) {
            return "save failed: " + e.getMessage();
        }
    }

    /**
     * 删除当天该条码的旧图片(源图和人像)
     */
    public static void delBitmap(String barcode) {
        try {
            String path = getStoragePath();
            boolean img = new File(path + barcode + ".png").delete();
            boolean face = new File(path + barcode + "_face.png").delete();
            L.e(TAG, "delBitmap " + barcode + ": " + img + ", " + face);
        } catch (IOException e) {
            L.e(TAG, "delBitmap: " + e.getMessage());
        }
    }

    /**
     * null when the file is missing or not a picture.
     */
    public static Bitmap getBitmapByPath(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
