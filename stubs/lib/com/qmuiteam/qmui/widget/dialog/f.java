package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for QMUI's QMUITipDialog (imported under its obfuscated name
 * com.qmuiteam.qmui.widget.dialog.f; QMUI 1.x is served by no registry): a small dialog with a spinner
 * (icon type 1 = loading) and a tip. f.a_2 = QMUITipDialog.Builder: a(int) = setIconType,
 * a(CharSequence) = setTipWord, a() = create.
 */
public class f extends Dialog {

    public f(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public static class a_2 {

        public static final int ICON_TYPE_LOADING = 1;

        private final Context context;
        private int iconType;
        private CharSequence tipWord;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(int iconType) {
            this.iconType = iconType;
            return this;
        }

        public a_2 a(CharSequence tipWord) {
            this.tipWord = tipWord;
            return this;
        }

        public f a() {
            f dialog = new f(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding, padding, padding);
            if (iconType == ICON_TYPE_LOADING) {
                content.addView(new ProgressBar(context));
            }
            if (tipWord != null) {
                TextView tip = new TextView(context);
                tip.setText(tipWord);
                content.addView(tip);
            }
            dialog.setContentView(content);
            return dialog;
        }
    }
}
