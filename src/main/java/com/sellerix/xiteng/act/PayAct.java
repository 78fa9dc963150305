/*
 * Completes a card payment at a shop: it shows the shop and amount, collects a payment password on
 * a custom keyboard and sends the charge through CardApiService. onCreate reads the card, shop and
 * amount extras and builds the views only when a card is present. When KeyboardUtil reports a
 * finished entry, finishListener stores it and calls getServiceData, which picks the call by card
 * type and posts the BaseBean to handler. handler clears the entry, then on success shows a toast
 * and navigates by intentTag; on the password error code it offers a retry or a forgot-password
 * path, and otherwise it shows the server text.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.Card;
import com.sellerix.xiteng.R;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;
import com.calsaNo.MyDialog;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.KeyboardUtil;
import com.webService.CardApiService;

public class PayAct extends BaseAct implements View.OnClickListener {

	/**
	 * Values for the "intentTag" extra that decide where a successful payment leads; any other
	 * value, including INTENT_TAG_SHOP, takes the branch that closes the payment screens.
	 */
	public static final int INTENT_TAG_CARD_INDEX = 1;
	public static final int INTENT_TAG_CARD_DETAIL = 2;
	public static final int INTENT_TAG_SHOP = 3;

	TextView tv_title;
	EditText edt_payCount;
	TextView tv_num;

	long cashier_id;
	long shopId;
	Card card;
	/**
	 * The amount in yuan as shown to the user; the value-based calls send it multiplied by 100.
	 */
	long payCount;
	BaseBean resultBean;
	int intentTag;
	private String str_input = "";
	String shopName = "";
	String shopSmallImage = "";
	LinearLayout layout_inputPwd;
	KeyboardUtil keyBoardUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay);
		// 获取上一页带来的数据
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("card")) {
			card = (Card) bundle.get("card");
		}
		if (bundle != null && bundle.containsKey("shopId")) {
			shopId = bundle.getLong("shopId");
		}
		if (bundle != null && bundle.containsKey("shopSmallImage")) {
			shopSmallImage = bundle.getString("shopSmallImage");
		}
		if (bundle != null && bundle.containsKey("shopName")) {
			shopName = bundle.getString("shopName");
		}
		if (bundle != null && bundle.containsKey("payCount")) {
			payCount = bundle.getLong("payCount");
		}
		if (bundle != null && bundle.containsKey("intentTag")) {
			intentTag = bundle.getInt("intentTag");
		}
		if (bundle != null && bundle.containsKey("cashier_id")) {
			cashier_id = bundle.getLong("cashier_id");
		}

		// Without a card extra no views are set up and no keyboard appears, so nothing can trigger
		// a payment; getServiceData and handler both read card.
		if (card != null)
			initViews();
	}

	@Override
	protected void initViews() {
		final ImageView img_shop = (ImageView) findViewById(R.id.pay_img_shop);

		// 异步加载商户图片
		ImageHelper.loadBitmap(shopSmallImage, new ImageHelper.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String arg1) {
				BitmapDrawable defaultbitmap = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.defualt_shop_small);
				Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(
						PayAct.this, defaultbitmap.getBitmap(), bitmap);
				img_shop.setImageBitmap(roundCornerBitmap);
			}
		});
		TextView tv_name = (TextView) findViewById(R.id.pay_tv_name);
		tv_name.setText(shopName);

		// 标题栏
		tv_title = (TextView) findViewById(R.id.layoutTitle_tv);
		// 返回键监听
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);

		tv_num = (TextView) findViewById(R.id.pay_tv_num);
		// Count cards always show a single wash; other card types show payCount as a price.
		if (card.getCard_type() == Card.CARD_TYPE_NUM)
			tv_num.setText("洗车一次");
		else
			tv_num.setText("洗车:￥" + payCount);

		// 输入密码
		layout_inputPwd = (LinearLayout) findViewById(R.id.pay_layout_pwd);
		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		keyBoardUtil = new KeyboardUtil(PayAct.this, keyboardView,
				layout_inputPwd, finishListener);
		// The keyboard opens at once, and KeyboardUtil calls finishListener with the typed
		// password when input completes.
		keyBoardUtil.showKeyboard();
	}

	@Override
	protected void updateViews() {
	}

	/**
	 * Each completed entry starts a new request at once; there is no separate confirm step.
	 */
	KeyboardUtil.InputFinishListener finishListener = new KeyboardUtil.InputFinishListener() {
		@Override
		public void inputFinish(String str) {
			str_input = str;
			getServiceData();
		}
	};

	@Override
	protected void getServiceData() {

		MyProgressDialog.show(PayAct.this, false);

		Manager.singleThread.execute(new Runnable() {
			public void run() {
				CardApiService cardService = CardApiService.getInstance();

				// Count cards deduct one use (1L). Value cards and CARD_TYPE_XITENG send payCount
				// times 100, e.g. 25 becomes 2500, and the CARD_TYPE_XITENG call passes no card
				// id.
				if (card.getCard_type() == Card.CARD_TYPE_NUM) {
					resultBean = cardService.useNumCard(shopId, card.getId(),
							1L, str_input, cashier_id);
				} else if (card.getCard_type() == Card.CARD_TYPE_VALUE) {
					resultBean = cardService.useValueCard(shopId,
							card.getId(), payCount * 100L, str_input, cashier_id);
				} else if (card.getCard_type() == Card.CARD_TYPE_XITENG) {
					resultBean = cardService.useXTCard(shopId, payCount * 100L,
							str_input, cashier_id);
				}

				Message msg = new Message();
				// Stays the error value when resultBean is null, which leads handler to show
				// net_error.
				msg.what = MSG_SERVICEDATA_ERROR;

				if (resultBean != null) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = resultBean;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				/** 服务调用成功的处理事件 **/
				MyProgressDialog.cancle();
				// Both outcomes wipe the stored password and the keyboard input, so the next
				// attempt starts blank.
				str_input = "";
				keyBoardUtil.clear();
				if (resultBean.getError_code().equals("0")) {

					String toastText = "";
					if (card.getCard_type() == Card.CARD_TYPE_NUM) {
						toastText = "已成功向" + shopName + "支付1次洗车款";
					} else {
						toastText = "已成功向" + shopName + "支付洗车款项" + payCount
								+ "元";
					}
					MyToast.showToast(PayAct.this, toastText,
							Toast.LENGTH_SHORT);

					// INTENT_TAG_CARD_INDEX opens MainAct and passes the tag along;
					// INTENT_TAG_CARD_DETAIL reopens CardDetailAct for this card with isPayResult
					// set.
					if (intentTag == INTENT_TAG_CARD_INDEX) {
						// 返回到首页
						Intent it = new Intent(PayAct.this,
								MainAct.class);
						it.putExtra("intentTag", intentTag);
						startActivity(it);
					} else if (intentTag == INTENT_TAG_CARD_DETAIL) {
						// 返回当前卡的详情页
						Intent it = new Intent(PayAct.this,
								CardDetailAct.class);
						it.putExtra("card", card);
						it.putExtra("isPayResult", true);
						startActivity(it);
					} else {
						// 关闭所有使用卡支付的相关界面
						if (InputPayCountAct.instance != null)
							InputPayCountAct.instance.finish();
						if (ChooseCardAct.instance != null)
							ChooseCardAct.instance.finish();
						if (CardUseShopsAct.instance != null)
							CardUseShopsAct.instance.finish();
						PayAct.this.finish();
					}
				} else if (resultBean.getError_code().equals("20309")) {
					// 密码错误
					final MyDialog dialog = new MyDialog(PayAct.this);
					dialog.show();
					dialog.setTitle(resultBean.getError_description());
					dialog.setOnBtnOkClickListener("取消", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.setOnBtnCancelClickListener("忘记密码",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.cancel();
									// 跳转到忘记密码设置页面
									Intent intent = new Intent(PayAct.this,
											FindPayQuestionAct.class);
									startActivity(intent);
									finish();
								}
							});
				} else {
					MyToast.showToast(PayAct.this,
							resultBean.getError_description(), Toast.LENGTH_SHORT);
				}
				break;

			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				str_input = "";
				keyBoardUtil.clear();
				MyToast.showToast(
						PayAct.this,
						PayAct.this.getResources().getString(
								R.string.net_error), Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finish();
			break;

		}
	}

}
