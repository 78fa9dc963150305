/*
 * Runs the sharing library's authorize page under Robolectric for two platforms. The test puts its
 * own listener on the Weibo platform and then opens the page, which swaps that listener for a
 * MyShareAdapter. Pressing the page's button must pass the result on to the test's listener and
 * put that listener back. The follow checkbox must appear only for Weibo.
 */
package cn.sharesdk.onekeyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyShareAdapter on the share SDK's authorize page. */
@RunWith(RobolectricTestRunner.class)
public class ShareLoginPageTest {

	/**
	 * Starts AuthorizeActivity for the named platform through create, start and resume, and
	 * returns its content root so the page's views can be searched.
	 */
	private static View open(String platform) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AuthorizeActivity.class)
				.putExtra(AuthorizeActivity.EXTRA_PLATFORM, platform);
		return Robolectric.buildActivity(AuthorizeActivity.class, it).setup().get()
				.findViewById(android.R.id.content);
	}

	/**
	 * Depth-first search in preorder that includes the root itself; gives the first view of the
	 * type, or null when the tree holds none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void sinaWeiboGetsACheckedFollowBoxAndItsResultIsForwarded() {
		final List<String> results = new ArrayList<String>();
		// Records every callback as text, so the final assert checks both which callback came and
		// that it came just once.
		PlatformActionListener app = new PlatformActionListener() {
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				results.add("complete " + plat.getName() + " " + action);
			}
			public void onError(Platform plat, int action, Throwable t) {
				results.add("error");
			}
			public void onCancel(Platform plat, int action) {
				results.add("cancel");
			}
		};
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		// The listener must be set before open, because opening the page is what swaps it for the
		// MyShareAdapter checked below.
		weibo.setPlatformActionListener(app);
		View page = open(SinaWeibo.NAME);
		assertEquals("分享", find(page, TitleLayout.class).getTvTitle().getText().toString());
		CheckedTextView follow = find(page, CheckedTextView.class);
		// The follow box starts checked and visible, and one click clears it.
		assertTrue(follow.isChecked());
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		assertFalse(follow.isChecked());

		assertTrue(weibo.getPlatformActionListener() instanceof MyShareAdapter);
		find(page, Button.class).performClick(); // the page's "授权"
		// Exactly one onComplete with the authorize action reached the test's listener, and no
		// error or cancel did.
		assertEquals("[complete SinaWeibo " + Platform.ACTION_AUTHORIZING + "]", results.toString());
		// After the result, the platform holds the test's listener again and not the wrapper.
		assertSame(app, weibo.getPlatformActionListener());

		View qzone = open(QZone.NAME);
		assertEquals("分享", find(qzone, TitleLayout.class).getTvTitle().getText().toString());
		// The QZone page shows the same title but has no follow box.
		assertNull(find(qzone, CheckedTextView.class));
	}
}
