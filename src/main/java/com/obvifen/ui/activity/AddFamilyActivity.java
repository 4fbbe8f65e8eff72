/*
 * Looks up an account by phone number and, if one is found, opens AddActivity for it. Tapping the
 * add button calls requestUser, which sends the typed number to UserService.getUserByPhone. A
 * non-empty response is parsed by Gson into a UserModel, which is passed under "UserModel", and
 * this screen then finishes. An empty response or a failure posts a message code to handler, which
 * shows or hides the empty-result text and shows a toast. onDestroy clears any messages still
 * pending on handler.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * <p/>
 * 通过电话号码搜索用户，并申请添加为家人
 */
public class AddFamilyActivity extends BaseActivity implements View.OnClickListener
{
    public static final String TAG = "AddFamilyActivity";
    /**
     * These message codes are the values that handler's switch acts on.
     */
    public final static int MSG_SHOW_EMPTY = 1;
    public final static int MSG_HIDE_EMPTY = 2;
    public final static int MSG_REQUEST_FAILDE = 3;
    public final static int  MSG_REQUEST_FORBIDE= 4;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private EditText et_phone;
    private Button bt_add_request;
    private TextView tv_empty;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_familly);

        initView();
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
    protected void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending callback and message, so none reach handleMessage
        // after the activity is destroyed.
        if(handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initView(){
        et_phone = (EditText) findViewById(R.id.et_phone);
        bt_add_request = (Button) findViewById(R.id.bt_add_request);
        tv_empty = (TextView) findViewById(R.id.tv_empty);

        bt_add_request.setOnClickListener(this);
        initTitleBar();
    }

    private  void requestUser(){
        final String phone = et_phone.getText().toString();
        // An empty field sends no request and shows a tip instead.
        if(!TextUtils.isEmpty(phone)){
            UserService userService = new UserService(getApplicationContext());
            userService.getUserByPhone(phone,new HttpCallback<AsynClient.HttpResponse>() {
                @Override
                public void onSuccess(AsynClient.HttpResponse result) {
                    // An empty data string means no account matched the number.
                    if(!TextUtils.isEmpty(result.data.toString()))
                    {
                        Log.d(TAG,"成功获取家人信息");
                        String strUserJson = result.data.toString();
                        JsonParser parser = new JsonParser();
                        // The parsed result is thrown away, but the call still throws if the data
                        // is malformed or is not a JSON object, before Gson maps it.
                        parser.parse(strUserJson).getAsJsonObject();
                        Gson gson = new Gson();
                        UserModel userModel = gson.fromJson(strUserJson, UserModel.class);

                        // finish right after starting AddActivity removes this screen, so going
                        // back from AddActivity skips the search.
                        handler.sendEmptyMessage(MSG_HIDE_EMPTY);
                        Intent intent = new Intent(AddFamilyActivity.this,AddActivity.class);
                        intent.putExtra("UserModel",userModel);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Log.e(TAG,"获取家人信息为空");
                        // Shows the empty-result text and a toast that no family member was found.
                        handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                    }
                }
                @Override
                public void onFailure(String strMsg, Throwable t) {

                    LogUtil.saveLog(AddFamilyActivity.class,null,"getUserByPhone","fail because of:"+strMsg);

                    Log.e(TAG,"获取家人信息失败");
                    // Only a fixed failure toast is shown; strMsg goes to the saved log.
                    handler.sendEmptyMessage(MSG_REQUEST_FAILDE);
                    t.printStackTrace();
                }
            });
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.number_empty_tip, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 初始化标题栏按钮
     */
    private void initTitleBar(){
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.add_family);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_add_request:
                requestUser();
                break;
        }
    }

    @Override
    public void requestPermissionsLien() {

    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity,
     * normally the main thread, so handleMessage can touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_SHOW_EMPTY:
                    // The empty-result text stays visible until a later successful lookup sends
                    // MSG_HIDE_EMPTY.
                    tv_empty.setVisibility(View.VISIBLE);
                    Toast.makeText(AddFamilyActivity.this, R.string.add_family_empty, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_HIDE_EMPTY:
                    tv_empty.setVisibility(View.GONE);
                    break;
                case MSG_REQUEST_FAILDE:
                    Toast.makeText(AddFamilyActivity.this, R.string.get_family_fail, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_REQUEST_FORBIDE:
                    Toast.makeText(AddFamilyActivity.this, R.string.add_family_server_forbid, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };
}
