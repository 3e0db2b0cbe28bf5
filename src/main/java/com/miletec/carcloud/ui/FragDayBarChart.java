package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.miletec.carcloud.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bar chart over a range of days: the x value of a row is its day index from the range's first
 * day (0, 1, 2…), labelled with the day of month, e.g. "07일". The axis spans the whole range even
 * when some days have no row. Each bar is drawn as a filled outline on the line chart: up at 0.4
 * left of its day, across, and down at 0.4 right of it.
 */
public class FragDayBarChart extends FragUIChart
{
	private static final float BAR_HALFWIDTH = 0.4f;
	private Date _startDate;
	private Date _endDate;

	@Override
	public View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragpanel_daylinechart, container, false);
	}

	@Override
	protected Chart<?> onCreateChartUI(View rootview)
	{
		LineChart chart = (LineChart)rootview.findViewById(R.id.chart);
		chart.setGridBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
		chart.setDrawGridBackground(true);
		chart.setNoDataText("데이터가 없습니다.");
		chart.getDescription().setEnabled(false);
		chart.getLegend().setEnabled(false);
		chart.getAxisRight().setEnabled(false);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(false);
		chart.setPinchZoom(false);
		chart.setHighlightPerTapEnabled(false);
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setValueFormatter(new IAxisValueFormatter()
		{
			@Override
			public String getFormattedValue(float value, AxisBase axis)
			{
				return getDayLabel(Math.round(value));
			}
		});
		_updateChartUI(chart);
		return chart;
	}

	/**
	 * Dates as yyyy-MM-dd. A date that does not parse leaves the range as it was.
	 */
	public void setDayRange(String start, String end)
	{
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			setDayRange(format.parse(start), format.parse(end));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes effect on the chart at the next updateUI.
	 */
	public void setDayRange(Date start, Date end)
	{
		_startDate = start;
		_endDate = end;
	}

	public Date getEndDate()
	{
		return _endDate;
	}

	/**
	 * Days from the first day through the last, at most 100, as the callers build their rows.
	 */
	public int getDayCount()
	{
		if (_startDate == null || _endDate == null) return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(_startDate);
		int count = 0;
		for (; count < 100 && cal.getTimeInMillis() <= _endDate.getTime(); count++)
		{
			cal.add(Calendar.DATE, 1);
		}
		return count;
	}

	/**
	 * "" outside the range.
	 */
	private String getDayLabel(int index)
	{
		if (index < 0 || index >= getDayCount()) return "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(_startDate);
		cal.add(Calendar.DATE, index);
		return String.format("%s일", new SimpleDateFormat("dd").format(cal.getTime()));
	}

	/**
	 * Highlights the bar of a day index; an index outside the range is ignored.
	 */
	public void selectHighlightBar(int xLabelIdx)
	{
		if (_chartView == null || xLabelIdx < 0 || xLabelIdx >= getDayCount()) return;
		_chartView.highlightValue(new Highlight(xLabelIdx, 0, -1), false);
	}

	@Override
	protected void onUpdateChartUI(Chart<?> chart)
	{
		_updateChartUI((LineChart)chart);
	}

	/**
	 * Five outline points a row: its day index x and value v give (x-0.4, 0), (x-0.4, v), (x, v),
	 * (x+0.4, v), (x+0.4, 0); the middle one keeps the row and is the one a highlight of x finds.
	 * Rows without the index key or with a non-numeric value are skipped.
	 */
	@Override
	protected ArrayList<?> onUpdateConvertData(JSONArray values, String indexKey, String valueKey)
	{
		ArrayList<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < values.length(); i++)
		{
			JSONObject obj = values.optJSONObject(i);
			if (obj == null || !obj.has(indexKey)) continue;
			float value = (float)obj.optDouble(valueKey);
			if (Float.isNaN(value)) continue;
			int x = obj.optInt(indexKey);
			entries.add(new Entry(x - BAR_HALFWIDTH, 0));
			entries.add(new Entry(x - BAR_HALFWIDTH, value));
			entries.add(new Entry(x, value, obj));
			entries.add(new Entry(x + BAR_HALFWIDTH, value));
			entries.add(new Entry(x + BAR_HALFWIDTH, 0));
		}
		return entries;
	}

	@Override
	protected void onUpdateData(Chart<?> chart, List<?> values)
	{
		((LineChart)chart).setData(new LineData(new LineDataSet((List<Entry>)values, null)));
	}

	/**
	 * Applies the day range and the axis options of the UI data; colour options hold colour
	 * resource ids. The bars are styled only once data has been set.
	 */
	private void _updateChartUI(LineChart chart)
	{
		XAxis xAxis = chart.getXAxis();
		int days = getDayCount();
		if (days > 0)
		{
			xAxis.setAxisMinimum(-0.5f);
			xAxis.setAxisMaximum(days - 0.5f);
		}
		xAxis.setLabelCount(_uiCreateData.optInt("xaxis_valuestep", Math.min(Math.max(days, 2), 7)));
		xAxis.setDrawLabels(_uiCreateData.optBoolean("xaxis_draw_lebels", true));
		xAxis.setTextColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("xaxis_textcolor", R.color.gray)));

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setAxisMinimum(_uiCreateData.has("yaxis_minvalue") ? (float)_uiCreateData.optDouble("yaxis_minvalue") : 0);
		if (_uiCreateData.has("yaxis_maxvalue"))
		{
			leftAxis.setAxisMaximum((float)_uiCreateData.optDouble("yaxis_maxvalue"));
		}
		if (_uiCreateData.has("yaxis_valuestep"))
		{
			leftAxis.setLabelCount(_uiCreateData.optInt("yaxis_valuestep"));
		}
		leftAxis.setGranularityEnabled(_uiCreateData.optBoolean("yaxis_granular", false));
		leftAxis.setDrawLabels(_uiCreateData.optBoolean("yaxis_draw_lebels", true));
		leftAxis.setDrawAxisLine(_uiCreateData.optBoolean("yaxis_draw_line", false));
		leftAxis.setDrawGridLines(_uiCreateData.optBoolean("yaxis_draw_gridline", true));
		leftAxis.setTextColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("yaxis_textcolor", R.color.gray)));
		if (_uiCreateData.has("yaxis_textsize"))
		{
			leftAxis.setTextSize((float)_uiCreateData.optDouble("yaxis_textsize"));
		}

		LineData data = chart.getLineData();
		if (data == null) return;
		LineDataSet set = (LineDataSet)data.getDataSetByIndex(0);
		set.setMode(LineDataSet.Mode.LINEAR);
		set.setDrawCircles(false);
		set.setDrawValues(false);
		set.setLineWidth(1);
		set.setColor(ContextCompat.getColor(getContext(), R.color.blue));
		set.setDrawFilled(true);
		set.setFillColor(ContextCompat.getColor(getContext(), R.color.blue));
	}
}
