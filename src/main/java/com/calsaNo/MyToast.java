package com.calsaNo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerix.xiteng.R;

public class MyToast {
	public static Toast toast;

	public static void showToast(Context context, String text,
			int Duration) {
		// The Toast is built once, with the application's context, and reused. Later calls only
		// swap its view, duration and offset.
		if (toast==null) {
			toast = Toast.makeText(context.getApplicationContext(), text, Duration);
		}
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Sits a third of the display height below the top, e.g. 1920 px high gives a 640 px
		// offset.
		toast.setGravity(Gravity.TOP|Gravity.CENTER,0,wm.getDefaultDisplay().getHeight()/3);
		View view = View.inflate(context, R.layout.ui_mytoast, null);
		TextView tv = (TextView) view.findViewById(R.id.myToast_tv);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		toast.setDuration(Duration);
		toast.setView(view);
		toast.show();
	}

}
