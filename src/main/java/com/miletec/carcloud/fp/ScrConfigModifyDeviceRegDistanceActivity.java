/*
 * Runs a vehicle setup script through the backend service, reads the vehicle's odometer from the
 * device, and lets the user confirm or type a mileage in kilometres before registering the
 * vehicle. onCreate starts a background support thread. onResumeOnCZRemote loads service
 * properties once and posts a task to that thread, chosen by _processingStep. Every task is a
 * RunnableProgressTask: it shows the shared progress dialog on the owner handler, runs blocking
 * service calls and polling loops on the support thread, and turns any failure into an alert that
 * finishes the activity. The Next button posts the update task, which resets the lock code and
 * odometer, uploads the setup, updates local tables and restarts the app. Device replies reach
 * sendCOMMmsgs through flags and the _waitObj monitor set by onReceiveCZRemoteMsg.
 */
package com.miletec.carcloud.fp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;

import org.json.JSONObject;

//주행거리 입력창
public class ScrConfigModifyDeviceRegDistanceActivity extends CZCommonActivity
{
    private static final boolean trace = false;
    private static final boolean testGo = false;
    private static final boolean testReg = false;
    /**
     * Upper bound in milliseconds (70 s) for polling vsetup.done in runDnVehicleScript2; the same
     * value later picks the "setup timeout" message.
     */
    private static final int SETUP_WAITING_MAX_TIME = 70000;

    /**
     * Values for _processingStep; onResumeOnCZRemote uses them to decide which task, if any, to
     * post on resume.
     */
    public static final int STATE_FIRSTINIT = 0;
    public static final int STATE_VEHICLE_DATA_LOADED = 1;
    public static final int STATE_VEHICLE_DATA_COLLECTED = 2;

    /**
     * Background handler for every blocking task, so sleeps and waits never run on the UI thread;
     * created in onCreate, quit and nulled in onDestroy, after which onResumeOnCZRemote posts
     * nothing.
     */
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;

    private String _domain;
    private String _userSID;
    private String _geniesessionID;
    private String _vehicleID;
    private String _vaccesskey;
    private String _phoneNumber;
    private String _queryAddr;
    private ProgressDialog _progress_dialog;

    /**
     * Monitor shared between onReceiveCZRemoteMsg, which sets the two flags below and notifies,
     * and sendCOMMmsgs, which waits on it from the support thread.
     */
    private Object _waitObj = new Object();
    private boolean _commCustomReceived = false;
    private String _commCustomRMsgs = null;
    private boolean _unlinked = false;
    ICruzplusService _iServ;
    /**
     * Set in a finally block, so the property load in onResumeOnCZRemote runs once per instance
     * even when it fails partway.
     */
    boolean _loaded;
    /**
     * Stops a repeated resume from posting the setup script a second time while the step is still
     * STATE_FIRSTINIT.
     */
    private boolean _setupPosted = false;
    private int _dver;//디바이스 ver
    /**
     * Mileage in metres, filled from the device reading or from user input; for example an entry
     * of 12.3 km becomes 12300.
     */
    private long _vehicleMileage;//주행거리

    private String _param_vpcode;
    private JSONObject _param_vcodeset;
    private String _param_vehicleName;
    private String _newLockCode;

    /**
     * Advanced by the tasks on the support thread and read by onResumeOnCZRemote to choose what to
     * repost.
     */
    int _processingStep = 0;
    private String _vin;


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrcfg_modifydevice_regdistance);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setManualControlScreenOn(true);
        setActivityTitle(getString(R.string.cfg_menuname_recfg_distance));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.cfg_notibar_color));
        activateBackButton(R.id.layout_back);
        AppHelper.attachDbgNameTag(this, this.findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

        // With extras present, vcodeset must parse as JSON or creation stops with a
        // RuntimeException; without extras all three stay null, and onResumeOnCZRemote later fills
        // vpcode and vehicle name from synced server properties.
        Bundle bun = getIntent().getExtras();
        if(bun != null){
            this._param_vpcode = bun.getString("vpcode");
            this._param_vehicleName = bun.getString("vehiclename");
            try{
                this._param_vcodeset = new JSONObject(bun.getString("vcodeset"));
            }catch(Exception e){
                throw new RuntimeException("vcodeset can't be null");
            }
        }else{
            this._param_vpcode = null;
            this._param_vehicleName = null;
            this._param_vcodeset = null;
        }

        // The support thread is created only once; the lowered priority keeps its polling behind
        // UI work, and setDaemon is called before start as Thread requires.
        if(this._supportHandler == null){
            HandlerThread supportHandlerThread = new HandlerThread("support_handle msg[]",Process.THREAD_PRIORITY_LESS_FAVORABLE);
            supportHandlerThread.setDaemon(true);
            supportHandlerThread.start();
            this._supportHandlerLooper = supportHandlerThread.getLooper();
            this._supportHandler = new Handler(this._supportHandlerLooper);
        }

        // One dialog instance is reused by every RunnableProgressTask; each task makes it
        // non-cancelable and resets its max and progress.
        this._progress_dialog = new ProgressDialog(this);
        this._progress_dialog.setCancelable(true);

        // The bottom button is shown and bound to the confirm listener 300 ms after creation; a
        // failure to change visibility is ignored.
        this._ownerHandler.postDelayed(new Runnable(){
            public void run(){
                View bottomBtnView;
                bottomBtnView = findViewById(R.id.layout_bottombtn);
                if(bottomBtnView != null){
                    try{ bottomBtnView.setVisibility(View.VISIBLE); }catch(Exception ign){}
                    ((TextView)bottomBtnView.findViewById(R.id.textview_bottombtn)).setText(getString(R.string.next));
                    bottomBtnView.setOnClickListener(_onConfirmBtnListner);
                }
            }
        }, 300);
    }

    /**
     * Called from the support thread; the increment is posted so the dialog is only touched on the
     * owner handler, adding one step toward the max set by the running task.
     */
    private void procSafeProgressStepIncrease(){
        this._ownerHandler.post(new Runnable(){ public void run(){
            if(_progress_dialog != null){ try{ _progress_dialog.setProgress(_progress_dialog.getProgress()+1); }catch(Exception ignored){}}
        }});
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Orientation is locked while visible and unlocked in onStop, where keep-screen-on is also
        // cleared; failures are ignored.
        try{ AppHelper.lockScreenOrientation(_this); }catch(Exception ign){}
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try{ AppHelper.unlockScreenOrientation(_this); this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }catch(Exception ign){}
    }

    @Override
    public void onDestroy()
    {
        // Quitting the looper drops tasks not yet run and ends the support thread; nulling the
        // fields makes later posting checks fail fast.
        try{ this._supportHandlerLooper.quit(); }catch(Exception ign){}
        this._supportHandlerLooper = null;
        this._supportHandler = null;
        super.onDestroy();
    }

    @Override
    public void onReceiveCZRemoteMsg(int msgType, String msgData){
        super.onReceiveCZRemoteMsg(msgType, msgData);

        switch(msgType){
            case 2://통신 연결 끊김
                // sendCOMMmsgs clears this flag before each send. Once set, the pending sendCOMMmsgs
                // call ends at its next check unless a reply has already been flagged.
                this._unlinked = true;
                break;

            case 6://커스텀 응답 수신
                // The reply text is stored before notify, so a woken sendCOMMmsgs sees both the
                // flag and the message; notify must be called while holding the monitor.
                this._commCustomReceived = true;
                this._commCustomRMsgs = msgData;
                synchronized(this._waitObj){ this._waitObj.notify(); }
                break;
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService mainServIf)
    {
        TelephonyManager teleApi;
        String dverStr;

        super.onResumeOnCZRemote(mainServIf);

        this._iServ = mainServIf;

        // Only the first resume loads properties; later resumes reuse the fields.
        if(this._loaded == false){
            try{
                dverStr = getIService().getVehicleProperty("vprofile", "ver");
                // A missing "ver" defaults to 100; a non-numeric value throws
                // NumberFormatException, caught below, which leaves the remaining fields unset
                // while _loaded still becomes true.
                this._dver = (dverStr != null) ? (Integer.parseInt(dverStr)) : 100;
                this._queryAddr = mainServIf.getCfgStringProperty("cfg.query_addr");
                teleApi = (TelephonyManager)this._this.getSystemService(Context.TELEPHONY_SERVICE);

                this._domain = mainServIf.getSyncedServerStringProperty("vehicle", "domain");
                this._userSID = mainServIf.getSyncedServerStringProperty("user", "usersid");

                // The inner usersession lookup runs first and is passed in as the default value
                // for the geniesession lookup.
                this._geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(mainServIf, "geniesession"
                        , CarCloudAppSupporter.getSyncedUserStringPropValue(mainServIf, "usersession", null)//geniesession이 없으면 usersession으로 fallback
                );

                this._vehicleID = mainServIf.getSyncedServerStringProperty("vehicle", "vehicleid");
                this._vaccesskey = mainServIf.getSyncedServerStringProperty("vehicle", "vaccesskey");

                // Intent values take precedence; server properties only fill fields the caller
                // left null.
                if(this._param_vpcode == null) this._param_vpcode = mainServIf.getSyncedServerStringProperty("vehicle", "vpcode");
                if(this._param_vehicleName == null) this._param_vehicleName = mainServIf.getSyncedServerStringProperty("vehicle", "vehiclename");

                // A failed phone number read leaves null, and runResetLockCode then uses its
                // fallback code.
                try{ this._phoneNumber = teleApi.getLine1Number(); }catch (Exception e) { e.printStackTrace(); this._phoneNumber = null; }

            }catch(Exception e){
                e.printStackTrace();
            }finally{
                this._loaded = true;
            }

        }

        if(this._supportHandler == null) return;

        // FIRSTINIT posts the full setup (script plus collection) once; LOADED, reached when setup
        // ended after the script but possibly before collection finished, posts only collection
        // again on every such resume; COLLECTED posts nothing.
        switch(this._processingStep){
            case ScrConfigModifyDeviceRegDistanceActivity.STATE_FIRSTINIT:
                if(this._setupPosted) break;
                this._setupPosted = true;
                this._supportHandler.post(this._task_dnVehicleScript);
                break;

            case ScrConfigModifyDeviceRegDistanceActivity.STATE_VEHICLE_DATA_LOADED:
                this._supportHandler.post(this._task_collectingVehicleData);
                break;

            case ScrConfigModifyDeviceRegDistanceActivity.STATE_VEHICLE_DATA_COLLECTED:
                break;
        }
    }

    public View.OnClickListener _onConfirmBtnListner = new View.OnClickListener(){
        public void onClick(View v)
        {
            EditText et = ((EditText)findViewById(R.id.edittext));
            double mil;

            try{
                // Empty or non-numeric text throws NumberFormatException and shows the
                // numbers-only guide dialog instead of continuing.
                mil = Double.parseDouble(et.getText().toString());

                // Entries over 1,000,000 km are refused with a guide dialog.
                if(mil > 1000000) AppUtils.showDialog(_this, getString(R.string.guide),getString(R.string.dlgdesc_belowmillion));
                else{
                    // Kilometres become metres; for example "1234.5" gives 1234500, and the int
                    // cast drops fractions of a metre. The 1,000,000 km limit keeps the product at
                    // most 1e9, which fits in an int.
                    _vehicleMileage = (int)(mil*1000);//m단위
                    // The update task blocks on device and server calls, so it runs on the support
                    // thread.
                    _supportHandler.post(_task_updateVehicleData);//차대정보 업데이트하기
                }
            }catch(Exception e){
                AppUtils.showDialog(_this, getString(R.string.guide),getString(R.string.dlgtitle_onlynumber));
            }

        }
    };

    /**
     * Thrown by sendCOMMmsgs when no reply arrives; RunnableProgressTask maps it to the
     * connection-broken message.
     */
    public static class COMMBrokenException extends Exception{
        private static final long serialVersionUID = 3363325950865539358L;
        public COMMBrokenException(String str){ super(str); }
    }

    //명령을 보내고 최대 2초간 응답을 기다린다
    private String sendCOMMmsgs(String command) throws COMMBrokenException, RemoteException, InterruptedException
    {
        // Clearing the previous reply keeps a value from an earlier command from being returned
        // for this one.
        this._commCustomRMsgs = null;

        this._commCustomReceived = false;//send 전에 flag 미리
        this._unlinked = false;
        this.getIService().sendCOMMmsgs(command);//보내고

        // Up to 20 waits of 100 ms, about 2 s in all. The flags are checked before every wait, and
        // each wait times out, so a notify sent before the wait began costs at most 100 ms.
        synchronized(this._waitObj){
            for(int wi=0; wi < 20; wi++){//waiting till 2sec
                if(this._commCustomReceived) break;
                if(this._unlinked) break;
                this._waitObj.wait(100);
            }
        }

        // A received reply takes precedence over an unlink flagged in the same window; only when
        // no reply came does the unlink choose the message.
        if(this._commCustomReceived == false){
            if(this._unlinked) throw new COMMBrokenException("comm unlinked");
            else throw new COMMBrokenException("no response during 2seconds");
        }

        // This may be null if the service delivered a custom reply with no data.
        return this._commCustomRMsgs;
    }

    //////////////////////////////////////////////////TASKS//////////////////////////////////////////////////
    private abstract class RunnableProgressTask implements Runnable
    {
        /**
         * Progress dialog maximum: 7 for the setup script, 1 for collection, 6 for the update
         * task.
         */
        int _progressCnt;

        public RunnableProgressTask(int progressCnt){
            this._progressCnt = progressCnt;
        }

        /**
         * Order: the dialog is posted to show, runTask runs on this thread, the dialog is
         * dismissed in finally whether it failed or not, and runAfterTaskComplete runs only when
         * runTask returned normally; exceptions from either are handled by the catches below.
         */
        @Override
        public void run()
        {
            try{
                ScrConfigModifyDeviceRegDistanceActivity.this._ownerHandler.post(new Runnable(){ public void run()
                {
                    _progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    _progress_dialog.setOwnerActivity(_this);
                    _progress_dialog.setMessage(getString(R.string.conf_dlg_onconfiguration));
                    _progress_dialog.setCancelable(false);
                    _progress_dialog.setMax(_progressCnt);
                    _progress_dialog.show();
                    // Progress is reset after show because the same dialog carries counts left
                    // over from an earlier task.
                    _progress_dialog.setProgress(0);
                }});

                try{
                    this.runTask();
                }finally{
                    ScrConfigModifyDeviceRegDistanceActivity.this._ownerHandler.post(new Runnable(){ public void run()
                    {
                        // Both calls are guarded separately, so a failure in cancel still lets
                        // dismiss run.
                        try{ _progress_dialog.cancel(); }catch (Exception ign) {}
                        try{ _progress_dialog.dismiss(); }catch (Exception ign) {}
                    }});
                }

                this.runAfterTaskComplete();
            }catch(TaskRunException tre){
                // TaskRunException messages are already user-facing and shown as they are; closing
                // the alert finishes the activity.
                AppHelper.showSafeAlertDialog(_this, getString(R.string.conf_dlg_failtoprogress), tre.getMessage(), new Runnable(){ public void run(){
                    ScrConfigModifyDeviceRegDistanceActivity.this.finish_activity();
                }});
            }catch(VMIException vmie){
                String message = vmie.getMessage();
                // Only messages that start with "vmi invoke error" and contain "@" past the first
                // character are rewritten: those containing "ig off" become the ignition-off
                // notice, the rest are wrapped as a VMI error; any other message is shown
                // unchanged.
                if(message.startsWith("vmi invoke error") && message.indexOf("@") > 0){
                    if(message.contains("ig off")) message = "시동이 꺼져 있습니다.";
                    else message = "VMI에러(" + message + ")";
                }
                AppHelper.showSafeAlertDialog(_this, getString(R.string.conf_dlg_failtoprogress), message, new Runnable(){ public void run(){
                    ScrConfigModifyDeviceRegDistanceActivity.this.finish_activity();
                }});
            }catch(Throwable tr){
                String dlgMessage;

                String message = tr.getMessage();
                // COMMBrokenException and the two "communication error:" prefixes map to fixed
                // messages; anything else shows the unknown-error text with the raw message
                // appended. Every branch finishes the activity.
                if(tr instanceof COMMBrokenException) dlgMessage = getString(R.string.conf_dlg_connectionbroken);
                else if(message != null && message.startsWith("communication error:Unterminated")){
                    tr.printStackTrace();
                    dlgMessage = getString(R.string.conf_dlg_brokendrop);
                }else if(message != null && message.startsWith("communication error:No Response")){
                    tr.printStackTrace();
                    dlgMessage = getString(R.string.conf_dlg_connectionbroken);
                }else{
                    tr.printStackTrace();
                    dlgMessage = getString(R.string.conf_dlg_unknownbroken) + "(" + tr.getMessage() + ")";
                }

                AppHelper.showSafeAlertDialog(_this, getString(R.string.conf_dlg_failtoprogress), dlgMessage, new Runnable(){ public void run(){
                    ScrConfigModifyDeviceRegDistanceActivity.this.finish_activity();
                }});

            }
        }

        /**
         * Runs on the support thread and may block; throwing skips runAfterTaskComplete and shows
         * a failure alert.
         */
        public abstract void runTask() throws TaskRunException, Exception;
        /**
         * Hook for work after the dialog is dismissed; the default does nothing.
         */
        public void runAfterTaskComplete(){}
    }

    //차량 설정 스크립트 실행 후 주행거리 수집
    private Runnable _task_dnVehicleScript = new RunnableProgressTask(7){

        // Runs the setup script, saves the device configuration, then collects mileage, with the
        // screen orientation held fixed throughout.
        @Override
        public void runTask() throws TaskRunException, Exception{
            try{
                AppHelper.lockScreenOrientation(_this);

                runDnVehicleScript2();

                try{//V2/V3 장치는 설정 저장, 확인 실패 시에도 저장
                    // A null csid throws NullPointerException into the catch, so envsave is still
                    // sent; a failure of envsave itself propagates to the task's error handling.
                    String csid = getIService().getVehicleProperty("vprofile", "csid");
                    if(csid.startsWith("V3") || csid.startsWith("V2"))
                        sendCOMMmsgs("envsave");
                }catch(Exception e){
                    sendCOMMmsgs("envsave");
                }

                // The step is set before collection, so if collection fails, a later resume
                // reposts only the collection task and not the whole script.
                _processingStep = STATE_VEHICLE_DATA_LOADED;

                runCollectingVehicleData();

            }finally{
                try{ AppHelper.unlockScreenOrientation(_this); }catch(Exception ign){}
            }
        }
    };

    /**
     * Posted by onResumeOnCZRemote when setup reached STATE_VEHICLE_DATA_LOADED; it reruns only
     * the mileage read.
     */
    private Runnable _task_collectingVehicleData = new RunnableProgressTask(1){

        @Override
        public void runTask() throws TaskRunException, Exception{
            runCollectingVehicleData();//주행거리 수집
        }
    };

    /**
     * Runs, in order, the lock code reset, the odometer reset with the user's metres, the upload,
     * and the local table updates; on success runAfterTaskComplete restarts the app.
     */
    private Runnable _task_updateVehicleData = new RunnableProgressTask(6){
        // The upload result is kept here so that _moreRunTask can read "vehicleid" from it;
        // "created" defaults to false when the field is absent.
        JSONObject vehicleIDRetData;
        boolean vehicleCreated = false;

        @Override
        public void runTask() throws TaskRunException, Exception{
            runResetLockCode();//새로운 accesscode를 생성한다.
            runResetODO();

            vehicleIDRetData = runUpdateVehicleData2();//서버에 수집한 차대데이터 전송후 vehicleid 수령.
            vehicleCreated = vehicleIDRetData.optBoolean("created", false);

            this._moreRunTask();

            // A last progress step, then a one-second pause so it is visible before the finally
            // block dismisses the dialog.
            procSafeProgressStepIncrease();
            try{ Thread.sleep(1000); }catch(Exception ign){}

        }

        // Registers the returned vehicle id locally, reloads server properties and clears setup
        // status values; service, network, server and function errors become TaskRunException with
        // codes 1, 1, 2 and 3 or 4.
        private void _moreRunTask() throws TaskRunException
        {
            ICruzplusService iserv = getIService();
            try{
                int vehicleuid;
                // optString yields an empty string when "vehicleid" is missing, and that empty id
                // is then used for the lookups below.
                String vehicleID = vehicleIDRetData.optString("vehicleid");
                // Find-or-create: if no row matches, one is inserted and the select repeated to
                // read its generated uid.
                JSONObject sdat, vehicleRec = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select uid from vehicles where vehicleid=?", new String[]{vehicleID});
                if(vehicleRec == null){
                    CarCloudAppSupporter.runSQLQuerySingle(iserv, "insert into vehicles (vehicleid,createdate) values (?,datetime('now','localtime')) ", new String[]{vehicleID});
                    vehicleRec = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select uid from vehicles where vehicleid=?", new String[]{vehicleID});
                }

                // optInt gives 0 if the row has no uid; the value is stored as the "@vehicleuid"
                // config and saved at once.
                vehicleuid = vehicleRec.optInt("uid");
                iserv.setCfgIntProperty("@vehicleuid", vehicleuid);
                CarCloudAppSupporter.saveCfg(iserv);

                // The activity's vehicle id now follows the server's answer rather than the value
                // loaded on resume.
                _vehicleID = vehicleID;

                // A status row is inserted only when none exists, with running 'n', mileage 0,
                // null JSON data and gmt 9.0; an existing row is left as it is.
                sdat = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select vehicleuid,running,mileage from vehiclestatus where vehicleuid=?", new String[]{Integer.toString(vehicleuid)});
                if(sdat == null) CarCloudAppSupporter.runSQLUpdate(iserv, "insert into vehiclestatus (vehicleuid,running,mileage,jsondata,touchdate,gmt)"
                        + "  values (?,'n',?,?,datetime('now','localtime'),9.0) "
                        , new String[]{
                                Integer.toString(vehicleuid),
                                Long.toString(0),
                                null,
                        });

                // 서버에서 차량 속성을 다시 불러온다
                CarCloudAppSupporter.run_reload_syncedVehicleProps_from_server(iserv, this.vehicleIDRetData.optString("vehicleid"), _geniesessionID);
                // vpcode is read after the reload, so it reflects the server's current value for
                // the spec request below.
                String vehicleCode = iserv.getSyncedServerStringProperty("vehicle", "vpcode");

                // 설정 상태값 초기화
                    CarCloudAppSupporter.removeStatusValue(iserv, "upvsetup.done");
                    // These removals clear the status values written by the vsetup, upload_vsetup
                    // and vresetodo runs and the fvwork step, so none of them is left over for the
                    // next registration.
                    CarCloudAppSupporter.removeStatusValue(iserv, "upvsetup.step");
                    CarCloudAppSupporter.removeStatusValue(iserv, "upvsetup.resultval");
                    CarCloudAppSupporter.removeStatusValue(iserv, "upvsetup.resultdesc");

                    CarCloudAppSupporter.removeStatusValue(iserv, "vsetup.done");
                    CarCloudAppSupporter.removeStatusValue(iserv, "vsetup.step");
                    CarCloudAppSupporter.removeStatusValue(iserv, "vsetup.resultval");
                    CarCloudAppSupporter.removeStatusValue(iserv, "vsetup.resultdesc");

                    CarCloudAppSupporter.removeStatusValue(iserv, "vresetodo.resultval");
                    CarCloudAppSupporter.removeStatusValue(iserv, "vresetodo.resultdesc");

                    CarCloudAppSupporter.removeStatusValue(iserv, "fvwork.step");
                    CarCloudAppSupporter.removeStatusValue(iserv, "fvwork.done");

                // The spec reload always runs; its failures are only printed, so they don't fail
                // the task, and "@spec_synced" is set to 1 only when the reload succeeds. The
                // elapsed milliseconds are logged.
                if(true){//vspec(차량사양)정보 수집
                    Log.e(TAG, "start reload vehicle spec from sesat");
                    long marker = System.currentTimeMillis();
                    try{
                        CarCloudAppSupporter.run_reload_syncedVehicleSpec_from_setsat(iserv, _this,vehicleCode, this.vehicleIDRetData.optString("vehicleid"), _geniesessionID);
                        CarCloudAppSupporter.setCfgValue(iserv, "@spec_synced", 1);
                        CarCloudAppSupporter.saveCfg(iserv);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    Log.e(TAG, String.format("end to reload vehicle spec (%d elasped)", System.currentTimeMillis() - marker));
                }

            }catch(RemoteException e){
                e.printStackTrace();
                throw new TaskRunException(1, "내부통신중 에러입니다. 뒤로 돌아가 다시 실행해 주세요", e);
            }catch(IOException e){
                e.printStackTrace();
                throw new TaskRunException(1, "네트워크 오류 발생으로 진행불가합니다. 인터넷이 되지 않거나 서버가 꺼져 있을수 있습니다. 다시 시도 바랍니다.", e);
            }catch(GenieMethodInvokeHelper.GenieMethodInvokeError e){
                // Server-side errors keep their own message, tagged with TASK_ERRCODE_SERVERERROR.
                throw new TaskRunException(TaskRunException.TASK_ERRCODE_SERVERERROR, e.getMessage(), e);
            }catch(CarCloudAppSupporter.CZFunException cfun_ex){
                String errmsg = cfun_ex.getMessage();
                cfun_ex.printStackTrace();

                // The same prefix mapping as the outer handler, with codes 3 and 4 attached.
                if(errmsg != null && errmsg.startsWith("communication error:Unterminated")){
                    throw new TaskRunException(3, getString(R.string.conf_dlg_brokendrop), cfun_ex);
                }else if(errmsg != null && errmsg.startsWith("communication error:No Response")){
                    throw new TaskRunException(4, getString(R.string.conf_dlg_connectionbroken), cfun_ex);
                }else throw new TaskRunException(4, getString(R.string.conf_dlg_unknownbroken) + "(" + cfun_ex.getMessage() + ")", cfun_ex);
            }
        }

        @Override
        public void runAfterTaskComplete()
        {
            super.runAfterTaskComplete();

            // Requests service action 2, then restarts the app after 300 ms; the return skips the
            // alerts. A null service, or any failure here, shows a retry message and finishes the
            // activity.
            ICruzplusService iserv = getIService();
            try{
                if(iserv == null) throw new Exception("iserv error");

                iserv.requestService(2, null);

                _ownerHandler.postDelayed(new Runnable(){ public void run(){
                    try{
                        AppHelper.restartApplication(_this, _ownerHandler, 300);
                    }catch(Exception e){ e.printStackTrace(); }
                }}, 300);

                return;
            }catch(RemoteException e){
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.conf_dlg_failtoprogress), "내부 서비스와 통신중에 오류 발생 다시 시도 바랍니다.", new Runnable(){ public void run(){
                    ScrConfigModifyDeviceRegDistanceActivity.this.finish_activity();
                }});
            }catch(Exception e){
                AppHelper.showSafeAlertDialog(_this, getString(R.string.conf_dlg_failtoprogress), "내부 서비스와 통신중에 오류 발생 다시 시도 바랍니다.", new Runnable(){ public void run(){
                    ScrConfigModifyDeviceRegDistanceActivity.this.finish_activity();
                }});
            }
        }
    };

    public void runResetODO() throws Exception
    {
        // Sends the mileage in metres to the backend function "vresetodo" and polls for its
        // result.
        ICruzplusService iserv = getIService();
        JSONObject param = new JSONObject()
                .put("mileage", _vehicleMileage);
        int resultVal, state;
        long startTime;

        // done is reset before the call, so a 1 left from an earlier run can't count as
        // completion.
        iserv.setStaIntProperty("vresetodo.done", 0);

        CarCloudAppSupporter.runBackendAppFun(iserv, "vresetodo", param);

        state = iserv.getStaIntProperty("vresetodo.done");
        // Polls every 100 ms for up to 10 s; a timeout leaves state at 0, which fails the check
        // below.
        for(startTime = System.currentTimeMillis(); System.currentTimeMillis() - startTime < 10000 && state == 0; ) {
            try{ Thread.sleep(100); }catch(Exception ign){}
            state = iserv.getStaIntProperty("vresetodo.done");
        }

        resultVal = iserv.getStaIntProperty("vresetodo.resultval");

        // Success needs done == 1 and resultval == 0; otherwise the backend's result description
        // becomes the exception message, which may be null.
        if(state != 1 || resultVal != 0){
            throw new Exception(iserv.getStaStringProperty("vresetodo.resultdesc"));
        }
    }

    public void runResetLockCode() throws TaskRunException, COMMBrokenException, RemoteException, InterruptedException{
        // The new code is the last four characters of the phone number, e.g. an 11-character
        // number gives its final four; a null or shorter number gives "*0000".
        if(this._phoneNumber == null) this._newLockCode = "*0000";
        else{
            if(this._phoneNumber.length() < 4) this._newLockCode = "*0000";
            else{
                this._newLockCode = this._phoneNumber.substring(this._phoneNumber.length()-4);
            }
        }

        // The code is sent to the device first; if the device doesn't reply, COMMBrokenException
        // stops the task before the server is updated.
        sendCOMMmsgs("set dp0.accessid=" + this._newLockCode);

        try{
            // A CZFunException from the server update is swallowed, so the task goes on with the
            // device already changed.
            CarCloudAppSupporter.putSyncedServerStringProperty(getIService(), "vehicle", "accessid", this._newLockCode);
        }catch(CarCloudAppSupporter.CZFunException cfune){
        }
    }

    //vehicle data 수집
    public void runCollectingVehicleData() throws TaskRunException, COMMBrokenException, RemoteException, InterruptedException
    {
        // The profile is synced first, so odotype below reflects the current vehicle profile.
        this.getIService().syncVehicleProfile();//차량 프로파일 동기화

        //odo type이 0이면 pdata.odometer(0이면 vodo0.clodo), 그 외에는 vodo0.sodo 값을 사용
        String odoType = this.getIService().getVehicleProperty("vprofile","odotype");
        // A missing odotype becomes 99 and takes the sodo branch; a non-numeric value throws
        // outside the try and reaches the task's generic handler.
        int _odotype = odoType!=null? Integer.parseInt(odoType) : 99;

        try{
            // A null or non-JSON reply, or a COMMBrokenException, falls to the catch and sets the
            // mileage to 0.
            JSONObject scRet = new JSONObject(this.sendCOMMmsgs("jnote vodo0,pdata"));

            if(_odotype == 0){
                // Type 0 prefers pdata.odometer and falls back to vodo0.clodo when that reads 0.
                _vehicleMileage = (int)JSONHelper.domainOpt(scRet, "pdata.odometer");
                if(_vehicleMileage == 0) _vehicleMileage = (int)JSONHelper.domainOpt(scRet, "vodo0.clodo");
            }
            else{
                _vehicleMileage = (int)JSONHelper.domainOpt(scRet, "vodo0.sodo");
            }

            // Metres are shown as kilometres with one decimal, e.g. 123456 becomes "123.5"; a
            // reading of 0 leaves the field for the user to fill.
            if(_vehicleMileage != 0){
                this._ownerHandler.post(new Runnable(){ public void run(){
                    ((EditText)findViewById(R.id.edittext)).setText(String.format("%.1f", _vehicleMileage / 1000f));
                }});
            }
        }catch(Exception e){
            _vehicleMileage = 0;
        }

        // The step advances whether or not a reading was obtained.
        this._processingStep = STATE_VEHICLE_DATA_COLLECTED;
    }

    //차량 설정 스크립트 실행 후 완료 대기
    private void runDnVehicleScript2() throws Exception
    {
        // Runs the backend function "vsetup" and polls its status values for up to
        // SETUP_WAITING_MAX_TIME, adding a progress step each time vsetup.step changes.
        ICruzplusService iserv = this.getIService();

        // vcodeset is sent as a string, or null when no extras were given; invoke_timeout is 3000.
        JSONObject param = new JSONObject().put("vpcode", this._param_vpcode).put("vcodeset", this._param_vcodeset != null ? this._param_vcodeset.toString() : null).put("vehiclename", this._param_vehicleName).put("invoke_timeout", 3000);
        int cmpState, resultval, laststate;
        long startTime;

        iserv.setStaIntProperty("vsetup.done", 0);
        CarCloudAppSupporter.runBackendAppFun(iserv, "vsetup", param);

        this.procSafeProgressStepIncrease();
        // laststate starts at the done value, 0 after the reset above, so the first step value
        // that differs from it adds a progress step; e.g. steps 1 then 2 add two.
        for(laststate = cmpState = iserv.getStaIntProperty("vsetup.done"), startTime = System.currentTimeMillis(); System.currentTimeMillis() - startTime < SETUP_WAITING_MAX_TIME && cmpState == 0; ){
            try{ Thread.sleep(100); }catch(Exception ign){}
            cmpState = iserv.getStaIntProperty("vsetup.done");

            int newLastState = iserv.getStaIntProperty("vsetup.step");
            if(newLastState != laststate){ laststate = newLastState; this.procSafeProgressStepIncrease(); }
        }
        resultval = iserv.getStaIntProperty("vsetup.resultval");

        // Success needs done == 1, resultval == 0 and non-null resultdata. Otherwise an "invoke
        // fail:" description becomes a VMIException carrying the text after its first colon, an
        // elapsed time past the limit becomes "setup timeout", and any other case throws the
        // description itself.
        if(cmpState != 1 || resultval != 0 || iserv.getStaStringProperty("vsetup.resultdata") == null){
            String resultdesc = iserv.getStaStringProperty("vsetup.resultdesc");
            if(resultdesc != null && resultdesc.startsWith("invoke fail:"))
                throw new VMIException(resultdesc.substring(resultdesc.indexOf(":")+1));
            else if(System.currentTimeMillis() - startTime > SETUP_WAITING_MAX_TIME)
                throw new Exception("setup timeout");
            else
                throw new Exception(resultdesc);
        }else{
            // Result values are cleared after success, so they can't satisfy the check in a later
            // run before vsetup writes new ones.
            iserv.setStaIntProperty("vsetup.resultval", 0);
            iserv.setStaStringProperty("vsetup.resultdesc", null);
            iserv.setStaStringProperty("vsetup.resultdata", null);
        }

        this.procSafeProgressStepIncrease();

        try{ Thread.sleep(1000); }catch(Exception ign){}
    }

    public static class TaskRunException extends Exception{
        private static final long serialVersionUID = 1040748154131578487L;
        public final static int TASK_ERRCODE_BTBROKEN = 1;
        public final static int TASK_ERRCODE_SERVERERROR = 2;
        /**
         * Codes 1 and 2 have named constants; 3 and 4 are also passed in this file.
         * RunnableProgressTask shows only the message.
         */
        public int errcode;

        public TaskRunException(int _errcode, String _msg, Throwable _tr){
            super(_msg, _tr);
            this.errcode = _errcode;
        }
        public TaskRunException(int _errcode, String _msg){
            super(_msg);
            this.errcode = _errcode;
        }
    }

    /**
     * Thrown by runDnVehicleScript2 for "invoke fail:" results; RunnableProgressTask may rewrite
     * its message before showing it.
     */
    public static class VMIException extends Exception
    {
        public VMIException(String _msg){ super(_msg); }
    }

    //서버에 수집한 차대 데이터 업데이트
    private JSONObject runUpdateVehicleData2() throws Exception
    {
        // Runs the backend function "upload_vsetup" with no parameters and polls for up to 60 s,
        // returning the parsed resultdata that carries "vehicleid" and optionally "created".
        ICruzplusService iserv = this.getIService();

        int cmpState, resultval, laststate;
        long startTime;

        // done and resultdata are reset first, so values left from an earlier upload can't be read
        // as this run's result.
        iserv.setStaIntProperty("upvsetup.done", 0);
        iserv.setStaStringProperty("upvsetup.resultdata", null);

        CarCloudAppSupporter.runBackendAppFun(iserv, "upload_vsetup", null);

        this.procSafeProgressStepIncrease();
        for(laststate = cmpState = iserv.getStaIntProperty("upvsetup.done"), startTime = System.currentTimeMillis(); System.currentTimeMillis() - startTime < 60000 && cmpState == 0; ){
            try{ Thread.sleep(100); }catch(Exception ign){}
            cmpState = iserv.getStaIntProperty("upvsetup.done");

            int newLastState = iserv.getStaIntProperty("upvsetup.step");
            if(newLastState != laststate){ laststate = newLastState; this.procSafeProgressStepIncrease(); }
        }
        resultval = iserv.getStaIntProperty("upvsetup.resultval");
        this.procSafeProgressStepIncrease();

        // Success needs done == 1 and resultval == 0; a timeout leaves done at 0 and throws with
        // the result description.
        if(cmpState != 1 || resultval != 0){
            throw new Exception(iserv.getStaStringProperty("upvsetup.resultdesc"));
        }

        // A resultdata string that isn't valid JSON throws here and fails the task.
        JSONObject scRet = new JSONObject(iserv.getStaStringProperty("upvsetup.resultdata"));

        return scRet;
    }

    /**
     * Used by every failure alert's closing callback to leave the screen.
     */
    private void finish_activity(){ finish(); }

}
