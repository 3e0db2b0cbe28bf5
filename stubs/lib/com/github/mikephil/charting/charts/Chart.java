/*
 * Stand-in for MPAndroidChart 3.0.x Chart (not served here): the base of LineChart and PieChart.
 * It keeps the data, description, legend, x axis, marker and selection the caller gives it, draws
 * them plainly in onDraw (or the no-data text), and on a tap selects the nearest entry, tells the
 * OnChartValueSelectedListener and then performs a click. Animations are not played: the chart is
 * drawn in its final state at once.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {

	protected T mData;
	protected Description mDescription = new Description();
	protected final Legend mLegend = new Legend();
	protected final XAxis mXAxis = new XAxis();
	protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Highlight[] mIndicesToHighlight;
	protected boolean mDragEnabled = true;
	private String mNoDataText = "No chart data available.";
	private OnChartValueSelectedListener mSelectionListener;
	private MarkerView mMarker;
	private boolean mDrawMarkers = true;
	private boolean mHighLightPerTapEnabled = true;
	private boolean mTouchEnabled = true;
	private float mDownX;
	private float mDownY;
	private boolean mTapCandidate;

	public Chart(Context context) {
		this(context, null);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setData(T data) {
		mData = data;
		mIndicesToHighlight = null;
		invalidate();
	}

	public T getData() {
		return mData;
	}

	/** Drops the data and the selection; the no-data text shows. */
	public void clear() {
		mData = null;
		mIndicesToHighlight = null;
		invalidate();
	}

	/** Ranges and labels are worked out on each drawing, so this only asks for one. */
	public void notifyDataSetChanged() {
		invalidate();
	}

	public Description getDescription() {
		return mDescription;
	}

	/** null: no description. */
	public void setDescription(Description desc) {
		mDescription = desc;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
		invalidate();
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		mSelectionListener = l;
	}

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setHighlightPerTapEnabled(boolean enabled) {
		mHighLightPerTapEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public void setMarker(MarkerView marker) {
		mMarker = marker;
	}

	public void setDrawMarkers(boolean enabled) {
		mDrawMarkers = enabled;
	}

	public void setDrawMarkerViews(boolean enabled) {
		setDrawMarkers(enabled);
	}

	public boolean isDrawMarkersEnabled() {
		return mDrawMarkers;
	}

	public void animateX(int durationMillis) {
		invalidate();
	}

	public void animateY(int durationMillis) {
		invalidate();
	}

	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}

	/** true while an entry is selected. */
	public boolean valuesToHighlight() {
		return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
	}

	/** Selects without telling the listener. */
	public void highlightValues(Highlight[] highs) {
		mIndicesToHighlight = highs;
		invalidate();
	}

	/** Selects the entry h names (null or no such entry: nothing), telling the listener if asked. */
	public void highlightValue(Highlight h, boolean callListener) {
		Entry e = null;
		if (h != null && mData != null) e = mData.getEntryForHighlight(h);
		mIndicesToHighlight = e == null ? null : new Highlight[] { h };
		if (callListener && mSelectionListener != null) {
			if (e != null) {
				mSelectionListener.onValueSelected(e, h);
			} else {
				mSelectionListener.onNothingSelected();
			}
		}
		invalidate();
	}

	/** The selection a touch at (x, y) makes, null for none. */
	protected abstract Highlight getHighlightByTouchPoint(float x, float y);

	/** Where the marker for the entry points to, in pixels. */
	protected abstract MPPointF getMarkerPosition(Highlight h, Entry e);

	/** Draws the data; called only when there is data. */
	protected abstract void drawChart(Canvas canvas);

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.getEntryCount() == 0) {
			if (mNoDataText != null && mNoDataText.length() > 0) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.rgb(247, 189, 51));
				mPaint.setTextSize(Utils.convertDpToPixel(12f));
				mPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
			}
			return;
		}
		drawChart(canvas);
		drawDescription(canvas);
	}

	/** Draws the marker at each selected entry. */
	protected void drawMarkers(Canvas canvas) {
		if (mMarker == null || !mDrawMarkers || !valuesToHighlight()) return;
		for (Highlight h : mIndicesToHighlight) {
			Entry e = h == null ? null : mData.getEntryForHighlight(h);
			if (e == null) continue;
			MPPointF pos = getMarkerPosition(h, e);
			mMarker.refreshContent(e, h);
			MPPointF offset = mMarker.getOffset();
			float x = Math.max(0f, Math.min(pos.x + offset.x, getWidth() - mMarker.getWidth()));
			float y = Math.max(0f, Math.min(pos.y + offset.y, getHeight() - mMarker.getHeight()));
			int save = canvas.save();
			canvas.translate(x, y);
			mMarker.draw(canvas);
			canvas.restoreToCount(save);
		}
	}

	/** The height the legend takes, 0 when it is off or there is nothing to show. */
	protected float getLegendHeight() {
		if (!mLegend.isEnabled() || legendLabels().isEmpty()) return 0f;
		return mLegend.getTextSize() + 2 * mLegend.getYOffset();
	}

	/** Labels of the legend; legendColor gives the colour of each. */
	protected List<String> legendLabels() {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			String label = mData.getSet(i).getLabel();
			if (label != null && label.length() > 0) labels.add(label);
		}
		return labels;
	}

	protected int legendColor(String label) {
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			DataSet<?> set = mData.getSet(i);
			if (label.equals(set.getLabel())) return set.getColor(0);
		}
		return Color.GRAY;
	}

	/** Draws the legend in one row along the bottom of the chart. */
	protected void drawLegend(Canvas canvas) {
		if (getLegendHeight() == 0f) return;
		float size = mLegend.getTextSize();
		float x = mLegend.getXOffset();
		float baseline = getHeight() - mLegend.getYOffset();
		mPaint.setTextSize(size);
		mPaint.setTextAlign(Paint.Align.LEFT);
		for (String label : legendLabels()) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(legendColor(label));
			canvas.drawRect(x, baseline - size * 0.8f, x + size * 0.8f, baseline, mPaint);
			x += size * 1.2f;
			mPaint.setColor(mLegend.getTextColor());
			canvas.drawText(label, x, baseline, mPaint);
			x += mPaint.measureText(label) + size;
		}
	}

	private void drawDescription(Canvas canvas) {
		if (mDescription == null || !mDescription.isEnabled()) return;
		String text = mDescription.getText();
		if (text == null || text.length() == 0) return;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mDescription.getTextColor());
		mPaint.setTextSize(mDescription.getTextSize());
		mPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(text, getWidth() - mDescription.getXOffset(),
				getHeight() - mDescription.getYOffset() - getLegendHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTouchEnabled || mData == null) return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTapCandidate = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(ev.getX() - mDownX) > slop || Math.abs(ev.getY() - mDownY) > slop) mTapCandidate = false;
			if (!mTapCandidate && mDragEnabled && mHighLightPerTapEnabled) {
				// Dragging moves the selection along the data.
				Highlight h = getHighlightByTouchPoint(ev.getX(), ev.getY());
				if (h != null && (!valuesToHighlight() || !h.equalTo(mIndicesToHighlight[0]))) highlightValue(h, true);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mTapCandidate) {
				if (mHighLightPerTapEnabled) {
					Highlight h = getHighlightByTouchPoint(ev.getX(), ev.getY());
					// A second tap on the selected entry clears the selection.
					if (h != null && valuesToHighlight() && h.equalTo(mIndicesToHighlight[0])) h = null;
					highlightValue(h, true);
				}
				performClick();
			}
			return true;
		default:
			return true;
		}
	}
}
