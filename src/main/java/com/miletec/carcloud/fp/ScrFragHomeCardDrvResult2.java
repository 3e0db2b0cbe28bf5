/*
 * Shows a home-screen card with the current trip's fuel cost, distance, fuel used, efficiency, and
 * start, end and duration text, without a map. When the card renders its own data,
 * onUpdateContents posts _refreshContents through the activity support handler. That method runs
 * the latest-trip query and hands the row to _updateContentsView on the UI thread. Tapping the
 * card opens a map activity, passing vehicle and session details in a JSON "params" extra.
 */
package com.miletec.carcloud.fp;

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

public class ScrFragHomeCardDrvResult2 extends ScrFragHomeCommon {
	private static final boolean trace = false;
	private static final String TAG = "com.miletec.carcloud.fp.ScrFragHomeCardDrvResult2";
	
	private View  _contentsView;
	
	/**
	 * Matches the "yyyy-MM-dd HH:mm:ss" text that SQLite's datetime() produces for startdate and
	 * writedate.
	 */
	private SimpleDateFormat _sqlLiteDateFormat      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set in onCreate from string resources, so these are null before then.
	 */
	private SimpleDateFormat _humanReadableTimeFormat = null;
	private SimpleDateFormat _humanReadableDateFormat = null;
	private DecimalFormat _moneyFormat = null;
	
	private TextView _writeDateTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_humanReadableDateFormat = new SimpleDateFormat(getString(R.string.full_date_format));
		_humanReadableTimeFormat = new SimpleDateFormat(getString(R.string.full_halftime_format));
		_moneyFormat = new DecimalFormat(getString(R.string.money_format_with_unit));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		// Keeps the first inflated layout and returns it again on later view creation.
		if (_contentsView == null) {
			_contentsView = inflater.inflate(R.layout.homefrag_drvresult2, container, false);
		}
		
		TextView titleView = (TextView) _contentsView.findViewById(R.id.textview_title);
		
		if(titleView != null){ 
			if(this.getCreatingParams().has("title")){
				titleView.setText(getCreatingParams().optString("title"));
			}
		}
		
		// set handler
		_contentsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickContentsLayout();
			}
		});
		
		_writeDateTime = (TextView) _contentsView.findViewById(R.id.writedate);
		
		return _contentsView;
	}

	/**
	 * Gathers the session token, vehicle id, name, fuel type and a service URL, then starts the
	 * map view activity with them; any failure, including a non-numeric fueltype, shows an error
	 * dialog instead.
	 */
	protected void onClickContentsLayout() {
		try {
			ICruzplusService s = this.getIService();
			
			// The geniesession value is used when present, with the usersession value as its
			// fallback default.
			String stoken    = CarCloudAppSupporter.getSyncedUserStringPropValue(s, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(s, "usersession", null));
			String vehicleid = s.getSyncedServerProperty("vehicle", "vehicleid");
			String url       = CZWebMethodLib.getInvokeURL(s, "qrhspath");
			
			String vehiclename = null;
			int fueltype = 0;
			
			if(vehicleid != null){
				vehiclename = s.getSyncedServerProperty("vehicle", "vehiclename");
				String fueltypeString =  s.getSyncedServerProperty("vehicle", "fueltype");
				fueltype = Integer.parseInt(fueltypeString);
			}

			Intent i = new Intent(this.getActivity(), Class.forName("com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity"));
			// ctlid "today" and the other values go as one JSON string under the "params" extra.
			i.putExtra("params", new JSONObject()
			        .put("ctlid",        "today")
			        .put("vehicleid",    vehicleid)
			.		put("usersession",   stoken)
			        .put("vehiclename",  vehiclename)
			        .put("fueltype",     fueltype)
			        .put("url",          url)
					.toString());
			startActivity(i);

		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
		}
	}
	
	@Override
	public void onUpdateContents(JSONObject params) {
		// Refreshes only when the card renders its own data; a NullPointerException while posting
		// is ignored.
		if(super.isDataRenderingBySelf()){
			try{	
				onUpdateContentsBySelf();
			}catch(NullPointerException ex){
			}
		}
	}

	private void onUpdateContentsBySelf() {
		long startTime = System.currentTimeMillis();
		// The work is posted to the handler from getActivitySupportHandler rather than run within
		// this call.
		getActivitySupportHandler().post(new Runnable(){
			@Override
			public void run() {
				long runStartTime = System.currentTimeMillis();
				try {
					_refreshContents();
				} catch (Throwable e) {
				    throw e;
				}
			}
		});
	}

	void _refreshContents()
	{
		try {
			ICruzplusService s = this.getIService();
			
			int vehicleuid = s.getCfgIntProperty("@vehicleuid");
			// Selects the vehicle's current trip (tsid taken from vehiclestatus), joined with its
			// latest ddtype 'f' drivingdata row; writedate is the trip start plus that row's ts in
			// seconds.
			JSONObject result = CarCloudAppSupporter.runSQLQuerySingle(
					s, "select t.x_fuelunitcost,t.ts,t.sts,t.fco,t.dist,t.ts,d.jsondata,d.ts," +
					"datetime(strftime('%s',t.startdate)+d.ts,'unixepoch') as writedate," +
					"datetime(t.startdate) as startdate " +
					"from tripdata t,drivingdata d " +
					"where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=? and " +
					" t.tsid=(select tsid from vehiclestatus where vehicleuid=? limit 1) and " +
					"d.ddtype='f' order by d.ts desc limit 1", new String[]{Integer.toString(vehicleuid), Integer.toString(vehicleuid)});
			
			// Skips the UI update when the fragment is no longer attached to an activity.
			if (this.getActivity() != null) {
				this.getActivity().runOnUiThread(new ExRunnable<JSONObject>(result) {
					@Override
					public void run() {
						try {
							_updateContentsView(_contentsView, this.getParam());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the views from one row, or shows zeros for null; it must run on the UI thread and
	 * reads the views from _contentsView rather than from container.
	 */
	public void _updateContentsView(View container, JSONObject result)
	{
		double  fcoValue		= 0;
		double  distValue		= 0;
		int     timeValue  		= 0;
		double  costValue	 	= 0.0;

		String  formattedStartDate = null;
		String  formattedStartTime = null;
		String  formattedWriteTime = null;
		MultipleStyleTextView costValueView = (MultipleStyleTextView)_contentsView.findViewById(R.id.diriving_cost);
		MultipleStyleTextView distValueView = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_distance);
		MultipleStyleTextView fuelEfficencyValueView = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_fuelefficency);
		MultipleStyleTextView fcoValueView = (MultipleStyleTextView)_contentsView.findViewById(R.id.diriving_fco);
		TextView drivingDateView = (TextView)_contentsView.findViewById(R.id.diriving_date);
		TextView drivingTimeView = (TextView)_contentsView.findViewById(R.id.diriving_time);

		if(result != null){
			// fco over 1,000,000,000 gives litres and dist over 1,000 gives kilometres; cost is
			// the unit cost times litres, so 1800 per litre with 2.5 litres gives 4500.
			fcoValue   = result.optDouble("fco") / 1000000000.0;
			distValue  = result.optDouble("dist") / 1000.0;
			timeValue  = result.optInt("ts");
			costValue  = result.optDouble("x_fuelunitcost", 0.0) * fcoValue;
			
			double fuelEfficency = distValue / fcoValue;
			
			String tmpStartDate = result.optString("startdate", null); 
			String tmpStartTime = result.optString("startdate", null); 
			String tmpWriteTime = result.optString("writedate", null);
			if(tmpStartDate != null){
				try {
					// Both the date and the start time derive from startdate; a failed parse
					// leaves the remaining strings as stored.
					tmpStartDate = _humanReadableDateFormat.format(_sqlLiteDateFormat.parse(tmpStartTime));
					tmpStartTime = _humanReadableTimeFormat.format(_sqlLiteDateFormat.parse(tmpStartTime));
					tmpWriteTime = _humanReadableTimeFormat.format(_sqlLiteDateFormat.parse(tmpWriteTime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// unparsable dates are shown as stored
			formattedStartDate = tmpStartDate;
			formattedStartTime = tmpStartTime;
			formattedWriteTime = tmpWriteTime;
			
			costValueView.setText(_moneyFormat.format(costValue));
			
			distValueView.setText(String.format("%.1f km", distValue));
			fcoValueView.setText(String.format("%.2f L", fcoValue));
			fuelEfficencyValueView.setText(String.format("%.2f km/L", fuelEfficency));

            // The duration shows only the largest unit, with Korean labels that also carry a word
            // for driving: 3725 s gives 1 h 2 min, 125 s gives 2 min, and 45 s gives 45 s.
            int tsSec = timeValue % 60;
            int tsTotalMinutes = timeValue/60;
            int tsHours = tsTotalMinutes / 60;
            int tsVerboseMinutes = tsTotalMinutes - tsHours*60;
            String tsVerbose = null;
            if (tsHours > 0)
                tsVerbose = String.format("%d시간 %d분 주행", tsHours, tsVerboseMinutes);
            else if (tsVerboseMinutes > 0)
                tsVerbose = String.format("%d분 주행", tsVerboseMinutes);
            else
                tsVerbose = String.format("%d초 주행", tsSec);
			
			// There is no separate duration view; the duration appears only inside the time line,
			// which is hidden along with the date when there is no start date.
			if(formattedStartTime == null){
				drivingDateView.setVisibility(View.GONE);
				drivingTimeView.setVisibility(View.GONE);
			}else{
				drivingDateView.setVisibility(View.VISIBLE);
				drivingTimeView.setVisibility(View.VISIBLE);
				drivingDateView.setText(formattedStartDate);
				drivingTimeView.setText(String.format("%s ~ %s (%s)", formattedStartTime, formattedWriteTime, tsVerbose));
			}
		}else{
			// With no row, every figure shows zero and the date lines are hidden.
			costValueView.setText(_moneyFormat.format(0.0));
			distValueView.setText(String.format("%.1f km", 0.0));
			fcoValueView.setText(String.format("%.2f L", 0.0));
			fuelEfficencyValueView.setText(String.format("%.2f km/L", 0.0));
			drivingDateView.setVisibility(View.GONE);
			drivingTimeView.setVisibility(View.GONE);
		}
	}
}
