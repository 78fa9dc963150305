package com.sellerix.xiteng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiServer;

import com.bean.LoginInfo;
import com.calsaNo.MyToast;
import com.sellerix.xiteng.act.ModifyLoginPwdAct;
import com.sellerix.xiteng.act.SetLoginPwdAct;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3-6, 23, 24: register, password login, quick login, find / set / change the login password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String NEW_PHONE = "13911112222";
	ApiServer server;

	@Before
	public void setUp() {
		server = TestEnv.setUp();
		MyUtil.logout();
		MyToast.toast = null;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestEnv.idle();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String toast() {
		return ((TextView) MyToast.toast.getView().findViewById(R.id.myToast_tv)).getText().toString();
	}

	/** ModifyLoginPwdAct, as a phone would: its focus is where Robolectric's shadow reports it. */
	static ModifyLoginPwdAct modifyAct() {
		ModifyLoginPwdAct a = Robolectric.setupActivity(ModifyLoginPwdAct.class);
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.modifyLoginPwd_edt_code));
		return a;
	}

	static boolean canLogin(String phone, String pwd) {
		return "0".equals(UserApiService.getInstance().userLogin(phone, pwd).getError_code());
	}

	/** A phone with no account logs in by SMS code (what quick login does), kept as LoginAct keeps it. */
	static void quickAccount(String phone) {
		String code = ApiService.getInstance().getMessageCode(phone, 24).getMessage_code();
		LoginInfo info = UserApiService.getInstance().fastLogin(code, phone);
		MyUtil.saveLoginUser(info, phone);
		MyUtil.setHasLoginPwd(info.isHas_login_password());
	}

	@Test
	public void setLoginPasswordForQuickLoginAccount() {
		quickAccount(NEW_PHONE);
		assertFalse(MyUtil.hasLoginPwd());
		SetLoginPwdAct set = Robolectric.setupActivity(SetLoginPwdAct.class);
		type(set, R.id.setLoginPwd_edt_pwd1, "first123");
		type(set, R.id.setLoginPwd_edt_pwd2, "first123");
		click(set, R.id.setLoginPwd_btn_ok);
		assertTrue(set.isFinishing());
		assertTrue(MyUtil.hasLoginPwd());
		assertTrue(canLogin(NEW_PHONE, "first123"));
		// the change screen's local check now knows it: a code is asked for
		ModifyLoginPwdAct modify = modifyAct();
		type(modify, R.id.modifyLoginPwd_edt_currentPwd, "first123");
		type(modify, R.id.modifyLoginPwd_edt_newPwd, "second123");
		click(modify, R.id.modifyLoginPwd_btn_next);
		assertTrue(shown(modify, R.id.modifyLoginPwd_layout_check));
	}

	@Test
	public void changeLoginPasswordWithSmsCode() {
		TestEnv.login();
		ModifyLoginPwdAct a = modifyAct();
		type(a, R.id.modifyLoginPwd_edt_currentPwd, "wrong999");
		type(a, R.id.modifyLoginPwd_edt_newPwd, "newpass1");
		click(a, R.id.modifyLoginPwd_btn_next);
		assertEquals("当前登录密码不正确", toast());
		assertNull(server.sentCode(TestEnv.PHONE, 2));
		assertTrue(shown(a, R.id.modifyLoginPwd_layout_input));

		type(a, R.id.modifyLoginPwd_edt_currentPwd, TestEnv.LOGIN_PWD);
		click(a, R.id.modifyLoginPwd_btn_next);
		assertTrue(shown(a, R.id.modifyLoginPwd_layout_check));
		assertEquals("验证码短信已经发送到138****8000",
				((TextView) a.findViewById(R.id.modifyLoginPwd_tv_sendPhoneNum)).getText().toString());
		type(a, R.id.modifyLoginPwd_edt_code, server.sentCode(TestEnv.PHONE, 2));
		click(a, R.id.modifyLoginPwd_btn_sendCode);
		assertEquals("修改成功", toast());
		assertTrue(a.isFinishing());
		assertTrue(canLogin(TestEnv.PHONE, "newpass1"));
		assertFalse(canLogin(TestEnv.PHONE, TestEnv.LOGIN_PWD));
	}
}
