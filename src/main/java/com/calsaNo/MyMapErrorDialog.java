/*
 * Alert dialog shown after a map error, with one button whose click handler the caller supplies.
 */
package com.calsaNo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sellerix.xiteng.R;

/**
 * 地图报错后的提示对话框
 */
public class MyMapErrorDialog extends AlertDialog {

	Context context;
	Button btn_ok;

	public MyMapErrorDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * onCreate runs on the first show(), so setOnBtnOkClickListener must be called after show().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_map_error);
		btn_ok = (Button) findViewById(R.id.mymap_btn_cancle);
	}

	/**
	 * Replaces any earlier listener on the button; nothing in this class dismisses the dialog, so
	 * the listener must do that if it should close.
	 */
	public void setOnBtnOkClickListener(View.OnClickListener listener) {
		btn_ok.setOnClickListener(listener);
	}
}
