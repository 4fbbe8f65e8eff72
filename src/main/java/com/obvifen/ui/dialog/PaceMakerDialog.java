package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obvifen.R;

/**
 * A plain centred frame around a view the caller inflated; the caller wires its buttons.
 */
public class PaceMakerDialog extends Dialog {

    public PaceMakerDialog(Context context, View content) {
        super(context, R.style.Teldialog);
        setContentView(content);
    }
}
