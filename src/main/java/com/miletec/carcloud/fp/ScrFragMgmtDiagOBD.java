/*
 * Shows a live list of standard OBD sensor values for the connected vehicle and keeps it refreshed
 * while the screen is resumed. A background HandlerThread repeatedly runs one poll task. That task
 * first finds which addresses and PIDs the vehicle supports, then keeps querying the PIDs of the
 * rows currently on screen and writes each decoded value into its row's JSON. Rows are JSON-backed
 * items in a shared list: a title row at index 0, a status text row at index 1 and one row per
 * supported PID after that. Resume starts polling, pause stops it under a lock, and destroy quits
 * the background looper.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.Item;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.ValueConverter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.ui.SafeDialogHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IllegalResponseException;
import com.miletec.carcloud.utils.OBDHelper;
import com.miletec.carcloud.utils.OBDQueryHelper;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtDiagOBD extends CZCommonSingleScrFragment {
	private final String TAG = this.getClass().getName();

	private static final boolean sample_obd = false;
	private static final boolean sample_obd_available = false;

    private static final boolean trace = false;


	/**
	 * The adapter inflates rows for _contentsList and hands each row's JSON to _vconverter to bind
	 * its text.
	 */
	private FreeJSonFormListAdapter _contentsAdapterList;
	private ArrayList<Item> _contentsList;

	SafeDialogHelper _safeDialogHelper = null;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; scan results are posted
	 * through it so the list is extended there rather than on the support thread.
	 */
	protected Handler _ownerHandler = new Handler();
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;
    private int _dver;

    private DecimalFormat _decimalFormat = new DecimalFormat( "#,##0" );
    private PullDownListView _listView;
    private boolean _firstLoad = true;
    /**
     * Read by the support thread and written by lifecycle callbacks; every change that must stay
     * in step with posting or removing the task is made while holding _pollLock.
     */
    private volatile boolean _polling = false;
    private final Object _pollLock = new Object();

	/**
	 * Forwards the adapter's bind and release callbacks to this fragment's methods, so row binding
	 * is decided by onAfterListItemViewInflated.
	 */
	private ValueConverter _vconverter = new ValueConverter() {
		@Override
		public void convert(View root, View view, JSONObject obj,
				int position) throws JSONException {
			onAfterListItemViewInflated(root, view, obj, position);
		}
		@Override
		public void release(View root, View view, JSONObject obj)
				throws JSONException {
			onReleaseListItemView(root, view, obj);
		}
	};
	
	public ValueConverter getValueConverter() {
		return _vconverter;
	}
	public void onReleaseListItemView(View root, View view, JSONObject obj ) throws JSONException {
		
	}
	
	/**
	 * Requires "viewtype" and "viewid", so a source missing either throws JSONException; "name"
	 * defaults to an empty string.
	 */
	private Item buildItemWithSrcView(JSONObject source) throws JSONException {
		String type = source.getString("viewtype");
		String name = "";
		if( source.has("name")) {
			name = source.getString("name");
		}
		int viewid = source.getInt("viewid");
		
		return new Item(viewid, name, source, getValueConverter());
	}
	
	
	/**
	 * Picks the binding by the row's "viewid" layout id; fields missing from the JSON leave the
	 * view's current text unchanged, and rows with any other viewid are not bound.
	 */
	public void onAfterListItemViewInflated(View root, View view, JSONObject obj, int position ) throws JSONException {
		String name = "";
		if( obj.has("viewtype")) {
			name = obj.getString("viewtype");
		}
		int viewid = obj.optInt("viewid", 0);
		if(viewid == R.layout.fragpanel_diag_obd_info) {
			TextView td = (TextView) view.findViewById(R.id.desc);
			if( td != null ) {
				if( obj.has("desc")) {
					String desc = obj.getString("desc");
					td.setText(desc);
				}
			}
			
		}else if(viewid == R.layout.fragpanel_diag_obd_title) {
    		TextView tt = (TextView) view.findViewById(R.id.title);
    		if( tt != null ) {
    			if( obj.has("title")) {
    				String title = obj.getString("title");
    				tt.setText(title);
    			}
    		}
    	}else if(viewid == R.layout.fragpanel_diag_obd_item) {
    		TextView tt = (TextView) view.findViewById(R.id.title);
    		TextView code = (TextView) view.findViewById(R.id.code);
    		TextView value = (TextView) view.findViewById(R.id.value);
    		
    		if( tt != null ) {
    			if( obj.has("title")) {
    				String title = obj.getString("title");
    				tt.setText(title);
    			}
    		}
    		if( code != null ) {
    			if( obj.has("pid")) {
    				String pid = obj.getString("pid");
    				code.setText(pid);
    			}
    		}
    		if( value != null ) {
    			if( obj.has("vstr")) {
    				String vstr = obj.getString("vstr");
    				value.setText(vstr);
    			}
    		}
    	}else if(viewid == R.layout.fragpanel_diag_obd_item) {
    		TextView tti = (TextView) view.findViewById(R.id.title);
    		TextView td = (TextView) view.findViewById(R.id.desc);
    		TextView ts = (TextView) view.findViewById(R.id.status);
    		ImageView imgv = (ImageView) view.findViewById(R.id.icon);
    		
    		if( tti != null ) {
    			if( obj.has("title")) {
    				String title = obj.getString("title");
    				tti.setText(title);
    			}
    		}
    		
    		if( td != null ) {
    			if( obj.has("desc")) {
    				String desc = obj.getString("desc");
    				td.setText(desc);
    			}
    		}
    		if( ts != null ) {
    			if( obj.has("status")) {
    				String sts = obj.getString("status");
    				ts.setText(sts);
    			}
    		}
    		if( imgv != null ) {
    			if( obj.has("icon")) {
    				int res = obj.getInt("icon");
    				imgv.setImageResource(res);
    			}
    		}
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The list is created once per fragment instance, so its rows outlive a destroyed and
        // recreated view.
        _contentsList = new ArrayList<Item>();
        
		if( _supportHandler == null ) {
			// Runs at background priority so the blocking service and OBD calls in the poll task
			// stay off the UI thread.
			HandlerThread hth = new HandlerThread("support_handle msg (obd) ", Process.THREAD_PRIORITY_BACKGROUND );
	        hth.setDaemon(true);
	        hth.start();
	        this._supportHandlerLooper = hth.getLooper();
			
	        _supportHandler = new Handler(_supportHandlerLooper);
		}
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View v = inflater.inflate( R.layout.fragpanel_diag_sensing_layout, container, false );
		
		_safeDialogHelper = new SafeDialogHelper(getActivity());
		
        _contentsAdapterList = new FreeJSonFormListAdapter(getActivity(), R.layout.panel_customview_container, R.id.panel_customview, _contentsList);

        _listView = (PullDownListView) v.findViewById(android.R.id.list);
        _listView.setAdapter(_contentsAdapterList);
        _listView.setChoiceMode(PullDownListView.CHOICE_MODE_NONE);
        _listView.setVerticalScrollBarEnabled(false);

        try {
        	
        	JSONObject prop1 = new JSONObject()
			.put("viewtype", "item")
			.put("contentid", "first_alarm")
			.put("viewid", R.layout.fragpanel_diag_obd_title)
			.put("title", getString(R.string.diagmenu_obd))
			;
        	Item item1 = buildItemWithSrcView(prop1);

        	// Adds the title only when the list is empty, so a recreated view does not get a
        	// second title row at index 0.
        	if( _contentsList.isEmpty() ) {
        		_contentsList.add(item1);
        	}
		}catch(Exception e) {
			e.printStackTrace();
		}
        
		// Tags the view with the simple class name, e.g. "ScrFragMgmtDiagOBD".
		AppHelper.attachDbgNameTag(getActivity(), v, TAG.substring(TAG.lastIndexOf('.')+1) );
        return v;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (_safeDialogHelper != null) {
                _safeDialogHelper.cancelSafeLoadingDialog();
                _safeDialogHelper.destroy();
                _safeDialogHelper = null;
            }
        }catch(Exception err) {
        }
    }
    
	@Override
	public void onDestroy() {

		try {
			if( _contentsList != null ) {
				_contentsList.clear();
			}
			// A task that runs after this point gets a NullPointerException from the list and
			// unschedules itself in run().
			_contentsList = null;
		}catch(Exception err) {
			err.printStackTrace();
		}
		
		// Removes any pending poll before quitting the looper so the task does not run again on
		// this thread.
		if( _supportHandler != null ) {
	        try {
	        	_supportHandler.removeCallbacks(this._task_obdQuery);
			} catch (Exception e1) {
			}
	        try {
	        	_supportHandlerLooper.quit();
			} catch (Exception e) {
			}
	        _supportHandlerLooper = null;
		}
		
		super.onDestroy();
	}

    @Override
	public void onPause() {
		super.onPause();

        if(getIService() != null ) {
            try {
                getIService().setStaIntProperty("sta.broadcast_vehicle_data", 0);
            } catch (Exception e) {
            }
        }

		// Clearing the flag and removing the callback under the same lock as repostObdQuery means
		// a poll finishing at the same moment cannot post itself again after this block.
		synchronized (_pollLock) {
			_polling = false;
			_supportHandler.removeCallbacks(this._task_obdQuery);
		}

		Log.e( TAG, "pause- -destroy task " + _supportHandler );
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iremote) {
		super.onResumeOnCZRemote(iremote);
		ICruzplusService iservice = getIService();

		// The values are read only on the first resume that parses them without error; a parse
		// failure leaves _firstLoad true, so they are read again on the next resume.
		if( _firstLoad ) {
	    	try {
	    		_dver = Integer.parseInt(iservice.getSyncedServerStringProperty("vehicle", "dver"));
	    		String drvstartstr = iservice.getVehicleProperty("vdata", "drvstart");
	    		if( drvstartstr != null ) {
	    			int ign = Integer.parseInt(drvstartstr);
	    		}

	    		// The PID scan runs once; later resumes continue with value queries for the rows
	    		// already found.
	    		_queryStep = 0;
	    		_firstLoad = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		_polling = true;
		_supportHandler.post(this._task_obdQuery);
	}
	
	boolean _drvstart = false;
	boolean _device_connected = false;
	public static final int SCAN_AVAILABLE_ITEMS	= 0;
	public static final int SCAN_ITEMS 			= 1;

	/**
	 * Poll task state: step 0 scans for supported PIDs and moves to step 1 only after a scan finds
	 * at least one.
	 */
	static final int STEP_SCAN_AVAILABLE_ITEM			= 0;
	static final int STEP_QUERY_ITEM					= 1;
    int _queryStep = 0;

	int[] _obd_available_addrs;


	public Runnable _task_obdQuery = new Runnable() {
		@Override
		public void run() {
			// Once onDestroy has nulled the list, a NullPointerException here means the fragment
			// is gone and polling stops; any other NullPointerException is only logged.
			try {
				pollOnce();
			}catch(NullPointerException npe) {
                if( _contentsList == null ) {
                    _supportHandler.removeCallbacks(_task_obdQuery);
                }else {
                    npe.printStackTrace();
                }
			}
		}

		public void pollOnce() {
			ICruzplusService iservice = getIService();
			if (iservice == null) {
				return;
			}

			// Drops duplicate queued runs, for example the one posted on resume alongside a
			// still-pending repost, so only one chain of polls stays active.
			_supportHandler.removeCallbacks(this);

			try {
				// Treats the device as connected only at COMMSTATE_EXCHANGE or higher; the
				// ignition state counts as on only when "drvstart" parses to 1.
				if( iservice.getStaIntProperty( "comm.state") >= CommHandler.COMMSTATE_EXCHANGE ) {
					_device_connected = true;
					String drvtr = iservice.getVehicleProperty("vdata", "drvstart");
					int ign = Integer.parseInt(drvtr);
					_drvstart = ign == 1;
				}else {
					_device_connected = false;
					_drvstart = false;
				}
			} catch (Exception e) {
				// A failed service call or an unparsable "drvstart" retries the whole poll after
				// 400 ms instead of stopping.
				e.printStackTrace();
				repostObdQuery(400);
				return;
			}

			// Chooses the status text at index 1: a disconnected device, a connected device with
			// the ignition off, or active querying.
			if( _device_connected == false ) {
				updateContentsFirstAlram("차량내 내장된 자기 고장 진단 시스템(OBD)을 통해 배기 및 관련 시스템 표준 센서 값을 조회 합니다." +
						" OBD진단이 계속 켜져 있는 경우 차량내 유류 소모 추적이 늦어집니다." );
			}else if( _drvstart == false ) {
				updateContentsFirstAlram(String.format("%s\n시동이 켜져있을때 OBD 진단이 시작됩니다.", "차량내 내장된 자기 고장 진단 시스템(OBD)을 통해 배기 및 관련 시스템 표준 센서 값을 조회 합니다." +
						" OBD진단이 계속 켜져 있는 경우 차량내 유류 소모 추적이 늦어집니다."));
			}else {
				updateContentsFirstAlram("차량내 내장된 자기 고장 진단 시스템(OBD)을 통해 배기 및 관련 시스템 표준 센서 값을 조회중입니다. ");
			}



			if(_contentsAdapterList != null ) {
	    		_contentsAdapterList.safeNotifyDataSetChanged();
			}

			if(_queryStep == STEP_SCAN_AVAILABLE_ITEM) {

                try {
                    String msg = getString(R.string.searching_obd_available);
                    _safeDialogHelper.showSafeLoadingDialog(msg, 1 * 1000 );

                    _obd_available_addrs = null;

                    // up to two attempts to find the available OBD addresses
                    for(int t=0;t < 2;t++) {
                        if(_obd_available_addrs == null ) {
                            try {
                                _obd_available_addrs = OBDQueryHelper.queryAvailableOBDAddress(getIService());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }else {
                            break;
                        }
                    }

                    if(_obd_available_addrs != null) {
                        for(int t = 0; t < _obd_available_addrs.length;t++) {
                        }
                    }

                    if (_obd_available_addrs != null) {
                        ArrayList<Integer> pids = new ArrayList<>();
                        // Only the first supported address is scanned for PIDs, and every row
                        // built here carries that address.
                        int qaddr = _obd_available_addrs[0];

                        try {
                            int tot = OBDQueryHelper.queryAvailableOBDItem(getIService(), qaddr, pids);
                            if (tot != 0) {
                                final ArrayList<Item> found = new ArrayList<Item>();
                                for (int t = 0; t < tot; t++) {
                                    // Each PID is stored as two uppercase hex digits, e.g. 12
                                    // becomes "0C", and is parsed back to 12 when it is queried.
                                    int pid = pids.get(t);

                                    String sname = OBDHelper.findOBDName(pid);
                                    Item item = buildItemWithSrcView(
                                            new JSONObject("{ viewtype:obditem }")
                                                    .put("contentid", "obditem")
                                                    .put("addr", qaddr)
                                                    .put("pid", String.format("%02X", pid))
                                                    .put("title", sname)
                                                    .put("viewid", R.layout.fragpanel_diag_obd_item)
                                                    .put("vstr", "")
                                    );
                                    found.add(item);
                                }
                                _ownerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_contentsList == null) {
                                            return;
                                        }
                                        // Appends after the title and status rows, so PID rows
                                        // start at index 2.
                                        _contentsList.addAll(found);
                                        if (_contentsAdapterList != null) {
                                            _contentsAdapterList.safeNotifyDataSetChanged();
                                        }
                                    }
                                });

                                // When tot is 0 or the scan throws, the step stays at 0 and the
                                // scan is tried again on the next poll, 200 ms later.
                                _queryStep = STEP_QUERY_ITEM;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }finally {
			    	if(_safeDialogHelper != null ) _safeDialogHelper.cancelSafeLoadingDialog();
                }

                queryAndupdateOBDItemValues();

                // After the scan the next poll follows in 200 ms; steady value polling below
                // repeats every 400 ms.
                repostObdQuery(200);
            } else if (_queryStep == STEP_QUERY_ITEM) {
                queryAndupdateOBDItemValues();
                repostObdQuery(400);
            }
		}
	};

	/**
	 * Posts only while _polling is true, checked under _pollLock so that onPause can reliably stop
	 * the chain.
	 */
	private void repostObdQuery(long delayMillis) {
		synchronized (_pollLock) {
			if (_polling) {
				_supportHandler.postDelayed(_task_obdQuery, delayMillis);
			}
		}
	}

	long _lastQueryTimeMillis = 0;
    long _obdquery_support[] = new long[4];
    boolean _support_query_success = false;
    /**
     * Queries only the visible rows, in order, and stores each result as the row's "vstr" before
     * one adapter refresh.
     */
    public void queryAndupdateOBDItemValues() {

        int pos1 = _listView.getFirstVisiblePosition();
        int pos2 = _listView.getLastVisiblePosition();
        // Returns without querying when the first and last visible positions are equal or the
        // range is empty, for example before the list is laid out.
        if( pos2 - pos1 < 1 ) {
        	return;
        }

        System.currentTimeMillis();
        try {
        	int cnt = _contentsList.size();
        	// query only the rows currently visible in the list
        	for(int t = pos1;t <= pos2;t++) {
        		// The visible range can include positions past the end of the list, so the loop
        		// stops at the list size.
        		if(t >= cnt ) break;
        		Item item = _contentsList.get(t);
        		JSONObject propobj = item.getPropObj();
        		// Only PID rows have "pid"; the title and status rows are skipped.
        		if( propobj.has("pid") ) {
        			String  pid = propobj.getString("pid");
        			int addr = propobj.getInt("addr");
        			
        			// With addr 2016 and pid "0C", the command is "7e0 02 01 0C 00 00 00 00 00":
        			// the address as three lowercase hex digits, then a two-byte service 01
        			// request for the PID, padded to eight bytes.
        			String cmd = String.format("%03x 02 01 %s 00 00 00 00 00", addr, pid );
        			String resp_str = null;
        			resp_str = OBDQueryHelper.sendOBDMessage(getIService(), cmd,0);
        			if( resp_str != null){
        				int[] data = OBDQueryHelper.extractByteData(resp_str, 2);
        				// A value that cannot be decoded is shown as "---", the same text as when
        				// there is no response.
        				String str = OBDHelper.calculateOBDValueStr(Integer.parseInt(pid, 16),data);
        				if( str == null ) str = "---";
        				
        				propobj.put("vstr", str);
        			}else {
        				propobj.put("vstr", "---");
        			}
        		}
        	}
			if( _contentsAdapterList != null ) {
				_contentsAdapterList.safeNotifyDataSetChanged();
			}

		} catch (IllegalResponseException e) {
			e.printStackTrace();
		}catch(Exception err) {
			err.printStackTrace();
		}
        _lastQueryTimeMillis = System.currentTimeMillis();
    }
    
    
    /**
     * Keeps the status row at index 1: when only the title exists it appends a new info row with
     * the text; otherwise it updates "desc" on the row at index 1 only if that row's contentid is
     * "first_alarm".
     */
    public void updateContentsFirstAlram(String str) {

		int cnt = this._contentsList.size();
		
		try {
			if( cnt == 1 ) {
				JSONObject prop1 = new JSONObject()
				.put("viewtype", "item")
				.put("contentid", "first_alarm")
				.put("viewid", R.layout.fragpanel_diag_obd_info)
				.put("desc", str)
				;
				Item item1 = buildItemWithSrcView(prop1);
            	_contentsList.add(item1);
			}else {
				Item item = _contentsList.get(1);
        		JSONObject propobj = item.getPropObj();
        		
        		String contentid = propobj.optString("contentid", "");
            	
            	if( contentid.equals("first_alarm")) {
            		propobj.put("desc", str);		
            	}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A Runnable whose subclasses can read the public destroyed flag, set through setDestroy, to
	 * decide whether to do their work.
	 */
	public abstract static class DestroyHandler implements Runnable {

		public boolean destroyed;
		
		@Override
		public abstract void run();

		public void setDestroy(boolean b) {
			this.destroyed = b;
		}
		
	};
}
