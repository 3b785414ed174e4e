/*
 * Drives the front camera through Camera2 on its own handler thread. It shows a repeating preview
 * on a TextureView and, while MainActivity.canCapture is set, runs an autofocus-trigger then
 * still-capture cycle whose JPEG frames are decoded into mCurrentBitmap. takePicture saves the
 * most recent of those bitmaps on a worker thread and captures nothing itself. Call order is the
 * constructor, then onCreateFaceCamera (thread, camera lookup with ImageReader setup, then
 * openCamera); preview starts only after the device opens. onDestroyFaceCamera releases the
 * reader, session, device and thread.
 */
package com.calveria.originalscanner.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.calveria.originalscanner.MainActivity;
import com.calveria.originalscanner.MyApplication;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.utils.CommonUtils;
import com.calveria.originalscanner.utils.FileUtils;
import com.calveria.originalscanner.utils.SPUtils;

import java.util.Arrays;

public class FaceCameraController {

    private static final String TAG = "Main_FaceCameraControl";

    private final Activity activity;

    private Handler mCameraHandler;

    private ImageReader mImageReader;

    private String mCameraId;

    private CameraDevice mCameraDevice;

    private CaptureRequest.Builder mCaptureRequestBuilder;

    private CaptureRequest mCaptureRequest;

    private final TextureView mTextureView;

    /**
     * Read from the SP_OPEN_FACE_CAMERA preference with a default of true; only updatePreview uses
     * it.
     */
    private boolean openPreview;

    private CameraCaptureSession mCameraCaptureSession;

    /**
     * Written by the ImageReader listener and read by takePicture's worker thread with no lock, so
     * a save uses whichever frame is latest when that thread runs.
     */
    private Bitmap mCurrentBitmap;

    public FaceCameraController(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.mTextureView = textureView;
        updatePreview();
    }

    public void updatePreview() {
        openPreview = (boolean) SPUtils.get(Const.SP_OPEN_FACE_CAMERA,true);
        L.e(TAG,"open Face Camera Preview: " + openPreview);
        // The view is shrunk to 1x1 instead of removed, so its SurfaceTexture still exists as the
        // preview target. Turning the setting back on does not restore the earlier layout params
        // here.
        if (!openPreview) { // 如果隐藏预览,减少预览窗口的大小
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1,1);
            mTextureView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Closes reader, session, then device, and ends the camera thread. Each field is nulled after
     * closing, so a second call does nothing.
     */
    public void onDestroyFaceCamera() { // 关闭人像相机
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        // quitSafely lets messages already queued on the camera thread finish before the looper
        // stops.
        if (mCameraHandler != null) mCameraHandler.getLooper().quitSafely();
        mCameraHandler = null;
    }

    public void onCreateFaceCamera() {  // 启动人像相机并显示预览
        // The thread is started first because mCameraHandler is passed to openCamera and to every
        // later session and capture call.
        startCameraThread();
        setupCamera(); // 初始化相机,并为mCameraId赋值

        // 如果没有人像摄像头，提示并返回
        if (mCameraId == null) {
            Toast.makeText(activity,"请检查人像摄像头", Toast.LENGTH_SHORT).show();
            return;
        }

        // 打开人像相机并启动预览
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without the camera permission this returns silently and the device is never opened;
            // MainController.requestPermissions is what asks for it.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) // 安卓的隐私性和安全性决定了如果不进行此检查不能执行
                return;

            // mStateCallback runs on the camera thread; preview setup continues in its onOpened.
            manager.openCamera(mCameraId, mStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Toast.makeText(activity,"请检查人像摄像头", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns without saving when no frame has been decoded yet, the barcode is null or the time
     * is 0; the true flag marks the file as the face image.
     */
    public void takePicture(String barcode, long currentTime) { // 拍照

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentBitmap == null) return;
                if (barcode == null) return;
                if (currentTime == 0) return;
                String msg = FileUtils.saveBitmap(barcode, currentTime, mCurrentBitmap, true);
                L.e(TAG,"run: " + msg);
            }
        }).start();
    }

    private void startCameraThread() /*用于为人像相机创建handler*/ {
        HandlerThread mCameraThread = new HandlerThread("CameraThread_face");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }

    private void setupCamera() /*用于初始化人像相机，并为mCameraId赋值*/ {

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = manager.getCameraIdList(); // cameraIdList 包含此设备的所有摄像头
            L.e("cameraIdList.length="+cameraIdList.length);
            // Only the first camera reporting LENS_FACING_FRONT is used; the break stops the
            // search once its sizes and ImageReader are set up.
            for (String cameraId : cameraIdList) {
                L.e(TAG, "FaceCameraController cameraId=" + cameraId);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                // 默认后置摄像头,在此 只使用前置摄像头
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING); // 获取相机方向信息
                L.e(TAG, "FaceCameraController facing id = "+facing);
                // The null check must come first, because comparing the Integer with an int
                // unboxes it and a null would throw.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) continue;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    Const.faceCameraParams = map.getOutputSizes(SurfaceTexture.class); // 获取人像相机支持的输出尺寸
                }
                // The reader is created before mCameraId is set, so a non-null mCameraId means
                // mImageReader exists for the session in startPreview.
                setupImageReader();

                mCameraId = cameraId;
                break;
            }
            if (mCameraId == null) {
                Toast.makeText(MyApplication.get(),"未找到人像相机！",Toast.LENGTH_SHORT).show();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startPreview() /*人像相机启动预览*/ {
        SurfaceTexture mSurfaceTexture = mTextureView.getSurfaceTexture();
        // The preview buffer takes its size from Const.selectedFaceSize, 1280x720 by default, not
        // from the view's size.
        mSurfaceTexture.setDefaultBufferSize(Const.selectedFaceSize.getWidth(),Const.selectedFaceSize.getHeight());
        L.e(TAG,"startPreview selectedFaceSize = " + Const.selectedFaceSize.toString());
        Surface previewSurface = new Surface(mSurfaceTexture);

        try {
            // The builder is kept in a field because lockFocus and unLockFocus modify and reuse it
            // later.
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW); // 创建预览请求
            mCaptureRequestBuilder.addTarget(previewSurface);
            mCaptureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0); // 人像始终竖排
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON); // 开启电子防抖
            mCaptureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON); // 开启物理防抖

            // Camera2 can only target surfaces configured at session creation, so the ImageReader
            // surface is added here for the later still captures.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                         // This request is built before any AF trigger is set on the builder, so
                         // it stays a plain preview request that unLockFocus can resend.
                         mCaptureRequest = mCaptureRequestBuilder.build(); // 构建相机拍摄请求
                         mCameraCaptureSession = session;
                         // No capture callback is passed, so preview frames produce no result
                         // callbacks; only the TextureView listener sees new frames.
                         mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, null, mCameraHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                }
            },mCameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    private void lockFocus() /*锁定对焦过程*/ {

        try {
            // The START trigger stays set in the builder, and this one-shot request's completion
            // goes to mCaptureCallback, which calls capture.
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START); // 设置自动对焦
            mCameraCaptureSession.capture(mCaptureRequestBuilder.build(),mCaptureCallback,mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void capture() /*拍照*/ {


        try {
            CaptureRequest.Builder mCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still request targets only the ImageReader surface, so the frame goes to
            // onImageAvailable and not to the screen.
            mCaptureBuilder.addTarget(mImageReader.getSurface());
            mCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0); // 设置图像方向

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    unLockFocus(); // 用于解锁焦点并重新启用预览功能
                }
            };

            // The preview pauses here and resumes only when this capture completes and unLockFocus
            // restarts the repeating request. The null handler means the callback runs on the
            // current thread's looper, which is the camera thread when called from
            // mCaptureCallback.
            mCameraCaptureSession.stopRepeating(); // 暂停预览
            mCameraCaptureSession.capture(mCaptureBuilder.build(),captureCallback,null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void unLockFocus() /*解锁焦点*/ {
        try {
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // Resends mCaptureRequest saved in onConfigured, not a fresh build of the builder, to
            // restart the preview.
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest,null,mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setupImageReader() /*定义一个ImageReader用于人像相机拍照*/ {
        // With at most 2 buffered images, acquireLatestImage drops older frames; each image must
        // be closed after conversion or the reader stops delivering new ones.
        mImageReader = ImageReader.newInstance(Const.selectedFaceSize.getWidth(),Const.selectedFaceSize.getHeight(), ImageFormat.JPEG,2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) { // 每当一张图片被拍摄结束,就会回调此函数
                Image image = reader.acquireLatestImage();
                if (image == null) return;
                mCurrentBitmap = CommonUtils.imageToBitmap(image);
                image.close();
            }
        }, null);
    }

    private final TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            L.e(TAG, "onSurfaceTextureAvailable: width=" + width + ", height=" + height);
            startPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false leaves release of the SurfaceTexture to the app instead of the
            // TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Fires for every new preview frame, so while canCapture is true each frame starts
            // another focus-and-capture cycle.
            if (MainActivity.canCapture)
            lockFocus();
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            L.e(TAG, "onOpened: camera.getId = " + camera.getId());
            mCameraDevice = camera;
            // The listener is set only after the device opens, so startPreview runs with
            // mCameraDevice already assigned. A surface already available gets no callback, so
            // its preview starts here.
            mTextureView.setSurfaceTextureListener(mTextureListener);
            if (mTextureView.isAvailable()) startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            L.e(TAG, "onDisconnected: camera.getId = " + camera.getId());
            // Only the device is closed here; the session, reader and thread remain until
            // onDestroyFaceCamera.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            L.e(TAG, "onError: " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // The still capture starts as soon as the trigger request completes; the AF state in
            // result is not read.
            capture();
        }
    };


}
