/*
 * Payment-amount screen: reads card, shop and cashier details from optional intent extras and
 * shows the shop's image and name. It then takes a whole-number amount and passes it on to PayAct
 * together with all the received extras. A static field points at the live instance and is cleared
 * only by that same instance.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.Card;
import com.sellerix.xiteng.R;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyToast;

/**
 * 输入支付金额
 */
public class InputPayCountAct extends BaseAct implements View.OnClickListener {

	public static InputPayCountAct instance;
	TextView tv_title;
	EditText edt_payCount;
	Card card;
	long shopId,cashier_id;
	String shopName = "", shopSmallImage = "";
	/**
	 * Not used here; it is only passed on to PayAct.
	 */
	int intentTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_input_paycount);
		instance = this;

		// Each extra is optional; a missing one keeps its default of 0 or "".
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
		if (bundle != null && bundle.containsKey("intentTag")) {
			intentTag = bundle.getInt("intentTag");
		}
		if (bundle != null && bundle.containsKey("cashier_id")) {
			cashier_id = bundle.getLong("cashier_id");
		}

		// Without a card the views are never bound, so neither button gets a listener.
		if (card != null) {
			initViews();
		}
	}

	@Override
	protected void initViews() {
		final ImageView img_shop = (ImageView) findViewById(R.id.pay_img_shop);
		// Once the shop image loads, it is combined with the default shop drawable through
		// getRoundCornerBitmap and the result is shown.
		ImageHelper.loadBitmap(shopSmallImage, new ImageHelper.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String arg1) {
				BitmapDrawable defaultbitmap = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.defualt_shop_small);
				Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(
						InputPayCountAct.this, defaultbitmap.getBitmap(),
						bitmap);
				img_shop.setImageBitmap(roundCornerBitmap);
			}
		});

		TextView tv_name = (TextView) findViewById(R.id.pay_tv_name);
		tv_name.setText(shopName);

		tv_title = (TextView) findViewById(R.id.layoutTitle_tv);
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		findViewById(R.id.pay_btn_ok).setOnClickListener(this);
		edt_payCount = (EditText) findViewById(R.id.pay_edt_payConut);
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

	@Override
	protected void onDestroy() {
		// The identity check keeps an older instance being destroyed from clearing the reference
		// to a newer one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finish();
			break;
		case R.id.pay_btn_ok: {
			String payMoney = edt_payCount.getText().toString();
			if (StringUtil.isNotNull(payMoney)) {
				// Starting at 0 lets a failed parse fall through to the same refusal as a
				// non-positive amount; "-5" parses but is refused, while "30" goes on as payCount
				// 30.
				long count = 0;
				try {
					count = Long.parseLong(payMoney);
				} catch (NumberFormatException e) {
					// The amount is in whole yuan: a decimal or an overlong number is refused like 0.
				}
				if (count <= 0) {
					MyToast.showToast(this, "支付金额必须大于0", Toast.LENGTH_SHORT);
					return;
				}
				// Every received extra is forwarded with the amount, so PayAct gets the same shop,
				// card, cashier and tag values.
				Intent it = new Intent(this, PayAct.class);
				it.putExtra("intentTag", intentTag);
				it.putExtra("card", card);
				it.putExtra("shopId", shopId);
				it.putExtra("shopSmallImage", shopSmallImage);
				it.putExtra("shopName", shopName);
				it.putExtra("payCount", count);
				it.putExtra("cashier_id", cashier_id);
				startActivity(it);
			}else {
				// Reached when StringUtil.isNotNull rejects the entered text.
				MyToast.showToast(this, "请输入支付金额", Toast.LENGTH_SHORT);
			}
		}
			break;

		default:
			break;
		}
	}

}
