/*
 * Glue for the main screen: it requests runtime permissions, saves bitmaps, records scans in the
 * database and in Const.outRecordList, and uploads a scan's image once its file exists. Each save,
 * database insert and upload starts a new thread. The in-memory list update and the insert
 * callback run on the caller's thread.
 */
package com.calveria.originalscanner.controller;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.model.RecordInsertCallback;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class MainController{

    private static final String TAG = "MainController";

    private Activity activity;

    public MainController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks only when one of the three checked permissions is missing; the request also includes
     * READ_EXTERNAL_STORAGE, and the answer reaches the activity with request code 100.
     */
    public void requestPermissions() {
        L.e(TAG, "requestPermissions:  enter.....") ;
        // 判断是否获取权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            L.e(TAG, "requestPermissions1:  enter...............") ;
            // 申请权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.INTERNET
                    },
                    100);
        }
    }

    public void saveBitmap(String barcode, long time, Bitmap bitmap, boolean isFace) {
        // A null bitmap is rejected before a thread is started; a NullPointerException from the
        // save itself is caught and logged inside the thread.
        if (bitmap == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = FileUtils.saveBitmap(barcode, time, bitmap, isFace);
                    L.e(TAG, "saveBitmap run: " + msg);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    L.e(TAG, "receivedDecodedData: Exception:" + e.getMessage());
                }
            }
        }).start();
    }

    public void insertRecord(String barcode, long time, RecordInsertCallback callback) {
        try {
            String path = FileUtils.getStoragePath();
            final Record record = new Record();
            // The scan time doubles as the primary key, so with DBHelper's insertOrReplace two
            // scans in the same millisecond keep only the later one.
            record.setId(time);
            record.setCode(barcode);
            record.setTime(time);
            // Paths come from the storage folder plus the barcode, e.g. barcode "A1" gives
            // "A1.png" and "A1_face.png"; startUploadImage looks for the same ".png" name.
            record.setImgPath(path + barcode + ".png");
            record.setFacePath(path + barcode + "_face.png");
            // The insert runs on its own thread, so callback.onFinish below can run before the row
            // is written, and a query made right away may not see it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DBHelper.getInstance().insertRecord(record);
                }
            }).start();
            // When the list reaches 20 it is emptied, so the 21st record is left as its only
            // entry.
            if (Const.outRecordList.size() >= 20) {
                Const.outRecordList.clear();
            }
            Const.outRecordList.add(0, record);
            callback.onFinish();
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
            L.e(TAG, "receivedDecodedData: Exception:" + e.getMessage());
        }
    }

    public void startUploadImage(String barcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = FileUtils.getStoragePath();
                    String fileImage = path + barcode + ".png";
                    File file = new File(fileImage);
                    L.e("uploadImgBGZT " + barcode + " image file is exists?" + file.exists());
                    int i = 0;
                    // Polls for the image file up to 100 times, 30 ms apart, about 3 seconds in
                    // all; if it never appears, nothing is uploaded and nothing further is logged.
                    while (i < 100) {
                        if (file.exists()) {
                            // Setting i to 100 ends the loop, so the image is uploaded once.
                            i = 100;
                            AuthBGZT.uploadImgBGZT(barcode);
                        } else {
                            i++;
                            Thread.sleep(30);
                            file = new File(fileImage);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    L.e("startUploadImage err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
