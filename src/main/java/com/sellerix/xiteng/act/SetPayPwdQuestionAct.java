/*
 * Collects a recovery answer and sends it to the server with the payment password received from
 * SetPayPwdAct. The answer is a plate number or an ID number, chosen by two toggle layouts. It is
 * typed twice: the next button keeps the first entry and swaps to the second panel, and the ok
 * button compares both before calling getServiceData. That call runs on Manager.singleThread,
 * writes resultBean and reports through handler. On success it records that a payment password
 * exists, opens MainAct and finishes both this screen and SetPayPwdAct.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.AllCapTransformationMethod;
import com.util.MyUtil;
import com.webService.UserApiService;

import java.util.UUID;

public class SetPayPwdQuestionAct extends BaseAct implements View.OnClickListener
{
	LinearLayout layout_carNum, layout_ID, layout_input1, layout_input2;
	EditText edt_input1, edt_input2;
	TextView tv_desc1, tv_desc2;

	/**
	 * Stays null if the extra is missing.
	 */
	String payPwd;// 支付密码
	int intentTag = 0;
	/**
	 * Only the selected kind gets filled; the other is emptied, so an abandoned answer is not sent.
	 */
	String strCarNum = "", strIDNum = "";// 车牌号、身份证号
	/**
	 * New for each request: a random UUID with its four dashes removed, giving 32 hex characters.
	 */
	String strUuid;
	/**
	 * First entry, trimmed and uppercased; the ok step compares against it.
	 */
	String strInput = "";

	private BaseBean resultBean;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setpaypwd_question);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("payPwd"))
		{
			payPwd = bundle.getString("payPwd");
		}
		initViews();
	}

	@Override
	protected void initViews()
	{
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);

		layout_input1 = (LinearLayout) findViewById(R.id.setPayPwdQuestion_layout_input);
		layout_input2 = (LinearLayout) findViewById(R.id.setPayPwdQuestion_layout_input2);
		layout_input1.setVisibility(View.VISIBLE);
		layout_input2.setVisibility(View.GONE);

		layout_carNum = (LinearLayout) findViewById(R.id.setPayPwdQuestion_layout_carNum);
		layout_carNum.setOnClickListener(this);
		// Plate number is the default choice, matching the initial description text.
		layout_carNum.setSelected(true);
		layout_ID = (LinearLayout) findViewById(R.id.setPayPwdQuestion_layout_ID);
		layout_ID.setOnClickListener(this);

		tv_desc1 = (TextView) findViewById(R.id.setPayPwdQuestion_tv_desc1);
		tv_desc2 = (TextView) findViewById(R.id.setPayPwdQuestion_tv_desc2);
		tv_desc1.setText("车牌号用来找回支付密码");

		edt_input1 = (EditText) findViewById(R.id.setPayPwdQuestion_tv_edt1);
		edt_input2 = (EditText) findViewById(R.id.setPayPwdQuestion_tv_edt2);
		findViewById(R.id.setPayPwdQuestion_btn_next).setOnClickListener(this);
		findViewById(R.id.setPayPwdQuestion_btn_ok).setOnClickListener(this);

		// Shows letters as capitals; onClick uppercases the stored text separately.
		edt_input1.setTransformationMethod(new AllCapTransformationMethod());
		edt_input2.setTransformationMethod(new AllCapTransformationMethod());

	}

	@Override
	protected void updateViews()
	{

	}

	@Override
	protected void getServiceData()
	{
		MyProgressDialog.show(SetPayPwdQuestionAct.this, true);
		Manager.singleThread.execute(new Runnable()
		{

			@Override
			public void run()
			{
				strUuid = UUID.randomUUID().toString().replace("-", "");
				resultBean = UserApiService.getInstance().setPayPwd(payPwd, strCarNum, strIDNum, strUuid);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				// A null resultBean means the call failed, so the message defaults to the error
				// code.
				if (resultBean != null)
				{
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case MSG_SERVICEDATA_OK:
				MyProgressDialog.cancle();
				// Reached only with a non-null resultBean.
				if (resultBean.isResult())
				{
					MyUtil.setHasPayPwd(true);
					startActivity(new Intent(SetPayPwdQuestionAct.this, MainAct.class));
					// Finishes the password-entry screen as well, so neither step remains behind
					// MainAct.
					if (SetPayPwdAct.instance != null)
					{
						SetPayPwdAct.instance.finish();
						SetPayPwdAct.instance = null;
					}
					finish();
				}
				else
				{
					MyToast.showToast(SetPayPwdQuestionAct.this, resultBean.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			case MSG_SERVICEDATA_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(SetPayPwdQuestionAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.layoutTitle_btn_back:
			// Back from the second panel returns to the first panel. strInput and the stored
			// answer remain until next is pressed again.
			if (layout_input2.getVisibility() == View.VISIBLE)
			{
				layout_input1.setVisibility(View.VISIBLE);
				layout_input2.setVisibility(View.GONE);
			}
			else
			{
				finish();
			}
			break;
		case R.id.setPayPwdQuestion_layout_carNum:
			layout_carNum.setSelected(true);
			layout_ID.setSelected(false);
			tv_desc1.setText("车牌号用来找回支付密码");
			edt_input1.setHint("请输入车牌号后5位");
			break;
		case R.id.setPayPwdQuestion_layout_ID:
			layout_carNum.setSelected(false);
			layout_ID.setSelected(true);
			tv_desc1.setText("身份证号用来找回支付密码");
			edt_input1.setHint("请输入您的身份证号");
			break;
		case R.id.setPayPwdQuestion_btn_next:
			// Trimmed and uppercased, so "ab123 " and "AB123" count as the same answer at the ok
			// step.
			strInput = edt_input1.getText().toString().trim().toUpperCase();
			if (StringUtil.isNotNull(strInput))
			{
				edt_input2.setFocusable(true);
				edt_input2.requestFocus();
				// The selected option decides which field receives the answer; the other one is dropped.
				if (layout_ID.isSelected())
				{
					strIDNum = strInput;
					strCarNum = "";
					tv_desc2.setText("请再次输入身份证号");
				}
				else if (layout_carNum.isSelected())
				{
					strCarNum = strInput;
					strIDNum = "";
					tv_desc2.setText("请再次输入车牌号");
				}

				layout_input1.setVisibility(View.GONE);
				layout_input2.setVisibility(View.VISIBLE);
			}
			else
			{
				MyToast.showToast(this, "密码问题不能为空", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.setPayPwdQuestion_btn_ok:
			String strInput2 = edt_input2.getText().toString().trim().toUpperCase();
			// Compares against strInput from the latest next press; an empty second entry fails
			// even if the first matched.
			if (StringUtil.isNotNull(strInput2) && strInput.equals(strInput2))
			{
				getServiceData();
			}
			else
			{
				MyToast.showToast(this, "两次密码问题输入不一致", Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

}
