/*
 * Shows two gender options, lets the user pick one, and then either saves the choice to the server
 * or passes it back to the calling screen. onCreate reads the current value from the "user_sex"
 * extra and a mode from the "userFlag" extra, then marks the matching option. A tap on either
 * option updates sexFlag and moves the check mark. The save button checks that a choice exists
 * and, in server mode, returns the result only after UserService reports success; otherwise it
 * returns at once. In both cases the result is the integer "sex" extra, 1 or 2.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

public class UserSexActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;

    private ImageView boyCheckedImg, girlCheckedImg;
    private FrameLayout boyLayout, girlLayout;
    public static final String TAG = "UserSexActivity";
    /**
     * 0 means no choice yet, 1 the boy row and 2 the girl row. It stays 0 when the incoming
     * "user_sex" matches neither string, and saving is then refused.
     */
    private int sexFlag;
    /**
     * When this is "1", saving goes through the server. Any other value, including a missing
     * extra, only hands the choice back to the caller.
     */
    String userFlag;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.user_sex_layout);
        initTitleBar();
        boyCheckedImg = (ImageView) findViewById(R.id.boy_checked_img);
        girlCheckedImg = (ImageView) findViewById(R.id.girl_checked_img);

        boyLayout = (FrameLayout) findViewById(R.id.boy_layout);
        girlLayout = (FrameLayout) findViewById(R.id.girl_layout);

        boyLayout.setOnClickListener(this);
        girlLayout.setOnClickListener(this);

        Intent intent = getIntent();

        String sex = intent.getStringExtra("user_sex");
        userFlag = intent.getStringExtra("userFlag");
        // Calling equals on the resource string means a null "user_sex" simply matches neither
        // branch. A match needs the exact localized text, not a code.
        if (getString(R.string.male).equals(sex)) {
            sexFlag = 1;
            boyCheckedImg.setVisibility(View.VISIBLE);
            girlCheckedImg.setVisibility(View.GONE);
        } else if (getString(R.string.female).equals(sex)) {
            sexFlag = 2;
            girlCheckedImg.setVisibility(View.VISIBLE);
            boyCheckedImg.setVisibility(View.GONE);
        }
    }


    /**
     * Reuses the shared title bar and replaces the right-hand image with a text save button. Both
     * the back icon and save are routed to onClick.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.modify_gender);

        iv_left.setOnClickListener(this);

        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);

        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                this.finish();
                break;

            case R.id.boy_layout:
                sexFlag = 1;
                boyCheckedImg.setVisibility(View.VISIBLE);
                girlCheckedImg.setVisibility(View.GONE);
                break;

            case R.id.girl_layout:
                sexFlag = 2;
                girlCheckedImg.setVisibility(View.VISIBLE);
                boyCheckedImg.setVisibility(View.GONE);
                break;

            // Save needs one option chosen first, so with sexFlag at 0 it only shows a prompt and
            // the screen stays open.
            case R.id.tv_right:
                if (sexFlag == 0) {
                    ToastUtils.show(this, getString(R.string.select_gender_toast));
                    return;
                }
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("sex", sexFlag);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void requestPermissionsLien() {
    }

    /**
     * 修改性别
     */
    private void updateAccount() {

        UserService userService = new UserService(this);

        // The request runs asynchronously. The callback reads sexFlag when it fires, so the value
        // returned is whatever the field holds at that moment.
        userService.updateGender(sexFlag, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新性别成功");

                Toast.makeText(UserSexActivity.this, R.string.update_gender_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("sex", sexFlag);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String error, Throwable t) {
                LogUtil.saveLog(UserSexActivity.class, null, "updateGender", "fail because of:" + error);
                Log.d(TAG, "更新性别失败");

                ToastUtils.show(UserSexActivity.this, error + ",修改性别失败");
            }
        });
    }
}
