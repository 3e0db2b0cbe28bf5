package com.miletec.carcloud.ui;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.miletec.carcloud.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Bar chart over a range of days, as FragDayLineChart. Each bar is drawn as a filled outline on the
 * line chart: up at 0.4 left of its day, across, and down at 0.4 right of it.
 */
public class FragDayBarChart extends FragDayLineChart
{
	private static final float BAR_HALFWIDTH = 0.4f;

	/**
	 * Highlights the bar of a day index; an index outside the range is ignored.
	 */
	public void selectHighlightBar(int xLabelIdx)
	{
		if (_chartView == null || xLabelIdx < 0 || xLabelIdx >= getDayCount()) return;
		_chartView.highlightValue(new Highlight(xLabelIdx, 0, -1), false);
	}

	/**
	 * Five outline points a row: (x-0.4, 0), (x-0.4, v), (x, v), (x+0.4, v), (x+0.4, 0); the middle
	 * one keeps the row and is the one a highlight of x finds.
	 */
	@Override
	protected void addEntries(List<Entry> entries, int x, float value, JSONObject row)
	{
		entries.add(new Entry(x - BAR_HALFWIDTH, 0));
		entries.add(new Entry(x - BAR_HALFWIDTH, value));
		entries.add(new Entry(x, value, row));
		entries.add(new Entry(x + BAR_HALFWIDTH, value));
		entries.add(new Entry(x + BAR_HALFWIDTH, 0));
	}

	@Override
	protected void setXRange(XAxis xAxis, int days)
	{
		xAxis.setAxisMinimum(-0.5f);
		xAxis.setAxisMaximum(days - 0.5f);
	}

	@Override
	protected void styleDataSet(LineDataSet set)
	{
		set.setMode(LineDataSet.Mode.LINEAR);
		set.setDrawCircles(false);
		set.setDrawValues(false);
		set.setLineWidth(1);
		set.setColor(ContextCompat.getColor(getContext(), R.color.blue));
		set.setDrawFilled(true);
		set.setFillColor(ContextCompat.getColor(getContext(), R.color.blue));
	}
}
