/*
 * Lists the user's bills, for one card when the starting intent carries cardId and cardType.
 * onCreate binds views through initViews, which starts getServiceData. The worker stores the
 * service reply in the shared billList field and posts a bare message code, and the handler then
 * copies the bills into the adapter's list or shows the empty text. BillAdapter turns each Bill
 * into a row with a signed amount, a label built from consume type, shop and card type, a status
 * and a time; tapping a row opens BillDetail with that bill's id.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.bean.Bill;
import com.bean.BillList;
import com.bean.Card;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.webService.UserApiService;

import java.util.ArrayList;

/**
 * 账单列表
 */
public class BillAct extends BaseAct {
	
	ListView listView;
	TextView tv_nobill;
	BillAdapter adapter;
	/**
	 * Starts as an empty BillList and is replaced by the worker's reply; the handler reads it from
	 * this field, not from the message.
	 */
	BillList billList = new BillList();
	/**
	 * The adapter's rows, changed only in updateViews on the main thread, kept apart from
	 * billList, which the worker writes.
	 */
	ArrayList<Bill> bills = new ArrayList<Bill>();
	
	/**
	 * Both stay 0 when no cardId extra is given and are sent to the service as they are.
	 */
	int cardType = 0 ;
	long cardId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bill);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("cardId")) {
			cardId = bundle.getLong("cardId");
			cardType = bundle.getInt("cardType");
		}
		initViews();
	}


	@Override
	protected void initViews() {
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_nobill = (TextView) findViewById(R.id.bill_tv_nodetail);
		listView = (ListView) findViewById(R.id.bill_lv);
		adapter  = new BillAdapter();
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(BillAct.this, BillDetail.class);
				// position indexes bills directly, the same list the adapter shows.
				it.putExtra("bill_id", bills.get(position).getId());
				startActivity(it);
			}
		});
		
		listView.setVisibility(View.VISIBLE);
		tv_nobill.setVisibility(View.GONE);
		getServiceData();
	}
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				if (billList.getError_code().equals("0")) {
					updateViews();
				} else {
					MyToast.showToast(BillAct.this, billList.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
				
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(BillAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void updateViews() {
		// A non-empty reply replaces the rows; an empty one hides the list and shows the no-bill
		// text instead.
		if (billList.getBills().size() > 0) {
			bills.clear();
			bills.addAll(billList.getBills());
			adapter.notifyDataSetChanged();
		} else {
			listView.setVisibility(View.GONE);
			tv_nobill.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(this, true);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					// The app's versionCode is looked up for each request and passed to
					// getBillList.
					PackageInfo  info = BillAct.this.getPackageManager().getPackageInfo(getPackageName(), 0);
					billList = UserApiService.getInstance().getBillList(cardType, cardId, info.versionCode);
					Message msg = new Message();
					msg.what = MSG_SERVICEDATA_ERROR;
					if (billList != null) {
						msg.what = MSG_SERVICEDATA_OK;
					}
					handler.sendMessage(msg);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		};
		Manager.singleThread.execute(runnable);
	}
	
	
	
	private class BillAdapter extends BaseAdapter {

		ViewHolder viewHolder;
		
		@Override
		public int getCount() {
			return bills.size();
		}

		@Override
		public Bill getItem(int position) {
			return bills.get(position);
		}

		@Override
		public long getItemId(int position) {
			return bills.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates its layout and keeps its views in a ViewHolder tag; a recycled
			// row reuses them.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(BillAct.this, R.layout.listitem_bill, null);
				viewHolder.tv_count = (TextView) convertView.findViewById(R.id.listitem_bill_tv_count);
				viewHolder.tv_name  = (TextView) convertView.findViewById(R.id.listitem_bill_tv_name);
				viewHolder.tv_status = (TextView) convertView.findViewById(R.id.listitem_bill_tv_status);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.listitem_bill_tv_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Bill bill = getItem(position);
			// 交易类型 : 1充值,2洗车,3退款,4退卡
			int consumeType = bill.getConsume_type();
			
			String strConsumeTag = "",strConsume = "";
			// Sign: a charge is +, a wash or card return is -, and a money refund is + when
			// refund_order_type is 2, - when 1, and unsigned otherwise.
			if (consumeType == Bill.CONSUME_TYPE_CHARGE) {
				strConsumeTag = "+";
			} else if (consumeType == Bill.CONSUME_TYPE_WASH) {
				strConsumeTag = "-";
			} else if (consumeType == Bill.CONSUME_TYPE_REFUND_CARD) {
				strConsumeTag = "-";
			} else if (consumeType == Bill.CONSUME_TYPE_REFUND_MONEY) {
				if (bill.getRefund_order_type() == 2) {
					strConsumeTag = "+";
				} else if (bill.getRefund_order_type() == 1) {
					strConsumeTag = "-";
				}
			}
			
			// Count cards show charges as money and other records as a count; money is consume
			// divided by 100, so 1250 gives 12.5元 and 1200 gives 12.0元, since String.valueOf
			// prints the double.
			if (bill.getService_type() == Card.CARD_TYPE_NUM) { 
				// 服务卡是次卡
				if (consumeType == Bill.CONSUME_TYPE_CHARGE) {
					// 充值
					strConsume = String.valueOf(((double)  bill.getConsume()) / 100);
					viewHolder.tv_count.setText(strConsumeTag + strConsume +  "元");
				} else {
					strConsume = String.valueOf(bill.getConsume());
					viewHolder.tv_count.setText(strConsumeTag + strConsume + "次");
				}
			} else {
				// Other card types always show money, e.g. consume 300 gives 3.0元 after the sign.
				strConsume = String.valueOf(((double)  bill.getConsume()) / 100);
				viewHolder.tv_count.setText(strConsumeTag + strConsume + "元");
			}
			
			
			
			String strConsumeType = "";
			
			int refundType = bill.getRefund_order_type();
			
			if (consumeType == Bill.CONSUME_TYPE_CHARGE) {
				strConsumeType = "充值-";
			} else if (consumeType == Bill.CONSUME_TYPE_WASH) {
				strConsumeType = "洗车-";
			} else if (consumeType == Bill.CONSUME_TYPE_REFUND_CARD) {
				strConsumeType = "退卡-";
			} else if (consumeType == Bill.CONSUME_TYPE_REFUND_MONEY) {
				// refund_order_type 2 labels a wash refund and 1 a charge refund, matching the +
				// and - signs set above.
				if (refundType == 2) {
					strConsumeType = "洗车退款-";
				} else if (refundType == 1) {
					strConsumeType = "充值退款-";
				} else {
					strConsumeType = "退款-";
				}
			} else {
				strConsumeType = "其他-";
			}
			
			// Card types other than the three known ones get no suffix.
			String strServiceType = "";
			if (bill.getService_type() == Card.CARD_TYPE_NUM) {
				strServiceType = "-次卡";
			} else if (bill.getService_type() == Card.CARD_TYPE_VALUE) {
				strServiceType = "-储值卡";
			} else if (bill.getService_type() == Card.CARD_TYPE_XITENG) {
				strServiceType = "-喜卡";
			}
			
			// The row name joins the type label, shop name and card suffix, e.g. "洗车-" + shop +
			// "-储值卡".
			viewHolder.tv_name.setText(strConsumeType + bill.getShop_name() + strServiceType);
			viewHolder.tv_status.setText(Bill.getConsumeStatus(bill.getConsume_status()));
			viewHolder.tv_time.setText(bill.getConsume_time());
			return convertView;
		}
		
		
		/**
		 * Caches one row's four text views on the row's tag.
		 */
		class ViewHolder {
			TextView tv_count, tv_name, tv_status, tv_time;
		}
		
	}

}
