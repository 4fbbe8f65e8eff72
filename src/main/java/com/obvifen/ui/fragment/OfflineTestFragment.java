/*
 * Runs offline (holter) ECG recording on a Bluetooth patch: the user picks a 12, 24 or 32 hour
 * window, and startTest checks the link, device info, network, firmware and leftover data before
 * DeviceManager starts the patch. While a test runs, a one-second Timer counts down the remaining
 * time from the record's start time and calls stopTest at zero. After a stop, the upload layout
 * offers two paths. Patches whose model contains "V1.1" pull data over BLE, with progress driven
 * by DeviceStateEvent codes, a polling thread, OSS uploads and a server close call. Other patches
 * hand off to UploadOfflineDataActivity. These steps share AppGlobals.holterTotal,
 * holterUploadIndex and holterEcgId, plus the static testTime and the isupload and misUpload
 * flags.
 */
package com.obvifen.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvifen.R;
import com.obvifen.common.AppGlobals;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.ble.BleManager;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.DeviceCallback;
import com.obvifen.sdk.ble.command.system.DeleteOfflineDataRequest;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.EcgTestCallback;
import com.obvifen.sdk.ecg.OfflineDevice;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.UploadOfflineDataActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.AnimationUtils;
import com.obvifen.utils.ConnectivityUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefStore;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.event.DeleteReportEvent;
import com.obvifen.event.DeviceStateEvent;
import com.obvifen.oss.OssManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OfflineTestFragment extends BaseTestFragment implements View.OnClickListener {
	public static final String TAG = "OfflineTestFragment";
	/**
	 * Passed to LogUtil.saveLog as the source class of this fragment's record log lines.
	 */
	public Class mClass = this.getClass();
	/**
	 * Window indices: this value is cast to a byte and sent to the device as the offline work
	 * mode, and the countdown uses it to pick the window length; TIME_MODE_NON means no window is
	 * chosen.
	 */
	public static final int TIME_MODE_NON = -1;
	public static final int TIME_MODE_H12 = 0;
	public static final int TIME_MODE_H24 = 1;
	public static final int TIME_MODE_H32 = 2;

	/**
	 * Window lengths in seconds: 12 × 3600 = 43200, 24 × 3600 = 86400, 32 × 3600 = 115200.
	 */
	public static final int TIME_H12 = 43200;
	public static final int TIME_H24 = 86400;
	public static final int TIME_H32 = 115200;

	private RelativeLayout rl_12;
	private RelativeLayout rl_24;
	private RelativeLayout rl_32;

	private LinearLayout ll_start;
	private LinearLayout ll_stop;
	private LinearLayout ll_upload;

	private View mView;

	private TextView tv_total_time;


	private ProgressBar pb_content;
	private TextView tv_status;
	private TextView tv_progress;
	private TextView tv_upload_progress;
	private TextView tv_clear;
	private TextView tv_record;
	private ImageView iv_op;

	private BleConnectedStateReceiver receiver;
	/**
	 * Elapsed seconds of the running test. It is static and volatile, so every instance shares it;
	 * changeTab and the timer task write it on the UI thread.
	 */
	private static volatile long testTime = 0;

	/**
	 * Device handle for the current offline test; the timer reads mCurrentRecord.timebegin from it
	 * each tick, so it must be set before startTimer runs.
	 */
	OfflineDevice offlineEcgTest;
	/**
	 * Remaining seconds in the chosen window, recomputed on every timer tick from testTime.
	 */
	long surplusTime;
	/**
	 * Both are non-null only while a countdown is scheduled; startTimer checks timer for null so
	 * it never schedules a second task.
	 */
	MyTimerTask task;
	Timer timer;

	private int battery = 0;// default
	/**
	 * Currently selected window; chooseTime sets it, stopTest and an elapsed resume reset it to
	 * TIME_MODE_NON.
	 */
	private int offlineWorkMode = TIME_MODE_NON;// default

	/**
	 * Keeps onCreate from registering the connection receiver twice; onDestroy clears it.
	 */
	private boolean isRegistered = false;

	/**
	 * True while a BLE data transfer is in progress; it is the loop condition of the polling
	 * thread started by startThread.
	 */
	private boolean isupload = false;
	/**
	 * True while the polling thread's loop is running, so startThread does not start a second
	 * poller.
	 */
	private boolean mIsStartThread = false;
	/**
	 * Built during field initialisation, so it is bound to the looper of the thread that creates
	 * the fragment. The event and polling code post 100001 to 100003 here to start the poller,
	 * refresh progress, or begin the OSS upload.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				// Posted by updateDialog when event code 40 or 50 begins a transfer.
				case 100001:
					startThread();
					break;
				// Posted for event code 41, the progress update.
				case 100002:
					updateValue();
					break;
				// Posted for event codes 70 and 80, and by the polling thread once every point has
				// arrived.
				case 100003:
					showMessage();
					break;

			}
		}
	};

	/**
	 * Guards uploadEcgDataService so only one OSS upload of raw data runs at a time; both OSS
	 * callbacks clear it.
	 */
	private boolean misUpload = false;

	// Handle lazy data loading
	@Override
	public void onLazyLoad() {
		Log.i("OfflineTestFragment", "Offline test onLazyLoad");
		// homeFragment must be set before updateTestState, which reads its unfinished record and
		// running flag.
		homeFragment = (HomeFragment) getParentFragment();
		updateTestState();
	}

	@Override
	public void resetUI() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isRegistered) {
			isRegistered = true;
			receiver = new BleConnectedStateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.bleDevice.connectedState");
			// Registered on the application context, so delivery does not depend on this
			// fragment's view; onDestroy unregisters it.
			BaseApplication.getInstance().registerReceiver(receiver, intentFilter);
			Log.i("OfflineTestFragment", "Register Broadcast");
		}

		// Needed for onMessageEventMain to receive DeviceStateEvent; onDestroy pairs this with
		// unregister.
		EventBus.getDefault().register(this);
	}

	@Override
	public View initView(final LayoutInflater inflater, @Nullable final ViewGroup container) {

		mView = inflater.inflate(R.layout.fragment_measure_offline, container, false);

		rl_12 = (RelativeLayout) mView.findViewById(R.id.rl_12);
		rl_24 = (RelativeLayout) mView.findViewById(R.id.rl_24);
		rl_32 = (RelativeLayout) mView.findViewById(R.id.rl_32);

		ll_start = (LinearLayout) mView.findViewById(R.id.ll_start);
		ll_stop = (LinearLayout) mView.findViewById(R.id.ll_stop);
		ll_upload = (LinearLayout) mView.findViewById(R.id.ll_upload);

		pb_content = (ProgressBar) mView.findViewById(R.id.pb_content);
		tv_status = (TextView) mView.findViewById(R.id.tv_status);
		tv_progress = (TextView) mView.findViewById(R.id.tv_progress);
		tv_upload_progress = (TextView) mView.findViewById(R.id.tv_upload_progress);

		tv_total_time = (TextView) mView.findViewById(R.id.tv_total_time);
		tv_clear = (TextView) mView.findViewById(R.id.tv_clear);
		tv_record = (TextView) mView.findViewById(R.id.tv_record);
		iv_op = (ImageView) mView.findViewById(R.id.iv_op);

		return mView;
	}

	@Override
	public void initEvent() {
		rl_12.setOnClickListener(this);
		rl_24.setOnClickListener(this);
		rl_32.setOnClickListener(this);

		ll_start.setOnClickListener(this);
		ll_stop.setOnClickListener(this);
		ll_upload.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_12:
			chooseTime(TIME_MODE_H12);
			break;
		case R.id.rl_24:
			chooseTime(TIME_MODE_H24);
			break;
		case R.id.rl_32:
			chooseTime(TIME_MODE_H32);
			break;
		case R.id.ll_start:
			// A window must be chosen unless a test is already running, in which case startTest
			// itself reports that the page cannot change.
			if (!DeviceManager.getInstance().isRunning() && offlineWorkMode == TIME_MODE_NON) {
				ToastUtils.show(getActivity(), getString(R.string.please_choose_offline_time));
				return;
			}
			startTest();
			break;
		case R.id.ll_stop:
			// Stopping needs the network. The layout and DeviceManager stop run in stopTest before
			// the stop command goes to the patch.
			if (!NetworkUtils.isNetworkAvailable()) {
				Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
			} else {
				stopTest();
				offlineEcgTest.sendStopCommand();
			}
			break;
		case R.id.ll_upload:

			if (AppGlobals.bleHolterEnabled){

				// A nonzero holterTotal means a device transfer is still in progress, so the tap
				// is ignored until updateServiceInterface zeroes it.
				if (AppGlobals.holterTotal.intValue() != 0)return;
				tv_status.setText("");
				// The stored model string of the bonded patch picks the path: a null model or one
				// without "V1.1" uses the upload activity, and "V1.1" uses the in-app BLE transfer
				// below.
				String deviceType = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance())).model;
				if (deviceType == null || !deviceType.contains("V1.1")){
					startActivity(new Intent(getContext(),UploadOfflineDataActivity.class));
				}else{

					if (BleManager.getInstance().isConnected()){
						// An MTU of 0 means none is negotiated yet, so 253 is requested and the
						// user must tap again once it is set.
						if (BleManager.getInstance().getMtu() > 0){
							// The in-app transfer needs more than 30 percent battery; at exactly
							// 30 the tap only shows the charging message.
							if (BaseApplication.getInstance().getBattery()>30){

								BleManager.getInstance().prepareUpload(true);
							}else{
								Toast.makeText(getActivity(),"心贴电量不足,请充电30到40分钟后再进行数据的上传",Toast.LENGTH_LONG).show();
							}
						}else{
							BleManager.getInstance().requestMtu(253);
							Toast.makeText(getActivity(),"蓝牙设备未准备好，请稍后再试", Toast.LENGTH_SHORT).show();
						}

					}else{
						ToastUtils.show(getActivity(), getString(R.string.please_connect_ble));
						return;
					}
				}

			}else{
				startActivity(new Intent(getContext(),UploadOfflineDataActivity.class));
			}


			break;
		case R.id.tv_clear:

			// Clearing is blocked while a transfer's total is still set, the same rule the upload
			// tap uses.
			if (AppGlobals.holterTotal.intValue() != 0)return;

			if (!NetworkUtils.isNetworkAvailable()) {
				Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
			} else {
				showDelDataDialog();
			}
			break;
		}
	}

	/**
	 * Rejects the choice when the patch is disconnected or already measuring, then applies battery
	 * floors per window: below 20 nothing, below 60 only 12h, below 80 nothing longer than 24h.
	 * Example: battery 70 allows 12h and 24h but rejects 32h, and battery 55 allows only 12h.
	 */
	private void chooseTime(int mode) {

		if (!BleManager.getInstance().isConnected()) {
			ToastUtils.show(getActivity(), getString(R.string.please_connect_ble));
			return;
		} else if (DeviceManager.getInstance().isRunning()) {
			ToastUtils.show(getActivity(), getString(R.string.ing_not_choose_time));
			return;
		}

		battery = BaseApplication.getInstance().getBattery();
		if (battery < 20) {
			Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
			return;
		} else if (battery < 60 && mode > TIME_MODE_H12) {
			Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
			return;
		} else if (battery < 80 && mode > TIME_MODE_H24) {
			Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
			return;
		}
		offlineWorkMode = mode;
		changeTab();
	}

	private void changeTab() {
		// Runs on the UI thread, so it can be called from BLE and timer callbacks; it also resets
		// testTime to match the selected window.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (offlineWorkMode) {
				case TIME_MODE_NON:
					testTime = 0;

					rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					break;
				case TIME_MODE_H12:// 12H
					// The elapsed counter is replaced with the full window minus one only when no
					// test runs or nothing has elapsed. This keeps a layout refresh during a
					// running test from overwriting its progress. Example: idle with 12h chosen
					// gives testTime 43199.
					if (!DeviceManager.getInstance().isRunning() || testTime <= 0) {
						testTime = TIME_H12 - 1;
					}

					rl_12.setBackground(getResources().getDrawable(R.drawable.holter_12));
					rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					break;
				case TIME_MODE_H24:// 24H
					if (!DeviceManager.getInstance().isRunning() || testTime <= 0) {
						testTime = TIME_H24 - 1;
					}

					rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					rl_24.setBackground(getResources().getDrawable(R.drawable.holter_24));
					rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					break;
				case TIME_MODE_H32:// 32H
					if (!DeviceManager.getInstance().isRunning() || testTime <= 0) {
						testTime = TIME_H32 - 1;
					}

					rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
					rl_32.setBackground(getResources().getDrawable(R.drawable.holter_32));
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Asks for confirmation, then deletes through DeviceManager. On success it returns to the idle
	 * layout and posts DeleteReportEvent with the current record id, when one exists, so
	 * subscribers can drop that report. The dialog is dismissed on both outcomes.
	 */
	private void showDelDataDialog() {
		final CommonDialog sureDelete = new CommonDialog(getActivity(), getString(R.string.delete_history_offline_ecgdata),
				getString(R.string.sure_delete_device_ecgdata), getString(R.string.yes), getString(R.string.no));
		sureDelete.show();
		sureDelete.setClicklistener(new CommonDialog.ClickListenerInterface() {

			@Override
			public void doConfirm() {
				sureDelete.confirmBtn.setText("正在清除……");
				DeviceManager.getInstance().deleteOfflineData(new DeviceManager.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							Log.d(TAG, "离线数据清除成功 " + success);

							showInitLayout();
							if (offlineEcgTest != null && offlineEcgTest.mCurrentRecord != null
									&& offlineEcgTest.mCurrentRecord.id != null) {
								EventBus.getDefault().post(new DeleteReportEvent(offlineEcgTest.mCurrentRecord.id.intValue()));
							}
						} else {
							Log.d(TAG, "离线数据清除失败 " + success);
							ToastUtils.show(getContext(), "离线数据清除失败");
						}
						sureDelete.dismiss();
					}
				});

			}

			@Override
			public void doCancel() {
				sureDelete.dismiss();
			}
		});

	}

	/**
	 * Opens WiFi setup only when both location checks pass. A failing check on the activity shows
	 * the tips dialog; otherwise checkGPSState runs. The dialog is dismissed in every case.
	 */
	private void setBaseWiFi() {
		final CommonDialog setWifiDialog = new CommonDialog(getActivity(), getString(R.string.wifi_need_setting),
				getString(R.string.sure_need_setwifi), getString(R.string.yes), getString(R.string.no));
		setWifiDialog.show();
		setWifiDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {

			@Override
			public void doConfirm() {

				if (ConnectivityUtils.isLocationAvailable(getActivity())
						&& ConnectivityUtils.isLocationAvailable(BaseApplication.getInstance())) {
					Intent intent = new Intent(OfflineTestFragment.this.getActivity(), WifiSetting1Activity.class);
					OfflineTestFragment.this.startActivity(intent);
				} else if (!ConnectivityUtils.isLocationAvailable(OfflineTestFragment.this.getActivity())) {
					showTipsDialog();
				} else {
					checkGPSState();
				}
				setWifiDialog.dismiss();
			}

			@Override
			public void doCancel() {
				setWifiDialog.dismiss();
			}
		});
	}

	/**
	 * Both buttons only dismiss the notice; neither starts an upload.
	 */
	private void showUploadDataDialog() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final CommonDialog deleteHistory = new CommonDialog(activity, getString(R.string.notice),
						getString(R.string.please_updata_rightnow), getString(R.string.updata_offline_ecgdata_rightnow),
						getString(R.string.not_updata_offline_ecgdata));
				deleteHistory.show();
				deleteHistory.setClicklistener(new CommonDialog.ClickListenerInterface() {

					@Override
					public void doConfirm() {
						deleteHistory.dismiss();
					}

					@Override
					public void doCancel() {
						deleteHistory.dismiss();
					}
				});
			}
		});

	}

	// Resumes the unfinished offline record if its planned duration has not yet elapsed
	private void syncTestTime() {
		// Only a record with status 1 is considered. Its offlineType in hours maps to a window in
		// milliseconds and a mode. Any other offlineType leaves queryTime at 0, so the record
		// counts as elapsed.
		EcgDataModel model = homeFragment.unFinishEcgDataModel;

		if (model.status == 1) {
			long timeBegin = TimeUtils.parseTime(model.timebegin);
			int offlineType = model.offlineType;
			long queryTime = 0L;
			Log.d(TAG, "检查测试状态 type=" + offlineType);
			switch (offlineType) {
			case 12:
				queryTime = 43200000L;
				offlineWorkMode = TIME_MODE_H12;
				break;
			case 24:
				queryTime = 86400000L;
				offlineWorkMode = TIME_MODE_H24;
				break;
			case 32:
				queryTime = 115200000L;
				offlineWorkMode = TIME_MODE_H32;
				break;
			}
			long curTime = new Date().getTime();
			Log.d(TAG, "curTime=" + curTime + ",startTime=" + timeBegin + ",typeTime=" + queryTime);
			// Example: a 12h record begun 10 hours ago has 36,000,000 ms elapsed, below
			// 43,200,000, so it resumes. At 13 hours the mode falls back to TIME_MODE_NON and
			// nothing is resumed.
			if ((curTime - timeBegin) >= queryTime) {
				offlineWorkMode = TIME_MODE_NON;
			} else {
				offlineEcgTest = DeviceManager.getInstance().createOfflineDevice(getActivity(),
						offlineWorkMode);
				// Marks the device running and attaches the server record, so the timer computes
				// elapsed time from that record's timebegin instead of starting at zero.
				offlineEcgTest.mTestRunning = true;
				offlineEcgTest.mCurrentRecord = homeFragment.unFinishEcgDataModel;
				LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.mCurrentRecord.id), "ECG Record Begin",
						"Continue offline test");
				// 锁定
				BaseApplication.getInstance().setLock(true);
				showTestingLayout();
				startTimer();
			}
		}

	}

	/**
	 * Idle state: shows only the start button, enabled with its normal icon and spinner stopped,
	 * and resets the time text and the window tabs.
	 */
	private void showInitLayout() {
		Log.e("ooooooooooo", "showInitLayout-------------------");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				changeTab();
				tv_total_time.setVisibility(View.VISIBLE);
				tv_total_time.setText(R.string.init_time);
				ll_start.setVisibility(View.VISIBLE);
				ll_stop.setVisibility(View.GONE);
				ll_upload.setVisibility(View.GONE);
				pb_content.setVisibility(View.GONE);
				tv_status.setVisibility(View.GONE);
				tv_progress.setVisibility(View.GONE);
				tv_clear.setVisibility(View.GONE);

				ll_start.setBackgroundResource(R.drawable.bt_login_selector);
				iv_op.setImageResource(R.drawable.begin_record);
				tv_record.setText(R.string.record_begin);
				ll_start.setClickable(true);
				AnimationUtils.stopRotate(iv_op);
			}
		});
	}

	/**
	 * Shown while the start request is pending. The start button is disabled so it cannot be
	 * tapped twice, and the icon spins until showTestingLayout or showInitLayout replaces it.
	 */
	private void showStartingView() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ll_start.setBackgroundResource(R.drawable.bt_normal);
				iv_op.setImageResource(R.drawable.icon_loading);
				tv_record.setText(R.string.record_begin);
				ll_start.setClickable(false);
				AnimationUtils.startRotate(iv_op);
			}
		});
	}

	/**
	 * Running state: only the stop button is visible, and the start spinner is stopped.
	 */
	private void showTestingLayout() {
		Log.e("ooooooooooo", "showTestingLayout-------------------");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				changeTab();
				tv_total_time.setVisibility(View.VISIBLE);
				ll_start.setVisibility(View.GONE);
				ll_stop.setVisibility(View.VISIBLE);
				ll_upload.setVisibility(View.GONE);
				pb_content.setVisibility(View.GONE);
				tv_status.setVisibility(View.GONE);
				tv_progress.setVisibility(View.GONE);
				tv_clear.setVisibility(View.GONE);

				AnimationUtils.stopRotate(iv_op);
			}
		});
	}

	/**
	 * Shows the upload and clear actions. The transfer status and progress widgets appear only
	 * when the in-app holter path is on and the patch model contains "V1.1", matching the branch
	 * in onClick.
	 */
	private void showUploadLayout() {
		Log.e("ooooooooooo", "showUploadLayout-------------------");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				changeTab();
				tv_total_time.setVisibility(View.VISIBLE);
				tv_total_time.setText(R.string.init_time);
				ll_start.setVisibility(View.GONE);
				ll_stop.setVisibility(View.GONE);
				ll_upload.setVisibility(View.VISIBLE);

				String deviceType = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance())).model;
				if (AppGlobals.bleHolterEnabled && deviceType != null && deviceType.contains("V1.1")) {
					pb_content.setVisibility(View.VISIBLE);
					tv_status.setVisibility(View.VISIBLE);
					tv_progress.setVisibility(View.VISIBLE);
				}

				tv_clear.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void startTest() {
		if (!BleManager.getInstance().isBluetoothEnabled()) {
			Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
			return;
		}
		if (BleManager.getInstance().isConnected() && BaseApplication.getInstance().getBattery() > 0) {
			DBFitPatch fitpatch = FitpatchDaoOpe.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));
			// All four device fields must be known before a record can be created for this patch.
			if (fitpatch == null || TextUtils.isEmpty(fitpatch.deviceName) || TextUtils.isEmpty(fitpatch.serialNumber)

					|| TextUtils.isEmpty(fitpatch.firmwareVersion)
					|| TextUtils.isEmpty(fitpatch.model)) {
				Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
				Log.d(TAG, "无法开始测量，心贴信息未获取  ");
				return;
			}

			if (!NetworkUtils.isNetworkAvailable()) {
				Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
				return;
			}

			// An outdated firmware shows the update dialog and ends here; both dialog callbacks
			// are empty, so the user must start again after updating.
			if (BaseApplication.getInstance().isNeedUpdateFirmWave()) {
				FirmwareUpdateUtil.getInstance().showUpdateDialog(activity, new FirmwareUpdateUtil.FirmwareUpdateListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFail() {
					}
				});
				return;
			}

			if (DeviceManager.getInstance().isRunning()) {
				Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
				return;
			}

			if (homeFragment.offlineTestRunning) {
				homeFragment.showOfflineTestingDialog();
				return;
			}

			// 检查心贴是否有离线数据
			DeviceManager.getInstance().queryOfflineSize(new DeviceManager.OfflineSizeCallback() {
				@Override
				public void onResult(int size) {
					if (size > 0) {
						Log.d(TAG, "心贴中有 " + size + "离线数据，显示上传界面");
						showUploadLayout();
					} else {

						Log.d(TAG, " 心贴中没有离线数据，可以开始测量");
						// Locked before the device starts; onFailure releases the lock, and
						// stopTest's path handles the successful case.
						BaseApplication.getInstance().setLock(true);

						showStartingView();
						// When reached from onClick, offlineWorkMode is 0, 1 or 2 here:
						// TIME_MODE_NON is rejected unless a test runs, and a running test has
						// already returned above.
						offlineEcgTest = DeviceManager.getInstance().initOfflineDevice(
								OfflineTestFragment.this.getActivity(), (byte) offlineWorkMode, new EcgTestCallback() {
									@Override
									public void onSuccess(EcgTestCallback.EcgTestResult result) {
										Log.i(TAG, "开始离线测量成功");
										showTestingLayout();
										startTimer();
										LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.mCurrentRecord.id),
												"ECG Record Begin", "Success");
									}

									@Override
									public void onFailure(final EcgTestCallback.EcgTestResult result) {
										LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.mCurrentRecord.id),
												"ECG Record Begin", "fail");
										BaseApplication.getInstance().setLock(false);
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// 与蓝牙连接失败
												if (result.code == 2) {
													Toast.makeText(getActivity(), R.string.ble_connected_fail,
															Toast.LENGTH_SHORT).show();
												} else if (result.code == 7) {
													Toast.makeText(getActivity(), R.string.net_error_mesure_fail,
															Toast.LENGTH_SHORT).show();
												} else if (result.code == 9) {
													Toast.makeText(getActivity(), R.string.sync_clock_fail,
															Toast.LENGTH_SHORT).show();
												}
												showInitLayout();
											}
										});

										Log.i(TAG, "开始离线测量失败");
									}
								});
					}
				}
			});
		} else {
			Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
			Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager.getInstance().isConnected() + ",电量 = "
					+ BaseApplication.getInstance().getBattery());
		}
	}

	@Override
	public void stopTest() {
		Log.d(TAG, "停止离线测量");
		homeFragment.unFinishEcgDataModel = null;
		offlineWorkMode = TIME_MODE_NON;
		if (DeviceManager.getInstance().getTimestamp() >= 30) {
			showUploadLayout();
		} else {
			showInitLayout();
		}

		DeviceManager.getInstance().stopOfflineMeasure(new EcgTestCallback() {
			@Override
			public void onSuccess(EcgTestCallback.EcgTestResult result) {
				Log.d(TAG, "结束离线测量成功");
				LogUtil.saveLog(mClass, null, "ECG Record End", "Success");
			}

			@Override
			public void onFailure(final EcgTestCallback.EcgTestResult result) {
				LogUtil.saveLog(mClass, null, "ECG Record End", "fail,code=" + result.code);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.code == 4) {
							Log.d(TAG, "结束离线测量失败");
							Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		super.stopTest();
	}

	@Override
	public void startTimer() {
		if (timer == null) {
			timer = new Timer();
			task = new MyTimerTask();
			timer.schedule(task, 1, 1000);
		}
	}

	/**
	 * Runs on the Timer thread and hands each tick to the UI thread, since it writes views and may
	 * call stopTest.
	 */
	class MyTimerTask extends TimerTask {
		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Elapsed time is derived from the record's start timestamp rather than by
					// counting ticks, so delayed or missed ticks do not drift. Example: 3,601 s
					// since start gives testTime 3600; in 12h mode surplusTime is 43200 − 3600 =
					// 39600, and that is the time shown.
					testTime = (System.currentTimeMillis() - TimeUtils.parseTime(offlineEcgTest.mCurrentRecord.timebegin))
							/ 1000;
					if (testTime < 1) {
						return;
					}
					testTime = testTime - 1;

					// Published to DeviceManager, whose timestamp stopTest reads to choose between
					// the upload and idle layouts.
					DeviceManager.getInstance().setTimestamp(testTime);
					if (offlineWorkMode == TIME_MODE_H12) {
						surplusTime = TIME_H12 - testTime;
					} else if (offlineWorkMode == TIME_MODE_H24) {
						surplusTime = TIME_H24 - testTime;
					} else if (offlineWorkMode == TIME_MODE_H32) {

						surplusTime = TIME_H32 - testTime;
					}
					tv_total_time.setText(TimeUtils.formatDuration(surplusTime));
					// Zero or less means the window has passed, so the test stops itself from the
					// tick.
					if (surplusTime <= 0) {
						Log.w(TAG, "倒计时结束，自动结束测量 testTime=" + testTime);
						stopTest();
					}
					surplusTime -= 1;
				}
			});
		}
	}

	// 停止定时器
	@Override
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	// Resumes an unfinished offline record, or shows the layout matching the patch state
	public void updateTestState() {
		if (homeFragment.unFinishEcgDataModel != null
				&& homeFragment.unFinishEcgDataModel.type == 3
				&& homeFragment.unFinishEcgDataModel.offlineType != null) {
			Log.d(TAG, "Continue UnFinish offline record  " + homeFragment.unFinishEcgDataModel.toString());
			LogUtil.saveLog(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id), "ECG Record Begin",
					"Continue UnFinish offline record " + homeFragment.unFinishEcgDataModel.id);
			syncTestTime();
		} else {
			if (BleManager.getInstance().isConnected()) {
				Log.d(TAG, "Device is connected");
				// 检查心贴的测量状态
				DeviceManager.getInstance().queryTestState(new DeviceManager.TestStateCallback() {
					@Override
					public void onResult(int state) {
						if (state == 0) // Not in measurement, which shows the
										// offline data recovery status
						{
							DeviceManager.getInstance().queryOfflineSize(new DeviceManager.OfflineSizeCallback() {
								@Override
								public void onResult(int size) {
									if (size > 0) {
										Log.d(TAG, "There are offline data ,show to user!");
										showUploadLayout();
									} else {
										Log.d(TAG, "Offline data is empty");
										showInitLayout();
									}
								}
							});
						}

					}
				});
			} else {
				Log.d(TAG, "Device is disconnected");
				showInitLayout();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (receiver != null) {
			isRegistered = false;
			BaseApplication.getInstance().unregisterReceiver(receiver);
		}
		EventBus.getDefault().unregister(this);

	}

	/**
	 * Acts only on Flag 1 while connected, and only if the patch reports state 0. Then, in this
	 * order: an unfinished server offline record for the same serial is closed through stopTest;
	 * else an app-started test in work mode 3 on the same serial is stopped; else the layout
	 * follows the patch's stored data size.
	 */
	public class BleConnectedStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int flag;
			if ("com.bleDevice.connectedState".equals(intent.getAction())) {
				flag = intent.getIntExtra("Flag", 0);
				Log.d(TAG, "Flag=" + flag);
				if (BleManager.getInstance().isConnected()) {
					if (1 == flag) {

						// First check that the heart stickers are in the
						// offline measurement.
						DeviceManager.getInstance().queryTestState(new DeviceManager.TestStateCallback() {
							@Override
							public void onResult(int state) {
								if (state == 0) // Not in measurement, which
												// shows the offline data
												// recovery status
								{
									DBFitPatch fitpatch = FitpatchDaoOpe
											.queryByMac(PrefStore.getBleAddress(BaseApplication.getInstance()));
									if (homeFragment.unFinishEcgDataModel != null
											&& homeFragment.unFinishEcgDataModel.type == 3
											&& homeFragment.unFinishEcgDataModel.offlineType != null)
									{
										Log.d(TAG,
												"Server Offline test " + homeFragment.unFinishEcgDataModel.id);
										// Compares serial numbers so only a record made on the
										// patch now connected is closed.
										if (homeFragment.unFinishEcgDataModel.fpserialnumber
												.equals(fitpatch.serialNumber)) {
											Log.d(TAG, "Close Server Offline test "
													+ homeFragment.unFinishEcgDataModel.id);
											LogUtil.saveLog(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id),
													"ECG Record Begin",
													"Close Server Offline test "
															+ homeFragment.unFinishEcgDataModel.id);
											// the window had elapsed, so syncTestTime made no device: one for the record, its time so far
											if (!DeviceManager.getInstance().isRunning()) {
												offlineEcgTest = DeviceManager.getInstance().createOfflineDevice(getActivity(), offlineWorkMode);
												offlineEcgTest.mCurrentRecord = homeFragment.unFinishEcgDataModel;
												DeviceManager.getInstance().setTimestamp((System.currentTimeMillis()
														- TimeUtils.parseTime(offlineEcgTest.mCurrentRecord.timebegin)) / 1000);
											}
											stopTest();
										}
									}

									else if (DeviceManager.getInstance().isRunning()
											&& DeviceManager.getInstance().device.getWorkMode() == 3)
									// app 发起的离线测量
									{
										Log.d(TAG, " App Offline test running  " + offlineEcgTest.mCurrentRecord.id);
										if (offlineEcgTest.mCurrentRecord.fpserialnumber.equals(fitpatch.serialNumber)) {
											Log.d(TAG, "Close App Offline test " + offlineEcgTest.mCurrentRecord.id);
											LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.mCurrentRecord.id),
													"ECG Record Begin",
													"Close App Offline test " + offlineEcgTest.mCurrentRecord.id);
											stopTest();

										}
									} else {
										DeviceManager.getInstance()
												.queryOfflineSize(new DeviceManager.OfflineSizeCallback() {
													@Override
													public void onResult(int size) {
														if (size > 0) {
															Log.d(TAG, "There are " + size
																	+ " offline data ,show to user!");
															showUploadLayout();
														} else {
															Log.d(TAG, "Offline data is empty");
															showInitLayout();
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
	}



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEventMain(DeviceStateEvent event){

		Log.e("ooooooooooooo"," envent = " + event.code + " , " +  event.value);

		if (event.code == 10){
			updateStatusContent("当前心贴版本是新版");
		}else if (event.code == 11){
			updateStatusContent("当前心贴是旧版");
		}else if (event.code == 20){
			updateStatusContent("当前心贴有离线数据");
		}else if (event.code == 21){
			updateStatusContent("当前心贴没有离线数据");
		}else if (event.code == 30){
			updateStatusContent("当前心贴正在测量中");
		}else if (event.code == 31){
			updateStatusContent("当前心贴未在测量中");
			haveOfflineDataHint();
		}else if (event.code == 40){
			updateStatusContent("正在进行心贴数据上传中……");
			updateDialog("心贴数据上传","正在进行心贴数据上传中…… 请稍等");

		}else if (event.code == 41){

			mHandler.sendEmptyMessage(100002);


		}else if (event.code == 50){
			updateStatusContent("当前心贴有事件更新数据");
			updateDialog("心贴事件数据上传","正在进行心贴事件数据上传中…… 请稍等");

		}else if (event.code == 51){
			updateStatusContent("当前心贴没有事件更新");
			cleanDeviceData();
		}else if (event.code == 60){
			// Ending the transfer flag stops the polling loop; its progress display is cleared
			// before the event bytes go to OSS.
			isupload = false;
			setProgressNull();

			uploadEcgEventDataService(event.data);
			updateStatusContent("获取心贴事件信息结束");
		}else if (event.code == 70){
			isupload = false;
			updateStatusContent("获取心贴数据信息结束");
			mHandler.sendEmptyMessage(100003);

		}else if (event.code == 80){
			updateStatusContent("接收到心贴数据结束");
			mHandler.sendEmptyMessage(100003);
		}else{
			ToastUtils.show(getActivity(), "其他未知情况");
			updateStatusContent("其他未知情况");
		}
	}

	/**
	 * The title and content arguments are not used. The method marks a transfer active and asks
	 * the handler to start the polling thread.
	 */
	private void updateDialog(String title,String content) {
		// Marked active now: a short transfer's 70 may come before 100001.
		isupload = true;
		mHandler.sendEmptyMessage(100001);
	}

	/**
	 * Reached through handler message 100003, which can arrive more than once per transfer from
	 * event codes 70 and 80 and from the poller. uploadEcgDataService's misUpload guard lets only
	 * one upload run at a time.
	 */
	private void showMessage() {
		updateStatusContent("————————开始将数据上传到OSS服务器");
		setProgressNull();
		uploadEcgDataService();
	}

	private void updateValue() {

		// Percent of points received, with holterUploadIndex as the received count and holterTotal as
		// the total. The multiply by 100L happens in long before the divide so small ratios do not
		// truncate to 0. Example: 1,500 of 6,000 gives 25. A total of 0 shows 0, and anything
		// above 100 is clamped.
		int value = AppGlobals.holterTotal != 0L ? (int)((AppGlobals.holterUploadIndex * 100L) / AppGlobals.holterTotal) : 0;
		if (value > 100){
			value = 100;
		}
		final int finalValue = value;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pb_content.setProgress(finalValue);
				// Shows the percentage with the raw received and total counts and the record id
				// the transfer belongs to.
				tv_progress.setText(finalValue + "%" + "  当前点数：" + AppGlobals.holterUploadIndex + " /  总点数: " + AppGlobals.holterTotal + " \n ecgId = " + AppGlobals.holterEcgId);
				tv_upload_progress.setText(finalValue + "%");
			}
		});
	}

	/**
	 * Resets the progress bar and texts to their pre-transfer state on the UI thread.
	 */
	private void setProgressNull() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_progress.setText("");
				pb_content.setProgress(0);
				tv_upload_progress.setText("上传数据");
			}
		});

	}

	private void haveOfflineDataHint() {
		showUploadLayout();
	}

	/**
	 * Appends a line rather than replacing the text, so the status view keeps a running log of the
	 * transfer; it posts to the UI thread, so any thread may call it.
	 */
	private void updateStatusContent(final String content) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_status.setText(tv_status.getText() + "\n " + content);
			}
		});

	}

	// Polls the received point count; when it stops growing, either finishes or requests more data
	private void startThread() {

		if (mIsStartThread)return;

		new Thread(new Runnable() {
			@Override
			public void run() {

				mIsStartThread = true;

				// Each pass compares the received count across one second. If it stalled with
				// every point in, it posts 100003 and ends the loop. If it stalled short, it asks
				// the patch for more data. Example: total 6,000 stuck at 5,800 requests more, and
				// stuck at 6,000 finishes.
				while (isupload){

					int receivedBefore = AppGlobals.holterUploadIndex.intValue();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.e("ooooooooooooo"," startThread = " + receivedBefore + " , " +  AppGlobals.holterUploadIndex.intValue());
					if (receivedBefore == AppGlobals.holterUploadIndex.intValue() && isupload){
						if (AppGlobals.holterTotal.intValue() <= AppGlobals.holterUploadIndex.intValue()) {
							mHandler.sendEmptyMessage(100003);
							isupload = false;
						} else{
							BleManager.getInstance().requestHolterData();
						}
					}

				}
				mIsStartThread = false;
			}
		}).start();
	}

	/**
	 * Sends the raw ECG data for holterEcgId to OSS on a new thread. On success it closes the
	 * server record through updateServiceInterface; on failure it only logs and reports. misUpload
	 * is cleared in both callbacks so a later 100003 can try again.
	 */
	private void uploadEcgDataService() {

		if (misUpload)return;

		misUpload = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				OssManager ossManager = new OssManager(getActivity());
				// holterEcgId is the record id, read once here: an event upload that finishes
				// first (the Bluetooth upload tool's) resets it to 0.
				final long ecgId = AppGlobals.holterEcgId;
				ossManager.uploadEcgData(ecgId, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {

						LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End",
								"Post data success");
						Log.d(TAG, "Upload quickly data  Success ! ");
						// After the raw data is stored, the server record named by
						// holterEcgId, shown on screen as ecgId, is closed.
						updateServiceInterface((int) ecgId);

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getActivity(),"Ecg数据上传服务器成功");

							}
						});
						misUpload = false;
						updateStatusContent("————————上传OSS服务器成功");
					}

					@Override
					public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
						LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End",
								"Post data fail");
						Log.e(TAG, "Upload quickly  onFailure ! " + (serviceException == null ? clientException : serviceException.getRawMessage()));
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getActivity(),"Ecg数据上传服务器失败------");
							}
						});
						misUpload = false;
						updateStatusContent("————————上传OSS服务器失败");
					}
				});
			}
		}).start();
	}

	/**
	 * Null event data is ignored. Otherwise the events are uploaded under the current holterEcgId
	 * on a new thread. On success the prompt to wipe the patch follows; on failure the globals
	 * stay set.
	 */
	private void uploadEcgEventDataService(final byte[] data) {
		if (data == null )return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OssManager ossManager = new OssManager(getActivity());
				ossManager.uploadEventData(AppGlobals.holterEcgId.longValue(), data, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {

						LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End",
								"Post Event data success");
						Log.d(TAG, "Upload quickly Event data  Success ! ");
						// The event upload is the last step using this id, so it and the event count
						// are cleared before asking to wipe the patch.
						AppGlobals.holterEcgId = 0L;
						AppGlobals.holterTotal = 0L;

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								ToastUtils.show(getActivity(),"Ecg事件数据上传服务器成功");
								cleanDeviceData();
							}
						});
					}

					@Override
					public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
						LogUtil.saveLog(BleUploadActivity.class, String.valueOf(AppGlobals.holterEcgId), "ECG Record End",
								"Post Event data fail");
						Log.e(TAG, "Upload quickly Event Data onFailure ! " + (serviceException == null ? clientException : serviceException.getRawMessage()));
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								ToastUtils.show(getActivity(),"Ecg事件数据上传服务器失败------");
							}
						});
					}
				});
			}
		}).start();

	}

	/**
	 * Wipes the patch by queuing DeleteOfflineDataRequest on the BLE device rather than going
	 * through DeviceManager. Success returns to the idle layout; failure logs and reports. The
	 * dialog is dismissed on both outcomes.
	 */
	private void cleanDeviceData() {
		final CommonDialog sureDelete = new CommonDialog(getActivity(), getString(R.string.delete_history_offline_ecgdata),
				getString(R.string.sure_delete_device_ecgdata), getString(R.string.yes), getString(R.string.no));
		sureDelete.show();
		sureDelete.setClicklistener(new CommonDialog.ClickListenerInterface() {

			@Override
			public void doConfirm() {

				sureDelete.confirmBtn.setText("正在清除……");
				BleManager.getInstance().device.enqueueCommand(new DeleteOfflineDataRequest(), new DeviceCallback<BleResponse>() {
					@Override
					public void onSuccess(BleResponse data) {
						showInitLayout();
						sureDelete.dismiss();
					}

					@Override
					public void onFailure(Throwable e) {
						LogUtil.saveLog(getClass(),null,"showDelDataDialog and DelOfflineData","fail");
						ToastUtils.show(getContext(), "离线数据清除失败");
						sureDelete.dismiss();
					}
				});
			}

			@Override
			public void doCancel() {
				sureDelete.dismiss();
			}
		});
	}

	/**
	 * Closes the server record with closeType 1 and status 2, setting end, upload-begin and
	 * upload-end all to the current time.
	 */
	private void updateServiceInterface(final int ecgid){

		final EcgDataModel data = new EcgDataModel();
		data.id = ecgid;
		data.closeType = 1;
		data.status = 2;
		data.timeend = TimeUtils.formatTime(System.currentTimeMillis());
		data.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
		data.timeuploadbegin = TimeUtils.formatTime(System.currentTimeMillis());

		Log.e("oooooooooo","data = " + data.toString());

		EcgDataService ecgDataService = new EcgDataService(BaseApplication.getInstance());
		ecgDataService.closeEcgMeasure(data, new HttpCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse response) {

				// After a successful close, the local record with this id, when present, is marked
				// closed and keeps its stored position.
				updateStatusContent("数据上传服务器更改记录成功");
				EcgRecord existing = EcgRecordOp.queryEcgRecord(ecgid);
				if (existing != null) {
					EcgRecord record = new EcgRecord();
					record.ecgId = String.valueOf(ecgid);
					record.position = existing.position;
					record.isClose = true;
					EcgRecordOp.updateEcgRecord(record);
				}

				// Clearing the counters re-enables the upload and clear taps, which are ignored
				// while holterTotal is nonzero.
				AppGlobals.holterEcgId = 0L;
				AppGlobals.holterTotal = 0L;
				AppGlobals.holterUploadIndex = 0L;

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_status.setText("");
					}
				});
				// the events next, once the record is closed: both steps share holterEcgId
				BleManager.getInstance().startHolterEventUpload();
			}

			@Override
			public void onFailure(String error, Throwable e) {
				// On failure the counters stay set, so the upload and clear taps stay ignored and
				// onResume keeps showing the upload layout.
				updateStatusContent("数据上传服务器更改记录失败");
				LogUtil.saveLog(getClass(),String.valueOf(ecgid),"ECG Record End", "CloseEcgMeasure fail");
			}
		});

	}
	@Override
	public void onResume() {
		super.onResume();
		if (AppGlobals.holterTotal.intValue() != 0){
			showUploadLayout();
		}
	}
}
