/*
 * Reads screen size and density from the context's current display metrics on every call; nothing
 * is cached.
 */
package org.ixnozo.question.ui.utils;

import android.content.Context;

public class DensityUtils {

	public static int getDeviceWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDeviceHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Density-independent pixels to pixels, rounded: 8dp at density 2 gives 16px.
	 */
	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive values to nearest: 3dp at density 1.5 is
		// 4.5, and 4.5 plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
