/*
 * Entry activity that ShareSDK's WechatHandlerActivity uses for WeChat callbacks. A request from
 * WeChat relaunches this app through its launcher intent. A shown message carrying a
 * WXAppExtendObject has its extInfo text displayed as a toast; any other media object is ignored.
 */
package com.sellerix.xiteng.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.calsaNo.MyToast;

public class WXEntryActivity extends WechatHandlerActivity {
	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(iLaunchMyself);
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		if(msg != null && msg.mediaObject instanceof WXAppExtendObject) {
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
			MyToast.showToast(WXEntryActivity.this, obj.extInfo, Toast.LENGTH_SHORT);
		}
	}
}
