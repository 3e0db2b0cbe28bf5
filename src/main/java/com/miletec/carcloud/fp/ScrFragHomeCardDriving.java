/*
 * Shows a home-screen card summarising the vehicle's current trip (cost, distance, fuel used,
 * efficiency, duration and times) plus a small map tracing the trip's route. When the card renders
 * its own data, onUpdateContents runs _refreshContents on a background thread. That method reads
 * the latest trip row through the service, hands it to _updateContentsView on the UI thread, then
 * calls updateLastTrackingContents to extend the route. The route state (_trackingDataList,
 * _trackingParamSavedTS, _trackingParamTSID) persists between refreshes, so each pass fetches only
 * new samples. Every GoogleMap call is posted to the UI thread and skipped until the map has been
 * delivered; tapping the card opens a graph screen.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.MultipleStyleTextView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardDriving extends ScrFragHomeCommon {
	private static final boolean trace = false;
	private final String TAG = this.getClass().getName();
	
	private View  _contentsView;
	
	/**
	 * Parses strings in the "yyyy-MM-dd HH:mm:ss" form that SQLite's datetime() returns, which is
	 * how the trip query's startdate and writedate columns come back.
	 */
	private SimpleDateFormat _sqlLiteDateFormat      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Built in onCreate from string resources, so these are null until then; _updateContentsView
	 * needs them.
	 */
	private SimpleDateFormat _humanReadableTimeFormat = null;
	private SimpleDateFormat _humanReadableDateFormat = null;
	private DecimalFormat _moneyFormat = null;
	
	private TextView _writeDateTime;
	
	/**
	 * Largest sample ts already added to the route; the tracking query only asks for rows with a
	 * greater ts, and this resets to 0 when the trip changes.
	 */
	int _trackingParamSavedTS;
	/**
	 * Trip id whose samples are in _trackingDataList; a different id on a later refresh triggers a
	 * reset of the route and the map.
	 */
	String _trackingParamTSID;
	
	/**
	 * Route samples loaded so far for the current trip, in ts order; only the entry before each
	 * new batch is read back, to join the new polyline onto the old one.
	 */
	ArrayList<LatLngTS> _trackingDataList = new ArrayList<>();
	/**
	 * Car marker at the newest sample; it is replaced on each update so only one stays on the map.
	 */
	Marker _trackingLastPostMaker = null;
	
	/**
	 * Null until getMapAsync delivers the map; every use checks for null.
	 */
	private GoogleMap _gmap;
	/**
	 * -1 until updateLastTrackingContents reads the vehicle uid from the config once and caches
	 * it.
	 */
	int _vehicleuid = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.enableSupportHandler();
		_humanReadableDateFormat = new SimpleDateFormat(getString(R.string.full_date_format));
		_humanReadableTimeFormat = new SimpleDateFormat(getString(R.string.full_halftime_format));
		_moneyFormat = new DecimalFormat(getString(R.string.money_format_with_unit));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The inflated view is kept and reused, so a re-created view returns the same layout with
		// its text and map fragment.
		if (_contentsView == null) {
			_contentsView = inflater.inflate(R.layout.homefrag_drvdigest, container, false);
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

		// The map fragment lives inside the layout and is fetched from the child fragment manager;
		// gestures are turned off so the map acts as a static preview.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapfrag);
		mapFragment.getMapAsync(new OnMapReadyCallback(){
			@Override
			public void onMapReady(GoogleMap gmap) {
	            _gmap = gmap;
	            _gmap.getUiSettings().setAllGesturesEnabled(false);
	        }
		});
		return _contentsView;
	}

	/**
	 * Reads vehicle properties from the service, then starts the generic fragment-container
	 * activity; its JSON "params" string names ScrFragMgmtDrvGraphList as the fragment to show,
	 * with empty nested params and contents.
	 */
	protected void onClickContentsLayout() {
		try {
			ICruzplusService s = this.getIService();
			
			String vehicleid = s.getSyncedServerProperty("vehicle", "vehicleid");
			String url       = CZWebMethodLib.getInvokeURL(s, "qrhspath");
			
			String vehiclename = null;
			int fueltype = 0;
			
			if(vehicleid != null){
				vehiclename = s.getSyncedServerProperty("vehicle", "vehiclename");
				String fueltypeString =  s.getSyncedServerProperty("vehicle", "fueltype");
				// Throws NumberFormatException if fueltype is missing or not a number; like every
				// failure here, it lands in the catch below, which shows an error dialog instead
				// of opening the page.
				fueltype = Integer.parseInt(fueltypeString);
			}

			Intent i = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrFragContainerActivity"));
			i.putExtra("params", new JSONObject()
					.put("layoutID", R.layout.default_scr_fragcontainer_activity)
					.put("title",        getString(R.string.mgmt_menuname_sensor_monitor))
					.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDrvGraphList")
					.put("params",       new JSONObject()
								.put("params",       new JSONObject())
								.put("contents",     new JSONObject())).toString());
			startActivity(i);

		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
		}
	}
	
	@Override
	public void onUpdateContents(JSONObject params) {
		// Refreshes only when the card is set to render its own data; a NullPointerException while
		// scheduling is ignored.
		if(super.isDataRenderingBySelf()){
			try{	
				onUpdateContentsBySelf();
			}catch(NullPointerException ex){
			}
		}
	}

	private void onUpdateContentsBySelf() {
		// Runs the query and service calls on AsyncTask's shared background executor so they stay
		// off the UI thread.
		AsyncTask.execute(new Runnable(){
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				try {
					_refreshContents();
				} catch (Throwable e) {
				    throw e;
				}
			}
		});
	}

	/**
	 * Runs on a background thread: it loads the latest trip summary, posts it to the UI, then
	 * extends the route map. Any failure is printed and leaves the card as it was.
	 */
	void _refreshContents()
	{
		try {
			ICruzplusService s = this.getIService();
			
			int vehicleuid = s.getCfgIntProperty("@vehicleuid");
			// Joins the trip for the vehicle's current tsid (taken from vehiclestatus) with its
			// drivingdata rows of ddtype 'f', keeping only the row with the highest d.ts.
			// writedate is the trip start plus that row's ts in seconds.
			JSONObject result = CarCloudAppSupporter.runSQLQuerySingle(
					s, "select t.x_fuelunitcost,t.ts,t.sts,t.fco,t.dist,t.ts,d.jsondata,d.ts," +
					"datetime(strftime('%s',t.startdate)+d.ts,'unixepoch') as writedate," +
					"datetime(t.startdate) as startdate " +
					"from tripdata t,drivingdata d " +
					"where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=? and " +
					" t.tsid=(select tsid from vehiclestatus where vehicleuid=? limit 1) and " +
					"d.ddtype='f' order by d.ts desc limit 1", new String[]{Integer.toString(vehicleuid), Integer.toString(vehicleuid)});
			
			// View changes must happen on the UI thread, so the row is passed in through
			// ExRunnable and read back with getParam.
			this.getActivity().runOnUiThread(new ExRunnable<JSONObject>(result) {
				@Override
				public void run() {
					try {
						_updateContentsView(_contentsView, this.getParam());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			try {
				// The route update runs after the summary is posted and has its own catch, so a
				// tracking failure does not stop the summary from showing.
				updateLastTrackingContents();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the card's text views from one query row, or zeroes them when result is null; it must
	 * run on the UI thread and reads the views from _contentsView rather than from container.
	 */
	public void _updateContentsView(View container, JSONObject result)
	{
		double  fcoValue		= 0;
		double  distValue		= 0;
		int     timeValue  		= 0;
		double  costValue	 	= 0.0;
		double  fuelUnitCost		= 0.0;

		String  formattedStartDate = null;
		String  formattedStartTime = null;
		String  formattedWriteTime = null;
		MultipleStyleTextView costValueView = (MultipleStyleTextView)_contentsView.findViewById(R.id.diriving_cost);
		MultipleStyleTextView distValueView = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_distance);
		MultipleStyleTextView fuelEfficencyValueView = (MultipleStyleTextView) _contentsView.findViewById(R.id.diriving_fuelefficency);
		MultipleStyleTextView fcoValueView = (MultipleStyleTextView)_contentsView.findViewById(R.id.diriving_fco);
		MultipleStyleTextView timeValueView = (MultipleStyleTextView)_contentsView.findViewById(R.id.diriving_ts);
		TextView drivingDateView = (TextView)_contentsView.findViewById(R.id.diriving_date);
		TextView drivingTimeView = (TextView)_contentsView.findViewById(R.id.diriving_time);

		if(result != null){
			// fco is divided by 1,000,000,000 and dist by 1,000 to give the litre and kilometre
			// values shown; missing fields count as 0.
			fcoValue   = result.optDouble("fco",	 0.0) / 1000000000.0;
			distValue  = result.optDouble("dist",	 0.0) / 1000.0;
			timeValue  = result.optInt("ts");
			fuelUnitCost  = result.optDouble("x_fuelunitcost", 0.0);
			// Example: a unit cost of 1800 with fco 2,500,000,000 gives 2.5 litres and a cost of
			// 4500 before money formatting; dist 30,000 gives 30.0 km and an efficiency of 12.00
			// km/ℓ.
			costValue  = fuelUnitCost * fcoValue;
			
			// If no fuel has been consumed yet, the efficiency is shown as zero.
			double fuelEfficency = fcoValue > 0 ? distValue / fcoValue : 0.0;
			
			String tmpStartDate = result.optString("startdate", null); 
			String tmpStartTime = result.optString("startdate", null); 
			String tmpWriteTime = result.optString("writedate", null);
			if(tmpStartDate != null){
				try {
					// startdate feeds both the date and the start time; if a parse fails, the
					// values already converted keep their new form and the rest stay as stored.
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
			
			distValueView.setText(String.format("%.1fkm", distValue));
			fcoValueView.setText(String.format("%.2f\u2113", fcoValue));
			fuelEfficencyValueView.setText(String.format("%.2fkm/\u2113", fuelEfficency));

            // Splits the seconds into hours, minutes and seconds, then shows only the largest unit
            // present, with Korean hour, minute and second labels: 3725 gives 1 h 2 min, 125 gives
            // 2 min, and 45 gives 45 s.
            int tsSec = timeValue % 60;
            int tsTotalMinutes = timeValue/60;
            int tsHours = tsTotalMinutes / 60;
            int tsVerboseMinutes = tsTotalMinutes - tsHours*60;
            String tsVerbose = null;
            if (tsHours > 0)
                tsVerbose = String.format("%d시간%d분", tsHours, tsVerboseMinutes);
            else if (tsVerboseMinutes > 0)
                tsVerbose = String.format("%d분", tsVerboseMinutes);
            else
                tsVerbose = String.format("%d초", tsSec);
			timeValueView.setText(String.format("%s", tsVerbose));
			
			// With no start date, the date and time lines are hidden; otherwise the time line
			// reads start ~ last write, followed by the duration.
			if(formattedStartTime == null){
				drivingDateView.setVisibility(View.GONE);
				drivingTimeView.setVisibility(View.GONE);
			}else{
				drivingDateView.setVisibility(View.VISIBLE);
				drivingTimeView.setVisibility(View.VISIBLE);
				drivingDateView.setText(formattedStartDate);
				drivingTimeView.setText(String.format("%s ~ %s (%s 주행)", formattedStartTime, formattedWriteTime, tsVerbose));
			}
		}else{
			// A null result means no current trip row, so every figure shows zero and the date
			// lines are hidden.
			costValueView.setText(_moneyFormat.format(0.0));
			distValueView.setText(String.format("%.1fkm", 0.0));
			fcoValueView.setText(String.format("%.2f\u2113", 0.0));
			fuelEfficencyValueView.setText(String.format("%.2fkm/\u2113", 0.0));
			timeValueView.setText(String.format("%d초", 0));
			drivingDateView.setVisibility(View.GONE);
			drivingTimeView.setVisibility(View.GONE);
		}
	}

	/**
	 * One route sample: latitude, longitude and the sample's ts, which orders the samples and
	 * marks how far loading has got.
	 */
	private static class LatLngTS {
		double lati;
		double longi;
		int ts;
		public LatLngTS(double la, double lo, int ts){
			this.lati = la;
			this.longi = lo;
			this.ts = ts;
		}
	}
	
	/**
	 * Appends route samples newer than _trackingParamSavedTS for the current trip to the map as
	 * one red polyline, then moves the car marker and the camera to the newest point. It runs on
	 * the background thread and posts its map calls to the UI thread.
	 */
	private void updateLastTrackingContents()
	{
		try{
			ICruzplusService s = this.getIService();
			
			// The trip id comes from the vehicle's trip_ignition property first, then from
			// vehiclestatus; with neither, nothing is drawn.
			String tid = s.getVehicleProperty("trip_ignition", "tsid");
			
			if(_vehicleuid < 0){
				_vehicleuid = s.getCfgIntProperty("@vehicleuid");
			}
			
			if(tid == null){
				JSONObject r = CarCloudAppSupporter.runSQLQuerySingle(s, 
						"select tsid from vehiclestatus where vehicleuid=?", new String[]{Integer.toString(_vehicleuid)});
				if(r != null){
					tid = r.optString("tsid", null);
				}
			}
			
			if(tid == null) return;
			
			// On a trip change the old route is dropped and the map cleared, so the query below
			// starts again from ts 0; the first call, with no saved id, skips this step.
			if(_trackingParamTSID != null){
				if(! tid.equals(_trackingParamTSID)){
					_trackingDataList.clear();
					_trackingParamSavedTS = 0;
					this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(_gmap != null) _gmap.clear();
						}
					});
				}
			}
			
			_trackingParamTSID = tid;
			
			JSONArray jd = CarCloudAppSupporter.runSQLQuery(s, 
					"select lati,longi,alti,speed,ts from drivingdata where vehicleuid=? and tsid=? and ts>? order by ts",
					new String[]{Integer.toString(_vehicleuid), tid, Integer.toString(_trackingParamSavedTS)});
			
			LatLngTS lastds = null;
			if(jd != null){
				// update last track
				PolylineOptions line = null;
				
				for (int i = 0; i < jd.length(); i++) {
					JSONObject o = jd.optJSONObject(i);
					LatLngTS ds = new LatLngTS(
						o.optDouble("lati"),
						o.optDouble("longi"),
						o.optInt("ts"));
					lastds = ds;
					// Rows come ordered by ts, so after the loop this holds the newest ts and the
					// next query resumes after it.
					_trackingParamSavedTS = ds.ts;
					
					_trackingDataList.add(ds);
					
					if(line == null){
						line = new PolylineOptions();
						line.color(getResources().getColor(R.color.solid_red));
						// A polyline of only the new points would leave a gap, so the last earlier
						// sample starts the line. For example, with 5 stored samples the list
						// holds 6 once the first new one is added, and index 4, the last stored
						// sample, begins the line.
						if(_trackingDataList.size() > 1){
							LatLngTS prev = _trackingDataList.get(_trackingDataList.size()-2);
							line.add(new LatLng(prev.lati, prev.longi));
						}
					}
					line.add(new LatLng(ds.lati, ds.longi));
				}
				
				// This runs only when at least one row was read; an empty result leaves the map
				// untouched.
				if (lastds != null) {
					this.getActivity().runOnUiThread(new ExRunnable2<PolylineOptions, LatLngTS>(line, lastds) {
						@Override
						public void run() {
							LatLngTS ds = this.getParam2();
							PolylineOptions line = this.getParam();
							LatLng ll = new LatLng(ds.lati, ds.longi);
							
							if (_gmap != null) {
								_gmap.addPolyline(line);
								
								Marker m = _gmap.addMarker(new MarkerOptions()
										.position(ll)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));

								// The previous marker is removed after the new one is added,
								// leaving a single car marker.
								if (_trackingLastPostMaker != null) {
									try
									{
										_trackingLastPostMaker.remove();
									}
									catch (Exception exMarkerRemove)
									{
										// failures while removing the previous marker are ignored
									}
								}
								_trackingLastPostMaker = m;
								
								// The camera centres on the newest sample at zoom level 13,
								// without animation.
								_gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
							}
						}});
				}
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}catch(CarCloudAppSupporter.CZFunException e){
			e.printStackTrace();
		}
	}
}
