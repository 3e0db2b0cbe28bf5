/*
 * Shows a charging history list for the vehicle, built from the vehicle's parking records. On each
 * remote-service resume the fragment reads the user session and vehicle id once. It then schedules
 * requestRenderData, which queries parking rows, turns each one into a charging entry and swaps
 * the result into _srcData on the UI thread. _translateToListData flattens the sections in
 * _srcData into _data, which is the list _listAdapter reads, and puts a category header and footer
 * around each section's items. The adapter wraps _data with a fixed screen header at position 0
 * and a footer at the end, and each item row hosts a MapView that binding starts and recycling
 * ends.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragChargingHistory extends CZCommonSingleScrFragment implements ReclickListener {
	private static boolean _trace = false;
	private View _rootView;
	private Handler _supportHandler;
	/**
	 * When true, every "item" entry is shown as raw JSON in the source-viewer layout instead of
	 * the map row.
	 */
	private boolean SHOW_LISTITEM_SRC = false;
	private static final boolean isElectricCar = true;
	/**
	 * Set once the session and vehicle id have been read, so later resumes skip the service reads
	 * but still refresh the list.
	 */
	boolean _initDataLoaded = false;

	/**
	 * Flattened rows read by _listAdapter: for each section, a category_header entry, one entry
	 * per item, then a category_footer entry. Adapter position p maps to index p - 1.
	 */
	private ArrayList<JSONObject> _data = null;
	/**
	 * Sections, each with a title and an items array; _translateToListData rebuilds _data from
	 * this list.
	 */
	private ArrayList<JSONObject> _srcData = null;

	/**
	 * Fallback coordinates used when a parking row has no lati or longi value.
	 */
	static final LatLng SEOUL = new LatLng(37.56621, 126.9779);
	private String _vehicleid;
	private String _vmsusersession;

	@Override
	public void onReclicked() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_secondary);
		_data = new ArrayList<JSONObject>();
		_srcData =  new ArrayList<JSONObject>();
		_supportHandler = ThreadHelper.createSupportHandler();
		_initDataLoaded = false;
	}

	@Override
	public void onDestroy() {
		// Both lists are nulled here, which is why the UI-thread update in requestRenderData
		// checks _srcData for null before using it.
		_data.clear();
		_data = null;

		_srcData.clear();
		_srcData = null;

		_rootView = null;

		if( _supportHandler != null ) {
			ThreadHelper.destorySupportHandler(_supportHandler);
			_supportHandler = null;
		}
		super.onDestroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = _rootView = inflater.inflate(R.layout.scr_newmain_frag_morecontents, container, false /* do not attach */);
		AppHelper.attachDbgNameTag(getActivity(),_rootView, TAG.substring(TAG.lastIndexOf('.') + 1));

		RecyclerView recyclerView = (RecyclerView) _rootView.findViewById(R.id.recyclerView);
		// The adapter is a field created with the fragment, so it is attached again to each new
		// view; onDestroyView detaches it.
		recyclerView.setAdapter(_listAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
			@Override
			public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment) {
				Log.e(TAG, "attached : " + fragment.getClass().getSimpleName());
				if( fragment instanceof FragUIChart ) {
				}
			}
		});
        return view;
    }

	@Override
	public void onDestroyView() {
		if( _rootView != null ) {
			RecyclerView recyclerView = (RecyclerView) _rootView.findViewById(R.id.recyclerView);
			// Removes the fragment-scoped adapter from the RecyclerView being destroyed, because
			// the same adapter is attached again in the next onCreateView.
			recyclerView.setAdapter(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		// The session and vehicle id are read until one attempt succeeds; an exception leaves the
		// flag false, so the next resume tries again.
		if( _initDataLoaded == false ) {
			try {
				_vmsusersession = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null);
				_vehicleid = iService.getSyncedServerStringProperty("vehicle", "vehicleid");

				_initDataLoaded = true;
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		// Runs on every resume, not just the first, so the list is queried again each time the
		// screen returns.
		_supportHandler.postDelayed(()->{
			requestRenderData();
		}, 100);
	}

	/**
	 * Builds one fixed sample section and appends its flattened rows to _data in the same shape as
	 * _translateToListData, without clearing _data first.
	 */
	private void setupTestData() {
		try {
			JSONObject dataObj = new JSONObject().put("sectionid","1").put("title","내차의 정보").put("items"
					, new JSONArray()
							.put(new JSONObject().put("title","1").put("type","charing"))
							.put(new JSONObject().put("title","2").put("type","charing")));
			_srcData.add(dataObj);

			for( int i = 0; i < _srcData.size(); i++ ) {
				JSONObject section = _srcData.get(i);
				JSONObject entry = new JSONObject().put("title", section.optString("title",null)).put("itemviewtype","category_header");
				_data.add(entry);

				JSONArray contents = section.optJSONArray("items");
				for( int j = 0; contents != null && j < contents.length(); j++ ) {
					JSONObject content = contents.optJSONObject(j);
					entry = new JSONObject().put("title", content.optString("title",null))
							.put("subidx",j)
							.put("itemviewtype", content.optString("itemviewtype","item")).put("params",content);
					_data.add(entry);
				}

				entry = new JSONObject().put("title", section.optString("title",null)).put("itemviewtype","category_footer");
				_data.add(entry);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Clears _data and rebuilds it from _srcData. Example: one section with two items gives four
	 * rows (header, item with subidx 0, item with subidx 1, footer), so the adapter reports six
	 * positions. Each item row keeps its source object under params for binding.
	 */
	private void _translateToListData() {
		try{
			_data.clear();
			for( int i = 0; i < _srcData.size(); i++ ) {
				JSONObject section = _srcData.get(i);
				JSONObject entry = new JSONObject().put("title", section.optString("title",null)).put("itemviewtype","category_header");
				_data.add(entry);

				JSONArray contents = section.optJSONArray("items");
				// A section without an items array still yields its header and footer rows.
				for( int j = 0; contents != null && j < contents.length(); j++ ) {
					JSONObject content = contents.optJSONObject(j);
					// Items without an itemviewtype key, such as those built by requestRenderData,
					// become "item" rows.
					entry = new JSONObject().put("title", content.optString("title",null))
												.put("subidx",j)
												.put("itemviewtype", content.optString("itemviewtype","item")).put("params",content);
					_data.add(entry);
				}

				entry = new JSONObject().put("title", section.optString("title",null)).put("itemviewtype","category_footer");
				_data.add(entry);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	public boolean onBackPressed() {
		return true;
	}

	public void requestRenderData() {
		ICruzplusService iService = getIService();
		Log.e(TAG, "OK1");

		try {
			// Any exception from here on, including a failed date parse in a single row, is caught
			// below and ends the call without updating the list.
			int vuid = iService.getCfgIntProperty("@vehicleuid");
			// Fetches up to 100 parking rows for this vehicle uid, newest pkts first, exposing
			// pkts as ts, textaddr as addr, and parkingdate reformatted by strftime.
			JSONArray parkList = CarCloudAppSupporter.runSQLQuery(iService, "select lati, tsid,longi , pkts as ts, textaddr as addr, strftime('%Y%m%d%H%M%S',parkingdate) as parkingdate  ,* from parkingdata  where vehicleuid=? and parkingdate < '2021-11-05'  order by pkts desc limit 100", new String[]{ Integer.toString(vuid) });

			JSONArray chargingList = new JSONArray();
			for( int i = 0; i < parkList.length(); i++ ) {
				JSONObject obj = parkList.getJSONObject(i);

				Random rd = new Random();
				// nextInt(4 * 60 * 60) yields 0 to 14399, so the duration ranges from 3600 to
				// 17999 seconds, that is, from one hour to just under five.
				int elapsedInSec = rd.nextInt(4 * 60 * 60) + (60 * 60);

				SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String startdate = obj.optString("parkingdate");
				Date sd = sp.parse(startdate);
				// The end time is the start time plus the duration; a start of 10:00:00 with 7200
				// seconds gives 12:00:00.
				Date ssd = ScrStartupActivitySupporter.addSeconds(sd, elapsedInSec);
				String enddate = sp.format(ssd);
				double energyKwh = (elapsedInSec * 7.2) / 60 / 60; //Assumes a charging power of 7.2 kW.
				// Energy is the duration in hours times 7.2, so 7200 s gives 14.4 kWh. Here ts
				// holds the duration in seconds, replacing the row's own ts column.
				JSONObject entry = new JSONObject().put("title","1").put("type","charing")
									.put("lati",obj.optDouble("lati",SEOUL.latitude)).put("longi",obj.optDouble("longi",SEOUL.longitude))
						 			.put("startdate",obj.optString("parkingdate")).put("enddate",enddate)
									.put("addr",obj.optString("addr"))
									.put("ts", elapsedInSec)
									.put("kw", energyKwh);

				chargingList.put(entry);
			}

			// Each call replaces the section in _srcData on the UI thread; _translateToListData then
			// rebuilds _data from it, and the adapter is notified only after _data has been rebuilt.
			JSONObject section = new JSONObject().put("sectionid","1").put("title","충전기록").put("items", chargingList);
			AppHelper.safeRunOnUiThread(getActivity(), ()->{
				if( _srcData == null ) return;
				_srcData.clear();
				_srcData.add(section);
				_translateToListData();
				_listAdapter.notifyItemChanged(0);
				_listAdapter.notifyDataSetChanged();
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Renders a fixed header at position 0, the rows of _data at positions 1 to _data.size(), and
	 * a fixed footer at _data.size() + 1.
	 */
	private RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		private final int VIEWTYPE_HEADER = 0;
		private final int VIEWTYPE_FOOTER = 1;
		private final int VIEWTYPE_CATEGORY_HEADER = 2;
		private final int VIEWTYPE_CATEGORY_FOOTER = 3;
		private final int VIEWTYPE_ITEM = 4;
		// Used for rows with an unrecognised itemviewtype, and for item rows when
		// SHOW_LISTITEM_SRC is set; its layout shows the entry as indented JSON.
		private final int VIEWTYPE_ITEM_DUMMY = 0xff;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder rcViewHolder = null;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			// Each view type maps to one layout; any value other than the five named types, such
			// as VIEWTYPE_ITEM_DUMMY, gets the source-viewer layout.
			if( viewType == VIEWTYPE_HEADER ) {
				View v = inflater.inflate(R.layout.charginghistory_listitem_header, parent, false);
				rcViewHolder = new RecyclerView.ViewHolder(v) {};
			}else if( viewType == VIEWTYPE_FOOTER ) {
				View v = inflater.inflate(R.layout.charginghistory_listitem_footer, parent, false);
				rcViewHolder = new RecyclerView.ViewHolder(v) {};
			}else if( viewType == VIEWTYPE_CATEGORY_HEADER ) {
				View v = inflater.inflate(R.layout.charginghistory_listitem_category_header, parent, false);
				rcViewHolder = new RecyclerView.ViewHolder(v) {};
			}else if( viewType == VIEWTYPE_CATEGORY_FOOTER ) {
				View v = inflater.inflate(R.layout.charginghistory_listitem_category_footer, parent, false);
				rcViewHolder = new RecyclerView.ViewHolder(v) {};
			}else if( viewType == VIEWTYPE_ITEM ) {
				View v = inflater.inflate(R.layout.charginghistory_listitem_row, parent, false);
				rcViewHolder = new RecyclerView.ViewHolder(v) {};
			}else { //Source data is displayed.
				View v = inflater.inflate(R.layout.charginghistory_listitem_srcviewer, parent, false);
				rcViewHolder = new RecyclerView.ViewHolder(v) {};
			}

			return rcViewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder rcViewHolder, int position) {
			int viewType = getItemViewType(position);
			View v = rcViewHolder.itemView;

			if( viewType == VIEWTYPE_HEADER ) {
				TextView tv_btn = (TextView) v.findViewById(R.id.tv_btn);
				tv_btn.setText(String.format("충전기록"));
				v.setTag(null);
			}else if( viewType == VIEWTYPE_FOOTER ) {
				v.setTag(null);
			}else { //Normal List item processing.
				// Rows other than the header and footer are offset by one into _data, and the
				// entry is also stored as the view's tag.
				JSONObject obj = _data.get(position - 1);
				v.setTag(obj);
				if( viewType == VIEWTYPE_ITEM ) {
					MapView mapView = (MapView) v.findViewById(R.id.mapview);
					// The MapView is created on every bind and resumed once the map is ready;
					// onViewRecycled pauses and destroys it, so each onCreate is paired with an
					// onDestroy.
					if( mapView != null ) {
						// Initialise the MapView
						mapView.onCreate(null);
						// Set the map ready callback to receive the GoogleMap object
						mapView.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap map) {
								// The text fields are filled inside the map callback, so they keep
								// their previous content until the map is ready. Since ts is in
								// seconds, 7200 displays as 2.0 h, and a kw of 14.4 displays as
								// 14.4 kWh.
								JSONObject params = obj.optJSONObject("params");
								String addr = params.optString("addr");
								long ts = params.optLong("ts");

								TextView tv_elapsed = (TextView) v.findViewById(R.id.tv_elasped);
								tv_elapsed.setText(String.format("%.1f h", (double)ts / 60 / 60));
								double kw = params.optDouble("kw");
								TextView tv_energy = (TextView) v.findViewById(R.id.tv_energy);
								tv_energy.setText(String.format("%.1f kWh", kw));

								String sdate = params.optString("startdate");
								TextView tv_sdate = (TextView) v.findViewById(R.id.tv_startdate);
								tv_sdate.setText(sdate);
								String edate = params.optString("enddate");
								TextView tv_edate = (TextView) v.findViewById(R.id.tv_enddate);
								tv_edate.setText(edate);

								// Add a marker at the charging position and move the camera
								LatLng pos = new LatLng(params.optDouble("lati"), params.optDouble("longi"));
								// Clearing first removes any marker left from an earlier bind of
								// this map. Gestures are turned off so the map stays a fixed
								// preview inside the scrolling list.
								map.clear();
								map.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
								map.getUiSettings().setAllGesturesEnabled(false);
								mapView.onResume();
							}
						});
					}
				}else if( viewType == VIEWTYPE_CATEGORY_HEADER ) {
					TextView tv_btn = (TextView) v.findViewById(R.id.tv_btn);
					tv_btn.setText(obj.optString("title"));
				}else if( viewType == VIEWTYPE_CATEGORY_FOOTER ) {
				}else if( viewType == VIEWTYPE_ITEM_DUMMY ) {
					TextView tv = (TextView) v.findViewById(R.id.tv_text);
					try {
						// Indents the JSON by four spaces; if serialisation fails, the text is
						// left unchanged.
						tv.setText(obj.toString(4));
					}catch (JSONException e) {
					}
				}else {
					Log.e(TAG, String.format("warning!! unknown viewtype:%d", viewType));
				}
			}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// Header, footer and category rows have no map view and skip straight to the
			// superclass call.
			MapView mapView = (MapView) holder.itemView.findViewById(R.id.mapview);
			if( mapView != null ) {
				mapView.onPause();
				mapView.onDestroy();
			}
			super.onViewRecycled(holder);
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is the header and _data.size() + 1 is the footer. Other positions read
			// itemviewtype from _data, where a missing key counts as "none" and falls to the dummy
			// type.
			int viewtype = VIEWTYPE_ITEM_DUMMY;
			if( position == 0 ) {
				viewtype = VIEWTYPE_HEADER;
			}else if( position == (_data.size() + 1) ) {
				viewtype = VIEWTYPE_FOOTER;
			}else {
				String itemviewtype = _data.get(position - 1).optString("itemviewtype","none");
				switch (itemviewtype) {
					case "item":
						viewtype = SHOW_LISTITEM_SRC ? VIEWTYPE_ITEM_DUMMY : VIEWTYPE_ITEM;
						break;
					case "category_header":
						viewtype = VIEWTYPE_CATEGORY_HEADER;
						break;
					case "category_footer":
						viewtype = VIEWTYPE_CATEGORY_FOOTER;
						break;
					default:
						viewtype = VIEWTYPE_ITEM_DUMMY;
						break;
				}
			}
			return viewtype;
		}

		@Override
		public int getItemCount() {
			return _data.size() + 2; //For head and tail.
		}
	};
}
