/*
 * Sends error, debug and warning messages to android.util.Log, but only while the static isTest
 * flag, initially true, is set.
 */
package com.zalrinor.util;

import android.util.Log;

/**
 * Log helper
 * 
 */
public class MLog {
	private static boolean isTest = true;

	public static void e(String tag, String ms) {
		if (isTest) {
			Log.e(tag, ms);
		}
	}

	public static void d(String tag, String ms) {
		if (isTest) {
			Log.d(tag, ms);
		}
	}

	public static void w(String tag, String ms) {
		if (isTest) {
			Log.w(tag, ms);
		}
	}
}
