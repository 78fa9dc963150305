/*
 * Start screen whose two buttons open the login and registration screens. The activity also stores
 * itself in a static field when created.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sellerix.xiteng.R;

public class FirstAct extends BaseAct implements View.OnClickListener {

	public static FirstAct instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start);

		// Set on each creation and not cleared in this class, so it refers to the most recently
		// created instance.
		instance = this;

		findViewById(R.id.start_btn_login).setOnClickListener(this);
		findViewById(R.id.start_btn_register).setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_btn_register:
			startActivity(new Intent(this, RegisterAct.class));
			break;
		case R.id.start_btn_login:
			startActivity(new Intent(this, LoginAct.class));
			break;
		default:
			break;
		}
	}
}
