package com.obvifen.event;

/**
 * 请求测量: switch MainActivity to the tab at index.
 */
public class MeasureRequestEvent {
    public int index;

    public MeasureRequestEvent(int index) {
        this.index = index;
    }
}
