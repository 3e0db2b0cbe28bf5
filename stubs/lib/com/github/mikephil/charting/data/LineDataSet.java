/*
 * Stand-in for MPAndroidChart 3.0.x LineDataSet (not served here): a series drawn as a line,
 * straight or smoothed, with optional circles on the points and an optional filled area below.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

	public enum Mode {
		LINEAR, CUBIC_BEZIER
	}

	private Mode mMode = Mode.LINEAR;
	private int mCircleColor = Color.rgb(140, 234, 255);
	private float mCircleRadius = 4f;
	private boolean mDrawCircles = true;
	private boolean mDrawFilled = false;
	private int mFillColor = Color.rgb(140, 234, 255);
	private float mLineWidth = 1f;

	public LineDataSet(List<Entry> values, String label) {
		super(values, label);
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public Mode getMode() {
		return mMode;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	public int getCircleColor() {
		return mCircleColor;
	}

	/** Radius in dp. */
	public void setCircleRadius(float radius) {
		mCircleRadius = radius;
	}

	public float getCircleRadius() {
		return mCircleRadius;
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public boolean isDrawCirclesEnabled() {
		return mDrawCircles;
	}

	public void setDrawFilled(boolean filled) {
		mDrawFilled = filled;
	}

	public boolean isDrawFilledEnabled() {
		return mDrawFilled;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public int getFillColor() {
		return mFillColor;
	}

	/** Width in dp. */
	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}
}
