/*
 * Checks the refusals the account flows depend on. Empty or mismatched fields are stopped on the
 * device, with a toast and no call, screen change or sent code. A wrong SMS code is refused with
 * "验证码错误" by register, quick login, find password and change password, and the account stays as it
 * was. A phone that already has an account is steered to quick login. It reuses AccountJobsTest's
 * helpers and starts each test logged out with a fresh server.
 */
package com.sellerix.xiteng;

import static com.sellerix.xiteng.AccountJobsTest.NEW_PHONE;
import static com.sellerix.xiteng.AccountJobsTest.click;
import static com.sellerix.xiteng.AccountJobsTest.next;
import static com.sellerix.xiteng.AccountJobsTest.shown;
import static com.sellerix.xiteng.AccountJobsTest.type;
import static com.sellerix.xiteng.TestEnv.text;
import static com.sellerix.xiteng.TestEnv.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import apistub.ApiServer;

import com.calsaNo.MyToast;
import com.sellerix.xiteng.act.FindLoginPwdAct;
import com.sellerix.xiteng.act.LoginAct;
import com.sellerix.xiteng.act.ModifyLoginPwdAct;
import com.sellerix.xiteng.act.RegisterAct;
import com.sellerix.xiteng.act.SetLoginPwdAct;
import com.util.MyUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The checks the account jobs rest on: empty fields, differing passwords, wrong SMS codes, a registered phone. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	ApiServer server;

	@Before
	public void setUp() {
		// A fresh server and a logged-out state, as in AccountJobsTest, so each test's toast and
		// login checks see only its own actions.
		server = TestEnv.setUp();
		MyUtil.logout();
		MyToast.toast = null;
	}

	@Test
	public void emptyFieldsAndDifferingPasswordsAreRefusedBeforeAnyCall() {
		LoginAct l = Robolectric.setupActivity(LoginAct.class);
		type(l, R.id.login_edt_userName, TestEnv.PHONE);
		// With the password empty, login is refused by a toast and no screen is started.
		click(l, R.id.login_btn_login);
		assertEquals("手机号或密码不能为空", toast());
		assertNull(shadowOf(l).getNextStartedActivity());
		assertFalse(MyUtil.isLogined());

		RegisterAct r = Robolectric.setupActivity(RegisterAct.class);
		// A seven-digit phone is refused as invalid; the screen stays on step 1 and no type 1 code
		// is recorded.
		type(r, R.id.register_edt_phoneNum, "1391111");
		click(r, R.id.register_btn_getCode);
		assertEquals("手机号不合法", toast());
		assertTrue(shown(r, R.id.register_layout_step1));
		assertNull(server.sentCode("1391111", 1));

		SetLoginPwdAct s = Robolectric.setupActivity(SetLoginPwdAct.class);
		type(s, R.id.setLoginPwd_edt_pwd1, "abc12345");
		// With the confirm field empty, then with two different passwords, each click is refused
		// with its own toast and the screen stays open.
		click(s, R.id.setLoginPwd_btn_ok);
		assertEquals("密码及确认密码不能为空", toast());
		type(s, R.id.setLoginPwd_edt_pwd2, "abc12346");
		click(s, R.id.setLoginPwd_btn_ok);
		assertEquals("两次输入密码不一致", toast());
		assertFalse(s.isFinishing());
	}

	/** The server checks the typed code (its replies carry none): a wrong one is refused and nothing is done. */
	@Test
	public void wrongSmsCodeIsRefused() {
		RegisterAct r = Robolectric.setupActivity(RegisterAct.class);
		type(r, R.id.register_edt_phoneNum, NEW_PHONE);
		click(r, R.id.register_btn_getCode);
		// Registration moves on to step 3 even with the wrong code "0"; the refusal only comes
		// with the final submit, and afterwards NEW_PHONE has no account.
		type(r, R.id.register_edt_code, "0");
		click(r, R.id.register_btn_sendCode);
		type(r, R.id.register_edt_pwd, "reg12345");
		type(r, R.id.register_edt_pwd2, "reg12345");
		click(r, R.id.register_btn_setPwd);
		assertEquals("验证码错误", toast());
		assertNull(shadowOf(r).getNextStartedActivity());
		assertFalse(AccountJobsTest.canLogin(NEW_PHONE, "reg12345"));

		LoginAct l = Robolectric.setupActivity(LoginAct.class);
		click(l, R.id.login_tv_fastLogin);
		type(l, R.id.login_edt_qPhoneNum, NEW_PHONE);
		click(l, R.id.login_btn_qGetCode);
		// Quick login with a wrong code starts no screen and leaves nobody logged in.
		type(l, R.id.login_edt_qCode, "0");
		click(l, R.id.login_btn_qLogin);
		assertEquals("验证码错误", toast());
		assertNull(shadowOf(l).getNextStartedActivity());
		assertFalse(MyUtil.isLogined());
	}

	@Test
	public void wrongSmsCodeToFindOrChangeTheLoginPasswordIsRefused() {
		FindLoginPwdAct f = Robolectric.setupActivity(FindLoginPwdAct.class);
		type(f, R.id.findLoginPwd_edt_phoneNum, TestEnv.PHONE);
		click(f, R.id.findLoginPwd_btn_getCode);
		type(f, R.id.findLoginPwd_edt_code, "0");
		click(f, R.id.findLoginPwd_btn_sendCode);
		type(f, R.id.findLoginPwd_edt_pwd, "found123");
		type(f, R.id.findLoginPwd_edt_pwd2, "found123");
		// A wrong type 4 code refuses the new password and starts no login screen.
		click(f, R.id.findLoginPwd_btn_setPwd);
		assertEquals("验证码错误", toast());
		assertNull(shadowOf(f).getNextStartedActivity());

		TestEnv.login();
		ModifyLoginPwdAct m = AccountJobsTest.modifyAct();
		type(m, R.id.modifyLoginPwd_edt_currentPwd, TestEnv.LOGIN_PWD);
		type(m, R.id.modifyLoginPwd_edt_newPwd, "newpass1");
		click(m, R.id.modifyLoginPwd_btn_next);
		type(m, R.id.modifyLoginPwd_edt_code, "0");
		// A wrong type 2 code keeps the screen open, and the old login password still works.
		click(m, R.id.modifyLoginPwd_btn_sendCode);
		assertEquals("验证码错误", toast());
		assertFalse(m.isFinishing());
		assertTrue(AccountJobsTest.canLogin(TestEnv.PHONE, TestEnv.LOGIN_PWD));
	}

	@Test
	public void registeredPhoneOffersQuickLogin() {
		RegisterAct r = Robolectric.setupActivity(RegisterAct.class);
		type(r, R.id.register_edt_phoneNum, TestEnv.PHONE);
		click(r, R.id.register_btn_getCode);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("该手机号已注册，可直接快捷登录", text(d, R.id.mydialog_tv_title));
		// On this dialog the cancel button is the one that sends the code and opens LoginAct.
		d.findViewById(R.id.mydialog_btn_cancle).performClick(); // 发送验证码

		LoginAct l = Robolectric.buildActivity(LoginAct.class, next(r, LoginAct.class)).setup().get();
		// Idling runs the queued work before the checks: LoginAct must show quick login with the
		// phone filled in, and a type 24 code must have been sent.
		TestEnv.idle();
		assertTrue(shown(l, R.id.login_layout_quickLogin));
		assertEquals(TestEnv.PHONE, text(l, R.id.login_edt_qPhoneNum));
		assertNotNull(server.sentCode(TestEnv.PHONE, 24));
	}
}
