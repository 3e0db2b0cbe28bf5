/*
 * Uploads unsynced trip and driving records from the local vehicle database to a cloud endpoint on
 * a background handler thread. create() starts the thread and schedules the periodic task,
 * commit() and changeUploadSchedulingMode() make it run right away, and destroy() stops it. Each
 * run checks the network and session state, sends the rows of at most one trip through
 * _uploadVehicleData, and marks the sent rows synced. It then reschedules itself with a delay
 * chosen from whether work remains, the failure count and the scheduling mode. The failure counter
 * and the work flag carry over from one run to the next.
 */
package com.miletec.carcloud.serv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.lib.VssHelper.VssWebInvokeFailException;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCloudRecordUploadManager {

    private static final boolean toast_trace = false;
    private static final boolean trace = false;
    private static final String DEFAULT_CLOUDADR = "upload.recordhub.example:22080";
    private static final String DEFAULT_APPDOMAIN = "com.miletec.genie";

    /**
     * Starts in normal scheduling mode with a zero failure count; no thread exists until create()
     * is called.
     */
    public CarCloudRecordUploadManager(Context ctx, CarCloudServiceTask.CarCloudServiceContext servCtx, VehicleDataDB vdb) {
        _ctx = ctx;
        _servCtx = servCtx;
        _schedulingMode = MODE_NORMAL_SCHEDULINGMODE;
        _vdb = vdb;
        _uploadWorkFailCnt = 0;

        _cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**
     * Repeat calls do nothing because of _created. The thread is a daemon at background priority,
     * and the first upload runs after _scheduleTimeMillis, which is 60000 ms at this point.
     */
    public void create() {
        if (_created)
            return;

        HandlerThread handlerThread = new HandlerThread("upload handle thread ", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.setDaemon(true);
        handlerThread.start();

        _uploadHandlerLooper = handlerThread.getLooper();
        _uploadHandler = new Handler(_uploadHandlerLooper);

        _created = true;


        _uploadHandler.postDelayed(_task_schedule, _scheduleTimeMillis);
    }

    /**
     * Cancels the pending task and quits the looper; nulling _uploadHandler makes a task that is
     * already running skip its reschedule in the finally block.
     */
    public void destroy() {
        if (_uploadHandlerLooper != null) {
            try {
                _uploadHandler.removeCallbacks(_task_schedule);
                _uploadHandlerLooper.quit();
            } catch (Exception ignored) {
            } finally {
                _uploadHandlerLooper = null;
                _uploadHandler = null;
            }
        }
        _cm = null;
        _ctx = null;
    }

    /**
     * Runs the upload task as soon as the handler is free. create() must have run and destroy()
     * must not have, since _uploadHandler is null otherwise. The task cancels its own queued
     * delayed copy, so calling this does not double the schedule.
     */
    public void commit() {
        _uploadHandler.post(_task_schedule);
    }

    protected Handler _uploadHandler = null;
    /**
     * Stores the mode, which only affects the delay chosen after a run that found no work, and
     * triggers an immediate run through commit().
     */
    public void changeUploadSchedulingMode(int mode, boolean imdtately) {
        _schedulingMode = mode;
        commit();
    }

    private final CarCloudRecordUploadManager _this = this;
    private final static String PUT_JSON_URI = "/vss/base/put.json.jsp";
    private final static int MODE_SLOW_SCHEDULINGMODE = 1;
    private final static int MODE_NORMAL_SCHEDULINGMODE = 2;
    private final static int MODE_FAST_SCHEDULINGMODE = 3;


    private CarCloudServiceTask.CarCloudServiceContext _servCtx;
    private Context _ctx;
    private VehicleDataDB _vdb;
    private SimpleDateFormat _dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String TAG = getClass().getName();
    private Looper _uploadHandlerLooper;
    /**
     * Delay of 60000 ms before the first run; each run overwrites it with the next delay.
     */
    private long _scheduleTimeMillis = 30 * 2000;
    boolean _created = false;
    int _schedulingMode;
    /**
     * Consecutive failure counter. A missing network raises it, capped at 5, and an upload
     * exception raises it without a cap. It resets to 0 after any upload call that returns
     * normally.
     */
    int _uploadWorkFailCnt;
    /**
     * Holds DOING or NOWORK from the last run and decides between the short retry delays and the
     * mode-based delay.
     */
    int _uploadWorkRunning;
    private ConnectivityManager _cm;
    private static final int NOWORK = 0;
    private static final int DOING = 1;



    private Runnable _task_schedule = new Runnable() {
        @Override
        public void run() {
            // Dropping any delayed copy still queued matters when this run was started early by
            // commit().
            if (_uploadHandler != null)
                _uploadHandler.removeCallbacks(_task_schedule);
            try {
                // With no data network the run counts as a failure, but the counter only grows up
                // to 5.
                if (!AppUtils.isDataNetworkAvaible(_cm)) {
                    if (_uploadWorkFailCnt < 5)
                        _uploadWorkFailCnt++;
                    _uploadWorkRunning = NOWORK;
                } else if (_servCtx.getStatusProp().optInt("sta.temp_connect") == 1 ||
                        _servCtx.getServerSyncedUserProp().optString("usersession", "").length() == 0) {
                    // A temporary connection or an empty user session skips the upload without
                    // counting as a failure.
                    _uploadWorkRunning = NOWORK;
                } else {

                    boolean doing = false;
                    try {
                        // Below three consecutive failures up to 20 driving rows go in one
                        // request; from three on, each request carries a single driving row.
                        if (_uploadWorkFailCnt < 3) {
                            doing = _uploadVehicleData(20);
                        } else {
                            doing = _uploadVehicleData(1);
                        }
                        _uploadWorkFailCnt = 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed upload counts as pending work, so the retry uses the short
                        // DOING delays rather than the mode delay.
                        doing = true;
                        _uploadWorkFailCnt++;
                    }

                    if (doing)
                        _uploadWorkRunning = DOING;
                    else
                        _uploadWorkRunning = NOWORK;
                }
            } finally {
                // Guarded so that a run finishing after destroy() does not reschedule.
                if (_uploadHandler != null) {
                    _uploadHandler.removeCallbacks(_task_schedule);

                    // Pending work waits 1 s, or 60 s once more than three failures are in a row.
                    // No work waits 10 s in fast mode and 60 s in any other mode. Example: a
                    // fourth consecutive exception gives _uploadWorkFailCnt 4, so the retry comes
                    // after 60 s and sends one driving row.
                    if (_uploadWorkRunning == DOING) {
                        if (_uploadWorkFailCnt > 3)
                            _scheduleTimeMillis = 1000 * 60 * 1;
                        else
                            _scheduleTimeMillis = 1000 * 1;
                    } else if (_schedulingMode != MODE_FAST_SCHEDULINGMODE) {
                        if (_schedulingMode == MODE_NORMAL_SCHEDULINGMODE)
                            _scheduleTimeMillis = 1000 * 60;
                        else
                            _scheduleTimeMillis = 1000 * 60;
                    } else
                        _scheduleTimeMillis = 1000 * 10;

                    _uploadHandler.postDelayed(_task_schedule, _scheduleTimeMillis);
                }
            }
        }
    };

    /**
     * Sends one request for the oldest unsynced trip of the configured vehicle and returns true
     * when more rows remain to be sent. The key from the service spec is Base64-decoded and passed
     * with the request to VssHelper.invokeWebMethod. JSON errors are rethrown as
     * VssWebInvokeFailException with the request-format code. Rows are marked synced only after
     * the call returns, so an exception leaves them for the next run.
     */
    private boolean _uploadVehicleData(int maxUploadDrivingCount) throws IOException, VssHelper.VssWebInvokeFailException {
        String cloudAddr;
        JSONObject request;
        long sendtimestamp;
        int vehicleUid;
        JSONArray tripdata_jarr;
        JSONArray drivingdata_jarr;

        request = new JSONObject();

        sendtimestamp = System.currentTimeMillis();
        tripdata_jarr = new JSONArray();
        drivingdata_jarr = new JSONArray();

        vehicleUid = _servCtx.getConfigProp().optInt("@vehicleuid");

        JSONObject jobj;
        String vsskey = _servCtx.getServerSyncedServiceSpecProp().optString("vsskey", null);
        byte[] vssentity;
        int rcnt;
        int drcnt;

        try {

            // A missing key is reported as a request-format failure, which the caller counts as a
            // failed run.
            if (vsskey == null) {
                throw new VssWebInvokeFailException(VssWebInvokeFailException.ERRCODE_REQUESTFORMATERROR, "vsskey is null");
            }

            try {
                vssentity = Base64.decode(vsskey, Base64.DEFAULT);
            } catch (Exception ie) {
                ie.printStackTrace();
                throw new VssWebInvokeFailException(VssWebInvokeFailException.ERRCODE_REQUESTFORMATERROR, "base64 error:" + ie.getMessage());
            }

            // At most two unsynced trips are read, oldest first; only the first is sent, and the
            // count tells whether another trip is waiting.
            rcnt = _vdb.runSQLSelect(tripdata_jarr,
                    "select tsid,sts,sdst,sfco,ts,dist,fco,idlfco,idlts,accts,declts,fctts,accfco,running,raw_data," +
                            "x_fuelunitcost,x_fueltype," +
                            "startdate,gmt,createdate,updatedate from tripdata " +
                            "where vehicleuid=? and synced='n' order by startdate asc limit ?",
                    new String[]{Integer.toString(vehicleUid), Integer.toString(2)});

            // No unsynced trip means nothing to do, and the caller then uses the idle delay.
            if (rcnt == 0) {
                return false;
            }
            String vehicleId = _servCtx.getServerSyncedVehicleProp().optString("vehicleid", null);
            jobj = tripdata_jarr.getJSONObject(0);

            String tsid = jobj.optString("tsid", "0");
            String rawdata = jobj.optString("raw_data");
            // raw_data is not sent as it is. It is parsed as JSON, and only its position and speed
            // are copied onto the trip, with 999.0 for a missing coordinate and 0 for a missing
            // speed.
            jobj.remove("raw_data");
            JSONObject tmpjobj = new JSONObject(rawdata);

            jobj.put("lati", tmpjobj.optDouble("lati", 999.0));
            jobj.put("longi", tmpjobj.optDouble("longi", 999.0));
            jobj.put("alti", tmpjobj.optDouble("alti", 999.0));
            jobj.put("speed", tmpjobj.optInt("speed", 0));

            // The driver id is added only when the synced user has one.
            String driver = _servCtx.getServerSyncedUserProp().optString("usersid", null);
            if (driver != null)
                jobj.put("driversid", driver);

            // one row beyond the limit is fetched to tell whether more driving data remains for this trip
            drcnt = _vdb.runSQLSelect(drivingdata_jarr,
                    "select uid,tsid,ddtype,lati,longi,alti,speed,ts,dist,fco,fuelmode,jsondata,createdate from drivingdata " +
                            "where vehicleuid=? and tsid=? and synced='n' order by ts asc limit ?",
                    new String[]{Integer.toString(vehicleUid), tsid, Integer.toString(maxUploadDrivingCount + 1)});

            request.put("params",
                    new JSONObject().put("vehicleid", vehicleId)
                            .put("domain", _servCtx.getServerSyncedVehicleProp().optString("domain", DEFAULT_APPDOMAIN))
                            .put("vaccesskey", _servCtx.getServerSyncedVehicleProp().optString("vaccesskey", null))
            );

            // One extra row came back, so this trip has more driving data. The extra row is
            // dropped and only driving data is sent, leaving the trip unsynced. Example: a limit
            // of 20 queries 21 rows; if 21 return, rows 0 to 19 are sent, while 15 returned rows
            // are all sent together with the trip.
            if (drcnt == maxUploadDrivingCount + 1) {
                drivingdata_jarr.remove(maxUploadDrivingCount);
                request
                        .put("reqid", "drivingdata")
                        .put("drivingdata", drivingdata_jarr);

            } else {
                request
                        .put("reqid", "drivingdata,tripdata")
                        .put("drivingdata", drivingdata_jarr)
                        .put("tripdata", tripdata_jarr);
            }

            // A stored address equal to the specific vss address below is replaced by the default
            // host; the result becomes the host and port of an https URL.
            cloudAddr = _servCtx.getServerSyncedVehicleProp().optString("cloudaddr", DEFAULT_CLOUDADR);
            if (cloudAddr.equals("vss://primary.tripsync.example"))
                cloudAddr = DEFAULT_CLOUDADR;


            JSONObject res = VssHelper.invokeWebMethod("https://" + cloudAddr + PUT_JSON_URI, vssentity, request);

            // Byte counts reported with the response are added to running totals in the shared
            // status properties and then removed from the response object.
            if (res.has("request_length")) {
                int request_length = _servCtx.getStatusProp().optInt("vss.request.total_size", 0);
                _servCtx.getStatusProp().put("vss.request.total_size", request_length + res.optInt("request_length", 0));
                res.remove("request_length");
            }

            // Besides the running total, this records the last received size, the time since
            // sendtimestamp and the time of receipt.
            if (res.has("response_length")) {
                int response_length = _servCtx.getStatusProp().optInt("vss.response.total_size", 0);
                _servCtx.getStatusProp().put("vss.response.total_size", response_length + res.optInt("response_length", 0));

                _servCtx.getStatusProp().put("vss.response.last_recv_size", res.optInt("response_length", 0));
                res.remove("response_length");
                _servCtx.getStatusProp().put("vss.lastcomm.last_recv_elaspedtime_ms", System.currentTimeMillis() - sendtimestamp);
                _servCtx.getStatusProp().put("vss.lastcomm.last_recv_time", _dateTimeFormat.format( new Date()));
            }

            // Builds a comma-separated list of the integer uids just sent for the IN clause of the
            // update.
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < drivingdata_jarr.length(); i++) {
                jobj = drivingdata_jarr.getJSONObject(i);
                if (i != 0) b.append(",");
                b.append(jobj.optInt("uid", 0));
            }

            String sql = String.format("update drivingdata set synced='y' where vehicleuid=? and uid in (%s)", b.toString());
            _vdb.runSQLUpdate(sql, new String[]{Integer.toString(vehicleUid)} );
            b.setLength(0);

            // The trip is marked synced only when all of its driving data fit in this request,
            // that is, when the reqid includes tripdata.
            if (request.optString("reqid", "").contains("tripdata")) {
                sql = String.format("update tripdata set synced='y' where vehicleuid=? and tsid=?");
                _vdb.runSQLUpdate(sql, new String[]{Integer.toString(vehicleUid), tsid} );
            }

            // True when a second trip was found or this trip still has driving rows left. Example
            // with a limit of 20: rcnt 2 and drcnt 5 give true, while rcnt 1 and drcnt 5 give
            // false.
            return (rcnt == 1 && drcnt < maxUploadDrivingCount + 1 ? false : true);
        } catch (JSONException jsone) {
            throw new VssWebInvokeFailException(VssWebInvokeFailException.ERRCODE_REQUESTFORMATERROR, "req json format error:" + jsone.getMessage());
        } catch (VssWebInvokeFailException vwife) {
            throw vwife;
        }
    }

}
