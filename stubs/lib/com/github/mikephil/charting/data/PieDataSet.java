/*
 * Stand-in for MPAndroidChart 3.0.x PieDataSet (not served here): the slices of a pie chart and
 * the gap drawn between them.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

	private float mSliceSpace = 0f;

	public PieDataSet(List<PieEntry> values, String label) {
		super(values, label);
	}

	/** Gap between slices in dp. */
	public void setSliceSpace(float spaceDp) {
		mSliceSpace = Math.max(0f, Math.min(20f, spaceDp));
	}

	public float getSliceSpace() {
		return mSliceSpace;
	}
}
