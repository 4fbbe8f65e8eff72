/*
 * Receives scan results as device lists, or a scan failure code.
 */
package com.obvifen.sdk.ble;

import java.util.List;

/**
 * 心贴扫描结果：每个扫描结果都会给出去重并按信号强度排序后的完整列表。
 */
public interface ScanListener {
    void onScanResult(List<BleDevice> devices);

    void onScanFailed(int errorCode);
}
