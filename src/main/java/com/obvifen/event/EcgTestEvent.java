package com.obvifen.event;

/**
 * 继续测量 (continue the unfinished real-time record). data 1 = continue test.
 */
public class EcgTestEvent {
    public int data;

    public EcgTestEvent(int data) {
        this.data = data;
    }
}
