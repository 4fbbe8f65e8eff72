package com.fingerth.supdialogutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for supdialogutils' SYSDiaLogUtils (imported under its obfuscated name
 * com.fingerth.supdialogutils.b_2; not served by any registry): one loading dialog at a time.
 * a(Activity, c_2, String, boolean, OnCancelListener) = showProgressDialog, a() = dismissProgress
 * (does nothing when none is showing); c_2 = SYSDiaLogType.
 */
public class b_2 {

    public enum c_2 {
        IosType
    }

    private static Dialog progressDialog;

    public static void a(Activity activity, c_2 type, String msg, boolean cancelable,
                         DialogInterface.OnCancelListener cancelListener) {
        a();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(msg);
        content.addView(text);

        progressDialog = new Dialog(activity);
        progressDialog.setContentView(content);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public static void a() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its activity is already gone
                }
            }
            progressDialog = null;
        }
    }
}
