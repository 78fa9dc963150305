/*
 * Runs a login screen with two modes in one layout: password login and quick login with an SMS
 * verification code. Each click checks its input and then runs a network call on
 * Manager.singleThread. The worker posts a Message to the handler, using a positive what code for
 * a response and a negative one for a null result. The handler then saves the session and opens
 * the next screen, or shows the error. An "intentTag" extra on onCreate or onNewIntent picks which
 * mode to show and may request a code at once. A Timer drives the resend countdown on the get-code
 * button and shares time_remain with the handler, the back button and the error path.
 */
package com.sellerix.xiteng.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.LoginInfo;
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

//登录界面
public class LoginAct extends BaseAct implements OnClickListener {

    /**
     * Shown only in password mode; showQLoginViews hides it and the back button shows it again.
     */
    RelativeLayout layout_forgetPwd;
    LinearLayout layout_normalLogin;
    LinearLayout layout_quickLogin;

    EditText edt_pwd;    //密码输入框
    EditText edt_userName;  //用户名输入框
    ImageView btn_back;     //顶部返回按钮
    TextView tv_title;
    /**
     * Starts as "" so initViews can refill the name field from it. Because the field outlives the
     * views, the name survives onNewIntent rebuilding them. Quick-login intents also pass it in as
     * the phone number.
     */
    String strUserName = "";
    /**
     * Set only by checkToLogin after validation, then read by the login worker and saved on
     * success.
     */
    String strUserPwd;      //用户密码

    /**
     * Set by the get-code and quick-login click paths once the number passes
     * MyUtil.isPhoneNumberValid. serviceFastLogin sends it, and on success it is saved as the
     * login user.
     */
    String strFastLoginPhoneNum;  //快捷登录时 用户的手机号码
    /**
     * Last verification-code response, kept so the handler can read its error code and
     * description.
     */
    MessageCode fLoginMsgCode;
    /**
     * Filled by checkQLoginMsgCode with the trimmed code just before serviceFastLogin reads it.
     */
    String strMsgCode = "";
    EditText edt_qPhoneNum;
    EditText edt_qCode;
    Button btn_getCode;
    Button btn_qLogn;


    /**
     * Each request has a positive code for "response received" and the matching negative code for
     * "no response". MSG_TIMER_DATA marks a countdown tick.
     */
    private static final int MSG_LOGIN_OK = 1;
    private static final int MSG_LOGIN_ERROR = -1;
    private static final int MSG_FASTLOGIN_OK = 2;
    private static final int MSG_FASTLOGIN_ERROR = -2;
    private static final int MSG_GETCODE_OK = 3;  //获取验证码
    private static final int MSG_GETCODE_ERROR = -3;
    private static final int MSG_TIMER_DATA = 6;
    /**
     * Null whenever no countdown is running. startCountDown creates a Timer only when this is
     * null, the handler nulls it when the count ends, and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * Written by the Timer thread on every tick and read by the handler. The back button and the
     * code-failure path set it to 0 so that the next tick ends the countdown early.
     */
    private int time_remain = 60;  //重新获取验证码的倒计时秒数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // Views must be bound before the bundle is read, because the branches below write into the
        // edit texts.
        initViews();

        Bundle bundle = getIntent().getExtras();

        // "registerToFastLogin" switches to quick mode with the name as the phone number and
        // requests a code straight away. "registerOk" only prefills the name field.
        if (bundle != null && bundle.containsKey("intentTag")) {
            //从注册页面快捷登录
            String intentTag = bundle.getString("intentTag");
            if (intentTag.equals("registerToFastLogin")) {
                strUserName = bundle.getString("userName");
                showQLoginViews(strUserName);
                serviceGetMessageCode(strUserName);
            } else if (intentTag.equals("registerOk")) {
                strUserName = bundle.getString("userName");
                edt_userName.setText(strUserName);
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Stops the Timer thread so it no longer posts ticks to the handler after the activity is
        // gone.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Rebinds views and listeners. strUserName is kept, so initViews refills the name field
        // from its last value.
        initViews();

        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey("intentTag")) {

            String intentTag = bundle.getString("intentTag");
            //判断是哪个页面执行跳转到本页面
            if (intentTag.equals("forget")) {//找回密码
                // The password-recovery screen may omit userName; in that case quick mode opens
                // with whatever strUserName already held.
                if (bundle != null && bundle.containsKey("userName")) {
                    strUserName = bundle.getString("userName");
                }
                showQLoginViews(strUserName);
            } else if (intentTag.equals("registerOk")) {//注册成功
                strUserName = bundle.getString("userName");
                edt_userName.setText(strUserName);
            } else if (intentTag.equals("registerToFastLogin")) {//快捷登录
                strUserName = bundle.getString("userName");
                showQLoginViews(strUserName);
                serviceGetMessageCode(strUserName);
            }
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void initViews() {
        //普通登录
        layout_normalLogin = (LinearLayout) findViewById(R.id.login_layout_normalLogin);
        btn_back = (ImageView) findViewById(R.id.layoutTitle_btn_back);
        btn_back.setOnClickListener(this);
        edt_userName = (EditText) findViewById(R.id.login_edt_userName);
        if (StringUtil.isNotNull(strUserName)) {
            edt_userName.setText(strUserName);
        }
        edt_pwd = (EditText) findViewById(R.id.login_edt_pwd);
        tv_title = (TextView) findViewById(R.id.layoutTitle_tv);
        findViewById(R.id.layoutTitle_tv_forgetPwd).setOnClickListener(this);
        //马上登录
        findViewById(R.id.login_btn_login).setOnClickListener(this);
        //立即注册
        findViewById(R.id.login_tv_register).setOnClickListener(this);
        //快捷登录
        findViewById(R.id.login_tv_fastLogin).setOnClickListener(this);
        layout_forgetPwd = (RelativeLayout) findViewById(R.id.login_layout_forget);


        //快捷登录
        layout_quickLogin = (LinearLayout) findViewById(R.id.login_layout_quickLogin);
        edt_qPhoneNum = (EditText) findViewById(R.id.login_edt_qPhoneNum);
        // The get-code button is enabled only when the trimmed text is non-empty, exactly 11
        // characters long and accepted by MyUtil.isPhoneNumberValid. A 10-character entry keeps it
        // disabled whatever the validator says. btn_getCode is assigned further down, and the
        // watcher only runs on later edits, after it is bound.
        edt_qPhoneNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    String strPhoneNum = editable.toString().trim();
                    if (StringUtil.isNotNull(strPhoneNum) && strPhoneNum.length() == 11 && MyUtil.isPhoneNumberValid(strPhoneNum)) {
                        btn_getCode.setEnabled(true);
                    } else {
                        btn_getCode.setEnabled(false);
                    }
                } else {
                    btn_getCode.setEnabled(false);
                }
            }
        });

        edt_qCode = (EditText) findViewById(R.id.login_edt_qCode);
        // Both quick-login buttons start disabled; the two watchers turn them on as the fields
        // fill.
        btn_getCode = (Button) findViewById(R.id.login_btn_qGetCode);
        btn_getCode.setOnClickListener(this);
        btn_getCode.setEnabled(false);
        btn_qLogn = (Button) findViewById(R.id.login_btn_qLogin);
        btn_qLogn.setOnClickListener(this);
        btn_qLogn.setEnabled(false);

        // The quick-login button turns on once the code field holds any non-blank text.
        edt_qCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    String strCode = editable.toString().trim();
                    if (StringUtil.isNotNull(strCode)) {
                        btn_qLogn.setEnabled(true);
                    } else {
                        btn_qLogn.setEnabled(false);
                    }
                } else {
                    btn_qLogn.setEnabled(false);
                }
            }
        });

    }

    @Override
    protected void updateViews() {

    }

    @Override
    protected void getServiceData() {
        // The progress dialog opens before the worker is queued. Both login result cases in the
        // handler close it.
        MyProgressDialog.show(LoginAct.this, true);
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // A null result becomes MSG_LOGIN_ERROR. A non-null result can still carry a
                // server error code, which the handler inspects.
                LoginInfo result = UserApiService.getInstance().userLogin(strUserName, strUserPwd);
                Message msg = new Message();
                msg.what = MSG_LOGIN_ERROR;
                if (result != null) {
                    msg.what = MSG_LOGIN_OK;
                    msg.obj = result;
                }

                handler.sendMessage(msg);
            }
        });
    }


    //获取快捷登录的验证码
    private void serviceGetMessageCode(final String strPhoneNum) {

        // Focus moves to the code field and the countdown starts before the request is sent, so
        // the button locks at once. If the request then fails, the handler zeroes time_remain to
        // release it.
        edt_qCode.requestFocus();
        startCountDown();

        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {

                MessageCode code = ApiService.getInstance().getMessageCode(strPhoneNum, 24);

                Message msg = new Message();
                msg.what = MSG_GETCODE_ERROR;
                if (code != null) {
                    msg.what = MSG_GETCODE_OK;
                    msg.obj = code;
                }
                handler.sendMessage(msg);
            }
        });
    }


    //确认快捷登录
    private void serviceFastLogin() {
        MyProgressDialog.show(LoginAct.this, true);
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // Sends the code and phone number that the quick-login click path stored just
                // before calling this.
                LoginInfo info = UserApiService.getInstance().fastLogin(strMsgCode, strFastLoginPhoneNum);
                Message msg = new Message();
                msg.what = MSG_FASTLOGIN_ERROR;
                if (info != null) {
                    msg.what = MSG_FASTLOGIN_OK;
                    msg.obj = info;
                }

                handler.sendMessage(msg);
            }
        });
    }


    /**
     * Built during activity construction on the main thread, so its messages, including Timer
     * ticks, are handled on the UI thread where views may be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_OK:  //登录
                    MyProgressDialog.cancle();
                    LoginInfo info = (LoginInfo) msg.obj;
                    // Error code "0" saves the user, the password and a has-login-password flag.
                    // It then opens the main screen, or the pay-password setup screen when the
                    // account has no pay password. finish removes the login screen from the back
                    // stack.
                    if (info.getError_code().equals("0")) {
                        MyUtil.saveLoginUser(info, strUserName);
                        MyUtil.saveLoginPwd(strUserPwd);
                        MyUtil.setHasLoginPwd(true);
                        if (info.isHas_pay_password()) {
                            //进入首页
                            Intent it = new Intent(LoginAct.this, MainAct.class);
                            startActivity(it);
                        } else {
                            //跳转去设置支付密码
                            Intent it = new Intent(LoginAct.this, SetPayPwdAct.class);
                            it.putExtra("intentTag", 1);
                            startActivity(it);
                        }

                        finish();
                    } else if (info.getError_code().equals("20126")) {
                        // 提示错误，可选择改用快捷登录
                        final MyDialog dialog = new MyDialog(LoginAct.this);
                        dialog.show();
                        dialog.setTitle(info.getError_description());
                        dialog.setOnBtnOkClickListener("取消", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                edt_userName.setText("");
                                edt_userName.setFocusable(true);
                                edt_userName.requestFocus();
                                edt_pwd.setText("");
                                dialog.cancel();
                            }
                        });
                        dialog.setOnBtnCancelClickListener("快捷登录", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showQLoginViews(strUserName);
                                dialog.cancel();
                            }
                        });
                    } else {
                        MyToast.showToast(LoginAct.this, info.getError_description(), Toast.LENGTH_SHORT);

                    }

                    break;
                case MSG_LOGIN_ERROR:
                    MyProgressDialog.cancle();
                    // No response at all, so a generic network-error string is shown instead of a
                    // server description.
                    MyToast.showToast(LoginAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);

                    break;
                case MSG_FASTLOGIN_OK:

                    MyProgressDialog.cancle();
                    LoginInfo fastLoginInfo = (LoginInfo) msg.obj;
                    // On success the phone number is saved as the user. The has-login-password
                    // flag comes from the response, while password login always sets it to true.
                    // Routing and finish then match the password path.
                    if (fastLoginInfo.getError_code().equals("0")) {
                        MyUtil.saveLoginUser(fastLoginInfo, strFastLoginPhoneNum);
                        MyUtil.setHasLoginPwd(fastLoginInfo.isHas_login_password());
                        if (fastLoginInfo.isHas_pay_password()) {
                            //进入首页
                            Intent it = new Intent(LoginAct.this, MainAct.class);
                            startActivity(it);
                        } else {
                            //跳转去设置支付密码
                            Intent it = new Intent(LoginAct.this, SetPayPwdAct.class);
                            it.putExtra("intentTag", 1);
                            startActivity(it);
                        }
                        finish();
                    } else {
                        MyToast.showToast(LoginAct.this, fastLoginInfo.getError_description(), Toast.LENGTH_SHORT);
                    }
                    break;

                case MSG_FASTLOGIN_ERROR:
                    MyProgressDialog.cancle();
                    MyToast.showToast(LoginAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
                    break;
                case MSG_GETCODE_OK:
                    fLoginMsgCode = (MessageCode) msg.obj;

                    // Success only logs. One specific code shows a dialog with a single confirm
                    // button, because the cancel button gets an empty label and no listener. Any
                    // other code shows a toast. The countdown keeps running in every case.
                    if (fLoginMsgCode.getError_code().equals("0")) {

                        //验证码获得成功
                        MLog.e("strMsgCode", "message code received");

                    } else if (fLoginMsgCode.getError_code().equals("20208")) {
                        final MyDialog dialog = new MyDialog(LoginAct.this);
                        dialog.show();
                        dialog.setTitle(fLoginMsgCode.getError_description());
                        dialog.setOnBtnCancelClickListener("", null);
                        dialog.setOnBtnOkClickListener("确定", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });

                    } else {
                        MyToast.showToast(LoginAct.this, fLoginMsgCode.getError_description(), Toast.LENGTH_SHORT);

                    }
                    break;
                case MSG_GETCODE_ERROR:
                    //验证码获取失败
                    MyToast.showToast(LoginAct.this, "发送失败，请重试", Toast.LENGTH_SHORT);
                    // Zeroing the count makes the next tick fall to -1, so the handler ends the
                    // countdown and re-enables the button within about a second.
                    time_remain = 0;
                    break;

                case MSG_TIMER_DATA:
                    // Starting from 60, the first tick after one second shows "(59)". After 60
                    // ticks the value reaches 0, and this branch cancels the timer and restores
                    // the button label.
                    if (time_remain > 0) {
                        btn_getCode.setText("(" + time_remain + ")重新获取");
                    } else {
                        timer.cancel();
                        // Nulling the field lets a later startCountDown create a fresh Timer.
                        timer = null;
                        btn_getCode.setText("重新获取");
                        btn_getCode.setEnabled(true);
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };


    // 检查登录输入是否合法
    private boolean checkToLogin() {
        // The name is trimmed but the password is not. Both fields are stored only once each check
        // passes. The result is true only when both are non-empty, and the same toast covers
        // either one being empty.
        boolean r = false;
        String strName = edt_userName.getText().toString().trim();
        if (checkPhoneNum(strName)) {
            strUserName = strName;
            String strPwd = edt_pwd.getText().toString();
            if (!StringUtil.isNotNull(strPwd)) {
                MyToast.showToast(this, "手机号或密码不能为空", Toast.LENGTH_SHORT);
            } else {
                strUserPwd = strPwd;
                r = true;
            }

        }

        return r;
    }

    /**
     * Rejects only empty input; no phone-format check is applied here.
     */
    private boolean checkPhoneNum(String strName) {
        boolean r = false;
        if (!StringUtil.isNotNull(strName)) {
            MyToast.showToast(this, "手机号或密码不能为空", Toast.LENGTH_SHORT);
        } else {
            r = true;
        }

        return r;
    }

    private boolean checkQLoginMsgCode() {
        boolean r = false;
        // The trimmed code is stored in strMsgCode only when it is non-empty, and serviceFastLogin
        // then reads it.
        String strCode = edt_qCode.getText().toString().trim();
        if (!StringUtil.isNotNull(strCode)) {
            MyToast.showToast(this, "验证码不能为空", Toast.LENGTH_SHORT);
        } else {
            strMsgCode = strCode;
            r = true;
        }
        return r;
    }


    public void onClick(View v) {
        Intent it = null;
        switch (v.getId()) {
            case R.id.layoutTitle_btn_back: //返回普通登录

                // Restores password mode. Setting time_remain to 0 ends any running countdown on
                // its next tick.
                layout_normalLogin.setVisibility(View.VISIBLE);
                layout_forgetPwd.setVisibility(View.VISIBLE);
                layout_quickLogin.setVisibility(View.GONE);
                btn_back.setVisibility(View.GONE);
                tv_title.setText("登录");
                time_remain = 0;
                break;
            case R.id.layoutTitle_tv_forgetPwd: // 忘记密码
                // The trimmed name is passed to the recovery screen only when it is non-empty.
                strUserName = StringUtil.toTrim(edt_userName.getText().toString());
                it = new Intent(this, FindLoginPwdAct.class);
                if (StringUtil.isNotNull(strUserName)) {
                    it.putExtra("userName", strUserName);
                }
                startActivity(it);
                break;
            case R.id.login_btn_login:   //确认登录
                if (checkToLogin()) {
                    getServiceData();
                }
                break;
            case R.id.login_tv_register: //注册
                it = new Intent(this, RegisterAct.class);
                startActivity(it);
                break;
            case R.id.login_tv_fastLogin: //快捷登录
                // Copies the untrimmed name field into quick mode as the phone number.
                strUserName = edt_userName.getText().toString();
                showQLoginViews(strUserName);
                break;
            case R.id.login_btn_qGetCode: //获取快捷登录验证码
                // Checks the untrimmed text, while the phone watcher checks the trimmed text. The
                // number is stored before the request so that a later quick login can reuse it.
                String strNum = edt_qPhoneNum.getText().toString();
                if (!StringUtil.isNotNull(strNum)) {
                    MyToast.showToast(this, "请输入正确的11位手机号码", Toast.LENGTH_SHORT);
                } else {
                    if (!MyUtil.isPhoneNumberValid(strNum)) {
                        MyToast.showToast(this, "请输入正确的11位手机号码", Toast.LENGTH_SHORT);
                    } else {
                        strFastLoginPhoneNum = strNum;
                        serviceGetMessageCode(strNum);

                    }
                }


                break;

            case R.id.login_btn_qLogin: //确认快捷登录
                //验证手机号
                String strPhoneNum = edt_qPhoneNum.getText().toString();
                if (!StringUtil.isNotNull(strPhoneNum)) {
                    MyToast.showToast(this, "请输入正确的11位手机号码", Toast.LENGTH_SHORT);
                } else {
                    if (!MyUtil.isPhoneNumberValid(strPhoneNum)) {
                        MyToast.showToast(this, "请输入正确的11位手机号码", Toast.LENGTH_SHORT);
                    } else {
                        strFastLoginPhoneNum = strPhoneNum;
                        if (checkQLoginMsgCode()) {
                            //快捷登录，显示进入进度
                            serviceFastLogin();
                        }

                    }
                }

                break;
        }
    }

    /**
     * 开始计时
     **/
    private void startCountDown() {
        // Every call resets the count to 60 and disables the button. A Timer is created only when
        // none is running, so a repeat request restarts the count without adding a second timer.
        time_remain = 60;
        btn_getCode.setText("(" + time_remain + ")重新获取");
        btn_getCode.setEnabled(false);
        if (timer == null) {
            time_remain = 60;
            timer = new Timer();
            //每隔一秒刷新一次数据
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //倒计时未结束
                    if (time_remain >= 0) {
                        time_remain--;
                        Message msg = new Message();
                        msg.what = MSG_TIMER_DATA;
                        //通知修改显示时间
                        handler.sendMessage(msg);
                    }

                }
            }, 1000, 1000);
        }
    }

    private void showQLoginViews(String userName) {
        // Switches the layout to quick mode and resets the button label.
        layout_normalLogin.setVisibility(View.GONE);
        layout_forgetPwd.setVisibility(View.GONE);
        layout_quickLogin.setVisibility(View.VISIBLE);
        btn_back.setVisibility(View.VISIBLE);
        tv_title.setText("快捷登录");
        // Setting the text runs the phone watcher, which enables or disables the get-code button
        // first. The check below can only enable it, and it does not require 11 characters.
        edt_qPhoneNum.setText(userName);
        btn_getCode.setText("获取验证码");
        if (MyUtil.isPhoneNumberValid(userName)) {
            btn_getCode.setEnabled(true);
        }
        showSoft();
    }

    private void showSoft() {
        // Focuses the phone field and asks for the soft keyboard without forcing it. Any exception
        // is swallowed so that a keyboard failure does not stop the mode switch.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            edt_qPhoneNum.requestFocus();
            imm.showSoftInput(edt_qPhoneNum, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same enabling rule as the watcher that initViews attaches to edt_qPhoneNum.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                String strPhoneNum = editable.toString().trim();
                if (StringUtil.isNotNull(strPhoneNum) && strPhoneNum.length() == 11 && MyUtil.isPhoneNumberValid(strPhoneNum)) {
                    btn_getCode.setEnabled(true);
                } else {
                    btn_getCode.setEnabled(false);
                }
            } else {
                btn_getCode.setEnabled(false);
            }
        }
    };


}
