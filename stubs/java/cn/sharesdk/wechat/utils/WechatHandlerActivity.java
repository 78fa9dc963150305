package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the share SDK's WeChat entry activity: reads the request WeChat sends in the
 * intent (extra EXTRA_REQUEST: REQ_GET_MESSAGE or REQ_SHOW_MESSAGE; EXTRA_EXT_INFO: the extInfo of
 * an app-extend message), passes it to the matching hook and closes.
 */
public class WechatHandlerActivity extends Activity {

	public static final String EXTRA_REQUEST = "wx_request";
	public static final String EXTRA_EXT_INFO = "wx_ext_info";
	public static final String REQ_GET_MESSAGE = "get_message";
	public static final String REQ_SHOW_MESSAGE = "show_message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		WXMediaMessage msg = new WXMediaMessage();
		if (intent.hasExtra(EXTRA_EXT_INFO)) {
			WXAppExtendObject obj = new WXAppExtendObject();
			obj.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
			msg.mediaObject = obj;
		}
		String request = intent.getStringExtra(EXTRA_REQUEST);
		if (REQ_GET_MESSAGE.equals(request)) {
			onGetMessageFromWXReq(msg);
		} else if (REQ_SHOW_MESSAGE.equals(request)) {
			onShowMessageFromWXReq(msg);
		}
		finish();
	}

	/** WeChat asks the app for a message to send. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat shows a message that came from the app. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
