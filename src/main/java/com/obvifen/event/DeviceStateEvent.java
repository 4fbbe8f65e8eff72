package com.obvifen.event;

/**
 * 心贴状态事件, posted by the BLE layer. code: 10/11 version, 20/21 offline data, 30/31 measuring,
 * 40 holter transfer started, 41 progress, 50/51 event transfer, 60 event data arrived (in data),
 * 70 holter transfer complete, 80 more points than announced.
 */
public class DeviceStateEvent {
    public int code;
    public int value;
    public byte[] data;

    public DeviceStateEvent(int code) {
        this.code = code;
    }

    public DeviceStateEvent(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }
}
