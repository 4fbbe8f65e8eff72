/*
 * Runs a phone-number sign-up screen where the user enters a number, an image captcha, a
 * verification code and a password, then registers, logs in and loads the profile through a chain
 * of callbacks. Text watchers keep three emptiness flags in step with the inputs, and
 * updateRegisterButtonBg() reads them to enable or disable the register button. Requesting a code
 * goes through getInputcode() to getVerifyCode(), whose success starts a 60-second TimeCount that
 * locks the resend label. Registering goes register(), registerAccount(), login(),
 * getUserByAccountId(), each step started only from the previous step's success callback, with
 * results written to PrefStore.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qmuiteam.qmui.a.f;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Not read anywhere in this class.
	 */
	public static final int AGREEMEN_REQUEST_CODE = 101;
	private final String TAG = "RegisterActivity";
	private ImageView iv_left;
	private TextView tv_title_name;
	private ImageView iv_right;
	private TextView tv_right;
	private Button bt_register;
	private TextView tv_getcode;
	private TextView tv_protocol;
	private TextView tv_zhengce;
	private TextView tv_login;
	private EditText et_login_user;
	private EditText et_verification_code;
	private EditText et_login_pwd;
	private CheckBox cb_box;
	/**
	 * Refreshed from cb_box on every register() call, so it always reflects the checkbox at the
	 * moment of submitting.
	 */
	private boolean isAgreed = false;
	private View rootView;
	//是否有输入内容，如有输入内容，右面的删除图片显现，无输入内容时不显示
	private boolean isUserNameEmpty = true;
	/**
	 * All three flags start true, so the button begins disabled until each field has received
	 * text.
	 */
	private boolean isVerifiy_codeEmpty = true;
	private boolean isPWDEmpty = true;
	private ImageView iv_pwd_show_hide;
	/**
	 * Tracks which transformation is on et_login_pwd; the show/hide click flips it together with
	 * the icon.
	 */
	private boolean isPWDShow = false;
	private ImageView iv_del;
	//账号和密码输入时的最大字数
	private int NUMBER_MAX_LEN = 11;
	/**
	 * Matches the upper bound of the 4 to 12 character password rule checked in register().
	 */
	private int PWD_MAX_LEN = 12;
	
	private EditText pictureCode;
	private ImageView pictureCodeImg;
	private TextView changePictureCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_register);

		// Views must be bound by init() before getPictureCode() can load into pictureCodeImg and
		// before the layout listener runs.
		init();
		rootView = this.getWindow().getDecorView();
		// The decor view is observed so onGlobalLayout() runs after every layout pass, including
		// when the soft keyboard opens or closes.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		getPictureCode();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end calls are paired across onResume and onPause so each visit is counted
		// once by the analytics library.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	private void init() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_title_name.setText(R.string.register);
		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);

		tv_getcode = (TextView) findViewById(R.id.tv_getcode);
		tv_protocol = (TextView) findViewById(R.id.tv_protocol);
		tv_zhengce = (TextView) findViewById(R.id.tv_zhengce);
		tv_login = (TextView) findViewById(R.id.tv_login);
		et_login_user = (EditText) findViewById(R.id.et_login_user);
		et_verification_code = (EditText) findViewById(R.id.et_verification_code);
		et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		bt_register = (Button) findViewById(R.id.bt_register);
		iv_pwd_show_hide = (ImageView) findViewById(R.id.iv_pwd_show_hide);
		iv_del = (ImageView) findViewById(R.id.iv_del);
		pictureCode = (EditText) findViewById(R.id.picture_code);
		pictureCodeImg = (ImageView) findViewById(R.id.picture_code_img);
		changePictureCode = (TextView) findViewById(R.id.change_picture_code);

		cb_box = (CheckBox)findViewById(R.id.cb_box);
		tv_getcode.setOnClickListener(this);
		bt_register.setOnClickListener(this);
		tv_protocol.setOnClickListener(this);
		tv_zhengce.setOnClickListener(this);
		tv_login.setOnClickListener(this);

		iv_pwd_show_hide.setOnClickListener(this);
		iv_del.setOnClickListener(this);
		
		changePictureCode.setOnClickListener(this);

		// Must run after bt_register.setOnClickListener, because setting a listener makes the view
		// clickable; this call then sets it back to unclickable while the flags are still true.
		updateRegisterButtonBg();

		//检测输入内容改变的时候，，判断按钮是否回显删除图标
		et_login_user.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the trimmed text, so spaces are dropped only when a cut is made; for input
				// of 12 digits the first 11 are kept and the cursor moves to the end.
				String inputText = et_login_user.getText().toString().trim();
				//对输入的数字做长度限制
				if (inputText.length() > NUMBER_MAX_LEN) {
					ToastUtils.show(RegisterActivity.this, getString(R.string.input_too_much));
					inputText = inputText.substring(0, NUMBER_MAX_LEN);
					// setText fires this watcher again, but the second pass sees 11 characters and
					// does not cut, so it does not loop.
					et_login_user.setText(inputText);
					et_login_user.setSelection(inputText.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field, including through iv_del, hides the delete icon and disables
				// the button through updateRegisterButtonBg().
				if (TextUtils.isEmpty(s)) {
					isUserNameEmpty = true;
					iv_del.setVisibility(View.GONE);
				} else {
					isUserNameEmpty = false;
					iv_del.setVisibility(View.VISIBLE);
				}
				updateRegisterButtonBg();
			}
		});

		et_verification_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					isVerifiy_codeEmpty = true;
				} else {
					isVerifiy_codeEmpty = false;
				}
				updateRegisterButtonBg();
			}
		});

		et_login_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inputText = et_login_pwd.getText().toString().trim();
				//对输入的密码做长度限制
				if (inputText.length() > PWD_MAX_LEN) {
					ToastUtils.show(RegisterActivity.this, getString(R.string.input_too_much));
					inputText = inputText.substring(0, PWD_MAX_LEN);
					et_login_pwd.setText(inputText);
					et_login_pwd.setSelection(inputText.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					isPWDEmpty = true;
				} else {
					isPWDEmpty = false;
				}
				updateRegisterButtonBg();
			}
		});
	}

	//当用户名、验证码和密码都不为空时，注册按钮可点击
	private void updateRegisterButtonBg() {
		// Only checks that fields are non-empty; format and length rules are left to register().
		if (!isUserNameEmpty && !isVerifiy_codeEmpty && !isPWDEmpty) {
			bt_register.setClickable(true);
			bt_register.setBackgroundResource(R.drawable.bt_register_selector);
		} else {
			bt_register.setClickable(false);
			bt_register.setBackgroundResource(R.drawable.bt_register_uable);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_left:
				goBack();
				break;
			case R.id.bt_register:
				register();
				break;
			case R.id.tv_getcode:
				getInputcode();
				break;
			case R.id.tv_protocol://《用户协议》
				Intent userAgreementIntent = new Intent(this, UserAgreemetActivity.class);
				userAgreementIntent.putExtra("flag", UserAgreemetActivity.FLAG_AGREEMENT);/*协议类型：用户协议*/
				startActivity(userAgreementIntent);
				break;
			case R.id.tv_zhengce://隐私政策
				Intent userAgreementIntent1 = new Intent(this, UserAgreemetActivity.class);
				userAgreementIntent1.putExtra("flag", UserAgreemetActivity.FLAG_PRIVACY);/*协议类型：隐私政策*/
				startActivity(userAgreementIntent1);
				break;
			case R.id.tv_login:
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				break;
			case R.id.iv_pwd_show_hide:
				if (isPWDShow) {
					et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
					isPWDShow = false;
				} else {
					et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
					isPWDShow = true;
				}
				// Changing the transformation resets the cursor, so it is moved back to the end of
				// the text.
				et_login_pwd.setSelection(et_login_pwd.getText().length());// 更改密码样式，然后保持光标在结尾
				break;
			//清空输入内容  清空之后，按钮切换成不可点击的浅色背景
			case R.id.iv_del:
				// Setting empty text fires the watcher's afterTextChanged, which hides this icon
				// and disables the button.
				et_login_user.setText("");
				break;
			//刷新验证码
			case R.id.change_picture_code:
				getPictureCode();
				break;
			default:
				break;
		}
	}

	private void goBack() {
		// Opens the login screen rather than finishing this one, so the back arrow and back key
		// both lead to LoginActivity.
		startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// goBack() runs first and super.onKeyDown still receives the event afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取注册验证码
	 */
	private void getInputcode() {
		String inputphonenumber = et_login_user.getText().toString();
		String code = pictureCode.getText().toString();
		if (TextUtils.isEmpty(inputphonenumber)){
			ToastUtils.show(this, getString(R.string.phonenumber_hint));
		} else if (! Pattern.matches("^1\\d{10}$", inputphonenumber)) {
			ToastUtils.show(this, getString(R.string.input_right_phonenumber));
		} else if(TextUtils.isEmpty(code)) {
			ToastUtils.show(this, getString(R.string.picture_code_hint));
		} else {
			// getVerifyCode() reads both fields again instead of taking them as arguments, so it
			// relies on these checks having just passed.
			getVerifyCode();
		}
	}

	private void register() {
		String registerAccount = et_login_user.getText().toString();
		String registerAccountPwd = et_login_pwd.getText().toString();
		String verficode = et_verification_code.getText().toString();
		isAgreed = cb_box.isChecked();

		if (TextUtils.isEmpty(registerAccount)) {
			ToastUtils.show(this, getString(R.string.phonenumber_hint));
		} else if (!Pattern.matches("^1\\d{10}$", registerAccount)) {
			ToastUtils.show(this, getString(R.string.input_right_phonenumber));
		} else if (TextUtils.isEmpty(verficode)) {
			ToastUtils.show(this, getString(R.string.please_input_verificode));
		} else if (TextUtils.isEmpty(registerAccountPwd)) {
			ToastUtils.show(this, getString(R.string.please_input_pwd));
		} else if (registerAccountPwd.length()< 4 || registerAccountPwd.length()>12){
			ToastUtils.show(this, getString(R.string.please_ensure_4_12_pwd));
		} else if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", registerAccountPwd)){
			ToastUtils.show(this, getString(R.string.password_numbers_letters));
		} else if (! isAgreed){
			ToastUtils.show(this, getString(R.string.check));
		} else {
			// The trimmed phone number is stored before the request is sent, so it is kept even if
			// registration then fails.
			PrefStore.setNumber(et_login_user.getText().toString().trim());
			// register() is reached from onClick on the UI thread, where runOnUiThread runs the
			// Runnable at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					registerAccount();
				}
			});
		}
	}
	
	private void getPictureCode() {
		String imageUrl = BasicService.URL_PICTURE_CODE;
		// Memory and disk caching are turned off, so each call, including a refresh tap, requests
		// the image again rather than reusing a cached copy.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)   //设置下载的图片是否缓存在内存中  
			.cacheOnDisk(false)	    //true：设置下载的图片是否缓存在SD卡中；false：不缓存
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
		Log.e("imageUrl====", imageUrl);
		ImageLoader.getInstance().displayImage(imageUrl, pictureCodeImg, options);
	}

	/**
	 * 验证码
	 */
	private void getVerifyCode() {
		String inputphonenumber = et_login_user.getText().toString();
		String code = pictureCode.getText().toString();
		RegisterService service = new RegisterService(RegisterActivity.this);
		service.getRegisterVerifyCode(inputphonenumber, code, new HttpCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse data) {
				Log.d(TAG, "验证码获取成功");
				// Sixty one-second ticks drive the resend label; a new TimeCount is created on
				// each success.
				new TimeCount(60 * 1000, 1000).start();//倒计时周期1秒
			}

			@Override
			public void onFailure(String errorMsg, Throwable cause) {
				LogUtil.saveLog(RegisterActivity.class, null, "getVerifyCode", "fail because of:" + errorMsg);
				new ErrorService(RegisterActivity.this).registerError(errorMsg);
				// On failure the label is made clickable again so the user can retry straight
				// away.
				tv_getcode.setText(R.string.getverficode_again);
				tv_getcode.setClickable(true);
			}
		});
	}

	/**
	 * 注册账号
	 */
	private void registerAccount(){
		String phone = et_login_user.getText().toString();
		String verifyCode = et_verification_code.getText().toString();

		RegisterModel registerModel = new RegisterModel();
		registerModel.phone = phone;
		registerModel.verifyCode = verifyCode;
		// The locked flag and the fixed code string are sent unchanged with every registration.
		registerModel.locked = true;
		registerModel.password = et_login_pwd.getText().toString();
		registerModel.code = "100001";

		RegisterService service = new RegisterService(RegisterActivity.this);
		service.register(registerModel, new HttpCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse data) {
				Toast.makeText(RegisterActivity.this, getString(R.string.regidther_success), Toast.LENGTH_SHORT).show();
				//调用登录接口
				login(et_login_user.getText().toString(),et_login_pwd.getText().toString());
			}

			@Override
			public void onFailure(String errorMsg, Throwable cause) {
				LogUtil.saveLog(RegisterActivity.class, null, "registerAccount", "fail because of:" + errorMsg);
				Log.d(TAG, "注册--" + errorMsg);
				ErrorService errorService = new ErrorService(RegisterActivity.this);
				errorService.registerError(errorMsg);
			}
		});
	}

	private void login(String loginName, String loginPassword){
		LoginService service = new LoginService(RegisterActivity.this);
		service.login(loginName, loginPassword, new HttpCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse data) {
				//登录成功
				LoginResultModel loginResultModel = (LoginResultModel) data.parse(LoginResultModel.class);
				// The token, account id and login flag are stored before getUserByAccountId() is called.
				// VIP is first set to false; getUserByAccountId() overwrites it once the expiration time is
				// known.
				PrefStore.setToken(RegisterActivity.this, loginResultModel.token);
				PrefStore.setFirstRegister(true, RegisterActivity.this);
				PrefStore.setVip(RegisterActivity.this, false);
				PrefStore.setAccountId(RegisterActivity.this, String.valueOf(loginResultModel.accountId));
				PrefStore.setHasLogin(true, RegisterActivity.this);
				getUserByAccountId();
			}

			@Override
			public void onFailure(String errorMsg, Throwable cause) {
				LogUtil.saveLog(RegisterActivity.class, null, "login", "fail because of:" + errorMsg);
				Log.d(TAG, "登录失败");
				// The server's error text is shown directly to the user.
				ToastUtils.show(RegisterActivity.this, errorMsg);
			}
		});
	}

	/**
	 * 调用第二个获取user的接口
	 */
	private void getUserByAccountId(){
		// Uses the application context, so the service is not tied to this activity, which may be
		// finished by the success branch.
		UserService service = new UserService(BaseApplication.getInstance());
		service.getUserByAccountId(new HttpCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse data) {
				Log.d(TAG, "获取用户信息成功");
				UserModel userModel = (UserModel) data.parse(UserModel.class);
				// The parsed profile is stored app-wide before the VIP check, so it is available
				// whichever branch follows.
				BaseApplication.getInstance().setUserModel(userModel);

				//判断用户是否是VIP
				boolean isVip = false ;
				// With an empty expirationTime, or text that does not match "yyyy-MM-dd HH:mm:ss",
				// isVip stays false.
				if (!TextUtils.isEmpty(userModel.expirationTime)) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis());
					try {
						Date endDate = format.parse(userModel.expirationTime);
						// Compared in milliseconds with the device clock, a time one minute ahead
						// gives VIP and one already past does not.
						if (endDate.getTime() > curDate.getTime()) {
							//VIP未到期
							isVip = true;
							Log.d(TAG,"该用户为VIP，到期日为" + userModel.expirationTime);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// Overwrites the false value written in login() with the computed result.
				PrefStore.setVip(BaseApplication.getInstance(), isVip);
				//用户允许的最多设备数
				PrefStore.setLimitUserNum(BaseApplication.getInstance(), userModel.limitUserNum);

				// A profile with no full name is sent to UserMessageActivity with userFlag "2",
				// and this screen is closed; a named user gets no navigation here.
				if(TextUtils.isEmpty(userModel.fullName)){
					Intent personIntent = new Intent(RegisterActivity.this, UserMessageActivity.class);
					personIntent.putExtra("userModel", userModel);
					personIntent.putExtra("userFlag", "2");
					startActivity(personIntent);
					finish();
					return;
				}
			}

			@Override
			public void onFailure(String errorMsg, Throwable cause) {
				LogUtil.saveLog(LoginActivity.class, null, "getUser", "fail because of:" + errorMsg);
				Log.d(TAG, "getuser失败");
				ToastUtils.show(RegisterActivity.this, errorMsg);
			}
		});
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = rootView.getRootView().getHeight();
		// The difference between the root view height and the visible frame is the part hidden by
		// system bars or the keyboard.
		int heightDiference = screenHeight - r.height();

		// Anything larger than the rounded value from f.a(this, 100) is treated as the keyboard
		// being shown.
		boolean isKeyboardShowing = heightDiference > Math.round(f.a(this, 100));
		int[] et_location = new int[2];
		if (isKeyboardShowing){
			// The password field's screen position is read into et_location only while the
			// keyboard counts as showing.
			et_login_pwd.getLocationOnScreen(et_location);
		}
	}

	@Override
	public void requestPermissionsLien() {

	}

	/**
	 * An inner class, so it can update tv_getcode on the enclosing activity directly.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Set on every tick, so the label stays unclickable for the whole countdown.
			tv_getcode.setClickable(false);
			// Integer division drops the remainder: 45500 ms left is shown as 45 followed by the
			// suffix text.
			tv_getcode.setText(millisUntilFinished / 1000 + getString(R.string.getverficode_again_time));
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the label again offers a fresh request and accepts clicks.
			tv_getcode.setText(R.string.getverficode_again);
			tv_getcode.setClickable(true);
		}
	}
}
