/*
 * Time helpers on the device's default clock and time zone: the current time as text, the start of
 * today, and the cutoff before which stored records expire.
 */
package com.calveria.originalscanner.utils;

import com.calveria.originalscanner.common.Const;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    /**
     * A new formatter is made on each call, so callers on different threads share nothing;
     * Locale.US keeps the digits ASCII.
     */
    public static String getCurrentTimeByFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    // 今天0点的时间戳(毫秒)
    public static long getTodayStartTime() {
        // For example, 14:35:12.500 becomes 00:00:00.000 of the same day in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 早于此时间的记录应删除: now less the keep time of Const.imageStorageTimeArray. Any other
     * text keeps half a year, like Const.storageImageTime's default.
     */
    public static long getDataDeleteTime(String keepTime) {
        Calendar calendar = Calendar.getInstance();
        if (Const.imageStorageTimeArray[0].equals(keepTime)) {
            // Calendar clamps the day, so three months before 31 May is 28 or 29 February.
            calendar.add(Calendar.MONTH, -3);
        } else if (Const.imageStorageTimeArray[2].equals(keepTime)) {
            calendar.add(Calendar.YEAR, -1);
        } else {
            calendar.add(Calendar.MONTH, -6);
        }
        return calendar.getTimeInMillis();
    }
}
