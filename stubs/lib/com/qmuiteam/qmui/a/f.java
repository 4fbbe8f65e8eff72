package com.qmuiteam.qmui.a;

import android.content.Context;

/**
 * Stand-in for QMUI's QMUIDisplayHelper (com.qmuiteam.qmui.util, imported under its obfuscated
 * name com.qmuiteam.qmui.a.f; QMUI 1.x, whose names the code imports, is served by no registry): a(context, dp) = dp2px.
 */
public class f {

    public static int a(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
