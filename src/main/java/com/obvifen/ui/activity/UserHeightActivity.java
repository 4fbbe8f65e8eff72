/*
 * Edits the user's height as a whole number, reusing the name-entry layout with a unit hint and a
 * numeric keyboard. onCreate fills the field from the "height" extra and installs a filter that
 * refuses non-digit edits and values above 250. Saving with the right text button takes one of two
 * paths. When userFlag is "1" it sends the height to the server through UserService and returns it
 * only after success; otherwise it returns it to the caller directly as the "user_height" string
 * extra. The delete button clears the field.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
 *  @ClassName: 身高Module
 */
public class UserHeightActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = UserHeightActivity.class.getSimpleName();

    private TextView tv_title_name, tv_right, hintText;
    private ImageView iv_left, iv_right;
    private EditText name;
    private ImageView deleteNameBtn;

    String userFlag;
    /**
     * Set from the field when save is pressed and read again inside the update callback, so the
     * value returned is the one that was sent.
     */
    private String userHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);
        initTitleBar();
        deleteNameBtn = findViewById(R.id.delete_name_btn);
        name = findViewById(R.id.name);
        hintText = findViewById(R.id.hint_text);

        deleteNameBtn.setOnClickListener(this);

        hintText.setText(R.string.user_height_unit);

        Intent intent = getIntent();
        String height = intent.getStringExtra("height");
        userFlag = intent.getStringExtra("userFlag");

        name.setInputType(InputType.TYPE_CLASS_NUMBER); // 数字键盘
        name.setHint(R.string.user_height_hint);
        name.setText(height);
        // Places the cursor after the existing text so that typing appends.
        name.setSelection(height.length());

        // 弹出提示
        InputFilter numFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning "" from a filter drops the edit, and returning null keeps it
                // unchanged, per the InputFilter contract.
                String inputStr = source.toString().trim();

                // 限制数字类型
                if (!TextUtils.isEmpty(inputStr) && !inputStr.matches("[0-9]")) {
                    Toast.makeText(UserHeightActivity.this, R.string.user_height_input_type_toast, Toast.LENGTH_SHORT).show();
                    return "";
                }

                // 临时输入的和原来的整合起来: the input takes the place of dest[dstart, dend)
                String value = (dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length())).trim();
                // Clearing the whole field yields an empty value, which is allowed so the user can
                // retype.
                if (TextUtils.isEmpty(value)) {
                    // 空值，不作处理
                    return null;
                }

                // 限制最大值
                if (Integer.valueOf(value) > 250) {
                    Toast.makeText(UserHeightActivity.this, R.string.user_height_max_toast, Toast.LENGTH_SHORT).show();
                    return "";
                }

                return null;
            }
        };
        name.setFilters(new InputFilter[]{ numFilter });
    }

    @Override
    public void requestPermissionsLien() {

    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.user_height_tip);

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
                userHeight = name.getText().toString();

                // An empty field shows a toast and keeps the screen open; nothing is returned.
                if (TextUtils.isEmpty(userHeight)) {
                    ToastUtils.show(UserHeightActivity.this, getString(R.string.user_height_enter_toast));
                    return;
                }

                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("user_height", userHeight);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.delete_name_btn:
                name.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 更新身高
     */
    private void updateAccount() {
        LogUtil.saveLog(UserHeightActivity.class, null, "updateHeight", "begin");

        UserService userService = new UserService(UserHeightActivity.this);
        // The height goes to the server as an int parsed from the saved text.
        userService.updateHeight(Integer.valueOf(userHeight), new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {

                LogUtil.saveLog(UserHeightActivity.class, null, "updateHeight", "success");
                Log.d(TAG, "更新身高成功");
                Toast.makeText(UserHeightActivity.this, R.string.user_height_update_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("user_height", userHeight);
                setResult(RESULT_OK, intent);
                // The result is set only after the server accepts the change. On failure the
                // screen stays open and shows the server message.
                finish();
            }

            @Override
            public void onFailure(String message, Throwable e) {
                LogUtil.saveLog(UserHeightActivity.class, null, "updateHeight", "fail because of:" + message);
                Log.d(TAG, "更新身高失败");
                ToastUtils.show(UserHeightActivity.this, message + ",修改失败");
            }
        });
    }
}
