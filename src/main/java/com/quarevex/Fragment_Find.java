/*
 * Shows a paged list of shops, starting once a location fix arrives, and runs an app-update check
 * at startup. Each service call runs as a Runnable on Manager.singleThread and posts a Message to
 * handler, which touches views only while the fragment is added. listInfo is written by the worker
 * and read by the handler after the message arrives. currentPageIndex and isLoadingMore decide
 * whether a page replaces the shown shops or is appended: a footer pull appends, and a location
 * refresh starts again at page 1 and replaces.
 */
package com.quarevex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.bean.Shop;
import com.bean.ShopList;
import com.bean.UpdateInfo;
import com.common.LocationHelper;
import com.common.PackageHelper;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.act.CaptureActivity;
import com.sellerix.xiteng.act.SetPayPwdAct;
import com.sellerix.xiteng.act.ShopDetailAct;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyDialog;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.calsaNo.PullToRefreshView;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.ShopApiService;

import java.util.ArrayList;

public class Fragment_Find extends Fragment implements View.OnClickListener,
		PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Message codes for handler; the negative codes mark failed requests.
	 */
	private final int MSG_SERVICEDATA_ERROR = -100;
	private final int MSG_SERVICEDATA_OK = 100;
	private static final int MSG_LOCATION_OK = 0;
	private static final int MSG_SERVICE_INIT_OK = 4;
	private static final int MSG_SERVICE_INIT_ERROR = -4;
	/**
	 * Request code for ShopDetailAct; onActivityResult reloads the list only for this code.
	 */
	private static final int INTENT_REQUSET_SHOPDETAIL = 1;

	TextView tv_loction;
	PullToRefreshView mPullToRefreshView;
	ListView lv_shops;
	ShopAdapter adapter;
	PopupWindow pop_more;
	/**
	 * shops backs ShopAdapter and the item-click lookup; moreShops holds the page most recently
	 * received.
	 */
	ArrayList<Shop> shops = new ArrayList<Shop>();
	ArrayList<Shop> moreShops = new ArrayList<Shop>();
	/**
	 * Page number sent to the service, starting at 1. onFooterRefresh increments it, the error
	 * handler rolls it back by one, and refreshLocation resets it to 1.
	 */
	int currentPageIndex = 1;
	boolean isLoadingMore = false;// 正在加载更多商户信息，true：不清除旧信息，直接添加 false:清除旧信息
	boolean isInit = false;

	LocationHelper locationHelper;
	Bitmap defaultBitmap;
	/**
	 * Written on the worker thread in serviceGetShopList and read on the handler's thread after
	 * MSG_SERVICEDATA_OK.
	 */
	private ShopList listInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView runs initViews, because initViews may call
		// startLocation, which uses it.
		locationHelper = new LocationHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.frag_find, null);
		initViews(view);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reload runs only once initViews has set isInit, and it needs the shop detail request
		// code and a result code above zero.
		if (isInit) {
			if (requestCode == INTENT_REQUSET_SHOPDETAIL && resultCode > 0) {
				MyProgressDialog.show(getActivity(), false);
				serviceGetShopList();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("deprecation")
	private void initViews(View view) {
		isInit = true;
		tv_loction = (TextView) view.findViewById(R.id.fragFind_tv_location);
		view.findViewById(R.id.layoutTitle_btn_pay).setOnClickListener(this);
		view.findViewById(R.id.layoutTitle_btn_more).setOnClickListener(this);
		view.findViewById(R.id.fragFind_layout_address).setOnClickListener(
				this);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.fragFind_pull_refresh_view);
		mPullToRefreshView.onFooterRefreshComplete();
		lv_shops = (ListView) view.findViewById(R.id.fragFind_lv_shop);
		adapter = new ShopAdapter();
		lv_shops.setAdapter(adapter);
		lv_shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent it = new Intent(getActivity(), ShopDetailAct.class);
				// The click position indexes shops directly, which matches the rows because the
				// adapter reads the same list.
				it.putExtra("shopId", shops.get(position).getId());
				startActivityForResult(it, INTENT_REQUSET_SHOPDETAIL);
			}
		});
		initMorePopWindow();

		// With no network, neither serviceInit nor startLocation runs, so no update check happens
		// and no shops load until the user refreshes the location.
		if (!MyUtil.netIsConnect(getActivity())) {
			tv_loction.setText("未检测到有效网络，定位失败");
		} else {
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.defualt_shop_small);
			defaultBitmap = bd.getBitmap();
			serviceInit();
			startLocation();
		}
	}

	/**
	 * Runs only from MSG_SERVICEDATA_OK after error_code is "0". A non-empty page is appended
	 * while loading more; otherwise it replaces shops. Example: page 1 with next_cursor 2 replaces
	 * the list and enables the footer; a footer pull then fetches page 2 and appends it.
	 */
	private void updateViews() {
		lv_shops.setVisibility(View.VISIBLE);
		moreShops.clear();
		moreShops = listInfo.getShops();
		if (moreShops.size() > 0) {
			if (isLoadingMore) {
				mPullToRefreshView.onFooterRefreshComplete();
				isLoadingMore = false;
			} else {
				shops.clear();
			}
			// A next_cursor of 0 means no later page, so the footer listener is removed and
			// onFooterRefresh cannot fire again.
			if (listInfo.getNext_cursor() == 0) {
				mPullToRefreshView.setOnFooterRefreshListener(null);
			} else {
				mPullToRefreshView.setOnFooterRefreshListener(this);
			}
			shops.addAll(moreShops);
			adapter.notifyDataSetChanged();
		} else {
			MyToast.showToast(getActivity(), "暂无商户", Toast.LENGTH_SHORT);
			mPullToRefreshView.setOnFooterRefreshListener(null);
			mPullToRefreshView.onFooterRefreshComplete();
			isLoadingMore = false;
		}
	}

	/**
	 * Created with the fragment, so messages are handled on the thread that built it; both worker
	 * requests post their results here before any view is touched; a fragment the user has left
	 * shows nothing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!isAdded())
				return;
			switch (msg.what) {
			// Shows the location text through StringUtil.getLengthString with a limit of 24, then
			// requests shops for the current currentPageIndex.
			case MSG_LOCATION_OK:
				String locationInfo = locationHelper.getLocationInfo();
				tv_loction.setText(StringUtil.getLengthString(locationInfo, 24));
				serviceGetShopList();
				break;

			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				// The list hidden for the request shows the shops loaded before it again.
				lv_shops.setVisibility(View.VISIBLE);
				// A failed footer load rolls the page number back, so the next pull asks for the
				// same page again.
				if (isLoadingMore) {
					mPullToRefreshView.onFooterRefreshComplete();
					currentPageIndex--;
					isLoadingMore = false;
				}
				MyToast.showToast(getActivity(),
						getResources().getString(R.string.net_error),
						Toast.LENGTH_SHORT);
				break;
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				if (!listInfo.getError_code().equals("0")) {
					MyToast.showToast(getActivity(),
							listInfo.getError_description(), Toast.LENGTH_SHORT);
				} else {
					updateViews();
				}
				break;
			case MSG_SERVICE_INIT_OK:
				UpdateInfo info = (UpdateInfo) msg.obj;
				// Any value other than UPDATE_NONE stores the update flag, text and URL in
				// PackageHelper's static fields; checkUpdate runs either way.
				if (!(info.getNeedUpdate() == UpdateInfo.UPDATE_NONE)) {
					PackageHelper.needUpdatePackage = true;
					// 如何修改信息中的换行符
					PackageHelper.updateInfo = info.getInfo().replaceAll(
							"\\\\n", "\\\n");
					PackageHelper.upadteAPKUrl = info.getPackageUrl();
				}
				PackageHelper.checkUpdate(getActivity());
				break;
			// A failed update check is ignored and shows nothing.
			case MSG_SERVICE_INIT_ERROR:
				break;
			}
		};
	};

	/**
	 * The popup's items send their clicks to onClick, where only the nearby and tel items have
	 * cases; taps on the others fall to default.
	 */
	private void initMorePopWindow() {
		View layout_more = View.inflate(getActivity(), R.layout.ui_more,
				null);
		layout_more.setFocusableInTouchMode(true);
		layout_more.findViewById(R.id.shop_moretv_nearby)
				.setOnClickListener(this);
		layout_more.findViewById(R.id.shop_moretv_search)
				.setOnClickListener(this);
		layout_more.findViewById(R.id.shop_moretv_map).setOnClickListener(
				this);
		layout_more.findViewById(R.id.shop_moretv_pay).setOnClickListener(
				this);
		layout_more.findViewById(R.id.shop_moretv_code)
				.setOnClickListener(this);
		layout_more.findViewById(R.id.shop_moretv_tel).setOnClickListener(
				this);
		// MATCH_PARENT for both width and height; the last argument makes the window
		// focusable.
		pop_more = new PopupWindow(layout_more, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
	}

	/**
	 * Hides the list until the handler shows it again on success or error. currentPageIndex is
	 * read when the Runnable runs, so it sends whatever value the field holds at that moment. The
	 * display width and height go to the service as strings.
	 */
	private void serviceGetShopList() {
		lv_shops.setVisibility(View.INVISIBLE);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				listInfo = ShopApiService.getInstance().getShopList(0, 0, 0, 0,
						0, "", String.valueOf(display.getWidth()),
						String.valueOf(display.getHeight()), currentPageIndex);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				// A null response and a non-"0" error code both become MSG_SERVICEDATA_ERROR, so
				// either shows the net_error toast.
				if (listInfo != null && listInfo.getError_code().equals("0")) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = listInfo;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends the app's version code; a null response becomes MSG_SERVICE_INIT_ERROR.
	 */
	private void serviceInit() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				UpdateInfo updateinfo = ApiService.getInstance()
						.getUpdateInfo(
								MyUtil.getAppVersionCode(getActivity()));
				Message msg = new Message();
				msg.what = MSG_SERVICE_INIT_ERROR;
				if (updateinfo != null) {
					msg.what = MSG_SERVICE_INIT_OK;
					msg.obj = updateinfo;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * If startLocation returns false, the failure text is shown and the dialog is closed at once.
	 * Otherwise the first callback cancels location updates, so each call yields one fix, and then
	 * posts MSG_LOCATION_OK.
	 */
	private void startLocation() {
		MyProgressDialog.show(getActivity(), true);
		if (!locationHelper.startLocation(new LocationHelper.LocationCallback() {
			@Override
			public void setLocation(AMapLocation location) {
				locationHelper.cancelLocation();
				handler.sendEmptyMessage(MSG_LOCATION_OK);
			}
		})) {
			tv_loction.setText("定位失败");
			MyProgressDialog.cancle();
		}
	}

	/**
	 * Resets paging to page 1. Because isLoadingMore is false unless a footer load is still
	 * pending, the list that follows replaces shops instead of being appended.
	 */
	private void refreshLocation() {
		currentPageIndex = 1;
		lv_shops.setVisibility(View.INVISIBLE);
		tv_loction.setText("正在获取您的位置...");
		startLocation();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_pay:
			// Without a payment password, a dialog offers to open SetPayPwdAct, tagged with
			// INTENT_FROM_SET_PAYPWD. Otherwise the pay button opens CaptureActivity directly.
			if (!MyUtil.hasPayPwd()) {
				final MyDialog dialog = new MyDialog(getActivity());
				dialog.show();
				dialog.setTitle("您尚未设置支付密码，现在设置？");
				dialog.setOnBtnOkClickListener("去设置", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						Intent it = new Intent(getActivity(),
								SetPayPwdAct.class);
						it.putExtra("intentTag", SetPayPwdAct.INTENT_FROM_SET_PAYPWD);
						startActivity(it);
					}
				});
				dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			} else {
				Intent it = new Intent(getActivity(), CaptureActivity.class);
				startActivity(it);
			}
			break;
		case R.id.layoutTitle_btn_more:
			// The more button toggles the popup. Each time it opens, a new touch listener makes
			// any touch on its content dismiss it and consume the event.
			if (pop_more.isShowing()) {
				pop_more.dismiss();
			} else {
				pop_more.showAsDropDown(v);
				pop_more.setFocusable(true);
				pop_more.update();
				pop_more.getContentView().setOnTouchListener(
						new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								pop_more.setFocusable(false);
								pop_more.dismiss();
								return true;
							}
						});
			}
			break;
		case R.id.shop_moretv_nearby:
			refreshLocation();
			pop_more.dismiss();
			break;
		case R.id.shop_moretv_tel:
			// Dials the fixed number through MyUtil.intentToPhone and closes the popup.
			MyUtil.intentToPhone(getActivity(), "4000000000");
			pop_more.dismiss();
			break;
		case R.id.fragFind_layout_address:
			refreshLocation();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads shops directly, so any change to shops must be followed by notifyDataSetChanged, as
	 * updateViews does.
	 */
	private class ShopAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int position) {
			return shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shops.get(position).getId();
		}

		/**
		 * A single field reused by every getView call; it is reassigned from the recycled view's
		 * tag on each call.
		 */
		ViewHolder viewHolder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getActivity(),
						R.layout.listitem_shoplist, null);
				viewHolder.layout_content = (LinearLayout) convertView
						.findViewById(R.id.item_shoplist_layout_content);
				viewHolder.img_shop = (ImageView) convertView
						.findViewById(R.id.item_shoplist_img);
				viewHolder.img_cardNum = (ImageView) convertView
						.findViewById(R.id.item_shoplist_img_cardNum);
				viewHolder.img_cardValue = (ImageView) convertView
						.findViewById(R.id.item_shoplist_img_cardValue);
				viewHolder.img_own = (ImageView) convertView
						.findViewById(R.id.item_shoplist_img_own);
				viewHolder.tv_address = (TextView) convertView
						.findViewById(R.id.item_shoplist_tv_address);
				viewHolder.tv_distance = (TextView) convertView
						.findViewById(R.id.item_shoplist_tv_distance);
				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.item_shoplist_tv_name);
				viewHolder.tv_service = (TextView) convertView
						.findViewById(R.id.item_shoplist_tv_service);
				viewHolder.tv_recommend = (TextView) convertView
						.findViewById(R.id.item_shoplist_tv_recommend);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Shop shop = (Shop) getItem(position);
			String imageUrl = shop.getSmall_image();
			// The URL tag lets the async callback find the view by findViewWithTag. A recycled row
			// now carries a different URL, so a late image for the old shop finds no view and is
			// dropped.
			viewHolder.img_shop.setTag(imageUrl);
			Bitmap bitmap = ImageHelper.loadBitmap(imageUrl,
					new ImageHelper.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView)lv_shops.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.defualt_shop_small);
								Bitmap defalutBitmap = bd.getBitmap();
								imageViewByTag.setImageBitmap(ImageHelper.getRoundCornerBitmap(getActivity(),defalutBitmap, bitmap));
							}
						}
					});
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.defualt_shop_small);
			Bitmap defalutBitmap = bd.getBitmap();
			// The image is set at once from loadBitmap's return value merged with the default shop
			// drawable, and the callback later sets the loaded image on whichever view still
			// carries this URL.
			bitmap = ImageHelper.getRoundCornerBitmap(getActivity(),defalutBitmap, bitmap);
			viewHolder.img_shop.setImageBitmap(bitmap);

			if (shop.getAddress().equals("")) {
				viewHolder.tv_address.setVisibility(View.GONE);
			} else {
				viewHolder.tv_address.setVisibility(View.VISIBLE);
				viewHolder.tv_address.setText(shop.getAddress());
			}
			String str_name = shop.getName();
			viewHolder.tv_name.setText(StringUtil.getLengthString(str_name, 12));
			if (shop.getServices().size() != 0){
				viewHolder.tv_service.setText(StringUtil.getLengthString(shop.getServices().get(0).getTitle(), 22));
			}else {
				viewHolder.tv_service.setText("暂无活动");
			}

			// The distance is truncated to whole metres, and 0 hides it. Example: 1534 gives
			// 1.534, shown as "1.53km"; 850 gives d = 0.85, shown as "850m"; 1000 shows "1.00km".
			long distance = (long) shop.getDistance();
			if (distance == 0) {
				viewHolder.tv_distance.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.tv_distance.setVisibility(View.VISIBLE);

				double d = distance / (double) 1000;
				if (d >= 1) {
					viewHolder.tv_distance.setText(String.format("%.2f", d)
							+ "km");
				} else {
					viewHolder.tv_distance.setText(distance + "m");
				}
			}
			if (shop.isHas_valuecard()) {
				viewHolder.img_cardValue.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_cardValue.setVisibility(View.GONE);
			}
			if (shop.isHas_seqcard()) {
				viewHolder.img_cardNum.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_cardNum.setVisibility(View.GONE);
			}
			// INVISIBLE rather than GONE, so the own-card badge keeps its space in the row.
			if (shop.isOwn_card()) {
				viewHolder.img_own.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_own.setVisibility(View.INVISIBLE);
			}
			// This check runs after the distance block, so recommended shops never show a
			// distance, even one set visible above.
			if (shop.isRecommend()) {
				viewHolder.layout_content
						.setBackgroundResource(R.drawable.shop_listitem_recommend_selector);
				viewHolder.tv_distance.setVisibility(View.INVISIBLE);
				viewHolder.tv_recommend.setVisibility(View.VISIBLE);
			} else {
				viewHolder.layout_content
						.setBackgroundResource(R.drawable.shop_listitem_selector);
				viewHolder.tv_recommend.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			LinearLayout layout_content;
			ImageView img_shop, img_cardValue, img_cardNum, img_own;
			TextView tv_name, tv_distance, tv_address, tv_service,
					tv_recommend;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		currentPageIndex++;
		isLoadingMore = true;
		MyProgressDialog.show(getActivity(), true);
		serviceGetShopList();
	}

}
