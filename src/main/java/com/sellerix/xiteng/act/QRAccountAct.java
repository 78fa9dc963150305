/*
 * Displays a QR code for an account string taken from the "qr_code_account" extra, falling back to
 * the default when the extra is absent or empty; all the work happens in onCreate.
 */
package com.sellerix.xiteng.act;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.sellerix.xiteng.R;
import com.zalrinor.util.StringUtil;
import com.util.MyUtil;

import java.io.UnsupportedEncodingException;

/**
 * 展示账号的二维码界面
 */
public class QRAccountAct extends BaseAct {

	/**
	 * Used when no non-empty "qr_code_account" extra is passed.
	 */
	private String qr_code_account = "xiteng";
	private ImageView imageview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qr_account);

		// 获取上一页带来的数据
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("qr_code_account")) {
			String strCode = bundle.getString("qr_code_account");
			if (StringUtil.isNotNull(strCode))
				qr_code_account = strCode;
		}

		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		imageview = (ImageView) findViewById(R.id.qrAccount_img);
		try {
			// The string is encoded to bytes with the platform default charset and re-read as
			// ISO-8859-1, so each byte becomes one character before MyUtil.cretaeQRBitmap builds
			// the image. If either step throws, the exception is printed and no bitmap is set.
			imageview.setImageBitmap(MyUtil.cretaeQRBitmap(QRAccountAct.this,new String(qr_code_account.getBytes(),"ISO-8859-1")));
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

}
