/*
 * Stand-in for MPAndroidChart 3.0.x LimitLine (not served here): a line across the chart at a
 * fixed axis value, with an optional label.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {

	public enum LimitLabelPosition {
		RIGHT_TOP
	}

	private final float mLimit;
	private String mLabel;
	private int mLineColor = Color.rgb(237, 91, 91);
	private float mLineWidth = 2f;
	private LimitLabelPosition mLabelPosition = LimitLabelPosition.RIGHT_TOP;

	public LimitLine(float limit, String label) {
		mLimit = limit;
		mLabel = label;
	}

	public float getLimit() {
		return mLimit;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabelPosition(LimitLabelPosition pos) {
		mLabelPosition = pos;
	}

	public LimitLabelPosition getLabelPosition() {
		return mLabelPosition;
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public int getLineColor() {
		return mLineColor;
	}

	/** Width in dp, kept between 0.2 and 12. */
	public void setLineWidth(float width) {
		mLineWidth = Math.max(0.2f, Math.min(12f, width));
	}

	public float getLineWidth() {
		return mLineWidth;
	}
}
