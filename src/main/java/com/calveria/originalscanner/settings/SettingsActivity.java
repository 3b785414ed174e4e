/*
 * Builds the settings screen for camera resolutions, image quality, storage place and retention
 * time, QR recognition, the FangDou switch, face camera preview, barcode rules and device
 * activation. Most rows show their current value from Const fields when the screen is created. The
 * QR and FangDou switches write Const and preferences at once. List rows open a shared
 * single-choice dialog that keeps a pending value in a field and stores it only when 确定 is
 * pressed. The save button kills the process, so the user has to start the app again from the
 * launcher.
 */
package com.calveria.originalscanner.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calveria.originalscanner.MyBaseActivity;
import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.utils.SPUtils;

/**
 * 设置activity
 */
public class SettingsActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = "Main_Settings";

    private Context context;
    /**
     * Holds the list dialog shown last. Both dialog builders assign it before show, and their
     * buttons dismiss through it, so only one of these dialogs is meant to be open at a time.
     */
    private AlertDialog alertDialog2;
    private View setScannerCamera, setFaceCamera;
    private View btnImagePath, btnImageTime, btnImageQuality;
    private TextView selectScanner, selectFace;
    /**
     * Resolution tapped in the camera dialog. It stays null until a row is tapped and then keeps
     * that pick for later openings of the dialog while this activity lives.
     */
    private Size cameraScanner, cameraFace;
    private Switch btnOpenIdentify, btnFangDou, switchFaceCamera;
    private TextView imageQuality, storagePlace, storageTime;
    /**
     * Pending choice of each list dialog. It is seeded with the preselected item when the dialog
     * opens and replaced on each tap.
     */
    private String qualityString, placeString, timeString;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Kept for toastCenter calls made from inside the dialog listeners.
        context = this;

        //扫码相机尺寸
        setScannerCamera = findViewById(R.id.setting_scan_camera);
        setScannerCamera.setOnClickListener(this);

        //人像相机尺寸
        setFaceCamera = findViewById(R.id.setting_face_camera);
        setFaceCamera.setOnClickListener(this);

        selectScanner = findViewById(R.id.tv_selected_scanner);
        selectFace = findViewById(R.id.tv_selected_face);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSave = findViewById(R.id.btn_save_setting);
        //保存后提示重新进入程序，并结束当前进程
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("已保存配置，请重新点击桌面图标进入程序")
                        .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends the whole process right away, not just this screen, so the
                                // user must start the app again from the launcher, as the dialog
                                // title says.
                                android.os.Process.killProcess(android.os.Process.myPid());
                                SettingsActivity.this.finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });


        //人像相机开关
        settingSwitchFaceCamera();

        //显示已选择的尺寸
        selectScanner.setText(Const.selectedScannerSize.toString());
        selectFace.setText(Const.selectedFaceSize.toString());

        //识别二维码开关
        btnOpenIdentify = findViewById(R.id.btn_open_identify);
        btnOpenIdentify.setChecked(Const.openQrCode);
        // Each change is stored immediately, so this switch does not depend on the save button.
        btnOpenIdentify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Const.openQrCode = isChecked;
                // The argument order matches the dialog saves: key, value, then a true flag.
                SPUtils.put(Const.SP_PARAM_QRCODE, Const.openQrCode, true);
                btnOpenIdentify.setChecked(isChecked);
            }
        });


        btnFangDou = findViewById(R.id.btn_fang_dou);
        btnFangDou.setChecked(Const.openFangDou);
        btnFangDou.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Const.openFangDou = isChecked;
                SPUtils.put(Const.SP_OPEN_FANG_DOU, isChecked, true);
                btnFangDou.setChecked(isChecked);
            }
        });

        //存图质量
        imageQuality = findViewById(R.id.tv_selected_quality);
        imageQuality.setText(Const.storageImageQuality);

        //存图路径
        storagePlace = findViewById(R.id.selected_storage_path);
        storagePlace.setText(Const.storageImagePlace);

        //存图保存时间
        storageTime = findViewById(R.id.selected_storage_time);
        storageTime.setText(Const.storageImageTime);

        btnImageQuality = findViewById(R.id.setting_image_quality);
        btnImageQuality.setOnClickListener(this);

        btnImagePath = findViewById(R.id.setting_storage_path);
        btnImagePath.setOnClickListener(this);

        btnImageTime = findViewById(R.id.setting_storage_time);
        btnImageTime.setOnClickListener(this);

        // 条码配置
        findViewById(R.id.setting_config_barcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ConfigBarcodeActivity.class);
                startActivity(intent);
            }
        });

        // 设备激活，已可用时隐藏入口
        if (Const.cortexDecoderCanUsed) {
            findViewById(R.id.setting_active).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_active).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a network, the activation screen opens and this one closes. Without
                    // one, the user is offered the WiFi settings instead.
                    if (Const.isConnectedNetwork) {
                        Intent intent = new Intent(SettingsActivity.this, ActiveDeviceActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle("请检查网络是否连接，连网成功后请重启设备")
                                .setPositiveButton("去设置网络", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 打开系统 WiFi 设置页
                                        Intent intent = new Intent();
                                        // First tries the WiFi page by its explicit component in
                                        // the system settings app. If that activity is not found,
                                        // the generic ACTION_WIFI_SETTINGS intent is used.
                                        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
                                        intent.setComponent(cn);
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            // this device keeps its WiFi page elsewhere
                                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        }
                                        // This screen closes after either WiFi page is started.
                                        finish();
                                    }
                                }).setNegativeButton("稍后设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        alertDialog.show();
                    }
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void settingSwitchFaceCamera() {
        // Defaults to true when nothing is stored. The cast expects the stored entry to be a
        // Boolean.
        boolean checked = (boolean) SPUtils.get(Const.SP_OPEN_FACE_CAMERA, true);
        switchFaceCamera = findViewById(R.id.btn_open_face);
        switchFaceCamera.setChecked(checked);
        // 按下松开，结果改为相反
        switchFaceCamera.setOnTouchListener((v, event) -> {
            // Only the release of a touch acts, so one tap flips the setting once.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                L.i(TAG, "Switch open face camera:" + switchFaceCamera.isChecked());

                // 弹跳
                new Handler().postDelayed(() -> {
                    // 将已选中的弹回没选中，直接赋值为 改成相反的按钮结果
                    switchFaceCamera.setChecked(!Const.showFacePreview);
                    Const.showFacePreview = switchFaceCamera.isChecked();

                    L.i(TAG, "Switch open face camera:" + Const.showFacePreview);

                    SPUtils.put(Const.SP_OPEN_FACE_CAMERA, Const.showFacePreview, true);
                }, 300);
            }
            // Every touch event is consumed, so the Switch never toggles itself. Its state changes
            // only through the delayed setChecked above.
            return true;
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The two camera rows open the Size dialog. The three storage rows open the string dialog
        // with their option array and title.
        switch (v.getId()) {
            case R.id.setting_face_camera:
                showSingleAlertDialog(setFaceCamera, Const.faceCameraParams);
                break;
            case R.id.setting_image_quality:
                alertDialog(btnImageQuality, Const.imageQualityArray, "请选择存图质量");
                break;
            case R.id.setting_scan_camera:
                showSingleAlertDialog(setScannerCamera, Const.scannerCameraParams);
                break;
            case R.id.setting_storage_path:
                alertDialog(btnImagePath, Const.imageStoragePlaceArray, "请选择存图媒介");
                break;
            case R.id.setting_storage_time:
                alertDialog(btnImageTime, Const.imageStorageTimeArray, "请选择存图保存时间");
            default:
                break;
        }
    }

    /**
     * Shows a single-choice dialog for whichever storage row was clicked, picked by the view id.
     * It preselects the current value and saves only on 确定. A null array shows nothing.
     */
    public void alertDialog(final View view, final String[] items, String title) {
        if (items == null) {
            return;
        }
        String[] itemStr = new String[items.length];
        // Stays 0 when no item matches the current value, so the first item is preselected and
        // becomes the pending choice.
        int checked = 0;   //控制选项
        if (view.getId() == R.id.setting_storage_path) {
            for (int i = 0; i < items.length; ++i) {
                itemStr[i] = items[i];
                // The last matching item wins if the array holds duplicates. With
                // Const.storageImagePlace equal to items[2], checked ends as 2.
                if (itemStr[i].equals(Const.storageImagePlace)) {
                    checked = i;
                }
            }
            // Seeding the pending value means pressing 确定 without tapping saves the preselected
            // item unchanged.
            placeString = items[checked];
        } else if (view.getId() == R.id.setting_storage_time) {
            for (int i = 0; i < items.length; ++i) {
                itemStr[i] = items[i];
                if (itemStr[i].equals(Const.storageImageTime)) {
                    checked = i;
                }
            }
            timeString = items[checked];
        } else if (view.getId() == R.id.setting_image_quality) {
            for (int i = 0; i < items.length; ++i) {
                itemStr[i] = items[i];
                if (itemStr[i].equals(Const.storageImageQuality)) {
                    checked = i;
                }
            }
            qualityString = items[checked];
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        //一个是对话框的显示的内容，一个是对话框内容中的监听事件。主要有两种对话框
        //list:显示一个普通列表（没有选择框），相应的参数是  .setItems()
        //signleChoice:显示一个带有选择圆圈的列表，相应的参数是 .setSingleChoiceItems()
        //multiChoice:显示一个带有选择结果的列表，相应的参数是  .setMultiChoiceItems()
        alertBuilder.setTitle(title);
        // The dialog lists items directly, which holds the same strings as itemStr.
        alertBuilder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A tap only records the choice in a field, which holds the preselected item until
                // then. Nothing is stored until 确定 is pressed.
                if (view.getId() == R.id.setting_image_quality) {
                    qualityString = items[i];
                } else if (view.getId() == R.id.setting_storage_path) {
                    placeString = items[i];
                } else if (view.getId() == R.id.setting_storage_time) {
                    timeString = items[i];
                }
            }
        });


        // Writes the pending choice for this row to preferences and shows it in the row's label.
        alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (view.getId() == R.id.setting_image_quality) {
                    SPUtils.put(Const.SP_STORAGE_IMAGE_QUALITY, qualityString, true);
                    imageQuality.setText(qualityString);
                } else if (view.getId() == R.id.setting_storage_path) {
                    SPUtils.put(Const.SP_STORAGE_PLACE, placeString, true);
                    storagePlace.setText(placeString);
                } else if (view.getId() == R.id.setting_storage_time) {
                    SPUtils.put(Const.SP_STORAGE_TIME, timeString, true);
                    storageTime.setText(timeString);
                }

                alertDialog2.dismiss();
            }
        });
        alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog2.dismiss();
            }
        });


        alertDialog2 = alertBuilder.create();
        alertDialog2.show();
    }

    /**
     * Same dialog flow as alertDialog, for camera resolutions. The current Size is preselected by
     * comparing toString text, and the stored value is that text.
     */
    public void showSingleAlertDialog(final View view, final Size[] items) {
        if (items == null) {
            return;
        }
        String[] itemStr = new String[items.length];
        int checked = 0; //控制选项
        if (view.getId() == R.id.setting_scan_camera) {
            for (int i = 0; i < items.length; ++i) {
                itemStr[i] = items[i].toString();

                // Const.selectedScannerSize must be non-null here, since toString is called on it
                // for every item.
                if (itemStr[i].equals(Const.selectedScannerSize.toString())) {
                    checked = i;
                }
            }
        } else if (view.getId() == R.id.setting_face_camera) {
            for (int i = 0; i < items.length; ++i) {
                itemStr[i] = items[i].toString();

                if (itemStr[i].equals(Const.selectedFaceSize.toString())) {
                    checked = i;
                }
            }
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("请选择相机分辨率");
        alertBuilder.setSingleChoiceItems(itemStr, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (view.getId() == R.id.setting_scan_camera) {
                    // Only a tap sets this field, so confirming without a tap in the first opening
                    // leaves it null.
                    cameraScanner = items[i];
                } else if (view.getId() == R.id.setting_face_camera) {
                    cameraFace = items[i];
                }
            }
        });
        alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (view.getId() == R.id.setting_scan_camera) {
                    // With no tap, a toast reports the resolution as unchanged and nothing is
                    // stored. A pick from an earlier opening is saved again, because the field is
                    // never cleared.
                    if (cameraScanner != null) {
                        SPUtils.put(Const.SP_PARAM_SCANNER, cameraScanner.toString(), true);
                        selectScanner.setText(cameraScanner.toString());
                        // The in-memory size changes together with preferences and the label.
                        Const.selectedScannerSize = cameraScanner;
                    } else {
                        toastCenter(context, "未更改底单相机分辨率");
                    }
                } else if (view.getId() == R.id.setting_face_camera) {
                    if (cameraFace != null) {
                        SPUtils.put(Const.SP_PARAM_FACE, cameraFace.toString(), true);
                        selectFace.setText(cameraFace.toString());
                        Const.selectedFaceSize = cameraFace;
                    } else {
                        toastCenter(context, "未更改人像相机分辨率");
                    }
                }
                alertDialog2.dismiss();
            }
        });
        alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog2.dismiss();
            }
        });
        alertDialog2 = alertBuilder.create();
        alertDialog2.show();
    }

    // 提示内容
    @Override
    public void toastCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
