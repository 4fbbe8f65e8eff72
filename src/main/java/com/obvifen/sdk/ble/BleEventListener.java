/*
 * Device-event hooks with empty default bodies, so each subclass overrides only the callbacks it
 * needs.
 */
package com.obvifen.sdk.ble;

/**
 * 设备事件监听。连接状态（BleManager）和主动上报的数据帧（EcgStreamReceiver）各自只覆盖需要的方法，
 * 所以这里是空实现的抽象类而不是接口。
 */
public abstract class BleEventListener<T> {
    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onError() {
    }

    /**
     * @param source 发出通知的特征值 UUID（小写字符串）
     */
    public void onEvent(String source, T packet) {
    }

    public void onError(Throwable error) {
    }
}
