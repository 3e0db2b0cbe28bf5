/*
 * Stand-in for MPAndroidChart 3.0.x PieEntry (not served here): one slice of a pie chart, its
 * value (kept as the entry's y) and an optional label.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

	private String mLabel;

	public PieEntry(float value) {
		super(0f, value);
	}

	public PieEntry(float value, String label) {
		super(0f, value);
		mLabel = label;
	}

	public float getValue() {
		return getY();
	}

	public String getLabel() {
		return mLabel;
	}
}
