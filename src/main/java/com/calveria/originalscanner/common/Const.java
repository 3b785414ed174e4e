/*
 * Holds the app's shared constants and mutable static settings: preference keys, fixed string
 * identifiers, option arrays for the settings screens, camera sizes and runtime flags. The mutable
 * fields start with the defaults given here and are read and assigned directly by other classes.
 * For example, FaceCameraController fills faceCameraParams and MainController edits outRecordList,
 * so every class sees one shared value.
 */
package com.calveria.originalscanner.common;

import android.util.Size;

import com.calveria.originalscanner.model.Record;

import java.util.ArrayList;
import java.util.List;

public class Const {
    public static final String TAG = "HBT_Main"; // 打印日志时的前缀

    public static final boolean DEBUG = true; // DEBUG开关

    public static final String SP_PARAM_SCANNER = "sp_key_params_scanner_camera"; // scanner参数设置

    public static final String SP_PARAM_FACE = "sp_key_params_face_camera"; // 人像参数设置

    public static final String SP_PARAM_BGZT = "sp_key_params_bgzt_code"; // 包裹自提编码设置

    public static final String SP_PARAM_QRCODE = "sp_key_params_open_qrcode"; // 是否开启二维码扫描

    public static final String SP_OPEN_FACE_CAMERA = "sp_key_open_face_camera"; // 是否开启人像预览

    public static final String SP_PARAM_SCANNER_JD = "sp_key_params_scanner_jd_with_hz"; // 京东sn是否添加前缀

    public static final String SP_OPEN_SPACE_TIP = "sp_key_open_space_tip";

    public static final String SP_OPEN_FANG_DOU = "sp_key_open_fang_dou";

    public static final String SP_STORAGE_TIME = "sp_key_storage_time";

    public static final String SP_STORAGE_IMAGE_QUALITY = "sp_key_storage_image_quality";

    public static final String SP_STORAGE_PLACE = "sp_key_storage_place";

    public static final String SP_DEVICE_ID = "sp_key_device_sn";

    public static final String BGZT = "bao_guo_zi_ti";

    public static final String NO_YIZHAN = "no_yizhan";

    public static final String YI_SHOU_FA = "yi_shou_fa";

    public static final String XMKS = "xiong_mao_kuai_shou";

    public static final String SU_DI_YI = "zhong_you_su_di_yi";

    public static final String KDCS = "kuai_di_chao_shi";

    public static final String MMYZ = "ma_ma_yi_zhan";

    public static final String YDCS = "yun_da_chao_shi";

    public static final String XI_NIAO = "xi_niao";

    public static final String IMAGE_SAVE_PATH = "/storage/emulated/0/HBT_Scanner/"; // 图片存储的父目录(/结尾)

    /**
     * Index 0 of this array is the default for storageImageQuality, so reordering the entries
     * changes that default.
     */
    public static final String[] imageQualityArray = new String[]{"低质量(300KB)", "高质量(500KB)"};

    public static final String[] imageStorageTimeArray = new String[]{"近三个月", "近半年", "近一年"};

    /**
     * This field and the two Size arrays below have no initializer and stay null until assigned;
     * faceCameraParams is filled by FaceCameraController.setupCamera from the front camera's
     * SurfaceTexture output sizes.
     */
    public static String[] imageStoragePlaceArray;

    public static Size[] scannerCameraParams;

    public static Size[] faceCameraParams;

    public static boolean isConnectedNetwork = false;

    public static String DEVICE_ID = "";

    public static Size selectedScannerSize = new Size(2048, 1536); // 后置摄像头默认尺寸

    /**
     * FaceCameraController reads this size both for the preview buffer and for the JPEG
     * ImageReader, so both use 1280x720 unless it is changed before the camera is created.
     */
    public static Size selectedFaceSize = new Size(1280, 720); // 前置摄像头默认尺寸

    public static boolean openFangDou = true; // 是否开启防抖模式

    public static boolean showFacePreview = true; // 是否开启人像视频预览

    public static int outCounter = 0; // 出库计数

    public static boolean cortexDecoderCanUsed = false;

    /**
     * MainController.insertRecord puts the newest record at index 0 and clears the list once it
     * holds 20, so it holds 1 to 20 entries.
     */
    public static List<Record> outRecordList = new ArrayList<>(); // 出库记录暂存List

    /**
     * The initializer reads imageQualityArray, so that array must stay declared above this field;
     * a forward reference by simple name does not compile.
     */
    public static String storageImageQuality = imageQualityArray[0]; // 照片存储质量

    public static String storageImagePlace = "内置SD卡";

    public static String storageImageTime = "近半年";

    public static boolean openSpaceTip = true; // 是否开启磁盘空间警告

    public static boolean openQrCode = false; // 是否开启二维码扫描

    public static String bgztCode = "";

    public static boolean scannerJDWithHZ = true; // 扫描到的京东单号是否以HZ开头
}
