package com.sellerix.xiteng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import apistub.ApiServer;

import com.bean.LoginInfo;
import com.calsaNo.MyProgressDialog;
import com.database.MyDatabaseOperation;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.CardApiService;
import com.webService.ShopApiService;
import com.webService.UserApiService;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.Manager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared test helper: the API stand-in (one per JVM, free port), fresh singletons per test, the
 * seeded user (stubs/resources/apistub/seed.json), waiting for the app's worker threads and
 * reading the texts shown.
 */
public class TestEnv {
	/** The seeded user: phone, login password, pay password, pay password recovery answers. */
	public static final String PHONE = "13800138000", LOGIN_PWD = "abc12345", PAY_PWD = "123456",
			CAR_NUM = "沪A12345", ID_NUM = "310101199001011234";
	/** The seeded user's cards: count card (10 times), value card (500 元), the wash card (200 元). */
	public static final long NUM_CARD_ID = 1, VALUE_CARD_ID = 2, WASH_CARD_ID = 3;
	/** A seeded cashier's QR code (shop 1). */
	public static final String CASHIER_QR = "cashier-101";

	private static ApiServer server;

	/** Call in @Before: server state back to the seed, singletons (and the progress dialog) cleared, storage with space, Manager ready. */
	public static ApiServer setUp() {
		try {
			if (server == null)
				server = ApiServer.start(0);
			server.reset();
			ApiService.BASE_URL = server.url();
			if (Manager.singleThread != null)
				Manager.singleThread.shutdown();
			Manager.instance = null;
			Manager.CACHE_HOME_PATH = "";
			Manager.useNetCache = true;
			for (Class<?> c : new Class<?>[] { ApiService.class, UserApiService.class, CardApiService.class,
					ShopApiService.class, MyDatabaseOperation.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
			Field p = MyProgressDialog.class.getDeclaredField("customProgressDialog"); // an earlier test's, on its gone screen
			p.setAccessible(true);
			p.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Manager.getInstance(RuntimeEnvironment.getApplication());
		return server;
	}

	/** The running stand-in (e.g. to change latestVersionCode or read mapErrorReports). */
	public static ApiServer server() {
		return server;
	}

	/** Logs the seeded user in through the API and keeps the login as LoginAct does. */
	public static LoginInfo login() {
		return login(PHONE, LOGIN_PWD);
	}

	/** Logs phone/pwd in through the API and keeps the login as LoginAct does. */
	public static LoginInfo login(String phone, String pwd) {
		LoginInfo info = UserApiService.getInstance().userLogin(phone, pwd);
		if (!"0".equals(info.getError_code()))
			throw new AssertionError("login refused: " + info.getError_description());
		MyUtil.saveLoginUser(info, phone);
		MyUtil.saveLoginPwd(pwd);
		MyUtil.setHasLoginPwd(true);
		return info;
	}

	/** Registers phone (password LOGIN_PWD, no pay password yet) through the API and logs it in. */
	public static LoginInfo loginNewUser(String phone) {
		ApiService.getInstance().getMessageCode(phone, 1);
		UserApiService.getInstance().register(server.sentCode(phone, 1), phone, null, LOGIN_PWD);
		return login(phone, LOGIN_PWD);
	}

	/** Runs the main looper until Manager.singleThread has been idle three checks running (max ~10 s). */
	public static void idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) Manager.singleThread;
		for (int i = 0, quiet = 0; i < 500 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = done(pool) ? quiet + 1 : 0;
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean done(ThreadPoolExecutor pool) {
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && pool.getTaskCount() == pool.getCompletedTaskCount();
	}

	/**
	 * A @Rule for tests whose screens load images: at each test's end it waits for ImageHelper's
	 * downloads, so that none posts its result into the start of the next test.
	 */
	public static TestRule imagesLoaded() {
		return new ExternalResource() {
			@Override
			protected void after() {
				try {
					Field f = ImageHelper.class.getDeclaredField("pool");
					f.setAccessible(true);
					ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
					waitFor(() -> done(pool));
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/** Runs the main looper until cond holds; fails after ~10 s. */
	public static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The text of the TextView id inside v (a list row, a toast's view). */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	/** The text of the last toast shown (the app's toasts are MyToast's). */
	public static String toast() {
		return text(ShadowToast.getLatestToast().getView(), R.id.myToast_tv);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
