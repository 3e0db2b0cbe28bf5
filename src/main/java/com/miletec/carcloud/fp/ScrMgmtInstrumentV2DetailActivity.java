/*
 * Shows the replacement history and wear state of one maintenance part of the current vehicle. It
 * lets the user add, edit or delete history records, change the part's limits, delete the whole
 * part and open a guide page. The part arrives as a JSON string extra and lives in _jsonObj, which
 * the load, the computation and the settings result all update in place. Once the remote service
 * is bound, refresh posts the load to a background HandlerThread; the load asks the server for the
 * part's records, normalizes their dates, writes the newest one into the local vitemstatus_ver2
 * table and hands jarr to the owner handler. There getUseValue turns the records into remaining
 * distance or months, a usage percentage and a due date, and loadConfigContents rebuilds the list.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FloatingActionButton;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server and database calls are all made from runnables posted to _supportHandler, never directly
 * from listeners or lifecycle methods.
 */
public class ScrMgmtInstrumentV2DetailActivity  extends CZCommonActivity {
    /**
     * Set true on the owner thread only after a load got as far as posting its results; until then
     * each onResumeOnCZRemote reads the session, vehicle id and host again.
     */
    boolean _loaded = false;

    // Server
    private static final String URI_MGRVITEM = "/v21/vitemmgr.json.jsp";
    private String URL_MGRVITEM;
    /**
     * Host name from the service configuration; besides the API URL it is the host of the guide
     * pages opened by helpItem.
     */
    private String URL_QR_HOSTNAME;
    /**
     * Sent under the key "usersession" in every request this screen makes.
     */
    private String _geniesessionID;
    private String _vehicleID;
    /**
     * Records from the last vitem_detail response, with each changedate rewritten to yyyy-MM-dd;
     * index 0 is taken as the newest record. Written on the support thread and read on the owner
     * thread by getUseValue, loadConfigContents and, through list positions, the popup menu. It is
     * replaced only when a response carries "vitems".
     */
    JSONArray jarr;
    boolean _synced_between_local_and_server = false;

    // List
    protected FreeJSonFormListAdapter _contentsAdapterList;
    /**
     * Backing list of the adapter, in the same order as jarr; _task_delete reads its size to know
     * whether the record being deleted is the last one, and onItemMenuClick indexes it by row
     * position.
     */
    protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
    PullDownListView _listView;

    // Format
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    /**
     * Server dates use dots; the load converts them once, so every later parse uses
     * _dateFormatLocal.
     */
    SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
    /**
     * Form kept in jarr, in _jsonObj's changedate, in list items and in the local table.
     */
    SimpleDateFormat _dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
    /**
     * Display form; it uses the default locale since no Locale is passed.
     */
    SimpleDateFormat _dateFormatUI = new SimpleDateFormat("yyyy년 MM월 dd일");

    // Intent Data
    private String _mileage = ""; // 차량 주행거리(m)
    /**
     * Months limit; replaced by _jsonObj's user_life_ts whenever getUseValue finds records, passed
     * to the add screen and used as fallback for a settings result that lacks user_life_ts.
     */
    private long _life_ts = 0; // 사용자 설정 기간
    /**
     * Distance limit, handled like _life_ts with user_life_dis; getUseValue divides by it for the
     * distance percentage only when it is above zero.
     */
    private long _life_dis = 0; // 사용자 설정 거리
    /**
     * Besides the incoming fields, getUseValue writes distance, changedate, diff_dis, diff_ts,
     * select_type, futuredate and use_value into it, and onActivityResult writes the limits and
     * alert settings; onDestroy copies it back into the intent.
     */
    private JSONObject _jsonObj; //부품명으로 가져온 지정 부품 JsonObject
    private int _type = 0; //0 거리 , 1 기간

    /**
     * Tasks posted here run one at a time in posting order, so a delete and the reload it queues
     * never overlap.
     */
    private Handler _supportHandler;
    /**
     * Kept so onDestroy can quit the support thread.
     */
    private Looper _supportHandlerLooper;

    /**
     * Part code to picture, paired by index between R.array.part_code and R.array.img_url.
     */
    private HashMap<String, Drawable> _part_imgurl;         // 부품 이미지
    /**
     * Set by the modify menu just before goToDetailAddActivity, which reads it to pick showtype 2
     * and resets it, so the floating button afterwards opens the add form again.
     */
    private Boolean isUpdate = false;
    /**
     * Fixed when the activity is built; diffMonth counts elapsed months up to this instant, while
     * the day count in getUseValue uses a new Date on each call.
     */
    Date _today = new Date();

    // 서버에서 교체이력을 불러오는 작업
    Runnable _task_loadContents = new Runnable() {
        // Posted by refresh; the whole load runs on the support thread.
        @Override
        public void run() {
            loadVehicleCodeDataFromServer();
        }
    };

    // Delete Task Variable
    String _changeDate = "";

    // Modify task Valuable
    String _modify_memo = null;
    /**
     * Memo, date string and distance of the record chosen for editing, copied by modifyItem and
     * forwarded as extras by goToDetailAddActivity.
     */
    String _modify_str_date = null;
    Date _modify_date = null;
    Long _modify_dis = null;


    // TaskHandler
    public Runnable _task_delete = new Runnable() {
        // Deletes the record whose date is in _changeDate through vitem_detail_delete; runs on the
        // support thread after the confirm button of onDeleteItem.
        @Override
        public void run() {
            try {
                try {
                    showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);
                    JSONObject reqData = new JSONObject();

                    JSONObject params = new JSONObject()
                            .put("patched", true)
                            .put("usersession", _geniesessionID)
                            .put("vehicleid", _vehicleID)
                            .put("vitemname", _jsonObj.getString("name"))
                            .put("changedate", _changeDate);

                    reqData.put("reqid", "vitem_detail_delete").put("params", params);

                    // 서버에 삭제 요청한다.
                    GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqData);
                    // 부품에 대한 아이템이 한개일 경우 로컬 상태도 삭제한다.
                    if(_contentsList.size() == 1){
                        // When the list showed only this record, the part has no history left, so
                        // its local row for this vehicle goes too; the size is read before any
                        // reload, so it still counts the deleted record.
                        int vuid = getIService().getCfgIntProperty("@vehicleuid");
                        CarCloudAppSupporter.runSQLUpdate(getIService(), "delete FROM vitemstatus_ver2 where vitemname=? and vehicleuid=?"
                                , new String[]{_jsonObj.getString("name"), Integer.toString(vuid)});

                    }
                } finally {
                    // The finally step runs even when the request throws, so the dialog closes and
                    // the screen still closes or reloads before the catch below shows the failure
                    // alert.
                    cancelSafeLoadingDialog();

                    // With one record, now deleted, or none, the screen closes; otherwise refresh
                    // queues a reload behind this task on the same thread.
                    if(_contentsList.size() <= 1)
                        finish();
                    else
                        refresh();
                }
            } catch(Exception e) {
                // Catches failures of the inner block and of its finally step alike.
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(
                        _this,
                        getString(R.string.dlgtitle_notice),
                        getString(R.string.dlgdesc_failtoupdate));
            }
        }
    };

    // ValueConverter 이후 동작내용
    private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
        // Passed with every list item by buildItemWithSrcView; the adapter calls it to fill and
        // release each row's inner view.
        @Override
        public void convert(View listItemView, View innerView, JSONObject srcObj, int position) throws JSONException {
            onAfterListItemViewInflated(listItemView, innerView, srcObj, position);
        }

        @Override
        public void release(View listItemView, View innerView, JSONObject srcObj) throws JSONException {
            onReleaseListItemView(listItemView, innerView, srcObj);
        }
    };


    /**
     * Part name for _task_All_delete, set by deleteAllItem before the task is posted.
     */
    String _deleteItemName = "";

    // TaskHandler
    public Runnable _task_All_delete = new Runnable() {
        // Removes the whole part from the server with vitem_delete, then its local
        // vitemstatus_ver2 row; the screen closes in the finally step whether the request
        // succeeded or not.
        @Override
        public void run() {
            try {
                try {
                    showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);
                    JSONObject reqData = new JSONObject();

                    JSONObject params = new JSONObject()
                            .put("patched", true)
                            .put("usersession", _geniesessionID)
                            .put("vehicleid", _vehicleID)
                            .put("vitemname", _deleteItemName);

                    reqData.put("reqid", "vitem_delete").put("params", params);

                    GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqData);

                    int vuid = getIService().getCfgIntProperty("@vehicleuid");
                    CarCloudAppSupporter.runSQLUpdate(getIService(), "delete FROM vitemstatus_ver2 where vitemname=? and vehicleuid=?"
                            , new String[]{_deleteItemName, Integer.toString(vuid)});

                } finally {
                    cancelSafeLoadingDialog();
                    finish();
                }
            } catch(Exception e) {
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(
                        _this,
                        getString(R.string.dlgtitle_notice),
                        getString(R.string.dlgdesc_failtoupdate));
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrmgmt_instrument_detail);

        // The tag text is TAG after its last dot, e.g. a.b.Name gives Name.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        // Intent Extra 받기
        _life_ts = getIntent().getLongExtra("life_ts", 0);
        // Missing limit extras default to 0; both are overwritten from _jsonObj once getUseValue
        // finds records.
        _life_dis = getIntent().getLongExtra("life_dis", 0);
        _mileage = getIntent().getStringExtra("mileage");
        try {
            // A JSONException here is only printed, leaving _jsonObj null and the title unchanged.
            _jsonObj = new JSONObject(getIntent().getStringExtra("json"));
            // 타이틀
            ((TextView)this.findViewById(R.id.textview_title)).setText(_jsonObj.optString("name"));
        } catch (JSONException e){
            e.printStackTrace();
        }

        // 뒤로가기 버튼 활성화하고 설정하기
        activateBackButton(R.id.layout_back);

        _contentsList = new ArrayList<>();
        // Each item is inflated into panel_customview inside a panel_customview_container row.
        _contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.panel_customview_container, R.id.panel_customview, _contentsList);
        _listView = (PullDownListView)findViewById(android.R.id.list);
        _listView.setAdapter(_contentsAdapterList);
        _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        _listView.setVerticalScrollBarEnabled(false);

        // 서포트 스레드 시작
        if (_supportHandler == null) {
            // A new activity has no handler yet, so each instance starts its own
            // background-priority daemon thread here.
            HandlerThread hrt = new HandlerThread("support_handler(mgmt_inst_detail)", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            hrt.setDaemon(true);
            hrt.start();

            // getLooper waits until the new thread has prepared its looper, so the handler can be
            // built right away.
            _supportHandlerLooper = hrt.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }

        //이미지 뽑아오기
        _part_imgurl = new HashMap<>();
        // Drawable i of img_url is stored under code i of part_code; a code absent from the map
        // gives a null background in initView.
        TypedArray imgs = this.getResources().obtainTypedArray(R.array.img_url);
        for(int i = 0; i < this.getResources().getStringArray(R.array.part_code).length; i++) {
            _part_imgurl.put(this.getResources().getStringArray(R.array.part_code)[i]
                    , imgs.getDrawable(i));
        }
        imgs.recycle();
    }

    // 갱신
    public void initView(){

        // 도움말
        ImageButton ibHelp = (ImageButton)this.findViewById(R.id.icon_help);
        // initView runs on every resume and draws the header from whatever _jsonObj holds then:
        // the intent's values on the first resume, values from getUseValue afterwards; the
        // following load redraws through getUseValue.
        ibHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpItem(_jsonObj);
            }
        });

        //설정
        ImageButton ibSet = (ImageButton)this.findViewById(R.id.icon_setting);
        ibSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the part-wide menu with settings and delete-all.
                onMenuClick(v);
            }
        });

        // 이미지 url
        ImageView iv_url = (ImageView)this.findViewById(R.id.img_url);
        TextView tv_life = (TextView)this.findViewById(R.id.txt_life);              // 설정 유저 거리 / 기간
        TextView tv_recent_date = (TextView)this.findViewById(R.id.txt_recent_date);// 최근 교체일 날짜
        TextView tv_future_date = (TextView)this.findViewById(R.id.txt_future_date);// 예상 교체일
        TextView tv_stat = (TextView)this.findViewById(R.id.txt_status);            // 사용률 퍼센트
        TextView tv_dis = (TextView)this.findViewById(R.id.txt_dis);                // 남은 거리 / 기간
        ProgressBar prog = (ProgressBar)this.findViewById(R.id.prog);               // 사용률
        try{
            // getString throws when vcode is missing, which skips the rest of the header; an empty
            // code means no picture and no help button, since helpItem opens nothing for it.
            if(!_jsonObj.getString("vcode").equals("")){
                iv_url.setBackground(_part_imgurl.get(_jsonObj.getString("vcode")));
            } else {
                ibHelp.setVisibility(View.GONE);
            }
            // changedate must be in yyyy-MM-dd; a missing or differently shaped value throws
            // ParseException and leaves every later text of this block as it was.
            tv_recent_date.setText(_dateFormatUI.format(_dateFormatLocal.parse(_jsonObj.optString("changedate"))));
            tv_future_date.setText(_jsonObj.optString("futuredate"));
            // Label reads "distance / months". The separator is attached to the distance part, so
            // it appears only when both parts are enabled.
            String tmp = _jsonObj.optInt("checkeddis") == 1 ? _decimalFormat.format(_jsonObj.optLong("user_life_dis")) + getResources().getString(R.string.dist_unit) + (_jsonObj.optInt("checkedts") == 1 ? " / " : "") : "";
            // Example: checkeddis 1 with 10000 and checkedts 1 with 6 give 10,000, the distance
            // unit, " / ", 6 and the month unit; with one check only that part shows.
            tmp += _jsonObj.optInt("checkedts") == 1 ? _decimalFormat.format(_jsonObj.optLong("user_life_ts")) + getResources().getString(R.string.month_unit) : "";
            tv_life.setText(tmp);
            // 설정값과 달성률을 혼동하지 않게 조심한다.
            if(_jsonObj.optInt("select_type") == 0) {       // 거리
                // Distance mode: diff_dis is the remaining distance written by getUseValue, not a
                // percentage.
                tv_dis.setText(_decimalFormat.format(_jsonObj.optLong("diff_dis")) + " " + getResources().getString(R.string.dist_unit)+" "+getResources().getString(R.string.mgmt_remain_alarm));

                // Zero or less means the limit is passed; the text then shows the overrun as a
                // positive number, e.g. -1200 appears as 1,200, and the bar is highlighted.
                if(_jsonObj.optLong("diff_dis") <= 0){
                    tv_dis.setText(getResources().getString(R.string.mgmt_part_exceed_dis, _decimalFormat.format(Math.abs(_jsonObj.optLong("diff_dis")))));
                    prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                } else if(_jsonObj.optLong("diff_dis") <= _jsonObj.optLong("alertdis")){
                    // Still ahead but within alertdis: the bar is highlighted and the remaining
                    // text stays. No branch here sets the normal drawable; the redraw in
                    // getUseValue does.
                    prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                }
            } else if(_jsonObj.optInt("select_type") == 1) {   // 기간
                // Negative months show as 0 in this first text, which the overrun text below then
                // replaces.
                tv_dis.setText((_jsonObj.optLong("diff_ts") <= 0 ? 0 : _jsonObj.optLong("diff_ts")) + " " + getResources().getString(R.string.month_unit)+" "+getResources().getString(R.string.mgmt_remain_alarm));
                if(_jsonObj.optLong("diff_ts") <= 0){
                    tv_dis.setText(getResources().getString(R.string.mgmt_part_exceed_month, Math.abs(_jsonObj.optLong("diff_ts"))));
                    prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                } else if(_jsonObj.optLong("diff_ts") <= _jsonObj.optLong("alertts")){
                    prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                }
            }

            // getUseValue never writes status, so this shows the percentage the incoming object
            // carried; the redraw after a load uses use_value instead.
            long diff_stat = _jsonObj.optLong("status");
            tv_stat.setText(String.valueOf(diff_stat) + getResources().getString(R.string.percent_unit)+" "+getResources().getString(R.string.mgmt_use));
            prog.setProgress((int)diff_stat);

        } catch(JSONException je) {
            // Only the vcode lookup above can throw JSONException; the opt reads return defaults
            // instead.
            je.printStackTrace();
        } catch(ParseException pe) {
            pe.printStackTrace();
        }

        //교체하기 버튼
        FloatingActionButton fbtnAddHistory = ((FloatingActionButton)this.findViewById(R.id.btn_add_history));
        fbtnAddHistory.setIcon(R.drawable.icon_button_write);

        // The floating button opens the add form; isUpdate is false here unless an edit was just
        // chosen.
        fbtnAddHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDetailAddActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current _jsonObj before the service-driven reload arrives.
        initView();
    }

    @Override
    public void onPause(){
        super.onPause();
    }


    @Override
    public void onDestroy(){
        // The part object and its limits are written back into this activity's own intent under
        // the keys onCreate reads.
        getIntent().putExtra("json", _jsonObj.toString());
        getIntent().putExtra("life_ts", _jsonObj.optLong("user_life_ts"));
        getIntent().putExtra("life_dis", _jsonObj.optLong("user_life_dis"));
        // Quitting the looper ends the support thread and drops tasks still queued on it.
        _supportHandlerLooper.quit();
        super.onDestroy();
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService iService) {
        super.onResumeOnCZRemote(iService);

        if(!_loaded){
            try {
                // The usersession lookup is passed as the fallback argument of the geniesession
                // lookup.
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null));
                _vehicleID = iService.getSyncedServerProperty("vehicle", "vehicleid");
                URL_QR_HOSTNAME = iService.getCfgStringProperty("cfg.query_addr");
                // Built from https, the configured host and URI_MGRVITEM.
                URL_MGRVITEM = "https://" + URL_QR_HOSTNAME + URI_MGRVITEM;
            } catch(Exception e){
                // A failure leaves these fields as they were; refresh still runs.
                e.printStackTrace();
            }
        }
        // Reloads on every call, not only the first one.
        refresh();
    }


    //갱신
    public void refresh() {
        // Callers on any thread only queue the load; it runs on the support thread after any task
        // already queued.
        _supportHandler.post(_task_loadContents);
    }

    /**
     * Runs on the support thread: sends vitem_detail for the part, keeps the records in jarr,
     * writes the newest one into the local table and posts getUseValue and loadConfigContents to
     * the owner handler. Any exception ends the load in the catch below.
     */
    private void loadVehicleCodeDataFromServer() {
        try{
            // 교체이력이 넘어온다. 1. 가장 최신의 date와 dis를 저장한다. 2. 테이블에 저장한다.
            // Send the JSON data as the body of the request

            showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);
            JSONObject reqData = new JSONObject();

            JSONObject params = new JSONObject()
                    .put("patched", true)
                    .put("usersession", _geniesessionID)
                    .put("vehicleid", _vehicleID)
                    .put("vitemname", _jsonObj.getString("name"));

            reqData.put("reqid", "vitem_detail").put("params", params);

            // Blocking network call; a failed request throws and ends in the catch below.
            JSONObject resultJson = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqData);

            // Without "vitems", jarr keeps the array of the previous load, or null on the first.
            if(resultJson.has("vitems"))
                jarr = resultJson.getJSONArray("vitems");

            int vuid = getIService().getCfgIntProperty("@vehicleuid");

            // Each record's date is converted in place from the dotted server form to yyyy-MM-dd;
            // a date in another shape throws ParseException and ends the load.
            for(int i=0; resultJson.has("vitems") && i<jarr.length(); i++){
                String userDefinedDate = _dateFormatLocal.format(_dateFormatServer.parse(jarr.getJSONObject(i).optString("changedate")));
                jarr.getJSONObject(i).put("changedate", userDefinedDate);
            }

            // An empty array throws here, so neither the table nor the screen is updated and the
            // list keeps its earlier rows.
            JSONObject latestRecord = jarr.getJSONObject(0);
            // Copies the newest change date and distance into this vehicle's row for the part.
            CarCloudAppSupporter.runSQLUpdate(getIService(), "update vitemstatus_ver2 set changedate=?, distance=? where vehicleuid=? and vitemname=?"
                    , new String[]{latestRecord.optString("changedate"), latestRecord.optString("distance")
                            , Integer.toString(vuid), _jsonObj.getString("name")});

            // View work is handed to the owner handler so it stays off the support thread;
            // getUseValue runs before loadConfigContents, and _loaded is set only when this
            // runnable runs.
            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    getUseValue();
                    loadConfigContents();
                    _loaded = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // A load before the service is bound again (the result of the settings screen) is
            // followed by the resume's own load, so only a bound screen tells of a failure.
            if(getIService() != null) AppHelper.showSafeAlertDialog(
                    _this,
                    getString(R.string.dlgtitle_notice),
                    getString(R.string.dlgdesc_failtoupdate));
        } finally {
            // Closes the loading dialog on success and on failure.
            cancelSafeLoadingDialog();
        }
    }

    /**
     * Derives the part's state from jarr's first record, _mileage and the limits in _jsonObj,
     * stores it in _jsonObj and posts a redraw of the header. The distance rule and the period
     * rule are each computed only when enabled; when both are, the one with the higher percentage
     * is shown.
     */
    public void getUseValue(){
        long diff_dis = 0;       // 사용률 (거리)
        long diff_ts = 0;        //사용률 (기간)

        Calendar futureDate_dis = Calendar.getInstance();               // 거리에 따른 예상 교체일
        Calendar futureDate_ts = Calendar.getInstance();                // 기간에 따른 예상 교체일

        // 1. 거리 선택 날짜 기간 비교 후, 더 큰 값을 찾는다.
        try {
            // Days from the last change until the distance limit is reached at the current pace.
            int daysToDue = 0;
            // 사용률
            int useDis = 0;
            int useDate = 0;

            // Remaining distance in the distance branch; reused for remaining months in the period
            // branch.
            long reset_dis = 0;
            if(jarr.length()>0) {
                // The limits are read from _jsonObj so a settings result merged by
                // onActivityResult takes effect here.
                _life_dis = _jsonObj.optLong("user_life_dis");
                _life_ts = _jsonObj.optLong("user_life_ts");

                Date cDate = new Date();
                // 거리
                if(_jsonObj.optInt("checkeddis") == 1) {
                    // Distance at the newest change, in km.
                    _jsonObj.put("distance", jarr.getJSONObject(0).getLong("distance"));                                            // 서버에서 받은 최근 교체 시점의 주행거리
                    _jsonObj.put("changedate", jarr.getJSONObject(0).getString("changedate"));
                    // Example: limit 10,000 km, _mileage 52,000,000 m, i.e. 52,000 km, last change
                    // at 45,000 km: used 7,000, remaining 3,000; a negative result means the limit
                    // was passed.
                    reset_dis = _life_dis - (Long.valueOf(_mileage)/1000 - _jsonObj.getLong("distance"));       // 설정 거리 - (차량의 총 주행거리 - 교체 시점 주행거리) = 남은 거리

                    try {
                        // 설정한 기간정보를 가져온다.
                        futureDate_dis.setTime(_dateFormatLocal.parse(_jsonObj.optString("changedate")));                               //  기준_일

                        //사용 거리가 0 이하일 때를 위해서
                        useDis = (int)(Long.valueOf(_mileage)/1000 - _jsonObj.optLong("distance"));
                        // Clamped to at least 1 so the division for daysToDue never divides by
                        // zero, including when the odometer reads at or below the replacement
                        // distance.
                        if(useDis <= 0)
                            useDis = 1;

                        // 일 사용률
                        useDate = diffDay(_dateFormatLocal.parse(_jsonObj.optString("changedate")), cDate);
                        // Clamped to at least 1 for a replacement dated today or in the future, so
                        // the pace in daysToDue stays positive.
                        if(useDate<=0)
                            useDate = 1;
                    } catch (ParseException pe){
                        pe.printStackTrace();
                    }
                    // 지금까지의 사용 속도로 설정 거리에 이르는 일 수
                    daysToDue = (int)(_jsonObj.optLong("user_life_dis"))* useDate / useDis;

                    // Example: limit 10,000 km, 140 days since the change and 7,000 km driven give
                    // 10,000 × 140 / 7,000 = 200 days after the change date. Estimates over 3,650
                    // days are capped at ten years.
                    if(daysToDue > 3650)
                        futureDate_dis.add(Calendar.YEAR, 10);    //예외처리, 10년을 넘길 경우 10년으로 처리한다.
                    else
                        futureDate_dis.add(Calendar.DAY_OF_YEAR, daysToDue);

                    // Share of the limit used: with limit 10,000 and 3,000 remaining, 7,000 × 100
                    // / 10,000 = 70; a passed limit or a zero limit counts as 100.
                    if(reset_dis> 0 && _life_dis > 0)
                        diff_dis = ((_life_dis-reset_dis)* 100 / _life_dis);         // 퍼센트수치
                    else
                        diff_dis = 100;
                    // diff_dis stores the remaining km, not the percentage; the percentage only
                    // reaches use_value below. select_type 0 may be overridden by the period
                    // branch or the comparison below.
                    _jsonObj.put("diff_dis", reset_dis);
                    _jsonObj.put("select_type", 0);
                }

                //기간
                if(_jsonObj.optInt("checkedts") == 1) {
                    // The period branch takes the newest change date from the server list. The
                    // distance branch above has already set the same value.
                    _jsonObj.put("changedate", jarr.getJSONObject(0).getString("changedate"));  //최근 교체일로부터 사용자가 설정한 기간 후가 예상 교체일

                    // 월 사용률
                    useDis = diffMonth(_dateFormatLocal.parse(_jsonObj.getString("changedate")), _today);
                    // useDis now holds whole calendar months since the change, counted up to
                    // _today. Example: limit 6 and 4 months elapsed leave 2, and (6 − 2) × 100 / 6
                    // = 66 after integer division.
                    reset_dis = _life_ts - useDis;  // 설정 개월 수 - 사용 개월 수
                    if(reset_dis > 0 && _life_ts > 0)   // 설정 개월 수 - 사용 개월 수 / 설정 개월 수
                        diff_ts = ((_life_ts - reset_dis)* 100 / _life_ts);
                    else
                        diff_ts = 100;

                    try {
                        // Due date by period: the change date plus user_life_ts months.
                        futureDate_ts.setTime(_dateFormatLocal.parse(_jsonObj.optString("changedate")));
                    } catch (ParseException pe){
                        pe.printStackTrace();
                    }

                    // Calendar clamps the day, so a change on the 31st plus one month lands on the
                    // last day of a shorter month.
                    futureDate_ts.add(Calendar.MONTH, (int)_jsonObj.optLong("user_life_ts"));

                    // Remaining months, negative once the period is passed.
                    _jsonObj.put("diff_ts", reset_dis);
                    _jsonObj.put("select_type", 1);
                }
            } else {
                // 교체이력이 없으면 사용률은 0으로 둔다.
                diff_dis = 0;
                // Without records both percentages stay 0 and both due dates stay at the current
                // time.
                diff_ts = 0;
            }

            // With both rules on, the higher percentage decides and a tie goes to distance; e.g.
            // distance 70 and period 66 keep select_type 0.
            if(_jsonObj.optInt("checkeddis") == 1 && _jsonObj.optInt("checkedts") == 1){
                if(diff_ts > diff_dis)
                    _jsonObj.put("select_type", 1);
                else
                    _jsonObj.put("select_type", 0);
            }

            //예상 교체일 가져오기
            if(_jsonObj.getInt("select_type") == 1) {       // 기간
                // getInt throws when select_type was never set, i.e. neither rule is on and the
                // incoming object had none, which skips futuredate and use_value.
                _jsonObj.put("futuredate", _dateFormatUI.format(futureDate_ts.getTime()));
                // use_value is the percentage of the rule on display; the redraw reads it for the
                // text and the bar.
                _jsonObj.put("use_value", (int)diff_ts);
            } else {                                        //거리
                _jsonObj.put("futuredate", _dateFormatUI.format(futureDate_dis.getTime()));
                _jsonObj.put("use_value", (int)diff_dis);
            }

        } catch (JSONException je){
            je.printStackTrace();
        } catch (ParseException pe){
            pe.printStackTrace();
        }

        // 오너핸들러 use
        _ownerHandler.post(new Runnable() {
            @Override
            public void run() {

                // When called from the load, getUseValue already runs on the owner handler, so
                // this redraw is queued behind the rest of that runnable and runs after
                // loadConfigContents.
                TextView tv_life = (TextView)findViewById(R.id.txt_life);
                TextView tv_recent_date = (TextView)findViewById(R.id.txt_recent_date);  // 최근 교체일 날짜
                TextView tv_future_date = (TextView)findViewById(R.id.txt_future_date);  // 예상 교체일
                TextView tv_stat = (TextView)findViewById(R.id.txt_status);      // 사용률
                TextView tv_dis = (TextView)findViewById(R.id.txt_dis);      // 남은 거리 / 기간
                ProgressBar prog = (ProgressBar)findViewById(R.id.prog);      //사용률

                try {
                    // changedate is yyyy-MM-dd after the load; a ParseException skips the rest of
                    // the redraw.
                    tv_recent_date.setText(_dateFormatUI.format(_dateFormatLocal.parse(_jsonObj.optString("changedate"))));
                    tv_future_date.setText(_jsonObj.optString("futuredate"));
                    tv_stat.setText(String.valueOf(_jsonObj.optInt("use_value")) + getResources().getString(R.string.percent_unit)+" "+getResources().getString(R.string.mgmt_use));
                    if(_jsonObj.optInt("select_type") == 0) {       // 거리
                        tv_dis.setText(_decimalFormat.format(_jsonObj.optLong("diff_dis")) + " " + getResources().getString(R.string.dist_unit)+" "+getResources().getString(R.string.mgmt_remain_alarm));
                        if(_jsonObj.optLong("diff_dis") <= 0){
                            tv_dis.setText(getResources().getString(R.string.mgmt_part_exceed_dis, _decimalFormat.format(Math.abs(_jsonObj.optLong("diff_dis")))));
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                        } else if(_jsonObj.optLong("diff_dis") <= _jsonObj.optLong("alertdis")){
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                        } else {
                            // Unlike initView, every branch sets a drawable, so a highlighted bar
                            // returns to normal once the part is no longer near or past its limit.
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_normal));
                        }

                    } else if(_jsonObj.optInt("select_type") == 1) {   // 기간
                        // Same rule as in initView: negative months appear as 0, then the overrun
                        // text replaces them.
                        tv_dis.setText((_jsonObj.optLong("diff_ts") <= 0 ? 0 : _jsonObj.optLong("diff_ts")) + " " + getResources().getString(R.string.month_unit)+" "+getResources().getString(R.string.mgmt_remain_alarm));
                        if(_jsonObj.optLong("diff_ts") <= 0){
                            tv_dis.setText(getResources().getString(R.string.mgmt_part_exceed_month, Math.abs(_jsonObj.optLong("diff_ts"))));
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                        } else if(_jsonObj.optLong("diff_ts") <= _jsonObj.optLong("alertts")){
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
                        } else {
                            prog.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_normal));
                        }
                    }

                    // Same limit label as in initView, rebuilt so limits changed in
                    // onActivityResult show.
                    String tmp = _jsonObj.optInt("checkeddis") == 1 ? _decimalFormat.format(_jsonObj.optLong("user_life_dis")) + getResources().getString(R.string.dist_unit) + (_jsonObj.optInt("checkedts") == 1 ? " / " : "") : "";
                    tmp += _jsonObj.optInt("checkedts") == 1 ? _decimalFormat.format(_jsonObj.optLong("user_life_ts")) + getResources().getString(R.string.month_unit) : "";
                    tv_life.setText(tmp);

                    // Takes use_value, 0 to 100 for the percentages computed above.
                    prog.setProgress(_jsonObj.optInt("use_value"));
                } catch(ParseException pe) {
                    pe.printStackTrace();
                }

            }
        });
    }

    /**
     * Rebuilds the list from jarr on the owner thread, one body item per record with its date,
     * distance and memo. A record missing one of these keys throws, ending the loop with the items
     * added so far and skipping the change notification.
     */
    public void loadConfigContents(){
        _contentsAdapterList.clear();

        try {
            for (int i = 0; i < jarr.length(); i++) {
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "body")
                                .put("viewid", R.layout.fragpanel_instrument_detailitem)
                                .put("date", jarr.getJSONObject(i).getString("changedate"))
                                .put("distance", jarr.getJSONObject(i).getLong("distance"))
                                .put("memo", jarr.getJSONObject(i).getString("memo"))));
            }
            _contentsAdapterList.safeNotifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called by the adapter through _vconverter; only body items are filled, top and untyped items
     * get nothing.
     */
    public void onAfterListItemViewInflated(View listItemView, View innerView, JSONObject srcObj, final int position) throws JSONException {
        String viewtype = srcObj.has("viewtype") ? srcObj.getString("viewtype") : "none";

        if (viewtype.equals("top")) {
        }
        else if (viewtype.equals("body")) {
            String date = "";

            try {
                // A date that fails to parse leaves the text starting with an empty date.
                date = _dateFormatUI.format(_dateFormatLocal.parse(srcObj.getString("date")));
            } catch (ParseException pe){
                pe.printStackTrace();
            }
            ((TextView)innerView.findViewById(R.id.txt_change_datedis)).setText(date + " / " + _decimalFormat.format(srcObj.getLong("distance")) + getResources().getString(R.string.kilometer));

            TextView tv_memo = (TextView)innerView.findViewById(R.id.txt_memo);
            // An empty memo hides the memo view.
            if(!srcObj.getString("memo").equals(""))
                tv_memo.setText(srcObj.getString("memo"));
            else
                tv_memo.setVisibility(View.GONE);

            ImageView img = (ImageView)innerView.findViewById(R.id.img_menu_timeline);
            // The row position is stored in the view's labelFor field, which onItemMenuClick reads
            // back to find the record.
            img.setLabelFor(position);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemMenuClick(v);
                }
            });
        }
    }

    /**
     * Static, so one value is shared by every instance; it holds the row of the most recently
     * opened popup, which the menu handler then reads.
     */
    static int position;
    public void onItemMenuClick(View  v) {
        // 여기에서 뜨게 할 팝업메뉴 호출
        position = v.getLabelFor();

        PopupMenu popup = new PopupMenu(this, v);
        // Only the row menu icon gets the timeline menu; any other view gets an empty popup.
        if(v.getId() == R.id.img_menu_timeline)
            getMenuInflater().inflate(R.menu.menu_vitemdetail_timeline, popup.getMenu());

        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // json
                        JSONObject obj = _contentsList.get(position).getPropObj();

                        // The row object holds date, distance and memo as built by
                        // loadConfigContents.
                        if(item.getItemId() == R.id.context_del) {
                            deleteItem(obj);
                        } else if(item.getItemId() == R.id.context_modify) {
                            // Set before modifyItem so goToDetailAddActivity opens the edit form.
                            isUpdate = true;
                            modifyItem(obj, position);
                        }
                        return false;
                    }
                }
        );

        popup.show();
    }

    private void deleteItem(JSONObject obj){
        try {
            // Stored for _task_delete, which sends it as changedate in the yyyy-MM-dd form of the
            // list item.
            _changeDate = obj.getString("date");
        } catch (JSONException je){
            je.printStackTrace();
        }
        // The deletion waits for confirmation in the dialog.
        onDeleteItem();
    }

    private void modifyItem(JSONObject obj, int position){
        // 수정될 데이터 날려주기
        try {
            _modify_memo = obj.getString("memo");
            _modify_dis = obj.getLong("distance");
            _modify_str_date = obj.getString("date");
        }catch (JSONException je) {
            je.printStackTrace();
        }
        // The edit form reuses the add screen, filled with the copied values.
        goToDetailAddActivity();
    }

    // 삭제 다이얼로그
    private void onDeleteItem(){
        // Not cancelable by back or an outside tap, so only the buttons close it; confirm queues
        // _task_delete on the support thread and cancel does nothing.
        AlertDialog alertDialog = new AlertDialog.Builder(_this)
                .setTitle(getResources().getString(R.string.mgmt_delete))
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.mgmt_part_history_delete_content))
                .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        _supportHandler.post(_task_delete);        //서버에서 값 지우기
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dlg) {
            }
        });

        alertDialog.show();
    }

    /**
     * Counts calendar months from the year and month fields only, ignoring days: from the 28th of
     * one month to the 2nd of the next gives 1. The result is negative when the first date is
     * later.
     */
    private int diffMonth(Date date, Date date2) {    // 두 날짜 사이의 개월 수
        int result = 0;
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c.setTime(date);
        c2.setTime(date2);

        // Example: from month 11 of one year to month 2 of the next gives 12 + 2 − 11 = 3.
        result = (c2.get(Calendar.YEAR) - c.get(Calendar.YEAR)) * 12
                + c2.get(Calendar.MONTH) - c.get(Calendar.MONTH);

        return result;
    }

    private int diffDay(Date date, Date date2) {    // 두 날짜 사이의 일 수
        int result = 0;
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c.setTime(date);
        c2.setTime(date2);

        // Milliseconds between the instants divided by 86,400,000 and truncated toward zero: 36
        // hours give 1, and a first date later than the second gives 0 or less.
        result = (int)((c2.getTimeInMillis() - c.getTimeInMillis()) / 86400000L);
        //1,000(1초) * 3,600(1시간,60초*60분) * 24(24시간)

        return result;
    }

    // 세부 교체이력 페이지
    private void goToDetailAddActivity() {
        // Opens the add screen with showtype 2 and the copied record for an edit, otherwise
        // showtype 1. The mileage goes as a km string, e.g. 52,000,000 m becomes "52,000".
        Intent addHistoryIntent = new Intent(_this, ScrMgmtInstrumentV2DetailAddActivity.class);

        // 공통 데이터
        try {
            addHistoryIntent.putExtra("name", _jsonObj.getString("name"));
            addHistoryIntent.putExtra("vcode", _jsonObj.getString("vcode"));
            addHistoryIntent.putExtra("mileage", _decimalFormat.format(Long.valueOf(_mileage)/1000));

            if(isUpdate){
                addHistoryIntent.putExtra("showtype", 2);                    // 정보수정
                addHistoryIntent.putExtra("distance", _modify_dis);
                addHistoryIntent.putExtra("memo", _modify_memo);
                addHistoryIntent.putExtra("date", _modify_str_date);

                // Reset so the next opening is an add again.
                isUpdate = false;
            } else
                addHistoryIntent.putExtra("showtype", 1);                    // 교체이력추가

            // 설정 기간
            addHistoryIntent.putExtra("life_ts", _life_ts);
            addHistoryIntent.putExtra("life_dis", _life_dis);
        } catch (JSONException je) {
            // A missing name or vcode skips the later extras, but the screen still opens.
            je.printStackTrace();
        }

        startActivity(addHistoryIntent);
    }

    public void onReleaseListItemView(View parent, View view, JSONObject srcObj) throws JSONException {
    }

    public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
        return _vconverter;
    }

    /**
     * getString on viewtype only checks that the key exists, throwing if not; body items carry no
     * name, so their key is empty.
     */
    private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject sourceJson) throws JSONException {
        sourceJson.getString("viewtype");
        int viewId = sourceJson.getInt("viewid");
        String key = sourceJson.has("name") ? sourceJson.getString("name") : "";
        return new FreeJSonFormListAdapter.Item(viewId, key, sourceJson, getValueConverter());
    }

    public void onMenuClick(View v) {
        // 여기에서 뜨게 할 팝업메뉴 호출
        PopupMenu popup = new PopupMenu(this, v);
        // Menu of part-wide actions: settings and delete all.
        getMenuInflater().inflate(R.menu.menu_vitem, popup.getMenu());

        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if(item.getItemId() == R.id.vitem_set) {
                            // Both actions receive the whole part object.
                            settingItem(_jsonObj);
                        } else if(item.getItemId() == R.id.vitem_del) {
                            deleteAllItem(_jsonObj);
                        }
                        return false;
                    }
                }
        );
        popup.show();
    }

    // 정비 가이드 표시
    private void helpItem(JSONObject obj){
        // Picks a guide page under the query host for the listed vcodes; any other code leaves the
        // URL empty.
        String url_guide = "";
        String vcode = "";

        try {
            vcode = obj.getString("vcode");
        } catch (JSONException je) { je.printStackTrace(); }

        if(vcode.equals("VT02"))   // 엔진오일
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/enginoil.html";
        else if(vcode.equals("VT03"))  // 변속기오일
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/missionoil.html";
        else if(vcode.equals("VT04"))  // 브레이크 오일
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/brakeoil.html";
        else if(vcode.equals("VT05"))   // 타이어 교환
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/tirechange.html";
        else if(vcode.equals("VT06"))   // 점화플러그
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/plug.html";
        else if(vcode.equals("VT07"))   // 브레이크패드
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/brakepad.html";
        else if(vcode.equals("VT08"))     // 타이밍벨트
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/timingbelt.html";
        else if(vcode.equals("VT09")) // 오일필터
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/oilfilter.html";
        else if(vcode.equals("VT10"))  // 브레이크라이닝
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/brakelining.html";
        else if(vcode.equals("VT12"))  // 부동액
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/antifreeze.html";
        else if(vcode.equals("VT21"))  // 팬벨트
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/fanbelt.html";
        else if(vcode.equals("VT22"))  // 타이어
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/tire.html";
        else if(vcode.equals("VT23"))  // 에어필터
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/airfilter.html";
        else if(vcode.equals("VT24"))  // 배터리
            url_guide = "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/battery.html";
        else
            url_guide = "";


        // Only a non-empty code opens the dialog; the loading dialog closes in onPageFinished.
        if(!vcode.equals("")){
            showSafeLoadingDialog(this.getString(R.string.alarmdlg_onRequestData), 1000);

            WebView webView = new WebView(_this);
            WebViewClient wv = new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    cancelSafeLoadingDialog();
                }
            };
            webView.setWebViewClient(wv);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadsImagesAutomatically(true);
            webView.loadUrl(url_guide);

            // The WebView is the dialog's content; the confirm button only closes it.
            AlertDialog alertDialog = new AlertDialog.Builder(_this)
                    .setView(webView)
                    .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    //설정
    private void settingItem(JSONObject _jsobj){
        // Opens the settings screen with request code 300, matched in onActivityResult; the alert
        // flags default to 1 when absent.
        Intent setItemIntent = new Intent(_this, ScrMgmtInstrumentV2SettingActivity.class);

        try {
            setItemIntent.putExtra("life_ts", _jsobj.getLong("user_life_ts"));
            setItemIntent.putExtra("life_dis", _jsobj.getLong("user_life_dis"));
            setItemIntent.putExtra("name", _jsobj.getString("name"));
            setItemIntent.putExtra("vcode", _jsobj.getString("vcode"));
            setItemIntent.putExtra("alert", _jsobj.optInt("alert", 1));
            setItemIntent.putExtra("alertvoice", _jsobj.optInt("alertvoice", 1));
            setItemIntent.putExtra("alertpush", _jsobj.optInt("alertpush", 1));
            setItemIntent.putExtra("alertdis", _jsobj.optLong("alertdis"));
            setItemIntent.putExtra("alertts", _jsobj.optLong("alertts"));
            setItemIntent.putExtra("checkeddis", _jsobj.optInt("checkeddis"));
            setItemIntent.putExtra("checkedts", _jsobj.optInt("checkedts"));
        } catch (JSONException je){
            je.printStackTrace();
        }

        startActivityForResult(setItemIntent, 300);
    }

    private void deleteAllItem(JSONObject obj) {
        try {
            // Stored for _task_All_delete and shown in the dialog title.
            _deleteItemName = obj.getString("name");
        } catch (JSONException je){
            je.printStackTrace();
        }

        // Not cancelable; confirm queues _task_All_delete, which closes this screen when it ends.
        AlertDialog alertDialog = new AlertDialog.Builder(_this)
                .setTitle(_deleteItemName + " " + getResources().getString(R.string.mgmt_part_history_delete_title))
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.mgmt_part_history_delete_content2))
                .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        _supportHandler.post(_task_All_delete);        //서버에서 값 지우기
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dlg) {
            }
        });

        alertDialog.show();
    }

    // 설정값 받아오기
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 300 with data are merged, and the settings screen's keys differ
        // from _jsonObj's: alert_push becomes alertpush, alert_dis alertdis, alert_ts alertts.
        // Missing limits fall back to the current _life_dis and _life_ts.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 300 && data != null) {
            try {
                _jsonObj.put("alert", data.getIntExtra("alert", 1));
                _jsonObj.put("alertpush", data.getIntExtra("alert_push", 1));
                _jsonObj.put("user_life_dis", data.getLongExtra("user_life_dis", _life_dis));
                _jsonObj.put("user_life_ts", data.getLongExtra("user_life_ts", _life_ts));
                _jsonObj.put("alertdis", data.getLongExtra("alert_dis", 0));
                _jsonObj.put("alertts", data.getLongExtra("alert_ts", 0));
                _jsonObj.put("checkeddis", data.getIntExtra("checkeddis", 0));
                _jsonObj.put("checkedts", data.getIntExtra("checkedts", 0));

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // Reloads for every result, including a cancelled one, so getUseValue recomputes with the
        // merged limits.
        refresh();
    }
}
