/*
 * Shifts a date by whole days using the default calendar and time zone.
 */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {
    private DateUtil() {
    }

    /**
     * 日期加减天数，负数为往前
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Month and year roll over, so Jan 31 plus 1 day gives Feb 1. The date must not be null.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
