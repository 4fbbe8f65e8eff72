package com.umeng.socialize.utils;

import android.content.Context;

/**
 * Stand-in for Umeng share's ContextUtil (not served by any registry): the context kept by
 * UMConfigure.init, or null before it.
 */
public class ContextUtil {

    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
