/*
 * Shows one of two legal texts with a matching title, chosen by the int intent extra "flag".
 * initTitleBar wires the shared title bar first, so tv_title_name exists before onCreate sets its
 * text. The back icon closes the screen, and analytics page timing is paired in onResume and
 * onPause.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议 / 隐私政策
 * <p/>
 * The extra "flag" picks the text: 13 the user agreement, 12 the privacy policy. Both texts are
 * kept in the app's own resources.
 */
public class UserAgreemetActivity extends BaseActivity {

    /**
     * Public so callers can put these values in the "flag" extra; 13 is also the default when the
     * extra is missing.
     */
    public static final int FLAG_AGREEMENT = 13;
    public static final int FLAG_PRIVACY = 12;

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // Must run before the flag check below, which writes into tv_title_name; calling it later
        // would leave that field null at the check.
        initTitleBar();
        tv_content = (TextView) findViewById(R.id.tv_content);

        // Anything but 12 shows the user agreement.
        if (getIntent().getIntExtra("flag", FLAG_AGREEMENT) == FLAG_PRIVACY) {
            tv_title_name.setText(R.string.agreement_privacy_title);
            tv_content.setText(R.string.agreement_privacy_content);
        } else {
            tv_title_name.setText(R.string.agreement_user_title);
            tv_content.setText(R.string.agreement_user_content);
        }
    }

    /**
     * Finds the title bar views, hides the unused right icon and makes the left icon close the
     * screen; it sets no title and leaves that to the flag branch in onCreate.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_right.setVisibility(View.GONE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void requestPermissionsLien() {

    }
}
