package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the one-key share GUI's hook that may change the content for one platform before
 * it is shared.
 */
public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, HashMap<String, Object> paramsToShare);
}
