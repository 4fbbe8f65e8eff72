package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor (not served by any registry): a marker icon.
 */
public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
