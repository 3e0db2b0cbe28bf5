/*
 * Stand-in for MPAndroidChart 3.0.x ViewPortHandler (not served here): the area of the chart that
 * holds the data, handed to value formatters while the values are drawn.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

	private final RectF mContentRect = new RectF();

	public RectF getContentRect() {
		return mContentRect;
	}
}
