/*
 * Feeds image buffers to the shared Cortex decoder library and turns its callbacks into per-code
 * work for a subclass. decodeImage reapplies symbology settings and calls doDecode. Both
 * decoded-data callbacks then go through handleDecodedData, which keeps only valid codes not seen
 * recently and passes each one to the abstract handleCode. Corner callbacks draw BarcodeFinderView
 * overlays on the main view, and a 250 ms timer, restarted after every decode report, clears them
 * again. A static three-entry queue, the static identifyCode and soundIsPlayed carry state between
 * decodes, and barcodeDecodeFailed resets the last two.
 */
package com.calveria.originalscanner.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quasavex.decoder.CortexDecoderLibrary;
import com.quasavex.decoder.CortexDecoderLibraryCallback;
import com.quasavex.symbology.Symbologies;
import com.quasavex.symbology.SymbologyType;
import com.quasavex.util.Codewords;
import com.calveria.originalscanner.MyApplication;
import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.utils.CommonUtils;
import com.calveria.originalscanner.view.BarcodeFinderView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class ScanController implements CortexDecoderLibraryCallback {
    /**
     * Views are looked up by fixed ids, so the activity's layout must already contain mainView and
     * texture_view_1; the decoder is the library's shared instance, also stored on the
     * application, with this object registered as its callback.
     */
    public ScanController(Activity activity) {
        this.activity = activity;
        mMainHandler = new Handler(Looper.getMainLooper());
        mMainView = activity.findViewById(R.id.mainView);
        mSoundController = new SoundController(activity);
        textureView = activity.findViewById(R.id.texture_view_1);
        mApplication = (MyApplication) activity.getApplication();

        mCortexDecoderLibrary = CortexDecoderLibrary.sharedObject(mApplication,"nocamera");
        mApplication.mCortexDecoderLibrary = mCortexDecoderLibrary;
        mCortexDecoderLibrary.setCallback(this);
        L.e("Main_TAG","ScanController:decoderVersion= "+mCortexDecoderLibrary.decoderVersion());
        L.e("Main_TAG","ScanController:decoderVersionLevel= "+mCortexDecoderLibrary.decoderVersionLevel());

        mCortexDecoderLibrary.enableBeepPlayer(false);
        mCortexDecoderLibrary.setExactlyNBarcodes(false);
        // Up to three barcodes per frame are decoded, and because an exact count is not required,
        // frames with fewer still report results.
        mCortexDecoderLibrary.setNumberOfBarcodesToDecode(3);
        // Has an effect only if the license is already activated; otherwise the QR settings stay
        // as the library has them.
        enableQRCodeProperties(Const.openQrCode);
    }
    private static final String TAG = "Main_Scan";
    /**
     * Holds the last three accepted batches, each stored as its codes joined by newlines; being
     * static, it is shared by every controller instance.
     */
    private static final Queue<String> mQueue = new ArrayBlockingQueue<>(3);//缓存最近的三个码，判断是否是重复码
    private static final Object mSync = new Object();
    private ArrayList<BarcodeFinderView> bfArr = new ArrayList<>();
    public static boolean soundIsPlayed = false;
    /**
     * A plain flag, not a lock: a call that arrives while another is inside the filtering block
     * skips processing entirely.
     */
    private boolean isHandling = false;
    private Timer timer; //定时器
    private TimerTask timerTask;
    private Handler mMainHandler;
    private RelativeLayout mMainView;
    private SoundController mSoundController;
    private CortexDecoderLibrary mCortexDecoderLibrary;
    private Activity activity;
    private TextureView textureView;
    private MyApplication mApplication;

    public boolean cortexDecoderCanUsed(){
        return mCortexDecoderLibrary.isLicenseActivated() && !mCortexDecoderLibrary.isLicenseExpired();
    }

    /**
     * Passes w as both the width and the row stride, so rows in the buffer must follow each other
     * without padding.
     */
    public void decodeImage(ByteBuffer pixBuf, int w, int h) {
        if (!mCortexDecoderLibrary.isLicenseActivated()) {
            return;
        }
        // Symbology settings are written again on every frame: EAN-13 is turned off, and DotCode
        // is turned on with mirrored input and either polarity.
        enableEAN13Properties();
        enableDotCodeProperties();
        if (!mCortexDecoderLibrary.isLicenseExpired()) {
            mCortexDecoderLibrary.doDecode(pixBuf, w, h, w);
            // clear() only resets position and limit so the caller can refill the buffer; the
            // bytes are not erased.
            pixBuf.clear();
        }
    }

    private void enableEAN13Properties() {
        if (mCortexDecoderLibrary == null || !mCortexDecoderLibrary.isLicenseActivated())
            return;
        Symbologies.EAN13Properties ean13Properties = new Symbologies.EAN13Properties();
        ean13Properties.setEnabled(activity.getApplicationContext(), false);
    }
    private void enableDotCodeProperties() {
        if (mCortexDecoderLibrary == null || !mCortexDecoderLibrary.isLicenseActivated())
            return;
        Symbologies.DotCodeProperties dotCodeProperties = new Symbologies.DotCodeProperties();
        dotCodeProperties.setEnabled(activity.getApplicationContext(), true);
        dotCodeProperties.setMirrorDecodingEnabled(activity.getApplicationContext(), true);
        dotCodeProperties.setPolarity(activity.getApplicationContext(), Symbologies.DotCodePropertiesPolarity.DotCodePropertiesPolarity_Either);
    }

    /**
     * One flag drives plain QR, Model 1 and mirrored decoding, so all three switch together.
     */
    private void enableQRCodeProperties(boolean enabled) {
        if (mCortexDecoderLibrary == null || !mCortexDecoderLibrary.isLicenseActivated())
            return;
        Symbologies.QRProperties qrProperties = new Symbologies.QRProperties();
        qrProperties.setEnabled(activity.getApplicationContext(), enabled);
        qrProperties.setModel1DecodingEnabled(activity.getApplicationContext(), enabled);
        qrProperties.setMirrorDecodingEnabled(activity.getApplicationContext(), enabled);
        qrProperties.setPolarity(activity.getApplicationContext(), Symbologies.QRPropertiesPolarity.QRPropertiesPolarity_Either);
    }

    //判断是否在队列中
    public boolean inQueue(String code) {
        // Entries that hold several codes are split on newlines, so a code is still found when it
        // was accepted as part of a batch: with the entry made from A and B queued, inQueue("B")
        // is true.
        boolean found = false;
        for (String s : mQueue) {
            if (!s.contains("\n")) {
                if (s.equals(code)) {
                    found = true;
                    break;
                }
            } else {
                for (String x : s.split("\n")) {
                    if (!TextUtils.isEmpty(x) && x.equals(code)) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    //清空条码队列
    public void clearQueue() {
        mQueue.clear();
    }

    //把条码加入条码队列
    public void queueAdd(String code) {
        // ArrayBlockingQueue.add throws when the queue is full, so the oldest entry is dropped
        // first: with A, B, C queued, adding D leaves B, C, D.
        if (mQueue.size() == 3) {
            mQueue.poll();
        }
        mQueue.add(code);
    }

    //判断条码是否是识别码
    private boolean isIdentifyCode(String code) {
        // A code qualifies only if it is exactly 20 characters long and starts with YZ.
        if (code.startsWith("YZ") && code.length() == 20) {
            return true;
        }
        return false;
    }

    /**
     * Static and kept across decode calls until barcodeDecodeFailed clears it, so an
     * identification code read in one frame still counts for codes read in later frames.
     */
    public static String identifyCode = null; //识别码

    /**
     * 处理扫码出的码
     *
     * @param texts 数组
     */
    private void handleDecodedData(String... texts) {
        if (!isHandling) {
            isHandling = true;
            StringBuilder mStringBuilder = new StringBuilder();
            // Only the first qualifying text in the batch is taken, and it replaces any code
            // stored earlier.
            if (Const.openQrCode) {//打开了识别码
                for (String text : texts) {
                    if (isIdentifyCode(text)) {//识别码
                        identifyCode = text; //如果是识别码则赋值
                        break;
                    }
                }
            }

            // Records whether any valid code was read, including codes then dropped as duplicates,
            // so a repeat scan does not trigger the place-package prompt.
            boolean isRightCode = false;  //所有码中是否有合乎规则的码
            List<String> waitHandlerCodes = new ArrayList<>();
            for (String text : texts) {
                if (CommonUtils.isRightCode(text)) {
                    isRightCode = true;
                    // A code already accepted in this batch is dropped.
                    if (!inQueue(text) && !waitHandlerCodes.contains(text)) {
                        waitHandlerCodes.add(text);
                        mStringBuilder.append(text);
                        mStringBuilder.append("\n");
                    }
                }
            }
            if (Const.openQrCode) {//打开了识别码
                // With identification on there are three outcomes: codes without an identification
                // code give the no-identify prompt, an identification code with no valid code
                // gives the place-package prompt, and both together are processed. If every valid
                // code was a duplicate, no branch fires.
                if (identifyCode == null && waitHandlerCodes.size() > 0) {  //没有识别码，却有输入的码
                    if (!soundIsPlayed) {
                        mSoundController.bgztNoIdentify();
                        soundIsPlayed = true;
                    }
                } else if (identifyCode != null && !isRightCode && waitHandlerCodes.size() == 0) {//有识别码却没有输入的码
                    if (!soundIsPlayed) {
                        mSoundController.bgztPlacePackage();
                        soundIsPlayed = true;
                    }
                } else if (identifyCode != null && waitHandlerCodes.size() > 0) {//处理码
                    for (String code : waitHandlerCodes) {
                        handleCode(code);
                    }
                    // The list is non-empty here, so the builder ends in exactly one newline,
                    // which this removes; codes A and B are queued as the single entry A newline
                    // B.
                    String barcode = mStringBuilder.substring(0, mStringBuilder.length() - 1);
                    queueAdd(barcode);
                }
            } else {//没打开识别码
                if (waitHandlerCodes.size() > 0) {
                    for (String code : waitHandlerCodes) {
                        handleCode(code);
                    }
                    String barcode = mStringBuilder.substring(0, mStringBuilder.length() - 1);
                    queueAdd(barcode);
                }
            }
            isHandling = false;
        }
        // Runs even when processing was skipped, so overlays are cleared now and again by the
        // timer 250 ms later.
        startTimer();
        removeLocatorOverlays();
    }

    /**
     * Called once per new valid code, in the order read, and only after duplicate filtering.
     */
    public abstract void handleCode(String code);

    @Override
    public void receivedDecodedData(String text, SymbologyType symbologyType) {
        handleDecodedData(text);
    }

    @Override
    public void receivedMultipleDecodedData(String[] texts, SymbologyType[] symbologyTypes) {
        handleDecodedData(texts);
    }

    @Override
    public void receiveBarcodeCorners(int[] cornerpoints) {
        // Posted to the main looper so that overlay creation and the changes to bfArr happen on
        // the UI thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                createTargetLocator(cornerpoints);
            }
        });
    }

    @Override
    public void receiveMultipleBarcodeCorners(final List<int[]> cornerpointsList) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int[] cornerpoints : cornerpointsList) {
                    createTargetLocator(cornerpoints);
                }
            }
        });
    }

    @Override
    public void receivedDecodedCodewordsData(Codewords codewords) {
    }

    @Override
    public void barcodeDecodeFailed(boolean timeOut) {
        // A failed frame resets the per-run state, so the next prompt can play again and a new
        // identification code must be read.
        soundIsPlayed = false;
        removeLocatorOverlays();
        identifyCode = null;
    }

    @Override
    public void multiFrameDecodeCount(int count) {
        L.e("Main_TAG", "multiFrameDecodeCount: " + count);
    }

    /**
     * 定位码的位置
     *
     * @param cornerpoints 码的角点坐标
     */
    private void createTargetLocator(final int[] cornerpoints) {
        int previewWidth = textureView.getWidth();  //获取宽度
        int previewHeight = textureView.getHeight();//获取高度
        int topBarOffset = 0;
        // These are ratios of preview size to the selected scanner size; for example, a
        // 1080-pixel-wide preview over a width of 1920 gives 0.5625, which is passed to
        // BarcodeFinderView.
        final float previewVerticalRatio = (float) previewHeight / Const.selectedScannerSize.getHeight();
        final float previewHorizontalRatio = (float) previewWidth / Const.selectedScannerSize.getWidth();
        final BarcodeFinderView bf = new BarcodeFinderView(activity, cornerpoints, previewWidth, previewHeight, topBarOffset, previewVerticalRatio, previewHorizontalRatio);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bf.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bfArr.add(bf);
                mMainView.addView(bf);
            }
        });
    }

    private void removeLocatorOverlays() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing through the iterator empties bfArr without a
                // ConcurrentModificationException.
                for (Iterator<BarcodeFinderView> iterator = bfArr.listIterator(); iterator.hasNext(); ) {
                    BarcodeFinderView b = iterator.next();
                    iterator.remove();
                    mMainView.removeView(b);
                }
            }
        });
    }

    private void startTimer() {
        // A cancelled Timer cannot accept new tasks, so cancelTimer nulls it and this method
        // creates a new one on demand.
        if (timer == null) timer = new Timer();
        if (timerTask != null) {
            timerTask.cancel(); //清除原有的任务
            // Only the latest task survives, so repeated decodes keep pushing the clear-out 250 ms
            // further into the future.
            timer.purge();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                removeLocatorOverlays();
            }
        };
        // The task runs on the Timer's own thread, and removeLocatorOverlays hands the work back
        // to the UI thread.
        timer.schedule(timerTask, 250);
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
}
