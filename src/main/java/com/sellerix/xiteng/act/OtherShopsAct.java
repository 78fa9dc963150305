/*
 * Shows a list of other shops fetched from the server, either for a shop within a segment or for a
 * card, and lets the user call or map each one. onCreate reads ids from the intent extras, builds
 * the list and starts getServiceData. getServiceData picks ShopApiService or CardApiService,
 * stores the ShopList in listInfo and signals handler. handler cancels the progress dialog and,
 * when the error code is "0", calls updateViews to swap the list the adapter reads; otherwise it
 * shows the error text. ShopAdapter binds each Shop to a recycled row and wires taps to dialing or
 * to ShopDetailMapAct.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.Shop;
import com.bean.ShopList;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.CardApiService;
import com.webService.ShopApiService;

import java.util.ArrayList;

public class OtherShopsAct extends BaseAct {

	private long segmentId;
	private long shopId;
	/**
	 * Zero means no "cardId" extra was passed, which selects the shop-based query in
	 * getServiceData; cardType is read only when this is non-zero.
	 */
	private long card_id = 0;
	private int cardType;

	ListView lv_shops;
	ShopAdapter adapter;

	ShopList listInfo;
	/**
	 * Starts empty so the adapter reports zero rows until data arrives; updateViews replaces this
	 * reference rather than filling it.
	 */
	ArrayList<Shop> shops = new ArrayList<Shop>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_other_shop);
		Bundle data = new Bundle();
		// 获取上一页带来的数据
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("shopId")) {
			shopId = bundle.getLong("shopId");
		}
		if (bundle.containsKey("segmentId")) {
			segmentId = bundle.getLong("segmentId");
		}
		if (bundle.containsKey("cardId")) {
			card_id = bundle.getLong("cardId");
			cardType = bundle.getInt("cardType");
		}
		initViews();
		getServiceData();
	}

	@Override
	protected void initViews() {
		lv_shops = (ListView) findViewById(R.id.otherShop_lv);
		adapter = new ShopAdapter();
		lv_shops.setAdapter(adapter);
		findViewById(R.id.otherShop_btn_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void updateViews() {
		// The adapter reads shops on every call, so swapping the reference and calling
		// notifyDataSetChanged is enough to show the new rows.
		shops = listInfo.getShops();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(OtherShopsAct.this, true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				if (card_id == 0) {
					ShopApiService shopService = ShopApiService.getInstance();
					// listInfo is written here and read by handler through the field, not through
					// msg.obj.
					listInfo = shopService.getOtherShopList(segmentId, shopId);
				} else {
					CardApiService cardService = CardApiService.getInstance();
					listInfo = cardService
							.getOtherShopList(cardType, card_id);
				}

				Message msg = new Message();
				// Defaults to error; only a non-null ShopList turns it into MSG_SERVICEDATA_OK.
				msg.what = MSG_SERVICEDATA_ERROR;

				if (listInfo != null) {
					msg.obj = listInfo;
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Created on the UI thread with the activity, so its callbacks can update the list and show
	 * toasts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				/** 服务调用成功的处理事件 **/
				MyProgressDialog.cancle();
				// A reply with a code other than "0" keeps the current rows and shows the server's
				// description instead.
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					MyToast.showToast(OtherShopsAct.this,
							listInfo.getError_description(), Toast.LENGTH_SHORT);
				}
				break;

			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(
						OtherShopsAct.this,
						OtherShopsAct.this.getResources().getString(
								R.string.net_error), Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	/**
	 * Serves rows straight from the enclosing activity's shops field, and uses each shop's id as
	 * the item id.
	 */
	private class ShopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Shop getItem(int position) {
			return shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shops.get(position).getId();
		}

		/**
		 * One holder reference is shared by all rows and reassigned from the row's tag on each
		 * getView, so it holds no state between calls.
		 */
		ViewHolder viewHolder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// New rows are inflated once and their child views cached in a ViewHolder stored as
			// the tag; recycled rows reuse that tag.
			if (convertView == null) {
				convertView = View.inflate(OtherShopsAct.this,
						R.layout.listitem_other_shop, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.listitem_otherShop_tv_name);
				viewHolder.tv_tel = (TextView) convertView
						.findViewById(R.id.listitem_otherShop_tv_tel);
				viewHolder.tv_address = (TextView) convertView
						.findViewById(R.id.listitem_otherShop_tv_address);
				viewHolder.layout_address = (RelativeLayout) convertView
						.findViewById(R.id.listitem_otherShop_layout_address);
				viewHolder.layout_tel = (RelativeLayout) convertView
						.findViewById(R.id.listitem_otherShop_layout_tel);
				convertView.setTag(viewHolder);
			}
			viewHolder = (ViewHolder) convertView.getTag();
			final Shop shop = getItem(position);
			viewHolder.tv_name.setText(shop.getName());
			// Rows are recycled, so visibility is set in both branches; otherwise a row reused
			// from a shop with an address would keep showing the old one.
			if (StringUtil.isNotNull(shop.getAddress())) {
				viewHolder.layout_address.setVisibility(View.VISIBLE);
				viewHolder.tv_address.setText(shop.getAddress());
			} else {
				viewHolder.layout_address.setVisibility(View.GONE);
			}

			if (StringUtil.isNotNull(shop.getTelephone())) {
				viewHolder.layout_tel.setVisibility(View.VISIBLE);
				viewHolder.tv_tel.setText(shop.getTelephone());
			} else {
				viewHolder.layout_tel.setVisibility(View.GONE);
			}

			// Listeners are attached again on every bind so each one captures the shop now at this
			// position, not the one the recycled row showed before.
			viewHolder.layout_tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (StringUtil.isNotNull(shop.getTelephone()))
						MyUtil.intentToPhone(OtherShopsAct.this,
								shop.getTelephone());
				}
			});

			viewHolder.layout_address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A zero x_axis is treated as having no map position, so the map screen opens
					// only for shops with a non-zero coordinate.
					if (shop.getX_axis() != 0) {
						// 商户坐标不为空，调转到地图页面
						Intent it = new Intent(OtherShopsAct.this,
								ShopDetailMapAct.class);
						it.putExtra("shopDetail", shop);
						startActivity(it);
					} else {
						MyToast.showToast(OtherShopsAct.this, "无法在地图中找到此商户",
								Toast.LENGTH_SHORT);
					}
				}
			});
			return convertView;
		}

		/**
		 * Caches the row's child views so getView avoids repeated findViewById calls on recycled
		 * rows.
		 */
		class ViewHolder {
			TextView tv_name;
			RelativeLayout layout_tel;
			TextView tv_address;
			RelativeLayout layout_address;
			TextView tv_tel;
		}
	}
}
