/*
 * Runs the vehicle-type step of device registration: the user fills in manufacturer, model,
 * manufacture year, class and fuel, and the screen then asks the server for a vpcode and opens
 * ScrConfigModifyDeviceRegDistanceActivity. On the first service connection, onResumeOnCZRemote
 * reads the session, user and vehicle properties and builds the lookup URLs. It then posts
 * _task_loadContents, which prefills the selections from the server, using either the vehicle ID
 * or a code set passed in the starting Intent. Each list row opens ScrSelectActivity, and
 * onActivityResult stores the pick and clears every field that comes after it. The _selectedID_*
 * and _selectedName_* pairs are the state that the loaders, the list builder, the picker results
 * and the Next task all read and write.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.PropSet;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List-based configuration screen. Its rows are JSON property objects built in
 * onRequestUpdateContents and dispatched through onMenuClick.
 */
public class ScrConfigModifyDeviceRegVehicle2Activity extends ScrConfigCommonActivity {

    /**
     * Chooses the endpoint in loadVehicleCodeNamesWithVCodeSet; with true, that request goes to
     * /v21/vscript.json.jsp.
     */
    private static final boolean useVMS = true;
    private String URL_QR_HOSTNAME;
    private String URL_QR_VEHICLE_MODEL;
    private static final String URI_QR_VEHICLE_MODEL = "/v1/code/vehicle_model.jsp";
    private String URL_QR_MANUFACTURE_YEAR;
    private static final String URI_QR_MANUFACTURE_YEAR = "/v1/code/vehicle_mfyear.jsp";
    private String URL_QR_MANUFACTURE_CLASS;
    private static final String URI_QR_MANUFACTURE_CLASS = "/v1/code/vehicle_class2.jsp";
    private String URL_QR_FUELCODE;
    private static final String URI_QR_FUELCODE = "/v1/code/vehicle_fuel.jsp";
    private String URL_QR_MANUFACTURE_LIST;
    private static final String URI_QR_MANUFACTURE_LIST = "/v1/code/vehicle_mf.jsp";

    private String URL_QR_VEHICLE_CODESET;

    private final static boolean DEVELOPER_TEST = false;
    private final static boolean trace = DEVELOPER_TEST | false;

    /**
     * Each SELECT_* value is used as a row's menuID, select_type and requestID, so one number
     * links the row, the picker request and the returned result; 1 to 5 also follows the
     * dependency order manufacturer, model, year, class, fuel used by the resets in
     * onActivityResult.
     */
    private final static int SELECT_MENUFACTURE = 1;
    private final static int SELECT_MODEL = 2;
    private final static int SELECT_MFYEAR = 3;
    private final static int SELECT_CLASS = 4;
    private final static int SELECT_FUEL = 5;
    /**
     * One request code serves all five pickers; which field was picked is told apart by the
     * "requestID" extra that comes back.
     */
    private int REQUEST_CODE_SELECTLIST = 1;
    /**
     * Read from the service in onResumeOnCZRemote and sent as "usersession" in every server
     * request made here.
     */
    private String _geniesessionID;
    private String _usersid;
    private String _vehicleID;
    /**
     * Codes sent to the server; the Next task refuses to proceed until all five are non-null. For
     * the year, the ID is the last two characters of the four-digit name, e.g. name "2019" gives
     * ID "19".
     */
    String _selectedID_mfcode = null;
    String _selectedID_mdcode = null;
    String _selectedID_clcode = null;
    String _selectedID_mfyearcode = null;
    String _selectedID_fuelcode = null;

    /**
     * Display names shown as each row's status; the year name doubles as the source of the year ID
     * when the list is refreshed.
     */
    String _selectedName_mfyearcode = null;
    String _selectedName_mfcode = null;
    String _selectedName_mdcode = null;
    String _selectedName_clcode = null;
    String _selectedName_fuelcode = null;

    /**
     * Set at the end of _task_loadContents; while false, each onResumeOnCZRemote re-reads
     * properties and queues another load.
     */
    private boolean _loaded = false;

    /**
     * Code set parsed from the "vcodeset" Intent extra; used to prefill selections only when no
     * vehicle ID is known.
     */
    private JSONObject _identifiedVCodeSet = null;
    /**
     * Starts empty so checkDevName queries the device; if the query fails it stays empty and the
     * next checkDevName call tries again.
     */
    private String _devName = "";
    private String _domain = null;
    private String _vaccesskey = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        enableSupportHandler();

        // A malformed JSON extra is ignored and leaves _identifiedVCodeSet null, so prefilling
        // then depends only on the vehicle ID.
        String v_set_json  = this.getIntent().getStringExtra("vcodeset");
        if(v_set_json != null) {
            try {
                this._identifiedVCodeSet = new JSONObject(v_set_json);
            } catch (Exception e) { }
        }
        else {
            this._identifiedVCodeSet = null;
        }
    }

    @Override
    protected String getActivityTitle() {
        return this.getString(R.string.cfg_menuname_recfg_vehicle);
    }

    /**
     * The superclass gets the first chance to bind the row; this handles only the note row added
     * last in onRequestUpdateContents, showing "(msg)" when its "text" key is absent. Returning
     * false leaves the row unhandled.
     */
    @Override
    public boolean onAfterListItemViewInflated(View resultView, View convertView, JSONObject propObj, int position) throws JSONException {
        if(super.onAfterListItemViewInflated(resultView, convertView, propObj, position))
            return true;

        if(propObj.optInt("viewid") == R.layout.cfgpanel_regvehicle_textview_more_text) {
            TextView textview = (TextView) convertView.findViewById(R.id.textview);
            textview.setText(propObj.optString("text", "(msg)"));
            return true;
        }

        return false;
    }

    /**
     * While the screen is visible, it keeps the display on and locks orientation; onStop undoes
     * both. Failures in either are ignored.
     */
    @Override public void onStart() {
        super.onStart();

        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppHelper.lockScreenOrientation(_this);
        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            AppHelper.unlockScreenOrientation(_this);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) { }
    }

    /**
     * Called with the connected service. Until a load has completed it reads the account and
     * vehicle properties and builds URLs, then queues the prefill. On every call it also queues
     * the connection check that reveals the Next button.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService iService) {
        super.onResumeOnCZRemote(iService);

        if(_loaded == false) {
            try {
                this._usersid = iService.getSyncedServerStringProperty("user", "usersid");

                // Prefers the "geniesession" property, falls back to "usersession", and ends up
                // null if neither is set.
                this._geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null));

                this._vehicleID = iService.getSyncedServerStringProperty("vehicle", "vehicleid");
                this._domain = iService.getSyncedServerStringProperty("vehicle", "domain");
                this._vaccesskey = iService.getSyncedServerStringProperty("vehicle", "vaccesskey");

                this.URL_QR_HOSTNAME = iService.getCfgStringProperty("cfg.query_addr");

                // List rows copy these URLs only when they are first built; the refresh branch of
                // onRequestUpdateContents does not update "url".
                this.URL_QR_VEHICLE_MODEL = "https://" + URL_QR_HOSTNAME + URI_QR_VEHICLE_MODEL;
                this.URL_QR_MANUFACTURE_YEAR = "https://" + URL_QR_HOSTNAME + URI_QR_MANUFACTURE_YEAR;
                this.URL_QR_MANUFACTURE_CLASS = "https://" + URL_QR_HOSTNAME + URI_QR_MANUFACTURE_CLASS;
                this.URL_QR_FUELCODE = "https://" + URL_QR_HOSTNAME + URI_QR_FUELCODE;
                this.URL_QR_MANUFACTURE_LIST = "https://" + URL_QR_HOSTNAME + URI_QR_MANUFACTURE_LIST;

                notifyContentsUpdated();
            } catch(Exception e) {
                e.printStackTrace();
            }

            // 차량 정보를 서버로부터 불러와야 함.
            if((this._vehicleID != null || this._identifiedVCodeSet != null) && this._supportHandler != null)
                this._supportHandler.post(_task_loadContents);
        }

        // Posted to the same support handler after _task_loadContents, so it runs only after any
        // queued load has finished; the view work is then handed to the owner handler.
        this._supportHandler.post(new Runnable() {
            @Override
            public void run() {
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Without a connected vehicle the user only sees a guide dialog that
                            // closes the screen, and the Next button is never shown.
                            if(getIService().vehicleConnected() == false) {
                                AppUtils.showDialog(_this, getString(R.string.guide), getString(R.string.cfg_modifydeviceregvehicle_havetoconnected), new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                                return;
                            }

                            checkDevName();

                            showBottomTask.run();
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        });
    }

    /**
     * Fills _devName at most once per successful read by sending "jnote dp0" to the device and
     * taking "dname" from the "dp0" object of the JSON reply. A missing "dp0" throws and is only
     * logged; a missing "dname" leaves an empty name, so a later call asks again.
     */
    public void checkDevName() {
        if(this._devName == null || this._devName.length() == 0) {
            try {
                // device 이름을 가져온다.
                String devInfoLines = this.getIService().sendVCommMsgs("jnote dp0");
                JSONObject dev_jobj = (new JSONObject(devInfoLines)).optJSONObject("dp0");
                this._devName = dev_jobj.optString("dname");
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Sends the known code set to the server with reqid "vcodenames" and fills codes and names
     * from the returned "vcodeset". The fill is nested: manufacturer needs both mfcode and mfname,
     * and model, year, class and fuel are read only when the model pair is present. Fields for
     * absent keys keep their current values. Any failure, including a reply without "vcodeset", is
     * only logged.
     */
    public void loadVehicleCodeNamesWithVCodeSet(JSONObject vcodeset) {
        checkDevName();

        try {
            // HTTPS URI 를 작성한다.
            JSONObject server_param = new JSONObject()
                .put("reqid", "vcodenames")
                .put("params",
                        new JSONObject()
                                .put("usersession", _geniesessionID)
                                .put("usersid", _usersid)
                                .put("devname", this._devName)
                                .put("vcodeset", vcodeset)
                                .put("fordevreg", true));

            String url = "https://" + this.getIService().getCfgStringProperty("cfg.query_addr") + ( useVMS ? "/v21/vscript.json.jsp" : "/v21/vehicle.json.jsp" );

            JSONObject resp = GenieMethodInvokeHelper.invokeJSONMethod(url, server_param);

            JSONObject _data = resp.getJSONObject("vcodeset");

            if(_data.has("mfcode") && _data.has("mfname")) {
                this._selectedID_mfcode = _data.optString("mfcode", null);
                this._selectedName_mfcode = _data.optString("mfname", null);

                if(_data.has("mdcode") && _data.has("mdname")) {
                    this._selectedID_mdcode = _data.optString("mdcode", null);
                    this._selectedName_mdcode = _data.optString("mdname", null);

                    if(_data.has("mfyear")) {
                        // Turns the numeric year into both forms, e.g. 2019 gives name "2019" and
                        // ID "19".
                        int val = _data.optInt("mfyear", 0);
                        String str = Integer.toString(val);
                        this._selectedName_mfyearcode = str;
                        this._selectedID_mfyearcode = (str != null ? str.substring(str.length() - 2) : null);
                    }

                    if(_data.has("classcode")) {
                        this._selectedID_clcode = _data.optString("classcode", null);
                        this._selectedName_clcode = _data.optString("classname", null);
                    }

                    if(_data.has("fuelcode")) {
                        this._selectedID_fuelcode = _data.optString("fuelcode", null);
                        this._selectedName_fuelcode = _data.optString("fuelname", null);
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the registered vehicle's code set with reqid "vehicle_code_set", using
     * the vehicle ID, domain and access key. Unlike the code-set path it overwrites all ten
     * fields, so any key missing in the reply becomes null and that row shows "please select". A
     * bad session or a connection failure (negative error code) shows a loading message and pauses
     * 2 seconds before returning; other invoke error codes change nothing.
     */
    private void loadVehicleCodeDataFromServer() {
        checkDevName();

        try {
            // HTTPS URI 를 작성한다.
            JSONObject server_param = new JSONObject()
                    .put("reqid", "vehicle_code_set")
                    .put("params",
                            new JSONObject()
                                    .put("usersession", _geniesessionID)
                                    .put("usersid", _usersid)
                                    .put("vehicleid", this._vehicleID)
                                    .put("domain", this._domain)
                                    .put("vaccesskey", this._vaccesskey)
                                    .put("devname", this._devName)
                                    .put("fordevreg", true));

            String url = "https://" + this.getIService().getCfgStringProperty("cfg.query_addr") + "/v21/vehicle.json.jsp";

            JSONObject resp = GenieMethodInvokeHelper.invokeJSONMethod(url, server_param);

            JSONObject _data = resp.getJSONObject("vcodeset");

            this._selectedID_mfcode = _data.optString("mfcode", null);
            this._selectedID_mdcode = _data.optString("mdcode", null);
            int val = _data.optInt("mfyear", 0);
            // A year of 0 or less, including a missing "mfyear", clears both the year name and ID;
            // 2021, for example, gives "2021" and "21".
            String str = (val > 0 ? Integer.toString(val) : null);
            this._selectedName_mfyearcode = str;
            this._selectedID_mfyearcode = (str != null ? str.substring(str.length() - 2) : null);
            this._selectedID_clcode = _data.optString("classcode", null);
            this._selectedID_fuelcode = _data.optString("fuelcode", null);

            this._selectedName_mfcode = _data.optString("mfname", null);
            this._selectedName_mdcode = _data.optString("mdname", null);
            this._selectedName_clcode = _data.optString("classname", null);
            this._selectedName_fuelcode = _data.optString("fuelname", null);

        } catch(GenieMethodInvokeHelper.GenieMethodInvokeError e) {
            // 5: bad session
            if(e.getErrCode() == GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_BADUSERSESSION) {
                showSafeLoadingDialog(this._this.getString(R.string.alarmdlg_invoke_err_bad_session_to_server), 1000);

                // The pause keeps the error message on screen before _task_loadContents moves on
                // and cancels the dialog.
                try { Thread.sleep(2000); } catch (Exception ee) { }
            }
            else if(e.getErrCode() < 0) {
                showSafeLoadingDialog(this._this.getString(R.string.alarmdlg_invoke_err_cant_connect_to_server), 1000);

                try { Thread.sleep(2000); } catch (Exception ee) { }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a loading dialog and prefills the selections, preferring the vehicle ID over the
     * Intent code set. It then refreshes the list and marks the screen loaded. The finally block
     * always closes the dialog and drops any further queued copies of this task, such as those
     * from repeated resumes.
     */
    public Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            try {
                showSafeLoadingDialog(_this.getString(R.string.alarmdlg_onloading), 1000);
                
                long started_at = System.currentTimeMillis();
                if(_vehicleID != null) {
                    loadVehicleCodeDataFromServer();
                }
                else {
                    loadVehicleCodeNamesWithVCodeSet(_identifiedVCodeSet);
                }
                
                // 최소한 리로딩 메시지를 3초정도는 보여주자.
                if(System.currentTimeMillis() - started_at < 3000) {
                    try {Thread.sleep(3000 - (System.currentTimeMillis() - started_at));} catch (Exception e) { e.printStackTrace(); }
                }
                
                // 서버로부터 필요한 데이터를 다 불러왔다.
                // 이제 UI에 반영해 준다.
                notifyContentsUpdated();
                _loaded = true;
            }finally {
                cancelSafeLoadingDialog();
                if(_supportHandler != null)
                    _supportHandler.removeCallbacks(_task_loadContents);
            }
        }
    };

    /**
     * Shows the bottom bar, labels it "next" and binds it to _onNextBtnClickListener; it does
     * nothing if the layout has no such bar.
     */
    private Runnable showBottomTask = new Runnable() {
       @Override
       public void run() {
           View bottomBtnLayout = findViewById(R.id.layout_bottombtn);
           if(bottomBtnLayout != null) {
               try {
                   bottomBtnLayout.setVisibility(View.VISIBLE);              
               } catch (Exception e) {
               }

               TextView textView = (TextView) bottomBtnLayout.findViewById(R.id.textview_bottombtn);
               textView.setText(getString(R.string.next));

               bottomBtnLayout.setOnClickListener(_onNextBtnClickListener);
           }
       }
    };

    /**
     * Posts the Next work to the support handler so its server request runs there and not inside
     * the click callback; without a support handler the click does nothing.
     */
    public View.OnClickListener _onNextBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_supportHandler != null)
                _supportHandler.post(_task_go_regdistance);
        }
    };
    
    
    /**
     * Validates the five selections, requests the vpcode and opens the distance screen. The
     * _is_running flag is set for the duration of _run and cleared in finally, even when it
     * throws, so a run that starts while it is still set is skipped.
     */
    private Runnable _task_go_regdistance = new Runnable() {
        boolean _is_running = false;
        
        @Override
        public void run() {
            if(_is_running == false) {
                try {
                    _is_running = true;
                    _run();
                }finally {
                    _is_running = false;
                }
            }
        }

        public void _run() {
            // Every code must be present, including the year ID, which exists only after a year is
            // picked or loaded.
            if(_selectedID_mfcode == null || _selectedID_mdcode == null || _selectedID_clcode == null || _selectedID_fuelcode == null || _selectedID_mfyearcode == null) {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.cfg_modifydeviceregvehicle_notwriteall));
                return;
            }
            
            // Sends reqid "vpcode" with the five codes; the year goes as its two-digit ID, e.g.
            // "19", not the four-digit name.
            try {
                // HTTPS URI 를 작성한다.
                JSONObject server_param = new JSONObject()
                        .put("reqid", "vpcode")
                        .put("params",
                                new JSONObject()
                                        .put("usersession", _geniesessionID)
                                        .put("usersid", _usersid)
                                        .put("mfcode", _selectedID_mfcode)
                                        .put("mdcode", _selectedID_mdcode)
                                        .put("mfyear", _selectedID_mfyearcode)
                                        .put("classcode", _selectedID_clcode)
                                        .put("fuelcode", _selectedID_fuelcode));

                String url = "https://" + getIService().getCfgStringProperty("cfg.query_addr") + "/v21/vehicle.json.jsp";

                Log.e(TAG, "query to " + url);
                JSONObject json_resp = GenieMethodInvokeHelper.invokeJSONMethod(url, server_param);

                String vpcode = json_resp.optString("vpcode", null);

                // A reply without "vpcode" stops here with a retry message and the screen stays
                // open.
                if(vpcode == null) {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.cfg_modifydeviceregvehicle_serverfail_and_retry));
                    return;
                }
                
                Intent i = new Intent(getApplicationContext(), ScrConfigModifyDeviceRegDistanceActivity.class);
                i.putExtra("vpcode", vpcode);
                // The vehicle name is the model name and the four-digit year joined by a space,
                // e.g. a model name with "2019" appended.
                i.putExtra("vehiclename", _selectedName_mdcode + " " + _selectedName_mfyearcode);
                try {
                    // The forwarded code set carries the year twice, as "mfyear" (four-digit name)
                    // and "mfyearcode" (two-digit ID). If building it fails, the next screen still
                    // starts, just without the extra.
                    String vcodeset = new JSONObject().put("mfcode", _selectedID_mfcode).put("mdcode", _selectedID_mdcode).put("mfyear", _selectedName_mfyearcode).put("mfyearcode", _selectedID_mfyearcode).put("classcode", _selectedID_clcode).put("fuelcode", _selectedID_fuelcode).toString();
                    i.putExtra("vcodeset", vcodeset);
                } catch (Exception e) { e.printStackTrace(); }

                startActivity(i);
            } catch(GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                e.printStackTrace();
                // 5: bad session
                if(e.getErrCode() == GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_BADUSERSESSION) {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), "로그인 인증이 만료되어 있습니다. 앱을 종료후 다시 실행하여 주세요.");
                }
            }catch(Throwable e) {
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.cfg_modifydeviceregvehicle_commfail_and_retry));
            }
        }
    };

    /**
     * Works in two modes. With an empty list it builds a category title, the five selection rows
     * and a closing note row. Otherwise it rewrites only "id" and "status" on existing item rows,
     * matched by select_type, from the current fields. A row's status is the display name when its
     * code is set and "please select" otherwise. Any exception is shown to the user in an alert
     * with its text.
     */
    @Override
    protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> mContentsList) {
        try {
            if(mContentsList.size() == 0) {
                mContentsList.add(this.buildListItem(new JSONObject().put("viewtype", "title").put("viewid", R.layout.cfgpanel_category).put("title", getString(R.string.cfg_regvehicle_category_setupvehicletype))));
                _contentsList.add(this.buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("menuID", SELECT_MENUFACTURE)
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("select_type", SELECT_MENUFACTURE)
                        .put("title", getString(R.string.vehicle_manufacture))
                        .put("id", _selectedID_mfcode)
                        .put("status", (_selectedID_mfcode != null ? _selectedName_mfcode : getString(R.string.plz_select)))
                        .put("url", URL_QR_MANUFACTURE_LIST)
                        .put("qr_method", "mflist")
                        .put("desc", getString(R.string.cfg_regvehicle_category_select_manufacture))
                        .put("requestID", SELECT_MENUFACTURE)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));

                _contentsList.add(this.buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("menuID", SELECT_MODEL)
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("select_type", SELECT_MODEL)
                        .put("title", getString(R.string.vehicle_model))
                        .put("id", _selectedID_mdcode)
                        .put("status", (_selectedID_mdcode != null ? _selectedName_mdcode : getString(R.string.plz_select)))
                        .put("url", URL_QR_VEHICLE_MODEL)
                        .put("qr_method", "mdlist")
                        .put("desc", getString(R.string.cfg_regvehicle_category_select_model))
                        .put("requestID", SELECT_MODEL)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));

                // The year row's status depends on the year name, not its ID, unlike the other
                // four rows.
                _contentsList.add(this.buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("menuID", SELECT_MFYEAR)
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("select_type", SELECT_MFYEAR)
                        .put("title", getString(R.string.vehicle_mfyear))
                        .put("id", _selectedID_mfyearcode)
                        .put("status", (_selectedName_mfyearcode != null ? _selectedName_mfyearcode : getString(R.string.plz_select)))
                        .put("url", URL_QR_MANUFACTURE_YEAR)
                        .put("qr_method", "mfyearlist")
                        .put("desc", getString(R.string.cfg_regvehicle_category_select_mfyear))
                        .put("requestID", SELECT_MFYEAR)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));

                _contentsList.add(this.buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("menuID", SELECT_CLASS)
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("select_type", SELECT_CLASS)
                        .put("title", getString(R.string.vehicle_class))
                        .put("id", _selectedID_clcode)
                        .put("status", (_selectedID_clcode != null ? _selectedName_clcode : getString(R.string.plz_select)))
                        .put("url", URL_QR_MANUFACTURE_CLASS)
                        .put("qr_method", "classlist")
                        .put("desc", getString(R.string.cfg_regvehicle_category_select_class))
                        .put("requestID", SELECT_CLASS)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));

                _contentsList.add(this.buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("menuID", SELECT_FUEL)
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("select_type", SELECT_FUEL)
                        .put("title", getString(R.string.vehicle_fuel))
                        .put("id", _selectedID_fuelcode)
                        .put("status", (_selectedID_fuelcode != null ? _selectedName_fuelcode : getString(R.string.plz_select)))
                        .put("url", URL_QR_FUELCODE)
                        .put("qr_method", "fuellist")
                        .put("desc", getString(R.string.cfg_regvehicle_category_select_fuel))
                        .put("requestID", SELECT_FUEL)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));
                
                // Text row rendered by onAfterListItemViewInflated through its layout id; it has
                // no menuID, so onMenuClick lookups never find it.
                _contentsList.add(this.buildListItem(new JSONObject()
                        .put("viewtype", "text")
                        .put("viewid", R.layout.cfgpanel_regvehicle_textview_more_text)
                        .put("text", getString(R.string.cfg_regvehicle_category_string_dont_turnoff_engine))
                ));
            }
            else {
                for(int i=0;i<_contentsList.size();i++) {
                    JSONObject propObj = _contentsList.get(i).getPropObj();

                    String viewtype = propObj.optString("viewtype", "");
                    if(viewtype.equals("item")) {
                        String orgID = propObj.optString("id", "");
                        switch(propObj.optInt("select_type")) {
                            case SELECT_MENUFACTURE:
                                propObj.put("id", _selectedID_mfcode).put("status", (_selectedID_mfcode != null ? _selectedName_mfcode : getString(R.string.plz_select)));
                                break;

                            case SELECT_MODEL:
                                propObj.put("id", _selectedID_mdcode).put("status", (_selectedID_mdcode != null ? _selectedName_mdcode : getString(R.string.plz_select)));
                                break;

                            case SELECT_CLASS:
                                propObj.put("id", _selectedID_clcode).put("status", (_selectedID_clcode != null ? _selectedName_clcode : getString(R.string.plz_select)));
                                break;

                            case SELECT_FUEL:
                                propObj.put("id", _selectedID_fuelcode).put("status", (_selectedID_fuelcode != null ? _selectedName_fuelcode : getString(R.string.plz_select)));
                                break;

                            // Rebuilds the year ID from the name on each refresh, so the stored ID
                            // always follows the name, e.g. name "2019" sets ID "19" even if the
                            // picker returned a different ID; a null name clears the ID.
                            case SELECT_MFYEAR:
                                propObj.put("status", (_selectedName_mfyearcode != null ? _selectedName_mfyearcode : getString(R.string.plz_select)));
                                if(_selectedName_mfyearcode != null) {
                                    _selectedID_mfyearcode = _selectedName_mfyearcode.substring(_selectedName_mfyearcode.length() - 2);
                                } else
                                    _selectedID_mfyearcode = null;
                                propObj.put("id", _selectedID_mfyearcode);
                                break;
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(_this, this.getString(R.string.guide), String.format("%s:\r\n%s", this.getString(R.string.dlgdesc_errorlikethis), e.toString()));
        }
    }

    /**
     * Linear search over the rows for a matching menuID. Rows without one read as -1 and never
     * match a SELECT_* value; returns null when nothing matches.
     */
    private JSONObject findContentsJObj(int menuID) {
        for(int i=0;i<_contentsList.size();i++) {
            JSONObject propObj = _contentsList.get(i).getPropObj();

            int mi = propObj.optInt("menuID", -1);

            if(mi == menuID)
                return propObj;
        }
        return null;
    }

    /**
     * Opens ScrSelectActivity for the clicked selection row. It passes how to display and query
     * the list in "viewctl" and the codes chosen so far, with the device name and dev "0", in
     * "methodParam". Rows whose viewtype is not "item" are ignored.
     */
    @Override
    protected void onMenuClick(int menuID) {
        // Select 계열의 리스트만 지원함.
        JSONObject propObj = this.findContentsJObj(menuID);
        String viewtype = propObj.optString("viewtype", "");

        if(viewtype.equals("item") == false)
            return;

        // 요청한 동작을 중계한다.
        int req_id = propObj.optInt("requestID", 0);
        String id = propObj.optString("id", null);
        String methodID = propObj.optString("qr_method", null);
        String desc = propObj.optString("desc", null);
        String url = propObj.optString("url", null);
        Intent i = new Intent(getApplicationContext(), ScrSelectActivity.class);
        i.putExtra("requestID", req_id);
        
        // The list field shown to the user is "name", except under a Korean locale, where
        // manufacturer, model, year and fuel use "name_kr" and class keeps "name".
        String field_name_id = "name";
        if(Locale.getDefault().getLanguage().equals("ko")) {
            switch(propObj.optInt("select_type")) {
                case SELECT_MENUFACTURE:
                case SELECT_MODEL:
                case SELECT_MFYEAR:
                case SELECT_FUEL:
                    field_name_id = "name_kr";
                    break;
            }
        }
        
        i.putExtra("viewctl", new PropSet().append("viewid", R.layout.scr_selection).append("title", propObj.optString("title", "")).append("methodID", methodID).append("field_name", field_name_id).append("field_id", "code").append("desc", desc).append("selectedID", id).append("url", url).toString());
        i.putExtra("methodParam", new PropSet().append("mfcode", _selectedID_mfcode).append("mdcode", _selectedID_mdcode).append("mfyearcode", _selectedID_mfyearcode).append("clcode", _selectedID_clcode).append("dname", _devName).append("dev", "0").toString());

        startActivityForResult(i, REQUEST_CODE_SELECTLIST);

    }

    /**
     * Handles only OK results from the picker, so a cancelled pick changes nothing. The chosen
     * field is selected by the returned "requestID", and each choice clears every field after it
     * in the order manufacturer, model, year, class, fuel. For example, a new model keeps the
     * manufacturer but clears year, class and fuel, so Next refuses until they are picked again.
     * Fuel is last and clears nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //for query activity
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SELECTLIST)
        {
            if (resultCode == RESULT_OK)
            {
                String id = data.getStringExtra("selectedID");
                String name = data.getStringExtra("selectedName");
                int reqID = data.getIntExtra("requestID", 0);
                new PropSet().loadPropSet(data.getStringExtra("selectedPropStr"));

                switch(reqID) {
                    case SELECT_MENUFACTURE:
                        this._selectedID_mfcode = id;
                        this._selectedName_mfcode = name;
                        
                        // 선행하는 항목이 변경되었으므로 이후 이어지는 항목도 리셋해 준다.
                        this._selectedID_mdcode = null;
                        this._selectedName_mdcode = null;
                        this._selectedName_mfyearcode = null;
                        this._selectedID_mfyearcode = null;
                        this._selectedName_clcode = null;
                        this._selectedID_clcode = null;
                        this._selectedName_fuelcode = null;
                        this._selectedID_fuelcode = null;
                        
                        break;

                    case SELECT_MODEL:
                        this._selectedID_mdcode = id;
                        this._selectedName_mdcode = name;

                        // 선행하는 항목이 변경되었으므로 이후 이어지는 항목도 리셋해 준다.
                        this._selectedName_mfyearcode = null;
                        this._selectedID_mfyearcode = null;
                        this._selectedName_clcode = null;
                        this._selectedID_clcode = null;
                        this._selectedName_fuelcode = null;
                        this._selectedID_fuelcode = null;

                        break;

                    case SELECT_MFYEAR:
                        this._selectedID_mfyearcode = id;
                        // Year names longer than four characters are cut to their first four, e.g.
                        // "2019 model" becomes "2019"; the list refresh then derives the ID "19"
                        // from it.
                        this._selectedName_mfyearcode = (name != null && name.length() > 4 ? name.substring(0, 4) : name);

                        // 선행하는 항목이 변경되었으므로 이후 이어지는 항목도 리셋해 준다.
                        this._selectedID_clcode = null;
                        this._selectedName_clcode = null;
                        this._selectedName_fuelcode = null;
                        this._selectedID_fuelcode = null;

                        break;

                    case SELECT_CLASS:
                        this._selectedID_clcode = id;
                        this._selectedName_clcode = name;
                        this._selectedName_fuelcode = null;
                        this._selectedID_fuelcode = null;

                        break;

                    case SELECT_FUEL:
                        this._selectedID_fuelcode = id;
                        this._selectedName_fuelcode = name;
                        break;
                }

                // Refreshes the rows so statuses show the new name or "please select" for the
                // cleared fields.
                notifyContentsUpdated();
            }
        }
    }

    /**
     * When the device link drops, it shows a warning, whose text says the scanner connection was
     * lost, and closes the screen once the dialog is dismissed.
     */
    @Override
    public void onCZMsgDeviceUnlinked() {
        AppHelper.showSafeAlertDialog(_this, "Warning", "장치(스캐너)와의 연결이 끊어졌습니다.장치가 포트에서 빠졌거나, 호환되지 않는 기기일 수 있습니다. 확인바랍니다.",
            new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
    }
}
