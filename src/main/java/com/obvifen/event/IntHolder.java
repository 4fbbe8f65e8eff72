package com.obvifen.event;

/**
 * 整数事件. value 1 = Bluetooth off / link lost.
 */
public class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
