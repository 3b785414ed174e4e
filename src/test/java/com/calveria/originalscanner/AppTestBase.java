package com.calveria.originalscanner;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.controller.ScanController;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.utils.FileUtils;
import com.calveria.originalscanner.utils.SPUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quasavex.decoder.CortexDecoderLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.host.DeviceHost;

/**
 * Each test starts as a fresh process would: the app's process-wide state at its defaults, a new
 * database, no picture of today, the server stand-ins' data as shipped, and an empty frame folder for
 * the scanner camera.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String STATION = "37010201";
    static final String DEVICE = "HBT0001";

    protected DeviceHost host;
    private File frames;
    private int frameCount;

    @Before
    public void freshProcess() throws Exception {
        host = new DeviceHost();
        Field helper = DBHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        Const.outRecordList.clear();
        Const.outCounter = 0;
        Const.bgztCode = "";
        Const.scannerJDWithHZ = true;
        Const.selectedScannerSize = new android.util.Size(2048, 1536);
        AuthBGZT.isBound = false;
        ScanController.identifyCode = null;
        decoder().setLicenseActivatedForTest(false);
        for (File picture : new File(FileUtils.getStoragePath()).listFiles()) {
            assertTrue(picture.delete());
        }
        frames = Files.createTempDirectory("frames").toFile();
        System.setProperty("uvc.frames.10436", frames.getPath());
    }

    @After
    public void shutDown() {
        host.close();
    }

    static CortexDecoderLibrary decoder() {
        return CortexDecoderLibrary.sharedObject(MyApplication.get(), "nocamera");
    }

    /** Opens the app from its launcher, with this station account saved (none when null). */
    MainActivity startApp(String station) {
        if (station != null) {
            SPUtils.put(Const.SP_PARAM_BGZT, station, true);
            SPUtils.put(Const.SP_DEVICE_ID, DEVICE, true);
        }
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        return host.runUntil(MainActivity.class, 15000);
    }

    /** Holds a parcel under the scanner camera: identify codes as QR, waybills as Code 128. */
    void show(String... codes) throws Exception {
        BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 1024, 768);
        int top = 40;
        for (String code : codes) {
            boolean qr = code.startsWith("YZ");
            BitMatrix bars = new MultiFormatWriter().encode(code, qr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128,
                    qr ? 240 : 700, qr ? 240 : 140);
            for (int x = 0; x < bars.getWidth(); x++) {
                for (int y = 0; y < bars.getHeight(); y++) {
                    if (bars.get(x, y)) image.setRGB(40 + x, top + y, 0);
                }
            }
            top += bars.getHeight() + 40;
        }
        File file = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", file);
        assertTrue(file.renameTo(new File(frames, String.format("%03d.png", frameCount++))));
    }

    /** Runs the app until done holds, for at most 20 s. */
    void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs step while the station system can't be reached. */
    static void stationUnreachable(Step step) throws Exception {
        String station = System.getProperty("bgzt.server");
        System.setProperty("bgzt.server", "127.0.0.1:1");
        try {
            step.run();
        } finally {
            System.setProperty("bgzt.server", station);
        }
    }

    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The state that the day's list shows for a code. */
    static String dayListState(String code) {
        for (Record record : Const.outRecordList) {
            if (record.getCode().equals(code)) return record.getState();
        }
        return null;
    }
}
