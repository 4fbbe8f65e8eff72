package com.obvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obvifen.ui.component.BaseApplication;

/**
 * The phone's current network: whether there is one, and its kind.
 * Kind codes: 0 none, 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G (and later generations count as 4).
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        return getNetworkType() != 0;
    }

    /** Kind code of the network of the running app. */
    public static int getNetworkType() {
        return typeOf(BaseApplication.getInstance());
    }

    /** Kind code as text, for the record's app_os_network field. */
    public static String getNetworkType(Context context) {
        return String.valueOf(typeOf(context));
    }

    /** "NONE", "WIFI", "2G", "3G" or "4G". */
    public static String getNetworkName(Context context) {
        switch (typeOf(context)) {
            case 1:
                return "WIFI";
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "4G";
            default:
                return "NONE";
        }
    }

    private static int typeOf(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Wi-Fi, Ethernet and the like all count as the unmetered kind.
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            default:
                return 4;
        }
    }
}
