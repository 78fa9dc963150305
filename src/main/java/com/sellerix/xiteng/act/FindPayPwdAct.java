/*
 * Resets the payment password in three steps: the user types a six-digit password twice on a
 * custom keyboard, an SMS code is then requested, and finally the code, the password and the
 * security answer from the launching intent are sent to the server. Each network call runs on
 * Manager.singleThread, stores its result in a field and posts a message code; the handler then
 * reads that field and updates the UI on the main thread. A Timer counts time_remain down once per
 * second and posts MSG_TIMER_DATA so the handler can relabel or re-enable the resend button.
 */
package com.sellerix.xiteng.act;

import android.annotation.SuppressLint;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.MessageCode;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.calsaNo.MyDialog;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.KeyboardUtil;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 凭短信验证码重置支付密码
 */
public class FindPayPwdAct extends BaseAct implements View.OnClickListener {

	private TextView tv_title,tv_pwdNote,tv_sendMsg;
	private Button btn_getCodeAgain;
	private EditText edt_code;
	LinearLayout layout_inputPwdContent,layout_pwd,layout_checkQuestion;
	RelativeLayout layout_checkCode;
	/**
	 * str_input is the current keyboard entry, str_pwd the first complete entry, and str_code the
	 * trimmed SMS code sent with the reset request.
	 */
	private String str_input = "", str_pwd,str_checkQusetion,str_code;
	/**
	 * Stays true only until the first six-digit entry arrives; after that every complete entry is
	 * treated as the confirmation.
	 */
	private boolean isFirstInput = true;
	KeyboardUtil keyBoardUtil;
	/**
	 * The "what" values the handler switches on; worker threads and the timer only post these and
	 * never touch views themselves.
	 */
	private static final int MSG_FINDPAYPWD_OK = 2, MSG_FINDPAYPWD_ERROR = -2,
			MSG_TIMER_DATA = 6, MSG_MESSAGE_CODE_OK = 100, MSG_NET_ERROR = -100;
	private BaseBean resultBean;
	private MessageCode msg_code;// 获取验证码的返回信息
	private Timer timer;
	/**
	 * Seconds left before the resend button re-enables; the timer thread decrements it and the
	 * handler reads it.
	 */
	private int time_remain = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_paypwd);
		// The answer collected by FindPayQuestionAct, sent unchanged with the reset request.
		str_checkQusetion = getIntent().getExtras().getString("str_checkQuestion");
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so it no longer posts messages once the activity is gone.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.layoutTitle_tv);

		layout_inputPwdContent = (LinearLayout)findViewById(R.id.findPayPwd_layout_inputPwd);
		layout_checkCode = (RelativeLayout)findViewById(R.id.findPayPwd_layout_checkCode);
		btn_getCodeAgain = (Button) findViewById(R.id.findPayPwd_btn_getCodeAgain);
		btn_getCodeAgain.setOnClickListener(this);
		findViewById(R.id.findPayPwd_btn_checkCode).setOnClickListener(this);
		edt_code = (EditText)findViewById(R.id.findPayPwd_edt_code);

		tv_pwdNote = (TextView) findViewById(R.id.findPayPwd_edt_payPwdNote);
		layout_pwd = (LinearLayout) findViewById(R.id.findPayPwd_layout_pwd);
		tv_sendMsg = (TextView)findViewById(R.id.findPayPwd_tv_sendPhoneNum);
		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		keyBoardUtil = new KeyboardUtil(FindPayPwdAct.this, keyboardView,
				layout_pwd, finishListener);
		// The keyboard opens at once because password entry is the first step; the SMS-code layout
		// only appears after a code has been sent.
		keyBoardUtil.showKeyboard();
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		MyProgressDialog.show(this, true);
		// The countdown starts before the request, so the resend button is already disabled while
		// the request runs.
		startCountDown();
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				msg_code = ApiService.getInstance()
						.getMessageCodeHasLogin(5);
				Message msg = new Message();
				// Defaults to the failure code, so a null result is reported as a network error.
				msg.what = MSG_NET_ERROR;
				if (msg_code != null) {
					msg.what = MSG_MESSAGE_CODE_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	private void serviceFindPayPwd() {
		MyProgressDialog.show(this, true);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// resultBean is written here and read by the handler after the message arrives.
				resultBean = UserApiService.getInstance().findPayPwd(
						str_code, str_pwd,str_checkQusetion);
				Message msg = new Message();
				msg.what = MSG_FINDPAYPWD_ERROR;
				if (resultBean != null) {
					msg.what = MSG_FINDPAYPWD_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finish();
			break;
		case R.id.findPayPwd_btn_getCodeAgain:// 重新获取验证码
			edt_code.setText("");
			// Restarts the count from 60 for the new request.
			time_remain = 60;
			getServiceData();
			break;
		case R.id.findPayPwd_btn_checkCode:
			str_code = edt_code.getText().toString().trim();
			if (!str_code.equals("")) {
				serviceFindPayPwd();
			}else {
				MyToast.showToast(this, "请输入验证码", Toast.LENGTH_SHORT);
				return;
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINDPAYPWD_OK: {
				MyProgressDialog.cancle();
				// A non-null bean may still be a refusal, in which case its error description is
				// shown instead of finishing.
				if (resultBean.isResult()) {
					MyToast.showToast(FindPayPwdAct.this, "设置成功",
							Toast.LENGTH_SHORT);
					finish();
				} else {
					MyToast.showToast(FindPayPwdAct.this,
							resultBean.getError_description(),
							Toast.LENGTH_SHORT);
				}
			}
				break;
			case MSG_FINDPAYPWD_ERROR: {
				MyProgressDialog.cancle();
				MyToast.showToast(FindPayPwdAct.this,
						getResources().getString(R.string.net_error),
						Toast.LENGTH_SHORT);
			}
				break;
			case MSG_MESSAGE_CODE_OK: {
				MyProgressDialog.cancle();
				// Code "0" shows the masked login name: characters 0-2, four stars, then from
				// index 7 on, so "12345678901" becomes "123****8901". Code "20208" shows the
				// server's description in a dialog; any other code only closes the progress
				// dialog.
				if (msg_code.getError_code().equals("0")) {
					tv_sendMsg.setText("已向"+MyUtil.getLoginUserName().substring(0, 3)+"****"+MyUtil.getLoginUserName().substring(7)+"发送短信，请在输入框中填写短信验证码");
					layout_inputPwdContent.setVisibility(View.GONE);
					layout_checkCode.setVisibility(View.VISIBLE);
					edt_code.setFocusable(true);
					edt_code.requestFocus();
				}else if (msg_code.getError_code().equals("20208")){
					final MyDialog dialog=new MyDialog(FindPayPwdAct.this);
					dialog.show();
					dialog.setTitle(msg_code.getError_description());
					dialog.setOnBtnCancelClickListener("", null);
					dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
				}
			}
				break;
			case MSG_TIMER_DATA: {
				if (time_remain > 0) {
					btn_getCodeAgain.setText("("+time_remain + ")重新获取");
				} else {// 倒计时结束
					// Nulling the timer lets the next startCountDown create a fresh one.
					timer.cancel();
					timer = null;
					btn_getCodeAgain.setText("重新获取");
					btn_getCodeAgain.setEnabled(true);
				}
			}// 是否重新获取
				break;
			case MSG_NET_ERROR:
				// 定时器线程停止，在handle里面执行
				MyProgressDialog.cancle();
				// The timer's next tick lowers this from 0 to -1, and the handler's else branch
				// then stops the timer and re-enables the button, so the user can retry without
				// waiting out the countdown.
				time_remain = 0;
				MyToast.showToast(FindPayPwdAct.this,
						getResources().getString(R.string.net_error),
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	KeyboardUtil.InputFinishListener finishListener = new KeyboardUtil.InputFinishListener() {

		@Override
		public void inputFinish(String str) {
			str_input = str;
			// Only a complete six-character entry is acted on; shorter ones are just stored.
			if (str_input.length() == 6) {// 密码已输入完成
				if (isFirstInput) {
					isFirstInput = false;
					str_pwd = str_input;
					str_input = "";
					keyBoardUtil.clear();
					tv_title.setText("确认新的支付密码");
					tv_pwdNote.setText("请再次填写以确认");
				} else {// 确认密码
					// On a mismatch the keyboard is cleared but isFirstInput stays false, so the
					// next entry is again compared with the first one.
					if (str_pwd.equals(str_input)) {
						getServiceData();
						tv_title.setText("请输入短信验证码");
					} else {
						MyToast.showToast(FindPayPwdAct.this, "两次密码不一致！",
								Toast.LENGTH_SHORT);
						keyBoardUtil.clear();
					}
				}
			}
		}
	};

	private void startCountDown() {
		// The label and disabled state are applied on every call, even when a timer is already
		// running.
		btn_getCodeAgain.setText("("+time_remain + ")重新获取");
		btn_getCodeAgain.setEnabled(false);
		// Only one timer exists at a time; an already running one keeps counting from its current
		// value.
		if (timer == null) {
			time_remain = 60;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Ticks at 1 s through 60 s post 59 down to 0; at 0 the handler cancels the
					// timer and re-enables the button, and the guard stops any decrement past -1.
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
