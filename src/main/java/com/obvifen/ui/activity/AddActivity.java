/*
 * Shows a found user's avatar, name and phone, and sends that user a request to be added as family
 * along with a short verification message. onCreate reads the UserModel passed under the intent
 * key "UserModel" and fills the views through init. It then sets up the title bar, whose
 * right-hand text becomes the send button, and limits the message to 32 characters. Tapping send
 * builds an AddUserModel from the user and the typed text and posts it through UserService.
 * Success closes the screen; failure logs and shows the server's message. Analytics page tracking
 * starts in onResume and ends in onPause.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.UserModel;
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
 *  申请添加亲友验证信息界面
 */
public class AddActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private UserModel userModel;
    private ImageView iv_head;
    private TextView tv_name;
    private TextView tv_number;
    private EditText et_verification;
    private AddUserModel addUserModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        // userModel must not be null, because init reads its fields right away; starting this
        // screen without the "UserModel" extra fails there.
        userModel = (UserModel) getIntent().getSerializableExtra("UserModel");
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_number = (TextView) findViewById(R.id.tv_number);
        et_verification = (EditText) findViewById(R.id.et_verification);
        // init writes to the four views looked up above, so it must run after those findViewById
        // calls.
        init();
        initTitleBar();

        et_verification.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Editable editable = et_verification.getText();

                int len = editable.length();
                // For example, pasting text that brings the field to 40 characters keeps only the
                // first 32 and shows the limit toast.
                if(len > 32)
                {
                    // The cursor end is read before setText, because setText replaces the text and
                    // the old selection would be lost.
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String text = editable.toString();
                    //截取新字符串
                    String newStr = text.substring(0,32);
                    // setText fires onTextChanged again, but the new length of 32 is not over 32,
                    // so this branch does not run a second time.
                    et_verification.setText(newStr);
                    editable = et_verification.getText();

                    //新字符串的长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if(selEndIndex > newLen)
                    {
                        selEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);

                    Toast.makeText(AddActivity.this, R.string.input_max_char, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void requestPermissionsLien() {

    }
    private  void requestAdd(){
        addUserModel = new AddUserModel();
        // The numeric id is turned into a string by concatenation, because the request model holds
        // it as text.
        addUserModel.targetAccountId=userModel.id+"";
        addUserModel.phone=userModel.phone;
        addUserModel.fullName=userModel.fullName;
        // The message can be empty; nothing here rejects an empty verification text.
        addUserModel.verificationInfo=et_verification.getText().toString();
        UserService userService=new UserService(AddActivity.this);
        userService.addFamilly(addUserModel, new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Toast.makeText(AddActivity.this,R.string.add_family_success,Toast.LENGTH_SHORT).show();
                // The screen closes only after the server confirms; on failure it stays open so
                // the user can retry.
                finish();
            }
            @Override
            public void onFailure(String strMsg, Throwable t) {
                LogUtil.saveLog(AddActivity.class,null,"addFamilly","fail because of:"+strMsg);
                // The server's message is shown with a fixed suffix that says adding the family
                // member failed.
                Toast.makeText(AddActivity.this, strMsg + ",添加家人失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void init(){
        // A null or empty image path skips the network load and shows the default head image
        // directly.
        if(!TextUtils.isEmpty(userModel.imagepath))
        {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String imagepath = userModel.imagepath;
            Log.e("imageUrl====",imagepath);
            // The stored path is relative and is prefixed with BasicService.URL. The options show
            // the default head while loading, for an empty URI and on failure, cache in memory and
            // on disk, and round the corners with radius 120.
            ImageLoader.getInstance().displayImage(BasicService.URL+imagepath,iv_head,options);
        }
        else {
            iv_head.setImageResource(R.mipmap.default_head_img);
        }
        tv_name.setText(userModel.fullName);
        tv_number.setText(userModel.phone);
    }

    /**
     * 初始化标题栏按钮
     */
    private void initTitleBar(){
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.add_verification);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        // The right text view is shown with the "send" label and routed to onClick, where it
        // triggers requestAdd; the right image is hidden instead.
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.send);
        tv_right.setOnClickListener(this);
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
            case R.id.tv_right:
                requestAdd();
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The page name given here must match the one passed to onPageEnd in onPause so the two
        // calls pair up.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }
}
