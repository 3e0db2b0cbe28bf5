/*
 * Runs a vehicle trouble-code diagnosis as a step machine on a background handler and shows its
 * progress as a scrolling list of rows. After the remote service connects, onResumeOnCZRemote
 * loads the session and vehicle properties and posts a runnable that calls doScheduledWork every
 * 200 ms until _taskDestoryed is set. Each call does one unit of work and advances _workStep or
 * _subWorkStep: server check, device link check, optional clear commands, per-ECU trouble-code
 * queries, then server translation. appendListLog, updateListLog and appendResultLog feed rows
 * into _data, and the anonymous adapter draws each row by its "itemviewtype". On success the check
 * report is saved and the result screen opens; on failure the close button appears, and onPause
 * stops the loop while a later resume restarts it.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ByteArrayHelper;
import com.miletec.carcloud.utils.IllegalResponseException;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.UDSCommHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose list shows each diagnosis step as it happens; all step state lives in instance
 * fields that the support handler thread reads and writes between ticks.
 */
public class ScrRunDiagActivity extends CZCommonActivity {
    private static final boolean _trace = false;
    private static final boolean TEST_CHECK_IG1 = false;
    static final boolean AUTO_SWITCH_TO_RESULTPAGE_WHEN_SUCCESS = true;
    static final boolean ALLWAYSRELOAD_MYCHECKREPORT = false;
    private static final String testECU = "7e4";
    private static final boolean onlyOneECUTest = false;
    private static final boolean TEST_CHECK_DEVLINK = true;

    /**
     * Parsed from the "params" extra in onCreate and never null until onDestroy; the steps read
     * "cmd" (retranslate), "target" (one ECU request address) and "cmds" (commands to run first).
     */
    private JSONObject _activityParams;

    /**
     * Request address taken from the "target" param; 0 or less means every ECU in the check report
     * is diagnosed and reported.
     */
    private int _targetECU = 0;
    private String _devName;
    /**
     * Stop flag for the scheduler loop, set by onStop, onPause, exitScheduling and a missing
     * service; the runnable tests it before each tick and stops reposting itself once it is true.
     */
    private boolean _taskDestoryed = false;
    /**
     * Follow-up work that the scheduler runs once on the support thread, in place of a tick, when
     * it finds the stop flag set.
     */
    private Runnable _workAfterExit = null;

    /**
     * Rows backing the list adapter, built on the support handler thread, then added and drawn on
     * the UI thread.
     */
    private ArrayList<JSONObject> _data =new ArrayList<>();
    /**
     * History of clear commands that got a response, each holding the request and response as
     * "address body" hex text; saved into the report as "run_cmds_history".
     */
    private ArrayList<JSONObject> _cmds =new ArrayList<>();

    private String _genieSessionID = null;
    private String _userSessionID = null;
    private String _vehicleDomain = null;
    private String _vehicleID = null;
    /**
     * True until the first connected resume, which loads properties and starts the scheduler;
     * later resumes only restart a paused loop.
     */
    private boolean _first = true;
    /**
     * Set by onPause when the loop was still live, so the next connected resume knows to repost
     * the runner.
     */
    private boolean _pausedWhileRunning = false;

    private RecyclerView _recyclerView;

    static final int RESULT_FAIL =0;
    static final int RESULT_SUCCESS =1;
    static final int RESULT_NONE =2;

    /**
     * Static boolean with no assignment here, so it starts false and "item" rows use the normal
     * row layout; when true those rows are shown as raw JSON instead.
     */
    private static boolean SHOW_LISTITEM_SRC;

    /**
     * Three view types: "item" rows with an icon on the title, "item_result" rows with the icon on
     * the description, and a fallback that prints the row's JSON.
     */
    RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private final int VIEWTYPE_ITEM = 4;
        private final int VIEWTYPE_ITEM_RESULT = 5;
        private final int VIEWTYPE_ITEM_DUMMY = 0xFF;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = null;
            switch (viewType) {
                case VIEWTYPE_ITEM:
                    // The same VIEWTYPE_ITEM case can inflate either layout, so this choice has to
                    // match the one getItemViewType makes from SHOW_LISTITEM_SRC.
                    view = inflater.inflate((SHOW_LISTITEM_SRC ?R.layout.trips_listitem_srcviewer : R.layout.rundiag_listitem_row2), parent, false);
                    vh = new RecyclerView.ViewHolder(view) {
                    };
                    break;
                case VIEWTYPE_ITEM_RESULT:
                    view = inflater.inflate(R.layout.rundiag_listitem_row_result, parent, false);
                    vh = new RecyclerView.ViewHolder(view) {
                    };
                    break;
                default:
                    view = inflater.inflate(R.layout.trips_listitem_srcviewer, parent, false);
                    vh = new RecyclerView.ViewHolder(view) {
                    };
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewtype = getItemViewType(position);
            View view = holder.itemView;
            // Position indexes _data directly, so _data must change only in step with a notify
            // call, which the append methods do in a single UI-thread task.
            JSONObject data = _data.get(position);

            switch (viewtype) {
                case VIEWTYPE_ITEM: {
                    TextView title = (TextView) view.findViewById(R.id.tv_title);
                    TextView desc = (TextView) view.findViewById(R.id.tv_desc);


                    // Holders are recycled, so visibility and icon are set on both branches;
                    // otherwise a row without "desc" could show text left over from an earlier
                    // row.
                    title.setText(data.optString("title", ""));
                    if (data.has("desc")) {
                        desc.setVisibility(View.VISIBLE);
                        desc.setText(data.optString("desc"));
                    } else {
                        desc.setVisibility(View.GONE);
                    }
                    // optInt gives 0 when "drawableLeft" is missing, as in the separator row, and
                    // 0 is also the value callers pass for "no icon".
                    if (data.optInt("drawableLeft", 0) != 0) {
                        final Drawable leftIcon = ContextCompat.getDrawable(_this, data.optInt("drawableLeft"));
                        // setCompoundDrawables draws nothing for a drawable with empty bounds, so
                        // the bounds are first set to the icon's intrinsic size.
                        leftIcon.setBounds(0, 0, leftIcon.getIntrinsicWidth(), leftIcon.getIntrinsicHeight());
                        // Drawable.setTint exists only from API 21; on older devices the icon
                        // keeps its own colors.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (data.optInt("drawableLeft") == R.drawable.ic_diag_check) {
                                leftIcon.setTint(getResources().getColor(R.color.color_light_green));
                            } else if (data.optInt("drawableLeft") == R.drawable.ic_diag_error) {
                                leftIcon.setTint(getResources().getColor(R.color.color_light_red));
                            } else {
                                // Any icon other than check or error gets a fully transparent tint
                                // color.
                                leftIcon.setTint(0x00000000);
                            }
                        }
                        title.setCompoundDrawables(leftIcon, null, null, null);
                    } else {
                        title.setCompoundDrawables(null, null, null, null);
                    }
                    break;
                }
                case VIEWTYPE_ITEM_RESULT: {
                    // Result rows put the icon on the description line, not on the title.
                    TextView title = (TextView) view.findViewById(R.id.tv_title);
                    TextView desc = (TextView) view.findViewById(R.id.tv_desc);

                    title.setText(data.optString("title", ""));
                    if (data.has("desc")) {
                        desc.setText(data.optString("desc"));
                    } else {
                        desc.setVisibility(View.GONE);
                    }
                    if (data.optInt("drawableLeft", 0) != 0) {
                        final Drawable leftIcon = ContextCompat.getDrawable(_this, data.optInt("drawableLeft"));
                        leftIcon.setBounds(0, 0, leftIcon.getIntrinsicWidth(), leftIcon.getIntrinsicHeight());
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (data.optInt("drawableLeft") == R.drawable.ic_diag_check) {
                                leftIcon.setTint(getResources().getColor(R.color.color_light_green));
                            } else if (data.optInt("drawableLeft") == R.drawable.ic_diag_error) {
                                leftIcon.setTint(getResources().getColor(R.color.color_light_red));
                            } else {
                                leftIcon.setTint(0x00000000);
                            }
                        }
                        // Unlike the item case, the result icon sits beside the description text.
                        desc.setCompoundDrawables(leftIcon, null, null, null);
                    } else {
                        desc.setCompoundDrawables(null, null, null, null);
                    }
                    break;
                }
                default: {
                    // Fallback layout: the whole row object is printed with 4-space indent; a
                    // JSONException leaves the text as it was.
                    TextView tv = (TextView) view.findViewById(R.id.tv_text);
                    try {
                        tv.setText(data.toString(4));
                    } catch (JSONException e) {
                        //do nothing
                    }
                    break;
                }
            }

        }

        @Override
        public int getItemCount() {
            return _data.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: {"itemviewtype":"item_result"} maps to 5, {"itemviewtype":"item"} to 4 (or
            // 0xFF when SHOW_LISTITEM_SRC is set), and a row with no such key reads as "none" and
            // maps to 0xFF.
            JSONObject list = _data.get(position);
            String itemviewtype = list.optString("itemviewtype", "none");
            switch (itemviewtype) {
                case "item": {
                    if(SHOW_LISTITEM_SRC) return VIEWTYPE_ITEM_DUMMY;
                    return VIEWTYPE_ITEM;
                }
                case "item_result": {
                    return VIEWTYPE_ITEM_RESULT;
                }
            }
            return VIEWTYPE_ITEM_DUMMY;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rundiag);

        // Tags the frame view with the short class name, the part of TAG after its last dot.
        AppHelper.attachDbgNameTag( this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.')+1));

        this.activateBackButton(R.id.layout_back);
        ScrNewMainHelper.updateStatusBarColor(this, R.color.color_background_secondary);

        ImageView loadingIMG = (ImageView) findViewById(R.id.img_running);

        // Animated loading image shown while the steps run; it is hidden again on completion or
        // failure.
        Glide.with(this).load(R.raw.dot_loading).into(loadingIMG);
        loadingIMG.setColorFilter(Color.parseColor("#fefefe"), PorterDuff.Mode.DARKEN);
        // The close button stays invisible until the failure step shows it; on success the screen
        // finishes without it.
        findViewById(R.id.btn_close).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            finish();
        });

        // Both helpers must exist before the service connects, because onResumeOnCZRemote posts
        // the scheduler onto _supportHandler and the steps talk to ECUs through _udsCommHelper.
        _udsCommHelper = new UDSCommHelper();
        _supportHandler = ThreadHelper.createSupportHandler();

        Bundle bundle = getIntent().getExtras();
        // Every path leaves _activityParams non-null; a missing or malformed "params" becomes an
        // empty object, so the opt calls later just return their defaults.
        if (bundle != null) {
            String params = bundle.getString("params");
            if (null != params) {
                try {
                    _activityParams = new JSONObject(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    _activityParams = new JSONObject();
                }
            } else {
                _activityParams = new JSONObject();
            }
        } else {
            _activityParams = new JSONObject();
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerview);
        rv.setAdapter(_listAdapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        _recyclerView = rv;
    }

    @Override
    public void onStop() {
        try {
            // Sets the stop flag and drops any pending tick; a tick that is already running sees
            // the flag on its next pass and does not repost.
            _taskDestoryed = true;
            _supportHandler.removeCallbacks(_schedulingTaskRunner);
        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            // Ends the support handler thread; the fields are then cleared so no later callback
            // can reach them.
            ThreadHelper.destorySupportHandler(_supportHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        _supportHandler = null;
        _udsCommHelper = null;
        _schedulingTaskRunner = null;
        _workAfterExit = null;

        _activityParams = null;
        _recyclerView = null;

        super.onDestroy();
    }

    /**
     * Adds a row with no icon; icon 0 is read by the adapter as "no drawable".
     */
    public void appendListLog(String key, String title, String desc) {
        appendListLog(key, title, desc, 0);
    }

    public void appendListLog(String key, String title, String desc, int icon) {
        appendListLog(key, title, desc, icon, null);
    }

    /**
     * May be called from the support handler thread. The row is built there and is added, with the
     * refresh, on the UI thread. "desc" and "params" are omitted from the row when null, because
     * JSONObject.put removes the key for a null value.
     */
    public void appendListLog(String key, String title, String desc, int icon, JSONObject params) {
        try {
            final JSONObject row = new JSONObject()
                    .put("key", key)
                    .put("title", title)
                    .put("drawableLeft", icon)
                    .put("itemviewtype", "item")
                    .put("desc", desc)
                    .put("params", params);
            // The row is built on the calling thread, but the add and the refresh run together
            // through AppHelper.safeRunOnUiThread, so the adapter's count always matches _data
            // when it redraws.
            AppHelper.safeRunOnUiThread(ScrRunDiagActivity.this._this, () -> {
                _data.add(row);
                _listAdapter.notifyDataSetChanged();
                // Scrolls toward the newest row each time one is added.
                _recyclerView.smoothScrollToPosition(_listAdapter.getItemCount());
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean updateListLog(String key, String title, String desc) {
        return updateListLog(key, title, desc, 0);
    }

    /**
     * Updates in place the first row whose "key" matches; it returns true on a match and false
     * when no row has that key. Rows with no "key" read as "" here, so they match only an empty
     * key.
     */
    public boolean updateListLog(String key, String title, String desc, int icon) {
        for (JSONObject obj : _data) {
            if (obj.optString("key").equals(key)) {
                try {
                    obj.put("title", title);
                    // A null desc removes the "desc" key, which makes the adapter hide the
                    // description line for that row.
                    obj.put("desc", desc);
                    obj.put("drawableLeft", icon);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppHelper.safeRunOnUiThread(ScrRunDiagActivity.this._this, () -> {
                            _listAdapter.notifyDataSetChanged();
                        }
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a result row. RESULT_SUCCESS and RESULT_FAIL first add a separator "item" row with no
     * title, and get the check or error icon. RESULT_NONE adds the row alone with icon 0. Example:
     * appendResultLog(RESULT_FAIL, t, d) adds two rows, separator then result.
     */
    public void appendResultLog(int result, String title, String desc) {
        try {
            JSONObject separator = null;
            if (result == RESULT_SUCCESS || result == RESULT_FAIL) {
                separator = new JSONObject()
                        .put("key", "end_seperator")
                        .put("itemviewtype", "item");
            }
            final JSONObject separatorRow = separator;

            final JSONObject resultRow = new JSONObject()
                    .put("title", title)
                    .put("itemviewtype", "item_result")
                    .put("desc", desc)
                    .put("drawableLeft", result == RESULT_SUCCESS ? R.drawable.ic_diag_check : (result == RESULT_FAIL ? R.drawable.ic_diag_error : 0)
                    );
            // Both rows are added in one UI-thread task, so the separator always sits right above
            // its result row.
            AppHelper.safeRunOnUiThread(ScrRunDiagActivity.this._this, () -> {
                if (separatorRow != null) {
                    _data.add(separatorRow);
                }
                _data.add(resultRow);
                _listAdapter.notifyDataSetChanged();
                _recyclerView.smoothScrollToPosition(_listAdapter.getItemCount());
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Kept so onPause and onStop can remove a pending tick and a resume can repost the same
     * runnable.
     */
    private Runnable _schedulingTaskRunner;
    private Handler _supportHandler;
    private UDSCommHelper _udsCommHelper;
    /**
     * Time the scheduler was first posted.
     */
    private long _workStartTimeMillis;

    @Override
    public void onResumeOnCZRemote(ICruzplusService serv) {
        super.onResumeOnCZRemote(serv);

        try {
            // One-time setup. Later resumes with the service connected do not reload properties;
            // they only restart a scheduler that a pause stopped.
            if (_first) {
                // Cleared first, so even an early return below counts as the one-time setup and a
                // later resume will not repeat it.
                _first = false;
                _genieSessionID = serv.getSyncedServerStringProperty("user", "geniesession");
                _userSessionID = serv.getSyncedServerStringProperty("user", "usersession");
                _vehicleDomain = serv.getSyncedServerStringProperty("vehicle", "domain");
                _vehicleID = serv.getSyncedServerStringProperty("vehicle", "vehicleid");
                _devName = serv.getSyncedServerProperty("vehicle", "devname");


                // A report cached in the service is reused; a parse error or a missing value
                // leaves _mycheckReport null, which makes the first step download it from the
                // server.
                final String mycheckReportString = serv.getSyncedServerProperty("vehicle", "checkreport");
                if (mycheckReportString != null) {
                    try {
                        _mycheckReport = new JSONObject(mycheckReportString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _mycheckReport = null;
                    }
                } else {
                    _mycheckReport = null;
                }


                // For one device name setup returns here and no scheduler is posted; for the
                // others the UDS device type is true for two named devices and false otherwise.
                if (!_devName.equals("CZ3000")) {
                    _udsCommHelper.setUDSDevType(_devName.equals("CZ4100") || _devName.equals("CZ4000"));
                } else {
                    return;
                }
                _workStartTimeMillis = System.currentTimeMillis();
                // Loop body: while the stop flag is false it runs one tick and reposts itself 200
                // ms later, so ticks run one after another on the support thread and never
                // overlap. Once the flag is true it runs _workAfterExit, if set, and stops
                // reposting.
                AppHelper.safePostRunOnHandler(_supportHandler, _schedulingTaskRunner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_taskDestoryed == false) {
                                doScheduledWork();
                                AppHelper.safePostRunOnHandler(_supportHandler, this, 200);
                            } else {
                                if (_workAfterExit != null) {
                                    _workAfterExit.run();
                                } else {
                                    //do nothing
                                }
                            }
                        } catch (Throwable t) {
                            // A throwable ends the loop, because the repost is never reached.
                            Log.e(TAG, "scheduled task destroyed by error(" + t.getMessage() + ")");
                            t.printStackTrace();
                        }
                    }
                });
            } else if (_pausedWhileRunning && _schedulingTaskRunner != null) {
                _pausedWhileRunning = false;
                _taskDestoryed = false;
                // Removing first ensures a single copy of the runner is queued before it is
                // reposted to run at once.
                _supportHandler.removeCallbacks(_schedulingTaskRunner);
                AppHelper.safePostRunOnHandler(_supportHandler, _schedulingTaskRunner);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A marker session value is left when setup fails.
            _genieSessionID = "notdefined_because_error";
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        // Example: paused during ECU queries gives true, so the loop restarts on resume; paused
        // after the failure step, the flag is already true, this gives false and nothing restarts.
        _pausedWhileRunning = !_taskDestoryed;
        _taskDestoryed = true;
        _supportHandler.removeCallbacks(_schedulingTaskRunner);
    }


    /**
     * Pending ticks are not removed here: the next tick, at most 200 ms later, sees the flag and
     * runs workAfterExit in place of doScheduledWork.
     */
    private void exitScheduling(Runnable workAfterExit) {
        _taskDestoryed = true;
        _workAfterExit = workAfterExit;
    }

    /**
     * Step ids for _workStep; the machine starts at WORKSTEP_CHECKWORKABLE and ends in
     * WORKSTEP_COMPLETED or WORKSTEP_FAILEXIT.
     */
    static final int WORKSTEP_NULL = 0;
    static final int WORKSTEP_CHECKWORKABLE = 1;
    static final int WORKSTEP_CMDS = 2;
    static final int WORKSTEP_COMPLETED = 3;
    static final int WORKSTEP_CHECKITEM = 4;
    static final int WORKSTEP_TRANSLATE = 5;
    static final int WORKSTEP_FAILEXIT = 6;

    /**
     * _preWorkStep starts different from _workStep, so the first tick counts as a first entry into
     * the starting step.
     */
    private int _preWorkStep = WORKSTEP_NULL;
    private long _workStepChangedTime = 0;
    private int _workStep = WORKSTEP_CHECKWORKABLE;
    private int _subWorkStep = 0;
    private int _preSubWorkStep = 0;
    private JSONObject _mycheckReport = null;

    /**
     * One tick of the step machine, called on the support thread by the scheduler. It does one
     * unit of work, perhaps changes _workStep, and returns; the next tick picks up from the
     * fields.
     */
    public void doScheduledWork() {
        boolean isFirstEntry;
        ICruzplusService serv = this.getIService();

        // Without the service nothing can proceed, so the stop flag is set and the loop ends after
        // this tick.
        if (serv == null) {
            _taskDestoryed = true;
            Log.e(TAG, "iserv is null, scheduler exit");
            _workStep = WORKSTEP_FAILEXIT;
            return;
        }


        // A step change is seen on the tick after it is made. Example: sub-step 1 sets _workStep
        // to 4 (CHECKITEM); the next tick finds 4 != 1, resets _subWorkStep to 0 and stamps
        // _workStepChangedTime.
        isFirstEntry = _preWorkStep != _workStep;
        if (isFirstEntry) {
            Log.e(TAG, String.format("work step changed to %d", _workStep));
            _preSubWorkStep = _subWorkStep = 0;
            _workStepChangedTime = System.currentTimeMillis();
            _preWorkStep = _workStep;
        }

        switch (_workStep) {
            case WORKSTEP_NULL:
                break;
            // Sub-step 0 checks the server and loads the check report.
            // Sub-step 1 checks the device link and prepares the ECU list.
            case WORKSTEP_CHECKWORKABLE: {

                // Sub-step 0 blocks the support thread for the server ping and any report
                // download.
                if (_subWorkStep == 0) {
                    final long t = System.currentTimeMillis();
                    try {
                        appendResultLog(RESULT_NONE, "진단시작", null);
                        vmsCheck();

                        // Pads the step to at least 2000 ms; example: a ping that took 500 ms
                        // sleeps a further 1500 ms before the row is added.
                        if ((System.currentTimeMillis() - t) < 2000) {
                            try {
                                Thread.sleep(2000 - (System.currentTimeMillis() - t));
                            } catch (Exception e) {
                            }
                        }
                        // Downloads the report only when none was cached, then stores its text in
                        // the service so the next run can reuse it; a failed store is only logged.
                        if (_mycheckReport == null) {
                            _mycheckReport = CarCloudAppSupporter.vmsReadMyCheckReport(this._this, _vehicleDomain, _userSessionID, _vehicleID);
                            try {
                                CarCloudAppSupporter.putSyncedServerStringProperty(serv, "vehicle", "checkreport", _mycheckReport.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        appendListLog("connect", "진단 서버 연결", null, R.drawable.ic_diag_check);
                        _subWorkStep = 1;

                    } catch (IOException e) {
                        Log.e(TAG, "can't connect to vms server");
                        e.printStackTrace();if ((System.currentTimeMillis() - t) < 2000) {
                            try {
                                Thread.sleep(2000 - (System.currentTimeMillis() - t));
                            } catch (Exception e1) {
                            }
                        }
                        appendListLog("connect", "진단 서버 연결", null, R.drawable.ic_diag_error);
                        appendResultLog(RESULT_FAIL, "진단실패", "연결에 실패 하였습니다.");
                        _workStep = WORKSTEP_FAILEXIT;
                    } catch (InvokeErrorResultException | CarCloudAppSupporter.CZFunException e) {
                        Log.e(TAG, "server return error when invoke checkreport");
                        e.printStackTrace();if ((System.currentTimeMillis() - t) < 2000) {
                            try {
                                Thread.sleep(2000 - (System.currentTimeMillis() - t));
                            } catch (Exception e1) {
                            }
                        }
                        appendListLog("connect", "진단 서버 연결", null, R.drawable.ic_diag_error);
                        appendResultLog(RESULT_FAIL, "진단실패", "진단항목 다운로드에 실패하였습니다.");
                        _workStep = WORKSTEP_FAILEXIT;
                    }


                } else if (_subWorkStep == 1) {
                    // Sub-step 1: the link counts as up only when "comm_linked" reads 1; any
                    // service error leaves diagOk false. The "drvstart" value is read and dropped.
                    boolean diagOk = false;
                    try {
                        serv.getStaIntProperty("drvstart");
                        if (serv.getStaIntProperty("comm_linked") == 1) {
                            diagOk = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // retranslate request: skip diagnosis and go straight to translation
                    if (_activityParams.optString("cmd").equals("retranslate")) {
                        appendListLog("start", "진단 가능 여부 체크", null, R.drawable.ic_diag_check);
                        _workStep = WORKSTEP_TRANSLATE;
                        return;
                    }

                    // The retranslate check runs before this, so a retranslate request goes on to
                    // translation even when the link is down.
                    if (diagOk) {
                        JSONArray ecuList = _mycheckReport.optJSONArray("ecuList");
                        // A report with no "ecuList" or an empty one ends the run, since there is
                        // nothing to query.
                        if (ecuList == null || ecuList.length() == 0) {
                            appendListLog("start", "진단 가능 여부 체크", null, R.drawable.ic_diag_error);
                            appendResultLog(RESULT_FAIL, "진단실패", "ECU목록없음. 스캐너재설정을 부탁드립니다.");
                            _workStep = WORKSTEP_FAILEXIT;
                            break;
                        }
                        _targetECU = _activityParams.optInt("target", 0);
                        // Old results are cleared before querying. Example: target 0x7e0 clears
                        // the result keys of just the first entry whose "reqAddr" is 0x7e0;
                        // without a target, the report-wide last-diag fields and each entry's
                        // results, including "result", are removed.
                        if (_targetECU > 0) {
                            for (int i = 0; i < ecuList.length(); i++) {
                                JSONObject object = ecuList.optJSONObject(i);
                                if (object.optInt("reqAddr") == _targetECU) {
                                    object.remove("dtcs_translated");
                                    object.remove("dtcs");
                                    object.remove("dtcs_translated_failreason");
                                    object.remove("last_diag_result");
                                    break;
                                }
                            }
                        } else {
                            _mycheckReport.remove("last_diag_date");
                            _mycheckReport.remove("last_diag_ret");
                            for (int i = 0; i < ecuList.length(); i++) {
                                JSONObject object = ecuList.optJSONObject(i);
                                object.remove("dtcs_translated");
                                object.remove("dtcs");
                                object.remove("dtcs_translated_failreason");
                                object.remove("last_diag_result");
                                object.remove("result");
                            }
                        }

                        // Params with "cmds" run those commands before the ECU queries; otherwise
                        // the queries start at once.
                        if(_activityParams.has("cmds")) {
                            _workStep = WORKSTEP_CMDS;
                        }else {
                            _workStep = WORKSTEP_CHECKITEM;
                        }

                        appendListLog("start", "진단 가능 여부 체크", null, R.drawable.ic_diag_check);

                    } else {
                        appendListLog("start", "진단 가능 여부 체크", null, R.drawable.ic_diag_error);

                        appendResultLog(RESULT_FAIL, "진단실패", "스캐너 연결 실패.");
                        _workStep = WORKSTEP_FAILEXIT;
                    }
                }
                break;
            }

            // Runs one command per tick, indexed by _subWorkStep. Example: with two commands,
            // ticks run index 0 and 1, and the third tick moves on to CHECKITEM.
            case WORKSTEP_CMDS: {
                JSONArray cmds = _activityParams.optJSONArray("cmds");


                try {
                    // If "cmds" is not an array, optJSONArray gives null and the exception from it
                    // is handled by the general catch below, which ends in the failure step.
                    if (_subWorkStep < cmds.length()) {
                        runCMD(cmds.optJSONObject(_subWorkStep));
                        _subWorkStep++;
                    } else {
                        _subWorkStep = 0;
                        _workStep = WORKSTEP_CHECKITEM;
                    }

                } catch (runCMDStepExitException e1) {
                    e1.printStackTrace();
                    appendResultLog(RESULT_FAIL, "진단실패", e1.getMessage());
                    _workStep = WORKSTEP_FAILEXIT;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    appendResultLog(RESULT_FAIL, "진단실패", "에러:" + e2.getMessage());
                    _workStep = WORKSTEP_FAILEXIT;
                }
                break;
            }
            // Sets up the exit work; the next tick sees the stop flag and runs it once instead of
            // calling this again.
            case WORKSTEP_COMPLETED: {
                startCompleted();
                break;
            }
            case WORKSTEP_CHECKITEM: {
                // The count row is added once on entry: 1 with a target, else the number of ECUs
                // in the list.
                if (isFirstEntry) {
                    JSONArray ecuList = _mycheckReport.optJSONArray("ecuList");
                    appendListLog("start", String.format("%d개의 ECU 진단중", (_targetECU > 0 ? 1 : ecuList.length())), null, R.drawable.ic_diag_check);
                }
                try {
                    JSONArray ecuList = _mycheckReport.optJSONArray("ecuList");
                    // Queries one ECU per tick, indexed by _subWorkStep. With a target, each
                    // non-matching entry costs one tick and is skipped.
                    if (_subWorkStep < ecuList.length()) {
                        final JSONObject ecuInfo = ecuList.optJSONObject(_subWorkStep);
                        if (_targetECU > 0) {
                            if (ecuInfo.optInt("reqAddr") != _targetECU) {
                                _subWorkStep++;
                                return;
                            }
                        }
                        // Each ECU's outcome goes into its "last_diag_result": rescode 0 with the
                        // response hex in "resbody", or rescode -1 with the error message. One
                        // failing ECU does not stop the rest.
                        try {
                            final String troubleCodesString = queryTroubleCodeByECUInfo(ecuInfo);
                            ecuInfo.put("last_diag_result", new JSONObject()
                                    .put("rescode", 0)
                                    .put("resdesc", "ok")
                                    .put("resbody", troubleCodesString));
                        } catch (RunningException e1) {
                            Log.e(TAG, "진단실패:" + e1.getMessage());
                            e1.printStackTrace();
                            ecuInfo.put("last_diag_result", new JSONObject()
                                    .put("rescode", -1)
                                    .put("resdesc", e1.getMessage()));
                        } catch (Exception e2) {
                            Log.e(TAG, "진단실패2:" + e2.getMessage());
                            e2.printStackTrace();
                            ecuInfo.put("last_diag_result", new JSONObject()
                                    .put("rescode", -1)
                                    .put("resdesc", e2.getMessage()));

                        }
                        _subWorkStep++;
                    } else {
                        // After the last entry the list, now holding every result, goes to
                        // translation.
                        _workStep = WORKSTEP_TRANSLATE;
                    }

                } catch (Exception e) {
                    // Any other error shows a status message and ends the loop with no follow-up
                    // work.
                    writeStatusMessage(String.format("에러로 인한중지\n(%s)", e.getMessage()));
                    exitScheduling(null);
                }
                break;
            }
            case WORKSTEP_TRANSLATE: {
                // On the first tick the whole ECU list is sent to the server once for translation.
                // A failure there sends the run to the failure step.
                if (isFirstEntry) {
                    Log.e(TAG, "translate");


                    JSONArray eculist = _mycheckReport.optJSONArray("ecuList");
                    appendListLog("diag", String.format("%d개의 ECU 진단완료", (_targetECU > 0 ? 1 : ((eculist != null) ? eculist.length() : 0))), null, R.drawable.ic_diag_check);
                    try {
                        translateTroubleCodes(eculist);
                    } catch (Exception e) {
                        e.printStackTrace();
                        appendResultLog(RESULT_FAIL, "진단실패", "해석에 실패하였습니다.(" + e.getMessage() + ")");
                        _workStep = WORKSTEP_FAILEXIT;
                    }
                } else {
                    // Later ticks wait until 2000 ms after entering the step, counted from the
                    // stamp taken before the blocking call. Example: translation took 1500 ms, so
                    // ticks at about 1700 and 1900 ms wait and one near 2100 ms completes.
                    final long t = System.currentTimeMillis();
                    if ((t - _workStepChangedTime) > 2000) {
                        startComlplete();
                    }
                }


                break;
            }
            // Hides the loading image and shows the close button on the UI thread, then ends the
            // loop with no follow-up work.
            case WORKSTEP_FAILEXIT: {
                runOnUiThread(() -> {
                    try {
                        findViewById(R.id.img_running).setVisibility(View.INVISIBLE);
                        findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                });
                exitScheduling(null);
                break;
            }
        }
    }

    /**
     * Adds the success result row and moves to WORKSTEP_COMPLETED, which starts saving and leaving
     * on the next tick.
     */
    private void startComlplete() {
        appendResultLog(RESULT_SUCCESS, "진단완료", "결과화면으로 이동합니다.");
        _workStep = WORKSTEP_COMPLETED;
    }

    /**
     * Hides the loading image and queues the exit work, which runs on the support thread when the
     * scheduler next sees the stop flag.
     */
    private void startCompleted() {
        runOnUiThread(() -> {
            try {
                findViewById(R.id.img_running).setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
        });

        exitScheduling(new Runnable() {
            @Override
            public void run() {
                // Stamps the report with the local time as "yyyy-MM-dd HH:mm:ss", result 0 and the
                // command history before it is saved.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                JSONHelper.silentPut(_mycheckReport, "last_diag_date", sdf.format(new Date()));
                JSONHelper.silentPut(_mycheckReport, "last_diag_ret", 0);
                JSONHelper.silentPut(_mycheckReport, "run_cmds_history", _cmds);

                // Upload and local save are each in their own try, so a failure in either is only
                // logged and the result screen still opens.
                try {
                    CarCloudAppSupporter.vmsUpdateMyCheckReport(_this, _vehicleDomain, _userSessionID, _vehicleID, _mycheckReport);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    ICruzplusService serv = getIService();
                    CarCloudAppSupporter.putSyncedServerStringProperty(serv, "vehicle", "checkreport", _mycheckReport.toString(4));
                    CarCloudAppSupporter.saveAll(serv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This Handler takes the looper of the thread it is made on, the support thread,
                // so the result screen is started from there after 1000 ms and this screen then
                // finishes.
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(_this, ScrNewDiagResultActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 1000);

            }

            private void showCloseButton() {
                try {
                    findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Runs on the UI thread because ticks call it from the support thread.
     */
    private void writeStatusMessage(String message) {
        runOnUiThread(() -> {
            TextView vtv = (TextView) findViewById(R.id.tv_desc);
            vtv.setText(message);
        });

    }

    /**
     * Fetches the check report: a non-zero "rescode" throws with the server's "resdesc", otherwise
     * the "data" object is returned; a JSONException while building the params gives null.
     */
    @Deprecated
    private JSONObject vmsReceiveMyCheckReport() throws InvokeErrorResultException, IOException {
        CZApplication app = (CZApplication) _this.getApplication();
        JSONObject paramjo = new JSONObject();
        try {
            paramjo.put("accountsid", _vehicleDomain).put("usersession", _userSessionID).put("appid", app.getAppCfgStringProperty("appid", null)).put("vehicleid", _vehicleID);
            final JSONObject resjo = VMSInvokeHelper.invokeJSONFun("https://   diag-server.example/vms/api/d/mycheckreport", paramjo);

            final int resCode = resjo.optInt("rescode");
            if (resCode != 0) {
                throw new InvokeErrorResultException(resCode, resjo.optString("resdesc"));
            }
            final JSONObject mycheckReportdata = resjo.optJSONObject("data");

            return mycheckReportdata;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;


    }

    /**
     * Sends the session and vehicle params to the server and checks the reply. A non-zero
     * "rescode" throws InvokeErrorResultException, and an IOException from the call is passed on;
     * both send sub-step 0 to failure.
     */
    private void vmsCheck() throws InvokeErrorResultException, IOException {

        JSONObject paramjo = new JSONObject();
        CZApplication app = (CZApplication) _this.getApplication();

        try {
            paramjo.put("accountsid", _vehicleDomain)
                    .put("usersession", _userSessionID)
                    .put("appid", app.getAppCfgStringProperty("appid", null))
                    .put("vehicleid", _vehicleID);

            JSONObject resjo = VMSInvokeHelper.invokeJSONFun("https://diag-server.example/vms/api/g/nop", paramjo);
            final int resCode = resjo.optInt("rescode");

            if (resCode != 0) {
                throw new InvokeErrorResultException(resCode, resjo.optString("resdesc"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queries one ECU: the hex "querybody" from "diag_data" is sent from "reqAddr" to "resAddr",
     * and the raw response comes back as a hex string. No service, no "diag_data", or a service or
     * response error, each throws RunningException, which CHECKITEM records as rescode -1.
     */
    private String queryTroubleCodeByECUInfo(JSONObject ECUInfo) throws RunningException {
        final ICruzplusService serv = getIService();
        if (serv == null) {
            throw new RunningException("서비스와 통신 불능");
        }

        JSONObject troubleCodes = new JSONObject();
        final String reqAddrHex = ECUInfo.optString("reqAddrHex");
        final int reqAddr = ECUInfo.optInt("reqAddr");
        final int resAddr = ECUInfo.optInt("resAddr");
        final String type = ECUInfo.optString("type");
        final boolean isObdCarInfo = type.equals("eobd");
        final JSONObject diag_data = ECUInfo.optJSONObject("diag_data");
        if (diag_data == null) {
            throw new RunningException("진단방법을 지원하지 않습니다.");
        }
        final String DTCQueryBodyHex = diag_data.optString("querybody");
        final int timeout = diag_data.optInt("timeout", 1000);
        byte[] DTCQueryBody = null;
        try {
            DTCQueryBody = ByteArrayHelper.hexStringToBytesArray(DTCQueryBodyHex, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            byte[] responseRawData = _udsCommHelper.queryRawDTC(serv, reqAddr, resAddr, DTCQueryBody);
            final String hexString = ByteArrayHelper.bytesToHexString(responseRawData, false);
            return hexString;
        } catch (RemoteException | IllegalResponseException e) {
            e.printStackTrace();
            throw new RunningException(e.getMessage());
        }
    }

    /**
     * Carries a message that the ECU query step records in "resdesc".
     */
    private static class RunningException extends Exception {
        public RunningException(String message) {
            super(message);
        }
    }


    /**
     * Posts a clear command's request and response hex to the server; the result code is read and
     * dropped, and a JSONException is only logged.
     */
    private void logClearResult(String reqHex, String resHex) throws IOException {
        JSONObject paramjo = new JSONObject();
        CZApplication app = (CZApplication) _this.getApplication();

        try {
            paramjo.put("accountsid", _vehicleDomain).put("usersession", _userSessionID).put("appid", app.getAppCfgStringProperty("appid", null))
                    .put("vehicleid", _vehicleID)
                    .put("req", reqHex)
                    .put("res", resHex);
            JSONObject resjo = VMSInvokeHelper.invokeJSONFun("https://diag-server.example/vms/api/d/logClearResult", paramjo);
            resjo.optInt("rescode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends the whole ECU list, results included, for translation. A non-zero "rescode" throws
     * RunningException. Each element of the response's "data" array is merged by index into the
     * matching ECU entry, so element 0 updates ECU 0 and so on.
     */
    private void translateTroubleCodes(JSONArray dtcEculist) throws IOException, RunningException {
        JSONObject paramjo = new JSONObject();
        CZApplication app = (CZApplication) _this.getApplication();

        try {
            paramjo.put("accountsid", _vehicleDomain)
                    .put("usersession", _userSessionID)
                    .put("appid", app.getAppCfgStringProperty("appid", null))
                    .put("vehicleid", _vehicleID)
                    .put("dtc_eculist", dtcEculist);

            JSONObject resjo = VMSInvokeHelper.invokeJSONFun("https://diag-server.example/vms/api/d/dtctranslate", paramjo);

            final int resCode = resjo.optInt("rescode");
            Log.e(TAG, "translated data:" + resjo.toString());

            if (resCode != 0) {
                throw new RunningException("진단해석실패:" + resCode);
            }

            JSONArray saveJA = resjo.optJSONArray("data");
            for (int i = 0; saveJA != null && i < saveJA.length(); i++) {
                JSONHelper.softCopy(dtcEculist.optJSONObject(i), saveJA.optJSONObject(i));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * For each entry whose "reqAddr" is 0x7e0, sets "dtcs" to a fixed list and "dtcs_translated"
     * to true: index 0 gets one code, index 1 gets two, and any other index gets an empty list.
     */
    private void translateTroubleCodesSample(JSONArray dtcEculist) throws IOException, RunningException {
        //임시 구현
        try {

            for (int i = 0; i < dtcEculist.length(); i++) {
                final JSONObject e = dtcEculist.optJSONObject(i);
                if (e.optInt("reqAddr") != 0x7e0) {
                    continue;
                }

                final JSONObject r = e.optJSONObject("last_diag_result");

                JSONArray jots = new JSONArray();
                if (i == 0 || i == 1) {
                    jots.put(new JSONObject().put("code", "P0001").put("title", "흡기 문제").put("desc", "흡기 문제 처리 ? ").put("attr", "perment").put("url", "https://www.info.example"));
                }

                if (i == 1) {
                    jots.put(new JSONObject().put("code", "P0002").put("title", "배기 문제").put("desc", "배기 문제 처리 ? ").put("attr", "perment").put("url", "https://www.info.example"));
                }

                e.put("dtcs", jots);
                e.put("dtcs_translated", true);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }


    /**
     * Only the "cleardtc" command acts; any other "cmd" value returns without doing anything.
     * Failures throw runCMDStepExitException, whose message the CMDS step shows as the failure
     * reason.
     */
    private void runCMD(JSONObject cmdInfo) throws runCMDStepExitException {
        ICruzplusService serv = this.getIService();
        if (serv == null) {
            throw new runCMDStepExitException("서비스와 통신 불능");
        }

        if (cmdInfo.optString("cmd").equals("cleardtc")) {
            Log.e(TAG, "start clear ecu:" + cmdInfo.optInt("reqAddr"));
            String clearBodyString = cmdInfo.optString("clearbody");
            byte[] DTCQueryBody = ByteArrayHelper.hexStringToBytesArray(clearBodyString, false);

            final long startT = System.currentTimeMillis();
            try {
                byte[] responseRawData = _udsCommHelper.clearDTC(serv, cmdInfo.optInt("reqAddr"), cmdInfo.optInt("resAddr"), DTCQueryBody);
                final String resHex = ByteArrayHelper.bytesToHexString(responseRawData, false);
                try {
                    // Records addresses in hex before the body text; example: reqAddr 2016 gives
                    // "7e0 " followed by the "clearbody" string. A failure to record is only
                    // logged.
                    _cmds.add(new JSONObject().put("cmd", "cleardtc").put("req", String.format("%x %s", cmdInfo.optInt("reqAddr"), clearBodyString)).put("res", String.format("%x %s", cmdInfo.optInt("resAddr"), resHex)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The row key uses the decimal address; example: reqAddr 2016 gives "clear2016".
                appendListLog("clear" + cmdInfo.optInt("reqAddr"), "고장코드 삭제요청", null, R.drawable.ic_diag_check);

                // Pads the clear to at least 2500 ms before the next row; example: a clear
                // answered in 1000 ms sleeps a further 1500 ms.
                if ((System.currentTimeMillis() - startT) < 2500) {
                    try {
                        Thread.sleep(2500 - (System.currentTimeMillis() - startT));
                    } catch (Exception e) {
                    }

                }

                appendListLog("start_p", "재진단 요청", null, R.drawable.ic_diag_check);

            } catch (RemoteException e) {
                e.printStackTrace();
                appendListLog("clear" + cmdInfo.optInt("reqAddr"), "고장코드 삭제요청", null, R.drawable.ic_diag_error);
                throw new runCMDStepExitException("서비스와 통신 불능");
            } catch (IllegalResponseException e) {
                appendListLog("clear" + cmdInfo.optInt("reqAddr"), "고장코드 삭제요청", null, R.drawable.ic_diag_error);
                // No response gets its own message, and an error response is mapped by its code.
                // Codes 0x11 and 0x22 have fixed messages; any other code is shown in hex, e.g.
                // 0x31 shows as "$31". Every other response problem gets a general device message.
                if (e instanceof UDSCommHelper.UDSResponseNoneException) {
                    throw new runCMDStepExitException("ECU와 통신 실패");
                } else if (e instanceof UDSCommHelper.UDSResponseErrorException) {
                    int udsErrCode = ((UDSCommHelper.UDSResponseErrorException) e).getUDSRespErrorCode();
                    String errDesc;
                    switch (udsErrCode) {
                        case 0x11:
                            errDesc = "삭제 기능을 지원하지 않습니다.";
                            break;
                        case 0x22:
                            errDesc = "삭제가 가능한 조건이 아닙니다.";
                            break;
                        default:
                            errDesc = String.format("ECU가 삭제를 지원하지 않습니다.(errcode:$%x)", udsErrCode);
                    }
                    throw new runCMDStepExitException(errDesc);
                }
                throw new runCMDStepExitException("장치(단말기와) 잘못된 통신");
            }


        }
    }

    /**
     * Thrown by runCMD; its message becomes the failure result's description.
     */
    class runCMDStepExitException extends Exception {
        public runCMDStepExitException(String message) {
            super(message);
        }
    }

    /**
     * Holds the server's non-zero result code along with its description message.
     */
    private static class InvokeErrorResultException extends Exception {
        int _resCode = 0;

        public InvokeErrorResultException(int resCode, String message) {
            super(message);
            _resCode = resCode;
        }

        public int getResCode() {
            return _resCode;
        }
    }
}
