package cn.sharesdk.framework;

import java.util.HashMap;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Stand-in for the share SDK's entry: one platform object per platform name, so the share and
 * the authorize page reach the same platform and its listener.
 */
public class ShareSDK {

	public static final String TAG = "ShareSDK";

	private static HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	public static synchronized Platform getPlatform(String name) {
		Platform plat = platforms.get(name);
		if (plat == null) {
			if (Wechat.NAME.equals(name)) {
				plat = new Wechat();
			} else if (WechatMoments.NAME.equals(name)) {
				plat = new WechatMoments();
			} else if (QZone.NAME.equals(name)) {
				plat = new QZone();
			} else if (SinaWeibo.NAME.equals(name)) {
				plat = new SinaWeibo();
			} else if (ShortMessage.NAME.equals(name)) {
				plat = new ShortMessage();
			} else {
				throw new IllegalArgumentException("no platform " + name);
			}
			platforms.put(name, plat);
		}
		return plat;
	}
}
