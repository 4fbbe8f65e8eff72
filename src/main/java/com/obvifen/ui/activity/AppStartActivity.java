/*
 * Launch screen that decides where the app goes next. On first launch it shows a blocking
 * agreement dialog; accepting checks the screen size, then starts the background service, creates
 * storage folders, sets the tutorial and report flags and opens the welcome screen, while
 * declining closes the screen. On later launches a task posted for 2000 ms fetches the ECG sign,
 * initialises the SDK, starts the service and routes to main or login from the stored login flag
 * and token deadline; when online, the user fetch picks the final screen. Creates that get past
 * the early returns also log any launching URI, call getAppInfo and request the shop URL.
 */
package com.obvifen.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.AppInfoModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppStartActivity extends BaseActivity {
    private final String TAG = "AppStartActivity";
    private UserModel userModel;
    /**
     * Created on the thread running field initialisers, the main thread here, so the delayed
     * router runs on the UI thread; it is the only task posted, and onDestroy clears it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity was started into a task that already has activities below it, and
        // first-launch setup is done, it closes at once instead of running the launch flow again.
        if(!isTaskRoot()&&!PrefStore.isFirstLaunch(BaseApplication.getInstance())){
            Log.i(TAG, "TO isTaskRoot");
            finish();
            return;
        }
        setContentView(R.layout.activity_appstart);
        Log.i(TAG, "CREATE");
        // Returning here skips the delayed router, the URI logging, getAppInfo and getShopURL for
        // this create; the dialog's buttons decide what happens next.
        if (PrefStore.isFirstLaunch(BaseApplication.getInstance())) {
            showDialog();
            return;
        }

        // After 2000 ms, the app routes to Main or Login, depending on the stored login and the
        // token deadline; leaving the screen before then cancels it (onDestroy).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getEcgSign();
                BaseApplication.getInstance().sdkInit();
                startService(new Intent(AppStartActivity.this, FitPatchService.class));
                // The flag is read again when the task fires; since onCreate returned early when
                // it was set, this branch runs only if the flag changed in the 2000 ms gap.
                if (PrefStore.isFirstLaunch(BaseApplication.getInstance())) {
                    initGoPage();
                    Log.i(TAG, "TO WelCome Handler");

                } else {

                    long deadlineTime = PrefStore.getTokenDeadline(BaseApplication.getInstance());
                    long currentTime = (new Date()).getTime();

                    Log.d(TAG, "deadlineTime======" + deadlineTime +
                            "currentTime=====" + currentTime);
                    Log.d(TAG, "HasLogin=" + PrefStore.getHasLogin(BaseApplication.getInstance()));
                    // The deadline is compared with the current time in epoch milliseconds and the
                    // test is strict, so when both are equal the user goes to login.
                    if (PrefStore.getHasLogin(BaseApplication.getInstance()) && currentTime < deadlineTime) {
                        // Online, getUserByAccountId picks main or login when its callback
                        // arrives; offline, the stored login is taken as valid and main opens
                        // directly.
                        if (NetworkUtils.isNetworkAvailable()) {
                            getUserByAccountId();
                        } else {
                            Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
                            AppStartActivity.this.startActivity(intent);
                            Log.i(TAG, "TO Main Handler");
                        }
                    } else {

                        Log.i(TAG, "TO Login");
                        Intent intent = new Intent(AppStartActivity.this, LoginActivity.class);
                        AppStartActivity.this.startActivity(intent);
                        Log.i(TAG, "TO Login Handler");
                    }

                }
            }
        }, 2000);

        //三方APP跳转过来的内容
        Uri data = getIntent().getData();
        if (data != null) {
            String scheme = data.getScheme();
            String host = data.getHost();
            String parameter = data.getQueryParameter("src");

            String url = scheme + "://" + host + "/src=" + parameter;
            String para = "para=" + parameter;
            LogUtil.saveLog(this.getClass(), null, "ThirdPartyAppCall", para);
            Log.w(TAG, "ThirdPartyAppCall:" + url);
        }


        getAppInfo();
        getShopURL();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private void getEcgSign() {
        // On success the response data, turned into a string, is stored as the ECG sign; on
        // failure nothing is stored and only a log entry is written.
        new EcgDataService(this).getEcgSign(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse responseObj) {
                String sign = responseObj.data.toString();
                PrefStore.setEcgSign(BaseApplication.getInstance(), sign);
                Log.e("getEcgSign  onSuccess", sign);
            }

            @Override
            public void onFailure(String result, Throwable e) {
                // Inside the anonymous callback, this.getClass() gives the callback's own class,
                // not the activity's.
                LogUtil.saveLog(this.getClass(), null, "getEcgSign", "fail because of:" + result);
            }
        });
    }

    /**
     * mkdir creates one level at a time, so ObviFen must exist before test is created. The results
     * are not checked.
     */
    private void createDir() {
        File filedir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen");
        if (!filedir.exists())
            filedir.mkdir();
        File testDir = new File(filedir, "test");
        if (!testDir.exists())
            testDir.mkdir();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // On first launch the screen must survive being stopped, e.g. when an agreement link opens
        // another activity, so the dialog is still there on return; otherwise it finishes so back
        // does not return to it.
        if (PrefStore.isFirstLaunch(BaseApplication.getInstance())) {
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so the router cannot start activities after
        // the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void requestPermissionsLien() {
    }

    private void getUserByAccountId() {
        UserService mservice = new UserService(this);
        mservice.getUserByAccountId(new HttpCallback<AsynClient.HttpResponse>() {

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                // The parsed user is kept both in this field and on the application before the VIP
                // check reads it.
                userModel = (UserModel) response.parse(UserModel.class);
                BaseApplication.getInstance().setUserModel(userModel);
                boolean ifVIP = false;
                // VIP is true only when expirationTime parses with the pattern below and lies
                // strictly in the future; an empty or unparseable value leaves it false.
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date nowdate = new Date(System.currentTimeMillis());
                        Date dataTime = dff.parse(userModel.expirationTime);
                        if (dataTime.getTime() > nowdate.getTime()) {
                            ifVIP = true;
                            Log.d(TAG, "该用户为VIP，到期日为" + userModel.expirationTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                // The flag is always written, so an expired or missing expiry writes false over an
                // earlier true.
                PrefStore.setVip(BaseApplication.getInstance(), ifVIP);
                PrefStore.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum.intValue());
                Log.i(TAG, "Sport isEmpty=" + TextUtils.isEmpty(userModel.sport) + " " + userModel.limitUserNum);

                Intent intent1 = new Intent(AppStartActivity.this, MainActivity.class);
                AppStartActivity.this.startActivity(intent1);
                Log.i(TAG, "TO Main getUser");
            }

            @Override
            public void onFailure(String result, Throwable e) {
                // Any failure sends the user to login, even though the stored token passed the
                // deadline check.
                LogUtil.saveLog(this.getClass(), null, "getUser", "fail because of:" + result);
                Log.d(TAG, "getuser失败");
                Intent intent1 = new Intent(AppStartActivity.this, LoginActivity.class);
                AppStartActivity.this.startActivity(intent1);
                Log.i(TAG, "TO Login getUser Fail");
            }

        });
    }

    private void getShopURL() {
        UserService mservice = new UserService(this);
        mservice.getAPPInfo(new HttpCallback<AsynClient.HttpResponse>() {

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                AppInfoModel appInfo = response.parse(AppInfoModel.class);
                // An empty or null storeUrl is stored as an empty string, so a stale address is
                // not left in place.
                if (TextUtils.isEmpty(appInfo.storeUrl)) {
                    Log.e(TAG, "!!!storeUrl is empty");
                    PrefStore.setShopUrl("");
                } else {
                    Log.i(TAG, "商店地址：" + appInfo.storeUrl);
                    PrefStore.setShopUrl(appInfo.storeUrl);
                }
            }

            @Override
            public void onFailure(String result, Throwable e) {
                LogUtil.saveLog(ShopActivity.class, null, "getShopURL", "fail because of:" + result);
                Log.e(TAG, "获取商店地址失败 " + result);
            }

        });
    }

    private void showDialog() {
        // Both outside touches and back are disabled, so only the cancel and sure buttons can
        // close the dialog.
        final Dialog mDialog = new Dialog(this, R.style.Teldialog);
        mDialog.setContentView(R.layout.first_dialog);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        TextView tvProtocol = (TextView) mDialog.findViewById(R.id.tv_content);
        SpannableStringBuilder protocol = new SpannableStringBuilder();
        String agreementText = "请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供交易相关基本功能，我们会收集、使用必要的信息。你可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”接受我们的服务。";
        protocol.append(agreementText);
        // Each link span covers six characters from a 《, that is four title characters plus both
        // brackets; indexOf finds the first title and lastIndexOf the second.
        int index1 = agreementText.indexOf("《");
        protocol.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent_Product = new Intent(AppStartActivity.this, UserAgreemetActivity.class);
                intent_Product.putExtra("flag", UserAgreemetActivity.FLAG_AGREEMENT);
                startActivity(intent_Product);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.register_bottom_text_color));
                ds.setUnderlineText(false);
            }
        }, index1, index1 + 6, 0);

        int index2 = agreementText.lastIndexOf("《");
        protocol.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent_Product = new Intent(AppStartActivity.this, UserAgreemetActivity.class);
                intent_Product.putExtra("flag", UserAgreemetActivity.FLAG_PRIVACY);
                startActivity(intent_Product);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.register_bottom_text_color));
                ds.setUnderlineText(false);
            }
        }, index2, index2 + 6, 0);

        // Without LinkMovementMethod the spans would not receive clicks; the transparent highlight
        // hides the tap background.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        tvProtocol.setText(protocol, TextView.BufferType.SPANNABLE);
        tvProtocol.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));
        mDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                // Nothing here changes the first-launch flag, so the next start shows the dialog
                // again.
                AppStartActivity.this.finish();
            }
        });
        mDialog.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                agreementSuccess();
            }
        });

    }

    private void agreementSuccess() {
        // On first launch the SDK is initialised only after acceptance; later launches do it in
        // the delayed task.
        BaseApplication.getInstance().sdkInit();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        // Real metrics include system bars; failing either threshold blocks the app, e.g. 720x900
        // fails on height alone.
        if (widthPixels < 540 || heightPixels < 960) {
            OneButtonDialog oneButtonDialog = new OneButtonDialog(AppStartActivity.this, getString(R.string.remind),
                    getString(R.string.low_resolution), getString(R.string.I_know));
            oneButtonDialog.show();
            oneButtonDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    // Confirming ends the process with status 1, so the welcome flow never runs on
                    // such screens.
                    System.exit(1);
                }
            });
        } else {
            initGoPage();
        }
    }

    /**
     * Reached from the accept path and from the delayed task's first-launch branch; starting the
     * service again when it is already running only delivers another start command, and this
     * screen is left open, not finished, here.
     */
    private void initGoPage() {

        Intent intentSev = new Intent(AppStartActivity.this, FitPatchService.class);
        AppStartActivity.this.startService(intentSev);
        createDir();
        PrefStore.setTutorials(BaseApplication.getInstance(), true);

        PrefStore.setReportShow(BaseApplication.getInstance(), false);
        Intent intent = new Intent(AppStartActivity.this, WelcomeActivity.class);
        startActivity(intent);
    }


}
