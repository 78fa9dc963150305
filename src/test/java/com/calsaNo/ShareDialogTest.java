/*
 * Shows ShareDialog for a shop and reads what the sharing library logs under ShareSDK.TAG, to
 * check the title, text, image and link sent for each platform button. It also checks that
 * pressing a button closes the dialog, shows a MyProgressDialog and closes that once the main
 * looper idles. Cancelling must share nothing, and an empty business scope must drop its clause
 * from the text.
 */
package com.calsaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import com.bean.Shop;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Share a shop through ShareDialog. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	/**
	 * The shop detail link that the shared text and url must carry for a shop with id 12.
	 */
	private static final String LINK = "http://www.carwash.example/wap/shop/detail_12.html";
	private Activity activity;

	@Before
	public void setUp() {
		TestEnv.setUp();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Builds shop 12 with the given scope and image, shows the dialog, and then clears the log, so
	 * shared() sees only what a later click logs.
	 */
	private ShareDialog open(String scope, String image) {
		Shop shop = new Shop();
		shop.setId(12);
		shop.setName("星光洗车");
		shop.setBusiness_scope(scope);
		shop.setAddress("建设路8号");
		shop.setSmall_image(image);
		ShareDialog dialog = new ShareDialog(activity);
		dialog.setShop(shop);
		dialog.show();
		ShadowLog.clear();
		return dialog;
	}

	private static List<ShadowLog.LogItem> shared() {
		// Each share writes one line under this tag; the tests read the sent parameters out of its
		// message.
		return ShadowLog.getLogsForTag(ShareSDK.TAG);
	}

	@Test
	public void eachPlatformSharesTheShopThenProgressAndDialogClose() {
		// ids and names line up by index: each button must share to the platform at the same
		// position.
		int[] ids = {R.id.share_tv_weixin, R.id.share_tv_friend, R.id.share_tv_qq,
				R.id.share_tv_sina, R.id.share_tv_duanxin};
		String[] names = {Wechat.NAME, WechatMoments.NAME, QZone.NAME, SinaWeibo.NAME,
				ShortMessage.NAME};
		for (int i = 0; i < ids.length; i++) {
			// Only the first round has an image; the others must fall back to the default store
			// picture URL.
			String image = i == 0 ? "http://img.example/12.jpg" : null;
			ShareDialog dialog = open("精洗、打蜡", image);
			dialog.findViewById(ids[i]).performClick();
			assertFalse(dialog.isShowing());
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof MyProgressDialog && progress.isShowing());
			// Running the queued main-thread work completes the share and closes the progress
			// dialog.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(progress.isShowing());

			// Exactly one share per click, because open cleared the log before it.
			assertEquals(1, shared().size());
			String log = shared().get(0).msg;
			assertTrue(log, log.startsWith("share to " + names[i] + ": {"));
			assertTrue(log, log.contains("title=洗车卡,"));
			assertTrue(log, log.contains("text=今天我又搜罗了一家好店，分享给大家，星光洗车，服务项目：精洗、打蜡。"
					+ "位于：建设路8号。有示例洗车卡的朋友可以去试试！" + LINK + ","));
			assertTrue(log, log.contains("imageUrl=" + (image != null ? image
					: "http://www.carwash.example/wap/static/images/store_img_default.jpg") + ","));
			assertTrue(log, log.contains(" url=" + LINK));
		}
	}

	@Test
	public void aSecondProgressClosesTheFirstStillShowing() {
		// A progress opened with no text, then one opened with text: showing the second must
		// dismiss the first while it is still up.
		MyProgressDialog.show(activity, true);
		Dialog first = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		MyProgressDialog.show(activity, "分享中", true);
		assertFalse(first.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelSharesNothingAndAnEmptyScopeIsLeftOut() {
		ShareDialog dialog = open("精洗", null);
		dialog.findViewById(R.id.share_btn_cancle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, shared().size());

		// With an empty scope, the text goes straight from the shop name to the address, with no
		// "服务项目" part.
		open("", null).findViewById(R.id.share_tv_qq).performClick();
		String log = shared().get(0).msg;
		assertTrue(log, log.contains("分享给大家，星光洗车。位于：建设路8号。"));
	}
}
