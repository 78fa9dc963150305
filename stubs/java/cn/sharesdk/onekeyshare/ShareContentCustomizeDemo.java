package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the one-key share GUI's sample content customizer: every platform gets the
 * content as it was filled, so it changes nothing.
 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

	public void onShare(Platform platform, HashMap<String, Object> paramsToShare) {
	}
}
