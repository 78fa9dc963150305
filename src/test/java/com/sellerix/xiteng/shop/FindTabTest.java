package com.sellerix.xiteng.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bean.Shop;
import com.calsaNo.MyToast;
import com.common.LocationHelper;
import com.common.PackageHelper;
import com.quarevex.Fragment_Find;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.sellerix.xiteng.act.CaptureActivity;
import com.sellerix.xiteng.act.MainAct;
import com.sellerix.xiteng.act.ShopDetailAct;
import com.webService.ApiService;
import com.webService.ShopApiService;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's find tab locates the phone, pages the shop list, checks for an update. */
@RunWith(RobolectricTestRunner.class)
public class FindTabTest {
	@Rule
	public final TestRule images = TestEnv.imagesLoaded();

	/**
	 * host and find are replaced by every openFindTab call, so the helpers always read the most
	 * recently opened tab.
	 */
	MainAct host;
	View find;
	LocationManager lm;

	@Before
	public void setUp() {
		TestEnv.setUp();
		TestEnv.login();
		// Static state that an earlier test may have left behind. A null currentLocation makes
		// getShopList send empty lat and lon until a fix arrives.
		MyToast.toast = null;
		LocationHelper.currentLocation = null;
		PackageHelper.needUpdatePackage = false;
		// Without these permissions and an enabled GPS provider the tab cannot locate;
		// findTabWithoutGpsOrNetwork turns the provider off again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The main screen opens on the find tab. */
	void openFindTab() {
		// setup() takes the activity through create, start and resume, and idling the looper lets
		// the fragment transaction run before the tab is looked up by its title-string tag.
		host = Robolectric.buildActivity(MainAct.class).setup().get();
		ShadowLooper.idleMainLooper();
		find = host.getSupportFragmentManager().findFragmentByTag(host.getString(R.string.tab_find)).getView();
	}

	/** The phone's GPS reports a position near the seeded shops until cond holds. */
	void locateUntil(BooleanSupplier cond) {
		// The fixed coordinates are what the location text shows; the first test checks that it
		// begins with 31.23.
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2353);
		fix.setLongitude(121.4715);
		fix.setAccuracy(5);
		// On each pass the looper clock moves 2 s, the fix gets the current time stamps and is
		// sent again. A fix that arrives before the tab listens is therefore not the only one, and
		// waitFor gives up after about 500 passes of 20 ms.
		TestEnv.waitFor(() -> {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			return cond.getAsBoolean();
		});
		// Lets the list request started by the last fix finish before the caller asserts.
		TestEnv.idle();
	}

	ListView shopList() {
		return (ListView) find.findViewById(R.id.fragFind_lv_shop);
	}

	String location() {
		return ((TextView) find.findViewById(R.id.fragFind_tv_location)).getText().toString();
	}

	/** Drags the list container up by 260 px. */
	void pullUp() {
		View pull = find.findViewById(R.id.fragFind_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// The touch goes down at y=300, moves through 280, 260 … 40 (13 moves) and lifts at 40, a
		// 260 px drag; all events share one time stamp.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int y = 280; y >= 40; y -= 20)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 40, 0));
		TestEnv.idle();
	}

	@Test
	public void shopListFollowsLocationAndPagesUp() {
		TestEnv.server().latestVersionCode = 1; // no update offered here
		openFindTab();
		locateUntil(() -> shopList().getCount() > 0);
		assertTrue(location(), location().startsWith("当前位置：31.23"));
		ListView lv = shopList();
		assertEquals(5, lv.getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("净之道洗车(人民广场店)", ((TextView) row.findViewById(R.id.item_shoplist_tv_name)).getText());
		assertEquals("黄浦区西藏中路100号", ((TextView) row.findViewById(R.id.item_shoplist_tv_address)).getText());
		assertTrue(((TextView) row.findViewById(R.id.item_shoplist_tv_distance)).getText().toString().matches("\\d+m"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_shoplist_img_own).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_shoplist_img_cardNum).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.item_shoplist_img_cardValue).getVisibility());

		// The drag starts with the last loaded row selected: position 4 of the first five, and
		// later 5 once page 2 has added its row.
		lv.setSelection(4);
		ShadowLooper.idleMainLooper();
		pullUp();
		// 5 shops from page 1 plus 1 from page 2.
		assertEquals(6, lv.getCount()); // page 2 holds the last shop
		lv.setSelection(5);
		ShadowLooper.idleMainLooper();
		pullUp();
		assertEquals(6, lv.getCount()); // no page after the last
		assertEquals(0, ShadowToast.shownToastCount());

		// The click starts ShopDetailAct for the sixth shop, carrying its id 6 in the shopId
		// extra.
		lv.performItemClick(lv.getAdapter().getView(5, null, lv), 5, lv.getItemIdAtPosition(5));
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(ShopDetailAct.class.getName(), detail.getComponent().getClassName());
		assertEquals(6L, detail.getLongExtra("shopId", 0));
		find.findViewById(R.id.layoutTitle_btn_pay).performClick(); // the seeded user has a pay password
		assertEquals(CaptureActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		// The more menu's nearby item clears the location text and locates again, and the list
		// ends up back at the five shops of page 1.
		find.findViewById(R.id.layoutTitle_btn_more).performClick();
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		more.getContentView().findViewById(R.id.shop_moretv_nearby).performClick();
		assertEquals("正在获取您的位置...", location());
		locateUntil(() -> lv.getCount() == 5 && lv.getVisibility() == View.VISIBLE);
	}

	@Test
	public void updateDownloadIsRefusedBySignatureCheck() {
		openFindTab();
		// With the default latestVersionCode the update check offers version 1.1, and idling lets
		// that check finish and its dialog appear.
		TestEnv.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1.1版本：\n修复已知问题",
				((TextView) dialog.findViewById(R.id.package_update_dialog_tv_msg)).getText().toString());
		// Accepting starts the download. The test expects a failure toast, no file at the update
		// path and no installer started.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("下载失败", TestEnv.toast());
		assertFalse(new File(PackageHelper.getUpdateApkFilePath()).exists());
		assertNull(shadowOf(host).getNextStartedActivity()); // no installer
	}

	@Test
	public void updateDownloadLeavesNoThreadBehind() {
		openFindTab();
		TestEnv.idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> ShadowToast.shownToastCount() > 0);
		// Passes only once no live thread has an empty name, which is how this test checks that
		// the download left no thread behind.
		TestEnv.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().isEmpty()));
	}

	@Test
	public void findTabWithoutGpsOrNetwork() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openFindTab();
		assertEquals("定位失败", location());

		// The second MainAct is built with no active network, and its message differs from the
		// GPS-off case; the list stays empty.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openFindTab();
		TestEnv.idle();
		assertEquals("未检测到有效网络，定位失败", location());
		assertEquals(0, shopList().getCount());
	}

	@Test
	public void shopDetailResultReloadsTheList() {
		TestEnv.server().latestVersionCode = 1;
		openFindTab();
		locateUntil(() -> shopList().getCount() > 0);
		ListView lv = shopList();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getItemIdAtPosition(0));
		Intent detail = shadowOf(host).getNextStartedActivity();
		// Called on the test thread while the detail screen is open, so the server already holds
		// the new card when the result comes back.
		ShopApiService.getInstance().receiveCard(3); // a card of the one segment the user had none of
		// A RESULT_FIRST_USER result from the detail screen makes the tab reload the list, and
		// afterwards every shop shows own_card.
		shadowOf(host).receiveResult(detail, Activity.RESULT_FIRST_USER, null);
		TestEnv.idle();
		for (int i = 0; i < lv.getCount(); i++)
			assertTrue(((Shop) lv.getItemAtPosition(i)).isOwn_card());
	}

	@Test
	public void emptyPageOnPullUpThenNearbyReplacesTheList() {
		TestEnv.server().latestVersionCode = 1;
		openFindTab();
		locateUntil(() -> shopList().getCount() > 0);
		Fragment_Find tab = (Fragment_Find) host.getSupportFragmentManager().findFragmentByTag(host.getString(R.string.tab_find));
		// Called directly with a null view; the first call loads page 2, and the second gets an
		// empty page and shows the "暂无商户" toast.
		tab.onFooterRefresh(null); // page 2 holds the last shop
		TestEnv.idle();
		tab.onFooterRefresh(null); // page 3 comes back empty
		TestEnv.idle();
		assertEquals("暂无商户", TestEnv.toast());
		find.findViewById(R.id.fragFind_layout_address).performClick();
		locateUntil(() -> shopList().getVisibility() == View.VISIBLE);
		assertEquals(5, shopList().getCount());
	}

	@Test
	public void failedPullUpKeepsTheLoadedShopsShown() {
		TestEnv.server().latestVersionCode = 1;
		openFindTab();
		locateUntil(() -> shopList().getCount() > 0);
		ListView lv = shopList();
		// Points the API at port 1 on loopback so the page request fails and ApiService.get
		// returns null; the five loaded shops must stay shown.
		ApiService.BASE_URL = "http://127.0.0.1:1/";
		lv.setSelection(4);
		ShadowLooper.idleMainLooper();
		pullUp();
		assertEquals(host.getString(R.string.net_error), TestEnv.toast());
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(5, lv.getCount());
	}
}
