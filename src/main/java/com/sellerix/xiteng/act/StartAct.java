/*
 * Splash screen that calls destory on the database singleton, waits 2000 ms and then routes once:
 * a logged-in user with a pay password goes to MainAct, one without is logged out and sent to
 * LoginAct, and anyone not logged in goes to FirstAct. Pressing Back during the wait ends the
 * process with System.exit.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.database.MyDatabaseOperation;
import com.sellerix.xiteng.R;
import com.util.MyUtil;

public class StartAct extends BaseAct {

	Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MyUtil.isLogined()) {
				Intent it;
				if (MyUtil.hasPayPwd()) {
					it = new Intent(StartAct.this, MainAct.class);
				} else {
					it = new Intent(StartAct.this, LoginAct.class);
					MyUtil.logout();
				}
				startActivity(it);
			} else {
				// 跳转首次使用界面
				startActivity(new Intent(StartAct.this, FirstAct.class));
			}
			// finish runs after every route, so the splash never stays on the back stack.
			finish();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_loading);

		MyDatabaseOperation.getInstance(this).destory();

		hander.sendEmptyMessageDelayed(0, 2000);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			System.exit(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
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
