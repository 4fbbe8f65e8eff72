/*
 * Replays a recorded ECG in full-screen landscape, selected by the "EcgId" extra. onCreate asks
 * EcgDataService for the record, parses the reply with Gson into an EcgDataModel and hands it to
 * ReviewWaveView for drawing. It also reads the stored events for the record from the local
 * database and keeps one per event name; the popup list shows these. The play, pause and replay
 * buttons drive the view and swap which of the three is visible. The previous and next buttons ask
 * the view to seek. Choosing an event in the popup makes the view filter by that type and relabels
 * those buttons between event steps and page steps.
 */
package com.obvifen.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.adapter.EventsAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ReviewWaveView;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.ListDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;
import com.umeng.socialize.utils.ContextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 波形回顾
 */
public class WaveReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to null in onDestroy. Asynchronous callbacks check for this before they touch it.
     */
    private ReviewWaveView reviewWaveView;
    private ImageView iv_play, iv_pause, iv_back;
    private RecyclerView rv_events;
    private RelativeLayout rl_tool;
    private LinearLayout ll_ecg;
    /**
     * Built once in initPoP. The tv_event button toggles it between shown and dismissed.
     */
    private PopupWindow pw;
    private TextView tv_event, tv_pre, tv_next;
    private ImageView iv_replay;

    String TAG = "WaveReviewActivity";
    @Override
    public void requestPermissionsLien() {

    }

    /**
     * Used as the layout manager of the popup's own list, which initPoP builds from a separate
     * layout.
     */
    private LinearLayoutManager linearLayoutManager;
    private EventsAdapter eventsAdapter;
    /**
     * -1 when the extra is missing. Only a positive id starts the server fetch, but the local
     * event query runs with any value.
     */
    private long ecgId;
    private EcgDataModel ecgDataModel;
    private UserModel userModel;
    private final boolean[] isfinished = {false};

    /**
     * Filled by queryEvents before initPoP gives it to the adapter, so the popup list is built
     * from this content.
     */
    private List<EcgEvent> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* 去掉标题栏 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The requestWindowFeature call above must come before content is set. Android throws if a
        // window feature is requested after setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_review);

        /* 隐藏系统状态栏 */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fixed to landscape, so the screen is always used in its wide orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        reviewWaveView = (ReviewWaveView) findViewById(R.id.waveView);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_pause = (ImageView) findViewById(R.id.iv_pause);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_events = (RecyclerView) findViewById(R.id.rv_events);
        rl_tool = (RelativeLayout) findViewById(R.id.rl_tool);
        tv_event = (TextView) findViewById(R.id.tv_event);
        tv_pre = (TextView) findViewById(R.id.tv_pre);
        tv_next = (TextView) findViewById(R.id.tv_next);
        iv_replay = (ImageView) findViewById(R.id.iv_replay);

        linearLayoutManager = new LinearLayoutManager(ContextUtil.getContext());
        userModel = BaseApplication.getInstance().getUserModel();
        ecgId = getIntent().getLongExtra("EcgId", -1);
        Log.d(TAG, "onCreate ecgId=" + ecgId);

        // A zero or missing id skips the request, and the view is then never given data.
        if (ecgId > 0) {
            getEcgData();
        }

        iv_back.setOnClickListener(this);
        tv_pre.setOnClickListener(this);
        iv_play.setOnClickListener(this);
        iv_pause.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        tv_event.setOnClickListener(this);
        iv_replay.setOnClickListener(this);

        // 查询当前的异常信息
        queryEvents(ecgId);

        // Returning false leaves the long press unconsumed, so the view's own handling is not
        // blocked.
        reviewWaveView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // The view reports here when paging or seeking hits the start or the end of the data, and
        // the user gets a "no more" toast.
        reviewWaveView.setLimitListener(new ReviewWaveView.OnLimitListener() {
            @Override
            public void onStartLimit() {
                ToastUtils.show(WaveReviewActivity.this, getString(R.string.no_more));
            }

            @Override
            public void onEndLimit() {
                ToastUtils.show(WaveReviewActivity.this, getString(R.string.no_more));
            }
        });

        reviewWaveView.setOnPlayListener(new ReviewWaveView.OnPlayListener() {

            @Override
            public void onPlayFinish() {
                // The end report is posted through runOnUiThread, so the views always change on
                // the main thread whichever thread reports it. Afterwards only the replay button
                // is visible, and the view is paused.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(WaveReviewActivity.this, getString(R.string.no_more));
                        iv_play.setVisibility(View.GONE);
                        iv_pause.setVisibility(View.GONE);
                        iv_replay.setVisibility(View.VISIBLE);
                        reviewWaveView.pause();
                    }
                });
            }

            @Override
            public void onPlaying() {

            }
        });

        // Shows the same "no more" toast when stepping between events reaches either end.
        reviewWaveView.setOnEventChangeListener(new ReviewWaveView.OnEventChangeListener() {
            @Override
            public void onEventChangeBegin() {
                ToastUtils.show(WaveReviewActivity.this, getString(R.string.no_more));
            }

            @Override
            public void onEventChangeEnd() {
                ToastUtils.show(WaveReviewActivity.this, getString(R.string.no_more));
            }
        });

        // Runs after queryEvents, so the list handed to the adapter already holds the
        // de-duplicated events.
        initPoP();
    }

    /**
     * The arrow icon on tv_event points down while the list is open.
     */
    private void showEventList() {

        Drawable drawable = getResources().getDrawable(R.mipmap.wave_pull_dow);
        tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        showPopupWindow();
    }

    /**
     * The dismiss listener set in initPoP resets the same icon, so a dismissal from any path
     * restores the up arrow.
     */
    private void hidEventList() {

        Drawable drawable1 = getResources().getDrawable(R.mipmap.wave_pull_up);
        tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable1, null);
        pw.dismiss();
    }

    private void initPoP() {

        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        RecyclerView rv_events = (RecyclerView) contentView.findViewById(R.id.rv_events);
        rv_events.setLayoutManager(linearLayoutManager);

        // Adds a separator between rows of the event list, drawn in the result_view colour.
        rv_events.addItemDecoration(new ListDividerDecoration(this, 0, 1, getResources().getColor(R.color.result_view)));

        eventsAdapter = new EventsAdapter();
        rv_events.setAdapter(eventsAdapter);

        eventsAdapter.setAbnormalList(events);

        // The popup sizes itself to its content. Touches inside it are handled, and
        // setOutsideTouchable(false) makes touches outside it not dismiss it.
        pw = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setTouchable(true);
        pw.setOutsideTouchable(false);

        pw.setAnimationStyle(R.style.pop_animation);

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable1 = getResources().getDrawable(R.mipmap.wave_pull_up);
                tv_event.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable1, null);
            }
        });

        eventsAdapter.setOnItemClickListener(new EventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent event, boolean isSelect) {
                // When an event is selected, the view filters by its type and the step buttons
                // move between events. Deselecting passes -1 to clear the filter, and the labels
                // go back to page steps.
                if (isSelect) {
                    reviewWaveView.selectEvents(event.getEventtype());
                    tv_event.setText(ByteArrayUtils.getEventName(BaseApplication.getInstance(), event.getEventtype().shortValue()));
                    tv_pre.setText(R.string.pre_event);
                    tv_next.setText(R.string.next_event);
                } else {
                    reviewWaveView.selectEvents((short) -1);
                    tv_event.setText(R.string.review_event);
                    tv_pre.setText(R.string.pre_page);
                    tv_next.setText(R.string.next_page);
                }
            }
        });
    }

    /**
     * 展示popupwindow
     */
    private void showPopupWindow() {
        // The popup opens below tv_event, moved down by the event_list_marginTop dimension.
        pw.showAsDropDown(tv_event, 0, (int) getResources().getDimension(R.dimen.event_list_marginTop));
    }

    /**
     * 初始化获取数据情况
     */
    private void getEcgData() {
        EcgDataService ecgDataService = new EcgDataService(this);

        ecgDataService.getAuditState(ecgId, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The parse runs only when the reply's data has text. An empty reply is just
                // logged, and the view keeps no data.
                if (!TextUtils.isEmpty(response.data.toString())) {
                    String requestData = response.data.toString();
                    Gson gson = new Gson();
                    ecgDataModel = gson.fromJson(requestData, EcgDataModel.class);
                    // reviewWaveView is set to null in onDestroy, so an answer after the screen is
                    // gone is not shown.
                    if (reviewWaveView != null) {
                        reviewWaveView.setData(ecgDataModel);
                    }
                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
            }

            @Override
            public void onFailure(String error, Throwable t) {
                // A failed fetch shows a toast and closes the screen, since there is nothing to
                // replay.
                LogUtil.saveLog(ReportDetailActivity.class, null, "getAuditState", "fail");
                ToastUtils.show(WaveReviewActivity.this, getString(R.string.request_report_detail_fail));
                finish();
                Log.e(TAG, "获取报告列表失败");
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            // Play and replay both leave only the pause button visible. Pause brings back only the
            // play button.
            case R.id.iv_play:
                reviewWaveView.play();
                iv_play.setVisibility(View.GONE);
                iv_pause.setVisibility(View.VISIBLE);
                iv_replay.setVisibility(View.GONE);
                break;

            case R.id.iv_replay:
                reviewWaveView.replay();
                iv_play.setVisibility(View.GONE);
                iv_pause.setVisibility(View.VISIBLE);
                iv_replay.setVisibility(View.GONE);
                break;

            case R.id.iv_pause:
                reviewWaveView.pause();
                iv_play.setVisibility(View.VISIBLE);
                iv_pause.setVisibility(View.GONE);
                iv_replay.setVisibility(View.GONE);
                break;

            case R.id.tv_pre:
                reviewWaveView.seekToPreEvent();
                break;

            case R.id.tv_next:
                reviewWaveView.seekToNextEvent();
                break;

            // The same button opens the list when it is closed and closes it when it is open.
            case R.id.tv_event:
                if (pw.isShowing()) {
                    hidEventList();
                } else {
                    showEventList();
                }
                break;

            default:
                break;
        }
    }

    private int min_num = 0;

    /**
     * 查询异常数据
     */
    private void queryEvents(long ecgId) {
        // Clearing first means that calling this again fills the list anew instead of adding
        // duplicates.
        events.clear();
        List<EcgEvent> ecgEvents = EcgEventOpe.queryPhysiologicalEvents(ecgId);
        Set<String> eventName = new HashSet<>();
        for (EcgEvent event : ecgEvents) {
            // HashSet.add returns false for a name already seen, so only the first event of each
            // displayed name is kept, in query order. For example, events named A, B, A give a
            // list of the first A and B.
            if (eventName.add(ByteArrayUtils.getEventName(BaseApplication.getInstance(), event.getEventtype().shortValue()))) {
                events.add(event);
            }
        }
        // With no events the list button is hidden, so the empty popup cannot be opened.
        if (events.size() == 0) {
            tv_event.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the reference lets late server callbacks see null and skip the view.
        if (reviewWaveView != null) {
            reviewWaveView = null;
        }

        Log.i(TAG, "onDestroy");
    }

}
