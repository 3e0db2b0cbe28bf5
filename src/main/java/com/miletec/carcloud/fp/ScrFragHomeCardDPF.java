/*
 * Shows DPF readings from the newest 'f' driving record of the vehicle's current trip: the
 * remaining value, exhaust temperature, driven distance and record time. When the fragment renders
 * its own data, each content update posts a refresh to the activity support handler. The refresh
 * reads the record and the vehicle spec there, then sets the TextViews on the UI thread. Whether
 * the remaining value is shown in percent or in grams is kept in _dpfRemainTypePercent between
 * refreshes.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable4;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardDPF extends ScrFragHomeCommon {
	private View _contentsView;
	/**
	 * Built in onCreate from a string resource and used to display the record time.
	 */
	SimpleDateFormat _humanReadableDateFormat = null;
	/**
	 * Matches the writedate text that SQLite datetime() produces in the refresh query.
	 */
	private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set to true when the vehicle spec lists soot_percent; it keeps the previous refresh's value
	 * when the spec has no such list.
	 */
	boolean _dpfRemainTypePercent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_humanReadableDateFormat = new SimpleDateFormat(getString(R.string.full_datetime_format));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_contentsView = inflater.inflate(R.layout.homefrag_multi_dpf, container, false);
		TextView view = null;
		if ((view = (TextView) _contentsView.findViewById(R.id.textview_title)) != null) {
			// Without a "title" creating param, the layout's own title text stays.
			if (getCreatingParams().has("title")) {
				view.setText(getCreatingParams().optString("title"));
			}
		}
		return _contentsView;
	}

	@Override
	public void onUpdateContents(JSONObject jsonObject) {
		// Updates are ignored unless the fragment renders its own data; the passed object itself
		// is never read.
		if (super.isDataRenderingBySelf()) {
			try {
				// A NullPointerException raised while posting the refresh is dropped.
				onUpdateContentsBySelf();
			} catch (NullPointerException e) {
			}
		}
	}

	public void onUpdateContentsBySelf() {
		getActivitySupportHandler().post(new Runnable() {
			@Override
			public void run() {
				_refreshContents();
			}
		});
	}


	void _refreshContents() {
		try {
			ICruzplusService service = getIService();
			int vuid = service.getCfgIntProperty("@vehicleuid");
			/*
			 * 직전 trip 의 dpf 정보 모두 보여주기. 최신 tripdata 의 tsid 에 최신 drivingdata tsid 가 매핑 되어 있는 형태.
			 */
			JSONObject drivingItemObject = CarCloudAppSupporter.runSQLQuerySingle(service, "select d.jsondata,d.ts,datetime(strftime('%s',t.startdate)+d.ts,'unixepoch') as writedate from tripdata t,drivingdata d where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=? and  t.tsid=(select tsid from vehiclestatus where vehicleuid=?) and d.ddtype='f' order by d.ts desc limit 1", new String[] {
					Integer.toString(vuid), Integer.toString(vuid)
			});
			// The query takes the current trip's tsid from vehiclestatus, joins that trip's
			// drivingdata rows of type 'f' and keeps the one with the largest ts. It builds
			// writedate by adding ts seconds to the trip start, as a UTC time. Without such a row
			// the refresh ends and the screen is left unchanged.
			if (drivingItemObject == null) return;
			// A missing jsondata field parses as an empty object, so voem and vdpf0 become null
			// and the placeholders are shown.
			JSONObject jsondata = new JSONObject(drivingItemObject.optString("jsondata", "{}"));

			try {
				String vspectext = service.getSyncedServerProperty("vehicle", "vspec");
				JSONObject vspec = new JSONObject(vspectext);
				// Any failure while reading or parsing the spec is logged, and the previous
				// display mode stays.
				JSONArray condition_array = (JSONArray) JSONHelper.findValuebyDomain(vspec, "srvdata." + "dpf.available");
				if (condition_array != null) {
					if (JSONHelper.containString(condition_array, "soot_percent")) {
						_dpfRemainTypePercent = true;
					} else {
						_dpfRemainTypePercent = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The voem and vdpf0 objects and the writedate string are handed to a runnable on the
			// UI thread, where the views may be changed.
			getActivity().runOnUiThread(new ExRunnable4<JSONObject, JSONObject, String, Long>(jsondata.optJSONObject("voem"), jsondata.optJSONObject("vdpf0"), drivingItemObject == null ? null : drivingItemObject.optString("writedate"), 0L) {
				@Override
				public void run() {
					try {
						_run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void _run() {
					JSONObject voem_p = getParam();
					JSONObject vdpf0_p = getParam2();
					String writedate_p = getParam3();
					// drv_dst divided by 1000; for example 12345 gives 12.3 km. The value is 0
					// when vdpf0 is missing.
					double mileage = vdpf0_p == null ? 0 : vdpf0_p.optLong("drv_dst", 0) / 1000.0;
					TextView text_value = (TextView) _contentsView.findViewById(R.id.text_value);
					TextView text_unit = (TextView) _contentsView.findViewById(R.id.text_unit);
					TextView text_datetime = (TextView) _contentsView.findViewById(R.id.textview_datetime);
					try {
						// The SQLite time text is parsed and reformatted with the resource
						// pattern; if parsing fails, the old time text stays.
						text_datetime.setText(String.format("%s", _humanReadableDateFormat.format(_sqlLiteDateFormat.parse(writedate_p))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					((TextView) _contentsView.findViewById(R.id.textview_mileage)).setText(String.format("%.1f km", mileage));
					TextView text_gauge_temperature = (TextView) _contentsView.findViewById(R.id.textview_temperature);
					// Placeholders are shown unless both objects exist and voem reports spt_dpf
					// equal to 1.
					if (vdpf0_p == null || voem_p == null || voem_p.optInt("spt_dpf") != 1) {
						text_value.setText(String.format("--"));
						text_unit.setText(String.format("g"));
						text_gauge_temperature.setText(String.format("--"));
					} else {
						int percent = vdpf0_p.optInt("percent", 0);
						double amnt_g = vdpf0_p.optDouble("amnt_g", 0);
						long drv_dst = vdpf0_p.optLong("drv_dst");
						long total_dst = vdpf0_p.optLong("total_dst");
						double exhast_tmp = vdpf0_p.optDouble("exhast_tmp", 0);
						// Percent mode shows the whole-number percent; otherwise amnt_g is shown
						// with one decimal. Missing fields show as 0.
						if (_dpfRemainTypePercent) {
							text_value.setText(String.format("%d", percent));
							text_unit.setText(String.format("%%   "));
						} else {
							text_value.setText(String.format("%.1f", amnt_g));
							text_unit.setText(String.format("g   "));
						}
						text_gauge_temperature.setText(String.format("%.1f ℃", exhast_tmp));
					}

					return;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
