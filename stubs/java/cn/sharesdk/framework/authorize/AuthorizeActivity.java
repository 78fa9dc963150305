/*
 * The page looks up the shared platform object by its extra, where an unknown name throws, and
 * builds the adapter by reflection, or the base adapter when the meta-data is absent, with any
 * failure rethrown as RuntimeException. It then lays out the title, body and web view, and only
 * after setContentView hands the views to the adapter and calls its onCreate. Size changes of the
 * body go to the adapter's onResize.
 */
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;

/**
 * Stand-in for the share SDK's authorize page of a platform (extra "platform": its name). It
 * creates the adapter named by its manifest meta-data "AuthorizeAdapter", gives it the page's
 * views and calls its hooks. The web body shows a note instead of the platform's sign-in page;
 * "授权" reports a finished authorization to the platform's listener, back reports a cancel.
 * Nothing is sent anywhere.
 */
public class AuthorizeActivity extends Activity implements View.OnClickListener {

	public static final String EXTRA_PLATFORM = "platform";

	private Platform platform;
	private AuthorizeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		platform = ShareSDK.getPlatform(getIntent().getStringExtra(EXTRA_PLATFORM));
		adapter = createAdapter();

		TitleLayout title = new TitleLayout(this);
		title.getTvTitle().setText(platform.getName());
		Button btnAuthorize = new Button(this);
		btnAuthorize.setText("授权");
		btnAuthorize.setOnClickListener(this);
		title.addView(btnAuthorize);

		RelativeLayout body = new RelativeLayout(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				adapter.onResize(w, h, oldw, oldh);
			}
		};
		LinearLayout llBody = new LinearLayout(this);
		llBody.setOrientation(LinearLayout.VERTICAL);
		WebView webBody = new WebView(this);
		webBody.loadData("<p>" + platform.getName() + "</p>", "text/html; charset=utf-8", "utf-8");
		llBody.addView(webBody, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		body.addView(llBody, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		page.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(page);

		adapter.setPage(this, platform, title, body, webBody);
		adapter.onCreate();
	}

	private AuthorizeAdapter createAdapter() {
		try {
			Bundle meta = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA).metaData;
			String name = meta == null ? null : meta.getString("AuthorizeAdapter");
			return name == null ? new AuthorizeAdapter()
					: (AuthorizeAdapter) Class.forName(name).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onClick(View v) {
		Log.i(ShareSDK.TAG, "authorized " + platform.getName() + " (nothing sent)");
		PlatformActionListener listener = platform.getPlatformActionListener();
		if (listener != null) {
			listener.onComplete(platform, Platform.ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		PlatformActionListener listener = platform.getPlatformActionListener();
		if (listener != null) {
			listener.onCancel(platform, Platform.ACTION_AUTHORIZING);
		}
		super.onBackPressed();
	}
}
