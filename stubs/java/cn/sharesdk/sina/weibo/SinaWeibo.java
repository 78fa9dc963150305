package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the share SDK's SinaWeibo platform (see Platform: logs, posts nothing).
 */
public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	@Override
	public String getName() {
		return NAME;
	}
}
