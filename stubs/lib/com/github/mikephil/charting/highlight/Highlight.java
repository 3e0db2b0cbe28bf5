/*
 * Stand-in for MPAndroidChart 3.0.x Highlight (not served here): names a selected entry by its x
 * value (for a pie chart: the slice index) and data set index, with the axis of that data set when
 * the chart made it from a touch.
 */
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;

public class Highlight {

	private final float mX;
	private final float mY;
	private final int mDataSetIndex;
	private final int mStackIndex;
	private final YAxis.AxisDependency mAxis;

	public Highlight(float x, int dataSetIndex, int stackIndex) {
		this(x, Float.NaN, dataSetIndex, stackIndex, null);
	}

	public Highlight(float x, float y, int dataSetIndex, YAxis.AxisDependency axis) {
		this(x, y, dataSetIndex, -1, axis);
	}

	private Highlight(float x, float y, int dataSetIndex, int stackIndex, YAxis.AxisDependency axis) {
		mX = x;
		mY = y;
		mDataSetIndex = dataSetIndex;
		mStackIndex = stackIndex;
		mAxis = axis;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public int getDataSetIndex() {
		return mDataSetIndex;
	}

	public YAxis.AxisDependency getAxis() {
		return mAxis;
	}

	/** Same entry of the same data set (the y value and axis are not compared). */
	public boolean equalTo(Highlight h) {
		return h != null && h.mX == mX && h.mDataSetIndex == mDataSetIndex && h.mStackIndex == mStackIndex;
	}
}
