/*
 * Stand-in for MPAndroidChart 3.0.x ChartData (not served here): the data sets a chart shows.
 * Every data set in this app is a DataSet, which is what the chart draws from.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {

	protected final List<T> mDataSets;

	protected ChartData(List<T> dataSets) {
		mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	public int getDataSetCount() {
		return mDataSets.size();
	}

	public T getDataSetByIndex(int index) {
		if (index < 0 || index >= mDataSets.size()) return null;
		return mDataSets.get(index);
	}

	/** The data set at the index as the chart draws it. */
	public DataSet<?> getSet(int index) {
		return (DataSet<?>) mDataSets.get(index);
	}

	public void addDataSet(T d) {
		if (d != null) mDataSets.add(d);
	}

	/** Applies to the data sets held now, not to ones added later. */
	public void setValueFormatter(IValueFormatter f) {
		if (f == null) return;
		for (int i = 0; i < mDataSets.size(); i++) {
			getSet(i).setValueFormatter(f);
		}
	}

	public int getEntryCount() {
		int n = 0;
		for (int i = 0; i < mDataSets.size(); i++) n += getSet(i).getEntryCount();
		return n;
	}

	/** The entry of the highlighted data set closest to the highlight's x. */
	public Entry getEntryForHighlight(Highlight h) {
		if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= mDataSets.size()) return null;
		return getSet(h.getDataSetIndex()).getEntryForXValue(h.getX());
	}
}
