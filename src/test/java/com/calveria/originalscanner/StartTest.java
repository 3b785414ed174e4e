package com.calveria.originalscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.utils.SPUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The start with its checks, and the keep time that the start hands to DelPicService. */
public class StartTest extends AppTestBase {

    @Test
    public void startChecksAndOpensTheMainScreenOnline() {
        startApp(STATION);
        assertEquals("v1.0", text(R.id.tv_version));
        assertEquals("在线", text(R.id.tv_station_state));
        assertEquals("设备未激活，请前往系统设置进行激活", text(R.id.tv_show_state));
        assertTrue(text(R.id.tv_storage_space).matches("\\d+/\\d+ GB"));
    }

    @Test
    public void startGoesOnWhenPermissionsAreGrantedAfterTheFirstCheck() {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET};
        shadowOf(host.app).denyPermissions(asked);
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        host.run(3500); // the first check, at about 2.5 s, finds them missing
        assertTrue(host.top() instanceof SplashActivity);
        shadowOf(host.app).grantPermissions(asked);
        assertNotNull(host.runUntil(MainActivity.class, 8000));
    }

    @Test
    public void keepTimeDeletesOlderRecordsAndTheirPictures() throws Exception {
        SPUtils.put(Const.SP_STORAGE_TIME, "近三个月", true);
        File day = new File(Files.createTempDirectory("pictures").toFile(), "2026-08-01");
        assertTrue(day.mkdirs());
        long now = System.currentTimeMillis();
        record("OLD12345", now - 100 * 86400000L, day);
        record("NEW12345", now - 80 * 86400000L, day);
        startApp(null);
        waitUntil(() -> DBHelper.getInstance().queryRecordByCode("OLD12345").isEmpty());
        assertFalse(new File(day, "OLD12345.png").exists());
        assertFalse(new File(day, "OLD12345_face.png").exists());
        assertTrue(new File(day, "NEW12345.png").exists());
        assertEquals(1, DBHelper.getInstance().queryRecordByCode("NEW12345").size());
    }

    private static void record(String code, long time, File day) throws Exception {
        Record record = new Record();
        record.setId(time);
        record.setCode(code);
        record.setTime(time);
        record.setImgPath(day + "/" + code + ".png");
        record.setFacePath(day + "/" + code + "_face.png");
        assertTrue(new File(record.getImgPath()).createNewFile());
        assertTrue(new File(record.getFacePath()).createNewFile());
        DBHelper.getInstance().insertRecord(record);
    }
}
