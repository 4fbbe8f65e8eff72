/*
 * Shows a title bar and two buttons that send the user onward from here. The back icon and the
 * activate button both close this screen; the activate button first opens the code-entry screen.
 * The buy button opens the shop and leaves this screen on the back stack, so returning from the
 * shop comes back here. Analytics page timing is paired in onResume and onPause.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 开通服务
 * <p/>
 * The step before activation: enter an activation code (InputActivateCodeActivity, which opens
 * this screen again on its back icon) or buy one in the shop.
 */
public class StepStoneActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private Button bt_activate;
    private Button bt_buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_stone);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.activate_service);
        // The right title icon has no role on this screen, so it is hidden, and only the left icon
        // gets the click listener.
        iv_right.setVisibility(View.GONE);
        iv_left.setOnClickListener(this);

        bt_activate = (Button) findViewById(R.id.bt_activate);
        bt_buy = (Button) findViewById(R.id.bt_buy);
        bt_activate.setOnClickListener(this);
        bt_buy.setOnClickListener(this);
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
    public void onClick(View v) {
        // One listener serves all three views; an id that matches no case does nothing.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_activate:
                startActivity(new Intent(this, InputActivateCodeActivity.class));
                // Finishing here keeps this screen out of the back stack behind the code-entry
                // screen.
                finish();
                break;
            case R.id.bt_buy:
                // No finish here, so backing out of the shop returns to this screen.
                startActivity(new Intent(this, ShopActivity.class));
                break;
        }
    }

    /**
     * Left empty; this screen does nothing in this hook.
     */
    @Override
    public void requestPermissionsLien() {

    }
}
