package com.sellerix.xiteng.shop;

import static com.sellerix.xiteng.TestEnv.text;
import static com.sellerix.xiteng.TestEnv.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaNo.MyToast;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.sellerix.xiteng.act.OtherShopsAct;
import com.sellerix.xiteng.act.ShopDetailAct;
import com.sellerix.xiteng.act.ShopPhotoAct;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shop detail -> photos, phone, other shops; a shop with no position and no other shops. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailTest {
	@Rule
	public final TestRule images = TestEnv.imagesLoaded();

	@Before
	public void setUp() {
		TestEnv.setUp();
		TestEnv.login();
		MyToast.toast = null;
	}

	static <T extends Activity> T start(Class<T> c, Intent it) {
		T act = Robolectric.buildActivity(c, it).setup().get();
		TestEnv.idle();
		return act;
	}

	static ShopDetailAct openShop(long shopId) {
		return start(ShopDetailAct.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopDetailAct.class).putExtra("shopId", shopId));
	}

	@Test
	public void detailShowsServicesAndLeadsToPhotosPhoneAndOtherShops() {
		ShopDetailAct act = openShop(1);
		assertEquals("净之道洗车(人民广场店)", text(act, R.id.shopDetail_tv_name));
		assertEquals("洗车;打蜡;内饰清洁", text(act, R.id.shopDetail_tv_serviceItems));
		LinearLayout services = (LinearLayout) act.findViewById(R.id.shopDetail_layout_services);
		assertEquals(2, services.getChildCount());
		TextView detail1 = (TextView) services.getChildAt(0).findViewById(R.id.serviceItem_tv_detail);
		View detail2 = services.getChildAt(1).findViewById(R.id.serviceItem_tv_detail);
		assertEquals("次卡", ((TextView) services.getChildAt(0).findViewById(R.id.serviceItem_tv_name)).getText());
		assertEquals("每次标准洗车\n有效期一年", detail1.getText().toString());
		assertEquals(View.VISIBLE, detail1.getVisibility());
		assertEquals(View.GONE, detail2.getVisibility());
		services.getChildAt(1).findViewById(R.id.serviceItem_tv_title).performClick();
		assertEquals(View.VISIBLE, detail2.getVisibility());

		act.findViewById(R.id.shopDetail_layout_photo).performClick();
		ShopPhotoAct photos = start(ShopPhotoAct.class, shadowOf(act).getNextStartedActivity());
		assertEquals("1/2", text(photos, R.id.shopPhoto_tv_num));
		assertEquals("门头", text(photos, R.id.shopPhoto_tv_desc));
		assertEquals("净之道洗车(人民广场店)", text(photos, R.id.shopPhoto_tv_name));
		((ViewPager) photos.findViewById(R.id.shopPhoto_viewPager)).setCurrentItem(1);
		assertEquals("2/2", text(photos, R.id.shopPhoto_tv_num));
		assertEquals("洗车工位", text(photos, R.id.shopPhoto_tv_desc));

		act.findViewById(R.id.shopDetail_layout_tel).performClick();
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-63500001", dial.getDataString());

		act.findViewById(R.id.shopDetail_layout_other).performClick();
		OtherShopsAct others = start(OtherShopsAct.class, shadowOf(act).getNextStartedActivity());
		ListView lv = (ListView) others.findViewById(R.id.otherShop_lv);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("净之道洗车(南京西路店)",
				((TextView) row.findViewById(R.id.listitem_otherShop_tv_name)).getText());
	}

	@Test
	public void photoOverASecureLinkComesThroughTheCarrierProxy() {
		String url = TestEnv.server().url();
		Manager.useProxy = true; // a WAP network's proxy, here the stand-in itself
		Manager.netProxy = url.substring(0, url.length() - 1);
		final Bitmap[] got = new Bitmap[1];
		ImageHelper.loadBitmap(url.replace("http:", "https:") + "img/s1.png", (bitmap, path) -> got[0] = bitmap);
		TestEnv.waitFor(() -> got[0] != null);
		assertEquals(80, got[0].getWidth()); // the shop's 80x80 picture
	}

	@Test
	public void shopWithoutPositionOrOtherShops() throws Exception {
		TestEnv.server().clearShopPosition(4); // shop 4 is alone in its segment
		ShopDetailAct act = openShop(4);
		assertEquals(View.GONE, act.findViewById(R.id.shopDetail_layout_other).getVisibility());
		act.findViewById(R.id.shopDetail_layouy_address).performClick();
		assertEquals("无法在地图中找到此商户", toast());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void photoSwipeFromTheLeftEdgeKeepsTheViewer() {
		ShopDetailAct act = openShop(1);
		act.findViewById(R.id.shopDetail_layout_photo).performClick();
		ShopPhotoAct photos = start(ShopPhotoAct.class, shadowOf(act).getNextStartedActivity());
		long t = SystemClock.uptimeMillis();
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
		assertFalse(photos.isFinishing());
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 8, 300, 0)); // a tap closes it
		assertTrue(photos.isFinishing());
	}
}
