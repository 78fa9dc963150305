/*
 * Full-screen pager of a shop's photos, led by the "defualtPhoto" extra and followed by the photos
 * ShopApiService returns for the "shopId" extra. initViews either reuses a list retained across a
 * configuration change or calls getServiceData, whose worker thread posts to handler. updateViews
 * then rebuilds photos and the pager on the UI thread. position is the shared index into photos
 * for the counter, the description and the restored page, and onRetainNonConfigurationInstance
 * saves it on the list. A tap, detected in dispatchTouchEvent, closes the screen.
 */
package com.sellerix.xiteng.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.PhotoList;
import com.bean.ShopPhoto;
import com.sellerix.xiteng.R;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;
import com.calsaNo.MyToast;
import com.webService.ShopApiService;

import java.util.ArrayList;

public class ShopPhotoAct extends BaseAct {

	/**
	 * Always starts with the default photo, so page 0 shows it and server photos begin at index 1.
	 */
	ArrayList<ShopPhoto> photos = new ArrayList<ShopPhoto>();
	ShopPhoto defualtPhoto;
	String shopName;
	private long shopId;

	private MyAdapter adapter;
	private ViewPager viewPager;
	private TextView tv_desc;
	private TextView tv_num;
	private TextView tv_name;

	private ArrayList<View> imgList = new ArrayList<View>();
	private int position = 0;

	private PhotoList photoList;
	private PhotoList mySaveData;

	/**
	 * X coordinates of the last press and release, compared in dispatchTouchEvent to tell a tap
	 * (under 10 pixels of travel) from a swipe.
	 */
	float x_down = 0;
	float x_up = 0;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_ERROR:
				MyToast.showToast(ShopPhotoAct.this, getResources().getString(
						R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_SERVICEDATA_OK:
				// Any error code other than "0" shows the server's description; a success with a
				// null photo list updates nothing.
				if (!photoList.getError_code().equals("0")) {
					MyToast.showToast(ShopPhotoAct.this,
							photoList.getError_description(), Toast.LENGTH_SHORT);
				} else {
					if (photoList.getPhotos() != null) {
						updateViews();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_photo);

		shopId = this.getIntent().getExtras().getLong("shopId");
		shopName = this.getIntent().getExtras().getString("shopName");
		defualtPhoto = (ShopPhoto) this.getIntent().getExtras()
				.get("defualtPhoto");
		photos.add(defualtPhoto);

		initViews();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			x_down = ev.getX();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			x_up = ev.getX();
		}
		// Only a release where the press began (a tap) closes the viewer; a swipe pages.
		if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(x_up - x_down) < 10) {
			finish();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void initViews() {
		viewPager = (ViewPager) findViewById(R.id.shopPhoto_viewPager);
		tv_desc = (TextView) findViewById(R.id.shopPhoto_tv_desc);
		tv_name = (TextView) findViewById(R.id.shopPhoto_tv_name);
		tv_num = (TextView) findViewById(R.id.shopPhoto_tv_num);

		// After a configuration change, a retained list that was shown (error code "0", photos
		// present) is reused with its saved position instead of fetching again.
		photoList = (PhotoList) getLastNonConfigurationInstance();
		if (photoList == null || !photoList.getError_code().equals("0") || photoList.getPhotos() == null) {
			getServiceData();
		} else {
			position = photoList.getPosition();
			updateViews();
		}

	}

	@Override
	protected void updateViews() {
		photos.clear();
		photos.add(defualtPhoto);
		photos.addAll(photoList.getPhotos());
		// Example: the default photo plus four server photos gives size 5, so position 0 shows
		// "1/5" and position 4 shows "5/5".
		tv_num.setText((position + 1) + "/" + photos.size());
		tv_name.setText(shopName);
		tv_desc.setText(photos.get(position).getInfo());
		// A new adapter is set on each rebuild so the pager reflects the new list; setCurrentItem
		// then restores the saved page.
		adapter = new MyAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				position = index;
				tv_num.setText((position + 1) + "/" + photos.size());
				tv_name.setText(shopName);
				tv_desc.setText(photos.get(position).getInfo());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				// 查询商户相册
				photoList = ShopApiService.getInstance().getShopPhotos(shopId);
				Message msg = new Message();
				// The message defaults to the error case and switches to OK only when the call
				// returned a list; photoList is written on the worker thread and read by handler
				// on the UI thread.
				msg.what = MSG_SERVICEDATA_ERROR;
				if (photoList != null) {
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns null when nothing was loaded, so initViews fetches again; otherwise the current
		// page travels with the list.
		this.mySaveData = photoList;
		if (this.mySaveData == null)
			return null;

		this.mySaveData.setPosition(position);
		return this.mySaveData;
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = View.inflate(ShopPhotoAct.this,
					R.layout.listitem_shopphoto, null);
			final ImageView img = (ImageView) view
					.findViewById(R.id.listitem_shopPhoto_img);

			ImageHelper.loadBitmap(photos.get(position).getUrl(),
					new ImageHelper.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							img.setImageBitmap(bitmap);
						}
					});
			imgList.add(view);

			// Inserts the page at index position % 3, or appends it when the container holds fewer
			// children; for example, position 5 targets index 2, but with one child present it
			// goes to index 1.
			if (container.getChildCount() < position % 3) {
				((ViewPager) container).addView(view,
						((ViewPager) container).getChildCount());
			} else {
				((ViewPager) container).addView(view,
						position % 3);
			}
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
