/*
 * Time helpers: the current time with an optional override, SimpleDateFormat formatting and
 * parsing, day and month arithmetic, the time-zone offset in hours, and parking-duration text.
 * Setting the public static currentTimeMillis above zero freezes the clock that
 * currentTimeMillis(), currentTimeSecond and leftDays see. Other helpers such as getDate,
 * getDaysAgo and pastDays read the system clock directly. getTimeZone prefers a value saved under
 * "timeZone" through SPUtils, and getTimeZoneSecond builds on it.
 */
package com.aldezo.selfpay.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * UnixTime
 */

public class DateUtils {

    /**
     * A value of zero or less means no override. This is process-wide shared state.
     */
    public static long currentTimeMillis = 0;

    /**
     * 获取当前时间 (已设置时返回设置的Millis时间)
     *
     * @return
     */
    public static long currentTimeMillis() {
        if (DateUtils.currentTimeMillis > 0) {
            return DateUtils.currentTimeMillis;
        }
        return System.currentTimeMillis();
    }

    /**
     * 获取当前UnixTime（Second）
     *
     * @return
     */
    public static int currentTimeSecond() {
        return (int) (currentTimeMillis() / 1000);
    }

    /**
     * 获得指定年指定月的最后一天
     *
     * @param year
     * @param month
     * @return
     */
    public static int getMonthLastDay(int year, int month) {
        // The month argument is 1-based and is converted to Calendar's 0-based month. Rolling back
        // from day 1 wraps to the last day of the same month without changing the month, so
        // February of a leap year gives 29.
        Calendar cal = Calendar.getInstance();
        // 设置年份
        cal.set(Calendar.YEAR, year);
        // 设置月份
        cal.set(Calendar.MONTH, month - 1);
        // 设置日历中月份的第1天
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // 获得月末是几号
        cal.roll(Calendar.DATE, -1);
        int maxDate = cal.get(Calendar.DATE);
        return maxDate;
    }

    // 计算两个日期之间相差的天数
    public static int getDayDistance(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        long time1 = cal1.getTime().getTime();
        long time2 = cal2.getTime().getTime();
        // Counts whole 24-hour spans, then moves cal2 back that many days plus one. If cal2 then
        // falls on cal1's day of month, one is added. For example, 10:00 on one day to 09:00 the
        // next gives 0 spans, cal2 lands on the first day, and the result is 1.
        long betweenDays = (time2 - time1) / (1000 * 3600 * 24);
        int between_days = (int) betweenDays;
        cal2.add(Calendar.DAY_OF_MONTH, -between_days);
        cal2.add(Calendar.DAY_OF_MONTH, -1);
        if (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
            between_days = between_days + 1;
            return between_days;
        } else {
            between_days = between_days + 0;
            return between_days;
        }
    }

    /**
     * 获取时区Float（优先取已保存的timeZone，默认为本地时区）
     * +8 = Asia/Shanghai
     *
     * @return
     */
    public static float getTimeZone() {
        Calendar cal = Calendar.getInstance();
        // Subtracting the raw zone offset from the local calendar leaves now minus the offset. The
        // difference from the system clock is that offset in hours, rounded to two decimals; for
        // example, 5h30 gives 5.5. Daylight saving is not included.
        cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET));
        Long localTime = cal.getTimeInMillis();
        float timeZone = Math.round((System.currentTimeMillis() - localTime) / 3600000f * 100) / 100f;

        return SPUtils.getInstance().getFloat("timeZone", timeZone);
    }

    //获取时区秒数
    public static int getTimeZoneSecond() {
        // For example, 5.5 hours gives 19800 seconds.
        return (int) (getTimeZone() * 60f * 60f);
    }

    /**
     * 获得几天前的时间字符串
     *
     * @param days
     * @return
     */
    public static String getDaysAgo(String format, int days) {
        // 24L makes the product a long, so large day counts do not overflow int.
        long ms = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        return format(new Date(ms), format);
    }

    /**
     * 获取当月一共有几天
     *
     * @param date
     * @return
     */
    public static int getDaysOfMonth(Date date) {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(date);
        return aCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取当天已过去的秒数
     *
     * @return
     */
    public static int getHmsValue(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        // 设置日历为指定的时间
        calendar.setTimeInMillis(timeMillis);
        // Returns seconds since local midnight in the default time zone, so 13:05:07 gives 47107.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    /**
     * 获取当前时间字符串
     *
     * @return
     */
    public static String getDate(String format) {
        return format(new Date(), format);
    }

    /**
     * 获取当前时间中的年份
     *
     * @return
     */
    public static String getYear() {
        return format(new Date(), "yyyy");
    }

    /**
     * 获取已过去天数
     *
     * @param date
     * @return
     */
    public static long pastDays(Date date) {
        long t = new Date().getTime() - date.getTime();
        // Whole days, truncated toward zero, so a date less than a day ahead gives 0.
        return t / (24 * 60 * 60 * 1000);
    }

    public static String format(Date date, String format) {
        SimpleDateFormat sdf1 = new SimpleDateFormat(format);
        return sdf1.format(date);
    }

    public static String format(final long timeMillis, final String format) {
        // A timestamp of zero or less gives "" instead of the epoch.
        if (timeMillis > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(new Date(timeMillis));
        } else {
            return "";
        }
    }

    /**
     * 格式化日期。当前日期对应的书面形式。
     *
     * @param second
     *            指定的日期，对应的秒，以 1970 年 1 月 1 日 00:00:00 至此对象表示的时间的秒数。
     * @param format
     *            格式字符串
     * @return 一个格式化日期对象的字符串表示形式，当second<=0时返回空字符串
     */
    public static String format(final int second, final String format) {
        if (second > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // 1000L widens the value before multiplying, so the seconds count cannot overflow int.
            return sdf.format(new Date(second * 1000L));
        } else {
            return "";
        }
    }

    /**
     * 根据unix time 获取时长
     *
     * @param second
     * @return
     */
    public static String getParkingTimeLen(final int second) {
        String strTime = "";
        if (second > 0) {
            // 90061 seconds gives "1 Day 1 H 1 Min 1 Sec". Zero parts are left out, so 3600 gives
            // "1 H " with a trailing space, and zero or less gives "".
            int days = (second) / (60 * 60 * 24);
            int hours = (second) % (60 * 60 * 24) / (60 * 60);
            int minutes = (second) % (60 * 60) / 60;
            int seconds = (second) % 60;
            if (days > 0) {
                strTime += (days + " Day ");
            }
            if (hours > 0) {
                strTime += (hours + " H ");
            }
            if (minutes > 0) {
                strTime += (minutes + " Min ");
            }
            if (seconds > 0) {
                strTime += (seconds + " Sec");
            }
        }
        return strTime;
    }

    /**
     * 计算停车 时长
     *
     * @param start 停车开始时间戳
     * @param end   停车结束时间戳
     *
     * @return
     */
    public static String getParkingTimeLen(final long start, final long end) {
        String strTime = "";
        // Cuts the millisecond difference to whole seconds, then splits it the same way as the int
        // overload. An end before start gives "".
        int second = (int) ((end - start) / 1000);
        if (second > 0) {
            int days = (second) / (60 * 60 * 24);
            int hours = ((second) % (60 * 60 * 24) / (60 * 60));
            int minutes = (second) % (60 * 60) / 60;
            int seconds = (second) % 60;
            if (days > 0) {
                strTime += (days + " Day ");
            }
            if (hours > 0) {
                strTime += (hours + " H ");
            }
            if (minutes > 0) {
                strTime += (minutes + " Min ");
            }
            if (seconds > 0) {
                strTime += (seconds + " Sec");
            }
        }
        return strTime;
    }

    /**
     * 计算停车时长
     *
     * @param start
     * @param end
     *
     * @return
     */
    public static int getParkingDuration(final long start, final long end) {
        // Whole minutes, truncated: 119999 ms is 119 s, which gives 1. A negative span gives 0.
        int second = (int) ((end - start) / 1000);
        int minutes = 0;
        if (second > 0) {
            minutes = (second) / 60;
        }
        return minutes;
    }

    public static long parse(String time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // An unparseable string prints the stack trace and returns 0.
        try {
            Date date = sdf.parse(time);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取剩余天数
     *
     * @param end
     *
     * @return
     */
    public static int leftDays(final long end) {
        int days = 0;
        // Uses the overridable clock and returns whole days left, truncated; 0 once end has
        // passed.
        long left = end - currentTimeMillis();
        if (left > 0) {
            days = (int) (left / 24 / 60 / 60 / 1000);
        }
        return days;
    }

    /**
     * 获取时区 UTC+08:00 eg:+8
     *
     * @param timeZoneId
     *
     * @return +8
     */
    public static float getTimezone(String timeZoneId) {
        float timezone = 8f;
        try {
            // Expects the sign at index 3 and "hours:minutes" after it. "UTC+05:30" gives 5.5 and
            // "GMT-03:00" gives -3. Any exception, such as a short string or a missing colon,
            // leaves the default of 8.
            boolean isAdd = "+".equalsIgnoreCase(String.valueOf(timeZoneId.charAt(3)));
            String timestr = timeZoneId.substring(4);
            String[] spTime = timestr.split(":");
            timezone = (float) (Float.parseFloat(spTime[0]) + Float.parseFloat(spTime[1]) / 60.0);
            timezone = isAdd ? timezone : -timezone;
        } catch (Exception e) {}
        return timezone;
    }

}
