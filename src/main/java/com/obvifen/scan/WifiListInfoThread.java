package com.obvifen.scan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obvifen.common.AppGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类的用途: 扫描获取wifi列表信息
 */
public class WifiListInfoThread implements Runnable {
    private final String tag = WifiListInfoThread.class.getSimpleName();
    private Context context;
    private final String deviceName = "FitPatch-H1";
    private boolean deviceFound=false;
    public WifiListInfoThread(Context context) {
        this.context = context;
    }

    /**
     * Setting deviceFound first keeps a handleMessage that is already running from queueing
     * another poll; removeMessages drops the poll already waiting, and quitting the looper ends
     * the thread. Before run() there is no handler and nothing to stop.
     */
    public void stop() {
        deviceFound = true;
        if (handler != null) {
            handler.removeMessages(0);
            handler.getLooper().quit();
        }
    }

    @Override
    public void run() {
        deviceFound = false;
        // Looper.loop() blocks this thread until stop() quits its looper. The handler is made here,
        // after prepare(), so that it is bound to this thread's looper and not the constructor's.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!AppGlobals.standApFound) {
                    scanWifi();
                }
                // Polls once a second until a matching SSID is found or stop() is called.
                if (!deviceFound) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
        handler.sendEmptyMessage(0);
        Looper.loop();
    }

    volatile Handler handler;

    /**
     * Reads the results cached from the last system scan; this does not start a new scan.
     */
    public List<ScanResult> scanWifi() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResultList = wifiManager.getScanResults();
        List<ScanResult> wifiInfoList = new ArrayList<>();
        if (scanResultList != null && scanResultList.size() > 0) {
            HashMap<String, Integer> mAllWifiMap = new HashMap<String, Integer>();
            for (int i = 0; i < scanResultList.size(); i++) {
                ScanResult scanResult = scanResultList.get(i);
                Log.e(tag, "搜索的wifi-ssid:" + scanResult.SSID);
                if (!scanResult.SSID.isEmpty()) {
                    // Entries with the same SSID and capabilities, e.g. two access points named
                    // "Home" both with WPA2, are kept once, and the first one wins.
                    String key = scanResult.SSID + " " + scanResult.capabilities;
                    if (!mAllWifiMap.containsKey(key)) {
                        mAllWifiMap.put(key, i);
                        wifiInfoList.add(scanResult);
                    }
                }
                // This is a substring match, so any SSID containing the device name counts.
                // Setting standApFound also stops the handler from calling scanWifi again.
                if (scanResult.SSID.contains(deviceName)) {
                    AppGlobals.standApFound = true;
                    deviceFound = true;
                }
            }
            // Only replaced when results exist; with no results the previous list stays.
            AppGlobals.scanResults = wifiInfoList;
        } else {
            Log.e(tag, "没有搜索到wifi");
        }
        return wifiInfoList;
    }
}
