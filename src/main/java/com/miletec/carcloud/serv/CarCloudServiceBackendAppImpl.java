package com.miletec.carcloud.serv;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.rsync.RsyncServantV2;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.OilPriceHelper;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's backend app. It keeps the local store (czlocaldata.db) and turns the dongle's
 * driving events into tripdata, drivingdata (with its drivingdata_ref values), parkingdata and vehiclestatus rows, which its
 * CarCloudRecordUploadManager sends to the record cloud. It speaks the engine start/stop, DPF and
 * fuel-cut notices, connects the dongle when the car audio connects, and answers the functions
 * the screens request by name (onRequestBackendAppFun). Device and server work of those functions
 * runs on the support handler; its progress is published as status values "<name>.step",
 * "<name>.resultval", "<name>.resultdesc", "<name>.resultdata" and last "<name>.done"=1.
 */
public class CarCloudServiceBackendAppImpl implements CarCloudServiceBackendAppInterface {
	private String TAG = "CarCloudServiceBackendAppImpl";

	private CarCloudServiceTask _servTask;
	private CarCloudServiceTask.CarCloudServiceContext _servCtx;
	private Context _appCtx;

	/** local store; every SQL request of the screens runs through it. */
	public VehicleDataDB _vdb;
	private CarCloudRecordUploadManager _uploadManager;
	private RsyncServantV2 _rsyncServant;

	private LocationManager _locationManager;
	private LocationListener _locationListener;

	private long _lastDrivingDataTime = 0L;
	private boolean _fuelcutOccured = false;
	private boolean _dpfOccured = false;
	private boolean _audioBTConnected = false;

	/** result of the last vsetup, registered on the server by upload_vsetup */
	private JSONObject _vsetupResult = null;
	/** odometer (m) written by the last vresetodo, -1 when none */
	private long _resetMileage = -1L;

	public CarCloudServiceBackendAppImpl(CarCloudServiceTask servTask, CarCloudServiceTask.CarCloudServiceContext servCtx) {
		_servTask = servTask;
		_servCtx = servCtx;
		_appCtx = servTask.getApplicationContext();

		_vdb = new VehicleDataDB();
		_vdb.open(new LocalStorageDBCreatingHelper(_appCtx, CZApplication.APP_DB_NAME, null, LocalStorageDBCreatingHelper.DBVERSION));

		_uploadManager = new CarCloudRecordUploadManager(_appCtx, _servCtx, _vdb);
		_uploadManager.create();
	}

	public void destroy() {
		stopLocationUpdates();
		_uploadManager.destroy();
		if (_rsyncServant != null) {
			_rsyncServant.destroy();
			_rsyncServant = null;
		}
		_vdb.close();
	}

	////////////////////////////////// backend functions //////////////////////////////////

	/**
	 * Answers null except for read_data_set. An unknown name, or a failure of a synchronous
	 * function, throws, which the binder answers with errcode 1.
	 */
	@Override
	public JSONObject onRequestBackendAppFun(String funname, int funtype, String uuid, JSONObject data) {
		try {
			switch (funname) {
			case "read_data_set":
				return readDataSet(uuid);
			case "reinit_translator":
				reinitTranslator();
				return null;
			case "restruct_vdata":
				restructVehicleData(null);
				return null;
			case "test_translator":
				restructVehicleData(data == null ? null : data.optJSONObject("vdata"));
				return null;
			case "audiobtchanged":
				// the audio device changed: the connection seen so far was another device's
				_audioBTConnected = false;
				connectByAudioBT();
				return null;
			case "audiobt_connect":
				connectByAudioBT();
				return null;
			case "test_audiobt_connected":
				onAudioBTConnectionChanged(null, BluetoothProfile.STATE_CONNECTED);
				return null;
			case "test_audiobt_disconnected":
				onAudioBTConnectionChanged(null, BluetoothProfile.STATE_DISCONNECTED);
				return null;
			case "update_push_token":
			case "rsync":
			case "vsetup":
			case "vcheck":
			case "fvwork":
			case "vresetodo":
			case "upload_vsetup":
				postWork(funname, uuid, data);
				return null;
			default:
				throw new IllegalArgumentException("no func: " + funname);
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	private void postWork(final String funname, final String uuid, final JSONObject data) {
		_servCtx.getSupportHandler().post(new Runnable() {
			@Override
			public void run() {
				runWork(funname, uuid, data);
			}
		});
	}

	private void runWork(String funname, String uuid, JSONObject data) {
		if (funname.equals("update_push_token") || funname.equals("rsync")) {
			try {
				if (funname.equals("rsync")) {
					runRsync(uuid, data);
				}
				else {
					updatePushToken(uuid, data);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// vcheck reports like vsetup; the callers poll these names
		String prefix = funname.equals("vcheck") ? "vsetup" : funname.equals("upload_vsetup") ? "upvsetup" : funname;
		putStatus(prefix + ".done", 0);
		putStatus(prefix + ".step", 0);
		try {
			String resultdata = null;
			if (funname.equals("fvwork")) {
				resultdata = findVehicle(prefix);
			}
			else if (funname.equals("vresetodo")) {
				resetODO(data);
			}
			else if (funname.equals("upload_vsetup")) {
				resultdata = uploadVehicleSetup(prefix);
			}
			else {
				resultdata = runVehicleSetup(prefix, data == null ? new JSONObject() : data, funname.equals("vsetup"));
			}
			finishWork(prefix, 0, null, resultdata);
		}
		catch (CZWebMethod.InvokeFailException e) {
			e.printStackTrace();
			// ScrConfigModifyDeviceRegDistanceActivity shows the text after "invoke fail:"
			finishWork(prefix, e.getErrCode() != 0 ? e.getErrCode() : 99, "invoke fail:" + e.getErrMsg(), null);
		}
		catch (Exception e) {
			e.printStackTrace();
			finishWork(prefix, 1, e.getMessage() != null ? e.getMessage() : e.toString(), null);
		}
	}

	/** results first, done last: the callers read the results once done is 1 */
	private void finishWork(String prefix, int resultval, String resultdesc, String resultdata) {
		putStatus(prefix + ".resultval", resultval);
		putStatus(prefix + ".resultdesc", resultdesc);
		putStatus(prefix + ".resultdata", resultdata);
		putStatus(prefix + ".done", 1);
	}

	private void putStatus(String key, Object value) {
		JSONHelper.silentPut(_servCtx.getStatusProp(), key, value);
	}

	/**
	 * A copy of one property set of the service, by the names getVehicleProperty uses plus the
	 * synced, cfg and sta sets; any other name is a section of the last vehicle data.
	 */
	private JSONObject readDataSet(String name) throws JSONException {
		if (name == null) {
			throw new IllegalArgumentException("no data set name");
		}
		JSONObject src;
		switch (name) {
		case "user": src = _servCtx.getServerSyncedUserProp(); break;
		case "vehicle": src = _servCtx.getServerSyncedVehicleProp(); break;
		case "oilprice": src = _servTask._serverOilPriceProp; break;
		case "servspec": src = _servCtx.getServerSyncedServiceSpecProp(); break;
		case "cfg": src = _servCtx.getConfigProp(); break;
		case "sta": src = _servCtx.getStatusProp(); break;
		case "vdata": src = _servCtx.getCurrentBTVehicleProp(); break;
		case "vprofile": src = _servCtx.getCurrentBTDeviceProp(); break;
		case "trip_global": src = _servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_GLOBAL); break;
		case "trip_ignition": src = _servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_IGNITION); break;
		case "trip_today": src = _servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_TODAY); break;
		case "location": src = _servCtx.getCurrentBTDeviceLocationProp(); break;
		case "trouble": src = _servTask._dataVehicleTroubleProp; break;
		default:
			JSONObject raw = _servCtx.getCurrentBTRawVehileData();
			if (!raw.has(name)) {
				throw new IllegalArgumentException("no data set: " + name);
			}
			return new JSONObject().put(name, new JSONObject(raw.toString()).get(name));
		}
		return new JSONObject(src.toString());
	}

	/** translation set of the synced vehicle, as requestService(22) does */
	private void reinitTranslator() {
		JSONObject vehicle = _servCtx.getServerSyncedVehicleProp();
		_servCtx.getBTCommHandler().reinitTrans(vehicle.optInt("vpuid", -1), vehicle.optInt("vtransparam", -1), String.format("vinfo.vpcode:%s;", vehicle.optString("vpcode")));
	}

	/**
	 * Translates vdata (by default the last vehicle data) again and hands it to the comm handler
	 * to be processed like a polled packet (COMMPROC_UPDATEVDATA).
	 */
	private void restructVehicleData(JSONObject vdata) throws Exception {
		CommHandler ch = _servCtx.getBTCommHandler();
		if (vdata == null) {
			String last = ch.getLastReceivedVehicleSyncData();
			vdata = new JSONObject(last != null ? last : _servCtx.getCurrentBTRawVehileData().toString());
		}
		if (vdata.length() == 0) {
			return;
		}
		ch.translateVehicleData(vdata);
		Message msg = ch.obtainMessage(CommHandler.COMMPROC_UPDATEVDATA);
		Bundle bundle = new Bundle();
		bundle.putString("vdata", vdata.toString());
		msg.setData(bundle);
		ch.sendMessage(msg);
	}

	private void runRsync(String cmd, JSONObject params) {
		if (_rsyncServant == null) {
			// made on the support thread, whose looper the servant (a Handler) takes
			_rsyncServant = new RsyncServantV2(ICruzplusService.class, _appCtx, _servCtx.getConfigProp().optString("cfg.query_addr"));
		}
		_rsyncServant.onRequestRsyncServ(cmd, params != null ? params : new JSONObject());
	}

	/** API session: geniesession, else the VMS usersession */
	private String apiSession() {
		JSONObject user = _servCtx.getServerSyncedUserProp();
		return user.optString("geniesession", user.optString("usersession", null));
	}

	/** usersession and usersid: the account part of every request of the backend app */
	private JSONObject userParams() throws JSONException {
		return new JSONObject()
				.put("usersession", apiSession())
				.put("usersid", _servCtx.getServerSyncedUserProp().optString("usersid", null));
	}

	private void updatePushToken(String token, JSONObject data) throws Exception {
		JSONObject params = userParams().put("push_token", token);
		if (data != null) {
			params.put("app", data.optString("app", null)).put("appid", data.optString("appid", null));
		}
		GenieMethodInvokeHelper.invokeJSONMethod("https://" + _servCtx.getConfigProp().optString("cfg.query_addr") + "/v21/account.json.jsp",
				new JSONObject().put("reqid", "update_push_token").put("params", params));
		// the launcher compares this with the current token
		_servCtx.getServerSyncedUserProp().put("push_token", token);
		CarCloudServiceTaskSupporter.saveServerSyncedProps(_servTask, "user");
	}

	private JSONObject invokeVehicleMethod(String svcid, JSONObject params) throws Exception {
		JSONObject ret = CZWebMethodLib.invokeJSONMethod(_servCtx.getICruzplusService(), svcid, new JSONObject().put("params", params));
		if (ret == null) {
			throw new CZWebMethod.InvokeFailException(99, "no response");
		}
		return ret;
	}

	private void checkLinked() throws IOException {
		if (_servCtx.getStatusProp().optInt("comm_linked") != 1) {
			throw new IOException("장치가 연결되어 있지 않습니다.");
		}
	}

	/**
	 * vsetup/vcheck: downloads the vehicle script of vpcode, sets the translator for it and writes
	 * the script to the device. vsetup keeps the result for upload_vsetup.
	 */
	private String runVehicleSetup(String prefix, JSONObject data, boolean keep) throws Exception {
		checkLinked();
		JSONObject vehicle = _servCtx.getServerSyncedVehicleProp();
		JSONObject sta = _servCtx.getStatusProp();
		String vpcode = data.optString("vpcode", vehicle.optString("vpcode", null));
		// vsetup passes the code set as text, vcheck as an object
		JSONObject vcodeset = data.optJSONObject("vcodeset");
		if (vcodeset == null && data.has("vcodeset")) {
			vcodeset = new JSONObject(data.getString("vcodeset"));
		}

		putStatus(prefix + ".step", 1);
		JSONObject ret = invokeVehicleMethod("j.vscript", userParams()
				.put("vpcode", vpcode)
				.put("vcodeset", vcodeset)
				.put("devname", sta.optString("sta.devcode", null))
				.put("dver", sta.optInt("sta.devver")));
		vpcode = ret.optString("vpcode", vpcode);
		int vpuid = ret.optInt("vpuid", -1);
		int vtransparam = ret.optInt("vtransparam", -1);

		putStatus(prefix + ".step", 2);
		CommHandler ch = _servCtx.getBTCommHandler();
		ch.reinitTrans(vpuid, vtransparam, String.format("vinfo.vpcode:%s;", vpcode));

		putStatus(prefix + ".step", 3);
		Object vexscript = ret.opt("vexscript");
		JSONObject vexObj = vexscript instanceof JSONObject ? (JSONObject) vexscript : JSONHelper.silentCreateJSONObject(ret.optString("vexscript", null));
		JSONObject exprop = vexObj.optJSONObject("exprop");
		String czscript = exprop == null ? null : exprop.optString("czscript", null);
		if (czscript != null && czscript.length() > 0) {
			ch.writeMultilineCOMM(czscript, 1);
		}

		JSONObject result = new JSONObject()
				.put("vpcode", vpcode)
				.put("vpuid", vpuid)
				.put("vtransparam", vtransparam)
				.put("vehiclename", data.optString("vehiclename", null))
				.put("vcodeset", vcodeset);
		if (keep) {
			_vsetupResult = result;
		}
		return result.toString();
	}

	/** fvwork: finds the account's vehicle that this device was registered with */
	private String findVehicle(String prefix) throws Exception {
		JSONObject sta = _servCtx.getStatusProp();
		String devserial = sta.optString("sta.devserial", null);
		String devaddr = sta.optInt("sta.temp_connect") == 1 ? sta.optString("sta.temp_devaddr", null) : null;

		putStatus(prefix + ".step", 1);
		JSONObject ret = invokeVehicleMethod("list_vehicle", userParams());
		JSONArray vehicles = ret.optJSONArray("vehicles");
		for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
			JSONObject v = vehicles.optJSONObject(i);
			if (v == null) continue;
			if ((devserial != null && devserial.equals(v.optString("devserial", null)))
					|| (devaddr != null && devaddr.equalsIgnoreCase(v.optString("devaddr", "")))) {
				return new JSONObject()
						.put("vehicleid", v.optString("vehicleid", null))
						.put("vpcode", v.optString("vpcode", null))
						.put("vehiclename", v.optString("vehiclename", null))
						.put("vcodeset", v.optJSONObject("vcodeset"))
						.toString();
			}
		}
		throw new Exception("차량을 자동으로 식별하지 못했습니다.");
	}

	/** vresetodo: writes the odometer (m) to the device where its odotype reads it */
	private void resetODO(JSONObject data) throws Exception {
		long mileage = data == null ? -1L : data.optLong("mileage", -1L);
		if (mileage < 0) {
			throw new IllegalArgumentException("no mileage");
		}
		checkLinked();
		String key = _servCtx.getCurrentBTDeviceProp().optInt("odotype") == 0 ? "pdata.odometer" : "vodo0.sodo";
		String reply = _servCtx.getBTCommHandler().writeCOMM(String.format(Locale.US, "*set %s=%d\r", key, mileage));
		if (reply == null || !reply.startsWith("+")) {
			throw new IOException("주행거리 설정 실패 (" + reply + ")");
		}
		_resetMileage = mileage;
	}

	/** upload_vsetup: registers (or updates) the vehicle of this device on the server */
	private String uploadVehicleSetup(String prefix) throws Exception {
		JSONObject vehicle = _servCtx.getServerSyncedVehicleProp();
		JSONObject sta = _servCtx.getStatusProp();
		JSONObject setup = _vsetupResult != null ? _vsetupResult : new JSONObject();
		String vehicleid = vehicle.optString("vehicleid", null);
		String dname = _servCtx.getCurrentBTDeviceProp().optString("dname", sta.optString("sta.devcode", null));
		JSONObject params = userParams()
				.put("vehicleid", vehicleid)
				.put("vpcode", setup.optString("vpcode", vehicle.optString("vpcode", null)))
				.put("vcodeset", setup.optJSONObject("vcodeset"))
				.put("vehiclename", setup.optString("vehiclename", null))
				.put("devname", dname)
				.put("dname", dname)
				.put("devtype", vehicle.optString("devtype", "cruzplus"))
				.put("devaddr", sta.optInt("sta.temp_connect") == 1 ? sta.optString("sta.temp_devaddr", null) : vehicle.optString("devaddr", null))
				.put("devserial", sta.optString("sta.devserial", null))
				.put("dver", sta.optInt("sta.devver"))
				.put("accessid", vehicle.optString("accessid", null));
		if (_resetMileage >= 0) {
			params.put("mileage", _resetMileage);
		}

		putStatus(prefix + ".step", 1);
		JSONObject ret = invokeVehicleMethod(vehicleid == null ? "j.regvehicle" : "j.updatevehicle", params);
		return new JSONObject()
				.put("vehicleid", ret.optString("vehicleid", vehicleid))
				.put("created", ret.optBoolean("created", false))
				.toString();
	}

	////////////////////////////////// audio BT, power //////////////////////////////////

	/** Called for headset and ACL events of the car audio device (cfg.bt_audio_sid). */
	public void onAudioBTConnectionChanged(BluetoothDevice dev, int state) {
		if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
			_audioBTConnected = true;
			connectByAudioBT();
		}
		else if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
			_audioBTConnected = false;
		}
	}

	/** cfg.bt_autoconnect: the dongle is connected while the car audio is connected */
	private void connectByAudioBT() {
		if (!_audioBTConnected || _servCtx.getConfigProp().optInt("cfg.bt_autoconnect", 0) != 1) {
			return;
		}
		if (_servCtx.getServerSyncedVehicleProp().optString("vehicleid", null) == null) {
			return;
		}
		// only from the ready state, as onStartCommand
		if (_servCtx.getStatusProp().optInt("comm.state") == CommHandler.COMMSTATE_READY) {
			_servCtx.getBTCommHandler().sendEmptyMessage(CommHandler.COMMPROC_START_CONNECT);
		}
	}

	/** External power (the car's charger): records are uploaded at the fast pace while it lasts. */
	@Override
	public void onGlobalPowerStateChanged(boolean powerConnected) {
		// CarCloudRecordUploadManager: 3 fast, 2 normal scheduling
		_uploadManager.changeUploadSchedulingMode(powerConnected ? 3 : 2, false);
	}

	////////////////////////////////// device events //////////////////////////////////

	@Override
	public void onDeviceEvent_Linked(String category, int deviceIdx) {
		if (_servCtx.getConfigProp().optInt("cfg.valarm.connected") == 1) {
			sound(R.raw.ding2_40, audioFlags(false));
		}
	}

	@Override
	public void onDeviceEvent_Unlinked() {
		stopLocationUpdates();
		if (_servCtx.getConfigProp().optInt("cfg.valarm.disconnected") == 1) {
			voice(0, "차량과 연결이 끊어졌습니다.", audioFlags(false) | InteractiveServiceManager.FLAG_VIBRATION);
		}
	}

	/**
	 * The device's history after a (re)connection: each record is stored as a trip, the newest
	 * one becomes the vehicle status. Null comes for a temporary connection.
	 */
	@Override
	public void onDeviceEvent_Synced(JSONArray hs) {
		if (hs == null || hs.length() == 0) {
			return;
		}
		try {
			JSONObject newest = null;
			for (int i = 0; i < hs.length(); i++) {
				JSONObject rec = hs.optJSONObject(i);
				if (rec == null) continue;
				putTrip(rec, null);
				if (newest == null || rec.optLong("sts") > newest.optLong("sts")) {
					newest = rec;
				}
			}
			if (newest != null) {
				updateVehicleStatus(tsidOf(newest), (newest.optInt("flags") & 0x08) != 0, null, null, mileageOf(newest));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		_uploadManager.commit();
	}

	////////////////////////////////// driving events //////////////////////////////////

	/** vstatus is the device's current record (hs[0]); null (a simulated start) uses trip_ignition. */
	@Override
	public void onVehicleEvent_DrivingStart(JSONObject vstatus) {
		JSONObject rec = vstatus != null ? vstatus : currentTrip();
		_fuelcutOccured = false;
		_dpfOccured = false;
		if (rec != null) {
			startLocationUpdates();
			try {
				String tsid = putTrip(rec, "y");
				long dduid = putDrivingData(tsid, rec);
				updateVehicleStatus(tsid, true, dduid, null, mileageOf(rec));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (voiceEnabled() && _servCtx.getConfigProp().optInt("cfg.engstart.voice_notice.enable") == 1) {
			notifyDrivceStartByVoice();
		}
		runEngineStartApp();
	}

	/** driving goes on after a reconnection: the trip is stored and recording resumes */
	@Override
	public void onVehicleEvent_ResumeDriving(JSONObject vstatus) {
		startLocationUpdates();
		_lastDrivingDataTime = 0L;
		try {
			putTrip(vstatus, "y");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every packet while driving: fuel-cut and DPF changes are noticed at once; a driving point is
	 * stored every cfg.interval_locdata ms.
	 */
	@Override
	public void onVehicleEvent_Driving(JSONObject driving) {
		checkDrivingEvents();
		long interval = Math.max(1000L, _servCtx.getConfigProp().optLong("cfg.interval_locdata", 10000L));
		if (driving == null || System.currentTimeMillis() - _lastDrivingDataTime < interval) {
			return;
		}
		try {
			String tsid = putTrip(driving, "y");
			long dduid = putDrivingData(tsid, driving);
			updateVehicleStatus(tsid, true, dduid, null, mileageOf(driving));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The trip ends: last point, parking place, status, then the notice and the upload. */
	@Override
	public void onVehicleEvent_DrivingStop(JSONObject vstatus) {
		JSONObject rec = vstatus != null ? vstatus : currentTrip();
		if (rec != null) {
			try {
				String tsid = putTrip(rec, "n");
				long dduid = putDrivingData(tsid, rec);
				long pkuid = putParkingData(tsid, rec);
				updateVehicleStatus(tsid, false, dduid, pkuid, mileageOf(rec));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopLocationUpdates();
		JSONObject cfg = _servCtx.getConfigProp();
		if (voiceEnabled() && cfg.optInt("cfg.engstop.voice_notice.enable") == 1) {
			StringBuilder sb = new StringBuilder("시동이 꺼졌습니다.");
			double price = fuelUnitCost();
			if (rec != null && cfg.optInt("cfg.engstop.voice_notice.current_cost") == 1 && price > 0) {
				sb.append(String.format(Locale.US, " 이번 주행 거리는 %.1f킬로미터, 주행 비용은 약 %d원입니다.",
						rec.optLong("dist") / 1000.0, Math.round(price * rec.optLong("fco") / 1000000000.0)));
			}
			voice(0, sb.toString(), audioFlags(cfg.optInt("cfg.engstop.voice_notice.byspeakerphone") == 1));
		}
		_uploadManager.commit();
	}

	/* the dongle reports no body events */
	@Override
	public void onVehicleEvent_Lock() {}

	@Override
	public void onVehicleEvent_Unlock() {}

	@Override
	public void onVehicleEvent_DoorOpen() {}

	@Override
	public void onVehicleEvent_DoorClose() {}

	/** fuel-cut (cfg.drvevent.fuelcut.enable) and DPF regeneration (cfg.drvevent.dpf_notice.*) */
	private void checkDrivingEvents() {
		JSONObject vdata = _servCtx.getCurrentBTVehicleProp();
		JSONObject cfg = _servCtx.getConfigProp();

		boolean fuelcut = vdata.optInt("fuelcut") == 1;
		if (fuelcut != _fuelcutOccured) {
			_fuelcutOccured = fuelcut;
			if (cfg.optInt("cfg.drvevent.fuelcut.enable") == 1) {
				if (fuelcut) onVehicleEvent_FuelcutOccured();
				else onVehicleEvent_FuelcutReleased();
			}
		}

		boolean dpf;
		if (cfg.optInt("cfg.drvevent.dpf_notice.by_temperature") == 1) {
			dpf = vdata.optInt("dpf_exhast_tmp") >= cfg.optInt("cfg.drvevent.dpf_notice.temperature", 550);
		}
		else {
			dpf = vdata.optInt("dpf_regen") == 1;
		}
		if (dpf != _dpfOccured) {
			_dpfOccured = dpf;
			if (voiceEnabled() && cfg.optInt("cfg.drvevent.dpf_notice.enable") == 1) {
				if (dpf) onVehicleEvent_DPFOccured();
				else onVehicleEvent_DPFReleased();
			}
		}
	}

	////////////////////////////////// local store //////////////////////////////////

	private int vehicleUid() {
		return _servCtx.getConfigProp().optInt("@vehicleuid");
	}

	private JSONObject currentTrip() {
		JSONObject trip = _servCtx.getCurrentBTVehicleTripProp(CarCloudServiceTask.CarCloudServiceContext.DRIVING_TRIPTYPE_IGNITION);
		return trip.has("sts") ? trip : null;
	}

	private static String tsidOf(JSONObject rec) {
		return rec.optString("tsid", Long.toString(rec.optLong("sts")));
	}

	private static long mileageOf(JSONObject rec) {
		return rec.optLong("sdst") + rec.optLong("dist");
	}

	/** price per litre as the fuel price setting says, 0 when unknown */
	private double fuelUnitCost() {
		try {
			return Math.max(0, OilPriceHelper.getOilPriceByLocalSetup(_servCtx.getICruzplusService()));
		}
		catch (Exception e) {
			return 0;
		}
	}

	/** last vehicle data without the raw device sections */
	private JSONObject vehicleJSONData() throws JSONException {
		JSONObject jd = new JSONObject(_servCtx.getCurrentBTRawVehileData().toString());
		jd.remove("hs");
		jd.remove("trip");
		jd.remove("vimage");
		jd.remove("crmsgs");
		return jd;
	}

	/**
	 * Upserts the trip of a device record with the fuel price, fuel type and current position
	 * (the upload reads them from raw_data). running null takes the record's flags.
	 */
	private String putTrip(JSONObject rec, String running) throws JSONException {
		JSONObject trip = new JSONObject(rec.toString());
		JSONObject loc = _servCtx.getCurrentBTDeviceLocationProp();
		trip.put("tsid", tsidOf(rec));
		trip.put("x_fuelunitcost", (int) fuelUnitCost());
		trip.put("x_fueltype", _servCtx.getServerSyncedVehicleProp().optInt("fueltype"));
		trip.put("lati", loc.optDouble("lati", 999.0));
		trip.put("longi", loc.optDouble("longi", 999.0));
		trip.put("alti", loc.optDouble("alti", 999.0));
		trip.put("speed", _servCtx.getCurrentBTVehicleProp().optInt("speed"));
		if (running != null) {
			trip.put("running", running);
		}
		return _vdb.putTripData(vehicleUid(), trip);
	}

	/** a full ('f') driving point: position, speed and the vehicle data as jsondata */
	private long putDrivingData(String tsid, JSONObject rec) throws JSONException {
		JSONObject loc = _servCtx.getCurrentBTDeviceLocationProp();
		JSONObject dd = new JSONObject()
				.put("tsid", tsid)
				.put("ddtype", "f")
				.put("lati", loc.optDouble("lati", -1.0))
				.put("longi", loc.optDouble("longi", -1.0))
				.put("alti", loc.optDouble("alti", -1.0))
				.put("gspeed", loc.optInt("gspeed"))
				.put("speed", _servCtx.getCurrentBTVehicleProp().optInt("speed"))
				.put("ts", rec.optInt("ts"))
				.put("dist", rec.optLong("dist"))
				.put("fco", rec.optLong("fco"))
				.put("jsondata", vehicleJSONData());
		_lastDrivingDataTime = System.currentTimeMillis();
		JSONObject jd = dd.getJSONObject("jsondata"), vems2 = jd.optJSONObject("vems2"), dpf = jd.optJSONObject("vdpf0");
		if (dpf == null) dpf = new JSONObject(); // without it the DPF values are 0
		if (vems2 != null) { // the reference values the report and the fuel and DPF cards read, as a download of the trip writes them
			_vdb.runSQLUpdate("replace into drivingdata_ref (vehicleuid,tsid,ts,dist,speed,rval_fuel,rval_batt,rval_dpf,percent_dpf,tval_dpf,dval_dpf) values (?,?,?,?,?,?,?,?,?,?,?)",
					new String[]{Integer.toString(vehicleUid()), tsid, dd.getString("ts"), dd.getString("dist"), dd.getString("speed"),
							Double.toString(vems2.optDouble("ftnk_cur", 0)), Double.toString(vems2.optDouble("bsize", 0)), Double.toString(dpf.optDouble("amnt_g", 0)),
							Integer.toString(dpf.optInt("percent", 0)), Double.toString(dpf.optDouble("exhast_tmp", 0)), Long.toString(dpf.optLong("drv_dst", 0))});
		}
		return _vdb.addDrivingData(vehicleUid(), dd);
	}

	/** where the trip ended; pkts is the end time in seconds since 2000 */
	private long putParkingData(String tsid, JSONObject rec) {
		JSONObject loc = _servCtx.getCurrentBTDeviceLocationProp();
		double lati = loc.optDouble("lati", -1.0);
		double longi = loc.optDouble("longi", -1.0);
		String addr = lati > 0 && longi > 0 ? CarCloudServiceTaskSupporter.getGeoTextAddress(_appCtx, lati, longi, Locale.KOREA) : null;
		String vuid = Integer.toString(vehicleUid());
		_vdb.runSQLUpdate("replace into parkingdata (vehicleuid,tsid,pkts,textaddr,textlang,lati,longi,alti,parkingdate,raw_data,gmt) "
				+ "values (?,?,?,?,?,?,?,?,datetime('now','localtime'),?,?)",
				new String[]{
						vuid, tsid, Long.toString(rec.optLong("sts") + rec.optLong("ts")), addr, "ko",
						Double.toString(lati), Double.toString(longi), Double.toString(loc.optDouble("alti", -1.0)),
						rec.toString(), Double.toString(CarCloudServiceTaskSupporter.getGMTOffset())
				});
		return Long.parseLong(_vdb.runSQLSelectFirstValue("select uid from parkingdata where vehicleuid=? and tsid=?", new String[]{vuid, tsid}));
	}

	/** one status row a vehicle; a null dduid or pkuid keeps the stored one */
	private void updateVehicleStatus(String tsid, boolean running, Long dduid, Long pkuid, long mileage) throws JSONException {
		String vuid = Integer.toString(vehicleUid());
		String[] binds = new String[]{
				tsid, running ? "y" : "n",
				dduid == null ? null : dduid.toString(), pkuid == null ? null : pkuid.toString(),
				Long.toString(mileage), vehicleJSONData().toString(),
				Double.toString(CarCloudServiceTaskSupporter.getGMTOffset()), vuid
		};
		int cnt = _vdb.runSQLUpdate("update vehiclestatus set tsid=?,running=?,dduid=coalesce(?,dduid),pkuid=coalesce(?,pkuid),mileage=?,jsondata=?,"
				+ "touchdate=datetime('now','localtime'),gmt=?,updatedate=datetime('now','localtime') where vehicleuid=?", binds);
		if (cnt == 0) {
			_vdb.runSQLUpdate("insert into vehiclestatus (tsid,running,dduid,pkuid,mileage,jsondata,touchdate,gmt,vehicleuid) "
					+ "values (?,?,coalesce(?,0),coalesce(?,0),?,?,datetime('now','localtime'),?,?)", binds);
		}
	}

	/** JFUNCODE_TEST_ROLLBACKDRIVINGDATA: the newest count trips and their points are uploaded again */
	public void testRollbackDrivingData(int count) {
		String vuid = Integer.toString(vehicleUid());
		String[] binds = new String[]{vuid, vuid, Integer.toString(count)};
		_vdb.runSQLUpdate("update drivingdata set synced='n' where vehicleuid=? and tsid in "
				+ "(select tsid from tripdata where vehicleuid=? order by startdate desc limit ?)", binds);
		_vdb.runSQLUpdate("update tripdata set synced='n' where vehicleuid=? and tsid in "
				+ "(select tsid from tripdata where vehicleuid=? order by startdate desc limit ?)", binds);
		_uploadManager.commit();
	}

	@Override
	public void uploadCommit() {
		_uploadManager.commit();
	}

	////////////////////////////////// position //////////////////////////////////

	/** cfg.gps.*: the phone's position feeds CarCloudServiceTask.onLocationChanged while driving */
	private void startLocationUpdates() {
		JSONObject cfg = _servCtx.getConfigProp();
		if (_locationListener != null || cfg.optInt("cfg.gps.enable", 1) != 1) {
			return;
		}
		try {
			String provider = cfg.optInt("cfg.gps.type") == 0 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			LocationManager lm = (LocationManager) _appCtx.getSystemService(Context.LOCATION_SERVICE);
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					_servTask.onLocationChanged(location);
				}
			};
			lm.requestLocationUpdates(provider, Math.max(1000L, cfg.optLong("cfg.interval_locdata", 10000L)), 0f, listener,
					_servCtx.getSupportHandler().getLooper());
			_locationManager = lm;
			_locationListener = listener;
			_servTask.onLocationChanged(lm.getLastKnownLocation(provider));
		}
		catch (Exception e) {
			// no permission or no such provider: driving is stored without a position
			e.printStackTrace();
		}
	}

	private void stopLocationUpdates() {
		if (_locationListener != null) {
			try {
				_locationManager.removeUpdates(_locationListener);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			_locationListener = null;
		}
	}

	////////////////////////////////// notices //////////////////////////////////

	private boolean voiceEnabled() {
		return _servCtx.getConfigProp().optInt("cfg.voice.enable", 1) == 1;
	}

	/** through the car audio when cfg.bt_audio_enable is set */
	private int audioFlags(boolean speakerPhone) {
		int flags = 0;
		if (_servCtx.getConfigProp().optInt("cfg.bt_audio_enable") == 1) {
			flags |= InteractiveServiceManager.FLAG_BTAUDIO;
		}
		if (speakerPhone) {
			flags |= InteractiveServiceManager.FLAG_SPEAKERPHONE | InteractiveServiceManager.FLAG_FORCELY_SPEAKERMODE;
		}
		return flags;
	}

	/** sound 0 plays ding2_40, 1 plays ding (InteractiveServiceManager.invokeVoiceAlarm) */
	private void voice(int sound, String text, int flags) {
		InteractiveServiceManager ism = _servCtx.getInteractiveServiceManager();
		if (ism != null) {
			ism.invokeVoiceAlarm(sound, text, flags);
		}
	}

	private void sound(int rawid, int flags) {
		InteractiveServiceManager ism = _servCtx.getInteractiveServiceManager();
		if (ism != null) {
			ism.invokeSoundAlarm(rawid, flags);
		}
	}

	/** cfg.engstart.run_app.*: the chosen app is started with the engine */
	private void runEngineStartApp() {
		JSONObject cfg = _servCtx.getConfigProp();
		String pkgname = cfg.optString("cfg.engstart.run_app.pkgname", null);
		if (cfg.optInt("cfg.engstart.run_app.enable") != 1 || pkgname == null || pkgname.length() == 0) {
			return;
		}
		try {
			Intent intent = _appCtx.getPackageManager().getLaunchIntentForPackage(pkgname);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_appCtx.startActivity(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** parts whose distance or time limit is within their alert range (vitemstatus_ver2) */
	private int partsDueCount() {
		try {
			String cnt = _vdb.runSQLSelectFirstValue("select count(*) from vitemstatus_ver2 a, vehiclestatus b where a.vehicleuid=b.vehicleuid and a.vehicleuid=? and ("
					+ "(a.checkeddis=1 and (a.user_life_dis-(b.mileage/1000-a.distance))<=a.alertdis) or "
					+ "(a.checkedts=1 and (a.user_life_ts*30-(julianday('now')-julianday(a.changedate)))<=a.alertts*30))",
					new String[]{Integer.toString(vehicleUid())});
			return cnt == null ? 0 : Integer.parseInt(cnt);
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** The engine-start notice (also the settings' voice test). */
	public void notifyDrivceStartByVoice() {
		JSONObject cfg = _servCtx.getConfigProp();
		String vehiclename = _servCtx.getServerSyncedVehicleProp().optString("vehiclename", null);
		StringBuilder sb = new StringBuilder("시동이 걸렸습니다. ");
		if (vehiclename != null) {
			sb.append(vehiclename).append("와 연결되었습니다. ");
		}
		if (cfg.optInt("cfg.engstart.voice_notice.parts") == 1) {
			int due = partsDueCount();
			if (due > 0) {
				sb.append(String.format(Locale.US, "점검이나 교환이 필요한 부품이 %d개 있습니다. ", due));
			}
		}
		sb.append("안전 운전 하세요.");
		voice(0, sb.toString(), audioFlags(false));
	}

	@Override
	public void onTestSpeaking() {
		voice(0, "카클라우드 음성 안내입니다.", audioFlags(false));
	}

	public void onVehicleEvent_FuelcutOccured() {
		sound(R.raw.ding, audioFlags(false));
	}

	public void onVehicleEvent_FuelcutReleased() {
		sound(R.raw.ding2_40, audioFlags(false));
	}

	public void onVehicleEvent_DPFOccured() {
		voice(1, "DPF 재생이 시작되었습니다. 재생이 끝날 때까지 주행을 계속해 주세요.", audioFlags(false));
	}

	public void onVehicleEvent_DPFReleased() {
		voice(0, "DPF 재생이 끝났습니다.", audioFlags(false));
	}

	public void onVehicleEvent_TestSound() {
		sound(R.raw.ding2_40, audioFlags(false));
	}
}
