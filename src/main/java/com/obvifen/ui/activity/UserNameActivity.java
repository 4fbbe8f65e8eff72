/*
 * Edits the user's name, limited to six characters, and refuses single symbol characters as they
 * are typed. onCreate prefills the field from the "name" extra and installs the two filters.
 * Saving with the right text button has two paths. When userFlag is "1" it updates the name
 * through UserService and, on success, also writes it into the application's shared user model.
 * Otherwise it returns the name directly as the "user_name" extra. The delete button clears the
 * field.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.ToastUtils;

/**
 *  @ClassName: 用户姓名
 */
public class UserNameActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = UserNameActivity.class.getSimpleName();

    private TextView tv_title_name, tv_right;
    private ImageView iv_left, iv_right;
    private EditText name;
    private ImageView deleteNameBtn;

    String userFlag;
    /**
     * Set only when save is pressed. The local userName in onCreate is a separate variable, so
     * this field stays null until then.
     */
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);
        initTitleBar();
        deleteNameBtn = findViewById(R.id.delete_name_btn);
        name = findViewById(R.id.name);
        deleteNameBtn.setOnClickListener(this);

        Intent intent = getIntent();
        String userName = intent.getStringExtra("name");
        userFlag = intent.getStringExtra("userFlag");

        name.setText(userName);
        // Puts the cursor after the prefilled name so that typing appends.
        name.setSelection(userName.length());

        // For example, with five characters present, typing "ab" keeps only "a".
        InputFilter inputFilter = new InputFilter.LengthFilter(6); // 设置最大输入长度
        InputFilter specificFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The pattern is one character class, so it matches only when the trimmed edit is
                // exactly one listed symbol: a typed "@" is refused, while a pasted "a@" passes.
                String pattern = "[`~!@#_$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）— +|{}【】‘；：”“’。，、？]";
                String specificString = source.toString().trim();

                if(specificString.matches(pattern)) { // 匹配特殊符号
                    Toast.makeText(UserNameActivity.this, R.string.input_invalid, Toast.LENGTH_SHORT).show();
                    return "";
                }
                return null;
            }
        };

        // Filters run in array order, so the length limit trims an edit before the symbol check
        // sees it.
        name.setFilters(new InputFilter[]{ inputFilter, specificFilter });
    }

    @Override
    public void requestPermissionsLien() {

    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.name);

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
                userName = name.getText().toString();

                // An empty name is refused with a toast, and the screen stays open.
                if (TextUtils.isEmpty(userName)) {
                    ToastUtils.show(UserNameActivity.this, getString(R.string.user_name_toast));
                    return;
                }

                if ("1".equals(userFlag)) { // 修改姓名
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("user_name", userName);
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

    private void updateAccount() {
        UserService userService = new UserService(UserNameActivity.this);
        userService.updateUserName(userName, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新用户名成功");
                Toast.makeText(UserNameActivity.this, R.string.user_name_update_success, Toast.LENGTH_SHORT).show();
                // Writes the new name into the in-memory user model held by BaseApplication, so
                // later reads of mUserModel.fullName return it. This happens only after the server
                // accepts the change; the local path in the else branch does not touch the model.
                BaseApplication.getInstance().mUserModel.fullName = userName;
                Intent intent = new Intent();
                intent.putExtra("user_name", userName);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String message, Throwable e) {
                LogUtil.saveLog(UserNameActivity.class, null, "updateUserName", "fail because of:" + message);
                Log.d(TAG, "更新用户名失败");
                // On failure nothing is returned, and the screen stays open for another try.
                ToastUtils.show(UserNameActivity.this, message + ",修改姓名失败");
            }
        });
    }
}
