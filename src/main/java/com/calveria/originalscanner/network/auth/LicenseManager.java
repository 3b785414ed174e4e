/*
 * Talks to the license server over plain HTTP and checks what it returns. verifyLicense posts the
 * device SN and parses the JSON reply into a VerifyLicenseResponse. backupLicense posts the SN
 * together with the Base64-encoded license text. Both build a new OkHttpClient per call, block the
 * calling thread, and return null on an empty body or any exception, so callers must run them off
 * the main thread and handle null. decodeLicense undoes the Base64 on a stored license, and
 * verifySignature checks the reply's sig against an MD5 of d1 plus the current hour.
 */
package com.calveria.originalscanner.network.auth;

import android.util.Base64;

import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.network.auth.bean.BackupLicenseResponse;
import com.calveria.originalscanner.network.auth.bean.VerifyLicenseResponse;
import com.calveria.originalscanner.utils.DateTimeUtil;
import com.calveria.originalscanner.utils.GsonUtil;
import com.calveria.originalscanner.utils.MD5Util;

import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LicenseManager {

    private final static String TAG = "MainLicense";
    /**
     * The host:port comes from the license.server system property, with a built-in fallback. It is
     * read once when the class loads, so setting the property later leaves both URLs below
     * unchanged.
     */
    private static final String IP = System.getProperty("license.server", "203.0.113.10:8888");
    // 验证激活License
    private static final String URL_VERIFY_LICENSE = String.format("http://%s/Api/VerifyAndroidDevice.ashx", IP);
    // 备份License
    private static final String URL_BACKUP_LICENSE = String.format("http://%s/Api/Update_AndroidLicense.ashx", IP);

    /**
     * 验证许可证
     *
     * @param sn 设备SN号
     */
    public static VerifyLicenseResponse verifyLicense(String sn) {
        VerifyLicenseResponse verifyResponse = null;
        try {
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
            // The raw SN is the whole request body, not a key=value pair, even though the content
            // type is form-encoded.
            RequestBody requestBody = RequestBody.create(mediaType, sn);
            Request request = new Request.Builder()
                    .url(URL_VERIFY_LICENSE)
                    .post(requestBody)
                    .build();
            OkHttpClient okHttpClient = new OkHttpClient();
            Call call = okHttpClient.newCall(request);
            // execute() is synchronous and waits for the server or the client's timeouts, which is
            // why callers wrap this method in a worker thread.
            Response response = call.execute();
            if (response.body() == null) {
                return verifyResponse;
            }
            String bodyText = response.body().string();
            // If parsing yields null, the toString call below throws, and the catch still returns
            // null, so null covers every kind of failure.
            verifyResponse = GsonUtil.json2Bean(bodyText, VerifyLicenseResponse.class);
            L.e(TAG, verifyResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
        }
        return verifyResponse;
    }

    /**
     * 备份正式激活的License
     */
    public static BackupLicenseResponse backupLicense(String sn, String license) {
        BackupLicenseResponse backupResponse = null;
        try {
            // The license text is encoded from its UTF-8 bytes before it is embedded as the Lic
            // field.
            String base64Data = Base64.encodeToString(license.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            // The JSON object is built by string concatenation, with UUID holding the SN and Lic
            // the encoded license, and it is sent under the same form content type as
            // verifyLicense.
            String tmpData = "{\"UUID\":\"" + sn + "\"," + "\"Lic\":\"" + base64Data + "\"}";
            L.e(TAG, "params: UUID=" + sn);
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, tmpData);
            Request request = new Request.Builder()
                    .url(URL_BACKUP_LICENSE)
                    .post(requestBody)
                    .build();
            OkHttpClient okHttpClient = new OkHttpClient();
            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            if (response.body() == null) {
                return backupResponse;
            }
            String bodyText = response.body().string();
            backupResponse = GsonUtil.json2Bean(bodyText, BackupLicenseResponse.class);
            L.e(TAG, backupResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
        }
        return backupResponse;
    }

    /**
     * 同样需要用Base64解码
     */
    public static String decodeLicense(String base64) {
        // Turns the server's lic field back into text; the decoded bytes become a String in the
        // platform's default charset.
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * 验证激活 License 的签名
     *
     * @param d1 参与签名的数据 d1
     * @param sig 从 API 返回来的 sig
     */
    public static boolean verifySignature(String d1, String sig) {
        // The expected signature changes every clock hour. For example, a reply signed at 14:59
        // and checked at 15:00 fails, because the yyyyMMddHH stamp appended to d1 has changed.
        String hour = DateTimeUtil.getCurrentTimeByFormat("yyyyMMddHH");
        // The hash is upper-cased and then compared with case-sensitive equals, so a lower-case
        // sig never matches. A null sig returns false, and a null d1 is hashed as the text "null"
        // plus the hour.
        String tmp = MD5Util.encode32ByMD5(d1 + hour).toUpperCase();
        return tmp.equals(sig);
    }

}
