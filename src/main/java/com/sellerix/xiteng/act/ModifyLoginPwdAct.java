/*
 * Changes the logged-in user's login password in two steps on one screen. The input layout takes
 * the current and new passwords; Next checks the current one against the stored hash and the new
 * one's length, then requests an SMS code and starts a 60-second resend countdown. When the code
 * request returns, updateViews swaps to the check layout, where the entered code is sent together
 * with both passwords. Network calls run on Manager.singleThread and report to handler on the UI
 * thread by message code, reading their responses from the fields msg_code and result.
 */
package com.sellerix.xiteng.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.MessageCode;
import com.sellerix.xiteng.R;
import com.zalrinor.util.MLog;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyDialog;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;

import java.util.Timer;
import java.util.TimerTask;

public class ModifyLoginPwdAct extends BaseAct implements View.OnClickListener{

	private static final int MSG_GET_MODIFYPWD_OK = 2;
	private static final int MSG_GET_MODIFYPWD_ERROR = -2;
	private static final int MSG_TIMER_DATA = 6;
	
	/**
	 * Non-null only while a countdown runs: startCountDown schedules a timer only when this is
	 * null, and handler cancels and clears it when the count ends.
	 */
	private Timer timer;
	/**
	 * Seconds left before resend is allowed again; the timer thread decrements it while handler
	 * reads it on the UI thread.
	 */
	private int time_remain = 60;
	
	private Button btn_getCodeAgain;
	private TextView tv_msg;
	/**
	 * Response of the SMS code request, written by the worker task before it posts
	 * MSG_SERVICEDATA_OK or MSG_SERVICEDATA_ERROR.
	 */
	private MessageCode msg_code;
	private Button btn_sendCode;
	private Button btn_next;
	
	/**
	 * Response of the password change request, read by handler on MSG_GET_MODIFYPWD_OK.
	 */
	private BaseBean result;
	
	LinearLayout layout_input;
	RelativeLayout layout_check;
	
	EditText edt_currentPwd;
	EditText edt_newPwd;
	EditText edt_code;
	
	private String str_oldpwd;
	private String str_newpwd;
	private String str_code;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what != MSG_TIMER_DATA) // 倒计时不关闭请求的进度框
				MyProgressDialog.cancle();
			switch (msg.what) {
			case MSG_SERVICEDATA_ERROR:
				MyToast.showToast(ModifyLoginPwdAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				// Zeroing the count makes the next tick drop it to -1, which cancels the timer and
				// re-enables the resend button, so a failed request can be retried at once.
				time_remain = 0;
				break;
				
			case MSG_SERVICEDATA_OK:
				// A message_code equal to the empty string counts as a failure and shows its error
				// description; any other value, null included, goes on to updateViews.
				if (msg_code.getMessage_code() != null
						&& msg_code.getMessage_code().equals("")) {
					MyToast.showToast(ModifyLoginPwdAct.this, msg_code.getError_description(), Toast.LENGTH_SHORT);
				} else{
					updateViews();
				}
				break;
			case MSG_GET_MODIFYPWD_OK:
				MyProgressDialog.cancle();
				if (result.isResult()) {
					MyToast.showToast(ModifyLoginPwdAct.this, "修改成功", Toast.LENGTH_SHORT);
					MyUtil.saveLoginPwd(str_newpwd);
					finish();
				} else{
					MyToast.showToast(ModifyLoginPwdAct.this,	result.getError_description(), Toast.LENGTH_SHORT);
				}
				break;
			case MSG_GET_MODIFYPWD_ERROR:
				MyProgressDialog.cancle();
				MyToast.showToast(ModifyLoginPwdAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
				break;	
			case MSG_TIMER_DATA:
				// Counts above zero show the remaining seconds; zero or below ends the countdown.
				// Starting from 60, the 60th tick brings it to 0, so the button comes back about
				// 60 seconds after the start.
				if (time_remain > 0) {
					btn_getCodeAgain.setText("(" + time_remain + ")重新获取");
				} else {
					timer.cancel();
					timer = null;
					btn_getCodeAgain.setText("重新获取");
					btn_getCodeAgain.setEnabled(true);
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_loginpwd);
		
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		
		layout_input = (LinearLayout) findViewById(R.id.modifyLoginPwd_layout_input);
		layout_check = (RelativeLayout) findViewById(R.id.modifyLoginPwd_layout_check);
		
		edt_currentPwd = (EditText) findViewById(R.id.modifyLoginPwd_edt_currentPwd);
		edt_newPwd = (EditText) findViewById(R.id.modifyLoginPwd_edt_newPwd);
		// Both password fields start masked; cb_show switches them between masked and plain text.
		edt_currentPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edt_newPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		tv_msg = (TextView) findViewById(R.id.modifyLoginPwd_tv_sendPhoneNum);
		
		btn_sendCode = (Button) findViewById(R.id.modifyLoginPwd_btn_sendCode);
		btn_sendCode.setOnClickListener(this);
		// Stays disabled until edt_code holds non-blank text, as the watcher below enforces.
		btn_sendCode.setEnabled(false);
		
		edt_code = (EditText) findViewById(R.id.modifyLoginPwd_edt_code);
		edt_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					if(StringUtil.isNotNull(s.toString().trim())){
						btn_sendCode.setEnabled(true);
					} else{
						btn_sendCode.setEnabled(false);
					}
				} else{
					btn_sendCode.setEnabled(false);
				}
			}
		});
		
		btn_getCodeAgain = (Button) findViewById(R.id.modifyLoginPwd_btn_getCodeAgain);
		btn_getCodeAgain.setOnClickListener(this);
		btn_next = (Button) findViewById(R.id.modifyLoginPwd_btn_next);
		btn_next.setOnClickListener(this);
		// Next is enabled only while both password fields hold non-blank text; each field's
		// watcher also reads the other field, so editing either one updates the button.
		btn_next.setEnabled(false);
		
		CheckBox cb_show = (CheckBox) findViewById(R.id.modifyLoginPwd_cb_show);
		cb_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					edt_currentPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					edt_newPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					edt_currentPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					edt_newPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		edt_currentPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String strNewPwd = edt_newPwd.getText().toString().trim();
				if (s != null) {
					if(StringUtil.isNotNull(s.toString().trim()) && StringUtil.isNotNull(strNewPwd)){
						btn_next.setEnabled(true);
					} else{
						btn_next.setEnabled(false);
					}
				} else{
					btn_next.setEnabled(false);
				}
			}
		});
		edt_newPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String strCurrentPwd = edt_currentPwd.getText().toString().trim();
				if (s != null) {
					if(StringUtil.isNotNull(s.toString().trim()) && StringUtil.isNotNull(strCurrentPwd)){
						btn_next.setEnabled(true);
					} else{
						btn_next.setEnabled(false);
					}
				} else{
					btn_next.setEnabled(false);
				}
			}
		});
		
	}

	@Override
	protected void updateViews() {
		layout_input.setVisibility(View.GONE);
		layout_check.setVisibility(View.VISIBLE);
		
		// Masks the user name as its first three characters, four asterisks, then everything from
		// index 7, so "abcdefghijk" shows as "abc****hijk"; substring(7) throws for names shorter
		// than 7 characters.
		tv_msg.setText("验证码短信已经发送到" + MyUtil.getLoginUserName().substring(0, 3) + "****"
				+ MyUtil.getLoginUserName().substring(7));
		// Error code "20208" shows its description in a dialog with only an OK button; the check
		// layout is already visible either way.
		if (msg_code.getError_code().equals("20208")) {
			final MyDialog dialog = new MyDialog(this);
			dialog.show();
			dialog.setTitle(msg_code.getError_description());
			dialog.setOnBtnCancelClickListener("", null);
			dialog.setOnBtnOkClickListener("确定",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
		} else {
			// Otherwise focus moves to the code field; the keyboard hide call runs only when the
			// input method reports it is not active.
			edt_code.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			if(!imm.isActive()){  
			    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  
			            InputMethodManager.HIDE_NOT_ALWAYS);  
			}  
		}
	}
	
	@Override
	protected void getServiceData() {
		// The countdown starts before the request is made, so resend stays locked while the
		// request is pending.
		startCountDown();
		MyProgressDialog.show(this, true);
		// The outer task only queues the real request as a second task on the same executor; that
		// inner task stores msg_code and posts the outcome to handler.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				Manager.singleThread.execute(new Runnable() {
					@Override
					public void run() {
						msg_code = ApiService
								.getInstance().getMessageCodeHasLogin(2);
						android.os.Message msg = new android.os.Message();
						msg.what = MSG_SERVICEDATA_ERROR;
						if (msg_code != null) {
							msg.what = MSG_SERVICEDATA_OK;
							MLog.e("msg code", "received....");
						}
						handler.sendMessage(msg);
					}
				});

			}
		});
	}
	
	/**
	 * Uses str_oldpwd and str_newpwd set by Next and str_code set by the submit-code click; result
	 * is stored before the message is posted, so handler can read it.
	 */
	private void getModifyLoginPwd() {
		MyProgressDialog.show(this, true);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				result = UserApiService.getInstance().modifyLoginPwd(str_code, str_oldpwd, str_newpwd);
				Message msg = new Message();
				msg.what = MSG_GET_MODIFYPWD_ERROR;
				if (result != null) {
					msg.what = MSG_GET_MODIFYPWD_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			// Back from the check layout returns to the password inputs instead of leaving; the
			// countdown keeps running.
			if (layout_check.getVisibility() == View.VISIBLE) {
				layout_input.setVisibility(View.VISIBLE);
				layout_check.setVisibility(View.GONE);
			} else{
				finish();
			}
			break;
		case R.id.modifyLoginPwd_btn_getCodeAgain:
			// Resend is enabled only after a countdown ended, when timer is already null, so
			// startCountDown schedules a fresh 60-second run.
			edt_code.setText("");
			time_remain = 60;
			getServiceData();
			break;
		case R.id.modifyLoginPwd_btn_sendCode:
			str_code = edt_code.getText().toString().trim();
			if(!str_code.equals("")){
				getModifyLoginPwd();
			} else{
				MyToast.showToast(ModifyLoginPwdAct.this, "请输入验证码", Toast.LENGTH_SHORT);
			}
			
			break;
		case R.id.modifyLoginPwd_btn_next:
			str_oldpwd = edt_currentPwd.getText().toString().trim();
			str_newpwd = edt_newPwd.getText().toString().trim();
			
			if (str_oldpwd.equals("")) {
				MyToast.showToast(ModifyLoginPwdAct.this, "请输入当前密码", Toast.LENGTH_SHORT);
				break;
			}
			// The current password is checked locally: the MD5 of the typed text plus MyUtil's
			// key, upper-cased, must equal MyUtil.getCurrentLoginPwd(), and a mismatch stops
			// before any request.
			String strEncryptPwd = StringUtil.MD5(str_oldpwd + MyUtil.getLoginMd5Key()).toUpperCase();
			if (!strEncryptPwd.equals(MyUtil.getCurrentLoginPwd())) {
				MyToast.showToast(ModifyLoginPwdAct.this, "当前登录密码不正确", Toast.LENGTH_SHORT);
				break;
			}
			if (str_newpwd.equals("")) {
				MyToast.showToast(ModifyLoginPwdAct.this, "请输入新密码", Toast.LENGTH_SHORT);
				break;
			}
			// For example "abc12" (5 characters) is rejected, while "abc123" passes and triggers
			// the SMS code request.
			if (str_newpwd.length() < 6) {
				MyToast.showToast(ModifyLoginPwdAct.this, "请至少输入6位字符做为登录密码", Toast.LENGTH_SHORT);
			} else {
				getServiceData();
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Sets time_remain to 60 only when a new timer starts; the task fires first after one second
	 * and then every second, posting MSG_TIMER_DATA while the count is not negative.
	 */
	private void startCountDown() {
		btn_getCodeAgain.setText("(" + time_remain + ")重新获取");
		btn_getCodeAgain.setEnabled(false);
		
		if (timer == null) {
			time_remain = 60;
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (time_remain >= 0) {
						time_remain--;
						Message msg = new Message();
						msg.what = MSG_TIMER_DATA;
						handler.sendMessage(msg);
					}
				}
			}, 1000, 1000);
		}
	}
}
