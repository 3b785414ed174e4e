/*
 * Checks the rules beneath scanning: which codes count as waybills and how the JD suffix switch
 * changes that, the cutoff time for each keep period, that updateRecordState acts only on a single
 * match, and that releasing one BeepPlayer leaves another playing.
 */
package com.calveria.originalscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.utils.CommonUtils;
import com.calveria.originalscanner.utils.DateTimeUtil;
import com.quasavex.util.BeepPlayer;

import org.junit.Test;

import java.lang.reflect.Field;

/** The rules that scanning, keep time and reporting out rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void waybillRuleWithTheJdSuffixSwitch() {
        // A 13-digit number and a JD code pass, while an identify code, a 7-digit code and a code
        // with a space fail.
        assertTrue(CommonUtils.isRightCode("9812345678904"));
        assertTrue(CommonUtils.isRightCode("JDVA01234567890"));
        assertFalse(CommonUtils.isRightCode("YZ8N3R5W1C7P2L9G4V6J"));
        assertFalse(CommonUtils.isRightCode("1234567"));
        assertFalse(CommonUtils.isRightCode("98123 45678"));
        // The suffix switch is process-wide static state, so each assertion sets it first.
        Const.scannerJDWithHZ = true;
        assertTrue(CommonUtils.isRightCode("JDVA01234567890-1-1-"));
        Const.scannerJDWithHZ = false;
        assertFalse(CommonUtils.isRightCode("JDVA01234567890-1-1-"));
        assertTrue(CommonUtils.isRightCode("JDVA01234567890"));
    }

    @Test
    public void keepTimesAreThreeMonthsHalfAYearAndAYear() {
        // Month lengths vary, so three months and half a year allow 2 days either way (89 to 93
        // days for the first); a year allows 1 for leap years.
        assertEquals(91, daysAgo(DateTimeUtil.getDataDeleteTime("近三个月")), 2);
        assertEquals(182, daysAgo(DateTimeUtil.getDataDeleteTime("近半年")), 2);
        assertEquals(365, daysAgo(DateTimeUtil.getDataDeleteTime("近一年")), 1);
    }

    private static double daysAgo(long time) {
        return (System.currentTimeMillis() - time) / 86400000.0;
    }

    @Test
    public void updateRecordStateChangesOnlyASingleMatch() {
        for (String code : new String[]{"A1234567", "A12345678"}) {
            Record record = new Record();
            // The ids 8 and 9 come from the code lengths and keep the two rows distinct.
            record.setId((long) code.length());
            record.setCode(code);
            DBHelper.getInstance().insertRecord(record);
        }
        // The shorter code is the start of the longer one, so it matches two rows and nothing
        // changes; the longer code matches one row and is updated.
        assertFalse(DBHelper.getInstance().updateRecordState("A1234567", "已出库"));
        assertTrue(DBHelper.getInstance().updateRecordState("A12345678", "已出库"));
        for (Record record : DBHelper.getInstance().queryRecords()) {
            // The row that was not updated keeps 已拍照, the state a newly inserted record has.
            assertEquals(record.getCode().equals("A12345678") ? "已出库" : "已拍照", record.getState());
        }
    }

    @Test
    public void beepPlayerPlaysUntilItsOwnRelease() throws Exception {
        BeepPlayer first = new BeepPlayer(host.app), second = new BeepPlayer(host.app);
        Field field = BeepPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        // Reflection reaches the second player's private pool, so its shadow can report the clip
        // as loaded.
        SoundPool pool = (SoundPool) field.get(second);
        // the device reports the clip loaded
        shadowOf(pool).notifyResourceLoaded(com.quasavex.cortexdecoderlibrary.R.raw.beep, true);
        // The first player's release comes before the second one plays, so the assertion shows
        // that it did not stop the second.
        first.release();
        second.play();
        assertTrue(shadowOf(pool).wasResourcePlayed(com.quasavex.cortexdecoderlibrary.R.raw.beep));
        second.release();
        // Playing after the player's own release must not throw.
        second.play();
    }
}
