/*
 * Builds the account page that shows the user's name, avatar, service period, VIP badge and bound
 * device, and routes taps on its rows to other screens or actions. On every resume the user is
 * fetched from the server when the network is up, or read from the application's cached model when
 * it is not, and initUserInfo then renders it. A separate request for service cards runs on each
 * resume and shows or hides the share row. The userModel field links these steps: it is set in
 * onResume or in getUser's callback, then read by initUserInfo, checkVIPExpire and the click
 * handlers. Expiry is always parsed as "yyyy-MM-dd HH:mm:ss" and compared with the current time to
 * pick the VIP state, which is also saved to PrefStore.
 */
package com.obvifen.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.AlarmSettingActivity;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.FeedBackActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShareServiceActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.TutorialsActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Taps on the rows registered in initEvent all come back to onClick, which switches on the view
 * id. tv_expire_tip is the one view that gets its own listener, set in initUserInfo.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MineFragment";
    private View mView;
    MainActivity mainActivity;
    private LinearLayout ll_fitPatchBind;
    private LinearLayout ll_wifi_setting;
    private LinearLayout ll_warning;
    private LinearLayout ll_clear;
    private LinearLayout ll_mall;
    private LinearLayout ll_tutorial;
    private LinearLayout ll_feedback;
    private LinearLayout ll_about_us;
    private LinearLayout ll_ble_upload;
    private TextView bleName;
    private ImageView vip_img;
    private View wifi_setting_line;
    private Button logoutBtn;
    private TextView expiration_time_msg;
    private ImageView iv_head;
    private TextView tv_name;
    private LinearLayout user_msg_layout;
    private LinearLayout ll_share_service;
    /**
     * Null until onResume copies the cached application model or getUser's success callback parses
     * the server reply. initUserInfo, checkVIPExpire, onClick and the expire-tip listener read it
     * without a null check, so they require it to be set first.
     */
    private UserModel userModel;
    private LinearLayout doctor_layout;
    /**
     * These four values are filled only in the VIP branch of initUserInfo, from organization and
     * organizationUser when those are present.
     */
    String doctorId;
    String doctorName;
    String hospitalId;
    String hospitalName;
    /**
     * Refilled on each successful service card response. It is cleared before the refill, so
     * repeated resumes do not pile up duplicate cards.
     */
    private List<ServiceCardModel> cards = new ArrayList<ServiceCardModel>();


    private TextView tv_expire_tip;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLazyLoad() {

    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {

        // The views are looked up once here. Later refreshes only change their text and
        // visibility.
        mView = inflater.inflate(R.layout.fragment_mine, container, false);
        ll_fitPatchBind = (LinearLayout) mView.findViewById(R.id.ll_fitpatch_bind);
        ll_wifi_setting = (LinearLayout) mView.findViewById(R.id.ll_wifi_setting);
        ll_warning = (LinearLayout) mView.findViewById(R.id.ll_warning);
        ll_clear = (LinearLayout) mView.findViewById(R.id.ll_clear);
        ll_mall = (LinearLayout) mView.findViewById(R.id.ll_mall);
        doctor_layout = (LinearLayout) mView.findViewById(R.id.doctor_layout);
        ll_tutorial = (LinearLayout) mView.findViewById(R.id.ll_tutorial);
        ll_feedback = (LinearLayout) mView.findViewById(R.id.ll_feedback);
        ll_about_us = (LinearLayout) mView.findViewById(R.id.ll_about_us);
        logoutBtn = (Button) mView.findViewById(R.id.logout_btn);
        expiration_time_msg = (TextView) mView.findViewById(R.id.expiration_time_msg);
        iv_head = (ImageView) mView.findViewById(R.id.iv_head);
        tv_name = (TextView) mView.findViewById(R.id.username_msg);
        user_msg_layout = (LinearLayout) mView.findViewById(R.id.user_msg_layout);
        vip_img = (ImageView) mView.findViewById(R.id.vip_img);
        wifi_setting_line = mView.findViewById(R.id.wifi_setting_line);
        ll_share_service = (LinearLayout) mView.findViewById(R.id.ll_share_service);
        bleName = (TextView) mView.findViewById(R.id.tv_fitpatch_name);
        tv_expire_tip = (TextView) mView.findViewById(R.id.tv_expire_tip);
        // The mall row depends on whether a shop URL is stored. This is checked only while the
        // view is built, so a URL saved afterwards shows the row only once the view is built
        // again.
        if (TextUtils.isEmpty(PrefStore.getShopUrl())) {
            ll_mall.setVisibility(View.GONE);
        } else {
            ll_mall.setVisibility(View.VISIBLE);
        }
        ll_ble_upload = (LinearLayout) mView.findViewById(R.id.ll_ble_upload);
        return mView;
    }

    @Override
    public void initEvent() {
        // doctor_layout gets no listener. initUserInfo only ever hides it.
        ll_fitPatchBind.setOnClickListener(this);
        ll_wifi_setting.setOnClickListener(this);
        ll_warning.setOnClickListener(this);
        ll_clear.setOnClickListener(this);
        ll_mall.setOnClickListener(this);
        ll_tutorial.setOnClickListener(this);
        ll_feedback.setOnClickListener(this);
        ll_about_us.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        user_msg_layout.setOnClickListener(this);
        ll_share_service.setOnClickListener(this);
        ll_ble_upload.setOnClickListener(this);
    }

    /**
     * 初始化用户信息
     *
     */
    private void initUserInfo() {

        // When fullName is empty the phone value is shown instead, converted to text.
        if (!TextUtils.isEmpty(userModel.fullName)) {
            tv_name.setText(userModel.fullName);
        } else {
            tv_name.setText(String.valueOf(userModel.phone + ""));
        }
        // The agent code is written to preferences only when the server model carries one. A null
        // value leaves any earlier stored code in place.
        if (userModel.agentCode != null) {
            PrefStore.setAgentCode(BaseApplication.getInstance(), userModel.agentCode);
        }
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            // The avatar is cached both in memory and on disk and drawn with rounded corners of
            // radius 120. imagepath is appended to BasicService.URL, so it is used as a path
            // relative to that base.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120)).build();
            String imageUrl = userModel.imagepath;
            Log.e("imageUrl====", imageUrl + "");
            ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, iv_head, options);
        }

        if (userModel.expirationTime != null) {
            // Keeps only the text before the first space, which is the yyyy-MM-dd part of the
            // expiration time, for the service period label.
            String s = userModel.expirationTime.split(" ")[0];
            expiration_time_msg.setText(BaseApplication.getInstance().getResources().getString(R.string.service_period) + s);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            Date serverDate = null;
            try {
                serverDate = sdf.parse(userModel.expirationTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The Wi-Fi setting row and its divider show whenever an expiration time exists, even
            // an expired one. They are hidden only in the branch below where there is no
            // expiration time.
            ll_wifi_setting.setVisibility(View.VISIBLE);
            wifi_setting_line.setVisibility(View.VISIBLE);


            Log.i(TAG, "serverDate=" + serverDate + ",curDate=" + curDate);
            // VIP means the expiry is strictly later than now. An expiry equal to the current
            // millisecond counts as non-VIP. Either result is also saved with PrefStore.setVip.
            if (serverDate.getTime() > curDate.getTime()) {//vip用户
                vip_img.setVisibility(View.VISIBLE);
                expiration_time_msg.setVisibility(View.VISIBLE);
                doctor_layout.setVisibility(View.GONE);
                if (userModel.organization != null) {
                    hospitalName = userModel.organization.name;
                    hospitalId = userModel.organization.id;
                }
                if (userModel.organizationUser != null) {
                    // First and last name are joined with no separator.
                    doctorName = userModel.organizationUser.firstName
                            + userModel.organizationUser.lastName;
                    doctorId = userModel.organizationUser.id;
                }


                PrefStore.setVip(BaseApplication.getInstance(), true);

            } else {//非vip用户
                Log.i(TAG, "非VIP用户");
                vip_img.setVisibility(View.GONE);
                expiration_time_msg.setVisibility(View.VISIBLE);
                doctor_layout.setVisibility(View.GONE);

                PrefStore.setVip(BaseApplication.getInstance(), false);
            }

        } else {//非vip用户
            vip_img.setVisibility(View.GONE);
            expiration_time_msg.setVisibility(View.GONE);
            ll_wifi_setting.setVisibility(View.GONE);
            wifi_setting_line.setVisibility(View.GONE);
            doctor_layout.setVisibility(View.GONE);

            PrefStore.setVip(BaseApplication.getInstance(), false);
        }

        // The device label prefers the serial number kept in the local database for the saved BLE
        // address. It falls back to the BLE name stored in preferences when there is no record or
        // the serial is empty.
        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));
        if (dbFitPatch != null && !TextUtils.isEmpty(dbFitPatch.serialNumber)) {
            bleName.setText(dbFitPatch.serialNumber);
        }else {
            bleName.setText(PrefStore.getBleName(getContext()));
        }

        // Runs after the fields above are set and uses the same userModel to choose the expiry
        // banner.
        checkVIPExpire();

        // A new listener replaces the old one each time initUserInfo runs. It reads userModel when
        // tapped, so it uses whichever model was loaded last.
        tv_expire_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userModel.expirationTime == null) {
                    //无VIP或VIP已过期
                    mainActivity.showExpireDialog();
                } else {
                    //有VIP
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    Date serverDate = null;
                    try {
                        serverDate = sdf.parse(userModel.expirationTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Converts milliseconds to days as a float. Example: an expiry 36 hours ahead
                    // gives 129600000 / 86400000 = 1.5, and ceil makes it 2. Any instant at or
                    // after the expiry gives r ≤ 0 and remainDay ≤ 0.
                    float r = (float) (serverDate.getTime() - curDate.getTime()) * 1.0f / 1000.0f / 3600.0f / 24.0f;
                    int remainDay = (int) Math.ceil(r);
                    Log.i(TAG, "计算剩余时间 " + r + "天，服务到期剩余 " + remainDay + " 天");
                    // There is no 15-day limit here, unlike checkVIPExpire. Any positive remainder
                    // opens the expiring dialog with the day count, and zero or less opens the
                    // expired dialog.
                    if (0 < remainDay) {
                        //服务即将到期
                        mainActivity.showExpiringDialog(remainDay);
                    } else {
                        //服务已到期
                        mainActivity.showExpireDialog();
                    }
                }
            }
        });
    }

    /**
     * Sets the banner from the whole days left, rounded up. Above 15 it is hidden; 1 to 15 shows
     * the expiring text with the count; 0 or less shows the expired text. Example: 10.2 days left
     * gives ceil 11, so the banner says 11 days. With no expiration time the banner stays hidden.
     */
    private void checkVIPExpire() {
        if (userModel.expirationTime == null) {
            //无VIP或VIP已过期
            tv_expire_tip.setVisibility(View.GONE);
        } else {
            //有VIP
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                Date serverDate = sdf.parse(userModel.expirationTime);

                float r = (float) (serverDate.getTime() - curDate.getTime()) * 1.0f / 1000.0f / 3600.0f / 24.0f;
                int remainDay = (int) Math.ceil(r);
                Log.i(TAG, "计算剩余时间 " + r + "天，服务到期剩余 " + remainDay + " 天");
                if (15 < remainDay) {
                    //服务未到期
                    tv_expire_tip.setVisibility(View.GONE);
                } else if (   0 < remainDay && remainDay <= 15) {
                    //服务即将到期
                    tv_expire_tip.setVisibility(View.VISIBLE);
                    tv_expire_tip.setText(getString(R.string.vip_expiring, remainDay));
                } else {
                    //服务已到期
                    tv_expire_tip.setVisibility(View.VISIBLE);
                    tv_expire_tip.setText(R.string.vip_expire);
                }
            } catch (ParseException e) {
                // If parsing fails, the banner keeps the visibility and text it had before.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ll_fitpatch_bind:
                // Binding opens only while AppGlobals.holterTotal is 0. Any other value makes the
                // tap do nothing.
                if (AppGlobals.holterTotal != 0) {
                    break;
                }
                intent = new Intent(getActivity(), BindDeviceActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_wifi_setting:
                Intent wifi_setting_intent = new Intent(getActivity(), WifiSetting1Activity.class);
                startActivity(wifi_setting_intent);
                break;
            case R.id.ll_warning:
                // Alarm settings, mall, tutorials, feedback and sharing all need the network. When
                // it is down they show a toast and return without opening anything.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(getActivity(), AlarmSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_clear:
                // The loading dialog is shown on the UI thread first. The worker thread then
                // clears the cache and waits 3000 ms, so the dialog stays up for at least the
                // clearing time plus three seconds.
                LoadingDialog.createLoadingDialog(getContext(), getString(R.string.clear_cache_ing));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EcgFileUtils.clearCache();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LoadingDialog.hideLoadingDialog();
                        // This block runs on the worker thread, so the toast is posted to the UI
                        // thread. The page may have left its activity by now: mainActivity still
                        // posts, and getContext() is then null, which drops the toast.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(getContext(), BaseApplication.getInstance().getString(R.string.clear_cache_finished));
                            }
                        });
                    }
                }).start();
                break;
            case R.id.ll_mall:
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                gotoShop();
                break;
            case R.id.ll_tutorial:
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent1 = new Intent(getContext(), TutorialsActivity.class);
                startActivity(intent1);
                break;
            case R.id.ll_feedback:
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils.show(getContext(), getString(R.string.net_connect_error));
                    return;
                }
                Intent intent2 = new Intent(getActivity(), FeedBackActivity.class);
                // Feedback receives the model under the key "UserModel", while UserMessageActivity
                // below receives it under "userModel". Each receiving screen has to read its own
                // spelling.
                intent2.putExtra("UserModel", userModel);
                startActivity(intent2);
                break;
            case R.id.ll_about_us:

                Intent intent4 = new Intent(getActivity(), AboutOurActivity.class);
                startActivity(intent4);
                break;
            case R.id.logout_btn:

                // Logout first asks for confirmation. The actual logout happens only in the
                // dialog's confirm callback.
                newDialog();
                break;
            case R.id.user_msg_layout:
                Intent aboveIntent = new Intent(getActivity(), UserMessageActivity.class);
                aboveIntent.putExtra("userModel", userModel);
                aboveIntent.putExtra("userFlag", "1");
                startActivity(aboveIntent);
                break;
            case R.id.ll_share_service:
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent share_intent = new Intent(getActivity(), ShareServiceActivity.class);
                startActivity(share_intent);
                break;
            case R.id.ll_ble_upload:
                startActivity(new Intent(getContext(), BleUploadActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        // mainActivity is refreshed on every resume. The clear-cache toast and the expiry dialogs
        // both go through it.
        mainActivity = (MainActivity) getActivity();

        // With a network, initUserInfo runs later, inside getUser's callback. Without one, the
        // cached application model is shown only if it exists. The service card request is sent in
        // both cases.
        if (NetworkUtils.isNetworkAvailable()) {
            getUser();
        } else {
            userModel = BaseApplication.getInstance().mUserModel;
            if (userModel != null) {
                initUserInfo();
            }
        }
        getServiceCards();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * Confirming clears the logged-in flag, starts LoginActivity and finishes the host activity.
     * Because the host is finished, Back from the login screen does not return to this page.
     * Cancel only closes the dialog.
     */
    public void newDialog() {
        final CommonDialog confirmDialog = new CommonDialog(getActivity(), getString(R.string.remind),
                getString(R.string.sure_exit), getString(R.string.exit), getString(R.string.cancel));
        confirmDialog.show();

        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {

                confirmDialog.dismiss();
                PrefStore.setHasLogin(false, getContext());
                Intent intent = new Intent(getActivity(), LoginActivity.class);

                MineFragment.this.startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void doCancel() {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * 进入商城
     */
    private void gotoShop() {
        Intent intent = new Intent(getContext(), ShopActivity.class);
        startActivity(intent);
    }


    /**
     * 获取该用户的服务卡列表，如果服务卡列表非空 则显示“共享服务”按钮
     */
    private void getServiceCards() {
        // Asks for the user's service cards. When the list has at least one card, the share row is
        // shown.
        new UserService(BaseApplication.getInstance()).getUserAuthCodeList(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(MineFragment.class.getSimpleName(), "getUserAuthCodeList success");

                // response.data is parsed as a JSON array, and each element becomes one
                // ServiceCardModel through Gson.
                String json = response.data.toString();
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(json).getAsJsonArray();
                Gson gson = new Gson();
                cards.clear();
                for (JsonElement element : array) {
                    ServiceCardModel card = gson.fromJson(element, ServiceCardModel.class);
                    cards.add(card);
                }
                Log.d(MineFragment.class.getSimpleName(), "UserAuthCodeList size " + cards.size());
                // cards is a field that is never reassigned, so visibility here depends only on
                // the size: one or more cards shows the share row, and zero hides it.
                if (cards != null && cards.size() > 0) {
                    ll_share_service.setVisibility(View.VISIBLE);
                } else {
                    ll_share_service.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String error_msg, Throwable e) {
                // On failure the cards list and the share row keep their previous state.
                Log.e(MineFragment.class.getSimpleName(), "getUserAuthCodeList fail " + e.getMessage());
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void getUser() {
        new UserService(BaseApplication.getInstance()).getUserByAccountId(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {

                // The parsed model replaces the field and is also stored on the application
                // instance, where onResume looks for a cached model when offline.
                userModel = (UserModel) httpResponse.parse(UserModel.class);
                BaseApplication.getInstance().setUserModel(userModel);

                //计算是否处于服务期内
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());
                        Date serverDate = sdf.parse(userModel.expirationTime);
                        if (serverDate.getTime() > curDate.getTime()) {//vip用户
                            PrefStore.setVip(BaseApplication.getInstance(), true);
                            Log.d(ActivateResultActivity.class.getSimpleName(), "激活成功，到期日为" + userModel.expirationTime);
                        } else {
                            PrefStore.setVip(BaseApplication.getInstance(), false);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                // The user limit is saved before rendering, whether or not the expiry could be
                // parsed.
                PrefStore.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);
                initUserInfo();
            }

            @Override
            public void onFailure(String error_msg, Throwable e) {
                Log.e(TAG, "Request user info fail " + e.getMessage());
                // On failure initUserInfo does not run, so the page keeps whatever it last showed.
                LogUtil.saveLog(MineFragment.class, null, "Request user info fail", "");
            }
        });
    }
}
