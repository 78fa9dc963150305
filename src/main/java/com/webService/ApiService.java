package com.webService;

import com.bean.MessageCode;
import com.bean.UpdateInfo;
import com.util.MyUtil;
import com.zalrinor.net.HttpClient;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web API: SMS codes and the update check here, the shared request code for the other
 * services. Each call returns null only when the request itself failed.
 */
public class ApiService {

	/** The web API's address, the one place it is set (-Dxiteng.api=http://host:port/). */
	public static String BASE_URL = System.getProperty("xiteng.api", "http://127.0.0.1:8090/");
	/** The app's key; its secret signs the calls made before login. */
	public static final String APP_KEY = "xt_android";
	public static final String APP_SECRET = "3f1c9a7e52d04b6c8e0a";

	private static ApiService instance;

	public static ApiService getInstance() {
		if (instance == null)
			instance = new ApiService();
		return instance;
	}

	/** type 1 register, 4 find login password, 24 quick login */
	public MessageCode getMessageCode(String phone, int type) {
		return get("sms/code", MessageCode.class, p("phone", phone), p("type", type));
	}

	/** type 2 change login password, 5 find pay password; sent to the logged-in phone */
	public MessageCode getMessageCodeHasLogin(int type) {
		return get("sms/code_login", MessageCode.class, p("type", type));
	}

	public UpdateInfo getUpdateInfo(int versionCode) {
		return get("app/update", UpdateInfo.class, p("version_code", versionCode));
	}

	static BasicNameValuePair p(String name, Object value) {
		return new BasicNameValuePair(name, String.valueOf(value));
	}

	/** The app key and, once logged in, the access token go with every call. */
	private static BasicNameValuePair[] withKeys(BasicNameValuePair... params) {
		ArrayList<BasicNameValuePair> all = new ArrayList<BasicNameValuePair>();
		Collections.addAll(all, params);
		all.add(p("app_key", APP_KEY));
		if (MyUtil.isLogined())
			all.add(p("access_token", MyUtil.getAccessToken()));
		return all.toArray(new BasicNameValuePair[all.size()]);
	}

	/** Logged in, the token's secret signs; before login the app's secret. */
	private static String secret() {
		return MyUtil.isLogined() ? MyUtil.getAccessTokenSecret() : APP_SECRET;
	}

	/** A signed GET of BASE_URL + path, its JSON reply read into a cls bean. */
	static <T> T get(String path, Class<T> cls, BasicNameValuePair... params) {
		try {
			HttpClient client = Manager.getClient();
			if (client.methodGet(BASE_URL + path, false, secret(), withKeys(params)) != HttpClient.NET_SUCCESS)
				return null;
			return toBean(client.toJsonObject(), cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A POST of BASE_URL + path, signed as methodGet signs (sorted non-empty name=value + secret). */
	static <T> T post(String path, Class<T> cls, BasicNameValuePair... params) {
		try {
			BasicNameValuePair[] all = withKeys(params);
			TreeMap<String, String> sorted = new TreeMap<String, String>();
			for (BasicNameValuePair nv : all)
				if (!nv.getValue().trim().equals(""))
					sorted.put(nv.getName(), nv.getValue());
			StringBuilder sb = new StringBuilder();
			for (String name : sorted.keySet())
				sb.append(sb.length() > 0 ? "&" : "").append(name).append('=').append(sorted.get(name));
			String sign = StringUtil.MD5(sb + secret()).toUpperCase();
			all = java.util.Arrays.copyOf(all, all.length + 1);
			all[all.length - 1] = p("sign", sign);
			HttpClient client = Manager.getClient();
			if (client.methodPost(BASE_URL + path, false, all) != HttpClient.NET_SUCCESS)
				return null;
			return toBean(client.toJsonObject(), cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Fills the bean's fields (its superclasses' too) from the JSON keys of the same names. */
	static <T> T toBean(JSONObject json, Class<T> cls) throws Exception {
		if (json == null)
			return null;
		T bean = cls.newInstance();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || !json.has(f.getName()) || json.isNull(f.getName()))
					continue;
				f.setAccessible(true);
				f.set(bean, toValue(json.get(f.getName()), f.getType(), f));
			}
		}
		return bean;
	}

	private static Object toValue(Object v, Class<?> type, Field f) throws Exception {
		if (type == String.class)
			return String.valueOf(v);
		if (type == int.class)
			return ((Number) v).intValue();
		if (type == long.class)
			return ((Number) v).longValue();
		if (type == double.class)
			return ((Number) v).doubleValue();
		if (type == boolean.class)
			return v;
		if (List.class.isAssignableFrom(type)) {
			Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) v;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(item == String.class ? array.getString(i) : toBean(array.getJSONObject(i), item));
			return list;
		}
		return toBean((JSONObject) v, type);
	}
}
