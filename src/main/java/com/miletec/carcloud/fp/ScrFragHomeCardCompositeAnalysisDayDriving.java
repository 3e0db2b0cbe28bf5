/*
 * Builds the chart data for a horizontal slider of 31-day driving statistics for one vehicle. On
 * the first content update it queues a task that loads the session IDs, vehicle ID and vehicle
 * UID. Each update then queues updateData. updateData runs SQL over tripdata for each item
 * according to its params.datacode and stores a "contents" object in that item. It then posts a
 * redraw of all items through a handler created with the fragment. The layout is chosen in
 * onCreate by putting a layoutID into the creating params before the parent builds the view.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardCompositeAnalysisDayDriving extends ScrFragHomeCardCompositeHorizonSlider {
	private final static boolean trace = false;
	private final String TAG = getClass().getName();

	/**
	 * Formats the chart start date as year-month-day for the "startdate" field.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	protected int _vehicleUID;
	protected String _vehicleID;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the fragment; updateData uses it to notify the adapter once the queries are done.
	 */
	private Handler _fragOwnerHandler = new Handler();
	protected String _geniesessionID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Set after super.onCreate so that the parent slider's onCreateView finds a layoutID
			// and skips inflating its default slider layout.
			getCreatingParams().put("layoutID", R.layout.homefrag_composite_driving_analysis);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onUpdateContents(JSONObject jsonObject) {
		// The lookup runs only while _first is true, and _first is cleared only after every lookup
		// succeeds, so a failed lookup is tried again on the next update.
		if (_first) {
			getActivitySupportHandler().post(new Runnable() {
				@Override
				public void run() {
					ICruzplusService service = getIService();
					try {
						String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);
						// The user session is passed as the default for the genie session lookup.
						_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", usersession);
						_vehicleID = service.getSyncedServerProperty("vehicle", "vehicleid");
						// Every tripdata query in updateData binds this UID, so it has to be
						// loaded before those queries return this vehicle's rows; this task is
						// posted to the same handler before the update task.
						_vehicleUID = CarCloudAppSupporter.queryVehicleUID(service, _vehicleID);
						_first = false;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		super.onUpdateContents(jsonObject);
		final long posttime = System.currentTimeMillis();
		// The chart data is rebuilt on every update, on the activity support handler rather than
		// inside this call.
		getActivitySupportHandler().post(new Runnable() {
			@Override
			public void run() {
				long runtime = System.currentTimeMillis();
				try {
					updateData();
				} catch (Throwable e) {
					throw e;
				}
			}
		});
	}

	boolean _first = true;

	/**
	 * For each item it reads params.datacode and fills a new contents object with the title, type
	 * "month", daycnt 31 and a start date 30 days before now. The four known codes then add a
	 * dataset and axis hints, and any other code gets an empty unit and no dataset. Any exception
	 * ends the loop and skips the redraw notification.
	 */
	public void updateData() {
		try {
			Calendar calendarFrom = Calendar.getInstance();
			calendarFrom.add(Calendar.DATE, -30);
			Date dateFrom = calendarFrom.getTime();

			JSONArray srcarray = null;
			for (int i = 0; i < _items.size(); i++) {
				JSONObject item = _items.get(i);
				JSONObject itemContents = new JSONObject();
				String datacode = item.getJSONObject("params").optString("datacode", "");

				itemContents.put("title", item.getJSONObject("params").optString("title"));
				itemContents.put("type", "month");
				itemContents.put("daycnt", 31);
				itemContents.put("startdate", _dateFormat.format(dateFrom));
				// Each day's speed is the day's summed dist over its summed ts, times 60*60/1000;
				// for example dist 36000 over ts 3600 gives 36000/3600/1000*3600 = 36 km/h. Trips
				// with dist of 3000000 or more are left out here and in every other query of this
				// method.
				if (datacode.equals("speed")) {
					srcarray = CarCloudAppSupporter.runSQLQuery(getIService(), String.format("select date,cast(l as DOUBLE)/t/1000.0*60*60 as value from (select startdate as date,sum(ts) as t,sum(dist) as l from (select ts,dist,date(startdate) as startdate from tripdata where vehicleuid=? and startdate >= date('now', '%d day') and dist<3000000  ) a group by startdate) b", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					// The 31-day average applies the same formula to all matching trips at once,
					// so it is not the mean of the daily values.
					JSONObject averageObject = CarCloudAppSupporter.runSQLQuerySingle(getIService(), String.format("select cast(dist as DOUBLE)/ts/1000*60*60 as avspeed from(select sum(ts) as ts,sum(dist) as dist from tripdata where vehicleuid=? and startdate > date('now', '%d day') and dist<3000000 )", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					// With no result row the guide value is 0 and the description stays null.
					float d = averageObject != null ? (float) averageObject.optDouble("avspeed", 0) : 0;
					String desc = (averageObject != null ? String.format("%d일 평균: %.1f km/h", 31, d) : null);

					itemContents.put("description", desc);
					itemContents.put("guidevalue", d);
					itemContents.put("guidedesc", String.format("평균속도: %.1fkm/h", d));
					itemContents.put("draw_values", true).put("circle_radius", 2f);
					itemContents.put("value_unit", "km/h");
					// The axis top steps with the average: 35 gives 60, 75 gives 100, 100 gives
					// 150, and 120 or more gives 200.
					itemContents.put("left_axis_maxvalue", d < 40 ? 60 : d < 80 ? 100 : d < 120 ? 150 : 200);
				} else if (datacode.equals("fuelmileage")) {
					// Daily fuel mileage is summed dist over summed fco times 1000000; for example
					// dist 120000 with fco 10000000000 gives 12 km/ℓ. SQLite total() returns 0.0
					// instead of NULL when all of a day's fco values are NULL.
					srcarray = CarCloudAppSupporter.runSQLQuery(getIService(), String.format("select date,cast(dist as DOUBLE)/fco*1000000.0 as value from (select startdate as date,total(fco) as fco,sum(dist) as dist from (select fco,dist,date(startdate) as startdate from tripdata where vehicleuid=? and startdate >= date('now', '%d day') and dist<3000000 ) a group by startdate) b", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					JSONObject averageObject = CarCloudAppSupporter.runSQLQuerySingle(getIService(), String.format("select cast(dist as DOUBLE)/fco*1000000.0 as avfe from (select total(fco) as fco,total(dist) as dist from tripdata where vehicleuid=? and startdate > date('now', '%d day')  and dist<3000000 )", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					float v = averageObject != null ? (float) averageObject.optDouble("avfe", 0) : 0;
					itemContents.put("guidevalue", v);
					String desc = (averageObject != null ? String.format("%d일 평균: %.2f km/ℓ", 31, v) : null);
					itemContents.put("description", desc);
					itemContents.put("draw_values", true).put("circle_radius", 2f);
					itemContents.put("value_unit", "km/ℓ");
					// For example an average of 12 gives an axis top of 20, 18 gives 25, 22 gives
					// 35, and 25 or more gives 40.
					itemContents.put("left_axis_maxvalue", v < 15 ? 20 :
							v < 20 ? 25 :
									v < 25 ? 35 : 40
					);
				} else if (datacode.equals("distance")) {
					// Daily distance is the summed dist divided by 1000, shown in km.
					srcarray = CarCloudAppSupporter.runSQLQuery(getIService(), String.format("select date,cast(dist as DOUBLE)/1000.0 as value from (select startdate as date,sum(dist) as dist from (select dist,date(startdate) as startdate from tripdata where vehicleuid=? and startdate >= date('now', '%d day')  and dist<3000000 ) a group by startdate) b", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					// accumulate daily distances into a running total
					double acckmvar = 0;
					// The rows are rewritten in place, so the dataset becomes cumulative: daily
					// values 10, 25 and 5 become 10, 35 and 40, and acckmvar ends at the window
					// total.
					if (srcarray != null) {
						for (int i1 = 0; i1 < srcarray.length(); i1++) {
							JSONObject jo = srcarray.optJSONObject(i1);
							acckmvar += jo.optDouble("value");
							jo.put("value", acckmvar);
						}
					}
					// The total comes from a separate query that sums the same daily values; a
					// window with no trips sums to NULL, and the NaN check below turns that into
					// 0.
					JSONObject totValue = CarCloudAppSupporter.runSQLQuerySingle(getIService(), String.format("select sum(value) as value,date from (select date,cast(dist as DOUBLE)/1000.0 as value from (select startdate as date,sum(dist) as dist from (select dist,date(startdate) as startdate from tripdata where vehicleuid=? and startdate >= date('now', '%d day') and dist<3000000  ) a group by startdate) b ) as c", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					double v = totValue != null && !Double.isNaN(totValue.optDouble("value")) ? totValue.optDouble("value") : 0;
					String desc = (totValue != null ? String.format("%d일 총합: %.1f km", 31, v) : null);
					itemContents.put("description", desc);
					itemContents.put("fill", true);
					itemContents.put("value_unit", "km");
					// Totals of 2000 km or more leave left_axis_maxvalue unset; below that, a
					// total under 1000 gives 1000 and the rest give 2000.
					if (acckmvar < 2000.) {
						itemContents.put("left_axis_maxvalue", acckmvar < 1000 ? 1000 : 2000);
					}
				} else if (datacode.equals("fco")) {
					// Daily fuel used is total fco divided by 1000000000, shown in litres. Rows
					// with fco of 100000000000 or more are also excluded. The window bound comes
					// from datetime(), so it carries the current time of day 31 days back.
					srcarray = CarCloudAppSupporter.runSQLQuery(getIService(), String.format("select date,cast(fco as DOUBLE)/1000000000.0 as value from (select startdate as date,total(fco) as fco from (select fco,date(startdate) as startdate from tripdata where vehicleuid=? and startdate >= datetime('now', '%d day') and fco<100000000000  and dist<3000000  ) a group by startdate) b", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					// accumulate daily fuel consumption into a running total
					double accLiterVar = 0;
					// Uses the same in-place running total as the distance case, so each point is
					// the litres used since the window start.
					if (srcarray != null) {
						for (int i1 = 0; i1 < srcarray.length(); i1++) {
							JSONObject jo = srcarray.optJSONObject(i1);
							accLiterVar += jo.optDouble("value");
							jo.put("value", accLiterVar);
						}
					}

					JSONObject totValue = CarCloudAppSupporter.runSQLQuerySingle(getIService(), String.format("select sum(value) as value,date from (select date,cast(fco as DOUBLE)/1000000000.0 as value from (select startdate as date,total(fco) as fco from (select fco,date(startdate) as startdate from tripdata where vehicleuid=? and startdate >= datetime('now', '%d day') and fco<100000000000  and dist<3000000  ) a group by startdate) b ) as c", -31), new String[] {
							Integer.toString(_vehicleUID)
					});
					double v = totValue != null && !Double.isNaN(totValue.optDouble("value")) ? totValue.optDouble("value") : 0;
					String desc = (totValue != null ? String.format("%d일 총합: %.1f ℓ", 31, v) : null);

					itemContents.put("description", desc);
					itemContents.put("fill", true);
					itemContents.put("value_unit", "ℓ");
					// Totals of 200 ℓ or more leave the axis maximum unset; a total under 100
					// gives 100, otherwise 200.
					if (accLiterVar < 200) {
						itemContents.put("left_axis_maxvalue", accLiterVar < 100 ? 100 : 200);
					}
				} else {
					itemContents.put("value_unit", "");
					srcarray = null;
				}
				// A null srcarray stores no dataset key, because org.json removes the mapping when
				// it is put with a null value.
				itemContents.put("dataset", srcarray);
				item.put("contents", itemContents);
			}
			// The redraw is posted only after every item has its contents, and it goes through
			// _fragOwnerHandler rather than the handler that ran the queries.
			_fragOwnerHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyItemDataSetChangedAll();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
