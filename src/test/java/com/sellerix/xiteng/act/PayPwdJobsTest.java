/*
 * Drives the pay password screens end to end under Robolectric. Every test logs in through
 * TestEnv, opens a screen, enters digits with type() on the screen's own keypad, then checks the
 * next started activity, the toast and the server's view of the password. The keypad is driven by
 * real touch events, so the screen's key handling decides when six digits make an entry and which
 * step follows. payPwdIs asks the server directly, so each check covers what the server stores and
 * not only what the app shows. The static helpers have package visibility so that PayPwdRulesTest
 * reuses them.
 */
package com.sellerix.xiteng.act;

import static com.sellerix.xiteng.TestEnv.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Account safety, set / change / find the pay password, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayPwdJobsTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one begins from the environment TestEnv prepares before
		// it logs in and talks to the server.
		TestEnv.setUp();
	}

	@Test
	public void setPayPasswordWithPlateNumberAfterLogin() {
		// A fresh user, so the screens run the first-time set flow; the same number is used at the
		// end to read the SMS code sent to it.
		TestEnv.loginNewUser("13900139000");
		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_FIRST_SET_PAYPWD);
		// The first six digits are the new password and the next six confirm it; only a matching
		// pair starts the question screen.
		type(keypad, "246810");
		type(keypad, "246810");
		// getNextStartedActivity takes the intent off the queue, so a later call returns the next
		// one or null.
		Intent next = shadowOf(keypad).getNextStartedActivity();
		assertEquals(SetPayPwdQuestionAct.class.getName(), next.getComponent().getClassName());

		SetPayPwdQuestionAct question = Robolectric.buildActivity(SetPayPwdQuestionAct.class, next).setup().get();
		((EditText) question.findViewById(R.id.setPayPwdQuestion_tv_edt1)).setText("a1234");
		question.findViewById(R.id.setPayPwdQuestion_btn_next).performClick();
		((EditText) question.findViewById(R.id.setPayPwdQuestion_tv_edt2)).setText("A1234 ");
		question.findViewById(R.id.setPayPwdQuestion_btn_ok).performClick();
		// Lets the background request finish and its callback run on the main looper before
		// anything is checked.
		TestEnv.idle();

		assertEquals(MainAct.class.getName(), shadowOf(question).getNextStartedActivity().getComponent().getClassName());
		// Both the question screen and the keypad finish, and the local flag now records that a
		// pay password exists.
		assertTrue(question.isFinishing() && keypad.isFinishing() && MyUtil.hasPayPwd());
		assertTrue(payPwdIs("246810"));
		// Asks for an SMS code of type 5 while logged in; the server keeps it so sentCode can read
		// it back.
		ApiService.getInstance().getMessageCodeHasLogin(5);
		// The server accepts "A1234", so the answer it stored is the trimmed, upper-cased form of
		// both entries ("a1234" and "A1234 ").
		assertTrue(UserApiService.getInstance().findPayPwd(TestEnv.server().sentCode("13900139000", 5), "246810", "A1234").isResult());
	}

	@Test
	public void changePayPassword() {
		TestEnv.login();
		// Modify mode has three steps: the current password, the new one, then the confirmation,
		// each six digits.
		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_MODIFY_PAYPWD);
		type(keypad, TestEnv.PAY_PWD);
		assertEquals("设置新支付密码", text(keypad, R.id.layoutTitle_tv));
		type(keypad, "654321");
		assertEquals("确认新支付密码", text(keypad, R.id.layoutTitle_tv));
		type(keypad, "654321");
		TestEnv.idle();

		assertEquals("修改成功。", toast());
		assertTrue(keypad.isFinishing());
		assertTrue(payPwdIs("654321"));
	}

	@Test
	public void changePayPasswordAfterBackFromTheConfirmStep() {
		TestEnv.login();
		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_MODIFY_PAYPWD);
		// Twelve digits: the current password, then the new one, which moves the screen on to the
		// confirm step.
		type(keypad, TestEnv.PAY_PWD + "654321");
		// Back from the confirm step returns to the new-password step, not to the current-password
		// step, as the title shows.
		click(keypad, R.id.layoutTitle_btn_back);
		assertEquals("设置新支付密码", text(keypad, R.id.layoutTitle_tv));
		// A new entry and its confirmation; the earlier "654321" is dropped and the server ends up
		// with "135790".
		type(keypad, "135790135790");
		TestEnv.idle();
		assertEquals("修改成功。", toast());
		assertTrue(payPwdIs("135790"));
	}

	@Test
	public void findPayPasswordWithAnswerAndSmsCode() {
		TestEnv.login();
		FindPayQuestionAct question = start(FindPayQuestionAct.class, 0);
		((EditText) question.findViewById(R.id.findPayQue_edt_carNumOrID)).setText("沪a12345");
		question.findViewById(R.id.findPayQue_btn_checkID).performClick();
		Intent next = shadowOf(question).getNextStartedActivity();
		assertEquals("沪A12345", next.getStringExtra("str_checkQuestion"));
		assertTrue(question.isFinishing());

		FindPayPwdAct find = Robolectric.buildActivity(FindPayPwdAct.class, next).setup().get();
		type(find, "135790");
		assertEquals("确认新的支付密码", text(find, R.id.layoutTitle_tv));
		type(find, "135790");
		TestEnv.idle();
		// Once both entries match and the request has run, the SMS code layout replaces the
		// password entry layout.
		assertEquals(View.VISIBLE, find.findViewById(R.id.findPayPwd_layout_checkCode).getVisibility());
		assertEquals(View.GONE, find.findViewById(R.id.findPayPwd_layout_inputPwd).getVisibility());
		assertEquals("已向138****8000发送短信，请在输入框中填写短信验证码", text(find, R.id.findPayPwd_tv_sendPhoneNum));

		((EditText) find.findViewById(R.id.findPayPwd_edt_code)).setText(TestEnv.server().sentCode(TestEnv.PHONE, 5));
		find.findViewById(R.id.findPayPwd_btn_checkCode).performClick();
		TestEnv.idle();

		assertEquals("设置成功", toast());
		assertTrue(find.isFinishing());
		assertTrue(payPwdIs("135790"));
	}

	@Test
	public void accountSafetyRoutesByPasswordState() {
		TestEnv.login();
		// The controller is kept so the screen can be paused and resumed after the local flags
		// change.
		ActivityController<AccountSafeAct> c = Robolectric.buildActivity(AccountSafeAct.class).setup();
		AccountSafeAct safe = c.get();
		assertEquals("修改支付密码", text(safe, R.id.accountSafe_tv_modifyPayPwd));
		assertEquals("修改登录密码", text(safe, R.id.accountSafe_tv_modifyLoginPwd));
		Intent modify = click(safe, R.id.accountSafe_tv_modifyPayPwd);
		assertEquals(SetPayPwdAct.class.getName(), modify.getComponent().getClassName());
		// With a pay password the modify row opens the keypad in modify mode through the intentTag
		// extra.
		assertEquals(SetPayPwdAct.INTENT_FROM_MODIFY_PAYPWD, modify.getIntExtra("intentTag", 0));
		assertEquals(FindPayQuestionAct.class.getName(), click(safe, R.id.accountSafe_tv_findPayPwd).getComponent().getClassName());
		assertEquals(ModifyLoginPwdAct.class.getName(), click(safe, R.id.accountSafe_tv_modifyLoginPwd).getComponent().getClassName());

		// Both local flags are cleared to check the other branch of each row.
		MyUtil.setHasPayPwd(false);
		MyUtil.setHasLoginPwd(false);
		// Resuming makes the screen read the flags again; without it the labels set at setup would
		// stay.
		c.pause().resume();
		assertEquals("设置支付密码", text(safe, R.id.accountSafe_tv_modifyPayPwd));
		assertEquals(View.GONE, safe.findViewById(R.id.accountSafe_tv_findPayPwd).getVisibility());
		// Without a pay password the same row opens the keypad in plain set mode.
		assertEquals(SetPayPwdAct.INTENT_FROM_SET_PAYPWD, click(safe, R.id.accountSafe_tv_modifyPayPwd).getIntExtra("intentTag", 0));
		assertEquals(SetLoginPwdAct.class.getName(), click(safe, R.id.accountSafe_tv_modifyLoginPwd).getComponent().getClassName());
	}

	// ---- helpers shared with PayPwdRulesTest ----

	static <T extends Activity> T start(Class<T> act, int intentTag) {
		// An intentTag of 0 adds no extra, so the screen sees whatever default it reads for a
		// missing tag.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), act);
		if (intentTag != 0) it.putExtra("intentTag", intentTag);
		return Robolectric.buildActivity(act, it).setup().get();
	}

	/** Taps the keys on the screen's keypad ('<' is delete). */
	static void type(Activity act, String keys) {
		// Each character is one tap: '<' maps to the delete key code and any other character maps
		// to its own char value.
		KeyboardView kv = act.findViewById(R.id.keyboard_view);
		for (char ch : keys.toCharArray()) {
			int code = ch == '<' ? Keyboard.KEYCODE_DELETE : ch;
			Keyboard.Key key = null;
			// The last key whose first code matches is used; key coordinates are relative to the
			// view's padded content area.
			for (Keyboard.Key k : kv.getKeyboard().getKeys()) if (k.codes[0] == code) key = k;
			// The tap lands on the centre of the key, shifted by the view's padding.
			float x = kv.getPaddingLeft() + key.x + key.width / 2f, y = kv.getPaddingTop() + key.y + key.height / 2f;
			long t = SystemClock.uptimeMillis();
			// A down event then an up event 50 ms later form one tap at the same point.
			kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			// Runs what the tap posted to the main looper, so each key is handled before the next
			// one is sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent click(Activity act, int id) {
		act.findViewById(id).performClick();
		// Returns the intent the click started, or null when it started nothing.
		return shadowOf(act).getNextStartedActivity();
	}

	/** The last toast's text; reading it clears the toasts, so each check sees a new one. */
	static String toast() {
		// The app's toasts use their own view, so the text comes from its R.id.myToast_tv child.
		String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.myToast_tv)).getText().toString();
		ShadowToast.reset();
		return text;
	}

	/** Whether the server takes pwd as the current pay password (changing it to itself). */
	static boolean payPwdIs(String pwd) {
		// isResult is true only when the server accepts pwd as the current pay password; the
		// password is left unchanged either way.
		return UserApiService.getInstance().modifyPayPwd(pwd, pwd).isResult();
	}
}
