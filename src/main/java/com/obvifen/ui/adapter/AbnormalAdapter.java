/*
 * Binds a list of strings to RecyclerView rows, one text per row from item_abnormal.
 * setAbnormalList swaps in the caller's list and refreshes the rows; until it is called, the
 * adapter reports zero rows.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;

import java.util.List;

/**
 * The report's abnormal labels. It keeps the list it is given, so the caller may add to that list
 * and call notifyDataSetChanged.
 */
public class AbnormalAdapter extends RecyclerView.Adapter<AbnormalAdapter.ViewHolder> {
    /**
     * Null until setAbnormalList is called; getItemCount guards that case, so no row is bound
     * before then.
     */
    private List<String> abnormalList;

    public void setAbnormalList(List<String> list) {
        this.abnormalList = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abnormal, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The list is read live, so a caller who changes it must notify the adapter before the
        // next bind, or positions may not match the rows.
        holder.tv_abnormal.setText(abnormalList.get(position));
    }

    @Override
    public int getItemCount() {
        return abnormalList != null ? abnormalList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_abnormal;

        public ViewHolder(View view) {
            super(view);
            tv_abnormal = (TextView) view.findViewById(R.id.tv_abnormal);
        }
    }
}
