/*
 * Deletes photo records older than the configured retention time, on the IntentService worker
 * thread. Each record is handled on its own. Its source image, its face image and the folder cut
 * from its image path are deleted first, then its database row. A file that no longer exists is
 * skipped, and the row is still deleted.
 */
package com.calveria.originalscanner;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.utils.DateTimeUtil;

import java.io.File;
import java.util.List;

/**
 * 删除图片
 **/
public class DelPicService extends IntentService {
    private static final String TAG = "MainDelPic";

    public DelPicService() {
        super("delete-pictures");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Cutoff computed from the retention setting in Const.storageImageTime. The records
        // returned for it are those the DBHelper query selects against this time.
        long time = DateTimeUtil.getDataDeleteTime(Const.storageImageTime);
        List<Record> recordList = DBHelper.getInstance().queryBeforeRecordByTime(time);
        for (Record record : recordList) {
            //删除记录,删除照片（源照片、头像、目录）
            String code = record.getCode();
            String imgPath = record.getImgPath();
            String facePath = record.getFacePath();
            //source
            File fileImg = new File(imgPath);
            if (fileImg.exists()) {
                boolean ret = fileImg.delete();
                L.e(TAG, imgPath + " file deleted " + ret);
            }
            //face
            File fileFace = new File(facePath);
            if (fileFace.exists()) {
                boolean ret = fileFace.delete();
                L.e(TAG, facePath + " file deleted " + ret);
            }
            //folder
            String folderPath = imgPath.split(code)[0];
            File fileFolder = new File(folderPath);
            if (fileFolder.exists()) {
                // File.delete only removes an empty directory, so if other files remain here ret
                // is false and only the log shows it.
                boolean ret = fileFolder.delete();
                L.e(TAG, folderPath + " file deleted " + ret);
            }
            //del db
            DBHelper.getInstance().delRecord(record);
            L.e(TAG, code + " deleted!!!");
        }
        L.e(TAG, "onHandleIntent del size= " + recordList.size());
    }
}
