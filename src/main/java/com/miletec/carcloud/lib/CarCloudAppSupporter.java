/*
 * Wraps a remote ICruzplusService and a local SQLiteDBConnection behind static helpers for SQL
 * queries and updates, configuration and status values, synced server properties, and a few HTTPS
 * calls to backend APIs. Many service helpers send an operation code, text and a string array
 * through JSONFunRequest, then hand the JSON reply to one of three parsers. Those parsers turn an
 * errcode field or an unexpected reply shape into CZFunException, and RemoteException is likewise
 * mapped to CZFunException with code REMOTE_EXCEPTION. Vehicle queries resolve a vehicleid to its
 * uid and follow vehiclestatus to the current trip and parking rows. logout and truncateTripData
 * chain several of these calls in a fixed order. The only mutable static state is the cached GMT
 * offset and the two package-priority names used to pick a service intent.
 */
package com.miletec.carcloud.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper.GenieMethodInvokeError;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.StringArrayHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudAppSupporter {
    public static final int MAX_UNSUPPORTED_MONSTERGAUGE_VERSIONCODE = 75;
	/**
	 * Operation codes passed as the first argument of JSONFunRequest; each one selects what the
	 * service does with the remaining int, text and string-array arguments, so the values must
	 * match what the service expects.
	 */
	private static final int JFUNCODE_PUTSYNCEDSTRSTRINGVALUE = 128;
	private static final int JFUNCODE_PUTSYNCEDSTRINTVALUE = 129;
	private static final int JFUNCODE_REMOVE_CFGVALUE = 130;
	private static final int JFUNCODE_SAVE_CFG = 131;
	private static final int JFUNCODE_REMOVE_STATUSVALUE = 133;
	private static final int JFUNCODE_RUNS_SQLQUERY = 153;
    private static final int JFUNCODE_RUNS_SQLQUERY_WITH_DIETRET = 155;
	private static final int JFUNCODE_BACKENDAPP_REQUEST = 154;
	private static final int JFUNCODE_RUN_SQLUPDATE = 152;
	/**
	 * Public so that callers outside this class can issue the same requests;
	 * JFUNCODE_RUN_VDATAQUERY is the code that queryDrivingData sends.
	 */
	public static final int JFUNCODE_RUN_VDATAQUERY = 149;
   	public static final int JFUNCODE_TEST_ROLLBACKDRIVINGDATA = 148;
    public static final String PKGNAME_MONSTERGAUGE = "com.miletec.monstergauge";
    public static final String PKGNAME_CRUZPLUS = "com.miletec.cruzplus";
    public static final String PKGNAME_CARCLOUD = "com.miletec.carcloud";

    public static final String DEVICE_CONNECTION_TYPE_BLE = "ble";
    public static final String DEVICE_CONNECTION_TYPE_BTCLASSIC = "btcls";
    public static final String DEVICE_CONNECTION_TYPE_DUAL = "btdual";

    /**
     * Intent action that getICruzplusServiceIntent looks up when searching installed packages for
     * the service.
     */
    public static final String service_action_name = "com.miletec.cruzplus.serv.ICruzplusService";

	private static final String TAG = CarCloudAppSupporter.class.getSimpleName();
    /**
     * Timezone offset in hours, filled on the first call to getGMTOffset; _gmtOffsetTaken marks
     * that this cached value is valid.
     */
    private static double _gmtOffset;
	static boolean _gmtOffsetTaken = false;

	private static final boolean _trace = false;

	/**
	 * Checked error carrying a numeric code and a description. Helpers raise it with the reply's
	 * own errcode, or with local codes: 2305 for a wrong reply type, 2306 for missing content,
	 * 2307 for non-JSON text, 2309 for a JSON error while reading a row, and 99 in
	 * queryDrivingData.
	 */
	public static class CZFunException extends Exception {
		private static final long serialVersionUID = -369788185244964450L;
		/**
		 * Besides wrapping RemoteException, this code is also used for a null update reply and for
		 * an SQLException in the local queryVehicleUID.
		 */
		public static final int REMOTE_EXCEPTION = 904;
		private int _errcode;
		private String _errdesc;

		public CZFunException(int errcode, String errdesc) {
			_errcode = errcode;
			_errdesc = errdesc;
		}

		public int errCode() {
			return _errcode;
		}

		public String errDesc() {
			return _errdesc;
		}

		/**
		 * Renders as code/description, for example 2306/format error: content not included. The
		 * string is produced before the finally clears the buffer, so the returned value is not
		 * affected.
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			try {
				buffer.append(_errcode).append("/").append(_errdesc);
				return buffer.toString();
			} finally {
				buffer.setLength(0);				
			}
		}
	}

	/**
	 * Null text gives null. An errcode field is raised as CZFunException with that code, or -1 if
	 * it is not an int. Type object yields the retdata object, or null when retdata is absent. Any
	 * other type, including a missing one read as none, raises 2305, and text that is not JSON
	 * raises 2307.
	 */
	private static JSONObject parseJSONFunObjType(String outJSONText)
			throws CZFunException {
		try {
			if (outJSONText != null) {
				JSONObject retObj = new JSONObject(outJSONText);
				if (retObj.has("errcode")) {
					throw new CZFunException(retObj.optInt("errcode", -1),
							retObj.optString("errdesc"));
				}
				if (retObj.optString("type", "none").equals("object")) {
					if (retObj.has("retdata")) {
						return retObj.optJSONObject("retdata");
					} else {
						return null;
					}
				} else {
					throw new CZFunException(2305, String.format(
							"format error: bad return format (expect %s but %s)",
							"object", retObj.optString("type", "none")));
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			throw new CZFunException(2307, "format error: not json format ("+e.toString()+")");
		} finally {
		}
	}

	/**
	 * Parses the integer reply of updates. Unlike the other parsers, a null reply is an error
	 * (REMOTE_EXCEPTION, no return). Any type except object is accepted as long as retint is
	 * present; a missing retint raises 2306, and a non-int retint makes getInt throw, which
	 * surfaces as 2307.
	 */
	private static int parseJSONFunIntType(String outJSONText) throws CZFunException {
		try {
			if (outJSONText != null) {
				JSONObject retObj = new JSONObject(outJSONText);
				if (retObj.has("errcode")) {
					throw new CZFunException(retObj.optInt("errcode", -1),
							retObj.optString("errdesc"));
				}
				if (retObj.optString("type", "none").equals("object")) {
					throw new CZFunException(2305,
							"format error: bad return format (expect object)");
				} else {
					if (retObj.has("retint")) {
						return retObj.getInt("retint");
					} else {
						throw new CZFunException(2306,
								"format error: content not included");
					}
				}
			} else {
				throw new CZFunException(CZFunException.REMOTE_EXCEPTION, "no return");
			}
		} catch (JSONException e) {
			throw new CZFunException(2307, "format error: not json format ("+e.toString()+")");
		} finally {
		}
	}

	/**
	 * A list reply with cnt 0 returns null rather than an empty array, so every caller must test
	 * for null. A missing cnt also reads as 0 through optInt. A nonzero cnt without retlist raises
	 * 2306, and any other type raises 2305.
	 */
	private static JSONArray parseJSONFunListType(String outJSONText) throws CZFunException {
		try {
			if (outJSONText != null) {
				JSONObject retObj = new JSONObject(outJSONText);
				if (retObj.has("errcode")) {
					throw new CZFunException(retObj.optInt("errcode", -1),
							retObj.optString("errdesc"));
				}
				if (retObj.optString("type", "none").equals("list")) {
					if (retObj.optInt("cnt") == 0) {
						return null; 
					}
					if (retObj.has("retlist")) {
						return retObj.optJSONArray("retlist");
					} else {
						throw new CZFunException(2306,
								"format error: contents not included, but cnt!=0");
					}
				} else {
					throw new CZFunException(2305,
							"format error: bad return format (expect list)");
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			throw new CZFunException(2307, "format error: not json format ("+e.toString()+")");
		} finally {
		}
	}
	
	/**
	 * Sends the request with intData 0 and no text, and discards the parsed retdata, so only
	 * errors reach the caller.
	 */
	public static void runBackendAppFun(ICruzplusService service, String req,
			JSONObject inData) throws CZFunException {
		runBackendAppFun(service, req, 0, null, inData);
	}

	/**
	 * The string array is built only when strData or inData is given, as {strData, inData as JSON
	 * text}, and either slot may be null. For example, getSyncedUserProps passes strData user and
	 * no inData, so the service receives {user, null}. A null reply returns null before parsing.
	 */
	public static JSONObject runBackendAppFun(ICruzplusService service,
			String req, int intData, String strData, JSONObject inData)
			throws CZFunException {
		try {
			String strParam1 = (strData != null || inData != null) ? strData
					: null;
			String strParam2 = (strData != null || inData != null) ? (inData != null ? inData
					.toString() : null)
					: null;
			String outJSONText = service.JSONFunRequest(
					JFUNCODE_BACKENDAPP_REQUEST, intData, 0, req,
					(strData != null || inData != null) ? new String[] {
							strParam1, strParam2 } : null);
			if (outJSONText == null) {
				return null;
			}
			return parseJSONFunObjType(outJSONText);
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}

	/**
	 * Pages through tripdata newest first by uid: limit 10 with offset 20 returns the 21st to 30th
	 * most recent rows. An empty page yields null from parseJSONFunListType.
	 */
	public static JSONArray queryTripData(ICruzplusService service, int offset,
			int limit) throws CZFunException {
		try {
			String[] inputParam = null;
			String query = String
					.format("select * from tripdata order by uid desc limit %d offset %d",
							limit, offset);
			String outJSONText;
			outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY, 0, 0,
					query, inputParam);
			return parseJSONFunListType(outJSONText); /* may null */
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}

	/**
	 * Returns the first vehiclestatus row of the vehicle whose vehicleid matches, found through
	 * the vehicles uid subquery. Every exception, including a CZFunException from the parser, is
	 * printed and turned into null, so a missing row and a failed call look the same to the
	 * caller.
	 */
	public static JSONObject queryVehicleStatus(ICruzplusService service,
			String vehicleid) throws CZFunException {
		try {
			JSONArray retlist = null;

			String query = null;
			query =
            "select running,tsid,dduid,pkuid,mileage,touchdate,jsondata,gmt, updatedate,createdate from vehiclestatus where vehicleuid=(select uid from vehicles where vehicleid=?) ";
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, new String[] { vehicleid });
			retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				return retlist.getJSONObject(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Runs the same status query directly on the local connection; any exception is printed and
     * mapped to null.
     */
    public static JSONObject queryVehicleStatus(SQLiteDBConnection db,
            String vehicleid) throws CZFunException {
        try {
            String query = "select running,tsid,dduid,pkuid,mileage,touchdate,jsondata,gmt, updatedate,createdate from vehiclestatus where vehicleuid=(select uid from vehicles where vehicleid=?)";
            JSONObject jo = db.querySingle(query, new String[] { vehicleid });
            return jo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Returns the most recent parkingdata row (highest uid) for the vehicle and trip id, with
	 * parkingdate normalized through SQLite datetime(). Errors and no match both give null.
	 */
	public static JSONObject queryParkingData(ICruzplusService service,
			String vehicleid, String tsid) throws CZFunException {
		try {
			JSONArray retlist = null;
			String query = null;
			query = "select tsid,textaddr,lati,longi,alti,gmt,"
					+ "datetime(parkingdate) as parkingdate from parkingdata "
					+ "where vehicleuid=(select uid from vehicles where vehicleid=?) "
					+ "and tsid=? order by uid desc limit 1";
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, new String[] { vehicleid, tsid });
			retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				JSONObject parkData = retlist.getJSONObject(0);
				return parkData;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Selects the parking row that vehiclestatus.pkuid points at for the given numeric vehicle
     * uid, which is bound as its decimal string. Failures and no match both give null.
     */
    @Deprecated
	public static JSONObject queryLastParkingData(ICruzplusService service,
			int vehicleuid) throws CZFunException {
		try {
			JSONArray retlist = null;
			String query = null;
			query = "select * from (select tsid,textaddr,lati,longi,alti,"
					+ "gmt,"
					+ "datetime(parkingdate) as parkingdate "
					+ " from parkingdata where uid="
					+ "(select pkuid from vehiclestatus where vehicleuid=?)"
					+ ") a";
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, new String[] { Integer.toString(vehicleuid) });
			retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				JSONObject parkData = retlist.getJSONObject(0);
				return parkData;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Runs the pkuid lookup on the local connection and returns what querySingle yields;
     * exceptions are printed and give null.
     */
    public static JSONObject queryLastParkingData(SQLiteDBConnection db,
            int vehicleuid) throws CZFunException {
        try {
            String query =
                    "select * from (select tsid,textaddr,lati,longi,alti,"
                            + "gmt,"
                            + "datetime(parkingdate) as parkingdate "
                            + " from parkingdata where uid="
                            + "(select pkuid from vehiclestatus where vehicleuid=?)"
                            + ") a";
            JSONObject ret = db.querySingle(query,  new String[] { Integer.toString(vehicleuid) });
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Resolves vehicleId to its uid inside the SQL, so a single round trip follows
	 * vehiclestatus.pkuid to the current parking row.
	 */
	public static JSONObject queryLastParkingData(ICruzplusService service,
			String vehicleId) throws CZFunException {
		try {
			JSONArray retlist = null;
			String query = null;
			query = "select * from (select tsid,textaddr,lati,longi,alti,"
					+ "gmt,"
					+ "datetime(parkingdate) as parkingdate "
					+ " from parkingdata where uid="
					+ "(select pkuid from vehiclestatus where vehicleuid=(select uid from vehicles where vehicleid=?))"
					+ ") a";

			String outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, new String[] { vehicleId });
			retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				JSONObject parkData = retlist.getJSONObject(0);
				return parkData;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Sends a JSON text holding vehicleuid as a string and, when given, conditions, together with
     * the vehicle-data operation code; inputParam travels unchanged as the string array. An empty
     * result gives null, and any failure, including an error reply, is rethrown as code 99.
     */
    @Deprecated
	public static JSONArray queryDrivingData(ICruzplusService service,
			String[] inputParam, int vehicleuid, String conditions)
			throws CZFunException {
        JSONObject jo = new JSONObject();
		try {
			jo.put("vehicleuid", Integer.toString(vehicleuid));
			if (conditions != null) {
				jo.put("conditions", conditions);
			}
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUN_VDATAQUERY,
					0, 0, jo.toString(), inputParam);
			JSONArray retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				return retlist;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CZFunException(99, "bad query/response:" + e.getMessage());
		} finally {
		}
	}
	
	/**
	 * Builds the driving track of the vehicle's current trip with two queries. First, the tripdata
	 * row whose tsid equals vehiclestatus.tsid supplies startdate; without that row the method
	 * returns null. Then the drivingdata rows of that trip are read in ts order.
	 */
	public static JSONArray queryLastTrackingData(ICruzplusService service,
			String vehicleId) throws CZFunException {
		try {
			// An unknown vehicleId gives -1, which matches no rows, so the trip lookup finds
			// nothing and the method returns null.
			int vehicleuid = queryVehicleUID(service, vehicleId);

			JSONObject tripData = null;
			JSONObject tmp = runSQLQuerySingle(
					service,
					"select * from (select tsid,sts,datetime(startdate) as startdate"
							+ " from tripdata where vehicleuid=? and tsid="
							+ "(select tsid from vehiclestatus where vehicleuid=?)) a",
					new String[] { Integer.toString(vehicleuid),
							Integer.toString(vehicleuid) });
			if (tmp==null) return null;
			tripData = tmp;
			
			JSONArray drivingData = null;
			// Placeholders bind in order: startdate twice (the echoed column, then the strftime
			// base), then the uid twice. Each drivingdate is startdate plus ts seconds, so a row
			// with ts 90 is dated 90 seconds after the trip start.
			String query = "select * from (select tsid,lati,longi,alti,speed,gspeed,ts,"
					+ "? as startdate,datetime(strftime('%s',?)+ts"
					+ ",'unixepoch')"
					+ " as drivingdate "
					+ "from drivingdata where vehicleuid=? and tsid="
					+ "(select tsid from vehiclestatus where vehicleuid=?)"
                    + " order by ts) a";
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, new String[] { tripData.optString("startdate"),tripData.optString("startdate"),
							Integer.toString(vehicleuid),
							Integer.toString(vehicleuid) });
			drivingData = parseJSONFunListType(outJSONText);

			if (drivingData != null && drivingData.length() != 0) {
				return drivingData;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the summary row of the vehicle's current trip, whose tsid comes from vehiclestatus,
	 * with startdate normalized and writedate set to startdate plus ts seconds; for example, ts
	 * 600 gives a writedate ten minutes after the start. No match or any error gives null.
	 */
	public static JSONObject queryLastSimpleTripData(ICruzplusService service, String vehicleId) throws CZFunException {
		try {
			int vehicleuid = queryVehicleUID(service, vehicleId);

			JSONObject tripData = null;
			JSONObject tmp = runSQLQuerySingle(
					service,
					"select t.tsid,t.x_fuelunitcost,"
					+ "t.ts,t.sts,t.fco,t.sdst,t.dist,t.ts,"
					+ "datetime(t.startdate) as startdate,"
					+ "datetime(strftime('%s',t.startdate)+t.ts,'unixepoch') as writedate "
					+ "from " + " tripdata t" + " where" + " vehicleuid=? and"
					+ " tsid=(select tsid from vehiclestatus where vehicleuid=?)",
					new String[] { Integer.toString(vehicleuid),
							Integer.toString(vehicleuid) });
			if (tmp==null) return null;
			tripData = tmp;

			return tripData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Runs the same summary lookup on the local connection and adds a drivingdate column with the
	 * same startdate-plus-ts value as writedate, so callers reading either name get that time.
	 */
	public static JSONObject queryLastSimpleTripData(SQLiteDBConnection db, String vehicleId) throws CZFunException {
        try {
            int vehicleuid = queryVehicleUID(db, vehicleId);

            JSONObject tripData = null;
            tripData = db.querySingle(
                    "select t.tsid,t.x_fuelunitcost,"
                            + "t.ts,t.sts,t.fco,t.sdst,t.dist,t.ts,"
                            + "datetime(t.startdate) as startdate,"
                            + "datetime(strftime('%s',t.startdate)+t.ts,'unixepoch') as writedate , "
                            + "datetime(strftime('%s',t.startdate)+t.ts,'unixepoch') as drivingdate "
                            + "from " + " tripdata t" + " where" + " vehicleuid=? and"
                            + " tsid=(select tsid from vehiclestatus where vehicleuid=?)",
                    new String[] { Integer.toString(vehicleuid),
                            Integer.toString(vehicleuid) });

            return tripData;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

	/**
	 * Runs a read query on the service with bound parameters and returns all rows, or null when
	 * there are none; error replies propagate as CZFunException.
	 */
	public static JSONArray runSQLQuery(ICruzplusService service, String query,
			String[] inputParam) throws CZFunException {
		try {
			String outJSONText =
			service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, inputParam);
			JSONArray ret = parseJSONFunListType(outJSONText);
			return ret;
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

    /**
     * Runs the query on the local connection; an SQLException from the connection is passed
     * through rather than wrapped.
     */
    public static JSONArray runSQLQuery(SQLiteDBConnection db, String query,
            String[] params) throws SQLException {
        return db.queryAll(query, params);
    }

    /**
     * Sends the separate operation code JFUNCODE_RUNS_SQLQUERY_WITH_DIETRET, but parses the reply
     * as a list just like runSQLQuery.
     */
    public static JSONArray runSQLQueryWithDietReturn(ICruzplusService service, String query,
                                           String[] inputParam) throws CZFunException {
        try {
            String outJSONText =
                    service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY_WITH_DIETRET,
                            0, 0, query, inputParam);
            JSONArray ret = parseJSONFunListType(outJSONText);
            return ret;
        } catch (RemoteException e) {
            throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
        }
    }

    /**
     * Converted columns are written back into the rows of the returned array in place.
     * jsonColumnNames must be non-null whenever rows come back, because its length is read;
     * entries that are not objects are skipped.
     */
    public static JSONArray runSQLQuery(ICruzplusService service, String query,
                                        String[] inputParam, String[] jsonColumnNames) throws CZFunException {
        try {
            String outJSONText =
                    service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
                            0, 0, query, inputParam);
            JSONArray ret = parseJSONFunListType(outJSONText);
            /* per row, the first listed column found is parsed from JSON text into an object */
            if (ret != null) {
                for (int i=0; i<ret.length(); i++) {
                    Object entry = ret.opt(i);
                    if (!(entry instanceof JSONObject)) continue;
                    JSONObject jo = ((JSONObject)entry);
                    // Names are tried in order, and the loop stops at the first one present
                    // whether parsing succeeds or not. With names {jsondata, extra} and a row
                    // holding both, only jsondata is converted; if its text is not a JSON object
                    // it stays a string and extra is not tried.
                    for (int j=0; j<jsonColumnNames.length; j++) {
                        if (jo.has(jsonColumnNames[j])) {
                            try {
                                JSONObject columnObj = new JSONObject(jo.optString(jsonColumnNames[j]));
                                jo.put(jsonColumnNames[j], columnObj);
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                }
            }
            return ret;
        } catch (RemoteException e) {
            throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
        }
    }

	/**
	 * Returns the first row, or null when there are none; optJSONObject also gives null if that
	 * entry is not an object.
	 */
	public static JSONObject runSQLQuerySingle(ICruzplusService service,
			String query, String[] inputParam) throws CZFunException {
		try {
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUNS_SQLQUERY,
					0, 0, query, inputParam);
			JSONArray ret = parseJSONFunListType(outJSONText);
			if (ret != null && ret.length() != 0)
				return ret.optJSONObject(0);
			else
				return null;
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}

    public static JSONObject runSQLQuerySingle(SQLiteDBConnection db, String query,
            String[] params)throws SQLException {
        return db.querySingle(query, params);
    }


	/**
	 * Executes a write statement through the service and returns the retint value of the reply; a
	 * null reply is raised as REMOTE_EXCEPTION.
	 */
	public static int runSQLUpdate(ICruzplusService service, String query,
			String[] inputParam) throws CZFunException {
		try {
			String outJSONText = service.JSONFunRequest(JFUNCODE_RUN_SQLUPDATE,
					0, 0, query, inputParam);
			return parseJSONFunIntType(outJSONText);
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

    /**
     * Local form, returning what db.execute reports and passing SQLException through.
     */
    public static int runSQLUpdate(SQLiteDBConnection db, String query,
            String[] params) throws SQLException {
        return db.execute(query, params);
    }

	/**
	 * Maps a vehicleid to its numeric uid. It returns -1 when no row matches or the row lacks an
	 * int uid. String.format with no arguments leaves the query text unchanged, and the id is
	 * bound as a parameter.
	 */
	public static int queryVehicleUID(ICruzplusService service, String vehicleid) throws CZFunException {
		try {
			JSONArray retlist = null;
			String query = null;
			query = String.format("select uid from vehicles where vehicleid=?");
			String outJSONText = service.JSONFunRequest(
					JFUNCODE_RUNS_SQLQUERY, 0, 0, query,
					new String[] { vehicleid }); 
			retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				return retlist.getJSONObject(0).optInt("uid", -1);
			} else {
				return -1;
			}
		} catch (JSONException e) {
			throw new CZFunException(2309, "json encoding error :" + e.toString());
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, "remote exception");
		}
	}

    /**
     * SQLiteDBConnection oriented.
     */

    public static int queryVehicleUID(SQLiteDBConnection db, String vehicleid) throws CZFunException {
        try {
            String query = null;
            query = String.format("select uid from vehicles where vehicleid=?");
            JSONObject ret = db.querySingle(query, new String[] { vehicleid });
            // A null row gives -1, as in the service variant; an SQLException is reported with the
            // REMOTE_EXCEPTION code.
            if (ret == null) return -1;
            else return ret.optInt("uid", -1);
        } catch (SQLException e) {
            throw new CZFunException(CZFunException.REMOTE_EXCEPTION, "remote exception");
        }
    }


	/**
	 * Reads the current vehicleid from the synced vehicle properties and delegates to the
	 * two-argument form; a RemoteException while reading that id gives null.
	 */
	private static JSONObject queryLastVehicleStatus(ICruzplusService service) throws CZFunException {
		try {
			return queryLastVehicleStatus( service,
					service.getSyncedServerProperty("vehicle", "vehicleid"));
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * Assembles the latest snapshot from the newest tripdata row by uid. If that row has a tsid,
	 * the newest drivingdata row of the trip is added under drivingdata, and, when that exists,
	 * the newest row with positive latitude is added under location. Without a tsid the trip row
	 * is returned alone; with no trips the result is null.
	 */
	private static JSONObject queryLastVehicleStatus(ICruzplusService service, String vehicleId) throws CZFunException {
		try {
			JSONArray retlist = null;
			JSONArray inputParam = null;
			String outJSONText = service.JSONFunRequest(
					JFUNCODE_RUNS_SQLQUERY, 0, 0,
					String.format(
							"select * from tripdata order by uid desc limit %d offset %d",
							1, 0), null);
			retlist = parseJSONFunListType(outJSONText);
			if (retlist != null && retlist.length() != 0) {
				JSONObject vs = retlist.getJSONObject(0);
				String tsid = vs.optString("tsid", null);
				if (tsid == null)
					return vs;

				String queryData = String
						.format("select * from drivingdata where tsid='%s' order by uid desc limit %d offset %d",
								tsid, 1, 0);
				String outJSONText2 = service.JSONFunRequest(
						JFUNCODE_RUNS_SQLQUERY, 0, 0, queryData, null);
				retlist = parseJSONFunListType(outJSONText2);
				if (retlist != null && retlist.length() != 0) {
					final JSONObject drObj = retlist.getJSONObject(0);
					vs.put("drivingdata", drObj);
					// The lati>0 filter skips rows without a positive latitude, so location may
					// come from an earlier row than drivingdata.
					String queryLo = String
							.format("select longi,lati,alti from drivingdata where tsid='%s' and lati>0 order by uid desc limit %d offset %d ",
									tsid, 1, 0);
					String outJSONText3 = service.JSONFunRequest(
							JFUNCODE_RUNS_SQLQUERY, 0, 0, queryLo, null);
					retlist = parseJSONFunListType(outJSONText3);
					if (retlist != null && retlist.length() != 0) {
						final JSONObject loObj = retlist.getJSONObject(0);
						vs.put("location", loObj);
					}
				}
				return vs;
			} else {
				return null;
			}
		} catch (JSONException e) {
			throw new CZFunException(2309, "json encoding error :" + e.toString());
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}

	/**
	 * Sends the group as text and {key, value as decimal string}. The reply is not examined, so
	 * only transport failures raise CZFunException.
	 */
	public static void putSyncedServerIntProperty(ICruzplusService service, String group, String key, int value) throws CZFunException {
		try {
			@SuppressWarnings("unused")
			String outJSONText = service.JSONFunRequest(
					JFUNCODE_PUTSYNCEDSTRINTVALUE, 0, 0, group, 
					new String[] {key, Integer.toString(value)} );
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} finally {
		}
	}

	/**
	 * Replaces the synced user property group with jo serialized as JSON text; jo must be
	 * non-null.
	 */
	public static void setSyncedUserProps(ICruzplusService service, JSONObject jo) throws CZFunException {
		try {
			service.setSyncedServerProperties("user", jo.toString());
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}
	
	/**
	 * Reads the whole synced user group through the backend read_data_set request with strData
	 * user, returning the retdata object or null.
	 */
	public static JSONObject getSyncedUserProps(ICruzplusService service) throws CZFunException {
       return runBackendAppFun(service, "read_data_set", 0, "user", null);
	} 

	/**
	 * A null property value returns defaultVal, while an empty string is returned as it is.
	 */
	public static String getSyncedUserStringPropValue(ICruzplusService service, String name, String defaultVal) throws CZFunException {
		String v = null;
		try {
			v = service.getSyncedServerProperty("user", name);
			if (v==null) return defaultVal;
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
		return v;
	}

	public static JSONObject getSyncedVehicleProps(ICruzplusService service) throws CZFunException {
       return runBackendAppFun( service, "read_data_set", 0, "vehicle", null);
	} 

	/**
	 * Follows the same rule for the vehicle group: a null value becomes defaultVal.
	 */
	public static String getSyncedVehicleStringPropValue(ICruzplusService service, String name, String defaultVal) throws CZFunException {
		String v = null;
		try {
			v = service.getSyncedServerProperty("vehicle", name);
			if (v==null) return defaultVal;
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
		return v;
	}
	
	/**
	 * Sends the configuration-removal code with the entry name. The reply is ignored, and logout
	 * follows its removals with saveCfg.
	 */
	public static void removeCfgValue(ICruzplusService service, String name) throws CZFunException {
		try {
			@SuppressWarnings("unused")
			String outJSONText = service.JSONFunRequest(
					JFUNCODE_REMOVE_CFGVALUE, 0, 0, name,
					null);	
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

    /**
     * Sends the status-removal code with the name; the reply is ignored, so only a RemoteException
     * is reported.
     */
    public static void removeStatusValue(ICruzplusService service, String name) throws CZFunException {
        try {
            @SuppressWarnings("unused")
            String outJSONText = service.JSONFunRequest(
                    JFUNCODE_REMOVE_STATUSVALUE, 0, 0, name,
                    null);
        } catch (RemoteException e) {
            throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
        }
    }
	
	/**
	 * Reads the value straight from the service interface and only maps RemoteException to
	 * CZFunException.
	 */
	public static int  getCfgIntValue(ICruzplusService service, String name) throws CZFunException {
		try {
			int v = service.getCfgIntProperty(name);
			return v;
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

	public static String getCfgStringValue(ICruzplusService service, String name) throws CZFunException {
		try {
			String v = service.getCfgStringProperty(name);
			return v;
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

	/**
	 * The int and String overloads of setCfgValue and setStaValue call the matching typed setter
	 * on the service. run_reload_syncedVehicleSpec_from_setsat stores JSON text through the String
	 * form of setCfgValue.
	 */
	public static void setCfgValue(ICruzplusService service, String name, int value) throws CZFunException {
		try {
			service.setCfgIntProperty(name, value);
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}

    public static void setStaValue(ICruzplusService service, String name, int value) throws CZFunException {
        try {
            service.setStaIntProperty(name, value);
        } catch (RemoteException e) {
            throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
        }
    }

    public static void setStaValue(ICruzplusService service, String name, String value) throws CZFunException {
        try {
            service.setStaStringProperty(name, value);
        } catch (RemoteException e) {
            throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
        }
    }

	public static void setCfgValue(ICruzplusService service, String name, String value) throws CZFunException {
		try {
			service.setCfgStringProperty(name, value);
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		}
	}

	/**
	 * Use readBannerInfosFromServer instead.
	 * @param gactv
	 * @param userSession
	 * @param vehicleId
	 * @param pcode
	 * @return
	 * @throws IOException
	 * @throws CZFunException
	 */
    @Deprecated
	public static JSONObject xreadBannerInfoFromServer(Activity gactv, String userSession, String vehicleId, String pcode)
			throws IOException, CZFunException {
		// Posts usersession, appid from the app configuration, vehicleid and pcode to the banner
		// API and returns the data object. org.json drops a key that is put with a null value, so
		// a missing appid is omitted. A nonzero rescode raises CZFunException, while an absent
		// rescode reads as 0 and counts as success.
		JSONObject ret = null;
		JSONObject jo = new JSONObject();
		CZApplication app = ((CZApplication) gactv.getApplication());
		try {
			jo.put("usersession", userSession ).put("appid",
					app.getAppCfgStringProperty("appid", null)).put(
					"vehicleid", vehicleId).put("pcode", pcode);
			String vmsServerAddr = "gateway.example";
			JSONObject apiRet = VMSInvokeHelper.invokeJSONFun("https://" + vmsServerAddr
					+ "/vms/api/g/banner", jo);
			int errcode = apiRet.optInt("rescode");
			if (errcode != 0)
				throw new CZFunException(errcode, apiRet
						.optString("resdesc"));
			ret = apiRet.optJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
		}
		return ret;
	}

    /**
     * Sends the same request as xreadBannerInfoFromServer, but reads data as an array, so an
     * object-valued data gives null. A JSONException while building the request also gives null.
     */
    public static JSONArray readBannerInfosFromServer(Activity gactv, String userSession, String vehicleId, String pcode)
            throws IOException, CZFunException {
        JSONArray ret = null;
        JSONObject jo = new JSONObject();
        CZApplication app = ((CZApplication) gactv.getApplication());
        try {
            jo.put("usersession", userSession ).put("appid",
                    app.getAppCfgStringProperty("appid", null)).put(
                    "vehicleid", vehicleId).put("pcode", pcode);
            String vmsServerAddr = "gateway.example";
            JSONObject apiRet = VMSInvokeHelper.invokeJSONFun("https://" + vmsServerAddr
                    + "/vms/api/g/banner", jo);
            int errcode = apiRet.optInt("rescode");
            if (errcode != 0)
                throw new CZFunException(errcode, apiRet
                        .optString("resdesc"));
            ret = apiRet.optJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
        }
        return ret;
    }

    /**
     * Sends the save operation code with no text or parameters. The reply is not read, so only a
     * RemoteException is reported.
     */
    public static void saveCfg(ICruzplusService service)
			throws CZFunException {
		try {
			@SuppressWarnings("unused")
			String outJSONText = service.JSONFunRequest(JFUNCODE_SAVE_CFG,
					0, 0, null, null); 
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

	/**
	 * Issues service request 10 and then sleeps 300 ms before returning. An interrupt during the
	 * sleep is swallowed, so the method still returns normally.
	 */
	public static void saveAll(ICruzplusService service) throws CZFunException {
		try {
			service.requestService(10, null);
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

	/**
	 * Sends the group as text with {key, value}; the reply is not examined.
	 */
	public static void putSyncedServerStringProperty(ICruzplusService service, String group, String key, String value) throws CZFunException {
		try {
			@SuppressWarnings("unused")
			String outJSONText = service.JSONFunRequest(
					JFUNCODE_PUTSYNCEDSTRSTRINGVALUE, 0, 0, group, 
					new String[] {key, value} );
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}

	/**
	 * Wraps any decryption failure as a checked exception that carries the original exception's
	 * text.
	 */
	static class TextEncodeException extends Exception {
		public TextEncodeException( String errmsg ) {
			super(errmsg);
		}
	}

	/**
	 * Base64-decodes ciphertext, decrypts it with the bytes of seed as the AES key under the
	 * provider's default AES transformation, and builds a String from the plaintext with the
	 * platform charset. The key must be 16, 24 or 32 bytes long or init fails. That failure, bad
	 * padding or a Base64 error each become a TextEncodeException.
	 */
	public static String AESDecrypt(String seed, String ciphertext) throws TextEncodeException {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(
					seed.getBytes(), "AES"));
			byte[] result = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));
			
			return new String(result);
		} catch( Exception e) {
			throw new TextEncodeException( e.toString());
		} finally {
		}
	}

	/**
	 * Posts accountsid, usersession, appid and vehicleid to the check-report read API and returns
	 * its data object. A nonzero rescode raises CZFunException, and a JSON build error gives null.
	 */
	@SuppressWarnings("deprecation")
	public static JSONObject vmsReadMyCheckReport(Activity gactv,
			String accountSession, String userSession, String vehicleId) throws CZFunException, IOException {
		JSONObject ret = null;
		JSONObject jo = new JSONObject();
		CZApplication app = ((CZApplication) gactv.getApplication());
		String vmsServerAddr = "gateway.example";
		try {
			jo.put("accountsid", accountSession ).put("usersession", userSession).put(
					"appid", app.getAppCfgStringProperty("appid", null)).put(
					"vehicleid", vehicleId);
			JSONObject apiRet = VMSInvokeHelper.invokeJSONFun("https://" + vmsServerAddr
					+ "/vms/api/d/mycheckreport", jo);
			int errcode = apiRet.optInt("rescode");
			if (errcode != 0)
				throw new CZFunException(errcode, apiRet
						.optString("resdesc"));
			ret = apiRet.optJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
		}
		return ret;
	}

	/**
	 * Sends the report as an indented JSON text field rather than a nested object, so checkReport
	 * must be non-null. A nonzero rescode raises CZFunException, while a JSONException is printed
	 * and the method returns normally.
	 */
	public static void vmsUpdateMyCheckReport( Activity gactv,
			String accountSession, String userSession, String vehicleId, JSONObject checkReport) throws CZFunException, IOException {
		JSONObject jo = new JSONObject();
		CZApplication app = ((CZApplication) gactv.getApplication());
		String vmsServerAddr = "gateway.example";
		try {
			jo.put("accountsid", accountSession ).put("usersession", userSession).put(
					"appid", app.getAppCfgStringProperty("appid", null)).put(
					"vehicleid", vehicleId).put("checkreport",checkReport.toString(4));
			JSONObject apiRet = VMSInvokeHelper.invokeJSONFun("https://" + vmsServerAddr
					+ "/vms/api/d/update_mycheckreport", jo);
			int errcode = apiRet.optInt("rescode");
			if (errcode != 0)
				throw new CZFunException(errcode, apiRet
						.optString("resdesc"));
		} catch (JSONException e) {
			e.printStackTrace();
			return ;
		} finally {
		}
	}

	/**
	 * Sends a logout only when a nonempty usersession is stored; otherwise nothing happens. With
	 * terminate set, geniesession and all=true are added. A nonzero rescode raises CZFunException,
	 * a JSONException is ignored, and RemoteException maps to REMOTE_EXCEPTION.
	 */
	public static void serverLogout(ICruzplusService service, boolean terminate)
			throws IOException, CZFunException {
		try {
			String geniesession = service.getSyncedServerProperty("user",
				"geniesession");
			String usersession = service.getSyncedServerProperty("user",
					"usersession");
			if ( usersession!=null && !usersession.equals( "")) {
				JSONObject jo = new JSONObject();
				jo.put("accountsid", "com.miletec.genie").put("sessionid",
						usersession);
				if (terminate) {
					jo.put("geniesession", geniesession).put("all", true);
				}
				String vmsServerAddr = "gateway.example";
				JSONObject jret = VMSInvokeHelper.invokeJSONFun("https://" + vmsServerAddr
						+ "/vms/api/g/logout", jo);
				int errcode = jret.optInt("rescode");
				if (errcode != 0) {
					throw new CZFunException(errcode, jret
							.optString("resdesc"));
				}
			}
		} catch (JSONException e) {
		} catch (RemoteException e) {
			throw new CZFunException(CZFunException.REMOTE_EXCEPTION, e.toString());
		} 
	}
	
	/**
	 * App 로그아웃 시 Genie-Server 내에서 발생하는 작업외, App 레벨에서 발생하는 작업을 기술합니다.
	 * @param service
	 *        전달객체  
	 * @throws CZFunException  비즈니스로직 관련 예외가 발행하면 예외처리합니다.
	 */
	public static void logout(Activity gactv, ICruzplusService service) throws CZFunException, RemoteException {
		// Steps run in order, and a CZFunException or RemoteException from any service call aborts
		// the rest. Only the image deletion loop catches its own errors.
		CZApplication ca = (CZApplication)gactv.getApplication();

		/* remove cached vehicle images */
		try {
			// Matches the vehicle_<id>.png name that run_reload_syncedVehicleSpec_from_setsat
			// downloads. A failure stops this loop but not the logout.
			String[] files = gactv.fileList();
			for (int i=0; i<files.length; i++) {
				if (files[i].startsWith("vehicle_") && files[i].endsWith(".png")) {
					gactv.deleteFile(files[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ca.invalidateCacheData();

		service.requestService(6, null);
		service.requestService(10, null);

		// Clears each table with a separate statement; the returned counts are not used.
		CarCloudAppSupporter.runSQLUpdate(service,"delete from vehicles",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from tripdata",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from drivingdata",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from drivingdata_ref",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from parkingdata",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from vehiclestatus",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from diagdata",new String[0]);
		CarCloudAppSupporter.runSQLUpdate(service,"delete from telediagnostics",new String[0]);
        CarCloudAppSupporter.runSQLUpdate(service,"delete from vitemstatus",new String[0]);
        CarCloudAppSupporter.runSQLUpdate(service,"delete from talkmsgstatus",new String[0]);
        CarCloudAppSupporter.runSQLUpdate(service,"delete from vitemstatus_ver2",new String[0]);

	    // VACUUM runs after all the deletes so that SQLite rebuilds the database file without the
	    // freed pages.
	    runSQLUpdate(service,"VACUUM",new String[0]);

		// Removes the selected vehicle uid and the two sync markers, then issues saveCfg once
		// after all removals.
		CarCloudAppSupporter.removeCfgValue(service,"@vehicleuid");
        CarCloudAppSupporter.removeCfgValue(service, "@spec_synced");
        CarCloudAppSupporter.removeCfgValue(service, "@data_synced");
		CarCloudAppSupporter.saveCfg(service);

        // push_token, appid and inputID are read before the clear and written back afterwards, so
        // they survive it. Sync state restarts with tripdata_synced at 0 and both sync datetimes
        // put as null.
        JSONObject appCfg = ca.getAppCfg();
        String pushToken = appCfg.optString("push_token",null);
        String appid = appCfg.optString("appid",null);
        String inputid = appCfg.optString("inputID",null);
		JSONHelper.clear(ca.getAppCfg());
        JSONHelper.silentPut(appCfg,"push_token",pushToken);
        JSONHelper.silentPut(appCfg,"appid",appid);
        JSONHelper.silentPut(appCfg,"inputID",inputid);
        JSONHelper.silentPut(appCfg,"tripdata_synced",0);
        JSONHelper.silentPut(appCfg,"tripdata_sync_datetime",null);
        JSONHelper.silentPut(appCfg,"drivingdata_sync_datetime",null);
		ca.saveAppCfg();
	}

    /**
     * Deletes driving data and trip data of trips started more than noDecayDays days ago.
     * @param db
     * @throws SQLException
     */
    public static void truncateTripData(SQLiteDBConnection db, int noDecayDays) throws SQLException {
      	// Counts the rows first so the log shows how many will be removed. The cutoff is
      	// DATE('now','-N day'), a date-only value; with noDecayDays 30, trips whose startdate
      	// sorts before that date are affected.
      	JSONObject cnt1 = runSQLQuerySingle(db,String.format(
              "select count(*) as cnt," +
          			"DATE('now','-%d day') as basedate " +
                  "from drivingdata "+
                  "where tsid in (select tsid from tripdata where startdate < DATE('now','-%d day') ) ", noDecayDays, noDecayDays
                  ),new String[] { });
        Log.e(TAG,String.format("delete %d cnt drivingdata before %s",cnt1.optInt("cnt"),cnt1.optString("basedate")));

        // Driving rows are deleted first because they are chosen through their trip's startdate;
        // deleting tripdata first would leave no trips to match them against.
        runSQLUpdate(
                db,
                String.format("delete from drivingdata where " +
                        "tsid in (select tsid from tripdata where" +
                        " startdate < DATE('now','-%d day') ) ",
                        noDecayDays
                ), new String[] {});


      // Counts and deletes trip rows with the same cutoff, only after their driving data is gone.
      JSONObject cnt2 = runSQLQuerySingle(db,String.format("select count(*) as cnt," +
            "DATE('now','-%d day') as basedate " +
            "from tripdata where startdate < DATE('now','-%d day') ", noDecayDays, noDecayDays
      ),new String[] { });
      Log.e(TAG,String.format("delete %d cnt tripdata before %s",cnt2.optInt("cnt"),cnt2.optString("basedate")));

		runSQLUpdate(
                db,
                String.format("delete from tripdata where " +
                        "startdate < DATE('now','-%d day') ", noDecayDays
                ), new String[] {});

	}

    /**
     * Computes the zone's raw offset in hours once and caches it, so daylight saving is not
     * included and later zone changes are not seen. The millisecond offset is cut to whole seconds
     * by integer division and then divided by 3600: 32400000 ms gives 9.0, and 19800000 ms gives
     * 5.5.
     */
    public static double getGMTOffset() {
        if (!_gmtOffsetTaken) {
            _gmtOffsetTaken = true;
            _gmtOffset = new GregorianCalendar().getTimeZone().getRawOffset()/1000;
            _gmtOffset = _gmtOffset/60.0/60.0;
        }
        return _gmtOffset;
    }


    /**
     *
     * @param service
     * @param vcomcmd
     * @return rescode, resdesc, data[[r,c],..]
     */
    public static JSONObject runVScript(ICruzplusService service, String vcomcmd) {
        // Commands are separated by carriage returns. Every path puts rescode, resdesc, data and
        // elasped (milliseconds) into the result.
        String cmds[] = StringArrayHelper.splitWithTrim(vcomcmd, "\r");
        JSONObject jo = new JSONObject();
        JSONArray data = new JSONArray();
        long startTime = System.currentTimeMillis();
        if (cmds != null) {
            String rc="";
            try {
                // Commands are sent one at a time and in order. The first exception stops the run
                // with rescode 1, keeping the {c, r} pairs already collected in data.
                for (int i=0; i<cmds.length; i++) {
                    rc = service.sendVCommMsgs(cmds[i]);
                    data.put(new JSONObject().put("c", cmds[i]).put("r", rc));
                } /* for */

                jo.put("rescode", 0);
                jo.put("resdesc", "ok");
                jo.put("data", data);
            } catch (Exception exception) {
                JSONHelper.silentPut(jo,"rescode",1);
                JSONHelper.silentPut(jo,"resdesc", "comm error:"+exception.getMessage());
                JSONHelper.silentPut(jo,"data", data);
            } finally {
                ;
            }
        } else {
            // A null split result gives rescode 2 with empty data.
            JSONHelper.silentPut(jo,"rescode",2);
            JSONHelper.silentPut(jo,"resdesc", "no cmds");
            JSONHelper.silentPut(jo,"data", data);
        }
        JSONHelper.silentPut(jo,"elasped", System.currentTimeMillis()-startTime);
        return jo;
    }

    /**
     * Package preference used when several packages offer the service: top_priority_packagename
     * first, then second_priority_packagename.
     */
    private static String second_priority_packagename = PKGNAME_CRUZPLUS;
    private static String top_priority_packagename = PKGNAME_CARCLOUD;
    /**
     * 여러개 paccage 가 설치되어 있을 때, 올바른 패키지 하나의 intent 만 리턴하기 위함.
     * @return Intent
     */
    public static Intent getICruzplusServiceIntent(Context context) {
        Intent i = null;
        // Package names are checked only when more than one intent matches. A single match is
        // returned as is, and when no preferred package is present the first intent is used. A
        // null lookup result yields null.
        Intent iz[] = AppHelper.queryExplicitServiceIntents(context, service_action_name );
        if( iz!=null ) {
            if( iz.length > 1 ) {
                for( int j=0; j<iz.length; j++ ) {
                    if( top_priority_packagename.equals( iz[j].getComponent().getPackageName() )) {
                        i = iz[j]; break;
                    }
                }

                if( i==null ) {
                    for( int j=0; j<iz.length; j++ ) {
                        if( second_priority_packagename.equals( iz[j].getComponent().getPackageName() )) {
                            i = iz[j]; break;
                        }
                    }
                }
            }

            if( i==null ) {
                i = iz[0]; /* by default , the very first one */
            }
        }
        return i;
    }

    public static JSONObject run_reload_syncedVehicleSpec_from_setsat(ICruzplusService service,
                                                                      Activity activity,
                                                                    String vpcode,
                                                                    String vehicleId, String userSession) throws RemoteException, IOException, GenieMethodInvokeError {
        // Fetches the spec for vpcode, then the brand info for the brandID in vcodeset. It stores
        // both as configuration text, saves, and downloads the spec's imageURL as
        // vehicle_<vehicleId>.png. The spec returned is the first element of the data array.
        JSONObject jin = new JSONObject();
        JSONHelper.silentPut(jin, "vpcode", vpcode );
        JSONHelper.silentPut(jin, "usersession", userSession );

        try {
            String responseBody = HttpLib.sendHttpPostRequest(String.format("https://%s/api/findVSpec", "spec.example") ,
                    jin);

            JSONObject jo =  new JSONObject(responseBody);
            int errcode = jo.optInt("rescode");
            // A nonzero rescode is raised as GenieMethodInvokeError with the server's description;
            // an absent rescode reads as 0.
            if (errcode != 0)
                throw new GenieMethodInvokeError( errcode, jo.optString("resdesc") );
            JSONObject ret = jo.optJSONArray("data").optJSONObject(0);
            JSONObject vcfgset = jo.optJSONObject("vcodeset");

            {
                String responseBrandBody = HttpLib.sendHttpPostRequest( String.format("https://%s/api/findVBrandInfo", "spec.example"),
                        new JSONObject().put("brandid",vcfgset.optString("brandID")));
                JSONObject bjo = new JSONObject(responseBrandBody);
                // A brand reply with a nonzero rescode or no data stores {}, so such a reply does
                // not stop the spec update.
                setCfgValue( service, "vbrandinfo", bjo.optInt("rescode")==0 && bjo.has("data") ? bjo.optJSONObject("data").toString() : "{}");
            }

            // Both configuration values are set before saveCfg, so a single save covers them.
            setCfgValue(service,"vehiclespec",ret.toString());
            saveCfg(service);

            String imageURL = ret.optString("imageURL");
            String imageFileName = String.format("vehicle_%s.png",vehicleId);
            Log.e(TAG,String.format("image %s loaded from '%s' ",imageFileName,imageURL));

            File downDest = new File(activity.getFilesDir(),imageFileName);
            long startTick = System.currentTimeMillis();

              HttpLib.simpleFileDownloadFromWeb_deprecated(activity, imageURL,  imageFileName, false /* groupfile */, true);
            
            Log.e(TAG,String.format("image download %dms elasped ",(System.currentTimeMillis()-startTick)));

            return ret;

        } catch(CZFunException ce) {
            // Errors are remapped for callers: configuration failures become RemoteException, and
            // HTTP status errors and unparsable replies become IOException.
            throw new RemoteException(ce.getMessage());
        } catch(HttpLib.HttpResponseException httpe ) {
            throw new IOException(String.format("server error: %d error code occured, " +
                    "when findSpec from sesat",httpe.getStatusCode()));

        } catch( JSONException jsone ) {
            jsone.printStackTrace();
            throw new IOException(String.format("server error: sesat return bad format contents when findSpec "));
        }
    }

    /**
     *
     * @return  data ( oil price information )
     * @throws RemoteException
     * @throws IOException
     * @throws GenieMethodInvokeError
     */
	public static JSONObject read_oilprice_from_setsat() throws RemoteException, IOException, GenieMethodInvokeError {
		// Posts an empty JSON object to the oil price API. A nonzero rescode becomes an
		// IOException with the code; otherwise the data object is returned, or null if absent.
		JSONObject jin = new JSONObject();

		try {
			String responseBody = HttpLib.sendHttpPostRequest(String.format("https://%s/api/moilprice", "spec.example"),
                    jin);
			
			JSONObject jo = new JSONObject(responseBody);
			int errcode = jo.optInt("rescode");
			if (errcode != 0)
				throw new IOException(String.format("server error: %s", errcode));

			JSONObject ret = jo.optJSONObject("data");
			return ret;

		} catch (HttpLib.HttpResponseException httpe) {
			throw new IOException(String.format("server error: %d error code occured, "
					+ "when findSpec from sesat", httpe.getStatusCode()));

		} catch (JSONException jsone) {
			jsone.printStackTrace();
			throw new IOException(
					String.format("server error: sesat return bad format contents when findSpec "));
		}
	}

	public static JSONObject run_reload_syncedVehicleProps_from_server(ICruzplusService service,
																	   String vehicleId, String userSession)
			throws RemoteException, IOException, GenieMethodInvokeError {
		// Builds {reqid: vehicle, params: {usersession, vehicleid}} and posts it to the host named
		// by the cfg.query_addr configuration value.
		JSONObject ret = null;
		JSONObject jin = new JSONObject();
		try {
			jin.put("reqid", "vehicle").put("params",
					new JSONObject()
					.put("usersession", userSession)
					.put("vehicleid", vehicleId));

            Log.e(TAG,"vehicleid:"+vehicleId);

			JSONObject jo = GenieMethodInvokeHelper.invokeJSONMethod("https://" + service.getCfgStringProperty("cfg.query_addr")
					+ "/v21/vehicle.json.jsp", jin);
			// The returned vehicle object replaces the synced vehicle group. Service request 10
			// and then the backend reinit_translator request follow, in that order.
			ret = jo.optJSONObject("vehicle");
			service.setSyncedServerProperties("vehicle", ret.toString());
            service.requestService(10,null);
            CarCloudAppSupporter.runBackendAppFun(service,"reinit_translator",null);
			return ret;

		} catch (GenieMethodInvokeError gmie) {
			// Communication I/O failures surface as IOException, and other invoke errors are
			// rethrown as they are. A CZFunException from the service calls becomes a
			// RemoteException.
			if (gmie.getErrCode() == InvokeUtils.INVOKE_FAILCODE_COMMIOERR)
				throw new IOException(gmie.getMessage());
            else
				throw gmie;
		} catch (CZFunException ce) {
			throw new RemoteException(ce.getMessage());

		} catch (JSONException jsone) {
			jsone.printStackTrace();
			throw new IOException(
					String.format("server error: sesat return bad format contents when findSpec "));
		}
	}
	
}
