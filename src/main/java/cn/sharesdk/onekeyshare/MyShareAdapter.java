/*
 * Wraps a platform's authorization screen: it retitles the page, takes over the platform's action
 * listener for one callback, and for Sina Weibo adds a checked, toggleable row under the web body.
 * onCreate saves the listener already set on the platform into backListener and installs this
 * adapter in its place. Whichever callback fires first (onError, onComplete or onCancel) puts
 * backListener back on the platform and then passes an outcome on to it. onResize hides or shows
 * the added row depending on how far the view height shrank.
 */
package cn.sharesdk.onekeyshare;

import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.sina.weibo.SinaWeibo;

import java.util.HashMap;

public class MyShareAdapter extends AuthorizeAdapter implements View.OnClickListener, PlatformActionListener {

	/**
	 * Only set for Sina Weibo, so it stays null on other platforms; onResize checks for that.
	 */
	private CheckedTextView ctvFollow;
	/**
	 * Listener that was on the platform before onCreate replaced it; each callback puts it back so
	 * later actions reach it and not this adapter.
	 */
	private PlatformActionListener backListener;

	public void onCreate() {
		getTitleLayout().getTvTitle().setText("分享");
		String platName = getPlatformName();
		backListener = getPlatform().getPlatformActionListener();
		// Must come after reading the old listener on the line above, or backListener would end up
		// pointing at this adapter itself.
		getPlatform().setPlatformActionListener(this);
		if(SinaWeibo.NAME.equals(platName)) {
			initUi(platName);
		}
	}

	/**
	 * Builds the row, appends it to the body's first child, and slides the row and the web body up
	 * into place.
	 */
	private void initUi(String platName) {
		ctvFollow = new CheckedTextView(getActivity());
		// Starts checked, so the row is on unless the user taps it.
		ctvFollow.setChecked(true);
		int dp_10 =  R.dipToPx(getActivity(), 10);
		ctvFollow.setCompoundDrawablePadding(dp_10);
		ctvFollow.setGravity(Gravity.CENTER_VERTICAL);
		ctvFollow.setPadding(dp_10, dp_10, dp_10, dp_10);
		ctvFollow.setTextColor(0xff909090);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ctvFollow.setLayoutParams(lp);

		// Assumes the body view's first child is a LinearLayout; any other type fails this cast.
		LinearLayout llBody = (LinearLayout) getBodyView().getChildAt(0);
		llBody.addView(ctvFollow);
		ctvFollow.setOnClickListener(this);
		// Zero specs mean UNSPECIFIED, so the row reports its natural height before it has been
		// laid out.
		ctvFollow.measure(0, 0);
		int height = ctvFollow.getMeasuredHeight();
		// Starts each view `height` pixels below its resting place and moves it up to zero offset
		// over one second, so both slide in by the row's height.
		TranslateAnimation animShow = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.ABSOLUTE, height,
				TranslateAnimation.ABSOLUTE, 0);
		animShow.setDuration(1000);
		getWebBody().startAnimation(animShow);
		ctvFollow.startAnimation(animShow);
	}

	/**
	 * An authorization error is passed on as an error; an error from any other action is reported
	 * to backListener as a completed authorization with a null result.
	 */
	public void onError(Platform plat, int action, Throwable t) {
		if(action == Platform.ACTION_AUTHORIZING) {
			plat.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onError(plat, action, t);
			}
			
		}else{
			plat.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onComplete(plat, Platform.ACTION_AUTHORIZING, null);
			}
			
		}
	}

	/**
	 * Both branches do the same thing: whatever the action, backListener gets onComplete with
	 * ACTION_AUTHORIZING and a null result map; the original res is not passed on.
	 */
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (action == 6) {
		
			plat.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onComplete(plat, Platform.ACTION_AUTHORIZING, null);
			}
		} else {
			plat.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onComplete(plat, Platform.ACTION_AUTHORIZING, null);
			}
		}
	}

	public void onCancel(Platform plat, int action) {
		// Restored before either branch, so the platform is handed back even when backListener is
		// null.
		plat.setPlatformActionListener(backListener);
		// Only a cancelled authorization is passed on as a cancel; a cancel of any other action is
		// reported as a completed authorization.
		if(action == Platform.ACTION_AUTHORIZING) {
			if (backListener != null) {
				backListener.onCancel(plat, action);
			}
		} else {
			if (backListener != null) {
				backListener.onComplete(plat, Platform.ACTION_AUTHORIZING, null);
			}
		}
	}
	public void onClick(View v) {
		// Only ctvFollow is registered for clicks, so the cast holds; each tap flips the checked
		// state.
		CheckedTextView ctv = (CheckedTextView) v;
		ctv.setChecked(!ctv.isChecked());
	}


	/**
	 * A height drop of more than 100 pixels hides the row; for example, 1200 to 700 is a 500 drop
	 * and hides it, while 1200 to 1150 keeps it shown. Any growth also shows it.
	 */
	public void onResize(int w, int h, int oldw, int oldh) {
		if (ctvFollow != null) {
			if (oldh - h > 100) {
				ctvFollow.setVisibility(View.GONE);
			} else {
				ctvFollow.setVisibility(View.VISIBLE);
			}
		}
	}

}
