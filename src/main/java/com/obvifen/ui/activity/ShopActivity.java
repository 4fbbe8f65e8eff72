/*
 * Hosts a store page in a WebView with JavaScript, zoom, DOM storage and caching enabled. onCreate
 * configures the view and asks UserService for the app info. The success callback replaces the
 * built-in address with storeUrl when it is non-empty, loads the page, and installs a client that
 * keeps link navigation inside the view. The back icon and the hardware back key both step back
 * through the web history and close the screen only when no history is left. The analytics page
 * calls are paired in onResume and onPause, and onDestroy releases the WebView.
 */
package com.obvifen.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.obvifen.R;
import com.obvifen.model.AppInfoModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

public class ShopActivity extends BaseActivity{

    private WebView wv;
    /**
     * Fallback address, kept whenever the server sends an empty storeUrl.
     */
    private String shopURL = "https://h5.youzan.com/v2/showcase/homepage?alias=example";
    private ImageView back;
    public static final String TAG = "ShopActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        wv = (WebView) findViewById(R.id.wv);
        back = (ImageView) findViewById(R.id.back);

        //获取店铺地址
        getShopURL();
        // Applies the settings only; the page itself loads later, inside the success callback of
        // getShopURL.
        initWebView();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the web history first and closes the activity only when there
                // is none left.
                if (wv.canGoBack()){
                    wv.goBack();
                }else{
                    finish();
                }
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the page start with the class name; onPause ends the same page.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }


    private void getShopURL() {

        new UserService(this).getAPPInfo(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The store address comes from the app info response.
                AppInfoModel appInfoModel = response.parse(AppInfoModel.class);
                String storeUrl = appInfoModel.storeUrl;

                //如果获取到的店铺地址为空，就还是使用默认地址
                if (!TextUtils.isEmpty(storeUrl)) {
                    shopURL = storeUrl;
                    Log.i(TAG, "商店地址：" + shopURL);
                } else {
                    Log.e(TAG,"!!!storeUrl is empty");
                }

                // onDestroy sets wv to null, so a response that arrives after the screen is gone
                // skips loading.
                if (wv != null && !TextUtils.isEmpty(shopURL)) {
                    wv.loadUrl(shopURL);
                    // The client is installed after the first load call and applies to every later
                    // navigation.
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                // On API 21 and above the target comes from request.getUrl().
                                wv.loadUrl(request.getUrl().toString());
                            } else {
                                wv.loadUrl(request.toString());
                            }
                            // Loaded above, so the WebView is told not to load it again.
                            return true;
                        }
                    });
                }

            }

            @Override
            public void onFailure(String strMsg, Throwable throwable) {
                // On failure nothing is loaded, so the WebView stays blank.
                LogUtil.saveLog(ShopActivity.class,null,"getShopURL","fail because of:" + strMsg);
                Log.e(TAG, "获取商店地址失败 " + strMsg);
                throwable.printStackTrace();
            }
        });
    }

    private void initWebView() {

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setSupportZoom(true);//支持缩放
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);//设置是否允许WebView使用File协议
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // 有网络时使用默认缓存策略:
        if (NetworkUtils.isNetworkAvailable()) {
            // The cache mode is chosen once, at creation, from the network state at that moment.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            //无网络时优先使用缓存:
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        //开启DOM storage API功能
        webSettings.setDomStorageEnabled(true);
        //开启数据库功能
        webSettings.setDatabaseEnabled(true);
        //开启Application Cache
        webSettings.setAppCacheEnabled(true);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉WebView返回事件
        if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        // Keys other than back, or back with no history, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed first, then nulled, so a late shop-address callback sees null and does
        // nothing.
        wv.destroy();
        wv = null;
    }

    /**
     * Empty: this screen does nothing in the permission hook.
     */
    @Override
    public void requestPermissionsLien() {

    }
}
