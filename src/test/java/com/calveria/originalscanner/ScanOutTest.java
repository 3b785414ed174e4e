/*
 * End-to-end scan tests. Most start the app with the decoder licence active and a station account,
 * drop a frame into the camera's folder, then read the main screen's tip, counters and day list
 * along with what DeviceHost.servers() recorded. The final test instead drives SoundController
 * directly to check its prompts.
 */
package com.calveria.originalscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.controller.SoundController;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.DeviceHost;

/** Scan and report out: the camera's frame decoded, recorded, photographed and reported. */
public class ScanOutTest extends AppTestBase {

    /** Scans a frame and waits for the tip that answers it. */
    private String scan(String... codes) throws Exception {
        // The tip text is read before the frame is shown, and the wait ends when it changes, so a
        // scan whose tip matches the previous one would time out.
        String before = text(R.id.tv_show_state);
        show(codes);
        waitUntil(() -> !text(R.id.tv_show_state).equals(before));
        return text(R.id.tv_show_state);
    }

    @Test
    public void scannedParcelIsRecordedPhotographedAndReportedOut() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        startApp(STATION);
        assertEquals("出库成功", scan("9812345678904"));
        assertEquals("9812345678904", text(R.id.tv_show_number));
        assertEquals("1", text(R.id.tv_out_number));
        assertEquals("已出库", dayListState("9812345678904"));
        assertTrue(DeviceHost.servers().isOut("9812345678904"));
        // The picture upload finishes after the tip appears, so the test waits for the server to
        // hold it.
        waitUntil(() -> DeviceHost.servers().upload("9812345678904") != null);
        Record record = DBHelper.getInstance().queryRecordByCode("9812345678904").get(0);
        assertEquals("已出库", record.getState());
        // The uploaded bytes must be exactly the stored scan picture's file.
        assertArrayEquals(Files.readAllBytes(new File(record.getImgPath()).toPath()),
                DeviceHost.servers().upload("9812345678904"));
        // The face picture is written later than the scan picture, so it gets its own wait.
        waitUntil(() -> new File(record.getFacePath()).exists());
    }

    @Test
    public void stationAnswersGiveTheirTipAndState() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        startApp(STATION);
        // the same person's other parcels in stock show their goods numbers
        assertEquals("出库成功", scan("9812345678901"));
        // The tip lists the same person's goods numbers, each followed by spaces, ending in one
        // trailing space.
        assertEquals("3-2-102  3-4-015 ", text(R.id.tv_tip_number));
        assertEquals("已出库", dayListState("9812345678901"));
        assertEquals("邮件未入库", scan("1234567890123"));
        assertEquals("未入库", dayListState("1234567890123"));
        // Reporting out directly marks the parcel out on the station, so the next scan answers
        // 邮件已出库 while the day list still shows 已出库.
        AuthBGZT.DoOut_BGZT("9812345678904"); // reported out by another terminal
        assertEquals("邮件已出库", scan("9812345678904"));
        assertEquals("已出库", dayListState("9812345678904"));
        // The counter counts every answered scan, the not-in-stock one included: three scans give
        // 3.
        assertEquals("3", text(R.id.tv_out_number));
    }

    @Test
    public void identifyCodeModeNeedsThePersonsCodeInTheFrame() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        SPUtils.put(Const.SP_PARAM_QRCODE, true, true);
        startApp(STATION);
        // In identify-code mode, a frame with only a waybill gets no answer within 2.5 s, so the
        // counter stays 0.
        show("9812345678904");
        host.run(2500);
        assertEquals(0, Const.outCounter);
        // This identify code does not belong to the first parcel's person, so that parcel is
        // refused and not reported out.
        assertEquals("身份码错误", scan("9812345678901", "YZ1Q3C4J1N9A4C0A7W3J"));
        assertFalse(DeviceHost.servers().isOut("9812345678901"));
        assertEquals("出库成功", scan("9812345678904", "YZ1Q3C4J1N9A4C0A7W3J"));
        assertTrue(DeviceHost.servers().isOut("9812345678904"));
    }

    @Test
    public void scanWithoutNetworkIsKeptAsPhotographed() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        // A null active network makes the app see itself as offline, so the scan is kept as
        // photographed.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startApp(STATION);
        assertEquals("设备未联网", scan("9812345678904"));
        assertEquals("已拍照", dayListState("9812345678904"));
        assertFalse(DeviceHost.servers().isOut("9812345678904"));
    }

    @Test
    public void scanOnUnboundDeviceIsKeptAsPhotographed() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        // A station account the server does not bind gets 设备未绑定, and the record stays
        // photographed.
        startApp("99999999");
        assertEquals("设备未绑定", scan("9812345678904"));
        assertEquals("已拍照", dayListState("9812345678904"));
    }

    @Test
    public void unreachableStationLeavesTheParcelNotInStock() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        startApp(STATION);
        // The station address points at port 1 on loopback, so the request fails.
        stationUnreachable(() -> assertEquals("包裹未入库", scan("9812345678904")));
        assertEquals("未入库", dayListState("9812345678904"));
        // The stored record reaches 未入库 later than the day list does, so it gets its own wait.
        waitUntil(() -> "未入库".equals(DBHelper.getInstance().queryRecordByCode("9812345678904").get(0).getState()));
    }

    @Test
    public void repeatWithinSixSecondsIsDropped() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        startApp(STATION);
        assertEquals("出库成功", scan("9812345678904"));
        // The time of the first answer is the start of the six-second window.
        long first = System.currentTimeMillis();
        show("9812345678904");
        host.run(2500);
        assertEquals(1, Const.outCounter);
        // Runs until 6.5 s after the first answer, past the window; the repeat shown at 2.5 s was
        // dropped.
        host.run(first + 6500 - System.currentTimeMillis());
        // The second accepted scan finds the parcel already out on the station.
        assertEquals("邮件已出库", scan("9812345678904"));
        assertEquals(2, Const.outCounter);
    }

    @Test
    public void aClipThePlayerCannotOpenLeavesLaterPromptsPlaying() throws Exception {
        // the player can't open two of the clips, one through each of SoundController's helpers
        for (int clip : new int[]{R.raw.fail, R.raw.bgzt_identify_error}) {
            // Opening these two clips' resource URIs throws an IOException in the media player.
            ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + host.app.getPackageName() + "/" + clip), new IOException("unplayable"));
        }
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SoundController sound = new SoundController(startApp(STATION));
        sound.outParcelFail();
        host.run(2500);
        sound.bgztIdentifyError();
        host.run(2500);
        sound.bgztNotIn();
        // The test passes once a player for bgzt_not_in is created, showing that the two failed
        // clips did not stop later prompts.
        waitUntil(() -> players.stream().anyMatch(player -> player.getSourceResId() == R.raw.bgzt_not_in));
    }
}
