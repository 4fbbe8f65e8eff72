/*
 * Shows the user's ECG reports as a paged, pull-to-refresh list loaded from the server. getReport
 * asks UserService for one offset/limit page, parses the JSON array into EcgDataModel, keeps
 * entries with a non-empty timeend and merges them into reportModels. reportSet removes
 * duplicates, using EcgDataModel equality, before the list is sorted and handed to the adapter.
 * Every resume and every refresh reloads from offset 0, while load-more continues from
 * startOffset, which advances only after a non-empty page. A DeleteReportEvent removes the
 * matching report from both the list and the set.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.event.DeleteReportEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ListDividerDecoration;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportFragment extends BaseFragment implements UserReportAdapter.DetailReportListener {
    public static final String TAG = "ReportFragment";

    /**
     * Assigned on each onResume from the host activity.
     */
    private MainActivity activity;

    private View mView;

    private RecyclerView rv_report;
    private LinearLayoutManager linearLayoutManager;
    private UserReportAdapter adapter;

    private RefreshLayout refreshLayout;

    /**
     * The list keeps display order and the set keeps membership; both must change together.
     */
    private List<EcgDataModel> reportModels = new ArrayList<>();
    private HashSet<EcgDataModel> reportSet = new HashSet<>();

    /**
     * Offset of the next page for load-more; it is reset to 0 by a refresh or a resume.
     */
    private int startOffset = 0;

    /**
     * A flag tells getReport which refreshLayout indicator to finish. FLAG_NONE finishes none,
     * because no indicator started the load.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_LOADMORE = 1;
    public static final int FLAG_REFLESH = 2;

    /**
     * Page size; each non-empty page moves startOffset forward by this amount.
     */
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLazyLoad() {

    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_report, container, false);
        rv_report = (RecyclerView) mView.findViewById(R.id.rv_report);

        linearLayoutManager = new LinearLayoutManager(getContext());
        rv_report.setLayoutManager(linearLayoutManager);
        rv_report.addItemDecoration(new ListDividerDecoration(getActivity(), 0, (int) getResources().getDimension(R.dimen.report_list_item_mt), getResources().getColor(R.color.common_bg_color)));

        adapter = new UserReportAdapter(getActivity(), this);
        rv_report.setAdapter(adapter);

        refreshLayout = (RefreshLayout) mView.findViewById(R.id.refreshLayout);
        return mView;
    }

    @Override
    public void initEvent() {

        // A refresh requested by the adapter reloads the first page without a refreshLayout
        // indicator.
        adapter.setOnRefreshListener(new UserReportAdapter.RefreshListener() {
            @Override
            public void onRefresh() {
                startOffset = 0;
                Log.i(TAG, "Refresh startOffset=" + startOffset);
                getReport(startOffset, limit, FLAG_NONE);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                startOffset = 0;
                Log.i(TAG, "OnRefresh startOffset=" + startOffset);
                getReport(startOffset, limit, FLAG_REFLESH);
            }
        });

        // Load-more does not reset the offset, so it asks for the page after the last non-empty
        // one.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                Log.i(TAG, "OnLoadMore startOffset=" + startOffset);
                getReport(startOffset, limit, FLAG_LOADMORE);
            }
        });
    }

    @Override
    public void onClick(EcgDataModel report) {
        Intent intent = new Intent(getActivity(), ReportDetailActivity.class);
        // The detail screen receives only the report id, under the key "ecgId".
        intent.putExtra("ecgId", report.id);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs many times, and EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);

        }
        MobclickAgent.onPageStart(getClass().getName()); //统计页面

        // The host activity must be a MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
        // The list is not cleared, so reloaded reports replace the equal entries already held.
        initData();
    }


    private void initData() {
        startOffset = 0;
        getReport(startOffset, limit, FLAG_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    private void getReport(final int offset, final int limit, final int flag) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();

            if (flag == FLAG_LOADMORE) {
                // The indicators finish after a 2000 ms delay, marked failed and not as out of
                // data.
                refreshLayout.finishLoadMore(2000, false, false);
            } else if (flag == FLAG_REFLESH) {
                refreshLayout.finishRefresh(2000, false, false);//传入false表示刷新失败
            }
            return;
        }
        Log.i(TAG, "Begin Request offset=" + offset + ",limit=" + limit);
        String openid = PrefStore.getAccountId(BaseApplication.getInstance());
        new UserService(BaseApplication.getInstance()).getReportList(openid, "", offset, limit, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                if (!TextUtils.isEmpty(response.data.toString())) {
                    Log.i(TAG, " Request offset=" + offset + ",limit=" + limit + " success");
                    String json = response.data.toString();
                    Log.e(TAG, "json : " + json);
                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(json).getAsJsonArray();
                    // Example: a request at offset 10 with limit 10 that returns rows sets
                    // startOffset to 20. An empty array leaves it unchanged, so the next load-more
                    // asks for the same page.
                    if (array != null && array.size() > 0) {
                        startOffset = offset + limit;
                        Log.i(TAG, "after Request startOffset=" + startOffset);
                        Gson gson = new Gson();
                        for (JsonElement element : array) {
                            EcgDataModel model = gson.fromJson(element, EcgDataModel.class);
                            // Entries with no timeend are dropped, yet they still count toward the
                            // offset advance above.
                            if (model != null && !TextUtils.isEmpty(model.timeend)) {

                                // When add returns false, an equal report is already held, and the
                                // fresh copy replaces it at the index indexOf finds.
                                if (reportSet.add(model)) {
                                    reportModels.add(model);
                                } else {
                                    int index = reportModels.indexOf(model);
                                    reportModels.set(index, model);
                                }

                            }
                        }

                    }

                    // Sorting uses EcgDataModel's own ordering after each merge, whatever order
                    // the pages arrived in.
                    Collections.sort(reportModels);
                    adapter.setReportList(reportModels);
                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
                // An empty body is a load that found nothing, so the indicator is finished too.
                if (flag == FLAG_LOADMORE) {
                    refreshLayout.finishLoadMore(true);
                } else if (flag == FLAG_REFLESH) {
                    refreshLayout.finishRefresh(true);
                }
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.e(TAG, "获取报告列表失败");
                throwable.printStackTrace();
                // On failure the adapter is given null rather than the reports already held.
                adapter.setReportList(null);

                if (flag == FLAG_LOADMORE) {
                    refreshLayout.finishLoadMore(false);
                } else if (flag == FLAG_REFLESH) {
                    refreshLayout.finishRefresh(false);//传入false表示刷新失败
                }
            }
        });

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DeleteReportEvent deleteReportEvent) {
        Log.i(TAG, "DelReportEvent " + deleteReportEvent.getId());
        // The loop breaks right after remove, so the iterator never advances over the changed
        // list; at most one report is removed per event.
        for (EcgDataModel report : reportModels) {
            if (report.id == deleteReportEvent.getId()) {
                reportModels.remove(report);
                // keep the set in step with the list
                reportSet.remove(report);
                break;
            }
        }

        // The adapter is refreshed even when no report matched the id.
        adapter.setReportList(reportModels);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registration happens in onResume, so unregistering here is guarded in case it never
        // happened.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


}
