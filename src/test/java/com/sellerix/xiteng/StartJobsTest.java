/*
 * Drives the launch screen, the welcome screen and the main tab host under Robolectric, with the
 * API server reset to its seed before each test. launch() builds StartAct, advances the paused
 * main looper past its 2 s delay and returns the intent StartAct started. The routing tests call
 * it several times, changing the stored login through TestEnv between calls. The other tests click
 * buttons, switch tabs, send back keys and deliver new intents to MainAct, using TestEnv.idle so
 * background work and posted callbacks finish before asserting.
 */
package com.sellerix.xiteng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.sellerix.xiteng.act.FirstAct;
import com.sellerix.xiteng.act.LoginAct;
import com.sellerix.xiteng.act.MainAct;
import com.sellerix.xiteng.act.RegisterAct;
import com.sellerix.xiteng.act.StartAct;
import com.util.MyUtil;
import com.zalrinor.util.Manager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Launch routing, the welcome screen, the main tabs and their exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * At each test's end, waits for ImageHelper's downloads so that none posts into the next test.
	 */
	@Rule
	public final TestRule images = TestEnv.imagesLoaded();

	@Before
	public void setUp() {
		// setUp resets the server and then returns it, so this version code is set after the reset
		// and holds for every test in the class.
		TestEnv.setUp().latestVersionCode = 1;
	}

	/** Builds StartAct, lets the 2 s splash pass and returns the intent it started. */
	static Intent launch() {
		StartAct start = Robolectric.buildActivity(StartAct.class).setup().get();
		// Before the delay has passed nothing may be started, which shows that routing waits on
		// the timer rather than running in onCreate.
		assertTrue(shadowOf(start).getNextStartedActivity() == null);
		// idleFor moves the main looper's clock 2 s ahead and runs every delayed message due by
		// then, including the splash's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(start.isFinishing());
		// getNextStartedActivity removes the intent it returns, so each launch() call reads only
		// its own StartAct's intent.
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void launchRoutesByLoginAndPayPassword() {
		// With no login stored, the launch goes to the welcome screen.
		assertEquals(FirstAct.class.getName(), launch().getComponent().getClassName());

		TestEnv.login();
		assertEquals(MainAct.class.getName(), launch().getComponent().getClassName());

		// A newly registered user has no pay password yet, so the launch sends them back to
		// LoginAct and clears the login, as the next assertion checks.
		TestEnv.loginNewUser("13900001111");
		assertEquals(LoginAct.class.getName(), launch().getComponent().getClassName());
		assertFalse(MyUtil.isLogined());
	}

	@Test
	public void carrierProxyGoesWithTheWapNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network whose extra info is "cmwap", the case that should turn the
		// proxy on.
		NetworkInfo wap = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, State.CONNECTED);
		shadowOf(wap).setExtraInfo("cmwap");
		shadowOf(cm).setActiveNetworkInfo(wap);
		// Manager is shut down before each launch, so the launch sets it up again against
		// whichever network is active at that moment.
		Manager.instance.shutDown();
		launch();
		assertTrue(Manager.useProxy);
		Manager.instance.shutDown(); // the main screen's exit; the phone then moves to Wi-Fi
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		launch();
		assertFalse(Manager.useProxy);
		// Leaving the wap network clears the proxy text to an empty string as well as turning the
		// flag off.
		assertEquals("", Manager.netProxy);
	}

	@Test
	public void welcomeOpensLoginAndRegister() {
		FirstAct first = Robolectric.buildActivity(FirstAct.class).setup().get();
		first.findViewById(R.id.start_btn_login).performClick();
		assertEquals(LoginAct.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.start_btn_register).performClick();
		assertEquals(RegisterAct.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainTabsSwitchAndBackAsksBeforeExit() {
		TestEnv.login();
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		TestEnv.idle();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		String[] tags = { main.getString(R.string.tab_find), main.getString(R.string.tab_card),
				main.getString(R.string.tab_mine) };
		// The order 1, 2, 0 makes every switch a real change of tab and finishes back on tab 0.
		for (int i : new int[] { 1, 2, 0 }) {
			tabs.setCurrentTab(i);
			TestEnv.idle();
			for (int j = 0; j < tags.length; j++) {
				Fragment f = main.getSupportFragmentManager().findFragmentByTag(tags[j]);
				// After each switch, only the current tab's fragment may be visible; a fragment
				// not yet added counts as not visible.
				assertEquals(tags[j], i == j, f != null && f.isVisible());
			}
		}

		// Back opens a confirm dialog instead of finishing the activity straight away.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定退出？", ((TextView) dialog.findViewById(R.id.mydialog_tv_title)).getText().toString());
		// Cancel closes the dialog and leaves MainAct running.
		dialog.findViewById(R.id.mydialog_btn_cancle).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second back press shows a new dialog, and its OK button finishes MainAct.
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_ok).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void cardTabIntentSwitchesFromAnotherTab() {
		TestEnv.login();
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class).setup();
		TestEnv.idle();
		// The intent goes to the already running MainAct through onNewIntent; intentTag 1 selects
		// the card tab.
		c.newIntent(new Intent().putExtra("intentTag", 1)); // e.g. after a card was deleted
		TestEnv.idle();
		MainAct main = c.get();
		// The check covers both the tab index and which fragment is shown, because the tab could
		// change without its fragment being swapped.
		assertEquals(1, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_find)).isVisible());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_card)).isVisible());
	}
}
