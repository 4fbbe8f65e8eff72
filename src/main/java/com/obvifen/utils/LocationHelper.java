/*
 * Wraps one location client that is set up at construction with a cached default option, and
 * exposes listener registration, option changes, and start and stop. Start and stop check
 * isStarted under a lock, so repeated calls do nothing extra. setOption stops a running client
 * before applying the new option, so the caller must call start again.
 */
package com.obvifen.utils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/*
 * @Desc 定位 
 */
public class LocationHelper {

	private LocationClientOption defaultOption;
	private LocationClient locationClient = null;
	private LocationClientOption customOption;
	private Object lock = new Object();

	public LocationHelper(Context context) {
		super();
		synchronized (lock) {
			if (null == locationClient) {
				locationClient = new LocationClient(context);
				locationClient.setLocOption(getDefaultOption());
			}
		}
	}

	/**
	 * Registers the listener only when it is non-null, and returns whether it did.
	 */
	public boolean registerListener(BDAbstractLocationListener listener) {
		boolean isSuccess = false;
		if (listener != null) {
			locationClient.registerLocationListener(listener);
			isSuccess = true;
		}

		return isSuccess;
	}

	public void unregisterListener(BDAbstractLocationListener listener) {
		if (listener != null) {
			locationClient.unRegisterLocationListener(listener);
		}
	}

	public boolean setOption(LocationClientOption option) {
		boolean isSuccessSet = false;
		if (option != null) {
			if (locationClient.isStarted()) {
				locationClient.stop();
			}
			customOption = option;
			locationClient.setLocOption(customOption);
		}
		return isSuccessSet;
	}

	/**
	 * Built once and cached, so every call returns the same object. It asks for high accuracy,
	 * address, location description and POI list, with GPS on and a scan span of 3000.
	 */
	public LocationClientOption getDefaultOption() {
		if (null == defaultOption) {
			defaultOption = new LocationClientOption();
			defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

			defaultOption.setCoorType("bd09ll");
			defaultOption.setScanSpan(3000);
			defaultOption.setIsNeedAddress(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setNeedDeviceDirect(false);
			defaultOption.setLocationNotify(false);
			defaultOption.setIgnoreKillProcess(true);
			defaultOption.setIsNeedLocationDescribe(true);// 可选，设置是否需要地址描述
			defaultOption.setIsNeedLocationPoiList(true);// 可选，设置是否需要POI结果
			defaultOption.SetIgnoreCacheException(false);
			defaultOption.setOpenGps(true);
			defaultOption.setIsNeedAltitude(false);
		}

		return defaultOption;
	}

	/**
	 * Returns the option last passed to setOption, or a new empty one that is not applied to the
	 * client.
	 */
	public LocationClientOption getCustomOption() {
		if (null == customOption) {
			customOption = new LocationClientOption();
		}
		return customOption;
	}

	/**
	 * 开始定位
	 */
	public void start() {
		synchronized (lock) {
			if ((null != locationClient) && !locationClient.isStarted()) {
				locationClient.start();
			}
		}
	}

	/**
	 * 停止定位
	 */
	public void stop() {
		synchronized (lock) {
			if ((null != locationClient) && locationClient.isStarted()) {
				locationClient.stop();
			}
		}
	}

	public boolean isStarted() {
		return locationClient.isStarted();
	}

	public boolean isHotSpotEnabled() {
		return locationClient.requestHotSpotState();
	}
}
