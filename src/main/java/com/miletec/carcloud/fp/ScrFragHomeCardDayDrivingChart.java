/*
 * Plots one value per day over a window of days described by a JSON payload, which holds a start
 * date, an optional day count, a dataset of date/value objects, and optional description, axis
 * maximum and guide line. onUpdateChart walks the window one day at a time and adds a point only
 * for days found in the dataset, with x = day offset from the start. The axis formatter turns an
 * offset back into a date. A click sends the whole payload to ScrHomeSingleChartActivity, and
 * onAfterUpdateDataSet sets one-decimal value labels.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.ExViewOnClickListener;
import com.miletec.carcloud.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardDayDrivingChart extends ScrFragHomeCardSingleChart {
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat _dateFormatShort = new SimpleDateFormat("MM-dd");
	private SimpleDateFormat _dateFormatConvert = new SimpleDateFormat("yyyyMMdd");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt here with localized month and day words; getString needs the fragment attached,
		// so a field initializer can't do it.
		_dateFormatShort =  new SimpleDateFormat(String.format("MM%sdd%s", getString(R.string.month), getString(R.string.day)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the super call so _contentsView is ready when super.onCreateView runs.
		_contentsView = inflater.inflate(R.layout.homefrag_daydriving,container,false);
		View v = super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onUpdateChart(LineChart chart, ArrayList<Entry> yEntrys, JSONObject jsonData) {
		// A null payload leaves the chart untouched.
		if( jsonData == null ) return;

		try{
			// description
			if( jsonData.has("description") ) {
				Description description = new Description();
				description.setText( jsonData.optString("description", ""));
				description.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_dark));
				description.setTextSize(getResources().getDimension(R.dimen.default_textsize_memo)
						/getResources().getDisplayMetrics().density);
				getLineChart().setDescription( description );
			}

			JSONArray arr = jsonData.optJSONArray("dataset");
			// A startdate that is not yyyy-MM-dd throws here, before any entry changes, and the
			// outer catch only logs it.
			Date fld_startdate = _dateFormat.parse(jsonData.optString("startdate"));
			int daycnt = jsonData.optInt("daycnt",31);
			if( arr == null ) arr = new JSONArray();

			// daycnt를 산입 합니다.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(fld_startdate);
			yEntrys.clear();
			// For example, with daycnt 3 and a dataset holding only the second day, one entry is
			// added at x = 1 and the other days stay empty. Calendar carries the count across
			// month ends.
			for( int i=0;i<daycnt;i++){
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// The lookup key uses the same yyyy-MM-dd form that dataset dates must have to
				// match.
				String dateString = String.format("%04d-%02d-%02d", year, month, day);
				JSONObject item = JSONHelper.findJSONObject(arr,"date",dateString);
				if(item!=null) {
					yEntrys.add(new Entry(i, (float) item.optDouble("value", 0f)));
				}

				calendar.add(Calendar.DAY_OF_MONTH,1);
			}
			// 给点默认值
			if( yEntrys.size() == 0){
				yEntrys.add(new Entry(0f,0f) );
			}

			XAxis xAxis = chart.getXAxis();
			xAxis.setLabelCount(5);
			// Fixing the maximum at daycnt shows the whole window even when the last days have no
			// data.
			xAxis.setAxisMaximum(daycnt);
			xAxis.setValueFormatter(new ExIAxisValueFormatter<Date>(fld_startdate) {
				Calendar _calendar=null;
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					try {
						// The calendar is created once and reset to the start date on every call.
						// For example, a value of 2.7 is truncated to 2 and formats as the start
						// date plus two days.
						if( _calendar == null ) _calendar = Calendar.getInstance();
						_calendar.setTime(getParam());
						_calendar.add( Calendar.DAY_OF_MONTH, (int)value);

						return _dateFormatShort.format(_calendar.getTime());
					}catch(Exception e){
					}
					return "";
				}
			});

			chart.setOnClickListener(new ExViewOnClickListener<JSONObject>(jsonData) {
				@Override
				public void onClick(View v) {
					JSONObject target = getParam();
					Intent intent = new Intent(getActivity(),ScrHomeSingleChartActivity.class);
					intent.putExtra("content",target.toString());
					startActivity(intent);
				}
			});

			YAxis leftAxis = chart.getAxis(YAxis.AxisDependency.LEFT);
            leftAxis.setAxisMinimum(0f);
            if( jsonData.has("left_axis_maxvalue") )
			    leftAxis.setAxisMaximum((float)jsonData.optDouble("left_axis_maxvalue"));
            if( jsonData.has("guidevalue") ) {
				float limit = (float)jsonData.optDouble("guidevalue",0f);
				String guideDesc = jsonData.optString("guidedesc",null);
				List<LimitLine> ll = leftAxis.getLimitLines();
				// The guide line is rebuilt only when none exists or the first one's limit
				// differs, so repeated updates don't stack duplicate lines.
				if( ll.size()==0 || ll.get(0).getLimit() != limit ) {
					if( ll.size()>0) ll.clear();
					LimitLine ll1 = new LimitLine(limit, guideDesc);
					ll1.setLineColor(ContextCompat.getColor(getContext(), R.color.gray));
					ll1.setLineWidth(2f);
					// Clears the label given to the constructor, so no guide text is drawn.
					ll1.setLabel("");
					ll1.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_dark));
					ll1.setTextSize(getResources().getDimension(R.dimen.default_textsize_small)
							/ getResources().getDisplayMetrics().density);

					leftAxis.addLimitLine(ll1);
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onAfterUpdateDataSet( LineDataSet lineDataSet, final LineData data ) {
        // Point values show one decimal; for example, 3.14159 is drawn as "3.1".
        data.setValueFormatter(new IValueFormatter() {
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.format("%.1f",value);
            }
        });
    }

    /**
     * Carries a value into an anonymous formatter, such as the start date the day offsets are
     * counted from.
     */
    public static abstract class ExIAxisValueFormatter<T> implements IAxisValueFormatter {
		T _param;
		public ExIAxisValueFormatter( T param){
			_param = param;
		}
		T getParam(){return _param;}
	}



}
