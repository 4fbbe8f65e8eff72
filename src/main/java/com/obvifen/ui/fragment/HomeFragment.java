/*
 * Drives the home screen of an ECG patch app: it shows the bound device's name, Bluetooth icon and
 * battery level, the user's name, avatar and pacemaker badge, and a pager of three measurement
 * tabs. Battery and network broadcasts, connection-view changes and a lead-off EventBus event turn
 * alarm conditions into delayed UPDATE_EVENT_BEGIN or UPDATE_EVENT_END messages for the
 * main-thread handler. That handler keeps the active alarm texts in alarmSet and swaps the title
 * bar for a scrolling alarm strip. On each resume the fragment re-reads the bound device, rebinds
 * user data and asks the server for an unfinished record. When the patch later reports standby,
 * that record is closed: any local ECG bytes not yet acknowledged are uploaded on a worker thread,
 * and then the measurement is closed on the server. Receivers and EventBus are registered in
 * onCreate and onCreateView and released in onDestroy, which also drops pending handler messages.
 */
package com.obvifen.ui.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.event.DeviceCommandEvent;
import com.obvifen.event.EcgTestEvent;
import com.obvifen.event.Item;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.EcgTestManager;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.StepStoneActivity;
import com.obvifen.ui.activity.TutorialsImagesActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.PushDataTask;
import com.obvifen.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every clickable view wired in initView; the nested receivers read
 * and write this instance's fields directly until onDestroy unregisters them.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "HomeFragment";

	/**
	 * Handler message codes. BEGIN adds msg.obj, an alarm text, to alarmSet; END removes it;
	 * TEST_END clears all alarms. Senders put the alarm string in msg.obj.
	 */
	public static final int UPDATE_EVENT_BEGIN = 100;
    public static final int UPDATE_EVENT_END = 101;
    public static final int TEST_END = 102;
	
	public FitpatchModel fitpatchModel = null;
	/**
	 * Set by the battery receiver: true when battery/10 is 0 or 1, so a reading of 0 to 19 counts
	 * as low; it decides whether BEGIN or END is sent for the low-power text.
	 */
	public boolean isPowerLow;
	
	/**
	 * Kept equal to the shown pager page by onPageSelected, by tab clicks and by hideBindView.
	 */
	public int posItem = 0;// 测量模式Tab位置，默认实时监测
	/**
	 * NetworkUtils types 2, 3 and 4 all collapse to 2 here; any other type leaves the previous
	 * value in place.
	 */
	public int netChanged = 0;// 网络状态 0：未联网 1：wifi连接 2：流量连接
	private BleConnectedStateReceiver receiver;
	private NetChangedReceiver netChangeReciver;
	private FitPatchBroadcastReceiver fitPatchBroadcastReciver;
	
	public boolean isMeasuring = false;// 是否开始了心电测量

	private boolean isVIP = false;

    private ViewPagerAdapter viewPagerAdapter;
	private FragmentManager fragmentManager;
	private List<Fragment> fragmentList;
	private RealTimeTestFragment realTimeTestFragment;
	private QuicklyTestFragment quicklyTestFragment;
	private OfflineTestFragment  offlineTestFragment;
	/**
	 * Last selected page; hideBindView puts the pager back on this page and re-highlights its tab
	 * on every resume.
	 */
	private int curIndex = 0;
	private View    mView; 
	/**
	 * Stops a repeated onCreate on the same instance from registering the connection receiver
	 * twice; onDestroy resets it.
	 */
	private boolean isRegistered = false;
	/**
	 * Cleared at the start of every connection-state broadcast and by the power-off button; set
	 * only when the patch reports work mode 2.
	 */
	public boolean offlineTestRunning = false;
	
	public ImageView iv_user_head;
	public ImageView iv_warn;
	public ImageView  iv_choose_ble;
	public TextView   tv_ble_name,tv_autoscroll;
	public TextView   tv_warn;
	public TextView   tv_ss;
	public TextView   tv_ks;      //  测量模式
	public TextView   tv_lx;
	public TextView   username;
	public TextView   tv_isbound;
	public TextView   tv_buy;
	public TextView   tv_activate;
	private Button bt_connect;    // 未连接设备时的点击连接
	public ImageView  iv_power;  //蓝牙电量状态
	public ViewPagerFixed vp;    // 测量模式ViewPager
	public LinearLayout ll_fall_off,ll_measure_module,ll_disconnect;
	public RelativeLayout title_layout;
	/**
	 * Copied from userModel.isPaceMaker, with null treated as false; it controls the pace icon.
	 */
	private boolean isOpenPACE;
	public ImageView iv_pace;
	public RelativeLayout ll_device;
	public MainActivity activity;
	/**
	 * The server's open record from getUnFinishRecord, or null when the response body is empty or
	 * the request fails. closeRecord reads its type, so it has to be set, and must describe the
	 * same record, whenever closeRecord runs.
	 */
	public EcgDataModel unFinishEcgDataModel;
	public UserModel userModel;
	public RelativeLayout rl_tutorials;
	public ImageView iv_tutorials,iv_tutorials_delete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the application context, so connection broadcasts arrive whether or not
		// this fragment has a view; onDestroy unregisters it.
		if(!isRegistered) {
			isRegistered = true;
			/* 注册广播 */
			receiver = new BleConnectedStateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(FitPatchBroadcastReceiver.ACTION_BLE_CONNECTED_STATE);
			BaseApplication.getInstance().registerReceiver(receiver, filter);
			Log.i(TAG, "Register Broadcast");
		}
		// Needed for the two @Subscribe methods below. EventBus rejects a second register of the
		// same object, so this call is paired with the unregister in onDestroy.
		EventBus.getDefault().register(this); // EventBus注册
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Uses the child manager so that the three tab fragments are nested in this fragment.
		fragmentManager = getChildFragmentManager();
		mView = inflater.inflate(R.layout.fragment_home, container, false);
		// Order matters: initView looks up vp, and initFragment then sets the adapter on it.
		this.initView();
		this.initFragment();

		// The pager destroys and re-creates this view while the fragment lives, so the two
		// receivers below are registered with the first view only.
		if (netChangeReciver == null) {
			// 注册网络状态变化监听
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			netChangeReciver = new NetChangedReceiver();
			BaseApplication.getInstance().registerReceiver(netChangeReciver, filter);
		
			 //注册蓝牙状态变化监听
			fitPatchBroadcastReciver = new FitPatchBroadcastReceiver();
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter1.addAction(FitPatchBroadcastReceiver.ACTION_BLE_CONNECTED_STATE);
			filter1.addAction(FitPatchBroadcastReceiver.ACTION_BLE_BATTERY);
			filter1.addAction(FitPatchBroadcastReceiver.ACTION_BLE_TEST_STATE);

			BaseApplication.getInstance().registerReceiver(fitPatchBroadcastReciver, filter1);
		}
		return mView;
	}
	
	/**
	 * Looks up every view in mView, routes clicks to onClick, turns scrolling off on the pager
	 * with setScrollable(false) and tracks page selection. The shop link is shown only when a shop
	 * URL is stored.
	 */
	private void initView(){
		userModel= BaseApplication.getInstance().getUserModel();
		iv_user_head = (ImageView) mView.findViewById(R.id.iv_user_head);
		iv_warn = (ImageView) mView.findViewById(R.id.iv_warn);
		iv_power = (ImageView) mView.findViewById(R.id.iv_power);
		iv_pace = (ImageView) mView.findViewById(R.id.iv_pace);
		username = (TextView) mView.findViewById(R.id.username);
		tv_ble_name = (TextView) mView.findViewById(R.id.tv_ble_name);
		tv_ss = (TextView) mView.findViewById(R.id.tv_ss);
		tv_ks = (TextView) mView.findViewById(R.id.tv_ks);
		tv_lx = (TextView) mView.findViewById(R.id.tv_lx);
		ll_device =  (RelativeLayout) mView.findViewById(R.id.ll_device);
		tv_activate = (TextView) mView.findViewById(R.id.tv_activate);

		ll_fall_off = (LinearLayout) mView.findViewById(R.id.ll_fall_off);
		iv_choose_ble = (ImageView) mView.findViewById(R.id.iv_choose_ble);
		tv_autoscroll = (TextView) mView.findViewById(R.id.tv_autoscroll);
		title_layout = (RelativeLayout) mView.findViewById(R.id.title_layout);

		ll_measure_module = (LinearLayout) mView.findViewById(R.id.ll_measure_module);
		ll_disconnect = (LinearLayout) mView.findViewById(R.id.ll_disconnect);
		tv_buy = (TextView) mView.findViewById(R.id.tv_buy);
		bt_connect = (Button) mView.findViewById(R.id.bt_connect);
		
		rl_tutorials=(RelativeLayout) mView.findViewById(R.id.rl_tutorials);
		iv_tutorials=(ImageView) mView.findViewById(R.id.iv_tutorials);
		iv_tutorials_delete=(ImageView) mView.findViewById(R.id.iv_tutorials_delete);
		
		tv_ss.setOnClickListener(this);
		tv_ks.setOnClickListener(this);
		tv_lx.setOnClickListener(this);
		ll_device.setOnClickListener(this);
		tv_activate.setOnClickListener(this);
		tv_buy.setOnClickListener(this);
		bt_connect.setOnClickListener(this);
		iv_tutorials.setOnClickListener(this);
		iv_tutorials_delete.setOnClickListener(this);
		vp = (ViewPagerFixed) mView.findViewById(R.id.vp_home);
		vp.setScrollable(false);
		// Keeps the tab highlight, curIndex and posItem in step with the shown page, including
		// pages set from code such as toOffline or the offline resume.
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {//tab页改变，当前页修改
			@Override
			public void onPageSelected(int postion) {
				updateView(postion);
				curIndex = postion;
				posItem = postion;
				Log.i(TAG,"当前页="+postion);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		if (TextUtils.isEmpty(PrefStore.getShopUrl())){
			tv_buy.setVisibility(View.GONE);
		}else {
			tv_buy.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Fills in the name, avatar and pace badge from the app's current UserModel. When that model
	 * is null nothing changes, so the views keep their earlier content. The name falls back to the
	 * phone number when fullName is empty.
	 */
	private void bindViewData() {
		userModel=BaseApplication.getInstance().getUserModel();
		if(null!=userModel) {
			if (!TextUtils.isEmpty(userModel.fullName)) {
				username.setText(userModel.fullName);
			}else {
				username.setText(String.valueOf(userModel.phone));
			}
			if (!TextUtils.isEmpty(userModel.imagepath)) {
				// The same default head image is used while loading, for an empty URI and on
				// failure; images are cached both in memory and on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.mipmap.default_head_img)
						.showImageForEmptyUri(R.mipmap.default_head_img)
						.showImageOnFail(R.mipmap.default_head_img)
						.cacheInMemory(true).cacheOnDisk(true)
						.displayer(new RoundedBitmapDisplayer(120)) // 圆角
						.build();

				String imagepath = userModel.imagepath;
				Log.e("imageUrl====", imagepath);
				// imagepath is relative and is prefixed with BasicService.URL to form the download
				// address.
				ImageLoader.getInstance().displayImage( BasicService.URL
                        + imagepath, iv_user_head, options);
			}else {
				iv_user_head.setImageResource(R.mipmap.default_head_img);
			}
			// isPaceMaker is a Boolean that may be null; null hides the pace icon just as false
			// does.
			isOpenPACE= userModel.isPaceMaker!=null? userModel.isPaceMaker:false;
			if(isOpenPACE)iv_pace.setVisibility(View.VISIBLE);
			else iv_pace.setVisibility(View.GONE);

		}
	}
	
	/**
	 * The order of pages here sets the indexes used elsewhere: 0 is real-time, 1 quick, 2 offline.
	 * tv_ss, tv_ks and tv_lx, and the setCurrentItem(2) calls for offline, all depend on it.
	 */
	private void initFragment() {
		fragmentList = new ArrayList<Fragment>();
		realTimeTestFragment = new RealTimeTestFragment();
		quicklyTestFragment = new QuicklyTestFragment();
		offlineTestFragment  = new OfflineTestFragment();
		fragmentList.add(realTimeTestFragment);
		fragmentList.add(quicklyTestFragment);
		fragmentList.add(offlineTestFragment);
		viewPagerAdapter = new ViewPagerAdapter(fragmentManager,
				fragmentList);
		vp.setAdapter(viewPagerAdapter);
		// Gives RealTimeTestFragment this fragment's handler so it can post messages to it.
		realTimeTestFragment.setHandler(handler);  //   与RealTimeTestFragment的通信
	}
	
	@Override
	public void onClick(View v) {
		// 锁定或测量中时不响应点击
		if(BaseApplication.getInstance().isLock()==true || DeviceManager.getInstance().isRunning()){
			return;
    	}
		switch (v.getId()) {
		case R.id.bt_connect:
			startActivity(new Intent(getActivity(),BindDeviceActivity.class));
			break;
		case R.id.tv_ss:
			// Tabs switch only while AppGlobals.holterTotal is 0.
			if(AppGlobals.holterTotal==0){
				// updateView and posItem are also set here, not only through onPageSelected,
				// because the pager fires no selection when the page is already current.
				vp.setCurrentItem(0);
				updateView(0);
				posItem = 0;
			}
			break;
		case R.id.tv_ks:
			if(AppGlobals.holterTotal==0){
			vp.setCurrentItem(1);
			updateView(1);
			posItem = 1;
			}
			break;
		case R.id.tv_lx:
			if(AppGlobals.holterTotal==0){
			vp.setCurrentItem(2);
			updateView(2);
			posItem = 2;
			}
			break;
		case R.id.ll_device:

			// The stored name decides whether a device was ever bound; the stored mac is the
			// address used to reconnect.
			String name = PrefStore.getBleName(BaseApplication.getInstance());
			String mac = PrefStore.getBleAddress(BaseApplication.getInstance());
			if (TextUtils.isEmpty(name)) {// 空的话就是没有绑定过设备，那么就跳转到“+”界面去添加设备
				startActivity(new Intent(getActivity(), BindDeviceActivity.class));
			}else {
				// If the device is already connected, the click does nothing.
				if(!BleManager.getInstance().isConnected()){
					Log.e(TAG, "连接设备--address"+"="+mac);
					BleManager.getInstance().connect(mac);
				}
			}
			break;
		case R.id.tv_activate:

			startActivity(new Intent(getActivity(), StepStoneActivity.class));
			break;
		case R.id.tv_buy:
			startActivity(new Intent(getContext(), ShopActivity.class));
			break;
		case R.id.iv_tutorials:
			Intent intent=new Intent(getActivity(), TutorialsImagesActivity.class);
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		case R.id.iv_tutorials_delete:
			PrefStore.setTutorials(BaseApplication.getInstance(), false);
			rl_tutorials.setVisibility(View.GONE);
			break;

		}
	}
	
	/**
	 * Highlights one of the three tab labels by background and text color. Any index outside 0..2
	 * leaves all three unchanged.
	 */
	private void updateView(int index){
		if(!isAdded()){//在退出后，Fragment可能已经被销毁了
			Log.e(TAG,"Fragment is not attached to Activity,can not update view");
			return;
		}
		if (index == 0) {
			//变色
			tv_ss.setBackgroundResource(R.drawable.measure_module_select_bg);
			tv_ks.setBackground(null);
			tv_lx.setBackground(null);
			tv_ss.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_select));
            tv_ks.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_normal));
            tv_lx.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_normal));

		} else if(index == 1) {
			tv_ss.setBackground(null);
			tv_ks.setBackgroundResource(R.drawable.measure_module_select_bg);
			tv_lx.setBackground(null);
			tv_ss.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_normal));
			tv_ks.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_select));
			tv_lx.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_normal));
		} else if(index == 2) {
			tv_ss.setBackground(null);
			tv_ks.setBackground(null);
			tv_lx.setBackgroundResource(R.drawable.measure_module_select_bg);
			tv_ss.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_normal));
			tv_ks.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_normal));
			tv_lx.setTextColor(getResources().getColor(
                    R.color.measure_module_text_color_select));
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName()); // 统计页面
        Log.d(TAG, "onResume----curIndex=" + curIndex);

        // Refreshed on every resume; getUnFinishRecord, toOffline and the dialogs use it to switch
        // the main activity's pager and navigation.
        activity = (MainActivity) getActivity();
        checkBleConnectState();  // 检查蓝牙连接状态，显示对应的View

        bindViewData();      // 绑定界面显示数据，主要是用户名、头像和起搏器标识

		FirmwareUpdateUtil.getInstance().checkFirmwareUpdate();

        // Asynchronous: unFinishEcgDataModel is set only when the server answers, so a connection
        // broadcast that arrives first sees the earlier value.
        getUnFinishRecord();

		if (PrefStore.isTutorials(BaseApplication.getInstance())) {
			rl_tutorials.setVisibility(View.VISIBLE);
		} else {
			rl_tutorials.setVisibility(View.GONE);
		}
    }

    @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName()); // 统计页面
	}

	@Override
	public void onDestroy() {
		super.onDestroy();                                   // 注销广播---开始
		if (netChangeReciver != null) {
			BaseApplication.getInstance().unregisterReceiver(netChangeReciver);
		}
		if (fitPatchBroadcastReciver != null) {
			BaseApplication.getInstance().unregisterReceiver(fitPatchBroadcastReciver);
		}
		if (receiver != null) {
			// Cleared so that a later onCreate registers the connection receiver again.
			isRegistered = false;
			BaseApplication.getInstance().unregisterReceiver(receiver);
		}                                                  // 注销广播---结束
		EventBus.getDefault().unregister(this);            // EventBus反注册
		
		// Drops pending alarm messages, each sent with a 1000 ms delay, so none of them reaches
		// the views after destruction.
		if (handler!=null) handler.removeCallbacksAndMessages(null);
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	/**
	 * Acts only on selected Item events. If the lead-off text is not yet in alarmSet and
	 * RealTimeTestFragment.is_lead_off is true, it schedules UPDATE_EVENT_BEGIN with that text
	 * after 1000 ms. The text is resolved through getActivity(), so the fragment has to be
	 * attached.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN )
	public void onMessageEventMain(Item event) {

		if (event.selected) {//是否选中
			String deviceEvent=getActivity().getResources().getString(R.string.daoliantuoluo);
			if (!alarmSet.contains(deviceEvent)) {//alarmSet中尚未添加导联脱落
				boolean is_lead_off=RealTimeTestFragment.is_lead_off;
				if (is_lead_off) {//此处敲定了,导联脱落事件发生
					Log.e("ecgTest","导联脱落***开始");
					Message message = handler.obtainMessage();
					message.what=UPDATE_EVENT_BEGIN;
					message.obj= getActivity().getResources().getString(R.string.daoliantuoluo);
					handler.sendMessageDelayed(message,1000);
				}
			}
		}


	}

	/**
	 * Active alarm texts. Being a HashSet, a repeated BEGIN for the same text adds nothing, and
	 * the display order follows hashing rather than arrival.
	 */
	HashSet<String> alarmSet=new HashSet<>();
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the fragment and handles messages there, where it updates views. Every sender in this class
     * posts with a 1000 ms delay.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
			switch (msg.what) {



                case UPDATE_EVENT_BEGIN: {
                    String  messageDetail=(String) msg.obj;
					// A Bluetooth connection error replaces all other alarms: the set and the text
					// are cleared, only this message is shown, and the testing and duration checks
					// are skipped. It is not added to alarmSet, so a later END for it finds the
					// set empty, unless another alarm was added since, and hides the strip.
					if (BaseApplication.getInstance().getString(R.string.ble_connect_error).equals(messageDetail)){
						Log.e("Alarm","add event "+ "蓝牙连接异常");
						alarmSet.clear();
						alarmStr="";
						tv_autoscroll.setText(BaseApplication.getInstance().getString(R.string.ble_connect_error));
						if (ll_fall_off.getVisibility() == View.GONE) {
							ll_fall_off.setVisibility(View.VISIBLE);
							title_layout.setVisibility(View.GONE);
						}
						break;
					}

					// Example: alarmSet {A, B} prints as "[A, B]"; the three replaces turn it into
					// "A  B", because the comma becomes a space next to the existing one.
					boolean add=alarmSet.add(messageDetail);
					Log.e("Alarm","add event "+ messageDetail+ " is "+add+" to alarmSet,alarmSet size is "+alarmSet.size());
					alarmStr=alarmSet.toString();

					alarmStr=alarmStr.replace("[","");
					alarmStr=alarmStr.replace("]","");
					alarmStr=alarmStr.replace(",", " ");
					Log.i("Alarm","Show the alarm event="+alarmStr);

					boolean testing = DeviceManager.getInstance().isRunning();                     // 设备是否处于测量状态
					long testTime = DeviceManager.getInstance().getTimestamp();
					// The strip is shown only while a test runs and getTimestamp() is above 8.
					// Otherwise the text is still updated but the title bar stays visible.
					boolean longEnough = DeviceManager.getInstance().getTimestamp() > 8 ? true: false;   // 测量时长超过8后才显示报警信息
                    Log.i("Alarm", "testing"+ testing);
                    Log.i("Alarm", "testTime" +  testTime);
                    Log.i("Alarm", "flag" + longEnough);

                    tv_autoscroll.setText(alarmStr);
                    if (testing && longEnough) {                        // 测试中才显示报警信息
						Log.i("Alarm", "show alarm");

						title_layout.setVisibility(View.GONE);
						ll_fall_off.setVisibility(View.VISIBLE);
                    } else {
						Log.i("Alarm", "Hide alarm");
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                // Removing a text that is not in the set is harmless. When the set becomes empty,
                // the strip hides and iv_warn gets the red notice drawable.
                case UPDATE_EVENT_END: {
					String eventName = (String) msg.obj;
					boolean removeEvent=alarmSet.remove(eventName);
					Log.e("Alarm", "Remove event " + eventName + " "+removeEvent);
					if (alarmSet.size() == 0) {
                        Log.e("Alarm", "Receive end, alarmSet is empty," + "Hide event view,"+"alarmSet size="+alarmSet.size());
                        iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    } else {
						alarmStr=alarmSet.toString();
						alarmStr=alarmStr.replace("[", "");
						alarmStr=alarmStr.replace("]","");
						alarmStr = alarmStr.replace(",", " ");// 通过空格分割除数据
						Log.i("Alarm", "Update the alarm text:" + alarmStr);
                        tv_autoscroll.setText(alarmStr);
                    }
                    break;
                }

				// Forgets every alarm and restores the title bar, whatever the set held.
				case TEST_END:

					alarmSet.clear();
					alarmStr="";
					Log.i("Alarm","Test finish" +
							" reset alarm alarmStr=" +alarmStr+
									",alarmSet=" + alarmSet);
					ll_fall_off.setVisibility(View.GONE);
					title_layout.setVisibility(View.VISIBLE);

					break;
                default:
                    break;

            }

        }
    };


	/**
	 * 检测设备连接状态，根据连接情况显示不同的View
	 */
	private void checkBleConnectState() {


		// A stored MAC address means a device is bound. Whether it is connected is checked later,
		// in hideBindView.
		String mac = PrefStore.getBleAddress(BaseApplication.getInstance());
		if (TextUtils.isEmpty(mac)) {
			showBindView();
		} else {
			hideBindView();
		}
	}

	/**
	 * Unbound state: only the connect prompt is visible, and both the pager and the mode tabs are
	 * removed.
	 */
	private void showBindView() {

		tv_ble_name.setText(R.string.no_device_connected);
		iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
		iv_power.setVisibility(View.INVISIBLE);

		ll_device.setVisibility(View.INVISIBLE);
		ll_disconnect.setVisibility(View.VISIBLE);
		vp.setVisibility(View.GONE);
		ll_measure_module.setVisibility(View.GONE);
	}

	/**
	 * 已绑定设备时显示测量页面，并根据连接情况显示设备状态
	 */
	private void hideBindView() {
		ll_disconnect.setVisibility(View.GONE);
		ll_device.setVisibility(View.VISIBLE);
		vp.setVisibility(View.VISIBLE);
		// Restores the page recorded in curIndex before deciding whether the tabs are shown.
		vp.setCurrentItem(curIndex);

		// 如果是VIP，那么展示测量模式
		boolean isVip = PrefStore.isVip(BaseApplication.getInstance());
		Log.i(TAG, "hideBindView isVip="+isVip);
		// Non-VIP users never see the mode tabs, although the pager still shows the curIndex page.
		if (isVip) {
			ll_measure_module.setVisibility(View.VISIBLE);
			updateView(curIndex);//刷新上下栏
			posItem = curIndex;
		}else {
			ll_measure_module.setVisibility(View.GONE);  // 非Vip不展示测量模式
		}

		if (BleManager.getInstance().isConnected()) {
			showConnectedView();
		} else {
			showDisconnectedView();
		}

	}

	private void showConnectedView() {
		String bleName = PrefStore
				.getBleName(BaseApplication.getInstance());   // PrefStore记录的蓝牙名称信息

		String mac = PrefStore.getBleAddress(BaseApplication.getInstance()); // PrefStore记录的mac地址
		// A serial number from the local patch table takes precedence over the stored Bluetooth
		// name when it is present.
		DBFitPatch dbfit = FitpatchDaoOpe.queryByMac(mac);

		String serialNumber = "";
		if (dbfit != null) {
			serialNumber = dbfit.serialNumber; // 从本地数据库中读取serialNumber
		}

		tv_ble_name.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(serialNumber)) {
			tv_ble_name.setText(serialNumber);  // 序列号来自本地数据库
		} else {
			tv_ble_name.setText(bleName);       // 蓝牙名称来自PrefStore中记录的信息
		}

		iv_choose_ble.setVisibility(View.VISIBLE);
		iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
		iv_power.setVisibility(View.VISIBLE);
		
		// A live connection schedules removal of the Bluetooth error alarm after 1000 ms; this is
		// skipped when the fragment is detached.
		if(isAdded()){//在退出后，Fragment可能已经被销毁了
			Message message = handler.obtainMessage();
			message.what=UPDATE_EVENT_END;
			message.obj= BaseApplication.getInstance().getString(R.string.ble_connect_error);
			handler.sendMessageDelayed(message,1000);
		}


	}

	/**
	 * Switches to the disconnected icon and name and hides the battery level. Only while
	 * DeviceManager reports a running test does it schedule the Bluetooth error alarm, 1000 ms
	 * later.
	 */
	private void showDisconnectedView() {
		iv_choose_ble.setVisibility(View.VISIBLE);
		iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
		iv_power.setVisibility(View.INVISIBLE);
		
		tv_ble_name.setVisibility(View.VISIBLE);
		tv_ble_name.setText(R.string.no_device_connected);

		Log.e(TAG, " mtu change HomeFragment showDisconnectedView");
		BleManager.getInstance().setMtu(3);
		//如果正在测量中中断，则更新alarm
		if (DeviceManager.getInstance().isRunning()){
			Message message = handler.obtainMessage();
			message.what=UPDATE_EVENT_BEGIN;
			message.obj= BaseApplication.getInstance().getString(R.string.ble_connect_error);
			handler.sendMessageDelayed(message,1000);
		}

	}


	/**
	 * 蓝牙连接状态变化广播
	 */
	public class BleConnectedStateReceiver extends BroadcastReceiver {
		/**
		 * This receiver is registered for ACTION_BLE_CONNECTED_STATE only. On a broadcast with
		 * Flag 1 while BleManager reports a connection, it asks the patch for its test state.
		 * State 0 closes a leftover online server record; any other state reads the work mode and,
		 * for mode 2, shows the offline-testing dialog.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset first so the flag reflects only the latest connection; the work-mode callback
			// may set it again.
			offlineTestRunning = false;
			String action = intent.getAction();
			if (FitPatchBroadcastReceiver.ACTION_BLE_CONNECTED_STATE.equals(action)) {
				// Flag is 0 when the extra is absent, and then none of the queries below run.
				int flag = intent.getIntExtra("Flag", 0);
				Log.d(TAG, "Device is connected ,Flag=" + flag);
				if (BleManager.getInstance().isConnected() && flag == 1) {
					DeviceManager.getInstance().queryTestState(new DeviceManager.TestStateCallback() {
						@Override
						public void onResult(int state) {
							if (state == 0) {             //监测待机


								// All three checks must hold: no test is running in the app, a
								// server record is still open, and its type is an online one (1 or
								// 2). Type 3 records are handled by getUnFinishRecord instead.
								if (!DeviceManager.getInstance().isRunning()                     // 外部没有执行测量
										&& unFinishEcgDataModel != null                   // 存在未结束的测量记录
										&& (unFinishEcgDataModel.type == 1 ||              // 未结束测量的类型为1或2
										unFinishEcgDataModel.type == 2)
										) {

									boolean localEcgFileExist = EcgFileUtils.exists(unFinishEcgDataModel.id);  // 本地的心电文件是否存在
									Log.d(TAG, "localEcgFileExist " + localEcgFileExist);

									long sendPackLastTime = PrefStore.getSendPackTime();           // 取出最近一次发送包的时间
									Log.d(TAG, "sendPackLastTime= " + sendPackLastTime);

									long duration = System.currentTimeMillis() - sendPackLastTime;
									// 1000 * 60 * 30 = 1,800,000 ms. closeRecord stores -1 as the
									// send time, which makes the duration larger than the current
									// epoch millis, so sentRecently is false after a record was closed.
									boolean sentRecently = duration < 1000 * 60 * 30;
									Log.d(TAG, "duration= " + duration + ",right=" + sentRecently);

									// 未结束的测量文件
									if (localEcgFileExist && sentRecently) {                   // 存在本地文件且数据包传输的时间小于30min
										Log.d(TAG, "Show dialog to continue test");
										LogUtil.saveLog(HomeFragment.class,null, "showContinueTestDialog","");
										LogUtil.saveLog(HomeFragment.class,String.valueOf(unFinishEcgDataModel.id),
												"ECG Record End","Close unFinish test "+unFinishEcgDataModel.id);
									}

									// The type was checked non-null and 1 or 2 just above, so
									// closeRecord starts its upload thread on this path.
									closeRecord(unFinishEcgDataModel.id);            // 关闭未结束的测量
								}
							} else {
								// The work-mode query is skipped while a test runs in the app.
								if (!DeviceManager.getInstance().isRunning()) {
									DeviceManager.getInstance().queryWorkMode(new DeviceManager.WorkModeCallback() {
										@Override
										public void onResult(int mode) {
											Log.d(TAG, "Read work mode " + mode);
											if (mode == 2){// 离线数据测量中
												offlineTestRunning = true;
												Log.d(TAG, "showOfflineTestingDialog");
												LogUtil.saveLog(HomeFragment.class,null, "showOfflineTestingDialog","");
												showOfflineTestingDialog();
											}
										}
									});
								}
							}
						}
					});

				}
			}
		}
	}

	/**
	 * 蓝牙电量广播接收
	 * 通过广播接收服务中获取到的电量，显示电量图标
	 */
	public class FitPatchBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Intent extra key under which ACTION_BLE_BATTERY broadcasts carry the battery value.
		 */
		public final  static  String  BROADCAST_DATA        = "com.controller.EXTRA_DATA";
		public final  static  String  ACTION_BLE_BATTERY        = "com.bleDevice.battery";
		/**
		 * Also in BleConnectedStateReceiver's filter, so one connection broadcast reaches both
		 * receivers.
		 */
		public final  static  String  ACTION_BLE_CONNECTED_STATE = "com.bleDevice.connectedState";
		public final  static  String  ACTION_BLE_TEST_STATE      = "com.ble.testState"; // 测量过程中检查设备状态

		/**
		 * Dispatches on the action: battery updates the icon and the low-power alarm, connection
		 * state re-runs checkBleConnectState, phone Bluetooth state is only logged, and test state
		 * is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch(action){
				case ACTION_BLE_BATTERY:
					// 获取电量
					int battery = intent.getIntExtra(BROADCAST_DATA, BaseApplication.getInstance().getBattery());
					BaseApplication.getInstance().setBattery(battery);
					if (battery == -10) { // 电量未初始化
						// For -10 the icon follows the current link and the method returns before
						// any alarm message is sent.
						if (BleManager.getInstance().isConnected()){
							iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
						}else {
							iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
						}
						iv_power.setVisibility(View.INVISIBLE);
						isPowerLow = false;
						return;
					}else {
						iv_power.setVisibility(View.VISIBLE);
					}
					// Buckets of ten percent. 37 gives 3 and the single-bar icon; 85 gives 8; 100
					// gives 10. Readings of 0 to 19 set isPowerLow. Values of 110 and above reach
					// default and keep the previous icon and flag.
					switch (battery/10) {
					
					case -1: 
						iv_power.setVisibility(View.INVISIBLE);
						isPowerLow = false;
						break;
					case 0:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power0);
						isPowerLow = true;
						break;
					case 1:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power0);
						isPowerLow = true;
						break;
					case 2:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power1);
						isPowerLow = false;
						break;
					case 3:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power1);
						isPowerLow = false;
						break;
					case 4:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power11);
						isPowerLow = false;
						break;
					case 5:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power11);
						isPowerLow = false;
						break;
					case 6:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power111);
						isPowerLow = false;
						break;
					case 7:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power111);
						isPowerLow = false;
						break;
					case 8:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power1111);
						isPowerLow = false;
						break;
					case 9:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power1111);
						isPowerLow = false;
						break;
					case 10:
						iv_power.setBackgroundResource(R.drawable.ic_ble_power1111);
						isPowerLow = false;
						break;
					default:
						break;
					}

					// Each battery broadcast posts one message for the low-power text: BEGIN when
					// low, END otherwise, so a recovered battery removes the alarm.
					if(isAdded()){//在退出后，Fragment可能已经被销毁了
						String eventName=getString(R.string.power_low_please_charge);
						Message message = handler.obtainMessage();
						message.obj=eventName;
						if (isPowerLow){
							message.what=UPDATE_EVENT_BEGIN;

						}else {
							message.what=UPDATE_EVENT_END;
						}
						handler.sendMessageDelayed(message,1000);
					}
					break;

				case ACTION_BLE_TEST_STATE:
					break;
				
				// Re-evaluates the bound and connected views, which may in turn post the Bluetooth
				// error alarm or its removal.
				case ACTION_BLE_CONNECTED_STATE:
					checkBleConnectState();
					break;
					
				 /* 监听手机蓝牙状态变化广播 */
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					// ERROR is the default when the extra is absent; every case only logs.
					int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
				   switch (blueState) {
				   case BluetoothAdapter.STATE_TURNING_ON:
					   Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
					   break;
				   case BluetoothAdapter.STATE_ON:
					   Log.d(TAG, "STATE_ON 手机蓝牙开启");
					   break;
				   case BluetoothAdapter.STATE_TURNING_OFF:
					   Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
					   break;
				   case BluetoothAdapter.STATE_OFF:
					   Log.d("BleManager", "STATE_OFF 手机蓝牙关闭");
					   break;
				   default:
					   break;
				   }
				   break;
			}
		}
		
	}

	/**
	 * 网路状态变化广播
	 * <p>
	 * 仅在Fragment已添加时更新报警信息
	 */
	private class NetChangedReceiver extends BroadcastReceiver {
		/**
		 * Maps NetworkUtils.getNetworkType() onto netChanged. Then, if the fragment is attached,
		 * netChanged 0 schedules the unstable-network alarm and any other value schedules its
		 * removal, both 1000 ms later.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			/* 根据当前网络类型，获取相应提示文字 */
			switch (NetworkUtils.getNetworkType()) {
			case 0:
				netChanged = 0;
				System.out.println("---没有网络");
				break;

			case 1:
				netChanged = 1;
				System.out.println("---WIFI");
				break;
				
			case 2:
			case 3:
			case 4:
				netChanged = 2;
				System.out.println("---2 3 4G");
				break;
			}
			
			if(isAdded()){//在退出后，Fragment可能已经被销毁了
				if (netChanged == 0){
					Log.i(TAG,"网络未连接");
					Message message = handler.obtainMessage();
					message.what=UPDATE_EVENT_BEGIN;
					message.obj=getString(R.string.alarm_network_unstable);
					handler.sendMessageDelayed(message,1000);
				}else {
					Log.i(TAG,"网络已连接");
					Message message = handler.obtainMessage();
					message.what=UPDATE_EVENT_END;
					message.obj=getString(R.string.alarm_network_unstable);
					handler.sendMessageDelayed(message,1000);
				}
			}
		}

	}

	/**
	 * Display form of alarmSet, rebuilt on each add and remove; showAlarm reuses it as it stands.
	 */
	String alarmStr="";

	/**
	 * Redisplays the strip with the last built text. It does nothing while alarmSet is empty and,
	 * unlike UPDATE_EVENT_BEGIN, does not check whether a test is running.
	 */
	public void showAlarm() {
		if (alarmSet!=null&&alarmSet.size()>0){
			title_layout.setVisibility(View.GONE);
			ll_fall_off.setVisibility(View.VISIBLE);
             tv_autoscroll.setText(alarmStr);
		}
	}
	// 获取未结束的测量记录
	private void getUnFinishRecord() {
		// Asks the server for an open record; an empty body or a failure clears
		// unFinishEcgDataModel. For an offline (type 3) record with offlineType 12, 24 or 32, it
		// jumps to the offline tab while fewer than that many hours have passed since timebegin.
		EcgDataService service = new EcgDataService(BaseApplication.getInstance());
		service.getUnfinishRecord(new HttpCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.i(TAG,"Get unFinish record success");
				// response.data is turned into a string, so it has to be non-null; an empty string
				// means no open record.
				if (!TextUtils.isEmpty(response.data.toString())) {
					unFinishEcgDataModel = response.parse(EcgDataModel.class);
					Log.d(TAG, "UnFinish record  " + unFinishEcgDataModel.toString());
					if (unFinishEcgDataModel.type == 3 && unFinishEcgDataModel.offlineType != null) {

						long startTime = TimeUtils.parseTime(unFinishEcgDataModel.timebegin);
						int type = unFinishEcgDataModel.offlineType;
						long typeTime = 0;
						Log.d(TAG, "检查测试状态 type=" + type);
						switch (type) {
							case 12:
								// Hours to milliseconds: 3600000 * 12 = 43,200,000. Int arithmetic
								// stays in range even for 32 hours, at 115,200,000.
								typeTime = 3600000 * 12;
								break;
							case 24:
								typeTime = 3600000 * 24;
								break;
							case 32:
								typeTime = 3600000 * 32;
								break;
							// Any other offlineType keeps typeTime at 0, so again is false unless
							// startTime lies in the future.
							default:
								break;
						}

						long curTime = new Date().getTime();
						// Example: timebegin 5 hours ago with offlineType 12 gives 18,000,000 <
						// 43,200,000, so again is true and the offline tab opens.
						boolean again = (curTime - startTime) < typeTime ? true : false;
						Log.d(TAG, "curTime=" + curTime + ",startTime=" + startTime + ",typeTime=" + typeTime + ",again=" + again);
						if (again) { // 判断是否超过时间
							// View changes go through runOnUiThread, and getActivity() has to be
							// non-null when the response arrives.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Selects the home page of the main activity, then page 2, the
									// offline tab, of this pager.
									activity.viewPager.setCurrentItem(0);
									activity.navigation.setSelectedItemId(R.id.navigation_home);
									vp.setCurrentItem(2);
								}
							});
						}


					}
				} else {
					Log.d(TAG, "Don't have anny running test  ");
					unFinishEcgDataModel = null;
				}
			}

			@Override
			public void onFailure(String errorMsg, Throwable error) {
				unFinishEcgDataModel = null;
				Log.e(TAG, "Get unFinish record fail");
			}
		});



	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEventMain(DeviceCommandEvent event) {
		// Command 10 switches to the offline tab; other commands are ignored.
		if (event.command == 10) {
			toOffline();
		}
	}

	private void toOffline() {

		// runOnUiThread runs at once when already on the UI thread, as with the MAIN-mode EventBus
		// call, and queues the work otherwise.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.viewPager.setCurrentItem(0);
				activity.navigation.setSelectedItemId(R.id.navigation_home);
				vp.setCurrentItem(2);
			}
		});
	}

	/**
	 * 是否要继续在线测量
	 */
	private void showContinueTestDialog() {
		// Builds a non-cancelable exit_dialog with two buttons: finish closes the open record, and
		// continue moves to the real-time tab and posts EcgTestEvent(1).
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog, null);
				// PaceMakerDialog wraps the inflated exit_dialog view; all three dialogs in this
				// class reuse that layout with different texts.
				final PaceMakerDialog dialog = new PaceMakerDialog(getActivity(), view);
				TextView bt_finish = (TextView) view.findViewById(R.id.bt_finish);
				TextView bt_continue = (TextView) view.findViewById(R.id.bt_continue);
				TextView remindContentDsc = (TextView) view.findViewById(R.id.remind_content_msg);

				remindContentDsc.setText(R.string.dialog_continue_test_content);
				bt_finish.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// unFinishEcgDataModel is read at click time, not when the dialog was
						// built, so a refresh in between changes which record is closed.
						String ecgId=String.valueOf(unFinishEcgDataModel.id);
						String eventContent=String.valueOf(unFinishEcgDataModel.id);
						LogUtil.saveLog(HomeFragment.class,ecgId,"ECG Record End","Close unFinish test "+eventContent);
						closeRecord(unFinishEcgDataModel.id);
						dialog.dismiss();
					}
				});

				// 继续测试
				bt_continue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 切换到实时监测界面
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.viewPager.setCurrentItem(0);
								activity.navigation.setSelectedItemId(R.id.navigation_home);
								vp.setCurrentItem(0);
							}
						});
						// Posted on EventBus; this class has no subscriber for EcgTestEvent.
						EventBus.getDefault().post(new EcgTestEvent(1));
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.setCancelable(false);
			}
		});
	}
	/**
	 * 异常结束提示
	 */
	private void showExceptionEnd(){

		// One-button notice: finish is hidden, and continue is relabelled as an acknowledgement
		// that only dismisses the dialog.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog,null);
				final PaceMakerDialog dialog=new PaceMakerDialog(getActivity(),view);
				TextView bt_finish=  (TextView) view.findViewById(R.id.bt_finish);
				TextView bt_continue= (TextView) view.findViewById(R.id.bt_continue);
				TextView remindContentDsc=(TextView)view. findViewById(R.id.remind_content_msg);

				remindContentDsc.setText(R.string.dialog_exception_end_content);
				bt_continue.setText(R.string.I_know);
				bt_finish.setVisibility(View.GONE);

				bt_continue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.setCancelable(false);
			}
		});
	}

	/**
	 * 当读取到蓝牙设备工作模式为离线数据测量时中工作状态时提示，让用户操作蓝牙设备关机
	 */
	public void showOfflineTestingDialog(){
		// Offers cancel or powering off the patch; powering off also clears offlineTestRunning
		// before the dialog closes.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view= LayoutInflater.from(getActivity()).inflate(R.layout.exit_dialog,null);
				final PaceMakerDialog dialog=new PaceMakerDialog(getActivity(),view);
				TextView bt_finish=  (TextView) view.findViewById(R.id.bt_finish);
				TextView bt_continue= (TextView) view.findViewById(R.id.bt_continue);
				TextView remindContentDsc=(TextView)view. findViewById(R.id.remind_content_msg);
				
				remindContentDsc.setText(R.string.dialog_close_offline_content);
				bt_finish.setText(R.string.cancel);
				bt_continue.setText(R.string.close_ble);
				bt_finish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				bt_continue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						offlineTestRunning = false;
						BleManager.getInstance().powerOff();
						dialog.dismiss();
					}
				});
				dialog.show();
				dialog.setCancelable(false);
			}
		});
		
	}
	
	
	/**
	 * Releases the app lock and resets the last send time, then for online types 1 or 2 uploads
	 * the remaining data on a new thread. It switches on unFinishEcgDataModel.type rather than on
	 * anything derived from id, so that field must be set and must match id.
	 */
	public void closeRecord(final int id) {
		BaseApplication.getInstance().setLock(false);
		// 重置最近一次发送数据包的时间
		PrefStore.setSendPackTime(-1);

		EcgDataModel model = new EcgDataModel();
		model.id = id;
		model.closeType = 2;

		switch (unFinishEcgDataModel.type) {
		case 1:
		case 2:
		{
			// A separate thread, because uploadEcgData reads the whole ECG file and queries the
			// local database before any network call.
			new Thread() {
				@Override
				public void run() {
					super.run();
					uploadEcgData(id);
				}
			}.start();

			break;
		}
		default:
			break;
		}

	}
	/* 如果有数据还没有上传则,继续上传，上传全部数据后，则发送全部数据包已经发送完成*/
	private void uploadEcgData(final long ecgId){
		// Resumes from ecgRecord.position. If fewer bytes were acknowledged than the file holds,
		// it uploads the tail and closes the server record from the upload callback. Otherwise, or
		// when the file or the record is missing, it closes at once with status 2.
		byte[] ecgData = EcgFileUtils.readAll(ecgId);
		final EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);						
		if (ecgData != null && ecgRecord != null) {
			int size = ecgData.length;// 文件大小byte
			long startOffset = ecgRecord.position;
			if (startOffset < size) {// 长度不完整的话继续上传
				// Example: a 10,000-byte file with position 7,500 uploads len 2,500 from offset
				// 7,500. The int cast fits, because startOffset is below size, which is itself an
				// int.
				int len = size - (int)startOffset;
				byte[] body = EcgFileUtils.readRange(ecgId, startOffset, len);
				Log.d(TAG,ecgId+" 上传数据 "+body.length);
				PushDataTask task = new PushDataTask(getContext());						
						task.uploadData(ecgId, body, startOffset)
						.setCallback(new PushDataTask.UploadCallback() {
							@Override
							public void onSuccess(long uploadedId) {
								Log.e(TAG, "上传数据成功，结束上次测量" + ecgRecord.getEcgId());
								LogUtil.saveLog(HomeFragment.class,String.valueOf(ecgId),
										"ECG Record End","上传数据成功，结束上次测量"+" ,startOffset="+ecgRecord.position);
								
								// The local record is deleted only after a successful upload; the
								// server record then closes with status 2.
								EcgRecordOp.deleteByRecordId(ecgId);
								closeServerEcgMeasure(ecgId, (short) 2, 2);	
							}

							@Override
							public void onFail(long uploadedId) {
								// Failure closes with status 11 instead of 2, so
								// closeServerEcgMeasure sets no timeuploadend.
								Log.e(TAG, "上传数据失败，结束测量" + ecgRecord.getEcgId());
								LogUtil.saveLog(HomeFragment.class,String.valueOf(ecgId),
										"ECG Record End","上传数据失败，结束上次测量"+",startOffset="+ecgRecord.position);
								
								//失败不能删除本地数据
								closeServerEcgMeasure(ecgId, (short) 11, 2);
							}

							@Override
							public void onTimeOut(long uploadedId) {
								// A timeout closes with status 2, as success does, but keeps the
								// local EcgRecord.
								Log.e(TAG, "上传数据超时，结束测量" + ecgRecord.getEcgId());
								LogUtil.saveLog(HomeFragment.class,String.valueOf(ecgId),
										"ECG Record End","上传数据超时，结束上次测量"+",startOffset="+ecgRecord.position);
								
								closeServerEcgMeasure(ecgId, (short) 2, 2);
							}
						});
			} else {
				Log.d(TAG,ecgId+" 数据上传完整，结束测量");
				
				closeServerEcgMeasure(ecgId, (short) 2, 2);
			}
		}else {
			Log.d(TAG,ecgId+" 本地EcgRecord为null，结束测量");
			closeServerEcgMeasure(ecgId, (short) 2, 2);
		}
	}
	
	/**	
	 * 结束服务器端测量
	 * @param ecgId
	 * @param status 测量结束状态
	 * @param colseType  关闭类型 
	 */
	private void closeServerEcgMeasure(long ecgId,short status,int colseType) {
		// 关闭上次测量
		EcgDataModel model = new EcgDataModel();
		// Sets timeend to now, and sets timeuploadend only when status is 2. On success the local
		// record is marked closed at its stored position; on failure the app lock is released
		// again.
		model.id = (int) ecgId;
		model.closeType = colseType;
		model.status = status;

		model.timeend = TimeUtils.formatTime(new Date().getTime());
		if(status==2)model.timeuploadend = TimeUtils.formatTime(new Date().getTime());			
		
		Log.i(TAG, "closeLastRecord " + model.toString());
		EcgDataService service = new EcgDataService(BaseApplication.getInstance());
		service.closeEcgMeasure(model,
				new HttpCallback<AsynClient.HttpResponse>() {
					@Override
					public void onSuccess(AsynClient.HttpResponse response) {
						Log.d(TAG, "结束测量成功，ecgId =" + ecgId);
						// Toast uses getActivity(), so the fragment has to be attached when the
						// response arrives.
						Toast.makeText(getActivity(), R.string.end_test_success, Toast.LENGTH_SHORT).show();
						LogUtil.saveLog(getClass(),String.valueOf(ecgId),
								"ECG Record Begin","close last record ecgId=" + ecgId + " success");
						EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
						if(ecgRecord!=null){
							// A fresh EcgRecord carrying only the id, position and isClose is
							// passed to updateEcgRecord.
							EcgRecord tempRecord = new EcgRecord();
							tempRecord.ecgId = String.valueOf(ecgId);
							tempRecord.position = ecgRecord.position;
							tempRecord.isClose = true;
							EcgRecordOp.updateEcgRecord(tempRecord);		
						}
					}

					@Override
					public void onFailure(String errorMsg, Throwable error) {
						// The lock is cleared here as in closeRecord; the success path does not
						// touch it.
						BaseApplication.getInstance().setLock(false);
						LogUtil.saveLog(EcgTestManager.class,String.valueOf(ecgId),
								"ECG Record Begin","close record ecgId=" + ecgId + " fail");
						Log.e(TAG, "结束测量失败，ecgId =" + ecgId);
						Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
						
					}
				});
	}
	
}
