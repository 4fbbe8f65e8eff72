/*
 * Plays a tutorial by loading the URL from the intent extra "videoUrl" into a JavaScript-enabled
 * web view, under a title bar whose back icon closes the screen. The web view follows the
 * activity's lifecycle: it is resumed in onResume, paused in onPause and destroyed in onDestroy.
 * Analytics page timing is paired alongside.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 教程视频
 * <p/>
 * Shows one tutorial from TutorialsActivity: the item's redirectUrl ("videoUrl") in a web view.
 */
public class TutorialsVideoActivity extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_video);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.tutorial);
        iv_right.setVisibility(View.GONE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wv = (WebView) findViewById(R.id.wv);
        // Without JavaScript, pages that build their player in script would show nothing.
        wv.getSettings().setJavaScriptEnabled(true);
        // Links stay in this view; the chrome client lets the page play its video.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        String videoUrl = getIntent().getStringExtra("videoUrl");
        // A missing or empty extra leaves the web view blank rather than loading an empty URL.
        if (!TextUtils.isEmpty(videoUrl)) {
            wv.loadUrl(videoUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        // Resumes the web view's timers and media, undoing the wv.onPause call in onPause.
        wv.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        // Stops the video while the screen is away.
        wv.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy to release the web view's resources; the view must not
        // be used after this.
        wv.destroy();
        super.onDestroy();
    }

    @Override
    public void requestPermissionsLien() {

    }
}
