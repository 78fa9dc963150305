/*
 * Wraps an AlertDialog around the ui_mydialog layout, with a title, a message and two buttons
 * whose text, visibility and click handling the caller sets. onCreate looks up the views, and it
 * runs only when the dialog is first shown, so every setter must be called after show(); before
 * that the view fields are null. For a one-button dialog, set the ok button before the cancel
 * button, because hiding cancel adjusts ok's margin only while ok is visible.
 */
package com.calsaNo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellerix.xiteng.R;

public class MyDialog extends AlertDialog {

	
	
	Context context;
	TextView tv_message,tv_title;
	Button btn_ok,btn_cancle,btn_local;
	public MyDialog(Context context) {
		super(context);
		this.context=context;
	}
	public MyDialog(Context context,int theme) {
		super(context,theme);
		this.context=context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_mydialog);
		btn_cancle=(Button)findViewById(R.id.mydialog_btn_cancle);
		btn_ok=(Button)findViewById(R.id.mydialog_btn_ok);
		tv_message=(TextView)findViewById(R.id.mydialog_tv_message);
		tv_title=(TextView)findViewById(R.id.mydialog_tv_title);
	}
	/**
	 * 设置消息主体。
	 * @param message	输入的消息
	 */
	public void setMessage(String message) {
		// Null or empty text hides the message with GONE, so it takes no space; any other text
		// shows it in a fixed grey.
		if (message!=null&&!message.equals("")) {
			tv_message.setVisibility(View.VISIBLE);
			tv_message.setTextColor(Color.parseColor("#888888"));
			tv_message.setText(message);
		}else {
			tv_message.setVisibility(View.GONE);
		}
	};
	/**
	 * 设置消息显示位置。
	 * @param gravity	对齐方式
	 */
	public void setMessageGrivaty(int gravity){
		tv_message.setGravity(gravity);
	}
	/**
	 * 内边距
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setMessagePadding( int left, int top, int right,int bottom){
		tv_message.setPadding(left, top, right, bottom);
	}
	/**
	 * 设置标题
	 * @param title
	 */
	public void setTitle(String title){
		tv_title.setText(title);
	}
	public void setTitleTextColor(String colorRGB){
		// Color.parseColor expects a form such as "#RRGGBB" and throws IllegalArgumentException on
		// text it cannot parse.
		tv_title.setTextColor(Color.parseColor(colorRGB));
	}
	/**
	 * 设置第二个按钮的监听事件。
	 * @param text	按钮文字，为空字符串时隐藏按钮
	 * @param listener	按钮点击事件
	 */
	public void setOnBtnOkClickListener(String text,View.OnClickListener listener) {
		// Only the empty string hides the button; any other value, including null, shows it with
		// that text and listener.
		if ("".equals(text)) {
			btn_ok.setVisibility(View.GONE);
		}else {
			btn_ok.setVisibility(View.VISIBLE);
			btn_ok.setText(text);
			btn_ok.setOnClickListener(listener);
		}
	};
	/**
	 * 设置第一个按钮的监听事件。
	 * @param text	按钮文字，为空字符串时隐藏按钮
	 * @param listener	按钮点击事件
	 */
	public void setOnBtnCancelClickListener(String text,View.OnClickListener listener) {
		if ("".equals(text)) {
			btn_cancle.setVisibility(View.GONE);
			// With cancel gone, the ok button's right margin is zeroed so it reaches the edge; the
			// cast requires its parent to be a LinearLayout.
			if (btn_ok.getVisibility()==View.VISIBLE) {
				LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) btn_ok.getLayoutParams();
				lp.rightMargin=0;
				btn_ok.setLayoutParams(lp);
			}
		}else {
			btn_cancle.setVisibility(View.VISIBLE);
			btn_cancle.setText(text);
			btn_cancle.setOnClickListener(listener);
		}
	}
}
