/*
 * Stand-in for MPAndroidChart 3.0.x LineChart (not served here): draws each LineDataSet as a
 * line (straight, or smoothed for CUBIC_BEZIER), with its fill, circles and value texts (through
 * the data set's IValueFormatter), on the axes of BarLineChartBase.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineData getLineData() {
		return mData;
	}

	@Override
	protected void drawData(Canvas canvas) {
		RectF content = mViewPortHandler.getContentRect();
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			LineDataSet set = (LineDataSet) mData.getSet(i);
			List<Entry> values = set.getValues();
			if (values.isEmpty()) continue;
			Path path = new Path();
			float prevX = 0f, prevY = 0f;
			for (int j = 0; j < values.size(); j++) {
				float x = xPx(values.get(j).getX());
				float y = yPx(values.get(j).getY(), set.getAxisDependency());
				if (j == 0) {
					path.moveTo(x, y);
				} else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
					// Control points sit halfway between neighbouring points, without the data
					// set's cubic intensity that MPAndroidChart applies.
					float cx = (prevX + x) / 2f;
					path.cubicTo(cx, prevY, cx, y, x, y);
				} else {
					path.lineTo(x, y);
				}
				prevX = x;
				prevY = y;
			}
			if (set.isDrawFilledEnabled()) {
				Path fill = new Path(path);
				fill.lineTo(prevX, content.bottom);
				fill.lineTo(xPx(values.get(0).getX()), content.bottom);
				fill.close();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(set.getFillColor());
				// Fixed alpha, where MPAndroidChart uses the data set's fill alpha, which defaults
				// to this 85.
				mPaint.setAlpha(85);
				canvas.drawPath(fill, mPaint);
				mPaint.setAlpha(255);
			}
			if (values.size() > 1) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
				mPaint.setColor(set.getColor(0));
				canvas.drawPath(path, mPaint);
			}
			float radius = Utils.convertDpToPixel(set.getCircleRadius());
			mPaint.setStyle(Paint.Style.FILL);
			for (int j = 0; j < values.size(); j++) {
				Entry e = values.get(j);
				float x = xPx(e.getX());
				float y = yPx(e.getY(), set.getAxisDependency());
				if (set.isDrawCirclesEnabled()) {
					mPaint.setColor(set.getCircleColor());
					// Solid dots only, while MPAndroidChart by default also draws a hole in each
					// circle.
					canvas.drawCircle(x, y, radius, mPaint);
				}
				if (set.isDrawValuesEnabled()) {
					String text = set.getValueFormatter().getFormattedValue(e.getY(), e, i, mViewPortHandler);
					if (text == null) continue;
					mPaint.setColor(set.getValueTextColor());
					mPaint.setTextSize(set.getValueTextSize());
					mPaint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(text, x, y - radius - Utils.convertDpToPixel(3f), mPaint);
				}
			}
		}
	}
}
