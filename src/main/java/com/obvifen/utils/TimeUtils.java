package com.obvifen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and time text of the app. Record times (timebegin, timeend, timeupload*) travel as
 * "yyyy-MM-dd HH:mm:ss" in the phone's time zone.
 */
public class TimeUtils {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static String fmt(String pattern, long millis) {
        // SimpleDateFormat is not thread-safe, and these are called from timers and workers.
        return new SimpleDateFormat(pattern, Locale.US).format(millis);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String formatTime(long millis) {
        return fmt(DATE_TIME, millis);
    }

    /** Day key "yyyy-MM-dd". */
    public static String format(long millis) {
        return fmt("yyyy-MM-dd", millis);
    }

    /** Digits only, "yyyyMMdd": log file names compare it as a number. */
    public static String formatDate(long millis) {
        return fmt("yyyyMMdd", millis);
    }

    /** Epoch milliseconds of a "yyyy-MM-dd HH:mm:ss" text; 0 for null or text of another shape. */
    public static long parseTime(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(DATE_TIME, Locale.US).parse(time.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** "HH:mm:ss" of a duration in seconds; hours go past 24 (a 32 h countdown gives 32:00:00). */
    public static String formatDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatDurationMillis(long millis) {
        return formatDuration(millis / 1000);
    }
}
