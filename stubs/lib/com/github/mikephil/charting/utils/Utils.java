/*
 * Stand-in for MPAndroidChart 3.0.x Utils (not served here): the dp to pixel conversion that the
 * other stand-in classes use for sizes given in dp.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {

	private Utils() {
	}

	public static float convertDpToPixel(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
