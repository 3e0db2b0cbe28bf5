/*
 * Stand-in for MPAndroidChart 3.0.x Description (not served here): a short text the chart draws
 * in its lower right corner.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

	private String mText = "";

	public Description() {
	}

	public void setText(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
}
