/*
 * Shows the result of a service activation: a success title and a validity period taken from the
 * expirationTime extra. The measure button opens MainActivity and finishes this page, and the left
 * title icon only finishes it.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;

/**
 * 激活码后跳转的界面
 */
public class ActivateResultActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_validity_period;
    private String validity_period;
    private Button bt_to_measure;
    private ImageView iv_left, iv_right;
    private TextView tv_title_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_result);
        validity_period = getIntent().getStringExtra("expirationTime");
        tv_validity_period = (TextView) findViewById(R.id.tv_validity_period);
        initTitleBar();
        // Splits on spaces and keeps the first piece. For example, "A B" shows "A" after the
        // validity_period label, and a value with no space is shown whole.
        String[] s = validity_period.split(" ");
        String string = getString(R.string.validity_period) + s[0];
        tv_validity_period.setText(string);
        bt_to_measure = (Button) findViewById(R.id.bt_to_measure);
        bt_to_measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivateResultActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.activate_server_success);
        iv_left.setOnClickListener(this);
        // The right icon is hidden, so only the back icon handles clicks in this title bar.
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
        }
    }

    @Override
    public void requestPermissionsLien() {

    }
}
