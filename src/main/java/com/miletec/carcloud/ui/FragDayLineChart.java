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
 * Line chart over a range of days: the x value of a row is its day index from the range's first
 * day (0, 1, 2…), labelled with the day of month, e.g. "07일". The axis spans the whole range even
 * when some days have no row.
 */
public class FragDayLineChart extends FragUIChart
{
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

	@Override
	protected void onUpdateChartUI(Chart<?> chart)
	{
		_updateChartUI((LineChart)chart);
	}

	/**
	 * Rows without the index key or with a non-numeric value are skipped. Each entry keeps its row.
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
			addEntries(entries, obj.optInt(indexKey), value, obj);
		}
		return entries;
	}

	/**
	 * The points of one row at day index x: one point that keeps the row.
	 */
	protected void addEntries(List<Entry> entries, int x, float value, JSONObject row)
	{
		entries.add(new Entry(x, value, row));
	}

	@Override
	protected void onUpdateData(Chart<?> chart, List<?> values)
	{
		((LineChart)chart).setData(new LineData(new LineDataSet((List<Entry>)values, null)));
	}

	/**
	 * Applies the day range and the options of the UI data; colour options hold colour resource
	 * ids. The data set is styled only once data has been set.
	 */
	private void _updateChartUI(LineChart chart)
	{
		XAxis xAxis = chart.getXAxis();
		int days = getDayCount();
		if (days > 0)
		{
			setXRange(xAxis, days);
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
		styleDataSet((LineDataSet)data.getDataSetByIndex(0));
	}

	protected void setXRange(XAxis xAxis, int days)
	{
		xAxis.setAxisMinimum(0);
		xAxis.setAxisMaximum(Math.max(days - 1, 1));
	}

	protected void styleDataSet(LineDataSet set)
	{
		set.setMode(_uiCreateData.optString("linetype", "bezier").equals("bezier") ? LineDataSet.Mode.CUBIC_BEZIER : LineDataSet.Mode.LINEAR);
		int circleRadius = _uiCreateData.optInt("circle_radius", 1);
		set.setDrawCircles(circleRadius != 0);
		if (circleRadius != 0)
		{
			set.setCircleRadius(circleRadius);
		}
		set.setDrawValues(_uiCreateData.optBoolean("draw_values", false));
		set.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
		set.setLineWidth((float)_uiCreateData.optDouble("linewidth", 1));
		set.setColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("linecolor", R.color.blue)));
		set.setCircleColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("circle_color", R.color.blue)));
		set.setDrawFilled(_uiCreateData.optBoolean("fill", false));
		set.setFillColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("fill_color", R.color.lightblue)));
	}
}
