/*
 * Collects a six-digit payment password through a custom keyboard, in two or three steps chosen by
 * the intentTag extra. It then either hands the new password to SetPayPwdQuestionAct or sends a
 * change request. KeyboardUtil calls inputFinish each time an entry is complete. inputNum tracks
 * the current step against totalNums, and setTitleView both relabels the screen and stores the
 * previous entry into str_Oldpwd or str_Newpwd. The back button walks inputNum down, and reaching
 * 0 closes the screen. The change request runs on Manager.singleThread and reports to handler on
 * the main thread; result is shared between them.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.KeyboardUtil;
import com.webService.UserApiService;

public class SetPayPwdAct extends BaseAct implements View.OnClickListener
{
	public static final int INTENT_FROM_FIRST_SET_PAYPWD = 1;
	public static final int INTENT_FROM_MODIFY_PAYPWD = 2;

	public static final int INTENT_FROM_SET_PAYPWD = 3;
	ImageView btn_back;
	Button btn_skip;
	/**
	 * Static reference assigned in onCreate; SetPayPwdQuestionAct finishes this screen through it
	 * and then sets it to null.
	 */
	public static SetPayPwdAct instance;
	KeyboardUtil keyBoardUtil;
	LinearLayout layout_inputPwd;

	// 原始密码，新密码，确认密码的临时存储
	private String str_Oldpwd, str_Newpwd;
	private String str_Newpwd2;

	private static final int MSG_MODIFYPWD_ERROR = -2;
	private static final int MSG_MODIFYPWD_OK = 2;

	private String str_input = "";
	/**
	 * 1-based step counter; 0 means backing out of the first step.
	 */
	private int inputNum = 1;

	/**
	 * 2 for setting (new, confirm), 3 for changing (current, new, confirm); stays 0 when intentTag
	 * matches no branch in initTitleView.
	 */
	private int totalNums = 0;
	private TextView tv_desc, tv_title;

	private BaseBean result;

	int intentTag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_pay_pwd);

		instance = SetPayPwdAct.this;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("intentTag"))
		{
			intentTag = bundle.getInt("intentTag");
		}

		initViews();
	}

	@Override
	protected void initViews()
	{
		btn_back = (ImageView) findViewById(R.id.layoutTitle_btn_back);
		btn_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.layoutTitle_tv);
		layout_inputPwd = (LinearLayout) findViewById(R.id.setPayPwd_layout_inputPwd);
		tv_desc = (TextView) findViewById(R.id.setPayPwd_tv_desc);
		btn_skip = (Button) findViewById(R.id.setPayPwd_btn_skip);
		initTitleView();

		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		// The keyboard fills layout_inputPwd and reports each finished entry through
		// finishListener.
		keyBoardUtil = new KeyboardUtil(this, keyboardView, layout_inputPwd, finishListener);
		keyBoardUtil.showKeyboard();
	}

	@Override
	protected void updateViews()
	{
	}

	@Override
	protected void getServiceData()
	{
	}

	private void initTitleView()
	{
		if (intentTag == INTENT_FROM_FIRST_SET_PAYPWD)
		{
			tv_title.setText("设置支付密码");
			tv_desc.setText("该6位数字密码将用于手机支付");
			btn_back.setVisibility(View.GONE);
			totalNums = 2;
			btn_skip.setVisibility(View.VISIBLE);
			// The skip button gets a listener only in the first-time flow.
			btn_skip.setOnClickListener(this);
		}
		else if (intentTag == INTENT_FROM_MODIFY_PAYPWD)
		{
			tv_title.setText("修改支付密码");
			tv_desc.setText("请输入当前6位数字密码");
			totalNums = 3;
			btn_skip.setVisibility(View.GONE);
		}
		else if (intentTag == INTENT_FROM_SET_PAYPWD)
		{
			tv_title.setText("设置支付密码");
			tv_desc.setText("该6位数字密码将用于手机支付");
			btn_back.setVisibility(View.VISIBLE);
			totalNums = 2;
			btn_skip.setVisibility(View.GONE);
		}
	}

	private void serviceModifyPayPwd()
	{
		MyProgressDialog.show(SetPayPwdAct.this, true);
		Manager.singleThread.execute(new Runnable()
		{

			@Override
			public void run()
			{
				// Runs on the worker thread; handler reads result only after this message arrives.
				result = UserApiService.getInstance().modifyPayPwd(str_Oldpwd, str_Newpwd);
				Message msg = new Message();
				// A null result means the call failed, so the message defaults to the error code.
				msg.what = MSG_MODIFYPWD_ERROR;
				if (result != null)
				{
					msg.what = MSG_MODIFYPWD_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	KeyboardUtil.InputFinishListener finishListener = new KeyboardUtil.InputFinishListener()
	{

		@Override
		public void inputFinish(String text)
		{
			str_input = text;
			// Change flow trace: entry 1 moves to step 2, and setTitleView stores it as
			// str_Oldpwd. Entry 2 moves to step 3 and becomes str_Newpwd. Entry 3 reaches the else
			// branch as the confirmation. The set flow does the same over steps 1 and 2.
			if (inputNum < totalNums)
			{
				inputNum += 1;
				setTitleView();
			}
			else
			{
				str_Newpwd2 = str_input;
				// str_Newpwd was filled by setTitleView when the final step began.
				if (str_Newpwd.equals(str_Newpwd2))
				{
					if (intentTag == INTENT_FROM_FIRST_SET_PAYPWD || intentTag == INTENT_FROM_SET_PAYPWD)
					{
						Intent it = new Intent(SetPayPwdAct.this, SetPayPwdQuestionAct.class);
						it.putExtra("payPwd", str_Newpwd);
						startActivity(it);
					}
					else if (intentTag == INTENT_FROM_MODIFY_PAYPWD)
					{
						// 请求后台
						serviceModifyPayPwd();
					}
				}
				else
				{
					MyToast.showToast(SetPayPwdAct.this, "两次密码不一致！", Toast.LENGTH_SHORT);
					// 清空keyboard
					keyBoardUtil.clear();
				}
			}
		}
	};

	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case MSG_MODIFYPWD_OK:
				MyProgressDialog.cancle();
				// Reached only with a non-null result; isResult says whether the server accepted
				// the change.
				if (result.isResult())
				{
					MyToast.showToast(SetPayPwdAct.this, "修改成功。", Toast.LENGTH_SHORT);
					finish();
				}
				else
				{
					MyToast.showToast(SetPayPwdAct.this, result.getError_description(), Toast.LENGTH_SHORT);
					// 清空keyboard
					keyBoardUtil.clear();
				}
				break;
			case MSG_MODIFYPWD_ERROR:
				// On failure only the dialog is dismissed; the keyboard keeps its entry.
				MyProgressDialog.cancle();
				break;
			default:
				break;
			}
		}
	};

	private void setTitleView()
	{
		// Clears the keyboard before relabelling, so each step starts empty.
		keyBoardUtil.clear();
		if (intentTag == INTENT_FROM_FIRST_SET_PAYPWD || intentTag == INTENT_FROM_SET_PAYPWD)
		{
			if (inputNum == 1)
			{
				tv_title.setText("设置支付密码");
				tv_desc.setText("该6位数字密码将用于手机支付");

				if (intentTag == INTENT_FROM_FIRST_SET_PAYPWD)
				{
					btn_back.setVisibility(View.GONE);
				}
			}
			else if (inputNum == 2)
			{
				btn_back.setVisibility(View.VISIBLE);
				// In the set flow, step 2 is reached only forward from step 1, so str_input holds
				// the first entry.
				str_Newpwd = str_input;
				tv_title.setText("确认支付密码");
				tv_desc.setText("请再次填写以确认");
			}
			else if (inputNum == 0)
			{
				finish();
				return;
			}
		}
		else if (intentTag == INTENT_FROM_MODIFY_PAYPWD)
		{
			if (inputNum == 1)
			{
				tv_title.setText("修改支付密码");
				tv_desc.setText("请输入当前6位数字密码");
			}
			else if (inputNum == 2)
			{
				// null: back from the confirm step, which brings no current password.
				if (str_input != null)
					str_Oldpwd = str_input;
				tv_title.setText("设置新支付密码");
				tv_desc.setText("该6位数字密码将用于手机支付");
			}
			else if (inputNum == 3)
			{
				// Step 3 is reached only forward, because totalNums is 3, so str_input is the new
				// password just typed.
				str_Newpwd = str_input;
				tv_title.setText("确认新支付密码");
				tv_desc.setText("请再次填写以确认");
			}
			else if (inputNum == 0)
			{
				finish();
				return;
			}
		}
		// Reset after storing the entry; the finish branches return before this.
		str_input = "";
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.setPayPwd_btn_skip:
			// 跳过
		{
			// Goes straight to the main screen without saving any password.
			Intent it = new Intent(SetPayPwdAct.this, MainAct.class);
			startActivity(it);
			finish();
		}
			break;
		case R.id.layoutTitle_btn_back:
			// Back steps down one. At 0, setTitleView finishes the screen. No entry is left behind.
			inputNum -= 1;
			str_input = null;
			setTitleView();
			break;
		default:
			break;
		}
	}
}
