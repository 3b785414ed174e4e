/*
 * Startup screen that requests permissions, then runs one background thread that loads saved
 * settings into Const step by step. Each step reports to a main-thread handler that moves a
 * progress bar and shows a tip. Steps run in this order: camera sizes, network, station flags,
 * station login, image storage, which also starts DelPicService, and permissions. A false result
 * from a step stops the chain, but the gated steps here all return true. When the permissions are
 * granted, the handler waits one second, opens MainActivity and finishes.
 */
package com.calveria.originalscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.controller.MainController;
import com.calveria.originalscanner.model.ExpressWebSite;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.utils.CommonUtils;
import com.calveria.originalscanner.utils.SPUtils;
import com.calveria.originalscanner.utils.SystemUtil;

import java.util.List;

public class SplashActivity extends AppCompatActivity {
    private ImageView imageView;
    private static final String TAG = "Main_Splash";
    private ProgressBar progressBar;
    private final static int CODE_CHECK_UPDATE = 1001;
    private final static int CODE_CHECK_DONE = 1002;
    private TextView tvTip;
    /**
     * Set to tips.length, 6; the done message sets the bar to this value.
     */
    private int totalProgress;
    /**
     * Indexed by the steps; the camera step, which runs first, shows index 2.
     */
    private String[] tips = new String[]{"检查网络" ,"加载驿站数据", "检查相机连接", "驿站登录","图片存储配置","检查应用权限"};
    /**
     * Next value given to the bar; each OK update sets the bar to it, then adds one.
     */
    private int progress = 0;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            //更新进度
            if (msg.what == CODE_CHECK_UPDATE) {
                // arg1 1 marks an error: the text is shown but the bar does not move.
                boolean isError = msg.arg1 == 1;
                updateProgress((String) msg.obj, !isError);
            } else if (msg.what == CODE_CHECK_DONE) {
                // Jumps to the full value whatever count the OK updates reached.
                progressBar.setProgress(totalProgress);
                tvTip.setText((String) msg.obj);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                },1000);
            }
        }
    };

    /**
     * Called from the loading thread; the Handler brings each update onto the main thread.
     */
    private void sendMessage(int what, int argReason, String msg) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = argReason;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        imageView = findViewById(R.id.image);
        progressBar = findViewById(R.id.progress_bar);
        tvTip = findViewById(R.id.tv_tip);
        totalProgress = tips.length;

        // Permissions are requested before the thread exists; onResume starts the thread.
        MainController mainController = new MainController(this);
        //请求权限
        mainController.requestPermissions();

        //加载动画
        Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        imageView.setAnimation(loadAnimation);
    }

    /**
     * With six OK updates the bar goes 0, 1, 2, 3, 4, 5 and progress ends at 6; the done message
     * then sets 6.
     */
    private void updateProgress(String msg, boolean isOk) {
        if (isOk) {
            progressBar.setProgress(progress);
            progress++;
        }
        tvTip.setText(msg);
    }

    /**
     * Created once with the activity; onResume starts it only while its state is NEW.
     */
    private final Thread loadingThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                //检查相机
                boolean cameraState = checkCameraState();
                if (!cameraState) return;
                // Each successful step is followed by a 500 ms pause.
                Thread.sleep(500);
                //检查网络
                // A missing network does not stop startup; the result is only stored in Const.
                Const.isConnectedNetwork = checkNetworkState();
                Thread.sleep(500);
                //检查驿站
                boolean siteState = checkStationState();
                if (!siteState) return;
                Thread.sleep(500);
                //驿站登录
                boolean site = loginStation();
                if (!site) return;
                Thread.sleep(500);
                //存储照片配置
                boolean storage = storageImageConfig();
                if (!storage) return;
                Thread.sleep(500);
                //权限
                sendMessage(CODE_CHECK_UPDATE, 0, tips[5]);
                // Storage, camera and internet must all be granted for the done message to be
                // sent.
                if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                ) {
                    sendMessage(CODE_CHECK_DONE, 0, "欢迎使用");
                } else {
                    // One retry after 3 s. If a permission is still missing, no done message is
                    // sent, the thread ends and the screen stays on the last tip.
                    Thread.sleep(3000);

                    //3秒后再次检测权限
                    if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                    ) {
                        sendMessage(CODE_CHECK_DONE, 0, "欢迎使用");
                    }

                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });

    private boolean checkNetworkState() {
        sendMessage(CODE_CHECK_UPDATE,0,tips[0]);
        boolean networkAvailable = CommonUtils.isNetworkAvailable(MyApplication.get());
        if (!networkAvailable) {
            sendMessage(CODE_CHECK_UPDATE,1,"网络未连接");
        }
        return networkAvailable ;
    }

    /**
     * 检查是否有驿站参数，签到驿站
     *
     * @return 是否成功
     */
    private boolean checkStationState() {
        // Loads the device id and two flags into Const. Defaults are "" for the id, false for
        // openQrCode and true for scannerJDWithHZ.
        Const.DEVICE_ID = (String) SPUtils.get(Const.SP_DEVICE_ID, "");
        L.e(TAG, "DEVICE_ID:" + Const.DEVICE_ID);
        Const.openQrCode = (Boolean) SPUtils.get(Const.SP_PARAM_QRCODE, false);
        L.e(TAG, "openQrCode:" + Const.openQrCode);
        Const.scannerJDWithHZ = (Boolean) SPUtils.get(Const.SP_PARAM_SCANNER_JD, true);
        L.e(TAG, "scanner jd with -1-1:" + Const.scannerJDWithHZ);

        sendMessage(CODE_CHECK_UPDATE, 0, tips[1]);

        return true;
    }

    /**
     * 检查相机状态
     *
     * @return 是否成功
     */
    private boolean checkCameraState() {
        sendMessage(CODE_CHECK_UPDATE, 0, tips[2]);
        Const.showFacePreview = (Boolean) SPUtils.get(Const.SP_OPEN_FACE_CAMERA, true);
        L.e(TAG, "open Face Camera Preview: " + Const.showFacePreview);

        // Sizes are saved as "WxH"; "1920x1080" becomes Size(1920, 1080). When the value is empty
        // or has no "x", Const keeps its current size.
        String scannerStr = (String) SPUtils.get(Const.SP_PARAM_SCANNER, "");
        if (!TextUtils.isEmpty(scannerStr)) {
            if (scannerStr.contains("x")) {
                L.e(TAG, "checkCameraState: scanner camera" + scannerStr);
                Const.selectedScannerSize = new Size(Integer.parseInt(scannerStr.split("x")[0]), Integer.parseInt(scannerStr.split("x")[1]));
                L.e(TAG, "selectedScannerSize:" + Const.selectedScannerSize.toString());
            }
        }

        String faceStr = (String) SPUtils.get(Const.SP_PARAM_FACE, "");
        if (!TextUtils.isEmpty(faceStr)) {
            if (faceStr.contains("x")) {
                L.e(TAG, "checkCameraState: face camera=" + faceStr);
                Const.selectedFaceSize = new Size(Integer.parseInt(faceStr.split("x")[0]), Integer.parseInt(faceStr.split("x")[1]));
                L.e(TAG, "selectedFaceSize:" + Const.selectedFaceSize.toString());
            }
        }
        return true;
    }

    /**
     * 驿站登录
     *
     * @return 是否成功
     */
    private boolean loginStation() {
        //绑定物联
        String bgztCode = (String) SPUtils.get(Const.SP_PARAM_BGZT, "");
        if (!TextUtils.isEmpty(bgztCode)) {
            ExpressWebSite siteInfo = new ExpressWebSite();
            siteInfo.setChecked(true);
            siteInfo.setLoginName(bgztCode);
            boolean bgzt_ret = AuthBGZT.bindDevice(siteInfo);
            L.e(TAG, "loginStation: bind bgzt result = " + bgzt_ret);
            Const.bgztCode = bgztCode;
        } else {
            L.e(TAG, "Not found bgzt code!!!!");
        }
        sendMessage(CODE_CHECK_UPDATE, 0, tips[3]);
        return true;
    }

    /**
     * 存储图片配置
     *
     * @return 是否成功
     */
    private boolean storageImageConfig() {
        Const.openFangDou = (Boolean) SPUtils.get(Const.SP_OPEN_FANG_DOU, true);
        Const.openSpaceTip = (Boolean) SPUtils.get(Const.SP_OPEN_SPACE_TIP, true);
        //存储位置（内置SD卡优先）
        List<String> sdPaths = SystemUtil.getExtPaths();
        // One slot more than the external paths: slot 0 holds the internal-card label, then each
        // path follows. Two external paths give length 3.
        Const.imageStoragePlaceArray = new String[sdPaths.size() + 1];
        Const.imageStoragePlaceArray[0] = "内置SD卡";
        for (int i = 0; i < sdPaths.size(); i++) {
            Const.imageStoragePlaceArray[i + 1] = sdPaths.get(i);
        }
        // Defaults to slot 0 when no place was saved.
        Const.storageImagePlace = (String) SPUtils.get(Const.SP_STORAGE_PLACE, Const.imageStoragePlaceArray[0]);
        //质量
        Const.storageImageQuality = (String) SPUtils.get(Const.SP_STORAGE_IMAGE_QUALITY, Const.imageQualityArray[0]);
        //留存时间
        Const.storageImageTime = (String) SPUtils.get(Const.SP_STORAGE_TIME, Const.imageStorageTimeArray[0]);
        //启动 删除图片Service
        Intent service = new Intent(this, DelPicService.class);
        // DelPicService reads Const.storageImageTime, so it is started only after that value is
        // loaded above.
        startService(service);
        sendMessage(CODE_CHECK_UPDATE, 0, tips[4]);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a thread can only be started once; onResume runs again after the permission dialog
        if (loadingThread.getState() == Thread.State.NEW) {
            loadingThread.start();
        }
    }

}
