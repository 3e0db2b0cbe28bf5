/*
 * Draws a single-line chart of distance data and keeps the source JSON rows so that axis labels
 * and tap markers can show each point's distance in km. The base class drives the flow:
 * onCreateChartUI applies a fixed base style and then _updateChartUI, onUpdateConvertData turns
 * JSON rows into entries while filling _chartData in the same order, and onUpdateData hands those
 * entries to the chart. _updateChartUI reads options from _uiCreateData and can run again later to
 * restyle the axes, markers and data set in place. Label and marker text both look up rows by
 * position in _chartData, so it must be filled before meaningful labels appear.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.miletec.carcloud.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragDistLineChart extends FragUIChart
{
	/**
	 * Groups thousands with commas and drops fractions, e.g. 12345 becomes "12,345"; used for
	 * every km label.
	 */
	private DecimalFormat 		_decimalFormat = new DecimalFormat("#,###,###,##0");
	/**
	 * Static, so one value is shared by all instances; only when true does an empty value list
	 * clear the chart instead of setting an empty data set.
	 */
	private static boolean 		show_empty_msg;
	/**
	 * Rows kept by onUpdateConvertData, one per chart entry in entry order; null until the first
	 * conversion and again after onDestroy.
	 */
	ArrayList<JSONObject>		_chartData;
	private int 				_startValue;
	private int 				_endValue;
	private int 				_valueCount;
	
	@Override
	public void onDestroy() 
	{
		if (_chartData != null)
		{
			_chartData.clear();
			_chartData = null;
		}

		super.onDestroy();
	}

	@Override
	public View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragpanel_daylinechart, container, false);
	}

	@Override
	protected Chart<?> onCreateChartUI(View rootview)
	{
		LineChart chart = (LineChart)rootview.findViewById(R.id.chart);
		_createChartUI(chart);
		// Replaces numeric X labels with the km distance of the row at that position; installed
		// after the base style and before _updateChartUI so later options apply on top of both.
		chart.getXAxis().setValueFormatter (new IAxisValueFormatter()
		{
			@Override
			public String getFormattedValue(float value, AxisBase axis)
			{
				// The axis value is truncated, e.g. 2.7 looks up row 2.
				return onXAxisValueFormat((int)value);
			}
		});
		_updateChartUI(chart);
		return chart;
	}

	public LineChart getLineChart()
	{
		return (LineChart)_chartView;
	}

	private String onXAxisValueFormat(int index)
	{
		// Labels can be drawn before any data is converted; an empty label is returned then, and
		// for positions past the last row.
		if (_chartData == null) return "";
		if (index < _chartData.size())
		{
			JSONObject obj = _chartData.get(index);
			return String.format("%skm", _decimalFormat.format(obj.optLong("dist")));
		}
		else
		{
			return "";
		}
	}
	
	private String onXAxisMakerFormat(int index)
	{
		try
		{
			// Reached from the marker with the tapped entry's X as index; an index outside
			// _chartData, or a null list, throws into the catch, which shows the index itself,
			// e.g. 1234 as "1,234".
			JSONObject obj = _chartData.get(index);
			// A row's own "markertext" takes precedence over the computed km text.
			String markertext = obj.optString("markertext", null);
			if (markertext != null)
			{
				return markertext;
			}
			else
			{
				return String.format("%skm", _decimalFormat.format(obj.optLong("dist")));
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
			return String.format("%s", _decimalFormat.format(index));
		}
	}
	
	public void setRange(int start, int end, boolean animate)
	{
		_setRange(getLineChart(), start, end, animate);
	}
	
	public void _setRange(LineChart chart, int start, int end, boolean animate)
	{
		_startValue = start;
		_endValue = end;
		// The count is end minus start, e.g. start 3 and end 10 give 7, which becomes the X axis
		// maximum when animating.
		_valueCount = _endValue - _startValue;
		
		// Without animate, or before the chart exists, only the fields change and the axis keeps
		// its old maximum.
		if (chart != null && animate)
		{
			chart.getXAxis().setAxisMaximum(_valueCount);
		}
	}
	
	@Override
	protected void onUpdateChartUI(Chart<?> chart)
	{
		_updateChartUI((LineChart)chart);
	}

	private void _createChartUI(LineChart chart)
	{
		// Base look set once at creation: no zoom, drag, tap highlight, legend or right axis;
		// _updateChartUI may later turn drag and highlight back on for markers.
		chart.setGridBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
		chart.setDrawGridBackground(true);
		chart.setNoDataText("데이터가 없습니다.");
		chart.getDescription().setEnabled(false);
		chart.setDrawBorders(false);
		chart.setDrawMarkerViews(false);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(false);
		chart.setPinchZoom(false);
		chart.setAutoScaleMinMaxEnabled(false);
		chart.setHighlightPerTapEnabled(false);
		chart.setClickable(true);
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(true);
		xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.darkgray));
		xAxis.setDrawGridLines(false);
		xAxis.setDrawLimitLinesBehindData(true);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
		// Two X labels until the "xaxis_valuestep" option overrides it.
		xAxis.setLabelCount(2);
		
		YAxis yAxis = chart.getAxisLeft();
		// Y starts at 0 with 8 labels forced to even spacing.
		yAxis.setAxisMinimum(0);
		yAxis.setLabelCount(8, true);
		yAxis.setDrawAxisLine(false);
		yAxis.setDrawGridLines(true);
		yAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
		
		yAxis.removeAllLimitLines();  // reset all limit lines to avoid overlapping lines
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);
		Legend legend = chart.getLegend();
		legend.setEnabled(false);
	}
	
	@Override
	protected ArrayList<?> onUpdateConvertData(JSONArray sformData, String indexKey, String valueKey)
	{
		// Rows without indexKey, or whose value is missing or not numeric (optDouble gives NaN),
		// are skipped, e.g. [{index:0,value:5},{value:3},{index:2,value:"x"}] yields one entry
		// (0,5) and one kept row.
		final int count = sformData.length();
		JSONObject obj;
		float value;
		ArrayList<Entry> values = new ArrayList<Entry>();
		// A fresh list on each call, so rows from the previous data never mix with the new ones.
		_chartData = new ArrayList<JSONObject>();
		for (int i = 0; i < count; i++)
		{
			obj = sformData.optJSONObject(i);
			if (obj.has(indexKey))
			{
				value = (float)obj.optDouble(valueKey);
				if (Float.isNaN(value))
				{
					continue;
				}
				values.add(new Entry(obj.optInt(indexKey), value));
				// Added only together with its entry, keeping row i aligned with entry i.
				_chartData.add(obj);
			}
		}
		return values;
	}
	
	@Override
	public void onUpdateData(Chart<?> chart, List<?> values)
	{
		LineChart lchart = (LineChart)chart;
		// With the flag off, an empty list still becomes an empty data set rather than a cleared
		// chart.
		if (values.isEmpty() && show_empty_msg)
		{
			lchart.clear();
		}
		else
		{
			// One unlabeled data set per call replaces any earlier data; _updateChartUI styles it
			// as data set 0.
			LineDataSet set1 = new LineDataSet((List<Entry>)values, null);
			LineData data = new LineData(set1);
			lchart.setData(data);
		}
	}
	
	private void _updateChartUI(LineChart chart)
	{
		// Without a "desc" option any description is removed.
		if (_uiCreateData.has("desc"))
		{
			Description description = new Description();
			description.setText(_uiCreateData.optString("desc"));
			description.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_dark));
			// The dimension is in pixels; dividing by density gives the dp value the chart library
			// takes, e.g. 24 px at density 2 gives 12.
			description.setTextSize(getResources().getDimension(R.dimen.default_textsize_memo) / getResources().getDisplayMetrics().density);
			chart.setDescription(description);
		}
		else
		{
			chart.setDescription(null);
		}

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(true); // Axis 라인 표시용....
		// Color options hold color resource ids that are resolved here, with gray as the fallback.
		xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("xaxis_linecolor", R.color.gray)));
		xAxis.setDrawGridLines(_uiCreateData.optBoolean("xaxis_draw_gridline", false));
		
		boolean enable_marker = _uiCreateData.optBoolean("enable_marker", false);
		// The marker is built only on the switch from off to on, so repeated restyling does not
		// recreate it.
		if (enable_marker && !chart.isDrawMarkersEnabled())
		{
			// A local class, so refreshContent can reach this fragment's rows and value formatter.
			class MyMarkerView extends MarkerView
			{
				private Calendar _calendar = null;
				public MyMarkerView(Context context, int layoutResource)
				{
					super(context, layoutResource);
				}

				@Override
				public void refreshContent(Entry e, Highlight highlight)
				{
					TextView text_desc_view = (TextView)findViewById(R.id.textview_ts);
					TextView value_view = (TextView)findViewById(R.id.textview);
					if (text_desc_view != null)
					{
						// The entry's X is used as the row position for the description text.
						int index = (int)e.getX();
						text_desc_view.setText(onXAxisMakerFormat(index));
					}
					if (value_view != null)
					{
						// The value text comes from the formatter given through setValueFormatter.
						value_view.setText(_valueFormatter.getValue(e.getY(), e.getX()));
					}
					super.refreshContent(e, highlight);
				}

				@Override
				public MPPointF getOffset()
				{
					// Centers the marker horizontally over the point and puts its bottom 10 px
					// above it.
					return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
				}
			}
			
			chart.setDrawMarkers(true);
			MarkerView markerView = new MyMarkerView(getContext(), R.layout.graph_marker_view);
			chart.setMarker(markerView);
			// Drag and tap highlight let the user select a point so the marker can show.
			chart.setDragEnabled(true);
			chart.setHighlightPerTapEnabled(true);
		}
		
		// Turning the option off undoes each marker setting, back to the creation state.
		if (!enable_marker && chart.isDrawMarkersEnabled())
		{
			chart.setDrawMarkers(false);
			chart.setMarker(null);
			chart.setDragEnabled(false);
			chart.setHighlightPerTapEnabled(false);
		}
		
		if (_uiCreateData.has("xaxis_valuestep"))
		{
			xAxis.setLabelCount(_uiCreateData.optInt("xaxis_valuestep"));
		}
		xAxis.setDrawLimitLinesBehindData(true);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setTextColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("xaxis_textcolor", R.color.gray)));
		// Without "xaxis_maxvalue" the axis keeps any maximum set by _setRange.
		if (_uiCreateData.has("xaxis_maxvalue"))
		{
			xAxis.setAxisMaximum((float)_uiCreateData.optDouble("xaxis_maxvalue"));
		}
		xAxis.setDrawLabels(_uiCreateData.optBoolean("xaxis_draw_lebels", true));

		YAxis leftAxis = chart.getAxisLeft(); // Y축 라인 표시용.
		if (_uiCreateData.has("yaxis_maxvalue"))
		{
			leftAxis.setAxisMaximum((float) _uiCreateData.optDouble("yaxis_maxvalue"));
		}
		if (_uiCreateData.has("yaxis_minvalue"))
		{
			double yaxis_minvalue = _uiCreateData.optDouble("yaxis_minvalue");
			// _createChartUI already fixes the minimum at 0, so only other values need the change.
			if (yaxis_minvalue != 0)  //최소값 0 은 기본값임으로 skip
			{
				leftAxis.setStartAtZero(false);
				leftAxis.setAxisMinimum((float) _uiCreateData.optDouble("yaxis_minvalue"));
			}
		}
		
		leftAxis.setDrawLabels(_uiCreateData.optBoolean("yaxis_draw_lebels", true));
		if (_uiCreateData.has("yaxis_valuestep"))
		{
			leftAxis.setLabelCount(_uiCreateData.optInt("yaxis_valuestep"));
		}		
		leftAxis.setDrawAxisLine(_uiCreateData.optBoolean("yaxis_draw_line", false));
		leftAxis.setDrawGridLines(_uiCreateData.optBoolean("yaxis_draw_gridline", true));
		leftAxis.setTextColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("yaxis_textcolor", R.color.gray)));
		if (_uiCreateData.has("yaxis_textsize"))
		{
			leftAxis.setTextSize((float) _uiCreateData.optDouble("yaxis_textsize"));
		}
		leftAxis.removeAllLimitLines();  // reset all limit lines to avoid overlapping lines
		
		{
			// Line styling applies only once data exists; the base class calls this again in
			// onStart after applying pending data.
			LineData chartData = chart.getLineData();
			if (chartData != null)
			{
				LineDataSet set = (LineDataSet)chartData.getDataSetByIndex(0);
				// Any value other than "bezier" draws straight segments.
				String linetype = _uiCreateData.optString("linetype", "bezier");
				set.setMode(linetype.equals("bezier") ? LineDataSet.Mode.CUBIC_BEZIER : LineDataSet.Mode.LINEAR);
				// A radius of 0 hides the point circles; the default is 1.
				int circle_radius = _uiCreateData.optInt("circle_radius", 1);
				if (circle_radius == 0)
				{
					set.setDrawCircles(false);
				}
				else
				{
					set.setDrawCircles(true);
					set.setCircleRadius(circle_radius);
				}
				set.setDrawValues(_uiCreateData.optBoolean("draw_values", false));
				set.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_mini) / getResources().getDisplayMetrics().density);
				set.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
				set.setLineWidth((float)_uiCreateData.optDouble("linewidth", 1));
				set.setColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("linecolor", R.color.blue)));
				set.setCircleColor(ContextCompat.getColor(getContext(), _uiCreateData.optInt("circle_color", R.color.blue)));
				
				boolean fill = _uiCreateData.optBoolean("fill", false);
				if (fill)
				{
					set.setDrawFilled(true);
					set.setFillColor(ContextCompat.getColor(getActivity(), _uiCreateData.optInt("fill_color", R.color.lightblue)));
				}
			}
		}
	}

	
}
