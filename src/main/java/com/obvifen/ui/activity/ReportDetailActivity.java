/*
 * Shows the detail page of one ECG record: score, conclusion, heart rates, abnormal-event tags, an
 * event list, optional sleep-breathing (OSA) and HRV sections and the waveform, and lets the user
 * share the report. onCreate reads the record id and loads the locally stored statistics.
 * requestData then fetches the server record and starts further asynchronous requests for heart
 * rate, events and waveform samples, plus OSA and HRV files for VIP records of type 1 or 3. Each
 * optional section lives in a ViewStub that is inflated once, and the stub field doubles as the
 * "already built" flag. For records with status 3 or 4 the server values win; otherwise local
 * values are preferred and server values only fill gaps.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.ServiceException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lien.ecg.Ecg;
import com.lien.ecg.EcgParameters;
import com.lien.ecg.StatisticElement;
import com.obvifen.R;
import com.obvifen.oss.OssManager;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.AppInfoModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.EcgRecordEvent;
import com.obvifen.model.HRVModel;
import com.obvifen.model.OSAModel;
import com.obvifen.model.SleepBreath;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.AbnormalAdapter;
import com.obvifen.ui.adapter.ReportEventsAdapter;
import com.obvifen.ui.adapter.SleepBreathAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.FractionCircleView;
import com.obvifen.ui.component.LimitRecyclerView;
import com.obvifen.ui.component.ReportWaveView;
import com.obvifen.ui.dialog.BottomListDialog;
import com.obvifen.utils.ListDividerDecoration;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.VersionComparator;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.ImageFileUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ReportFileParser;
import com.qmuiteam.qmui.widget.dialog.a_2;
import com.qmuiteam.qmui.widget.dialog.f;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all report state for one record id. HTTP callbacks, OSS callbacks, a worker thread and an
 * AsyncTask all write into these fields. The OSS and local-file paths post their view changes
 * through runOnUiThread.
 */
public class ReportDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ReportDetailActivity";
    /**
     * Each ViewStub field stays null until its section is first inflated. The inflate methods
     * return early once it is set, so a section is built at most once, even when requestData runs
     * again after a refresh tap.
     */
    ViewStub vs_hrv; //HRV指标
    ViewStub vs_osa; //OSA
    ViewStub vs_conclusion; //医生结论
    ViewStub vs_abnormal; //异常事件
    ViewStub vs_event_list; // 事件列表
    /**
     * Receives the numeric score in updateView.
     */
    private FractionCircleView cv;
    private LinearLayout ll_detail;
    private ReportWaveView review_wave;
    private RecyclerView rv_abnormal;
    private RecyclerView rv_osa;
    private LimitRecyclerView rv_event;
    /**
     * tv_score shows the level text, coloured by score band; tv_extend toggles ll_detail.
     */
    private TextView tv_score, tv_conclusion, tv_extend, tv_title_name;
    private TextView tv_total_time, tv_period, tv_av_heart_rate, tv_max_heart_rate, tv_min_heart_rate, tv_record_id;
    private TextView tv_doctor, tv_doctor_conclusion;
    private TextView refresh_hint_msg;
    private ImageView iv_right, iv_left, iv_full;
    private TextView tv_right;
    /**
     * Replaced with a new instance each time filterEcgData runs.
     */
    Ecg ecg;
    /**
     * Read from the intent as an int extra and widened to long, so it is 0 when the extra is
     * missing. It is also part of the local wave file name and the key for every server and OSS
     * request.
     */
    long ecgId;
    /**
     * Parsed from the getAuditState response and null until that first succeeds. updateView,
     * showHeartRate, showAbnormal, filterEcgData and the inflate methods all dereference it, so
     * they may only run after requestData has filled it.
     */
    private EcgDataModel ecgDataModel;
    /**
     * Read once in onCreate; filterEcgData takes the pacemaker flag from it when it is non-null.
     */
    private UserModel userModel;
    private ShareAction mShareAction; //分享面板
    private UMShareListener mShareListener;
    private AbnormalAdapter adapter;
    private SleepBreathAdapter sleepBreathAdapter;
    private ReportEventsAdapter eventsAdapter;
    /**
     * Filled asynchronously by getShareCode. shareMiniProgram shows a toast and stops while it is
     * still empty.
     */
    private String shareCode;
    /**
     * Created by showLoadingDialog and set back to null by dismissLoadingDialog, so a second
     * dismiss call does nothing.
     */
    private f loadingDialog;

    //HRV指标
    private TextView tv_nn_rr, tv_sdnn, tv_pnn20, tv_avnn, tv_rmssd, tv_pnn50, tv_tot_pwr, tv_lf, tv_lf_hf, tv_vlf, tv_hf, tv_ssd_index, tv_ulf_pwr, tv_sdann;
    /**
     * Created in onCreate before requestData and getShareCode, which both use it.
     */
    EcgDataService ecgDataService;
    /**
     * 获取服务器结果中的心律失常事件
     */
    HashSet<String> serverAbnormalList = new HashSet<>();
    /**
     * 要显示的异常指标集合
     */
    ArrayList<String> serverAbnormals = new ArrayList<>();
    /**
     * Tags parsed from the local statistics row in getLocalReport; parseOSA may also append the
     * sleep-apnea label here.
     */
    ArrayList<String> localAbnormalList = new ArrayList<>();
    private String[] localAbnormalsArray;
    /**
     * Heart-rate statistics decoded from the local database row; null when no row exists for this
     * record.
     */
    private StatisticElement strEvent = null;
    /**
     * Heart-rate statistics from the server: the doctor-edited result if there is one, otherwise
     * the total statistic. It stays null when neither could be parsed.
     */
    private StatisticElement serverEvent = null; //服务器判别的心率
    /**
     * Conclusion text from the local row, used by showConclusion for records that are not yet
     * reviewed.
     */
    private String local_conclusion = "";

    /**
     * 异步绘图
     */
    WaveAsyncTask asyncTask;
    /**
     * 分享内容、地址、图标、标题
     */
    private String share_content, share_url, share_icon, share_title;
    /**
     * Concatenated indices of the checked privacy items from showShareDialog, sent in the
     * mini-program path.
     */
    private String reveal;
    /**
     * Written on the worker thread in getEvent and read on the UI thread to build the event list.
     */
    private List<EcgEvent> ecgEventList;
    private HashSet<String> abnormalSet;
    /**
     * Raw abnormal text from the local row, in the bracketed comma-separated form that
     * getLocalReport parses.
     */
    String abnormalText = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        Intent intent = getIntent();
        userModel = BaseApplication.getInstance().getUserModel();
        // The record id comes from the "ecgId" int extra. WaveReviewActivity is later started with
        // a long under "EcgId".
        ecgId = intent.getIntExtra("ecgId", 0);
        Log.d(TAG, "Report EcgId " + ecgId);
        initView();
        // Local data must be loaded before requestData. showConclusion, showHeartRate and
        // showAbnormal read local_conclusion, strEvent and localAbnormalList as soon as the server
        // callbacks arrive.
        getLocalReport(ecgId);
        ecgDataService = new EcgDataService(this);
        requestData();
        // Fetched early so a share code is usually ready by the time the user opens the share
        // sheet.
        getShareCode();
        //分享
        mShareListener = new CustomShareListener(this);
        // Configures a share board for five platforms. Its click callback checks that the chosen
        // platform's app is installed and then shares a fixed web page with title, icon and
        // description.
        mShareAction = new ShareAction(this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        // The two WeChat targets share one installed-app check; QQ and Sina each
                        // have their own. A failed check shows a toast and shares nothing.
                        if ((share_media == SHARE_MEDIA.WEIXIN || share_media == SHARE_MEDIA.WEIXIN_CIRCLE)
                                && !VersionComparator.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
                            Toast.makeText(ReportDetailActivity.this, R.string.wechat_not_install, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        } else if (share_media == SHARE_MEDIA.QQ && !VersionComparator.isAppInstalled(getApplicationContext(), "com.tencent.mobileqq")) {
                            Toast.makeText(ReportDetailActivity.this, R.string.qq_not_install, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        } else if (share_media == SHARE_MEDIA.SINA && !VersionComparator.isAppInstalled(getApplicationContext(), "com.sina.weibo")) {
                            Toast.makeText(ReportDetailActivity.this, R.string.sina_not_install, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        UMWeb web = new UMWeb("https://h5.youzan.com/wscshop/showcase/homepage?alias=YOUR_SHOP_ALIAS&ps=320");
                        UMImage image = new UMImage(ReportDetailActivity.this, R.drawable.app_icon);
                        web.setTitle(getString(R.string.share_report_title));//标题
                        web.setThumb(image);  //缩略图
                        web.setDescription(getString(R.string.share_report_description));//描述
                        // A fresh ShareAction is built per click, bound to the chosen platform,
                        // and reports through mShareListener.
                        new ShareAction(ReportDetailActivity.this).withMedia(web).setPlatform(share_media)
                                .setCallback(mShareListener)
                                .share();
                    }
                });
    }

    /**
     * Looks up the always-present views and attaches click handlers. The stub sections are looked
     * up later, when they are inflated.
     */
    private void initView() {
        //标题
        initTitleBar();
        cv = findViewById(R.id.cv);
        ll_detail = findViewById(R.id.ll_detail);
        review_wave = findViewById(R.id.review_wave);
        tv_conclusion = findViewById(R.id.tv_conclusion);
        tv_extend = findViewById(R.id.tv_extend);
        tv_total_time = findViewById(R.id.tv_total_time);
        tv_period = findViewById(R.id.tv_period);
        tv_av_heart_rate = findViewById(R.id.tv_av_heart_rate);
        tv_max_heart_rate = findViewById(R.id.tv_max_heart_rate);
        tv_min_heart_rate = findViewById(R.id.tv_min_heart_rate);
        tv_score = findViewById(R.id.tv_score);
        refresh_hint_msg = findViewById(R.id.refresh_hint_msg);
        //全屏显示
        iv_full = findViewById(R.id.iv_full);
        tv_record_id = findViewById(R.id.tv_record_id);
        // tv_extend toggles the detailed block and iv_full opens the full-screen wave; both are
        // handled in onClick.
        tv_extend.setOnClickListener(this);
        iv_full.setOnClickListener(this);
        //防止点击穿透
        review_wave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });
    }

    /**
     * tv_right is looked up but gets no listener here; only the back arrow and the share icon
     * react to taps.
     */
    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.report_detail_title);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
    }

    /**
     * 显示评分弧度，结论，总时长，测量周期和记录编号
     */

    private void updateView() {
        // Needs ecgDataModel to be set. It is called from the getAuditState success callback right
        // after parsing.
        String timebegin = ecgDataModel.timebegin;
        String timeend = ecgDataModel.timeend;
        String name = String.valueOf(ecgDataModel.monitordoctorid);
        String conclusion = ecgDataModel.conclusiony;

        // A null score means the record has not been scored yet. The conclusion line then becomes
        // a tap-to-refresh prompt that calls requestData again.
        if (ecgDataModel.score != null) {
            cv.setText(ecgDataModel.score);
            // Score bands, checked strictly: 86 and above is blue, 71 to 85 is green, 70 and below
            // is red. For example, 85 is green and 86 is blue.
            if (ecgDataModel.score > 85) {
                tv_score.setTextColor(getResources().getColor(R.color.score_blue));
            } else if (ecgDataModel.score > 70) {
                tv_score.setTextColor(getResources().getColor(R.color.score_green));
            } else {
                tv_score.setTextColor(getResources().getColor(R.color.score_red));
            }
            // The level text is only written for a positive score. A score of 0 keeps tv_score's
            // previous text while colouring it red.
            if (ecgDataModel.score > 0) {
                tv_score.setText(String.valueOf(ecgDataModel.level));
            }
            tv_conclusion.setText(ecgDataModel.scoreDesc);
            // Clearing the listener stops the refresh behaviour once a score exists, since onClick
            // would otherwise call requestData on each tap.
            tv_conclusion.setOnClickListener(null); //解除点击事件
            refresh_hint_msg.setVisibility(View.GONE); //隐藏刷新文本提示
        } else {
            String string = getString(R.string.score_des);
            SpannableStringBuilder builder = new SpannableStringBuilder(string);
            ForegroundColorSpan secondSpan = new ForegroundColorSpan(getResources().getColor(R.color.score_blue));
            // Colours the characters at indices 13 and 14 of the score_des string. If the resource
            // text or a translation changes length, these indices must be updated with it.
            builder.setSpan(secondSpan, 13, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_conclusion.setText(builder);
            tv_conclusion.setOnClickListener(this); //开启点击刷新事件
            refresh_hint_msg.setVisibility(View.VISIBLE); //显示刷新提示
        }
        // The pattern must match the server's timebegin and timeend. A mismatch throws
        // ParseException, which skips the total time, the period, the record id and
        // showConclusion.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date begintime = sdf.parse(timebegin);
            Date endtime = null;
            // timeend may be null. Such records, like type 2 records, then fall through to the
            // fixed 30-second duration.
            if (timeend != null) {
                endtime = sdf.parse(timeend);
            }
            String totalTime;
            // Type 2 records always report a 30-second total, whatever timeend says.
            if (ecgDataModel.type == 2) {
                TimeUtils.formatTime(begintime.getTime() + 30 * 1000);
                totalTime = TimeUtils.formatDuration(30);
            } else if (endtime != null) {
                TimeUtils.formatTime(endtime.getTime());
                // The duration is the difference in seconds. For example, a begin of 10:00:00 and
                // an end of 10:05:30 give 330 seconds, which is passed to formatDuration.
                totalTime = TimeUtils.formatDuration((endtime.getTime() - begintime.getTime()) / 1000);
            } else {
                TimeUtils.formatTime(begintime.getTime() + 30 * 1000);
                totalTime = TimeUtils.formatDuration(30);
            }
            tv_total_time.setText(getString(R.string.measure_total_time) + totalTime);
            tv_period.setText(timebegin + getString(R.string.measure_period) + timeend);
            // The record id shown is the server model's id, formatted into the report_id string.
            tv_record_id.setText(getString(R.string.report_id, String.valueOf(ecgDataModel.id)));
            // The conclusion is only shown when both timestamps parsed.
            showConclusion();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking; onPageStart here is paired with onPageEnd in onPause under the same
        // class name.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View view) {
        // Handles every click listener this activity registers, telling them apart by view id.
        Intent intent;
        switch (view.getId()) {
            case R.id.iv_full:
                intent = new Intent(this, WaveReviewActivity.class);
                // The full-screen viewer receives the id as a long under "EcgId".
                intent.putExtra("EcgId", ecgId);
                startActivity(intent);
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:
                showBottomSheet();
                break;
            case R.id.tv_conclusion:
                //刷新
                requestData();
                break;
            case R.id.tv_extend:
                // Toggles on the current visibility and swaps the label and the arrow icon to
                // match.
                if (ll_detail.isShown()) {
                    ll_detail.setVisibility(View.GONE);
                    tv_extend.setText(R.string.expand_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_down), null);
                } else {
                    ll_detail.setVisibility(View.VISIBLE);
                    tv_extend.setText(R.string.close_report);
                    tv_extend.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_up), null);
                }
                break;
        }
    }

    /**
     * 获取分享码
     */
    private void getShareCode() {
        // The id is cast back to int for this request. On success the response data's string form
        // becomes the share code.
        ecgDataService.getShareCode((int) ecgId, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                shareCode = response.data.toString();
                Log.d(TAG, "获取的激活码" + shareCode);

            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                // On failure shareCode stays null, so shareMiniProgram will refuse to share.
                Log.e(TAG, "获取激活码失败" + message);
            }
        });
    }

    /**
     * 分享到微信小程序
     */
    private void shareMiniProgram() {
        // Without a share code the mini-program page would have nothing to load, so the share is
        // stopped with a toast.
        if (TextUtils.isEmpty(shareCode)) {
            Toast.makeText(this, "无效分享码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds the mini-program page path from the share code and the reveal digits. For
        // example, code X with items 0, 2 and 4 checked gives shareCode=X&reveal=024.
        String path = "pages/detail/detail?source=appShare&shareCode=" + shareCode + "&reveal=" + reveal;
        Log.i(TAG, "分享路径：" + path);
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "http://www.qq.com";           // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = 0;                       // 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";         // 小程序原始id
        miniProgramObj.path = path;             // 小程序页面路径
        WXMediaMessage mediaMsg = new WXMediaMessage(miniProgramObj);
        mediaMsg.title = getString(R.string.share_report_description); // 小程序消息title
        mediaMsg.description = getString(R.string.share_report_description);
        // 小程序消息封面图片
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_mini_program);
        // WeChat takes the cover image as PNG bytes in thumbData.
        mediaMsg.thumbData = ImageFileUtil.toPngBytes(bmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string has to be unique per request; appending the current milliseconds
        // gives one.
        req.transaction = buildTransaction("miniProgram");
        req.message = mediaMsg;
        req.scene = 0;                              // 会话
        // Sent through the WeChat API object held by the application.
        BaseApplication.getInstance().api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Returns the type followed by the current time in milliseconds, or just the time when
        // type is null.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Builds a bottom sheet with one share entry and a cancel entry.
     */
    private void showBottomSheet() {
        a_2 mBottomSheetXml = new a_2.a_3(this)
                .a(R.drawable.umeng_socialize_wechat, getString(R.string.share_report_wx), 0, 0)
                .a(new a_2.a_3.a_4() {
                    @Override
                    public void onClick(a_2 dialog, View v) {
                        dialog.dismiss();
                        // The listener treats a view tagged 0 as the WeChat entry. It opens the
                        // privacy dialog only when WeChat is installed.
                        if ((Integer) v.getTag() == 0) {
                            //使用微信分享
                            if (VersionComparator.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
                                showShareDialog();
                            } else {
                                Toast.makeText(ReportDetailActivity.this, R.string.wechat_not_install, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                })
                .a(getString(R.string.cancel)).a(); //取消按钮
        mBottomSheetXml.setTitle("分享报告");
        mBottomSheetXml.show();
    }

    /**
     * 获取本地报告
     *
     * @param recordId
     */
    private void getLocalReport(long recordId) {
        // Only the first row for this record is used. With no rows, all local fields keep their
        // defaults and server data is shown instead.
        List<DBStatisticTotal> totalList = StatisticTotalOpe.queryForRecordId(recordId);
        if (totalList.size() > 0) {
            DBStatisticTotal total = totalList.get(0);
            // The stored total statistic is JSON in the shape of StatisticElement, and it supplies
            // the local heart rates.
            strEvent = new Gson().fromJson(total.getTotalStatistic(), StatisticElement.class);
            local_conclusion = total.getReportContent();
            if (total != null) {
                Log.d(TAG, "本地报告数据" + total.toString());
            }
            abnormalText = total.getAbnormal();
            // The stored text looks like a printed list. For example, "[A, B]" has its brackets
            // stripped and is split on ", " into A and B. Texts of length 2 or less, such as "[]",
            // are skipped.
            if (!TextUtils.isEmpty(abnormalText) && abnormalText.length() > 2) {
                localAbnormalsArray = abnormalText.substring(1, abnormalText.length() - 1).split(", ");
                ArrayList<String> stringArrayList = new ArrayList<>(Arrays.asList(localAbnormalsArray));
                localAbnormalList.addAll(stringArrayList);

            }
        }

    }

    /**
     * 加载进度对话框
     */
    private void showLoadingDialog() {
        // Creates a new dialog and keeps it in loadingDialog so the wave loaders can dismiss it.
        loadingDialog = new f.a_2(this)
                .a(1)
                .a(getString(R.string.data_logining)).a();
        loadingDialog.show();
    }

    /**
     * Called from several finally and failure paths. Nulling the field after dismissal makes the
     * later calls harmless.
     */
    private void dismissLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 显示对话框
     */
    private void showShareDialog() {
        // Five privacy items, in this order. The indices of the checked items later form the
        // reveal string.
        List<String> listItem = new ArrayList<>();
        listItem.add(getString(R.string.name));
        listItem.add(getString(R.string.sex));
        listItem.add(getString(R.string.age));
        listItem.add(getString(R.string.pace_state));
        listItem.add(getString(R.string.past_medical_history));

        BottomListDialog.Builder builder = new BottomListDialog.Builder(this);
        // checkAll(true) starts with every item checked, and the reveal string follows the user's
        // changes.
        builder.setTitle(R.string.share_title)
                .addItemList(listItem)
                .setCancelClickListener(R.string.cancel, new BottomListDialog.OnCancelClickListener() {

                    @Override
                    public void onClick(BottomListDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmClickListener(R.string.confirm, new BottomListDialog.OnConfirmClickListener() {
                    @Override
                    public void onClick(BottomListDialog dialog) {
                        StringBuilder selected = new StringBuilder();
                        // Confirm rebuilds reveal from the final selection, so it does not rely on
                        // the check-change listener having fired.
                        for (Integer result : dialog.getSelectResult()) {
                            selected.append(result);
                        }
                        reveal = selected.toString();
                        Log.i(TAG, "分享：" + reveal);
                        // The share runs only after reveal has been set.
                        shareMiniProgram();
                        dialog.dismiss();
                    }
                })
                .setOnCheckChangeListener(new BottomListDialog.OnCheckChangeListener() {
                    @Override
                    public void onCheck(List<Integer> selected) {
                        StringBuilder selectedresult = new StringBuilder();
                        for (Integer result : selected) {
                            selectedresult.append(result);
                        }
                        reveal = selectedresult.toString();
                        Log.i(TAG, "选择分享：" + reveal);
                    }
                }).checkAll(true);
        builder.create().show();
    }

    /**
     * 获取分享的url
     */
    private void getShareInfo() {
        // Fetches the app info and takes the share content, URL and icon from positions 0, 1 and 2
        // of its share array, so that array must have at least three entries. The title is fixed.
        UserService userService = new UserService(this);
        userService.getAPPInfo(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                AppInfoModel infoModel = response.parse(AppInfoModel.class);
                String[] shares = infoModel.share;
                share_content = shares[0];
                share_url = shares[1];
                share_icon = shares[2];
                share_title = "你的心脏真的健康吗？";

            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "getShareInfo", "fail");
                Log.e(TAG, "获取分享地址失败 " + message);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * 展示报告
     */
    private void requestData() {
        // Entry point for all server-side display, called from onCreate and from the refresh tap.
        // The record model comes back in response.data as JSON.
        ecgDataService.getAuditState(ecgId, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // An empty payload leaves ecgDataModel as it was and only logs.
                if (!TextUtils.isEmpty(response.data.toString())) {
                    String msg = response.data.toString();
                    Gson gson = new Gson();
                    ecgDataModel = gson.fromJson(msg, EcgDataModel.class);
                    // updateView runs first. The later steps and their callbacks all read
                    // ecgDataModel, which is set just above.
                    updateView();
                    showWave();
                    getHearRate();
                    // Both server tag collections are emptied before getEvent refills them;
                    // otherwise a refresh would append duplicates to the list.
                    serverAbnormalList.clear();
                    serverAbnormals.clear();
                    getEvent();
                    // OSA and HRV files are only fetched for VIP records of type 1 or 3.
                    if (ecgDataModel != null && ecgDataModel.vip && (ecgDataModel.type == 1 || ecgDataModel.type == 3)) {
                        getOSA();
                        getHRVFile();
                    }

                } else {
                    Log.e(TAG, "获取报告列表为空");
                }
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "getAuditState", "fail");
                ToastUtils.show(ReportDetailActivity.this, getString(R.string.request_report_detail_fail));
                // Any failure, including one from a refresh tap, closes the page after the toast.
                finish();
                Log.e(TAG, "获取报告列表失败");
            }
        });

    }

    //获取心率
    private void getHearRate() {
        // The doctor-edited result is tried first. "[]" means there is none, and the total
        // statistic is used instead. Either path ends in showHeartRate, except when the doctor
        // result fails to parse.
        ecgDataService.getDoctorResult(ecgId, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.e(TAG, "getDoctorResult success var1======" + response.data.toString());
                if (response.data.toString().equals("[]")) {
                    ecgDataService.getTotalStatistic(ecgId, new HttpCallback<AsynClient.HttpResponse>() {
                        @Override
                        public void onSuccess(AsynClient.HttpResponse totalResponse) {
                            try {
                                // Total-statistic responses shorter than ten characters are not
                                // parsed. serverEvent stays null and showHeartRate falls back to
                                // local values or "--".
                                if (totalResponse.data.toString().length() >= 10) {
                                    JSONArray jsonArray = new JSONArray(totalResponse.data.toString());
                                    // Only the first element of the returned array is decoded.
                                    JSONObject obj = jsonArray.getJSONObject(0);
                                    String msg = obj.toString();
                                    Gson gson = new Gson();
                                    serverEvent = gson.fromJson(msg, StatisticElement.class);
                                    Log.e(TAG, "serverEvent json " + msg);
                                    Log.e(TAG, "getTotalStatistic nMeanHR=" + serverEvent.ListHR.nMeanHR + ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                                } else {
                                    showHeartRate();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block makes sure the heart rates are drawn even when
                                // the JSON could not be parsed.
                                showHeartRate();
                            }
                        }

                        @Override
                        public void onFailure(String message, Throwable throwable) {
                            Log.e(TAG, "getTotalStatistic fail " + message);
                            // On request failure the display still runs, with whatever serverEvent
                            // and local data exist.
                            showHeartRate();
                        }
                    });
                } else {
                    try {
                        // A non-empty doctor result is decoded from its first element. If it
                        // throws JSONException, showHeartRate is not called on this path.
                        JSONArray jsonArray = new JSONArray(response.data.toString());
                        JSONObject obj = jsonArray.getJSONObject(0);
                        String msg = obj.toString();
                        Gson gson = new Gson();
                        serverEvent = gson.fromJson(msg, StatisticElement.class);
                        Log.e(TAG, "医生审核修改过的心率 nMeanHR=" + serverEvent.ListHR.nMeanHR + ",nMaxHR=" + serverEvent.ListHR.nMaxHR + ",nMinHR=" + serverEvent.ListHR.nMinHR);
                        showHeartRate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                // When the doctor-result request fails, the heart-rate fields keep what they
                // showed before.
                Log.e(TAG, "getDoctorResult fail" + message);
            }
        });
    }

    /**
     * 获取服务器心律失常事件
     */
    private void getEvent() {
        // Downloads this record's events, turns their types into display tags, stores the events
        // in the database on a worker thread and then shows the tags and the event list.
        ecgDataService.getEvent(ecgId, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                String msg = response.data.toString();
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(msg).getAsJsonArray();
                Gson gson = new Gson();
                // The tag for event type n is entry n-1 of heart_abnormal, so the array needs at
                // least 34 entries.
                String[] heartAbnormals = getResources().getStringArray(R.array.heart_abnormal);
                List<EcgRecordEvent> events = new ArrayList<>();
                for (JsonElement element : jsonArray) {
                    EcgRecordEvent ecgEvent = gson.fromJson(element, EcgRecordEvent.class);
                    events.add(ecgEvent);
                    // Types 1 to 34 map to heartAbnormals[type - 1]. For example, type 3 gives
                    // heartAbnormals[2]. Other types add no tag but still go into events and the
                    // database.
                    if (ecgEvent.getEventtype() == 1) {
                        serverAbnormalList.add(heartAbnormals[0]);
                    } else if (ecgEvent.getEventtype() == 2) {
                        serverAbnormalList.add(heartAbnormals[1]);
                    } else if (ecgEvent.getEventtype() == 3) {
                        serverAbnormalList.add(heartAbnormals[2]);
                    } else if (ecgEvent.getEventtype() == 4) {
                        serverAbnormalList.add(heartAbnormals[3]);
                    } else if (ecgEvent.getEventtype() == 5) {
                        serverAbnormalList.add(heartAbnormals[4]);
                    } else if (ecgEvent.getEventtype() == 6) {
                        serverAbnormalList.add(heartAbnormals[5]);
                    } else if (ecgEvent.getEventtype() == 7) {
                        serverAbnormalList.add(heartAbnormals[6]);
                    } else if (ecgEvent.getEventtype() == 8) {
                        serverAbnormalList.add(heartAbnormals[7]);
                    } else if (ecgEvent.getEventtype() == 9) {
                        serverAbnormalList.add(heartAbnormals[8]);
                    } else if (ecgEvent.getEventtype() == 10) {
                        serverAbnormalList.add(heartAbnormals[9]);
                    } else if (ecgEvent.getEventtype() == 11) {
                        serverAbnormalList.add(heartAbnormals[10]);
                    } else if (ecgEvent.getEventtype() == 12) {
                        serverAbnormalList.add(heartAbnormals[11]);
                    } else if (ecgEvent.getEventtype() == 13) {
                        serverAbnormalList.add(heartAbnormals[12]);
                    } else if (ecgEvent.getEventtype() == 14) {
                        serverAbnormalList.add(heartAbnormals[13]);
                    } else if (ecgEvent.getEventtype() == 15) {
                        serverAbnormalList.add(heartAbnormals[14]);
                    } else if (ecgEvent.getEventtype() == 16) {
                        serverAbnormalList.add(heartAbnormals[15]);
                    } else if (ecgEvent.getEventtype() == 17) {
                        serverAbnormalList.add(heartAbnormals[16]);
                    } else if (ecgEvent.getEventtype() == 18) {
                        serverAbnormalList.add(heartAbnormals[17]);
                    } else if (ecgEvent.getEventtype() == 19) {
                        serverAbnormalList.add(heartAbnormals[18]);
                    } else if (ecgEvent.getEventtype() == 20) {
                        serverAbnormalList.add(heartAbnormals[19]);
                    } else if (ecgEvent.getEventtype() == 21) {
                        serverAbnormalList.add(heartAbnormals[20]);
                    } else if (ecgEvent.getEventtype() == 22) {
                        serverAbnormalList.add(heartAbnormals[21]);
                    } else if (ecgEvent.getEventtype() == 23) {
                        serverAbnormalList.add(heartAbnormals[22]);
                    } else if (ecgEvent.getEventtype() == 24) {
                        serverAbnormalList.add(heartAbnormals[23]);
                    } else if (ecgEvent.getEventtype() == 25) {
                        serverAbnormalList.add(heartAbnormals[24]);
                    } else if (ecgEvent.getEventtype() == 26) {
                        serverAbnormalList.add(heartAbnormals[25]);
                    } else if (ecgEvent.getEventtype() == 27) {
                        serverAbnormalList.add(heartAbnormals[26]);
                    } else if (ecgEvent.getEventtype() == 28) {
                        serverAbnormalList.add(heartAbnormals[27]);
                    } else if (ecgEvent.getEventtype() == 29) {
                        serverAbnormalList.add(heartAbnormals[28]);
                    } else if (ecgEvent.getEventtype() == 30) {
                        serverAbnormalList.add(heartAbnormals[29]);
                    } else if (ecgEvent.getEventtype() == 31) {
                        serverAbnormalList.add(heartAbnormals[30]);
                    } else if (ecgEvent.getEventtype() == 32) {
                        serverAbnormalList.add(heartAbnormals[31]);
                    } else if (ecgEvent.getEventtype() == 33) {
                        serverAbnormalList.add(heartAbnormals[32]);
                    } else if (ecgEvent.getEventtype() == 34) {
                        serverAbnormalList.add(heartAbnormals[33]);
                    }
                }
                // The database work runs off the UI thread. Events are inserted, then the
                // physiological events are read back and the list is built on the UI thread when
                // any exist.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Log.i(TAG, "保存事件到数据库" + events.size());
                        //保存至数据库
                        EcgEventOpe.insertEventList(events, ecgId);
                        Log.i(TAG, "保存事件结束");
                        // The list shown is what the database returns after the insert, not the
                        // raw events array.
                        ecgEventList = EcgEventOpe.queryPhysiologicalEvents(ecgId);
                        Log.i(TAG, "读取事件 " + ecgEventList.size());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ecgEventList != null && ecgEventList.size() > 0) {
                                    //展示列表
                                    inflateEventListView();
                                }
                            }
                        });
                    }
                }.start();

                // Copied from a HashSet, so the tag order is the set's iteration order, not the
                // order the events arrived in.
                ArrayList<String> stringArrayList = new ArrayList<>(serverAbnormalList);
                serverAbnormals.addAll(stringArrayList);
                Log.i(TAG, "获取服务器异常成功 " + serverAbnormals);
                //显示异常指标
                showAbnormal();
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "getAuditState getEvent", "fail");
                Log.e(TAG, "获取服务器事件失败");
                showAbnormal();
                throwable.printStackTrace();
            }
        });
    }

    /**
     * 展示事件列表
     */
    private void inflateEventListView() {
        // The non-null stub field means the list is already built. A second call, for example
        // after a refresh, does not rebuild it or replace its data.
        if (vs_event_list != null) {
            return;
        }
        vs_event_list = findViewById(R.id.vs_event_list);
        // Making a ViewStub visible inflates it, so rv_event can only be found after this line.
        vs_event_list.setVisibility(View.VISIBLE);
        rv_event = findViewById(R.id.rv_event);
        rv_event.setLayoutManager(new LinearLayoutManager(this));
        rv_event.addItemDecoration(new ListDividerDecoration(this, 0, (int) getResources()
                .getDimension(R.dimen.event_list_divider_height), getResources().getColor(R.color.colorwhite)));
        eventsAdapter = new ReportEventsAdapter();
        rv_event.setAdapter(eventsAdapter);
        //超过3个时限制列表高度
        if (ecgEventList.size() > 3) {
            rv_event.setMaxHeight((int) getResources().getDimension(R.dimen.event_list_height));
        }
        eventsAdapter.setOnItemClickListener(new ReportEventsAdapter.OnItemClickListener() {
            @Override
            public void onClick(EcgEvent event) {
                // 跳转该位置
                review_wave.selectEvents(event);
            }
        });

        // The adapter gets the record start time in milliseconds along with the event list.
        eventsAdapter.setEcgBeginTime(TimeUtils.parseTime(ecgDataModel.timebegin));
        eventsAdapter.setAbnormalList(ecgEventList);

    }

    /**
     * 显示结论
     */
    private void showConclusion() {
        // Reviewed records (status 3 or 4) show only the server conclusion. Other records prefer
        // the local conclusion and fall back to the server one. If the chosen text is empty, no
        // conclusion section appears.
        String conclusion = ecgDataModel.conclusiony;
        if (ecgDataModel.status == 3 || ecgDataModel.status == 4) {
            if (!TextUtils.isEmpty(conclusion)) {
                inflateConclusionView(conclusion);
                Log.i(TAG, "医生已审核，取服务器结论");
            }
        } else {
            //取本地结论，本地无结论，取服务器
            if (!TextUtils.isEmpty(local_conclusion)) {
                inflateConclusionView(local_conclusion);
                Log.i(TAG, "医生未审核，取本地结论");
            } else {
                if (!TextUtils.isEmpty(conclusion)) {
                    inflateConclusionView(conclusion);
                    Log.i(TAG, "医生未审核，本地结论为空，取服务器结论");
                }
            }
        }
    }

    /**
     * The first conclusion shown wins, because later calls return at the stub check and do not
     * update the text.
     */
    private void inflateConclusionView(String conclusion) {
        if (vs_conclusion != null) {
            return;
        }
        vs_conclusion = findViewById(R.id.vs_conclusion);
        // Inflating the stub adds its views, so tv_doctor and tv_doctor_conclusion can only be
        // found after this line.
        vs_conclusion.inflate();
        tv_doctor = findViewById(R.id.tv_doctor);
        tv_doctor_conclusion = findViewById(R.id.tv_doctor_conclusion);
        tv_doctor_conclusion.setText(conclusion);
        // The doctor-review label appears only for VIP records with status 4.
        if (ecgDataModel.vip && ecgDataModel.status == 4) {
            tv_doctor.setVisibility(View.VISIBLE);
            tv_doctor.setText(getString(R.string.doctor_review));
        }
    }
    /**
     * 判别心率：
     * 医生审核过的取服务器
     * 未审核时本地有则优先本地
     * 否则取服务器的
     */
    private void showHeartRate() {

        // "--" is shown for any value that no source provides.
        String avgheartrate = "--";
        String max_heartRate = "--";
        String min_heartRate = "--";

        // Each server value is used when positive; otherwise that field falls back to the record
        // model's value when it is positive. For example, nMeanHR 0 with avgheartrate 72 shows
        // "72".
        if (serverEvent != null) {
            if (serverEvent.ListHR.nMeanHR > 0) {
                avgheartrate = String.valueOf(serverEvent.ListHR.nMeanHR);
            } else {
                if (ecgDataModel.avgheartrate != null && ecgDataModel.avgheartrate > 0) {
                    avgheartrate = String.valueOf(ecgDataModel.avgheartrate);
                } else {
                    avgheartrate = "--";
                }
            }

            if (serverEvent.ListHR.nMaxHR > 0) {
                max_heartRate = String.valueOf(serverEvent.ListHR.nMaxHR);
            } else {
                if (ecgDataModel.maxheartrate != null && ecgDataModel.maxheartrate > 0) {
                    max_heartRate = String.valueOf(ecgDataModel.maxheartrate);
                } else {
                    max_heartRate = "--";
                }
            }

            if (serverEvent.ListHR.nMinHR > 0) {
                min_heartRate = String.valueOf(serverEvent.ListHR.nMinHR);
            } else {
                if (ecgDataModel.minheartrate != null && ecgDataModel.minheartrate > 0) {
                    min_heartRate = String.valueOf(ecgDataModel.minheartrate);
                } else {
                    min_heartRate = "--";
                }
            }

        }
        // Reviewed records keep the values worked out above.
        if (ecgDataModel.status == 3 || ecgDataModel.status == 4) {
            Log.i(TAG, "医生已审核，取服务器心率" + "avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
        } else {
            //取本地心率，本地无则取服务器
            if (strEvent != null && strEvent.ListHR != null) {
                if (strEvent.ListHR.nMeanHR > 0) {
                    avgheartrate = String.valueOf(strEvent.ListHR.nMeanHR);
                } else {
                    avgheartrate = "--";
                }
                if (strEvent.ListHR.nMaxHR > 0) {
                    max_heartRate = String.valueOf(strEvent.ListHR.nMaxHR);
                } else {
                    max_heartRate = "--";
                }
                if (strEvent.ListHR.nMinHR > 0) {
                    min_heartRate = String.valueOf(strEvent.ListHR.nMinHR);
                } else {
                    min_heartRate = "--";
                }
                Log.i(TAG, "医生未审核，取本地心率" + "avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
            } else {
                Log.i(TAG, "医生未审核，取服务器心率" + "avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
            }
        }
        Log.i(TAG, "avgheartrate=" + avgheartrate + ",max_heartRate=" + max_heartRate + ",min_heartRate=" + min_heartRate);
        // The three text views are written at the end, after the source has been chosen.
        tv_av_heart_rate.setText(avgheartrate);
        tv_max_heart_rate.setText(max_heartRate);
        tv_min_heart_rate.setText(min_heartRate);

    }

    /**
     * 显示异常事件
     */
    private void showAbnormal() {
        // Follows the same source rule as showConclusion: reviewed records use server tags, others
        // prefer local tags. Nothing is inflated when the chosen source is empty.
        if (ecgDataModel.status == 3 || ecgDataModel.status == 4) {
            if (serverAbnormals != null && serverAbnormals.size() > 0) {
                Log.i(TAG, "医生已审核，使用服务器异常事件 size=" + serverAbnormalList.size());
                //展示异常指标部分
                inflateAbnormalView(serverAbnormals);
            }
        } else {
            //取本地事件，本地无则取服务器事件
            if (localAbnormalList != null && localAbnormalList.size() > 0) {
                Log.i(TAG, "医生未审核，使用本地异常事件 size=" + localAbnormalList.size());
                inflateAbnormalView(localAbnormalList);
            } else {
                // The set and the list hold the same entries once getEvent has copied them, so the
                // list is what gets displayed.
                if (serverAbnormalList != null && serverAbnormalList.size() > 0) {
                    Log.i(TAG, "医生未审核，且本地没有数据,取服务器异常事件 size=" + serverAbnormalList.size());
                    inflateAbnormalView(serverAbnormals);
                }
            }
        }

    }

    /**
     * A later call does nothing once the stub is set, so whichever list is passed first is the one
     * displayed.
     */
    private void inflateAbnormalView(List<String> list) {
        if (vs_abnormal != null) {
            return;
        }
        vs_abnormal = findViewById(R.id.vs_abnormal);
        vs_abnormal.inflate();
        rv_abnormal = findViewById(R.id.rv_abnormal);
        // The tags are shown in a two-column grid. The adapter field is kept so parseOSA can
        // notify it after adding the sleep-apnea tag.
        rv_abnormal.setLayoutManager(new GridLayoutManager(this, 2));
        rv_abnormal.addItemDecoration(
                new ListDividerDecoration(this, 0, (int) getResources().getDimension(R.dimen.abnormal_item_diver), Color.WHITE));
        adapter = new AbnormalAdapter();
        rv_abnormal.setAdapter(adapter);
        adapter.setAbnormalList(list);
    }

    /**
     * 获取OSA
     */
    private void getOSA() {

        // Downloads this record's OSA file from OSS and reads it whole into a string before
        // parsing. Empty content is ignored and read errors are only logged.
        OssManager manager = new OssManager(this);
        manager.downloadOSA(ecgId, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    InputStream inputStream = result.getObjectContent();
                    byte[] buffer = new byte[2048];
                    int len = 0;
                    StringBuilder builder = new StringBuilder();
                    // Reads 2048-byte chunks until read returns 0 or -1, decoding each chunk with
                    // the platform default charset.
                    while ((len = inputStream.read(buffer)) > 0) {
                        builder.append(new String(buffer, 0, len));
                    }
                    String osaFromOss = builder.toString();
                    Log.i(TAG, "OSA" + ":" + osaFromOss);
                    if (!TextUtils.isEmpty(osaFromOss)) {
                        //解析
                        parseOSA(osaFromOss);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Read result error " + e.getMessage());
                    LogUtil.saveLog(ReportDetailActivity.class, ecgId + "", "", "Read OSA error " + e.getMessage());
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                Log.e(TAG, "request OSA error " + (serviceException != null ? serviceException.getMessage() : clientException));
                LogUtil.saveLog(ReportDetailActivity.class, ecgId + "", "",
                        "Request OSA error " + (serviceException != null ? serviceException.getMessage() : clientException));
            }
        });
    }

    /**
     * 解析OSA，展示呼吸事件并加入异常指标
     *
     * @param osaFromOss
     */
    private void parseOSA(String osaFromOss) {
        // Turns the parsed begin and end positions into SleepBreath rows. When the model is null
        // or has no begin positions, nothing is shown and no tag is added.
        OSAModel model = ReportFileParser.toOSAModel(osaFromOss);
        if (model == null) {
            return;
        }
        List<Integer> beginPos = model.getBeginPos();
        List<Integer> endPos = model.getEndPos();
        final List<SleepBreath> breaths = new ArrayList<>();
        // Begin and end positions are paired by index, so endPos must have at least as many
        // entries as beginPos.
        if (beginPos != null && beginPos.size() > 0) {
            for (int i = 0; i < beginPos.size(); i++) {
                SleepBreath breath = new SleepBreath();
                //存储单位为秒，要转换为毫秒
                long beginTime = TimeUtils.parseTime(ecgDataModel.timebegin) + beginPos.get(i) * 1000;
                long endTime = TimeUtils.parseTime(ecgDataModel.timebegin) + (endPos.get(i)) * 1000;
                long during = endTime - beginTime;
                Log.i(TAG, "duration " + during);
                String duration = TimeUtils.formatDurationMillis(during);
                String begin = TimeUtils.formatTime(beginTime);
                String end = TimeUtils.formatTime(endTime);
                breath.setEcgId((int) ecgId);
                breath.setBeginTime(begin);
                breath.setEndTime(end);
                breath.setDuration(duration);
                breaths.add(breath);
                Log.i(TAG, "Breath " + breath.toString());
            }
            // View changes and list edits happen on the UI thread, since this runs from the OSS
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (breaths.size() > 0) {
                        inflateOSAView(breaths);
                        String ahi = getResources().getString(R.string.obstructive_sleep_apnea);
                        // The sleep-apnea tag is added to both tag lists, at most once each, so it
                        // appears whichever source showAbnormal picks. If the grid already exists,
                        // its adapter is notified.
                        if (!localAbnormalList.contains(ahi)) {
                            localAbnormalList.add(ahi);
                        }
                        if (!serverAbnormals.contains(ahi)) {
                            serverAbnormals.add(ahi);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
            });

        }
    }

    /**
     * 从Oss获取HRV
     */
    private void getHRVFile() {

        // Same download-and-read pattern as getOSA, for the HRV file. Non-empty content is handed
        // to parseHRV.
        OssManager manager = new OssManager(this);
        manager.downloadHRV(ecgId, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    InputStream inputStream = result.getObjectContent();
                    byte[] buffer = new byte[2048];
                    int len = 0;
                    StringBuilder builder = new StringBuilder();
                    while ((len = inputStream.read(buffer)) > 0) {
                        builder.append(new String(buffer, 0, len));
                    }
                    String hrvFromOss = builder.toString();
                    Log.i(TAG, "HRV" + ":" + hrvFromOss);
                    if (!TextUtils.isEmpty(hrvFromOss)) {
                        //解析
                        parseHRV(hrvFromOss);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Read result error " + e.getMessage());
                    LogUtil.saveLog(ReportDetailActivity.class, ecgId + "", "", "Read HRV error " + e.getMessage());
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                Log.e(TAG, "request OSA error " + (serviceException != null ? serviceException.getMessage() : clientException));
                LogUtil.saveLog(ReportDetailActivity.class, ecgId + "", "",
                        "Request HRV error " + (serviceException != null ? serviceException.getMessage() : clientException));
            }
        });
    }

    private void parseHRV(String hrvFromOss) {
        // A null model means nothing to show. Otherwise the section is built on the UI thread.
        final HRVModel model = ReportFileParser.toHRVModel(hrvFromOss);
        if (model == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inflateHRVView(model);
            }
        });

    }

    /**
     * Builds the breath table once. Later OSA results are ignored because of the stub check.
     */
    private void inflateOSAView(List<SleepBreath> breaths) {
        if (vs_osa != null) {
            return;
        }
        vs_osa = findViewById(R.id.vs_osa);
        vs_osa.inflate();
        rv_osa = findViewById(R.id.rv_osa);
        rv_osa.setLayoutManager(new LinearLayoutManager(this));
        rv_osa.addItemDecoration(new ListDividerDecoration(this, 0, (int) getResources()
                .getDimension(R.dimen.sleep_breath_grid_height), getResources().getColor(R.color.grid_color1)));
        sleepBreathAdapter = new SleepBreathAdapter(this);
        rv_osa.setAdapter(sleepBreathAdapter);
        sleepBreathAdapter.setList(breaths);
    }

    /**
     * Builds the HRV section once and fills each line from a formatted string resource. The power
     * values get a unit suffix.
     */
    private void inflateHRVView(final HRVModel model) {

        if (vs_hrv != null) {
            return;
        }
        vs_hrv = findViewById(R.id.vs_hrv);
        vs_hrv.inflate();
        tv_nn_rr = findViewById(R.id.tv_nn_rr);
        tv_sdnn = findViewById(R.id.tv_sdnn);
        tv_pnn20 = findViewById(R.id.tv_pnn20);
        tv_avnn = findViewById(R.id.tv_avnn);
        tv_rmssd = findViewById(R.id.tv_rmssd);
        tv_pnn50 = findViewById(R.id.tv_pnn50);
        tv_tot_pwr = findViewById(R.id.tv_tot_pwr);
        tv_lf = findViewById(R.id.tv_lf);
        tv_lf_hf = findViewById(R.id.tv_lf_hf);
        tv_vlf = findViewById(R.id.tv_vlf);
        tv_hf = findViewById(R.id.tv_hf);
        tv_ssd_index = findViewById(R.id.tv_ssd_index);
        tv_ulf_pwr = findViewById(R.id.tv_ulf_pwr);
        tv_sdann = findViewById(R.id.tv_sdann);

        // A "ms2" unit whose final "2" is raised and drawn at half size, appended after each power
        // value.
        SpannableString spanString2 = new SpannableString("ms2");
        SuperscriptSpan superSpan2 = new SuperscriptSpan(); //上标
        RelativeSizeSpan relSpan2 = new RelativeSizeSpan(0.5f);

        spanString2.setSpan(superSpan2, 2, spanString2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanString2.setSpan(relSpan2, 2, spanString2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Each getString call puts the model value into that metric's format string.
        tv_nn_rr.setText(getString(R.string.nn_rr, model.getNN_RR()));
        tv_sdnn.setText(getString(R.string.sdnn, model.getSDNN()));
        tv_pnn20.setText(getString(R.string.pnn20, model.getpNN20()));
        tv_avnn.setText(getString(R.string.avnn, model.getAVNN()));
        tv_rmssd.setText(getString(R.string.rmssd, model.getrMSSD()));
        tv_pnn50.setText(getString(R.string.pnn50, model.getpNN50()));

        SpannableStringBuilder totalPwr = new SpannableStringBuilder(getString(R.string.tot_pwr, model.getTOT_PWR()));
        totalPwr.append(spanString2);
        tv_tot_pwr.setText(totalPwr);

        SpannableStringBuilder lf = new SpannableStringBuilder(getString(R.string.lf, model.getLF_PWR()));
        lf.append(spanString2);
        tv_lf.setText(lf);

        tv_lf_hf.setText(getString(R.string.lf_hf, model.getLF_HF()));

        SpannableStringBuilder vlf = new SpannableStringBuilder(getString(R.string.vlf, model.getVLF_PWR()));
        vlf.append(spanString2);
        tv_vlf.setText(vlf);

        SpannableStringBuilder hf = new SpannableStringBuilder(getString(R.string.hf, model.getHF_PWR()));
        hf.append(spanString2);
        tv_hf.setText(hf);

        tv_ssd_index.setText(getString(R.string.ssd_index, model.getSDNNIDX()));

        SpannableStringBuilder ulf_pwr = new SpannableStringBuilder(getString(R.string.ulf_pwr, model.getULF_PWR()));
        ulf_pwr.append(spanString2);
        tv_ulf_pwr.setText(ulf_pwr);

        tv_sdann.setText(getString(R.string.sdann, model.getSDANN()));
    }

    /**
     * 展示心电图
     */
    private void showWave() {
        // The dialog shown here is closed by the local read's finally block or by the server
        // callbacks.
        showLoadingDialog();
        //存放在外部存储的 ObviFen/test 中
        File file = null;
        // A local file named ecgData_<id> in this folder skips the download; otherwise the samples
        // come from OSS.
        String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                "ObviFen" + File.separator + "test";
        file = new File(dirPath + File.separator + "ecgData_" + ecgId);
        if (file.exists()) {
            Log.d(TAG, "本地心率数据文件大小=" + file.length());
            showLocalWave(file);

        } else {
            Log.e(TAG, "ecgData_" + ecgId + "文件不存在,去服务器获取");
            //从服务器加载
            showServerWave();
        }
    }

    /**
     * 显示本地波形
     */
    private void showLocalWave(final File file) {
        // The file is read and filtered on the AsyncTask's background thread. The task is kept so
        // onDestroy can cancel it.
        asyncTask = new WaveAsyncTask();
        asyncTask.execute(file);

    }

    /**
     * 从服务器读取波形数据显示
     */
    private void showServerWave() {
        // Downloads the raw samples, saves them through EcgFileUtils, filters them and hands them
        // to the wave view. Every outcome closes the loading dialog and failures show a toast.
        OssManager manager = new OssManager(this);
        manager.downloadEcgData(ecgId, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Log.e(TAG, "成功下载的原始数据");
                try {
                    InputStream inputStream = result.getObjectContent();
                    BufferedInputStream inBuf = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The stream is copied in 10 KB chunks until end of stream (-1) into a byte
                    // array.
                    byte[] buffer = new byte[10 * 1024];
                    int out_n = 0;
                    while ((out_n = inBuf.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, out_n);
                    }
                    inputStream.close();
                    inBuf.close();
                    byte[] eventBytes = outputStream.toByteArray();
                    Log.e(TAG, "读取原始数据" + eventBytes.length);
                    //存入本地
                    EcgFileUtils.saveEcgData(ecgId, eventBytes);
                    LogUtil.saveLog(ReportDetailActivity.class, null, "showEcgData getData", "success and show wave");
                    Log.e(TAG, "开始算法过滤");
                    filterEcgData(eventBytes);
                    outputStream.close();
                } catch (OutOfMemoryError e) {
                    Runtime.getRuntime().freeMemory();
                    e.printStackTrace();
                    String msg = "心电数据下载失败，无法显示波形回顾";
                    Log.e(TAG, msg);
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    showToast(getString(R.string.ecgdata_updata_fail_not_show));
                } finally {
                    // Runs on every success and exception path.
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                LogUtil.saveLog(ReportDetailActivity.class, null, "showEcgData getData", "fail");
                dismissLoadingDialog();
                String msg = "心电数据下载失败，无法显示波形回顾 ";
                Log.e(TAG, msg);
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
            }
        });
    }

    /**
     * 滤波算法过滤
     *
     * @param eventBytes
     */
    private void filterEcgData(byte[] eventBytes) {
        // A quick record's file starts with QuickEcgTest's header (1 + 8 + 8 + 4 bytes) before the samples.
        if (ecgDataModel.type == 2) eventBytes = Arrays.copyOfRange(eventBytes, 21, eventBytes.length);
        // The pacemaker flag defaults to false when the user or the flag is missing.
        boolean isPaceMaker = false;
        if (userModel != null && userModel.isPaceMaker != null) {
            isPaceMaker = userModel.isPaceMaker;
        }
        //获取最大最小心率
        short maxHeart = (short) BaseApplication.getInstance().getHeartRateMax();
        // Both limits come from the application settings and are cast to short.
        short minHeart = (short) BaseApplication.getInstance().getHeartRateMin();

        // A value of 0 or less falls back to the default: 110 for tac_min_hr and 60 for
        // brd_max_hr. For example, a stored maximum of 0 gives 110.
        short tac_min_hr = maxHeart <= 0 ? (short) 110 : maxHeart;
        short brd_max_hr = minHeart <= 0 ? (short) 60 : minHeart;
        //过滤
        ecg = new Ecg((short) 125, 4.8828f, (short) 1, isPaceMaker, (short) 50, 0.5f, (byte) 0, new Date().getTime(),
                false, null);

        //心脏事件分析
        EcgParameters.StrSinusEventSetting setting = new EcgParameters.StrSinusEventSetting();
        // The TAC threshold takes tac_min_hr as its minimum rate with a minimum count of 5.
        EcgParameters.StrTH_TAC th_tac = new EcgParameters.StrTH_TAC();
        th_tac.nMinHR = tac_min_hr;
        Log.d(TAG, "tac.nMinHR=" + th_tac.nMinHR);
        th_tac.nMinNum = 5;

        // The BRD threshold takes brd_max_hr as its maximum rate with a minimum count of 5.
        EcgParameters.StrTH_BRD th_brd = new EcgParameters.StrTH_BRD();
        th_brd.nMaxHR = brd_max_hr;
        Log.d(TAG, "brd.nMaxHR=" + th_brd.nMaxHR);
        th_brd.nMinNum = 5;
        // The IREG threshold uses nMinDRR 100 and nMinNum 6.
        EcgParameters.StrTH_IREG th_ireg = new EcgParameters.StrTH_IREG();
        th_ireg.nMinDRR = 100;
        th_ireg.nMinNum = 6;
        setting.TH_TAC = th_tac;
        setting.TH_BRD = th_brd;
        setting.TH_IREG = th_ireg;
        // The same 125 is passed to the Ecg constructor and to Ecg.filter.
        setting.nFs = 125;
        // The event settings go to the new Ecg instance; the filter call below is static.
        ecg.setSinusEventPara(setting);
        ecg.setACF0((short) 50);

        byte tmpPaceMaker = (byte) (isPaceMaker ? 1 : 0);
        // The filtered array replaces the raw bytes and is the only form stored.
        eventBytes = Ecg.filter(eventBytes, (short) 125, (short) 50, tmpPaceMaker);
        Log.i(TAG, "算法过滤结束" + eventBytes.length);
        // The filtered samples are shared through the application object for the wave views, and
        // onDestroy clears them.
        BaseApplication.getInstance().setEcgSources(eventBytes);
        if (review_wave != null) review_wave.setData(ecgDataModel);   // the page may have closed meanwhile

    }

    /**
     * Both wave loaders call this off the main thread, so the toast is posted to the UI thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ReportDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //横竖屏切换,关闭分享框
        if (mShareAction != null) {
            // Closes the share board when the screen configuration changes.
            mShareAction.close();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Umeng share resources tied to this activity.
        UMShareAPI.get(this).release();
        // Clears the shared samples so a large array is not kept after the page closes.
        BaseApplication.getInstance().setEcgSources(null);
        if (review_wave != null) {
            // Nulling the field makes filterEcgData's null check skip setData when a background
            // read finishes after the page is gone.
            review_wave = null;
        }
        if (asyncTask != null) {
            // cancel(true) also interrupts the thread, but a read already inside filterEcgData
            // still runs to the end.
            asyncTask.cancel(true);
            asyncTask = null;
        }
        Log.i(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Umeng's share flow returns through activity results, so they are passed on to it.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void requestPermissionsLien() {
        // Implements the BaseActivity hook by calling getPermissionsLogin.
        getPermissionsLogin();
    }

    /**
     * 异步读取本地数据并绘图
     */
    class WaveAsyncTask extends AsyncTask<File, Integer, Integer> {

        /**
         * Reads the whole local file in one buffer sized by available(), then filters it on this
         * background thread. There is no onPostExecute; results reach the UI through filterEcgData
         * and showToast.
         */
        @Override
        protected Integer doInBackground(File... files) {
            FileInputStream stream;
            byte[] eventBytes = null;
            try {
                File file = files[0];
                Log.d(TAG, "开始读取本地数据" + file.getAbsolutePath());
                stream = new FileInputStream(file);
                eventBytes = new byte[stream.available()];
                stream.read(eventBytes);
                Log.i(TAG, "读取本地波形数据大小=" + eventBytes.length);
                stream.close();
                Log.d(TAG, "成功读取本地数据,开始算法过滤");
                //显示
                filterEcgData(eventBytes);
            } catch (Exception e) {
                // Any read or filter exception shows a toast. The finally block closes the loading
                // dialog either way.
                showToast(getString(R.string.ecgdata_updata_fail_not_show));
                Log.e(TAG, "读取本地原始数据异常" + e.getMessage());
            } finally {
                dismissLoadingDialog();
            }
            return null;
        }
    }

    private static class CustomShareListener implements UMShareListener {

        /**
         * A weak reference keeps a listener held by the share SDK from keeping the activity alive.
         */
        private WeakReference<ReportDetailActivity> mActivity;

        private CustomShareListener(ReportDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // The error toast depends on the platform family: the two WeChat targets, QQ and
            // QZone, or Sina. Other platforms only log the stack trace.
            if (share_media == SHARE_MEDIA.WEIXIN || share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                Toast.makeText(mActivity.get(), R.string.share_wechat_fail, Toast.LENGTH_SHORT)
                        .show();
            } else if (share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.QZONE) {
                Toast.makeText(mActivity.get(), R.string.share_qq_fail, Toast.LENGTH_SHORT).show();
            } else if (share_media == SHARE_MEDIA.SINA) {
                Toast.makeText(mActivity.get(), R.string.share_sina_fail, Toast.LENGTH_SHORT).show();
            }
            throwable.printStackTrace();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
        }
    }

}
