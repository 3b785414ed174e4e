/*
 * Activates the scanner's decoder license for an SN the user types in. The save button runs
 * verifyLicense on a worker thread. Depending on pass, acted and the signature check, it reloads a
 * server-stored license, activates a freshly decrypted one, or posts a code to the main-thread
 * handler, which dismisses the loading dialog, shows a toast and may close the screens. Activation
 * results arrive in onActivationResult, which stores the SN and calls uploadLicenseFile to back up
 * the local license file. sn and canClickSaveBtn are shared by the click handler, the worker
 * threads and the callbacks.
 */
package com.calveria.originalscanner.settings;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.quasavex.licensing.LicenseCallback;
import com.quasavex.licensing.LicenseStatusCode;
import com.calveria.originalscanner.MainActivity;
import com.calveria.originalscanner.MyApplication;
import com.calveria.originalscanner.MyBaseActivity;
import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.network.auth.LicenseManager;
import com.calveria.originalscanner.network.auth.bean.BackupLicenseResponse;
import com.calveria.originalscanner.network.auth.bean.VerifyLicenseResponse;
import com.calveria.originalscanner.utils.DESUtils;
import com.calveria.originalscanner.utils.SPUtils;
import com.calveria.originalscanner.view.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActiveDeviceActivity extends MyBaseActivity implements LicenseCallback {

    private final static String TAG = "Main_active";
    private LoadingDialog loadingDialog;
    /**
     * Cleared on each accepted click. It is set back to true by each handler branch that keeps the
     * screen open and by onActivationResult; branches that call finish leave it false.
     */
    private boolean canClickSaveBtn = true; // 用于防重复点击保存按钮

    /**
     * 激活的设备标识, 即SN
     */
    private String sn;

    /**
     * Codes the worker threads post to handler. CODE_FINISH is also sent by the upload paths when
     * there is no license file to back up or when reading or uploading throws.
     */
    private static final int CODE_NOT_PASS = 101;
    private static final int CODE_NOT_ACTIVE = 102;
    private static final int CODE_ACTIVE = 103;
    private static final int CODE_SAVE = 104;
    private static final int CODE_SAVE_FAILED = 105;
    private static final int CODE_NOT_SIG = 106;
    private static final int CODE_FINISH = 107;

    private EditText etDeviceSN;
    private MyApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_device);
        Toolbar toolbar = findViewById(R.id.toolbarQuery);
        initToolbar(toolbar, "设备激活");

        mApplication = (MyApplication) getApplication();
        // Registers this screen for the decoder library's callbacks, onActivationResult and
        // onDeviceIDResult.
        mApplication.mCortexDecoderLibrary.setLicenseCallback(this);

        etDeviceSN = findViewById(R.id.et_sn);
        // Prefilled with Const.DEVICE_ID, which both activation paths overwrite with the accepted
        // SN.
        etDeviceSN.setText(Const.DEVICE_ID);

        loadingDialog = new LoadingDialog();

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!canClickSaveBtn) {
                    return;
                }
                canClickSaveBtn = false;
                // Normalized so that " ab12 " becomes "AB12". The license-backup button applies
                // the same normalization, so both paths send identical SNs.
                sn = etDeviceSN.getText().toString().trim().toUpperCase();
                if (TextUtils.isEmpty(sn)) {
                    toastCenter(ActiveDeviceActivity.this, "请输入SN号");
                    canClickSaveBtn = true;
                    return;
                }
                // The network call blocks, so it runs here and reports back only through handler
                // messages.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 验证许可证
                        VerifyLicenseResponse response = LicenseManager.verifyLicense(sn);
                        L.e(TAG, "sn:" + sn);
                        // null covers a network failure, an empty body or a parse failure inside
                        // verifyLicense.
                        if (response == null || !response.isPass()) {
                            // 未通过
                            handler.sendEmptyMessage(CODE_NOT_PASS);
                            return;
                        }
                        // 已经激活
                        if (response.isActed()) {
                            if (LicenseManager.verifySignature(response.getD1(), response.getSig())) {
                                // 此时直接重新加载OK
                                L.e(TAG, "mApplication.mCortexDecoderLibrary.loadLicenseFile........");
                                // The stored license is Base64-decoded and loaded directly. This
                                // branch posts nothing to handler, so the loading dialog is not
                                // dismissed here.
                                mApplication.mCortexDecoderLibrary.loadLicenseFile(LicenseManager.decodeLicense(response.getLic()));
                            } else {
                                handler.sendEmptyMessage(CODE_NOT_SIG);
                            }
                            return;
                        }
                        // 未激活, 下载激活
                        if (LicenseManager.verifySignature(response.getD1(), response.getSig())) {
                            // The device ID result comes back separately through onDeviceIDResult.
                            mApplication.mCortexDecoderLibrary.generateDeviceID();
                            // For an SN not yet activated, lic is DES-encrypted rather than
                            // Base64, so it is decrypted with a fixed key before activation.
                            String decrypt = DESUtils.decrypt("CHANGEME", response.getLic());
                            L.e(TAG, "decrypt success:" + (decrypt != null));
                            // 判断设备是否没激活或者已经过期
                            if (!mApplication.mCortexDecoderLibrary.isLicenseActivated() ||
                                    mApplication.mCortexDecoderLibrary.isLicenseExpired()) {
                                // DEVICE_ID is set before activateLicense is called, and set again
                                // in onActivationResult on success.
                                Const.DEVICE_ID = sn;
                                mApplication.mCortexDecoderLibrary.activateLicense(decrypt);
                            } else {
                                // 已进行激活, 如果是已激活的情况需要保存该设备标识符到本地
                                handler.sendEmptyMessage(CODE_ACTIVE);
                            }
                        } else {
                            handler.sendEmptyMessage(CODE_NOT_SIG);
                        }
                    }
                });
                thread.start();
                loadingDialog.show(ActiveDeviceActivity.this, "网络请求中，请稍后~", thread);
            }
        });

        // Skips server verification and uploads the local license file for the current SN straight
        // away.
        findViewById(R.id.btn_input_license).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sn = etDeviceSN.getText().toString().trim().toUpperCase();
                uploadLicenseFile(sn);
            }
        });
    }


    /**
     * Bound to the main looper, so toasts and finish run on the UI thread even though every
     * message comes from a worker thread. Each message dismisses the loading dialog first.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            switch (msg.what) {
                case CODE_NOT_PASS:
                    toastCenter(ActiveDeviceActivity.this, "请按照产品铭牌输入正确的SN码");
                    canClickSaveBtn = true;
                    break;
                case CODE_NOT_ACTIVE:
                    toastCenter(ActiveDeviceActivity.this, "License未激活");
                    canClickSaveBtn = true;
                    break;
                case CODE_ACTIVE:
                    L.e("before save device id-------");
                    SPUtils.put("sp_key_device_sn", sn, true);
                    L.e("after save device id-------");
                    Const.DEVICE_ID = sn;
                    toastCenter(ActiveDeviceActivity.this, "License已激活，请重启软件");
                    canClickSaveBtn = true;
                    // CODE_ACTIVE, CODE_SAVE and CODE_FINISH all close MainActivity and this
                    // screen, and the toast asks the user to restart.
                    MainActivity.finishMain();
                    finish();
                    break;
                case CODE_SAVE:
                    toastCenter(ActiveDeviceActivity.this, "保存成功");
                    MainActivity.finishMain();
                    finish();
                    break;
                case CODE_SAVE_FAILED:
                    toastCenter(ActiveDeviceActivity.this, "请联系售后");
                    canClickSaveBtn = true;
                    break;
                case CODE_NOT_SIG:
                    toastCenter(ActiveDeviceActivity.this, "联网验签失败，激活终止");
                    canClickSaveBtn = true;
                    break;
                case CODE_FINISH:
                    toastCenter(ActiveDeviceActivity.this, "激活成功");
                    MainActivity.finishMain();
                    finish();
                    break;
            }
        }
    };

    /**
     * 验证 License 的回调
     *
     * @param licenseStatusCode 状态码
     */
    @Override
    public void onActivationResult(LicenseStatusCode licenseStatusCode) {
        // A valid license stores the SN and starts the backup. The backup's later message
        // (CODE_SAVE, CODE_SAVE_FAILED or CODE_FINISH) then either closes the screen or leaves it
        // open. Any other status only re-enables the save button.
        L.d(TAG, "onActivationResult:" + licenseStatusCode);
        switch (licenseStatusCode) {
            case LicenseStatus_LicenseValid:
                // 激活成功
                L.e("before save device id-------");
                SPUtils.put("sp_key_device_sn", sn, true);
                L.e("after save device id-------");
                Const.DEVICE_ID = sn;
                uploadLicenseFile(sn);
                toastCenter(ActiveDeviceActivity.this, "激活成功，数据保存中");
                canClickSaveBtn = true;
                break;
            default:
                // 未激活
                toastCenter(ActiveDeviceActivity.this, "License失效了");
                canClickSaveBtn = true;
                break;
        }
    }

    /**
     * Runs on the uploadLicenseFile worker thread, because backupLicense blocks. Lines are
     * rejoined with '\n', so CRLF endings become LF and a missing final newline is added. It
     * returns true only when the server reports success.
     */
    private boolean uploadFile(File file) {
        boolean uploadResult = false;
        L.e(TAG, "UPLOAD file.exists:" + file.exists() + ",canRead:" + file.canRead());
        if (file != null && file.exists() && file.canRead()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while ((line = bufReader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append('\n');
                }
                String content = buffer.toString();
                L.d(TAG, "license length:" + content.length());
                BackupLicenseResponse backupLicenseResponse = LicenseManager.backupLicense(sn, content);
                // A null reply from backupLicense makes this call throw, and the catch below then
                // posts CODE_FINISH.
                if (backupLicenseResponse.isSuccess()) {
                    uploadResult = true;
                    handler.sendEmptyMessage(CODE_SAVE);
                } else {
                    handler.sendEmptyMessage(CODE_SAVE_FAILED);
                }
            } catch (Exception e) {
                L.e(TAG, e.getMessage());
                // A read or upload exception posts CODE_FINISH, whose toast reports success,
                // rather than CODE_SAVE_FAILED, so the screen still closes.
                handler.sendEmptyMessage(CODE_FINISH);
            }
        } else {
            handler.sendEmptyMessage(CODE_FINISH);
        }

        return uploadResult;
    }

    private void uploadLicenseFile(String sn) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                L.e(TAG, "uploadLicenseFile ------ " + sn);
                // Looks only at the top level of the app-specific external files directory;
                // subdirectories are not searched.
                File externalFiles = getExternalFilesDir(null);
                L.e("getExternalFilesDir:" + externalFiles.getAbsolutePath());
                File[] files = externalFiles.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read.
                if (files == null) {
                    handler.sendEmptyMessage(CODE_FINISH);
                    return;
                }
                L.e("files.length:" + files.length);
                if (files.length == 0) {
                    handler.sendEmptyMessage(CODE_FINISH);
                    return;
                }
                boolean findFile = false;
                for (File file : files) {
                    L.e(file.getAbsolutePath());
                    L.e(file.getName());
                    // The match uses contains, so a name such as "old_LicenseFile.v2c.bak" also
                    // counts. Only the first match in listing order is uploaded.
                    if (file.getName().contains("LicenseFile.v2c")) {
                        uploadFile(file);
                        findFile = true;
                        break;
                    }
                }
                if (!findFile) {
                    handler.sendEmptyMessage(CODE_FINISH);
                }
            }
        });
        thread.start();
    }

    /**
     * 生成本机的标识符
     */
    @Override
    public void onDeviceIDResult(int resultCode, String deviceID) {
        // Only result code 0 writes a file. It overwrites DeviceIDlatest.c2v at the external
        // storage root, with the ID encoded in the platform's default charset.
        if (resultCode == 0) {
            try {
                FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/" + "DeviceIDlatest.c2v"));
                out.write(deviceID.getBytes());
                out.close();
                L.d(TAG, "DEVICE ID CREATED");
            } catch (IOException e) {
                L.e(TAG, e.getMessage());
            }
        }
    }
}
