/*
 * Stand-in for MPAndroidChart 3.0.x IValueFormatter (not served here): turns an entry's value into
 * the text the chart draws beside the point or on the slice.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

	String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
