/*
 * Stand-in for MPAndroidChart 3.0.x MarkerView (not served here): a view inflated from the
 * caller's layout that the chart draws at a highlighted entry, after refreshContent has filled it,
 * moved by getOffset and kept inside the chart.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.ref.WeakReference;

public class MarkerView extends RelativeLayout {

	private final MPPointF mOffset = new MPPointF(0f, 0f);
	private WeakReference<Chart<?>> mWeakChart;

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		measureAndLayout();
	}

	public void setChartView(Chart<?> chart) {
		mWeakChart = new WeakReference<Chart<?>>(chart);
	}

	public Chart<?> getChartView() {
		return mWeakChart == null ? null : mWeakChart.get();
	}

	public MPPointF getOffset() {
		return mOffset;
	}

	/** Called before each drawing with the entry shown; measures the filled views again. */
	public void refreshContent(Entry e, Highlight highlight) {
		measureAndLayout();
	}

	private void measureAndLayout() {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(unspecified, unspecified);
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
}
