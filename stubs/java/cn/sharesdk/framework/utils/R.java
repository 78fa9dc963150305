package cn.sharesdk.framework.utils;

import android.content.Context;

/**
 * Stand-in for the share SDK's resource helper: only the dip to pixel conversion.
 */
public class R {

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
