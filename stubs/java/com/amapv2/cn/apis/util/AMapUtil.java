package com.amapv2.cn.apis.util;

import android.content.Context;
import android.widget.Toast;

import com.amap.api.maps.AMap;

/**
 * Stand-in for the AMap demo helper AMapUtil (not served as a package): only checkReady, which the
 * map screen calls before drawing.
 */
public class AMapUtil {

	/**
	 * False, with a toast, when there is no map object.
	 */
	public static boolean checkReady(Context context, AMap aMap) {
		if (aMap == null) {
			Toast.makeText(context, "地图未准备好", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
