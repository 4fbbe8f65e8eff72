/*
 * Fills the shared dialog_common layout with the strings the caller passes in. Each button's click
 * handler looks up one listener field at tap time and forwards the tap to it.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;

/**
 * Title, message and two buttons. The buttons only tell the listener (set before or after
 * show()); the caller dismisses.
 */
public class CommonDialog extends Dialog {
    /**
     * Public, so callers can reach the confirm view after construction; the constructor sets it
     * once.
     */
    public TextView confirmBtn;
    /**
     * Read on every tap rather than captured, so a listener set after show() still takes effect;
     * while it is null, taps do nothing.
     */
    private ClickListenerInterface clickListener;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    public CommonDialog(Context context, String title, String content, String confirm, String cancel) {
        // setContentView has to run before any findViewById below, which would otherwise find no
        // views.
        super(context, R.style.Teldialog);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_content)).setText(content);
        confirmBtn = (TextView) findViewById(R.id.tv_dialog_confirm);
        confirmBtn.setText(confirm);
        TextView cancelBtn = (TextView) findViewById(R.id.tv_dialog_cancel);
        cancelBtn.setText(cancel);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener yet, the tap is ignored and the dialog stays open.
                if (clickListener != null) {
                    clickListener.doConfirm();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.doCancel();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null silences both buttons.
     */
    public void setClicklistener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }
}
