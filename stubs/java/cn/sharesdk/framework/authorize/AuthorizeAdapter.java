package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.TitleLayout;

/**
 * Stand-in for the share SDK's authorize page adapter: the app's subclass, named in the
 * manifest, gets the authorize page's views and its hooks (see AuthorizeActivity).
 */
public class AuthorizeAdapter {

	private Activity activity;
	private Platform platform;
	private TitleLayout titleLayout;
	private RelativeLayout bodyView;
	private View webBody;

	void setPage(Activity activity, Platform platform, TitleLayout titleLayout,
			RelativeLayout bodyView, View webBody) {
		this.activity = activity;
		this.platform = platform;
		this.titleLayout = titleLayout;
		this.bodyView = bodyView;
		this.webBody = webBody;
	}

	/** Called once the page's views are set. */
	public void onCreate() {
	}

	/** Called when the page's body changes size (e.g. the soft keyboard opens). */
	public void onResize(int w, int h, int oldw, int oldh) {
	}

	public Activity getActivity() {
		return activity;
	}

	public Platform getPlatform() {
		return platform;
	}

	public String getPlatformName() {
		return platform.getName();
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	public RelativeLayout getBodyView() {
		return bodyView;
	}

	public View getWebBody() {
		return webBody;
	}
}
