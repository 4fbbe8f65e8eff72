/*
 * Lists events as rows whose text is the event-type name from ByteArrayUtils.getEventName, and
 * tracks a single selected row in selectPos. A tap toggles the selection and redraws every row so
 * the old highlight clears. It then reports the tapped event and its new state to the listener, if
 * one is set. setAbnormalList copies the given list and drops any selection.
 */
package com.obvifen.ui.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The wave review's event-type list, one row per event given. One row at most is selected; tapping
 * the selected row again clears it. The listener hears the event and whether it is now selected.
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    /**
     * A private copy: changes to the caller's list after setAbnormalList do not reach the rows.
     */
    private final List<EcgEvent> events = new ArrayList<>();
    /**
     * Adapter position of the selected row, or -1 when no row is selected.
     */
    private int selectPos = -1;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onClick(EcgEvent event, boolean isSelect);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setAbnormalList(List<EcgEvent> list) {
        events.clear();
        if (list != null) {
            events.addAll(list);
        }
        // Reset because old positions no longer point to the same events once the list is
        // replaced.
        selectPos = -1;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_type, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.tv_event_name.setText(ByteArrayUtils.getEventName(BaseApplication.getInstance(),
                events.get(position).getEventtype()));
        // A light shade marks the selected row on any popup background.
        holder.itemView.setBackgroundColor(position == selectPos ? 0x22000000 : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The live position is read at click time because the bound position can be stale;
                // NO_POSITION means the row is being removed or is not yet laid out, so the tap is
                // ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Example: with row 2 selected, tapping row 2 sets -1 and tapping row 4 sets 4.
                selectPos = position == selectPos ? -1 : position;
                // A full refresh is used because both the old and the new highlighted rows must
                // redraw.
                notifyDataSetChanged();
                if (itemClickListener != null) {
                    // The second argument is true when the tap selected the row and false when it
                    // cleared it.
                    itemClickListener.onClick(events.get(position), selectPos == position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_event_name;

        public ViewHolder(View view) {
            super(view);
            tv_event_name = (TextView) view.findViewById(R.id.tv_event_name);
        }
    }
}
