/*
 * Takes the user's feedback text and writes it as a single LogUtil log line, tagged "FeedBack",
 * then thanks the user and closes. The phone of the UserModel passed in the intent under
 * "UserModel" is appended when it has one. Empty input only shows a toast and keeps the screen
 * open.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 意见反馈
 * <p/>
 * The server has no feedback address, so the text is written to the app's log, which LogUtil's
 * upload task sends to the server with the other log lines.
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private EditText et_feedback;
    private Button bt_submit;
    /** The user who writes, from MineFragment; may be null. */
    private UserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.feedback_title);
        iv_right.setVisibility(View.GONE);
        iv_left.setOnClickListener(this);

        et_feedback = (EditText) findViewById(R.id.et_feedback);
        bt_submit = (Button) findViewById(R.id.bt_submit);
        bt_submit.setOnClickListener(this);
        // An intent without this extra yields null, and submit checks for that before reading the
        // phone.
        userModel = (UserModel) getIntent().getSerializableExtra("UserModel");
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
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_submit:
                submit();
                break;
        }
    }

    private void submit() {
        // Trimming first means input made only of spaces or line breaks is rejected as empty.
        String text = et_feedback.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.show(this, getString(R.string.feedback_empty));
            return;
        }
        // One log line per feedback: line breaks would split it.
        String msg = text.replaceAll("\\s*\\n\\s*", " ");
        // By here "good \n\n  app" has become "good app", since the pattern's \s* also takes the
        // extra line breaks and the spaces around them. The phone is added only when both the user
        // and a non-empty phone exist.
        if (userModel != null && !TextUtils.isEmpty(userModel.phone)) {
            msg += " phone:" + userModel.phone;
        }
        // The entry is logged with this class and the tag "FeedBack"; the screen gets no result
        // back from the call.
        LogUtil.saveLog(FeedBackActivity.class, null, "FeedBack", msg);
        ToastUtils.show(this, getString(R.string.feedback_thanks));
        // Closes at once after logging and returns nothing to the caller.
        finish();
    }

    @Override
    public void requestPermissionsLien() {

    }
}
