package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for Umeng share's UMImage (not served by any registry): a thumbnail from a drawable.
 */
public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
