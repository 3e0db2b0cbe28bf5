/*
 * Implements the vehicle service's AIDL stub (ICruzplusService.Stub) by forwarding every call to
 * the CarCloudServiceTask it was built with. Property reads and writes go straight into that
 * task's shared JSONObject maps: status, config, four server-synced domains and seven vehicle data
 * domains. Connection and sync actions are queued as messages on the task's comm handler, or
 * posted as runnables on its support handler. requestService maps numeric request types to these
 * actions, and JSONFunRequest maps function codes to map edits, database queries and backend app
 * calls, returning a JSON string. Clients register callbacks in the task's broadcast manager,
 * which this code also uses to push event codes back to them.
 */
package com.miletec.carcloud.serv;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 차량 서비스 정의(바인더)
public class ICarCloudServiceImpl extends ICruzplusService.Stub
{
	/**
	 * The log tag is the runtime class name, so a subclass would log under its own name.
	 */
	private final String TAG = getClass().getName();

	/**
	 * Function codes accepted by JSONFunRequest; any code not handled there yields errcode 1 with
	 * "no func".
	 */
	private final static int JFUNCODE_PUTSYNCEDSTRSTRINGVALUE=128;
	private final static int JFUNCODE_PUTSYNCEDSTRINTVALUE=129;
	private final static int JFUNCODE_REMOVE_CFGVALUE=130;
	private final static int JFUNCODE_SAVE_CFG=131;
	private final static int JFUNCODE_SAVE_SYNCEDPROPERTIES=132;
	private final static int JFUNCODE_REMOVE_STATUSVALUE=133;
	
	public final static int	 JFUNCODE_TEST_ROLLBACKDRIVINGDATA=148;

	/**
	 * Selects the query in JSONFunRequest that joins tripdata and drivingdata rows for one
	 * vehicle.
	 */
	public final static int JFUNCODE_RUN_VDATAQUERY=149;

	private final static int JFUNCODE_RUN_SQLUPDATE=152;
	private final static int JFUNCODE_RUNS_SQLQUERY=153;
	private final static int JFUNCODE_BACKENDAPP_REQUEST=154;
	private final static int	 JFUNCODE_RUNS_SQLQUERY_WITH_DIETRET=155;

	/**
	 * All state this binder reads or writes lives in the task: its property maps, handlers,
	 * backend app and callback manager.
	 */
	private CarCloudServiceTask _servTaskInstance;
	private Context 			_context;

	/**
	 * The same task is stored as the Context, so this assignment compiles only because
	 * CarCloudServiceTask is a Context subclass.
	 */
	public ICarCloudServiceImpl( CarCloudServiceTask servTask ){
		_servTaskInstance = servTask;
		_context = servTask;
	}

	@Override
	public void registerCallback(ICruzplusServiceCallback cb) throws RemoteException
	{
		// A null callback is ignored rather than passed to the broadcast manager.
		if ( cb != null ) {
			_servTaskInstance._callbackBRManager.register(cb);
		}
	}

	@Override
	public void unregisterCallback(ICruzplusServiceCallback cb) throws RemoteException
	{
		if ( cb != null ) {
			_servTaskInstance._callbackBRManager.unregister(cb);
		}
	}

	@Override
	public void requestService( int reqType, String info ) throws RemoteException
	{
		// Connect and disconnect each accept two codes (1/273 and 2/274); a reqType with no case
		// does nothing.
		switch ( reqType ) {
			// connect request, optionally with a temporary "temp@retry|addr|accessid|contype" setting
			case 1:
			case 273:
				// Example: "temp@3|dev|acc|bt" loses its five-character prefix and splits on the
				// escaped pipe into ["3","dev","acc","bt"]. The first token must parse as an
				// integer, and fewer than four tokens throws an index error; either failure drops
				// the whole temporary setting.
				if ( info != null && info.startsWith("temp@" ) ) {
					String[] tokens = info.substring(5).split("\\|");

					info.indexOf('|');
					try {
						Integer.parseInt(tokens[0]);
						String tmpMacAddress = tokens[1];
						String tmpAccessId = tokens[2];
						String tmpConType = tokens[3];

						_servTaskInstance._staProp.put("sta.temp_connect",1);
						_servTaskInstance._staProp.put("sta.temp_devaddr",tmpMacAddress);
						_servTaskInstance._staProp.put("sta.temp_accessid",tmpAccessId);
						_servTaskInstance._staProp.put("sta.temp_contype",tmpConType);
					}
					catch (Exception ex) {
						// Removing all four keys keeps the status map from holding part of a
						// temporary setting after a failure.
						ex.printStackTrace();
						_servTaskInstance._staProp.remove("sta.temp_connect");
						_servTaskInstance._staProp.remove("sta.temp_devaddr");
						_servTaskInstance._staProp.remove("sta.temp_accessid");
						_servTaskInstance._staProp.remove("sta.temp_contype");
					}
					finally {
					}
				}
				else {
					// A plain connect clears any earlier temporary setting so it does not carry
					// over into this connect.
					_servTaskInstance._staProp.remove("sta.temp_connect");
					_servTaskInstance._staProp.remove("sta.temp_devaddr");
					_servTaskInstance._staProp.remove("sta.temp_accessid");
					_servTaskInstance._staProp.remove("sta.temp_contype");
				}
				// Pending idle and connect messages are dropped before one new connect is queued,
				// so repeated requests collapse into a single START_CONNECT.
				_servTaskInstance._commHandler.removeMessages(CommHandler.COMMPROC_NONE);
				_servTaskInstance._commHandler.removeMessages(CommHandler.COMMPROC_START_CONNECT);
				_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.COMMPROC_START_CONNECT);
				break;

			// disconnect request
			case 2:
			case 274:
				Log.e(TAG,"request DISCONNECT");
				_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.COMMPROC_DISCONNECT);
				break;
			// Persists the server-synced, device vehicle and config maps through the supporter.
			case 10:
				CarCloudServiceTaskSupporter.saveServerSyncedProps(_servTaskInstance);
				CarCloudServiceTaskSupporter.saveDeviceVehicleProps(_servTaskInstance);
                CarCloudServiceTaskSupporter.saveCfgProp(_servTaskInstance);
				break;
			// Rebuilds config defaults in memory only; nothing is saved here, so case 10 is needed
			// to persist them.
			case 11:
				JSONHelper.clear(_servTaskInstance._cfgProp);
				CarCloudServiceTaskSupporter.buildDefaultConfigProperties(_context, _servTaskInstance._cfgProp);
				break;
			// Full reset: both cleared maps are rebuilt from defaults before REINITVDATA is
			// queued, so the handler sees the fresh maps when the message is processed.
			case 6:
				CarCloudServiceTaskSupporter.clearServerSyncedProps(_servTaskInstance);
				CarCloudServiceTaskSupporter.clearDeviceVehicleProps(_servTaskInstance);
				JSONHelper.clear(_servTaskInstance._staProp);
                JSONHelper.clear(_servTaskInstance._cfgProp);
                CarCloudServiceTaskSupporter.buildDefaultStatusProperties(_servTaskInstance, _servTaskInstance._staProp);
				CarCloudServiceTaskSupporter.buildDefaultConfigProperties(_servTaskInstance, _servTaskInstance._cfgProp);
				_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.COMMPROC_REINITVDATA);
				break;
			case 18:
				_servTaskInstance._commHandler.requestFullQuery();
				break;
			case 43:
				// Passes true only when info equals "1"; null or any other string passes false.
				_servTaskInstance.bgNotiON( "1".equals(info) );
				break;
			case 15:
				// Cases 15 and 16 run the driving stop/start event on the support handler, then
				// broadcast 8 or 7 from the same runnable, so clients are notified only after the
				// backend has handled the event.
				_servTaskInstance._supportHandler.post(new Runnable()
				{
					@Override
					public void run() {
						_servTaskInstance._backendApp.onVehicleEvent_DrivingStop(null);
						_servTaskInstance._callbackBRManager.broadcastMessage(8, null);
					}
				});
				break;
			case 16:
				_servTaskInstance._supportHandler.post(new Runnable()
				{
					@Override
					public void run() {
						_servTaskInstance._backendApp.onVehicleEvent_DrivingStart(null);
						_servTaskInstance._callbackBRManager.broadcastMessage(7, null);
					}
				});
				break;
			case 21:
				_servTaskInstance._backendApp.notifyDrivceStartByVoice();
				break;
			// Case 22 treats info as an optional override for the transfer parameter. Null or
			// non-numeric info gives -1, and any negative value falls back to the server vehicle
			// "vtransparam" (default -1). For example, "5" passes 5 and "x" passes vtransparam.
			// With vpcode "AB1" the third argument is "vinfo.vpcode:AB1;"; a missing vpcode gives
			// "vinfo.vpcode:;".
			case 22:
			{
				int rcve;
				try {
	    			rcve = info!=null ? Integer.parseInt(info) : -1;
				}
				catch (Exception ex) {
					rcve = -1;
				}
	    		JSONObject servInfoJSONObj = _servTaskInstance._serverVehicleProp;
	    		_servTaskInstance._commHandler.reinitTrans(servInfoJSONObj.optInt("vpuid",-1),rcve>=0 ? rcve : servInfoJSONObj.optInt("vtransparam",-1),String.format("vinfo.vpcode:%s;",servInfoJSONObj.optString("vpcode")));
			}
			break;
			// Cases 23 to 25 take "key=value": 23 stores an int in config, 24 a string in config,
			// 25 a string in status. The split is at the first '=', so "a=b=c" gives key "a" and
			// value "b=c". Input without '=' is ignored, and null info or a non-integer value in
			// case 23 is swallowed by the catch.
			case 23:
			try {
				int kinx = info.indexOf('=');
				if ( kinx != -1 )
					_servTaskInstance._cfgProp.put(info.substring(0,kinx), Integer.parseInt(info.substring(kinx+1)) );
			}
			catch (Exception ex) {
			}
			finally {
			}
			break;
			case 24:
			try {
	    		int kinx = info.indexOf('=');
				if ( kinx != -1 )
					_servTaskInstance._cfgProp.put(info.substring(0,kinx), info.substring(kinx+1));
				
			}
			catch (Exception ex) {
			}
			finally {
			}
			break;
			case 25:
			try {
	    		int kinx = info.indexOf('=');
				if ( kinx != -1 )
					_servTaskInstance._staProp.put(info.substring(0,kinx), info.substring(kinx+1));
			}
			catch (Exception ex) {
			}
			finally {
			}
			break;
			// Cases 26 to 31 call the backend app directly on the calling thread, unlike 15 and
			// 16, which post to the support handler.
			case 26:
				_servTaskInstance._backendApp.onTestSpeaking();
				break;
			case 27:
				_servTaskInstance._backendApp.onVehicleEvent_FuelcutOccured();
				break;
			case 28:
				_servTaskInstance._backendApp.onVehicleEvent_FuelcutReleased();
				break;
			case 29:
				_servTaskInstance._backendApp.onVehicleEvent_DPFOccured();
				break;
			case 30:
				_servTaskInstance._backendApp.onVehicleEvent_DPFReleased();
				break;
			case 31:
				_servTaskInstance._backendApp.onVehicleEvent_TestSound();
				break;
		}
	}


	@Deprecated
	@Override
	public String getSyncedServerProperty(String spropDomain,String pname) throws RemoteException
	{
		// Returns the same value as getSyncedServerStringProperty.
		return getSyncedServerStringProperty(spropDomain,pname);
	}

	@Override
	public String getSyncedServerStringProperty(String spropDomain,String pname) throws RemoteException
	{
		// "user", "vehicle", "oilprice" and "servspec" select one of four server maps, and any
		// other domain returns null. spropDomain must not be null, because equals is called on it.
		// A missing name returns null; a non-string value is converted to its string form.
		JSONObject obj = spropDomain.equals("user") ? _servTaskInstance._serverUserProp : spropDomain.equals("vehicle") ? _servTaskInstance._serverVehicleProp : spropDomain.equals("oilprice") ? _servTaskInstance._serverOilPriceProp : spropDomain.equals("servspec") ? _servTaskInstance._serverServSpecProp : null;
		return obj == null ? null : obj.optString(pname,null);
	}

	
	@Override
	public void setSyncedServerProperties( String spropDomain,String serverSpecJSONData ) throws RemoteException
	{
		// The new JSON is parsed before the map is cleared, so invalid input leaves the old
		// contents in place. An unknown domain is ignored.
		JSONObject obj = spropDomain.equals("user") ? _servTaskInstance._serverUserProp : spropDomain.equals("vehicle") ? _servTaskInstance._serverVehicleProp : spropDomain.equals("oilprice") ? _servTaskInstance._serverOilPriceProp : spropDomain.equals("servspec") ? _servTaskInstance._serverServSpecProp : null;
		if ( obj != null ) {
			try {
				JSONObject newObj = new JSONObject(serverSpecJSONData);
				JSONHelper.clear(obj);
				JSONHelper.softCopy(obj,newObj);
			}
			catch (JSONException ex) {
				ex.printStackTrace();
				try {
					// On a parse failure, the domain and error message are merged into the
					// existing map under "jsonerr_domain" and "jsonerr_cause".
					JSONObject xobj = new JSONObject();
					xobj.put("jsonerr_domain",spropDomain);
					xobj.put("jsonerr_cause",ex.getMessage());
					JSONHelper.softCopy(obj,xobj);
				}
				catch (Exception _ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	

	@Override
	public void updateSyncedServerProperties(String spropDomain, String specJSONData) throws RemoteException
	{
		try {
			// Unlike setSyncedServerProperties, this merges into the existing map without clearing
			// it; an unknown domain parses but changes nothing, and errors are only logged.
			JSONObject trObj = new JSONObject(specJSONData);
			if ( spropDomain.equals("user") )
				JSONHelper.softCopy( _servTaskInstance._serverUserProp, trObj );
			else if ( spropDomain.equals("vehicle") )
				JSONHelper.softCopy(_servTaskInstance._serverVehicleProp,trObj);
			else if ( spropDomain.equals("oilprice") )
				JSONHelper.softCopy(_servTaskInstance._serverOilPriceProp,trObj);
			else if ( spropDomain.equals("servspec") )
				JSONHelper.softCopy(_servTaskInstance._serverServSpecProp,trObj);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
		}
	}

	@Override
	public String getLastReceivedVehicleSyncData() throws RemoteException
	{
		return _servTaskInstance._commHandler.getLastReceivedVehicleSyncData();
	}


	@Override
	public String getLastReceivedVehicleFullQuerySyncData() throws RemoteException {
		return _servTaskInstance._commHandler.getLastReceivedVehicleFullQuerySyncData();
	}

	@Override
	public void commitAll() throws RemoteException {
		// Hands the commit to the backend app's uploadCommit.
		_servTaskInstance._backendApp.uploadCommit();
	}

	@Override
	public String getCfgStringProperty(String pname) throws RemoteException {
		return _servTaskInstance._cfgProp.optString(pname,null);
	}

	@Override
	public String[] getCfgPropertyKeys() throws RemoteException
	{
		// The array is sized from length() before iterating. If iteration yields more keys than
		// that, the index overflow is caught and null is returned instead of a partial array.
		String[] ks = new String[_servTaskInstance._cfgProp.length()];
		Iterator it = _servTaskInstance._cfgProp.keys();
		int i=0;
		try {
			while ( it.hasNext() ) {
				ks[i++] = (String) it.next();
			}
			return ks;
		}
		catch (Exception ex) {
			return null;
		}
		finally {
		}
	}

	@Override
	public String[] getSyncedServerPropertyKeys(String prodomain) throws RemoteException {
		// An unknown domain maps to a new empty JSONObject, so the result is an empty array rather
		// than null.
		JSONObject obj = prodomain.equals("user") ? _servTaskInstance._serverUserProp : prodomain.equals("vehicle") ? _servTaskInstance._serverVehicleProp : prodomain.equals("oilprice") ? _servTaskInstance._serverOilPriceProp : prodomain.equals("servspec") ? _servTaskInstance._serverServSpecProp : new JSONObject();
		ArrayList<String> kLIST = new ArrayList<String>();
		Iterator<String> it = obj.keys();

		try {
			while ( it.hasNext() )
				kLIST.add( it.next() );

			String[] mvrets = new String[kLIST.size()];
			kLIST.toArray( mvrets );

			return mvrets;			
		}
		finally {
			// The temporary list is cleared only after the returned array has been filled.
			kLIST.clear();
		}
	}

	@Override
	public String getVehicleProperty(String propDomain,String pname) throws RemoteException
	{
		// Seven vehicle data domains are recognized; any other domain returns null.
		if ( propDomain.equals("vdata") )
			return _servTaskInstance._dataVehicleProp.optString(pname,null);
		else if ( propDomain.equals("vprofile") )
			return _servTaskInstance._dataVehicleProfileProp.optString(pname,null);
		else if ( propDomain.equals("trip_global") )
			return _servTaskInstance._dataTripGlobalProp.optString(pname,null);
		else if ( propDomain.equals("trip_ignition") )
			return _servTaskInstance._dataTripIgnitionProp.optString(pname,null);
		else if ( propDomain.equals("trip_today") )
			return _servTaskInstance._dataTripTodayProp.optString(pname,null);
		else if ( propDomain.equals("location") )
			return _servTaskInstance._dataLocationProp.optString(pname,null);
		else if ( propDomain.equals("trouble") )
			return _servTaskInstance._dataVehicleTroubleProp.optString(pname,null);

		return null;
	}

	@Override
	public String[] getVehiclePropertyKeys(String prodomain) throws RemoteException {
		// Uses the same domain names as getVehicleProperty; an unknown domain yields an empty
		// array.
		JSONObject obj = prodomain.equals("vdata") ? _servTaskInstance._dataVehicleProp : prodomain.equals("vprofile") ? _servTaskInstance._dataVehicleProfileProp : prodomain.equals("trip_global") ? _servTaskInstance._dataTripGlobalProp : prodomain.equals("trip_ignition") ? _servTaskInstance._dataTripIgnitionProp : prodomain.equals("trip_today") ? _servTaskInstance._dataTripTodayProp : prodomain.equals("location") ? _servTaskInstance._dataLocationProp : prodomain.equals("trouble") ? _servTaskInstance._dataVehicleTroubleProp : new JSONObject();
		ArrayList<String> kLIST = new ArrayList<String>();
		Iterator<String> it = obj.keys();

		try {
			while ( it.hasNext() )
				kLIST.add( it.next() );

			String[] mvrets = new String[kLIST.size()];
			kLIST.toArray( mvrets );

			return mvrets;
		}
		finally {
			kLIST.clear();
		}
	}

	@Override
	public String sendVCommMsgs(String msg) throws RemoteException
	{
		try {
			// Each message gets a leading '*' and a trailing carriage return, e.g. "ATZ" becomes
			// "*ATZ\r". Any Throwable, errors included, returns null.
			return _servTaskInstance._commHandler.writeCOMM(String.format("*%s\r",msg));
		}
		catch (Throwable tr) {
			return null;
		}
	}

	@Override
	public void sendCOMMmsgs(String arrOFmsg) throws RemoteException
	{
		// Null or empty input returns without writing or broadcasting anything.
		if ( arrOFmsg == null || arrOFmsg.length() == 0 )
			return;

		String notifiedString = null;
		StringReader sreader = new StringReader(arrOFmsg);
		BufferedReader breader = new BufferedReader(sreader);
		String line=null;

		try {
			// Each non-blank line is trimmed and sent with the same framing, e.g. "A\n\n B "
			// writes "*A\r" then "*B\r". Only the last write's return value is kept and broadcast
			// with code 6; if every line is blank, null is broadcast.
			while ( (line=breader.readLine()) != null ) {
				line = line.trim();
				if ( line.length() > 0 )
					notifiedString = _servTaskInstance._commHandler.writeCOMM(String.format("*%s\r",line));
			}
			_servTaskInstance._callbackBRManager.broadcastMessage(6, notifiedString );
		}
		catch (Throwable tt) {
			tt.printStackTrace();
		}
		finally {
			try { if ( breader != null ) breader.close(); } catch (Exception ex) {}
			try { if ( sreader != null ) sreader.close(); } catch (Exception ex) {}
		}
	}


	@Override
	public int getCfgIntProperty(String cfgpname) throws RemoteException {
		// optInt returns 0 for a missing or non-numeric value, so callers cannot tell a missing
		// key from a stored 0.
		return _servTaskInstance._cfgProp.optInt(cfgpname);
	}


	@Override
	public void setCfgStringProperty(String cfgpname, String cfgpVal)
			throws RemoteException
	{
		// A null name is ignored; a null value makes JSONObject.put remove the key.
		if ( cfgpname == null )
			return;

		try { _servTaskInstance._cfgProp.put(cfgpname,cfgpVal); } catch (Exception ex) {}
	}


	@Override
	public void setCfgIntProperty(String cfgpname, int cfgpVal) throws RemoteException {
		try { _servTaskInstance._cfgProp.put(cfgpname,cfgpVal); } catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public String[] getStaPropertyKeys() throws RemoteException
	{
		String[] ks = new String[_servTaskInstance._staProp.length()];
		Iterator it = _servTaskInstance._staProp.keys();
		int i=0;
		try {
			while ( it.hasNext() ) {
				ks[i++] = (String) it.next();
			}
			return ks;
		}
		catch (Exception ex) {
			return null;
		}
		finally {
		}
	}


	@Override
	public int getStaIntProperty(String pname) throws RemoteException 
	{
		// Returns 0 for a missing or non-numeric value, as getStaLongProperty does.
		return _servTaskInstance._staProp.optInt(pname);
	}

	@Override
	public long getStaLongProperty(String pname) throws RemoteException
	{
		return _servTaskInstance._staProp.optLong(pname);
	}
	
	@Override
	public String getStaStringProperty(String pname) throws RemoteException 
	{
		return _servTaskInstance._staProp.optString(pname,null);
	}

	@Override
	public void setStaStringProperty(String pname, String pval)
			throws RemoteException {
		// A null pval makes JSONObject.put remove the status key rather than store null.
		try { _servTaskInstance._staProp.put(pname,pval); } catch (Exception ex) { ex.printStackTrace(); }		
	}

	@Override
	public void setStaIntProperty(String pname, int pval) throws RemoteException {
		try { _servTaskInstance._staProp.put(pname,pval); } catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void setStaLongProperty(String pname, long pval) throws RemoteException {
		try { _servTaskInstance._staProp.put(pname,pval); } catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void syncVehicleProfile() throws RemoteException {
		// Only queues the profile sync and returns at once; the result arrives through the comm
		// handler.
		_servTaskInstance._commHandler.sendEmptyMessage(CommHandler.COMMPROC_UPDATEPROFILE);
	}

	@Override
	public boolean vehicleConnected() throws RemoteException
	{
		return _servTaskInstance._commHandler.isCommConnected();
	}


	@Override
	public String JSONFunRequest(int funcode, int inarg, int outarg, String arg, String[] marg) throws RemoteException
	{
		// Every result carries "funcode"; query results add "type" with "cnt"/"retlist", "retint"
		// or "retdata". On success the object is serialized with 4-space indentation.
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.put("funcode",funcode);

			switch ( funcode ) {
				case JFUNCODE_REMOVE_STATUSVALUE:
					// arg names the key; removing a key that is absent changes nothing.
					_servTaskInstance._staProp.remove(arg);
					break;
				case JFUNCODE_REMOVE_CFGVALUE:
                    _servTaskInstance._cfgProp.remove(arg);
					break;
				case JFUNCODE_PUTSYNCEDSTRSTRINGVALUE:
					// arg picks the domain, marg[0] is the key and marg[1] the value; an unknown
					// domain is ignored. A null or short marg throws, and the outer catch reports
					// it as errcode 1.
					if ( arg.equals("user") )
						_servTaskInstance._serverUserProp.put(marg[0],marg[1]);
					else if ( arg.equals("vehicle") )
						_servTaskInstance._serverVehicleProp.put(marg[0],marg[1]);
					else if ( arg.equals("oilprice") )
						_servTaskInstance._serverOilPriceProp.put(marg[0],marg[1]);
					else if ( arg.equals("servspec") )
						_servTaskInstance._serverServSpecProp.put(marg[0],marg[1]);
					break;
				case JFUNCODE_PUTSYNCEDSTRINTVALUE:
					// marg[1] must parse as an integer; a NumberFormatException reaches the outer
					// catch as errcode 1.
					if ( arg.equals("user") )
						_servTaskInstance._serverUserProp.put(marg[0],Integer.parseInt(marg[1]));
					else if ( arg.equals("vehicle") )
						_servTaskInstance._serverVehicleProp.put(marg[0],Integer.parseInt(marg[1]));
					else if ( arg.equals("oilprice") )
						_servTaskInstance._serverOilPriceProp.put(marg[0],Integer.parseInt(marg[1]));
					else if ( arg.equals("servspec") )
						_servTaskInstance._serverServSpecProp.put(marg[0],Integer.parseInt(marg[1]));
					break;
				case JFUNCODE_SAVE_CFG:
					CarCloudServiceTaskSupporter.saveCfgProp(_servTaskInstance);
					break;
				case JFUNCODE_TEST_ROLLBACKDRIVINGDATA:
				{
					_servTaskInstance._backendApp.testRollbackDrivingData(inarg);
					break;
				}
				case JFUNCODE_RUN_VDATAQUERY:
				{
					Cursor vdataCur = null;
					// arg is a JSON object whose "vehicleuid" is bound as the query parameter (0
					// if missing) and whose optional "conditions" is appended as SQL text after "
					// and ". arg is parsed before the marg check, so invalid JSON fails even when
					// marg is null. A null marg returns only "funcode".
					JSONObject amarg = new JSONObject(arg);
					// without requested value domains there is nothing to query
					if ( marg == null )
						break;
					try {
						JSONArray outRetList = new JSONArray();
						// Column 2 adds the row's ts in seconds to the trip start, e.g. ts 90
						// gives startdate plus 90 seconds; column 3 adds the row's dist to the
						// trip's sdst, e.g. 1000 + 25 = 1025. Only ddtype 'f' rows are returned,
						// ordered by trip start and then ts.
						vdataCur = _servTaskInstance._backendApp._vdb.runSQLCursorSelect(String.format("select d.uid as dduid,d.ts,datetime(t.startdate ,'+' || d.ts || ' seconds') as drivingdate,t.sdst+d.dist as mileage,d.jsondata from tripdata t,drivingdata d where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=? and ddtype='f' %s order by t.startdate asc,d.ts asc",amarg.has("conditions") ? " and " + amarg.optString("conditions") : ""),new String[]{Integer.toString(amarg.optInt("vehicleuid"))});
						int caughtExCount=0;
						while ( vdataCur.moveToNext() ) {
							String actJSONStr = vdataCur.getString(4);
							JSONObject rto = new JSONObject();
                            rto.put("dduid",vdataCur.getLong(0));
                            rto.put("ts",vdataCur.getLong(1));
							rto.put("drivingdate",vdataCur.getString(2));
							rto.put("mileage",vdataCur.getLong(3));
							// Each requested domain in marg is looked up in the row's jsondata. If
							// that JSON fails to parse, the row is still added with its four base
							// fields, and only the first such failure is logged.
							try {
								JSONObject aJSONObj = new JSONObject(actJSONStr);
								for ( int i=0; i < marg.length; i++ ) {
									rto.put(marg[i],JSONHelper.findValuebyDomain(aJSONObj,marg[i]));
								}
							}
							catch (Exception ex) {
								if ( caughtExCount == 0 )
									ex.printStackTrace();
								caughtExCount++;
							}
							finally {
							}
							outRetList.put(rto);
						}

						retJSONObj.put("cnt",outRetList.length());
						retJSONObj.put("type","list");
						retJSONObj.put("retlist",outRetList);
					}
					finally {
						// The cursor is closed even when building the list throws.
						if ( vdataCur != null )
							try { vdataCur.close(); } catch (Exception ex) {}
					}
					break;
				}
				case JFUNCODE_RUNS_SQLQUERY_WITH_DIETRET:
				{
					retJSONObj.put("type","list");
					JSONArray outRetList = new JSONArray();
					int rcnt = _servTaskInstance._backendApp._vdb.runSQLSelectWithDietRet(outRetList,arg,marg);
					retJSONObj.put("cnt",rcnt);
					// A zero count puts null, which makes JSONObject.put remove "retlist", so the
					// key is absent rather than null.
					if ( rcnt == 0 ) {
						retJSONObj.put("retlist",null);
					}
					else {
						retJSONObj.put("retlist",outRetList);
					}
					break;
				}
				case JFUNCODE_RUNS_SQLQUERY:
				{
					retJSONObj.put("type","list");
					JSONArray outRetList = new JSONArray();
					int rcnt = _servTaskInstance._backendApp._vdb.runSQLSelect(outRetList,arg,marg);
					retJSONObj.put("cnt",rcnt);
					if ( rcnt == 0 ) {
						retJSONObj.put("retlist",null);
					}
					else {
						retJSONObj.put("retlist",outRetList);
					}
					break;
				}
				case JFUNCODE_RUN_SQLUPDATE:
				{
					retJSONObj.put("type","int");
					// The database helper's return value goes out unchanged under "retint".
					int rcnt = _servTaskInstance._backendApp._vdb.runSQLUpdate(arg, marg);
					retJSONObj.put("retint",rcnt);
					break;
				}
				case JFUNCODE_BACKENDAPP_REQUEST:
					// marg is optional: with no elements, both extra arguments are null; marg[0]
					// is passed as a string; marg[1], when present and non-null, is parsed as a
					// JSON object, and a parse failure becomes errcode 1.
					JSONObject amarg = marg == null || marg.length == 0 ? _servTaskInstance._backendApp.onRequestBackendAppFun(arg, inarg, null, null) : _servTaskInstance._backendApp.onRequestBackendAppFun(arg, inarg, marg[0], marg.length < 2 || marg[1]==null ? null : new JSONObject(marg[1]));
					retJSONObj.put("type","object");
					retJSONObj.put("retdata",amarg);
					break;
				default:
					retJSONObj.put("errcode",1);
					retJSONObj.put("errdesc","no func");
					break;
			}
			return retJSONObj.toString(4);
		}
		catch (Exception ex) {
			// Any exception becomes errcode 1 with ex.toString(), while funcode and any fields
			// already added stay in the result; null is returned only if that serialization also
			// fails.
			ex.printStackTrace();
			try {
				retJSONObj.put("errcode",1);
				retJSONObj.put("errdesc",ex.toString());
				String retJSONString = retJSONObj.toString(4);
				return retJSONString;
			}
			catch (JSONException jje) {
				return null;
			}
		}
		finally {
		}
	}
	
	
	public String rawFunGetLastVehicleStatus() {
		return null;
	}
}
