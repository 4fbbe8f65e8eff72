/*
 * A two-method consumer of BleResponse packets that also receives a completion signal.
 */
package com.obvifen.sdk.ble;

/**
 * CommandQueue 的消费者：按节拍收到每个数据包，队列停止时收到 onFinished。
 */
public interface BleCallback {
    void onResponse(BleResponse response);

    void onFinished();
}
