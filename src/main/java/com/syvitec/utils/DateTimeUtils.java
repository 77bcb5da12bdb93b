package com.syvitec.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formats shared by the SDK and the UI. SimpleDateFormat is not thread-safe, so
 * each pattern is held per thread.
 * <ul>
 * <li>utcIsoFormat: server timestamps, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC;</li>
 * <li>slashMillisFormat: locally stored stamps, "yyyy/MM/dd HH:mm:ss:SSS" in local time;</li>
 * <li>dateFormat "yyyy-MM-dd", slashDateFormat "yyyy/MM/dd", dateMinuteFormat
 * "yyyy-MM-dd HH:mm" and hourSecondFormat "HH:mm:ss", all in local time.</li>
 * </ul>
 * Conference times come in two compact forms: minutes as "yyyyMMdd00HHmm" (a literal "00"
 * between date and time, as the appointment screen sends them) and seconds as "yyyyMMddHHmmss".
 */
public class DateTimeUtils {

    private static final String COMPACT_SECONDS_PATTERN = "yyyyMMddHHmmss";

    public static final ThreadLocal<SimpleDateFormat> utcIsoFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    public static final ThreadLocal<SimpleDateFormat> slashMillisFormat = localFormat("yyyy/MM/dd HH:mm:ss:SSS");

    public static final ThreadLocal<SimpleDateFormat> dateFormat = localFormat("yyyy-MM-dd");

    public static final ThreadLocal<SimpleDateFormat> slashDateFormat = localFormat("yyyy/MM/dd");

    public static final ThreadLocal<SimpleDateFormat> dateMinuteFormat = localFormat("yyyy-MM-dd HH:mm");

    public static final ThreadLocal<SimpleDateFormat> hourSecondFormat = localFormat("HH:mm:ss");

    /**
     * Patterns tried, in order, for configured time windows such as the launch-image start and
     * end times.
     */
    private static final String[] WINDOW_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss:SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
            COMPACT_SECONDS_PATTERN
    };

    private static ThreadLocal<SimpleDateFormat> localFormat(final String pattern) {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(pattern, Locale.ENGLISH);
            }
        };
    }

    /**
     * Parses a stamp written with slashMillisFormat. Returns null for an empty or unparsable
     * value.
     */
    public static Date parseDate(String slashMillisStamp) {
        if (TextUtils.isEmpty(slashMillisStamp)) {
            return null;
        }
        try {
            return slashMillisFormat.get().parse(slashMillisStamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Converts a local slashMillisFormat stamp to the server's UTC ISO form. An empty or
     * unparsable stamp gives the epoch, "1970-01-01T00:00:00.000Z".
     */
    public static String toIsoTimestamp(String slashMillisStamp) {
        Date date = parseDate(slashMillisStamp);
        return utcIsoFormat.get().format(date == null ? new Date(0L) : date);
    }

    public static String formatIsoMillis(long millis) {
        return utcIsoFormat.get().format(new Date(millis));
    }

    /**
     * The epoch in the UTC ISO form, used to ask the server for everything since the start.
     */
    public static String epochString() {
        return formatIsoMillis(0L);
    }

    /**
     * Converts a compact "yyyyMMdd00HHmm" time (or plain "yyyyMMddHHmm") to epoch milliseconds
     * as text. Text that does not parse is returned unchanged.
     */
    public static String compactMinutesToMillis(String compactTime) {
        if (TextUtils.isEmpty(compactTime)) {
            return compactTime;
        }
        String text = compactTime.trim();
        // The literal "00" sits between two numeric fields, which SimpleDateFormat cannot split,
        // so it is cut out before parsing.
        if (text.length() == 14 && text.startsWith("00", 8)) {
            text = text.substring(0, 8) + text.substring(10);
        }
        return compactToMillis(compactTime, text, "yyyyMMddHHmm");
    }

    /**
     * Converts a compact "yyyyMMddHHmmss" time to epoch milliseconds as text. Text that does not
     * parse is returned unchanged.
     */
    public static String compactSecondsToMillis(String compactTime) {
        if (TextUtils.isEmpty(compactTime)) {
            return compactTime;
        }
        return compactToMillis(compactTime, compactTime.trim(), COMPACT_SECONDS_PATTERN);
    }

    private static String compactToMillis(String original, String text, String pattern) {
        if (text.length() != pattern.length() || !text.matches("\\d+")) {
            return original;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        try {
            return String.valueOf(format.parse(text).getTime());
        } catch (ParseException e) {
            return original;
        }
    }

    /**
     * Whole days from start to end (negative when end is earlier), counted on 24-hour periods.
     */
    public static int daysBetween(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000));
    }

    public static Date minusDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on; e.g. 125 gives "02:05".
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, secs);
    }

    /**
     * Short label relative to today: "HH:mm" for today, the English word "yesterday" (callers
     * replace it with the localized string), "MM-dd" within this year and "yyyy-MM-dd" before.
     */
    public static String formatSmart(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        if (isSameDay(now, target)) {
            return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date);
        } else if (isSameDay(yesterday, target)) {
            return "yesterday";
        } else if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd", Locale.ENGLISH).format(date);
        }
        return dateFormat.get().format(date);
    }

    private static boolean isSameDay(Calendar left, Calendar right) {
        return left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when now lies inside the window. An empty bound leaves that side open; a bound that
     * cannot be parsed makes the answer false.
     */
    public static boolean isNowBetween(String startTime, String endTime) {
        long now = System.currentTimeMillis();
        if (!TextUtils.isEmpty(startTime)) {
            Date start = parseWindowTime(startTime);
            if (start == null || now < start.getTime()) {
                return false;
            }
        }
        if (!TextUtils.isEmpty(endTime)) {
            Date end = parseWindowTime(endTime);
            if (end == null || now > end.getTime()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the given time parses and is later than now.
     */
    public static boolean isInFuture(String time) {
        if (TextUtils.isEmpty(time)) {
            return false;
        }
        Date date = parseWindowTime(time);
        return date != null && date.getTime() > System.currentTimeMillis();
    }

    /**
     * Reads a configured time in one of WINDOW_PATTERNS, the UTC ISO form, or as epoch
     * milliseconds.
     */
    private static Date parseWindowTime(String text) {
        String value = text.trim();
        if (value.matches("\\d{13}")) {
            return new Date(Long.parseLong(value));
        }
        try {
            return utcIsoFormat.get().parse(value);
        } catch (ParseException ignored) {
            // not the ISO form
        }
        for (String pattern : WINDOW_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
