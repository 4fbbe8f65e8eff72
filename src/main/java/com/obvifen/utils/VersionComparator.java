package com.obvifen.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version numbers and installed apps.
 */
public class VersionComparator {

    /**
     * Compares dotted versions part by part as numbers: 1 when a is newer, -1 when older, 0 when
     * equal. Only the digits of each part count ("V1.10" vs "1.9\0" gives 1); null, missing and
     * digit-less parts count as 0.
     */
    public static int compare(String a, String b) {
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        if (digits.length() > 18) {
            digits = digits.substring(0, 18);
        }
        return Long.parseLong(digits);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
