/*
 * Talks to the pick-up station server over HTTP. Each call builds a JSON body holding the device
 * number and a login name, adds its own fields, posts it synchronously and parses the reply with
 * Gson. Any failure, from network to parsing, is logged and returned as null, so callers must
 * check the result. bindDevice also records its outcome in the static isBound flag.
 */
package com.calveria.originalscanner.network;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.controller.ScanController;
import com.calveria.originalscanner.model.BGZTBindResult;
import com.calveria.originalscanner.model.BGZTQueryMultiResult;
import com.calveria.originalscanner.model.ExpressWebSite;
import com.calveria.originalscanner.utils.FileUtils;
import com.calveria.originalscanner.utils.GsonUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 包裹自提(BGZT)驿站系统：绑定设备、出库、查询多件、上传面单图片。
 * 服务地址取系统属性 bgzt.server(host:port)，每次调用时读取。
 */
public class AuthBGZT {

    private final static String TAG = "AuthBGZT";
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    /**
     * Overwritten by every bindDevice call; it is false when the reply is missing or its status is
     * false.
     */
    public static boolean isBound; // 设备是否已绑定驿站

    /**
     * 绑定设备
     *
     * @param site 自提点(loginName为自提点编码)
     */
    public static boolean bindDevice(ExpressWebSite site) {
        BGZTBindResult result = post("/bind", params(site.getLoginName()), BGZTBindResult.class);
        isBound = result != null && result.isStatus();
        return isBound;
    }

    /**
     * 出库，成功时 statusCode 为 F0
     */
    public static BGZTBindResult DoOut_BGZT(String mailNo) {
        // The station code comes from Const.bgztCode, and identifyCode is added only when one is
        // held, so the field is absent rather than null otherwise.
        Map<String, Object> params = params(Const.bgztCode);
        params.put("mailNo", mailNo);
        if (ScanController.identifyCode != null) {
            params.put("identifyCode", ScanController.identifyCode);
        }
        return post("/out", params, BGZTBindResult.class);
    }

    /**
     * 查询同一收件人的其他在库包裹
     */
    public static BGZTQueryMultiResult QueryMulti_BGZT(String mailNo) {
        Map<String, Object> params = params(Const.bgztCode);
        params.put("mailNo", mailNo);
        return post("/queryMulti", params, BGZTQueryMultiResult.class);
    }

    /**
     * 上传面单图片
     */
    public static void uploadImgBGZT(String mailNo) {
        try {
            // A failure in getStoragePath is caught here, while a missing picture file fails only
            // when the body is sent, inside execute.
            File file = new File(FileUtils.getStoragePath() + mailNo + ".png");
            execute(url("/upload?mailNo=" + mailNo), RequestBody.create(MediaType.parse("image/png"), file), BGZTBindResult.class);
        } catch (IOException e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
        }
    }

    private static String url(String path) {
        // bgzt.server is read on every call, so a changed property redirects later requests; while
        // it is unset, the built-in host is used.
        return String.format("http://%s%s", System.getProperty("bgzt.server", "192.0.2.20:8080"), path);
    }

    private static Map<String, Object> params(String loginName) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceNo", Const.DEVICE_ID);
        params.put("loginName", loginName);
        return params;
    }

    private static <T> T post(String path, Map<String, Object> params, Class<T> clazz) {
        return execute(url(path), RequestBody.create(JSON, new Gson().toJson(params)), clazz);
    }

    private static <T> T execute(String url, RequestBody requestBody, Class<T> clazz) {
        T result = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // The call blocks until the reply arrives, so callers must run off the UI thread; on
            // Android a call from the main thread throws, which ends in the catch and returns
            // null.
            Response response = new OkHttpClient().newCall(request).execute();
            if (response.body() == null) {
                return result;
            }
            String bodyText = response.body().string();
            L.e(TAG, url + " " + bodyText);
            // A body that is not valid JSON for clazz throws and gives null, and an empty body
            // makes Gson return null as well.
            result = GsonUtil.json2Bean(bodyText, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, e.getMessage());
        }
        return result;
    }
}
