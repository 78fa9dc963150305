package com.sellerix.xiteng.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.User;
import com.calsaNo.MyToast;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sellerix.xiteng.R;
import com.sellerix.xiteng.TestEnv;
import com.sellerix.xiteng.act.ModifyUserNameAct;
import com.sellerix.xiteng.act.QRAccountAct;
import com.sellerix.xiteng.act.UserInfoAct;
import com.webService.UserApiService;
import com.zalrinor.util.Manager;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mine tab, user info, nickname, avatar upload and my QR code against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	@Before
	public void setUp() {
		TestEnv.setUp();
		TestEnv.login();
	}

	static <T extends Activity> T start(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ((TextView) MyToast.toast.getView().findViewById(R.id.myToast_tv)).getText().toString();
	}

	static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static UserInfoAct openUserInfo() {
		User user = UserApiService.getInstance().getUserInfo();
		return start(UserInfoAct.class, new Intent().putExtra("user", user));
	}

	/** Taps the head row and one of the dialog's choices, answers that screen, then the crop: {asked, crop}. */
	static Intent[] upload(UserInfoAct act, int choice, Intent answer, int color) {
		act.findViewById(R.id.userInfo_layout_head).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(choice).performClick();
		assertFalse(d.isShowing());
		Intent asked = shadowOf(act).getNextStartedActivity();
		shadowOf(act).receiveResult(asked, Activity.RESULT_OK, answer);
		Intent crop = shadowOf(act).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", solid(color)));
		TestEnv.idle();
		assertEquals("上传成功", toast());
		return new Intent[] { asked, crop };
	}

	static Bitmap served() throws Exception {
		String url = UserApiService.getInstance().getUserInfo().getAvator();
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void avatarUploadThroughAlbumAndCamera() throws Exception {
		UserInfoAct act = openUserInfo();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Intent[] pick = upload(act, R.id.upphoto_tv_photo, new Intent().setData(picked), Color.RED);
		assertEquals(Intent.ACTION_PICK, pick[0].getAction());
		assertEquals(picked, pick[1].getData());
		Bitmap b = served();
		assertEquals(100, b.getWidth());
		assertEquals(255, Color.red(b.getPixel(50, 50)), 8);
		assertEquals(0, Color.green(b.getPixel(50, 50)), 8);

		Intent[] shot = upload(act, R.id.upphoto_tv_camera, null, Color.BLUE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot[0].getAction());
		assertEquals(shot[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot[1].getData());
		b = served();
		assertEquals(255, Color.blue(b.getPixel(50, 50)), 8);
		assertEquals(0, Color.red(b.getPixel(50, 50)), 8);
	}

	@Test
	public void userInfoAndNicknameChange() {
		UserInfoAct info = openUserInfo();
		assertEquals(TestEnv.PHONE, text(info, R.id.userInfo_tv_account));
		assertEquals(TestEnv.PHONE, text(info, R.id.userInfo_tv_bindPhoneNum));
		assertEquals("小明", text(info, R.id.userInfo_tv_name));

		info.findViewById(R.id.userInfo_layout_name).performClick();
		Intent toModify = shadowOf(info).getNextStartedActivity();
		assertEquals("小明", toModify.getStringExtra("nickName"));
		ModifyUserNameAct modify = start(ModifyUserNameAct.class, toModify);
		((EditText) modify.findViewById(R.id.modifyUserName_edt_name)).setText("小红");
		modify.findViewById(R.id.modifyUserName_btn_save).performClick();
		TestEnv.idle();
		assertTrue(modify.isFinishing());
		assertEquals("小红", UserApiService.getInstance().getUserInfo().getNick_name());
		assertEquals(1, shadowOf(modify).getResultCode());

		shadowOf(info).receiveResult(toModify, 1, shadowOf(modify).getResultIntent());
		assertEquals("小红", text(info, R.id.userInfo_tv_name));
		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
		assertEquals(1, shadowOf(info).getResultCode());
	}

	@Test
	public void nicknameEmptyOrUnchangedSendsNothing() {
		ModifyUserNameAct modify = start(ModifyUserNameAct.class, new Intent().putExtra("nickName", "小明"));
		EditText edt = (EditText) modify.findViewById(R.id.modifyUserName_edt_name);
		long tasks = ((ThreadPoolExecutor) Manager.singleThread).getTaskCount();
		edt.setText("  ");
		modify.findViewById(R.id.modifyUserName_btn_save).performClick();
		assertEquals("请输入新的姓名", toast());
		assertFalse(modify.isFinishing());
		edt.setText(" 小明 ");
		modify.findViewById(R.id.modifyUserName_btn_save).performClick();
		assertTrue(modify.isFinishing());
		assertEquals(tasks, ((ThreadPoolExecutor) Manager.singleThread).getTaskCount());
		assertEquals(0, shadowOf(modify).getResultCode());
	}

	static String decodeQr(QRAccountAct act) throws Exception {
		Bitmap b = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.qrAccount_img)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	@Test
	public void myQrCodeDecodesToUsersCode() throws Exception {
		String code = UserApiService.getInstance().getUserInfo().getQr_code();
		assertEquals(code, decodeQr(start(QRAccountAct.class, new Intent().putExtra("qr_code_account", code))));
		assertEquals("xiteng", decodeQr(start(QRAccountAct.class, new Intent())));
	}
}
