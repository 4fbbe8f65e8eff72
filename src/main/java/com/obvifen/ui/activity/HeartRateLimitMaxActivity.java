/*
 * Lets the user edit one heart-rate alarm limit, either the upper or the lower one, and returns
 * the accepted value to the calling screen. The launching intent picks the mode: a non-empty
 * "HeartRateLimitMax" extra selects the upper limit, and otherwise a non-empty "HeartRateLimitMin"
 * extra selects the lower one. The other limit, passed as "minValue" or "maxValue", is used to
 * keep at least 2 bpm between the two. On save, init's choice of mode decides which range check
 * onClick runs, and only a value that passes is sent back, under the same key as the mode flag.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.EditTextHighlighter;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class HeartRateLimitMaxActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = HeartRateLimitMaxActivity.class.getSimpleName();
    private ImageView iv_left, iv_right,clearBtn;
    private TextView tv_title_name, tv_right, unitTxt;
    private EditText editContent;
    /**
     * heartRateMax and heartRateMin act only as mode flags: whichever is non-empty picks the limit
     * being edited. maxValue and minValue hold the current limits, and heartRateValue holds the
     * text captured when Save is pressed.
     */
    private String heartRateMax,heartRateMin,maxValue,minValue,heartRateValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);
        init();
    }

    @Override
    public void requestPermissionsLien() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName()); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    private void init(){
        initTitleBar();
        editContent = (EditText) findViewById(R.id.name);
        clearBtn = (ImageView) findViewById(R.id.delete_name_btn);
        unitTxt = (TextView) findViewById(R.id.hint_text);
        // Three digits cap the input at 999, so Integer.valueOf on the entered text can never
        // overflow an int.
        editContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        Intent intent = getIntent();
        if (intent != null) {
            maxValue = intent.getStringExtra("maxValue");
            minValue = intent.getStringExtra("minValue");
            heartRateMax = intent.getStringExtra("HeartRateLimitMax");
            heartRateMin = intent.getStringExtra("HeartRateLimitMin");
            // The max mode wins if both flags are set. If neither is set, the title and text are
            // left as they were, and Save then matches no validation branch, so nothing happens.
            if(!TextUtils.isEmpty(heartRateMax)){
                editContent.setText(maxValue);
                tv_title_name.setText(R.string.alarm_set_heart_max);
            } else if(!TextUtils.isEmpty(heartRateMin)){
                editContent.setText(minValue);
                tv_title_name.setText(R.string.alarm_set_heart_min);
            }
        }
        unitTxt.setText(R.string.alarm_set_heart_unit);
        editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
        editContent.setHint(R.string.input_alarm_setting);
        new EditTextHighlighter(editContent, getResources().getColor(R.color.gray_6), 16).highlight();
        // Puts the cursor after the prefilled limit so the user can delete or extend it straight
        // away.
        editContent.setSelection(editContent.getText().length());

        clearBtn.setOnClickListener(this);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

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
                finish();
                break;
            case R.id.tv_right:
                Intent intent = new Intent();
                heartRateValue = editContent.getText().toString();
                // The empty check runs first, so the Integer.valueOf calls below never receive an
                // empty string.
                if(TextUtils.isEmpty(editContent.getText().toString())) {
                    ToastUtils.show(this, this.getString(R.string.input_alarm_setting));
                }
                else if (!TextUtils.isEmpty(heartRateMax)){
                    // In max mode the lower bound is the current minimum plus 2, and minValue must
                    // parse as an integer. For example, minValue "60" gives 62, so entering 61
                    // shows the range message ending in "62-300". The under-32 check comes first,
                    // so values below 32 get their own message even when min+2 is smaller.
                    int minHerRate = Integer.valueOf(minValue);
                    int postMinHerRate = minHerRate + 2;
                    if(Integer.valueOf(heartRateValue) < 32) {
                        ToastUtils.show(this, this.getString(R.string.remind_more_32bpm));
                    } else if(Integer.valueOf(heartRateValue) < postMinHerRate){
                        ToastUtils.show(this, this.getString(R.string.remind_values_range) + postMinHerRate + "-" + 300);
                    } else if(Integer.valueOf(heartRateValue) > 300){
                        ToastUtils.show(this, this.getString(R.string.remind_less_300bpm));
                    } else {
                        // The accepted value goes back under the same key that selected this mode,
                        // so the caller can tell which limit changed.
                        intent.putExtra("HeartRateLimitMax", heartRateValue);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } else if (!TextUtils.isEmpty(heartRateMin)){
                    // Min mode mirrors the max case, with the upper bound set to maxValue minus 2.
                    // For example, maxValue "120" gives 118, so entering 119 shows "30-118".
                    // Values under 30 are rejected first, and the 298 check is reached only after
                    // the max-2 check has passed.
                    int maxHeartRate = Integer.valueOf(maxValue);
                    int postMaxHeartRate = maxHeartRate -2;
                    if(Integer.valueOf(heartRateValue) < 30) {
                        ToastUtils.show(this, this.getString(R.string.remind_more_30bpm));
                    } else if(Integer.valueOf(heartRateValue) > postMaxHeartRate){
                        ToastUtils.show(this, this.getString(R.string.remind_values_range)+ "30" + "-" + postMaxHeartRate);
                    } else if(Integer.valueOf(heartRateValue) > 298){
                        ToastUtils.show(this, this.getString(R.string.remind_less_298bpm));
                    } else {
                        intent.putExtra("HeartRateLimitMin", heartRateValue);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.delete_name_btn:
                // Clearing leaves the user in the field to type a new value; an empty field is
                // then refused on Save.
                editContent.setText("");
                editContent.setFocusable(true);
                break;
        }
    }
}
