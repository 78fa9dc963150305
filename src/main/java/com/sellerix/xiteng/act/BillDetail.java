/*
 * Shows the details of one bill. onCreate reads the "bill_id" extra and calls initViews, which
 * binds the views and calls getServiceData. getServiceData runs the request on
 * Manager.singleThread and stores the reply in billDetail, then posts a message to handler. The
 * handler runs on the main thread, closes the progress dialog and, when error_code is "0", calls
 * updateViews. updateViews picks the sign, unit, amount layout and labels from the bill's consume
 * type, service type and refund order type. billDetail is written by the worker thread and read on
 * the main thread only after the message arrives.
 */
package com.sellerix.xiteng.act;

import java.util.Locale;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.Bill;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.webService.UserApiService;

public class BillDetail extends BaseAct{

	private TextView tv_name;
	private TextView tv_consumeM;
	private TextView tv_consumeY;
	private TextView tv_billType;
	private TextView tv_consumeType;
	private TextView tv_cardType;
	private TextView tv_createTime;
	private TextView tv_tradeNum;
	private TextView tv_note;
	private TextView tv_yuan;
	private TextView tv_counts;
	private TextView tv_countsName;
	
	private LinearLayout layout_counts;
	private LinearLayout layout_note;
	
	/**
	 * Filled by the worker in getServiceData; null until the first reply and set to null again
	 * when a request fails.
	 */
	private Bill billDetail;
	private long bill_id;
	private int consume_type;
	
	/**
	 * Created as a field, so it is bound to the thread that builds the activity, and handleMessage
	 * runs there, where touching views is allowed.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(BillDetail.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;

			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				// Only reached when billDetail is non-null; the error code "0" means success, and
				// any other code shows the server's description instead of the bill.
				if(billDetail.getError_code().equals("0")){
					updateViews();
				}else{
					MyToast.showToast(BillDetail.this, billDetail.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bill_detail);
		// getExtras() must be non-null; if the key is missing, getLong returns 0 and that id is
		// requested.
		bill_id = getIntent().getExtras().getLong("bill_id");
		initViews();
	}
	@Override
	protected void initViews() {
		
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_name = (TextView) findViewById(R.id.billDetail_tv_userName);
		tv_consumeM = (TextView) findViewById(R.id.billDetail_tv_consumeM);
		tv_consumeY = (TextView) findViewById(R.id.billDetail_tv_consumeY);
		tv_billType = (TextView) findViewById(R.id.billDetail_tv_billType);
		tv_consumeType = (TextView) findViewById(R.id.billDetail_tv_consumeType);
		tv_cardType = (TextView) findViewById(R.id.billDetail_tv_cardType);
		tv_createTime = (TextView) findViewById(R.id.billDetail_tv_createTime);
		tv_tradeNum = (TextView) findViewById(R.id.billDetail_tv_tradeNum);
		tv_note = (TextView) findViewById(R.id.billDetail_tv_note);
		tv_yuan = (TextView) findViewById(R.id.billDetail_tv_yuan);
		tv_counts = (TextView) findViewById(R.id.billDetail_tv_counts);
		tv_countsName = (TextView) findViewById(R.id.billDetail_tv_countsName);
		
		layout_counts = (LinearLayout) findViewById(R.id.billDetail_layout_counts);
		layout_note = (LinearLayout) findViewById(R.id.billDetail_layout_note);
		
		// Loading starts here, after every view field is bound, because updateViews writes to them
		// when the reply arrives.
		getServiceData();
	}
	
	@Override
	protected void updateViews() {

		int service_type = billDetail.getService_type();
		consume_type = billDetail.getConsume_type();
		
		tv_name.setText(billDetail.getShop_name());
		
		// The sign comes from the consume type alone; for a refund, order type 2 gives "+", 1
		// gives "-", and any other value leaves the sign empty.
		String strConsumeTag = "";
		
		if(consume_type== Bill.CONSUME_TYPE_CHARGE){ //充值
			strConsumeTag = "+";
		}else if(consume_type==Bill.CONSUME_TYPE_WASH){	//洗车
			strConsumeTag = "-";
		}else if(consume_type==Bill.CONSUME_TYPE_REFUND_CARD){	//退卡
			strConsumeTag = "-";
		}else if(consume_type==Bill.CONSUME_TYPE_REFUND_MONEY){	//退款
			if(billDetail.getRefund_order_type() == 2){
				strConsumeTag = "+";
			}else if(billDetail.getRefund_order_type() == 1){
				strConsumeTag = "-";
			}
		}
		// A wash or card refund with service type 1 shows a plain count with the count unit; any
		// other service type shows a money amount, and only a charge shows the extra counts row.
		if (consume_type == Bill.CONSUME_TYPE_WASH) {	//消费洗车
			
			layout_counts.setVisibility(View.GONE);

			if(service_type == 1){	//消费洗车次
				
				tv_billType.setText("洗车次数");
				tv_consumeY.setText(strConsumeTag + String.valueOf(billDetail.getConsume()));
				tv_yuan.setText("次");
				
			}else{	//消费金钱
				
				tv_billType.setText("交易金额");
				tv_yuan.setText("元");
				
				// The consume value is in cents and is split into yuan and a two-digit fraction,
				// so 1205 gives "12" and ".05", shown as "+12.05" for a charge.
				String strConsumeY = String.valueOf(billDetail.getConsume() / 100);
				String strConsumeM = String.format(Locale.US, "%02d", billDetail.getConsume() % 100);
				tv_consumeY.setText(strConsumeTag + strConsumeY);
				tv_consumeM.setText("."+strConsumeM);
			}
		}else if(consume_type == Bill.CONSUME_TYPE_CHARGE){	//储值
			
			tv_billType.setText("交易金额");
			tv_yuan.setText("元");
			
			String strConsumeY = String.valueOf(billDetail.getConsume() / 100);
			String strConsumeM = String.format(Locale.US, "%02d", billDetail.getConsume() % 100);
			tv_consumeY.setText(strConsumeTag + strConsumeY);
			tv_consumeM.setText("."+strConsumeM);
			
			// The counts row is shown only for a charge; every other branch here hides it.
			layout_counts.setVisibility(View.VISIBLE);
			if(service_type == 1){	//充值洗车次
				tv_countsName.setText("洗车次数");
				tv_counts.setText(String.valueOf(billDetail.getCounts())+"次");
			}else{	//充值金额
				tv_countsName.setText("赠送金额");
				// counts is in cents and is divided as a double, so 500 gives "5.0元" and 1250
				// gives "12.5元".
				tv_counts.setText(String.valueOf(billDetail.getCounts()/100.00)+"元");
			}
		}else if(consume_type == Bill.CONSUME_TYPE_REFUND_CARD){	//退卡
			
			layout_counts.setVisibility(View.GONE);
			
			if(service_type == 1){	//消费洗车次
				
				tv_billType.setText("洗车次数");
				tv_consumeY.setText(strConsumeTag + String.valueOf(billDetail.getConsume()));
				tv_yuan.setText("次");
				
			}else{	//消费金钱
				
				tv_billType.setText("交易金额");
				tv_yuan.setText("元");
				
				String strConsumeY = String.valueOf(billDetail.getConsume() / 100);
				String strConsumeM = String.format(Locale.US, "%02d", billDetail.getConsume() % 100);
				tv_consumeY.setText(strConsumeTag + strConsumeY);
				tv_consumeM.setText("."+strConsumeM);
			}
		}else if(consume_type == Bill.CONSUME_TYPE_REFUND_MONEY){	//退款
			
			// The refund order type decides the format: 1 shows money, 2 shows a count, and any
			// other value leaves the amount views as the layout set them.
			if(billDetail.getRefund_order_type() == 1){
				
				tv_billType.setText("交易金额");
				tv_yuan.setText("元");
				
				String strConsumeY = String.valueOf(billDetail.getConsume() / 100);
				String strConsumeM = String.format(Locale.US, "%02d", billDetail.getConsume() % 100);
				tv_consumeY.setText(strConsumeTag + strConsumeY);
				tv_consumeM.setText("."+strConsumeM);
				
			}else if(billDetail.getRefund_order_type() == 2){
				tv_billType.setText("洗车次数");
				tv_consumeY.setText(strConsumeTag + String.valueOf(billDetail.getConsume()));
				tv_yuan.setText("次");
			}
			layout_counts.setVisibility(View.GONE);
		
		}
		
		// The same refund order type names the transaction; values other than 1 or 2 fall back to
		// a generic refund label.
		int refundType = billDetail.getRefund_order_type();
		
		String strConsumeType = "";
		if(consume_type== Bill.CONSUME_TYPE_CHARGE){ //充值
			strConsumeType = "充值";
		}else if(consume_type==Bill.CONSUME_TYPE_WASH){	//洗车
			strConsumeType = "洗车";
		}else if(consume_type==Bill.CONSUME_TYPE_REFUND_CARD){	//退卡
			strConsumeType = "退卡";
		}else if(consume_type==Bill.CONSUME_TYPE_REFUND_MONEY){	//退款
			if(refundType == 2){
				strConsumeType = "洗车退款";
			}else if(refundType == 1){
				strConsumeType = "充值退款";
			}else{
				strConsumeType = "退款";
			}
		}else{
			strConsumeType = "其他";
		}
		
		tv_consumeType.setText(strConsumeType);
		
		//"" 1:次卡   2:储值卡 3:喜卡
		String card_type = "";
		// Any service type other than 1, 2 or 3 leaves the card type text empty.
		if(service_type == 1){
			card_type = "次卡";
		}else if(service_type == 2){
			card_type = "储值卡";
		}else if(service_type == 3){
			card_type = "喜卡";
		}
		tv_cardType.setText(card_type);
		tv_createTime.setText(billDetail.getConsume_time());
		tv_tradeNum.setText(billDetail.getTransaction_number());

		// The note row is shown only when StringUtil.isNotNull accepts the note; otherwise the
		// whole row is hidden.
		if(StringUtil.isNotNull(billDetail.getNote())){
			layout_note.setVisibility(View.VISIBLE);
			tv_note.setText(billDetail.getNote());
		}else{
			layout_note.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void getServiceData() {
		// The dialog stays up until the handler cancels it on either result.
		MyProgressDialog.show(this, false);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				
				// Runs off the main thread; the result is written to the field before the message
				// is sent, so the handler sees it.
				billDetail = UserApiService.getInstance().getBillDetail(bill_id);

				Message msg = new Message();
				// The message starts as an error and switches to OK only for a non-null reply.
				msg.what = MSG_SERVICEDATA_ERROR;
				if(billDetail != null){
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
				
			}
		});
		
	}
}
