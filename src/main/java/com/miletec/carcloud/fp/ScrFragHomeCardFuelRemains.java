/*
 * Shows a 31-day chart of the fuel remaining for one vehicle, marks the detected refuels, and
 * lists up to three of the newest refuels below the chart. onUpdateChart queries the stationary
 * readings from the trip data. It drops implausible readings through isErrorData, keeps each day's
 * last reading and finds refuels as pairs of a low and a peak. It fills the shared entry lists
 * that onAfterUpdateDataSet turns into marker data sets, and the refuel list reads those lists by
 * index, so onUpdateChart must run before both. The x axis has one slot per day, and setAxisValue
 * labels each slot as the window's start date plus the slot index.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardFuelRemains extends ScrFragHomeCardSingleChart {
	private final static boolean trace = false;
	private final static boolean data_trace = false;
	/**
	 * Length of the window in days: it runs from 30 days before today through today.
	 */
	private final static int DAYCNT = 31;
	private LinearLayout _linear_items;
	private final String TAG = this.getClass().getName();
	/**
	 * Matches the drivingdate strings that SQL date() returns, so looking up a day compares equal
	 * strings.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * onCreate replaces this with a pattern that uses the localized month and day suffixes.
	 */
	private SimpleDateFormat _dateFormatShort = new SimpleDateFormat("MM-dd");
	/**
	 * Peak reading of each refuel, in day order. Index i pairs with index i in
	 * _minFuelValueEntries and in the refuel list array.
	 */
	private ArrayList<Entry> _maxFuelValueEntries = new ArrayList<Entry>();
	/**
	 * Low reading before each refuel, appended in step with _maxFuelValueEntries.
	 */
	private ArrayList<Entry> _minFuelValueEntries = new ArrayList<Entry>();
	/**
	 * Holds at most one entry: the last reading of the latest day in the window that had data.
	 */
	private ArrayList<Entry> _lastFuelValueEntries = new ArrayList<Entry>();

	/**
	 * Vehicle fuel type taken from the synced server property. It keeps its last value when the
	 * read fails.
	 */
	int _fuelType = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getString needs the fragment's resources, which a field initializer could not reach.
		_dateFormatShort = new SimpleDateFormat(String.format("MM%sdd%s", getString(R.string.month),
															  getString(R.string.day)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container,
							 Bundle savedInstanceState) {
		_contentsView = inflater.inflate(R.layout.homefrag_fuel_remains, container, false);
		// The history container is kept for setRefuelListLayout, which rebuilds its rows.
		_linear_items = (LinearLayout)_contentsView.findViewById(R.id.linear_history);
		return super.onCreateView(inflater,container,savedInstanceState);
	}

	@Override
	protected void _refreshContents(JSONObject clickedData) {
		// Any failure here, such as a missing service or a missing or non-numeric property, is
		// swallowed and leaves _fuelType unchanged.
		try {
			_fuelType = Integer.parseInt(getIService().getSyncedServerProperty("vehicle",
																			   "fueltype"));
		}
		catch (Exception ex) {}
		
		super._refreshContents(clickedData);
	}

	@Override
	public void onUpdateChart(LineChart linechart,ArrayList<Entry> values,JSONObject option) {
		ICruzplusService iservice = getIService();
		// Without the service nothing is queried and the chart values stay as they were.
		if (iservice == null) return;

		ArrayList<JSONObject> renewData = new ArrayList<JSONObject>();
		ArrayList<JSONObject> refuelData = new ArrayList<JSONObject>();
		ArrayList<JSONObject> consumedFuelData = new ArrayList<JSONObject>();

		Calendar calendar = Calendar.getInstance();
		// Moves back 30 days. The calendar stays on this start date until the day loop advances
		// it, so slot 0 and the axis labels share the same base.
		calendar.add(Calendar.DATE,-(DAYCNT-1));
		Date startDate = calendar.getTime();
		String start_drivingdate = _dateFormat.format(calendar.getTime());
		XAxis xAxis = setAxisValue(startDate,option);
		try {
			// Takes only stationary readings (speed 0), ordered by trip start and then by offset
			// within the trip. drivingdate is the reading's own date, which can differ from the
			// trip's start date.
			JSONArray resultArray = CarCloudAppSupporter.runSQLQuery(iservice,
						"select rval_fuel,"
							+"d.ts,"
							+"datetime(t.startdate ,'+' || d.ts || ' seconds') as drivingdatetime,"
							+"date(t.startdate ,'+' || d.ts || ' seconds') as drivingdate,"
							+"t.sdst+d.dist as mileage,"
							+"t.ts as end_ts,"
							+" speed"
							+" from tripdata t,drivingdata_ref d"
							+" where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=?"
															+" and speed=0 and t.startdate>=?"
															+" order by t.startdate asc,d.ts asc",
																		new String[] {Integer.toString(_vehicleUID),
																					  start_drivingdate});
			int maxCnt = (resultArray == null) ? 0 : resultArray.length();
			JSONObject lowRecord = new JSONObject();
			JSONObject peakRecord = new JSONObject();
			String oldDate = null;
			// Last accepted reading. It starts as an empty object, so isErrorData fails to parse
			// its date and the first row is accepted.
			JSONObject resultTemp = null;

			// 200.0 means "no low yet" and -1 means "no peak yet". lowFuelAmount tracks the lowest
			// positive reading since the last reset. peakFuelAmount tracks the highest reading more
			// than 17 above it.
			double lowFuelAmount = 200.0;
			double peakFuelAmount = -1;

			for (int i=0;i<maxCnt;i++) {
				JSONObject resultObj = resultArray.optJSONObject(i);
				if (null == oldDate) {
					oldDate = resultObj.optString("drivingdate");
				}
				if (null == resultTemp) {
					resultTemp = new JSONObject();
				}
				// A rejected row is skipped entirely and does not become the base for comparing
				// the next row.
				if (!isErrorData(resultTemp, resultObj)) {
					// Example: readings 30, 25, 50, 48 on one day make 25 the low and 50 the peak.
					// Then 48, a drop from the peak, records 25 as consumed and 50 as the refuel.
					if (lowFuelAmount >= resultObj.optDouble("rval_fuel")
					    && resultObj.optDouble("rval_fuel") > 0.0) {
						lowFuelAmount = resultObj.optDouble("rval_fuel");
						lowRecord = resultObj;
						peakFuelAmount = -1;
					}
					else if (resultObj.optDouble("rval_fuel") - lowFuelAmount > 17.0
							 && resultObj.optDouble("rval_fuel") < 127.0) {
						// A reading below the peak closes the pair, but only when the low and the
						// peak share a date; otherwise both stay open.
						if (peakFuelAmount - resultObj.optDouble("rval_fuel") > 0.0) {
							if (lowRecord.optString("drivingdate").equals(peakRecord.optString("drivingdate"))) {
								consumedFuelData.add(lowRecord);
								refuelData.add(peakRecord);
								lowFuelAmount = 200.0;
								peakFuelAmount = -1;
							}
						}
						else {
							peakFuelAmount = resultObj.optDouble("rval_fuel");
							peakRecord = resultObj;
						}
					}
					// Second path: a jump of more than 15 over the previous accepted reading
					// within the first two thirds of a trip. Example: with end_ts 900, ts 500
					// passes since 400 > 300, while ts 650 fails since 250 < 300.
					if (resultObj.optDouble("rval_fuel") - resultTemp.optDouble("rval_fuel") > 15.0
							&& resultObj.optDouble("rval_fuel") < 127.0
							&& resultObj.optInt("ts") < resultObj.optInt("end_ts")
							&& resultObj.optInt("end_ts") - resultObj.optInt("ts") > resultObj.optInt("end_ts")/3) {
						// Writes into the previous row's object. If the date changes on this row,
						// renewData keeps the altered value for the previous day.
						if (lowFuelAmount < resultTemp.optDouble("rval_fuel")) {
							resultTemp.put("rval_fuel", lowFuelAmount);
						}

						// Fetches the highest stationary reading of the same trip (same end_ts) on
						// this date, to serve as the refuel peak.
						JSONArray maxResult = CarCloudAppSupporter.runSQLQuery(iservice,
							"select rval_fuel,"
							+"d.ts,"
							+"datetime(t.startdate ,'+' || d.ts || ' seconds') as drivingdatetime,"
							+"date(t.startdate ,'+' || d.ts || ' seconds') as drivingdate,"
							+"t.sdst+d.dist as mileage,"
							+"t.ts as end_ts,"
							+" speed"
							+" from tripdata t,drivingdata_ref d"
							+" where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=?"
							+" and speed=0 and drivingdate=?"
							+" and end_ts=?"
							+" order by rval_fuel desc limit 1", new String[] {Integer.toString(_vehicleUID),
																			   resultObj.optString("drivingdate"),
																			   resultObj.optString("end_ts")});
						JSONObject maxRecord = new JSONObject();
						if (maxResult != null) {
							maxRecord = maxResult.getJSONObject(0);
						}
						// Files the peak under the consumed point's date so both land in the same
						// day slot.
						if (!maxRecord.optString("drivingdate").equals(resultTemp.optString("drivingdate"))) {
							maxRecord.put("drivingdate", resultTemp.optString("drivingdate"));
						}

						JSONObject minRecord = new JSONObject();
						// Skips a pair whose peak repeats the last refuel's mileage and date, so
						// one refuel found again for the same trip is not recorded twice.
						if (refuelData.size() > 0) {
							JSONObject lastMaxRecord = refuelData.get(refuelData.size()-1);
							if (!lastMaxRecord.optString("mileage").equals(maxRecord.optString("mileage"))
									|| !lastMaxRecord.optString("drivingdate").equals(maxRecord.optString("drivingdate"))) {
								consumedFuelData.add(resultTemp);
								refuelData.add(maxRecord);
								lowFuelAmount = 200.0;
								peakFuelAmount = -1;
							}
						}
						else {
							consumedFuelData.add(resultTemp);
							refuelData.add(maxRecord);
							lowFuelAmount = 200.0;
							peakFuelAmount = -1;
						}

					}
					// On the first accepted row of a new date, the previous accepted row is the
					// last reading of its day.
					if (!oldDate.equals(resultObj.optString("drivingdate"))) {
						renewData.add(resultTemp);
						oldDate = resultObj.optString("drivingdate");
					}
					resultTemp = resultObj;
				}
			}
			// Adds the final day's last reading, so renewData holds one reading per day that has
			// accepted data.
			if (resultTemp != null) {
				renewData.add(resultTemp);
			}
			// Every list is rebuilt on each update, so nothing from an earlier window is kept.
			values.clear();
			_maxFuelValueEntries.clear();
			_minFuelValueEntries.clear();
			_lastFuelValueEntries.clear();
			
			float renewdata_idx = 0;
			
			JSONArray listarr = new JSONArray();
			// One x slot is used per day, so the axis labels read start date plus index. A refuel's
			// low and peak share their day's slot.
			for (int i=0; i< DAYCNT; ++i, ++renewdata_idx) {

				JSONObject rval = null;
				String drivingdate = _dateFormat.format(calendar.getTime());
				rval = JSONHelper.findJSONObject(renewData, "drivingdate", drivingdate);
				// days without any record add no chart entry
				if (null != rval) {
					_lastFuelValueEntries.clear();
					_lastFuelValueEntries.add(new Entry(renewdata_idx, (float) rval.optDouble("rval_fuel"), rval));
				
					List<JSONObject> consumedData = JSONHelper.findAllJSONObject(consumedFuelData, "drivingdate", drivingdate);
					List<JSONObject> refCameData = JSONHelper.findAllJSONObject(refuelData, "drivingdate", drivingdate);

					// When either lookup returns null, only the day's last reading is plotted.
					if (consumedData == null || refCameData == null) {
						values.add(new Entry(renewdata_idx, (float) rval.optDouble("rval_fuel")));
					}
					else if (consumedData.size() == 1 || refCameData.size() == 1) {					
						JSONObject consumedDataObject = consumedData.get(0);
						consumedData.clear();
						rval = consumedDataObject;
						values.add(new Entry(renewdata_idx, (float) rval.optDouble("rval_fuel")));
						_minFuelValueEntries.add(new Entry(renewdata_idx, (float) rval.optDouble("rval_fuel"), rval));
						JSONObject refuelObject = refCameData.get(0);
						refCameData.clear();
						JSONObject record = new JSONObject();
						try {
							record.put("date",drivingdate);
							record.put("value",(float)refuelObject.optDouble("rval_fuel"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listarr.put(record);
						_maxFuelValueEntries.add(new Entry(renewdata_idx, (float) refuelObject.optDouble("rval_fuel"), refuelObject));
						values.add(new Entry(renewdata_idx, (float) refuelObject.optDouble("rval_fuel")));
					}				
					else if (consumedData.size() > 1) {
						int count = consumedData.size();
						for (int j = 0; j < count; j++) {
							JSONObject consumedObject = consumedData.get(j);
							rval = consumedObject;
							values.add(new Entry(renewdata_idx, (float) rval.optDouble("rval_fuel")));
							_minFuelValueEntries.add(new Entry(renewdata_idx, (float) rval.optDouble("rval_fuel"), rval));							
							JSONObject refCameObject = refCameData.get(j);
							_maxFuelValueEntries.add(new Entry(renewdata_idx, (float) refCameObject.optDouble("rval_fuel"), refCameObject));
							JSONObject record = new JSONObject();
							try {
								record.put("date",drivingdate);
								record.put("value",refCameObject.optDouble("rval_fuel"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							listarr.put(record);
							values.add(new Entry(renewdata_idx, (float) refCameObject.optDouble("rval_fuel")));
						}
					}
				}

				// After the loop renewdata_idx is 31, so the axis maximum becomes 30, the last
				// slot.
				calendar.add(Calendar.DATE, 1);
			}

			xAxis.setAxisMaximum(renewdata_idx-1);
			setRefuelListLayout(listarr);
		} catch(CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one-point marker data sets on top of the main line, which is data set 0, from the lists
	 * that onUpdateChart filled.
	 */
	@Override
	public void onAfterUpdateDataSet(LineDataSet dataSet, LineData lineData) {
		IValueFormatter valueFormatter = new IValueFormatter() {
			/**
			 * Called when a value (from labels inside the chart) is formatted
			 * before being drawn. For performance reasons, avoid excessive
			 * calculations and memory allocations inside this method.
			 * 
			 * @param value
			 *            the value to be formatted
			 * @param entry
			 *            the entry the value belongs to - in e.g. case of
			 *            BarChart, null otherwise.
			 * @param dataSetIndex
			 *            the index of the DataSet the entry in focus belongs to
			 * @param viewPortHandler
			 *            provides information about the current chart state
			 *            (scale, translation, ...)
			 * @return the formatted label to show
			 */
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				// Labels on the main line show the plain value. Marker labels show the value, a
				// litre sign and the short date of the JSON attached to the entry.
				if (dataSetIndex == 0) {
					return Float.toString(value);
				} else {
					JSONObject jsonObj = null;
					if (entry.getData() instanceof List<?>) {
						jsonObj = ((List<JSONObject>) entry.getData()).get(0);
					}
					else {
						jsonObj = (JSONObject)entry.getData();						
					}
					
					try {
						return String.format("%.1f\u2113[%s]", value, _dateFormatShort.format(_dateFormat.parse(jsonObj.optString("drivingdate"))));
					} catch (ParseException e) {
						// A date that cannot be parsed gives a fixed placeholder label.
						return "00-00";
					}
				}
			}

		};

		ArrayList<Entry> iEntries = null;
		// With no refuels, only the latest day's reading is marked, in red and slightly larger.
		if (_maxFuelValueEntries.size() == 0) {
			if (_lastFuelValueEntries.size() > 0) {
				iEntries = new ArrayList<>();
				iEntries.add(_lastFuelValueEntries.get((_lastFuelValueEntries.size()-1)));
				
				LineDataSet dataSetLast = new LineDataSet(iEntries, null);
				dataSetLast.setDrawCircles(true);
				dataSetLast.setDrawFilled(true);
				dataSetLast.setCircleRadius(5);
				dataSetLast.setDrawValues(true);
				dataSetLast.setCircleColor(ContextCompat.getColor(getContext(), R.color.red));
				dataSetLast.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_mini) / getResources().getDisplayMetrics().density);
				dataSetLast.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_red));
				lineData.addDataSet(dataSetLast);
				lineData.setValueFormatter(valueFormatter);
			}
		} else {
			// Each peak and each low gets its own data set, so it is drawn as a separate labeled
			// circle and never joined to the others by a line.
			for (int i = 0; i < _maxFuelValueEntries.size(); i++) {
				
				iEntries = new ArrayList<>();
				iEntries.add(_maxFuelValueEntries.get(i));
				LineDataSet dataSet2 = new LineDataSet(iEntries, null);
				dataSet2.setDrawCircles(true);
				dataSet2.setCircleRadius(4);
				dataSet2.setDrawValues(true);
				dataSet2.setCircleColor(ContextCompat.getColor(getContext(), R.color.darkgray));
				dataSet2.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_mini) / getResources().getDisplayMetrics().density);
				dataSet2.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
				
				lineData.addDataSet(dataSet2);
			}
			
			for (int i = 0; i < _minFuelValueEntries.size(); i++) {
				
				iEntries = new ArrayList<>();
				iEntries.add(_minFuelValueEntries.get(i));
				LineDataSet dataSet2 = new LineDataSet(iEntries, null);
				dataSet2.setDrawCircles(true);
				dataSet2.setCircleRadius(4);
				dataSet2.setDrawValues(true);
				dataSet2.setCircleColor(ContextCompat.getColor(getContext(), R.color.darkgray));
				dataSet2.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_mini) / getResources().getDisplayMetrics().density);
				dataSet2.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
				
				lineData.addDataSet(dataSet2);
			}
			
			// _lastFuelValueEntries is not empty here, because refuel entries are created only on
			// a day that also set it.
			JSONObject lastObj = (JSONObject) _lastFuelValueEntries.get(_lastFuelValueEntries.size()-1).getData();
			JSONObject maxObj = (JSONObject) _maxFuelValueEntries.get(_maxFuelValueEntries.size()-1).getData();
			// The latest reading gets a red marker only when its day differs from the last
			// refuel's day, where a peak marker already sits.
			if (!lastObj.optString("drivingdate").equals(maxObj.optString("drivingdate"))) {
				iEntries = new ArrayList<>();
				iEntries.add(_lastFuelValueEntries.get(_lastFuelValueEntries.size() - 1));
				LineDataSet dataSetLast = new LineDataSet(iEntries, null);
				dataSetLast.setDrawCircles(true);
				dataSetLast.setDrawFilled(true);
				dataSetLast.setCircleRadius(5);
				dataSetLast.setDrawValues(true);
				dataSetLast.setCircleColor(ContextCompat.getColor(getContext(), R.color.red));
				dataSetLast.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_mini) / getResources().getDisplayMetrics().density);
				dataSetLast.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_red));
				lineData.addDataSet(dataSetLast);
			}
			lineData.setValueFormatter(valueFormatter);
		}
	}

	/**
	 * Configures both axes and returns the x axis, so the caller can set its maximum once the
	 * slots are counted.
	 */
	private XAxis setAxisValue(Date startDate, JSONObject option) {
		XAxis bottomAxis = getLineChart().getXAxis();
		try {
			// Sets circle_radius to 0 in the option object the caller passed in.
			option.put("circle_radius", 0);
			YAxis leftAxis = getLineChart().getAxisLeft();
			// Fixes the top of the fuel axis at 80. The minimum is not set here.
			leftAxis.setAxisMaximum(80.0f);
			leftAxis.setLabelCount(5);
			bottomAxis.setLabelCount(5);
			ScrFragHomeCardDayDrivingChart.ExIAxisValueFormatter<Date> formatter = new ScrFragHomeCardDayDrivingChart.ExIAxisValueFormatter<Date>(startDate) {
				Calendar _calendar = null;
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					try {
						if (null == _calendar) {
							_calendar = Calendar.getInstance();
						}
						_calendar.setTime(getParam());
						_calendar.add(Calendar.DATE, (int)value);
						return _dateFormatShort.format(_calendar.getTime());
					} catch (Exception e) {
						return "";
					}
				}
			};
			bottomAxis.setValueFormatter(formatter);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bottomAxis;
	}
	
	/**
	 * Rebuilds the refuel history rows on the UI thread, and does nothing when the fragment has no
	 * activity.
	 */
	private void setRefuelListLayout(final JSONArray jsonArr) {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new ExRunnable<JSONArray>(jsonArr) {
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_linear_items.removeAllViews();
				
				if(getParam().length() == 0){
					LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.panel_fuel_remain_no_item, null);
					_linear_items.addView(linear);
				}
				else if (getParam().length() > 0) {
					// Shows at most the three newest refuels, newest first. With 5 records
					// listSize is 1, so indexes 4, 3 and 2 appear. With up to 3 records listSize
					// is -1 and all appear.
					int listSize = 0;
					if (getParam().length() >= 3) {
						listSize = getParam().length() - 4;
					}
					else {
						listSize = -1;
					}
					for(int i=getParam().length()-1; i > listSize; i--){
						LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.panel_fuel_remain_item, null);
						_linear_items.addView(linear);
						TextView date = (TextView)linear.findViewById(R.id.txt_date);
						TextView value = (TextView) linear.findViewById(R.id.txt_value);
						try {
							date.setText(getParam().getJSONObject(i).getString("date"));
							// The amount is the peak minus the low at the same index. This relies
							// on the entry lists and jsonArr being appended in step.
							String remainFuel = String.format("%.1f", _maxFuelValueEntries.get(i).getY() - _minFuelValueEntries.get(i).getY());
							value.setText("\uc57d "+remainFuel+"\u2113 \uc8fc\uc720");
						} catch (JSONException e) {
							e.printStackTrace();
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}

					}
				}
			}
		});
	}

	/**
	 * Returns true when the current reading is implausible against the previous accepted one. A
	 * reading that is not strictly later is rejected. Any exception, including a date parse
	 * failure, returns false and so accepts the reading.
	 */
	private boolean isErrorData(JSONObject prevJSON, JSONObject crtJSON) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean retVal = false;
		if (prevJSON != null && crtJSON != null) {
			try {
				Date date1, date2;
				date1 = simpledateformat.parse(prevJSON.optString("drivingdatetime"));
				date2 = simpledateformat.parse(crtJSON.optString("drivingdatetime"));
				if (date1.before(date2)) {
					if (crtJSON.optDouble("rval_fuel") < 0) {
						return true;
					}
					long interval = (date2.getTime() - date1.getTime())/1000;
					// Speed is the mileage difference over the seconds elapsed, scaled by 3.6, the
					// factor from metres per second to km/h.
					double speedkph = ((double)(crtJSON.optLong("mileage") - prevJSON.optLong("mileage")) * 3.6 /(double)interval);
					long timeDiff = crtJSON.optLong("ts") - prevJSON.optLong("ts");
					Double dRvalFuel = prevJSON.optDouble("rval_fuel") - crtJSON.optDouble("rval_fuel");
					Long mileageDiff = crtJSON.optLong("mileage") - prevJSON.optLong("mileage");

					// A backward mileage rejects. Standing still with a drop over 5 rejects. When
					// moving, a mileage-to-drop ratio between 0 and 250 rejects: 1000 over a drop
					// of 5 gives 200 and rejects, a drop of 2 gives 500 and passes, and a fuel
					// rise gives a negative ratio and passes.
					if (mileageDiff < 0) {
						return true;
					} else if (mileageDiff == 0) {
						if (dRvalFuel > 5f) {
							return true;
						}
					}
					else {
						if ((mileageDiff/dRvalFuel) < 250 && (mileageDiff/dRvalFuel) > 0) {
							return true;
						}
					}

					if (speedkph > 200.0) {
						return true;
					}
					else {
						// Within the same trip, a drop of more than 50 per thousand seconds of
						// offset rejects. For example, a drop of 6 over 100 s gives 60.
						if (crtJSON.optLong("end_ts") == prevJSON.optLong("end_ts")) {
							Double fuelPerSecond = 1000 *(dRvalFuel/(double)(timeDiff));
							if (fuelPerSecond > 50) {
								return true;
							}
						}
					}
					return false;
				}
				return true;
			} catch(Exception e) {
			}
		}
		return retVal;
	}
}
