/*
 * Reacts to the events of a Bluetooth link handler for a vehicle device. Each link state change
 * becomes a service mode change, a numbered broadcast through the callback message manager and,
 * for some events, a backend call posted on the support handler. All shared state lives in the
 * service context's status, config and vehicle property objects. After sync, the listener pushes
 * extra device configuration, uploads the device history ("hs") and clears it. Vehicle data
 * updates track a drive start flag across calls, post drive start, stop, resume or ongoing events,
 * and merge the data into the service task's raw data.
 */
package com.miletec.carcloud.serv;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.CommHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudBTCommEventListener implements CommHandler.OnCommEventListener {
	private String TAG = getClass().getSimpleName();
	private CarCloudServiceTask _servTask;
	/**
	 * Set once a drive start or resume has been reported for the current drive. It is cleared on
	 * connect and on drive stop, so the first data of a drive that is already running posts a
	 * resume event once.
	 */
	private boolean _drivingStartEventOccured = false;
	/**
	 * True only during an onCommVehicleData call in which the device drvstart differs from
	 * _driveStart and the change is kept. It also decides whether the raw data is replaced or
	 * merged at the end of that call.
	 */
	private boolean _traceDriveStartChanged = false;
	private CarCloudServiceTask.CarCloudServiceContext _servCtx;
	private Context _appCtx;
	
	private static final boolean traceMethodName = false;
	private static final boolean DBG_BT_TIME0 = false;
	private static final boolean toast_trace = false;
	private static final boolean traceR = false;
	
	/**
	 * Last accepted drive state. It stays unchanged when the odometer check in onCommVehicleData
	 * rejects a start.
	 */
	protected boolean _driveStart = false;

	/**
	 * Milliseconds for which a foreground app touch keeps reconnect attempts going while
	 * auto-connect is off.
	 */
	private static final long APP_REFRESH_TIMEOUT = 10000L;

	public CarCloudBTCommEventListener(CarCloudServiceTask servTask,Context appctx,CarCloudServiceTask.CarCloudServiceContext servctx) {
		_appCtx = appctx;
		_servCtx = servctx;
		_servTask = servTask;
	}

	private long _connectingTime = 0L;
	
	@Override
	public void onCommTryToConnecting(String devaddr, int remainTime) {
		_servTask.onServModeChanged("trytoconnecting");
		_connectingTime = System.currentTimeMillis();
		
		_servCtx.getCallbackMsgBRManager().broadcastMessage(4, null);
	}
	
	@Override
	public void onCommStartConnectingMode() {
		try{
			_servCtx.getCallbackMsgBRManager().broadcastMessage(12, null);
		}catch(Exception e){
		}
	}
	
	@Override
	public void onCommEndConnectingMode() {
		// The attempts gave up in the ready state, so no retry follows.
		if(_servCtx.getStatusProp().optInt("comm.state") == CommHandler.COMMSTATE_READY){
			_servTask.onServModeChanged("ready");
		}
		try{
			_servCtx.getCallbackMsgBRManager().broadcastMessage(13, null);
		}catch(Exception e){
		}
	}

	@Override
	public boolean onCommQueryContinueToConnecting() {
		// Example: with cfg.autoconnect 0 and a touch 4000 ms ago, 4000 < 10000 and retrying
		// continues; at 12000 ms it stops. A missing last_fgapp_touchtime reads as 0, which makes
		// diff the whole epoch time, so retrying stops.
		if(_servCtx.getConfigProp().optInt("cfg.autoconnect",0) == 1){
			//계속 연결 시도함
			return true;
		} else {
			//전면 응용이 작동중이면 계속 연결 시도함
			long lastTouchTime = _servCtx.getStatusProp().optLong("last_fgapp_touchtime");
			long diff = System.currentTimeMillis() - lastTouchTime;
			return diff < APP_REFRESH_TIMEOUT;
		}
	}

	@Override
	public void onCommDisconnected(boolean session) {
		// true: the link was ended on request (a logout, a refused access code) and no retry follows
		if(session){
			_servTask.onServModeChanged("ready");
		}
		try{
			// comm_linked is reset here and set to 1 in onCommLinked, so status readers can tell
			// whether the link got past the link stage.
			_servCtx.getStatusProp().put("comm_linked", 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// A temporary connect attempt also sends broadcast 5, as onCommConnectingFailed does,
			// in addition to the general disconnect broadcast 2.
			if(_servCtx.getStatusProp().optInt("sta.temp_connect") == 1){
				//임시 연결 시도였던 connect attempt였음.
				_servCtx.getCallbackMsgBRManager().broadcastMessage(5, null);
			}
			
			_servCtx.getCallbackMsgBRManager().broadcastMessage(2, null);
			
			// The backend is told on the support handler thread. Throwable is caught so that a
			// backend failure does not escape into that handler.
			_servCtx.getSupportHandler().post(new Runnable(){
				@Override
				public void run(){
					try{
						_servCtx.getBackendAppInterface().onDeviceEvent_Unlinked();
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			});
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCommConnected() {
		_servTask.onServModeChanged("connected");
		
		// Clearing this on every connect sends the first driving data after a reconnect through
		// the resume branch of onCommVehicleData.
		_drivingStartEventOccured = false;
		
		_servCtx.getStatusProp().optInt("sta.temp_connect");
		_servCtx.getCallbackMsgBRManager().broadcastMessage(101, null);
	}

	@Override
	public void onCommConnectingFailed(int errcode,String desc) { //comm은 정상적임
		if(_servCtx.getStatusProp().optInt("sta.temp_connect") == 1){
			//임시 연결 시도였던 connect attempt였음.
			_servCtx.getCallbackMsgBRManager().broadcastMessage(5, null);
		}
	}

	@Override
	public void onCommLinked() {
		try{
			_servCtx.getStatusProp().put("comm_linked", 1);
		}catch(Exception e){
			e.printStackTrace();
		}
		_servCtx.getCallbackMsgBRManager().broadcastMessage(102, null);
		
		_servCtx.getCallbackMsgBRManager().broadcastMessage(1, null);
	}

	@Override
	public void onCommLinkFailed() {
		_servCtx.getCallbackMsgBRManager().broadcastMessage(105, null);
	}
	
	@Override
	public void onCommAuthorized() {
		_servCtx.getCallbackMsgBRManager().broadcastMessage(103, null);
		
		// devcode and devver are read when the handler runs, not when the task is posted.
		_servCtx.getSupportHandler().post(new Runnable(){
			@Override
			public void run(){
				try{
					String devcode = _servCtx.getStatusProp().optString("sta.devcode");
					int devver = _servCtx.getStatusProp().optInt("sta.devver");
					_servCtx.getBackendAppInterface().onDeviceEvent_Linked(devcode, devver);
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		});
		
		try{
			// An IOException from this device command is only printed, so the Wi-Fi step below
			// still runs.
			_servCtx.getBTCommHandler().writeCOMM("*set dp0.bttmout=1700\r");
		}catch(IOException e){
			e.printStackTrace();
		}

		// With cfg.wifiturnoff set to 1, Wi-Fi is switched off after authorization. The turn-on
		// request flag is cleared and the time is stored in status first.
		if(_servCtx.getConfigProp().optInt("cfg.wifiturnoff",0) == 1){
			WifiManager wifiManager = (WifiManager) _appCtx.getSystemService(Context.WIFI_SERVICE);
			try{
				_servCtx.getStatusProp().put("wifiturnon.request", false);
				_servCtx.getStatusProp().put("wifiturnon.requesttime_millis", System.currentTimeMillis());
			}catch(Exception e){
			}
			if(wifiManager.isWifiEnabled()){
				wifiManager.setWifiEnabled(false);
			}
		}
	}
	
	@Override
	public void onCommFailToAuthorize() {
		_servCtx.getCallbackMsgBRManager().broadcastMessage(106, null);
	}
	
	private void syncExtraCfg() throws IOException{
		// The version defaults to 100. Below 200 nothing is written. From 200 to 249 the trans
		// params and the vexscript are written. From 250 up only the trans params are written.
		// Example: ver 240 writes both, ver 260 writes reinitTrans only.
		int server_prot_ver = _servCtx.getCurrentBTDeviceProp().optInt("ver",100);
		
		if(server_prot_ver<200){
			return;
		}
		
		// reinitTrans receives -1 for a missing vpuid or vtransparam, and "vinfo.vpcode:<code>;"
		// with an empty code if vpcode is missing.
		try{
			//Writing trans param to device b/c ptcl prot ver >= 200
			_servCtx.getBTCommHandler().reinitTrans(
					_servCtx.getServerSyncedVehicleProp().optInt("vpuid",-1),
					_servCtx.getServerSyncedVehicleProp().optInt("vtransparam",-1),
					String.format("vinfo.vpcode:%s;",_servCtx.getServerSyncedVehicleProp().optString("vpcode")));
			
			try{
				//skip the vexscript when the device still holds fault codes
				String str = _servCtx.getBTCommHandler().writeCOMM("*jnote lnflts\r");
				JSONObject json = new JSONObject(str);
				JSONArray ar = json.getJSONArray("lnflts");
				if(ar.length() != 0){
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			if(server_prot_ver < 250){
				try{
					String vexs = _servCtx.getServerSyncedVehicleProp().optString("vexscript","{}");
					JSONObject json = new JSONObject(vexs);
					JSONObject jsonexprop = json.optJSONObject("exprop");
					
					json.optJSONObject("ctlprop");
					int param1 = jsonexprop.optInt("param1",0);
					int param2 = jsonexprop.optInt("param2",0);
					String czscript = jsonexprop.optString("czscript",null);

					//czscript rebuild (* 처리)
					if(czscript != null && czscript.length() > 0){
						// Only a non-empty czscript is sent. mgsta values are still copied from
						// config when there is no script.
						String result = rebuildCZScript(czscript);
						_servCtx.getBTCommHandler().writeMultilineCOMM(result, 1);
					}
						
					// Config values are mirrored into status only after the script step succeeds;
					// any Throwable above skips them.
					_servCtx.getStatusProp().put("mgsta.trans_param", _servCtx.getConfigProp().optInt("mgcfg.trans_param",0));
					_servCtx.getStatusProp().put("mgsta.mgver", _servCtx.getConfigProp().optInt("mgcfg.mgver",0));
					
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}finally{
			
		}
	}
	
	//strips a leading '*' from each line and terminates every line with '\r'
	private String rebuildCZScript(String szvexscript) throws IOException{
		StringBuilder sb = new StringBuilder();
		StringReader strr = new StringReader(szvexscript);
		BufferedReader brrr = new BufferedReader(strr);
		try{
			for(;;){
				String line = brrr.readLine();
				if(line == null) break;
				// Only one leading '*' per line is removed. Example: "*set a\nb" gives "set
				// a\rb\r", and "**x" gives "*x\r". Empty input returns "".
				if(line.startsWith("*")){
					sb.append(line.substring(1) + "\r");
				}else{
					sb.append(line + "\r");
				}
			}
			return sb.toString();
		}finally{
			try{
				strr.close();
			}catch(Exception e){
				
			}
			try{
				brrr.close();
			}catch(Exception e){
				
			}
			// Clearing the builder does not change the returned string, which toString has already
			// copied.
			sb.setLength(0);
		}
	}
	
	@Override
	public void onCommSynced() throws IOException{
		// Configuration is written before the history upload. An IOException thrown here leaves
		// the method at once, skipping the upload and broadcast 107.
		syncExtraCfg();
		
		// On a temporary connection the history is cleared without upload, and the backend
		// receives null for its sync.
		if(_servCtx.getStatusProp().optInt("sta.temp_connect") == 1){
			//clearHS with out vehicle uploading b/c of temp connection
			try {
				_servCtx.getBTCommHandler().writeCOMM("*clearhs\r");
				_servCtx.getBackendAppInterface().onDeviceEvent_Synced(null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				try{
					
					String hs = _servCtx.getBTCommHandler().writeCOMM("*jnote hs\r");
					JSONObject jshss = new JSONObject(hs);
					JSONArray vhss = null;
					// A reply without "hs" uploads an empty array, so a null argument to
					// onDeviceEvent_Synced comes only from the temporary branch.
					if(jshss.has("hs")) {
						vhss = jshss.getJSONArray("hs");
					}else {
						vhss = new JSONArray();
					}
					
					_servCtx.getBackendAppInterface().onDeviceEvent_Synced(vhss);
					
					// clearhs is sent only after the backend call returns. A JSON parse failure
					// skips both upload and clear, which leaves the history on the device.
					_servCtx.getBTCommHandler().writeCOMM("*clearhs\r");
				}catch(JSONException e){
					e.printStackTrace();
				}
				
			}finally{
			}
			
		}
		
		_servCtx.getCallbackMsgBRManager().broadcastMessage(107, null);
	}

	@Override
	public void onCommReviseVImage(JSONObject data){
		// data is changed in place. It changes only when vems2 and voem exist, the amount is not
		// supported (missing or < 1) and the level is supported (> 0).
		JSONObject vems2 = data.optJSONObject("vems2");
		if(vems2 == null) return;

		JSONObject voem = data.optJSONObject("voem");
		if(voem == null) return;
		
		int amountSupport = voem.optInt("spt_fueltnk_amt",-1);
		if(amountSupport < 1){
			int levelSupport = voem.optInt("spt_fueltnk_lv",-1);
			if(levelSupport > 0){
				//only the tank level is reported: derive the current amount from the tank capacity
				try{
					double ftnk_cur = vems2.optDouble("ftnk_cur",-1);
					int ftnk_lv = vems2.optInt("ftnk_lv",-1);
					boolean manual = (_servCtx.getConfigProp().optInt("cfg.fueltanksize.manual_update") == 1);
					double spt_fueltnk_capacity;
					if(manual){
						spt_fueltnk_capacity = _servCtx.getConfigProp().optDouble("cfg.fueltanksize.user",0);
					}else{
						JSONObject vspecn = _servCtx.getServerSyncedVehicleProp().optJSONObject("vspec");
						JSONObject jsonspecn = null;
						if(vspecn != null){
							jsonspecn = vspecn.optJSONObject("spec");
						}
						if(jsonspecn == null){
							spt_fueltnk_capacity = 0;
						}else{
							spt_fueltnk_capacity = jsonspecn.optDouble("ftnk_capacity",0);
						}
					}
					// Example: capacity 60, ftnk_lv 25 and ftnk_cur -1 give 60 * 25 / 100.0 =
					// 15.0. A capacity of 0, from missing spec or user config, leaves ftnk_cur
					// untouched.
					if( (ftnk_cur <= 0) && (ftnk_lv > 0) && (spt_fueltnk_capacity > 0) ){
						ftnk_cur = spt_fueltnk_capacity * ftnk_lv / 100.0;
						try {
							vems2.put("ftnk_cur", ftnk_cur);
						} catch (Exception e) {
						}
					}
				}catch(Exception e){
				}
			}
		}
	}
	
	@Override
	public void onCommVehicleData(JSONObject data) throws IOException{
		long time = System.currentTimeMillis();
		
		try{
			// trip needs three objects, in the order global, ignition, today. With fewer,
			// JSONException jumps to the catch below and skips drive tracking for this call, but
			// the raw data merge at the end still runs.
			if(data.has("trip")){
				JSONArray dtrip = data.getJSONArray("trip");
				JSONObject tripv = dtrip.getJSONObject(1);
				if(tripv.has("flags")){
					if(_driveStart){
						// While a drive is tracked, trip[1] flags without bit 0x08 get that bit
						// set, before the trip props are copied below.
						int flags = tripv.optInt("flags");
						if((flags & 0x08) == 0){
							tripv.put("flags", flags | 0x08);
						}
					}
				}
				
				JSONHelper.softCopy(_servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_GLOBAL), dtrip.getJSONObject(0));
				JSONHelper.softCopy(_servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_IGNITION), dtrip.getJSONObject(1));
				JSONHelper.softCopy(_servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_TODAY), dtrip.getJSONObject(2));
			}
			
			// The new state comes from the context's current vehicle prop, not from data.
			boolean newdrvstartval = (_servCtx.getCurrentBTVehicleProp().optInt("drvstart",0) == 1);
			if(_driveStart != newdrvstartval) {
				_traceDriveStartChanged = true;
			}else {
				_traceDriveStartChanged = false;
			}
			
			if(_traceDriveStartChanged) {
				if(newdrvstartval) {
					// For odotype 0 the device odometer decides whether a start is accepted.
					if(_servCtx.getCurrentBTDeviceProp().optInt("odotype") == 0) {
						String str = _servCtx.getBTCommHandler().writeCOMM("*jnote vodo0,trip1\r");
						JSONObject json = new JSONObject(str);

						// clodo 0 rejects the start: the change flag is cleared, _driveStart stays
						// false and hs is dropped, so no event is posted. The next call sees the
						// difference again and checks again.
						if(json.getJSONObject("vodo0").optInt("clodo", 0) == 0) {
							_traceDriveStartChanged = false;
							
							try{
								//hs가 있어도 지우자
								data.remove("hs");
							}catch(Exception e){}
							
						} else {
							int sdst = json.getJSONObject("trip1").optInt("sdst", 0);
							// sdst 0 resets the odometer, waits 50 ms and replaces hs with freshly
							// read history.
							if(sdst == 0) {
								//start odometer not set yet: reset it and reload hs
								_servCtx.getBTCommHandler().writeCOMM("*rstodo\r");
								try {Thread.sleep(50);}catch(Exception e) {}
								
								try{
									data.remove("hs");
								}catch(Exception e){}
								
								String str1 = _servCtx.getBTCommHandler().writeCOMM("*jnote hs\r");
								JSONObject jsonhss = new JSONObject(str1);
								JSONArray vhss = jsonhss.getJSONArray("hs");
								data.put("hs",vhss);
							}
							_driveStart = newdrvstartval;
						}
					}else {
						// Other odotypes accept the start at once, fetching hs only when data
						// lacks it.
						if(!data.has("hs")) {
							String str1 = _servCtx.getBTCommHandler().writeCOMM("*jnote hs\r");
							JSONObject jsonhss = new JSONObject(str1);
							JSONArray vhss = jsonhss.getJSONArray("hs");
							data.put("hs",vhss);
						}
						_driveStart = newdrvstartval;
					}
				}else {
					// A stop is accepted without any device query.
					_driveStart = newdrvstartval;
				}
				
			}
			
			if(_traceDriveStartChanged) {
				// The drvstart status is set even without history. An event is posted only when hs
				// has at least one entry, and its first entry is the parameter.
				if(_driveStart){
					_drivingStartEventOccured = true;
					_servCtx.getStatusProp().put("drvstart", 1);
					JSONArray vhss = data.optJSONArray("hs");
					if(vhss != null) {
						if(vhss.length() > 0){
							_servCtx.getSupportHandler().post(new ExRunnable<JSONObject>(vhss.getJSONObject(0)){
								@Override
								public void run(){
									try{
										// The backend start call needs a non-null vehicleid.
										// Broadcast 7 is sent either way.
										if(_servCtx.getServerSyncedVehicleProp().optString("vehicleid", null) != null){
											_servCtx.getBackendAppInterface().onVehicleEvent_DrivingStart(getParam());
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									_servCtx.getCallbackMsgBRManager().broadcastMessage(7, null);
								}
							});
						}
					}
				}else{
					_drivingStartEventOccured = false;
					
					_servCtx.getStatusProp().put("drvstart", 0);
					JSONArray vhss = data.optJSONArray("hs");
					if(vhss != null) {
						if(vhss.length() > 0){
							_servCtx.getSupportHandler().post(new ExRunnable<JSONObject>(vhss.getJSONObject(0)){
								@Override
								public void run(){
									try{
										if(_servCtx.getServerSyncedVehicleProp().optString("vehicleid",null) != null){
											_servCtx.getBackendAppInterface().onVehicleEvent_DrivingStop(getParam());
											// History is cleared only after the backend has taken
											// the stop for a vehicle with a vehicleid.
											_servCtx.getBTCommHandler().writeCOMM("*clearhs\r");
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									_servCtx.getCallbackMsgBRManager().broadcastMessage(8, null);
								}
							});
						}
					}
				}
			}else if(_driveStart){
				if(_servCtx.getServerSyncedVehicleProp().optString("vehicleid",null) != null){
					if(!_drivingStartEventOccured){
						//driving continues without a start event seen by this listener
						_drivingStartEventOccured = true;
						JSONArray vhss = data.optJSONArray("hs");
						if(vhss != null) {
							if(vhss.length() > 0){
								_servCtx.getSupportHandler().post(new ExRunnable<JSONObject>(vhss.getJSONObject(0)){
									@Override
									public void run(){
										try{
											_servCtx.getBackendAppInterface().onVehicleEvent_ResumeDriving(getParam());
										}catch(Exception e){
											e.printStackTrace();
										}
										try{
											_servCtx.getBackendAppInterface().onVehicleEvent_Driving(getParam());
										}catch(Exception e){
											e.printStackTrace();
										}
										String l = _servCtx.getBTCommHandler().getLastReceivedVehicleSyncData();
										// Broadcast 3 carries the last received sync string when
										// either broadcast flag is 1 and that string is not null.
										if((_servCtx.getStatusProp().optInt("sta.broadcast_vehicle_data",0) == 1) || (_servCtx.getStatusProp().optInt("sta.broadcast_widget_data",0) == 1)){
											if(l != null){
												_servCtx.getCallbackMsgBRManager().broadcastMessage(3, l);
											}
										}
									}
								});
							}
						}
					}else{
						JSONArray vhss = data.optJSONArray("hs");
						if(vhss != null) {
							if(vhss.length() > 0){
								// optJSONObject yields a null parameter if the first hs entry is
								// not an object.
								_servCtx.getSupportHandler().post(new ExRunnable<JSONObject>(vhss.optJSONObject(0)){
									@Override
									public void run(){
										try{
											_servCtx.getBackendAppInterface().onVehicleEvent_Driving(getParam());
										}catch(Exception e){
											e.printStackTrace();
										}
										String l = _servCtx.getBTCommHandler().getLastReceivedVehicleSyncData();
										JSONObject statusProp = _servCtx.getStatusProp();
										if((statusProp.optInt("sta.broadcast_vehicle_data",0) == 1) || (statusProp.optInt("sta.broadcast_widget_data",0) == 1)){
											if(l != null){
												//Summary data or widget update.
												_servCtx.getCallbackMsgBRManager().broadcastMessage(3, l);
											}
										}
									}
								});
							}
						}
					}
				}
			}
		}catch(Exception e){ 
			e.printStackTrace();
		}
		
		//drvstart시점에 유저가 리시브하는 데이터는 drivestart시점이것을 기준으로함..
		if(_traceDriveStartChanged && _driveStart) {
			_servTask._dataVehicleRawData = data;
		}else {
			JSONHelper.softCopy(_servTask._dataVehicleRawData, data);
		}
	}
	
	public void _writeSupportLog(int level, String msg){
		_servCtx.writeSupportLog(level, msg);
	}

	@Override
	public long onRequestGetODO() {
		// The odometer request always gets 0.
		return 0;
	}

}
