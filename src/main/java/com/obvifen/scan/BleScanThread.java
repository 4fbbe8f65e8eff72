/*
 * Runs one timed Bluetooth LE scan on its own looper thread, looking for a device advertised under
 * one exact name. run() prepares the looper, startScan() starts the scan and posts a timer, and
 * the looper then blocks until that timer quits it. Finding the device sets
 * AppGlobals.standBleFound and stops the scan early. The result callback, the timer and stopScan()
 * each check and set scanStopped before stopping, so a stopped scan is not stopped again.
 */
package com.obvifen.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.obvifen.common.AppGlobals;
import com.obvifen.ui.component.BaseApplication;

import java.util.List;

public class BleScanThread implements Runnable {
    private final String tag = BleScanThread.class.getSimpleName();
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback callback;
    private final String deviceName = "FitPatch-H1";
    private boolean scanStopped = false;
    /**
     * Milliseconds, as postDelayed takes them.
     */
    private final int scanPeriod = 10000;//扫描周期10秒, default 10s

    /**
     * The scanner fetched here can be null while Bluetooth is off, and startScan asks for it
     * again.
     */
    public BleScanThread() {
        initBluetooth();
    }

    @TargetApi(21)
    private void initBluetooth() {
        manager = (BluetoothManager) BaseApplication.getInstance()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        scanner = adapter.getBluetoothLeScanner();
    }

    @RequiresApi(api = 21)
    public void startScan() {
        // A new callback for each scan, and every stop call passes this same object, since the
        // scanner ties a scan to its callback.
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice bluetoothDevice = result.getDevice();
                String bleDeviceName = bluetoothDevice.getName();
                Log.e(tag, "ble name = " + bleDeviceName);
                // Devices without a name are skipped, and only an exact, case-sensitive match
                // counts.
                if (bleDeviceName != null && bleDeviceName.equals(deviceName)) {
                    AppGlobals.standBleFound = true;
                    if (!scanStopped) {
                        scanStopped = true;
                        scanner.stopScan(callback);
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner == null) {
            // Still null while Bluetooth is off: no scan is started, so none is left to stop.
            scanStopped = true;
        } else {
            scanner.startScan(callback);
        }

        // Bound to the calling thread's looper, which run() prepares first. Calling startScan on a
        // thread without a looper throws. At the end of the period it also quits that looper, so
        // the thread ends.
        Handler scanHandler = new Handler();
        scanHandler.postDelayed(new Runnable() {
            public void run() {
                if (!scanStopped) {
                    scanStopped = true;
                    scanner.stopScan(callback);
                }
                Looper.myLooper().quit();
            }
        }, scanPeriod);
    }

    @RequiresApi(api = 21)
    @Override
    public void run() {
        // Cleared so that a new run of the same object scans again after an earlier stop.
        scanStopped = false;
        Looper.prepare();
        startScan();
        Looper.loop();
    }

    /**
     * Ends the scan early, but the looper keeps running until the timer fires and quits it.
     */
    @RequiresApi(api = 21)
    public void stopScan() {
        if (!scanStopped) {
            scanStopped = true;
             scanner.stopScan(callback);
        }
    }
}
