/*
 * Stand-in for MaterialCalendarView 2.x DotSpan (not served here): draws a dot of the given radius
 * and colour centred below the text it spans.
 */
package com.prolificinteractive.materialcalendarview.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class DotSpan implements LineBackgroundSpan {

	private final float mRadius;
	private final int mColor;

	public DotSpan(float radius, int color) {
		mRadius = radius;
		mColor = color;
	}

	@Override
	public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
			CharSequence text, int start, int end, int lineNumber) {
		int oldColor = paint.getColor();
		if (mColor != 0) paint.setColor(mColor);
		canvas.drawCircle((left + right) / 2f, bottom + mRadius, mRadius, paint);
		paint.setColor(oldColor);
	}
}
