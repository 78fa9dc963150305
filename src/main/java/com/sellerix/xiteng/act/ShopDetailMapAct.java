/*
 * Shows one shop, passed in as the "shopDetail" extra, on an AMap fragment and hands off to
 * external map apps for navigation. onCreate wires the title bar and two buttons and builds the
 * chooser popup once from whichever map apps MyUtil reports installed. init then centres the map
 * on the shop and draws markers. Each chooser entry carries its tag, and intentToMap turns that
 * tag, the shop and LocationHelper.currentLocation into a launch URI. Throughout, the shop's Y
 * axis is used as latitude and its X axis as longitude, and the error button queues a report on
 * Manager.singleThread and shows a dialog.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amapv2.cn.apis.util.AMapUtil;
import com.bean.LocationPoint;
import com.bean.Shop;
import com.common.LocationHelper;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.calsaNo.MyMapErrorDialog;
import com.util.MyUtil;
import com.webService.ShopApiService;

import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ShopDetailMapAct extends FragmentActivity implements
		View.OnClickListener {

	private AMap aMap;

	private Shop shopDetail;
	/**
	 * Built once in initMorePopWindow; onClick toggles it and intentToMap dismisses it after a
	 * launch attempt.
	 */
	PopupWindow pop_otherMaps;

	// 地图
	private String TAG_AUTO = "autonavi";
	/**
	 * These tags are both the chooser items' view tags and the keys that getTextViewMaps and
	 * intentToMap compare with equals, so each must stay distinct.
	 */
	private String TAG_BAIDU = "baidu";
	private String TAG_GOOGLE = "google";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_map);
		// The extra must be present and hold a Shop, since onCreate and every later step read
		// shopDetail directly.
		shopDetail = (Shop) this.getIntent().getExtras().get("shopDetail");

		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		findViewById(R.id.map_tv_other).setOnClickListener(this);
		findViewById(R.id.map_tv_error).setOnClickListener(this);

		((TextView) findViewById(R.id.layoutTitle_tv_name))
				.setText(shopDetail.getName());
		((TextView) findViewById(R.id.layoutTitle_tv_address))
				.setText(shopDetail.getAddress());

		initMorePopWindow();
		this.init();
	}

	private void initMorePopWindow() {
		View layout_otherMaps = View
				.inflate(this, R.layout.ui_other_maps, null);
		LinearLayout layout_maps = (LinearLayout) layout_otherMaps
				.findViewById(R.id.uiOtherMaps_layout_maps);
		// 重置焦点
		layout_otherMaps.setFocusableInTouchMode(true);

		// Options are added in a fixed order; a separator follows each of the first two when it is
		// added, and none follows the third.
		if (MyUtil.hasAutonaviMap(this)) {
			layout_maps.addView(getTextViewMaps(this.TAG_AUTO));
			layout_maps.addView(getCutLineView());
		}
		if (MyUtil.hasBaiduMap(this)) {
			layout_maps.addView(getTextViewMaps(this.TAG_BAIDU));
			layout_maps.addView(getCutLineView());
		}
		if (MyUtil.hasGoogleMap(this)) {
			layout_maps.addView(getTextViewMaps(this.TAG_GOOGLE));
		}
		// MATCH_PARENT in both directions makes the popup cover the screen, and the true flag
		// makes it focusable so it takes input while shown.
		pop_otherMaps = new PopupWindow(layout_otherMaps,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
	}

	/**
	 * Maps a tag to its label; an unknown tag yields an empty label but still gets a click handler
	 * that passes the tag to intentToMap, where it matches no branch.
	 */
	private TextView getTextViewMaps(String tag) {
		String text = "";
		if (tag.equals(TAG_AUTO)) {
			text = "使用高德地图导航";
		} else if (tag.equals(TAG_BAIDU)) {
			text = "使用百度地图导航";
		} else if (tag.equals(TAG_GOOGLE)) {
			text = "使用谷歌地图导航";
		}
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (getResources().getDimension(R.dimen.height_othermaps_item)));
		params.gravity = Gravity.CENTER;
		textView.setLayoutParams(params);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.parseColor("#056bce"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.7f);
		textView.setTag(tag);

		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intentToMap(tag);
			}
		});
		return textView;
	}

	/**
	 * Builds an app-specific URI for the chosen tag: a marker or view request when
	 * LocationHelper.currentLocation is null, a route from the current location otherwise.
	 * Example: a shop with Y 31.2 and X 121.5 gives strRegionLocation "31.2,121.5", which the
	 * Google branch uses as is, while the Baidu branch replaces it with the point
	 * MyUtil.getBDPoint returns.
	 */
	private void intentToMap(String tag) {
		String shopName = shopDetail.getName();
		String address = shopDetail.getAddress();
		StringBuffer sb = new StringBuffer();
		String strRegionLocation = shopDetail.getY_axis() + ","
				+ shopDetail.getX_axis();
		Uri uri;
		try {
			if (tag.equals(TAG_BAIDU)) {
				// 百度地图导航
				LocationPoint bdPoint = MyUtil
						.getBDPoint(new LocationPoint(shopDetail.getY_axis(),
								shopDetail.getX_axis()));
				strRegionLocation = bdPoint.getLat() + "," + bdPoint.getLon();
				if (LocationHelper.currentLocation == null) {
					sb.append("intent://map/marker?");
					sb.append("location=").append(strRegionLocation);
					// URLEncoder escapes the name and address so spaces and non-ASCII text survive
					// inside the query string.
					sb.append("&title=").append(URLEncoder.encode(shopName));
					sb.append("&content=").append(URLEncoder.encode(address));
					sb.append("&src=").append(getPackageName())
							.append("#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
				} else {
					// 从我当前位置到商户位置
					sb.append("intent://map/direction?");
					String strOriginLocation = LocationHelper.currentLocation
							.getLatitude()
							+ ","
							+ LocationHelper.currentLocation.getLongitude();
					sb.append("origin=latlng:").append(strOriginLocation)
							.append("|name:").append("当前位置");
					sb.append("&destination=latlng:")
							.append(strRegionLocation).append("|name:")
							.append(URLEncoder.encode(shopName));
					sb.append("&mode=").append("driving");
					sb.append("&src=").append(getPackageName())
							.append("#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
				}
				Log.e("", "uri" + sb.toString());
				// Intent.getIntent parses the intent: URI, taking scheme and package from the
				// #Intent fragment; a malformed string throws URISyntaxException, caught below,
				// and startActivity is then skipped.
				Intent intent = Intent.getIntent(sb.toString());
				startActivity(intent); // 启动调用
			} else if (tag.equals(TAG_AUTO)) {
				// 高德地图导航
				if (LocationHelper.currentLocation == null) {
					// This scheme receives the shop's raw coordinates, without the conversion the
					// Baidu branch applies.
					sb.append("androidamap://viewMap?");
					sb.append("sourceApplication=").append(getPackageName());
					sb.append("&poiname=").append(URLEncoder.encode(shopName));
					sb.append("&lat=").append(shopDetail.getY_axis());
					sb.append("&lon=").append(shopDetail.getX_axis());
					sb.append("&dev=").append("1");
				} else {
					sb.append("androidamap://route?");
					sb.append("sourceApplication=").append(getPackageName());
					sb.append("&slat=").append(LocationHelper.currentLocation.getLatitude());
					sb.append("&slon=").append(LocationHelper.currentLocation.getLongitude());
					sb.append("&sname=").append("当前位置");
					sb.append("&dlat=").append(shopDetail.getY_axis());
					sb.append("&dlon=").append(shopDetail.getX_axis());
					sb.append("&dname=").append(URLEncoder.encode(shopName));
					sb.append("&dev=").append("0");
					sb.append("&m=").append("0");
					sb.append("&t=").append("2");
					sb.append("&showType=").append("1");
				}
				Log.e("", "uri" + sb.toString());
				Intent intent = Intent.getIntent(sb.toString());
				startActivity(intent); // 启动调用
			} else if (tag.equals(TAG_GOOGLE)) {
				// 谷歌地图导航
				sb.append("https://maps.google.com/maps?");
				// The query is the coordinate pair followed by the encoded address in parentheses,
				// with zoom 17 and an English interface.
				sb.append("q=").append(strRegionLocation + "("
						+ URLEncoder.encode(address) + ")");
				sb.append("&z=17&hl=en");

				// Google goes through a plain ACTION_VIEW on an https link, so any app that
				// handles that URL can open it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				uri = Uri.parse(sb.toString());
				Log.e("", "uri" + sb.toString());
				intent.setData(uri);
				startActivity(intent); // 启动调用
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Runs after every branch, after an unknown tag and after a caught URISyntaxException, so
		// the chooser closes in each of those cases.
		if (pop_otherMaps.isShowing()) {
			pop_otherMaps.dismiss();
		}
	}

	// 两个TextView之间的分割线
	private View getCutLineView() {
		View view = new View(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (getResources().getDimension(R.dimen.height_cutLine_2)));
		view.setLayoutParams(params);
		view.setBackgroundResource(R.color.cutLine_bg_white);
		return view;
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The map is fetched from the layout fragment only on the first call, and markers are
		// drawn then only if AMapUtil.checkReady accepts it; a map already held is drawn on
		// directly.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				setMap();
			}
		} else {
			setMap();
		}
	}

	/**
	 * 往地图上添加Marker，并重设缩放级别
	 */
	private void setMap() {
		addMarkersToMap();
	}

	private void addMarkersToMap() {
		// Centres on the shop at zoom 15 before the markers are drawn.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				shopDetail.getY_axis(), shopDetail.getX_axis()), 15));
		drawMarks();
	}

	private void drawMarks() {
		// Clearing first means repeated calls leave one shop marker and at most one location
		// marker.
		clearMap();
		LatLng shopPosition = new LatLng(shopDetail.getY_axis(),
				shopDetail.getX_axis());
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_icon));
		markerOptions.position(shopPosition);
		aMap.addMarker(markerOptions);

		// The location marker appears only when LocationHelper.currentLocation holds a value; it
		// is read once here and not tracked afterwards.
		if (LocationHelper.currentLocation != null) {
			LatLng location = new LatLng(
					LocationHelper.currentLocation.getLatitude(),
					LocationHelper.currentLocation.getLongitude());
			MarkerOptions myMakerOptions = new MarkerOptions();
			myMakerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.map_icon_location));
			myMakerOptions.position(location);
			aMap.addMarker(myMakerOptions);
		}
	}

	/**
	 * 清除地图上之前添加的Marker
	 */
	private void clearMap() {
		if (AMapUtil.checkReady(this, aMap)) {
			aMap.clear();
		}
	}

	private void getServiceData() {
		// The report runs on the shared single worker thread, off the UI thread and after any task
		// queued there earlier; its return value is not used.
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				// 请求
				ShopApiService.getInstance().getReportMapError(
						shopDetail.getId());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			this.finish();
			break;
		case R.id.map_tv_other:
			if (pop_otherMaps.isShowing()) {
				pop_otherMaps.dismiss();
			} else {
				// Shown at the top of the clicked view's window; the touch listener is re-attached
				// on each show, and touches that no option handles close the popup.
				pop_otherMaps.showAtLocation(v, Gravity.TOP, 0, 0);
				pop_otherMaps.setFocusable(true);
				pop_otherMaps.update();
				// touch可以dismiss
				pop_otherMaps.getContentView().setOnTouchListener(
						new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								pop_otherMaps.setFocusable(false);
								pop_otherMaps.dismiss();
								return true;
							}
						});
			}
			break;
		case R.id.map_tv_error:
			// The report is queued before the dialog appears, so it is sent whether or not the
			// user confirms.
			getServiceData();
			final MyMapErrorDialog dialog = new MyMapErrorDialog(this);
			dialog.show();
			dialog.setOnBtnOkClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			break;
		default:
			break;
		}
	}

}
