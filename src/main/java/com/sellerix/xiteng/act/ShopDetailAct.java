/*
 * Shows one shop's details, fetched by the id passed in the launching intent. onCreate binds the
 * views with the scroll content hidden, then getServiceData runs the API call on a shared single
 * worker thread and posts the result to the handler on the main thread. On success the handler
 * calls updateViews, which fills the text fields, sizes and loads the photo, and builds one
 * collapsible row per service. Click handlers for the photo, address, phone and other-shops rows
 * open other screens from the loaded shop, and the back key goes through finishActivity so a
 * result code can be set.
 */
package com.sellerix.xiteng.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.Card;
import com.bean.Shop;
import com.bean.ShopService;
import com.database.MyDatabaseOperation;
import com.sellerix.xiteng.R;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyFloatScrollView;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.ShopApiService;

import java.util.ArrayList;

public class ShopDetailAct extends BaseAct implements View.OnClickListener {

	// message data
	private static final int MSG_RECEIVE_OK = 2;
	private static final int MSG_RECEIVE_ERROR = -2;
	
	// API get data
	private Shop shopDetail;
	/**
	 * Taken from the launching intent's "shopId" extra and reused for the detail request and the
	 * screens opened from here.
	 */
	private long shopId;
	
	private BaseBean receiveCardResult;

	// views
	MyFloatScrollView scrollView;

	RelativeLayout 	layout_others;
	ImageView 		image_photo;
	TextView 		tv_name, tv_info, tv_address, tv_serviceItems, tv_support, tv_tel; 
	
	LinearLayout layout_services;

	private RelativeLayout layout_adress;

	// other data

	boolean isNewReceive = false;

	/**
	 * Created during activity construction, so it is bound to the main thread's looper and may
	 * touch views. Both fetch outcomes close the progress dialog first. An error_code of "0"
	 * counts as success, and any other code shows the server's description instead.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(ShopDetailAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);				
				break;
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				if (shopDetail.getError_code().equals("0")) {
					updateViews();
				} else {
					MyToast.showToast(ShopDetailAct.this, shopDetail.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_detail);
		
		// The intent must carry extras; getLong yields 0 if "shopId" is absent.
		shopId = getIntent().getExtras().getLong("shopId");
		
		// Views must be bound before the fetch starts, because the handler calls updateViews,
		// which writes to them.
		initViews();
		getServiceData();
	}

	@Override
	protected void initViews() {
		scrollView = (MyFloatScrollView) findViewById(R.id.shopDetail_layout_content);
		// Kept hidden until updateViews has real data to show.
		scrollView.setVisibility(View.GONE);
		
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		findViewById(R.id.shopDetail_layout_photo).setOnClickListener(this);
		
		tv_name 		= (TextView) findViewById(R.id.shopDetail_tv_name);
		tv_info 		= (TextView) findViewById(R.id.shopDetail_tv_info);
		tv_address 		= (TextView) findViewById(R.id.shopDetail_tv_address);
		tv_serviceItems = (TextView) findViewById(R.id.shopDetail_tv_serviceItems);
		tv_support 		= (TextView) findViewById(R.id.shopDetail_tv_support);
		tv_tel 			= (TextView) findViewById(R.id.shopDetail_tv_tel);
		
		image_photo 	= (ImageView) findViewById(R.id.shopDetail_image_photo);
		
		layout_services = (LinearLayout) findViewById(R.id.shopDetail_layout_services);
		
		layout_others 	= (RelativeLayout) findViewById(R.id.shopDetail_layout_other);
		layout_others.setOnClickListener(this);
		
		findViewById(R.id.shopDetail_layout_tel).setOnClickListener(this);
		
		layout_adress = (RelativeLayout) findViewById(R.id.shopDetail_layouy_address);
		layout_adress.setOnClickListener(this);
		
		MyDatabaseOperation.getInstance(this);
	}

	@Override
	protected void updateViews() {
		scrollView.setVisibility(View.VISIBLE);
		
		tv_name.setText(shopDetail.getName());
		
		// When the support text is empty, the whole support row is hidden rather than showing
		// placeholder text.
		if (StringUtil.isNotNull(shopDetail.getSupport())) {
			tv_support.setText(shopDetail.getSupport());
		} else {
			findViewById(R.id.shopDetail_layouy_support).setVisibility(View.GONE);
		}
		
		// summary
		String strInfo = shopDetail.getSummary();
		tv_info.setText(StringUtil.isNotNull(strInfo) ? strInfo : "暂无");
		
		// tel
		String strTel = shopDetail.getTelephone();
		tv_tel.setText(StringUtil.isNotNull(strTel) ? strTel : "暂无");
		
		// address
		String strAddress = shopDetail.getAddress();
		tv_address.setText(StringUtil.isNotNull(strAddress) ? strAddress : "暂无");
		
		// service items
		String service_items = shopDetail.getBusiness_scope();
		// replaceAll takes a regex, so the pipe is escaped. For example, "wash|cut|dye" is shown
		// as "wash;cut;dye".
		tv_serviceItems.setText(StringUtil.isNotNull(service_items) ? service_items.replaceAll("\\|", ";") : "暂无");
		
		// --------------------- images -----------------------------------
		final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Before the bitmap arrives, the photo box is sized to the full screen width at a 4:3
		// ratio. For example, a 1080-pixel-wide screen gives an 810-pixel-high box, and CENTER
		// scaling keeps any placeholder unstretched.
		final int w_screen = mWindowManager.getDefaultDisplay().getWidth();
		
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image_photo.getLayoutParams();
		params.width  = mWindowManager.getDefaultDisplay().getWidth();
		params.height = w_screen * 3 / 4;
		image_photo.setLayoutParams(params);
		image_photo.setScaleType(ImageView.ScaleType.CENTER);
		
		ImageHelper.loadBitmap(shopDetail.getPhoto().getUrl(), new ImageHelper.ImageCallback() {			
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// A failed load or an empty bitmap leaves the 4:3 box as it is.
				if (bitmap == null || bitmap.getWidth() <= 0) return;
				
				int w_bitmap = bitmap.getWidth();
				int h_bitmap = bitmap.getHeight();
				
				// The height is rescaled to keep the bitmap's aspect ratio at full screen width.
				// For example, a 540x400 bitmap on a 1080-pixel screen gives a scale of 2.0 and a
				// height of 800.
				double scale = (double) w_screen / w_bitmap;
				image_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				params.width  = mWindowManager.getDefaultDisplay().getWidth();
				params.height = (int) (h_bitmap * scale);
				image_photo.setLayoutParams(params);
				image_photo.setImageBitmap(bitmap);
			}
		});
		
		// ----------- other segment message ---------------
		if (shopDetail.getOthers() <= 0) {
			layout_others.setVisibility(View.GONE);
		}
		
		// ------------ update service message -------------
		updateServiceViews(shopDetail.getServices());
	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(this, true);
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				// The display width and height are sent to the API as strings along with the shop
				// id.
				Display display = getWindowManager().getDefaultDisplay();
				shopDetail = ShopApiService.getInstance().getShopDetail(shopId, String.valueOf(display.getWidth()), String.valueOf(display.getHeight()));
				Message msg = new Message();
				// The message defaults to the error code, so a null API result reaches the handler
				// as a network error.
				msg.what = MSG_SERVICEDATA_ERROR;
				
				if (shopDetail != null) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = shopDetail;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends the shop's "love" request, then records the shop id through the local database helper.
	 * It posts no message, so the UI is not updated afterwards.
	 */
	private void getLoveData() {
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				ShopApiService.getInstance().getShopLove(shopId);
				
				MyDatabaseOperation databaseOperation = MyDatabaseOperation.getInstance(ShopDetailAct.this);
				databaseOperation.addLove(shopId);
			}
		});
	}
	
	/**
	 * Needs shopDetail to be loaded already, since the request uses its segment id.
	 */
	private void receiveCard() {
		MyProgressDialog.show(this, true);
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				receiveCardResult = ShopApiService.getInstance().receiveCard(shopDetail.getSegment_id());
				Message msg = new Message();
				msg.what = MSG_RECEIVE_ERROR;
				
				if (receiveCardResult != null) {
					msg.what = MSG_RECEIVE_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Existing rows are cleared first, so calling this again rebuilds the list instead of
	 * appending duplicates.
	 */
	private void updateServiceViews(ArrayList<ShopService> services) {
		layout_services.removeAllViews();
		
		for (int i = 0; i < services.size(); i++) {
			ShopService service = services.get(i);
			View view = View.inflate(this, R.layout.shop_detail_service_item1, null);
			
			ImageView img_icon 		= (ImageView) view.findViewById(R.id.serviceItem_img_type);
			final TextView tv_service = (TextView) view.findViewById(R.id.serviceItem_tv_name);
			final TextView tv_title 	= (TextView) view.findViewById(R.id.serviceItem_tv_title);
			final TextView tv_detail = (TextView) view.findViewById(R.id.serviceItem_tv_detail);
			
			// ------------ images -----------------
			if (service.getService_type() == Card.CARD_TYPE_VALUE) {
				img_icon.setImageResource(R.drawable.shopdetail_service_value);
			} else if (service.getService_type() == Card.CARD_TYPE_MEMBERBAO) {
				img_icon.setImageResource(R.drawable.shopdetail_service_member);
			} else if (service.getService_type() == Card.CARD_TYPE_NUM) {
				img_icon.setImageResource(R.drawable.shopdetail_service_num);
			} else {
				img_icon.setVisibility(View.GONE);
			}
			
			// ---------------- first item expanded, others collapsed ------------
			if (i == 0) {
				Drawable right_drawable = getResources().getDrawable(R.drawable.shopdetail_arrow_right);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
				tv_title.setCompoundDrawables(null, null, right_drawable, null);
				tv_detail.setVisibility(View.VISIBLE);
			} else {
				Drawable right_drawable = getResources().getDrawable(R.drawable.shopdetail_arrow_down);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
				tv_title.setCompoundDrawables(null, null, right_drawable, null);
				tv_detail.setVisibility(View.GONE);
			}
			
			// ------------ texts -------------------
			tv_service.setText(MyUtil.getServiceName(service.getService_type()));
			
			String serviceTitle = service.getTitle();
			tv_title.setText(StringUtil.isNotNull(serviceTitle) ? serviceTitle : "暂无");
			
			// Tapping a title toggles its own detail text and swaps the arrow to match the new
			// state, independently of the other rows.
			tv_title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (tv_detail.getVisibility() == View.VISIBLE) {
						Drawable right_drawable = getResources().getDrawable(R.drawable.shopdetail_arrow_down);
						right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
						((TextView)v).setCompoundDrawables(null, null, right_drawable, null);
						tv_detail.setVisibility(View.GONE);
					} else {
						Drawable right_drawable = getResources().getDrawable(R.drawable.shopdetail_arrow_right);
						right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
						((TextView)v).setCompoundDrawables(null, null, right_drawable, null);
						tv_detail.setVisibility(View.VISIBLE);
					}
				}
			});
			// ----- detail ----
			String strServiceDetail = service.getDetail();
			String strServic 		= "";
			
			// The detail is split on "|", and at most five pieces are kept, one per line. For
			// example, "a|b|c|d|e|f|g" shows a to e, and f and g are dropped.
			if (strServiceDetail != null && !strServiceDetail.equals("")) {
				String[] strs = strServiceDetail.split("\\|");
				strServic += strs[0];
				
				for (int j = 1; j < strs.length; j++) {
					if (j < 5) {
						strServic += "\n" + strs[j];
					}
				}
			} else {
				// Replaces the empty or null detail with fixed placeholder text.
				strServic = "暂无相关信息";
			}
			
			tv_detail.setText(strServic);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Layout params margins are in pixels, so this gap does not scale with screen density.
			params.topMargin = 18;
			
			layout_services.addView(view, params);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Calls finish directly without a result. dispatchKeyEvent consumes back-key presses
		// before this method would see them.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finishActivity();
			break;
		case R.id.shopDetail_layout_photo:
			Intent itPhoto = new Intent(ShopDetailAct.this, ShopPhotoAct.class);
			itPhoto.putExtra("shopId", shopId);
			// The shop's photo and name are passed along with its id, so the photo screen can
			// start from them.
			itPhoto.putExtra("defualtPhoto", shopDetail.getPhoto());
			itPhoto.putExtra("shopName", shopDetail.getName());
			startActivity(itPhoto);
			break;
		case R.id.shopDetail_layouy_address:
			// An x-axis value of 0 is treated as having no map location.
			if (shopDetail.getX_axis() != 0) {
				// open the shop's location on the map
				Intent it = new Intent(this, ShopDetailMapAct.class);
				it.putExtra("shopDetail", shopDetail);
				
				startActivity(it);
			} else {
				MyToast.showToast(this, "无法在地图中找到此商户", Toast.LENGTH_SHORT);
			}			
			break;
		case R.id.shopDetail_layout_tel:
			// Dialing is skipped silently when no phone number is present.
			if (StringUtil.isNotNull(shopDetail.getTelephone())) {
				MyUtil.intentToPhone(this, shopDetail.getTelephone());
			}
			break;
		case R.id.shopDetail_layout_other:
			// Guards against a tap before the details have loaded; the fallback shows a toast.
			if (shopDetail != null && shopDetail.getOthers() > 0) {
				//获取其他适用门店
				Intent it = new Intent(this, OtherShopsAct.class);
				it.putExtra("shopId", shopId);
				it.putExtra("segmentId", shopDetail.getSegment_id());
				startActivity(it);
			} else {
				MyToast.showToast(this, "暂无适用门店", Toast.LENGTH_SHORT);
			}
			break;
		}
	}
	
	/**
	 * Result code 1 is set only when the details have loaded and isNewReceive is true. Otherwise
	 * the activity closes with the default result.
	 */
	private void finishActivity() {
		if (shopDetail != null && isNewReceive) {
			setResult(1);
			Log.e("finishActivity", "finishActivity");
		}
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Catches back-key presses before normal dispatch and returns true, so they end in
        // finishActivity. Key releases and other keys go to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	finishActivity();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
