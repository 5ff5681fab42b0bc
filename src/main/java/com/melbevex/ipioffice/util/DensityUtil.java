/*
 * Converts dp to pixels through AppHelper and reads the screen's current pixel width and height
 * from the display metrics.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;

/**
 * 尺寸换算与屏幕尺寸
 */
public class DensityUtil {

	public static int dpToPx(Context context, float dp) {
		return AppHelper.dpToPx(context, dp);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
