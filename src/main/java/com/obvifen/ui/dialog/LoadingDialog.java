package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obvifen.R;

/**
 * One loading dialog for the whole app: a spinner and a message.
 */
public class LoadingDialog {
    private static Dialog loadingDialog;

    /**
     * Shows the loading dialog with this message, replacing one that is still open.
     */
    public static void createLoadingDialog(Context context, String msg) {
        hideLoadingDialog();
        Dialog dialog = new Dialog(context, R.style.Teldialog);
        dialog.setContentView(R.layout.dialog_loading);
        ((TextView) dialog.findViewById(R.id.tv_loading_msg)).setText(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        loadingDialog = dialog;
    }

    /**
     * Safe from any thread and when nothing is shown.
     */
    public static void hideLoadingDialog() {
        Dialog dialog = loadingDialog;
        loadingDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The screen that showed it is already gone.
            }
        }
    }
}
