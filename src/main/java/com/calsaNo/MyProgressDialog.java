package com.calsaNo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerix.xiteng.R;

/**
 * 
 * @Description: Dialog样式

 */
public class MyProgressDialog extends Dialog {

	/**
	 * There is one shared instance. Each createDialog call replaces it, so cancle() only reaches
	 * the dialog made most recently; show() therefore closes one still showing on its screen first.
	 */
	private static MyProgressDialog customProgressDialog = null;

	public MyProgressDialog(Context context) {
		super(context);
	}

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyProgressDialog createDialog(Context context) {
		customProgressDialog = new MyProgressDialog(context,
				R.style.MyProgressDialog);
		customProgressDialog.setContentView(R.layout.ui_myprogressdialog);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return customProgressDialog;
	}

	public static MyProgressDialog createDialog(Context context, String msg) {

		customProgressDialog = new MyProgressDialog(context,
				R.style.MyProgressDialog);
		// The layout is inflated by hand so its text can be set before it becomes the content
		// view.
		View view=View.inflate(context, R.layout.ui_myprogressdialog, null);
		TextView tv = (TextView) view.findViewById(R.id.progressDialog_tv);
		tv.setText(msg);
		customProgressDialog.setContentView(view);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return customProgressDialog;
	}

	/**
	 * The frame animation starts once the window has focus. The cast needs the background of
	 * progressDialog_img to be an AnimationDrawable.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {

		if (customProgressDialog == null) {
			return;
		}

		ImageView imageView = (ImageView) customProgressDialog
				.findViewById(R.id.progressDialog_img);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	/**
	 * 弹出带文字的自定义ProgressDialog
	 * @param context
	 * @param message
	 * @param cancelable
	 */

	public static void show(Context context, String message, boolean cancelable) {
		if (customProgressDialog != null && customProgressDialog.getWindow().getDecorView().getWindowToken() != null)
			cancle(); // still on its screen; one whose screen is gone went with it
		customProgressDialog = createDialog(context, message);
		customProgressDialog.setCancelable(cancelable);
		if (customProgressDialog.isShowing())
			return;
		customProgressDialog.show();
	}

	/**
	 * 弹出自定义ProgressDialog
	 * @param context
	 * @param cancelable
	 */

	public static void show(Context context, boolean cancelable) {
		if (customProgressDialog != null && customProgressDialog.getWindow().getDecorView().getWindowToken() != null)
			cancle(); // still on its screen; one whose screen is gone went with it
		customProgressDialog = createDialog(context);
		customProgressDialog.setCancelable(cancelable);
		customProgressDialog.setCanceledOnTouchOutside(false);
		if (customProgressDialog.isShowing())
			return;
		customProgressDialog.show();
	}

	/**
	 * 关闭自定义ProgressDialog
	 */

	public static void cancle() {
		// The reference is cleared only when the dialog was showing. A dialog that is not showing
		// stays referenced.
		if (customProgressDialog != null&&customProgressDialog.isShowing()) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}
	}

}
