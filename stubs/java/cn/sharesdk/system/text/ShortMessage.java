package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the share SDK's ShortMessage platform (see Platform: logs, posts nothing).
 */
public class ShortMessage extends Platform {

	public static final String NAME = "ShortMessage";

	@Override
	public String getName() {
		return NAME;
	}
}
