/*
 * Stand-in for MPAndroidChart 3.0.x PieData (not served here): the one data set of a PieChart. A
 * highlight's x is the index of the slice.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;

public class PieData extends ChartData<PieDataSet> {

	public PieData(PieDataSet dataSet) {
		super(new ArrayList<PieDataSet>());
		addDataSet(dataSet);
	}

	public PieDataSet getDataSet() {
		return mDataSets.isEmpty() ? null : mDataSets.get(0);
	}

	@Override
	public Entry getEntryForHighlight(Highlight h) {
		PieDataSet set = getDataSet();
		int index = (int) h.getX();
		if (set == null || index < 0 || index >= set.getEntryCount()) return null;
		return set.getEntryForIndex(index);
	}
}
