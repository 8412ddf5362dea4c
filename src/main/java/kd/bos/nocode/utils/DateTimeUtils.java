/*
 * Formats a date as year-month-day and 24-hour time to the second.
 */
package kd.bos.nocode.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具类
 */
public class DateTimeUtils {

    private DateTimeUtils() {
        throw new IllegalStateException("DateTimeUtils class");
    }

    /**
     * e.g. "2024-05-01 08:30:00".
     */
    public static String formatDateTime(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
