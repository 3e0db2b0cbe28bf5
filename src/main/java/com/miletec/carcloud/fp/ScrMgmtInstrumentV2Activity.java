/*
 * Shows a vehicle's maintenance items as a list, each with how far or how long it has left and how
 * much of its life is used. Once the remote service connects, onResumeOnCZRemote reads the vehicle
 * and session properties and calls refresh. refresh posts a loading task to a background
 * HandlerThread. That task reads item rows and the odometer, then posts work to the owner handler,
 * which rebuilds the rows through loadConfigContents. The adapter calls back through _vconverter
 * to onAfterListItemViewInflated, which fills in each row. jarr, _check_len and _totalMileage are
 * written on the background thread and read on the UI thread. Tapping a row opens an add or detail
 * screen, and any result triggers refresh again.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrMgmtInstrumentV2Activity extends CZCommonActivity {

    private static final String URI_MGRVITEM		= "/v21/vitemmgr.json.jsp";

    static int position;

    /**
     * Stays null until onResumeOnCZRemote builds it. If reading the properties fails, it can stay
     * null.
     */
    private String URL_MGRVITEM;

    private ConnectivityManager _cm;

    protected FreeJSonFormListAdapter _contentsAdapterList;
    protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

    private ICruzplusService _iserv;

    private PullDownListView _listView;

    /**
     * Maps a part code to its icon. onCreate fills it from two resource arrays read in parallel by
     * index. Each row picks its icon by its "vcode".
     */
    private HashMap<String,Drawable> _part_imgurl;

    /**
     * Handler on a background-priority HandlerThread, so loading calls to the service and SQL run
     * off the UI thread. The looper is kept so onDestroy can quit that thread.
     */
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;

    boolean _loaded = false;						// active-resume 시에 최초 로딩되었나?
    boolean _synced_between_local_and_server = false;	// 서버와 로컬의 entity sync를 맞췄는가?

    /**
     * Whole numbers with thousands separators, e.g. 123456.789 formats as "123,457".
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    /**
     * Server dates use dots. They are rewritten in _dateFormatLocal form before being stored, and
     * all later parsing uses _dateFormatLocal.
     */
    private SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Used only to format the projected "futuredate" put into each row's JSON.
     */
    private SimpleDateFormat _dateFormatUI   = new SimpleDateFormat("yyyy년 MM월 dd일");
    private SimpleDateFormat _dateFormatLocal   = new SimpleDateFormat("yyyy-MM-dd");
    String _geniesessionID;

    String _userUID;
    String _vehicleID;
    /**
     * Number of entries in jarr that loadConfigContents turns into check rows. It is reset each
     * time jarr is reloaded.
     */
    private int _check_len = 0;
    String _vehiclename = "";
    /**
     * Odometer value as a string from the vehiclestatus table. Every use divides it by 1000 before
     * showing it or comparing it with an item's stored "distance".
     */
    String _totalMileage;

    private TextView _txt_carname = null;
    private TextView _txt_total_dis = null;
    private static final double AVERAGE_MILLIS_PER_MONTH = 2.629728E09;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scrmgmt_instrument);

        // Tags the root view with the part of TAG after its last dot.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        // The item click handler checks this and ignores taps when no data network is available.
        _cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        // Title
        ((TextView)findViewById(R.id.textview_title)).setText(getString(R.string.mgmt_menuname_instrument));
        ((LinearLayout)findViewById(R.id.layout_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _txt_carname = (TextView) findViewById(R.id.txt_mycar);
        _txt_total_dis = (TextView) findViewById(R.id.txt_total_distance);
        _contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
        // Each Item carries its own layout id and JSON props, so one adapter can hold the head
        // row, the check rows and the add row.
        _contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.panel_customview_container, R.id.panel_customview, _contentsList);
        _listView = (PullDownListView) findViewById(android.R.id.list);
        _listView.setAdapter(_contentsAdapterList);

        _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        _listView.setVerticalScrollBarEnabled(false);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps do nothing without a data connection. This applies to both the add row and
                // the detail rows.
                if (!AppUtils.isDataNetworkAvaible(_cm)) {
                    return;
                }
                // Reads _contentsList at i-1, so list position i is taken to be one ahead of the
                // content index.
                FreeJSonFormListAdapter.Item item = _contentsList.get(i-1);
                JSONObject jobj = item.getPropObj();
                try {
                    if (jobj.getString("viewtype").equals("body_no_checkitem")) {
                        Intent intent = new Intent(_this, ScrMgmtInstrumentV2ItemAddActivity.class);
                        // The add row comes after the head row and N check rows, so it sits at
                        // list position N+2 and i-2 equals N. Example: with 3 check items, the add
                        // row is tapped at i=5 and "length" is 3.
                        intent.putExtra("length",i-2);
                        intent.putExtra("mileage",_totalMileage);
                        // Request code 100 tells onActivityResult to read the "add" extra, which
                        // names items to animate in.
                        startActivityForResult(intent, 100);
                    } else if (jobj.getString("viewtype").equals("body_checkitem")) {
                        detailItem(jobj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Lifts every StrictMode thread check on the UI thread. The UI-thread work posted from
        // loadVehicleCodeDataFromServer runs SQL updates there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Creates the support thread once. As a daemon it won't keep the process alive, and
        // onDestroy quits its looper.
        if (_supportHandler == null) {
            HandlerThread supportThr = new HandlerThread("support_handler(mgmt_instrument)", Process.THREAD_PRIORITY_BACKGROUND);
            supportThr.setDaemon(true);
            supportThr.start();
            _supportHandlerLooper = supportThr.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }

        _part_imgurl = new HashMap<String, Drawable>();

        // part_code and img_url are parallel arrays: the code at index i gets the drawable at
        // index i.
        TypedArray imgs = getResources().obtainTypedArray(R.array.img_url);
        for(int i=0; i<getResources().getStringArray(R.array.part_code).length; i++)
            _part_imgurl.put(getResources().getStringArray(R.array.part_code)[i], imgs.getDrawable(i));
        // The TypedArray must be recycled after its drawables have been read.
        imgs.recycle();
    }

    @Override
    public void onDestroy() {
        // Resets the load flags so a new instance starts fresh. Quitting the looper ends the
        // support thread and drops any loading task still queued on it.
        _loaded = false;
        _synced_between_local_and_server = false;
        _contentsList.clear();
        _contentsList = null;

        _part_imgurl.clear();
        _part_imgurl = null;

        if (_supportHandlerLooper != null) {
            _supportHandlerLooper.quit();
        }

        super.onDestroy();
    }

    /**
     * Each Item is built with this converter, which is how the adapter reaches
     * onAfterListItemViewInflated.
     */
    public FreeJSonFormListAdapter.ValueConverter getValueConverter(){
        return _vconverter;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending slide-in names when leaving. When a result comes back, onActivityResult
        // runs after this and may set them again.
        aniPart = "";
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService serv) {
        super.onResumeOnCZRemote(serv);
        _iserv = serv;

        if (!_loaded) {
            try {
                _vehiclename = _iserv.getSyncedServerStringProperty("vehicle", "vehiclename"); // 차량번호
                // Uses the "geniesession" value, falls back to "usersession", and ends up null if
                // neither is set.
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(_iserv, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(_iserv, "usersession", null));
                _vehicleID = _iserv.getSyncedServerProperty("vehicle", "vehicleid"); // 차량 vehicleid
                URL_MGRVITEM = "https://" + _iserv.getCfgStringProperty("cfg.query_addr") + URI_MGRVITEM;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            refresh();
            _loaded = true;
        }
    }

    /**
     * Does nothing before the service has connected. Otherwise it queues the local load on the
     * support thread.
     */
    void refresh() {
        if (_iserv != null) {
            _supportHandler.post(_task_loadlocalContents);
        }
    }

    Runnable _task_loadlocalContents = new Runnable() {
        @Override
        public void run() {
            loadLocalData();
        }
    };

    Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            loadVehicleCodeDataFromServer();
        }
    };

    /**
     * Current array of item rows. It is replaced on the support thread by loadLocalData or the
     * server load, and read on the UI thread by loadConfigContents.
     */
    JSONArray jarr;
    /**
     * Requests "vitemlist" from the server for this vehicle and session. On the UI thread it
     * writes each returned item into the local vitemstatus_ver2 table and then rebuilds the rows.
     * Any failure before that falls back to the local load.
     */
    private void loadVehicleCodeDataFromServer() {
        try {
            showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

            JSONObject msg = new JSONObject();
            JSONObject params = new JSONObject()
                    .put("patched", true)
                    .put("usersession", _geniesessionID)
                    .put("vehicleid", _vehicleID);
            msg.put("reqid", "vitemlist").put("params",params);
            JSONObject jobj = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, msg);
            // The mileage defaults to "0" when the row has no mileage value.
            _totalMileage = CarCloudAppSupporter.runSQLQuerySingle(_iserv, "select * from vehiclestatus", new String[0]).optString("mileage","0");

            // If the reply has no "vitems", jarr and _check_len keep their previous values, and
            // the rows are rebuilt from those.
            if (jobj.has("vitems")) {
                jarr = jobj.getJSONArray("vitems");
                _check_len = jarr.length();
            }

                    _ownerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _txt_carname.setText(_vehiclename);
                            // Example: a mileage of "123456789" becomes 123456.789 after dividing
                            // by 1000 and is shown as "123,457".
                            _txt_total_dis.setText(String.format(getString(R.string.mgmt_total_distance4),_decimalFormat.format(Double.valueOf(_totalMileage)/1000)));
                        }
                    });
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The vehicle uid is read once for all rows. Every row is stored with
                            // the same current _totalMileage.
                            int vehicleuid = _iserv.getCfgIntProperty("@vehicleuid");
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject j = jarr.getJSONObject(i);

                                // Rewrites the server date into local form and puts it back into
                                // j, so loadConfigContents copies a date that the row view can
                                // parse. A bad date throws and stops the loop, so the rows are not
                                // rebuilt.
                                String updatedate = _dateFormatLocal.format(_dateFormatServer.parse(j.optString("changedate")));
                                j.put("changedate", updatedate);
                                CarCloudAppSupporter.runSQLUpdate(_iserv,
                                        "insert or replace into vitemstatus_ver2 (vehicleuid, mileage, vitemname, vitemcode, user_life_dis, user_life_ts, life, changedate, distance, alert, alertpush, alertdis, alertts, checkeddis, checkedts" +
                                                " ) values (" +
                                                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new String[]{
                                        Integer.toString(vehicleuid),
                                        _totalMileage,
                                        j.optString("vitemname"),
                                        j.optString("vitemcode"),
                                        j.optString("user_life_dis"),
                                        j.optString("user_life_ts"),
                                        j.optString("life"),
                                        updatedate,
                                        j.optString("distance"),
                                        Integer.toString(j.optInt("alert")),
                                        Integer.toString(j.optInt("alertpush")),
                                        Integer.toString(j.optInt("alertdis")),
                                        Integer.toString(j.optInt("alertts")),
                                        Integer.toString(j.optInt("checkeddis")),
                                        Integer.toString(j.optInt("checkedts")),
                                });
                            }

                            // Clearing first keeps rows from being duplicated when
                            // loadConfigContents appends the head, check and add rows again.
                            _contentsAdapterList.clear();

                            loadConfigContents();

                            _loaded = true;
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
                _supportHandler.post(_task_loadlocalContents);

            }finally {
                // Runs even on failure. The two UI posts above may still be pending when the
                // dialog is dismissed.
                cancelSafeLoadingDialog();
            }
    }
    /**
     * Row order is fixed: one head row, then one check row per vitem, then the add row. The click
     * handler's i-1 and i-2 offsets depend on this order.
     */
    public void loadConfigContents(){ // 항목 그룹별로, Item을 구성하여 AdapterList에 등록하기

        try {
            _contentsAdapterList.add(buildItemWithSrcView(
                    new JSONObject()
                            .put("viewtype", "head")
                            .put("viewid", R.layout.fragpanel_instrument_head_empty)
            ));

            // Reads the first _check_len entries of jarr, which loadLocalData or the server load
            // have set together.
            if(_check_len != 0) {
                for (int i = 0; i < _check_len; i++) {
                    _contentsAdapterList.add(buildItemWithSrcView(
                            new JSONObject()
                                    .put("viewtype", "body_checkitem")
                                    .put("viewid", R.layout.fragpanel_instrument_checkitem)
                                    .put("name", jarr.getJSONObject(i).optString("vitemname"))
                                    .put("vcode", jarr.getJSONObject(i).optString("vitemcode"))
                                    .put("set", jarr.getJSONObject(i).optInt("set", 1))
                                    .put("life", jarr.getJSONObject(i).optLong("life"))
                                    .put("user_life_dis", jarr.getJSONObject(i).optLong("user_life_dis"))
                                    .put("user_life_ts", jarr.getJSONObject(i).optLong("user_life_ts"))
                                    .put("alert", jarr.getJSONObject(i).optInt("alert"))
                                    .put("alertpush", jarr.getJSONObject(i).optInt("alertpush"))
                                    .put("alertvoice", jarr.getJSONObject(i).optInt("alertvoice"))
                                    .put("alertdis", jarr.getJSONObject(i).optLong("alertdis"))
                                    .put("alertts", jarr.getJSONObject(i).optLong("alertts"))
                                    .put("checkeddis", jarr.getJSONObject(i).optInt("checkeddis"))
                                    .put("checkedts", jarr.getJSONObject(i).optInt("checkedts"))
                                    .put("changedate", jarr.getJSONObject(i).optInt("set") == 1 ? jarr.getJSONObject(i).getString("changedate") : "")
                                    .put("distance", jarr.getJSONObject(i).optInt("set") == 1 ? jarr.getJSONObject(i).getString("distance") : "0")
                                    .put("type", jarr.getJSONObject(i).optInt("type") == 1 ? jarr.getJSONObject(i).getInt("type") : 0)
                    ));
                }
            }

            _contentsAdapterList.add(buildItemWithSrcView(
                    new JSONObject()
                            .put("viewtype", "body_no_checkitem")
                            .put("viewid", R.layout.fragpanel_instrument_no_checkitem)
            ));
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag is the item name, or empty for the head and add rows, which have no name.
     */
    private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject viewparam) throws JSONException {
        String viewtype = viewparam.getString("viewtype");
        String tag = viewparam.has("name")? viewparam.getString("name") : "";
        return new FreeJSonFormListAdapter.Item(viewparam.getInt("viewid"), tag, viewparam, getValueConverter());
    }

    /**
     * 목록 항목 뷰가 구성되거나 해제될 때 호출을 이 Activity의 처리 함수로 넘긴다.
     */
    private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
        @Override
        public void convert(View viewContainer, View viewDataSrc, JSONObject prop, int position) throws JSONException {
            ScrMgmtInstrumentV2Activity.this.onAfterListItemViewInflated(viewContainer, viewDataSrc, prop, position);
        }

        @Override
        public void release(View viewContainer, View viewDataSrc, JSONObject prop) throws JSONException {
            ScrMgmtInstrumentV2Activity.this.onReleaseListItemView(viewContainer, viewDataSrc, prop);
        }
    };

    /**
     * Names of newly added items, taken from the add screen's "add" extra. A row whose name is
     * found here slides in once, and its name is then removed from the string.
     */
    String aniPart = "";
    public void onAfterListItemViewInflated(View viewContainer, View viewDataSrc, JSONObject item, int position) throws JSONException {
        String type = item.has("viewtype") ? item.getString("viewtype") : "none";
        if (type.equals("body_checkitem")) {
            LinearLayout container = (LinearLayout) viewDataSrc.findViewById(R.id.linear);

            // This is a substring test, so a name that appears inside another pending name also
            // matches.
            if (aniPart.contains(item.optString("name"))) {
                container.setAnimation(AnimationUtils.loadAnimation(_this, R.anim.push_left_in));
                aniPart = aniPart.replace(item.optString("name"),"");
            }

            TextView txt_name = (TextView) viewDataSrc.findViewById(R.id.txt_name);
            TextView txt_status = (TextView) viewDataSrc.findViewById(R.id.txt_status);
            TextView txt_dis = (TextView) viewDataSrc.findViewById(R.id.txt_dis);
            TextView txt_life = (TextView) viewDataSrc.findViewById(R.id.txt_life);
            ImageView img_url = (ImageView) viewDataSrc.findViewById(R.id.img_url);
            ProgressBar prog = (ProgressBar) viewDataSrc.findViewById(R.id.prog);

            long diff_dis = 0; // 남은 거리
            long diff_ts = 0; // 남은 개월 수

            Date currentTime = new Date();

            txt_name.setText(item.optString("name"));

            // Part items use the icon mapped from their code. Rows with an empty code get the
            // user-defined icon.
            if(!item.optString("vcode").equals("")) {
                img_url.setBackground(_part_imgurl.get(item.getString("vcode")));
            } else {
                img_url.setBackgroundResource(R.drawable.icon_parts_userdefined);
            }

            long disStatus = 0;
            long tsStatus = 0;
            Calendar disCal = Calendar.getInstance();
            Calendar tsCal = Calendar.getInstance();

            // Remaining distance is life minus the distance driven since the change. Example:
            // user_life_dis 10000, mileage "55000000" (55000 after /1000) and distance 50000 give
            // 5000 driven and diff_dis 5000.
            if (item.optInt("checkeddis") == 1) {
                diff_dis = item.optLong("user_life_dis") - (Long.valueOf(_totalMileage) / 1000 - item.optLong("distance"));

                // 날짜를 읽지 못해도 0으로 나누지 않도록 1로 시작
                int updistance = 1;
                int old_days = 0;
                // 거리 기반
                try {
                    disCal.setTime(_dateFormatLocal.parse(item.optString("changedate")));
                    // Distance driven since the change, clamped to at least 1 so the range
                    // division can't divide by zero.
                    updistance = (int) (Long.valueOf(_totalMileage) / 1000 - item.optLong("distance"));
                    if (updistance <= 0) {
                        updistance = 1;
                    }
                    // Days since the change, clamped to at least 1. If the date fails to parse,
                    // this stays 0 and disCal stays at the current time.
                    old_days = diffDay(_dateFormatLocal.parse(item.optString("changedate")), currentTime);

                    if (old_days <= 0) {
                        old_days = 1;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Projects how many days the whole life distance will take at the pace so far.
                // Example: 10000 * 100 days / 5000 driven = 200 days, so disCal becomes the change
                // date plus 200 days.
                int range = (int) item.optLong("user_life_dis") * old_days / updistance;

                // The projection is capped at 10 years past the change date.
                if (range > 365 * 10) {
                    disCal.add(Calendar.YEAR, 10);
                } else {
                    disCal.add(Calendar.DATE, range);
                }

                // Usage percent is the used share of the life, with integer division. Example:
                // (10000-5000)*100/10000 = 50. An exceeded item or a zero life counts as 100.
                if(diff_dis > 0 && item.optLong("user_life_dis") > 0) {
                    disStatus = (item.optLong("user_life_dis") - diff_dis)*100 / item.optLong("user_life_dis"); // 사용량
                } else {
                    disStatus = 100;
                }
                item.put("diff_dis", diff_dis);
            }

            // Time mode counts calendar months since the change. A negative count, meaning a
            // future change date, is treated as 0.
            if (item.optInt("checkedts") == 1) {
                long diffMonth = 0;
                try {
                    diffMonth = diffMonth(_dateFormatLocal.parse(item.optString("changedate")), currentTime);
                    if(diffMonth < 0) {
                        diffMonth = 0;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Example: user_life_ts 12 and 5 months elapsed give diff_ts 7 and tsStatus
                // (12-7)*100/12 = 41 after integer division.
                diff_ts = item.optLong("user_life_ts") - diffMonth;
                if(diff_ts > 0 && item.optLong("user_life_ts") > 0) {
                    tsStatus = (item.optLong("user_life_ts") - diff_ts)*100 / item.optLong("user_life_ts"); // 사용량
                } else {
                    tsStatus = 100;
                }

                try {
                    tsCal.setTime(_dateFormatLocal.parse(item.optString("changedate")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The projected date is the change date plus the life in months. If the date
                // failed to parse, it is counted from now.
                tsCal.add(Calendar.MONTH, (int) item.optLong("user_life_ts"));

                item.put("diff_ts", diff_ts);
            }

            // When both limits are tracked, the row shows whichever is more used. On a tie,
            // distance is shown.
            if (item.optInt("checkeddis") == 1 && item.optInt("checkedts") == 1) {
                if(tsStatus > disStatus) { // 남은시간 표시
                    txt_life.setText(getResources().getString(R.string.mgmt_life)+" " + item.optLong("user_life_ts")+" 개월 ");
                    // Zero or fewer months left means the item is overdue: the overrun is shown as
                    // a positive number and the bar is highlighted.
                    if (diff_ts <= 0) {
                        txt_dis.setText(getResources().getString(R.string.mgmt_part_exceed_month,Math.abs(diff_ts)));
                        prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                    } else {
                        txt_dis.setText(diff_ts + " " + getResources().getString(R.string.month_unit) + " " + getResources().getString(R.string.mgmt_remain_alarm));
                        // Within the alertts window the bar is highlighted, though the normal
                        // remaining text is still shown.
                        if (diff_ts <= item.optLong("alertts")) {
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                        }
                    }

                    txt_status.setText(String.valueOf(tsStatus) + getResources().getString(R.string.percent_unit) + " " + getResources().getString(R.string.mgmt_use));
                    prog.setProgress((int) tsStatus);
                    item.put("diff_ts", diff_ts);
                    item.put("futuredate", _dateFormatUI.format(tsCal.getTime()));
                    item.put("status", tsStatus);
                    // select_type 1 marks the row as shown by time. The distance branches write 0.
                    item.put("select_type",1);
                } else { // 남은거리 표시
                    txt_life.setText(getResources().getString(R.string.mgmt_life)+" " + _decimalFormat.format(item.optLong("user_life_dis"))+getResources().getString(R.string.dist_unit));
                    // At zero or less remaining distance, the row shows how far past its limit it
                    // is.
                    if (diff_dis <= 0) {
                            txt_dis.setText(getResources().getString(R.string.mgmt_part_exceed_dis,_decimalFormat.format(Math.abs(diff_dis))));
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                    } else {
                        txt_dis.setText(_decimalFormat.format(diff_dis)+" "+getResources().getString(R.string.dist_unit)+" "+getResources().getString(R.string.mgmt_remain_alarm));
                        if (diff_dis <= item.optLong("alertdis")) {
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                        }
                    }

                    txt_status.setText(String.valueOf(disStatus) + getResources().getString(R.string.percent_unit) + " " + getResources().getString(R.string.mgmt_use));
                    prog.setProgress((int) disStatus);
                    item.put("diff_dis", diff_dis);
                    item.put("futuredate", _dateFormatUI.format(disCal.getTime()));
                    item.put("status", disStatus);
                    item.put("select_type",0);
                }
            } else if(item.optInt("checkeddis") == 1 && item.optInt("checkedts") == 0){ // 거리만 측정
                txt_life.setText(getResources().getString(R.string.mgmt_life)+" " + _decimalFormat.format(item.optLong("user_life_dis"))+getResources().getString(R.string.dist_unit));
                if (diff_dis <= 0) {
                        txt_dis.setText(getResources().getString(R.string.mgmt_part_exceed_dis,_decimalFormat.format(Math.abs(diff_dis))));
                        prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                } else {
                    txt_dis.setText(_decimalFormat.format(diff_dis)+" "+getResources().getString(R.string.dist_unit)+" "+getResources().getString(R.string.mgmt_remain_alarm));
                    if (diff_dis <= item.optLong("alertdis")) {
                        prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                    }
                }
                txt_status.setText(String.valueOf(disStatus) + getResources().getString(R.string.percent_unit) + " " + getResources().getString(R.string.mgmt_use));
                prog.setProgress((int) disStatus);
                item.put("diff_dis", diff_dis);
                item.put("futuredate", _dateFormatUI.format(disCal.getTime()));
                item.put("status", disStatus);
                item.put("select_type",0);

            } else if(item.optInt("checkeddis") == 0 && item.optInt("checkedts") == 1){
                txt_life.setText(getResources().getString(R.string.mgmt_life)+" "+item.optLong("user_life_ts")+" 개월 ");
                if (diff_ts <= 0) {
                    txt_dis.setText(getResources().getString(R.string.mgmt_part_exceed_month,Math.abs(diff_ts)));
                    prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                } else {
                    txt_dis.setText(diff_ts + " " + getResources().getString(R.string.month_unit) + " " + getResources().getString(R.string.mgmt_remain_alarm));
                    if (diff_ts <= item.optLong("alertts")) {
                        prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                    }
                }
                txt_status.setText(String.valueOf(tsStatus) + getResources().getString(R.string.percent_unit) + " " + getResources().getString(R.string.mgmt_use));
                prog.setProgress((int) tsStatus);
                item.put("diff_ts", diff_ts);
                item.put("futuredate", _dateFormatUI.format(tsCal.getTime()));
                item.put("status", tsStatus);
                item.put("select_type",1);
            }
        }
    }

    public void onReleaseListItemView(View viewContainer, View viewDataSrc, JSONObject item) throws JSONException {

    }

    /**
     * Passes the item's JSON and lifetimes to the detail screen with request code 200. If a
     * lifetime key is missing, getLong throws and the screen still opens with whatever extras were
     * set before the error.
     */
    private void detailItem(JSONObject jobj) {
        Intent intent = new Intent(_this, ScrMgmtInstrumentV2DetailActivity.class);
        try {
            intent.putExtra("life_dis", jobj.getLong("user_life_dis"));
            intent.putExtra("life_ts", jobj.getLong("user_life_ts"));
            intent.putExtra("mileage", _totalMileage);
            intent.putExtra("json",jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivityForResult(intent, 200);
    }

    /**
     * Counts calendar-month boundaries crossed and ignores the day of the month. From the last day
     * of one month to the first of the next gives 1.
     */
    private int diffMonth(Date start, Date end) {
        Calendar startCal =  Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(start);
        endCal.setTime(end);
        return (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)) * 12 + endCal.get(Calendar.MONTH) -startCal.get(Calendar.MONTH);
    }

    /**
     * Counts whole 24-hour spans, cut toward zero, so less than a day gives 0. The caller then
     * clamps that to 1.
     */
    private int diffDay(Date start, Date end) {
        Calendar startCal =  Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(start);
        endCal.setTime(end);
        return (int) ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (24 * 60 * 60 * 1000));
    }

    /**
     * Runs on the support thread. It reads the stored rows and the mileage, then posts the header
     * update, the row rebuild and the adapter refresh to the UI thread in that order.
     */
    private void loadLocalData() {
        try {
            // 로컬에 저장된 vitem 상태 불러오기
            JSONObject msgParams = new JSONObject("{}");
            JSONObject jobj = CZLocalMethodLib.invokeJSONMethod("qrvitemstatus_ver2", msgParams, _iserv);
            jarr = jobj.optJSONArray("vitems");
            // A reply without "vitems" gives an empty array, so only the head row and add row are
            // built.
            if (jarr == null) {
                jarr = new JSONArray();
            }

            _check_len = jarr.length();

            try {
                _totalMileage = CarCloudAppSupporter.runSQLQuerySingle(_iserv, "select * from vehiclestatus", new String[0]).optString("mileage","0");
            } catch (CarCloudAppSupporter.CZFunException e) {
                e.printStackTrace();
                // If reading the mileage fails, the previous value is kept, or "0" on the first
                // load, so the later Double and Long parsing still has a number.
                if (_totalMileage == null) {
                    _totalMileage = "0";
                }
            }

            JSONObject params = new JSONObject();

            for (int i = 0; i < _check_len; i++) {
                JSONObject vitem = jarr.getJSONObject(i);
                // Local rows are all marked set=1, so loadConfigContents copies their changedate
                // and distance.
                vitem.put("set",1);
            }

        _ownerHandler.post(new Runnable() {
            @Override
            public void run() {
                _txt_carname.setText(_vehiclename);
                _txt_total_dis.setText(String.format(getString(R.string.mgmt_total_distance3),_decimalFormat.format(Double.valueOf(_totalMileage)/1000)));
            }
        });

        _ownerHandler.post(new Runnable() {
            @Override
            public void run() {
                _contentsAdapterList.clear();
                loadConfigContents();
            }
        });

        // Posted after the rebuild, so the adapter is notified once all the rows are in place.
        _ownerHandler.post(new Runnable() {
            @Override
            public void run() {
                _loaded = true;
                _contentsAdapterList.notifyDataSetChanged();
            }
        });
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the add screen that has data sets the names to animate. A missing
        // "add" extra leaves aniPart null.
        if(requestCode == 100 && data != null){
                aniPart = data.getStringExtra("add");
        }
        // Any returned result, including a cancel or a result from the detail screen, reloads the
        // rows from local data.
        refresh();
    }
}
