package com.obvifen.utils;

import android.content.Context;

import com.lien.ecg.StatisticElement;
import com.obvifen.R;

import java.util.Locale;

/**
 * Byte dumps for the logs, and the text the app shows for analysis results.
 */
public class ByteArrayUtils {
    /** Event type of an electrode that came off the skin. */
    private static final int EVENT_LEAD_OFF = 48;

    /** "0A FF 01"; "" for null. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Name of an arrhythmia event type: types 1..34 are heart_abnormal[type - 1], 48 is lead-off
     * (string daoliantuoluo, as in the home alarm list), any other type or a missing context gives
     * the number itself.
     */
    public static String getEventName(Context context, int eventType) {
        if (context == null) {
            return String.valueOf(eventType);
        }
        if (eventType == EVENT_LEAD_OFF) {
            return context.getString(R.string.daoliantuoluo);
        }
        String[] names = context.getResources().getStringArray(R.array.heart_abnormal);
        if (eventType >= 1 && eventType <= names.length) {
            return names[eventType - 1];
        }
        return String.valueOf(eventType);
    }

    /**
     * Local conclusion of a finished test, stored as the report content: the mean, fastest and
     * slowest heart rate. The analysis gives no more than these, so VIP and other accounts get
     * the same text.
     */
    public static String buildReport(StatisticElement statistic, boolean vip) {
        if (statistic == null || statistic.ListHR == null || statistic.ListHR.nMeanHR <= 0) {
            return "未检测到有效心率";
        }
        return String.format(Locale.CHINA, "平均心率%d次/分，最快心率%d次/分，最慢心率%d次/分",
                statistic.ListHR.nMeanHR, statistic.ListHR.nMaxHR, statistic.ListHR.nMinHR);
    }
}
