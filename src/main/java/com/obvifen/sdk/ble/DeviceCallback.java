/*
 * Reports one command's reply or its failure, off the main thread.
 */
package com.obvifen.sdk.ble;

/**
 * 单条指令的应答回调。BleDevice 在自己的工作线程上调用（不是主线程）。
 */
public interface DeviceCallback<T> {
    void onSuccess(T data);

    void onFailure(Throwable error);
}
