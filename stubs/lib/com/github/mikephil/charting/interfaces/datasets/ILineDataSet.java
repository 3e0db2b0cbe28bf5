/*
 * Stand-in for MPAndroidChart 3.0.x ILineDataSet (not served here): the type LineData holds its
 * data sets as; LineDataSet is the one implementation.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

	/** Position of the entry in the data set, -1 if it is not there. */
	int getEntryIndex(Entry e);
}
