/*
 * Stand-in for MPAndroidChart 3.0.x PercentFormatter (not served here): writes a value with one
 * decimal and a percent sign, e.g. 37.25 -> "37.3 %".
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class PercentFormatter implements IValueFormatter {

	private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");

	public PercentFormatter() {
	}

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return mFormat.format(value) + " %";
	}
}
