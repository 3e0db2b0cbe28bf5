/*
 * Stand-in for MPAndroidChart 3.0.x Entry (not served here): one point of a chart, an x and a y
 * value and any object the caller attaches to it.
 */
package com.github.mikephil.charting.data;

public class Entry {

	private float mX;
	private float mY;
	private Object mData;

	public Entry(float x, float y) {
		mX = x;
		mY = y;
	}

	public Entry(float x, float y, Object data) {
		this(x, y);
		mData = data;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public Object getData() {
		return mData;
	}

	@Override
	public String toString() {
		return "Entry, x: " + mX + " y: " + mY;
	}
}
