/*
 * Drives the account screens end to end against the server that TestEnv.setUp returns: register,
 * password login, quick login, and setting, changing and finding the login password. Each test
 * starts logged out with no toast recorded. It types into fields, clicks and idles, then checks
 * the screen shown, the next started activity, the toast and MyUtil's stored login state. It reads
 * the SMS code that the server recorded for a phone and code type, and checks a password change by
 * logging in through UserApiService. Other tests reuse the static helpers and NEW_PHONE.
 */
package com.sellerix.xiteng;

import static com.sellerix.xiteng.TestEnv.text;
import static com.sellerix.xiteng.TestEnv.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiServer;

import com.bean.LoginInfo;
import com.calsaNo.MyToast;
import com.sellerix.xiteng.act.AgreementAct;
import com.sellerix.xiteng.act.FindLoginPwdAct;
import com.sellerix.xiteng.act.LoginAct;
import com.sellerix.xiteng.act.MainAct;
import com.sellerix.xiteng.act.ModifyLoginPwdAct;
import com.sellerix.xiteng.act.RegisterAct;
import com.sellerix.xiteng.act.SetLoginPwdAct;
import com.sellerix.xiteng.act.SetPayPwdAct;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Register, password login, quick login, find / set / change the login password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * A phone that has no account on the test server when each test starts.
	 */
	static final String NEW_PHONE = "13911112222";
	ApiServer server;

	@Before
	public void setUp() {
		// Each test gets a fresh server; the logout and toast reset keep login state and toast()
		// from carrying over from another test.
		server = TestEnv.setUp();
		MyUtil.logout();
		MyToast.toast = null;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// Idling after the click lets the work the click queued, such as API calls and their
		// replies, finish before the test looks at the screen.
		a.findViewById(id).performClick();
		TestEnv.idle();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The next activity a started, checked to be cls. */
	static Intent next(Activity a, Class<?> cls) {
		// Fails with a NullPointerException, not an assert message, when nothing was started.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	/** ModifyLoginPwdAct, as a phone would: its focus is where Robolectric's shadow reports it. */
	static ModifyLoginPwdAct modifyAct() {
		ModifyLoginPwdAct a = Robolectric.setupActivity(ModifyLoginPwdAct.class);
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.modifyLoginPwd_edt_code));
		return a;
	}

	static boolean canLogin(String phone, String pwd) {
		// Logs in straight through the API, without any screen, so a test can tell which password
		// the server now accepts.
		return "0".equals(UserApiService.getInstance().userLogin(phone, pwd).getError_code());
	}

	/** A phone with no account logs in by SMS code (what quick login does), kept as LoginAct keeps it. */
	static void quickAccount(String phone) {
		// Asks for a type 24 code, reads it back from the server and logs in with it, then saves
		// the user and the password flag the way LoginAct does.
		ApiService.getInstance().getMessageCode(phone, 24);
		LoginInfo info = UserApiService.getInstance().fastLogin(TestEnv.server().sentCode(phone, 24), phone);
		MyUtil.saveLoginUser(info, phone);
		MyUtil.setHasLoginPwd(info.isHas_login_password());
	}

	@Test
	public void setLoginPasswordForQuickLoginAccount() {
		quickAccount(NEW_PHONE);
		// A quick-login account starts without a login password.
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
		// A wrong current password is refused on the device before any code is sent: no type 2 SMS
		// is recorded and the input layout stays up.
		type(a, R.id.modifyLoginPwd_edt_currentPwd, "wrong999");
		type(a, R.id.modifyLoginPwd_edt_newPwd, "newpass1");
		click(a, R.id.modifyLoginPwd_btn_next);
		assertEquals("当前登录密码不正确", toast());
		assertNull(server.sentCode(TestEnv.PHONE, 2));
		assertTrue(shown(a, R.id.modifyLoginPwd_layout_input));

		type(a, R.id.modifyLoginPwd_edt_currentPwd, TestEnv.LOGIN_PWD);
		click(a, R.id.modifyLoginPwd_btn_next);
		assertTrue(shown(a, R.id.modifyLoginPwd_layout_check));
		// The shown number keeps the first three and last four digits of TestEnv.PHONE and masks
		// the rest.
		assertEquals("验证码短信已经发送到138****8000",
				((TextView) a.findViewById(R.id.modifyLoginPwd_tv_sendPhoneNum)).getText().toString());
		type(a, R.id.modifyLoginPwd_edt_code, server.sentCode(TestEnv.PHONE, 2));
		// Despite its name, this button submits the typed code together with the new password.
		click(a, R.id.modifyLoginPwd_btn_sendCode);
		assertEquals("修改成功", toast());
		assertTrue(a.isFinishing());
		assertTrue(canLogin(TestEnv.PHONE, "newpass1"));
		// After the change only the new password logs in.
		assertFalse(canLogin(TestEnv.PHONE, TestEnv.LOGIN_PWD));
	}

	@Test
	public void registerThenLogInToPayPasswordScreen() {
		RegisterAct r = Robolectric.setupActivity(RegisterAct.class);
		// Registration has three steps, and each one marks its own step label as selected.
		assertTrue(r.findViewById(R.id.register_tv_step1).isSelected());
		click(r, R.id.register_tv_agreement);
		next(r, AgreementAct.class);
		type(r, R.id.register_edt_phoneNum, NEW_PHONE);
		click(r, R.id.register_btn_getCode);
		assertTrue(shown(r, R.id.register_layout_step2) && r.findViewById(R.id.register_tv_step2).isSelected());
		// NEW_PHONE 13911112222 is shown as 139****2222.
		assertEquals("验证码短信已发送到139****2222", text(r, R.id.register_tv_sendPhoneNum));
		type(r, R.id.register_edt_code, server.sentCode(NEW_PHONE, 1));
		click(r, R.id.register_btn_sendCode);
		assertTrue(shown(r, R.id.register_layout_step3) && r.findViewById(R.id.register_tv_step3).isSelected());
		type(r, R.id.register_edt_pwd, "reg12345");
		type(r, R.id.register_edt_pwd2, "reg12345");
		click(r, R.id.register_btn_setPwd);
		// After registering, LoginAct opens with the new phone already filled in and the register
		// screen finishes.
		Intent it = next(r, LoginAct.class);
		assertTrue(r.isFinishing());

		LoginAct l = Robolectric.buildActivity(LoginAct.class, it).setup().get();
		assertEquals(NEW_PHONE, text(l, R.id.login_edt_userName));
		type(l, R.id.login_edt_pwd, "reg12345");
		click(l, R.id.login_btn_login);
		// A fresh account logs in and goes on to the first pay-password setup, marked by its
		// intent tag.
		assertEquals(SetPayPwdAct.INTENT_FROM_FIRST_SET_PAYPWD, next(l, SetPayPwdAct.class).getIntExtra("intentTag", 0));
		assertTrue(MyUtil.isLogined());
	}

	@Test
	public void passwordLoginWrongPasswordOffersQuickLogin() {
		LoginAct l = Robolectric.setupActivity(LoginAct.class);
		type(l, R.id.login_edt_userName, TestEnv.PHONE);
		type(l, R.id.login_edt_pwd, "wrong999");
		click(l, R.id.login_btn_login);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("手机号或密码错误", text(d, R.id.mydialog_tv_title));
		// On this dialog the cancel button is the quick-login choice; it opens quick login with
		// the phone carried over and nobody logged in.
		d.findViewById(R.id.mydialog_btn_cancle).performClick(); // 快捷登录
		assertTrue(shown(l, R.id.login_layout_quickLogin));
		assertEquals(TestEnv.PHONE, text(l, R.id.login_edt_qPhoneNum));
		assertFalse(MyUtil.isLogined());

		// Back returns from quick login to the password form, where the right password logs in and
		// records that a login password exists.
		click(l, R.id.layoutTitle_btn_back);
		assertTrue(shown(l, R.id.login_layout_normalLogin));
		type(l, R.id.login_edt_pwd, TestEnv.LOGIN_PWD);
		click(l, R.id.login_btn_login);
		next(l, MainAct.class);
		assertTrue(MyUtil.isLogined() && MyUtil.hasLoginPwd());
	}

	@Test
	public void quickLoginGivesANewPhoneAnAccountWithoutLoginPassword() {
		LoginAct l = Robolectric.setupActivity(LoginAct.class);
		click(l, R.id.login_tv_fastLogin);
		type(l, R.id.login_edt_qPhoneNum, NEW_PHONE);
		click(l, R.id.login_btn_qGetCode);
		type(l, R.id.login_edt_qCode, server.sentCode(NEW_PHONE, 24));
		click(l, R.id.login_btn_qLogin);
		// Quick login with a new phone makes the account, logs it in under that phone and sends it
		// to the first pay-password setup, with no login password stored.
		assertEquals(SetPayPwdAct.INTENT_FROM_FIRST_SET_PAYPWD, next(l, SetPayPwdAct.class).getIntExtra("intentTag", 0));
		assertTrue(MyUtil.isLogined());
		assertEquals(NEW_PHONE, MyUtil.getLoginUserName());
		assertFalse(MyUtil.hasLoginPwd());
	}

	@Test
	public void findLoginPasswordBySmsCodeThenLogIn() {
		ActivityController<LoginAct> login = Robolectric.buildActivity(LoginAct.class).setup();
		LoginAct l = login.get();
		type(l, R.id.login_edt_userName, TestEnv.PHONE);
		click(l, R.id.layoutTitle_tv_forgetPwd);
		// The phone typed on the login screen is passed on and filled into the find-password
		// screen.
		FindLoginPwdAct f = Robolectric.buildActivity(FindLoginPwdAct.class, next(l, FindLoginPwdAct.class)).setup().get();
		assertEquals(TestEnv.PHONE, text(f, R.id.findLoginPwd_edt_phoneNum));
		click(f, R.id.findLoginPwd_btn_getCode);
		// The find-password flow uses the type 4 SMS code.
		type(f, R.id.findLoginPwd_edt_code, server.sentCode(TestEnv.PHONE, 4));
		click(f, R.id.findLoginPwd_btn_sendCode);
		type(f, R.id.findLoginPwd_edt_pwd, "found123");
		type(f, R.id.findLoginPwd_edt_pwd2, "found123");
		click(f, R.id.findLoginPwd_btn_setPwd);
		assertEquals("密码已更改，请登录", toast());

		// Because LoginAct is singleTask, the intent reaches the existing screen through
		// newIntent, which fills the phone in again.
		login.newIntent(next(f, LoginAct.class)); // LoginAct is singleTask
		assertEquals(TestEnv.PHONE, text(l, R.id.login_edt_userName));
		type(l, R.id.login_edt_pwd, "found123");
		click(l, R.id.login_btn_login);
		next(l, MainAct.class);
	}
}
