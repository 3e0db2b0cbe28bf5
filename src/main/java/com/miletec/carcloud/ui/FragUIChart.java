/*
 * Base fragment for charts that separates chart creation from data delivery. Subclasses supply the
 * root view, the chart, conversion of JSON rows into chart values, applying those values and
 * restyling, and this class calls them in order. Data given before the view exists is kept in
 * _pendedChartValueData and applied in onStart, followed by a restyle. Options come from a
 * JSONObject passed to initUIData before onCreate. The left Y axis label formatter is applied both
 * when it is set and when the view is created, so either order works.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FragUIChart extends Fragment
{
	public interface LabelFormatter
	{
		public abstract String getLabel(float value);
	}

	public interface ValueFormatter
	{
		public abstract String getValue(float value, float index);
	}
	
	public static abstract class ExIAxisValueFormatter<T> implements IAxisValueFormatter
	{
		/**
		 * Extra value a formatter subclass can read through getParam.
		 */
		T _param;
		
		T getParam() { return _param; }
		public ExIAxisValueFormatter(T param)
		{
			_param = param;
		}
	}
	
	/**
	 * Options read by subclasses; not null after onCreate.
	 */
	protected JSONObject _uiCreateData;
	protected Chart<?> _chartView;
	private List<?> _pendedChartValueData = null;
	View.OnClickListener _chartViewClickListener;
	private LabelFormatter _yaxisLabelFormater;
	private IAxisValueFormatter _yaxisLabelValueFormater;
	protected ValueFormatter _valueFormatter = null;
	
	public void initUIData(JSONObject uiCreateParam)
	{
		_uiCreateData = uiCreateParam;
	}

	public final JSONObject uiData()
	{
		return _uiCreateData;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without initUIData an empty object is used, so option lookups return their defaults.
		if (_uiCreateData == null)
		{
			_uiCreateData = new JSONObject();
		}
	}

	@Override
	public void onDestroy() 
	{
		try
		{
			// The chart may be null if no view was ever created; the catch absorbs that.
			_chartView.clear();
		}
		catch(Exception err)
		{
		}
		_chartView = null;
		_chartViewClickListener = null;
		_yaxisLabelFormater = null;
		_yaxisLabelValueFormater = null;
		super.onDestroy();
	}

	public void setOnClickChartListener(View.OnClickListener listener)
	{
		_chartViewClickListener = listener;
		if (_chartView != null) _chartView.setOnClickListener(_chartViewClickListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootview = onCreateRootView(inflater, container, savedInstanceState);
		_chartView = onCreateChartUI(rootview);
		// A listener and Y formatter set before the chart existed are applied now.
		if (_chartViewClickListener != null)
		{
			_chartView.setOnClickListener(_chartViewClickListener);
		}
		if (_chartView instanceof BarLineChartBase && _yaxisLabelValueFormater != null)
		{
			((BarLineChartBase)_chartView).getAxisLeft().setValueFormatter(_yaxisLabelValueFormater);
		}
		return rootview;
	}

	public abstract View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	protected abstract Chart<?> onCreateChartUI(View rootview);
	protected abstract void onUpdateChartUI(Chart<?> chart);

	public void updateUI()
	{
		if (_chartView == null) return;
		onUpdateChartUI(_chartView);
	}

	public JSONObject getUIData()
	{
		return _uiCreateData;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Pending values are applied and styled once, then dropped so a later start does not apply
		// them again.
		if (_pendedChartValueData != null)
		{
			onUpdateData(_chartView, _pendedChartValueData);
			onUpdateChartUI(_chartView);
			_pendedChartValueData = null;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (_pendedChartValueData != null)
		{
			_pendedChartValueData.clear();
			_pendedChartValueData = null;
		}
	}
	
	public void updateData(JSONArray values, String index_attr, String value_attr)
	{
		// Null or empty input clears a shown chart; pending data is left as it is.
		if (values == null || values.length() == 0)
		{
			if (_chartView != null)
			{
				_chartView.clear();
			}
			return;
		}
		// Conversion runs even without a chart, so subclass state built from the rows is ready
		// before the view exists.
		ArrayList<?> pvalues = onUpdateConvertData(values, index_attr, value_attr);
		if (pvalues == null)
		{
			return;
		}
		if (_chartView == null)
		{
			// Only the latest pending data is kept.
			_pendedChartValueData = pvalues;
		}
		else
		{
			onUpdateData(_chartView, pvalues);
		}
	}

	public void updateData(List<?> values)
	{
		if (_chartView == null)
		{
			// Copied, so later changes to the caller's list do not affect the pending data.
			_pendedChartValueData = values == null ? null : new ArrayList<>(values);
		}
		else
		{
			onUpdateData(_chartView, values);
		}
	}

	protected abstract ArrayList<?> onUpdateConvertData(JSONArray values, String index_attr, String value_attr);
	protected abstract void onUpdateData(Chart<?> chart, List<?> pvalues);
	
	public void updateData(JSONArray values)
	{
		updateData(values, "index", "value");
	}

	public void notifyDataChanged()
	{
		if (_chartView == null) return;
		// Redraws after a data change; both flags give animateXY(300, 1000), X alone 1000 ms and Y
		// alone 600 ms.
		_chartView.notifyDataSetChanged();
		_chartView.invalidate();
		
		if (_uiCreateData.optBoolean("animateX") && _uiCreateData.optBoolean("animateY"))
		{
			_chartView.animateXY(300, 1000);
		}
		else if (_uiCreateData.optBoolean("animateX"))
		{
			_chartView.animateX(1000);
		}
		else if (_uiCreateData.optBoolean("animateY"))
		{
			_chartView.animateY(600);
		}
	}
	
	public void setValueFormatter(ValueFormatter valueFormat)
	{
		_valueFormatter = valueFormat;
	}
	
	public void setYaxisLabelFormater(LabelFormatter formatter)
	{
		_yaxisLabelFormater = formatter;
		_yaxisLabelValueFormater = new IAxisValueFormatter()
		{
			@Override
			public String getFormattedValue(float value, AxisBase axis)
			{
				// Delegates to the formatter given most recently.
				return _yaxisLabelFormater.getLabel(value);
			}
		};
		
		if (_chartView instanceof BarLineChartBase)
		{
			((BarLineChartBase)_chartView).getAxisLeft().setValueFormatter(_yaxisLabelValueFormater);	
		}
	}
}
