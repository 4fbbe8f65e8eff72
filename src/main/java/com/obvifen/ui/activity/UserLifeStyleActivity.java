/*
 * Lets the user pick smoking and drinking (yes or no) and one of three exercise levels, each shown
 * as a check image on a tappable row. onCreate binds the rows to onClick, and init preselects
 * options from the "smoke", "drink" and "sport" extras. Each selection helper writes its field,
 * shows its own check image and hides the others in its group, so the fields match what is
 * displayed. Saving has two paths. When userFlag is "1" it sends the choices to the server through
 * UserService and returns them after success; otherwise it returns them straight to the caller.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 *  @ClassName: 生活习惯Module
 */
public class UserLifeStyleActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = UserLifeStyleActivity.class.getSimpleName();

    private TextView tv_title_name, tv_right;
    private ImageView iv_left, iv_right;
    private FrameLayout smokeTrueLayout; // 是
    private FrameLayout smokeFalseLayout; // 否
    private FrameLayout drinkTrueLayout;
    private FrameLayout drinkFalseLayout;
    private FrameLayout sport1Layout;
    private FrameLayout sport2Layout;
    private FrameLayout sport3Layout;
    private ImageView smokeTrueImg;
    private ImageView smokeFalseImg;
    private ImageView drinkTrueImg;
    private ImageView drinkFalseImg;
    private ImageView sport1Img;
    private ImageView sport2Img;
    private ImageView sport3Img;

    /**
     * smokeFlag and drinkFlag hold the current yes/no choice and are written only by the four
     * smoke and drink helpers.
     */
    private boolean smokeFlag;
    private boolean drinkFlag;
    /**
     * sportKey is the identifier sent to the server and returned as "sport_key"; sportValue is the
     * localized label returned as "sport". sport1, sport2 and sport3 set both together.
     */
    private String sportKey;
    private String sportValue;
    /**
     * "1" means save through the server. Any other value, including null, returns the choices to
     * the caller without a request.
     */
    String userFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_life_style_layout);
        initTitleBar();
        smokeTrueLayout = findViewById(R.id.smoke_true_layout);
        smokeFalseLayout = findViewById(R.id.smoke_false_layout);
        drinkTrueLayout = findViewById(R.id.drink_true_layout);
        drinkFalseLayout = findViewById(R.id.drink_false_layout);
        sport1Layout = findViewById(R.id.sport1_layout);
        sport2Layout = findViewById(R.id.sport2_layout);
        sport3Layout = findViewById(R.id.sport3_layout);

        smokeTrueImg = findViewById(R.id.smoke_true_img);
        smokeFalseImg = findViewById(R.id.smoke_false_img);
        drinkTrueImg = findViewById(R.id.drink_true_img);
        drinkFalseImg = findViewById(R.id.drink_false_img);
        sport1Img = findViewById(R.id.sport1_img);
        sport2Img = findViewById(R.id.sport2_img);
        sport3Img = findViewById(R.id.sport3_img);

        smokeTrueLayout.setOnClickListener(this);
        smokeFalseLayout.setOnClickListener(this);
        drinkTrueLayout.setOnClickListener(this);
        drinkFalseLayout.setOnClickListener(this);
        sport1Layout.setOnClickListener(this);
        sport2Layout.setOnClickListener(this);
        sport3Layout.setOnClickListener(this);

        init();
    }

    private void init() {
        Intent intent = getIntent();
        // Missing boolean extras default to false, so a caller that passes nothing starts with
        // both "no" options selected.
        boolean smoke = intent.getBooleanExtra("smoke", false);
        boolean drink = intent.getBooleanExtra("drink", false);
        String sport = intent.getStringExtra("sport");
        userFlag = intent.getStringExtra("userFlag");

        if (smoke) {
            smokeTrue();
        } else {
            smokeFalse();
        }

        if (drink) {
            drinkTrue();
        } else {
            drinkFalse();
        }

        // The incoming sport is a display label. It is matched against the same localized strings
        // that sport1 to sport3 store, so it round-trips with the "sport" result extra.
        if (!TextUtils.isEmpty(sport)) {
            if (getString(R.string.living_habit_sport_twice).equals(sport)) {
                sport1();
            } else if (getString(R.string.living_habit_sport_one).equals(sport)) {
                sport2();
            } else if (getString(R.string.living_habit_sport_none).equals(sport)) {
                // A non-empty label that matches none of the three calls no helper. This leaves
                // sportKey and sportValue null and the sport images as the layout sets them.
                sport3();
            }
        } else {
            // A null or empty label selects no exercise.
            sport3();
        }
    }

    @Override
    public void requestPermissionsLien() {

    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.modify_living_habit);

        iv_left.setOnClickListener(this);

        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Option rows only change the selection in memory; nothing is sent or returned until the
        // save text button is pressed.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.smoke_true_layout:
                smokeTrue();
                break;
            case R.id.smoke_false_layout:
                smokeFalse();
                break;
            case R.id.drink_true_layout:
                drinkTrue();
                break;
            case R.id.drink_false_layout:
                drinkFalse();
                break;
            case R.id.sport1_layout:
                sport1();
                break;
            case R.id.sport2_layout:
                sport2();
                break;
            case R.id.sport3_layout:
                sport3();
                break;
            case R.id.tv_right:
                // For example, choosing yes, no and the occasional row returns smoke=true,
                // drink=false, sport_key "sports-occasionally" and the label from
                // living_habit_sport_one.
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("smoke", smokeFlag);
                    intent.putExtra("drink", drinkFlag);
                    intent.putExtra("sport", sportValue);
                    intent.putExtra("sport_key", sportKey);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 吸烟：是
     */
    private void smokeTrue() {
        smokeFlag = true;
        smokeTrueImg.setVisibility(View.VISIBLE);
        smokeFalseImg.setVisibility(View.GONE);
    }

    /**
     * 吸烟：否
     */
    private void smokeFalse() {
        smokeFlag = false;
        smokeFalseImg.setVisibility(View.VISIBLE);
        smokeTrueImg.setVisibility(View.GONE);
    }

    /**
     * 喝酒：是
     */
    private void drinkTrue() {
        drinkFlag = true;
        drinkTrueImg.setVisibility(View.VISIBLE);
        drinkFalseImg.setVisibility(View.GONE);
    }

    /**
     * 喝酒：否
     */
    private void drinkFalse() {
        drinkFlag = false;
        drinkFalseImg.setVisibility(View.VISIBLE);
        drinkTrueImg.setVisibility(View.GONE);
    }

    /**
     * 运动：每周2次以上
     */
    private void sport1() {
        // The key strings are what the server receives and what callers read from "sport_key". The
        // label comes from resources, so it depends on the locale.
        sportKey = "sports-regularl";
        sportValue = getString(R.string.living_habit_sport_twice);
        sport1Img.setVisibility(View.VISIBLE);
        sport2Img.setVisibility(View.GONE);
        sport3Img.setVisibility(View.GONE);
    }

    /**
     * 运动：偶尔运动
     */
    private void sport2() {
        sportKey = "sports-occasionally";
        sportValue = getString(R.string.living_habit_sport_one);
        sport2Img.setVisibility(View.VISIBLE);
        sport1Img.setVisibility(View.GONE);
        sport3Img.setVisibility(View.GONE);
    }

    /**
     * 运动：无运动
     */
    private void sport3() {
        sportKey = "sports-never";
        sportValue = getString(R.string.living_habit_sport_none);
        sport3Img.setVisibility(View.VISIBLE);
        sport2Img.setVisibility(View.GONE);
        sport1Img.setVisibility(View.GONE);
    }

    /**
     * 更新生活习惯
     */
    private void updateAccount() {
        UserService userService = new UserService(UserLifeStyleActivity.this);
        // Only the key is sent, not the localized label; the label is used only in the returned
        // intent.
        userService.updateLife(smokeFlag, drinkFlag, sportKey, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新生活习惯成功");
                Toast.makeText(UserLifeStyleActivity.this, R.string.user_living_habit_update_success, Toast.LENGTH_SHORT).show();
                // The result carries the same four extras as the local path, so callers read both
                // paths the same way.
                Intent intent = new Intent();
                intent.putExtra("smoke", smokeFlag);
                intent.putExtra("drink", drinkFlag);
                intent.putExtra("sport", sportValue);
                intent.putExtra("sport_key", sportKey);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String message, Throwable e) {
                LogUtil.saveLog(UserLifeStyleActivity.class, null, "updateLife", "fail because of:" + message);
                Log.d(TAG, "更新生活习惯失败");
                ToastUtils.show(UserLifeStyleActivity.this, message + ",修改失败");
            }
        });
    }
}
