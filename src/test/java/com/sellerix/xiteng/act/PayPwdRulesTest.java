/*
 * Checks the keypad's digit rules and the refusals on the pay password screens, reusing the start,
 * type, click, toast and payPwdIs helpers from PayPwdJobsTest. boxes() reads the six entry boxes
 * back as text, so each test can assert exactly which boxes are filled after each key. A refusal
 * is checked three ways: the toast shown, the screen staying open or starting nothing, and
 * payPwdIs showing the server still holds TestEnv.PAY_PWD. Screens are often built straight from
 * an intent that carries only the extras under test, such as a check answer or a pay password.
 */
package com.sellerix.xiteng.act;

import static com.sellerix.xiteng.act.PayPwdJobsTest.click;
import static com.sellerix.xiteng.act.PayPwdJobsTest.payPwdIs;
import static com.sellerix.xiteng.act.PayPwdJobsTest.start;
import static com.sellerix.xiteng.act.PayPwdJobsTest.toast;
import static com.sellerix.xiteng.act.PayPwdJobsTest.type;
import static com.sellerix.xiteng.TestEnv.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.util.MyUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keypad's rules and the pay password screens' error paths. */
@RunWith(RobolectricTestRunner.class)
public class PayPwdRulesTest {

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	/** The boxes as the user sees them, e.g. "●●●●__". */
	private static String boxes(Activity act, int layoutId) {
		// Each child of the layout is one box; an empty box is shown as "_" and a filled box as
		// its own text.
		LinearLayout layout = act.findViewById(layoutId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++) {
			CharSequence t = ((TextView) layout.getChildAt(i)).getText();
			// For example, five filled boxes and one empty box read "●●●●●_".
			sb.append(t.length() == 0 ? "_" : t);
		}
		return sb.toString();
	}

	@Test
	public void keypadTakesSixDigitsDeleteRemovesTheLastAStepStartsEmpty() {
		TestEnv.loginNewUser("13900139000");
		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_SET_PAYPWD);
		// Five digits fill five boxes and nothing moves on.
		type(keypad, "12345");
		assertEquals("●●●●●_", boxes(keypad, R.id.setPayPwd_layout_inputPwd));
		type(keypad, "<");
		assertEquals("●●●●__", boxes(keypad, R.id.setPayPwd_layout_inputPwd));
		// The sixth digit completes the entry: the title moves to the confirm step and the boxes
		// start empty again.
		type(keypad, "99");
		assertEquals("确认支付密码", text(keypad, R.id.layoutTitle_tv));
		assertEquals("______", boxes(keypad, R.id.setPayPwd_layout_inputPwd));
		// "123499" matches the first entry and starts the question screen; the seventh digit is
		// not added to the full boxes, and delete then empties the last box.
		type(keypad, "1234997<");
		assertEquals("●●●●●_", boxes(keypad, R.id.setPayPwd_layout_inputPwd));
		// The confirmed password goes to the next screen in the payPwd extra.
		assertEquals("123499", shadowOf(keypad).getNextStartedActivity().getStringExtra("payPwd"));
		// Only one screen was started; the keys after the match did not start another.
		assertNull(shadowOf(keypad).getNextStartedActivity());
	}

	@Test
	public void twoDifferentEntriesAreRefused() {
		TestEnv.login();
		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_SET_PAYPWD);
		// The first entry is 111111 and the confirmation is 222222, so the pair is refused.
		type(keypad, "111111222222");
		assertEquals("两次密码不一致！", toast());
		// After a mismatch the boxes are cleared and no screen is started.
		assertEquals("______", boxes(keypad, R.id.setPayPwd_layout_inputPwd));
		assertNull(shadowOf(keypad).getNextStartedActivity());

		FindPayPwdAct find = Robolectric.buildActivity(FindPayPwdAct.class, new Intent(
				RuntimeEnvironment.getApplication(), FindPayPwdAct.class).putExtra("str_checkQuestion", "X")).setup().get();
		type(find, "111111222222");
		TestEnv.idle();
		assertEquals("两次密码不一致！", toast());
		// The find screen refuses the same mismatch before any request, so its SMS code layout
		// stays hidden.
		assertEquals(View.GONE, find.findViewById(R.id.findPayPwd_layout_checkCode).getVisibility());

		SetPayPwdQuestionAct question = Robolectric.buildActivity(SetPayPwdQuestionAct.class, new Intent(
				RuntimeEnvironment.getApplication(), SetPayPwdQuestionAct.class).putExtra("payPwd", "111111")).setup().get();
		// Choosing the ID option selects that row and deselects the plate row.
		question.findViewById(R.id.setPayPwdQuestion_layout_ID).performClick();
		assertTrue(question.findViewById(R.id.setPayPwdQuestion_layout_ID).isSelected());
		assertFalse(question.findViewById(R.id.setPayPwdQuestion_layout_carNum).isSelected());
		((EditText) question.findViewById(R.id.setPayPwdQuestion_tv_edt1)).setText("310101199001011234");
		question.findViewById(R.id.setPayPwdQuestion_btn_next).performClick();
		assertEquals("请再次输入身份证号", text(question, R.id.setPayPwdQuestion_tv_desc2));
		((EditText) question.findViewById(R.id.setPayPwdQuestion_tv_edt2)).setText("31010119900101123X");
		question.findViewById(R.id.setPayPwdQuestion_btn_ok).performClick();
		TestEnv.idle();
		assertEquals("两次密码问题输入不一致", toast());
		// The question screen stays open after the mismatch.
		assertFalse(question.isFinishing());
	}

	@Test
	public void serverRefusesAWrongCurrentPasswordAndAWrongAnswer() {
		TestEnv.login();
		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_MODIFY_PAYPWD);
		// A wrong current password, then a matching new entry and confirmation; only the server
		// can refuse this one.
		type(keypad, "000000654321654321");
		TestEnv.idle();
		assertEquals("支付密码错误", toast());
		assertFalse(keypad.isFinishing());

		FindPayPwdAct find = Robolectric.buildActivity(FindPayPwdAct.class, new Intent(
				RuntimeEnvironment.getApplication(), FindPayPwdAct.class).putExtra("str_checkQuestion", "沪B99999")).setup().get();
		type(find, "135790135790");
		TestEnv.idle();
		((EditText) find.findViewById(R.id.findPayPwd_edt_code)).setText(TestEnv.server().sentCode(TestEnv.PHONE, 5));
		find.findViewById(R.id.findPayPwd_btn_checkCode).performClick();
		TestEnv.idle();
		assertEquals("车牌号或身份证号不正确", toast());
		assertFalse(find.isFinishing());
		// The server still holds the original password after both refusals.
		assertTrue(payPwdIs(TestEnv.PAY_PWD));
	}

	@Test
	public void wrongSmsCodeIsRefusedByTheServer() {
		TestEnv.login();
		FindPayPwdAct find = Robolectric.buildActivity(FindPayPwdAct.class, new Intent(
				RuntimeEnvironment.getApplication(), FindPayPwdAct.class).putExtra("str_checkQuestion", TestEnv.CAR_NUM)).setup().get();
		type(find, "135790135790");
		TestEnv.idle();
		((EditText) find.findViewById(R.id.findPayPwd_edt_code)).setText("0");
		find.findViewById(R.id.findPayPwd_btn_checkCode).performClick();
		TestEnv.idle();
		assertEquals("验证码错误", toast());
		assertFalse(find.isFinishing());
		assertTrue(payPwdIs(TestEnv.PAY_PWD));
	}

	@Test
	public void emptyAnswerIsRefusedAndFirstSetupCanBeSkipped() {
		TestEnv.loginNewUser("13900139000");
		FindPayQuestionAct findQuestion = start(FindPayQuestionAct.class, 0);
		// An empty answer starts no screen and only shows a toast.
		assertNull(click(findQuestion, R.id.findPayQue_btn_checkID));
		assertEquals("请输入密 码问题", toast());

		SetPayPwdQuestionAct question = Robolectric.buildActivity(SetPayPwdQuestionAct.class).setup().get();
		((EditText) question.findViewById(R.id.setPayPwdQuestion_tv_edt1)).setText("  ");
		question.findViewById(R.id.setPayPwdQuestion_btn_next).performClick();
		assertEquals("密码问题不能为空", toast());
		// The second input stays hidden, so the user cannot move on to confirm.
		assertEquals(View.GONE, question.findViewById(R.id.setPayPwdQuestion_layout_input2).getVisibility());

		SetPayPwdAct keypad = start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_FIRST_SET_PAYPWD);
		// In first-set mode the back button is hidden and skip is the only way out.
		assertEquals(View.GONE, keypad.findViewById(R.id.layoutTitle_btn_back).getVisibility());
		assertEquals(MainAct.class.getName(), click(keypad, R.id.setPayPwd_btn_skip).getComponent().getClassName());
		assertTrue(keypad.isFinishing());
		// Skipping sets no local pay password flag.
		assertFalse(MyUtil.hasPayPwd());
		// In plain set mode the skip button is hidden.
		assertEquals(View.GONE, start(SetPayPwdAct.class, SetPayPwdAct.INTENT_FROM_SET_PAYPWD).findViewById(R.id.setPayPwd_btn_skip).getVisibility());
	}
}
