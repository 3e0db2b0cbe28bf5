/*
 * Shows the latest driving result for the vehicle's current trip on a home card, reading the local
 * SQLite store through the service. When an update arrives and the card renders its own data, a
 * task is posted to the activity support handler. That task runs one query joining trip and
 * driving rows and hands the resulting JSON object to the UI thread. There the raw units are
 * converted to fill the cost, distance, fuel, efficiency, duration and time-range views. Tapping
 * the card opens a container activity that hosts a driving graph list.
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

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * 주행완료정보 읽기전용 fragment - sqlite 읽기 버전
 *
 */
public class ScrFragHomeCardDrvResult3 extends ScrFragHomeCommon {
	private final static String TAG = ScrFragHomeCardDrvResult3.class.getName();
	private final static boolean trace = false;
	private View _contentsView;
	private TextView _writeDateTime;
	/**
	 * Matches the text that SQLite's datetime() returns, which is how the query below produces
	 * both startdate and writedate.
	 */
	private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat _humanReadableTimeFormat = null;
	private SimpleDateFormat _humanReadableDateFormat = null;
	private DecimalFormat _moneyFormat = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These formats come from string resources, so they are built here, once the fragment has
		// a context, rather than in field initializers.
		_humanReadableDateFormat = new SimpleDateFormat(getString(R.string.full_date_format));
		_humanReadableTimeFormat = new SimpleDateFormat(getString(R.string.full_halftime_format));
		_moneyFormat = new DecimalFormat(getString(R.string.money_format));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once and then kept; later calls reuse it, but the title and
		// click listener are applied again on each call.
		if(_contentsView == null) {
			_contentsView = inflater.inflate(R.layout.homefrag_drvresult3, container, false);
		}
		
		TextView title = (TextView) _contentsView.findViewById(R.id.textview_title);
		// The title is replaced only when the creating params carry a "title" key; otherwise the
		// layout's own text stays.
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
			// The target activity is resolved by class name at run time. The extra is a JSON
			// string naming the layout, title and fragment to host, with empty nested params and
			// contents. Any failure, including a missing class or a JSON error, is shown in an
			// alert instead of crashing.
			Intent intent = new Intent(ScrFragHomeCardDrvResult3.this.getActivity(), Class.forName("com.miletec.carcloud.fp.ScrFragContainerActivity"));
	        JSONObject frag_params = new JSONObject()
	        	.put("layoutID", R.layout.default_scr_fragcontainer_activity)
	        	.put("title", getString(R.string.mgmt_menuname_sensor_monitor))
	        	.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDrvGraphList")
	        	.put("params", 
	        			new JSONObject()
	        				.put("params", new JSONObject())
	        				.put("contents", new JSONObject())
	        		);
	        intent.putExtra("params", 
		        		frag_params
		        		.toString());
			startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
		}
	}
	
	@Override
	public void onUpdateContents(JSONObject work) {
		// Reloads only when the card renders its data itself; a NullPointerException from this
		// path is swallowed, so the update just does nothing.
		if(isDataRenderingBySelf()) {
			try {
				onUpdateContentsBySelf();
			} catch (NullPointerException e) {
			}
		}
	}
	
	private void onUpdateContentsBySelf() {
		long runTs = System.currentTimeMillis();
		
		// The query and the view update are split: this posts the query to the activity support
		// handler, and the result is later sent to the UI thread separately.
		getActivitySupportHandler().post(new Runnable() {
			@Override
			public void run() {
				long ts1 = System.currentTimeMillis();
				ScrFragHomeCardDrvResult3.this._refreshContents();
			}
		});
	}
	
	void _refreshContents() {
		try {
			ICruzplusService iservice = getIService();
			int vehicleuid = iservice.getCfgIntProperty("@vehicleuid");
			// Picks the trip whose tsid is listed in vehiclestatus for this vehicle, joins its
			// driving rows of type 'f' and keeps only the newest by d.ts. writedate is the trip
			// start plus that row's ts in seconds, so it marks the time of the latest record; both
			// dates come back in yyyy-MM-dd HH:mm:ss form.
			JSONObject lastTripData = CarCloudAppSupporter.runSQLQuerySingle(iservice, 
			"select t.x_fuelunitcost,t.ts,t.sts,t.fco,t.dist,t.ts,d.jsondata,d.ts,"
			+ "datetime(strftime('%s',t.startdate)+d.ts,'unixepoch') as writedate,"
			+ "datetime(t.startdate) as startdate from tripdata t,drivingdata d"
			+ " where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=? and "
			+ " t.tsid=(select tsid from vehiclestatus where vehicleuid=? limit 1)"
			+ " and d.ddtype='f' order by d.ts desc limit 1", new String[]{""+vehicleuid, ""+vehicleuid});
			
			final Activity act = this.getActivity();
			// A detached fragment has no activity, so the result is dropped and the view is left
			// as it was.
			if(act!=null) {
				// ExRunnable carries the query result into the UI-thread task, where getParam
				// returns it.
				act.runOnUiThread(new ExRunnable<JSONObject>(lastTripData) {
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
		MultipleStyleTextView tv_cost = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_cost);
		MultipleStyleTextView tv_dist = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_distance);
		MultipleStyleTextView tv_fueleff = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_fuelefficency);
		MultipleStyleTextView tv_fco = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_fco);
		MultipleStyleTextView tv_ts = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_ts);
		TextView tv_datetime = (TextView) _contentsView.findViewById(R.id.diriving_date);
		TextView tv_timeinfo = (TextView) _contentsView.findViewById(R.id.diriving_time);
		
		double dist = 0.0, fuelefficency=0.0, cost = 0.0, fco=0.0;
		int ts=0;
		String startdate = null, startdate_raw = null, enddate = null, totalts_str = null;
		if(actioParam!=null) {
			// Raw values are scaled as the inline notes say: fco 2,500,000,000 becomes 2.5 litres
			// and dist 30,000 becomes 30.0 km, which gives 12.0 km/ℓ.
			fco = actioParam.optDouble("fco")/1000000000L;// 리터
			dist = actioParam.optDouble("dist")/1000L;//km 거리
			ts = actioParam.optInt("ts");
			// Cost is litres times the unit cost stored with the trip, and falls to 0 when that
			// column is absent.
			double cost_fuelunitcost = actioParam.optDouble("x_fuelunitcost", 0.0D);
			cost = fco * cost_fuelunitcost;
			fuelefficency = dist/fco;
			
			startdate_raw = startdate = actioParam.optString("startdate", null);
			startdate_raw = actioParam.optString("startdate", null);
			enddate = actioParam.optString("writedate", null);
			if(startdate!=null) {
				try {
					// The same raw start value feeds two outputs: startdate becomes the date text,
					// and startdate_raw is overwritten with the time text. writedate becomes the
					// end time. If a parse fails, any field not yet converted keeps its raw text.
					startdate = _humanReadableDateFormat.format(_sqlLiteDateFormat.parse(startdate_raw));
					startdate_raw = _humanReadableTimeFormat.format(_sqlLiteDateFormat.parse(startdate_raw));
					enddate = _humanReadableTimeFormat.format(_sqlLiteDateFormat.parse(enddate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		
		tv_cost.setText(String.format("%s원", _moneyFormat.format(cost)));
		tv_dist.setText(String.format("%.1fkm", dist));
		tv_fco.setText(String.format("%.2f\u2113", fco));
		tv_fueleff.setText(String.format("%.1fkm/\u2113", fuelefficency));
		// Seconds are split into hours, minutes and seconds, and only the largest unit is shown.
		// For example, 3725 gives hh 1 and mm 62-60=2, so "1시간2분"; 150 gives "2분"; 45 gives "45초".
		int ts_ss = ts%60;
		int ts_mm = ts/60;
		int ts_hh = ts_mm/60;
		ts_mm = ts_mm-(ts_hh*60);
		if(ts_hh > 0) {
			totalts_str = String.format("%d시간%d분", ts_hh, ts_mm);
		}
		else if(ts_mm > 0) {
			totalts_str = String.format("%d분", ts_mm);
		}
		else {
			totalts_str = String.format("%d초", ts_ss);
		}
		tv_ts.setText(String.format("%s", totalts_str));
		// Without a start date the date and time rows are hidden; otherwise the time row reads
		// start ~ end followed by the duration text.
		if(startdate_raw==null) {
			tv_timeinfo.setVisibility(View.GONE);
			tv_datetime.setVisibility(View.GONE);
		}
		else {
			tv_timeinfo.setVisibility(View.VISIBLE);
			tv_datetime.setVisibility(View.VISIBLE);
			tv_datetime.setText(startdate);
			tv_timeinfo.setText(String.format("%s ~ %s (%s 주행)", startdate_raw, enddate, totalts_str));
		}
	}
	
}
