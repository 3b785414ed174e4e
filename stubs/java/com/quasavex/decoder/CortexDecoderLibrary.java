// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.quasavex.licensing.LicenseCallback;
import com.quasavex.licensing.LicenseStatusCode;
import com.quasavex.symbology.Symbologies;
import com.quasavex.symbology.SymbologyType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Decodes the luminance of a frame with ZXing, in the symbologies enabled: the waybill 1D codes
 * always, EAN-13 and QR as Symbologies says. The licence stays as it is: only a test's own call
 * activates it, and activation or a licence file is refused, since neither can be checked here.
 */
public class CortexDecoderLibrary {
    private static CortexDecoderLibrary sInstance;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CortexDecoderLibraryCallback mCallback;
    private LicenseCallback mLicenseCallback;
    private boolean mExactlyN = false;
    private int mNumberOfBarcodes = 1;
    private volatile boolean mLicenseActivated = false;

    private CortexDecoderLibrary(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * One instance for the process; the camera mode is not used, frames come through doDecode.
     */
    public static synchronized CortexDecoderLibrary sharedObject(Context context, String cameraMode) {
        if (sInstance == null) sInstance = new CortexDecoderLibrary(context);
        return sInstance;
    }

    public void setCallback(CortexDecoderLibraryCallback callback) {
        mCallback = callback;
    }

    public void setLicenseCallback(LicenseCallback callback) {
        mLicenseCallback = callback;
    }

    public String decoderVersion() {
        return "ZXing core 3.5.3";
    }

    public String decoderVersionLevel() {
        return "stand-in";
    }

    /**
     * The stand-in does not beep; the app turns the beeper off anyway.
     */
    public void enableBeepPlayer(boolean enable) {
    }

    public void setExactlyNBarcodes(boolean exactly) {
        mExactlyN = exactly;
    }

    public void setNumberOfBarcodesToDecode(int n) {
        mNumberOfBarcodes = n;
    }

    public boolean isLicenseActivated() {
        return mLicenseActivated;
    }

    /**
     * For tests only: the one way to activate the licence.
     */
    public void setLicenseActivatedForTest(boolean activated) {
        mLicenseActivated = activated;
    }

    public boolean isLicenseExpired() {
        return false;
    }

    /**
     * Decodes the first stride*height bytes (the luma plane) and reports up to
     * setNumberOfBarcodesToDecode codes; with setExactlyNBarcodes, any other count is a failure.
     */
    public void doDecode(ByteBuffer buffer, int width, int height, int stride) {
        byte[] luma = new byte[stride * height];
        buffer.rewind();
        buffer.get(luma);
        EnumSet<BarcodeFormat> formats = EnumSet.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.ITF, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E);
        if (Symbologies.ean13Enabled) formats.add(BarcodeFormat.EAN_13);
        if (Symbologies.qrEnabled) formats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luma, stride, height, 0, 0, width, height, false)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        int n = Math.min(results.length, mNumberOfBarcodes);
        if (n == 0 || (mExactlyN && results.length != mNumberOfBarcodes)) {
            mCallback.barcodeDecodeFailed(false);
            return;
        }
        if (n == 1) {
            mCallback.receiveBarcodeCorners(corners(results[0].getResultPoints()));
            mCallback.receivedDecodedData(results[0].getText(), type(results[0].getBarcodeFormat()));
            return;
        }
        List<int[]> corners = new ArrayList<>();
        String[] texts = new String[n];
        SymbologyType[] types = new SymbologyType[n];
        for (int i = 0; i < n; i++) {
            corners.add(corners(results[i].getResultPoints()));
            texts[i] = results[i].getText();
            types[i] = type(results[i].getBarcodeFormat());
        }
        mCallback.receiveMultipleBarcodeCorners(corners);
        mCallback.receivedMultipleDecodedData(texts, types);
    }

    /**
     * A 1D code gives the two ends of its scan line, which make a flat quadrilateral. A QR code
     * gives its finder centres (bottom left, top left, top right); the fourth corner completes
     * the parallelogram.
     */
    private static int[] corners(ResultPoint[] p) {
        ResultPoint a = p[0], b = p[1];
        ResultPoint c = p.length > 2 ? p[2] : b;
        ResultPoint d = p.length > 2
                ? new ResultPoint(a.getX() + c.getX() - b.getX(), a.getY() + c.getY() - b.getY()) : a;
        return new int[]{(int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY(),
                (int) c.getX(), (int) c.getY(), (int) d.getX(), (int) d.getY()};
    }

    private static SymbologyType type(BarcodeFormat format) {
        switch (format) {
            case CODE_39: return SymbologyType.SymbologyType_Code39;
            case CODE_93: return SymbologyType.SymbologyType_Code93;
            case ITF: return SymbologyType.SymbologyType_Interleaved2of5;
            case EAN_8: return SymbologyType.SymbologyType_EAN8;
            case EAN_13: return SymbologyType.SymbologyType_EAN13;
            case UPC_A: return SymbologyType.SymbologyType_UPCA;
            case UPC_E: return SymbologyType.SymbologyType_UPCE;
            case QR_CODE: return SymbologyType.SymbologyType_QR;
            default: return SymbologyType.SymbologyType_Code128;
        }
    }

    /**
     * An activation code cannot be checked here, so activation always fails.
     */
    public void activateLicense(String activationCode) {
        answer(LicenseStatusCode.LicenseStatus_ActivationFailed);
    }

    /**
     * A licence file cannot be checked here, so it is always refused.
     */
    public void loadLicenseFile(String licenseFile) {
        answer(LicenseStatusCode.LicenseStatus_LicenseInvalid);
    }

    private void answer(final LicenseStatusCode status) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mLicenseCallback.onActivationResult(status);
            }
        });
    }

    /**
     * The device id is a UUID made from ANDROID_ID.
     */
    public void generateDeviceID() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String id = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mLicenseCallback.onDeviceIDResult(0, id);
            }
        });
    }
}
