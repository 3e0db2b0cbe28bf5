/*
 * Stand-in for MPAndroidChart 3.0.x ComponentBase (not served here): what axes, legend,
 * description and limit lines share: on/off, text colour and size, and the offsets of their text.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {

	protected boolean mEnabled = true;
	protected float mXOffset = Utils.convertDpToPixel(5f);
	protected float mYOffset = Utils.convertDpToPixel(5f);
	protected float mTextSize = Utils.convertDpToPixel(10f);
	protected int mTextColor = Color.BLACK;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public int getTextColor() {
		return mTextColor;
	}

	/** Size in dp, kept between 6 and 24; a size that is not a number is ignored. */
	public void setTextSize(float size) {
		if (Float.isNaN(size)) return;
		mTextSize = Utils.convertDpToPixel(Math.max(6f, Math.min(24f, size)));
	}

	public float getTextSize() {
		return mTextSize;
	}

	/** Offset in dp. */
	public void setXOffset(float xOffset) {
		mXOffset = Utils.convertDpToPixel(xOffset);
	}

	public float getXOffset() {
		return mXOffset;
	}

	/** Offset in dp. */
	public void setYOffset(float yOffset) {
		mYOffset = Utils.convertDpToPixel(yOffset);
	}

	public float getYOffset() {
		return mYOffset;
	}
}
