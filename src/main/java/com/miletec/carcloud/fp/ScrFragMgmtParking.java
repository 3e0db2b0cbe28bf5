/*
 * Shows a vehicle's last parking place and the user's own position on a map owned by the host
 * activity, along with when the car was parked and how long ago. When the remote service connects,
 * a background task asks the service for the last location and dispatches on its result code to
 * one of three handlers, which post their view and map updates back through _ownerHandler. Reverse
 * geocoding and the service call run on a HandlerThread created in onCreate and quit in onDestroy,
 * so anything posting to _supportHandler needs onCreate to have run first. Fields such as
 * _arrival_loc, _arrival_addr and _arraival_timestr are written on the background thread and read
 * by runnables on the handler thread, with no locking.
 */
package com.miletec.carcloud.fp;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.ui.SafeDialogHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.LocationHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtParking  extends CZCommonSingleScrFragment {

	/**
	 * Bound to the looper of the thread that constructs the fragment. Every view and map change in
	 * this class is posted here so it runs on that thread.
	 */
	protected Handler _ownerHandler = new Handler();
	private JSONObject _resObj;
	
	private String _arraival_timestr;
	private String _arrival_addr;
	private LatLng _arrival_loc;

	private TextView _textView;
	private TextView _textView_address;
	private TextView _textView_time;
	private TextView _textview_parkingtime;
	private ImageView _imageview_clock;
	private Exception _e;

	/**
	 * Used only to parse the server's sdate and edate strings. The formats below only render dates
	 * for display.
	 */
	private SimpleDateFormat _dateFormatFull = new SimpleDateFormat("yyyyMMddHHmmss");  /* e.g. 20141002203320 */ 
	private SimpleDateFormat _datetimeFormat2 = new SimpleDateFormat("MM월 dd일 HH:mm");
	private SimpleDateFormat _datetimeFormat3 = new SimpleDateFormat("MM월 dd일");
	/**
	 * The hh pattern is a 12-hour clock, so it is paired with the aa marker from isAmFormat when
	 * the no-location case builds its time string.
	 */
	private SimpleDateFormat _datetimeFormat4 = new SimpleDateFormat("hh:mm");
	private SimpleDateFormat isAmFormat = new SimpleDateFormat("aa");
	
	/**
	 * Placeholders for the parking time and duration labels when there is no usable parking time.
	 */
	static final String _emptyParkingStartTime ="--월 --일 --:--분";
	static final String _emptyParkingPeriodTime = "--일 --시간 --분";
	
	private GoogleMap _gmap_ref;
	private JSONObject _jparams_ref;
	
	SafeDialogHelper _safeDialogHelper = null;

	/**
	 * Starting camera target at zoom 10 until a parking place or own location replaces it.
	 */
	static final LatLng SEOUL = new LatLng(37.56621, 126.9779);
	private ImageButton _imagebutton_my = null;
	private ImageButton _imagebutton_car = null;
	private Marker _my_marker = null;

	boolean isParking = false;
	/**
	 * Seconds elapsed since parking. It stays -1 until a lastloc response sets it.
	 */
	private long _parking_interval_timets=-1;

	private LinearLayout _tab0_layout ;
	private LinearLayout _tab1_layout ;
	
	//가상지오코딩
	String _tmp_addr;
	/**
	 * The geocoding runnable reads these coordinates when it runs, not when it is posted.
	 */
	double _tmp_lati;
	double _tmp_longi;
	
	// 백그라운드 실행 스레드
	private Looper _supportHandlerLooper;
	/**
	 * Runs _task_loadParkingContents and the blocking loadGeoAddress calls off the UI thread.
	 */
	private Handler _supportHandler;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 백그라운드 실행 스레드 & 짧은 핸들러 실행용
		if (_supportHandler == null) {
			HandlerThread thr_support = new HandlerThread("support_handle msg ",
					android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Must be set before start(). Calling setDaemon on a running thread throws
			// IllegalThreadStateException.
			thr_support.setDaemon(true);
			
			thr_support.start();
			// getLooper blocks until the new thread has prepared its looper, so the Handler below
			// is never built on a null looper.
			_supportHandlerLooper = thr_support.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}

	}
	
	@Override
	public void onDestroy() {
		// 백그라운드 실행 스레드 종료
		if (_supportHandlerLooper != null) {
			try {
				// Quitting discards queued lookups that have not started yet.
				_supportHandlerLooper.quit();
			} catch (Exception e) {
			}
		}
		_supportHandlerLooper = null;
		_supportHandler = null;
		
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragpanel_parkingview, container, false);
		_textView = (TextView) rootView.findViewById(R.id.textview);
		_textView_address = (TextView) rootView.findViewById(R.id.textview_address);
		_textView_time = (TextView) rootView.findViewById(R.id.textview_time);
		_textview_parkingtime = (TextView) rootView.findViewById(R.id.textview_parkingtime);
		_imageview_clock = (ImageView) rootView.findViewById(R.id.imageview_clock);

		//마지막 주차장소
		_textView_time.setText("");
		_textview_parkingtime.setText("");

		_safeDialogHelper = new SafeDialogHelper(getActivity());
		// Passes the simple class name. For example, "a.b.ScrFragMgmtParking" becomes
		// "ScrFragMgmtParking". With no dot, lastIndexOf gives -1 and the whole TAG is used.
		AppHelper.attachDbgNameTag(getActivity(), rootView, this.TAG.substring(this.TAG.lastIndexOf('.') + 1));
		
		return rootView;
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			if (_safeDialogHelper != null) {
				_safeDialogHelper.destroy();
				_safeDialogHelper = null;
			}
		} catch (Exception e) {
		}
		
		// Drops the map and response references once the view is gone.
		_gmap_ref = null;
		_jparams_ref = null;
		_resObj = null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both casts assume the host is ScrMgmtGoogleMapViewActivity. Any other host throws
		// ClassCastException here.
		_gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
		_jparams_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getJParams();
				
		//初期値をソウルに設定
		if( _gmap_ref != null ){
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ScrFragMgmtParking.SEOUL, 10.0f);
			_gmap_ref.moveCamera(update);

			_gmap_ref.setMyLocationEnabled(true);
			_gmap_ref.setIndoorEnabled(true);
		}
		
		//나의 위치버튼
		_imagebutton_my = (ImageButton) getActivity().findViewById(R.id.imagebutton_my);
		_imagebutton_my.setOnClickListener( new View.OnClickListener( ) {
			public void onClick(View v) {
				clickMyLocation();
			}
		});
		
		//마지막 주차장소 버튼
		_imagebutton_car = (ImageButton) getActivity().findViewById(R.id.imagebutton_car);
		_imagebutton_car.setOnClickListener( new View.OnClickListener( ) {
			// The button states are swapped even when no parking place is known. The address label
			// is still updated, showing the noaddress string if _arrival_addr is null.
			public void onClick(View v) {
				//위치정보 사용중인 차아이콘 세팅
				_imagebutton_car.setBackground(getResources().getDrawable(R.drawable.btn_car_on));
				//나의 위치버튼 세팅
				_imagebutton_my.setBackground(getResources().getDrawable(R.drawable.btn_me_off));

				if(_arrival_loc != null){
					CameraUpdate update_loc = CameraUpdateFactory.newLatLngZoom(_arrival_loc, 15.0f);
					
					_gmap_ref = null;
					// The map is fetched again from the activity instead of reusing the cached
					// reference, and nothing moves if the activity has no map.
					_gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
					
					if( _gmap_ref == null )
						return;

					_gmap_ref.moveCamera(update_loc);
					//zoom in
					_gmap_ref.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);//2000:ms
				}
				
				_ownerHandler.post(new Runnable() {
					@Override
					public void run() {
						//addrがあればそのアドレスをセット
						if( _arrival_addr != null ) {
							_textView_address.setText(_arrival_addr);
						}
						else {//なければ、その旨の文字列をセットする。
							_textView_address.setText(getString(R.string.noaddress));
						}
						_textView.setText(getString(R.string.pl_submenu_pakring_loc));
					}
				});
				
			}
		});
		
	}
	
	/**
	 * Needs the GPS provider to be enabled. It swaps the buttons, clears the map, redraws the
	 * parking pin, adds an own-position pin and centres on it. It also reverse-geocodes the
	 * position in the background, and the result fills the address label and the pin title.
	 */
	public void clickMyLocation(){
		//위치정보 사용 비활성화일 경우 얼럿
		if ( LocationHelper.isGPSProviderEnabled(getActivity())==false ) {
			AppHelper.showSafeToast(getActivity(), "위치정보를 설정해주세요", 1000);
			
			return;
		}
		
			// The labelled block has no break, so it only groups the posted button update.
			clear:
			{
				_ownerHandler.post(new Runnable() {
					@Override
					public void run() {
						_imagebutton_car.setBackground(getResources().getDrawable(R.drawable.btn_car_off));
						_imagebutton_my.setBackground(getResources().getDrawable(R.drawable.btn_me_on));
					}
				});
			}
			
			_gmap_ref = null;
			_gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();			
			if( _gmap_ref == null )
				return;

			_gmap_ref.setMyLocationEnabled(true );

			// getMyLocation returns null until the map has a fix. In that case no marker is drawn
			// and the camera does not move.
			Location tmpLoc = _gmap_ref.getMyLocation();
			//GPS 정보가 없는 경우 나감
			if( tmpLoc == null)
				return;
			LatLng tmp_loc = new LatLng( tmpLoc.getLatitude(), tmpLoc.getLongitude()); 
			// A final copy so the anonymous runnable can capture it.
			final LatLng my_loc = tmp_loc;
			// clear() removes every marker, including any earlier own-position pin, so the parking
			// pin has to be added again below.
			_gmap_ref.clear();
			if(_arrival_loc != null ) {
				_gmap_ref.addMarker(new MarkerOptions()
				.position(_arrival_loc)
				.title(_arrival_addr!=null?_arrival_addr:getResources().getString(R.string.mgmt_no_address) )
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
			}

			_gmap_ref.setMyLocationEnabled(true);
			
			try {
				// A failure to post, such as a null handler after onDestroy, is caught here, and
				// the marker and camera steps below still run.
				_supportHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							//리버스 ジオコディングアドレス
							final String my_addr = loadGeoAddress(my_loc.latitude, my_loc.longitude);
							_ownerHandler.post(new Runnable() {

								@Override
								public void run() {
									_tmp_addr = my_addr;
									
									//addrがあればそのアドレスをセット
									if( _tmp_addr != null ) {
										_textView_address.setText(_tmp_addr);
									}
									else {//なければ、その旨の文字列をセットする。
										_textView_address.setText(getString(R.string.noaddress));
									}	
									_textView.setText(getString(R.string.pl_submenu_pakring_mypos));
									// The runnable reads _my_marker when it runs after the lookup
									// finishes, so it titles the marker stored at the end of this
									// method.
									if( _my_marker != null ) _my_marker.setTitle(_tmp_addr);
									
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}//end-of-run
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// Kept so the geocoded address can later become its title.
			_my_marker = _gmap_ref.addMarker(new MarkerOptions()
			.position(tmp_loc)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_me)));
	
			//현재 나의 위치로 카메라 이동
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(tmp_loc, 15.0f);
			_gmap_ref.moveCamera(update);
			//zoom in
			_gmap_ref.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);//2000:ms
			
	}
	
	private static int tempCout =0;
	@Override
	public void onResumeOnCZRemote(ICruzplusService service) {
		super.onResumeOnCZRemote(service);
		
		procFindVehicleLocation();
		
		procFindMyLocation();
	}
	public void procFindMyLocation() {
		_gmap_ref = null;
		_gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
		
		if( _gmap_ref == null )
			return;
		
		_gmap_ref.setMyLocationEnabled(true );
		
		// Only jumps to the own position if the map already has a fix.
		if(_gmap_ref.getMyLocation() != null ){
			//나의 위치 버튼눌린다.
			clickMyLocation();
		}
	}
	
	void procFindVehicleLocation() {
		// Keeps the service call and any geocoding off the thread that called this method.
		_supportHandler.post(_task_loadParkingContents);
	}

	/**
	 * Tries the device-side helper first. If it returns null, it falls back to the Google
	 * Geocoding web API and returns the first result's formatted_address. It returns null when
	 * there are no results or on any exception. The call blocks on the network, so callers run it
	 * on _supportHandler.
	 */
	public String loadGeoAddress(double lati, double longi){
		String ret_geoaddress = AppUtils.getGeoRoughAddress(getActivity(), lati, longi);
		
		if( ret_geoaddress != null ) return ret_geoaddress;

		try{
			// Locale.US keeps '.' as the decimal separator whatever the device locale is, giving a
			// query such as latlng=37.566210,126.977900.
			String geocodeUrl = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.6f,%.6f&sensor=true&language=ko", lati, longi);
			
			String strJsonGeoRes = HttpUtils.requestSimpleHttpGet(geocodeUrl);
			
	        JSONObject jo_geoaddress = new JSONObject( strJsonGeoRes );

	        JSONArray results = jo_geoaddress.getJSONArray("results");
	        // Callers show the noaddress string when this returns null.
	        if( results.length() < 1 ) return null;
	        //results Json배열의 첫번째조회 데이터에서 주소를 탐색한다.
	        return results.getJSONObject(0).getString("formatted_address");
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Called on the background thread from _task_loadParkingContents. It parses lastloc into the
	 * shared fields, then posts the label, duration and marker updates. A missing lastloc, lati,
	 * longi, flags or tshs throws JSONException, which the task's catch reports in an error
	 * dialog.
	 */
	public void onRecvParkingLocFromServer( JSONObject jo_res  ) throws JSONException {
		
		isParking = true;

		JSONObject jo_lastloc = jo_res.getJSONObject( "lastloc" );
		
		double lati = jo_lastloc.getDouble( "lati" );
		double longi = jo_lastloc.getDouble( "longi" );
		LatLng arrLocation = new LatLng(lati,longi);
		// optString gives "" when addr is absent, which the empty check below treats the same as
		// null.
		_arrival_addr = jo_lastloc.optString("addr");
		_arrival_loc = arrLocation;
		int carstate = jo_lastloc.getInt("flags");
		Date sd, ed;
		
		JSONObject tshs = jo_lastloc.getJSONObject("tshs");
		try{
			String endTime = tshs.getString("edate");
			ed = _dateFormatFull.parse(endTime); // edate

			if( tshs.has("sdate") == true){
				sd = _dateFormatFull.parse(tshs.getString("sdate"));
			}
			else {
				// Without sdate, the current time is used, so a non-zero flags value yields an
				// interval of about zero.
				sd = new Date();
			}
			
			// With flags 0 the time shown comes from edate and feeds the elapsed-time counter. Any
			// other flags value shows sdate with a "(?)" mark and measures the interval from sdate.
			if (carstate == 0) {
				 _arraival_timestr = String.format("%s분 ", _datetimeFormat2.format(ed) );
				 // 주차 경과 시간(초)
				 _parking_interval_timets = (new Date().getTime()-ed.getTime())/1000;
			}
			else {
				 _arraival_timestr = String.format("%s분 (?)", _datetimeFormat2.format(sd) );
				 _parking_interval_timets = (new Date().getTime()-sd.getTime())/1000;
			}
		}
		catch (Exception e) {
			// Any parse or missing-key failure leaves an empty string rather than null. The
			// interval keeps its previous value, -1 if it was never set.
			_arraival_timestr="";
			e.printStackTrace();
		}

		if( (_arrival_addr == null || _arrival_addr.equals("")) ) {
			// 리버스 ジオコディングアドレス
			_tmp_lati = _arrival_loc.latitude;
			_tmp_longi = _arrival_loc.longitude;

			_supportHandler.post( new Runnable() {
				@Override
				public void run() {
					try {
						//리버스 ジオコディングアドレス
						final String geo_addr = loadGeoAddress(_tmp_lati ,_tmp_longi);
						_ownerHandler.post(new Runnable() {

							@Override
							public void run() {
								
								_tmp_addr = geo_addr;
								
								//addrがあればそのアドレスをセット
								if( _tmp_addr != null ) {
									_textView_address.setText(_tmp_addr);
								}
								else {//なければ、その旨の文字列をセットする。
									_textView_address.setText(getString(R.string.noaddress));
								}
								// _arrival_addr then holds the shown text, either the geocoded
								// address or the noaddress string, for later use by the car button
								// and clickMyLocation.
								_arrival_addr = _textView_address.getText().toString();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				}//end-of-run
			});
		}
		else {
			_ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					_textView_address.setText(_arrival_addr);
				}
			});
		}
		
		if( _arraival_timestr != null ) {
			_ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					
					_imageview_clock.setVisibility(View.VISIBLE);
					_textView_time.setVisibility(View.VISIBLE);
					_textView_time.setText(_arraival_timestr);
					
					// The interval is split into units. For example, 93784 s gives ss=4,
					// min=1563%60=3, hr=26%24=2 and day=1, so the day format shows 1, 2, 3.
					// Seconds are never displayed.
					long ss = _parking_interval_timets%60;
					long min = _parking_interval_timets/60%60;
					long hr = _parking_interval_timets/60/60%24;
					long day = _parking_interval_timets/60/60/24;
					
					// Chooses the format by the largest non-zero unit, and shows minutes alone
					// when the interval is under an hour.
					if( day > 0)
						_textview_parkingtime.setText(String.format(getString(R.string.mgmt_time_interval_format_with_day), day, hr, min));
					else if( hr > 0)
						_textview_parkingtime.setText(String.format(getString(R.string.mgmt_time_interval_format), hr, min));
					else
						_textview_parkingtime.setText(String.format(getString(R.string.mgmt_time_interval_format_only_min), min));
					
					
				}
			});
		}
		else {
			_ownerHandler.post( new Runnable() {
				@Override
				public void run() {
					_textView_time.setText(_emptyParkingStartTime);
					_textView_time.setTextColor(getResources().getColor(R.color.mgmt_text_light));
					_textview_parkingtime.setText(_emptyParkingPeriodTime);
					_textview_parkingtime.setTextColor(getResources().getColor(R.color.mgmt_text_light));
				}
			});
		}
		
		
		// Posted after the label updates, so it runs after them on the same looper.
		_ownerHandler.post(new Runnable(){
			@Override
			public void run() {
				_gmap_ref = null;
				_gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
				
				if( _gmap_ref == null )
					return;

				_gmap_ref.addMarker(new MarkerOptions()
				.position(_arrival_loc)
				.title(_arrival_addr!=null?_arrival_addr:getResources().getString(R.string.mgmt_no_address) )
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
						
				CameraUpdate update_loc = CameraUpdateFactory.newLatLngZoom(_arrival_loc, 15.0f);
				_gmap_ref.moveCamera(update_loc);
				//zoom in
				_gmap_ref.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);//2000:ms
			}
		});
	}
	
	/**
	 * Handles result 1, where the vehicle has never been driven. It shows placeholders in the
	 * light colour, hides the car button and stores the message as the address.
	 */
	public void onRecvNoLocFromServer( ) throws JSONException {

		_ownerHandler.post(new Runnable() {
			@Override
			public void run() {
				_textView_address.setText(String.format( getResources().getString( R.string.mgmt_no_driving_record  ) ) );
				_textView_address.setTextColor(getResources().getColor(R.color.mgmt_text_light));

				_textView_time.setText(_emptyParkingStartTime);
				_textView_time.setTextColor(getResources().getColor(R.color.mgmt_text_light));
				_textview_parkingtime.setText(_emptyParkingPeriodTime);
				_textview_parkingtime.setTextColor(getResources().getColor(R.color.mgmt_text_light));
				_imagebutton_car.setVisibility(View.GONE);
				_arrival_addr = _textView_address.getText().toString();			
			}
		});

	}

	/**
	 * Runs on _supportHandler. It resets the address and time, shows a loading dialog and calls
	 * qrlastloc through the remote service. It then dispatches on the result code, and the finally
	 * block always closes the dialog. Any exception, including from the handlers, ends in the
	 * error dialog below.
	 */
	public Runnable _task_loadParkingContents = new Runnable() {
		
		@Override
		public void run() {
			JSONObject res = null;
			try {
				try {
					_arrival_addr = null;
					_arraival_timestr = null;

					if (_safeDialogHelper != null) {
						_safeDialogHelper.showSafeLoadingDialog(getActivity().getString(R.string.alarmdlg_onloading) , 1000);
					}
					
					JSONObject jobj = new JSONObject();
					// Prefers geniesession, falls back to usersession, and otherwise sends null. A
					// missing vehicleid throws JSONException.
					jobj.put("usersession", _jparams_ref.optString("geniesession", _jparams_ref.optString("usersession", null)) );//Nullable
					jobj.put("vehicleid", _jparams_ref.getString("vehicleid") );

			        if (getIService() != null) {
						// With no service, res stays null and res.getInt throws
						// NullPointerException, which the outer catch reports as an error.
						res = CZLocalMethodLib.invokeJSONMethod("qrlastloc", jobj, getIService());
					}	
			        _resObj = res;
			        
			        int result = res.getInt("result");
			        		//0_주차 경로데이터 있음
			        		//1_경로데이터 없음(한번도 운행한적이 없다.) 
			        		//2_경로 데이터 있으나 위치 조회 불가.

			        if( result == 0 ) { //lastloc
			        	onRecvParkingLocFromServer( res );
			        }
			        else if ( result == 1 ) { // 경로데이터 없음(한번도 운행한적이 없다.) 
			        	onRecvNoLocFromServer();
			        }
			        else if ( result == 2 ) { // 경로 데이터 있으나 위치 조회 불가.
			        	onRecvLastDataButNoLocFromServer(res);
			        }
				} finally {
					if (_safeDialogHelper != null) {
						_safeDialogHelper.cancelSafeLoadingDialog();
					}
				}
			} catch (Exception e) {
				_e = e;
				AppHelper.showSafeAlertDialog( getActivity(), getString(R.string.dlgtitle_err), _e.toString());
				e.printStackTrace();
			}

		}
	};

	/**
	 * Handles result 2, where driving data exists but no position. It hides the car button and
	 * shows a message in the light colour. It formats edate as the date, AM/PM marker and 12-hour
	 * time, while the duration stays the placeholder. Parse failures are caught inside the
	 * runnable and leave an empty time string.
	 */
	public void onRecvLastDataButNoLocFromServer( JSONObject jo_res ) throws JSONException {
		_resObj = jo_res;
		_ownerHandler.post(new Runnable() {
			@Override
			public void run() {
				// isAdded guards the whole update, since this runnable can run after the fragment
				// is detached.
				if( !isAdded() ) return;
				_imagebutton_car.setVisibility(View.GONE);
				_textView_address.setText(String.format( getResources().getString(  R.string.mgmt_no_driving_location) ) );
				_textView_address.setTextColor(getResources().getColor(R.color.mgmt_text_light));
				_arrival_addr = _textView_address.getText().toString();
				
				JSONObject rootobj = null;
				try {
					rootobj = _resObj.getJSONObject("lastloc");
					JSONObject tshs = rootobj.getJSONObject("tshs");
					String endTime = tshs.getString("edate");
					Date arraival_date = _dateFormatFull.parse(endTime);
					 _arraival_timestr = String.format("%s %s %s", _datetimeFormat3.format(arraival_date) , isAmFormat.format(arraival_date), _datetimeFormat4.format(arraival_date));
					
					_textView_time.setVisibility(View.VISIBLE);
					_textView_time.setText(_arraival_timestr);

					_textview_parkingtime.setText(_emptyParkingPeriodTime);
					_textview_parkingtime.setTextColor(getResources().getColor(R.color.mgmt_text_light));
				} catch (Exception e) {
					_arraival_timestr="";
					e.printStackTrace();
				}

			}
		});

	}

}
