/*
 * Holds one install's identifiers and its last open and close times, and turns them into one
 * separator-joined line and back again. toString and fromString rely on the same field order: mid,
 * did, sid, lastOpen, lastClose.
 */
package com.zalrinor.appInfo;

import android.content.Context;
import android.provider.Settings;

import com.zalrinor.net.NetConstant;

import java.util.UUID;

/**
 * The install's identity: mid (machine number), did (device id), sid (session id), and the last
 * open and close times. Stored in Manager's preferences as "mid,did,sid,lastOpen,lastClose".
 */
public class Identify {
	private long mid;
	private String did;
	private String sid;
	private long lastOpen;
	private long lastClose;

	public Identify(Context context) {
		// ANDROID_ID can come back null; a random UUID with its dashes removed (32 hex characters)
		// is used then.
		did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (did == null)
			did = UUID.randomUUID().toString().replace("-", "");
		sid = UUID.randomUUID().toString().replace("-", "");
		// mid is the construction time in milliseconds until fromString replaces it.
		mid = System.currentTimeMillis();
	}

	public long getMid() {
		return mid;
	}

	public String getDid() {
		return did;
	}

	public String getSid() {
		return sid;
	}

	public void setLastOpen(long lastOpen) {
		this.lastOpen = lastOpen;
	}

	public void setLastClose(long lastClose) {
		this.lastClose = lastClose;
	}

	@Override
	public String toString() {
		char s = NetConstant.SPLITER;
		// The leading "" makes the whole expression string concatenation; without it, mid + s
		// would add the char's code to the long.
		return "" + mid + s + did + s + sid + s + lastOpen + s + lastClose;
	}

	public void fromString(String content) {
		String[] v = content.split(String.valueOf(NetConstant.SPLITER));
		// With fewer than five fields, every field keeps the value the constructor gave it.
		if (v.length < 5)
			return;
		mid = Long.parseLong(v[0]);
		did = v[1];
		sid = v[2];
		lastOpen = Long.parseLong(v[3]);
		lastClose = Long.parseLong(v[4]);
	}
}
