/*
 * Drives the login screen: it collects an account number and password, keeps the login button's
 * look and clickability in step with whether both fields hold text, and on a click checks the
 * input, the agreement checkbox and the network before calling LoginService. A successful login
 * stores the token, its expiry time, account id, code and user limit in PrefStore, then chains
 * into UserService to fetch the user, which sets the VIP flag and routes to MainActivity or
 * UserMessageActivity. Two TextWatchers cap the field lengths and strip spaces from the password.
 * A global layout listener scrolls the root layout so the password field stays above the soft
 * keyboard.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.EditTextHighlighter;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.qmuiteam.qmui.a.f;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 登录activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
    private final String TAG = "LoginActivity";
    private ImageView iv_logo;
    private TextView tv_protocol, tv_zhengce;
    private Button bt_login;
    private ImageView iv_pwd_show_hide, iv_del;
    private EditText et_login_user, et_login_pwd;
    private LinearLayout ll_root;
    private ScrollView sv;
    private TextView forget_password_txt, register_account_txt;
    private View rootView;
    /**
     * Account text captured at the last login attempt.
     */
    String user;

    private UserModel userModel;
    private CheckBox cb_box;

    int code ;

    ArrayList<UserModel> userList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        code = 0x12;
        checkAppForUpdate();

        int rotatedFabThreshold = Math.round(f.a(this, 100));
        //1.获取最外层的根视图
        rootView = this.getWindow().getDecorView();
        //2.添加布局改变监听器
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void requestPermissionsLien()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Page-level and session-level analytics calls here are paired with their end counterparts
        // in onPause.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    /**
     * Converts a hex string into bytes two characters at a time, e.g. "0aff" gives 0x0A then
     * (byte) 0xFF. The loop count is length / 2, so an odd trailing character is ignored, and a
     * pair that is not hex makes parseInt throw NumberFormatException.
     */
    byte[] hexToBytes(String hex)
    {
        byte[] bs = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++)
        {
            String subStr = hex.substring(i * 2, i * 2 + 2);
            bs[i] = (byte) (Integer.parseInt(subStr, 16) & 0xFF);
        }
        return bs;
    }

    /**
     * Whether the password is currently shown as plain text; onClick toggles it from the eye icon.
     */
    private boolean isPWDShow = false;
    /**
     * Both empty flags start true and are updated by the two text watchers; updateLoginButtonBg
     * reads them together.
     */
    private boolean isUserNameEmpty = true;
    private boolean isPWDEmpty = true;

    private void init()
    {
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        sv = (ScrollView) findViewById(R.id.sv);
        et_login_user = (EditText) findViewById(R.id.et_login_user);
        et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
        bt_login = (Button) findViewById(R.id.bt_login);

        forget_password_txt = (TextView) findViewById(R.id.forget_password_txt);
        register_account_txt = (TextView) findViewById(R.id.register_account_txt);
        iv_pwd_show_hide = (ImageView) findViewById(R.id.iv_pwd_show_hide);
        iv_del = (ImageView) findViewById(R.id.iv_del);
        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_zhengce = (TextView) findViewById(R.id.tv_zhengce);
        cb_box = (CheckBox) findViewById(R.id.cb_box);

        tv_protocol.setOnClickListener(this);
        tv_zhengce.setOnClickListener(this);

        et_login_user.setHighlightColor(getResources().getColor(R.color.gray_6));
        et_login_pwd.setHighlightColor(getResources().getColor(R.color.gray_6));

        EditTextHighlighter loginEditTextHighlighter = new EditTextHighlighter(et_login_user, getResources().getColor(R.color.gray_6), 16);
        EditTextHighlighter pwdEditTextHighlighter = new EditTextHighlighter(et_login_pwd, getResources().getColor(R.color.gray_6), 16);
        loginEditTextHighlighter.highlight();
        pwdEditTextHighlighter.highlight();

        bt_login.setOnClickListener(this);
        forget_password_txt.setOnClickListener(this);
        register_account_txt.setOnClickListener(this);
        iv_pwd_show_hide.setOnClickListener(this);
        iv_del.setOnClickListener(this);

        // Marks the first launch as done each time this screen is built.
        PrefStore.setFirstLaunch(this, false);
        // The watchers are attached before the stored number is filled in below, so that setText
        // already runs afterTextChanged, which shows the delete icon and refreshes the button
        // state.
        et_login_user.addTextChangedListener(new PhoneEditChangedListener());
        et_login_pwd.addTextChangedListener(new PWDEditChangedListener());

        String phoneNumber = PrefStore.getNumber();

        if (!TextUtils.isEmpty(phoneNumber))
        {
            et_login_user.setText(phoneNumber);
            et_login_user.setSelection(phoneNumber.length());
        }

        // For password input, an empty source, as sent for deletions, is replaced by an empty
        // string, and any other input is accepted unchanged by returning null.
        et_login_pwd.setFilters(new InputFilter[]{new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {

                if (TextUtils.isEmpty(source.toString()))
                {
                    // 返回空字符串，即没有任何效果
                    return "";
                }
                return null;
            }
        }});
    }

    /**
     * 用户操作
     *
     * @param view
     */
    @Override
    public void onClick(View view)
    {
        Intent intent = null;
        // Routes each clickable view. The register link also finishes this activity, while the
        // other links leave it on the back stack.
        switch (view.getId())
        {
            case R.id.tv_protocol:// 用户协议
                intent = new Intent(LoginActivity.this, UserAgreemetActivity.class);
                intent.putExtra("flag", UserAgreemetActivity.FLAG_AGREEMENT);
                startActivity(intent);
                break;
            case R.id.tv_zhengce://用户政策
                intent = new Intent(LoginActivity.this, UserAgreemetActivity.class);
                intent.putExtra("flag", UserAgreemetActivity.FLAG_PRIVACY);
                startActivity(intent);
                break;
            case R.id.bt_login:
                login();
                break;
            case R.id.forget_password_txt: // 忘记密码
                intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.register_account_txt:// 注册用户
                intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.iv_pwd_show_hide:
                if (isPWDShow)
                {
                    et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
                    isPWDShow = false;
                } else
                {
                    et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
                    isPWDShow = true;
                }
                // Puts the cursor back at the end of the password after the display mode switches.
                et_login_pwd.setSelection(et_login_pwd.getText().length());
                break;
            case R.id.iv_del:
                et_login_user.setText("");
                break;
            default:
                break;
        }
    }

    boolean isAgreed;

    /**
     * 登录请求操作
     */
    private void login()
    {
        // Validation runs in a fixed order: account, then password, then agreement checkbox. It
        // stops at the first failure with a toast, and the number is only saved once all three
        // pass.
        user = et_login_user.getText().toString();
        String password = et_login_pwd.getText().toString();
        isAgreed = cb_box.isChecked();
        Log.d("loginservice====", user);
        if (TextUtils.isEmpty(user))
        {
            Log.e(TAG, "Account or password is empty");
            ToastUtils.show(this, getString(R.string.phonenumber_hint));
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            ToastUtils.show(this, getString(R.string.password_little_title));
            return;
        }
        if (!isAgreed)
        {
            ToastUtils.show(this, getString(R.string.check));
            return;
        }

        // The number is remembered even if the network check below then fails, so it is prefilled
        // the next time this screen opens.
        PrefStore.setNumber(user);

        if (!NetworkUtils.isNetworkAvailable())
        {
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog shown here is hidden when login fails, after a successful login, or
        // in onDestroy.
        LoadingDialog.createLoadingDialog(this, getString(R.string.logining));
        LoginService service = new LoginService(this);
        //登录接口调用
        service.login(user, password, new HttpCallback<AsynClient.HttpResponse>()
        {
            @Override
            public void onSuccess(AsynClient.HttpResponse data)
            {
                Log.d(TAG, "登录成功");
                LoginResultModel loginResultModel = (LoginResultModel) data.parse(LoginResultModel.class);
                Date date = new Date();
                // expired is treated as seconds from now, e.g. 7200 gives the current time plus
                // 7,200,000 ms. The 1000L literal keeps the product in long arithmetic.
                long tokenExpired = date.getTime() + loginResultModel.expired * 1000L;
                long accountId = loginResultModel.accountId;
                int limitUserNum = loginResultModel.limitUserNum;
                String token = loginResultModel.token;
                //保存token,相关信息,数量
                PrefStore.setTokenDeadline(LoginActivity.this, tokenExpired);
                PrefStore.setToken(LoginActivity.this, token);
                PrefStore.setAccountId(LoginActivity.this, String.valueOf(accountId));
                // This local code shadows the field of the same name; only the response value is
                // stored.
                int code = loginResultModel.code;
                PrefStore.setCode(LoginActivity.this, String.valueOf(code));
                PrefStore.setLimitUserNum(LoginActivity.this, limitUserNum);
                // The dialog is hidden before the user fetch starts, so it is no longer shown
                // while getUserByAccountId runs or if that call fails.
                LoadingDialog.hideLoadingDialog();
                //登录成功
                PrefStore.setHasLogin(true, LoginActivity.this);

                //获取用户信息,调用下个接口
                getUserByAccountId();
                Log.i("LoginActivity",limitUserNum + ",limitUserNum=" + PrefStore.getLimitUserNum(LoginActivity.this));


            }

            @Override
            public void onFailure(String code, Throwable throwable)
            {
                // On failure the code is logged and passed to ErrorService before the dialog is
                // hidden, and the user stays on this screen.
                LogUtil.saveLog(LoginActivity.class, null, "login", "fail because of:" + code);
                throwable.printStackTrace();
                new ErrorService(LoginActivity.this).registerError(code);
                LoadingDialog.hideLoadingDialog();
            }
        });
    }


    /**
     * Called only from the login success callback, after the token and account id have been
     * stored.
     */
    private void getUserByAccountId()
    {

        UserService service = new UserService(this);


        service.getUserByAccountId(new HttpCallback<AsynClient.HttpResponse>()
        {
            @Override
            public void onSuccess(AsynClient.HttpResponse data)
            {

                Log.d(TAG, "获取用户信息成功");
                // The parsed user is stored on the application instance before the VIP check runs.
                userModel = (UserModel) data.parse(UserModel.class);
                boolean isVip = false;
                BaseApplication.getInstance().setUserModel(userModel);
                // VIP holds only when expirationTime parses in the yyyy-MM-dd HH:mm:ss pattern and
                // lies after the current time. A time one day ahead sets isVip, while a past,
                // empty or unparseable value leaves it false; a ParseException is only printed.
                if (!TextUtils.isEmpty(userModel.expirationTime))
                {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                    Date now = new Date(System.currentTimeMillis());
                    try
                    {
                        Date d2 = df.parse(userModel.expirationTime);
                        if (d2.getTime() > now.getTime())
                        {
                            Log.d(TAG, "该用户为VIP，到期日为" + userModel.expirationTime);
                            isVip = true;
                        }
                    } catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
                PrefStore.setVip(BaseApplication.getInstance(), isVip);
                // The user limit from this response overwrites the one saved from the login
                // response.
                PrefStore.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);
                Intent intent;
                // A user with a full name goes to MainActivity. Otherwise UserMessageActivity
                // receives the model and userFlag "2". Both paths finish this activity.
                if (!TextUtils.isEmpty(userModel.fullName))
                {
                    intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else
                {
                    intent = new Intent(LoginActivity.this, UserMessageActivity.class);
                    intent.putExtra("userModel", userModel);
                    intent.putExtra("userFlag", "2");
                    startActivity(intent);
                    finish();
                }


            }

            @Override
            public void onFailure(String code, Throwable throwable)
            {
                // On failure the user stays on this screen, told why, with the login already
                // stored by onSuccess.
                LogUtil.saveLog(LoginActivity.class, null, "getUser", "fail because of:" + code);
                Log.d(TAG, "getuser失败");
                // The toast shows the raw failure code string.
                ToastUtils.show(LoginActivity.this, code);
            }
        });
    }


    class PhoneEditChangedListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The text is trimmed before its length is compared with NUMBER_MAX_LEN (11). A
            // 12-character entry is cut to its first 11 characters, and that setText re-enters
            // this watcher, which then finds no excess.
            String inputNumber = et_login_user.getText().toString().trim();
            if (inputNumber.length() > NUMBER_MAX_LEN)
            {
                ToastUtils.show(LoginActivity.this, getString(R.string.input_too_much));
                String cutStr = inputNumber.substring(0, NUMBER_MAX_LEN);
                et_login_user.setText(cutStr);
                et_login_user.setSelection(cutStr.length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Shows or hides the delete icon and sets the username flag from the current field
            // content.
            if (TextUtils.isEmpty(et_login_user.getText().toString()))
            {
                isUserNameEmpty = true;
                iv_del.setVisibility(View.GONE);
            } else
            {
                isUserNameEmpty = false;
                iv_del.setVisibility(View.VISIBLE);
            }
            updateLoginButtonBg();
        }
    }

    class PWDEditChangedListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String inputNumber = et_login_pwd.getText().toString().trim();
            // Same cap as for the account, but with PWD_MAX_LEN (12): a 13th character is cut off
            // and the cursor moved to the end.
            if (inputNumber.length() > PWD_MAX_LEN)
            {
                ToastUtils.show(LoginActivity.this, getString(R.string.input_too_much));
                String cutStr = inputNumber.substring(0, PWD_MAX_LEN);
                et_login_pwd.setText(cutStr);
                et_login_pwd.setSelection(cutStr.length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            //去除密码中的空格
            if (editable.toString().contains(" "))
            {
                // Splitting on single spaces and rejoining drops every space, e.g. "ab c d"
                // becomes "abcd". The setText call re-enters this method, which then finds no
                // space and updates the flags before the outer call does the same.
                String[] parts = editable.toString().split(" ");
                String withoutSpaces = "";
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < parts.length; i++)
                {
                    sb.append(parts[i]);
                }
                withoutSpaces = sb.toString();
                et_login_pwd.setText(withoutSpaces);
                et_login_pwd.setSelection(withoutSpaces.length());
            }

            // The flag is read after any space removal, so a password made only of spaces counts
            // as empty.
            if (TextUtils.isEmpty(et_login_pwd.getText().toString()))
            {
                isPWDEmpty = true;
            } else
            {
                isPWDEmpty = false;
            }
            updateLoginButtonBg();
        }
    }

    /**
     * Length caps used by the two text watchers: 11 characters for the account, 12 for the
     * password.
     */
    private int NUMBER_MAX_LEN = 11;
    private int PWD_MAX_LEN = 12;

    @Override
    public void onGlobalLayout()
    {
        // Infers the soft keyboard from how much of the root view's height lies outside the
        // visible frame. For example, a 2000 px root with a 1200 px visible frame gives 800 px,
        // which counts as a keyboard when it exceeds the threshold from f.a(this, 100).
        Rect r = new Rect();
        //2.获取到程序显示的区域
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        int keypadHeight = screenHeight - r.height();
        boolean isKeyboardShowing = keypadHeight > Math.round(f.a(this, 100));
        // Every layout pass reruns this check, so hiding the keyboard resets the scroll to the
        // top.
        if (isKeyboardShowing)
        {
            // distanceY is how far the password field's bottom edge falls below the visible frame.
            // With its top at 1150, a height of 100 and a visible bottom of 1200, the layout
            // scrolls up by 50 px. A field that is already visible gives zero or less, and no
            // scroll happens.
            int[] location = new int[2];
            //3.获取输入框的位置
            et_login_pwd.getLocationOnScreen(location);
            //4.计算需要移动的距离(输入框底部超出可见区域的高度)
            int distanceY = location[1] - r.bottom + et_login_pwd.getHeight();
            //5.如果需要移动的的距离大于0,则移动
            if (distanceY > 0)
            {
                //6.滚动偏移 distanceY
                ll_root.scrollTo(0, distanceY);
            }
        } else
        {
            //7.键盘没显示
            ll_root.scrollTo(0, 0);
        }
    }

    private void updateLoginButtonBg()
    {
        // The button is clickable and uses the active selector only when both fields hold text. If
        // either field is empty, it reverts to the plain background and stops taking clicks.
        if (isUserNameEmpty || isPWDEmpty)
        {
            bt_login.setClickable(false);
            bt_login.setBackgroundResource(R.drawable.bt_normal);
        } else
        {
            bt_login.setClickable(true);
            bt_login.setBackgroundResource(R.drawable.bt_login_selector);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false without calling the superclass, so this activity handles no key presses
        // itself.
        return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Hides the shared loading dialog in case the activity is destroyed while a request is
        // still running.
        LoadingDialog.hideLoadingDialog();
    }
}
