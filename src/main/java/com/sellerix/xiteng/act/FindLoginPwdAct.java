/*
 * Walks the user through resetting a forgotten login password in three steps: enter the phone
 * number, enter the SMS code, then set a new password. Each step's title and layout are switched
 * by changeStep according to currentStep, which the submit buttons move forward and the title back
 * button moves back. The SMS request and the final reset request each hand a Runnable to
 * Manager.singleThread, and that Runnable posts its result as a Message to handler, which updates
 * the screen. A Timer posts a tick each second to the same handler to drive the "get code again"
 * countdown. The code typed in step 2 is sent to the server only with the new password in step 3.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyDialog;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能：找回登录密码
 */
public class FindLoginPwdAct extends BaseAct implements OnClickListener {
    /**
     * msg.what values posted by serviceGetMessageCode's Runnable: OK carries a non-null
     * MessageCode in msg.obj, ERROR means the call returned null.
     */
    private static final int MSG_GETCODE_OK = 1;
    private static final int MSG_GETCODE_ERROR = -1;
    //倒计时消息
    private static final int MSG_TIMER_DATA = 0x6;

    TextView tv_step1, tv_step2, tv_step3;
    LinearLayout layout_step1;
    EditText edt_phoneNum;
    Button btn_getCode;
    RelativeLayout layout_step2;
    LinearLayout layout_step3;
    EditText edt_code;
    EditText edt_pwd, edt_pwd2;
    TextView tv_sendPhoneNum;
    Button btn_getCodeAgain;

    //当前步数
    private final static int STEP_INPUT_PHONENUM = 1;//输入手机号
    private final static int STEP_INPUT_CODE = 2;//输入验证码
    private final static int STEP_SET_PASSWORD = 3;//设置新密码
    /**
     * Ranges over 1..3 while the screen is open; the back button can lower it to 0, which closes
     * the activity instead of calling changeStep.
     */
    int currentStep = STEP_INPUT_PHONENUM;

    MessageCode msgCode;
    String strMsgCode;
    /**
     * Filled only after validation passes (checkPhoneNum, checkPwd), so getServiceData and
     * serviceGetMessageCode always send the trimmed, checked values, never the raw field text.
     */
    String strPhoneNum, strPwd;
    private Timer timer;//倒计时
    /**
     * Written by the Timer's thread when it ticks, and by click and handler code on the UI thread.
     */
    private int time_remain = 60;//倒计时剩余时间

    /**
     * Read from the optional "userName" extra; when present it prefills the phone field.
     */
    String strIntentUserName;//传过来的手机号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_find_loginpwd);
        Bundle bundle = getIntent().getExtras();
        // Without extras or without the key, the phone field simply starts empty.
        if (bundle != null && bundle.containsKey("userName")) {
            strIntentUserName = bundle.getString("userName");
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops the Timer so no more ticks are posted to handler after the activity is gone.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);

        tv_step1 = (TextView) findViewById(R.id.findLoginPwd_tv_step1);
        tv_step2 = (TextView) findViewById(R.id.findLoginPwd_tv_step2);
        tv_step3 = (TextView) findViewById(R.id.findLoginPwd_tv_step3);

        layout_step1 = (LinearLayout) findViewById(R.id.findLoginPwd_layout_step1);
        edt_phoneNum = (EditText) findViewById(R.id.findLoginPwd_edt_phoneNum);
        edt_phoneNum.addTextChangedListener(textWatcher);
        btn_getCode = (Button) findViewById(R.id.findLoginPwd_btn_getCode);
        btn_getCode.setOnClickListener(this);
        btn_getCode.setEnabled(false);

        layout_step2 = (RelativeLayout) findViewById(R.id.findLoginPwd_layout_step2);
        tv_sendPhoneNum = (TextView) findViewById(R.id.findLoginPwd_tv_sendPhoneNum);
        edt_code = (EditText) findViewById(R.id.findLoginPwd_edt_code);
        btn_getCodeAgain = (Button) findViewById(R.id.findLoginPwd_btn_getCodeAgain);
        btn_getCodeAgain.setOnClickListener(this);
        findViewById(R.id.findLoginPwd_btn_getCode).setOnClickListener(this);
        findViewById(R.id.findLoginPwd_btn_sendCode).setOnClickListener(this);

        layout_step3 = (LinearLayout) findViewById(R.id.findLoginPwd_layout_step3);
        edt_pwd = (EditText) findViewById(R.id.findLoginPwd_edt_pwd);
        edt_pwd2 = (EditText) findViewById(R.id.findLoginPwd_edt_pwd2);
        findViewById(R.id.findLoginPwd_btn_setPwd).setOnClickListener(this);

        // Runs with currentStep at its initial value, so only step 1 is visible and its title
        // selected.
        changeStep();
        if (StringUtil.isNotNull(strIntentUserName)) {
            // setText fires textWatcher, so a prefilled number also enables btn_getCode; the
            // cursor is then moved to the end.
            edt_phoneNum.setText(strIntentUserName);
            edt_phoneNum.setSelection(edt_phoneNum.length());
        }
    }

    @Override
    protected void updateViews() {

    }

    @Override
    protected void getServiceData() {
        MyProgressDialog.show(this, true);
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                BaseBean result = UserApiService.getInstance().findLoginPwd(strMsgCode, strPhoneNum, "", strPwd);

                Message msg = new Message();
                // Starts as the error code; only a non-null result switches it to OK, so a null
                // reply shows the network error toast.
                msg.what = MSG_SERVICEDATA_ERROR;
                if (result != null) {
                    msg.what = MSG_SERVICEDATA_OK;
                    msg.obj = result;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void serviceGetMessageCode() {
        MyProgressDialog.show(this, true);
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // strPhoneNum here is the value saved by checkPhoneNum on the first request; a
                // repeated request reuses it.
                MessageCode result = ApiService.getInstance().getMessageCode(strPhoneNum, 4);
                Message msg = new Message();
                msg.what = MSG_GETCODE_ERROR;
                if (result != null) {
                    msg.what = MSG_GETCODE_OK;
                    msg.obj = result;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 开始倒计时
     */
    private void startCountDown() {
        // The label uses time_remain before any reset, so callers set it to 60 first (the initial
        // field value, or the getCodeAgain click) to show "(60)".
        btn_getCodeAgain.setText("(" + time_remain + ")重新获取");
        btn_getCodeAgain.setEnabled(false);
        // At most one Timer runs; while one exists a second call only refreshes the label and
        // disables the button.
        if (timer == null) {
            time_remain = 60;
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Ticks start after 1 s and repeat every 1 s; from 60 the ticks post 59, 58 …
                    // 0, and the handler stops the timer on the tick that reaches 0, about 60 s
                    // later.
                    if (time_remain >= 0) {
                        time_remain = time_remain - 1;
                        Message msg = new Message();
                        msg.what = MSG_TIMER_DATA;
                        handler.sendMessage(msg);
                    }
                }
            }, 1000, 1000);
        }
    }

    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SERVICEDATA_OK:// 请求成功
                    MyProgressDialog.cancle();
                    BaseBean result = (BaseBean) msg.obj;
                    // Any error_code other than "0" shows the server's description and leaves the
                    // user on step 3 to retry.
                    if (!result.getError_code().equals("0")) {
                        MyToast.showToast(FindLoginPwdAct.this, result.getError_description(), Toast.LENGTH_SHORT);
                    } else {
                        MyToast.showToast(FindLoginPwdAct.this, "密码已更改，请登录", Toast.LENGTH_SHORT);
                        // Opens LoginAct with the phone number prefilled; this activity is not
                        // finished here.
                        Intent it = new Intent(FindLoginPwdAct.this, LoginAct.class);
                        it.putExtra("userName", strPhoneNum);
                        startActivity(it);
                    }
                    break;
                case MSG_SERVICEDATA_ERROR:// 请求失败
                    MyProgressDialog.cancle();
                    MyToast.showToast(FindLoginPwdAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
                    break;
                case MSG_TIMER_DATA:
                    // Positive values only refresh the label; 0 or below cancels and clears the
                    // Timer, so the next startCountDown creates a fresh one, and re-enables the
                    // retry button.
                    if (time_remain > 0) {
                        btn_getCodeAgain.setText("(" + time_remain + ")重新获取");
                    } else {
                        timer.cancel();
                        timer = null;
                        btn_getCodeAgain.setText("重新获取");
                        btn_getCodeAgain.setEnabled(true);
                    }
                    break;
                case MSG_GETCODE_OK:
                    MyProgressDialog.cancle();
                    msgCode = (MessageCode) msg.obj;
                    // On a non-"0" code the flow stays on the current step; "20126" and "20208"
                    // get dialogs, any other code a toast.
                    if (!msgCode.getError_code().equals("0")) {
                        if (msgCode.getError_code().equals("20126")) {
                            final MyDialog dialog = new MyDialog(FindLoginPwdAct.this);
                            dialog.show();
                            dialog.setTitle(msgCode.getError_description());
                            dialog.setOnBtnOkClickListener("取消", new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The "取消" button clears and focuses the code field, then
                                    // closes the dialog.
                                    edt_code.setText("");
                                    edt_code.setFocusable(true);
                                    edt_code.requestFocus();
                                    dialog.cancel();
                                }
                            });
                            dialog.setOnBtnCancelClickListener("快捷登录", new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                    // The "快捷登录" button opens LoginAct with intentTag "forget" and
                                    // the phone number, then closes this screen.
                                    Intent it = new Intent(FindLoginPwdAct.this, LoginAct.class);
                                    it.putExtra("intentTag", "forget");
                                    it.putExtra("userName", strPhoneNum);
                                    startActivity(it);
                                    finish();
                                }
                            });
                        } else if (msgCode.getError_code().equals("20208")) {
                            // Single-button dialog: the cancel button is given an empty label and
                            // no listener, and "确定" only closes it.
                            final MyDialog dialog = new MyDialog(FindLoginPwdAct.this);
                            dialog.show();
                            dialog.setTitle(msgCode.getError_description());
                            dialog.setOnBtnCancelClickListener("", null);
                            dialog.setOnBtnOkClickListener("确定", new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                        } else {
                            MyToast.showToast(FindLoginPwdAct.this, msgCode.getError_description(), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Only a successful reply moves to step 2; the countdown was already
                        // started when the button was clicked.
                        currentStep = STEP_INPUT_CODE;
                        changeStep();
                    }
                    break;
                case MSG_GETCODE_ERROR:
                    MyProgressDialog.cancle();
                    MyToast.showToast(FindLoginPwdAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
                    // Setting 0 makes the Timer's next tick drop it to -1, so the handler cancels
                    // the timer and re-enables the retry button right away instead of waiting out
                    // the countdown.
                    time_remain = 0;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void changeStep() {
        if (currentStep == STEP_INPUT_PHONENUM) {
            tv_step1.setSelected(true);
            tv_step2.setSelected(false);
            tv_step3.setSelected(false);
            layout_step1.setVisibility(View.VISIBLE);
            layout_step2.setVisibility(View.GONE);
            layout_step3.setVisibility(View.GONE);
        } else if (currentStep == STEP_INPUT_CODE) {
            tv_step1.setSelected(false);
            tv_step2.setSelected(true);
            tv_step3.setSelected(false);
            layout_step1.setVisibility(View.GONE);
            layout_step2.setVisibility(View.VISIBLE);
            layout_step3.setVisibility(View.GONE);
            edt_code.setFocusable(true);
            edt_code.requestFocus();
            edt_code.setText("");
            // This local shadows the field and reads the phone box untrimmed;
            // MyUtil.encryptPhoneNum's result is what the user sees.
            String strPhoneNum = edt_phoneNum.getText().toString();
            tv_sendPhoneNum.setText("验证码短信已发送到" + MyUtil.encryptPhoneNum(strPhoneNum));
        } else if (currentStep == STEP_SET_PASSWORD) {
            tv_step1.setSelected(false);
            tv_step2.setSelected(false);
            tv_step3.setSelected(true);
            layout_step1.setVisibility(View.GONE);
            layout_step2.setVisibility(View.GONE);
            layout_step3.setVisibility(View.VISIBLE);
            // Both password boxes are cleared each time step 3 is entered, including after going
            // back and forward again.
            edt_pwd.setText("");
            edt_pwd2.setText("");
            edt_pwd.setFocusable(true);
            edt_pwd.requestFocus();
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Whitespace-only input counts as empty, so the button stays disabled until a
            // non-blank character is typed.
            if (editable == null || editable.toString().trim().equals("")) {
                btn_getCode.setEnabled(false);
            } else {
                btn_getCode.setEnabled(true);
            }
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.findLoginPwd_btn_setPwd://设置新密码
                if (checkPwd()) {
                    // The reset request goes out only after checkPwd has stored strPwd; strMsgCode
                    // and strPhoneNum come from the earlier steps.
                    getServiceData();
                }
                break;
            case R.id.findLoginPwd_btn_sendCode://提交验证码
                // Only checks that something was typed; the code reaches the server only with the
                // new password, so a wrong code is reported at step 3.
                if (checkMsgCode()) {
                    currentStep = STEP_SET_PASSWORD;
                    changeStep();
                }
                break;
            case R.id.findLoginPwd_btn_getCodeAgain://重新获取验证码
                // Clears the old code and restarts the count at 60; the button can only be clicked
                // once a previous countdown has ended and the Timer is null.
                edt_code.setText("");
                strMsgCode = "";
                time_remain = 60;
                startCountDown();
                serviceGetMessageCode();
                break;
            case R.id.findLoginPwd_btn_getCode://获取验证码
                if (checkPhoneNum()) {
                    // The countdown starts before the request answers; if the request fails, the
                    // handler sets time_remain to 0 so the countdown ends on the next tick.
                    startCountDown();//开始倒计时
                    serviceGetMessageCode();//请求验证码
                }
                break;
            case R.id.layoutTitle_btn_back:
                // From step 3 this returns to step 2 (clearing the code field); from step 2 to
                // step 1; from step 1 the value becomes 0 and the activity finishes.
                currentStep--;
                if (currentStep > 0) {
                    changeStep();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private boolean checkPhoneNum() {
        boolean result = false;
        String strNum = edt_phoneNum.getText().toString().trim();
        // Uses the trimmed text, so "  " is reported as empty.
        if (!StringUtil.isNotNull(strNum)) {
            MyToast.showToast(this, "手机号不能为空", Toast.LENGTH_SHORT);
        } else if (!MyUtil.isPhoneNumberValid(strNum)) {
            MyToast.showToast(this, "手机号不合法", Toast.LENGTH_SHORT);
        } else {
            result = true;
            strPhoneNum = strNum;
        }
        return result;
    }

    private boolean checkMsgCode() {
        boolean result = false;
        String strCode = edt_code.getText().toString().trim();
        if (!StringUtil.isNotNull(strCode)) {
            MyToast.showToast(this, "请正确填写验证码", Toast.LENGTH_SHORT);
        } else {
            result = true;
            strMsgCode = strCode;
        }
        return result;
    }

    private boolean checkPwd() {
        boolean result = false;
        String strPwd1 = edt_pwd.getText().toString().trim();
        String strPwd2 = edt_pwd2.getText().toString().trim();
        if (!StringUtil.isNotNull(strPwd1)) {
            MyToast.showToast(this, "请输入密码", Toast.LENGTH_SHORT);
        } else if (strPwd1.length() < 6) {
            MyToast.showToast(this, "请至少输入6位字符做为登录密码", Toast.LENGTH_SHORT);
        } else if (!StringUtil.isNotNull(strPwd2)) {
            MyToast.showToast(this, "请输入确认密码", Toast.LENGTH_SHORT);
        } else if (!strPwd1.equals(strPwd2)) {
            MyToast.showToast(this, "密码不一致", Toast.LENGTH_SHORT);
        } else {
            result = true;
            // Only the trimmed, matched password is kept for getServiceData.
            strPwd = strPwd1;
        }
        return result;
    }
}
