/*
 * Shows today's accumulated driving for the current vehicle, with yesterday and this month as
 * efficiency comparisons. A self-rendering update posts a task to the activity support handler,
 * and that task runs three aggregate queries over local trip rows. The yesterday and month sums
 * are nested inside the today result, and that single object goes to the UI thread. There it is
 * formatted into count, distance, fuel, duration, cost and three km/ℓ figures. Tapping the card
 * collects session and vehicle properties and opens a map activity with them.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.MultipleStyleTextView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * 당일누적 fragment
 * 
 *
 */
public class ScrFragHomeCardDrvTodayResult extends ScrFragHomeCommon {
	private static final String TAG = ScrFragHomeCardDrvTodayResult.class.getName();
	private final static boolean trace = false;
	private View _contentsView;
	private TextView _writeDateTime;
	/**
	 * Only the date part is parsed, matching the yyyy-MM-dd text that SQLite's date() produces for
	 * todaydate.
	 */
	private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat _humanReadableTimeFormat = null;
	private SimpleDateFormat _humanReadableDateFormat = null;
	private DecimalFormat _moneyFormat = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_humanReadableDateFormat = new SimpleDateFormat(getString(R.string.full_date_format));
		_humanReadableTimeFormat = new SimpleDateFormat(getString(R.string.full_halftime_format));
		_moneyFormat = new DecimalFormat(getString(R.string.money_format));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated once and reused; the title and click listener are applied again on each call.
		if(_contentsView == null) {
			_contentsView = inflater.inflate(R.layout.homefrag_today, container, false);
		}
		
		TextView title = (TextView) _contentsView.findViewById(R.id.textview_title);
		if(title!=null && getCreatingParams().has("title")) {
			title.setText(getCreatingParams().optString("title"));
		}
		
		_contentsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickContentsLayout();
			}
		});
		
		_writeDateTime = (TextView) _contentsView.findViewById(R.id.writedate);
		return _contentsView;
	}
	
	protected void onClickContentsLayout() {
		try {
			ICruzplusService iservice = getIService();
			final String lastLogin_usrsession = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "usersession", null);
	    	// The genie session is preferred, and the last login user session serves as its
	    	// default when that property is absent.
	    	final String user_sess = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "geniesession", lastLogin_usrsession);
			
			final String carId = iservice.getSyncedServerProperty("vehicle", "vehicleid");
			final String qrh_url = CZWebMethodLib.getInvokeURL(iservice
					, "qrhspath");
			// Without a vehicle id, the name stays null and the fuel type is 0. Otherwise the fuel
			// type must be numeric text, or parseInt throws and the catch below shows the alert.
			String vehicleName = carId==null ? null : iservice.getSyncedServerProperty("vehicle", "vehiclename");
			int fuelType = carId==null ? 0 : Integer.parseInt(iservice.getSyncedServerProperty("vehicle", "fueltype"));
			
			// The extra is a JSON string; ctlid "today" is passed along with the vehicle, the
			// session and the URL resolved for "qrhspath".
			Intent intent = new Intent(ScrFragHomeCardDrvTodayResult.this.getActivity(), Class.forName("com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity"));
	        JSONObject frag_params = new JSONObject()
	        					.put("ctlid", "today")
	        					.put("vehicleid", carId)
	        					.put("usersession", user_sess)
	        					.put("vehiclename", vehicleName)
	        					.put("fueltype", fuelType)
	        					.put("url", qrh_url);
			intent.putExtra("params", frag_params.toString());
			startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
		}
		
	}
	
	@Override
	public void onUpdateContents(JSONObject work) {
		// Reloads only in self-rendering mode; a NullPointerException from this path is ignored.
		if(isDataRenderingBySelf()) {
			try {
				onUpdateContentsBySelf();
			} catch (NullPointerException e) {
			}
		}
	}
	
	private void onUpdateContentsBySelf() {
		long runTs = System.currentTimeMillis();
		getActivitySupportHandler().post(new Runnable() {
			@Override
			public void run() {
				long ts1 = System.currentTimeMillis();
				ScrFragHomeCardDrvTodayResult.this._refreshContents();
			}
		});
	}
	
	void _refreshContents() {
		try {
			ICruzplusService iservice = getIService();
			int vehicleuid = iservice.getCfgIntProperty("@vehicleuid");
			// Sums today's trips by local date, counting rows and adding fco, ts and dist. Rows
			// with dist or fco at or above the listed limits are left out of this sum and the two
			// below. x_fuelunitcost is selected alongside aggregates, so SQLite takes its value
			// from one of the matched rows.
			JSONObject jsonobj_todaystatus = CarCloudAppSupporter.runSQLQuerySingle(iservice, 
			"select x_fuelunitcost,count(*) as cnt,date('now','localtime') as todaydate,"
			+ "sum(fco) as fco,sum(ts) as ts ,sum(dist) as dist"
			+ " from tripdata t"
			+ " where t.vehicleuid=?"
			+ " and  t.startdate>date('now','localtime')"
			+ " and t.startdate<date('now','localtime','+1 day') and dist<3000000 and fco<900000000000", new String[]{""+vehicleuid});
			// Uses the same filters for the previous local day, returning only fuel and distance
			// for the efficiency comparison.
			JSONObject jsonobj_yestarstatus = CarCloudAppSupporter.runSQLQuerySingle(iservice, 
			"select sum(fco) as fco,sum(dist) as dist"
			+ " from tripdata t"
			+ " where t.vehicleuid=?"
			+ " and t.startdate>date('now','localtime','-1 day')"
			+ " and t.startdate<date('now','localtime') and dist<3000000 and fco<900000000000", new String[]{""+vehicleuid});
			
			// This window uses the 'localtime' modifier, so the month boundaries are computed from
			// the local date, like the two queries above.
			JSONObject jsonobj_monthstatus = CarCloudAppSupporter.runSQLQuerySingle(iservice, 
			"select sum(fco) as fco,sum(dist) as dist"
			+ " from tripdata t"
			+ " where t.vehicleuid=?"
			+ " and t.startdate>=date('now','localtime','start of month')"
			+ " and t.startdate<date('now','localtime','start of month','+1 month') and dist<3000000  and fco<900000000000", new String[]{""+vehicleuid});
			
			// Nesting the other two results lets one object travel to the UI thread, where they
			// are read back under "yesterday" and "thismonth".
			jsonobj_todaystatus.put("yesterday", jsonobj_yestarstatus);
			jsonobj_todaystatus.put("thismonth", jsonobj_monthstatus);
			
			final Activity act = this.getActivity();
			if(act!=null) {
				act.runOnUiThread(new ExRunnable<JSONObject>(jsonobj_todaystatus) {
					@Override
					public void run() {
						try {
							_updateContentsView(_contentsView, this.getParam());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void _updateContentsView(View contents, JSONObject actioParam) {
		TextView tv_base_datetime = (TextView) _contentsView.findViewById(R.id.tv_base_datetime);
		TextView tv_driving_cnt = (TextView) _contentsView.findViewById(R.id.tv_driving_cnt);
		MultipleStyleTextView tv_driving_dist = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_dist);
		MultipleStyleTextView tv_driving_fco = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_fco);
		MultipleStyleTextView tv_driving_ts = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_ts);
		MultipleStyleTextView tv_driving_fueleff = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_fueleffiency);
		MultipleStyleTextView tv_driving_cost = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_cost);
		
		MultipleStyleTextView tv_driving_r1_today = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_r1_today);
		MultipleStyleTextView tv_driving_r1_yesterday = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_r1_yesterday);
		MultipleStyleTextView tv_driving_r1_thismonth = (MultipleStyleTextView) _contentsView.findViewById(R.id.tv_diriving_r1_thismonth);
		
		if(actioParam!=null) {
			int cnt = actioParam.optInt("cnt");
			// Missing values fall back to 0.0. For example, fco 1,000,000,000 and dist 12,000 give
			// 1 litre, 12 km and 12.0 km/ℓ; when fuel is zero, efficiency is set to 0 instead of
			// dividing.
			double fco = actioParam.optDouble("fco", 0.0D)/1000000000L;// 리터
			double dist = actioParam.optDouble("dist", 0.0D)/1000L;//km 거리
			int ts = actioParam.optInt("ts", 0);
			double cost = fco * actioParam.optDouble("x_fuelunitcost", 0.0D);
			double fuelefficency = fco==0.0 ? 0 : dist/fco;
			tv_driving_cnt.setText(String.format(" %d 회", cnt));
			// If todaydate is absent, a fixed default date is shown; a parse failure leaves the
			// previous text in place.
			String basetime = actioParam.optString("todaydate", "2017-01-01");
			try {
				tv_base_datetime.setText(_humanReadableDateFormat.format(_sqlLiteDateFormat.parse(basetime)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Duration is shown in its largest unit: 7380 seconds gives 2시간3분, 600 gives 10분, and
			// 30 gives 30초.
			int ts_ss = ts%60;
			int ts_mm = ts/60;
			int ts_hh = ts_mm/60; 
			ts_mm = ts_mm-(ts_hh*60);
			String ts_str = "";
			if(ts_hh > 0) {
				ts_str = String.format("%d시간%d분", ts_hh, ts_mm);
			}
			else if(ts_mm > 0) {
				ts_str = String.format("%d분", ts_mm);
			}
			else {
				ts_str = String.format("%d초", ts_ss);
			}
			tv_driving_dist.setText(String.format("%.1fkm", dist));
			tv_driving_ts.setText(String.format("%s", ts_str));
			tv_driving_fco.setText(String.format("%.2f\u2113", fco));
			tv_driving_cost.setText(String.format("%s원", _moneyFormat.format(cost)));
			tv_driving_fueleff.setText(String.format("%.1fkm/\u2113", fuelefficency));
			
			JSONObject status_yestarday = actioParam.optJSONObject("yesterday");
			JSONObject status_thismonth = actioParam.optJSONObject("thismonth");
			
			double fuel_yestarday = status_yestarday.optDouble("fco", 0.0);
			// Yesterday and month use raw sums, so the factor 1,000,000 folds both unit scales
			// into one step, since (dist/1000)/(fco/1e9) equals dist/fco*1e6. For example, 24,000
			// and 2,000,000,000 give 12.0 km/ℓ, and a zero fuel sum gives 0.0.
			double fuelregion_yestarday = fuel_yestarday==0.0 ? 0.0 : status_yestarday.optDouble("dist", 0.0)/fuel_yestarday*1000000;
			double fuel_thismonth = status_thismonth.optDouble("fco", 0.0);
			double fuelregion_thismonth = fuel_thismonth==0.0 ? 0.0 : status_thismonth.optDouble("dist")/fuel_thismonth*1000000;
			// The three figures in the r1 row let today's efficiency be compared with yesterday's
			// and this month's.
			tv_driving_r1_today.setText(String.format("%.1f km/\u2113", fuelefficency));
			tv_driving_r1_yesterday.setText(String.format("%.1f km/\u2113", fuelregion_yestarday));
			tv_driving_r1_thismonth.setText(String.format("%.1f km/\u2113", fuelregion_thismonth));
		}
	}
}
