/*
 * Lists abnormal ECG events, each with a name and an absolute time, and highlights the row the
 * user tapped last. setAbnormalList copies the events into an internal list, and setEcgBeginTime
 * supplies the recording start that each event's offset is added to. A tap records the selected
 * position, redraws all rows and reports the event to the optional listener.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportEventsAdapter extends RecyclerView.Adapter<ReportEventsAdapter.ViewHolder> {

    /**
     * Recording start time. It stays 0 until setEcgBeginTime is called, and in that case the
     * displayed time is the bare offset.
     */
    private long ecgBeginTime;
    private List<EcgEvent> events = new ArrayList<>();

    /**
     * Index of the highlighted row; -1 means no row is selected.
     */
    private int selectPos = -1;

    public void setEcgBeginTime(long ecgBeginTime) {
        this.ecgBeginTime = ecgBeginTime;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.itemClickListener = onItemClickListener;
    }

    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener{
        void onClick(EcgEvent event);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_event_item, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        String name = ByteArrayUtils.getEventName(
                BaseApplication.getInstance(), events.get(position).getEventtype());
        String time = getEventTime(events.get(position).getInitoffset());

        holder.tv_event_name.setText(name);
        holder.tv_time.setText(time);

        // Both branches set a background because holders are recycled and would otherwise keep an
        // earlier row's highlight.
        if (position == selectPos){
            holder.itemView.setBackgroundResource(R.drawable.report_event_item_select_bg);
        }else {
            holder.itemView.setBackgroundResource(R.drawable.report_event_item_bg);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every row, so the old selection loses its highlight
                // and the new one gains it.
                selectPos = position;
                notifyDataSetChanged();
                if (itemClickListener != null){
                    itemClickListener.onClick(events.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    /**
     * Clears and refills the internal list, and a null argument leaves it empty. selectPos is not
     * reset.
     */
    public void setAbnormalList(List<EcgEvent> list) {
        events.clear();
        if (list != null) {
            events.addAll(list);
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_event_name;
        public TextView tv_time;

        public ViewHolder(View view, int viewType) {
            super(view);
            tv_event_name = (TextView) view.findViewById(R.id.tv_event_name);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
        }
    }

    /**
     * 计算异常发生时间
     *
     * @param offset 偏移毫秒
     */
    private String getEventTime(long offset) {
        // Example: a begin time of 1,000,000 ms and an offset of 2,500 ms give 1,002,500 ms, which
        // TimeUtils then formats.
        long time = ecgBeginTime + offset;
        return TimeUtils.formatTime(time);
    }
}
