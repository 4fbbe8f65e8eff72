/*
 * Builder collects a title, a message, button texts and click listeners, and create() assembles a
 * BottomDialog from them in the dialog_bottom layout, docked to the bottom edge at full width. A
 * resource id of zero means "not set": a missing title hides the title view, and a missing confirm
 * text keeps the layout's default. The confirm button dismisses the dialog itself only when no
 * confirm listener is given. The cancel button appears only when a cancel listener is set.
 * create() does not show the dialog.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;

/**
 * A sheet at the bottom of the screen: an optional title, a message, a confirm button and an
 * optional cancel button. Built with {@link Builder}.
 */
public class BottomDialog extends Dialog {

    public interface OnConfirmClickListener {
        void onClick(BottomDialog dialog);
    }

    public interface OnCancelClickListener {
        void onClick(BottomDialog dialog);
    }

    private BottomDialog(Context context) {
        // Private, so dialogs come only from Builder.create.
        super(context, R.style.Teldialog);
    }

    public static class Builder {
        private final Context context;
        /**
         * Resource ids default to 0, which create() treats as not set.
         */
        private int titleRes;
        private String tipMessage;
        private int confirmTextRes;
        private OnConfirmClickListener confirmListener;
        private int cancelTextRes;
        private OnCancelClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setTipMessage(int messageRes) {
            // Resolves the string at once, so the message is fixed text by the time create() runs.
            return setTipMessage(context.getString(messageRes));
        }

        public Builder setTipMessage(String message) {
            this.tipMessage = message;
            return this;
        }

        public Builder setConfirmClickListener(int textRes, OnConfirmClickListener listener) {
            this.confirmTextRes = textRes;
            this.confirmListener = listener;
            return this;
        }

        public Builder setCancelClickListener(int textRes, OnCancelClickListener listener) {
            this.cancelTextRes = textRes;
            this.cancelListener = listener;
            return this;
        }

        public BottomDialog create() {
            final BottomDialog dialog = new BottomDialog(context);
            dialog.setContentView(R.layout.dialog_bottom);
            // Gravity and size are applied to the window after setContentView, so the sheet spans
            // the width and sits at the bottom.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView title = (TextView) dialog.findViewById(R.id.tv_bottom_title);
            if (titleRes != 0) {
                title.setText(titleRes);
            } else {
                title.setVisibility(View.GONE);
            }
            ((TextView) dialog.findViewById(R.id.tv_bottom_message)).setText(tipMessage);
            TextView confirm = (TextView) dialog.findViewById(R.id.tv_bottom_confirm);
            if (confirmTextRes != 0) {
                confirm.setText(confirmTextRes);
            }
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the dialog and must dismiss it itself, which lets a caller
                    // keep it open, for example after a failed check.
                    if (confirmListener != null) {
                        confirmListener.onClick(dialog);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            TextView cancel = (TextView) dialog.findViewById(R.id.tv_bottom_cancel);
            // Decided by the listener, not the text: without a cancel listener the button is
            // hidden whatever text was set.
            if (cancelListener != null) {
                cancel.setText(cancelTextRes);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with confirm, the dialog stays open unless the listener dismisses it.
                        cancelListener.onClick(dialog);
                    }
                });
            } else {
                cancel.setVisibility(View.GONE);
            }
            return dialog;
        }
    }
}
