package com.obvifen.common;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局状态. The three holter counters are polled by watchdog threads while the BLE thread writes
 * them, hence volatile; they are Long and start at 0L.
 */
public class AppGlobals {

    /** holter transfer: total points announced by the patch; != 0 while a transfer runs */
    public static volatile Long holterTotal = 0L;
    /** holter transfer: points received so far, the next request index */
    public static volatile Long holterUploadIndex = 0L;
    /** holter transfer: record id reported by the patch */
    public static volatile Long holterEcgId = 0L;

    /**
     * BLE holter transfer enabled (MTU request, prepareUpload, in-page upload for V1.1 patches).
     * Nothing in the app assigns it, so it is on by default; when off, offline data only goes
     * through the Wi-Fi charging stand.
     */
    public static volatile boolean bleHolterEnabled = true;

    /** the charging stand's Wi-Fi access point was seen */
    public static volatile boolean standApFound;
    /** the charging stand was seen over BLE */
    public static volatile boolean standBleFound;
    public static List<ScanResult> scanResults = new ArrayList<>();
}
