/*
 * Shows the shops where the card passed in can be used, and opens the payment screen for the shop
 * the user taps. onCreate reads the "card" and "intentTag" extras, builds the list and starts
 * getServiceData. getServiceData fetches the shop list on Manager.singleThread and posts the
 * outcome to handler. handler, on the main thread, closes the progress dialog and either shows an
 * error or calls updateViews to refill the list behind ShopAdapter.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.Card;
import com.bean.Shop;
import com.bean.ShopList;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.webService.CardApiService;

import java.util.ArrayList;

/*
 * 兑换类储值卡可兑换商铺列表
 * */
public class CardUseShopsAct extends BaseAct{
	/**
	 * Static reference to the latest created instance, assigned in onCreate and cleared when it
	 * is destroyed.
	 */
	public static CardUseShopsAct instance = null;
	
	/**
	 * Read from the "card" extra; its type and id drive the shop request, and its type picks the
	 * next screen on a tap.
	 */
	private Card card;
	ShopList listInfo;
	/**
	 * Backing list for ShopAdapter; replaced only in updateViews, which handler calls on the main
	 * thread.
	 */
	ArrayList<Shop> shops = new ArrayList<Shop>();
	/**
	 * Not used here beyond being forwarded unchanged to the next screen.
	 */
	int intentTag;
	
	ListView lv_shops;
	ShopAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_use_shop);
		
		instance = this;
		
		// Both extras are optional; a missing key leaves card null and intentTag 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null && bundle.containsKey("card"))
			card = (Card) bundle.get("card");
		if(bundle!=null && bundle.containsKey("intentTag"))
			intentTag = bundle.getInt("intentTag");
		
		initViews();
		getServiceData();
	}

	@Override
	protected void initViews() {
		lv_shops = (ListView) findViewById(R.id.cardUseShop_lv);
		adapter = new ShopAdapter();
		lv_shops.setAdapter(adapter);
		lv_shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Shop shop = shops.get(position);
				
				Intent it;
				// Count cards (CARD_TYPE_NUM) go straight to PayAct; every other type first asks
				// for an amount in InputPayCountAct.
				if(card.getCard_type()==Card.CARD_TYPE_NUM)
					it = new Intent(CardUseShopsAct.this, PayAct.class);
				else
					it = new Intent(CardUseShopsAct.this, InputPayCountAct.class);
				
				it.putExtra("intentTag", intentTag);
				it.putExtra("card", card);
				it.putExtra("shopId", shop.getId());
				it.putExtra("shopSmallImage", shop.getSmall_image());
				it.putExtra("shopName", shop.getName());
				startActivity(it);
			}
		});
		
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	protected void updateViews() {
		// Cleared before refilling so a second fetch replaces the rows instead of appending; an
		// empty reply shows a toast instead of rows.
		shops.clear();
		if(listInfo.getShops().size()>0){
			shops.addAll(listInfo.getShops());
			adapter.notifyDataSetChanged();
		}else{
			MyToast.showToast(CardUseShopsAct.this, "暂无相关信息", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(CardUseShopsAct.this, true);
		
		// The network call runs off the UI thread; listInfo is written here and read in handler
		// only after the message arrives.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				listInfo = CardApiService.getInstance().getOtherShopList(card.getCard_type(), card.getId());
				
				Message msg = new Message();
				// Starts as the error code and switches to OK only when the service returned an
				// object, so a null reply is reported as a network error.
				msg.what = MSG_SERVICEDATA_ERROR;
				if(listInfo!=null){
					msg.obj = listInfo;
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(CardUseShopsAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				// An error_code of "0" means success; any other code shows the server's own
				// description and leaves the list as it was.
				if(!listInfo.getError_code().equals("0")){
					MyToast.showToast(CardUseShopsAct.this, listInfo.getError_description(), Toast.LENGTH_SHORT);
				}else{
					updateViews();
				}
				break;
			}
		}
	};
	
	private class ShopAdapter extends BaseAdapter{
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
		 * One holder field shared by all getView calls; it only holds the row being bound at that
		 * moment.
		 */
		ViewHolder viewHolder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(CardUseShopsAct.this, R.layout.listitem_carduse_othershop, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.listitem_cardUseOther_tv_name);
				viewHolder.tv_address = (TextView) convertView.findViewById(R.id.listitem_cardUseOther_tv_address);
				convertView.setTag(viewHolder);
			}
			// Read back from the tag for both new and recycled rows, so the binding below always
			// targets this row's views.
			viewHolder = (ViewHolder) convertView.getTag();
			
			Shop itemShop = getItem(position);
			viewHolder.tv_name.setText(itemShop.getName());
			// Visibility is set in both branches because rows are recycled; otherwise a row could
			// keep the address state of an earlier shop.
			if(StringUtil.isNotNull(itemShop.getAddress())){
				viewHolder.tv_address.setVisibility(View.VISIBLE);
				viewHolder.tv_address.setText(itemShop.getAddress());
			}else{
				viewHolder.tv_address.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_name,tv_address;
		}
	}
}
