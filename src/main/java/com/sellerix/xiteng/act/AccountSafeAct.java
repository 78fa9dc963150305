/*
 * Shows the account security options and sends each one to the screen that matches the current
 * state. MyUtil's pay and login password flags decide the row labels, whether the
 * find-pay-password row and its divider show, and which screen a click opens. Views are bound and
 * labels set in onResume, so they are re-read every time the screen returns to the front; this
 * screen fetches no data.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellerix.xiteng.R;
import com.util.MyUtil;

/**
 * 账户安全设置
 */
public class AccountSafeAct extends BaseAct implements View.OnClickListener {

	TextView tv_findPayPwd, tv_modifyLoginPwd, tv_modifyPayPwd;
	LinearLayout layout_titles;
	View v_line;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_safe);
	}


	@Override
	protected void onResume() {
		// initViews runs before super.onResume, so BaseAct's Manager.getInstance call comes after
		// the views are bound.
		initViews();
		super.onResume();
	}
	
	@Override
	protected void initViews() {
		layout_titles = (LinearLayout) findViewById(R.id.accountSafe_layout_titles);
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		tv_findPayPwd = (TextView) findViewById(R.id.accountSafe_tv_findPayPwd);
		tv_findPayPwd.setOnClickListener(this);
		tv_modifyLoginPwd = (TextView) findViewById(R.id.accountSafe_tv_modifyLoginPwd);
		tv_modifyLoginPwd.setOnClickListener(this);
		tv_modifyPayPwd   = (TextView) findViewById(R.id.accountSafe_tv_modifyPayPwd);
		tv_modifyPayPwd.setOnClickListener(this);
		
		v_line = findViewById(R.id.accountSafe_v_line);
		// The divider is shown and hidden together with the find-pay-password row.
		if (MyUtil.hasPayPwd()) {
			tv_findPayPwd.setVisibility(View.VISIBLE);
			v_line.setVisibility(View.VISIBLE);
			tv_modifyPayPwd.setText("修改支付密码");
		} else {
			tv_modifyPayPwd.setText("设置支付密码");
			tv_findPayPwd.setVisibility(View.GONE);
			v_line.setVisibility(View.GONE);
		}
		if (MyUtil.hasLoginPwd()) {
			tv_modifyLoginPwd.setText("修改登录密码");
		} else {
			tv_modifyLoginPwd.setText("设置登录密码");
		}
		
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
		case R.id.accountSafe_tv_findPayPwd:
			Intent intent = new Intent(this, FindPayQuestionAct.class);
			startActivity(intent);
			break;
			
		case R.id.accountSafe_tv_modifyPayPwd:
			Intent it = new Intent(this, SetPayPwdAct.class);
			// The flag is checked again at click time, so SetPayPwdAct is told whether it is
			// setting a first pay password or changing one.
			if (MyUtil.hasPayPwd()) {
				it.putExtra("intentTag", SetPayPwdAct.INTENT_FROM_MODIFY_PAYPWD);
			} else {
				it.putExtra("intentTag", SetPayPwdAct.INTENT_FROM_SET_PAYPWD);
			}
			startActivity(it);
			break;
			
		case R.id.accountSafe_tv_modifyLoginPwd:
			if (MyUtil.hasLoginPwd()) {
				startActivity(new Intent(this, ModifyLoginPwdAct.class));
			} else {
				startActivity(new Intent(this, SetLoginPwdAct.class));
			}
			break;
			
		default:
			break;
		}
	}

}
