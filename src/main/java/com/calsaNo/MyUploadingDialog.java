/*
 * Bottom-anchored dialog offering album, camera and cancel. Cancel dismisses it by itself, while
 * the two photo choices react only to listeners the caller sets once the dialog has been shown.
 */
package com.calsaNo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellerix.xiteng.R;

/**
 * 上传头像的选择框：相册、拍照、取消。
 */
public class MyUploadingDialog extends Dialog {

	TextView tv_photo, tv_camera;
	Button btn_cancle;

	public MyUploadingDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	/**
	 * The views are bound on the first show(), so the setters below must be called after show().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_upphoto);
		// Anchors the dialog window to the bottom of the screen instead of the default centre.
		getWindow().setGravity(Gravity.BOTTOM);
		tv_photo = (TextView) findViewById(R.id.upphoto_tv_photo);
		tv_camera = (TextView) findViewById(R.id.upphoto_tv_camera);
		btn_cancle = (Button) findViewById(R.id.upphoto_btn_cancle);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 相册
	 */
	public void setOnBtn1(View.OnClickListener listener) {
		// Tapping this does not dismiss the dialog; the listener must call dismiss() if the sheet
		// should close.
		tv_photo.setOnClickListener(listener);
	}

	/**
	 * 拍照
	 */
	public void setOnBtn2(View.OnClickListener listener) {
		// As with the album choice, the listener decides whether the dialog closes.
		tv_camera.setOnClickListener(listener);
	}
}
