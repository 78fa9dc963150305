package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Stand-in for the share SDK's platform (a sign-in/share service): share() logs what would be
 * posted and to which platform, posts nothing, and reports the outcome to the listener on the main
 * thread.
 */
public abstract class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformActionListener getPlatformActionListener() {
		return listener;
	}

	public void share(HashMap<String, Object> params) {
		Log.i(ShareSDK.TAG, "share to " + getName() + ": " + new TreeMap<String, Object>(params));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}
}
