/*
 * Reuses the two-button layout with the cancel button and its divider hidden. The remaining button
 * forwards its tap to an optional listener, which is read at tap time.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;

/**
 * Title, message and a single button that tells the listener; it shares CommonDialog's layout
 * with the cancel button hidden.
 */
public class OneButtonDialog extends Dialog {
    /**
     * Stays null until setClicklistener is called; while it is null, the button does nothing.
     */
    private ClickListenerInterface clickListener;

    public interface ClickListenerInterface {
        void doConfirm();
    }

    public OneButtonDialog(Context context, String title, String content, String confirm) {
        super(context, R.style.Teldialog);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_content)).setText(content);
        // GONE rather than INVISIBLE, so the hidden cancel button and divider take no space in the
        // layout.
        findViewById(R.id.tv_dialog_cancel).setVisibility(View.GONE);
        findViewById(R.id.v_dialog_divider).setVisibility(View.GONE);
        TextView confirmBtn = (TextView) findViewById(R.id.tv_dialog_confirm);
        confirmBtn.setText(confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing and the dialog stays open; the listener
                // or the caller must dismiss it.
                if (clickListener != null) {
                    clickListener.doConfirm();
                }
            }
        });
    }

    /**
     * May be called before or after show(); a later call replaces the earlier listener.
     */
    public void setClicklistener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }
}
