/*
 * Runs a startup screen that signs the user in against a remote login endpoint. It then copies the
 * selected vehicle's trip, parking, driving and part-status records into the local database
 * reached through the ICruzplusService binding. onResumeOnCZRemote picks one of three paths from
 * _startup_authtype: a stored session, credentials passed as "params" JSON in the launch intent,
 * or the login box, whose button starts the same AuthorizeTask. AuthorizeTask.doInBackground runs
 * authentication, property storage, the vehicle query, vehicle sync and _run_syncdata in order,
 * reporting fixed progress percentages. onPostExecute turns its result code into either the main
 * page or the login box. _startup_authtype, the login credentials, _confirmVehicleID and
 * _sync_basedate are shared by UI callbacks, the background task and instance-state save/restore.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.test.ScrTestActivity;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.ScrNewMainActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ScrStartupActivity extends CZCommonActivity {

    private static final boolean _trace = false;

    /**
     * Request code that onRequestPermissionsResult matches before it opens the user registration
     * screen.
     */
    static final int PERMISSION_CALLBACK_FROM_START_REG_ACTIVITY = 1;


    /**
     * Filled from PackageInfo in onCreate and sent as appver, appvercode and apppkgname in every
     * login request. They stay null or 0 if the package lookup fails.
     */
    private String _appVersion;
    private int _appVersionCode;
    private String _appPackageName;

    /**
     * Parsed from the launch intent's "params" extra. When its reqid is "login",
     * onResumeOnCZRemote reads "id" and "passwd" from it to log in without showing the login box.
     */
    private JSONObject _startParamsJObj;
    /**
     * In _run_syncdata this many days are subtracted from the last received trip's start time.
     * Driving data is downloaded only for trips that start after the resulting midnight.
     */
    private static final int DRIVINGDATA_SYNCDAY = 30;   // 마지막 1개월만 동기화를 하기 위해 쿼리요청함

    private final static Class<?> MAIN_ACTIVITY_CLASS = ScrNewMainActivity.class;
    /**
     * Matched in onActivityResult to recognise the result of the vehicle selection screen. It is
     * compared on a different callback path from the permission request code, so the equal values
     * do not interfere.
     */
    private int ACTIVITY_REQUEST_CODE_SELECT_VEHICLE = 1;
    /**
     * Vehicle id returned by the selection screen. When the server lists more than one vehicle,
     * _run_startup_sync_vehicles uses it to choose one. It is reset to null just before the
     * selection screen opens.
     */
    private String _confirmVehicleID;
    /**
     * Error code that _run_startup_query_vehicles treats like a communication failure: it raises
     * NetworkUnaviableException, which lets doInBackground fall back to cached data.
     */
    public static int GENIE_ERRCODE_SERVER_ERROR = 6;

    private String _sync_basedate;

    /**
     * Filled asynchronously by the Firebase token callback and null until that callback succeeds.
     * A login request built earlier sends null as new_push_token, and _run_startup_auth skips the
     * token update.
     */
    private String _firebaseTokenID = null;

    /**
     * Inflated once by _showLoginbox and reused afterwards. While it is shown, onSaveInstanceState
     * reads the typed values from it.
     */
    private View _loginBox = null;

    /**
     * Progress percentages in increasing order, published at each phase of AuthorizeTask and
     * _run_syncdata. The download phase spreads its updates over the range between AFTERTRIPSYNC
     * and AFTERDOWNDRIVEDATA.
     */
    static private int PROGRESS_STEPVALUE_START          = 10;
    static private int PROGRESS_STEPVALUE_AFTERLOGIN     = 30;
    static private int PROGRESS_STEPVALUE_AFTERPROFILESYNC
                                                         = 50;
    static private int PROGRESS_STEPVALUE_AFTERTRIPSYNC = 65;
    static private int PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA = 95;
    static private int PROGRESS_STEPVALUE_COMPLETED      = 100;




    // 스플래시 화면 표시 최소시간설정
    private int    STARTUP_MINMUM_SHOWTIMEMS = 1500;
    /**
     * Minimum time, in milliseconds, that the authorization phase keeps the splash visible. Each
     * branch sleeps for the remainder: if 500 ms have passed, it sleeps 1500 ms.
     */
    private int    LOGIN_MINMUM_SHOWTIMEMS   = 2000;

    /**
     * Makes reviseQueryAddr run on the first onResumeOnCZRemote pass. The flag stays true if that
     * call throws, so the next pass tries again.
     */
    private boolean _firstCall = true;


    String _loginID;
    String _loginPasswd;

    /**
     * Chooses the path in onResumeOnCZRemote. It is saved and restored as "startup_step", and
     * doInBackground, onPostExecute and onActivityResult rewrite it as the flow moves on.
     */
    private int _startup_authtype = AUTH_BY_SESSIONID;
    private static final int AUTH_BY_SESSIONID = 0;
    private static final int AUTH_BY_LOGINBOX = 1;
    private static final int AUTH_BY_PARAMS = 2;


    /**
     * Raised when no data network is available or a call fails with a communication I/O code.
     * doInBackground catches it to fall back to a cached session and previously synced data.
     */
    static private class NetworkUnaviableException extends Exception{
        public NetworkUnaviableException(String msg){
            super(msg);
        }
        public NetworkUnaviableException(String msg,Throwable cause){
            super(msg,cause);
        }
    }
    /**
     * Signals a failure that stops startup. doInBackground shows its message in an error dialog
     * whose callback finishes the activity, then returns UNKNWON_FAIL.
     */
    static private class StartupRunningException extends Exception{
        private static final long serialVersionUID = 5225770817422851066L;

        public StartupRunningException(String msg,Throwable cause){
            super(msg,cause);
        }
        public StartupRunningException(String msg){
            super(msg);
        }
    }

    /**
     * Set before a login task starts and cleared in doInBackground's finally block.
     * onClickLoginButton ignores taps while it is true.
     */
    boolean _isOnLogin = false;
    /**
     * Set inside doInBackground and cleared in its finally block. onResumeOnCZRemote checks it so
     * a repeated resume does not start a second startup task while one is running.
     */
    boolean _taskIsRunning = false;


    /**
     * Keeps the current auth path across activity recreation. When the login box is in use, it
     * also stores the typed id and password so the recreated box can be refilled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)      {
        super.onSaveInstanceState(outState);

        outState.putInt("startup_step", _startup_authtype);

        // Credentials are stored only for the login-box path and only once the box has been
        // inflated; otherwise just "startup_step" is written.
        if(_startup_authtype == AUTH_BY_LOGINBOX && _loginBox != null){
            String loginID = ((EditText)_loginBox.findViewById(R.id.editview_email)).getText().toString();
            String loginPASSWD = ((EditText)_loginBox.findViewById(R.id.editview_password)).getText().toString();
            outState.putString("loginID",loginID);
            outState.putString("loginPASSWD",loginPASSWD);
        }
    }



    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The restored credentials go only into fields here. _showLoginbox copies them into the
        // edit views the first time it inflates the box.
        _startup_authtype =  savedInstanceState.getInt("startup_step");
        if(_startup_authtype == AUTH_BY_LOGINBOX){
            if(savedInstanceState.containsKey("loginID")){
                String loginID = savedInstanceState.getString("loginID");
                String loginPASSWD = savedInstanceState.getString("loginPASSWD");
                _loginID = loginID;
                _loginPasswd = loginPASSWD;
            }
        }
    }


    /**
     * Prepares the screen, reads version data for the login requests, chooses the initial auth
     * path from the launch extras and starts fetching the push token. The authentication itself
     * waits until onResumeOnCZRemote receives the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scr_startup);

        AppHelper.useExpandScreen(_this);
        AppHelper.removeInvalidImageCache(this);
        AppHelper.attachDbgNameTag(this,findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));

        setManualStartService(true);
        _manualControlScreenON = true;

        try {
            PackageManager pkgManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pkgManager.getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            _appVersion = packageInfo.versionName;
            _appVersionCode = packageInfo.versionCode;
            _appPackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The progress area stays hidden until AuthorizeTask.onPreExecute shows it, so the login
        // box path starts without a bar.
        View progressBox = findViewById(R.id.layout_progressbar);
        if(progressBox != null){
            progressBox.setVisibility(View.GONE);
        }

        // Only a "params" JSON whose reqid is "login" switches to AUTH_BY_PARAMS. Malformed JSON
        // is printed and leaves the session path in place.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            String parmas = bundle.getString("params");
            if( parmas != null){
                try {
                    _startParamsJObj = new JSONObject(parmas);
                    String reqid = _startParamsJObj.optString("reqid","");
                    if(reqid.equals("login")){
                        _startup_authtype = AUTH_BY_PARAMS;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }


        // The Firebase app is initialised before the messaging instance is requested.
        FirebaseApp.initializeApp(this);

        // The token arrives later on the listener thread. A failed task is logged and leaves
        // _firebaseTokenID null.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "token getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult();
                        _firebaseTokenID = token;
                    }
                });



    }

    private void openTestActivity(View view) {
        startActivity(new Intent(_this, ScrTestActivity.class));

    }

    /**
     * Compares the stored posting address with the fixed host. Only when they differ are both the
     * posting and the query address overwritten and the configuration saved. Every login.json.jsp
     * and vrecords.json.jsp URL in this class is built from cfg.query_addr.
     */
    private void reviseQueryAddr(ICruzplusService iserv) throws RemoteException, CarCloudAppSupporter.CZFunException {
        if (!"api.vms-service.example:9443".equals(iserv.getCfgStringProperty("cfg.posting_addr"))) {
            iserv.setCfgStringProperty("cfg.posting_addr", "api.vms-service.example:9443");
            iserv.setCfgStringProperty("cfg.query_addr", "api.vms-service.example:9443");
            CarCloudAppSupporter.saveCfg(iserv);
        }
    }


    /**
     * Keeps the screen on while the activity is in the foreground; onPause clears the flag again.
     */
    @Override
    public void onResume(){
        super.onResume();
        setManualControlScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onPause(){
        super.onPause();
        setManualControlScreenOn(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Entry point once the service binding is available. It records a touch time, fixes the query
     * address on the first pass and starts the auth path chosen by _startup_authtype.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService iserv){
        super.onResumeOnCZRemote(iserv);

        // The dialog's callback finishes the activity when the user dismisses it. The call does
        // not block, so the code below still runs.
        AppHelper.showSafeAlertDialog(_this, "에러", "신규 UI 시나리오에서는 이페이지에 도달하면 안됨", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        // Failures while writing the touch time are swallowed so the startup flow goes on.
        if(iserv != null) {
            try {
                iserv.setStaLongProperty("last_fgapp_touchtime", System.currentTimeMillis());
            } catch (Exception _e) {

            }
        }

        if(_firstCall == true){
            try {
                reviseQueryAddr(iserv);
                _firstCall = false;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // If the package checked below is installed, the session path calls requestService(2),
        // shows a notice whose callback finishes the activity, and returns without authenticating.
        if(_startup_authtype == AUTH_BY_SESSIONID){
            //구버전 캐쥬 어플리케이션 설치된 여부를 조사함.

            if(AppUtils.isPackageInstalled(_this, "com.miletec.cruzplus") ){
                try {
                    if(iserv != null)
                        iserv.requestService(2, null);
                }catch (Exception e){

                }

                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("%s",getString(R.string.dlgdesc_startup_oldversion_installed)), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                return;
            }


            // Repeated resumes while a task runs do not start another one. _taskIsRunning is set
            // inside the background method, so the check covers a task that has already begun
            // executing.
            if(! _taskIsRunning)
             new AuthorizeTask().execute("startup");

        }else if(_startup_authtype == AUTH_BY_PARAMS){
            try{
                // optString with a null fallback yields null for a missing key. If either
                // credential is missing, the login box is shown instead.
                String id = _startParamsJObj.optString("id", null);
                String passwd = _startParamsJObj.optString("passwd", null);

                if(id == null|| passwd == null){
                    _showLoginbox();
                }else{
                    _loginID = id;
                    _loginPasswd = passwd;
                    _isOnLogin = true;
                    new AuthorizeTask().execute("login", _loginID, _loginPasswd);
                }
            }catch (Exception e){
                e.printStackTrace();
                _showLoginbox();
            }
        }else{
            // Covers AUTH_BY_LOGINBOX, including the value restored from instance state after
            // recreation.
            _showLoginbox();
        }
    }

    public void _showStartupText(Activity activity, String msg){
        TextView textview = (TextView) activity.findViewById(R.id.textview_startup_subdesc);
        if (textview != null) {
            textview.setText(msg);
        }
    }
    /**
     * Updates the subtitle text from any thread. Off the main looper it posts an ExRunnable2 that
     * carries both arguments and reads them back with getParam and getParam2.
     */
    public void showStartupText(final Activity activity, final String msg) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new ExRunnable2<Activity, String>(activity, msg) {
                @Override
                public void run() {
                    _showStartupText(getParam(), getParam2());
                }
            });
        }else{
            _showStartupText(activity, msg);
        }
    }


    /**
     * Background startup worker. Its first string parameter is "startup" (use the stored session)
     * or "login" (use _loginID and _loginPasswd). It publishes integer percentages and returns one
     * of the four result codes that onPostExecute acts on.
     */
    protected class AuthorizeTask extends AsyncTask<String, Integer, Integer> {
        private static final int UNAUTHORIZED = 0;
        private static final int GO_CONFIRM = 1;
        private static final int SYNC_FAIL = 2;
        private static final int UNKNWON_FAIL = 3;

        /**
         * Exposes the protected publishProgress so the outer _run_syncdata can report progress for
         * this task.
         */
        public void writePublishProgress(Integer progress){
            publishProgress(progress);
        }

        public int  getProgressLevel(){
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            return progressBar.getProgress();
        }


        /**
         * Locks the orientation so a rotation does not recreate the activity mid-task;
         * onPostExecute and onCancelled unlock it. It also hides the login box and shows the
         * progress area.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            AppHelper.lockScreenOrientation(_this);


            if (_loginBox != null && _loginBox.getVisibility() == View.VISIBLE) {
                _loginBox.setVisibility(View.GONE); // 로그인 상자를 감춤.
            }

            View progress_view = findViewById(R.id.layout_progressbar);
            if (progress_view != null) {
                progress_view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // GO_CONFIRM first checks that the service is bound. A null binding shows a dialog
            // that finishes the activity; otherwise requestService(1) is sent and the main page is
            // opened.
            if (result == GO_CONFIRM) {
                try {
                    if(getIService() == null) throw new NullPointerException("iserv have not to be null");
                }catch (Exception e){
                    e.printStackTrace();
                    AppHelper.showSafeAlertDialog(_this, "알림", "실행중 오류입니다. 다시 실행해주세요", new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    return;
                }

                try {
                    getIService().requestService(1, null);
                } catch (Exception _e) {
                }
                _gotoMainPage();
            } else if (result == UNAUTHORIZED) {

                // On UNAUTHORIZED the progress area is replaced by the login box, and the auth
                // type switches so a recreated activity also shows the box.
                try {
                    getIService().requestService(2, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                View progress_view = findViewById(R.id.layout_progressbar);
                if (progress_view != null)
                    progress_view.setVisibility(View.GONE);

                _showLoginbox();
                _startup_authtype = AUTH_BY_LOGINBOX;
            } else if(result == SYNC_FAIL ){
                // SYNC_FAIL and unknown failures only send requestService(2). Any dialog or
                // selection screen for these cases was already posted from the background.
                try {

                    getIService().requestService(2, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {

                    getIService().requestService(2, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            AppHelper.unlockScreenOrientation(_this);
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
            AppHelper.unlockScreenOrientation(_this);
        }


        @Override
        protected Integer doInBackground(String... params) {

            // Start time of the whole task, passed to _run_startup_sync_vehicles so it can delay
            // the vehicle selection screen until the splash minimum has passed.
            long startTime = System.currentTimeMillis();

            try{
                long t0 = 0;
                boolean skip_queryuserinfo = false;
                _taskIsRunning = true;



                t0 = System.currentTimeMillis();
                publishProgress(PROGRESS_STEPVALUE_START);

                // The previous sync flags are read before they are removed below, so the offline
                // fallbacks can put them back through _restore_synced_cfg.
                int prev_data_synced = IServHelper.safeGetIServCfgIntProperty(getIService(), "@data_synced", 0);
                int prev_vehicleuid = IServHelper.safeGetIServCfgIntProperty(getIService(), "@vehicleuid", 0);
                // 실행 중 에러가 발생해도 반드시 지워져야 한다.
                try{
                    // The flags are removed and saved before any network call. A failure partway
                    // through therefore leaves the vehicle marked as not synced.
                    ICruzplusService _iserv = getIService();
                    CarCloudAppSupporter.removeCfgValue(_iserv, "@vehicleuid");
                    CarCloudAppSupporter.removeCfgValue(_iserv, "@data_synced");
                    CarCloudAppSupporter.removeCfgValue(_iserv, "@spec_synced");
                    CarCloudAppSupporter.saveCfg(_iserv);
                }catch (Exception e){
                    //무시
                    e.printStackTrace();
                }


                //로그인시 세션키를 이용해 제도장치의 accessible과 userstatus정보를 업데이트한다.
                try {

                    JSONObject jobj = null;
                    // A null result means there is no stored session or the server rejected it.
                    // After padding to the minimum display time, the task returns UNAUTHORIZED.
                    if(params[0].equals("startup") ){
                        jobj = _run_startup_auth();
                        _startup_authtype = AUTH_BY_SESSIONID;

                        try {
                            long elaspedms = System.currentTimeMillis() - t0;
                            if (elaspedms < LOGIN_MINMUM_SHOWTIMEMS) {
                                Thread.sleep(LOGIN_MINMUM_SHOWTIMEMS - elaspedms);
                            }
                        } catch (InterruptedException sleep_except) {
                        }
                        if(jobj == null){
                            return UNAUTHORIZED;
                        }

                    }else if(params[0].equals("login") ) {
                        // A null result means the server refused the credentials. A notice is
                        // shown before UNAUTHORIZED brings the login box back.
                        jobj = _run_startup_login();
                        _startup_authtype = AUTH_BY_LOGINBOX;

                        if (jobj == null) {
                            // 아이디없음

                            try {
                                long elaspedms = System.currentTimeMillis() - t0;
                                if (elaspedms < LOGIN_MINMUM_SHOWTIMEMS) {
                                    Thread.sleep(LOGIN_MINMUM_SHOWTIMEMS - elaspedms);
                                }
                            } catch (InterruptedException sleep_except) {
                            }
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_startup_notreguser));
                            return UNAUTHORIZED;
                        }
                    }else{
                        return UNAUTHORIZED;
                    }

                    // Reached only after a successful response: the server properties are stored
                    // first, then the version bookkeeping is updated.
                    _run_startup_update_authorize_info( jobj);
                    _run_customAfterProcess(jobj);

                } catch (NetworkUnaviableException e) {
                    // The login path cannot continue offline and returns UNAUTHORIZED. The startup
                    // path goes on only if a session key was cached earlier, and sets
                    // skip_queryuserinfo.
                    try {
                        long elaspedms = System.currentTimeMillis() - t0;
                        if (elaspedms < LOGIN_MINMUM_SHOWTIMEMS) {
                            Thread.sleep(LOGIN_MINMUM_SHOWTIMEMS - elaspedms);
                        }
                    } catch (InterruptedException sleep_except) {
                    }

                    if(params[0].equals("login")){
                        //네트워크 disabled이면 로그인 불가능
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_networkdisabled));
                        return UNAUTHORIZED;
                    }

                    //에러가 발생하였으나, 캐쉬된 정보가 있다면.
                    String _vssSessionKey = IServHelper.safeGetSynedServerProperty(getIService(), "user", "geniesession", IServHelper.safeGetSynedServerProperty(getIService(), "user", "usersession", null));
                    if( _vssSessionKey == null){
                        return UNAUTHORIZED;
                    }
                    else{
                        //이전에 동기화된 정보가 있음.
                        skip_queryuserinfo = true;
                    }
                }


                publishProgress(PROGRESS_STEPVALUE_AFTERLOGIN);

                // V2로부터 migration된 유저가 아니라면 에러

                try {
                    // A missing v2migrated property reads as 0 and ends the task with the
                    // migration dialog and SYNC_FAIL. If reading it throws, an error dialog whose
                    // callback finishes the activity is shown, and the steps below still run.
                    int v2migrated = IServHelper.safeGetSynedServerIntProperty(getIService(), "user", "v2migrated", 0);
                    if (v2migrated == 0) {
                        _show_not_notmigrated_error_dlg();
                        return SYNC_FAIL;
                    }
                }catch (Exception e){
                    try {
                        long elaspedms = System.currentTimeMillis() - t0;
                        if (elaspedms < LOGIN_MINMUM_SHOWTIMEMS) {
                            Thread.sleep(LOGIN_MINMUM_SHOWTIMEMS - elaspedms);
                        }
                    } catch (InterruptedException sleep_except) {
                    }
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), String.format("%s(%s)", getString(R.string.dlgdesc_cannotlaunchapp), e.getMessage()), new Runnable() {
                        @Override
                        public void run() {
                         finish();
                        }
                    });
                }


                // Offline with a cached session and a vehicle that was fully synced before: the
                // cleared flags are restored and the task succeeds without querying vehicles. If
                // the earlier sync was incomplete, the vehicle query below runs and usually fails
                // with the network exception.
                if(skip_queryuserinfo &&
                        prev_data_synced == 1){
                    _restore_synced_cfg(prev_vehicleuid);
                    publishProgress(PROGRESS_STEPVALUE_COMPLETED);
                    return GO_CONFIRM;
                }

                // 차량정보 쿼리를 한다.
                try {
                    JSONObject jobj = _run_startup_query_vehicles();
                    // _confirmVehicleID is null on the first pass. After the selection screen
                    // returns, a later startup run passes the chosen id here.
                    boolean _passed = _run_startup_sync_vehicles(this, jobj, _confirmVehicleID,  startTime);

                    if (_passed == false) {
                        return SYNC_FAIL;
                    } else {
                        return GO_CONFIRM;
                    }

                }catch (NetworkUnaviableException e){
                    e.printStackTrace();
                    //인터넷을 사용할 수는 없다.

                    if(prev_data_synced == 1){
                        _restore_synced_cfg(prev_vehicleuid);
                        publishProgress(PROGRESS_STEPVALUE_COMPLETED);
                        return GO_CONFIRM;
                    }

                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), getString(R.string.dlgdesc_networkdisabled), new Runnable(){
                        @Override
                        public void run(){
                            finish();
                        }
                    });

                    return SYNC_FAIL;
                }

            } catch (StartupRunningException e) {
                // A StartupRunningException from any step ends here. Its message is appended to
                // the localized launch failure text.
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), String.format("%s(%s)", getString(R.string.dlgdesc_cannotlaunchapp), e.getMessage()), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                return UNKNWON_FAIL;
            } finally {
                // Runs on every return path, so both flags are cleared after early returns as
                // well.
                _taskIsRunning = false;
                _isOnLogin = false;
            }
        }
        // The cached-data fallback runs on the values cleared at the start, so they are put back.
        protected void _restore_synced_cfg(int vehicleuid){
            // Writes @data_synced as 1 whatever its previous value, together with the saved
            // vehicle uid, and persists both. Failures are only printed.
            try{
                ICruzplusService iserv = getIService();
                iserv.setCfgIntProperty("@vehicleuid", vehicleuid);
                iserv.setCfgIntProperty("@data_synced", 1);
                CarCloudAppSupporter.saveCfg(iserv);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        /**
         * Called from the background thread, so the dialog is built on the UI thread. Its exit
         * button closes every activity of the application. Its logout button logs out and resets
         * the query address before closing them.
         */
        protected void _show_not_notmigrated_error_dlg(){
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    new AlertDialog.Builder(_this)
                            .setTitle("에러")
                            .setMessage(String.format("ID '%s'는 카클라우드 계정으로 전환되어 있지 않습니다. support@help-desk.example  또는 02-0000-0000 고객센터로 연락하셔서 계정 전환 요청 바랍니다.", IServHelper.safeGetSynedServerProperty(getIService(), "user", "userid",null)))
                            .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((CZApplication)getApplication()).finishAllActivity();
                                    finish();
                                }
                            }).setNegativeButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        CarCloudAppSupporter.logout(_this, getIService());
                                        reviseQueryAddr(getIService());
                                    }catch (RemoteException remoteException){
                                        remoteException.printStackTrace();
                                    }catch (CarCloudAppSupporter.CZFunException e){
                                        e.printStackTrace();
                                    }

                                    ((CZApplication)getApplication()).finishAllActivity();
                                    finish();
                                }
                            })
                            .show();
                }
            });
        }

        /**
         * Copies parts of a login response into the service's synced property sets and persists
         * them with saveAll. servcfg is merged into servspec by JSONHelper.softCopy. An empty
         * object is used when servspec is absent, and "{}" is stored when oilprice is absent. A
         * null service or any remote, JSON or service error becomes a StartupRunningException.
         */
        protected void _run_startup_update_authorize_info( JSONObject info) throws StartupRunningException{

            //이 함수는 백그라운드 쓰레드에서만 호출한다.


            ICruzplusService iserv = getIService();
            if(iserv == null){
                throw new StartupRunningException("iservice is null");
            }


            JSONObject servspec = null;
            JSONObject oilprice = null;

            try {

                oilprice = info.optJSONObject("oilprice");


                if(info.has("servspec")) {
                    servspec = info.getJSONObject("servspec");
                }else{
                    servspec = new JSONObject();
                }
                JSONHelper.softCopy(servspec, info.optJSONObject("servcfg"));

                if(info.has("usercfg")) {
                    // When usercfg is present, the whole "user" set is replaced first, and
                    // userstatus is then merged on top of the new set. Without usercfg, userstatus
                    // is merged into the existing user properties.
                    JSONObject usercfg = info.has("usercfg") ? info.getJSONObject("usercfg") : (new JSONObject());
                    iserv.setSyncedServerProperties("user", usercfg.toString());

                    String userstatus_val =  (info.has("userstatus") ? info.getJSONObject("userstatus") : (new JSONObject())).toString();
                    iserv.updateSyncedServerProperties("user", userstatus_val);
                } else {
                    String userstatus_val =  (info.has("userstatus") ? info.getJSONObject("userstatus") : (new JSONObject())).toString();
                    iserv.updateSyncedServerProperties("user", userstatus_val);
                }

                iserv.setSyncedServerProperties("oilprice", oilprice==null? "{}":oilprice.toString());
                iserv.setSyncedServerProperties("servspec", servspec==null? "{}":servspec.toString());

                CarCloudAppSupporter.saveAll(iserv);

                return;
            }catch (RemoteException | JSONException | CarCloudAppSupporter.CZFunException e) {
                e.printStackTrace();
                throw new StartupRunningException(e.getMessage(), e);
            }
        }


        /**
         * Mirrors the published percentage on the bar and its label. A value of 65 shows as "65%".
         * Nothing changes if the bar is not in the layout.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            if (progressBar != null) {
                int perc = values[0].intValue();
                progressBar.setProgress(perc);

                TextView textview = (TextView) findViewById(R.id.progressbar_text);
                textview.setText(String.format("%d%%",values[0]));
            }
        }
    }


    /**
     * Re-validates the stored session with the server. It checks the data network before it checks
     * the service binding, and uses geniesession, falling back to usersession, as the key. It
     * returns null when no key is stored or the server reports a bad session. Communication
     * failures raise NetworkUnaviableException; other failures raise StartupRunningException.
     */
    private JSONObject _run_startup_auth()  throws StartupRunningException, NetworkUnaviableException{
        ICruzplusService iserv = getIService();
        long t0 = System.currentTimeMillis();

        ConnectivityManager connMgr = (ConnectivityManager) _this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!AppUtils.isDataNetworkAvaible(connMgr)) {
            throw new NetworkUnaviableException("network disabled");
        }

        if(iserv == null){
            throw new StartupRunningException("Service is not ready");
        }



        try{
            String _vssSessionKey =
                    IServHelper.safeGetSynedServerProperty(iserv, "user", "geniesession", IServHelper.safeGetSynedServerProperty(iserv, "user","usersession", null));
            String _usersid = iserv.getSyncedServerStringProperty("user",
                    "usersid");
            String _tokenID = iserv.getSyncedServerStringProperty("user",
                    "push_token");
            // Replacing null with an empty string lets the equals comparison below run without a
            // null check.
            if(_tokenID == null) _tokenID = "";

            if(_vssSessionKey == null ||  _vssSessionKey.length() == 0){
                return null;
            }

            JSONObject jobj = new JSONObject();
            // One request asks for access state, user status, oil price and server settings. The
            // app and device details travel in the nested "app" object.
            jobj.put("reqid" , "accessible,userstatus,oilprice,servcfg,servspec").put("params", new JSONObject().put("usersession", _vssSessionKey).put("usersid", _usersid)
                    .put("app",new JSONObject().put("appname", "carcloud_android").put("appver", _appVersion).put("appvercode", _appVersionCode).put("apppkgname", _appPackageName)
                            .put("model", Build.MODEL). put("os_ver",Build.VERSION.SDK_INT).put("os_desc", CZApplication.OS_DESC).put("os_name", "android")));

            jobj = GenieMethodInvokeHelper.invokeJSONMethod(
                    "https://" + iserv.getCfgStringProperty("cfg.query_addr") + "/v21/login.json.jsp",
                    jobj);

            // The push token is updated only when a Firebase token has arrived and it differs from
            // the stored push_token. A backend failure here is printed and does not fail
            // authorization.
            if(!_tokenID.equals(_firebaseTokenID) && _firebaseTokenID !=null){
                try {
                    _tokenID = _firebaseTokenID;
                    CarCloudAppSupporter.runBackendAppFun(
                            iserv,
                            "update_push_token",
                            0,
                            _tokenID,
                            new JSONObject().put("app", "carcloud").put("appid", ((CZApplication)getApplication()).getAppCfgStringProperty("appid", null)));

                } catch (CarCloudAppSupporter.CZFunException e) {
                    e.printStackTrace();
                }

            }

            return jobj;
        }catch (GenieMethodInvokeHelper.GenieMethodInvokeError e){
            // A bad session tells the service to stop, logs out and resets the query address, then
            // returns null so the caller shows the login box.
            if(e.getErrCode() == GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_BADUSERSESSION){
                try {
                    iserv.requestService(2, null);
                    CarCloudAppSupporter.logout(_this, iserv);
                    reviseQueryAddr(getIService());
                }catch (Exception _e){
                }

                return null;
            }else if(e.getErrCode() == InvokeUtils.INVOKE_FAILCODE_COMMIOERR){
                throw new NetworkUnaviableException("invoke io error:" + e.getErrCode(), e);
            }else{
                //에러발생함.
                throw new StartupRunningException(e.getMessage(), e);
            }
        }catch (RemoteException | JSONException e){
            e.printStackTrace();
            throw new StartupRunningException(e.getMessage(), e);
        }
    }


    /**
     * Sends the typed credentials, the current push token and the app and device details to the
     * same login endpoint. A refused login returns null, an I/O failure raises
     * NetworkUnaviableException, and anything else becomes a StartupRunningException.
     */
    private JSONObject _run_startup_login()  throws StartupRunningException, NetworkUnaviableException{



        ICruzplusService iserv = getIService();



        ConnectivityManager connMgr = (ConnectivityManager)  _this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(!AppUtils.isDataNetworkAvaible(connMgr)) {
            throw  new NetworkUnaviableException("network disabled");
        }

        try{
            JSONObject jobj = new JSONObject();
            jobj.put("reqid" , "login,oilprice,servcfg,servspec").put("params", new JSONObject()
                    .put("id", _loginID).put("passwd", _loginPasswd).put("new_push_token", _firebaseTokenID)
                    .put("appname", "carcloud_android").put("appver", _appVersion).put("appvercode", _appVersionCode).put("apppkgname", _appPackageName)
                            .put("model", Build.MODEL). put("os_ver",Build.VERSION.SDK_INT).put("os_desc", CZApplication.OS_DESC).put("os_name", "android")
                            .put("session_flag", false).put("miletec", false)
                    );

            jobj = GenieMethodInvokeHelper.invokeJSONMethod(
                    "https://" + iserv.getCfgStringProperty("cfg.query_addr") + "/v21/login.json.jsp",
                    jobj);

            return jobj;
        }catch (GenieMethodInvokeHelper.GenieMethodInvokeError e){
            if(e.getErrCode() == GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_FAILTOAUTHORIZE){
                return null;//아이디가 없음

            }else if(e.getErrCode() == InvokeUtils.INVOKE_FAILCODE_COMMIOERR){
                throw new NetworkUnaviableException("invoke io err:" + e.getErrCode(), e);
            }else{
                //에러발생함.
                e.printStackTrace();
                throw new StartupRunningException(e.getMessage(), e);
            }
        }catch (Exception e){
            //에러발생함.
            e.printStackTrace();
            throw new StartupRunningException(e.getMessage(), e);
        }
    }

    /**
     * Asks the server for the account's access state and vehicle list, using the synced session
     * key. With no session key it returns null. The I/O code and GENIE_ERRCODE_SERVER_ERROR both
     * map to NetworkUnaviableException, so the offline fallback in doInBackground handles them.
     */
    private JSONObject _run_startup_query_vehicles()  throws StartupRunningException, NetworkUnaviableException{
        ICruzplusService iserv = getIService();

        ConnectivityManager connMgr = (ConnectivityManager)  _this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(!AppUtils.isDataNetworkAvaible(connMgr)) {
            throw new NetworkUnaviableException("network disabled");
        }


        try {
            String _vssSessionKey = CarCloudAppSupporter.getSyncedUserStringPropValue(iserv, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(iserv, "usersession", null));
            String _usersid = iserv.getSyncedServerStringProperty("user", "usersid");

            if (_vssSessionKey == null || _vssSessionKey.length() == 0) {
                return null;
            }

            JSONObject jobj = new JSONObject();
            jobj.put("reqid", "accessible,vehicles").put("params", new JSONObject().put("usersession", _vssSessionKey).put("usersid", _usersid)
            );

            jobj = GenieMethodInvokeHelper.invokeJSONMethod(
                    "https://" + iserv.getCfgStringProperty("cfg.query_addr") + "/v21/login.json.jsp",
                    jobj);

            return jobj;
        }catch (GenieMethodInvokeHelper.GenieMethodInvokeError e){
            if(e.getErrCode() == InvokeUtils.INVOKE_FAILCODE_COMMIOERR){
                throw new NetworkUnaviableException("invoke io error:" + e.getErrCode(), e);
            }else if(e.getErrCode() == GENIE_ERRCODE_SERVER_ERROR) {
                throw new NetworkUnaviableException("invoke io error:" + e.getErrCode(), e);

            }else{
                throw new StartupRunningException(e.getMessage(), e);
            }
        }catch (RemoteException | JSONException | CarCloudAppSupporter.CZFunException e){

            e.printStackTrace();
            throw new StartupRunningException(e.getMessage(), e);
        }
    }

    /**
     * Chooses the vehicle to sync, stores its server properties and spec, then runs _run_syncdata
     * when needed. It returns true when the vehicle is ready or the account has no vehicles. It
     * returns false when a selection screen was opened, a vehicle id is unknown, the spec reload
     * fails or an error dialog was shown.
     */
    private boolean _run_startup_sync_vehicles(AuthorizeTask authorizeTask, JSONObject jobj, String ConfirmVehicleID, long startup_time) throws NetworkUnaviableException {

        ICruzplusService iserv = getIService();

        try{
            JSONArray jvehicles = jobj.optJSONArray("vehicles");
            if(jvehicles != null && jvehicles.length() > 0) {

                String _syncedVehicleUID = iserv.getSyncedServerStringProperty("vehicle", "vehicleid");
                // The candidate is the only vehicle when the list has one entry. With three
                // entries, for example, it is whatever the selection screen returned, which is
                // null on the first run.
                String _syncedVehicleID = jvehicles.length() == 1 ? jvehicles.optJSONObject(0).optString("vehicleid") : ConfirmVehicleID;
                boolean _data_synced, _spec_synced;
                // No vehicle has been synced before. Without a candidate, the service is told to
                // stop and the selection screen is opened.
                if(_syncedVehicleUID == null){
                    //이전에 아무것도 선택한 적이 없다. 따라서, 무조건 선택창을 보여야 한다.
                    if (_syncedVehicleID== null) {
                        try {
                            iserv.requestService(2, null);
                        } catch (Exception _e) {

                        }

                        final JSONArray jvehicles_final = jvehicles;
                        _ownerHandler.postDelayed(new ExRunnable<JSONArray>(jvehicles_final) {
                            @Override
                            public void run() {

                                try {

                                    Intent intent = null;
                                    Class cls = Class.forName("com.miletec.carcloud.fp.ScrConfigSelectVehicleActivity");
                                    intent = new Intent(_this, cls);


                                    intent.putExtra("params", (new JSONObject().put("vehicles", getParam())).toString());
                                    _confirmVehicleID = null;
                                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SELECT_VEHICLE);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, System.currentTimeMillis() > startup_time ? (STARTUP_MINMUM_SHOWTIMEMS - (System.currentTimeMillis() - startup_time)) : 0);

                        // Returning false ends the task with SYNC_FAIL. onActivityResult later
                        // stores the chosen id and switches back to the session path.
                        return false;
                    }

                    //선택되었다.
                    String _vssSessionKey = IServHelper.safeGetSynedServerProperty(iserv, "user", "geniesession", IServHelper.safeGetSynedServerProperty(iserv, "user", "usersession", null));
                    // The candidate must appear in the server list; otherwise an error dialog asks
                    // for a reinstall and the sync stops.
                    JSONObject jv = JSONHelper.findJSONObject(jvehicles, "vehicleid", _syncedVehicleID);
                    if (jv == null) {
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), String.format("critical error: bad vehicleID,  reinstall please"));
                        return false;
                    }

                    // A failed spec reload is logged, and @spec_synced is set to 0. The vehicle is
                    // still stored and its data synced.
                    try {
                        Log.e(TAG, String.format("load spec: vpcode: %s, vehicleid:%s", jv.optString("vpcode"), _syncedVehicleID));
                        CarCloudAppSupporter.run_reload_syncedVehicleSpec_from_setsat(iserv, _this, jv.optString("vpcode"), _syncedVehicleID, _vssSessionKey);
                        CarCloudAppSupporter.setCfgValue(getIService(), "@spec_synced", 1);
                        CarCloudAppSupporter.saveCfg(getIService());
                    } catch (Exception e) {
                        Log.e(TAG, String.format("fail to load  spec: vpcode: %s, vehicleid:%s", jv.optString("vpcode"), _syncedVehicleID));
                        e.printStackTrace();
                        try {
                            CarCloudAppSupporter.setCfgValue(getIService(), "@spec_synced", 0);
                            CarCloudAppSupporter.saveCfg(getIService());
                        } catch (Exception _e) {
                        }
                    }

                    iserv.setSyncedServerProperties("vehicle", jv.toString(4));
                    CarCloudAppSupporter.saveAll(iserv);
                    CarCloudAppSupporter.runBackendAppFun(iserv, "reinit_translator", null);

                    _run_syncdata(authorizeTask, _syncedVehicleID, iserv.getSyncedServerStringProperty("vehicle", "vaccesskey"), iserv.getSyncedServerStringProperty("user", "usersid"), _vssSessionKey, false);

                    iserv.setCfgIntProperty("@data_synced", 1);
                    // The first-time path records the sync base date computed inside
                    // _run_syncdata; the repeat path below does not.
                    iserv.setCfgStringProperty("@data_syncdate", _sync_basedate);
                    CarCloudAppSupporter.saveCfg(iserv);
                    return true;
                }else {
                    //이전에 선택한 적이 있으나, 이를 skip 하라는 정보가 들어오지 않았다.
                    if(_syncedVehicleID == null) _syncedVehicleID = _syncedVehicleUID;


                    // A different vehicle replaces the stored vehicle properties and forces both
                    // the spec and the data to be synced again.
                    if(_syncedVehicleID.equals(_syncedVehicleUID) == false){
                        JSONObject jv = JSONHelper.findJSONObject(jvehicles, "vehicleid", _syncedVehicleID);
                        if (jv == null) {
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), String.format("critical error: bad vehicleID,  reinstall please"));
                            return false;
                        }

                        //Synced된 정보와 다른 vehicle정보가 들어왔다.
                        //따라서, 과거 데이타를 reset할 필요성이 있다.
                        iserv.setSyncedServerProperties("vehicle", jv.toString(4));
                        CarCloudAppSupporter.saveAll(iserv);
                        _data_synced = _spec_synced = false;

                        CarCloudAppSupporter.runBackendAppFun(iserv, "reinit_translator", null);

                    }else {
                        // Same vehicle: the stored flags decide which of the two sync steps below
                        // run. A value other than 1 means that step runs.
                        _data_synced = iserv.getCfgIntProperty("@data_synced") == 1;
                        _spec_synced = iserv.getCfgIntProperty("@spec_synced") == 1;
                    }
                }

                String _vssSessionKey = IServHelper.safeGetSynedServerProperty(iserv, "user", "geniesession", IServHelper.safeGetSynedServerProperty(iserv, "user", "usersession", null));

                // A failed spec reload here ends the sync with false, unlike the first-time path
                // above.
                if(_spec_synced == false) {
                    try {
                        CarCloudAppSupporter.run_reload_syncedVehicleSpec_from_setsat(iserv, _this, iserv.getSyncedServerStringProperty("vehicle", "vpcode"), _syncedVehicleID, _vssSessionKey);
                        CarCloudAppSupporter.setCfgValue(getIService(), "@spec_synced", 1);
                        CarCloudAppSupporter.saveCfg(getIService());
                    }catch (Exception e){
                        return false;
                    }
                }


                if(_data_synced == false) {

                        _run_syncdata(authorizeTask, _syncedVehicleID, iserv.getSyncedServerStringProperty("vehicle", "vaccesskey"), iserv.getSyncedServerStringProperty("user", "usersid"), _vssSessionKey, true);

                    iserv.setCfgIntProperty("@data_synced", 1);
                    CarCloudAppSupporter.saveCfg(getIService());
                }

                return true;
            }
            else{
                // An account with no vehicles is treated as synced so that later startups can use
                // the offline fallback.
                if(IServHelper.safeGetIServCfgIntProperty(getIService(), "@data_synced", 0) != 1) {
                    try {
                        getIService().setCfgIntProperty("@data_synced", 1);
                        CarCloudAppSupporter.saveCfg(getIService());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return true;
            }
        }catch (Exception e1){
            e1.printStackTrace();
            // Any other failure shows the error text with two choices: close the activity, or stop
            // the service, log out, reset the query address and restart the application.
            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), String.format("%s", e1.toString()), new Runnable() {
                public void run() {
                    finish();
                }
            }, getString(R.string.logout), new Runnable(){
                @Override
                public void run() {
                    try {
                        getIService().requestService(2, null);
                        CarCloudAppSupporter.logout(_this, getIService());
                        reviseQueryAddr(getIService());
                        AppHelper.restartApplication(_this, _ownerHandler, 100);
                    }catch (RemoteException | CarCloudAppSupporter.CZFunException remoteException){
                        remoteException.printStackTrace();
                    }
                }
            });
        }
        return false;
    }

    /**
     * Fills the local database for one vehicle. It resolves the local vehicle uid, then downloads
     * trips and parking records for the window and driving data for recent trips. After that it
     * rebuilds the vehiclestatus row and refreshes both part-status tables. Progress moves from 50
     * to 95 on the given task. Any failure is wrapped in a StartupRunningException with the
     * localized sync failure text.
     */
    public void _run_syncdata(AuthorizeTask authorizeTask, String _syncVehicleID, String _vehicleAccessKey, String _usersid, String _usersession, boolean retrive_drv_data) throws StartupRunningException {
        ICruzplusService iserv = getIService();
        long t0 = System.currentTimeMillis();
        authorizeTask.writePublishProgress(PROGRESS_STEPVALUE_AFTERPROFILESYNC);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

        Calendar cal = Calendar.getInstance();

        Date startdate = null;

        try {
            startdate = df.parse("20000101");
            Date enddate = df.parse(df.format(cal.getTime()));

            cal.setTime(enddate);
            // Moving to day 1 and then back one month gives the first day of the previous month.
            // On the 20th of a month, for example, the window covers about 50 days.
            cal.set(Calendar.DATE,1);
            cal.add(Calendar.MONTH,-1);
            _sync_basedate = df.format(cal.getTime());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Both bounds are seconds elapsed since the base date parsed above. tripdata.sts values
        // are compared against them and sent as from_startdate and to_startdate.
        long begin_startts = (cal.getTimeInMillis() - startdate.getTime())/1000;
        long end_startts = (new Date().getTime()-startdate.getTime())/1000;

        try {

            JSONObject jobj = null;
            JSONArray jtripdata = null;
            String domain = iserv.getSyncedServerStringProperty("vehicle", "domain");

            //처음시동걸때와 나중시동걸때 시나리오가 다름.
            JSONObject jobj_2nd = CarCloudAppSupporter.runSQLQuerySingle( iserv,"select uid from vehicles where vehicleid=?", new String[]{_syncVehicleID});

            // A first run for this vehicle id inserts a vehicles row and reads it back to obtain
            // the new uid. That uid is also stored as @vehicleuid.
            if(jobj_2nd == null){
                jobj_2nd = CarCloudAppSupporter.runSQLQuerySingle(iserv,
                        "replace into vehicles (vehicleid,createdate)"
                                +" values (?,datetime('now','localtime')) ", new String[]{_syncVehicleID});

                jobj_2nd = CarCloudAppSupporter.runSQLQuerySingle( iserv,"select uid from vehicles where vehicleid=?", new String[]{_syncVehicleID});
            }
            int vuid = jobj_2nd.optInt("uid");
            iserv.setCfgIntProperty("@vehicleuid",vuid);
            CarCloudAppSupporter.saveCfg(iserv);



            // Lists trips already stored for this vehicle inside the window. Their tsids are sent
            // as "exclude" so the server skips them.
            JSONArray jdata = CarCloudAppSupporter.runSQLQuery(
                    iserv,
                    String.format("select tsid from tripdata where vehicleuid=%d and sts>=%d and sts<%d order by uid",
                            vuid
                            ,begin_startts,end_startts),
                    null);

            JSONObject jreq = new JSONObject().put("reqid", "tripdata,parkingdata");

            JSONObject jparams = new JSONObject().put("usersession", _usersession).put("usersid", _usersid).put("vehicleid", _syncVehicleID).put("vaccesskey", _vehicleAccessKey).put("from_startdate",begin_startts).put("to_startdate",end_startts);
            jreq.put("params", jparams);

            // 이미 받은 trip은 요청에서 제외한다.
            if(jdata != null){
                // When the query returns an array with no rows, an empty exclude array is still
                // sent.
                JSONArray jexcludes  = new JSONArray();
                for(int i=0;i<jdata.length();i++){
                    jexcludes.put(jdata.getJSONObject(i).getString("tsid"));
                }
                jparams.put("exclude", jexcludes);
            }

            long q_start = System.currentTimeMillis();
            jobj = GenieMethodInvokeHelper.invokeJSONMethod("https://" + iserv.getCfgStringProperty("cfg.query_addr") + "/v21/vrecords.json.jsp", jreq);
            long q_end = System.currentTimeMillis();

            Log.e(TAG,String.format("download %d ms elasped",(q_end - q_start)));

            // Each parking row is written on its own. A row with missing fields is printed and
            // skipped without stopping the others.
            if(jobj.has("parkingdata")) {
                JSONArray jparkedatas = jobj.getJSONArray("parkingdata");
                for (int i = 0; i < jparkedatas.length(); i++) {
                    JSONObject jparkdata = jparkedatas.getJSONObject(i);
                    try {
                        CarCloudAppSupporter.runSQLUpdate(
                                iserv,
                                "replace into parkingdata (uid,vehicleuid,tsid,pkts,textaddr,textlang,lati, longi,alti,parkingdate,gmt) values (null,?,?,?,?,?,?,?,?,?,? )",
                                new String[]{
                                        Integer.toString(vuid),
                                        jparkdata.getString("tsid"),
                                        jparkdata.getString("pkts"),
                                        jparkdata.optString("textaddr", null),
                                        jparkdata.optString("textlang", null),
                                        jparkdata.getString("lati"),
                                        jparkdata.getString("longi"),
                                        jparkdata.getString("alti"),
                                        jparkdata.getString("parkingdate"),
                                        jparkdata.getString("gmt")
                                }
                        );
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }


            // A response without tripdata is logged and handled like an empty list, so no driving
            // data is downloaded.
            if(jobj.has("tripdata") == false) {
                //Error
                Log.e(TAG, "no tripdata recv");
                jtripdata = null;
            }else {
                jtripdata = jobj.getJSONArray("tripdata");
            }

            ArrayList<String> recvd_tsids = null;
            Date syncdate_thres = null;
            SimpleDateFormat inner_df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // The threshold takes the last array element's startdate, subtracts
            // DRIVINGDATA_SYNCDAY days and cuts the result to midnight through the yyyyMMdd
            // format. Trips starting after that midnight are collected for the driving data
            // download.
            if(jtripdata != null && jtripdata.length()>0) {
                recvd_tsids = new ArrayList<String>();//버퍼에 저장한다.

                cal.setTime(inner_df.parse(jtripdata.getJSONObject(jtripdata.length()-1).getString("startdate")));
                cal.add(Calendar.DATE,-DRIVINGDATA_SYNCDAY);

                syncdate_thres = df.parse(df.format(cal.getTime()));
            }

            for(int i=0;jtripdata !=null && i<jtripdata.length();i++){
                JSONObject trip = jtripdata.getJSONObject(i);


                // Numeric columns are formatted into the SQL text and the three string columns are
                // bound as parameters. Every stored trip is marked synced 'y'.
                String sql = String.format(
                        "replace into tripdata (vehicleuid,tsid,synced,sts,sdst,sfco,ts,dist,fco,idlfco,idlts,"
                                +"accts,declts,fctts,accfco, "
                                +"running,x_fuelunitcost, x_fueltype,gmt," +
                                " startdate) values (%d,?,'y',%d, %d, %d, %d,%d,%d,%d,%d, "
                                +" %d,%d,%d,%d, ?,%d,%d,%d, ?) "
                        ,
                        vuid, trip.getLong("sts"),
                        trip.getLong("sdst"), trip.getLong("sfco"),  trip.getLong("ts") ,
                        trip.getLong("dist"), trip.getLong("fco"), trip.getLong("idlfco"),
                        trip.getLong("idlts"),trip.getLong("accts"),trip.getLong("declts"), trip.getLong("fctts"),
                        trip.getLong("accfco"),
                        trip.getLong("x_fuelunitcost"),trip.getInt("x_fueltype"),trip.getInt("gmt")
                );


                CarCloudAppSupporter.runSQLUpdate(
                        iserv,
                        sql,new String[]{
                                trip.getString("tsid"),
                                trip.getString("running"),
                                trip.getString("startdate")
                        });

                Date _tripdate = inner_df.parse(trip.getString("startdate"));
                String tripdate = df.format(_tripdate);

                // The comparison is strict, so a trip starting exactly at the threshold midnight
                // is not collected.
                if(syncdate_thres != null && syncdate_thres.getTime() < _tripdate.getTime()){
                    recvd_tsids.add(trip.getString("tsid"));
                }
            }// end for

            if(recvd_tsids != null && recvd_tsids.size()>0){
                authorizeTask.writePublishProgress(PROGRESS_STEPVALUE_AFTERTRIPSYNC);

                long t0_drv = System.currentTimeMillis();

                int tripcount = recvd_tsids.size();
                //get drv_data from server
                ArrayList<String> reqTsids = new ArrayList<String>();

                // The 30-point range between 65 and 95 is split evenly over the collected trips.
                // With 10 trips each step is 3.0, so trip index 4 publishes 77.
                float _totalProgressLength = PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA - PROGRESS_STEPVALUE_AFTERTRIPSYNC;
                float _stepProgressValue = _totalProgressLength/tripcount;
                int _targetProgressLevel = PROGRESS_STEPVALUE_AFTERTRIPSYNC;

                int reqtripts_filled = 0;
                for(int i=0;i<tripcount;i++){
                    authorizeTask.writePublishProgress(PROGRESS_STEPVALUE_AFTERTRIPSYNC+ (int)(i*_stepProgressValue));

                    String tsid = recvd_tsids.get(i);
                    JSONObject item = JSONHelper.findJSONObject(jtripdata,"tsid",tsid);

                    if(item!=null){
                        reqtripts_filled += item.optInt("ts",0);
                        reqTsids.add(tsid);//요청리스트에 추가
                        // Trip durations are added up, and a request is sent once the total
                        // exceeds 2880 seconds. For trips of 1000 s each, the third trip brings
                        // the total to 3000 and a batch of three tsids is fetched and stored.
                        if(reqtripts_filled > 60*24*2){//reqtripts_filled는 초(s)
                            JSONArray drdatas = getDrivingDataFromServer(iserv, domain, _syncVehicleID, _vehicleAccessKey, reqTsids);
                            ScrStartupActivitySupporter.putDrivingData(iserv, vuid, drdatas, 100);
                            ScrStartupActivitySupporter.putDrivingReferenceData(iserv, vuid, drdatas, 100);
                            reqtripts_filled=0;
                            reqTsids.clear();
                        }

                    }else{
                    }

                }//end-for

                // Sends the last partial batch. A collected tsid that is missing from the trip
                // array adds nothing and is not requested.
                if(reqtripts_filled > 0) {
                    JSONArray drdatas = getDrivingDataFromServer(iserv, domain, _syncVehicleID, _vehicleAccessKey, reqTsids);
                    ScrStartupActivitySupporter.putDrivingData(iserv, vuid, drdatas, 100);
                    ScrStartupActivitySupporter.putDrivingReferenceData(iserv, vuid, drdatas, 100);
                    reqTsids.clear();
                }

                authorizeTask.writePublishProgress(PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA);

                final long t0_drv_start = t0_drv;
                //워커 쓰레드에서 메인쓰레드로 코드 전환한다.
                runOnUiThread(new ExRunnable<Long>(t0_drv_start) {
                    @Override
                    public void run() {
                        long t0_drv_start = getParam();
                    }
                });
            }

            // A missing or non-numeric base_mileage property falls back to 0.
            long base_mileage;
            try{
                base_mileage = Long.parseLong(getIService().getSyncedServerStringProperty("vehicle", "base_mileage"));
            }catch (Exception e){
                e.printStackTrace();
                base_mileage = 0;
            }

            // The status row is first reset to the base mileage, not running and empty JSON. The
            // branch below then overwrites it from the latest trip or from the server's mileage.
            CarCloudAppSupporter.runSQLUpdate(
                    iserv,
                    "replace into vehiclestatus (vehicleuid,running,mileage,jsondata,touchdate,gmt)  values (?,'n',?,?,datetime('now','localtime'),9.0) ",
                    new String[]{ Integer.toString(vuid), Long.toString(base_mileage), null});

            // The latest trip's sdst plus dist gives the current mileage. With no stored trips,
            // the server is asked for mileage, and base_mileage is used if its answer has none.
            JSONObject jlast = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select tsid,sdst+dist as mileage from tripdata where vehicleuid=? order by startdate desc limit 1", new String[]{Integer.toString(vuid)});
            if(jlast == null){

                jreq = new JSONObject().put("reqid", "mileage");
                jreq.put("params", new JSONObject().put("usersession", _usersession).put("usersid", _usersid).put("vehicleid", _syncVehicleID).put("vaccesskey", _vehicleAccessKey));

                jobj = GenieMethodInvokeHelper.invokeJSONMethod("https://"+iserv.getCfgStringProperty("cfg.query_addr")+"/v21/vrecords.json.jsp", jreq);

                CarCloudAppSupporter.runSQLUpdate(
                        iserv,
                        "update vehiclestatus set tsid=null,mileage=?,dduid=0,pkuid=0 where vehicleuid=?"
                        ,new String[]{
                                Long.toString(jobj.has("mileage") ? jobj.optJSONObject("mileage").optLong("mileage") : base_mileage)
                                , Integer.toString(vuid)
                        }
                );
            }else {

                //한개 이상의 trip 데이터가 있다.
                JSONObject jtrip_ddstate = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select jsondata from drivingdata where vehicleuid=? and tsid=? and ddtype='f' order by ts desc limit 1", new String[]{Integer.toString(vuid), jlast.getString("tsid")});

                // The status points at the latest trip, its newest driving data row and its
                // parking row. The JSON comes from the newest 'f' driving data row, or null if
                // none exists.
                CarCloudAppSupporter.runSQLUpdate(
                        iserv,
                        "update vehiclestatus set tsid=?,mileage=?,jsondata=?,running='n',dduid=(select uid from drivingdata where vehicleuid=? and tsid=? order by ts desc limit 1),pkuid=(select uid from parkingdata where vehicleuid=? and tsid=? limit 1),touchdate=datetime('now','localtime'),gmt=9,updatedate=datetime('now','localtime') where vehicleuid=?",

                        new String[]{
                                jlast.getString("tsid")
                                , Long.toString(jlast.getLong("mileage"))
                                , jtrip_ddstate != null ? jtrip_ddstate.optString("jsondata") : null //svtjson data update
                                , Integer.toString(vuid), jlast.getString("tsid")
                                , Integer.toString(vuid), jlast.getString("tsid")
                                , Integer.toString(vuid)

                        }
                );


            }

            // 부품관리 정보(vitemstatus)를 동기화한다. 요청 실패시 사용자에게 계속 진행 여부를 묻는다.
            try {
                // The part list replaces the vitemstatus table. The delete runs before the
                // inserts, so an unparsable changedate ends the loop with only the earlier rows
                // written.
                JSONObject jvitemreq = new JSONObject();
                JSONObject jvitemparams = new JSONObject().put("patched", true).put("usersession", _usersession).put("usersid", _usersid)
                        .put("vehicleid", iserv.getSyncedServerStringProperty("vehicle", "vehicleid"));
                jvitemreq.put("reqid", "vitemlist").put("params", jvitemparams);

                JSONObject jvitemres = GenieMethodInvokeHelper.invokeJSONMethod(
                        "https://" + iserv.getCfgStringProperty("cfg.query_addr") + "/v21/vitem_check.json.jsp",
                        jvitemreq);

                // Every part row is stamped with the mileage read from vehiclestatus, or "0" when
                // that column is missing.
                JSONObject jlast_mileage = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select * from vehiclestatus", new String[]{});
                String mileage = jlast_mileage.optString("mileage","0");
                if(jvitemres.has("vitems")){
                    JSONArray vitems = jvitemres.getJSONArray("vitems");
                    try {
                        SimpleDateFormat df_from = new SimpleDateFormat("yyyy.MM.dd");
                        SimpleDateFormat df_to = new SimpleDateFormat("yyyy-MM-dd");
                        CarCloudAppSupporter.runSQLUpdate(iserv, "delete from vitemstatus",null);

                        for(int i=0;i<vitems.length();i++){
                            JSONObject vitem = vitems.getJSONObject(i);
                            // Converts changedate from the dotted yyyy.MM.dd form to yyyy-MM-dd.
                            String changedate =  df_to.format(df_from.parse(vitem.optString("changedate")));
                            CarCloudAppSupporter.runSQLUpdate(
                                    iserv,
                                    "insert or replace into vitemstatus (vehicleuid, mileage, vitemname, vitemcode, user_life, life, changedate, distance, alert, alertpush, alertdis,type) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                                    new String[]{
                                        Integer.toString(vuid)
                                            , mileage
                                            , vitem.optString("vitemname")
                                            , vitem.optString("vitemcode")
                                            , vitem.optString("user_life")
                                            , vitem.optString("life")
                                            , changedate
                                            , vitem.optString("distance")
                                            , Integer.toString(vitem.optInt("alert"))
                                            , Integer.toString(vitem.optInt("alertpush"))
                                            , Integer.toString(vitem.optInt("alertdis"))
                                            , Integer.toString(vitem.optInt("type"))
                                    }
                            );
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                // The dialog blocks until the user answers. A return value of 0 rethrows the
                // failure and aborts the whole sync; any other value continues without this table.
                if(AppHelper.showSyncedAlertDialog(_this,"에러","부품관리 동기화에러로 다음 진행이 불가능합니다.무시하시고 계속하시겠습니까?") == 0)
                    throw e;
            }

            // 부품관리 정보(vitemstatus_ver2)를 동기화한다.
            try {
                // Same refresh for vitemstatus_ver2, from the vitemmgr endpoint, with separate
                // distance and time life columns and checked values.
                JSONObject jvitemreq = new JSONObject();
                JSONObject jvitemparams = new JSONObject().put("patched", true).put("usersession", _usersession).put("usersid", _usersid)
                        .put("vehicleid", iserv.getSyncedServerStringProperty("vehicle", "vehicleid"));
                jvitemreq.put("reqid", "vitemlist").put("params", jvitemparams);

                JSONObject jvitemres = GenieMethodInvokeHelper.invokeJSONMethod(
                        "https://" + iserv.getCfgStringProperty("cfg.query_addr") + "/v21/vitemmgr.json.jsp",
                        jvitemreq);

                JSONObject jlast_mileage = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select * from vehiclestatus", new String[]{});
                String mileage = jlast_mileage.optString("mileage","0");
                if(jvitemres.has("vitems")){
                    JSONArray vitems = jvitemres.getJSONArray("vitems");
                    try {
                        SimpleDateFormat df_from = new SimpleDateFormat("yyyy.MM.dd");
                        SimpleDateFormat df_to = new SimpleDateFormat("yyyy-MM-dd");
                        CarCloudAppSupporter.runSQLUpdate(iserv, "delete from vitemstatus_ver2",null);

                        for(int i=0;i<vitems.length();i++){
                            JSONObject vitem = vitems.getJSONObject(i);
                            String changedate =  df_to.format(df_from.parse(vitem.optString("changedate")));
                            CarCloudAppSupporter.runSQLUpdate(
                                    iserv,
                                    "insert or replace into vitemstatus_ver2 (vehicleuid, mileage, vitemname, vitemcode, user_life_dis, user_life_ts, life, changedate, distance, alert, alertpush, alertdis, alertts, checkeddis, checkedts ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                    new String[]{
                                        Integer.toString(vuid)
                                            , mileage
                                            , vitem.optString("vitemname")
                                            , vitem.optString("vitemcode")
                                            , vitem.optString("user_life_dis")
                                            , vitem.optString("user_life_ts")
                                            , vitem.optString("life")
                                            , changedate
                                            , vitem.optString("distance")
                                            , Integer.toString(vitem.optInt("alert"))
                                            , Integer.toString(vitem.optInt("alertpush"))
                                            , Integer.toString(vitem.optInt("alertdis"))
                                            , Integer.toString(vitem.optInt("alertts"))
                                            , Integer.toString(vitem.optInt("checkeddis"))
                                            , Integer.toString(vitem.optInt("checkedts"))
                                    }
                            );
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                if(AppHelper.showSyncedAlertDialog(_this,"에러","부품관리 동기화에러로 다음 진행이 불가능합니다.무시하시고 계속하시겠습니까?") == 0)
                    throw e;
            }

            // Ends the sync at 95%. GO_CONFIRM paths that skip this method publish 100 directly.
            authorizeTask.writePublishProgress(PROGRESS_STEPVALUE_COMPLETED -5 );

        }catch (Exception e){
            e.printStackTrace();
            throw new StartupRunningException(getResources().getString(R.string.dlgdesc_startup_failtosync)+"(" + e.getMessage()+")",e);
        }
        return;
    }


    /**
     * Requests the zip-encoded driving data for a list of trips. The request goes to the vehicle's
     * cloudaddr host and is signed with the vsskey from servspec. It returns the "drivingdata"
     * array, or null when VssHelper returns no response.
     */
    public JSONArray getDrivingDataFromServer(ICruzplusService iserv, String domain, String vehicleid, String vaccesskey, ArrayList<String> tsids) throws JSONException, RemoteException, IOException, VssHelper.VssWebInvokeFailException {
        JSONObject jobj = null;
        JSONObject jreq = new JSONObject().put("reqid", "drivingdata");

        JSONObject jparams = new JSONObject().put("vehicleid", vehicleid).put("vaccesskey", vaccesskey).put("domain",domain).put("encoding", "zip");
        JSONArray jreq_tsids = new JSONArray(tsids);
        jparams.put("tsids", jreq_tsids);

        jreq.put("params", jparams);

        String _vssServUrl = iserv.getSyncedServerStringProperty("vehicle", "cloudaddr");

        jobj = VssHelper.invokeWebMethod(
                InvokeUtils.makeURL("https://", _vssServUrl + "/vss/base/get.json.jsp")
                , iserv.getSyncedServerStringProperty("servspec", "vsskey")
                , jreq);

        if(jobj != null) {
            return jobj.optJSONArray("drivingdata");
        }else{
            //에러발생함.
            return null;
        }
    }

    /**
     * Asks the backend to rebuild vehicle data when there is no last sync payload, no rpm value,
     * or no "vems1" key in the payload. Errors are printed and navigation goes on.
     */
    void onPreGotoMainPage() {
        ICruzplusService iserv = getIService();
        if(iserv == null) return;
        try {
            String carstate = iserv.getLastReceivedVehicleSyncData();
            String rpmStr = iserv.getVehicleProperty("vdata", "rpm");
            JSONObject jobj = carstate == null?null:new JSONObject(carstate);
            if (carstate == null || rpmStr == null || jobj.has("vems1") == false) {
                CarCloudAppSupporter.runBackendAppFun(iserv, "restruct_vdata", null);
            }


        }catch (Exception e){
                e.printStackTrace();
        }
    }

    /**
     * Prepares vehicle data, starts the service with cmd "start_connecting", then shows the dialog
     * whose callback finishes this activity.
     */
    private void _gotoMainPage(){


        onPreGotoMainPage();

        Intent intent = AppHelper.findServiceIntent(_this, "com.miletec.cruzplus.serv.ICruzplusService", "com.miletec.carcloud");
        intent.putExtra("cmd","start_connecting");
        startService(intent);
        AppHelper.showSafeAlertDialog(_this, "에러","신규 UI 시나리오에서는 이페이지에 도달하면 안됨",  new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }

        );

    }

    /**
     * The first call inflates the box into layout_login, refills any restored credentials and
     * wires its four buttons. Later calls only make the existing box visible again.
     */
    public void _showLoginbox(){

        if(_loginBox != null){
            _loginBox.setVisibility(View.VISIBLE);
        }else{
            _loginBox = LayoutInflater.from(_this).inflate(R.layout.panel_loginbox, null);

            ViewGroup parent = (ViewGroup) findViewById(R.id.layout_login);

            _loginBox.setVisibility(View.VISIBLE);
            parent.addView(_loginBox);

            if(_loginID != null){
                ((EditText)_loginBox.findViewById(R.id.editview_email)).setText(_loginID);
            }
            if(_loginPasswd != null){
                ((EditText)_loginBox.findViewById(R.id.editview_password)).setText(_loginPasswd);
            }

            _loginBox.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLoginButton(_loginBox);
                }
            });

            _loginBox.findViewById(R.id.txtview_reg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickUserRegButton(_loginBox);
                }
            });

            _loginBox.findViewById(R.id.txtview_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMoreButton(_loginBox);
                }
            });

            _loginBox.findViewById(R.id.txt_forgot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickFindUserInfo();
                }
            });
        }
    }

    /**
     * Hides the keyboard and rejects an empty id or password with a notice. A tap while a login
     * task is running is ignored; otherwise the credentials are stored and a login task starts.
     */
    private void onClickLoginButton(View view){
        String _loginID_input = ((EditText)view.findViewById(R.id.editview_email)).getText().toString();
        String _loginPASSWD_input = ((EditText)view.findViewById(R.id.editview_password)).getText().toString();

        InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if(_loginID_input.length() == 0 || _loginPASSWD_input.length() == 0){

            AppHelper.showSafeAlertDialog(_this,getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_startup_emptyemptyorpasswd));
            return;
        }

        if(_isOnLogin == true){
            return;
        }
        _loginID = _loginID_input;
        _loginPasswd = _loginPASSWD_input;

        _isOnLogin = true;

        new AuthorizeTask().execute("login", _loginID, _loginPasswd);

    }

    /**
     * Opens the registration screen by class name. If the class cannot be found, the error is
     * printed and nothing opens.
     */
    private void startRegUserActivity(){
        Intent intent = null;
        try {
            Class cls = Class.forName("com.miletec.carcloud.fp.ScrRegUserActivity");
            intent = new Intent(getApplicationContext(), cls);
            startActivity(intent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
    }
    public void onClickUserRegButton(View view){

        startRegUserActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case PERMISSION_CALLBACK_FROM_START_REG_ACTIVITY:
                // If any requested permission was denied, a notice explains why it is needed and
                // registration does not open. If all were granted, the registration screen starts.
                if( !AppHelper.isAllPermisionResultGranted(grantResults) ) {
                    //일부 권한이 없으므로 사용에 제한 필요하다고 리포트하고 나감.
                    AppHelper.showSafeAlertDialog(_this,"알림","이후 단계에서 핸드폰으로 부터 전화번호를 얻어 회원가입 및 블루투스 장치 비밀번호 설정동작을 위해서 해당 권한을 필요로 합니다.엑세스 허용을 부탁드립니다.");
                    break;
                }
                startRegUserActivity();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Opens the preview screen by class name. A missing class is printed and ignored.
     */
    public void onClickMoreButton(View view){
        try {
            Intent intent = null;
            Class cls = Class.forName("com.miletec.carcloud.fp.ScrPreviewActivity");
            intent = new Intent(_this, cls);

            startActivity(intent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the account recovery screen by class name. A missing class is printed and ignored.
     */
    public void onClickFindUserInfo(){
        try {
            Intent intent = null;
            Class cls = Class.forName("com.miletec.carcloud.fp.ScrFindUserInfoActivity");
            intent = new Intent(_this, cls);

            startActivity(intent);
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result without an intent, for example the screen closed with Back, changes nothing.
        if(intent==null) return;
        if (requestCode == ACTIVITY_REQUEST_CODE_SELECT_VEHICLE) {
            // The chosen id is kept for the next startup run, and the path switches back to the
            // stored session so that run syncs the chosen vehicle.
            _confirmVehicleID = intent.getStringExtra("confirmID");
            _startup_authtype = AUTH_BY_SESSIONID;
        }
    }


    /**
     * Records the current app version as the patched version in the service configuration, reading
     * the previous values first. It then deletes drivingdata_ref rows whose rval_fuel is above 80.
     * Each block catches its own errors, so a configuration failure does not stop the delete.
     */
    public void _run_customAfterProcess(JSONObject jobj){

        int curr_patched_vercode =0;
        String curr_patched_vername = null;
        try {


            // If either read throws, the two writes below are skipped for this run.
            curr_patched_vercode =  getIService().getCfgIntProperty("patched_vercode");
            curr_patched_vername =  getIService().getCfgStringProperty("patched_vername");

            getIService().setCfgIntProperty("patched_vercode",_appVersionCode);
            getIService().setCfgStringProperty("patched_vername",_appVersion);

        }catch (RemoteException e){
            e.printStackTrace();
        }

        try {
            CarCloudAppSupporter.runSQLQuery(getIService(), "delete from drivingdata_ref where rval_fuel>80",new String[]{});
        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
