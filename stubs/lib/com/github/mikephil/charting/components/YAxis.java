/*
 * Stand-in for MPAndroidChart 3.0.x YAxis (not served here): a vertical axis, on the left or on the
 * right; each data set is scaled against the axis it depends on.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	private final AxisDependency mAxisDependency;

	public YAxis(AxisDependency position) {
		mAxisDependency = position;
	}

	public AxisDependency getAxisDependency() {
		return mAxisDependency;
	}

	/** true starts the axis at 0; false drops a minimum of 0, so a minimum other than 0 stays. */
	public void setStartAtZero(boolean startAtZero) {
		if (startAtZero) {
			setAxisMinimum(0f);
		} else if (mCustomAxisMin && mAxisMinimum == 0f) {
			mCustomAxisMin = false;
		}
	}
}
