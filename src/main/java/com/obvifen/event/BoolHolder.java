package com.obvifen.event;

/**
 * 蓝牙可通信 (the patch answers; read its firmware version).
 */
public class BoolHolder {
    public boolean value;

    public BoolHolder(boolean value) {
        this.value = value;
    }
}
