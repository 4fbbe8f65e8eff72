/*
 * Builder collects a title, item texts, button texts and listeners. create() inflates one CheckBox
 * per item into the dialog_bottom_list layout, docked full-width at the bottom. The dialog keeps
 * those boxes in boxes, in item order, and getSelectResult turns their ticks into positions; one
 * shared change listener reports the full selection after every tick or untick. Neither button
 * dismisses the dialog on its own, so the confirm and cancel listeners must do it, and a button
 * with no listener does nothing. create() does not show the dialog.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A checklist sheet at the bottom of the screen. Choices are the 0-based positions of the items,
 * in item order. Built with {@link Builder}.
 */
public class BottomListDialog extends Dialog {
    /**
     * Filled by Builder.create in item order, so index i here is item i; getSelectResult depends
     * on that pairing.
     */
    private final List<CheckBox> boxes = new ArrayList<>();

    public interface OnConfirmClickListener {
        void onClick(BottomListDialog dialog);
    }

    public interface OnCancelClickListener {
        void onClick(BottomListDialog dialog);
    }

    public interface OnCheckChangeListener {
        void onCheck(List<Integer> selected);
    }

    private BottomListDialog(Context context) {
        super(context, R.style.Teldialog);
    }

    /**
     * The positions of the ticked items, in ascending order.
     */
    public List<Integer> getSelectResult() {
        // Example: with items A, B and C, and A and C ticked, the result is [0, 2]; with none
        // ticked it is an empty list, never null.
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                selected.add(i);
            }
        }
        return selected;
    }

    public static class Builder {
        private final Context context;
        private int titleRes;
        /**
         * Items accumulate: each addItemList call appends to those already added.
         */
        private final List<String> items = new ArrayList<>();
        private int confirmTextRes;
        private OnConfirmClickListener confirmListener;
        private int cancelTextRes;
        private OnCancelClickListener cancelListener;
        private OnCheckChangeListener checkChangeListener;
        private boolean checkAll;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder addItemList(List<String> list) {
            // A null list throws here.
            items.addAll(list);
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

        public Builder setOnCheckChangeListener(OnCheckChangeListener listener) {
            this.checkChangeListener = listener;
            return this;
        }

        /**
         * Whether every item starts ticked.
         */
        public Builder checkAll(boolean checkAll) {
            this.checkAll = checkAll;
            return this;
        }

        public BottomListDialog create() {
            final BottomListDialog dialog = new BottomListDialog(context);
            dialog.setContentView(R.layout.dialog_bottom_list);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView title = (TextView) dialog.findViewById(R.id.tv_bottom_title);
            if (titleRes != 0) {
                title.setText(titleRes);
            } else {
                title.setVisibility(View.GONE);
            }
            LinearLayout list = (LinearLayout) dialog.findViewById(R.id.ll_bottom_items);
            // One listener instance serves every box; it ignores which box changed and sends the
            // whole current selection.
            CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkChangeListener != null) {
                        checkChangeListener.onCheck(dialog.getSelectResult());
                    }
                }
            };
            for (String item : items) {
                CheckBox box = (CheckBox) View.inflate(context, R.layout.item_bottom_check, null);
                box.setText(item);
                // Ticked before the listener is attached, so the initial checkAll state fires no
                // callback.
                box.setChecked(checkAll);
                box.setOnCheckedChangeListener(onChange);
                list.addView(box);
                // Added in the same loop order as addView, so boxes matches the on-screen order.
                dialog.boxes.add(box);
            }
            // Unlike BottomDialog, both buttons always stay visible and take their text from the
            // ids given with their listeners.
            TextView confirm = (TextView) dialog.findViewById(R.id.tv_bottom_confirm);
            confirm.setText(confirmTextRes);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays open unless the listener dismisses it; the listener can
                    // read getSelectResult first.
                    if (confirmListener != null) {
                        confirmListener.onClick(dialog);
                    }
                }
            });
            TextView cancel = (TextView) dialog.findViewById(R.id.tv_bottom_cancel);
            cancel.setText(cancelTextRes);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel likewise leaves dismissal to its listener.
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog);
                    }
                }
            });
            return dialog;
        }
    }
}
