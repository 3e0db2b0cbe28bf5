/*
 * Runs as a long-lived Android service that loads persisted configuration, status, vehicle and
 * server-synced JSON state, starts a support thread and a communication thread driving
 * CommHandler, and shares all of that with collaborators through one CarCloudServiceContext
 * object. onCreate builds these pieces in a fixed order, and onDestroy saves the vehicle
 * properties, tears the pieces down and registers a restart alarm. Start commands begin a
 * connection only when the communication state is READY and a vehicle id is known. Call-state,
 * Bluetooth headset/ACL and power broadcasts are forwarded to the interactive service manager or
 * the backend app, and service-mode changes switch the foreground notification on or off.
 */
package com.miletec.carcloud.serv;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.CallbackMsgBroadcastingManager;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICZSupportService;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudServiceTask extends Service {

	public static final boolean USE_UNREVEAL_RESTART = false;

	private static final boolean traceR = false; 
	private static final boolean traceMethodName = false; 
	private static final boolean trace = false; 
	private static final boolean toast_trace = false;
	private static final boolean test_non_audiobt = false;
	
	/**
	 * Created as the last object in onCreate, after the Bluetooth receivers are registered, and
	 * destroyed and nulled in onDestroy.
	 */
	CarCloudServiceBackendAppImpl _backendApp;			/*backend apps*/

	/**
	 * Each getter reads its field at call time rather than caching it, so callers always see the
	 * objects currently held by the service, including those created in onCreate after this object
	 * was built.
	 */
	private CarCloudServiceContext _carCloundServiceContext = new CarCloudServiceContext() {
		@Override
		public ICruzplusService getICruzplusService() {
			return _czServiceImpl;
		}

		@Override
		public Handler getSupportHandler() {
			return _supportHandler;
		}

		@Override
		public JSONObject getStatusProp() {
			return _staProp;
		}

		@Override
		public Handler getServiceOwnerHandler() {
			return _ownerHandler;
		}

		@Override
		public JSONObject getServerSyncedVehicleProp() {
			return _serverVehicleProp;
		}

		@Override
		public JSONObject getServerSyncedUserProp() {
			return _serverUserProp;
		}

		@Override
		public JSONObject getServerSyncedServiceSpecProp() {
			return _serverServSpecProp;
		}

		@Override
		public InteractiveServiceManager getInteractiveServiceManager() {
			return _interactiveServiceManager;
		}

		@Override
		public JSONObject getCurrentBTVehicleTripProp(int trip_type) {
			// Any trip type other than GLOBAL or IGNITION falls through to the today object; for
			// example, passing 5 returns _dataTripTodayProp.
			switch (trip_type) {
				case CarCloudServiceContext.DRIVING_TRIPTYPE_GLOBAL:
					return _dataTripGlobalProp;
				case CarCloudServiceContext.DRIVING_TRIPTYPE_IGNITION:
					return _dataTripIgnitionProp;
				case CarCloudServiceContext.DRIVING_TRIPTYPE_TODAY:
				default:
					return _dataTripTodayProp;
			}
		}

		@Override
		public JSONObject getCurrentBTVehicleProp() {
			return _dataVehicleProp;
		}

		@Override
		public JSONObject getCurrentBTRawVehileData() {
			return _dataVehicleRawData;
		}

		@Override
		public JSONObject getCurrentBTDeviceProp() {
			return _dataVehicleProfileProp;
		}

		@Override
		public JSONObject getCurrentBTDeviceLocationProp() {
			return _dataLocationProp;
		}

		@Override
		public JSONObject getConfigProp() {
			return _cfgProp;
		}

		@Override
		public CallbackMsgBroadcastingManager getCallbackMsgBRManager() {
			return _callbackBRManager;
		}

		@Override
		public CommHandler getBTCommHandler() {
			return _commHandler;
		}

		@Override
		public CarCloudServiceBackendAppInterface getBackendAppInterface() {
			return _backendApp;
		}

		@Override
		public void writeSupportLog(int level, String msg) {
			_this.writeSupportLog(level, msg);
		}
	};
	

	private static int NOTI_ID_SERVICE = 102;

	private CarCloudServiceTask _this = this;
	public String TAG = "CarCloudServiceTask";
	/**
	 * Created during field initialization, so it is bound to the looper of the thread constructing
	 * the service, the main thread for a service the system creates.
	 */
	public Handler _ownerHandler = new Handler();
	/**
	 * The same stub instance is returned by every onBind call and by getICruzplusService, so all
	 * bound clients share one implementation.
	 */
	private ICruzplusService.Stub _czServiceImpl = new ICarCloudServiceImpl(
			_this
	);
	protected CommHandler _commHandler;
	
	protected Handler _supportHandler;

	long _connectingTime;

	/**
	 * Each JSON object is replaced by a fresh instance in onCreate before the loader calls fill
	 * it. Several of them are passed to the CommHandler constructor, so reassigning one afterwards
	 * would separate this field from the instance CommHandler was given.
	 */
	JSONObject _cfgProp = null;
	JSONObject _staProp = null;
	JSONObject _serverUserProp = null;
	JSONObject _serverVehicleProp = null;
	JSONObject _serverOilPriceProp = null;
	JSONObject _serverServSpecProp = null;
	

	JSONObject _dataVehicleProp = null;
	JSONObject _dataVehicleProfileProp = null;
	JSONObject _dataVehicleRawData = null;
	JSONObject _dataTripGlobalProp = null;
	JSONObject _dataTripIgnitionProp = null;
	JSONObject _dataTripTodayProp = null;
	JSONObject _dataLocationProp = null;
	JSONObject _dataVehicleTroubleProp = null;

	/**
	 * Produces a 14-digit local timestamp string, used for the "time" key of the location object.
	 */
	private SimpleDateFormat _datetimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	
	
	//////////////////////// COMMUNCATION EVENT LISTENER /////////////////////////
	CommHandler.OnCommEventListener _commEventListener;
	
	
	//////////////////////// call state listeners ///////////////////////
	TelephonyCallback.CallStateListener _callStateListener = null;
	/**
	 * Only one of the two listeners is used, chosen by API level in registerTelephonyCallState;
	 * onDestroy unregisters whichever branch applies.
	 */
	PhoneStateListener _phoneStateListener = null;
	
	
	/**
	 * Kept so that onDestroy can quit the two HandlerThreads started in onCreate; both are set to
	 * null after quitting.
	 */
	private Looper _supportHandlerLooper;
	private Looper _commHandlerLooper;
	/**
	 * A null location is ignored; otherwise the four values are unpacked and handed to the
	 * overload below.
	 */
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		onLocationChanged(
				location.getLatitude(), 
				location.getLongitude(),
				location.getAltitude(),
				location.getSpeed()
		);
	}

	/**
	 * Merges the GPS fix with the latest vehicle and ignition-trip values into the shared location
	 * object. optInt yields 0 for missing keys, so a location that arrives before any vehicle data
	 * is stored with speed, dist and ts all at 0. Any exception, including one from a null object
	 * before onCreate, is caught and only printed.
	 */
	public void onLocationChanged(double lati, double longi, double alti, double speed) {
		try {
			_dataLocationProp.put("lati", lati);
			_dataLocationProp.put("longi", longi);
			_dataLocationProp.put("alti", alti);
			// Truncated toward zero by the cast; a GPS speed of 12.9 is stored as 12.
			_dataLocationProp.put("gspeed", (int)speed);			
			// "speed" comes from vehicle data and "gspeed" from the GPS fix, so both sources are
			// kept side by side.
			_dataLocationProp.put("speed",  _dataVehicleProp.optInt("speed"));
			_dataLocationProp.put("dist",   _dataTripIgnitionProp.optInt("dist"));
			_dataLocationProp.put("ts",   _dataTripIgnitionProp.optInt("ts"));
			
			long milli = System.currentTimeMillis();
			_dataLocationProp.put("time", _datetimeFormat.format(milli));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Teardown runs in a fixed order, and each step is wrapped so that one failure does not stop
	 * the rest.
	 */
	@Override
	public void onDestroy() {
		
		// Saved first, while the vehicle property objects are still populated.
		CarCloudServiceTaskSupporter.saveDeviceVehicleProps(this);

		// unregisterReceiver throws if the receiver was never registered; that exception is
		// swallowed.
		try {
			unregisterReceiver(_broadcastReceiver);
		}
		 catch (Exception e) {}
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Mirrors the API-level split in registerTelephonyCallState so that the matching
		// unregister call is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (_callStateListener != null) {
				tm.unregisterTelephonyCallback((TelephonyCallback) _callStateListener);
			}
		}
		else if (_phoneStateListener != null) {
			tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Nulled afterwards so that a second teardown does not try to unbind again.
		if (_supportServConn != null) {
			try {
				getApplicationContext().unbindService(_supportServConn);
			}
			catch (Exception e) {}
			_supportServConn = null;
		}
		// The comm looper is quit in the finally block even if destroy() throws.
		try {
			_commHandler.destroy();
		} 
		 catch (Exception e) { 
				e.printStackTrace();
		}
		finally {
			try {
				// Waits 300 ms before quitting, because Looper.quit discards every message still
				// pending in the queue.
				Thread.sleep(300);
				_commHandlerLooper.quit();
			}
			catch (Exception ex) {}
			finally {
				_commHandlerLooper = null;
			}
			_commHandler = null;
		}
		
		// Counterpart of unregisterRestartAlarm in onCreate.
		CarCloudServiceTaskSupporter.registerRestartAlarm(getApplicationContext());

		/* shutdown support handler */
		try {
			// Quitting ends the support HandlerThread; handlers bound to this looper no longer
			// deliver messages.
			_supportHandlerLooper.quit();
		}
		catch (Exception e) {
		
		}
		finally {
			_supportHandlerLooper = null;
		}

		try {
			_callbackBRManager.destroy();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Nulled after destroy, which is what the null checks in the call-state listeners rely on.
		if (_interactiveServiceManager != null) {
			try {
				_interactiveServiceManager.destroy();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			_interactiveServiceManager = null;
		}
		// If destroy throws, _backendApp keeps its reference, because the assignment sits after
		// the call inside the try.
		try {
			_backendApp.destroy();
			_backendApp = null;
		}
		catch (Exception ex2) {
			ex2.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Order matters: the JSON objects must exist before the loaders fill them, and the shared
	 * objects must be filled before CommHandler and the backend app are built from them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Any failure reading package info is ignored, and the client version is then not set.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pinfo;
			pinfo = pm.getPackageInfo(getPackageName(), 0);
			
			CZWebMethodLib.setClientVersion(Build.MODEL, Build.VERSION.SDK_INT, pinfo.versionCode, pinfo.versionName);
		} catch (Exception e) {

		}
		/////////////////////////// implement DEFAULT features ///////////////////////////
		CarCloudServiceTaskSupporter.createVehicleStatusNotiChannel(this);
		
		/////////////////////////// consume local resources ///////////////////////////
		/////////////////////////// using ICZSupportService
		
		Intent ix = new Intent();
		// The binding is asynchronous, so _iSupportServ stays null until onServiceConnected runs,
		// and writeSupportLog drops messages until then.
		ix.setComponent(new ComponentName("com.miletec.carcloud","com.miletec.carcloud.serv.CarCloudSupportServiceTask"));
		ServiceConnection serconn = new ServiceConnection() {
			private ICZSupportService _iczserv = null;
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_iczserv = ICZSupportService.Stub.asInterface(binder);
				// Hands the proxy to the service; the connection's own copy is not otherwise read
				// here.
				onSupportServiceCreated(_iczserv);
			}
			public void close() {
				_iczserv = null;
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
		};
		// Bound through the application context, which is also the context used to unbind in
		// onDestroy.
		getApplicationContext().bindService(ix, serconn, Context.BIND_AUTO_CREATE);
		_supportServConn = serconn;
		
		/////////////////////////// clean restart alarm if exists
		CarCloudServiceTaskSupporter.unregisterRestartAlarm(this);

		/////////////////////////// load config properties
		_cfgProp = new JSONObject();
		// A config object still empty after loading is treated as never saved and receives the
		// default properties.
		CarCloudServiceTaskSupporter.loadCfgProp(this);
		if (_cfgProp.length() == 0) {
			CarCloudServiceTaskSupporter.buildDefaultConfigProperties(this, _cfgProp);			
		}
		// Applied to the default properties as well as to the loaded ones.
		CarCloudServiceTaskSupporter.reviseCfgprop(this, _cfgProp);

		/////////////////////////// load status properties
		_staProp = new JSONObject();
		// Same pattern as for config: when nothing is loaded, the default status properties are
		// built.
		CarCloudServiceTaskSupporter.loadStaProp(this);
		if (_staProp.length() == 0) {
			CarCloudServiceTaskSupporter.buildDefaultStatusProperties(this, _staProp);				
		}
		
		// Created before loadDeviceVehicleProps so that it has objects to fill.
		_dataVehicleProp = new JSONObject();
		_dataVehicleProfileProp = new JSONObject();
		_dataVehicleRawData = new JSONObject();
		_dataTripGlobalProp = new JSONObject();
		_dataTripIgnitionProp = new JSONObject();
		_dataTripTodayProp = new JSONObject();
		_dataLocationProp = new JSONObject();
		_dataVehicleTroubleProp = new JSONObject();

		CarCloudServiceTaskSupporter.loadDeviceVehicleProps(this);

		_serverUserProp = new JSONObject();
		_serverVehicleProp = new JSONObject();
		_serverOilPriceProp = new JSONObject();
		_serverServSpecProp = new JSONObject();
		
		/////////////////////////// load server user&vehicle properties
		CarCloudServiceTaskSupporter.loadServerSyncedProps(this);

		// Overwrites any "libver" value loaded from saved status; a JSONException is only printed.
		try {	_staProp.put("libver", 0x102);	}
		catch (JSONException e) {
			e.printStackTrace();
		}
		/////////////////////////// create support handler
		_commEventListener = new CarCloudBTCommEventListener(this, getApplicationContext(), _carCloundServiceContext);
		// Background-priority daemon thread whose looper backs the support handler exposed through
		// the context.
		HandlerThread thr = new HandlerThread("support_handle thread()", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thr.setDaemon(true);
		thr.start();		
		_supportHandlerLooper = thr.getLooper();
		_supportHandler = new Handler(_supportHandlerLooper);
		
		// A second, separate thread, so that communication messages do not queue behind support
		// work.
		HandlerThread commthrsubsys = new HandlerThread("comm_handle msg ", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		commthrsubsys.setDaemon(true);
		commthrsubsys.start();								
		_commHandlerLooper = commthrsubsys.getLooper();
		// Receives the shared status, config, server-vehicle and vehicle JSON objects plus the
		// event listener built above.
		_commHandler = new CommHandler(
				this.getApplicationContext(), 
				_commHandlerLooper, 
				_serverVehicleProp, 
				_dataVehicleProfileProp, 
				_dataVehicleProp, 
				_staProp, 
				_cfgProp, 
				_commEventListener
		);
		
		// optString with a null fallback returns null for a missing key, so both ids must have
		// been synced from the server.
		String vehicleid = _serverVehicleProp.optString("vehicleid", null);
		String vpcodev = _serverVehicleProp.optString("vpcode", null);
		if (vehicleid != null && vpcodev != null) {
			// The translation spec string has the form "vinfo.vpcode:<code>;", so a vpcode of "A1"
			// gives "vinfo.vpcode:A1;".
			_commHandler.reinitTrans(-1, -1, String.format("%s:%s;", "vinfo.vpcode", vpcodev));
			try {
				// Translation errors are printed and do not abort onCreate.
				_commHandler.translateVehicleData(_dataVehicleRawData);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Created just before the interactive manager, which is in turn created before the
		// call-state listeners that call into it.
		_callbackBRManager.create();
		
		_interactiveServiceManager = new InteractiveServiceManager(this);
		_interactiveServiceManager.create();
		
		{
			// On API 31 and above, nothing is registered without READ_PHONE_STATE, and onCreate
			// continues.
			registerTelephonyCallState((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		}
		
		// Queued to the comm thread, so initialization runs asynchronously after onCreate returns.
		_commHandler.sendEmptyMessage(CommHandler.COMMPROC_INITIALIZE);
		{
			
			/* register bluetooth headset / adapter receivers */
			IntentFilter ibts0 = new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
			// Registered without a handler, so onReceive runs on the main thread that is also
			// running onCreate; no broadcast is handled until onCreate returns, by which point
			// _backendApp is set.
			registerReceiver(_broadcastReceiver, ibts0);
			IntentFilter ibts1 = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
			registerReceiver(_broadcastReceiver, ibts1);
			IntentFilter ibts2 = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
			registerReceiver(_broadcastReceiver, ibts2);
			IntentFilter ibts3 = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
			ibts3.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			registerReceiver(_broadcastReceiver, ibts3);
		}
		
		_backendApp = new CarCloudServiceBackendAppImpl(this, _carCloundServiceContext);
		{
			// Power events go straight to the backend app as a connected or disconnected flag.
			IntentFilter ibts0 = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
			registerReceiver(_broadcastReceiver, ibts0);
			IntentFilter ibts1 = new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED");
			registerReceiver(_broadcastReceiver, ibts1);
		}
	}

	/**
	 * API 31 이상에서는 TelephonyCallback.CallStateListener, 그 이하에서는 PhoneStateListener를 등록함.
	 */
	public void registerTelephonyCallState(TelephonyManager tm) {
		// Calling this again reuses the listener created on the first call instead of building a
		// new one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			
			// Returns silently when the permission is missing; no listener is created or
			// registered.
			if (
				ContextCompat.checkSelfPermission(
						this, 
						"android.permission.READ_PHONE_STATE"
				) != PackageManager.PERMISSION_GRANTED
			) {
				return;
			}
			if (_callStateListener == null) {
				/* registerTelephonyCallback() requires a TelephonyCallback instance */
				class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
					@Override
					public void onCallStateChanged(int state) {
						// Ringing starts an interactive engagement and idle stops it; off-hook and
						// unknown states change nothing. The null check covers calls that arrive
						// after onDestroy has cleared the manager.
						w: {
							switch (state) {
							case TelephonyManager.CALL_STATE_IDLE:
								if (_interactiveServiceManager != null) {
									_interactiveServiceManager.onEngageStop();
								}								
								break w;
							case TelephonyManager.CALL_STATE_RINGING:
								if (_interactiveServiceManager != null) {
									_interactiveServiceManager.onEngageStart();
								}								
								break w;
							case TelephonyManager.CALL_STATE_OFFHOOK:
								break w;
							default: 
								break w;
							}
						}
					}
				}
				// Stored as the interface type and cast back to TelephonyCallback for register and
				// unregister.
				_callStateListener = new CallStateCallback();
			}
			// getMainExecutor delivers the callbacks on the main thread.
			tm.registerTelephonyCallback(getMainExecutor(), (TelephonyCallback) _callStateListener);
		}
		else {
			// Below API 31 the deprecated PhoneStateListener is used, with the same idle and
			// ringing mapping as above.
			if (_phoneStateListener == null) {
				_phoneStateListener = new PhoneStateListener () {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						w: {
							switch (state) {
							case TelephonyManager.CALL_STATE_IDLE:
								if (_interactiveServiceManager != null) {
									_interactiveServiceManager.onEngageStop();
								}								
								break w;
							case TelephonyManager.CALL_STATE_RINGING:
								if (_interactiveServiceManager != null) {
									_interactiveServiceManager.onEngageStart();
								}								
								break w;
							case TelephonyManager.CALL_STATE_OFFHOOK:
								break w;
							default: 
								break w;
							}
						}
						super.onCallStateChanged(state, incomingNumber);
					};
				};
			}
			// LISTEN_CALL_STATE limits delivery to call-state changes; onDestroy cancels it with
			// LISTEN_NONE.
			tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	/**
	 * Only events for the configured audio device are passed on, matched by device name against
	 * "cfg.bt_audio_sid".
	 */
	private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
				_backendApp.onGlobalPowerStateChanged(true);				
			}
			else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
				_backendApp.onGlobalPowerStateChanged(false);				
			}
			else if (
			  action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED") || 
			  action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
				// A missing device extra or device name ends handling for headset events.
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (dev != null && action != null) {	
					String devname = dev.getName();				
					if (devname != null) {
						
						// When the key is absent the fallback is null, and devname.equals(null) is
						// false, so nothing is forwarded.
						String audblue_sid = _cfgProp.optString("cfg.bt_audio_sid", null);
						if (devname.equals(audblue_sid)) {		
							if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
								// The default of -1 marks a missing state extra, and such events
								// are dropped.
								int cst = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,-1);
								if (cst >= 0) {
									_backendApp.onAudioBTConnectionChanged(dev, cst);
								}
							}
							else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
								int cst = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,-1);
								if (cst >= 0) {									
									_backendApp.onAudioBTConnectionChanged(dev, cst);
								}
							}
						}
					}
				}
			}
			// Evaluated independently of the chain above; ACL events carry no profile state, so
			// they are mapped to STATE_CONNECTED or STATE_DISCONNECTED.
			if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") || action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (dev != null && action != null && dev.getName() != null && dev.getName().equals(_cfgProp.optString("cfg.bt_audio_sid", null))) {
					if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
						_backendApp.onAudioBTConnectionChanged(dev, BluetoothProfile.STATE_CONNECTED);
					}
					else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
						_backendApp.onAudioBTConnectionChanged(dev, BluetoothProfile.STATE_DISCONNECTED);
					}
				}
			}
		}
	};

	/**
	 * Initialized with the instance, then create() in onCreate and destroy() in onDestroy.
	 */
	protected CallbackMsgBroadcastingManager _callbackBRManager = new CallbackMsgBroadcastingManager();
	protected InteractiveServiceManager _interactiveServiceManager;
	/**
	 * 서비스로 사용되는 CarCloudSupportServiceTask의 ICZSupportService 레퍼런스.
	 */
	private ICZSupportService _iSupportServ = null;
	/**
	 * Held so that onDestroy can unbind; null before onCreate and after onDestroy.
	 */
	private ServiceConnection _supportServConn = null;
	/**
	 * Called from the support-service connection callback; from then on writeSupportLog forwards
	 * to this reference.
	 */
	public void onSupportServiceCreated(ICZSupportService serv) {
		_iSupportServ = serv;
	}
	
	/**
	 * "cmd"값이 없는 경우 config로 처리함.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// optInt returns 0 for a missing state, so the command is acted on only when the status
		// equals COMMSTATE_READY; in every other state the service simply stays sticky.
		int comm_state_p = _staProp.optInt("comm.state");
		if (comm_state_p != CommHandler.COMMSTATE_READY) {
			//이미 연결을 진행중이거나 준비가 완료된 상태임.
			return START_STICKY;
		}
		String servcmd;
		// A null intent, which a restarted sticky service can receive, is treated like an intent
		// without "cmd", that is, as "config".
		if (intent != null && intent.hasExtra("cmd")) {
			servcmd = intent.getStringExtra("cmd");
		}
		else {
			servcmd = "config";
		}
		// Without a server-synced vehicle id no command is processed or recorded.
		String vehicleid = _serverVehicleProp.optString("vehicleid", null);
		if (vehicleid == null) {
			return START_STICKY;
		}
		// The command is recorded in status before it is dispatched.
		JSONHelper.silentPut(_staProp, "startcmd", servcmd);

		// For "config" with cfg.autoconnect equal to 1 this branch is taken, so the "config"
		// branch below only runs when autoconnect is off and cfg.bt_autoconnect decides. Example:
		// no extras, autoconnect 0, bt_autoconnect 1 leads to "audiobt_connect".
		if (servcmd.equals("start_connecting") || 
			servcmd.equals("auto_connect") ||
			(servcmd.equals("config") && _cfgProp.optInt("cfg.autoconnect", 0) == 1)
		) {
			_commHandler.sendEmptyMessage(CommHandler.COMMPROC_START_CONNECT);			
		}
		else if (servcmd.equals("nop")) {
			// Only shows a toast; no communication state is changed.
			Toast.makeText(getBaseContext(), "service nop", Toast.LENGTH_SHORT).show();			
		}
		else if (servcmd.equals("config")) {
			if (_cfgProp.optInt("cfg.autoconnect", 0) == 1) {
				_commHandler.sendEmptyMessage(CommHandler.COMMPROC_START_CONNECT);								
			}
			else {
				// 자동연결이 비활성화 상태임.
				if (_cfgProp.optInt("cfg.bt_autoconnect", 0) == 1) {
					try {
						// Failures from the backend request are printed and do not affect the
						// START_STICKY result.
						_backendApp.onRequestBackendAppFun("audiobt_connect", 0, null, null);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent serv) {
		// The binding intent is ignored; every client gets the same stub.
		return _czServiceImpl;
	}
	/** 
	 * diagnostics VEHICLE
	 */
	public void diagnotisticVehicle() {
		// Vehicles without "dver" default to 100 and are skipped; only 200 or above is queried.
		int dver = _serverVehicleProp.optInt("dver", 100);
		if (dver >= 200) {
			try {
				// Sends the query command over the comm link and uses the reply string directly.
				String qdtcval = _commHandler.writeCOMM("*qrdtc\r");		
				// Replies not starting with "+" leave the trouble object unchanged.
				if (qdtcval.startsWith("+")) {
					// The text after "+" is trimmed and split on commas; "+A1,B2" stores
					// ["A1","B2"].
					StringTokenizer strtok = new StringTokenizer(qdtcval.substring(1).trim() , ",");
					JSONArray jsa = new JSONArray();
					int adtccnt = 0;
					while (strtok.hasMoreTokens()) {
						jsa.put(strtok.nextToken());
						adtccnt++;
					}			
					if (adtccnt != 0) {
						_dataVehicleTroubleProp.put("vfault_engine", jsa);					
					}
					else {
						// With org.json, putting null removes the key, so a reply of just "+"
						// clears any earlier fault list.
						_dataVehicleTroubleProp.put("vfault_engine", null);															
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} 
	public void writeSupportLog(int level, String msg) {
		try {
			// Remote-call exceptions are caught and printed, so logging never throws to callers.
			if (_iSupportServ != null) {
				_iSupportServ.writeLog(level,  msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void bgNotiON(boolean alarmon) {
		// false only drops the foreground state; true shows the waiting notification, using the
		// vehicle name when one has been synced.
		if (!alarmon) {
			CarCloudServiceTaskSupporter.stopForeground(this);
		}
		else {
			JSONObject vehicleprop = _carCloundServiceContext.getServerSyncedVehicleProp();
			String vehiclename = vehicleprop.optString("vehiclename", null);
			String notimsg = null;
			if (vehiclename != null) { 
				notimsg = vehiclename + "의 연결을 대기하고 있습니다."; 
			}
			else { notimsg = "차량의 연결을 대기하고 있습니다."; }
			// Uses the connecting icon, and the text names the vehicle when "vehiclename" is
			// present.
			CarCloudServiceTaskSupporter.startForegroundWithNotification(this, R.drawable.ic_notification_connecting, "카클라우드", notimsg, "자동연결");
		}
	}
	
	
	public void onServModeChanged(String servmode) {
		// A null servmode would throw NullPointerException at the string switch; unknown modes are
		// ignored.
		w: {
			CarCloudServiceContext srvctx = _carCloundServiceContext;
			Context androidctx = getApplicationContext();
			switch (servmode) {
			case "connected":
			{
				JSONObject vehicleprop = srvctx.getServerSyncedVehicleProp();
				String vehiclename = vehicleprop.optString("vehiclename", null);
				String notimsg = null;
				if (vehiclename != null) { 
					notimsg = vehiclename + androidctx.getString(R.string.interactive_noti_connected); 
				}
				else { notimsg = androidctx.getString(R.string.interactive_noti_connectect_with_car); }
				String notimsgsub = androidctx.getString(R.string.interactive_noti_connected2);
				CarCloudServiceTaskSupporter.startForegroundWithNotification(this, R.drawable.ic_notification_sync, notimsg, notimsgsub, "연결됨");					
			}
				break w;
			case "trytoconnecting":
			{
				// The "bgalarmon" config flag decides whether waiting for a connection keeps a
				// foreground notification.
				boolean alarmon = (srvctx.getConfigProp().optInt("bgalarmon") == 1);
				if (alarmon) {
					bgNotiON(true);
				}
				else {
					CarCloudServiceTaskSupporter.stopForeground(this);
				}
			}
				break w;
			case "ready":
				// READY drops the foreground state and its notification.
				CarCloudServiceTaskSupporter.stopForeground(this);
				break w;
			default:
				break w;
			}
		}
	}
	
	
	/**
	 * The single view of service state given to CarCloudBTCommEventListener,
	 * InteractiveServiceManager's peers and the backend app; the trip constants select the object
	 * returned by getCurrentBTVehicleTripProp.
	 */
	public interface CarCloudServiceContext {
		static final int DRIVING_TRIPTYPE_GLOBAL = 0;
		static final int DRIVING_TRIPTYPE_IGNITION = 1;
		static final int DRIVING_TRIPTYPE_TODAY = 2;

		/** get cruzplus service interface */
		ICruzplusService getICruzplusService();
		Handler getSupportHandler();
		JSONObject getStatusProp();
		Handler getServiceOwnerHandler();
		/** 서버에 등록되어있는 차량속성. */
		JSONObject getServerSyncedVehicleProp();
		/** 서버에 등록되어있는 사용자 속성. */
		JSONObject getServerSyncedUserProp();
		/** 카클라우드 서비스명세서. */
		JSONObject getServerSyncedServiceSpecProp();
		InteractiveServiceManager getInteractiveServiceManager();
		JSONObject getCurrentBTVehicleTripProp(int trip_type);
		JSONObject getCurrentBTVehicleProp();
		JSONObject getCurrentBTRawVehileData();
		JSONObject getCurrentBTDeviceProp();
		JSONObject getCurrentBTDeviceLocationProp();
		JSONObject getConfigProp();
		CallbackMsgBroadcastingManager getCallbackMsgBRManager();
		CommHandler getBTCommHandler();
		/** get backend application interface */
		CarCloudServiceBackendAppInterface getBackendAppInterface();

		void writeSupportLog(int level, String msg);
	}


	static {
		// Loaded when the class is first initialized, before any instance exists; if the library
		// cannot be loaded, class initialization fails with an UnsatisfiedLinkError.
		System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
	}
}
