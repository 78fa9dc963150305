/*
 * Lets the user pick one of their cards at a shop and go on to pay. With a qrCode extra,
 * serviceGetCardListFromQR sends the code together with the app version code and screen size, and
 * the reply also names the shop. Without one, getServiceData loads the cards for segment_id. Both
 * run on Manager.singleThread, store cardList and post to handler, which closes the dialog, shows
 * errors, or calls updateViews to fill the list behind CardTypeAdapter. A tap on a card with
 * remaining times or counts opens PayAct or InputPayCountAct; otherwise a toast asks the user to
 * top up.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.Card;
import com.bean.CardList;
import com.bean.Shop;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.CardApiService;
import com.webService.ShopApiService;

import java.util.ArrayList;

/*
 * 服务类型选择界面
 * 1.从商铺详细界面进入
 * 2.直接扫描二维码选择到此页面
 * 
 * */
public class ChooseCardAct extends BaseAct{
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
	 * newer instance is not cleared by an older one.
	 */
	public static ChooseCardAct instance = null;
	
	/**
	 * Written by the worker and read on the main thread by handler and by the click listener,
	 * which takes cashier_id and, on the QR route, the shop image from it.
	 */
	CardList cardList;
	ArrayList<Card> cards = new ArrayList<Card>();
	ListView listView;
	CardTypeAdapter adapter;
	/**
	 * Stays 0 when the extra is absent.
	 */
	long segment_id;
	/**
	 * Starts as an empty Shop so the QR route can fill in id and name from the reply in handler.
	 */
	Shop shop = new Shop();
	/**
	 * Checked with StringUtil.isNotNull in initViews to choose between the QR request and the
	 * segment request.
	 */
	String qrCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_choose_card);
		
		instance = this;
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null && bundle.containsKey("segment_id"))
			segment_id = bundle.getLong("segment_id");
		
		if(bundle!=null && bundle.containsKey("shop"))
			shop = (Shop) bundle.get("shop");
		
		if(bundle!=null && bundle.containsKey("qrCode"))
			qrCode = bundle.getString("qrCode");
		
		initViews();
	}

	@Override
	protected void initViews() {
		listView = (ListView) findViewById(R.id.chooseCard_listView);
		adapter = new CardTypeAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Card card = cards.get(position);
				
				// Either balance being positive allows payment; for example, a card with times 0
				// and counts 0 gets the top-up toast.
				if(card.getCounts()> 0 || card.getTimes()>0){
					Intent it;
					if(card.getCard_type()==Card.CARD_TYPE_NUM)
						it = new Intent(ChooseCardAct.this, PayAct.class);
					else
						it = new Intent(ChooseCardAct.this, InputPayCountAct.class);
					
					String shopImage;
					// On the QR route, shop only receives id and name from the reply, so the image
					// comes from cardList instead.
					if(StringUtil.isNotNull(qrCode))
						shopImage = cardList.getSmall_image();
					else
						shopImage = shop.getSmall_image();
					
					it.putExtra("card", card);
					it.putExtra("shopId", shop.getId());
					it.putExtra("shopSmallImage", shopImage);
					it.putExtra("shopName", shop.getName());
					// cashier_id comes from the reply on both routes, so this needs a loaded
					// cardList.
					it.putExtra("cashier_id", cardList.getCashier_id());
					startActivity(it);
				}else{
					MyToast.showToast(ChooseCardAct.this, "卡内余额不足，请充值", Toast.LENGTH_SHORT);
				}
			}
		});
		
		findViewById(R.id.chooseCard_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The fetch starts here, after the adapter and listener exist, and the route depends on
		// whether a QR code was passed.
		if(StringUtil.isNotNull(qrCode))
			serviceGetCardListFromQR();
		else
			getServiceData();
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	protected void updateViews() {
		if(cardList.getCards().size()>0){
			cards.clear();
			cards.addAll(cardList.getCards());
			adapter.notifyDataSetChanged();
		}else{
			MyToast.showToast(ChooseCardAct.this, "未获得相关卡", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(ChooseCardAct.this, true);
		
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				cardList = ShopApiService.getInstance().getShopCardList(segment_id);
				
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if(cardList!=null){
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = cardList;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	private void serviceGetCardListFromQR() {
		MyProgressDialog.show(ChooseCardAct.this, false);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The request carries this app's versionCode and the display width and height
					// as strings; getPackageInfo declares NameNotFoundException, which is caught
					// below.
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					Display display =getWindowManager().getDefaultDisplay();
					cardList = CardApiService.getInstance().getCardListFromQR(qrCode, info.versionCode, 
							String.valueOf(display.getWidth()), String.valueOf(display.getHeight()));

					Message msg = new Message();
					msg.what = MSG_GET_CARDLIST_FROMQR_ERROR;
					if(cardList!=null){
						msg.obj = cardList;
						msg.what = MSG_GET_CARDLIST_FROMQR_OK;
					}
					handler.sendMessage(msg);
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * These codes share one switch with MSG_SERVICEDATA_OK and MSG_SERVICEDATA_ERROR, so they must
	 * differ from those values; Java rejects duplicate case labels.
	 */
	protected static final int MSG_GET_CARDLIST_FROMQR_OK = 1;
	protected static final int MSG_GET_CARDLIST_FROMQR_ERROR = -1;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GET_CARDLIST_FROMQR_OK:
				MyProgressDialog.cancle();
				if(!cardList.getError_code().equals("0")){
					MyToast.showToast(ChooseCardAct.this, cardList.getError_description(), Toast.LENGTH_SHORT);
				}else{
					// The reply's shop id and name are copied into shop before the list is shown,
					// so a later tap forwards them to the payment screen.
					shop.setId(cardList.getShop_id());
					shop.setName(cardList.getShop_name());
					updateViews();
				}
				break;
				
			case MSG_GET_CARDLIST_FROMQR_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(ChooseCardAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;
				
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(ChooseCardAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				if(!cardList.getError_code().equals("0")){
					MyToast.showToast(ChooseCardAct.this, cardList.getError_description(), Toast.LENGTH_SHORT);
				}else{
					updateViews();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	private class CardTypeAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Card getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return cards.get(position).getId();
		}

		ViewHolder viewHolder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				viewHolder = new ViewHolder();
				convertView = View.inflate(ChooseCardAct.this, R.layout.listitem_shop_cardtype, null);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.listitem_shopCardType_tv_name);
				viewHolder.tv_remainNum = (TextView) convertView.findViewById(R.id.listitem_shopCardType_tv_remainNum);
				viewHolder.tv_remainType = (TextView) convertView.findViewById(R.id.listitem_shopCardType_tv_remainType);
				convertView.setTag(viewHolder);
			}else{
				// The holder is read from the tag only for recycled rows; new rows keep the one
				// just created.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Card item = getItem(position);
			// Count cards show remaining times with the unit 次; all other types show the money
			// balance in 元.
			if(item.getCard_type()==Card.CARD_TYPE_NUM){
				viewHolder.tv_remainNum.setText(String.valueOf(item.getTimes()));
				viewHolder.tv_remainType.setText("次");
			}else{
				// counts is in cents, shown in 元 with its fraction: 1250 shows as 12.5.
				viewHolder.tv_remainNum.setText(String.valueOf(item.getCounts()/100.00));
				viewHolder.tv_remainType.setText("元");
			}
			// The card's name is derived from its type through MyUtil.getServiceName, not taken
			// from the card itself.
			viewHolder.tv_name.setText(MyUtil.getServiceName(item.getCard_type()));
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_name,tv_remainNum,tv_remainType;
		}
	}
}
