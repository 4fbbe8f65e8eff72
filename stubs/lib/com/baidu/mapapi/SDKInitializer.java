package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry): the stand-in map
 * needs no setup.
 */
public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
