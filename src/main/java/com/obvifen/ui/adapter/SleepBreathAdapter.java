/*
 * Shows sleep breathing episodes as a three-column table of start, end and duration. setList
 * rebuilds the rows, putting a header of localized column titles at index 0 ahead of the caller's
 * entries. onBindViewHolder gives that first row a larger text size.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.SleepBreath;

import java.util.ArrayList;
import java.util.List;

public class SleepBreathAdapter extends RecyclerView.Adapter<SleepBreathAdapter.ViewHolder>{

    /**
     * Internal copy of the rows, including the header; the caller's list is never stored.
     */
    private List<SleepBreath> list = new ArrayList<>();

    /**
     * Used only to read the column title strings in setList.
     */
    Context ctx;

    public SleepBreathAdapter(Context ctx){
        this.ctx = ctx;
    }

    public void setList(List<SleepBreath> list) {
        this.list.clear();
        // The header is added only when there is data, so a null or empty list shows no rows at
        // all instead of a lone header.
        if (list != null && list.size() > 0){
            this.list.add(new SleepBreath(ctx.getResources().getString(R.string.start_time),
                    ctx.getResources().getString(R.string.end_time),ctx.getResources().getString(R.string.duration)));//表头
            // Example: three episodes give four rows, with the header at 0 and the episodes at 1
            // to 3.
            this.list.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sleep_breath_item, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SleepBreath sleepBreath = list.get(position);

        holder.tv_begin_time.setText(sleepBreath.beginTime);
        holder.tv_end_time.setText(sleepBreath.endTime);
        holder.tv_duration.setText(sleepBreath.duration);

        // Row 0 is the header and gets 14sp, while data rows get 13sp. Both branches are needed
        // because a recycled holder keeps its last text size.
        if (position == 0) {
            holder.tv_begin_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.tv_end_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            holder.tv_begin_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            holder.tv_end_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            holder.tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_begin_time;
        public TextView tv_end_time;
        public TextView tv_duration;

        public ViewHolder(View view, int viewType) {
            super(view);
            tv_begin_time = (TextView) view.findViewById(R.id.tv_begin_time);
            tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);
            tv_duration = (TextView) view.findViewById(R.id.tv_duration);
        }
    }
}
