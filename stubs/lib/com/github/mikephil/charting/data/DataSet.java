/*
 * Stand-in for MPAndroidChart 3.0.x DataSet (not served here): the entries of one series and how
 * they are drawn (colours, value text, value formatter, the y axis they belong to). The list given
 * to the constructor is kept, not copied, so later changes to it show in the chart.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

	protected List<T> mValues;
	private final String mLabel;
	private int[] mColors = { Color.rgb(140, 234, 255) };
	private boolean mDrawValues = true;
	private int mValueTextColor = Color.BLACK;
	private float mValueTextSize = Utils.convertDpToPixel(9f);
	private IValueFormatter mValueFormatter;
	private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

	public DataSet(List<T> values, String label) {
		mValues = values != null ? values : new ArrayList<T>();
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

	public List<T> getValues() {
		return mValues;
	}

	public int getEntryCount() {
		return mValues.size();
	}

	public T getEntryForIndex(int index) {
		return mValues.get(index);
	}

	public boolean addEntry(T e) {
		if (e == null) return false;
		return mValues.add(e);
	}

	public void clear() {
		mValues.clear();
	}

	public int getEntryIndex(Entry e) {
		return mValues.indexOf(e);
	}

	/** The entry whose x is closest to the given x, null when there is none. */
	public T getEntryForXValue(float x) {
		T best = null;
		for (T e : mValues) {
			if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
		}
		return best;
	}

	public void setColor(int color) {
		mColors = new int[] { color };
	}

	public void setColors(int... colors) {
		mColors = colors.clone();
	}

	/** Colours repeat when there are more entries than colours. */
	public int getColor(int index) {
		return mColors[index % mColors.length];
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return mDrawValues;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public int getValueTextColor() {
		return mValueTextColor;
	}

	/** Size in dp. */
	public void setValueTextSize(float size) {
		mValueTextSize = Utils.convertDpToPixel(size);
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}

	public void setValueFormatter(IValueFormatter f) {
		mValueFormatter = f;
	}

	/** The formatter set by the caller, or one that writes whole numbers plainly and others with one decimal. */
	public IValueFormatter getValueFormatter() {
		if (mValueFormatter != null) return mValueFormatter;
		return (value, entry, dataSetIndex, viewPortHandler) -> value == Math.rint(value)
				? String.valueOf((long) value) : String.format("%.1f", value);
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		mAxisDependency = dependency;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return mAxisDependency;
	}
}
