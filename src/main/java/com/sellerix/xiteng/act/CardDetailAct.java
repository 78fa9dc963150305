/*
 * Shows one membership card taken from the "card" extra, loads its server details, and offers use,
 * bills, other shops and deletion. The detail load and the delete request each run on
 * Manager.singleThread and report to handler with their own message codes. The handler then calls
 * updateViews or leaves for MainAct. The card field holds the type, id and shop data sent in, and
 * cardDetail holds the latest successful server reply. When the activity is reopened with an
 * "isPayResult" extra, it reloads the details, and closing it afterwards opens MainAct.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.Card;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.calsaNo.MyDialog;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.CardApiService;

public class CardDetailAct extends BaseAct implements View.OnClickListener {

	/**
	 * Codes of the delete request's result, handled in the handler switch.
	 */
	private final static int MSG_DELETE_CARD_OK = 2;
	private final static int MSG_DELETE_CARD_ERROR = -2;
	
	/**
	 * The card as passed in by the caller; its type, id and shop fields drive the layout, the
	 * requests and the navigation.
	 */
	private Card card;
	/**
	 * The last successful detail reply; it supplies the balances read by updateViews and the
	 * use-row check.
	 */
	private Card cardDetail;
	PopupWindow pop_type;

	private ImageView img_cardType;
	private ImageView img_bg;
	private TextView tv_title;
	private TextView tv_cardType;
	private TextView tv_name;

	/**
	 * Set only in onNewIntent; once true, onDestroy opens MainAct.
	 */
	boolean isPayResult = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(
						CardDetailAct.this,
						CardDetailAct.this.getResources().getString(
								R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_DELETE_CARD_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(
						CardDetailAct.this,
						CardDetailAct.this.getResources().getString(
								R.string.net_error), Toast.LENGTH_SHORT);
				break;
			case MSG_DELETE_CARD_OK:
				MyProgressDialog.cancle();
				// The error path sends no object, so obj is read only on this OK path, where the
				// worker has set it.
				BaseBean resultBean = (BaseBean) msg.obj;
				if (resultBean.getError_code().equals("0")) {

					MyToast.showToast(CardDetailAct.this, "删除成功", Toast.LENGTH_SHORT);
					Intent it = new Intent(CardDetailAct.this, MainAct.class);
					it.putExtra("intentTag", 1);
					startActivity(it);
					CardDetailAct.this.finish();
				} else {

					MyToast.showToast(CardDetailAct.this,
							resultBean.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				// cardDetail is assigned before the OK message is sent, so it is non-null here.
				if (cardDetail.getError_code().equals("0")) {
					updateViews();
				} else {
					MyToast.showToast(CardDetailAct.this,
							cardDetail.getError_description(), Toast.LENGTH_SHORT);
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
		setContentView(R.layout.act_card_detail);

		// The caller must pass a Card under "card"; it is needed by initViews before the first
		// load.
		card = (Card) this.getIntent().getExtras().get("card");
		initViews();
		getServiceData();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only the presence of the key matters; its value is never read, and the new card replaces
		// the old one before reloading.
		if (null != bundle && bundle.containsKey("isPayResult")) {
			isPayResult = true;
			card = (Card) bundle.get("card");
			getServiceData();
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void initViews() {
		img_cardType = (ImageView) findViewById(R.id.cardDetail_img_shop);
		img_bg = (ImageView) findViewById(R.id.cardDetail_img_bg);
		tv_title = (TextView) findViewById(R.id.layoutTitle_tv);
		tv_cardType = (TextView) findViewById(R.id.cardDetail_tv_cardtype);
		tv_name = (TextView) findViewById(R.id.cardDetail_tv_name);
		findViewById(R.id.layoutTitle_btn_more).setOnClickListener(this);
		// The card type picks the icon, unit and title; any other type keeps the layout's
		// defaults.
		if (card.getCard_type() == Card.CARD_TYPE_XITENG) {
			img_cardType.setImageResource(R.drawable.card_listitem_xt);
			tv_cardType.setText("元");
			tv_title.setText("喜腾洗车卡详情");
		} else if (card.getCard_type() == Card.CARD_TYPE_NUM) {
			img_cardType.setImageResource(R.drawable.card_detail_numcard);
			tv_cardType.setText("次");
			tv_title.setText("次卡详情");
		} else if (card.getCard_type() == Card.CARD_TYPE_VALUE) {
			img_cardType.setImageResource(R.drawable.card_detail_valuecard);
			tv_cardType.setText("元");
			tv_title.setText("储值卡详情");
		}

		// Xiteng cards always use the blue background; other cards map their color through
		// getColorBg.
		if (card.getCard_type() == Card.CARD_TYPE_XITENG) {
			img_bg.setBackgroundResource(R.drawable.card_detail_bg_blue);

		} else {
			img_bg.setBackgroundResource(getColorBg(card.getColor()));
		}

		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		findViewById(R.id.cardDetail_layout_bill).setOnClickListener(this);
		findViewById(R.id.cardDetail_layout_other).setOnClickListener(this);

		initPopWindow();
	}

	private void initPopWindow() {
		View layout_category = View.inflate(this, R.layout.ui_card_detail_pop,
				null);
		layout_category.setFocusableInTouchMode(true);
		layout_category.findViewById(R.id.cardDetail_tv_delete)
				.setOnClickListener(this);
		// MATCH_PARENT for both sizes; the popup is focusable so it takes touches.
		pop_type = new PopupWindow(layout_category, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
	}

	@Override
	protected void updateViews() {
		String remain;
		// Count cards show the times left; all other cards show counts in yuan, and Xiteng cards
		// replace the shop name with a fixed label.
		if (card.getCard_type() == Card.CARD_TYPE_NUM) {
			remain = String.valueOf(cardDetail.getTimes());
			tv_name.setText(cardDetail.getShop_name());
		} else {
			// counts is in cents, shown in yuan with its fraction: 1999 gives 19.99.
			remain = String.valueOf(cardDetail.getCounts() / 100.00);
			tv_name.setText(cardDetail.getShop_name());
			if (card.getCard_type() == Card.CARD_TYPE_XITENG) {
				tv_name.setText("喜腾洗车卡");
			}
		}
		((TextView) findViewById(R.id.cardDetail_tv_remain)).setText(remain);
		((TextView) findViewById(R.id.cardDetail_tv_serviceTitile))
				.setText("暂无内容");

		// The use row gets its listener only after a successful load, so cardDetail is set
		// whenever that click is handled.
		findViewById(R.id.cardDetail_layout_use).setOnClickListener(this);
	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(this, true);

		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// The screen width and height are sent as strings with the detail request.
				Display display = getWindowManager().getDefaultDisplay();

				Card detail = CardApiService.getInstance().getCardDetail(
						card.getCard_type(), card.getId(),
						String.valueOf(display.getWidth()),
						String.valueOf(display.getHeight()));
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				// A failed reload keeps the detail already shown, which the use row reads.
				if (detail != null) {
					cardDetail = detail;
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);

			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finish();
			break;

		case R.id.layoutTitle_btn_more:
			// The more button toggles the popup: a second press closes it.
			if (pop_type.isShowing()) {
				pop_type.dismiss();
			} else {
				pop_type.showAsDropDown(v);
				pop_type.setFocusable(true);
				pop_type.update();
				// After the popup opens, a touch that reaches its content view dismisses it and
				// clears its focus.
				pop_type.getContentView().setOnTouchListener(
						new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {

								pop_type.setFocusable(false);
								pop_type.dismiss();
								return true;
							}
						});
			}
			break;
		case R.id.cardDetail_layout_use:
            // The toast appears only when both balances are at or below zero; a count card with 3
            // times and 0 counts still goes on.
            if(cardDetail.getCounts() <= 0 && cardDetail.getTimes() <=0 ){
                MyToast.showToast(this,"卡内余额不足，请充值",Toast.LENGTH_SHORT);
		    }else{
			// Paying needs a payment password, so without one the user is offered the screen that
			// sets it instead.
			if (!MyUtil.hasPayPwd()) {
				final MyDialog dialog_payPwd = new MyDialog(this);
				dialog_payPwd.show();
				dialog_payPwd.setTitle("您尚未设置支付密码，现在设置？");
				dialog_payPwd.setOnBtnOkClickListener("去设置",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_payPwd.cancel();
								Intent it = new Intent(CardDetailAct.this,
										SetPayPwdAct.class);
								it.putExtra("intentTag", 3);
								startActivity(it);
							}
						});
				dialog_payPwd.setOnBtnCancelClickListener("取消",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_payPwd.cancel();
							}
						});
			} else {
				// Xiteng cards and cards valid at more than one shop go to the shop list; a
				// single-shop card goes straight to pay, count cards to PayAct and others to
				// InputPayCountAct.
				if(card.getCard_type() == Card.CARD_TYPE_XITENG || card.getShop_num() > 1){	//喜卡或商户数量大于1，跳到可用商户列表
					Intent it = new Intent(this, CardUseShopsAct.class);
					it.putExtra("intentTag", 2);
					it.putExtra("card", card);
					startActivity(it);
				}else{	//商户数量不大于1
					Intent it = null;
					if (card.getCard_type() == Card.CARD_TYPE_NUM) {
						it = new Intent(this, PayAct.class);
					} else {
						it = new Intent(this, InputPayCountAct.class);
					}
					it.putExtra("intentTag", 2);
					it.putExtra("card", card);
					it.putExtra("shopId", card.getShop_id());
					it.putExtra("shopSmallImage", card.getSmall_image());
					it.putExtra("shopName", card.getShop_name());
					startActivity(it);
				}
			}
		    }
			break;
		case R.id.cardDetail_layout_other:
			Intent intent = new Intent(this, OtherShopsAct.class);
			intent.putExtra("cardId", card.getId());
			intent.putExtra("cardType", card.getCard_type());
			startActivity(intent);
			break;
		case R.id.cardDetail_layout_bill:
			Intent intentBill = new Intent(this, BillAct.class);
			intentBill.putExtra("cardId", card.getId());
			intentBill.putExtra("cardType", card.getCard_type());
			startActivity(intentBill);
			break;

		case R.id.cardDetail_tv_delete:// 删除会员卡
			if (pop_type.isShowing()) {
				pop_type.dismiss();
			}

			// Deletion starts only after the user confirms in this dialog.
			final MyDialog dialog = new MyDialog(CardDetailAct.this);
			dialog.show();
			dialog.setTitle("确定删除此会员卡？");
			dialog.setOnBtnOkClickListener("确定",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
                            serviceDeleteCard();
						}
					});
			dialog.setOnBtnCancelClickListener("取消",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// A screen reopened after payment opens MainAct with intentTag 1 when it closes.
		if (isPayResult) {
			Intent it = new Intent(this, MainAct.class);
			it.putExtra("intentTag", 1);
			CardDetailAct.this.startActivity(it);
		}
		super.onDestroy();
	}

	/**
	 * Maps a card color code to a detail background; the OTHER and RED codes both give red, and
	 * unknown codes keep the blue list-item drawable.
	 */
	private int getColorBg(int colorType) {

		int colorBg = R.drawable.card_listitem_blue;
		switch (colorType) {
		case Card.CARD_COLOR_OTHER:
			colorBg = R.drawable.card_detail_bg_red;
			break;
		case Card.CARD_COLOR_RED:
			colorBg = R.drawable.card_detail_bg_red;
			break;
		case Card.CARD_COLOR_ORANGE:
			colorBg = R.drawable.card_detail_bg_orange;
			break;
		case Card.CARD_COLOR_YELLOW:
			colorBg = R.drawable.card_detail_bg_yellow;
			break;
		case Card.CARD_COLOR_GREEN:
			colorBg = R.drawable.card_detail_bg_green;
			break;
		case Card.CARD_COLOR_BLUE:
			colorBg = R.drawable.card_detail_bg_blue;
			break;
		default:
			break;
		}
		return colorBg;
	}

	/**
	 * Deletes the card on the worker thread; a null result reports MSG_DELETE_CARD_ERROR,
	 * otherwise the result object goes to the handler.
	 */
	private void serviceDeleteCard() {
		MyProgressDialog.show(CardDetailAct.this, true);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {

				BaseBean resultBean = CardApiService.getInstance()
						.deleteCard(card.getId(), card.getCard_type());

				Message msg = new Message();
				msg.what = MSG_DELETE_CARD_ERROR;
				if (resultBean != null) {
					msg.what = MSG_DELETE_CARD_OK;
					msg.obj = resultBean;
				}
				handler.sendMessage(msg);
			}
		});
	}
}
