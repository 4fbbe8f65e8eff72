/*
 * Edits the user's weight as a whole number from 0 to 200 and either saves it to the server or
 * hands it back to the caller. It reuses the name-editing layout, with the hint line showing the
 * unit. An input filter checks every edit before it reaches the field and drops non-digits and any
 * result over 200. On save, an empty field is refused. With "userFlag" equal to "1" the parsed
 * number goes to UserService, and the result is returned only on success. Otherwise the text is
 * returned at once as the "user_weight" extra.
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

public class UserWeightActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    private ImageView deleteNameBtn;
    private EditText name;
    private TextView hintText;
    public static final String TAG = "UserWeightActivity";
    String userFlag;
    /**
     * Captured from the field on each save press. updateAccount parses it and the success callback
     * returns it, so both see the same text.
     */
    private String userWeight;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delete button clears the field, and hint_text is reused to show the weight unit
        // instead of a name hint.
        setContentView(R.layout.user_name_layout);
        initTitleBar();
        deleteNameBtn = (ImageView) findViewById(R.id.delete_name_btn);
        name = (EditText) findViewById(R.id.name);
        hintText = (TextView) findViewById(R.id.hint_text);
        deleteNameBtn.setOnClickListener(this);
        hintText.setText(R.string.user_weight_unit);

        Intent intent = getIntent();
        String weight = intent.getStringExtra("weight");
        userFlag = intent.getStringExtra("userFlag");
        // This only asks the keyboard for digits. The filter below is what actually limits the
        // content.
        name.setInputType(InputType.TYPE_CLASS_NUMBER);
        name.setHint(R.string.user_weight_hint);
        // The text is set before setFilters runs, so the starting value is not checked against the
        // 200 limit. The "weight" extra is expected to be present, because its length is used to
        // put the cursor at the end.
        name.setText(weight);
        name.setSelection(weight.length());

        // Returning null keeps the edit as typed, and returning "" drops the inserted text.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String nowStr = source.toString().trim();
                // matches() must match the whole string, so the inserted text passes only if it is
                // a single digit. Pasting "75" at once is refused with a toast. Deletions have an
                // empty source and skip this check.
                if (!TextUtils.isEmpty(nowStr) && !nowStr.matches("[0-9]")) {
                    Toast.makeText(UserWeightActivity.this, R.string.user_height_input_type_toast, Toast.LENGTH_SHORT).show();
                    return "";
                }
                // The candidate is the current text with the new digit put in place of dest[dstart,
                // dend). For example, "19" + "5" at the end gives 195, which is kept, while "1" put
                // before "20" gives 120, also kept, and "20" + "1" gives 201, which is refused. For
                // a deletion it is the remaining text, so deleting is not refused here.
                String value = (dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length())).trim();
                if (!TextUtils.isEmpty(value)) {
                    if (Integer.valueOf(value) <= 200) {
                        return null;
                    } else {
                        Toast.makeText(UserWeightActivity.this, R.string.user_weight_max_toast, Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                // An empty result, such as after deleting the last digit, is allowed here. The
                // save button is what refuses it.
                return null;
            }
        };
        // setFilters replaces any filters the layout may have set on this field, so this filter is
        // the only one in force.
        name.setFilters(new InputFilter[]{filter});
    }


    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.user_weight_tip);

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

            case R.id.delete_name_btn:
                // Clearing passes the filter because the resulting empty value is accepted.
                name.setText("");
                break;

            case R.id.tv_right:

                // Apart from an unedited starting value, the filter has already limited this text
                // to digits worth at most 200.
                userWeight = name.getText().toString();

                if (TextUtils.isEmpty(userWeight)) {
                    ToastUtils.show(this, getString(R.string.user_weight_enter_toast));
                    return;
                }
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    Intent intent = new Intent();
                    // Unlike the gender screen, the result here is the text itself, not an
                    // integer.
                    intent.putExtra("user_weight", userWeight);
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
     * 修改体重
     */
    private void updateAccount() {
        UserService userService = new UserService(this);

        // The server receives the parsed integer, but the caller gets the text unchanged. For
        // example, "075" sends 75 and returns "075".
        userService.updateWeight(Integer.valueOf(userWeight), new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新体重成功");

                Toast.makeText(UserWeightActivity.this, R.string.user_weight_update_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("user_weight", userWeight);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String error, Throwable t) {
                LogUtil.saveLog(UserWeightActivity.class, null, "updateWeight", "fail because of:" + error);
                Log.d(TAG, "更新体重失败");
                ToastUtils.show(UserWeightActivity.this, error + ",修改失败");
            }
        });
    }
}
