/*
 * Fetches the newest version record from the server named by the license.server property and
 * compares its versionCode with the installed one. If the server's code is higher, it shows a
 * dialog whose positive button opens the given URL. The network call blocks, so the method runs on
 * a worker thread and posts only the dialog to the UI thread.
 */
package com.calveria.originalscanner.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.utils.GsonUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检查更新：厂商服务器(系统属性 license.server)上有更高的 versionCode 时弹框提示。
 */
public class CheckAppUpdate {

    private final static String TAG = "CheckAppUpdate";

    // 服务器返回的最新版本
    private static class AppVersion {
        int versionCode;
        String versionName;
        String url;
    }

    /**
     * 在后台线程调用，弹框在UI线程
     */
    public static void checkUpdate(final Activity activity) {
        try {
            String url = String.format("http://%s/Api/AndroidVersion.ashx", System.getProperty("license.server", "203.0.113.10:8888"));
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            if (response.body() == null) {
                return;
            }
            final AppVersion version = GsonUtil.json2Bean(response.body().string(), AppVersion.class);
            // A reply without versionCode leaves it at 0, which is not above any positive
            // installed code, so no dialog appears; an empty reply leaves version null and ends in
            // the catch.
            int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            L.e(TAG, "installed " + installed + ", newest " + version.versionCode);
            if (version.versionCode <= installed) {
                return;
            }
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 v" + version.versionName)
                    .setPositiveButton("去更新", (dialog, which) ->
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.url))))
                    .setNegativeButton("稍后", null)
                    .show());
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
        }
    }
}
