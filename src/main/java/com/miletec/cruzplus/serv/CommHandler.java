/*
 * Runs the Bluetooth link to a vehicle device on a Looper thread. Each message carries a command
 * (connect, disconnect, destroy, profile refresh, data rebuild), and after the command one step of
 * a state machine runs. The state moves from READY to CONNECTING, where a classic or GATT
 * connection is opened and retried on a timer, and then to EXCHANGE. EXCHANGE sub-states identify
 * the device, authorize it, sync its clock and profile, then poll vehicle data on a
 * self-rescheduling COMMPROC_NONE tick. Poll replies, after optional translation by a native
 * translator, are merged into caller-owned JSON objects and reported through OnCommEventListener.
 * A call-state listener sets a flag that slows polling during calls, and destroy() blocks until
 * the handler thread has processed the destroy command.
 */
package com.miletec.cruzplus.serv;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.miletec.cruzplus.utils.BTClsConnection;
import com.miletec.cruzplus.utils.BTConnection;
import com.miletec.cruzplus.utils.BTEasyDiscoverer;
import com.miletec.cruzplus.utils.BTGattConnection;
import com.miletec.cruzplus.utils.SimpleSOD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are read and written only on the looper thread. The exceptions are _engaged, which
 * telephony callbacks set, and the fields touched by the public request, translate and write
 * methods, which run on their callers' threads. COMMPROC_NONE carries no command; it only advances
 * the state machine, so it serves as the polling tick.
 */
public class CommHandler extends Handler {
    /**
     * 처리할 명령이 없는 상태
     */
    public static final int COMMPROC_NONE               = 0;
    /**
     * 통신 모듈 초기 설정 수행
     */
    public static final int COMMPROC_INITIALIZE         = 1;
    /**
     * 명시적 혹은 내부적인 접속 시작 요청
     */
    public static final int COMMPROC_START_CONNECT      = 2;
    /**
     * 명시적 혹은 내부적인 접속 해제 요청 - 핸들러가 종료하지는 않음.
     */
    public static final int COMMPROC_DISCONNECT         = 3;
    /**
     * COMMPROC_DISCONNECT 와 비슷하지만 차량과의 연결 문제가 의심될 때 사용된다. 이것 역시 핸들러가 종료하지는 않음.
     */
    public static final int COMMPROC_DISCONNECT0        = 4;
    /**
     * 장치에서 차량 프로파일 정보를 다시 읽어온다.
     */
    public static final int COMMPROC_UPDATEPROFILE      = 5;
    /**
     * 내부일 수도 있고 명시적일 수도 있다. COMMPROC_DISCONNECT 와 차이점은 완전히 핸들러를 멈추도록 한다. 핸들러를 종료시키지 않아야 하는 경우는
     * COMMPROC_DISCONNECT 를 사용한다. 
     */
    public static final int COMMPROC_DESTROY            = 6;
    /**
     * 차량 데이터 재구축을 위해 요청되는 명령이다.
     */
    public static final int COMMPROC_UPDATEVDATA        = 8;//jnote 재구축을 위해 다시 요청
    /**
     * 마지막으로 수신한 차량 데이터를 초기화한다.
     */
    public static final int COMMPROC_REINITVDATA        = 9;

    /**
     * Initial value of _commState and _preCommState. No state-machine case handles it, so
     * start-connect requests are ignored and ticks do nothing until INITIALIZE, DISCONNECT or
     * DISCONNECT0 moves the handler to another state.
     */
    public static final int COMMSTATE_NOT_INITIALIZE = -1;
    /**
     * 블루투스 주변기기 스캔과 같은 통신 모듈을 직접적으로 사용하지 않는 시기
     */
    public static final int COMMSTATE_READY          = 0;
    /**
     * 블루투스 접속을 시도하는 상태.
     */
    public static final int COMMSTATE_CONNECTING     = 1;
    /**
     * 블루투스 접속 상태 및 차량과의 데이터 교환 상태.
     */
    public static final int COMMSTATE_EXCHANGE       = 2;

    /**
     * Reset value for the sub-state. It equals COMMSUBSTATE_EXCHANGING_IDENTIFY, so every
     * main-state change, including entry to EXCHANGE, restarts the exchange sequence at
     * identification.
     */
    public static final int COMMSUBSTATE_ZERO = 0;
    /**
     * 장치 식별 작업이 진행중인 상태를 의미한다.
     */
    public static final int COMMSUBSTATE_EXCHANGING_IDENTIFY = 0;
    /**
     * 장치의 접속 권한 부여를 위한 인증 단계.
     */
    public static final int COMMSUBSTATE_EXCHANGING_AUTH     = 1;
    /**
     * 장치의 시간과 차량 시간 동기화 작업이 이루어지는 단계를 의미한다.
     */
    public static final int COMMSUBSTATE_EXCHANGING_SYNCDEV  = 2;
    /**
     * 차량 데이터를 주기적으로 조회하는 단계.
     */
    public static final int COMMSUBSTATE_EXCHANGING_SYNCDATA = 3;
    /**
     * Holding sub-state for temporary connections after authorization. While sta.temp_connect
     * stays 1, the link only gets periodic no-op commands and the profile and time sync never
     * starts.
     */
    public static final int COMMSUBSTATE_EXCHANGING_WAITING  = 5;
    /**
     * Polling pause entered while comm.silent is 1. It ends by itself 10 seconds after
     * comm.silent_reqtime, or at once when the flag is cleared.
     */
    public static final int COMMSUBSTATE_SILENTMODE          = 6;

    private static final String TAG = "CommHandler";
    
    /**
     * Refilled to MAX_VALID_COUNT_OF_TRY_TO_CONNECT each time the main state becomes READY.
     */
    private int _valid_count_of_try_to_connect;
    private static final int MAX_VALID_COUNT_OF_TRY_TO_CONNECT = 3;
    
    /* trace flags for debug */
    private static final boolean trace = false;
    private static final boolean traceR    = false;
    private static final boolean traceSyncTime  = false;
    
    private static final int LOG_COMMTYPE = 2;
    private static int COMMLOGTYPE_HANDLERACTION = 1;
    private static int COMMLOGTYPE_COMMRAW;
    
    /* communication error types */
    private static final int COMMERR_NO = 0;
    /**
     * Values stored in _commLastError. CONNECTION_FAIL is set when a connect attempt throws,
     * BADDEVICE when the identify replies do not match, and BADACCESSID when authorization is
     * rejected. BADLOGIC covers any non-IO throwable in an exchange step, and IOERROR covers an
     * IOException there.
     */
    private static final int COMMERR_CONNECTION_FAIL = 1;
    private static final int COMMERR_BADDEVICE = 2;
    private static final int COMMERR_BADACCESSID = 3;
    private static final int COMMERR_BADLOGIC = 4;
    private static final int COMMERR_IOERROR = 5;
    
    /**
     * vems1 keys that are not copied into the vehicle data, so the values already taken from vems0
     * for these keys survive.
     */
    private static final String[] exceptVems0 = {"fuelcut", "speed", "rpm", "fco100ms"};

    /**
     * Callbacks run on the handler's looper thread from inside onCommHandleMessage. Most calls are
     * wrapped in their own try, so a throwing listener does not stop the step. onCommLinkFailed,
     * onCommFailToAuthorize, onCommAuthorized and onCommQueryContinueToConnecting are called
     * directly, so their exceptions reach the surrounding step's handling.
     */
    public static interface OnCommEventListener {
        /**
         * Receives the merged poll reply after it has been stored. An exception thrown here is
         * logged by the caller, and the poll cycle continues.
         */
        void onCommVehicleData(JSONObject vehicleData) throws IOException;
        long onRequestGetODO();
        void onCommSynced() throws IOException;
        void onCommTryToConnecting(String btAddr, int count);
        void onCommLinked();
        void onCommFailToAuthorize();
        void onCommAuthorized();
        void onCommConnected();
        void onCommStartConnectingMode();
        void onCommEndConnectingMode();
        void onCommDisconnected(boolean devOff);
        /**
         * Asked after each failed connect attempt that is not temporary. Returning true schedules
         * another attempt; false drops the state back to READY.
         */
        boolean onCommQueryContinueToConnecting();
        /**
         * Receives the merged reply before it is stored, so any changes the listener makes to it
         * end up in the stored sync data. It is called for devices other than DEVCODE_FIRST and
         * for rebuild requests.
         */
        void onCommReviseVImage(JSONObject vehicleData);
        /**
         * Called with errCode 2 and the exception message when a connect attempt throws.
         */
        void onCommConnectingFailed(int errCode, String errMsg);
        void onCommLinkFailed();
    }
    
    /**
     * Device code from the *vid reply that selects the first query set and response layout. Every
     * other code uses the vimage and translator path.
     */
    public final static String DEVCODE_FIRST = "CZ3000";
    public interface OnCommLogListener {
        void onCommLog(int type, String msg);
    }
    
    private Context _appContext;

    /**
     * Fallback retry delay in milliseconds. It replaces a computed remaining wait that falls
     * outside 0 to 10000.
     */
    private static final int MAX_CONNECTING_INTERVAL = 5000;
    int _connectingCount = 0;
    /**
     * Attempts since the last successful connect. It is passed to onCommTryToConnecting and reset
     * to 0 after a success.
     */
    int _tryToCount = 0;
    /**
     * Start time of the current connect attempt, zeroed on success. The retry delay subtracts the
     * time elapsed since it.
     */
    long _tryToConnectingTime = 0;

    /**
     * Set, and _destroyObj notified, by the handler thread when it processes COMMPROC_DESTROY.
     * destroy() waits on the same monitor.
     */
    private boolean _destroyed = false;
    private Object _destroyObj = new Object();
    
    /**
     * Counts polls in SYNCDATA. Its low two bits pick the query variant, and it is reset to 0 at
     * every device sync.
     */
    private int _vehicle_queryCnt = 0;
    /**
     * Set by requestFullQuery(). The next poll asks for the full key set, and the flag clears once
     * that response has been stored.
     */
    private boolean _requestFullQuery = false;
    
    /**
     * Caller-owned objects updated in place. The profile takes dp0 and vp0 from the device,
     * vehicle data takes each poll's groups, and setup supplies the retry and tick intervals.
     */
    private JSONObject _deviceConfigObj;
    private JSONObject _vehicleProfileObj;
    
    private JSONObject _vehicleDataObj;
    /**
     * Both output and input. The handler writes comm.state, comm.addr, sta.btaddr, sta.btname,
     * sta.devserial, sta.devcode and sta.devver. It reads sta.temp_connect, sta.temp_devaddr,
     * sta.temp_accessid, comm.silent and comm.silent_reqtime, which change the connection path.
     */
    private JSONObject _commStatusObj;
    private JSONObject _setupObj;

    /**
     * JSON text of the latest stored poll, returned by getLastReceivedVehicleSyncData().
     */
    private String _lastReceivedVehicleSyncData = null;
    /**
     * JSON text of the latest full-query reply. getLastReceivedVehicleFullQuerySyncData()
     * translates it again on each read.
     */
    private String _lastReceivedVehicleFullQuerySyncData = null;
    
    /**
     * Time the last poll finished. Both the 500 ms minimum spacing and the 2000 ms call pause are
     * measured from it.
     */
    private long _commLastTouchTime = 0;
    /**
     * Approximate time from the previous poll's start to the current one: the idle gap plus the
     * previous poll's duration. It is published as comm.qinterval.
     */
    private long _commQueryInterval = 0;
    
    long _commLastTryToConnectTimeMillis;
    private long _commQuerySleepInterval = 0;
    /**
     * Duration of the last poll. It is subtracted from the next tick delay and published as
     * comm.qexaust.
     */
    private long _commQueryExaustedTime = 0;
    
    private int _commLastError = COMMERR_NO;
    
    private int _commState = COMMSTATE_NOT_INITIALIZE;
    private int _commSubState = COMMSUBSTATE_ZERO;
    private long _commStateChangedTime = 0L;
    private long _commSubStateChangedTime = 0L;
    /**
     * Values remembered by the change check after each command. Comparing against them detects
     * main-state and sub-state changes.
     */
    private int _preCommState = COMMSTATE_NOT_INITIALIZE;
    private int _preCommSubState = -1;

    /**
     * Replaced with a new classic or GATT connection on every connect attempt. It is null until
     * the first attempt, so isCommConnected() and COMMPROC_UPDATEPROFILE need an attempt to have
     * run first.
     */
    private BTConnection _btConnection = null;
    /**
     * Created once in the constructor. Each new connection's streams are handed to it through
     * recycleSOD, and every command in this class goes through it.
     */
    private SimpleSOD _sod = null;
    private OnCommEventListener _onCommEventListener;

    /**
     * The initial value differs from DEVCODE_FIRST, so the second path applies until *vid sets the
     * code. The code keeps its last value when the reply cannot be parsed.
     */
    String _devCode = "CZ0000";
    String _btDiscoveryTargetAddr;
    boolean _btDiscoverySuccess = false;
    /**
     * Sets the success flag when a found device's address equals _btDiscoveryTargetAddr exactly;
     * the String comparison is case-sensitive. The start and finish callbacks do nothing.
     */
    BTEasyDiscoverer.DiscoveryEventListener _btEasyDiscoveryEventListener = new BTEasyDiscoverer.DiscoveryEventListener() {
        @Override
        public void onFoundDevice(BluetoothDevice device) {
            if (device.getAddress().equals(_btDiscoveryTargetAddr)) {
                _btDiscoverySuccess = true;
            }
        }
        @Override
        public void onDiscoveryStarted() {
        }
        @Override
        public void onDiscoveryFinished() {
        }
    };
    
    /**
     * Native translator. The constructor loads its library before creating this object.
     */
    private CruzplusTranslator _trans;
    
    /**
     * True from a ringing call until the phone goes idle; an off-hook state leaves it unchanged.
     * So an answered incoming call keeps it true, and an outgoing call from idle leaves it false.
     * While true, SYNCDATA waits until 2000 ms have passed since the last poll, and driving ticks
     * come 1000 ms minus the poll duration apart.
     */
    private boolean _engaged = false;
    /**
     * Last drvstart value accepted by onCommVehicleDATA. It selects the driving or the stopped
     * tick interval.
     */
    private boolean _driveStart = false;
    /**
     * Set at construction and at each device sync. SYNCDATA recomputes baseDate() on every tick
     * and goes back to SYNCDEV when the two differ.
     */
    private Date _baseDate;
    private OnCommLogListener _logLsn = null;

    TelephonyCallback.CallStateListener _callStateListener = null;
    PhoneStateListener _phoneStateListener = null;


    /**
     * Clears cached replies, images and translation, and makes the next drvstart of 1 count as a
     * new start. With the caches null, a later poll without vimage skips the merge and removes
     * vimage and crmsgs, because JSONObject.put with a null value removes the key.
     */
    public void reinit(){
        _lastReceivedVehicleFullQuerySyncData = null;
        _lastReceivedVehicleSyncData = null;

        _lastReceivedVImage = null;
        _lastReceivedVOBDImage = null;
        _lastReceivedExtraJSON = null;

        _driveStart = false;
    }
    
    /**
     * The base is 2000-01-01 00:00:00.000 in the default time zone in force now; the device clock
     * counts whole seconds from it.
     */
    private static Date baseDate() {
        Calendar index0Calendar = Calendar.getInstance();
        // Calendar months start at 0, so month 0 is January.
        index0Calendar.set(2000, 0, 1, 0,0,0);
        // set(year, month, day, hour, minute, second) keeps the current milliseconds. Without this
        // line two calls would differ, and the base-date equality check in SYNCDATA would report a
        // change on every tick.
        index0Calendar.set(Calendar.MILLISECOND, 0);
        return index0Calendar.getTime();
    }

    /**
     * Needs _sod, which the constructor creates. The command channel gets the same listener.
     */
    public void setLogListener(OnCommLogListener lsn) {
        _logLsn = lsn;
        _sod.setLogListener(lsn);
    }

    /**
     * Stores through silentJSONPut, so a null value leaves any existing key as it is and errors
     * are only logged.
     */
    public void setStringProperty(JSONObject json, String key, String value) {
        silentJSONPut(json, key, value);
    }

    /**
     * Keeps references to the caller's JSON objects rather than copies, so later changes on either
     * side are shared. Messages run on the thread of the given Looper. Construction also loads the
     * translator library and registers for call-state changes.
     */
    public CommHandler(Context ctx, Looper ln,
                       JSONObject deviceConfigObj, JSONObject vehicleProfileObj,
                       JSONObject vehicleDataObj, JSONObject commStateObj,
                       JSONObject setupObj, OnCommEventListener l) {
        super(ln);
        _appContext = ctx;
        _deviceConfigObj = deviceConfigObj;
        _vehicleProfileObj = vehicleProfileObj;
        _vehicleDataObj = vehicleDataObj;
        _commStatusObj = commStateObj;
        _setupObj = setupObj;
        _onCommEventListener = l;

        _sod = SimpleSOD.createSOD();

        // The library must be loaded before any native method of the translator, including
        // getVersionString, is used.
        System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
        _trans = new CruzplusTranslator();
        silentJSONPut(_commStatusObj, "cruzplus_translator_ver", CruzplusTranslator.getVersionString());

        _baseDate = baseDate();

        // Listener for the registration path below Android 12. registerTelephonyCallState only
        // creates a new one when this field is null, so the instance created here is the one used.
        _phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch(state){
                    case TelephonyManager.CALL_STATE_IDLE:
                        _engaged = false;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        _engaged = true;
                        break;
                }
            }
        };
        registerTelephonyCallState((TelephonyManager)_appContext.getSystemService(Context.TELEPHONY_SERVICE), ctx);

    }

    /**
     * On Android 12 (S) and later, a TelephonyCallback is registered only if READ_PHONE_STATE has
     * been granted; otherwise nothing is registered and _engaged stays false. Earlier versions
     * register through listen() with LISTEN_CALL_STATE.
     */
    public void registerTelephonyCallState(TelephonyManager telephonyManager,Context ctx){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) {
                // registerTelephonyCallback() takes a TelephonyCallback, so the listener extends it.
                class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
                    @Override
                    public void onCallStateChanged(int state) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                _engaged = false;
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                                _engaged = true;
                                break;
                        }
                    }
                }
                // Reuses the callback from an earlier registration rather than making a second
                // instance. The cast below works because the local class extends
                // TelephonyCallback.
                _callStateListener = _callStateListener != null ? _callStateListener : new CallStateCallback();
                // Callbacks run on the main executor, so _engaged is written on the main thread
                // and read on the handler thread.
                telephonyManager.registerTelephonyCallback(ctx.getMainExecutor(), (TelephonyCallback) _callStateListener);
            }
        }
        else{
            _phoneStateListener = _phoneStateListener != null? _phoneStateListener: new PhoneStateListener(){
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch(state){
                        case TelephonyManager.CALL_STATE_IDLE:
                            _engaged = false;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            _engaged = true;
                            break;
                    }
                }
            };
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    int processCnt = 0;
    /**
     * Any throwable from a message step is dropped here, so it cannot leave the Looper and end its
     * thread. Failures that should end the link are already turned into disconnect messages inside
     * the step.
     */
    public void handleMessage(Message msg) {
        try {
            onCommHandleMessage(msg);
        } catch (Throwable th) {
        }
    }

    /**
     * Blocks the caller until the handler thread has processed COMMPROC_DESTROY. It must not be
     * called on this handler's own looper thread, where the destroy message could never run while
     * this wait holds the thread.
     */
    public void destroy() {
        // Pending commands and ticks are removed first, so the destroy message is not queued
        // behind a delayed connect attempt or tick.
        removeMessages(COMMPROC_NONE);
        removeMessages(COMMPROC_INITIALIZE);
        removeMessages(COMMPROC_START_CONNECT);
        removeMessages(COMMPROC_DISCONNECT);
        removeMessages(COMMPROC_DISCONNECT0);

        removeMessages(COMMPROC_NONE);
        removeMessages(COMMPROC_INITIALIZE);
        removeMessages(COMMPROC_START_CONNECT);

        // DESTROY takes the same close-and-disconnect path as DISCONNECT, then sets _destroyed.
        sendEmptyMessage(COMMPROC_DESTROY);
        synchronized (_destroyObj) {
            try {
                // The flag is checked under the same lock the handler uses to set it, so a notify
                // that happens before this wait still ends it. The 100 ms timeout re-checks
                // regularly, and an InterruptedException ends the wait early.
                while (_destroyed == false) {
                    _destroyObj.wait(100);
                }
            } catch (Exception e) {
            }
        }
        // Unregisters whichever listener the version check registered, using the same Android 12
        // split.
        TelephonyManager tm = (TelephonyManager)_appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (_callStateListener != null) tm.unregisterTelephonyCallback((TelephonyCallback) _callStateListener);
        } else if (_phoneStateListener != null) {
            tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Last vimage and crmsgs text and their translation. Polls whose reply lacks vimage are filled
     * from them.
     */
    private String _lastReceivedVImage = null;
    private String _lastReceivedVOBDImage = null;
    private JSONObject _lastReceivedExtraJSON = null;
    /**
     * Works in two phases on every message: the first switch applies the command in msg.what, then
     * the second switch runs one step for _commState. Profile update, vdata rebuild and reinit
     * return after the first phase, so they never start a connect or a poll.
     */
    public void onCommHandleMessage(Message msg) {
        try {
            switch(msg.what) {
                case COMMPROC_INITIALIZE:
                    // Closing is wrapped because _btConnection may still be null or already
                    // closed. The state becomes READY either way.
                    if(_commState != COMMSTATE_READY) {
                        try {
                            _sod.close();
                        } catch(Exception e) {
                        }

                        try {
                            _btConnection.disconnect();
                        } catch(Exception e) {
                        }
                    }
                    _commState = COMMSTATE_READY;
                    break;

                case COMMPROC_START_CONNECT:
                    // Queued ticks and duplicate start requests are dropped. The connect attempt
                    // itself runs in the state-machine step further down, on this same message.
                    removeMessages(COMMPROC_NONE);
                    removeMessages(COMMPROC_START_CONNECT);
                    String btAddr;
                    // A sta.temp_connect of 1 selects the temporary address; otherwise the
                    // configured devaddr is used.
                    if(_commStatusObj.optInt("sta.temp_connect") == 1) {
                        btAddr = _commStatusObj.optString("sta.temp_devaddr", "00:00:00:00:00:00");
                    } else {
                        btAddr = _deviceConfigObj.optString("devaddr", "00:00:00:00:00:00");
                    }

                    // Only READY moves to CONNECTING. A request during CONNECTING or EXCHANGE is
                    // ignored, as is one without an address or with devtype audiobt.
                    if(_commState == COMMSTATE_READY &&
                            btAddr.equals("00:00:00:00:00:00") == false &&
                            !_deviceConfigObj.optString("devtype", "cruzplus").equals("audiobt")) {
                        _commState = COMMSTATE_CONNECTING;

                        try {
                            _onCommEventListener.onCommStartConnectingMode();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Full stop: the link closes, the state returns to READY, and no reconnect is
                // scheduled. DESTROY additionally releases destroy().
                case COMMPROC_DISCONNECT:
                case COMMPROC_DESTROY:
                    Log.e(TAG, "disconnect cmd received");

                    try {
                        try {
                            _sod.close();
                        } catch(Exception e) {
                        }

                        // Sampled before disconnect(), so the disconnected event fires only if a
                        // link was up.
                        boolean deviceConnected = (_btConnection != null && _btConnection.isConnected());

                        try {
                            _btConnection.disconnect();
                        } catch(Exception e) {
                        }

                        removeMessages(COMMPROC_START_CONNECT);
                        removeMessages(COMMPROC_NONE);

                        _commState = COMMSTATE_READY;
                        if(_onCommEventListener != null && deviceConnected != false) {
                            try {
                                _onCommEventListener.onCommDisconnected(true);
                            } catch(Exception e) {
                            }
                        }
                    } finally {
                        // Runs in finally, so destroy() is released even if closing or the
                        // listener throws.
                        if(msg.what == COMMPROC_DESTROY) {
                            synchronized (_destroyObj) {
                                _destroyed = true;
                                _destroyObj.notify();
                            }
                        }
                    }
                    break;

                // Link-fault path. It tears down like DISCONNECT but reports
                // onCommDisconnected(false) and goes straight to CONNECTING, so the state-machine
                // step on this same message starts a reconnect attempt.
                case COMMPROC_DISCONNECT0:
                    try {
                        _sod.close();
                    } catch(Exception e) {
                    }

                    boolean deviceConnected = (_btConnection != null && _btConnection.isConnected());

                    try {
                        _btConnection.disconnect();
                    } catch(Exception e) {
                    }

                    removeMessages(COMMPROC_NONE);
                    removeMessages(COMMPROC_START_CONNECT);

                    if(_onCommEventListener != null && deviceConnected != false) {
                        try {
                            _onCommEventListener.onCommDisconnected(false);
                        } catch(Exception e) {
                        }
                    }

                    _commState = COMMSTATE_CONNECTING;

                    try {
                        _onCommEventListener.onCommStartConnectingMode();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case COMMPROC_UPDATEPROFILE:
                    // Runs between polls on the handler thread. dp0 must be present in the reply
                    // while vp0 is optional, and any failure is only logged.
                    if(_btConnection.isConnected()) {
                        try {
                            String jnoteResponse = _sod.writeJSonQuery("*jnote dp0,vp0\r");

                            JSONObject jobs = new JSONObject(jnoteResponse);
                            updateJSONProperties(_vehicleProfileObj, jobs.getJSONObject("dp0"));
                            if(jobs.has("vp0")) {
                                updateJSONProperties(_vehicleProfileObj, jobs.getJSONObject("vp0"));
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        } finally {
                        }
                    }
                    // Returns without a state-machine step. A tick that is already queued keeps
                    // polling going.
                    return;

                case COMMPROC_UPDATEVDATA:
                    Log.e(TAG, "재구축 ? 요청됨 !!!!!!!!!!!!!!!!!!!!!!!");

                    // The rebuild input is a JSON string under vdata in the message Bundle.
                    // Without it the message does nothing.
                    Bundle msgData = msg.getData();
                    if(msgData != null && msgData.containsKey("vdata")) {
                        String vdataStr = msgData.getString("vdata");
                        try {
                            JSONObject vdataJO = new JSONObject(vdataStr);
                            if(_onCommEventListener != null) {
                                try {
                                    _onCommEventListener.onCommReviseVImage(vdataJO);
                                } catch(Throwable th) {
                                    th.printStackTrace();
                                }
                            }
                            // The listener may revise vdataJO before it is stored and passed
                            // through the normal vehicle-data update.
                            _lastReceivedVehicleSyncData = vdataJO.toString();
                            onCommVehicleDATA(vdataJO);
                        } catch(Exception e) {
                            Log.e(TAG, "fail to restruct vdata");
                            e.printStackTrace();
                        }
                    }
                    return;

                case COMMPROC_REINITVDATA:
                    reinit();
                    return;

                default:
                    break;
            }

            // Reconciles after every command. A CONNECTING state whose address was cleared, or
            // whose device type became audiobt, falls back to READY, which also stops the
            // reconnect loop.
            if(_commState == COMMSTATE_CONNECTING) {
                String btAddr;
                if(_commStatusObj.optInt("sta.temp_connect") == 1) {
                    btAddr = _commStatusObj.optString("sta.temp_devaddr", "00:00:00:00:00:00");
                } else {
                    btAddr = _deviceConfigObj.optString("devaddr", "00:00:00:00:00:00");
                }

                if(btAddr.equals("00:00:00:00:00:00") ||
                        _deviceConfigObj.optString("devtype", "cruzplus").equals("audiobt")) {
                    _commState = COMMSTATE_READY;
                }
            }
        } finally {
            // Published in finally, so comm.state is written even when a command returns early.
            silentJSONPut(_commStatusObj, "comm.state", _commState);
        }

        // A main-state change resets the sub-state to COMMSUBSTATE_ZERO; a sub-state change is
        // recorded only while the main state is unchanged. For example, the message after a
        // connect sees CONNECTING turn into EXCHANGE here, and the reset gives sub-state 0,
        // identify.
        boolean mainStateChanged = (_preCommState != _commState);
        if(mainStateChanged) {
            Log.e(TAG, String.format("comm state changed to %d", _commState));
            _commStateChangedTime = System.currentTimeMillis();
            _preCommState = _commState;
            _commSubState = COMMSUBSTATE_ZERO;
            _commSubStateChangedTime = System.currentTimeMillis();
        } else {
            boolean subStateChanged = (_preCommSubState != _commSubState);
            if(subStateChanged) {
                _preCommSubState = _commSubState;
                _commSubStateChangedTime = System.currentTimeMillis();
            }
        }

        switch(_commState) {
            case COMMSTATE_READY:
                //대기만 한다.
                if(mainStateChanged != false) {
                    _valid_count_of_try_to_connect = MAX_VALID_COUNT_OF_TRY_TO_CONNECT;
                }
                break;

            case COMMSTATE_CONNECTING:
                try {
                    String btAddr;
                    if (_commStatusObj.optInt("sta.temp_connect") == 1) {
                        btAddr = _commStatusObj.optString("sta.temp_devaddr", "00:00:00:00:00:00");
                    } else {
                        btAddr = _deviceConfigObj.optString("devaddr", "00:00:00:00:00:00");
                    }
                    // _connectingCount only grows, while _tryToCount restarts at 0 after each
                    // success.
                    _connectingCount = _connectingCount + 1;
                    _tryToCount = _tryToCount + 1;
                    _tryToConnectingTime = System.currentTimeMillis();
                    silentJSONPut(_commStatusObj, "comm.addr", btAddr);

                    try {
                        if (_onCommEventListener != null) {
                            try {
                                _onCommEventListener.onCommTryToConnecting(btAddr, _tryToCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Picks a classic or GATT transport for the address. A new connection
                        // object replaces the old one on every attempt.
                        if(BTClsConnection.isClassicDevice(btAddr)) {
                            _btConnection = new BTClsConnection();
                            _btConnection.connect(btAddr);
                        } else {
                            _btConnection = new BTGattConnection(_appContext);
                            _btConnection.connect(btAddr);
                        }
                        // The command channel is bound to the new streams only after connect()
                        // returns. If connect throws, this is skipped and the catch tears down.
                        _sod.recycleSOD(_btConnection.getOutputStream(), _btConnection.getInputStream());
                        silentJSONPut(_commStatusObj, "sta.btaddr", _btConnection.getAddress());
                        silentJSONPut(_commStatusObj, "sta.btname", _btConnection.getName());

                        _commLastError = COMMERR_NO;
                        _tryToConnectingTime = 0;

                        // A fixed one-second pause on the handler thread after connecting, before
                        // onCommConnected.
                        try{
                            Thread.sleep(1000);
                        }catch(Exception e){
                            /*DO NOTHING*/
                        }
                        if (_onCommEventListener != null) {
                            try {
                                _onCommEventListener.onCommConnected();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        _tryToCount = 0;

                    } catch(Exception e) {
                        e.printStackTrace();
                        try {
                            _sod.close();
                        } catch (Exception e1) {
                            /*DO NOTHING*/
                        }
                        try {
                            _btConnection.disconnect();
                        } catch (Exception e1) {
                            /*DO NOTHING*/
                        }
                        _commLastError = COMMERR_CONNECTION_FAIL;
                        if(_onCommEventListener != null) {
                            try {
                                _onCommEventListener.onCommConnectingFailed(2, e.getMessage());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    } finally {
                        _commLastTryToConnectTimeMillis = System.currentTimeMillis();
                    }

                    // The outcome comes from the connection object. If it is connected, the state
                    // moves to EXCHANGE with the identify sub-state, and a tick follows in 100 ms.
                    if(_btConnection.isConnected()) {
                        //연결 성공
                        _commState = COMMSTATE_EXCHANGE;
                        _commSubState = COMMSUBSTATE_EXCHANGING_IDENTIFY;

                        removeMessages(COMMPROC_NONE);
                        sendEmptyMessageDelayed(COMMPROC_NONE, 100);
                    } else {
                        // Retries only when the connection is not temporary and the listener
                        // agrees. A temporary connect that fails goes back to READY instead.
                        if(_onCommEventListener != null && _commStatusObj.optInt("sta.temp_connect") == 0 && _onCommEventListener.onCommQueryContinueToConnecting() != false) {
                            long nextInterval = _setupObj.optInt("cfg.interval_retry_to_connect", MAX_CONNECTING_INTERVAL);
                            // The configured interval counts from the start of the attempt.
                            // Example: with an interval of 5000 ms and an attempt that took 3200
                            // ms, the retry comes in 1800 ms. A 6000 ms attempt gives -1000, and
                            // an interval of 20000 gives more than 10000; both are replaced by
                            // 5000.
                            nextInterval = nextInterval - (System.currentTimeMillis() - _tryToConnectingTime);
                            if(nextInterval < 0 || nextInterval > 10000) {
                                nextInterval = MAX_CONNECTING_INTERVAL;
                            }
                            removeMessages(COMMPROC_NONE);
                            removeMessages(COMMPROC_START_CONNECT);
                            sendEmptyMessageDelayed(COMMPROC_START_CONNECT, (nextInterval > 0 ? nextInterval : 0));
                        } else {
                            _commState = COMMSTATE_READY;
                            silentJSONPut(_commStatusObj, "comm.state", _commState);
                            removeMessages(COMMPROC_NONE);
                            sendEmptyMessageDelayed(COMMPROC_NONE, 100);
                        }
                    }
                } finally {
                    // The end-of-connecting event fires once the state has left CONNECTING,
                    // whether to EXCHANGE or to READY. A scheduled retry keeps connecting mode
                    // open.
                    if(_commState != COMMSTATE_CONNECTING) {
                        try {
                            _onCommEventListener.onCommEndConnectingMode();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case COMMSTATE_EXCHANGE:
                try {
                    switch (_commSubState) {
                        // Identify step. It sends two no-op commands whose errors are ignored.
                        // Then the probe access command must be rejected with a reply starting
                        // '-', and *vid must answer with '+'. Either mismatch reports a link
                        // failure and schedules COMMPROC_DISCONNECT0, which leads to a reconnect.
                        case COMMSUBSTATE_EXCHANGING_IDENTIFY:
                            try {
                                _sod.writeSingleLineCommand("*nop\r");
                            } catch (Exception e) {
                            }
                            try {
                                _sod.writeSingleLineCommand("*nop\r");
                            } catch (Exception e) {
                            }

                            // 펌웨어 버전을 별도로 경신한다.
                            String resp;

                            resp = _sod.writeSingleLineCommand("*access *1234\r");
                            if (resp.startsWith("-")) {
                                try {
                                    // The serial is the text between the first '[' and the last
                                    // ']'; for example, a reply '- no [A1B2]' yields 'A1B2'. If
                                    // either bracket is missing, substring throws and '-' is
                                    // stored instead.
                                    setStringProperty(_commStatusObj, "sta.devserial", resp.substring(resp.indexOf("[") + 1, resp.lastIndexOf("]")));
                                }
                                catch (Exception e){
                                    setStringProperty(_commStatusObj, "sta.devserial", "-");
                                }
                            } else {
                                _commLastError = COMMERR_BADDEVICE;
                                if (_onCommEventListener != null)
                                    _onCommEventListener.onCommLinkFailed();
                                sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
                                return;
                            }

                            resp = _sod.writeSingleLineCommand("*vid\r");
                            if (resp.startsWith("+") == false) {
                                _commLastError = COMMERR_BADDEVICE;
                                if (_onCommEventListener != null)
                                    _onCommEventListener.onCommLinkFailed();
                                sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
                                return;
                            }

                            try {
                                // The code is the text between the first and the last space, and
                                // the version is the text after the last space; '+ AB12 7' gives
                                // code 'AB12' and version 7. With a single space, as in '+ X', the
                                // bounds cross, substring throws and the code stays as it was. A
                                // non-numeric version leaves sta.devver unchanged.
                                String devCode = resp.substring(resp.indexOf(" ") + 1, resp.lastIndexOf(" "));
                                _devCode = devCode;
                                setStringProperty(_commStatusObj, "sta.devcode", _devCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                String verStr = resp.substring(resp.lastIndexOf(" ") + 1);
                                int ver = Integer.parseInt(verStr);
                                _commStatusObj.put("sta.devver", ver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            _commSubState = COMMSUBSTATE_EXCHANGING_AUTH;
                            if(_onCommEventListener != null) {
                                try {
                                    _onCommEventListener.onCommLinked();
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        // Auth step. A temporary connection uses sta.temp_accessid; otherwise the
                        // configured accessid is used, and both default to '*'. A reply without
                        // '+' queues COMMPROC_DISCONNECT, a full stop with no reconnect, before
                        // the listener is told.
                        case COMMSUBSTATE_EXCHANGING_AUTH:
                            resp = _sod.writeSingleLineCommand(
                                    String.format("*access %s\r",
                                            (_commStatusObj.optInt("sta.temp_connect") == 1) ?
                                                    _commStatusObj.optString("sta.temp_accessid", "*") : _deviceConfigObj.optString("accessid", "*"))
                            );
                            if (resp.startsWith("+") == false) {
                                _commLastError = COMMERR_BADACCESSID;
                                sendEmptyMessageDelayed(COMMPROC_DISCONNECT, 10);
                                if(_onCommEventListener != null) {
                                    _onCommEventListener.onCommFailToAuthorize();
                                }
                                return;
                            } else {
                                if(_onCommEventListener != null) {
                                    _onCommEventListener.onCommAuthorized();
                                }
                            }
                            if(_btConnection instanceof BTGattConnection && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                _sod.writeSingleLineCommand("*btpinterval 90\r");
                            }
                            // A temporary connection waits in the holding sub-state. Every other
                            // connection goes on to sync the device clock and profile.
                            if (_commStatusObj.optInt("sta.temp_connect") == 1) {
                                _commSubState = COMMSUBSTATE_EXCHANGING_WAITING;
                            } else {
                                _commSubState = COMMSUBSTATE_EXCHANGING_SYNCDEV;
                            }
                            break;

                        // Device sync step. A missing dp0 or malformed JSON throws JSONException,
                        // which the outer catch turns into COMMERR_BADLOGIC and a reconnect.
                        case COMMSUBSTATE_EXCHANGING_SYNCDEV:
                            // Refreshed so the time calculations below, and the time-zone
                            // comparison in SYNCDATA, use the current default zone.
                            _baseDate = baseDate();
                            JSONObject jobs;

                            String jobStr = _sod.writeJSonQuery("*jnote dp0,vp0\r");

                            jobs = new JSONObject(jobStr);
                            updateJSONProperties(_vehicleProfileObj, jobs.getJSONObject("dp0"));
                            if (jobs.has("vp0")) {
                                updateJSONProperties(_vehicleProfileObj, jobs.getJSONObject("vp0"));
                            }

                            // Restarts the query variant cycle for the new session.
                            _vehicle_queryCnt = 0;

                            if(!_devCode.equals(DEVCODE_FIRST)) {
                                String qrSync = "";
                                // Devices other than DEVCODE_FIRST are asked for *qrsync up to
                                // twice. The first reply starting with '+' ends the loop, and any
                                // other reply is retried once.
                                for (int kk = 0; kk < 2; kk++) {
                                    qrSync = _sod.writeSingleLineCommand("*qrsync\r");

                                    if (qrSync.startsWith("+")) {
                                        boolean rstodo = false;
                                        boolean synctime = false;
                                        try {
                                            // Reads two space-separated fields after the
                                            // two-character prefix. Example: '+ 1 0 x' gives first
                                            // field '1', which sets synctime, and second field
                                            // '0', which leaves rstodo false. In '+ 1 0' no space
                                            // follows the second field, so indexOf returns -1,
                                            // substring throws, and rstodo stays false while
                                            // synctime keeps its value.
                                            int spcX = qrSync.indexOf(' ', 2);
                                            synctime = qrSync.substring(2, spcX).equals("0") == false;

                                            int spcXX = qrSync.indexOf(' ', spcX + 1);
                                            rstodo = qrSync.substring(spcX + 1, spcXX).equals("0") == false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if(synctime){
                                            // Seconds since the base date on the phone's clock; a
                                            // phone time 100 s past the base sends '*synctime
                                            // 100'.
                                            long synctimeRefTime_sec = (System.currentTimeMillis() - _baseDate.getTime())/1000;
                                            _sod.writeSingleLineCommand(String.format("*synctime %d\r", synctimeRefTime_sec));
                                        }

                                        if (rstodo) {
                                            _sod.writeSingleLineCommand(String.format("*rstodo\r"));
                                        }

                                        break;
                                    }
                                }
                            }

                            // A second check, independent of qrsync and based on the profile's
                            // ctimesec. It can send *synctime even after the qrsync path already
                            // did.
                            boolean synctime = false;

                            timeSyncCheckLabel:
                            if (_vehicleProfileObj.has("ctimesec")) {
                                long ctimesec = _vehicleProfileObj.optLong("ctimesec");
                                // Both values count whole seconds from the base date, so their
                                // difference is the clock skew. The skew is then made absolute.
                                long phoneTimeSec = (System.currentTimeMillis() - _baseDate.getTime()) / 1000;
                                long dlt_sec = (phoneTimeSec - ctimesec) * 1;

                                if (dlt_sec < 0) {
                                    dlt_sec = dlt_sec * -1;
                                }

                                /**
                                 * deviceTime/mobileTime 오차가 10초를 넘을 경우 TRUE
                                 */
                                if (dlt_sec > 10) {
                                    // Skew rules: up to 10 s, no sync; 30 s or more, always sync.
                                    // From 11 to 29 s, sync only if trip2 started at or before
                                    // today's local midnight, or at or after the current time.
                                    // Example: a 20 s skew with trip2 starting yesterday syncs,
                                    // while trip2 starting at 08:00 with the time now 10:00 does
                                    // not.
                                    if (dlt_sec >= 30) { /*30초 이상 편차가 있으면 동기화 한다.*/
                                        synctime = true;
                                        break timeSyncCheckLabel;
                                    }

                                    String jnoteTrip2 = _sod.writeJSonQuery("*jnote trip2\r");
                                    JSONObject jobsTrip2 = new JSONObject(jnoteTrip2);
                                    // sts counts seconds from the base date. Scaling it to
                                    // milliseconds makes tripstart an epoch time comparable to the
                                    // calendar values, and a missing trip2 object throws
                                    // JSONException.
                                    long sts = jobsTrip2.getJSONObject("trip2").optLong("sts") * 1000;

                                    long trip2mil = _baseDate.getTime();
                                    long tripstart = trip2mil + sts;

                                    // Local midnight of the current day in the default time zone.
                                    Calendar timeReferenceCalendar = Calendar.getInstance();
                                    Date currentDate = new Date();
                                    timeReferenceCalendar.setTime(currentDate);
                                    timeReferenceCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                    timeReferenceCalendar.set(Calendar.MINUTE, 0);
                                    timeReferenceCalendar.set(Calendar.SECOND, 0);
                                    timeReferenceCalendar.set(Calendar.MILLISECOND, 0);

                                    long todayStartMillis = timeReferenceCalendar.getTimeInMillis();

                                    if (todayStartMillis >= tripstart) {
                                        synctime = true;
                                        break timeSyncCheckLabel;
                                    } else{
                                        // 장치 시간이 현재보다 앞선 경우
                                        if (tripstart >= System.currentTimeMillis()) {
                                            synctime = true;
                                            break timeSyncCheckLabel;
                                        }
                                    }
                                }
                            } else {
                                // Without ctimesec the skew is unknown, so only the trip2 test
                                // decides.
                                String jnoteTrip2 = _sod.writeJSonQuery("*jnote trip2\r");

                                JSONObject jobsTrip2 = new JSONObject(jnoteTrip2);
                                long sts = jobsTrip2.getJSONObject("trip2").optLong("sts") * 1000;

                                long trip2mil = _baseDate.getTime();
                                long tripstart = trip2mil + sts;

                                Calendar timeReferenceCalendar = Calendar.getInstance();
                                Date currentDate = new Date();
                                timeReferenceCalendar.setTime(currentDate);
                                timeReferenceCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                timeReferenceCalendar.set(Calendar.MINUTE, 0);
                                timeReferenceCalendar.set(Calendar.SECOND, 0);
                                timeReferenceCalendar.set(Calendar.MILLISECOND, 0);

                                long todayStartMillis = timeReferenceCalendar.getTimeInMillis();

                                if (todayStartMillis >= tripstart) {
                                    synctime = true;
                                } else if (tripstart >= System.currentTimeMillis()) {
                                    synctime = true;
                                }
                            }

                            if(synctime) {
                                long synctimeRefTime_sec = (System.currentTimeMillis() - _baseDate.getTime())/1000;
                                _sod.writeSingleLineCommand(String.format("*synctime %d\r", synctimeRefTime_sec)).equals("+ collapse");
                            }

                            // The sync is done: polling starts on the next tick, and any earlier
                            // error code is cleared.
                            _commSubState = COMMSUBSTATE_EXCHANGING_SYNCDATA;
                            _commLastError = COMMERR_NO; // 에러가 있었다면, 초기화
                            if(_onCommEventListener != null) {
                                try {
                                    _onCommEventListener.onCommSynced();
                                } catch(Throwable th) {
                                    th.printStackTrace();
                                }
                            }
                            break;

                        case COMMSUBSTATE_EXCHANGING_SYNCDATA:
                            // While _engaged is true, at most one poll runs per 2000 ms. This tick
                            // sleeps out the rest on the handler thread, and a later tick polls.
                            // Example: if the last poll ended 700 ms ago, it sleeps 1300 ms.
                            if (_engaged && System.currentTimeMillis() - _commLastTouchTime < 2000) {
                                try {
                                    Thread.sleep(2000 - (System.currentTimeMillis() - _commLastTouchTime));
                                } catch (Exception e){
                                }
                            }
                            else if(_commStatusObj.optInt("comm.silent", 0) == 1) {
                                // comm.silent is checked only when no call pause applies.
                                _commSubState = COMMSUBSTATE_SILENTMODE;
                            } else if(!_baseDate.equals(baseDate())) {
                                // The default time zone changed: sync the device clock again.
                                _commSubState = COMMSUBSTATE_EXCHANGING_SYNCDEV;
                            } else {
                                long queryStartTime = System.currentTimeMillis();
                                // Example: the previous poll took 120 ms and ended 200 ms ago, so
                                // the interval is 320 ms. This tick then sleeps 180 ms without
                                // polling, and the next tick polls.
                                _commQuerySleepInterval = queryStartTime - _commLastTouchTime;
                                _commQueryInterval = _commQuerySleepInterval + _commQueryExaustedTime;

                                if(_commQueryInterval < 500) {
                                    try {
                                        Thread.sleep(500 - _commQueryInterval);
                                    } catch(Exception e){
                                    }
                                } else {
                                    // For DEVCODE_FIRST, vflt is included on every fourth poll
                                    // (counter low bits 0) when polls are less than 1000 ms apart,
                                    // and on every poll otherwise. A full-query request overrides
                                    // both.
                                    String jobStr1 = null, jobStr2 = null;
                                    try {
                                        if(_devCode.equals(DEVCODE_FIRST)){
                                            if(_requestFullQuery){
                                                jobStr1 = _sod.writeJSonQuery("*jnote dp0,vp0,trip,vems0,vtms0,vtcs0,vmsgs,vodo0,hs,vflt\r");
                                            }else{
                                                if(_commQueryInterval < 1000){
                                                    if((_vehicle_queryCnt & 0x03) == 0){
                                                        jobStr1 = _sod.writeJSonQuery("*jnote trip,vems0,vtms0,vp0,vflt,hs\r");
                                                    }else {
                                                        jobStr1 = _sod.writeJSonQuery("*jnote trip,vems0,vtms0,vp0,hs\r");
                                                    }
                                                }else{
                                                    jobStr1 = _sod.writeJSonQuery("*jnote trip,vp0,vems0,vtms0,vflt,hs\r");
                                                }
                                            }
                                        }else{
                                            // For other devices, the summary query is followed by
                                            // a separate vimage query whose result is merged
                                            // below.
                                            if(_requestFullQuery){
                                                jobStr1 = _sod.writeJSonQuery("*jnote dp0,trip,vems0,hs,vmsgs,vimage,crmsgs\r");
                                            }else{
                                                if(_commQueryInterval >= 500) {
                                                    jobStr1 = _sod.writeJSonQuery("*jnote trip,vems0,hs,crmsgs\r");
                                                    jobStr2 = _sod.writeJSonQuery("*jnote vimage\r");
                                                }else{
                                                    // Alternates on the counter's low two bits: 0 and 2
                                                    // add the vimage query, while 1 and 3 do not.
                                                    switch(_vehicle_queryCnt&0x03){
                                                        case 0:
                                                        case 2:
                                                            jobStr1 = _sod.writeJSonQuery("*jnote trip,vems0,hs,crmsgs\r");
                                                            jobStr2 = _sod.writeJSonQuery("*jnote vimage\r");
                                                            break;
                                                        case 1:
                                                        case 3:
                                                            jobStr1 = _sod.writeJSonQuery("*jnote trip,vems0,hs\r");
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        // Runs in finally, so a failing query still advances the
                                        // variant cycle.
                                        _vehicle_queryCnt = _vehicle_queryCnt + 1;
                                    }

                                    try {
                                        JSONObject jobs2 = new JSONObject(jobStr1);
                                        // vimage from the second reply is copied into the first.
                                        // If it is missing, jobs2 has no vimage and takes the
                                        // cached-image path below.
                                        if(jobStr2 != null) {
                                            JSONObject jobs3 = new JSONObject(jobStr2);
                                            String newImage = jobs3.optString("vimage", null);
                                            if(newImage != null) {
                                                jobs2.put("vimage", newImage);
                                            }
                                        }
                                        if(_devCode.equals(DEVCODE_FIRST)) {
                                            if (_requestFullQuery) {
                                                // Full query on DEVCODE_FIRST: any dp0 from the
                                                // device is replaced with this fixed entry before
                                                // the reply is stored as the full-query data.
                                                JSONObject dp0 = new JSONObject()
                                                        .put("ver", 100)
                                                        .put("dname", DEVCODE_FIRST)
                                                        .put("serial", "000000")
                                                        .put("memo", "written by commahndler");
                                                jobs2.put("dp0", dp0);

                                                _lastReceivedVehicleSyncData = jobs2.toString();
                                                _lastReceivedVehicleFullQuerySyncData = _lastReceivedVehicleSyncData;

                                                _requestFullQuery = false;
                                            } else {
                                                // Non-full polls on DEVCODE_FIRST store the reply
                                                // text as received.
                                                _lastReceivedVehicleSyncData = jobStr1;
                                            }
                                        }else{
                                            if(jobs2.has("vimage")) {
                                                // A fresh vimage is translated together with crmsgs,
                                                // or with a default string when crmsgs is absent.
                                                // The translation's keys are merged into the reply,
                                                // and the image, the crmsgs text and the translation
                                                // are cached for later polls.
                                                _lastReceivedVImage = jobs2.optString("vimage", "{\"vimage\":\"NEN\"}");
                                                if(jobs2.has("crmsgs") == false){
                                                    Log.e(TAG, jobs2.toString());
                                                    Log.e(TAG, "jobs has no crmsgs");
                                                }
                                                _lastReceivedVOBDImage = jobs2.optString("crmsgs", "{\"crmsgs\":\"NEN\"}");
                                                String reviseStr = _trans.translate(_lastReceivedVImage, _lastReceivedVOBDImage);
                                                _lastReceivedExtraJSON = new JSONObject(reviseStr);
                                                updateJSONProperties(jobs2, _lastReceivedExtraJSON);

                                                if (_onCommEventListener != null) {
                                                    try {
                                                        _onCommEventListener.onCommReviseVImage(jobs2);
                                                    } catch (Throwable th) {
                                                        th.printStackTrace();
                                                    }
                                                }
                                                _lastReceivedVehicleSyncData = jobs2.toString();
                                            } else {
                                                // Without vimage, the cached translation and images
                                                // are reused. While the caches are null, the merge
                                                // is skipped and the put calls remove the keys.
                                                updateJSONProperties(jobs2, _lastReceivedExtraJSON);
                                                try {
                                                    jobs2.put("vimage", _lastReceivedVImage);
                                                    jobs2.put("crmsgs", _lastReceivedVOBDImage);
                                                } catch (Throwable th) {
                                                }

                                                if (_onCommEventListener != null) {
                                                    try {
                                                        _onCommEventListener.onCommReviseVImage(jobs2);
                                                    } catch (Throwable th) {
                                                        th.printStackTrace();
                                                    }
                                                }
                                                _lastReceivedVehicleSyncData = jobs2.toString();
                                            }

                                            // For these devices a full-query reply is recognized
                                            // by dp0, which only the full query asks for. Until
                                            // one arrives, _requestFullQuery stays set.
                                            if(jobs2.has("dp0")) {
                                                _lastReceivedVehicleFullQuerySyncData = _lastReceivedVehicleSyncData;
                                                _requestFullQuery  = false;
                                            }
                                        }

                                        onCommVehicleDATA(jobs2);
                                    } catch(Throwable t) {
                                        t.printStackTrace();
                                    } finally {
                                        // Runs even when parsing fails, so the spacing and the
                                        // next tick delay always use this poll's timing.
                                        _commLastTouchTime = System.currentTimeMillis();
                                        _commQueryExaustedTime = _commLastTouchTime - queryStartTime;
                                    }
                                }
                            }
                            break;

                        case COMMSUBSTATE_EXCHANGING_WAITING:
                            if(_commStatusObj.optInt("sta.temp_connect") == 1) {
                                // A no-op is sent only when more than 2000 ms have passed since
                                // the last write.
                                long dltTime = System.currentTimeMillis() - _sod.lastCommWriteTimeMillis();
                                if(dltTime > 2000) {
                                    _sod.writeSingleLineCommand("*nop\r");
                                }
                                _commSubState = COMMSUBSTATE_EXCHANGING_WAITING;
                                // This delayed tick is replaced by the one posted after the
                                // switch, which first removes any pending COMMPROC_NONE.
                                sendEmptyMessageDelayed(COMMPROC_NONE, 500);
                            } else {
                                _commSubState = COMMSUBSTATE_EXCHANGING_SYNCDEV;
                            }
                            break;

                        case COMMSUBSTATE_SILENTMODE:
                            if(_commStatusObj.optInt("comm.silent") == 1) {
                                // Silent mode ends 10 s after comm.silent_reqtime, and both keys
                                // are then removed. Without a request time, the default 0 ends it
                                // at the first check, and clearing comm.silent from outside ends
                                // it on the next tick.
                                long silentRequestTimemillis = _commStatusObj.optLong("comm.silent_reqtime", 0L);
                                if((System.currentTimeMillis() - silentRequestTimemillis) > 10000) {
                                    _commStatusObj.remove("comm.silent");
                                    _commStatusObj.remove("comm.silent_reqtime");
                                    _commSubState = COMMSUBSTATE_EXCHANGING_SYNCDATA;
                                }
                            } else {
                                _commSubState = COMMSUBSTATE_EXCHANGING_SYNCDATA;
                            }
                            break;
                    }
                } catch(IOException ioe) {
                    // IO failures and any other throwable both end the step with a reconnect
                    // through COMMPROC_DISCONNECT0, returning before a tick is posted. IO messages
                    // that start with 'Broken' are not printed.
                    String ioExcpTxt = ioe.getLocalizedMessage();
                    if (ioExcpTxt != null && !ioExcpTxt.startsWith("Broken")) //'Broken' 으로 에러가 발생 되는 경우 error level 로 console 에 표시하지 앟는다.
                    {
                        ioe.printStackTrace();
                    }

                    _commLastError = COMMERR_IOERROR;
                    sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
                    return;
                } catch(Throwable th) {
                    th.printStackTrace();
                    _commLastError = COMMERR_BADLOGIC;
                    sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
                    return;
                }

                // Next tick, shortened by the last poll's duration; Handler treats a negative
                // delay as 0. Example: stopped, with the default 1000 ms and a 450 ms poll, the
                // next tick comes in 550 ms. Driving with the default 300 ms gives -150, so it
                // runs at once.
                removeMessages(COMMPROC_NONE);
                if(_driveStart) {
                    if(_engaged) sendEmptyMessageDelayed(COMMPROC_NONE, (1000 - _commQueryExaustedTime));
                    else sendEmptyMessageDelayed(COMMPROC_NONE, (_setupObj.optInt("cfg.interval_syncdata", 300) - _commQueryExaustedTime));
                } else {
                    sendEmptyMessageDelayed(COMMPROC_NONE, (_setupObj.optInt("cfg.interval_syncdata_onstop", 1000) - _commQueryExaustedTime));
                }
                break;
        }
    }

    /**
     * Needs crmsgs whenever vimage is present, since getString throws JSONException otherwise. It
     * merges the translator output into dataJSON in place and does nothing when vimage is absent.
     */
    public void translateVehicleData(JSONObject dataJSON) throws JSONException, ParseException {
        if (dataJSON.has("vimage")) {
            String vimage = dataJSON.getString("vimage");
            String obdimage = dataJSON.getString("crmsgs");
            String reviseStr = _trans.translate(vimage, obdimage);
            JSONObject reviseJSON = new JSONObject(reviseStr);
            updateJSONProperties(dataJSON, reviseJSON);
        }

    }
    /**
     * Parses the text and returns a new translated object; origin itself is not modified.
     */
    public JSONObject translateVehicleData(String origin) throws JSONException, ParseException {
        JSONObject recalc = new JSONObject(origin);
        translateVehicleData(recalc);
        return recalc;
    }

    public void reinitTrans(int dimension, int tranNum, String language) {
        if (dimension < 0) { // dimension 이 음수라면, default 값 0 사용
            _trans.initilize(0, tranNum, language);
        }
        else {
            _trans.initilize(dimension, tranNum, language);
        }
    }

    /**
     * Merges one poll reply into _vehicleDataObj, then forwards it. Groups are copied in a fixed
     * order, so a later group overwrites an earlier one on shared keys. Timing values are
     * published first.
     */
    private void onCommVehicleDATA(JSONObject jobs) throws IOException {
        try{
            _commStatusObj.put("comm.qinterval", _commQueryInterval);
            _commStatusObj.put("comm.qexaust", _commQueryExaustedTime);
        }
        catch (Exception e){
            /*DO NOTHING*/
        }

        try {
            if(_devCode.equals(DEVCODE_FIRST)){
                // DEVCODE_FIRST replies must contain vtms0 and vems0. A missing one throws
                // JSONException, which is logged and skips the drive-start check and the listener
                // for this poll.
                JSONObject vtms0 = jobs.getJSONObject("vtms0");
                updateJSONProperties(_vehicleDataObj, vtms0);

                JSONObject vems0 = jobs.getJSONObject("vems0");
                updateJSONProperties(_vehicleDataObj, vems0);

                if(jobs.has("vp0")) {
                    updateJSONProperties(_vehicleDataObj, jobs.getJSONObject("vp0"));
                }
            }else{
                // Other devices must contain vems0; further groups are named by the vnames list.
                JSONObject vems0 = jobs.getJSONObject("vems0");

                updateJSONProperties(_vehicleDataObj, vems0);

                if(jobs.has("vnames")) {
                    JSONArray vnames = jobs.getJSONArray("vnames");
                    for (int i = 0; i < vnames.length(); i++) {
                        String vname = vnames.getString(i);
                        // Names missing from the reply, and voem, are skipped.
                        if (jobs.has(vname) && !vname.equals("voem")) {
                            // vdpf0 is mapped onto fixed keys instead of being merged. Absent
                            // fields default to 0, except amnt_g, which defaults to -1.
                            if (vname.equals("vdpf0")) {
                                JSONObject dpf = jobs.getJSONObject(vname);
                                _vehicleDataObj.put("shoot_percent", dpf.optInt("percent", 0));
                                _vehicleDataObj.put("shoot_amnt_g", dpf.optDouble("amnt_g", -1D));
                                _vehicleDataObj.put("dpf_drv_dst", dpf.optInt("drv_dst"));
                                _vehicleDataObj.put("dpf_exhast_tmp", dpf.optInt("exhast_tmp"));
                                _vehicleDataObj.put("dpf_regen", dpf.optInt("regen"));
                            } else {
                                if(vname.equals("vems1")) {
                                    // vems1 is merged after vems0 but without the keys in
                                    // exceptVems0, so those keep their vems0 values.
                                    JSONObject vems1 = jobs.getJSONObject(vname);
                                    updateJSONPropertiesWithExcept(_vehicleDataObj, vems1, exceptVems0);
                                }else {
                                    updateJSONProperties(_vehicleDataObj, jobs.getJSONObject(vname));
                                }
                            }
                        }
                    }
                }
            }

            // drvstart counts only when it is the integer 1 in the merged data. A value left from
            // an earlier poll still counts if this reply lacks the key.
            boolean drvstart = _vehicleDataObj.optInt("drvstart", 0) == 1;

            if (_driveStart != drvstart) {
                if(drvstart == true) {
                    if(_vehicleProfileObj.optInt("odotype") == 0 && jobs.has("trip")) {
                        JSONArray t = jobs.getJSONArray("trip");
                        // On a false-to-true change with odotype 0, trip[1] is taken as the
                        // current trip; fewer than two entries throws JSONException, which is
                        // logged. If its sdst is 0, the method returns before recording the change
                        // or notifying the listener, so the next poll checks again. Example: sdst
                        // 0 with dist 12000 sends *rstodo, and nothing is delivered; with dist 500
                        // nothing is sent or delivered.
                        JSONObject currentTrip = t.getJSONObject(1);
                        int sdst = currentTrip.optInt("sdst");
                        int dst = currentTrip.optInt("dist");

                        if (sdst == 0) {
                            if(dst > 10000) {
                                _sod.writeSingleLineCommand("*rstodo\r");
                            }
                            return;
                        }
                    }
                }
            }

            _driveStart = drvstart;
            if(_onCommEventListener != null) {
                _onCommEventListener.onCommVehicleData(jobs);
            }
        } catch(IOException ioe) {
            Log.w("io error", jobs != null ? jobs.toString() : "null");
            throw ioe;
        } catch(JSONException je) {
            Log.w("jsonerr", jobs != null ? jobs.toString() : "null");
            je.printStackTrace();
        }
    }

    /**
     * Linear scan using equals; token must not be null.
     */
    private static boolean isIn(String[] target, String token) {
        for(int i = 0; i < target.length; i++) {
            if(token.equals(target[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every key of src into dst except those in excepts, overwriting existing keys; a null
     * src does nothing. An exception stops the copy partway, and the keys already copied stay.
     */
    private static void updateJSONPropertiesWithExcept(JSONObject dst, JSONObject src, String[] excepts) {
        if(src == null) return;
        Iterator<String> e = src.keys();
        try {
            while(e.hasNext() != false) {
                String key = e.next();
                if(isIn(excepts, key)){
                    continue;
                }
                dst.put(key, src.get(key));
            }
        }catch(Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Copies every key of src into dst, overwriting existing keys; a null src does nothing. An
     * exception stops the copy partway and leaves the keys already copied.
     */
    private static void updateJSONProperties(JSONObject dst, JSONObject src) {
        if(src == null) return;
        Iterator<String> e = src.keys();
        try {
            while(e.hasNext() != false) {
                String key = e.next();
                dst.put(key, src.get(key));
            }
        }catch(Throwable th) {
            th.printStackTrace();
        }
    }

    private long _stackDDTime = 0;
    /**
     * Null before the first stored poll and after reinit().
     */
    public String getLastReceivedVehicleSyncData() {return _lastReceivedVehicleSyncData;}

    /**
     * Re-parses and re-translates the stored full-query text on each call, so a translator
     * re-initialized through reinitTrans is reflected. Returns null when nothing is stored or when
     * translation fails.
     */
    public String getLastReceivedVehicleFullQuerySyncData() {
        if(_lastReceivedVehicleFullQuerySyncData == null){
            return null;
        }
        try {
            JSONObject jobj = translateVehicleData(_lastReceivedVehicleFullQuerySyncData);
            return jobj.toString();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
        }
        return null;
    }

    /**
     * Takes effect on the next poll. The previous full-query data is dropped at once, so the
     * getter returns null until the new reply is stored.
     */
    public void requestFullQuery(){
        _requestFullQuery = true;
        _lastReceivedVehicleFullQuerySyncData = null;
    }

    /**
     * 장치외부에서 COMM 장치와 상호간에 데이터를 주고 받을수 있도록 하는 기능제공.
     * 1. 쓰기 기능을 제공한다.
     */
    public String writeCOMM(String commStr) throws IOException {
        // Text that starts with '*jnote ' or equals one of the two check commands is sent as a
        // JSON query; anything else goes as a single-line command. It runs on the caller's thread
        // over the same channel the handler polls on, and commStr must not be null.
        if(commStr.startsWith("*jnote ")
                || commStr.equals("*mph chk")
                || commStr.equals("*mphd chk")
                    ) {
            return _sod.writeJSonQuery(commStr);
        }
        return _sod.writeSingleLineCommand(commStr);

    }

    /**
     * Comm 모듈에 다중행 명령 문자열 셋을 전달하여 차레대로 기록한다.
     */
    public void writeMultilineCOMM(String commandSet, int delayMillis) throws IOException {
        // Delegates to sendCOMM_CommandSet with the same rules for prefixes, blank lines and
        // delays.
        sendCOMM_CommandSet(commandSet, delayMillis);
    }

    /**
     * Needs a connect attempt to have created _btConnection.
     */
    public boolean isCommConnected(){
        return _btConnection.isConnected();
    }


    /**
     * Comm 모듈에 다중행 명령 문자열 셋을 전달하여 차례대로 기록한다.
     */

    public void sendCOMM_CommandSet(String data, int interval) throws IOException {
        // Each non-blank line is trimmed, given a leading '*' if it lacks one, and sent with a
        // trailing carriage return. Lines 'nop' and ' *vid ' send '*nop\r' and '*vid\r'. A
        // non-zero interval sleeps between lines, and an interrupt ends the loop so the remaining
        // lines are not sent. Null or empty input does nothing.
        if(data != null && data.length() != 0) {
            StringReader reader = new StringReader(data);
            BufferedReader br = new BufferedReader(reader);
            String line;
            try {
                while((line = br.readLine()) != null) {
                    line = line.trim();
                    if(line.length() == 0) continue;

                    if(line.startsWith("*")) {
                        _sod.writeSingleLineCommand(String.format("%s\r", line));
                    } else {
                        _sod.writeSingleLineCommand(String.format("*%s\r", line));
                    }

                    if(interval != 0) {
                        try {
                            Thread.sleep(interval);
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            } finally {
                try { reader.close(); } catch(Exception e) { }
                try { br.close(); } catch(Exception e) { }
            }
        }
    }

    /**
     * putOpt does nothing when the key or value is null, so a null value leaves an existing key
     * unchanged. A JSONException, such as one for a non-finite number, is only logged.
     */
    public static void silentJSONPut(JSONObject jobj, String key, Object value) {
        try {
            jobj.putOpt(key, value);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties x in place by removing every key through its key iterator, so any other holder of
     * the same object sees it empty.
     */
    public static void clearJSONObject(JSONObject x) {
        Iterator<String> keys = x.keys();
        try {
            while(keys.hasNext()) {
                keys.next();
                keys.remove();
            }
        } finally {
        }
    }
}
