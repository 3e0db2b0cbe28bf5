/*
 * Stand-in for MPAndroidChart 3.0.x BarLineChartBase (not served here): a chart with an x axis and
 * a left and a right y axis. onDraw works out the ranges from the data and the axis settings, then
 * draws the grid background, grid lines, axis lines, axis labels (through the axes' formatters),
 * limit lines, the data (subclass), the selection with its marker, borders and legend. Zooming and
 * scaling are not done: the whole range is always shown.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * Values become pixels through plain linear maps over the content rectangle, and drawChart
 * rebuilds that rectangle from the data and label widths on each draw; MPAndroidChart instead does
 * this with separate renderers, transformers and a view port handler that keeps zoom and offsets
 * between draws.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

	protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	private int mGridBackgroundColor = Color.rgb(240, 240, 240);
	private boolean mDrawGridBackground = false;
	private boolean mDrawBorders = false;
	private boolean mAutoScaleMinMax = false;
	private boolean mDoubleTapToZoom = true;
	private boolean mPinchZoom = false;
	private boolean mScaleEnabled = true;
	/** x range, then y ranges of the left and right axis, as drawn. */
	protected float mXMin, mXMax, mLeftMin, mLeftMax, mRightMin, mRightMax;

	public BarLineChartBase(Context context) {
		super(context);
	}

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public YAxis getAxis(YAxis.AxisDependency axis) {
		return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
	}

	public void setGridBackgroundColor(int color) {
		mGridBackgroundColor = color;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		mDrawBorders = enabled;
	}

	/**
	 * Only stored, never read here; since the whole range is always drawn, the y range never
	 * follows a zoomed view as it can in MPAndroidChart.
	 */
	public void setAutoScaleMinMaxEnabled(boolean enabled) {
		mAutoScaleMinMax = enabled;
	}

	/**
	 * This flag and the two set by the setters below are stored and never read in this stub,
	 * whereas in MPAndroidChart they govern the double-tap, pinch and scale zoom gestures.
	 */
	public void setDoubleTapToZoomEnabled(boolean enabled) {
		mDoubleTapToZoom = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		mScaleEnabled = enabled;
	}

	protected float xPx(float x) {
		RectF c = mViewPortHandler.getContentRect();
		return c.left + (x - mXMin) / (mXMax - mXMin) * c.width();
	}

	protected float yPx(float y, YAxis.AxisDependency axis) {
		RectF c = mViewPortHandler.getContentRect();
		float min = axis == YAxis.AxisDependency.RIGHT ? mRightMin : mLeftMin;
		float max = axis == YAxis.AxisDependency.RIGHT ? mRightMax : mLeftMax;
		return c.bottom - (y - min) / (max - min) * c.height();
	}

	private void computeRanges() {
		float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
		float[] left = { Float.MAX_VALUE, -Float.MAX_VALUE };
		float[] right = { Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			DataSet<?> set = mData.getSet(i);
			float[] y = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? right : left;
			for (Entry e : set.getValues()) {
				xMin = Math.min(xMin, e.getX());
				xMax = Math.max(xMax, e.getX());
				y[0] = Math.min(y[0], e.getY());
				y[1] = Math.max(y[1], e.getY());
			}
		}
		// An axis without data of its own follows the other one.
		if (left[0] > left[1]) System.arraycopy(right, 0, left, 0, 2);
		if (right[0] > right[1]) System.arraycopy(left, 0, right, 0, 2);
		float[] x = mXAxis.computeRange(xMin, xMax, 0f);
		mXMin = x[0];
		mXMax = x[1];
		float[] l = mAxisLeft.computeRange(left[0], left[1], 0.1f);
		mLeftMin = l[0];
		mLeftMax = l[1];
		float[] r = mAxisRight.computeRange(right[0], right[1], 0.1f);
		mRightMin = r[0];
		mRightMax = r[1];
		if (mXMax == mXMin) mXMax = mXMin + 1f;
		if (mLeftMax == mLeftMin) mLeftMax = mLeftMin + 1f;
		if (mRightMax == mRightMin) mRightMax = mRightMin + 1f;
	}

	private float labelWidth(YAxis axis, float[] labels) {
		if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0f;
		mPaint.setTextSize(axis.getTextSize());
		float w = 0f;
		for (float v : labels) w = Math.max(w, mPaint.measureText(axis.getFormattedLabel(v)));
		return w + 2 * axis.getXOffset();
	}

	@Override
	protected void drawChart(Canvas canvas) {
		computeRanges();
		float[] xLabels = mXAxis.computeLabels(mXMin, mXMax);
		float[] leftLabels = mAxisLeft.computeLabels(mLeftMin, mLeftMax);
		float[] rightLabels = mAxisRight.computeLabels(mRightMin, mRightMax);

		float pad = Utils.convertDpToPixel(8f);
		float bottom = getHeight() - getLegendHeight() - pad;
		if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) bottom -= mXAxis.getTextSize() + mXAxis.getYOffset();
		RectF content = mViewPortHandler.getContentRect();
		content.set(Math.max(pad, labelWidth(mAxisLeft, leftLabels)), pad,
				getWidth() - Math.max(pad, labelWidth(mAxisRight, rightLabels)), bottom);

		mPaint.setStyle(Paint.Style.FILL);
		if (mDrawGridBackground) {
			mPaint.setColor(mGridBackgroundColor);
			canvas.drawRect(content, mPaint);
		}
		drawYAxis(canvas, mAxisLeft, leftLabels);
		drawYAxis(canvas, mAxisRight, rightLabels);
		drawXAxis(canvas, xLabels);

		// One choice covers all axes here: if the left or x axis asks for it, every limit line,
		// right axis ones included, goes behind the data, and the right axis's own setting is
		// ignored; MPAndroidChart decides this for each axis separately.
		boolean behind = mAxisLeft.isDrawLimitLinesBehindDataEnabled() || mXAxis.isDrawLimitLinesBehindDataEnabled();
		if (behind) drawLimitLines(canvas);
		int save = canvas.save();
		canvas.clipRect(content.left, 0, content.right, getHeight());
		drawData(canvas);
		canvas.restoreToCount(save);
		if (!behind) drawLimitLines(canvas);
		drawHighlights(canvas);
		drawMarkers(canvas);

		if (mDrawBorders) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
			mPaint.setColor(Color.BLACK);
			canvas.drawRect(content, mPaint);
		}
		drawLegend(canvas);
	}

	private void drawXAxis(Canvas canvas, float[] labels) {
		if (!mXAxis.isEnabled()) return;
		RectF c = mViewPortHandler.getContentRect();
		mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
		mPaint.setStyle(Paint.Style.STROKE);
		if (mXAxis.isDrawGridLinesEnabled()) {
			mPaint.setColor(mXAxis.getGridColor());
			for (float v : labels) canvas.drawLine(xPx(v), c.top, xPx(v), c.bottom, mPaint);
		}
		if (mXAxis.isDrawAxisLineEnabled()) {
			mPaint.setColor(mXAxis.getAxisLineColor());
			canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mPaint);
		}
		if (!mXAxis.isDrawLabelsEnabled()) return;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mXAxis.getTextColor());
		mPaint.setTextSize(mXAxis.getTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		float baseline = c.bottom + mXAxis.getYOffset() + mXAxis.getTextSize();
		for (int i = 0; i < labels.length; i++) {
			String text = mXAxis.getFormattedLabel(labels[i]);
			if (text == null) continue;
			float x = xPx(labels[i]);
			if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == labels.length - 1)) {
				float half = mPaint.measureText(text) / 2f;
				x = Math.max(half, Math.min(getWidth() - half, x));
			}
			canvas.drawText(text, x, baseline, mPaint);
		}
	}

	private void drawYAxis(Canvas canvas, YAxis axis, float[] labels) {
		if (!axis.isEnabled()) return;
		RectF c = mViewPortHandler.getContentRect();
		boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
		mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
		mPaint.setStyle(Paint.Style.STROKE);
		if (axis.isDrawGridLinesEnabled()) {
			mPaint.setColor(axis.getGridColor());
			for (float v : labels) {
				float y = yPx(v, axis.getAxisDependency());
				canvas.drawLine(c.left, y, c.right, y, mPaint);
			}
		}
		if (axis.isDrawAxisLineEnabled()) {
			mPaint.setColor(axis.getAxisLineColor());
			float x = left ? c.left : c.right;
			canvas.drawLine(x, c.top, x, c.bottom, mPaint);
		}
		if (!axis.isDrawLabelsEnabled()) return;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(axis.getTextColor());
		mPaint.setTextSize(axis.getTextSize());
		mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
		float x = left ? c.left - axis.getXOffset() : c.right + axis.getXOffset();
		for (float v : labels) {
			String text = axis.getFormattedLabel(v);
			if (text != null) canvas.drawText(text, x, yPx(v, axis.getAxisDependency()) + axis.getTextSize() / 3f, mPaint);
		}
	}

	private void drawLimitLines(Canvas canvas) {
		RectF c = mViewPortHandler.getContentRect();
		drawLimitLines(canvas, mXAxis, c, true);
		drawLimitLines(canvas, mAxisLeft, c, false);
		drawLimitLines(canvas, mAxisRight, c, false);
	}

	private void drawLimitLines(Canvas canvas, AxisBase axis, RectF c, boolean vertical) {
		for (LimitLine l : axis.getLimitLines()) {
			if (!l.isEnabled()) continue;
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(l.getLineColor());
			mPaint.setStrokeWidth(Utils.convertDpToPixel(l.getLineWidth()));
			float pos;
			if (vertical) {
				pos = xPx(l.getLimit());
				canvas.drawLine(pos, c.top, pos, c.bottom, mPaint);
			} else {
				pos = yPx(l.getLimit(), ((YAxis) axis).getAxisDependency());
				canvas.drawLine(c.left, pos, c.right, pos, mPaint);
			}
			String label = l.getLabel();
			if (label == null || label.length() == 0) continue;
			// The label sits at the right end, above the line.
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(l.getTextColor());
			mPaint.setTextSize(l.getTextSize());
			mPaint.setTextAlign(Paint.Align.RIGHT);
			if (vertical) {
				canvas.drawText(label, pos - l.getXOffset(), c.top + l.getTextSize(), mPaint);
			} else {
				canvas.drawText(label, c.right - l.getXOffset(), pos - l.getYOffset(), mPaint);
			}
		}
	}

	/** Draws the data sets inside the content area. */
	protected abstract void drawData(Canvas canvas);

	private void drawHighlights(Canvas canvas) {
		if (!valuesToHighlight()) return;
		RectF c = mViewPortHandler.getContentRect();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
		// One fixed colour for every highlight, whereas MPAndroidChart draws each data set's own
		// highlight colour, whose default for line sets is this value.
		mPaint.setColor(Color.rgb(255, 187, 115));
		for (Highlight h : mIndicesToHighlight) {
			Entry e = h == null ? null : mData.getEntryForHighlight(h);
			if (e == null) continue;
			MPPointF p = getMarkerPosition(h, e);
			canvas.drawLine(p.x, c.top, p.x, c.bottom, mPaint);
			canvas.drawLine(c.left, p.y, c.right, p.y, mPaint);
		}
	}

	@Override
	protected MPPointF getMarkerPosition(Highlight h, Entry e) {
		DataSet<?> set = mData.getSet(h.getDataSetIndex());
		return new MPPointF(xPx(e.getX()), yPx(e.getY(), set.getAxisDependency()));
	}

	/** The entry nearest in x to the touch; of entries at that x, the one nearest in y. */
	@Override
	protected Highlight getHighlightByTouchPoint(float x, float y) {
		if (mData == null || mViewPortHandler.getContentRect().isEmpty()) return null;
		Highlight best = null;
		float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			DataSet<?> set = mData.getSet(i);
			for (Entry e : set.getValues()) {
				float dx = Math.abs(xPx(e.getX()) - x);
				float dy = Math.abs(yPx(e.getY(), set.getAxisDependency()) - y);
				if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
					bestDx = dx;
					bestDy = dy;
					best = new Highlight(e.getX(), e.getY(), i, set.getAxisDependency());
				}
			}
		}
		return best;
	}
}
