/*
 * Wraps an AMap location client for one Activity. startLocation first checks that the GPS provider
 * is on, then builds the client once and starts it. Every fix, good or failed, goes to the
 * callback from the latest startLocation call. Only fixes with error code 0 update the shared
 * static currentLocation, and getLocationInfo describes the last fix this instance received.
 */
package com.common;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zalrinor.util.MLog;
import com.zalrinor.util.StringUtil;

/**
 * 高德定位：定位结果回调给调用者，最近一次成功的位置保存在currentLocation（地图页面、商户列表请求读取）
 */
public class LocationHelper implements AMapLocationListener {

	// 最近一次成功定位的位置，未定位时为null
	public static AMapLocation currentLocation;

	private Activity activity;
	private AMapLocationClient locationClient;
	private LocationCallback callback;
	private AMapLocation location;

	public interface LocationCallback {
		public void setLocation(AMapLocation location);
	}

	public LocationHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 开始定位，定位服务（GPS）不可用时返回false
	 */
	public boolean startLocation(LocationCallback callback) {
		LocationManager lm = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		// When GPS is off the method returns false without creating or starting the client, and
		// the callback is not replaced.
		if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}
		this.callback = callback;
		// The client is built once per helper and reused by later calls; only the callback is
		// swapped.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(activity.getApplicationContext());
			AMapLocationClientOption option = new AMapLocationClientOption();
			// Device-sensors mode locates by the device's GPS, which matches the provider check
			// above.
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
			locationClient.setLocationOption(option);
			locationClient.setLocationListener(this);
		}
		locationClient.startLocation();
		return true;
	}

	public void cancelLocation() {
		if (locationClient != null) {
			// The client is kept, so a later startLocation restarts it without rebuilding it.
			locationClient.stopLocation();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation == null) {
			return;
		}
		// Stored even on failure, so getLocationInfo reports the latest attempt rather than the
		// last success.
		location = amapLocation;
		if (amapLocation.getErrorCode() == 0) {
			// A failed fix leaves the previous shared location in place.
			currentLocation = amapLocation;
		} else {
			MLog.e("LocationHelper", amapLocation.getErrorCode() + ":" + amapLocation.getErrorInfo());
		}
		if (callback != null) {
			callback.setLocation(amapLocation);
		}
	}

	/**
	 * 位置描述：有地址时为地址，否则为经纬度；定位失败时为"定位失败"
	 */
	public String getLocationInfo() {
		if (location == null || location.getErrorCode() != 0) {
			return "定位失败";
		}
		if (StringUtil.isNotNull(location.getAddress())) {
			return location.getAddress();
		}
		// For example, latitude 30.5 and longitude 114.25 give 30.50000,114.25000, five decimals
		// each.
		return String.format("当前位置：%.5f,%.5f", location.getLatitude(),
				location.getLongitude());
	}
}
