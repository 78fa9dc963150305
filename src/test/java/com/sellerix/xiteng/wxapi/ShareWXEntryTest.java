package com.sellerix.xiteng.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;
import com.sellerix.xiteng.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WeChat's requests reach WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareWXEntryTest {

	private static WXEntryActivity startAsWeChat(String request, String extInfo) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WechatHandlerActivity.EXTRA_REQUEST, request);
		if (extInfo != null) it.putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, extInfo);
		return Robolectric.buildActivity(WXEntryActivity.class, it).setup().get();
	}

	@Test
	public void getMessageOpensTheAppAndShowMessageToastsTheExtInfo() {
		WXEntryActivity entry = startAsWeChat(WechatHandlerActivity.REQ_GET_MESSAGE, null);
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals("com.sellerix.xiteng.act.StartAct", next.getComponent().getClassName());

		startAsWeChat(WechatHandlerActivity.REQ_SHOW_MESSAGE, "shop_id=7");
		TextView tv = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myToast_tv);
		assertEquals("shop_id=7", tv.getText().toString());
	}
}
