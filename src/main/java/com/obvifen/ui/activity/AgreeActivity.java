/*
 * Shows an incoming family request and lets the user accept it. onCreate reads the AddUserModel
 * passed under "AddUserModel" and at once marks the request as read on the server using its id. It
 * then fills in the requester's name, phone, verification message and avatar. Tapping the agree
 * button sends the requester's accountId to UserService.agreeAddRequest. Success shows a toast and
 * closes the screen; failure logs and shows the server's message.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

/**
 * <p/>
 *  同意申请请求
 */
public class AgreeActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private AddUserModel addUserModel;
    private ImageView iv_head;
    private TextView tv_name;
    private TextView tv_number;
    private TextView tv_verification;
    private Button bt_agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        // addUserModel must not be null, because its id is read on the next line.
        addUserModel = (AddUserModel) getIntent().getSerializableExtra("AddUserModel");
        // This runs before any view setup, so the request is marked as read as soon as the screen
        // opens, whether or not the user agrees.
        updateReadFlag(addUserModel.id);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        bt_agree=(Button) findViewById(R.id.bt_agree);

        tv_name.setText(addUserModel.fullName);
        tv_number.setText(addUserModel.phone);
        // This shows the verification message the requester typed when sending the request.
        tv_verification.setText(addUserModel.verificationInfo);
        // The avatar follows the same rules as in AddActivity: a relative path prefixed with
        // BasicService.URL, the default head for an empty path or a failed load, and rounded
        // corners.
        if(!TextUtils.isEmpty(addUserModel.imagepath))
        {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String imagepath = addUserModel.imagepath;
            Log.e("imageUrl====",imagepath);
            ImageLoader.getInstance().displayImage(BasicService.URL+imagepath,iv_head,options);
        }
        else {
            iv_head.setImageResource(R.mipmap.default_head_img);
        }
        initTitleBar();
        bt_agree.setOnClickListener(this);
    }



    @Override
    public void requestPermissionsLien() {

    }
    private  void agreeRequest(){
        UserService userService = new UserService(this);
        // Agreeing passes accountId, the requester's account, whereas marking as read uses id, the
        // request record.
        userService.agreeAddRequest(addUserModel.accountId,new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Toast.makeText(AgreeActivity.this, R.string.agree_add_success, Toast.LENGTH_SHORT).show();
                // The screen closes only on success; on failure it stays open so the user can tap
                // agree again.
                finish();
            }
            @Override
            public void onFailure(String strMsg, Throwable t) {
                LogUtil.saveLog(AgreeActivity.class,null,"agreeAddRequest","fail because of:"+strMsg);
                // The server's message is shown exactly as received, with no added text.
                Toast.makeText(AgreeActivity.this, strMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    /**
     * 将该申请标记为已读
     */
    private void updateReadFlag(String recordId)
    {
        // Both callbacks are empty. The screen shows the same thing whether or not marking as read
        // succeeds. The argument is the request record's id, addUserModel.id.
        UserService userService = new UserService(this);
        userService.updateReadFlag(recordId,new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
            }
            @Override
            public void onFailure(String strMsg, Throwable t) {
            }
        });
    }

    /**
     * 初始化标题栏按钮
     */
    private void initTitleBar(){
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        // Unlike AddActivity, the right text view keeps its layout defaults here; acceptance goes
        // through bt_agree instead.
        tv_title_name.setText(R.string.new_familly);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_left:
                finish();
                break;
            // iv_right is hidden in initTitleBar, and this case does nothing.
            case R.id.iv_right:
                break;
            case R.id.bt_agree:
                agreeRequest();
                break;
        }
    }


}
