/*
 * Walks a new user through registration in three steps shown one at a time: entering a phone
 * number, entering the SMS code, and setting a password. Button clicks validate each step and
 * store the accepted value in a field (strPhoneNum, strMsgCode, strPwd). Network calls run on
 * Manager.singleThread and post their outcome to the handler, which advances the step or shows an
 * error on the UI thread. Requesting a code also starts a 60-second countdown, driven by a Timer
 * posting ticks to the same handler, that keeps the resend button disabled. A successful register
 * call opens LoginAct with the phone number and closes this screen.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
 * 用户注册相关页面
 *
 */
public class RegisterAct extends BaseAct implements View.OnClickListener {

    /**
     * Step numbers run 1 to 3 in display order, so the back button can step backwards by
     * decrementing and treat 0 as leaving the screen.
     */
    private final static int STEP_INPUT_PHONENUM = 1;
    private final static int STEP_INPUT_CODE = 2;
    private final static int STEP_SET_PASSWORD = 3;

    /**
     * Current step; changeStep reads it to pick which layout and step label to show, so it must be
     * set before each changeStep call.
     */
    int currentStep = STEP_INPUT_PHONENUM;
    TextView tv_step1;
    TextView tv_step2;
    TextView tv_step3;
    LinearLayout layout_step1; //输入手机号码step
    RelativeLayout layout_step2; //发送验证码step
    LinearLayout layout_step3; //设置密码step


    EditText edt_phoneNum;
    Button btn_getCode;
    TextView tv_agreement;


    TextView tv_sendPhoneNum; //显示验证码短信已发送到的手机号码
    EditText edt_code;
    Button btn_getCodeAgain; //重新获取验证码
    Button btn_sendCode;

    EditText edt_pwd;
    EditText edt_pwd2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register);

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
        currentStep = STEP_INPUT_PHONENUM;
        findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
        tv_step1 = (TextView) findViewById(R.id.register_tv_step1);
        tv_step2 = (TextView)  findViewById(R.id.register_tv_step2);
        tv_step3 = (TextView)  findViewById(R.id.register_tv_step3);
        layout_step1 = (LinearLayout) findViewById(R.id.register_layout_step1);
        edt_phoneNum = (EditText) findViewById(R.id.register_edt_phoneNum);
        edt_phoneNum.setFocusable(true);
        edt_phoneNum.addTextChangedListener(textWatcher);
        btn_getCode = (Button) findViewById(R.id.register_btn_getCode);
        btn_getCode.setOnClickListener(this);
        // Both action buttons start disabled and are enabled only by their text watchers once the
        // field holds non-blank text.
        btn_getCode.setEnabled(false);
        tv_agreement = (TextView) findViewById(R.id.register_tv_agreement);
        tv_agreement.setText(Html.fromHtml("<u>示例出行协议</u>"));
        tv_agreement.setOnClickListener(this);

        layout_step2 = (RelativeLayout) findViewById(R.id.register_layout_step2);
        tv_sendPhoneNum = (TextView) findViewById(R.id.register_tv_sendPhoneNum);
        edt_code = (EditText) findViewById(R.id.register_edt_code);
        btn_getCodeAgain = (Button) findViewById(R.id.register_btn_getCodeAgain);
        btn_getCodeAgain.setOnClickListener(this);
        findViewById(R.id.register_btn_getCode).setOnClickListener(this);
        btn_sendCode = (Button) findViewById(R.id.register_btn_sendCode);
        btn_sendCode.setOnClickListener(this);
        btn_sendCode.setEnabled(false);
        edt_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The confirm-code button is enabled only while the trimmed code text is
                // non-empty, so whitespace alone keeps it disabled.
                if (StringUtil.isNotNull(editable.toString().trim())) {
                    btn_sendCode.setEnabled(true);
                }
                else
                    btn_sendCode.setEnabled(false);
            }
        });

        layout_step3 = (LinearLayout) findViewById(R.id.register_layout_step3);
        edt_pwd = (EditText) findViewById(R.id.register_edt_pwd);
        edt_pwd2 = (EditText) findViewById(R.id.register_edt_pwd2);
        findViewById(R.id.register_btn_setPwd).setOnClickListener(this);

        // Applies the first step's visibility so only the phone-number layout shows on start.
        changeStep();
    }

    @Override
    protected void updateViews() {

    }

    /**
     * Sends the registration using the phone number, code and password stored by the three checks.
     * The progress dialog stays up until the handler receives MSG_SERVICEDATA_OK or
     * MSG_SERVICEDATA_ERROR.
     */
    @Override
    protected void getServiceData() {
        MyProgressDialog.show(this, true);
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                BaseBean result = UserApiService.getInstance().register(strMsgCode, strPhoneNum, "", strPwd);
                Message msg = new Message();
                // A null result from register is reported as a network error; any non-null bean
                // goes to the handler, which then checks its error code.
                msg.what = MSG_SERVICEDATA_ERROR;
                if (result != null) {
                    msg.what = MSG_SERVICEDATA_OK;
                    msg.obj = result;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Phone number accepted by checkPhoneNum; both the code request and the registration send this
     * value rather than the live text field.
     */
    String strPhoneNum; //手机号
    /**
     * Last response from the code request, kept so the handler can read its error code and
     * description.
     */
    MessageCode msgCode;
    /**
     * Message codes posted to the handler by the code request and by the countdown timer.
     */
    private final static int MSG_GETCODE_OK = 1;
    private final static int MSG_GETCODE_ERROR = -1;
    private final static int MSG_TIMER_DATA = 6;
    /**
     * Requests an SMS code for strPhoneNum. The countdown is reset to 60 and started before the
     * request runs, so the resend button is locked even while the call is still pending.
     */
    private void serviceGetMessageCode() {
        MyProgressDialog.show(this, true);
        time_remain = 60;
        startCountDown();
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                MessageCode code = ApiService.getInstance().getMessageCode(strPhoneNum, 1);
                Message msg = new Message();
                // A null response is posted as MSG_GETCODE_ERROR, which the handler shows as a
                // network error.
                msg.what = MSG_GETCODE_ERROR;
                if (code != null) {
                    msg.what = MSG_GETCODE_OK;
                    msg.obj = code;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Non-null only while a countdown is running; the handler cancels and clears it at zero so the
     * next startCountDown creates a fresh one.
     */
    private Timer timer;
    /**
     * Seconds left before a resend is allowed; writing 0 to it elsewhere makes the next tick end
     * the countdown.
     */
    private int time_remain = 60;
    private void startCountDown() {
        btn_getCodeAgain.setText("("+time_remain+")重新获取");
        btn_getCodeAgain.setEnabled(false);
        // If a countdown is already running, only the label and time_remain change, and the
        // existing timer keeps ticking from the new value instead of a second timer being started.
        if (timer == null) {
            time_remain = 60;
            timer = new Timer();
            // The first tick comes after 1000 ms, then one every 1000 ms; each tick decrements and
            // posts MSG_TIMER_DATA so the button text changes on the UI thread. Starting from 60,
            // the ticks give 59, 58 and so on, and the 60th tick reaches 0 and re-enables the
            // button.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks stop posting once time_remain drops below 0. For example, after
                    // changeStep sets it to 0, the next tick makes it -1 and posts once, and the
                    // handler cancels the timer.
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
    /**
     * Handles every asynchronous result on the main thread: the code request outcome, countdown
     * ticks and the registration outcome.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GETCODE_OK:
                    MyProgressDialog.cancle();
                    msgCode = (MessageCode) msg.obj;
                    // Error code "0" moves to the code entry step. Codes 20105 and 20208 open a
                    // dialog, and any other code shows the server's description as a toast.
                    if (!msgCode.getError_code().equals("0")) {
                        if (msgCode.getError_code().equals("20105")) {
                            // For 20105 the dialog's OK slot is labelled "取消" and just closes it.
                            // Its cancel slot is labelled "发送验证码" and opens LoginAct with the
                            // phone number and intentTag "registerToFastLogin".
                            final MyDialog dialog = new MyDialog(RegisterAct.this);
                            dialog.show();
                            dialog.setTitle(msgCode.getError_description());
                            dialog.setOnBtnOkClickListener("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                            dialog.setOnBtnCancelClickListener("发送验证码", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent it = new Intent(RegisterAct.this, LoginAct.class);
                                    it.putExtra("userName", strPhoneNum);
                                    it.putExtra("intentTag", "registerToFastLogin");
                                    startActivity(it);
                                    dialog.cancel();
                                }
                            });
                        }
                        else if (msgCode.getError_code().equals("20208")) {
                            final MyDialog dialog = new MyDialog(RegisterAct.this);
                            dialog.show();
                            dialog.setTitle(msgCode.getError_description());
                            // For 20208 the cancel slot gets an empty label and no listener,
                            // leaving "确定" to close the dialog.
                            dialog.setOnBtnCancelClickListener("", null);
                            dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                        }
                        else {
                            MyToast.showToast(RegisterAct.this, msgCode.getError_description(), Toast.LENGTH_SHORT);
                        }
                    }
                    else {
                        currentStep = STEP_INPUT_CODE;
                        changeStep();
                    }
                    break;
                case MSG_GETCODE_ERROR:
                    MyProgressDialog.cancle();
                    MyToast.showToast(RegisterAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
                    // Zeroing the remainder ends the countdown on the next tick, so the user can
                    // retry at once instead of waiting out 60 seconds.
                    time_remain = 0;
                    break;
                case MSG_TIMER_DATA:
                    // The label shows the remaining seconds, e.g. "(42)重新获取". At zero or below,
                    // the timer is stopped and nulled and the button is re-enabled.
                    if (time_remain > 0) {
                        btn_getCodeAgain.setText("(" + time_remain + ")重新获取");
                    } else {
                        timer.cancel();
                        timer = null;
                        btn_getCodeAgain.setText("重新获取");
                        btn_getCodeAgain.setEnabled(true);
                    }
                    break;
                case MSG_SERVICEDATA_ERROR:
                    MyProgressDialog.cancle();
                    MyToast.showToast(RegisterAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
                    break;
                case MSG_SERVICEDATA_OK:
                    MyProgressDialog.cancle();
                    BaseBean result = (BaseBean) msg.obj;
                    // A non-"0" code shows the server's description and stays on step 3, so the
                    // user can submit again.
                    if (!result.getError_code().equals("0")) {
                        MyToast.showToast(RegisterAct.this, result.getError_description(), Toast.LENGTH_SHORT);
                    }
                    else {
                        MyToast.showToast(RegisterAct.this, "已注册成功，请登录", Toast.LENGTH_SHORT);
                        // On success LoginAct receives the phone number and intentTag
                        // "registerOk", and finish removes this screen from the back stack.
                        Intent it = new Intent(RegisterAct.this, LoginAct.class);
                        it.putExtra("userName", strPhoneNum);
                        it.putExtra("intentTag", "registerOk");
                        startActivity(it);
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shows only the layout for currentStep and marks its step label selected. Each branch sets
     * all three labels and layouts, so nothing from the previous step stays visible.
     */
    private void changeStep() {
        if (currentStep == STEP_INPUT_PHONENUM) {
            tv_step1.setSelected(true);
            tv_step2.setSelected(false);
            tv_step3.setSelected(false);
            layout_step1.setVisibility(View.VISIBLE);
            layout_step2.setVisibility(View.GONE);
            layout_step3.setVisibility(View.GONE);

            time_remain = 0; //停止正在进行的重发验证码倒计时
            // Clearing the code field also disables btn_sendCode through its watcher.
            edt_code.setText("");
        }
        else if (currentStep == STEP_INPUT_CODE) {
            tv_step1.setSelected(false);
            tv_step2.setSelected(true);
            tv_step3.setSelected(false);
            layout_step1.setVisibility(View.GONE);
            layout_step2.setVisibility(View.VISIBLE);
            layout_step3.setVisibility(View.GONE);

            //设置验证码短信发送的手机号码
            edt_pwd.setText("");
            // The password fields are cleared whenever the code step is shown, so going back from
            // step 3 discards what was typed.
            edt_pwd2.setText("");
            // The number shown comes from the current text field passed through
            // MyUtil.encryptPhoneNum, not from the strPhoneNum field.
            String strPhoneNum = edt_phoneNum.getText().toString();
            tv_sendPhoneNum.setText("验证码短信已发送到" + MyUtil.encryptPhoneNum(strPhoneNum));
        }
        else if (currentStep == STEP_SET_PASSWORD) {
            tv_step1.setSelected(false);
            tv_step2.setSelected(false);
            tv_step3.setSelected(true);
            layout_step1.setVisibility(View.GONE);
            layout_step2.setVisibility(View.GONE);
            layout_step3.setVisibility(View.VISIBLE);
            // Focus moves to the first password field so the user can type straight away.
            edt_pwd.setFocusable(true);
            edt_pwd.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutTitle_btn_back:
                // Back goes one step earlier: from step 3 to 2, and from 2 to 1. From step 1 the
                // value becomes 0 and the screen finishes.
                currentStep--;
                if (currentStep > 0) {
                    changeStep();
                }
                else {
                    finish();
                }
                break;
            case R.id.register_btn_getCodeAgain: //重新获取验证码
                // Resend clears both the typed code and the stored one, so an older code is not
                // kept alongside the new request. It goes to the last validated number.
                edt_code.setText("");
                strMsgCode = "";
                serviceGetMessageCode();
                break;
            case R.id.register_btn_sendCode:
                // Moving to step 3 only checks that a code was typed; the code reaches the server
                // only with the registration call.
                if (checkMsgCode()) {
                    currentStep = STEP_SET_PASSWORD;
                    changeStep();
                }
                break;
            case R.id.register_btn_getCode:
                if (checkPhoneNum()) {
                    serviceGetMessageCode();
                }
                break;
            case R.id.register_tv_agreement:
                startActivity(new Intent(RegisterAct.this, AgreementAct.class));
                break;
            case R.id.register_btn_setPwd:
                if (checkPwd()) {
                    getServiceData();
                }
                break;
        }
    }


    /**
     * Enables the get-code button only while the trimmed phone text is non-empty; the format check
     * happens in checkPhoneNum on click.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null && !editable.toString().trim().equals(""))
                btn_getCode.setEnabled(true);
            else
                btn_getCode.setEnabled(false);
        }
    };

    /**
     * 检查用户输入手机号码是否合法
     */
    private boolean checkPhoneNum() {
        // Rejects a blank number first, then one that MyUtil.isPhoneNumberValid refuses, with a
        // toast for each. Only a number passing both is stored in strPhoneNum and returns true.
        boolean flag = false;
        String strNum = edt_phoneNum.getText().toString().trim();
        if (!StringUtil.isNotNull(strNum)) {
            MyToast.showToast(this, "手机号不能为空", Toast.LENGTH_SHORT);
        } else if (!MyUtil.isPhoneNumberValid(strNum)) {
            MyToast.showToast(this, "手机号不合法", Toast.LENGTH_SHORT);
        } else {
            flag = true;
            strPhoneNum = strNum;
        }

        return flag;
    }


    /**
     * Code accepted by checkMsgCode; reset to empty on resend.
     */
    String strMsgCode = "";
    private boolean checkMsgCode() {
        boolean flag = false;
        String strCode = edt_code.getText().toString().trim();
        if (!StringUtil.isNotNull(strCode)) {
            MyToast.showToast(this, "请正确填写验证码", Toast.LENGTH_SHORT);
        }
        else {
            flag = true;
            strMsgCode = strCode;
        }
        return flag;
    }



    /**
     * Password accepted by checkPwd and sent by getServiceData.
     */
    String strPwd;
    private boolean checkPwd() {
        // Checks run in order and stop at the first failure: empty password, fewer than 6
        // characters after trimming (e.g. "abc12" fails), empty confirmation, then mismatch.
        boolean flag = false;
        String strPwd1 = edt_pwd.getText().toString().trim();
        String strPwd2 = edt_pwd2.getText().toString().trim();
        if (!StringUtil.isNotNull(strPwd1)) {
            MyToast.showToast(this, "请输入密码", Toast.LENGTH_SHORT);
        }
        else if (strPwd1.length() < 6) {
            MyToast.showToast(this, "请至少输入6位字符做为登录密码", Toast.LENGTH_SHORT);
        }
        else if (!StringUtil.isNotNull(strPwd2)) {
            MyToast.showToast(this, "请输入确认密码", Toast.LENGTH_SHORT);
        }
        else if (!strPwd1.equals(strPwd2)) {
            MyToast.showToast(this, "密码不一致", Toast.LENGTH_SHORT);
        }
        else {
            flag = true;
            strPwd = strPwd1;
        }
        return flag;
    }

}
