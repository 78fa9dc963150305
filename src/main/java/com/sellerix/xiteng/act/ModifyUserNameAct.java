/*
 * Lets the user edit a nickname and save it through UserApiService. onCreate reads the current
 * name from the "nickName" extra and pre-fills the field. The save button either closes the screen
 * with nothing changed, warns about an empty entry, or calls getServiceData, which hands the
 * request to Manager.singleThread and reports back to handler. On success, handler returns the new
 * name to the caller with result code 1 and closes; otherwise it shows the server's error text or
 * a network error and keeps the screen open.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bean.BaseBean;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.webService.UserApiService;

public class ModifyUserNameAct extends BaseAct {

	/**
	 * Values the request Runnable puts in Message.what: error when the service returns null, OK
	 * when a BaseBean comes back in msg.obj.
	 */
	private static final int MSG_MODIFY_ERROR = -1;
	private static final int MSG_MODIFY_OK = 1;

	EditText edt_name;

	String newNickName;
	/**
	 * Defaults to empty so initViews can call setText and setSelection when the caller passes no
	 * "nickName" extra; the cursor then sits at 0.
	 */
	String currentNickName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_username);
		// 获取上一页带来的数据
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("nickName")) {
			currentNickName = bundle.getString("nickName");
		}

		initViews();
	}

	@Override
	protected void initViews() {
		edt_name = (EditText) findViewById(R.id.modifyUserName_edt_name);
		edt_name.setText(currentNickName);
		// Places the cursor after the last character, e.g. "Tom" gives position 3, so typing
		// appends to the existing name.
		edt_name.setSelection(currentNickName.length());
		findViewById(R.id.modifyUserName_btn_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String strName = edt_name.getText().toString().trim();
						// The comparison runs after trimming, so "Tom " against a current "Tom"
						// counts as unchanged and closes without any request.
						if (strName.equals(currentNickName)) {
							finish();
							return;
						}
						if (StringUtil.isNotNull(strName)) {
							newNickName = strName;
							if (!currentNickName.equals(newNickName))
								getServiceData();
							else
								ModifyUserNameAct.this.finish();
						} else {
							MyToast.showToast(ModifyUserNameAct.this, "请输入新的姓名",
									Toast.LENGTH_SHORT);
							return;
						}
					}
				});
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

		MyProgressDialog.show(ModifyUserNameAct.this, false);

		Manager.singleThread.execute(new Runnable() {
			public void run() {

				UserApiService userService = UserApiService.getInstance();
				BaseBean returnOjb = userService
						.modifyUserNickName(newNickName);

				// what starts as the error value and only switches to OK when the service returned
				// a bean, so a null result shows net_error.
				Message msg = new Message();
				msg.what = MSG_MODIFY_ERROR;

				if (returnOjb != null) {
					msg.what = MSG_MODIFY_OK;
					msg.obj = returnOjb;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Built on the UI thread as the activity is constructed, so handleMessage runs there and may
	 * show toasts and finish the activity.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_MODIFY_OK:
				MyProgressDialog.cancle();
				BaseBean result = (BaseBean) msg.obj;
				// 0:成功
				if (result.getError_code().equals("0")) {
					MyToast.showToast(ModifyUserNameAct.this, "修改成功",
							Toast.LENGTH_SHORT);
					Intent it = new Intent(ModifyUserNameAct.this,
							UserInfoAct.class);
					// The caller gets result code 1 and reads the trimmed name from the
					// "newNickName" extra.
					it.putExtra("newNickName", newNickName);
					setResult(1, it);
					finish();
				} else {
					MyToast.showToast(ModifyUserNameAct.this,
							result.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			case MSG_MODIFY_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(
						ModifyUserNameAct.this,
						ModifyUserNameAct.this.getResources().getString(
								R.string.net_error), Toast.LENGTH_SHORT);
				break;

			}
			super.handleMessage(msg);
		}
	};
}
