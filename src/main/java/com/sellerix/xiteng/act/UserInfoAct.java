/*
 * Shows the user's avatar, nickname, login name and bound phone number from the User passed in the
 * "user" extra, and lets the user change the nickname or the avatar. To change the avatar, a
 * dialog offers the gallery (upSendpicture) or the camera (getPhoto). Both results go through
 * startPhotoZoom, which asks a crop activity for a square bitmap returned inline. onActivityResult
 * stores that bitmap in bitmap_up, and getServiceData uploads it on Manager.singleThread, then
 * signals handler, which updates the screen on the UI thread. A new nickname comes back from
 * ModifyUserNameAct into newNickName, and finishAcitity reports either change to the caller with
 * result code 1.
 */
package com.sellerix.xiteng.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.BaseBean;
import com.bean.User;
import com.sellerix.xiteng.R;
import com.zalrinor.util.ImageHelper;
import com.zalrinor.util.ImageHelper.ImageCallback;
import com.zalrinor.util.Manager;
import com.zalrinor.util.StringUtil;
import com.calsaNo.MyProgressDialog;
import com.calsaNo.MyToast;
import com.calsaNo.MyUploadingDialog;
import com.webService.UserApiService;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 用户信息页面。
 */
public class UserInfoAct extends BaseAct implements OnClickListener {

	/**
	 * Avatar view, set first by the async avatar load in initViews and again after a successful
	 * upload.
	 */
	private ImageView img_head;
	// 上传头像的返回结果
	private BaseBean resultBean;
	/**
	 * Default head image, passed with every loaded or uploaded bitmap to
	 * ImageHelper.getRoundCornerBitmap.
	 */
	private Bitmap defalutBitmap;

	/**
	 * Stays null when the extra is missing; the views are then left unfilled and tapping the
	 * nickname row does nothing.
	 */
	User user;

	TextView tv_nickName;
	/**
	 * Empty until ModifyUserNameAct returns a name; once non-empty, it marks the nickname as
	 * changed for finishAcitity and is passed back into the editor next time.
	 */
	String newNickName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_userinfo);

		// The user must be read before initViews, because initViews fills the views from it.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("user")) {
			user = (User) bundle.get("user");
		}

		// Loaded before initViews because the avatar callback there needs defalutBitmap.
		BitmapDrawable bd = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.defualt_user_head));
		defalutBitmap = bd.getBitmap();
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		findViewById(R.id.userInfo_layout_head).setOnClickListener(this);
		findViewById(R.id.userInfo_layout_name).setOnClickListener(this);

		img_head = (ImageView) findViewById(R.id.userInfo_img_head);
		TextView tv_account = (TextView) findViewById(R.id.userInfo_tv_account);
		TextView tv_bindPhoneNum = (TextView) findViewById(R.id.userInfo_tv_bindPhoneNum);
		tv_nickName = (TextView) findViewById(R.id.userInfo_tv_name);

		if (user != null) {
			// The callback rounds the loaded bitmap together with the default head before showing
			// it.
			ImageHelper.loadBitmap(user.getAvator(), new ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(
							UserInfoAct.this, defalutBitmap, bitmap);
					img_head.setImageBitmap(roundCornerBitmap);
				}
			});

			tv_nickName.setText(user.getNick_name());
			tv_account.setText(user.getLogin_name());
			tv_bindPhoneNum.setText(user.getBind_phone_num());
		}
	}

	@Override
	protected void updateViews() {
	}

	@Override
	protected void getServiceData() {
		// The progress dialog is cancelled in handler, which always gets message 0 because
		// sendEmptyMessage runs after the try/catch, even when the upload throws.
		MyProgressDialog.show(this, true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				try {
					resultBean = UserApiService.getInstance().uploadHeadFile(
							bitmap_up);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finishAcitity();
			break;
		case R.id.userInfo_layout_head:
			// The sheet is shown first and then stretched to the full screen width through its
			// window attributes.
			final MyUploadingDialog mDialog = new MyUploadingDialog(this);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();

			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
			WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
			lp.width = display.getWidth(); // 设置宽度
			mDialog.getWindow().setAttributes(lp);

			// 打开相册
			mDialog.setOnBtn1(new OnClickListener() {
				@Override
				public void onClick(View v) {
					upSendpicture();
					mDialog.dismiss();
				}
			});
			// 打开摄像头
			mDialog.setOnBtn2(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhoto();
					mDialog.dismiss();
				}
			});
			break;
		case R.id.userInfo_layout_name:
			if (user != null) {
				Intent it = new Intent(UserInfoAct.this,
						ModifyUserNameAct.class);
				// Passes the latest name: the edited one once there is one, otherwise the name
				// from user.
				it.putExtra("nickName", newNickName.equals("") ? user.getNick_name() : newNickName);
				startActivityForResult(it, INTENT_TO_MODIFY_NICKNAME);
			}
			break;

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down half of Back is taken over, so the result code is set before the page
		// closes.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 自定义监听关闭事件。
			finishAcitity();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private void finishAcitity() {
		// Result 1 tells the caller that the nickname or the avatar changed; if the user only
		// viewed the page, no result is set.
		if (StringUtil.isNotNull(newNickName)
				|| (resultBean != null && resultBean.isResult())) {
			setResult(1);
		}
		finish();
	}

	/**
	 * Created on the UI thread, so handleMessage can touch views; it has three outcomes: upload
	 * succeeded, server refused with a message, or no result at all.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyProgressDialog.cancle();
			if (resultBean != null) {
				if (resultBean.isResult()) {
					// On success, bitmap_up is replaced by its rounded version, which is what the
					// view shows.
					bitmap_up = ImageHelper.getRoundCornerBitmap(
							UserInfoAct.this, defalutBitmap, bitmap_up);
					img_head.setImageBitmap(bitmap_up);
					MyToast.showToast(UserInfoAct.this, "上传成功", Toast.LENGTH_SHORT);
				} else {
					MyToast.showToast(UserInfoAct.this,
							resultBean.getError_description(),
							Toast.LENGTH_SHORT);
				}
			} else {
				MyToast.showToast(UserInfoAct.this,
						getResources().getString(R.string.net_error),
						Toast.LENGTH_SHORT);
			}
		}
	};

	// ================================================= 照相服务

	private static final int PHOTO_GRAPH = 5;// 拍照
	/**
	 * The request codes tell apart the gallery pick, camera shot, crop and nickname results in
	 * onActivityResult; a gallery pick leads on to cropping.
	 */
	private static final int PHOTO_ZOOM = 2; // 缩放
	private static final String IMAGE_UNSPECIFIED = "image/*";
	private static final int PHOTO_RESOULT = 3;// 结果
	private static final int INTENT_TO_MODIFY_NICKNAME = 4;
	/**
	 * Cropped avatar returned by the crop activity; this is the bitmap that getServiceData
	 * uploads.
	 */
	private Bitmap bitmap_up;
	/**
	 * Camera output file, set by getPhoto and read when the PHOTO_GRAPH result arrives.
	 */
	private File file;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The nickname editor signals a change with any positive result code.
		if (requestCode == INTENT_TO_MODIFY_NICKNAME && resultCode > 0) {
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.containsKey("newNickName")) {
				newNickName = bundle.getString("newNickName");
				tv_nickName.setText(newNickName);
			}
		}

		// Checked before the null-data return, because with EXTRA_OUTPUT the camera may return no
		// Intent; the photo is read from file instead.
		if (requestCode == PHOTO_GRAPH && resultCode == RESULT_OK) { // 如果是直接从相机获取
			startPhotoZoom(Uri.fromFile(file));
		}

		if (data == null) {
			return;
		}

		if (requestCode == PHOTO_ZOOM) { // 读取相册缩放图片
			startPhotoZoom(data.getData());
		}

		if (requestCode == PHOTO_RESOULT) { // 处理结果
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The crop was asked for return-data, so the bitmap arrives in the "data" extra.
				bitmap_up = extras.getParcelable("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap_up.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				getServiceData();
			}
		}
	}

	// 打开相册
	private void upSendpicture() {
		// Picks from the shared external image store; the chosen Uri comes back as data.getData().
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTO_ZOOM);
	}

	// 获取照片
	private void getPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Earlier *_temp.jpg files in the storage root are deleted first, so repeated captures do
		// not pile up.
		String path = Environment.getExternalStorageDirectory().toString();
		File f = new File(path); // 删除SD卡根目录中的 _temp.jpg 文件
		// listFiles returns null when the storage root cannot be listed, and that case ends in the
		// no-SD-card toast.
		if (f != null && f.listFiles() != null) {
			for (File fileDel : f.listFiles()) {
				if (fileDel != null && fileDel.toString().endsWith("_temp.jpg")) {
					fileDel.delete();
				}
			}
			// 指定调用相机拍照后照片的存放路径
			file = new File(Environment.getExternalStorageDirectory() + "/"
					+ System.currentTimeMillis() + "_temp.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, PHOTO_GRAPH);
		} else {
			MyToast.showToast(this, "未检测到SD卡", Toast.LENGTH_SHORT);
		}

	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a 1:1 crop scaled to 100x100, returned inline as a bitmap instead of a file;
		// the result arrives as PHOTO_RESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // X方向上的比例
		intent.putExtra("aspectY", 1); // Y方向上的比例
		intent.putExtra("outputX", 100); // 裁剪区的宽
		intent.putExtra("outputY", 100); // 裁剪区的高
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESOULT);
	}

}
