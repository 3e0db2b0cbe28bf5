/*
 * Draws one series from the vehicle's most recent trip onto the card's line chart, picking the
 * series by the "datacode" creation parameter. It first reads the latest trip row to get its tsid
 * and ts. A branch chosen by datacode then queries the samples for that tsid, refills `values` and
 * tracks the peak. The peak sets the left-axis maximum and ts sets the x-axis length, while the
 * unit label and a click handler are set on the UI thread. The click handler opens
 * `ScrHomeSingleChartActivity` with the same dataset.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExViewOnClickListener;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardChartLastDriving extends ScrFragHomeCardSingleChart {
	private static final boolean trace = false;
	private final String TAG = getClass().getName();

	/**
	 * Y of the last plotted entry after each update, or 0 when the trip had no samples.
	 */
	private float _lastValue = 0.0f;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}

	@Override
	public void onUpdateChart(final LineChart chartView, ArrayList<Entry> values, JSONObject contents) {
		// Without the service nothing is queried and the chart keeps its previous entries.
		final ICruzplusService iAidlService = getIService();
		if (iAidlService == null) {
			return;
		}

		int	ts = 0;
		float maxValue = 0.0f;
		String value_name = "";
		// datacode decides the table, the column, the unit and the axis scaling below; an unknown
		// code leaves the chart untouched.
		final String datacode = getCreatingParams().optString("datacode","");

		System.currentTimeMillis();
		try {
			// Picks the single latest trip by startdate whose tsid matches the vehicle's current
			// status row; its ts becomes the x-axis length.
			JSONObject rowlast = CarCloudAppSupporter.runSQLQuerySingle(iAidlService, String.format("select vs.tsid,vs.pkuid,vs.dduid,t.sts,t.sdst,t.dist,t.ts,date(t.startdate) as startdate,t.gmt from vehiclestatus vs,tripdata t where vs.vehicleuid=t.vehicleuid and vs.tsid=t.tsid and vs.vehicleuid=? order by t.startdate desc limit 1"), new String[]{Integer.toString(_vehicleUID)});
			// With no trip row the literal "(null)" is bound as tsid in the sample queries that
			// follow.
			String tsid = rowlast == null ? "(null)" : rowlast.optString("tsid");		//current tsid
			ts     = rowlast == null ? 0 : rowlast.optInt("ts");

			JSONArray queryArr = null;
			// Speed is stored scaled by 1000, so 45000 plots as 45.0; x is ts/10 in integer
			// division, so ts 1234 lands at 123.
			if(datacode.equals("speed")){
				queryArr = CarCloudAppSupporter.runSQLQuery(iAidlService,
						String.format("select ts,speed from drivingdata where vehicleuid=? and tsid=? order by ts asc"),
						new String[]{ Integer.toString(_vehicleUID), tsid});

				values.clear();
				int qlen = queryArr == null ? 0 : queryArr.length();
				for(int i=0; i<qlen; ++i){
					JSONObject itemRow = queryArr.optJSONObject(i);
					int tsi = itemRow.optInt("ts",0);
					if(itemRow!=null) {
						float speed = (float)itemRow.optDouble("speed", 0.0) / 1000.0f;
						values.add(new Entry(tsi / 10, speed));  //1/10초단위로 세팅되니.
						if(maxValue<speed) maxValue = speed;
					}
				}
				value_name = "speed";
			}
			else if( datacode.equals("tanklv") || datacode.equals("batterysize")) {
				// The column name is spliced in with format because only values, not column names,
				// can be bound as parameters.
				String col_name = datacode.equals("tanklv")? "rval_fuel" : datacode.equals("batterysize")? "rval_batt" : "";

				queryArr = CarCloudAppSupporter.runSQLQuery(iAidlService,
						String.format("select ts,%s from drivingdata_ref where vehicleuid=? and tsid=? order by ts asc",col_name),
						new String[]{ Integer.toString(_vehicleUID), tsid});

				values.clear();
				int qlen = queryArr == null ? 0 : queryArr.length();
				for(int i=0; i<qlen; ++i){
					JSONObject itemRow = queryArr.optJSONObject(i);
					int tsi = itemRow.optInt("ts",0);
					if(itemRow!=null) {
						float lvl = (float)itemRow.optDouble(col_name);
						values.add(new Entry(tsi / 10, lvl));  //1/10초단위로 세팅되니.
						if(maxValue<lvl) maxValue = lvl;
					}
				}
				value_name = col_name;
			}
			else if(   datacode.equals("missiontemp") || datacode.equals("tanklv") || datacode.equals("coolant") || datacode.equals("batterysize")
					|| datacode.equals("intaktemp") || datacode.equals("exhausttemp")|| datacode.equals("engoiltemp")|| datacode.equals("dpf_percent")
					|| datacode.equals("dpf_amnt") || datacode.equals("dpf_dst")|| datacode.equals("dpf_fluid")
					) {
				// Maps the datacode to the dotted field name that `queryDrivingData` selects; the
				// trip filter is passed as a literal tsid condition.
				if( datacode.equals("missiontemp")) value_name = "vtcm0.temp_at";
				else if(datacode.equals("coolant")) value_name = "vems1.coolant";		//수냉식엔진의 냉각수온도
				else if(datacode.equals("map")) value_name = "vems1.map";				//가속MAP
				else if(datacode.equals("intaktemp")) value_name = "vems1.int_atmp";		// 흡기온
				else if(datacode.equals("engoiltemp")) value_name = "vems1.eoiltmp";	// 엔진오일온도
				else if(datacode.equals("exhausttemp")) value_name = "vdpf0.exhast_tmp";	//배기온..
				else if(datacode.equals("dpf_percent")) value_name = "vdpf0.percent";		//필터재생게이지 퍼센트
				else if(datacode.equals("dpf_amnt")) value_name = "vdpf0.amnt_g";			//필터재생 퍼지양
				else if(datacode.equals("dpf_dst")) value_name = "vdpf0.drv_dst";			//dpf 평균주행거리
				else if(datacode.equals("dpf_fluid")) value_name = "vdpf0.fluid_level";		//dpf 요소수잔량
				else return;

				queryArr = CarCloudAppSupporter.queryDrivingData(
						iAidlService,
						new String[]{value_name},
						_vehicleUID,
						String.format("t.tsid='%s'",tsid)
				);

				values.clear();
				int qlen = queryArr == null ? 0 : queryArr.length();
				for(int i=0; i<qlen; ++i){
					JSONObject itemRow = queryArr.optJSONObject(i);
					int tsi = itemRow.optInt("ts",0);
					if(itemRow!=null) {
						float temp = (float)itemRow.optDouble(value_name, 0.0);
						// Distance is scaled down by 1000 (12345 becomes 12.345) and also written
						// back into the row, so the dataset handed to the detail screen shows the
						// same decimals as the chart.
						if(datacode.equals("dpf_dst")) {
							float dst = temp/1000.0f;
							temp = dst;
							itemRow.put(value_name, dst);
											//데이터 변환해서 저장함.. 소숫점표시를 위해
							values.add(new Entry(tsi / 10, dst));  //1/10초단위로 세팅되니.
						}else
							values.add(new Entry(tsi / 10, temp));  //1/10초단위로 세팅되니.

						if(maxValue<temp) maxValue = temp;
					}
				}
			}
			else {
				return;
			}

			// An empty series still gets one (0,0) point so the chart has data to draw.
			if(values.size()==0) {
				values.add(new Entry(0, 0));
				_lastValue = 0;
			}else
				_lastValue = values.get(values.size()-1).getY();


			// Unit text per datacode; codes not listed get an empty unit.
			final String value_unit =
					datacode.equals("speed") ? "㎞/h" :
					datacode.equals("missiontemp") || datacode.equals("coolant")|| datacode.equals("intaktemp") || datacode.equals("engoiltemp") || datacode.equals("exhausttemp") ? "℃" :
					datacode.equals("batterysize")? "%" :
					datacode.equals("tanklv") ? "ℓ" :
					datacode.equals("dpf_amnt")? "g" :
					datacode.equals("dpf_dst")? "㎞" :
					datacode.equals("dpf_percent") || datacode.equals("dpf_fluid") ? "%":"";

			// getActivity() is null once the fragment is detached, in which case the label is left
			// as it was.
			if(getActivity() != null) {
				getActivity().runOnUiThread(new ExRunnable<String>(value_unit) {
					@Override
					public void run() {
						TextView tvUnit = (TextView) _contentsView.findViewById(R.id.textview_unit);
						if (tvUnit == null) return;

						tvUnit.setText(String.format("%s", getParam()));
					}
				});
			}

			XAxis xLabel = getLineChart().getXAxis();
			// Rounds the peak up to a fixed ceiling: a peak of 130 gives 160, 250 gives 300, and
			// any peak of 100 or less gives 100. Exhaust temperature above 300 gets 640.
			float maxylabel = datacode.equals("exhausttemp") && maxValue>300? 640:  //배기필터는 특별하게...
					maxValue > 200? 300 :		//소량이어도 변화를 위해서..
					maxValue > 160? 200 :
					maxValue > 120? 160 :
					maxValue > 100? 120 :
					maxValue >  80? 100 : 100;
			getLineChart().getAxisLeft().setAxisMaximum(maxylabel);
			xLabel.setLabelCount(2, true);
			// Uses the same ts/10 scale as the entries; when ts is 0 the axis spans 10/10 = 1.
			xLabel.setAxisMaximum((ts==0? 10 : ts) /10);

			xLabel.setValueFormatter(new IAxisValueFormatter() {
				final String fmHH = getResources().getString(R.string.interval_timeformat_hour);
				final String fmMM = getResources().getString(R.string.interval_timeformat_minutes);
				final String fmSS = getResources().getString(R.string.interval_timeformat_seconds);

				@Override
				public String getFormattedValue(float v, AxisBase axis) {
					if(v<0) return "";
					// The axis value is truncated before scaling back, so v=7.9 gives 70.
					int steps_sec = (int)(v)*10; //0.1초 단위

					// Worked values: 45 shows seconds only, 70 shows 1 minute 10 seconds, and 3725
					// shows 1 hour 2 minutes with the seconds dropped.
					if (steps_sec<60) return String.format("%d%s", steps_sec,fmSS);
					if (steps_sec<3600) return String.format("%d%s%d%s",
							steps_sec / 60, fmMM,
							steps_sec%60, fmSS
					);
					return String.format("%d%s%d%s",
							steps_sec / 3600, fmHH,
							(steps_sec % 3600) / 60, fmMM
					);
				}
			});

			// Everything the detail activity needs to redraw the same chart, including the
			// computed axis ceiling and the queried rows serialized as a string.
			final JSONObject clickparams = new JSONObject();
			clickparams.put("title",getCreatingParams().optString("title"));
			clickparams.put("tsid",tsid);
			clickparams.put("ts",ts);
			clickparams.put("datacode",datacode);
			clickparams.put("value_unit",value_unit);
			clickparams.put("value_name",value_name);
			clickparams.put("left_axis_maxvalue",maxylabel);
			clickparams.put("type","day");
			clickparams.put("dataset",queryArr == null ? (new JSONArray()).toString() : queryArr.toString());

			// The listener is installed on the UI thread and captures this update's parameters, so
			// each update replaces the previous click target.
			if(getActivity() != null) getActivity().runOnUiThread(new ExRunnable<JSONObject>(clickparams) {
				@Override
				public void run() {
				chartView.setOnClickListener(
					new ExViewOnClickListener<JSONObject>(getParam()) {
						@Override
						public void onClick(View v) {
							JSONObject clickparams = getParam();
							Intent miniReport = new Intent(getActivity(), ScrHomeSingleChartActivity.class);
							miniReport.putExtra("content", clickparams.toString());
							startActivity(miniReport);
						}
					}
					);
				}
			});
		} catch (CarCloudAppSupporter.CZFunException e) {
			// A query or JSON failure ends the update here, and the axis and click setup after the
			// failing step is skipped.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
