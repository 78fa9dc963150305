/*
 * Lets the user set a login password. The OK button validates the two entries, and getServiceData
 * sends the password through UserApiService.setLoginPwd on Manager.singleThread. The handler shows
 * the outcome on the UI thread. On error code "0" it records that a login password exists, saves
 * the password through MyUtil and closes the screen.
 */
package com.sellerix.xiteng.act;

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
import com.util.MyUtil;
import com.webService.UserApiService;

/**
 * 设置登录密码
 *
 */
public class SetLoginPwdAct extends BaseAct implements View.OnClickListener {

    EditText edt_pwd1;
    EditText edt_pwd2;

    /**
     * Password accepted by checkInput. Both the background call and the success handler read it,
     * so it must be set before getServiceData runs.
     */
    String strLoginPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_set_loginpwd);
        initViews();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
        findViewById(R.id.setLoginPwd_btn_ok).setOnClickListener(this);

        edt_pwd1 = (EditText) findViewById(R.id.setLoginPwd_edt_pwd1);
        edt_pwd2 = (EditText) findViewById(R.id.setLoginPwd_edt_pwd2);
    }

    @Override
    protected void updateViews() {

    }

    @Override
    protected void getServiceData() {
        MyProgressDialog.show(this, true);
        // The outer task only submits a second task to the same executor, and the request runs in
        // that inner task. It posts MSG_SERVICEDATA_ERROR when the result is null and
        // MSG_SERVICEDATA_OK with the bean otherwise.
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                Manager.singleThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        BaseBean resultBean = UserApiService.getInstance().setLoginPwd(strLoginPwd);
                        Message msg = new Message();
                        msg.what = MSG_SERVICEDATA_ERROR;
                        if (resultBean != null) {
                            msg.what = MSG_SERVICEDATA_OK;
                            msg.obj = resultBean;
                        }
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed for every message, before the outcome is examined.
            MyProgressDialog.cancle();
            switch (msg.what) {
                case MSG_SERVICEDATA_ERROR:
                    MyToast.showToast(SetLoginPwdAct.this, getResources().getString(R.string.net_error), Toast.LENGTH_SHORT);
                    break;
                case MSG_SERVICEDATA_OK:
                    BaseBean resultBean = (BaseBean) msg.obj;
                    // Only "0" counts as success; any other code shows the server's description
                    // and keeps the screen open for another try.
                    if (resultBean.getError_code().equals("0")) {
                        MyToast.showToast(SetLoginPwdAct.this, "设置成功", Toast.LENGTH_SHORT);
                        MyUtil.setHasLoginPwd(true);
                        MyUtil.saveLoginPwd(strLoginPwd);
                        finish();
                    }
                    else {
                        MyToast.showToast(SetLoginPwdAct.this, resultBean.getError_description(), Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    };

    private boolean checkInput() {
        boolean flag = false;
        String strPwd1 = edt_pwd1.getText().toString().trim();
        String strPwd2 = edt_pwd2.getText().toString().trim();
        // Both trimmed entries must be non-empty and equal; no length check is made.
        if (!StringUtil.isNotNull(strPwd1) || !StringUtil.isNotNull(strPwd2)) {
            MyToast.showToast(this, "密码及确认密码不能为空", Toast.LENGTH_SHORT);
        }
        else if (!strPwd1.equals(strPwd2)) {
            MyToast.showToast(this, "两次输入密码不一致", Toast.LENGTH_SHORT);
        }
        else {
            flag = true;
            strLoginPwd = strPwd1;
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back simply closes the screen without sending anything.
            case R.id.layoutTitle_btn_back:
                finish();
                break;
            case R.id.setLoginPwd_btn_ok:
                if (checkInput()) {
                    getServiceData();
                }
                break;
        }
    }
}
