package com.sellerix.xiteng.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.calsaNo.MyMapErrorDialog;
import com.common.LocationHelper;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.sellerix.xiteng.act.ShopDetailAct;
import com.sellerix.xiteng.act.ShopDetailMapAct;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The shop map with its markers, the other map apps, and the map error report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopMapTest.ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
public class ShopMapTest {
	@Rule
	public final TestRule images = TestEnv.imagesLoaded();

	/** The map draws nothing here (no native renderer): this records the markers put on it. */
	@Implements(value = AMap.class, isInAndroidSdk = false)
	public static class ShadowAMap {
		static final List<LatLng> markers = new ArrayList<LatLng>();

		@Implementation
		protected Marker addMarker(MarkerOptions options) {
			markers.add(options.getPosition());
			return null;
		}

		@Implementation
		protected void clear() {
			markers.clear();
		}
	}

	@Before
	public void setUp() {
		TestEnv.setUp();
		TestEnv.login();
		ShadowAMap.markers.clear();
		LocationHelper.currentLocation = new AMapLocation(LocationManager.GPS_PROVIDER);
		LocationHelper.currentLocation.setLatitude(31.2304);
		LocationHelper.currentLocation.setLongitude(121.4737);
	}

	@Test
	public void mapShowsMarkersOpensOtherMapAppAndReportsError() {
		PackageInfo amapApp = new PackageInfo();
		amapApp.packageName = "com.autonavi.minimap";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amapApp);

		ShopDetailAct detail = ShopDetailTest.openShop(1);
		detail.findViewById(R.id.shopDetail_layouy_address).performClick();
		ShopDetailMapAct map = ShopDetailTest.start(ShopDetailMapAct.class, shadowOf(detail).getNextStartedActivity());
		assertEquals("净之道洗车(人民广场店)", TestEnv.text(map, R.id.layoutTitle_tv_name));
		assertEquals("黄浦区西藏中路100号", TestEnv.text(map, R.id.layoutTitle_tv_address));
		assertEquals(2, ShadowAMap.markers.size());
		assertEquals(31.233, ShadowAMap.markers.get(0).latitude, 1e-6);
		assertEquals(121.476, ShadowAMap.markers.get(0).longitude, 1e-6);
		assertEquals(31.2304, ShadowAMap.markers.get(1).latitude, 1e-6);

		map.findViewById(R.id.map_tv_other).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		LinearLayout apps = (LinearLayout) pop.getContentView().findViewById(R.id.uiOtherMaps_layout_maps);
		assertEquals(2, apps.getChildCount()); // the installed AMap app and its divider only
		assertEquals("使用高德地图导航", ((TextView) apps.getChildAt(0)).getText());
		apps.getChildAt(0).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		assertTrue(route.getDataString(), route.getDataString().startsWith("androidamap://route?"));
		assertTrue(route.getDataString().contains("&dlat=31.233&dlon=121.476&dname="));
		assertEquals("净之道洗车(人民广场店)", route.getData().getQueryParameter("dname"));

		map.findViewById(R.id.map_tv_error).performClick();
		TestEnv.idle();
		assertEquals(1, TestEnv.server().mapErrorReports(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyMapErrorDialog && dialog.isShowing());
		dialog.findViewById(R.id.mymap_btn_cancle).performClick();
		assertTrue(!dialog.isShowing());
	}
}
