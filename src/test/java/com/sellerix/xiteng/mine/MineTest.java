/*
 * Exercises the mine tab of MainAct and the screens it opens: user info, nickname change, avatar
 * upload and the user's QR code. setUp logs in and opens MainAct with showIndex 2, and every test
 * reads the tab's views or taps its rows from there. The avatar tests finish each picker and crop
 * result themselves, then read the uploaded picture back from the avatar URL and compare pixel
 * colours. Two tests destroy the tab while a request or an image load is still pending and pass if
 * finishing that work throws nothing. Manager.singleThread is read as a ThreadPoolExecutor to
 * count the background tasks that were submitted.
 */
package com.sellerix.xiteng.mine;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.bean.LoginInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.sellerix.xiteng.act.AccountSafeAct;
import com.sellerix.xiteng.act.BillAct;
import com.sellerix.xiteng.act.FirstAct;
import com.sellerix.xiteng.act.MainAct;
import com.sellerix.xiteng.act.ModifyUserNameAct;
import com.sellerix.xiteng.act.QRAccountAct;
import com.sellerix.xiteng.act.UserInfoAct;
import com.util.MyUtil;
import com.webService.ApiService;
import com.webService.UserApiService;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The mine tab, user info, nickname, avatar upload and my QR code. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
	/**
	 * The images rule comes from TestEnv and wraps every test, including the ones that load the
	 * avatar picture.
	 */
	@Rule
	public final TestRule images = TestEnv.imagesLoaded();

	/**
	 * The logged-in user, kept so the logout test can restore the old session afterwards.
	 */
	LoginInfo login;
	MainAct main;

	@Before
	public void setUp() {
		TestEnv.setUp();
		login = TestEnv.login();
		// showIndex 2 selects the tab whose views and rows these tests use.
		main = Robolectric.buildActivity(MainAct.class, new Intent().putExtra("showIndex", 2)).setup().get();
		// Lets the tab's first user info request finish before a test reads its views.
		TestEnv.idle();
	}

	static <T extends Activity> T start(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/** Taps a row of the mine tab and returns the intent it started. */
	Intent tap(int id) {
		// Returns the started intent, or null when the tap started nothing.
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void mineTabShowsUserAndLogsOut() {
		assertEquals("小明", text(main, R.id.fragMine_tv_userName));
		assertEquals(TestEnv.PHONE, text(main, R.id.fragMine_tv_userTel));
		assertEquals(BillAct.class.getName(), tap(R.id.fragMine_layout_bill).getComponent().getClassName());
		assertEquals(AccountSafeAct.class.getName(), tap(R.id.fragMine_layout_safe).getComponent().getClassName());

		main.findViewById(R.id.fragMine_btn_logout).performClick();
		TestEnv.idle();
		assertEquals(FirstAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(MyUtil.isLogined());
		MyUtil.saveLoginUser(login, TestEnv.PHONE); // the old token is gone on the server too
		// The restored old token is refused with an error code, so logging out also ended the
		// session on the server.
		assertEquals("10003", UserApiService.getInstance().getUserInfo().getError_code());
	}

	@Test
	public void userInfoAndNicknameChangeReloadTheMineTab() {
		Intent toInfo = tap(R.id.fragMine_layout_userInfo);
		UserInfoAct info = start(UserInfoAct.class, toInfo);
		assertEquals(TestEnv.PHONE, text(info, R.id.userInfo_tv_account));
		assertEquals(TestEnv.PHONE, text(info, R.id.userInfo_tv_bindPhoneNum));
		assertEquals("小明", text(info, R.id.userInfo_tv_name));

		info.findViewById(R.id.userInfo_layout_name).performClick();
		Intent toModify = shadowOf(info).getNextStartedActivity();
		ModifyUserNameAct modify = start(ModifyUserNameAct.class, toModify);
		// The nickname screen starts with the current name filled in.
		assertEquals("小明", text(modify, R.id.modifyUserName_edt_name));
		((EditText) modify.findViewById(R.id.modifyUserName_edt_name)).setText("小红");
		modify.findViewById(R.id.modifyUserName_btn_save).performClick();
		TestEnv.idle();
		assertTrue(modify.isFinishing());
		// The server now holds the new nickname.
		assertEquals("小红", UserApiService.getInstance().getUserInfo().getNick_name());

		// Hands the nickname screen's result back to the info screen, which then shows the new
		// name without a new request.
		shadowOf(info).receiveResult(toModify, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		assertEquals("小红", text(info, R.id.userInfo_tv_name));
		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
		// Back finished the info screen; its result code goes to the main screen, which reloads
		// the tab once the looper idles.
		shadowOf(main).receiveResult(toInfo, shadowOf(info).getResultCode(), null);
		TestEnv.idle();
		assertEquals("小红", text(main, R.id.fragMine_tv_userName));
	}

	/** Taps the head row and one of the dialog's choices, answers that screen, then the crop: {asked, crop}. */
	static Intent[] upload(UserInfoAct act, int choice, Intent answer, int color) {
		// Opening the head row shows a dialog; choosing one item closes it and starts the album or
		// camera screen.
		act.findViewById(R.id.userInfo_layout_head).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(choice).performClick();
		assertFalse(d.isShowing());
		Intent asked = shadowOf(act).getNextStartedActivity();
		// The answer goes to the first screen's result; it may be null, as the camera path passes.
		shadowOf(act).receiveResult(asked, Activity.RESULT_OK, answer);
		Intent crop = shadowOf(act).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 100 x 100 bitmap filled with one colour stands for the cropped picture, returned under
		// the "data" extra.
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", b));
		// Lets the upload run so its success toast is shown before it is read.
		TestEnv.idle();
		assertEquals("上传成功", toast());
		return new Intent[] { asked, crop };
	}

	/** The centre of the picture the user's avatar URL serves. */
	static int served() throws Exception {
		// Fetches the picture over HTTP from the avatar URL the server now returns.
		try (InputStream in = new URL(UserApiService.getInstance().getUserInfo().getAvator()).openStream()) {
			Bitmap b = BitmapFactory.decodeStream(in);
			// The served picture keeps the 100-pixel width of the uploaded bitmap, so (50, 50) is
			// its centre.
			assertEquals(100, b.getWidth());
			return b.getPixel(50, 50);
		}
	}

	@Test
	public void avatarUploadThroughAlbumAndCamera() throws Exception {
		Intent toInfo = tap(R.id.fragMine_layout_userInfo);
		UserInfoAct info = start(UserInfoAct.class, toInfo);
		info.findViewById(R.id.userInfo_layout_head).performClick();
		// Cancel closes the dialog and starts nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.upphoto_btn_cancle).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(info).getNextStartedActivity());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Intent[] pick = upload(info, R.id.upphoto_tv_photo, new Intent().setData(picked), Color.RED);
		assertEquals(Intent.ACTION_PICK, pick[0].getAction());
		// The crop works on exactly the picture picked from the album.
		assertEquals(picked, pick[1].getData());
		// The bounds allow small colour shifts in the stored picture: red above 240 and green
		// below 16 still count as red.
		assertTrue(Color.red(served()) > 240 && Color.green(served()) < 16);

		Intent[] shot = upload(info, R.id.upphoto_tv_camera, null, Color.BLUE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot[0].getAction());
		// On the camera path the crop reads the file the capture was asked to write.
		assertEquals(shot[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot[1].getData());
		assertTrue(Color.blue(served()) > 240 && Color.red(served()) < 16);

		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(main).receiveResult(toInfo, shadowOf(info).getResultCode(), null);
		ImageView head = (ImageView) main.findViewById(R.id.fragMine_img_userHead);
		// The head is drawn (round corners) from the avatar URL's cached picture; the legacy
		// graphics of the host keep no pixels through a scaling matrix, so its source is checked.
		String cached = Manager.getCACHE_IMAGE_DIR() + StringUtil.MD5(UserApiService.getInstance().getUserInfo().getAvator());
		TestEnv.waitFor(() -> shadowOf(((BitmapDrawable) head.getDrawable()).getBitmap()).getDescription().contains(cached));
		// The cached file holds the latest, blue upload, not the earlier red one.
		assertTrue(Color.blue(BitmapFactory.decodeFile(cached).getPixel(50, 50)) > 240);
	}

	@Test
	public void cameraCancelledStartsNoCrop() {
		UserInfoAct info = start(UserInfoAct.class, tap(R.id.fragMine_layout_userInfo));
		info.findViewById(R.id.userInfo_layout_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.upphoto_tv_camera).performClick();
		// The camera screen returns RESULT_CANCELED, so no crop intent is started.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void userInfoFailingAfterTheTabIsGoneIsDropped() throws Exception {
		// Port 0 picks a free port; nothing on it answers the tab's request.
		try (ServerSocket silent = new ServerSocket(0)) { // a network that answers nothing
			ApiService.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			// The tab is destroyed while its user info request is still pending.
			Robolectric.buildActivity(MainAct.class, new Intent().putExtra("showIndex", 2)).setup().pause().stop().destroy();
		} // closed: the pending user info request fails
		// Closing the socket makes the request fail; the failure reaches a tab that is gone, and
		// the test passes if nothing throws.
		TestEnv.idle();
	}

	@Test
	public void avatarLoadedAfterTheTabIsGoneIsDropped() throws Exception {
		// A new user, so the avatar picture is not already in the image cache.
		TestEnv.loginNewUser("13900139000"); // an avatar address no other test loads
		UserApiService.getInstance().uploadHeadFile(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class, new Intent().putExtra("showIndex", 2));
		// Holding the server's monitor keeps it from answering until the block ends.
		synchronized (TestEnv.server()) { // the server answers once the tab is up
			c.setup();
		}
		// Waits until every submitted background task has completed, which includes the user info
		// request.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) Manager.singleThread;
		while (pool.getCompletedTaskCount() < pool.getTaskCount())
			Thread.sleep(10);
		synchronized (TestEnv.server()) { // the user info is shown, its avatar comes after the tab is gone
			// Runs the user info callback on the main looper, which starts loading the avatar.
			shadowOf(Looper.getMainLooper()).idle();
			// The tab is destroyed before the server can answer the avatar request.
			c.pause().stop().destroy();
		}
		String cached = Manager.getCACHE_IMAGE_DIR() + StringUtil.MD5(UserApiService.getInstance().getUserInfo().getAvator());
		// The picture still reaches the cache after the tab is gone, and the final idle runs its
		// callback with no tab left.
		TestEnv.waitFor(() -> new File(cached).exists());
		TestEnv.idle();
	}

	static String decodeQr(QRAccountAct act) throws Exception {
		Bitmap b = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.qrAccount_img)).getDrawable()).getBitmap();
		// Copies the shown bitmap's pixels row by row, with the bitmap's width as the row stride,
		// into the ZXing reader's input.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	@Test
	public void myQrCodeDecodesToUsersCode() throws Exception {
		String code = UserApiService.getInstance().getUserInfo().getQr_code();
		assertEquals(code, decodeQr(start(QRAccountAct.class, tap(R.id.fragMine_tv_qrCode))));
		// With no extra the screen encodes a fixed text and not the user's code.
		assertEquals("xiteng", decodeQr(start(QRAccountAct.class, new Intent())));
	}

	@Test
	public void nicknameEmptyOrUnchangedSendsNothing() {
		ModifyUserNameAct modify = start(ModifyUserNameAct.class, new Intent().putExtra("nickName", "小明"));
		EditText edt = (EditText) modify.findViewById(R.id.modifyUserName_edt_name);
		// The task count before saving; an unchanged count shows that no request was submitted.
		long tasks = ((ThreadPoolExecutor) Manager.singleThread).getTaskCount();
		edt.setText("  ");
		modify.findViewById(R.id.modifyUserName_btn_save).performClick();
		// A name of only spaces is refused with a toast, and the screen stays open.
		assertEquals("请输入新的姓名", toast());
		assertFalse(modify.isFinishing());
		edt.setText(" 小明 ");
		// " 小明 " trims to the current name, so the screen finishes with RESULT_CANCELED and sends
		// nothing.
		modify.findViewById(R.id.modifyUserName_btn_save).performClick();
		assertTrue(modify.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(modify).getResultCode());
		assertEquals(tasks, ((ThreadPoolExecutor) Manager.singleThread).getTaskCount());
	}
}
