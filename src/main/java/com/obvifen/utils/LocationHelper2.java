/*
 * Reads the device's last known position and keeps it for the getters, taking it from GPS or, when
 * GPS is not enabled, from the network provider. Each updateLocation call overwrites the stored
 * coordinates unless it returns early, and it re-registers a location-update listener.
 */
package com.obvifen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.List;

public class LocationHelper2 {
	/**
	 * These one-element arrays hold the last coordinates read. Both are 0.0 before the first
	 * successful update and after a null or mock reading.
	 */
	final double[] latitude = new double[1];
	final double[] longitude = new double[1];
	private Context context;
	private LocationListener listener;

	public LocationHelper2(Context context) {
		this.context = context;
	}

	public double getLatitude() {
		return latitude[0];
	}

	public double getLongitude() {
		return longitude[0];
	}

	@SuppressWarnings("MissingPermission")//这个注释把错误忽略
	public void updateLocation() {

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// 获取所有可用的位置提供器
		List<String> providers = locationManager.getProviders(true);
		// GPS is preferred. Only enabled providers are listed, so a disabled GPS falls through to
		// the network provider.
		String provider;
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			// 如果是GPS
			provider = LocationManager.GPS_PROVIDER;
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			// 如果是Network
			provider = LocationManager.NETWORK_PROVIDER;
		} else {
			Toast.makeText(context, "没有位置提供器可供使用", Toast.LENGTH_LONG).show();
			return;
		}

		// Without fine or coarse permission the method returns before reading, so the earlier
		// coordinates stay unchanged and no listener is registered.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Location loc = locationManager.getLastKnownLocation(provider);

		if (loc != null && !loc.isFromMockProvider()) {
			latitude[0] = loc.getLatitude();
			longitude[0] = loc.getLongitude();
		} else// 去除 mock
		{
			latitude[0] = 0;
			longitude[0] = 0;
		}

		// The listener ignores every callback, so coordinates change only when this method runs
		// again. Each call replaces the registration of the call before.
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
		// Updates are requested at most every 5000 ms and 1.0 m of movement. The new listener is
		// stored so the next call can remove it.
		locationManager.requestLocationUpdates(provider, 5000, 1.0f, listener = new LocationListener() {

			/**
			 * 位置信息变化时触发
			 */
			@Override
			public void onLocationChanged(Location location) {
			}

			/**
			 * 位置提供器状态发生变化时触发
			 */
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			/**
			 * 位置提供器启用时触发
			 */
			@Override
			public void onProviderEnabled(String provider) {

			}

			/**
			 * 位置提供器禁用时触发
			 */
			@Override
			public void onProviderDisabled(String provider) {

			}
		});

	}
}
