/*
 * Stand-in for MPAndroidChart 3.0.x PieChart (not served here): draws the slices of its
 * PieDataSet clockwise from the top in the set's colours, with the gap between them, the hole and
 * the transparent ring, the value texts (through the set's IValueFormatter) and the slice labels.
 * A selected slice is drawn pushed out; a tap on a slice selects it. Rotation by touch is not done.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hole and the transparent circle are drawn on every draw, and there is no centre text,
 * whereas MPAndroidChart can switch off the hole and can show centre text.
 */
public class PieChart extends Chart<PieData> {

	private static final float START_ANGLE = 270f;
	private float mHoleRadiusPercent = 50f;
	private float mTransparentCircleRadiusPercent = 55f;
	private boolean mRotationEnabled = true;
	private boolean mDrawSliceText = true;
	private final RectF mOval = new RectF();

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Percent of the radius. */
	public void setHoleRadius(float percent) {
		mHoleRadiusPercent = percent;
	}

	/** Percent of the radius. */
	public void setTransparentCircleRadius(float percent) {
		mTransparentCircleRadiusPercent = percent;
	}

	public void setRotationEnabled(boolean enabled) {
		mRotationEnabled = enabled;
	}

	/** Whether the entries' labels are drawn on the slices. */
	public void setDrawSliceText(boolean enabled) {
		mDrawSliceText = enabled;
	}

	private float total(PieDataSet set) {
		float sum = 0f;
		for (PieEntry e : set.getValues()) sum += Math.abs(e.getValue());
		return sum;
	}

	private float shift() {
		// A fixed 12 dp, used both to push a selected slice out and to shrink the radius to leave
		// it room; MPAndroidChart takes the push-out from the data set's selection shift, 18 dp by
		// default.
		return Utils.convertDpToPixel(12f);
	}

	private float radius() {
		return Math.min(getWidth(), getHeight() - getLegendHeight()) / 2f - shift();
	}

	private float centerY() {
		return (getHeight() - getLegendHeight()) / 2f;
	}

	private boolean isHighlighted(int index) {
		if (!valuesToHighlight()) return false;
		for (Highlight h : mIndicesToHighlight) {
			if (h != null && (int) h.getX() == index) return true;
		}
		return false;
	}

	@Override
	protected void drawChart(Canvas canvas) {
		PieDataSet set = mData.getDataSet();
		float sum = total(set);
		float r = radius();
		if (sum <= 0f || r <= 0f) return;
		float cx = getWidth() / 2f, cy = centerY();
		float gap = (float) Math.toDegrees(Utils.convertDpToPixel(set.getSliceSpace()) / r);
		float angle = START_ANGLE;
		mPaint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < set.getEntryCount(); i++) {
			float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / sum * 360f;
			if (sweep > 0f) {
				float sr = isHighlighted(i) ? r + shift() : r;
				mOval.set(cx - sr, cy - sr, cx + sr, cy + sr);
				mPaint.setColor(set.getColor(i));
				float g = sweep > gap ? gap : 0f;
				canvas.drawArc(mOval, angle + g / 2f, sweep - g, true, mPaint);
			}
			angle += sweep;
		}
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(100);
		canvas.drawCircle(cx, cy, r * mTransparentCircleRadiusPercent / 100f, mPaint);
		mPaint.setAlpha(255);
		canvas.drawCircle(cx, cy, r * mHoleRadiusPercent / 100f, mPaint);

		// Texts go in the middle of the ring.
		float textRadius = r * (1f + mHoleRadiusPercent / 100f) / 2f;
		angle = START_ANGLE;
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < set.getEntryCount(); i++) {
			PieEntry e = set.getEntryForIndex(i);
			float sweep = Math.abs(e.getValue()) / sum * 360f;
			double mid = Math.toRadians(angle + sweep / 2f);
			float x = cx + (float) (textRadius * Math.cos(mid));
			float y = cy + (float) (textRadius * Math.sin(mid));
			// Slice labels here reuse the value text colour and size, where MPAndroidChart draws
			// entry labels with their own paint, white by default.
			mPaint.setColor(set.getValueTextColor());
			mPaint.setTextSize(set.getValueTextSize());
			if (set.isDrawValuesEnabled()) {
				String text = set.getValueFormatter().getFormattedValue(e.getValue(), e, 0, mViewPortHandler);
				if (text != null) canvas.drawText(text, x, y, mPaint);
			}
			if (mDrawSliceText && e.getLabel() != null) {
				canvas.drawText(e.getLabel(), x, y + set.getValueTextSize() * 1.2f, mPaint);
			}
			angle += sweep;
		}
		drawMarkers(canvas);
		drawLegend(canvas);
	}

	@Override
	protected List<String> legendLabels() {
		List<String> labels = new ArrayList<>();
		for (PieEntry e : mData.getDataSet().getValues()) {
			if (e.getLabel() != null && e.getLabel().length() > 0) labels.add(e.getLabel());
		}
		return labels;
	}

	@Override
	protected int legendColor(String label) {
		PieDataSet set = mData.getDataSet();
		for (int i = 0; i < set.getEntryCount(); i++) {
			if (label.equals(set.getEntryForIndex(i).getLabel())) return set.getColor(i);
		}
		return Color.GRAY;
	}

	/** The angle of the touch from the top, clockwise, picks the slice; outside the pie: none. */
	@Override
	protected Highlight getHighlightByTouchPoint(float x, float y) {
		PieDataSet set = mData.getDataSet();
		float sum = set == null ? 0f : total(set);
		float dx = x - getWidth() / 2f, dy = y - centerY();
		if (sum <= 0f || Math.hypot(dx, dy) > radius()) return null;
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE;
		while (angle < 0f) angle += 360f;
		float acc = 0f;
		for (int i = 0; i < set.getEntryCount(); i++) {
			acc += Math.abs(set.getEntryForIndex(i).getValue()) / sum * 360f;
			if (angle < acc) return new Highlight(i, 0, 0);
		}
		return null;
	}

	@Override
	protected MPPointF getMarkerPosition(Highlight h, Entry e) {
		PieDataSet set = mData.getDataSet();
		float sum = total(set), angle = START_ANGLE;
		int index = (int) h.getX();
		for (int i = 0; i < index; i++) angle += Math.abs(set.getEntryForIndex(i).getValue()) / sum * 360f;
		angle += Math.abs(set.getEntryForIndex(index).getValue()) / sum * 180f;
		double rad = Math.toRadians(angle);
		float r = radius() * 0.75f;
		return new MPPointF(getWidth() / 2f + (float) (r * Math.cos(rad)), centerY() + (float) (r * Math.sin(rad)));
	}
}
