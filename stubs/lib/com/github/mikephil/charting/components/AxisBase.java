/*
 * Stand-in for MPAndroidChart 3.0.x AxisBase (not served here): the settings an axis shares
 * (line, grid, labels, label count, limits, limit lines) and the label values it works out from
 * them. Labels are written by the caller's IAxisValueFormatter, or plainly with the decimals the
 * label step needs.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

	protected IAxisValueFormatter mAxisValueFormatter;
	protected int mGridColor = Color.GRAY;
	protected int mAxisLineColor = Color.GRAY;
	protected boolean mDrawGridLines = true;
	protected boolean mDrawAxisLine = true;
	protected boolean mDrawLabels = true;
	protected boolean mDrawLimitLineBehindData = false;
	protected int mLabelCount = 6;
	protected boolean mForceLabels = false;
	protected boolean mGranularityEnabled = false;
	protected float mGranularity = 1f;
	protected final List<LimitLine> mLimitLines = new ArrayList<>();
	protected boolean mCustomAxisMin = false;
	protected boolean mCustomAxisMax = false;
	protected float mAxisMinimum;
	protected float mAxisMaximum;
	private float mLabelStep = 1f;

	public void setValueFormatter(IAxisValueFormatter f) {
		mAxisValueFormatter = f;
	}

	public IAxisValueFormatter getValueFormatter() {
		return mAxisValueFormatter;
	}

	public void setAxisLineColor(int color) {
		mAxisLineColor = color;
	}

	public int getAxisLineColor() {
		return mAxisLineColor;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return mDrawAxisLine;
	}

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return mDrawGridLines;
	}

	public void setDrawLabels(boolean enabled) {
		mDrawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return mDrawLabels;
	}

	public void setDrawLimitLinesBehindData(boolean enabled) {
		mDrawLimitLineBehindData = enabled;
	}

	public boolean isDrawLimitLinesBehindDataEnabled() {
		return mDrawLimitLineBehindData;
	}

	public void setGranularityEnabled(boolean enabled) {
		mGranularityEnabled = enabled;
	}

	/** Between 2 and 25 labels, the step rounded to a plain number. */
	public void setLabelCount(int count) {
		setLabelCount(count, false);
	}

	/** With force, exactly count labels evenly spaced from the axis minimum to its maximum. */
	public void setLabelCount(int count, boolean force) {
		mLabelCount = Math.max(2, Math.min(25, count));
		mForceLabels = force;
	}

	public void addLimitLine(LimitLine l) {
		mLimitLines.add(l);
	}

	public void removeAllLimitLines() {
		mLimitLines.clear();
	}

	/** The axis's own list: changes to it change the axis. */
	public List<LimitLine> getLimitLines() {
		return mLimitLines;
	}

	public void setAxisMaximum(float max) {
		mCustomAxisMax = true;
		mAxisMaximum = max;
	}

	public void setAxisMinimum(float min) {
		mCustomAxisMin = true;
		mAxisMinimum = min;
	}

	/**
	 * The range the axis shows for data from dataMin to dataMax: the limits the caller set, else
	 * the data's, widened by space (a share of the range) on the sides not set.
	 */
	public float[] computeRange(float dataMin, float dataMax, float space) {
		float min = mCustomAxisMin ? mAxisMinimum : dataMin;
		float max = mCustomAxisMax ? mAxisMaximum : dataMax;
		float range = Math.abs(max - min);
		if (range == 0f) {
			if (!mCustomAxisMax) max += 1f;
			if (!mCustomAxisMin) min -= 1f;
			range = Math.abs(max - min);
		}
		if (!mCustomAxisMin) min -= range * space;
		if (!mCustomAxisMax) max += range * space;
		return new float[] { min, max };
	}

	/** The values between min and max that get a label, a grid line and a text. */
	public float[] computeLabels(float min, float max) {
		float range = max - min;
		if (!(range > 0f) || Float.isInfinite(range)) {
			mLabelStep = 1f;
			return new float[] { min };
		}
		if (mForceLabels) {
			float step = range / (mLabelCount - 1);
			mLabelStep = step;
			float[] out = new float[mLabelCount];
			for (int i = 0; i < mLabelCount; i++) out[i] = min + step * i;
			return out;
		}
		double raw = range / (mLabelCount - 1);
		if (mGranularityEnabled && raw < mGranularity) raw = mGranularity;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double norm = raw / mag;
		double step = (norm > 5 ? 10 : norm > 2 ? 5 : norm > 1 ? 2 : 1) * mag;
		double first = Math.ceil(min / step) * step;
		int n = (int) Math.floor((max - first) / step + 1e-6) + 1;
		if (n < 1) n = 1;
		mLabelStep = (float) step;
		float[] out = new float[n];
		for (int i = 0; i < n; i++) out[i] = (float) (first + step * i);
		return out;
	}

	public String getFormattedLabel(float value) {
		if (mAxisValueFormatter != null) return mAxisValueFormatter.getFormattedValue(value, this);
		int digits = mLabelStep >= 1f ? 0 : (int) Math.ceil(-Math.log10(mLabelStep));
		return String.format("%." + digits + "f", value);
	}
}
