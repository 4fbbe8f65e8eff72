/*
 * Shows one family member's name and avatar with two tabs: a list of their ECG reports, and their
 * last known location on a Baidu map with an address banner. onCreate reads the member from the
 * "FamilyItem" extra, wires the views, then starts two independent requests keyed by the member's
 * id. One fills reportModels; the other stores a location model, draws it on the map and chains a
 * reverse-geocode request that fills address. changeTab reads reportModels, model and address to
 * decide which views are visible. It is re-run after the reports arrive, so the tab on screen
 * reflects the loaded data.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.DetailLocationModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FamilyLoactionModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.UserReportAdapter;
import com.obvifen.utils.ListDividerDecoration;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FamilyReportTabActivity extends BaseActivity implements UserReportAdapter.DetailReportListener {

    public static final String TAG = "FamilyReportTabActivity";
    private MapView mv;
    private ImageView iv_back;
    private ImageView iv_head;
    private TextView tv_name;
    private LinearLayout ll_report;
    private LinearLayout ll_location;
    private View v_tab1;
    private View v_tab2;
    private TextView tv_tab1;
    private TextView tv_tab2;
    private LinearLayout ll_empty;
    private RecyclerView rv_report;
    private LinearLayout ll_location_empty;
    private RelativeLayout rl_location;
    private ImageView iv_close;
    private TextView tv_address;

    public UserModel userModel;
    private String accountId;
    private UserReportAdapter adapter;
    private List<EcgDataModel> reportModels = new ArrayList<EcgDataModel>();
    /**
     * 0 selects the reports tab and 1 the location tab. It is kept so the refresh after loading
     * reports re-applies whichever tab the user is on.
     */
    private int currentTab = 0;
    /**
     * Stays null until a location response is parsed; changeTab uses null to show the empty
     * placeholder instead of the map.
     */
    FamilyLoactionModel model;
    /**
     * 百度地图控件
     */
    private BaiduMap mBaiduMap;

    /**
     * Stays null until the reverse-geocode succeeds; the address banner is only shown on the
     * location tab once this is non-empty.
     */
    String address=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_report_tab);
        super.requestLocationPermission();
        // The "FamilyItem" extra must be a UserModel, since its id is read at once. The resulting
        // accountId drives both the report and location requests.
        userModel = (UserModel) getIntent().getSerializableExtra("FamilyItem");
        accountId = String.valueOf(userModel.id);

        rl_location = (RelativeLayout) findViewById(R.id.rl_location);
        iv_close = (ImageView) findViewById(R.id.iv_close);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        ll_report = (LinearLayout) findViewById(R.id.ll_report);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        v_tab1 = findViewById(R.id.v_tab1);
        v_tab2 = findViewById(R.id.v_tab2);
        tv_tab1 = (TextView) findViewById(R.id.tv_tab1);
        tv_tab2 = (TextView) findViewById(R.id.tv_tab2);
        tv_address = (TextView) findViewById(R.id.tv_address);

        tv_name.setText(userModel.fullName);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ll_report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTab = 0;
                changeTab(currentTab);
            }
        });
        ll_location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTab = 1;
                changeTab(currentTab);
            }
        });

        // Closing only hides the banner; switching back to the location tab shows it again,
        // because changeTab rechecks address.
        iv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rl_location.setVisibility(View.GONE);
            }
        });

        // The avatar path is relative and is prefixed with BasicService.URL. It is cached in
        // memory and on disk and drawn with corners rounded by radius 120. With no path the
        // layout's default image stays.
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            //圆角图片设置
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();

            String imageUrl = userModel.imagepath;
            Log.e("imageUrl====", imageUrl);
            ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, iv_head, options);
        }

        // These must run before the requests: the callbacks use adapter, mBaiduMap, ll_empty and
        // ll_location_empty, which are only looked up inside the two init methods.
        initReportView();
        //获取百度地图
        initBaiDuMap();
        //获取报告
        getReport();
        //显示定位
        getFamillyLocation();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking is paired start/end around onResume and onPause under the class
        // name.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }


    /**
     * For tab 0 it shows the report list when reportModels has items, or else the empty view, and
     * hides the map, location placeholder and banner. For tab 1 it shows the map if a location
     * model exists, or else the placeholder, and shows the banner only when address is set. Any
     * other value leaves the views as they are. The mv checks cover the null set in onDestroy.
     */
    private void changeTab(int tab) {
        if (tab == 0) {
            tv_tab1.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_select));
            tv_tab2.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_normal));
            v_tab1.setBackgroundColor(getResources().getColor(R.color.familly_report_tab_select));
            v_tab2.setBackgroundColor(Color.TRANSPARENT);
            if (reportModels != null && reportModels.size() > 0) {
                ll_empty.setVisibility(View.GONE);
                rv_report.setVisibility(View.VISIBLE);
            } else {
                ll_empty.setVisibility(View.VISIBLE);
                rv_report.setVisibility(View.GONE);
            }
            if (mv != null) {
                mv.setVisibility(View.GONE);
            }
            ll_location_empty.setVisibility(View.GONE);
            rl_location.setVisibility(View.GONE);

        } else if (tab == 1) {
            tv_tab1.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_normal));
            tv_tab2.setTextColor(getResources().getColor(R.color.familly_report_tab_text_color_select));
            v_tab1.setBackgroundColor(Color.TRANSPARENT);
            v_tab2.setBackgroundColor(getResources().getColor(R.color.familly_report_tab_select));
            if (model != null) {
                if (mv != null) {
                    mv.setVisibility(View.VISIBLE);
                }
                ll_location_empty.setVisibility(View.GONE);
            } else {
                if (mv != null) {
                    mv.setVisibility(View.GONE);
                }
                ll_location_empty.setVisibility(View.VISIBLE);
            }
            rv_report.setVisibility(View.GONE);
            ll_empty.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(address)){
                rl_location.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initReportView() {
        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        rv_report = (RecyclerView) findViewById(R.id.rv_report);
        rv_report.setLayoutManager(new LinearLayoutManager(this));
        // Adds a divider of height report_list_item_mt in the common background color between
        // report rows.
        rv_report.addItemDecoration(new ListDividerDecoration(this,
                0, (int) getResources().getDimension(R.dimen.report_list_item_mt),
                getResources().getColor(R.color.common_bg_color)));
        // The adapter is handed the same list instance that getReport later clears and refills.
        adapter = new UserReportAdapter(this, this);
        adapter.setReportList(reportModels);
        rv_report.setAdapter(adapter);
    }

    /**
     * 初始化百度地图
     *
     */
    private void initBaiDuMap() {
        mv = (MapView) findViewById(R.id.mv);
        ll_location_empty = (LinearLayout) findViewById(R.id.ll_location_empty);
        mBaiduMap = mv.getMap();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
    }

    /**
     * Expects the response data to be a JSON array. Each element is mapped to an EcgDataModel, and
     * the list is cleared first so a repeat call replaces rather than appends. If the data string
     * is empty, the list is left as is and the empty view is shown. Either way the adapter and the
     * tab visibility are then refreshed on the UI thread.
     */
    private void getReport() {
        UserService userService = new UserService(this);
        userService.getFamillyReportList(accountId, new HttpCallback<AsynClient.HttpResponse>() {

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                if (!TextUtils.isEmpty(httpResponse.data.toString())) {
                    String jsStr = httpResponse.data.toString();

                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(jsStr).getAsJsonArray();
                    Gson gson = new Gson();
                    reportModels.clear();
                    for (JsonElement elem : array) {
                        EcgDataModel model = gson.fromJson(elem, EcgDataModel.class);
                        reportModels.add(model);
                    }
                } else {
                    ll_empty.setVisibility(View.VISIBLE);
                    Log.e(TAG, "获取报告列表为空");
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        adapter.setReportList(reportModels);
                        changeTab(currentTab);
                    }
                });
            }

            // On failure the result is only logged, so the list and the tab views keep their
            // previous state.
            @Override
            public void onFailure(String err, Throwable t) {
                LogUtil.saveLog(FamilyReportTabActivity.class, null, "getFamillyReportList", "fail because of:" + err);
                Log.e(TAG, "获取报告列表失败");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onClick(EcgDataModel ecgDataModel) {
        Intent intent = new Intent(this, ReportDetailActivity.class);
        intent.putExtra("ecgId", ecgDataModel.id);
        startActivity(intent);
    }
    
    
    /**
     * A null response or empty data leaves model null, so the location tab keeps showing its
     * placeholder. Otherwise the parsed model is stored and drawn. changeTab is not called here,
     * so tab visibility picks up the model the next time the tab is switched.
     */
    private void getFamillyLocation() {

        UserService userService = new UserService(
                FamilyReportTabActivity.this);


        // 获取家人定位
        userService.getUserLocation(accountId,
                new HttpCallback<AsynClient.HttpResponse>() {

                    @Override
                    public void onSuccess(AsynClient.HttpResponse httpResponse) {
                        if (httpResponse == null
                                || TextUtils.isEmpty(httpResponse.data.toString())) {
                            Log.e(TAG, "家人定位获取为空");
                            return;
                        }
                        model = httpResponse
                                .parse(FamilyLoactionModel.class);
                        Log.i(TAG,
                                "FamilyLoactionModel:" + model
                                        .toString());

                        LocateUser(
                                model.latitude, model.longitude);

                    }

                    @Override
                    public void onFailure(String err, Throwable t) {
                        LogUtil.saveLog(FamilyReportTabActivity.class, null, "getUserLocation", "fail because of:" + err);
                        t.printStackTrace();
                    }

                });
    }

    /**
     * 定位添加大头针标识
     *
     */
    public void LocateUser(double latitude, double longitude) {

        // Adds a marker and a circle of radius 180 at the point, centers the map there, then
        // requests the street address. Overlays are added without clearing earlier ones, so each
        // call leaves its own marker and circle.
        LatLng ll = new LatLng(latitude, longitude);

        LatLng point = new LatLng(latitude, longitude);
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_openmap_mark);
        OverlayOptions option = new MarkerOptions().position(point).icon(
                bitmap);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);

        // Jumps the center at once, then animates to the same target at zoom level 18.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        MapStatus.Builder builder = new MapStatus.Builder();
        // 设置缩放中心点；缩放比例；
        builder.target(ll).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder
                .build()));
        // 添加地图自定义覆盖物
        // 添加 Circle
        OverlayOptions ooCircle = new CircleOptions().fillColor(0x1109C7F7)
                .center(ll).stroke(new Stroke(2, 0x660064BE))
                .radius(180);
        mBaiduMap.addOverlay(ooCircle);

        // 根据经纬度获取详细地址
        requestDetailLocation(latitude,longitude);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView must be destroyed along with the activity. Setting it to null afterwards makes
        // the guards in changeTab skip it.
        mv.onDestroy();
        mv = null;
    }


    @Override
    public void requestPermissionsLien() {
        // Hands permission handling to the base class's getPermissionsMain; onCreate already asked
        // for location permission through requestLocationPermission.
        super.getPermissionsMain();
    }

    /**
     * 根据经纬度获取详细地址
     */
    private void requestDetailLocation(double latitude, double longitude) {
        UserService userService
                = new UserService(FamilyReportTabActivity.this);
        // Parses the response as a DetailLocationModel and appends a suffix character to its
        // formatted address. It stores the result in address for changeTab and writes it to the
        // banner text. On failure only a log line is written and address keeps its previous value.
        userService.getLocationDetail(latitude, longitude, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                String result = httpResponse.data.toString();

                Gson gson = new Gson();
                DetailLocationModel model = gson.fromJson(result, DetailLocationModel.class);
               address = model.getResult().getFormatted_address() + "号";
                Log.i(TAG, "地址：" + address);
                if (!TextUtils.isEmpty(address)) {
                    tv_address.setText(address);
                }

            }

            @Override
            public void onFailure(String err, Throwable t) {
                Log.e(TAG, "根据经纬度获取详细地址失败 " + err);
            }
        });
    }

}
