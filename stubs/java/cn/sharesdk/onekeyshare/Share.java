package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Stand-in for the one-key share GUI: holds what is to be shared and show() hands it, after the
 * customize callback, to the chosen platform, whose outcome goes to the callback. It has no page
 * of its own (no context kept) and no edit page, so a silent share and a non-silent one go out
 * alike.
 */
public class Share {

	private HashMap<String, Object> params = new HashMap<String, Object>();
	private String platform;
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;

	public Share(Context context) {
	}

	public void setAddress(String address) {
		params.put("address", address);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show() {
		Platform plat = ShareSDK.getPlatform(platform);
		if (customizeCallback != null) {
			customizeCallback.onShare(plat, params);
		}
		plat.setPlatformActionListener(callback);
		plat.share(params);
	}
}
