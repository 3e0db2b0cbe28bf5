/*
 * Shows the current vehicle's tracked maintenance items as a list, with each item's wear measured
 * either in kilometres driven or in months since its last change. Once the service connection
 * arrives, a background looper thread loads the items (from local storage or, through
 * `_task_loadContents`, from the server) into `jarr` and `_check_len`. Runnables posted to
 * `_ownerHandler` then rebuild the adapter with `loadConfigContents`: a head row, one row per
 * item, and a trailing add row. As each item row is inflated, `onAfterListItemViewInflated`
 * computes its remaining life, percentage used and estimated next change date, and writes them
 * back into the row's JSON. Clicking a row opens the add or detail screen, and any result from
 * those screens triggers a reload.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrMgmtInstrumentActivity extends CZCommonActivity{	
	/**
	 * Does nothing until the service has been delivered in `onResumeOnCZRemote`; otherwise it
	 * queues a local reload on the background thread.
	 */
	void refresh(){		
		if(_iserv != null){			
			_supportHandler.post(_task_loadlocalContents);
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrmgmt_instrument);

        // Tags the root view with the class's simple name, i.e. the text after the last dot of
        // `TAG`.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

	    _cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		((TextView)findViewById(R.id.textview_title)).setText(getString(R.string.mgmt_menuname_instrument));

		((LinearLayout)findViewById(R.id.layout_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});
		_txt_carname = (TextView)findViewById(R.id.txt_mycar);
		_txt_total_dis = (TextView)findViewById(R.id.txt_total_distance);
		// listitem datas.
		_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
		// contents list adapter		
		_contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.panel_customview_container, R.id.panel_customview, _contentsList);
		// setup listview. 
		_listView = (PullDownListView)findViewById(android.R.id.list);
		_listView.setAdapter(_contentsAdapterList);			
		_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		_listView.setVerticalScrollBarEnabled(false);

		// set listener 
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clicks are ignored while there is no data network.
				if(!AppUtils.isDataNetworkAvaible(_cm))
					return;

				// List positions run one ahead of adapter indices, so `position-1` indexes
				// `_contentsList`.
				JSONObject prop = _contentsList.get(position-1).getPropObj();
				try {
                	if(prop.getString("viewtype").equals("body_no_checkitem")){				
						Intent i = new Intent(_this, ScrMgmtInstrumentItemAddActivity.class);
						// With the head row at index 0, the add row's `position-2` equals the
						// number of item rows. For example, with 3 items the add row is index 4,
						// which is position 5, so `length` is 3.
						i.putExtra("length", position-2);
						i.putExtra("mileage", _totalMileage);
						// Request code 100 marks the add screen; `onActivityResult` reads its
						// `add` extra for the slide-in animation.
						startActivityForResult(i, 100);
					}else if(!prop.getString("viewtype").equals("head")){	
						// Every row other than the head and add rows is an item row and opens the
						// detail screen.
						detailItem(prop);			
					}
				} catch (JSONException e) { e.printStackTrace(); }				
			}
		});
		
		// support deamon loaderthread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Relaxes the StrictMode thread policy of the thread running `onCreate`, so no disk or
		// network access on it is flagged.
		StrictMode.setThreadPolicy(policy);

		if(_supportHandler == null){
			// A background-priority daemon thread whose looper serves all loads. `onDestroy` quits
			// it, which drops any loads still queued.
			HandlerThread ht = new HandlerThread("support_handler(mgmt_instrument)", Process.THREAD_PRIORITY_BACKGROUND);
	        ht.setDaemon(true);
	        ht.start();
			_supportHandlerLooper = ht.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}
		_part_imgurl = new HashMap<String, Drawable>();

		// Map each part code to its icon.
		TypedArray imgs = getResources().obtainTypedArray(R.array.img_url);
		// `part_code` and `img_url` are parallel resource arrays: the code at index i maps to the
		// drawable at index i.
		for(int i = 0; i<getResources().getStringArray(R.array.part_code).length;i++){
			_part_imgurl.put(getResources().getStringArray(R.array.part_code)[i] ,
					imgs.getDrawable(i));
		}
		// Recycling the TypedArray after the loop is required; the drawables were already
		// extracted.
		imgs.recycle();
	}
	/**
	 * called by view.
	 */
	@Override
	public void onDestroy() {
		// Resets the load flags and releases the row list and icon map before the looper is
		// stopped.
		_loaded = false;
		_synced_between_local_and_server = false;
		_contentsList.clear();
		_contentsList = null;
		_part_imgurl.clear();
		_part_imgurl = null;
		_supportHandlerLooper.quit();
		super.onDestroy();		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the add screen (request 100) returns the text of added part names. The detail
		// screen (request 200) just causes the reload below.
		if(requestCode == 100) {
			if(data != null) {
				// `onPause` cleared `aniPart` before this result arrived, so it now holds only the
				// names returned by the add screen.
				aniPart = data.getStringExtra("add");
			}
		}
		// Reloads after any returned screen, whatever the result code.
		refresh();
	}
	/**
	 * Returns the single converter shared by every row built in `buildItemWithSrcView`.
	 */
	public FreeJSonFormListAdapter.ValueConverter getValueConverter(){
		return _vconverter;
	}
	/**
	 * called by view.
	 */
	@Override
	public void onResume(){				
		super.onResume();
	}
	/**
	 * called by view.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Clears pending animation names so rows are not animated again when the screen is shown
		// later.
		aniPart = "";
	}	
	/**
	 * Service mode loading. 
	 */
	@Override
	public void onResumeOnCZRemote(ICruzplusService iserv){
		super.onResumeOnCZRemote(iserv);
		_iserv = iserv;
		// The service properties are read and the first load is queued only once per activity;
		// later reconnects just replace `_iserv`.
		if(!_loaded){
			try {
				_vehiclename = _iserv.getSyncedServerStringProperty("vehicle", "vehiclename");
				// Uses the `geniesession` property, falling back to `usersession`, then to null.
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(_iserv, "geniesession",
						CarCloudAppSupporter.getSyncedUserStringPropValue(_iserv, "usersession", null));
                _vehicleID = _iserv.getSyncedServerProperty("vehicle", "vehicleid");
                // The query host comes from service config and is combined with `URI_MGRVITEM`
                // into an https URL.
                URL_QR_HOSTNAME = _iserv.getCfgStringProperty("cfg.query_addr");
                URL_MGRVITEM = "https://"+URL_QR_HOSTNAME+URI_MGRVITEM;
            } catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs even when reading the properties failed, so the local list still loads.
			refresh();
			_loaded = true;
		}
	}
	
	/**
	 * 부품정보 가져오기 ( 서버에서 동기화 과정이 필요함 )
	 */
	private void loadVehicleCodeDataFromServer(){
		// Runs on the thread that executes `_task_loadContents`. The request and the vehicle
		// status query are synchronous, and the list update is posted to `_ownerHandler`.
		try{
			// Data Synchronization Progress.
			showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000L);			
			// Request body: `reqid` `vitemlist` with the session and vehicle id under `params`.
			JSONObject reqObj = new JSONObject();
            JSONObject params = new JSONObject().put("usersession", _geniesessionID)
            		.put("vehicleid", _vehicleID);

			reqObj.put("reqid", "vitemlist")
					.put("params", params);
			
			JSONObject responseObj = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqObj);
			
			// The mileage comes from the local `vehiclestatus` row and defaults to "0".
			JSONObject vehi = CarCloudAppSupporter.runSQLQuerySingle(_iserv, "select * from vehiclestatus",
                    new String[]{}) ;
			_totalMileage = vehi.optString("mileage", "0");
			
			// With no `vitems` key, `jarr` and `_check_len` keep the values from the previous
			// load.
			if(responseObj.has("vitems")){
				jarr = responseObj.getJSONArray("vitems");
				_check_len = jarr.length();
			}
			/* 단위는 km로 */
			_ownerHandler.post(new Runnable(){
				// Shows the mileage divided by 1000 with thousands grouping, e.g. "12500000"
				// becomes "12,500".
				@Override
				public void run() {
					_txt_carname.setText(_vehiclename);
					_txt_total_dis.setText(String.format(getString(R.string.mgmt_total_distance4) ,
							_decimalFormat.format( Double.valueOf(_totalMileage) /1000)));
				}					
			});
			_ownerHandler.post(new Runnable(){
				@Override
				public void run() {
					try {
						// Each server item is upserted into `vitemstatus` under this vehicle uid,
						// together with the current mileage.
						int vehicleuid = _iserv.getCfgIntProperty("@vehicleuid");
						for(int i = 0; i<jarr.length();i++){
							JSONObject obj = jarr.getJSONObject(i);
							// Converts the server date `yyyy.MM.dd` to the stored form
							// `yyyy-MM-dd`, and also writes it back into `jarr` so the rows show
							// it. An unparsable date ends the loop through the catch below, before
							// the list is rebuilt.
							String date = _dateFormatLocal.format(_dateFormatServer.parse(obj.optString("changedate")));
							obj.put("changedate", date);
                            CarCloudAppSupporter.runSQLUpdate(_iserv, "insert or replace into vitemstatus " +
                            		"(vehicleuid,mileage, vitemname, vitemcode, user_life, life, changedate, distance, alert, alertpush, alertdis,type) " +
                                    "values (?,?,?,?,?,?,?,?,?,?,?,?)",
                                    new String[]{ Integer.toString(vehicleuid), _totalMileage,
									obj.optString("vitemname"),
									obj.optString("vitemcode"),
									obj.optString("user_life"),
									obj.optString("life"),
									date,
									obj.optString("distance"),
									Integer.toString(obj.getInt("alert")),
									Integer.toString(obj.getInt("alertpush")),
									Integer.toString(obj.getInt("alertdis")),
									Integer.toString(obj.getInt("type"))});
						}
						// The adapter is emptied before the rows are rebuilt, so rows are not
						// appended twice.
						_contentsAdapterList.clear();
						loadConfigContents();
						_loaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}					
			});
		} catch (Exception e) { 
			e.printStackTrace();
			// If the server load fails, falls back to reloading from local storage on the
			// background thread.
			_supportHandler.post(_task_loadlocalContents);
		}finally {
			// Runs as soon as the UI runnables are posted, not after they have run.
			cancelSafeLoadingDialog();
		}
	}	
	
	/**
	 * Builds the rows in a fixed order: head, items in `jarr` order, then the add row. A
	 * JSONException stops the build and leaves the rows added so far, without the add row.
	 */
	public void loadConfigContents(){
		try {
			_contentsAdapterList.add(buildItemWithSrcView(new JSONObject()
					.put("viewtype", "head")
					.put("viewid", R.layout.fragpanel_instrument_head_empty)
					));
			
			// With no items, only the head and add rows are built.
			if(_check_len==0)
				;
			else
			{
				// `set` is stored with default 1, but the conditions below read it with default 0.
				// An entry lacking `set` therefore gets an empty change date and distance "0", and
				// any `type` other than 1 is stored as 0 (km).
				for(int i = 0; i<_check_len;i++){
					_contentsAdapterList.add(buildItemWithSrcView(new JSONObject()
							.put("viewtype", "body_checkitem")
							.put("viewid", R.layout.fragpanel_instrument_checkitem)
							.put("name", jarr.getJSONObject(i).optString("vitemname"))
							.put("vcode", jarr.getJSONObject(i).optString("vitemcode"))
							.put("set", jarr.getJSONObject(i).optInt("set",1))
							.put("life", jarr.getJSONObject(i).optLong("life"))
							.put("user_life", jarr.getJSONObject(i).optLong("user_life"))
							.put("alert", jarr.getJSONObject(i).optInt("alert"))
							.put("alertpush", jarr.getJSONObject(i).optInt("alertpush"))
							.put("alertvoice", jarr.getJSONObject(i).optInt("alertvoice"))
							.put("alertdis", jarr.getJSONObject(i).optLong("alertdis"))
							/* if set == 0 then sql = default */
							.put("changedate", jarr.getJSONObject(i).optInt("set")==1 ?  
									jarr.getJSONObject(i).getString("changedate") : "")
							.put("distance", jarr.getJSONObject(i).optInt("set")==1 ? 
									jarr.getJSONObject(i).getString("distance") : "0")
							.put("type", jarr.getJSONObject(i).optInt("type")==1 ? 
									jarr.getJSONObject(i).getInt("type") : 0)
							));
				}
			}
			
			// The trailing add row; the click handler's `position-2` arithmetic relies on it being
			// last.
			_contentsAdapterList.add(buildItemWithSrcView(new JSONObject()
					.put("viewtype", "body_no_checkitem")
					.put("viewid", R.layout.fragpanel_instrument_no_checkitem)
					));
		 } catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Requires `viewtype` and `viewid`: `getString` and `getInt` throw when they are missing.
	 * `name` defaults to "". The given JSON becomes the item's property object.
	 */
	private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject obj) throws JSONException {
		int srcid = 0;
		String name = "";
		// parsing object properties.
		obj.getString("viewtype");
		name = obj.has("name") ? obj.getString("name") : "";
		srcid = obj.getInt("viewid");	
			
		// build item. 
		return new FreeJSonFormListAdapter.Item(srcid, name, obj, getValueConverter());
	}	

	/**
	 * Names of parts just added, concatenated. Each name is removed after its row has animated
	 * once.
	 */
	String aniPart = "";

	/**
	 * Called through `_vconverter` for every inflated row; only `body_checkitem` rows are filled
	 * in here.
	 */
	public void onAfterListItemViewInflated(View convertView, final View view, JSONObject object, int position)
			throws JSONException {
		String viewtype = object.has("viewtype") ? object.getString("viewtype") : "none";
		if(viewtype.equals("body_checkitem")){

            LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear);

            // Matches by substring, so the row of any name contained in `aniPart` slides in.
            // Removing the name afterwards keeps it from animating again.
            if(aniPart.contains(object.optString("name"))){
                Animation ani = AnimationUtils.loadAnimation(_this, R.anim.push_left_in);
                linear.setAnimation(ani);

                aniPart = aniPart.replace(object.optString("name"),"");
            }

			TextView txt_name = (TextView)view.findViewById(R.id.txt_name);
			TextView txt_status = (TextView)view.findViewById(R.id.txt_status);
            TextView txt_dis = (TextView)view.findViewById(R.id.txt_dis);
            TextView txt_life = (TextView)view.findViewById(R.id.txt_life);
            ImageView img_url = (ImageView)view.findViewById(R.id.img_url);
			ProgressBar prog = (ProgressBar)view.findViewById(R.id.prog);
			Date curDate = new Date();
			
			long status = 0;
			txt_name.setText(object.optString("name"));
			// Uses the icon mapped to the part code, or the user-defined icon when there is no
			// code.
			if(!object.optString("vcode").equals(""))
			{
				img_url.setBackground(_part_imgurl.get(object.getString("vcode")));
			} else {
				img_url.setBackgroundResource(R.drawable.icon_parts_userdefined);
			}

			// Type 0 measures life in km against the mileage divided by 1000. Any other type
			// measures it in months since the change date.
			if(object.optInt("type")==0) // km
			{
				// Km driven since the change: e.g. a mileage of "12500000" is 12500, minus a
				// change distance of 10000 gives 2500. With a user life of 5000 that leaves
				// `diff_dis` 2500.
				long dis = (Long.valueOf(_totalMileage)/1000)-object.optLong("distance");
				long diff_dis = object.optLong("user_life") - dis;
				txt_life.setText(getResources().getString(R.string.mgmt_life) + " " + _decimalFormat.format(object.optLong("user_life"))+ getResources().getString(R.string.dist_unit));
				
				// Zero or negative remaining km shows as exceeded, by the absolute amount.
				if(diff_dis <= 0){
					txt_dis.setText(getResources().getString(R.string.mgmt_part_exceed_dis, _decimalFormat.format( Math.abs(diff_dis) ) )) ;
				}else{
					txt_dis.setText(_decimalFormat.format(diff_dis) +" "+ getResources().getString(R.string.dist_unit) + " " + getResources().getString(R.string.mgmt_remain_alarm)) ;
				}
				
				Calendar cal = Calendar.getInstance();
				
				// `day` stays 0 if the date parse fails, which makes the estimate 0 days from the
				// current time.
				int day = 0;
				// stays 1 when the change date can't be parsed, so the estimate below never divides by zero
				int distance = 1;
				// Both values are clamped to at least 1, so the estimate below cannot divide by
				// zero.
				try {
					cal.setTime(_dateFormatLocal.parse(object.optString("changedate")));
					distance = (int)((Long.valueOf(_totalMileage)/1000)-object.optLong("distance"));
					distance = distance > 0 ? distance : 1;

					day = diffDay(_dateFormatLocal.parse(object.optString("changedate")), curDate);
					day = day > 0 ? day : 1;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Days needed for `user_life` km at the rate driven so far: e.g. 2500 km in 100
				// days with a life of 5000 gives 5000*100/2500 = 200 days after the change.
				int estimateAddDays = (int)object.optLong("user_life")*day/distance;
				// Estimates beyond 3650 days are capped at ten years after the change date.
				if( estimateAddDays > 3650) {
					cal.add(Calendar.YEAR, 10);
				} else {
					cal.add(Calendar.DATE, estimateAddDays);
				}				

				if(diff_dis <= 0 ){
					prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
					status = 100;
				}else{
					// Percentage of life used: (5000-2500)*100/5000 = 50. Rows within `alertdis`
					// km of the limit get the highlight bar.
					status = (object.optLong("user_life")-diff_dis)*100/object.optLong("user_life");
					
					if(diff_dis<=object.optLong("alertdis")){
						prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
					}
				}
				txt_status.setText(String.valueOf(status)+getResources().getString(R.string.percent_unit)+" "+getResources().getString(R.string.mgmt_use));
				prog.setProgress((int) status);
				// The computed values are stored in this row's JSON alongside `status`.
				object.put("diff_dis", diff_dis);
				object.put("futuredate", this._dateFormatUI.format(cal.getTime()));
				
			}else{
				// Month branch: elapsed months are clamped at 0, and an unparsable date counts as
				// 0 elapsed.
				long diff_ts;
				try {
					diff_ts = diffMonth(_dateFormatLocal.parse(object.optString("changedate")), curDate);
                    diff_ts = diff_ts>=0?diff_ts:0;
                } catch (ParseException e)
                    {diff_ts = 0;e.printStackTrace();}
                // `diff_ts` now holds the months remaining, e.g. a life of 12 with 3 elapsed
                // leaves 9.
                diff_ts = object.optLong("user_life") - diff_ts;

				
				// If the change date cannot be parsed, the future date is counted from the current
				// time.
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTime(_dateFormatLocal.parse(object.optString("changedate")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The next change date is the change date plus `user_life` months.
				cal.add(Calendar.MONTH, (int)object.optLong("user_life"));
				txt_life.setText(getResources().getString(R.string.mgmt_life) + " " + object.optLong("user_life")+" 개월 ");
                if( diff_ts <= 0 ){
                    txt_dis.setText(getResources().getString(R.string.mgmt_part_exceed_month , Math.abs(diff_ts))) ;}
                    else{
                    txt_dis.setText(diff_ts+" "+getResources().getString(R.string.month_unit)+" " +getResources().getString(R.string.mgmt_remain_alarm));
                }

				// With a `user_life` of 0, `diff_ts` is at most 0, so this branch is taken and the
				// division below is not reached.
				if( diff_ts <= 0){
					prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
					status = 100;
				}
				else{
					// A life of 12 with 9 months remaining gives (12-9)*100/12 = 25.
					status = ((object.optLong("user_life")-diff_ts)*100)/object.optLong("user_life") ;
					if(diff_ts <= object.optLong("alertdis")){
						prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
					}
				}
				txt_status.setText(String.valueOf(status)+getResources().getString(R.string.percent_unit)+" "+getResources().getString(R.string.mgmt_use));
                prog.setProgress((int) status);

				object.put("diff_ts", diff_ts);
				object.put("futuredate", this._dateFormatUI.format(cal.getTime()));
			}
			object.put("status", status);
		}   // end parsing 1 item of ListView
	}
	
	// ************ region : Singleton Trick Object. ************//	
	private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter () {
		// Adapter callbacks routed to this activity's row hooks.
		@Override
		public void convert(View rootView, View convertView, JSONObject obj, int position)
				throws JSONException {
			onAfterListItemViewInflated(rootView, convertView, obj, position);
		}

        @Override
        public void release(View rootView, View convertView, JSONObject obj) throws JSONException {
            onReleaseListItemView(rootView, convertView, obj);
        }
    };
	/**
	 * Passes `user_life` as `life`, the mileage and the row's whole JSON. If `user_life` is
	 * missing, the JSON extra is not added but the screen still opens.
	 */
	private void detailItem(JSONObject obj){
		 Intent i = new Intent(_this, ScrMgmtInstrumentDetailActivity.class);
		 try {
			  i.putExtra("life", obj.getLong("user_life"));
			  i.putExtra("mileage", _totalMileage);
			  i.putExtra("json", obj.toString());
		 } catch (JSONException e) { e.printStackTrace(); }
		 startActivityForResult(i, 200);	 		
	}	
	
	/**
	 * Runs on the background thread: reads items through the local `qrvitemstatus` method, then
	 * posts the header text, the row rebuild and the final notify to `_ownerHandler` in that
	 * order.
	 */
	private void loadLocalData()
	{
        try {
            JSONObject resObj = CZLocalMethodLib.invokeJSONMethod("qrvitemstatus", new JSONObject("{}"), this._iserv);
            jarr = resObj.optJSONArray("vitems");
            // A missing `vitems` array becomes empty, so only the head and add rows appear.
            if (jarr == null)    jarr = new JSONArray();
            _check_len = jarr.length();

            // 주행거리 갱신.
            try {
                // A failed mileage query leaves the previous `_totalMileage`.
                JSONObject vehicleinfo = CarCloudAppSupporter.runSQLQuerySingle(_iserv, "select * from vehiclestatus",
                        new String[]{});
                _totalMileage = vehicleinfo.optString("mileage", "0");
            } catch (CarCloudAppSupporter.CZFunException e) { e.printStackTrace(); }

            JSONObject obj = new JSONObject();
            // Marks every local item as set, so `loadConfigContents` always takes the stored
            // change date and distance.
            for(int i = 0; i<_check_len;i++){
                obj = jarr.getJSONObject(i);
                obj.put("set",1);
            }

            _ownerHandler.post(new Runnable(){
                @Override
                public void run() {
                    _txt_carname.setText(_vehiclename);
                    _txt_total_dis.setText(String.format(getString(R.string.mgmt_total_distance3),
                            _decimalFormat.format(Double.valueOf(_totalMileage) /1000) ));
                }
            });

            _ownerHandler.post(new Runnable(){
                @Override
                public void run() {
                    _contentsAdapterList.clear();
                    loadConfigContents();
                }
            });

            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    _loaded = true;
                    // Posted after the rebuild runnable, so it runs once all rows are in the
                    // adapter.
                    _contentsAdapterList.notifyDataSetChanged();
                }
            });
        } catch (JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * 365.24 days in ms divided by 12 is 2,629,728,000 ms.
	 */
	private final static double AVERAGE_MILLIS_PER_MONTH = 365.24*24*60*60*1000/12;
	/**
	 * Month 단위로 잰다.
	 */
	private int diffMonth(Date d1, Date d2) {
		// Compares only year and month and ignores the day, so the last day of one month to the
		// first of the next counts as 1.
		Calendar cal0 = Calendar.getInstance();
		Calendar cal1 = Calendar.getInstance();
		cal0.setTime(d1);
		cal1.setTime(d2);
		// Calendar months are 0-based, e.g. from month 11 to month 2 of the next year gives
		// 1*12+2-11 = 3.
		return (cal1.get(Calendar.YEAR) - cal0.get(Calendar.YEAR))*12 
				+ cal1.get(Calendar.MONTH) - cal0.get(Calendar.MONTH);	
	}
	
	/**
	 * DATE 단위로 잰다.
	 */

	private int diffDay(Date d1, Date d2){
        Calendar c0 = Calendar.getInstance();
        Calendar c1 = Calendar.getInstance();
        c0.setTime(d1);
        c1.setTime(d2);
		// Whole days by truncating division of the millisecond difference by 86,400,000.
		return (int)((c1.getTimeInMillis() - c0.getTimeInMillis()) / (1000*60*60*24));
	}

        /**
         * Release hook from `_vconverter`; rows need no cleanup here.
         */
        public void onReleaseListItemView(View rootView, View convertView, JSONObject obj)
    throws JSONException {
    }
	// ************ endregion : Singleton Trick Object. ************ //
	// *******************************************************
			
	Runnable _task_loadlocalContents = new Runnable() {
		@Override
		public void run() {
			loadLocalData();
		}		
	}; 	
	/**
	 * Runs the server sync on whichever thread executes this runnable.
	 */
	Runnable _task_loadContents = new Runnable() {
		@Override
		public void run() {
			loadVehicleCodeDataFromServer();
		}		
	};

    private String URL_MGRVITEM;
    /**
     * Path joined to the configured host in `onResumeOnCZRemote`.
     */
    private static final String URI_MGRVITEM= "/v21/vitem_check.json.jsp";
    private String URL_QR_HOSTNAME;

	// *******************************************************
	private ICruzplusService _iserv;
    String _geniesessionID;
    String _userUID;
    String _vehicleID;
    /**
     * Raw mileage string from `vehiclestatus`; every comparison with km values divides it by 1000.
     */
    String _totalMileage;

	private PullDownListView _listView;
	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
	
	/**
	 * Set once the first load has been queued or completed; `onDestroy` clears it.
	 */
	boolean _loaded = false;
	boolean _synced_between_local_and_server = false;


	private Handler _supportHandler;
	private Looper _supportHandlerLooper;
	/**
	 * Part code to icon, filled from resources in `onCreate`.
	 */
	private HashMap<String, Drawable> _part_imgurl;

	
	/**
	 * Groups thousands with no fraction digits.
	 */
	private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
	/**
	 * The server, stored and display date formats: server dates are converted to the `yyyy-MM-dd`
	 * form before they are stored and parsed in rows.
	 */
	private SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd");
	private SimpleDateFormat _dateFormatUI = new SimpleDateFormat("yyyy년 MM월 dd일");
	private SimpleDateFormat _dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd");
	private ConnectivityManager _cm;


	/**
	 * Item array shared between the loading thread and the posted runnables; `_check_len` is kept
	 * in step with it.
	 */
	JSONArray jarr;
	private int _check_len = 0;

	String _vehiclename = "";
	private TextView _txt_carname = null;
	private TextView _txt_total_dis = null;

	static int position;
}
