/*
 * Submits a service activation code and, on success, stores the session token and then refreshes
 * the cached user's VIP status and user limit. sendNumber posts the code through UserService and
 * parses the JSON reply. On success it stores the token, starts getUser_2 in the background and
 * opens ActivateResultActivity with the expiration time, then closes this screen. getUser_2 later
 * replaces the application's UserModel, sets the VIP flag by comparing the expiration time with
 * the current time, and stores the user limit.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InputActivateCodeActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = InputActivateCodeActivity.class.getSimpleName();

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_title_name;
    private TextView tv_right;
    private EditText et_code;
    private Button bt_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_input_activate_code);

        initTitleBar();
        et_code = (EditText) findViewById(R.id.et_code);
        bt_ok = (Button) findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(this);
    }

    /**
     * 提交激活码
     */
    private void sendNumber(){

        final String number = et_code.getText().toString();
        if(TextUtils.isEmpty(number)){
            Toast.makeText(this, R.string.activate_service_input_empty_toast, Toast.LENGTH_SHORT).show();
        }else {
            Log.d(TAG, "输入的序列号为：" + number);
            UserService service = new UserService(this);
            // The response body is read as a JSON object with a boolean "success". The
            // "expirationTime" and "token" fields are read only when it is true, and "message"
            // only when it is false.
            service.postActiviteInfo(number, new HttpCallback<AsynClient.HttpResponse>() {
                @Override
                public void onSuccess(AsynClient.HttpResponse response) {
                    //成功激活后，将激活码有效期传递到下一个activity
                    String bodyStr = response.data.toString();
                    try {
                        JSONObject jsonObject = new JSONObject(bodyStr);
                        boolean success = jsonObject.getBoolean("success");
                        // The token is stored before the user lookup starts. getUser_2 runs
                        // asynchronously, and this activity finishes without waiting for it.
                        if (success) {
                            String expirationTime = jsonObject.getString("expirationTime");
                            Log.d(TAG, "激活码有效期--" + expirationTime);
                            String token = jsonObject.getString("token");
                            PrefStore.setToken(InputActivateCodeActivity.this, token);
                            getUser_2();

                            Intent intent = new Intent(InputActivateCodeActivity.this, ActivateResultActivity.class);
                            intent.putExtra("expirationTime", expirationTime);
                            startActivity(intent);
                            InputActivateCodeActivity.this.finish();
                        } else {

                            // A rejected code shows the server's message, and the screen stays
                            // open so another code can be tried.
                            String errorMessage = jsonObject.getString("message");
                            ToastUtils.show(InputActivateCodeActivity.this, errorMessage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errorMessage, Throwable e) {
                    // A transport failure closes the screen without showing any message.
                    InputActivateCodeActivity.this.finish();
                }
            });
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.activate_service);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Back explicitly opens StepStoneActivity instead of only finishing this screen.
                startActivity(new Intent(InputActivateCodeActivity.this, StepStoneActivity.class));
                finish();
                break;
            case R.id.bt_ok:
                sendNumber();
                break;

        }
    }

    /**
     * 通过Account_id 获取User
     * 目的：保存vip状态
     */
    private void getUser_2() {
        // The service is built on the application instance, which outlives this activity; the
        // caller finishes the activity right after this request starts.
        UserService service = new UserService(BaseApplication.getInstance());
        service.getUserByAccountId(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                UserModel getUserModel = (UserModel) response.parse(UserModel.class);
                BaseApplication.getInstance().setUserModel(getUserModel);

                // The VIP flag is changed only when an expiration time is present; otherwise the
                // previously stored flag stays as it was. The user limit is stored afterwards in
                // either case.
                if(!TextUtils.isEmpty(getUserModel.expirationTime)) {
                    try {
                        // The expiration must match "yyyy-MM-dd HH:mm:ss" and is compared with the
                        // current time in epoch milliseconds.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        Date expires = formatter.parse(getUserModel.expirationTime);
                        long returnTime = expires.getTime();
                        long currentTime = curDate.getTime();

                        // Only a strictly later expiration counts as VIP; an expiration equal to
                        // the current millisecond sets the flag to false.
                        if (returnTime > currentTime) {
                            PrefStore.setVip(InputActivateCodeActivity.this, true);
                            Log.d(ActivateResultActivity.class.getSimpleName(), "激活成功，到期日为" + getUserModel.expirationTime);
                        } else {
                            PrefStore.setVip(InputActivateCodeActivity.this, false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                //限制用户
                PrefStore.setLimitUserNum(BaseApplication.getInstance(), getUserModel.limitUserNum.intValue());
            }

            @Override
            public void onFailure(String errorMessage, Throwable e) {

            }
        });
    }

    @Override
    public void requestPermissionsLien() {

    }
}
