/*
 * Static helpers used across the app: stored login state, phone checks and masking, network and
 * package checks, coordinate conversion, type names and QR bitmaps. Login entries are written with
 * commit(), so each save is on disk before the method returns, and logout removes every key the
 * save methods write. Reads give an empty string or false when nothing is stored.
 */
package com.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.bean.Card;
import com.bean.LocationPoint;
import com.bean.LoginInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;

import java.util.HashMap;

/**
 * App-wide helpers. The login state lives in Manager.appInfoSp, so it survives a restart.
 */
public class MyUtil {

	/**
	 * Preference keys; changing one means values stored under the old key are no longer read.
	 */
	private static final String KEY_USER_NAME = "login_user_name";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_ACCESS_TOKEN_SECRET = "access_token_secret";
	private static final String KEY_MD5_KEY = "md5_key";
	private static final String KEY_PAY_MD5_KEY = "pay_md5key";
	private static final String KEY_LOGIN_PWD = "login_pwd";
	private static final String KEY_HAS_LOGIN_PWD = "has_login_password";
	private static final String KEY_HAS_PAY_PWD = "has_pay_password";

	/**
	 * 11 digits starting with 1.
	 */
	public static boolean isPhoneNumberValid(String phone) {
		// matches() needs the whole string to match: 13812345678 passes, while 1381234567 (ten
		// digits) and 23812345678 fail.
		return phone != null && phone.matches("1\\d{10}");
	}

	/**
	 * 13812345678 -> 138****5678
	 */
	public static String encryptPhoneNum(String phone) {
		// Null or shorter input comes back unchanged; longer input keeps everything from index 7,
		// so twelve digits give 3 + **** + 5 characters.
		if (phone == null || phone.length() < 11)
			return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	public static void saveLoginUser(LoginInfo info, String name) {
		// Stores the tokens, keys and pay-password flag of one login in a single commit; the login
		// password and its flag are stored by their own methods.
		Manager.appInfoSpEditor.putString(KEY_USER_NAME, name)
				.putString(KEY_ACCESS_TOKEN, info.getAccess_token())
				.putString(KEY_ACCESS_TOKEN_SECRET, info.getAccess_token_secret())
				.putString(KEY_MD5_KEY, info.getMd5_key())
				.putString(KEY_PAY_MD5_KEY, info.getPay_md5key())
				.putBoolean(KEY_HAS_PAY_PWD, info.isHas_pay_password())
				.commit();
	}

	/**
	 * Kept as the upper-case MD5 of the password and the login md5 key, the form
	 * ModifyLoginPwdAct compares with.
	 */
	public static void saveLoginPwd(String pwd) {
		// The plain password is not stored, and the hash depends on the stored md5 key, so
		// saveLoginUser must have stored that key first or the hash will not match later
		// comparisons.
		Manager.appInfoSpEditor.putString(KEY_LOGIN_PWD,
				StringUtil.MD5(pwd + getLoginMd5Key()).toUpperCase()).commit();
	}

	public static String getCurrentLoginPwd() {
		return Manager.appInfoSp.getString(KEY_LOGIN_PWD, "");
	}

	public static String getLoginMd5Key() {
		return Manager.appInfoSp.getString(KEY_MD5_KEY, "");
	}

	public static String getAccessToken() {
		return Manager.appInfoSp.getString(KEY_ACCESS_TOKEN, "");
	}

	public static String getAccessTokenSecret() {
		return Manager.appInfoSp.getString(KEY_ACCESS_TOKEN_SECRET, "");
	}

	public static String getLoginUserName() {
		return Manager.appInfoSp.getString(KEY_USER_NAME, "");
	}

	public static boolean isLogined() {
		// Logged in means an access token is stored; no other key is checked.
		return StringUtil.isNotNull(Manager.appInfoSp.getString(KEY_ACCESS_TOKEN, null));
	}

	public static void setHasLoginPwd(boolean has) {
		Manager.appInfoSpEditor.putBoolean(KEY_HAS_LOGIN_PWD, has).commit();
	}

	public static boolean hasLoginPwd() {
		return Manager.appInfoSp.getBoolean(KEY_HAS_LOGIN_PWD, false);
	}

	public static void setHasPayPwd(boolean has) {
		Manager.appInfoSpEditor.putBoolean(KEY_HAS_PAY_PWD, has).commit();
	}

	public static boolean hasPayPwd() {
		return Manager.appInfoSp.getBoolean(KEY_HAS_PAY_PWD, false);
	}

	public static void logout() {
		// Removes all eight login keys in one commit, so isLogined returns false straight away.
		Manager.appInfoSpEditor.remove(KEY_USER_NAME).remove(KEY_ACCESS_TOKEN)
				.remove(KEY_ACCESS_TOKEN_SECRET).remove(KEY_MD5_KEY)
				.remove(KEY_PAY_MD5_KEY).remove(KEY_LOGIN_PWD)
				.remove(KEY_HAS_LOGIN_PWD).remove(KEY_HAS_PAY_PWD).commit();
	}

	public static boolean netIsConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When no network is active the result is null, which counts as disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Gives 0 when the app's own package cannot be found.
			return 0;
		}
	}

	public static void intentToPhone(Context context, String phone) {
		Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		// ACTION_DIAL only opens the dialer with the number filled in; NEW_TASK allows starting it
		// from a non-Activity context.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 because only existence matters; a missing package throws
			// NameNotFoundException.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasAutonaviMap(Context context) {
		return isInstalled(context, "com.autonavi.minimap");
	}

	public static boolean hasBaiduMap(Context context) {
		return isInstalled(context, "com.baidu.BaiduMap");
	}

	public static boolean hasGoogleMap(Context context) {
		return isInstalled(context, "com.google.android.apps.maps");
	}

	/**
	 * AMap (GCJ-02) coordinates to Baidu's (BD-09).
	 */
	public static LocationPoint getBDPoint(LocationPoint point) {
		double x = point.getLon(), y = point.getLat();
		// x is longitude and y latitude; the conversion works in polar form, with z as the
		// distance from the origin and theta as the angle, each nudged by a small periodic term.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
		// Built as (lat, lon): the sine gives the latitude and the cosine the longitude, each plus
		// its own fixed offset.
		return new LocationPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	/**
	 * The card / service type names, as the bills label them.
	 */
	public static String getServiceName(int type) {
		// Any other type, including codes this switch does not know, gives an empty string rather
		// than null.
		switch (type) {
		case Card.CARD_TYPE_NUM:
			return "次卡";
		case Card.CARD_TYPE_VALUE:
			return "储值卡";
		case Card.CARD_TYPE_XITENG:
			return "喜卡";
		case Card.CARD_TYPE_MEMBERBAO:
			return "会员卡";
		default:
			return "";
		}
	}

	/**
	 * A QR code of the text, two thirds of the screen's shorter side wide.
	 */
	public static Bitmap cretaeQRBitmap(Context context, String text) throws WriterException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Integer math rounds down; for example, a 1080x1920 screen gives 1080 * 2 / 3 = 720, so
		// the code is 720x720 pixels.
		int size = Math.min(dm.widthPixels, dm.heightPixels) * 2 / 3;
		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		// One ARGB int per pixel in row order, at index y * size + x.
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
