/*
 * Drives the main scanning screen: two USB video cameras are recognised by product ID, opened on a
 * background event queue and previewed into two texture views. Every scanner frame is converted to
 * a bitmap and passed to the ScanController decoder. When a code is reported through handleCode,
 * it is recorded, the next frame of each camera is saved as a photo through the static
 * takePictureFlag flags, and a worker thread reports the checkout through AuthBGZT. The worker
 * threads shown here change views only by posting to mHandler or runOnUiThread. Camera objects are
 * published and released while holding the static mSync lock.
 */
package com.calveria.originalscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.controller.MainController;
import com.calveria.originalscanner.controller.ScanController;
import com.calveria.originalscanner.controller.SoundController;
import com.calveria.originalscanner.model.BGZTBindResult;
import com.calveria.originalscanner.model.BGZTMail;
import com.calveria.originalscanner.model.BGZTQueryMultiResult;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.model.RecordInsertCallback;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.network.CheckAppUpdate;
import com.calveria.originalscanner.settings.CommitActivity;
import com.calveria.originalscanner.settings.ConfigBGZTActivity;
import com.calveria.originalscanner.settings.SettingsActivity;
import com.calveria.originalscanner.utils.FileUtils;
import com.calveria.originalscanner.utils.ImageUtil;
import com.calveria.originalscanner.utils.SystemUtil;
import com.calveria.originalscanner.view.CommonAdapter;
import com.calveria.originalscanner.view.ViewHolder;
import com.calveria.originalscanner.widget.SimpleUVCCameraTextureView;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener only for the query and settings buttons; the other buttons use their
 * own anonymous listeners.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /////////内部处理message
    private final static int HANDLE_TIP_ERROR = 10001;//提示错误信息
    private final static int HANDLE_TIP_SUCCESS = 10002;//提示成功信息
    private final static int HANDLE_TIP_UPDATE_ERROR = 10003;//更新错误到每日记录
    private final static int HANDLE_UPDATE_LIST = 10004;//更新每日记录列表
    private final static int HANDLE_UPDATE_NUMBER = 10005;//更新出库数量
    private final static int HANDLE_HIDDEN_TIP = 10006;//隐藏多件提示

    private final static int MAX_IMAGE_SIZE = 295;
    /**
     * Static, so every instance shares it. It guards publishing mUVCCamera and mUVCCamera2, and
     * USB monitor calls made from the callback and event-queue threads.
     */
    private static final Object mSync = new Object();
    /**
     * Serializes handleCode, so two codes reported at the same time set barcode, time and the
     * photo flags one after the other.
     */
    private static final Object mHandleSync = new Object();
    /**
     * Replaced on every scanner frame and saved only when takePictureFlag is set.
     */
    private static Bitmap mCurrentBitmap;
    private static Bitmap mCurrentBitmap2;
    /**
     * The last decoded code and its timestamp. Both frame callbacks read them when saving, so a
     * photo is filed under whichever code is newest when the frame arrives.
     */
    public static String barcode;
    private static long time;
    /**
     * Static reference to the most recently created instance, used for intents, dialogs and
     * finishMain.
     */
    private static Activity context;
    public static ScanController scanController;
    /**
     * Not read in this class. It is set false before opening the query, settings or cleanup
     * screens and set true again in onResume.
     */
    public static boolean canCapture = true;
    /**
     * Held for the whole handling of a scanner frame, so the bitmap conversion, decoding and photo
     * save of one frame run one at a time.
     */
    private static final Object doing = new Object();
    /**
     * One-shot requests. handleCode sets both flags, and each frame callback clears its own flag
     * when it saves a frame, so each code gets at most one scanner photo and one face photo.
     */
    public static boolean takePictureFlag = false;
    public static boolean takePictureFlag2 = false;
    // TextureView对象：摄像头预览显示到这个对象
    private SimpleUVCCameraTextureView mUVCCameraView;
    private SimpleUVCCameraTextureView mUVCCameraView2;
    private USBMonitor mUSBMonitor;
    private MainController mainController;
    private UVCCamera mUVCCamera;
    private UVCCamera mUVCCamera2;
    //版本号
    private TextView tvVersion;
    private SoundController mSoundController;
    private TextView mBarcodeTextView;
    private LinearLayout dividerTipLayout;
    private TextView tipNumberTextView;
    private TextView stationState;
    /**
     * Read once in onCreate and shown with a GB suffix.
     */
    private int totalSize;
    private LinearLayout mStationTip;
    private TextView mShowState;
    /**
     * The adapter's backing list. It is rebuilt from Const.outRecordList only inside the
     * HANDLE_UPDATE_LIST case, which runs on the main thread.
     */
    private List<Record> dataList=new ArrayList<>();
    private CommonAdapter<Record> commonAdapter;
    private TextView mOutNumber;
    private TextView mStorageSpace;
    private Surface mPreviewSurface;
    private Surface mPreviewSurface2;
    // 6秒后清空扫码队列，被中断时不清空
    private final Runnable clearQueueTask = new Runnable() {
        @Override
        public void run() {
            try {
                // handleCode restarts this wait on every code, so with codes at 0 s and 4 s the
                // queue is cleared at 10 s.
                Thread.sleep(6000);
                scanController.clearQueue();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * This first instance is never started. handleCode replaces it on every code, and until then
     * the isAlive check only sees it as not running.
     */
    private Thread clearQueueThread = new Thread(clearQueueTask);

    /**
     * Bound to the main looper, so view updates asked for from camera, USB and network threads all
     * run here.
     */
    private final Handler mHandler =new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case HANDLE_TIP_ERROR:
                    tipError((String) msg.obj);
                    break;
                case HANDLE_TIP_SUCCESS:
                    // The text is fixed here and msg.obj is ignored. The tip hides after 5 s.
                    tipSuccess("出库成功", 5000);
                    break;
            case HANDLE_UPDATE_LIST:
                //异步更新每日的数据
                dataList.clear();
                // The shared list is copied on the main thread, so the adapter's own list changes
                // only here.
                dataList.addAll(Const.outRecordList);
                commonAdapter.notifyDataSetChanged();
                break;
            case HANDLE_UPDATE_NUMBER:
                // For this message, arg1 carries Const.outCounter and obj carries the code, both
                // set in handleCode.
                mBarcodeTextView.setText((String) msg.obj);
                //更新剩余空间
                updateStorageSpace();
                mOutNumber.setText(String.valueOf(msg.arg1));
                break;
                case HANDLE_HIDDEN_TIP:
                    // Hides the multi-item number strip as soon as each station reply arrives,
                    // before the new result is shown.
                    dividerTipLayout.setVisibility(View.GONE);
                    tipNumberTextView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Finds the views before the first updateStorageSpace and tip calls that use them. It also
     * creates commonAdapter before ScanController, so the adapter exists before any
     * HANDLE_UPDATE_LIST message can arrive.
     */
    @SuppressLint("SetTextI18n")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Stored statically before any listener that builds an Intent from it can run.
        context = this;
        //初始化声音控制
        mSoundController = new SoundController(this);
        mainController=new MainController(this);
        mainController.requestPermissions();
        dividerTipLayout = findViewById(R.id.layout_divider_tip);
        tipNumberTextView = findViewById(R.id.tv_tip_number);
        stationState = findViewById(R.id.tv_station_state);
        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,CommitActivity.class));
            }
        });
        findViewById(R.id.btn_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConfigBGZTActivity.class);
                startActivity(intent);
            }
        });
        //Face预览
        mUVCCameraView2 = findViewById(R.id.texture_view_2);
        // When the face preview is turned off, the view is shrunk to 1x1 and kept in the layout.
        // connectFaceCamera starts preview and frames only if this view has a SurfaceTexture.
        mUVCCameraView2.setAspectRatio(1.0);
        if (!Const.showFacePreview) mUVCCameraView2.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
       //Scanner预览
        mUVCCameraView = findViewById(R.id.texture_view_1);
        mUVCCameraView.setAspectRatio(mUVCCameraView.getWidth() / (float) mUVCCameraView.getHeight());
        // Device events reach mOnDeviceConnectListener only after register() is called in onStart.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText("v" + SystemUtil.getVersionName(context));
        mBarcodeTextView = findViewById(R.id.tv_show_number);
        findViewById(R.id.btn_query).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        mStationTip = findViewById(R.id.layout_show_out_message);
        mShowState = findViewById(R.id.tv_show_state);
        mOutNumber = findViewById(R.id.tv_out_number);
        mStorageSpace = findViewById(R.id.tv_storage_space);
        // Each call to updateStorageSpace subtracts the current free size from this fixed total.
        totalSize  = (int) SystemUtil.getTotalSize();
        updateStorageSpace();
        //检查网络状态
        if(Const.isConnectedNetwork) {
            // The start tip depends on the state held in Const and AuthBGZT. The 5000 passed here
            // is ignored because isGone is false, so this tip and both orange start tips stay
            // until another tip replaces them.
            if(AuthBGZT.isBound){
                //已经绑定
                tipGreen("中邮驿站在线",false,5000);
                stationState.setText("在线");
            }else {
                //未绑定
                tipOrange("未绑定驿站系统",false);
            }
        }else {
            //无网络
            tipOrange("设备未联网，可离线拍照",false);
        }
        // The state text is green only for the exact state "已出库"; every other state uses
        // cy_out_fail.
        commonAdapter = new CommonAdapter<Record>(context,R.layout.item_daily_record,dataList) {

            @Override
            public void convert(ViewHolder holder, Record item, int position) {
                holder.setText(R.id.item_record_number,item.getCode());
                holder.setText(R.id.item_record_state,item.getState());
                TextView textView = (TextView) holder.getView(R.id.item_record_state);
                if ("已出库".equals(item.getState())) {
                    textView.setTextColor(Color.GREEN);
                } else {
                    textView.setTextColor(getColor(R.color.cy_out_fail));
                }
            }
        };
        ListView listView = findViewById(R.id.list_daily_record);
        listView.setAdapter(commonAdapter);
        //设置条码监听器
        scanController = new ScanController(this) {
            // The entry point for each decoded code. It turns a scan into a database record, two
            // photo requests, a counter update and a station report.
            @Override
            public void handleCode(final String otherBarcode) {
                synchronized (mHandleSync) {
                    L.e("----------->>>>>>>>>>>>>" + otherBarcode);
                    MainActivity.barcode = otherBarcode;
                    // barcode and time are set before the photo flags, so a frame that sees a flag
                    // already finds this code and timestamp.
                    MainActivity.time = System.currentTimeMillis();
                    //删除旧有图片保留最新的图片
                    new Thread(new Runnable() {
                        @Override public void run() {
                            FileUtils.delBitmap(otherBarcode);
                        }
                    }).start();
                    // The next frame on each camera saves a photo under barcode and time. The
                    // frame callbacks clear these flags, not this method.
                    MainActivity.takePictureFlag = true;
                    MainActivity.takePictureFlag2 = true;
                    L.e("HBT_Main", "handleCode -------- " + otherBarcode);
                    // Counted for every decoded code before any network check, so offline and
                    // failed checkouts still raise the shown out number.
                    Const.outCounter++;
                    L.e("HBT_Main", "handleCode --------  outCounter=" + Const.outCounter);
                    Message msgNumber = Message.obtain();
                    msgNumber.what = HANDLE_UPDATE_NUMBER;
                    msgNumber.arg1 = Const.outCounter;
                    msgNumber.obj = otherBarcode;
                    mHandler.sendMessage(msgNumber);
                    // Interrupting the old timer makes it skip its clear, so only the timer
                    // started for the newest code clears the queue.
                    if (clearQueueThread.isAlive()) clearQueueThread.interrupt();
                    clearQueueThread = new Thread(clearQueueTask);
                    clearQueueThread.start();
                    // The record is inserted locally whatever the network state, and the list
                    // refreshes once the insert reports that it has finished.
                    mainController.insertRecord(otherBarcode, System.currentTimeMillis(), new RecordInsertCallback() {
                        @Override public void onFinish() {
                            L.e("----------->>>>>>>>>>>>>" + otherBarcode + " -------------- insert");
                            mHandler.sendEmptyMessage(HANDLE_UPDATE_LIST);
                        }
                    });
                    // When offline or unbound, the scan stays recorded and photographed but
                    // nothing is reported. Each case has its own sound and tip.
                    if(!Const.isConnectedNetwork) {
                        mSoundController.outParcelFail();
                        handleTipError("设备未联网");
                        return;}
                    if(!AuthBGZT.isBound){
                        mSoundController.bgztUnbind();
                        handleTipError("设备未绑定");
                        return;}
                    //开始上报驿站
                    new Thread(new Runnable() {
                        // The station calls run on their own thread. Every branch below plays a
                        // sound and shows a tip, and most of them also set a state in the list.
                        @Override
                        public void run() {
                            // The result picks the branch. Success needs status true and status
                            // code "F0". Otherwise a non-null message selects a known error by
                            // substring, and a null result is treated as not in storage.
                            BGZTBindResult res= AuthBGZT.DoOut_BGZT(otherBarcode);
                            mHandler.sendEmptyMessage(HANDLE_HIDDEN_TIP);
                            //如果筛选上报成功
                            if(res!=null&&res.isStatus()&&res.getStatusCode().equals("F0")){
                                //查询是否有多件
                                BGZTQueryMultiResult queryMultiBgzt = AuthBGZT.QueryMulti_BGZT(otherBarcode);
                                // A second query lists other items under this code. Only a
                                // non-null answer counts as checked out: it sets the list state,
                                // picks the single or multi-item tip, stores the state in the
                                // database and starts the image upload. A null answer gives a
                                // failed state and shows res.getMessage() as the tip.
                                if(queryMultiBgzt != null){
                                    updateDailyRecordList(otherBarcode,"已出库");
                                    // No other rows means a single item: the ok sound plays and
                                    // the success tip hides after 5 s.
                                    if (queryMultiBgzt.getRows() == null || queryMultiBgzt.getRows().size() == 0 ) {
                                        L.e("begin play sound ok......");
                                        mSoundController.ok();
                                        L.e("end play sound ok......");
                                        mHandler.sendEmptyMessage(HANDLE_TIP_SUCCESS);
                                    } else {
                                        // Each goods number is followed by two spaces.
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (BGZTMail mail : queryMultiBgzt.getRows()) {
                                            stringBuilder.append(mail.getGoodsNum());
                                            stringBuilder.append("  ");
                                        }
                                        mSoundController.successMul();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dividerTipLayout.setVisibility(View.VISIBLE);
                                                tipNumberTextView.setVisibility(View.VISIBLE);
                                                // Only the final character is dropped, so rows 12
                                                // and 34 show as "12  34 ". This success tip stays
                                                // for 30 s.
                                                tipNumberTextView.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
                                                tipSuccess("出库成功", 30000);
                                            }
                                        });
                                    }
                                    //异步更新数据库驿站的状态
                                    DBHelper.getInstance().updateRecordState(otherBarcode,"已出库");
                                    //异步上传图片
                                    mainController.startUploadImage(otherBarcode);
                                }else{
                                    mSoundController.other();
                                    updateDailyRecordList(otherBarcode,"出库失败");
                                    handleTipError(res.getMessage());
                                }
                            }else if(res!=null&&res.getMessage()!=null){
                                // The checks run in order, so if a message holds several of these
                                // phrases, the first match wins.
                                if(res.getMessage().contains("邮件已出库")){
                                    mSoundController.bgztRepeat();
                                    updateDailyRecordList(otherBarcode, "已出库");
                                    handleTipError("邮件已出库");
                                }else if(res.getMessage().contains("邮件未入库")){
                                    mSoundController.bgztNotIn();
                                    updateDailyRecordList(otherBarcode, "未入库");
                                    handleTipError("邮件未入库");
                                }else if(res.getMessage().contains("身份码错误")){
                                    // Identity-code errors, like the unsupported-code case below,
                                    // leave the list state unchanged.
                                    mSoundController.bgztIdentifyError();
                                    handleTipError("身份码错误");
                                }else if(res.getMessage().contains("不支持身份码")){
                                    mSoundController.bgztNotSupport();
                                    handleTipError("不支持身份码");
                                }else{
                                    mSoundController.other();
                                    handleTipError(res.getMessage());
                                }
                            }else {
                                // A null result also writes "未入库" to the database, unlike the
                                // message-based "邮件未入库" case, which changes only the in-memory
                                // list.
                                updateDailyRecordList(otherBarcode, "未入库");
                                //驿站离线状态，保存未入库
                                DBHelper.getInstance().updateRecordState(otherBarcode, "未入库");
                                mSoundController.bgztNotIn();
                                handleTipError("包裹未入库");
                            }
                        }
                    }).start();
                }
            }
        };
        //检查更新
        new Thread(new Runnable() {
            // The update check runs off the main thread.
            @Override
            public void run() {
                CheckAppUpdate.checkUpdate(MainActivity.this);
            }
        }).start();
    }
    /**
     * Registers for USB events every time the screen becomes visible, paired with unregister in
     * onStop.
     */
    @Override protected void onStart() {
        super.onStart();
        // 监听USB摄像头设备(插入或被拔出)
        mUSBMonitor.register();
        // Decoder activation is checked on every start and stored in Const. If it is inactive, a
        // persistent orange tip is shown.
        Const.cortexDecoderCanUsed = scanController.cortexDecoderCanUsed();
        if (!Const.cortexDecoderCanUsed) tipOrange("设备未激活，请前往系统设置进行激活", false);
        //打开视图时清空所有数据
        scanController.clearQueue();
    }

    @Override protected void onResume() {
        super.onResume();
        // Sets again the capture flag that was cleared before leaving for another screen.
        canCapture = true;
    }

    @Override protected void onStop() {
        super.onStop();
        // Only stops preview and USB listening. The cameras stay open until onDestroy releases
        // them.
        synchronized (mSync) {
            if (mUVCCamera != null) mUVCCamera.stopPreview();
            if (mUVCCamera2 != null) mUVCCamera2.stopPreview();
            if (mUSBMonitor != null) mUSBMonitor.unregister();//关闭时取消USB监听
        }
    }

    @Override protected void onDestroy() {
        // Held on mSync, so a queued connect cannot publish a camera while it is being released.
        // The activity's own lock is taken inside it, in the order the USB callbacks take them.
        synchronized (mSync) {
            releaseCamera();
            releaseCamera2();
        }
        // The monitor is destroyed outside mSync, after both cameras are released.
        mUSBMonitor.destroy();
        scanController.cancelTimer();
        super.onDestroy();
    }

    /**
     * 发送出库错误异常
     *
     * @param errMsg 错误信息
     */
    private void handleTipError(final String
            errMsg) {
        // Can be called from any thread. mHandler shows the tip on the main thread through
        // tipOrange, which hides it after 5 s.
        Message message = Message.obtain();
        message.what = HANDLE_TIP_ERROR;
        message.obj = errMsg;
        mHandler.sendMessage(message);
    }

    /**
     * 更新每日记录列表条目状态
     *
     * @param barcode 条码
     * @param state   状态
     */
    private void updateDailyRecordList(final String barcode, final String state) {
        // Runs on the station worker thread over the shared list. Only the first record with this
        // code is changed, and a record already in the given state sends no refresh.
        for (Record item : Const.outRecordList) {
            if (item.getCode().equals(barcode) && !item.getState().equals(state)) {
                item.setState(state);
                mHandler.sendEmptyMessage(HANDLE_UPDATE_LIST);
                break;
            }
        }
    }
    /**
     * 更新存储空间占用
     */
    @SuppressLint("SetTextI18n")
    private void updateStorageSpace(){
        // With totalSize 64 and 10 available, the text reads "54/64 GB". At 1 or less available, a
        // cleanup dialog opens.
        int availableSize = (int) SystemUtil.getAvailableSize();
        int usedSize = totalSize - availableSize;
        mStorageSpace.setText(usedSize + "/" + totalSize + " GB");
        // HANDLE_UPDATE_NUMBER calls this for every scanned code, so the dialog opens again on
        // each scan while free space stays at or below 1.
        if (availableSize <= 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("剩余空间已不多，请及时清理图片")
                    .setPositiveButton("现在去清理", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, DelRecordActivity.class);
                                    // Cleared before leaving, like the query and settings buttons.
                                    canCapture = false;
                                    startActivity(intent);
                                }
                            }
                    )
                    .setNegativeButton("稍后清理", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    ).create();
            alertDialog.show();
        }
    }

    /**
     * Finishes the last MainActivity that ran onCreate, since context is static. Not named
     * destroy: SDK 35's Context has an instance destroy() that a static method can't hide.
     */
    public static void finishMain() {
        context.finish();
    }



    /**
     * 提示成功信息
     */
    private void tipSuccess(String msg, int time) {
        // Green tip that hides after the given number of milliseconds.
        tipGreen(msg, true, time);
    }
    private void tipError(final String msg) {
        // Orange tip that hides after 5 s.
        tipOrange(msg, true);
    }
    /**
     * 显示绿色提示信息
     *
     * @param msg 提示信息
     */
    private void tipGreen(final String msg, final boolean isGone, final int time) {
        mShowState.setText(msg);
        mStationTip.setBackgroundResource(R.drawable.shape_bg_green);
        mStationTip.setVisibility(View.VISIBLE);
        // Both tip methods share tipErrorSleepThread, so a green tip also cancels a pending orange
        // hide, and the other way round.
        if (tipErrorSleepThread.isAlive()) tipErrorSleepThread.interrupt();
        // isGone true shows the barcode row and starts a hide timer. False keeps the tip up until
        // another tip replaces it, and hides the barcode.
        if(isGone){
            mBarcodeTextView.setVisibility(View.VISIBLE);
            // Green tips build their own runnable because the delay varies (5 s or 30 s); orange
            // tips reuse the fixed 5 s task.
            tipErrorSleepThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(time);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mStationTip.setVisibility(View.GONE); }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            tipErrorSleepThread.start();
        }else{
            //完全停留需要隐藏条码
            mBarcodeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Only one tip timer runs. A new tip interrupts the old one, so an error tip hides 5 s after
     * the latest error and no earlier timer hides a newer tip.
     */
    private void tipOrange(final String msg, final boolean isGone) {
        mShowState.setText(msg);
        mStationTip.setBackgroundResource(R.drawable.shape_bg_red);
        mStationTip.setVisibility(View.VISIBLE);
        if (tipErrorSleepThread.isAlive()) tipErrorSleepThread.interrupt();
        if(isGone){
            mBarcodeTextView.setVisibility(View.VISIBLE);
            // A new Thread is created each time because a Java Thread cannot be started twice;
            // only the runnable is shared.
            tipErrorSleepThread = new Thread(tipErrorSleepTask);
            tipErrorSleepThread.start();
        }else{
            //完全停留需要隐藏条码
            mBarcodeTextView.setVisibility(View.GONE);
        }
    }
    // 5秒后隐藏提示，被中断时不隐藏
    final Runnable tipErrorSleepTask = new Runnable() {
        @Override public void run() {
            try {
                Thread.sleep(5000);
                runOnUiThread(new Runnable() { @Override public void run() { mStationTip.setVisibility(View.GONE); } });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * This first instance is never started. It only lets the isAlive checks run before the first
     * timed tip.
     */
    Thread tipErrorSleepThread = new Thread(tipErrorSleepTask);
    @SuppressLint("NonConstantResourceId") @Override public void onClick(View v) {
        // Both buttons clear canCapture before leaving this screen.
        switch (v.getId()) {
            case R.id.btn_query:
                //跳转到查询页面
                Intent intent = new Intent(context, QueryActivity.class);
                canCapture = false;
                startActivity(intent);
                break;
            case R.id.btn_settings:
                //跳转到设置页面
                Intent intent2 = new Intent(context, SettingsActivity.class);
                canCapture = false;
                startActivity(intent2);
                break;
        }
    }
    /**
     * Cameras are told apart only by USB product ID. A device that matches neither list gets no
     * permission request, connect or release.
     */
    private boolean isFaceCamera(int productId) {
        //按productId识别人脸摄像头
        return productId == 384 || productId == 13209;
    }
    private boolean isScannerCamera(int productId) {
        return productId == 10436 || productId == 12936 || productId == 546;
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

         @Override public void onAttach(final UsbDevice device) {
            //检测到插入USB设备
            L.e("TEST", "onAttach........device:pid=" + device.getProductId() + ", vid=" + device.getVendorId());
            synchronized (mSync) {
                //通过设备ProductId获取到设备类型
                // The scanner is asked for permission at once. The face camera is asked 200 ms
                // later through the event queue.
                if (isScannerCamera(device.getProductId())) mUSBMonitor.requestPermission(device);
                // The delayed runnable is queued for every attached device, but it only requests
                // permission for a face camera.
                queueEvent(new Runnable() {
                    @Override public void run() {
                        if (isFaceCamera(device.getProductId())) mUSBMonitor.requestPermission(device);
                    }
                }, 200);
            }
        }

        @Override public void onDetach(final UsbDevice device) {
            L.e("USB_DEVICE_DETACHED");
        }

        // The scanner and face ID lists share no value, so a device connects as at most one kind
        // of camera.
        @Override public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            //连接USB设备
            L.e("TEST", "onConnect........device:pid=" + device.getProductId() + ", vid=" + device.getVendorId());
            synchronized (mSync) {
                //如果为扫码设备,执行这里
                if (isScannerCamera(device.getProductId())) connectScannerCamera(ctrlBlock);
                //如果为人脸识别设备,执行这里
                if (isFaceCamera(device.getProductId())) connectFaceCamera(ctrlBlock);
            }
        }

        // Only the camera of the matching kind is released; the other camera keeps running.
        @Override public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            //释放资源
            synchronized (mSync) {
                //扫码设备
                if (isScannerCamera(device.getProductId())) releaseCamera();
                //人脸识别设备
                if (isFaceCamera(device.getProductId())) releaseCamera2();
            }
        }

        @Override public void onCancel(final UsbDevice device) {
        }
    };

    /**
     * Releases any previous scanner camera at once, then opens the new one 100 ms later on the
     * event queue. The face camera uses 250 ms.
     */
    private void connectScannerCamera(final USBMonitor.UsbControlBlock ctrlBlock) {
        releaseCamera();
        queueEvent(new Runnable() {
            @Override public void run() {
                // The camera is built in a local variable and stored in mUVCCamera only at the
                // end, under mSync, so releaseCamera sees it only after setup.
                final UVCCamera camera = new UVCCamera();
                camera.open(ctrlBlock);
                if (mPreviewSurface != null) {
                    mPreviewSurface.release();
                    mPreviewSurface = null;
                }
                List<Size> sizes = camera.getSupportedSizeList();
                if (sizes != null) {
                    // The supported sizes are copied into Const.scannerCameraParams as
                    // android.util.Size, replacing any list from an earlier connect.
                    Const.scannerCameraParams = new android.util.Size[sizes.size()];
                    for (int i = 0; i < sizes.size(); i++) {
                        Const.scannerCameraParams[i] = new android.util.Size(sizes.get(i).width, sizes.get(i).height);
                    }
                }
                try {
                    // MJPEG is tried first at the selected size. If the camera rejects it, the
                    // default mode is tried. If that also fails, the camera is destroyed and never
                    // stored.
                    camera.setPreviewSize(Const.selectedScannerSize.getWidth(), Const.selectedScannerSize.getHeight(), UVCCamera.FRAME_FORMAT_MJPEG);
                } catch (final IllegalArgumentException e) {
                    L.e("TEST", "FRAME_FORMAT_MJPEG IllegalArgumentException:" + e.getMessage());
                    try {
                        camera.setPreviewSize(Const.selectedScannerSize.getWidth(), Const.selectedScannerSize.getHeight(), UVCCamera.DEFAULT_PREVIEW_MODE);
                    } catch (final IllegalArgumentException e1) {
                        L.e("TEST", "DEFAULT_PREVIEW_MODE IllegalArgumentException:" + e1.getMessage());
                        camera.destroy();
                        return;
                    }
                }
                final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
                // Without a SurfaceTexture, the camera is still stored, but no preview or frame
                // callback starts, so no codes are decoded.
                if (st != null) {
                    mPreviewSurface = new Surface(st);
                    camera.setPreviewDisplay(mPreviewSurface);
                    camera.setFrameCallback(mIFrameCallback, 4);//YUV420SP
                    camera.startPreview();
                }
                synchronized (mSync) {
                    mUVCCamera = camera;
                }
            }
        }, 100);
    }

    /**
     * Follows the same steps as connectScannerCamera for the face camera, with its own surface,
     * size list, selected size and frame callback, queued after 250 ms.
     */
    private void connectFaceCamera(final USBMonitor.UsbControlBlock ctrlBlock) {
        releaseCamera2();
        queueEvent(new Runnable() {
            @Override public void run() {
                final UVCCamera camera = new UVCCamera();
                camera.open(ctrlBlock);
                if (mPreviewSurface2 != null) {
                    mPreviewSurface2.release();
                    mPreviewSurface2 = null;
                }
                List<Size> sizes = camera.getSupportedSizeList();
                if (sizes != null) {
                    Const.faceCameraParams = new android.util.Size[sizes.size()];
                    for (int i = 0; i < sizes.size(); i++) {
                        Const.faceCameraParams[i] = new android.util.Size(sizes.get(i).width, sizes.get(i).height);
                    }
                }
                try {
                    camera.setPreviewSize(Const.selectedFaceSize.getWidth(), Const.selectedFaceSize.getHeight(), UVCCamera.FRAME_FORMAT_MJPEG);
                } catch (final IllegalArgumentException e) {
                    L.e("TEST", "FRAME_FORMAT_MJPEG IllegalArgumentException:" + e.getMessage());
                    try {
                        camera.setPreviewSize(Const.selectedFaceSize.getWidth(), Const.selectedFaceSize.getHeight(), UVCCamera.DEFAULT_PREVIEW_MODE);
                    } catch (final IllegalArgumentException e1) {
                        L.e("TEST", "DEFAULT_PREVIEW_MODE IllegalArgumentException:" + e1.getMessage());
                        camera.destroy();
                        return;
                    }
                }
                final SurfaceTexture st = mUVCCameraView2.getSurfaceTexture();
                if (st != null) {
                    mPreviewSurface2 = new Surface(st);
                    camera.setPreviewDisplay(mPreviewSurface2);
                    camera.setFrameCallback(mIFrameCallback2, 4);//YUV420SP
                    camera.startPreview();
                }
                synchronized (mSync) {
                    mUVCCamera2 = camera;
                }
            }
        }, 250);
    }


    /**
     * Runs for every scanner frame. It copies the whole buffer, converts it to a bitmap, decodes
     * from the same buffer, then saves the bitmap if a photo was requested.
     */
    private final IFrameCallback mIFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            // clear() sets the position to 0 and the limit to the capacity, so the copy below
            // reads capacity bytes.
            frame.clear();
            synchronized (doing) {
                int len = frame.capacity();
                byte[] yuv = new byte[len];
                frame.get(yuv);
                // The frame is read as selectedScannerSize. A bitmap is built for every frame, so
                // one is ready whenever takePictureFlag is set.
                mCurrentBitmap = ImageUtil.yuv2Bitmap(yuv, Const.selectedScannerSize.getWidth(), Const.selectedScannerSize.getHeight(), 0f);
                //扫码
                frame.rewind();
                // The copy left the position at the end; the rewind just above puts it back to 0,
                // so the decoder reads the frame from the start.
                scanController.decodeImage(frame, Const.selectedScannerSize.getWidth(), Const.selectedScannerSize.getHeight());

                // The flag is cleared before saving, so each request produces one save.
                if (takePictureFlag) {
                    L.e("take picture..........");
                    takePictureFlag = false;
                    mainController.saveBitmap(MainActivity.barcode, MainActivity.time, MainActivity.mCurrentBitmap, false);//拍照
                }
            }
        }
    };

    /**
     * Face frames are copied and converted only when a photo is requested, unlike scanner frames,
     * which are processed every time.
     */
    private final IFrameCallback mIFrameCallback2 = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            frame.clear();
            if (takePictureFlag2) {
                L.e("take face picture..........");
                takePictureFlag2 = false;
                int len = frame.capacity();
                byte[] yuv = new byte[len];
                frame.get(yuv);
                mCurrentBitmap2 = ImageUtil.yuv2Bitmap(yuv, Const.selectedFaceSize.getWidth(), Const.selectedFaceSize.getHeight(), 0f);
                mainController.saveBitmap(MainActivity.barcode, MainActivity.time, MainActivity.mCurrentBitmap2, true);//拍照
            }
        }
    };

    /**
     * Synchronized on the activity. Errors from removing callbacks, close or destroy are swallowed
     * and the field is still set to null, so a second call does nothing to the camera.
     */
    private synchronized void releaseCamera() {
        if (mUVCCamera != null) {
            try {
                mUVCCamera.setStatusCallback(null);
                mUVCCamera.setButtonCallback(null);
                mUVCCamera.close();
                mUVCCamera.destroy();
            } catch (final Exception e) {
            }
            mUVCCamera = null;
        }
        // The preview surface is released even when no camera was open.
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * Does the same as releaseCamera, for the face camera and its surface.
     */
    private synchronized void releaseCamera2() {
        if (mUVCCamera2 != null) {
            try {
                mUVCCamera2.setStatusCallback(null);
                mUVCCamera2.setButtonCallback(null);
                mUVCCamera2.close();
                mUVCCamera2.destroy();
            } catch (final Exception e) {
            }
            mUVCCamera2 = null;
        }
        if (mPreviewSurface2 != null) {
            mPreviewSurface2.release();
            mPreviewSurface2 = null;
        }
    }
}
