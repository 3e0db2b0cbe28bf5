/*
 * Stand-in for MPAndroidChart 3.0.x OnChartValueSelectedListener (not served here): told by a
 * chart when a tap or drag selects an entry, or clears the selection.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

	void onValueSelected(Entry e, Highlight h);

	void onNothingSelected();
}
