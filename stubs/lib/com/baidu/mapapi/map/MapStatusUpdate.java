package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdate (not served by any registry).
 */
public class MapStatusUpdate {

    MapStatusUpdate() {
    }
}
