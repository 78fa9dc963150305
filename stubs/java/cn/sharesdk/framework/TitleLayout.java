package cn.sharesdk.framework;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the share SDK's page title bar: a title text; the page adds its buttons.
 */
public class TitleLayout extends LinearLayout {

	private TextView tvTitle;

	public TitleLayout(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		tvTitle = new TextView(context);
		tvTitle.setTextSize(18);
		tvTitle.setPadding(20, 20, 20, 20);
		addView(tvTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
