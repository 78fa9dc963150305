/*
 * Collects the answer to the payment-password security question, uppercases it, and opens
 * FindPayPwdAct with it as the "str_checkQuestion" extra. The screen then finishes, so leaving the
 * reset screen does not come back here.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sellerix.xiteng.R;
import com.calsaNo.MyToast;
import com.util.AllCapTransformationMethod;

/**
 * 凭密码问题找回支付密码前的验证问题
 */
public class FindPayQuestionAct extends BaseAct implements View.OnClickListener {

	private EditText edt_question;
	private String str_question;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_findpay_question);
		initViews();
	}

	@Override
	protected void initViews() {
		edt_question = (EditText) findViewById(R.id.findPayQue_edt_carNumOrID);
		findViewById(R.id.findPayQue_btn_checkID).setOnClickListener(this);
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		// Only affects how the text is shown; the value actually sent is uppercased in onClick.
		edt_question.setTransformationMethod(new AllCapTransformationMethod());
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finish();
			break;
		case R.id.findPayQue_btn_checkID:
			// Trimmed and uppercased, so whitespace-only input counts as empty and is rejected.
			str_question = edt_question.getText().toString().trim().toUpperCase();
			if (str_question.equals("")) {
				MyToast.showToast(this, "请输入密 码问题", Toast.LENGTH_SHORT);
				return;
			}
			Intent intent = new Intent(this, FindPayPwdAct.class);
			intent.putExtra("str_checkQuestion", str_question);
			startActivity(intent);
			// Finishing here keeps this step out of the back stack.
			finish();
			break;
		default:
			break;
		}
	}

}
