package com.obvifen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Gate before the Wi-Fi setup of the charging stand: scanning for Wi-Fi and BLE needs the
 * location permission. Whether location itself is switched on is the GPS check's business.
 */
public class ConnectivityUtils {

    public static boolean isLocationAvailable(Context context) {
        if (context == null) {
            return false;
        }
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
