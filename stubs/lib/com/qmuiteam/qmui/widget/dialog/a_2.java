/*
 * The builder collects items and, in a(), makes each one a tagged TextView with its icon above its
 * text, so a listener can read the tag from the tapped view.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for QMUI's QMUIBottomSheet (imported under its obfuscated name
 * com.qmuiteam.qmui.widget.dialog.a_2; QMUI 1.x is served by no registry, and the served 2.x, built
 * on AndroidX, has no setButtonText): a dialog at the bottom of the
 * screen listing the items, each view tagged with its item's tag, and a button that closes it.
 * a_2.a_3 = BottomGridSheetBuilder: a(int, CharSequence, Object, int) = addItem,
 * a(a_4) = setOnSheetItemClickListener, a(CharSequence) = setButtonText, a() = build;
 * a_2.a_3.a_4 = OnSheetItemClickListener.
 */
public class a_2 extends Dialog {

    public a_2(Context context) {
        super(context);
    }

    public static class a_3 {

        public interface a_4 {
            void onClick(a_2 dialog, View itemView);
        }

        private final Context context;
        private final List<Object[]> items = new ArrayList<>();
        private a_4 listener;
        private CharSequence buttonText;

        public a_3(Context context) {
            this.context = context;
        }

        /**
         * The style argument is ignored, and every item goes into one row, whereas QMUI puts items
         * of its second-line style in a second row.
         */
        public a_3 a(int imageRes, CharSequence text, Object tag, int style) {
            items.add(new Object[]{imageRes, text, tag});
            return this;
        }

        public a_3 a(a_4 listener) {
            this.listener = listener;
            return this;
        }

        public a_3 a(CharSequence buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public a_2 a() {
            final a_2 dialog = new a_2(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            for (Object[] item : items) {
                TextView itemView = new TextView(context);
                itemView.setCompoundDrawablesWithIntrinsicBounds(0, (Integer) item[0], 0, 0);
                itemView.setText((CharSequence) item[1]);
                itemView.setTag(item[2]);
                itemView.setGravity(Gravity.CENTER);
                itemView.setPadding(padding, padding, padding, padding);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(dialog, v);
                        }
                    }
                });
                row.addView(itemView);
            }
            content.addView(row);
            if (buttonText != null) {
                TextView button = new TextView(context);
                button.setText(buttonText);
                button.setGravity(Gravity.CENTER);
                button.setPadding(padding, padding, padding, padding);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                content.addView(button);
            }
            dialog.setContentView(content);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
