package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Stroke (not served by any registry).
 */
public class Stroke {

    public Stroke(int strokeWidth, int color) {
    }
}
