package com.calveria.originalscanner.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calveria.originalscanner.MyApplication;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemUtil {

    private static final String TAG = "Main_System";

    private static final double GB = 1024.0 * 1024 * 1024;

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "getVersionName: " + e.getMessage());
            return "";
        }
    }

    /**
     * The picture folder, or its nearest existing parent: a missing path reports 0 space.
     */
    private static File storageDir() {
        File dir = new File(Const.IMAGE_SAVE_PATH);
        while (!dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    // 图片所在存储的总空间(GB)
    public static double getTotalSize() {
        return storageDir().getTotalSpace() / GB;
    }

    // 图片所在存储的可用空间(GB)
    public static double getAvailableSize() {
        return storageDir().getUsableSpace() / GB;
    }

    /**
     * 外置SD卡根目录: the app's external files folders past the first (the built-in storage) lie
     * on the cards; a card that is not mounted gives null. Empty when there is none.
     */
    public static List<String> getExtPaths() {
        List<String> paths = new ArrayList<>();
        File[] dirs = MyApplication.get().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                paths.add(dirs[i].getPath().split("/Android/")[0]);
            }
        }
        return paths;
    }
}
