/*
 * Shows a live vehicle dashboard of engine readings, fuel use, trip totals, cost and warning
 * icons, fed by JSON sync messages from a remote service. Each message passes through
 * onVehicleSyncDATA, which stores the JSON sections in fields. onReqUpdateData turns those
 * sections into numeric _vdata_* fields. It then posts updateView to the UI thread, which formats
 * the numbers into views and switches icons between dimmed and lit. A repeating BlinkRunnable on
 * the main-thread handler flashes the DPF and tread icons; it is started in onResumeOnCZRemote and
 * removed in onPause and onDestroyView. Vehicle settings are read once on the first resume; a dver
 * below 200 selects the older key names and scaling throughout.
 */
package com.miletec.carcloud.fp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.OilPriceHelper;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed vehicle data lives in plain fields that are written by onVehicleSyncDATA and
 * onReqUpdateData and read later on the UI thread by updateView and BlinkRunnable, so the two
 * sides share state without locking.
 */
public class ScrFragMgmtRealtime extends CZCommonSingleScrFragment {
    private static final boolean  trace = false;
    @SuppressWarnings("unused")
    private static final int IGNITION = 1;
    private static final int TODAY = 2;
	/**
	 * Background looper handler, created once in onCreate and shut down by quitting its looper in
	 * onDestroy.
	 */
	private Handler _supportHandler = null;
	private Looper _supportHandlerLooper;
	private String  _lastReceivedVehicleData;

    /*----- define realtime-quantity-bar (fuel consumption) ----*/
    RealtimeQuantityBar                 _gb_fco2;
    /*----------------------------------------------------------*/

    View        _topView;
	TextView 	_textview_instant_fco;
	TextView 	_textview_rpm;
	TextView 	_textview_speed;
	TextView 	_textview_vb;
	TextView 	_textview_coolant;
	TextView    _textview_atoil;
	TextView 	_textview_gearpos;
	TextView 	_textview_total_fco;
	TextView 	_textview_dist;
	TextView 	_textview_time_hour;
	TextView 	_textview_time_min;
	TextView 	_textview_fueleffi;
	TextView 	_textview_instant_fueleffi;
	TextView 	_textview_cost;
    TextView    _textview_cost_start;
    TextView    _textview_cost_today;
	HorizontalGaugeBar _gb_fco;
    HorizontalGaugeBar _gb_instant_fueleffi;
	ImageView _imgview_fuelcut;
    ImageView           _imgview_dpf;
    ImageView           _imgview_connecting;
    ImageView           _imgview_lockup;
    ImageView           _imgview_tread_warning;
	TextView            _textview_base_fueleffi;

	/**
	 * Groups thousands with no decimals, so a cost of 4125.4 is shown as "4,125".
	 */
	private DecimalFormat       _decimalFormat = new DecimalFormat("#,##0");
    /**
     * Starts equal to IGNITION, so trip-since-ignition totals are shown until the user taps the
     * today label.
     */
    private int                 _costBase = 1; // IGNITION
	int 	            _fuelGaugeMaxHeight;
    int                 _fuelMoney;
    /**
     * Light gray ARGB tint; an icon carrying this filter reads as off, and clearing the filter
     * shows it as lit.
     */
    int                 _filterColor;

    boolean          _custom_dpf_regen_by_temperature;
    int              _custom_dpf_regen_temperature;
    /**
     * Multiplier for the instant fuel-rate display, read from the vehicle spec on first resume; it
     * is 1.0 when dver is 280 or more, when the spec is missing, or when it fails to parse.
     */
    private double   _realtime_instancefco_weight;

    private String    _vpcode;
    private String    _vspec;

    /**
     * Each _icon_* flag mirrors whether the matching icon is currently lit, so updates touch a
     * view only when its state changes.
     */
    private boolean  _icon_is_fuelcut = false;
    private boolean  _icon_dpf_on = false;
    private boolean  _icon_lockup = false;
    private boolean  _icon_tread_warning = false;

    long             _lastDpfTouchTimeMillis;

	/*----------- VEHICLE DATA ------------*/
    private JSONObject      _jobj_vems0 = new JSONObject();
    private JSONObject      _jobj_vems1 = new JSONObject();    // vp0 <- legacy
    private JSONObject      _jobj_vems2 = new JSONObject();
    private JSONObject      _jobj_vtpms = new JSONObject();
    private JSONObject      _jobj_vdpf = new JSONObject();
    private JSONObject      _jobj_voem = new JSONObject();
    private JSONObject      _jobj_vtcm = new JSONObject();      // vtms0 <-- legacy
    private JSONObject      _jobj_trip_global = new JSONObject();
    private JSONObject      _jobj_trip_ig = new JSONObject();
    private JSONObject      _jobj_trip_today = new JSONObject();

    /**
     * Data format version from the server; 200 and 280 are the thresholds that switch key names,
     * scaling and weighting.
     */
    int                 _dver;
    double              _vdata_today_fco;
    long                _vdata_today_ts;    // sec
    long                _vdata_today_dist;  // meter
    double              _vdata_ig_fco;
    long                _vdata_ig_ts;        // sec
    long                _vdata_ig_dist;      // meter
	double              _vdata_fco;
    long                _vdata_ts;
    long                _vdata_dist;
    double              _vdata_oilprice;
    double              _vdata_instant_fueleffi; // km/L
    double              _vdata_fueltank_current;
    int                 _vdata_fueltank_level;

    long                 _vdata_speed;
	int                  _vdata_speedKM;
    int                  _vdata_rpm;         // rpm
	double               _vdata_battery;
	double               _vdata_coolant;
	
	int                  _vdata_gearpos;
	int                  _vdata_fuelcut;         // 0=off 1=on
    double               _vdata_ifcoL_100ms;
    int                  _vdata_dpf_regen;
    int                  _vdata_tread_warning;

    /**
     * A value of -1 in these DPF fields means the reading was absent from the last vdpf0 section.
     */
    int              _vdata_dpf_soot_percent = -1;
    int              _vdata_dst_after_regen  = -1;
    double           _vdata_dpf_exhast_tmp  = -1;
    double           _vdata_dpf_amnt_g = -1;

    int              _vdata_lockup;
    int              _vdata_atoil;

	/**
	 * _drivestart follows the latest drvstart flag, while _catchDriveStart remembers the last seen
	 * flag so that start and stop are acted on only once per change.
	 */
	boolean          _drivestart = false;
	boolean          _catchDriveStart = false;
	
	boolean          _isLandScape = false;
	
	private BlinkRunnable _task_blink_connecting;
	private boolean _blink_connecting = false;
	
	/**
	 * Cleared only after the first-resume setup finishes without an exception, so a failed setup
	 * is tried again on the next resume.
	 */
	private boolean _firstLoad = true;
	
	/*--------------------------------------*/

	protected Handler   _ownerHandler;
	
	/*----------- IMAGE AUTOUPDATE ------------*/
	private String _lastReceivedVimage=null;
	private String _lastReceivedOBDVimage=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _czUIHelper.setLightMode(false);
        if(_supportHandler==null){
			// A daemon background thread supplies the looper for _supportHandler; the guard keeps
			// a second onCreate from starting another thread.
			HandlerThread thread = new HandlerThread("support_handle msg ", android.os.Process.THREAD_PRIORITY_BACKGROUND);
			thread.setDaemon(true);
			thread.start();
			_supportHandlerLooper = thread.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

		// Both orientations inflate the same layout and use the same tint; only _isLandScape
		// differs.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			v = inflater.inflate(R.layout.fragpanel_realtime, container, false);
			_isLandScape = true;
			_filterColor = 0xffe0e0e0;
		}
		else {
			v = inflater.inflate(R.layout.fragpanel_realtime, container, false);
			_isLandScape = false;
			_filterColor = 0xffe0e0e0;
		}
		// A Handler built without a looper binds to the calling thread, which is the main thread
		// here, so BlinkRunnable can touch views directly.
		_ownerHandler = new Handler();
    	_topView = v;

		// Tags the view with the class's short name, the part of TAG after its last dot.
		AppHelper.attachDbgNameTag(getActivity(), v, "\r\n"+TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(getActivity(), getResources().getColor(R.color.mgmt_realtime_noti_color));

        _textview_cost_start = (TextView)v.findViewById(R.id.textview_costbase1);
        _textview_cost_today = (TextView)v.findViewById(R.id.textview_costbase2);
		_textview_instant_fco = (TextView)v.findViewById(R.id.textview_instant_fco);
		_textview_rpm = (TextView)v.findViewById(R.id.textview_rpm);
		_textview_speed = (TextView)v.findViewById(R.id.textview_speed);
		_textview_vb = (TextView)v.findViewById(R.id.textview_battery);
		_textview_coolant  = (TextView)v.findViewById(R.id.textview_coolant);

        _textview_atoil = (TextView)v.findViewById(R.id.textview_mission);
        _textview_gearpos = (TextView)v.findViewById(R.id.textview_gear);
		_textview_total_fco = (TextView)v.findViewById(R.id.textview_fco);
		_textview_dist = (TextView)v.findViewById(R.id.textview_distant);
		_textview_time_hour = (TextView)v.findViewById(R.id.textview_time_hour);
		_textview_time_min = (TextView)v.findViewById(R.id.textview_time_min);
		_textview_fueleffi = (TextView)v.findViewById(R.id.textview_fueleffi);
        _textview_instant_fueleffi  = (TextView)v.findViewById(R.id.textview_instant_fueleffi);

		_textview_cost = (TextView)v.findViewById(R.id.textview_cost);
		_gb_fco = (HorizontalGaugeBar) v.findViewById(R.id.gb_fco);

        _gb_fco2 = (RealtimeQuantityBar)v.findViewById(R.id.gb_fco_total);
        if(_gb_fco2!=null)
        {
            // Sets the top of the fuel-rate chart's scale to 20; the chart receives weighted
            // instant fuel rates while driving.
            _gb_fco2.setMaxValue(20);
        }

        _gb_instant_fueleffi  = (HorizontalGaugeBar)v.findViewById(R.id.gb_fueleffi);
		_imgview_fuelcut = (ImageView)v.findViewById(R.id.imageview_driving_fuelcut);
        // These flags are set to true only so that onInitICON below can dim every icon and set
        // each flag back to false.
        _icon_is_fuelcut = true;
        _imgview_dpf = (ImageView)v.findViewById(R.id.imageview_driving_dpf);
        _icon_dpf_on = true;
        _imgview_tread_warning = (ImageView)v.findViewById(R.id.imageview_driving_tread_warning);
        _icon_tread_warning = true;

        _imgview_lockup = (ImageView)v.findViewById(R.id.imageview_lockup);
        _icon_lockup  = true;

        _costBase = IGNITION;

        // The two labels act as a toggle between ignition-based and today-based totals; each tap
        // saves the choice and redraws the totals and the highlight at once.
        _textview_cost_start.setText("시동기준");
        _textview_cost_start.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                _costBase = IGNITION;
                try {
                    _updateViewAboutCost(_costBase);
                } catch (Exception exc){
                    exc.printStackTrace();
                }
            }
        });
        _textview_cost_today.setText("오늘기준");
        _textview_cost_today.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                _costBase = TODAY;
                try {
                    _updateViewAboutCost(_costBase);
                } catch (Exception exc){
                    exc.printStackTrace();
                }
            }
        });

        v.findViewById(R.id.container_rotate);

        _textview_base_fueleffi = (TextView)v.findViewById(R.id.textview_title_fueleffi);

        // Leaves all four status icons dimmed with their flags false, so later updates light them
        // only on a real change.
        onInitICON();

		return v;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Stops the blink loop before the views it touches are released.
    	if(_ownerHandler!=null){
			_ownerHandler.removeCallbacks(_task_blink_connecting);
    	}
		// After these views are nulled, updateView returns at its first check, and the icon code
		// skips null views.
		_textview_instant_fco = null;
		_textview_rpm = null;
		_textview_speed = null;
		_textview_vb = null;
		_textview_coolant = null;
        _textview_atoil = null;
		_textview_gearpos = null;
		_textview_total_fco = null;
		_textview_dist = null;
		_textview_time_hour = null;
		_textview_time_min = null;
		_textview_fueleffi = null;
        _textview_instant_fueleffi = null;
		_textview_cost = null;
		_gb_fco = null;
		_imgview_fuelcut = null;
        _imgview_dpf = null;
        _imgview_connecting = null;
        _imgview_lockup = null;
        _imgview_tread_warning = null;
        _textview_base_fueleffi = null;

        _topView  = null;
		_ownerHandler = null;
    }

    /**
     * Dims the fuel-cut, lockup, DPF and tread-warning icons and marks each as off; views not yet
     * found are skipped, but the flags are still reset.
     */
    public void onInitICON(){
        if(_imgview_fuelcut!=null){
            _imgview_fuelcut.setColorFilter(_filterColor);
        }
        _icon_is_fuelcut = false;

        if(_imgview_lockup!=null){
            _imgview_lockup.setColorFilter(_filterColor);
        }
        _icon_lockup = false;

        if(_imgview_dpf!=null){
            _imgview_dpf.setColorFilter(_filterColor);
        }
        _icon_dpf_on = false;

        if(_imgview_tread_warning!=null){
            _imgview_tread_warning.setColorFilter(_filterColor);
        }
        _icon_tread_warning = false;

    }

    /**
     * Highlights the selected base label with the rounded background and darker text and clears
     * the other one; it applies the same styling as the end of _updateViewAboutCost.
     */
    public void changeTextView(){
        if(_costBase ==TODAY){
            _textview_cost_today.setTextColor(0xff555555);
            _textview_cost_today.setBackground(getResources().getDrawable(R.drawable.realtime_roundbox_left_right));
            _textview_cost_start.setTextColor(0xff444444);
            _textview_cost_start.setBackground(null);
        }else {
            _textview_cost_start.setTextColor(0xff555555);
            _textview_cost_start.setBackground(getResources().getDrawable(R.drawable.realtime_roundbox_left_right));
            _textview_cost_today.setTextColor(0xff444444);
            _textview_cost_today.setBackground(null);
        }

    }
    
    @Override
    public void onDestroy() {
    	if (_supportHandler != null ) {
    		try {
    		// Quitting the looper ends the support thread; any exception is ignored and the
    		// references are still cleared.
    		_supportHandlerLooper.quit();
    		} catch (Exception exc) {
    			
    		}
    		_supportHandlerLooper = null;
    		_supportHandler = null;
    	}
    	super.onDestroy();
    }
    

    /**
     * Runs on whatever thread delivered the sync data; it fills the _vdata_* fields from the
     * stored JSON sections and then hands drawing to the UI thread.
     */
    private void onReqUpdateData() {
        // The vems1 fuel counter is used only when voem reports both spt_udsfco and rcmd_udsfco as
        // 1; otherwise the vems0 counter is used.
        if(_jobj_voem.optInt("spt_udsfco")==1 && _jobj_voem.optInt("rcmd_udsfco")==1) {
            // Scales a per-100 ms counter up to an hourly figure: for example 250000 × 10 × 3600 /
            // 1e9 gives 9.0.
            _vdata_ifcoL_100ms = _jobj_vems1.optLong("fco100ms")*10.0*60.0*60.0/(1000*1000*1000);
        } else {
            _vdata_ifcoL_100ms = _jobj_vems0.optLong("fco100ms")*10.0*60.0*60.0/(1000*1000*1000);
        }

        _vdata_rpm = _jobj_vems0.optInt("rpm", 0);
        // Before dver 200 the speed arrives in whole units and is multiplied by 1000, so 60
        // becomes 60000 and speedKM becomes 60; from dver 200 the value is taken as already
        // scaled.
        _vdata_speed = _dver<200 ? (_jobj_vems0.optInt("speed") * 1000) : _jobj_vems0.optInt("speed");
        _vdata_speedKM = (int)(_vdata_speed * 0.001);

        if (_dver>=200) {
            _vdata_battery = _jobj_vems1.optDouble("bt_vol", 0);
            _vdata_coolant = _jobj_vems1.optDouble("coolant", 0);
            
        	_vdata_atoil = _jobj_vtcm.optInt("temp_at", 0);
        } else {
            // Older formats send tenths: coolant 905 becomes 90.5, and atfltemp 823 becomes 82
            // after the int cast.
            _vdata_coolant = _jobj_vems1.optDouble("coolant", 0) / 10.0;
            _vdata_atoil = (int) (_jobj_vtcm.optDouble("atfltemp", 0) / 10.0);
            _vdata_battery = _jobj_vems1.optDouble("vbvol", 0) / 10.0;
        }

        _vdata_today_fco = _jobj_trip_today.optDouble("fco", 0);
        _vdata_today_ts = _jobj_trip_today.optLong("ts", 0);
        _vdata_today_dist = _jobj_trip_today.optLong("dist", 0);

        _vdata_ig_fco = _jobj_trip_ig.optDouble("fco", 0);
        _vdata_ig_ts = _jobj_trip_ig.optLong("ts", 0);
        _vdata_ig_dist = _jobj_trip_ig.optLong("dist", 0);

        // The selected base decides which trip totals fill _vdata_fco, _vdata_ts and _vdata_dist,
        // the fields the ignition branch of _updateViewAboutCost reads.
        if ( _costBase == IGNITION ) {
            _vdata_fco = _vdata_ig_fco;
            _vdata_ts = _vdata_ig_ts;
            _vdata_dist = _vdata_ig_dist;
        } else {
            _vdata_fco = _vdata_today_fco;
            _vdata_ts = _vdata_today_ts;
            _vdata_dist = _vdata_today_dist;
        }

        // Speed divided by the hourly fuel rate gives distance per unit of fuel: 90 / 9.0 gives
        // 10. A zero rate with nonzero speed gives 100, and zero for both gives 0.
        if (_vdata_ifcoL_100ms!=0)
            _vdata_instant_fueleffi = _vdata_speedKM / _vdata_ifcoL_100ms;
        else
        if(_vdata_speedKM!=0)
            _vdata_instant_fueleffi = 100; //범위를 넘어가면 값을 100으로 준다.
        else
            _vdata_instant_fueleffi = 0;

        // -1 marks a tank reading that was absent.
        _vdata_fueltank_current = _jobj_vems2.optDouble("ftnk_cur", -1);
        _vdata_fueltank_level = _jobj_vems2.optInt("ftnk_lv", -1);
        // The price per unit of fuel comes from the local setup read on first resume; trip fuel is
        // multiplied by it to give the cost.
        _vdata_oilprice  = _fuelMoney;


        if(_dver >=200){
        	_vdata_gearpos = _jobj_vtcm.optInt("gear_pos", -1);
        } else {
        	_vdata_gearpos = _jobj_vtcm.optInt("gpos", -1);
        }

        _vdata_fuelcut = _jobj_vems0.optInt("fuelcut");
        _vdata_lockup = _jobj_vtcm.optInt("lockup");

		try {
            _vdata_dpf_soot_percent = _jobj_vdpf.optInt("percent",-1);
            _vdata_dst_after_regen  = _jobj_vdpf.optInt("drv_dst",-1);
            _vdata_dpf_exhast_tmp = _jobj_vdpf.optDouble("exhast_tmp",-1);
            _vdata_dpf_amnt_g = _jobj_vdpf.optDouble("amnt_g",-1);
            // With the temperature option on, regeneration counts as active when exhaust
            // temperature is above the configured threshold: 620 against 600 gives 1. A missing
            // vdpf0 section leaves -1, which gives 0.
            if( _custom_dpf_regen_by_temperature ) {
                _vdata_dpf_regen = _vdata_dpf_exhast_tmp> _custom_dpf_regen_temperature?1:0;
            } else {
                _vdata_dpf_regen = _jobj_vdpf.optInt("regen");
            }
		} catch (Exception exc) {
			exc.printStackTrace();
		}

        _vdata_tread_warning = _jobj_vtpms.optInt("tread_wn", 0);

        // View updates must run on the UI thread; any exception from updateView is caught here so
        // it does not escape into the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    updateView();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    

    /**
     * The costBase argument picks which totals are shown, while the highlight below follows the
     * field _costBase. Time is in seconds and distance in meters: 5025 s shows as "01" and "23",
     * and 12345 m as "12.3". Fuel is divided by 1e9 before use, and efficiency is km divided by
     * fuel, or 0.0 when no fuel was used.
     */
    private void _updateViewAboutCost(int costBase) {
            if(costBase==IGNITION) {
                _textview_time_hour.setText(String.format("%02d", (_vdata_ts / 60 / 60)));
                _textview_time_min.setText(String.format("%02d", (_vdata_ts / 60) % 60));
                _textview_dist.setText(String.format("%.1f", (_vdata_dist / 1000.0)));
                double fco = _vdata_fco / (1000.0 * 1000.0 * 1000.0);
                _textview_total_fco.setText(String.format("%.2f", fco));
                _textview_fueleffi.setText(String.format("%.1f", (fco != 0) ? ((_vdata_dist / 1000.0) / fco) : 0.0d));
                // Cost is price times fuel: 1650 × 2.5 gives "4,125".
                _textview_cost.setText(_decimalFormat.format(_vdata_oilprice * fco));
            } else {
                // update today values
                _textview_time_hour.setText(String.format("%02d", (_vdata_today_ts / 60 / 60)));
                _textview_time_min.setText(String.format("%02d", (_vdata_today_ts / 60) % 60));
                _textview_dist.setText(String.format("%.1f", (_vdata_today_dist / 1000.0)));
                double today_fco = _vdata_today_fco / (1000.0 * 1000.0 * 1000.0);
                _textview_total_fco.setText(String.format("%.2f", today_fco));
                _textview_fueleffi.setText(String.format("%.1f", (today_fco != 0) ? ((_vdata_today_dist / 1000.0) / today_fco) : 0.0d));
                _textview_cost.setText(_decimalFormat.format(_vdata_oilprice * today_fco));
            }
            if(_costBase == TODAY){
                _textview_cost_today.setTextColor(0xff555555);
                _textview_cost_today.setBackground(getResources().getDrawable(R.drawable.realtime_roundbox_left_right));
                _textview_cost_start.setTextColor(0xff444444);
                _textview_cost_start.setBackground(null);

            } else{
                _textview_cost_start.setTextColor(0xff555555);
                _textview_cost_start.setBackground(getResources().getDrawable(R.drawable.realtime_roundbox_left_right));
                _textview_cost_today.setTextColor(0xff444444);
                _textview_cost_today.setBackground(null);
            }
    }
    /**
     * The null check on the first view stands for all of them, since onDestroyView clears them
     * together.
     */
    private void updateView() {
        if(_textview_instant_fco == null) {
            return;
        }
    	// The cast applies before the division, so 65400 becomes 65 with the fraction dropped.
    	int speedkm = (int)_vdata_speed/1000;

        // This scales a local copy of _vdata_ifcoL_100ms, so the shared raw value is left as is.
        // Everything below (text, bars, _gb_fco2) uses the scaled value, but
        // _vdata_instant_fueleffi was computed from the unscaled one.
        double ifcoL_100ms;
        // Vehicle codes starting with HDCV_MEGATRUCK1 have their rate divided by 4 instead of
        // weighted; for others a rate of 9.0 with weight 1.2 shows as 10.80.
        if (_vpcode.startsWith("HDCV_MEGATRUCK1")  ) {
            ifcoL_100ms = _vdata_ifcoL_100ms/4;
        } else {
            ifcoL_100ms = _vdata_ifcoL_100ms * _realtime_instancefco_weight;
        }

        _textview_instant_fco.setText(String.format("%.2f", ifcoL_100ms));
        _textview_rpm.setText(String.format("%d", _vdata_rpm));
        _textview_speed.setText(String.format("%d", speedkm));
        _textview_vb.setText(String.format("%2.1f", _vdata_battery));
        _textview_coolant.setText(String.format("%3d", (int)_vdata_coolant));
        _textview_atoil.setText(String.format("%3d", _vdata_atoil));


        // Gear codes 0xf, 0xe, 0xd and 0xc show as R, N, D and P, and a negative code shows as
        // "0"; any other code shows its low four bits, so 0x13 shows as "3".
        _textview_gearpos.setText(
        		(_vdata_gearpos<0)? "0":
            		_vdata_gearpos==0xf ? "R" :
            			_vdata_gearpos==0xe ? "N" :
            				_vdata_gearpos==0xd ? "D" :
            					_vdata_gearpos==0xc ? "P" : String.format("%d", (_vdata_gearpos & 0xf)));

        // Trip totals and cost are refreshed on every data update, not only when the base changes.
        _updateViewAboutCost(_costBase);
        double instant_fc = ifcoL_100ms;
        double instant_fueleffi;
        // The displayed efficiency is capped at 99: 90 km/h at 0.5 gives 180, which shows as 99.0.
        // A zero rate shows 99 while moving and 0 when stopped.
        if(instant_fc != 0.0){
            instant_fueleffi = speedkm /instant_fc;
            if(instant_fueleffi > 99){
                instant_fueleffi = 99;
            }


        }else {
            if(speedkm==0){
                instant_fueleffi = 0;
            } else{
                instant_fueleffi = 99;
            }
        }
        // The bar's segment count is the whole part of the weighted rate: 3.7 gives 3 segments, a
        // value above 0.5 up to 1 gives 1, and anything lower gives none.
        if (instant_fc > 1) {
            _gb_fco.setBarLengthCnt((int) instant_fc);
        } else if (instant_fc > 0.5) {
            _gb_fco.setBarLengthCnt(1);
        } else {
            _gb_fco.setBarLengthCnt(0);
        }
        if ( _textview_instant_fueleffi !=null) {
            _textview_instant_fueleffi.setText(String.format("%.1f", instant_fueleffi));
        }
        if ( _gb_instant_fueleffi !=null){
            // This bar uses the unweighted efficiency at two units per segment: 15 gives 7
            // segments, and any nonzero value below 2 still gives 1 so that it stays visible.
            if( _vdata_instant_fueleffi!= 0 && _vdata_instant_fueleffi < 2     ) {
                _gb_instant_fueleffi.setBarLengthCnt(1);
            } else {
                _gb_instant_fueleffi.setBarLengthCnt((int) (_vdata_instant_fueleffi / 2));
            }
        }


        // The chart collects samples only between drive start and stop; onDriveStart resets it to
        // zero.
        if(_drivestart) {
            if (_gb_fco2 != null){
                _gb_fco2.append(ifcoL_100ms);
                _gb_fco2.invalidate();
            }
        }

		// The icon view is changed only when the fuel-cut state flips, so steady readings cause no
		// redraws.
		if(_vdata_fuelcut == 1) {
            if(!_icon_is_fuelcut){
                if(_imgview_fuelcut!=null){
                    _imgview_fuelcut.clearColorFilter();
                }
                _icon_is_fuelcut = true;
            }

		}
		else {
            if(_icon_is_fuelcut){
                if(_imgview_fuelcut!=null){
                    _imgview_fuelcut.setColorFilter(_filterColor);
                }
                _icon_is_fuelcut = false;
            }
		}

        if(_vdata_lockup==1){
            if(!_icon_lockup){
                if(_imgview_lockup!=null){
                    _imgview_lockup.clearColorFilter();
                }
                _icon_lockup = true;
            }

        }   else{
            if(_icon_lockup){
                if(_imgview_lockup!=null){
                    _imgview_lockup.setColorFilter(_filterColor);
                }
                _icon_lockup = false;
            }
        }

        // Only turning DPF and tread icons off happens here; lighting and blinking them is left to
        // BlinkRunnable.
        if ( _vdata_dpf_regen==0 && _icon_dpf_on) {
            if (_imgview_dpf != null) {
                _imgview_dpf.setColorFilter(_filterColor);
            }
            _icon_dpf_on = false;
        }
        if ( _vdata_tread_warning<=0 && _icon_tread_warning) {
            if (_imgview_tread_warning != null) {
            _imgview_tread_warning.setColorFilter(_filterColor);
            }
            _icon_tread_warning = false;
        }
    }
    

    @Override
    public void onPause() {
    	super.onPause();
        // Stops the blink loop and asks the service to stop broadcasting vehicle data; a failure
        // to reach the service is ignored.
        _ownerHandler.removeCallbacks(_task_blink_connecting);
        if (getIService() != null ) {
            try {
                getIService().setStaIntProperty("sta.broadcast_vehicle_data", 0);
            } catch (Exception exc) {

            }
        }

	}


    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
    	super.onResumeOnCZRemote(service);
        // A non-numeric or missing dver makes parseInt throw, which skips the rest of this setup
        // and leaves _firstLoad true.
        if (_firstLoad) {
            try {
                _dver = Integer.parseInt(service.getSyncedServerStringProperty("vehicle", "dver"));

                _fuelMoney = (int) OilPriceHelper.getOilPriceByLocalSetup(service);

                _vpcode = service.getSyncedServerProperty("vehicle", "vpcode");

                _vspec = service.getSyncedServerProperty("vehicle", "vspec");
                if(_vspec!=null){
                    try {
                        JSONObject jobj_spec = (new JSONObject(_vspec)).optJSONObject("spec");
                        if (_dver < 280 && jobj_spec != null) {
                            _realtime_instancefco_weight = jobj_spec.optDouble("realtime_instancefco_weight", 1.0d);
                        } else {
                            _realtime_instancefco_weight = 1.0d;
                        }
                    } catch (Exception exc) {
                        _realtime_instancefco_weight = 1.0d;
                        exc.printStackTrace();
                    }
                } else {
                    _realtime_instancefco_weight = 1.0d;
                }

                _custom_dpf_regen_by_temperature = service.getCfgIntProperty("cfg.drvevent.dpf_notice.by_temperature")==1;
                _custom_dpf_regen_temperature = service.getCfgIntProperty("cfg.drvevent.dpf_notice.temperature");
                service.getStaIntProperty("drvstart");
                boolean vehicle_comm_linked = service.getStaIntProperty("comm_linked") == 1;

                // When the vehicle link is down, no new data will arrive, so the last sync message
                // the service kept is replayed to fill the screen.
                if(!vehicle_comm_linked) {
                    String sVdata = service.getLastReceivedVehicleSyncData();
                    if(sVdata!=null){
                        onVehicleSyncDATA(sVdata);
                    }
                }
                _firstLoad = false;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        if (service != null ) {
            try {
                // Turns vehicle data broadcasting back on at each resume, matching the switch-off
                // in onPause.
                service.setStaIntProperty("sta.broadcast_vehicle_data", 1);
            } catch (Exception exc) {

            }
        }

        if(_task_blink_connecting==null) {
            _task_blink_connecting = new BlinkRunnable();
        }
        // The same runnable is reused, so the removeCallbacks calls in onPause and onDestroyView
        // remove every pending post of it.
        _ownerHandler.post(_task_blink_connecting);
    }

    @Override
    public void onReceiveCZRemoteMsg(int msgType, String arg) {
        super.onReceiveCZRemoteMsg(msgType, arg);
        // message type 3 carries vehicle sync data
        if (msgType != 3) {
            Log.e(TAG, "received czRemoteMSG:"+msgType);
        } else {
            onVehicleSyncDATA(arg);
        }
    }

    /**
     * Returns -1 when the service call throws, for example when no service is bound.
     */
    private int getCommState() {
        try {
            return getIService().getStaIntProperty("comm.state");
        }
        catch(Exception e){

        }
        return -1;
    }

    /**
     * Every known section is replaced on each message; a missing section becomes an empty object,
     * so onReqUpdateData falls back to its defaults.
     */
    public void onVehicleSyncDATA(String args) {
		try {
            try {
                JSONObject jdata = new JSONObject(args);
                _jobj_vems0 = jdata.has("vems0") ? jdata.getJSONObject("vems0") : new JSONObject();
                // From dver 200 the second engine section is vems1; older data uses vp0 for the
                // same field.
                if (_dver >= 200) {
                    _jobj_vems1 = jdata.has("vems1") ? jdata.getJSONObject("vems1") : new JSONObject();
                } else {
                    _jobj_vems1 = jdata.has("vp0") ? jdata.getJSONObject("vp0") : new JSONObject();
                }

                _jobj_vems2 = jdata.has("vems2") ? jdata.getJSONObject("vems2") : new JSONObject();
                _jobj_vtpms = jdata.has("vtpms0") ? jdata.getJSONObject("vtpms0") : new JSONObject();
                _jobj_vdpf = jdata.has("vdpf0") ? jdata.getJSONObject("vdpf0") : new JSONObject();
                _jobj_voem = jdata.has("voem") ? jdata.getJSONObject("voem") : new JSONObject();
                // vtcm0 is preferred when both are present; vtms0 is the fallback.
                if (jdata.has("vtcm0") || jdata.has("vtms0"))
                    _jobj_vtcm = jdata.has("vtcm0") ? jdata.getJSONObject("vtcm0") : jdata.has("vtms0") ? jdata.getJSONObject("vtms0") : new JSONObject();
                else {
                    _jobj_vtcm = new JSONObject();
                }

                // Trip objects are kept from the previous message when the trip key is absent or
                // the array is empty.
                if (jdata.has("trip")) {
                    JSONArray jarr_trip = jdata.getJSONArray("trip");
                    if (jarr_trip.length() > 0) {
                        // trip slots: 0 = global, 1 = since ignition, 2 = today
                        _jobj_trip_global = jarr_trip.getJSONObject(0);
                        _jobj_trip_ig = jarr_trip.getJSONObject(1);
                        _jobj_trip_today = jarr_trip.getJSONObject(2);
                    }
                }

                // Only a change of the flag triggers onDriveStart or onDriveStop; repeated 1s or
                // 0s just refresh _drivestart.
                int drivestart = _jobj_vems0.optInt("drvstart");
                _drivestart = (drivestart == 1);
                if (drivestart == 1 && _catchDriveStart == false) {
                    _catchDriveStart = true;
                    onDriveStart();
                }
                if (drivestart == 0 && _catchDriveStart == true) {
                    _catchDriveStart = false;
                    onDriveStop();
                }

                // Values are derived only after all sections and the drive state are current,
                // because onReqUpdateData reads them together.
                onReqUpdateData();
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        } finally {

        }
    }
    
    /*----------------------------------------------------*/
    public void onDriveStart() {
        // Clears the chart's history on the UI thread so that each drive starts from zero.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( _gb_fco2!=null){
                    _gb_fco2.resetValuesWith(0.);
                    _gb_fco2.invalidate();
                }
            }
        });
    }
    public void onDriveStop() {
    }

    /**
     * Runs on the main-thread handler and reschedules itself every 500 ms until its callbacks are
     * removed or the handler is cleared.
     */
    public class BlinkRunnable implements Runnable {
        int comm_prestate= 0;
        int comm_state= 0;


        public BlinkRunnable(){

        }

        @Override
        public void run() {
            try {
                // While connected beyond the connecting state and regeneration is active, each
                // tick flips the icon, so it is lit for 500 ms and dimmed for 500 ms; otherwise it
                // is dimmed if lit.
                if(getCommState()>CommHandler.COMMSTATE_CONNECTING && _vdata_dpf_regen==1) {
                    if(!_icon_dpf_on ) {
                        if (_imgview_dpf != null) {
                            _imgview_dpf.clearColorFilter();
                        }
                        _icon_dpf_on = true;
                    }   else {
                        if (_imgview_dpf != null) {
                            _imgview_dpf.setColorFilter(_filterColor);
                        }
                        _icon_dpf_on = false;
                    }
                }   else{
                    if( _icon_dpf_on) {
                        if (_imgview_dpf != null) {
                            _imgview_dpf.setColorFilter(_filterColor);
                        }
                        _icon_dpf_on = false;
                    }
                }
            } catch (Exception exc ) {
            }
            try {
                // The tread warning blinks the same way whenever tread_wn is positive and the link
                // is up.
                if(getCommState()>CommHandler.COMMSTATE_CONNECTING && _vdata_tread_warning>0) {
                    if(!_icon_tread_warning ) {
                        if (_imgview_tread_warning != null) {
                            _imgview_tread_warning.clearColorFilter();
                        }
                        _icon_tread_warning = true;
                    }   else {
                        if (_imgview_tread_warning != null) {
                            _imgview_tread_warning.setColorFilter(_filterColor);
                        }
                        _icon_tread_warning = false;
                    }
                }   else{
                    if( _icon_tread_warning) {
                        if (_imgview_tread_warning != null) {
                            _imgview_tread_warning.setColorFilter(_filterColor);
                        }
                        _icon_tread_warning = false;
                    }
                }
            } catch (Exception exc ) {
            }
            // The null check stops the loop once onDestroyView has cleared the handler.
            try {
                if(_ownerHandler!=null)
                    _ownerHandler.postDelayed(this, 500);
            } catch (Exception exc ){
            }
        }
    }
}
