/*
 * Shows a user's ECG reports, or a single placeholder row when there are none or loading failed.
 * getItemCount derives the mode from reportModels and stores it in VIEW_TYPE: a null list gives a
 * retry row, an empty list gives a prompt to measure, and otherwise there is one row per report.
 * getItemViewType reads VIEW_TYPE, so it depends on RecyclerView calling getItemCount first.
 * Report rows show a date, a measurement type, a suggestion and a coloured level, and pass taps to
 * the DetailReportListener. The retry button calls the RefreshListener, and the measure button
 * posts a MeasureRequestEvent on the default EventBus.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.event.MeasureRequestEvent;
import com.obvifen.model.EcgDataModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "UserReportAdapter";

    // 1: reports, 0: no data, -1: load failed (retry)
    public int VIEW_TYPE;

    /**
     * A null list means loading failed and selects the retry row, while an empty list means there
     * are no reports.
     */
    private List<EcgDataModel> reportModels;

    private Context mContext;

    private DetailReportListener mlistener;

    private RefreshListener refreshListener;

    public UserReportAdapter(Context context, DetailReportListener listener) {
        mContext = context;
        mlistener = listener;
    }

    /**
     * In report mode, positions are grouped in fours: positions 0 to 3 give type 1, 4 to 7 give
     * type 2, and position 9 gives type 3. Every type of 1 or more inflates the same report_item
     * layout, so the grouping only splits RecyclerView's recycled pools.
     */
    @Override
    public int getItemViewType(int position) {
        if (VIEW_TYPE == 1){
            return position/4 + 1;
        }else {
            return VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types below 1 are the placeholder states: -1 inflates the retry row, and 0, the only
        // other value VIEW_TYPE takes, inflates the empty row.
        if (viewType >= 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_item, parent, false);
            return new UserReportHolder(view);
        }else if (viewType == -1){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reflesh,parent,false);
            return new RefreshHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_empty_item, parent, false);
            return new EmptyHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserReportHolder) {
            final UserReportHolder reportHolder = (UserReportHolder) holder;
            final EcgDataModel item = reportModels.get(position);
            Log.e("oooooooo", "json = " + item.toString());
            reportHolder.model = item;

            // With neither score nor level set, the report has no result yet and the level shows
            // "--" in red. A type 3 report with status 2 shows the uploading text, and every other
            // report shows the analysing text.
            if (item.score == null && TextUtils.isEmpty(item.level)) {//没有数据
                reportHolder.tv_fraction.setText("--");
                reportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_red));
                if (item.type.shortValue() == 3) {
                    if (item.status.shortValue() == 2) {
                        reportHolder.tv_suggestion.setText(R.string.data_uploading);
                    } else {
                        reportHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));
                    }
                } else {
                    reportHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));
                }
            } else {
                // With a result present, the non-empty scoreDesc is shown; otherwise the analysing
                // text is shown.
                if (!TextUtils.isEmpty(item.scoreDesc)) {
                    reportHolder.tv_suggestion.setText(item.scoreDesc);
                } else {
                    reportHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));
                }
                // A missing or non-positive score hides the level. Otherwise the level is shown
                // and coloured by score: above 85 is blue, above 70 up to 85 is green, and
                // anything lower is red. For example, 80 is green and 86 is blue.
                if (item.score == null || item.score <= 0) {
                    reportHolder.tv_fraction.setText("--");
                    reportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_red));
                } else {
                    reportHolder.tv_fraction.setText(String.valueOf(item.level));
                    if (item.score > 85) {
                        reportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_blue));
                    } else if (item.score > 70) {
                        reportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_green));
                    } else {
                        reportHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_red));
                    }
                }
            }
            reportHolder.tv_date.setText(item.timebegin);
            if (item.type.shortValue() == 1) {
                reportHolder.type_msg.setText(mContext.getString(R.string.realtime_measurement_title));
            } else if (item.type.shortValue() == 2) {
                reportHolder.type_msg.setText(mContext.getString(R.string.fast_measurement));
            } else if (item.type.shortValue() == 3) {
                reportHolder.type_msg.setText(R.string.offline_measuremwnt);
            }
            // Taps open the report unless it is type 3 and has no score yet.
            reportHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mlistener != null) {
                        if (item.type.shortValue() != 3 || item.score != null)
                            mlistener.onClick(item);
                    }
                }
            });

        }else if (holder instanceof EmptyHolder){
            ((EmptyHolder)holder).bt_measure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts a MeasureRequestEvent with argument 0, and subscribers on the default
                    // EventBus handle it.
                    EventBus.getDefault().post(new MeasureRequestEvent(0));
                }
            });
        }
        else if (holder instanceof RefreshHolder){
            ((RefreshHolder)holder).bt_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"重试");
                    // Retry does nothing until setOnRefreshListener has been called.
                    if (refreshListener!= null){
                        refreshListener.onRefresh();
                    }
                }
            });
        }
    }

    /**
     * Besides counting, this sets VIEW_TYPE as a side effect: one placeholder row for null or
     * empty data, otherwise one row per report.
     */
    @Override
    public int getItemCount() {
        if (reportModels == null){
            VIEW_TYPE = -1;
            return 1;
        }else if (reportModels.size() > 0){
            VIEW_TYPE = 1;
            return reportModels.size();
        }else {
            VIEW_TYPE = 0;
            return 1;
        }
    }

    /**
     * A non-null list is copied into a fresh ArrayList, so later changes to the caller's list are
     * not seen here. A null list switches the adapter to the retry row.
     */
    public void setReportList(List<EcgDataModel> list) {
        if (list != null) {
            reportModels = new ArrayList<>();
            reportModels.addAll(list);
        }else {
            reportModels = null;
        }
        Log.i(TAG,"reportModels "+reportModels);
        notifyDataSetChanged();
    }

    public class UserReportHolder extends RecyclerView.ViewHolder {

        public View mView;
        public EcgDataModel model;
        public TextView tv_date, type_msg, tv_suggestion, tv_fraction,tv_append;

        public UserReportHolder(View view) {
            super(view);
            mView = view;
            tv_date = (TextView) mView.findViewById(R.id.tv_date);
            tv_suggestion = (TextView) mView.findViewById(R.id.tv_suggestion);
            tv_fraction = (TextView) mView.findViewById(R.id.tv_fraction);
            type_msg = (TextView) mView.findViewById(R.id.type_msg);
            tv_append = (TextView) mView.findViewById(R.id.tv_append);
        }
    }

    public class EmptyHolder extends RecyclerView.ViewHolder {
        public Button bt_measure;

        public EmptyHolder(View view) {
            super(view);

            bt_measure = (Button) view.findViewById(R.id.bt_measure);
        }
    }

    public class RefreshHolder extends RecyclerView.ViewHolder{
        public Button bt_refresh;
        public TextView tv_refresh;
        public RefreshHolder(View view){
            super(view);
            tv_refresh = (TextView)view.findViewById(R.id.tv_request_again);
            bt_refresh = (Button)view.findViewById(R.id.bt_refresh);
        }
    }

    public interface DetailReportListener {
        void onClick(EcgDataModel model);
    }

    public interface RefreshListener{
        void onRefresh();
    }

    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }
}
