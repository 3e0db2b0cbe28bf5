/*
 * Shows one day of driving for a vehicle as a list, and draws the drives' routes on a map that the
 * hosting activity owns. On the first resume, _task_loadContents is posted to the parent
 * container's support handler. It fetches a daily summary and a per-drive array, routing both
 * requests to a remote web call or to a local method depending on the query start date. It then
 * posts a list rebuild to the fragment's own handler. _task_loadpath is scheduled after a delay on
 * the same support handler. For each drive it fetches or reuses the coordinates, queues polylines,
 * markers and a camera fit, and records in the shared hasPath map which drives have a route.
 * Drives are listed in reverse array order and numbered from 1, and tapping a numbered drive that
 * has a route redraws only that drive.
 */
package com.miletec.carcloud.fp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.ui.SafeDialogHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExRunnable3;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.ScrMgmtUtil;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.web.CZWebMethod;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent fragment is cast to ScrFragMgmtTodayContainer and the activity to
 * ScrMgmtGoogleMapViewActivity without checks, so the fragment must be hosted by both or those
 * casts throw ClassCastException.
 */
public class ScrFragMgmtToday extends CZCommonSingleScrFragment {
    protected String TAG = getClass().getName();
    private static final boolean _dbg_contents = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. List
     * rebuilds, polylines, markers and camera moves are posted here instead of running on the
     * container's support handler.
     */
    protected Handler _ownerHandler = new Handler();
    /**
     * Read from the "pagenumber" key of the creation parameters; it is 0 when the key is absent.
     */
    private int _pageNumber;
    /**
     * The hosting activity's map, which may be null; the drawing runnables fetch it again from the
     * activity before they draw.
     */
    private GoogleMap _gmap_ref = null;
    /**
     * Delay in milliseconds before _task_loadpath runs. Every place that schedules it first
     * removes any pending copy, so at most one run is queued on the support handler.
     */
    private static final int PATH_LOADTIME_INTERVAL = 700;
    private static final int DBG_SRCVIEW_ID = R.layout.default_panel_listitem_srcview;
    static final LatLng SEOUL = new LatLng(37.56621, 126.9779);

    SafeDialogHelper _safeDialogHelper = null;
    protected FreeJSonFormListAdapter _contentsAdapterList;
    protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

    /**
     * _creation_jparam is never null between onCreate and onDestroy: a missing or unparsable
     * "params" string gives an empty object. The load and path requests read "usersession" and
     * "vehicleid" from it.
     */
    private JSONObject _creation_jparam = null;
    private String _params = null;
    /**
     * Set to true only after a load task has stored both responses. It gates the one-time load in
     * onResumeOnCZRemote and the page refresh in setUserVisibleHint.
     */
    boolean _loaded = false;

    /**
     * Holds the "qrigth" response. Its "ighs" array has one object per drive, and _task_loadpath
     * adds each drive's coordinates to that object under "path".
     */
    JSONObject _contentsObj = null;
    /**
     * The "summary" object of the "qrth" response, or an empty object when the response has none.
     * onPageSelected treats null here as meaning not loaded yet.
     */
    JSONObject _todayContentsObj = null;

    /**
     * Maps a drive's display number (1 = last element of "ighs") to true once a polyline exists
     * for it. Writers and readers run on different handlers and synchronize on the map itself.
     */
    HashMap<Integer, Boolean> hasPath = new HashMap<>();

    private PullDownListView _pullDownListView;
    private View _pullDownListHeaderView;

    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private SimpleDateFormat _datetime_fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat _datetime_timeFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat _datetime_secondFormat = new SimpleDateFormat("sss");
    /**
     * Chosen in onCreate from the default locale; it formats every cost shown in the list.
     */
    private NumberFormat _currencyFormat = null;
    /**
     * Start and end of the queried day, parsed from the creation parameters. They stay null if
     * parsing fails.
     */
    private Date _queryStartDate = null;
    private Date _queryEndDate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the field's initial "HH:mm:ss" pattern with the localized pattern from
        // resources before any list item is formatted.
        _datetime_timeFormat = new SimpleDateFormat(getString(R.string.date_format_time));
        // When the default locale's country equals Locale.KOREA's country, costs use a pattern
        // from resources. Otherwise they use the platform currency format for the default locale.
        if( Locale.KOREA.getCountry().equals(Locale.getDefault().getCountry()) ) {
            _currencyFormat = new DecimalFormat(getString(R.string.money_format_with_unit));
        }else {
            _currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        }

        // Missing arguments are a hard failure, but a missing "params" string inside them is
        // tolerated.
        Bundle args = getArguments();
        if( args == null )
            throw new RuntimeException("fragment must have params & page_number");
        _params = args.getString("params");
        if( _params!=null ) {
            try {
                _creation_jparam = new JSONObject(_params);
            } catch (Exception e) {
                e.printStackTrace();
                _creation_jparam = new JSONObject();
            }
        }else {
            _creation_jparam = new JSONObject();
        }

        //
        // 위 json 파라미터에서 필요한 값들을 추출
        //
        try {
            String sdateText = _creation_jparam.optString("querydate");
            String edateText = _creation_jparam.optString("querydate_nextday");
            _pageNumber = _creation_jparam.optInt("pagenumber");

            // Both keys use the yyyyMMdd format. A missing or malformed value throws, which is
            // caught below, leaving the dates null; _pageNumber is read first, so it is kept
            // either way.
            _queryStartDate = _dateFormat.parse(sdateText);
            _queryEndDate = _dateFormat.parse(edateText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        // UI 를 구축하기 위한 변수들 생성
        //
        _safeDialogHelper = new SafeDialogHelper(getActivity());
        // The list and adapter are created here, before any view exists, so that onActivityCreated
        // can attach the adapter and the load task can fill the list.
        _contentsList = new ArrayList<>();
        // Each row is built from a container layout, and each item's own layout is placed inside
        // the view with id panel_customview.
        _contentsAdapterList = new FreeJSonFormListAdapter(getActivity(), R.layout.default_panel_list_container, R.id.panel_customview , _contentsList );
    }

    public int getSetupParam_PageNumber() {
        return _pageNumber;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragpanel_today_layout, container, false );

        //
        // 위젯 object 기본 처리
        //
        AppHelper.attachDbgNameTag(getActivity(), rv, TAG.substring(TAG.lastIndexOf('.')+1));

        // The map is taken from the activity when the view is created. It may still be null here,
        // which is why later drawing code fetches it again.
        _gmap_ref =((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();

        return rv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the raw parameter string is saved; loaded contents and paths are not kept across
        // recreation.
        outState.putString("params", _params);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // 화면에 표시되고 있는 대화상자는 모두 숨김
            if( _safeDialogHelper!=null ) {
                _safeDialogHelper.cancelSafeLoadingDialog();
                _safeDialogHelper.destroy();
                // Setting the helper to null is the signal that _task_loadContents checks in its
                // finally block, so a load that finishes after the view is gone applies no
                // results.
                _safeDialogHelper=null;
            }
        }catch( Exception ignore ) {
            ;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing _loaded means a fragment instance that is reused loads its data again on the
        // next onResumeOnCZRemote.
        _gmap_ref = null;
        _creation_jparam = null;
        _params = null;
        _contentsObj = null;
        _loaded = false;
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rv = getView();

        // The list view is looked up by the platform list id, so the layout must declare a
        // PullDownListView with that id.
        _pullDownListView = (PullDownListView) rv.findViewById(android.R.id.list);
        _pullDownListHeaderView = _pullDownListView.getListHeaderView();

        _pullDownListView.setAdapter(_contentsAdapterList);
        // Rows whose adapter entry is null are ignored; otherwise the row's property object is
        // passed to onItemClick.
        _pullDownListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FreeJSonFormListAdapter.Item item = (FreeJSonFormListAdapter.Item) parent.getItemAtPosition(position);
                if( item != null ) {
                    JSONObject obj = item.getPropObj();
                    ScrFragMgmtToday.this.onItemClick(position, v, obj);
                }
            }
        });
    }

    /**
     * Marks the tapped row selected, clears everything drawn on the map, and redraws the route of
     * the tapped drive if it has one.
     */
    protected void onItemClick(int position, View view, JSONObject item) {
        view.setSelected(true);

        if( _gmap_ref != null )
            _gmap_ref.clear();

        // "haspath" is true only on drive rows for which _task_loadpath produced a polyline.
        // Summary and title rows lack it, so tapping them just clears the map.
        if( item.optBoolean("haspath", false) == true ) {
            try {
                procDrawPath(item.getInt("number"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds without notifying the adapter; callers must call a notify method themselves once the
     * list is complete.
     */
    public void appendContents(FreeJSonFormListAdapter.Item item ) throws JSONException {
        _contentsList.add(item);
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService iservice) {
        //
        // 데이터가 한번도 로딩되지 않았으면, 로딩
        //
        if( _loaded == false ) {
            ScrFragMgmtTodayContainer container = (ScrFragMgmtTodayContainer)getParentFragment();
            container.getSupportHandler().post(_task_loadContents);
            // Only the first page to resume through the container schedules the path task, because
            // it clears the container's firstLoad flag. Both tasks go to the same handler, whose
            // looper runs one message at a time, so the delayed path task starts only after the
            // load task has returned.
            if( container.firstLoad == true ) {
                container.getSupportHandler().removeCallbacks(_task_loadpath);
                container.getSupportHandler().postDelayed(_task_loadpath, PATH_LOADTIME_INTERVAL);
                container.firstLoad = false;
            }
        }
    }

    /**
     * If the summary is already loaded, printStaticUI runs directly and the path task is
     * rescheduled so this page's routes replace those of the previous page on the shared map.
     * Otherwise a polling runnable waits for the load.
     */
    public void onPageSelected() {
        Log.e(TAG, String.format("[onPageSelected]  _pageNumber=%d, _queryStartDate=%s, this=%s", _pageNumber, _queryStartDate, this ) );

        if(_todayContentsObj != null) {
            printStaticUI.run();
            Handler supportHandler = ((ScrFragMgmtTodayContainer)getParentFragment()).getSupportHandler();
            supportHandler.removeCallbacks(_task_loadpath);
            supportHandler.postDelayed(_task_loadpath, PATH_LOADTIME_INTERVAL);
        }else {
            ((ScrFragMgmtTodayContainer)getParentFragment()).getSupportHandler().post(new Runnable() {
                // Each onPageSelected call creates its own counter. Trace: checks run with tryCnt
                // 0, 1, 2 and 3, each reposting after 800 ms, and the fifth run sees 4 > 3 and
                // stops, so it waits about 3.2 seconds at most.
                int tryCnt = 0;
                @Override
                public void run() {
                    if( tryCnt > 3 ) {
                        return;
                    }
                    if( _todayContentsObj == null ) {
                        tryCnt++;
                        ((ScrFragMgmtTodayContainer) getParentFragment()).getSupportHandler().postDelayed(this, 800);
                    }else {
                        // Once the summary appears, printStaticUI goes to the owner handler
                        // instead of running on the support handler.
                        _ownerHandler.post(printStaticUI);
                        Handler supportHandler = ((ScrFragMgmtTodayContainer)getParentFragment()).getSupportHandler();
                        supportHandler.removeCallbacks(_task_loadpath);
                        supportHandler.postDelayed(_task_loadpath, PATH_LOADTIME_INTERVAL);
                    }
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if( isVisibleToUser == true ) {
            if( _loaded == true )
                onPageSelected();
        }
    }

    /**
     * Fills an inflated row according to its "viewid", which holds the layout resource id that
     * buildItemWithSrcView stored in the item. Row types with no matching branch are left as
     * inflated.
     */
    public void onAfterListItemViewInflated(View parent, View itemView, JSONObject contents, int position ) throws JSONException {
        String viewtype = contents.optString("viewtype", "none");
        int viewid = contents.optInt("viewid", 0);
        String contentid = contents.optString("cntententid", "none");

        //
        // 상단의 정보 아이템 처리
        //
        if( viewid == R.layout.fragpanel_today_listitem_info ) {
            TextView textview_title = (TextView)itemView.findViewById(R.id.textview_title);
            TextView number = (TextView)itemView.findViewById(R.id.textview_num);
            TextView textview_desc = (TextView)itemView.findViewById(R.id.textview_desc);

            // Drive numbers are drawn in the emphasized colour only when a route was found, which
            // tells the user which rows react to a tap.
            if( contents.optBoolean("haspath") == false ) {
                number.setTextColor(getResources().getColor(R.color.mgmt_text_light));
            }else {
                number.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
            }
            number.setText(Integer.toString(contents.optInt("number")));
            textview_title.setText(contents.optString("title"));
            textview_desc.setText(contents.optString("desc"));

            //
            // 마지막 아이템에 대해서만 분리선 제거
            //
            LinearLayout linear_divider = (LinearLayout)itemView.findViewById(R.id.linear_divider);
            JSONObject jroot = _contentsObj;
            // List positions are 0 for the summary row, 1 for the section title, and 2 to count+1
            // for drives. Position count+1 is therefore the last drive row; with 3 drives that is
            // position 4.
            if( position == jroot.getJSONArray("ighs").length()+1 ) {
                linear_divider.setVisibility(View.GONE);
            }
        }
        //
        // 요약 정보 아이템 처리
        //
        else if( viewid == R.layout.fragpanel_today_listitem_topinfo ) {
            TextView textview_driving_distance = (TextView)itemView.findViewById(R.id.textview_driving_distance);
            TextView textview_driving_totalfco = (TextView)itemView.findViewById(R.id.textview_driving_totalfco );
            TextView textview_driving_fueleffi = (TextView)itemView.findViewById(R.id.textview_driving_fueleffi);
            TextView textview_driving_time = (TextView)itemView.findViewById(R.id.textview_driving_time);
            TextView textview_driving_cost = (TextView)itemView.findViewById(R.id.textview_driving_cost);

            textview_driving_distance.setText( String.format("%.1f㎞", contents.optDouble("dist_km")) );
            textview_driving_totalfco.setText( String.format("%.2fℓ", contents.optDouble("fco_l")) );

            // Efficiency is recomputed from the stored litres and kilometres instead of read from
            // "fueleffi", with 0 when no fuel was used. For example, 15.0 km and 1.20 ℓ give 12.50
            // km/ℓ.
            double effi = contents.optDouble("fco_l") == 0.0 ? 0.0 : ( contents.optDouble("dist_km" ) / contents.optDouble("fco_l")  );
            textview_driving_fueleffi.setText( String.format("%.2f㎞/ℓ", effi) );
            textview_driving_time.setText( contents.optString("timetext") );
            textview_driving_cost.setText( contents.optString("costtext") );
        }
        //
        // 제목 표시줄 처리
        //
        else if( viewid == R.layout.fragpanel_today_listitem_title ) {
            TextView textview_title = (TextView)itemView.findViewById(R.id.textview_title);
            String title = contents.optString("title");
            textview_title.setText(title);
        }
        else if( viewid == R.layout.fragpanel_today_listitem_onloading ) {
            TextView textview_title = (TextView)itemView.findViewById(R.id.textview_title);
            String title = contents.optString("title");
            textview_title.setText(title);
        }
        //
        // 고정 항목 제목 처리
        //
        else if( viewid == R.layout.fragpanel_fuelcost_hstitle1 ) {
            // This row ignores its contents and always shows the driving-info title string.
            TextView title = (TextView)itemView.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.fc_driving_info));
        }
        //
        // 항목 제목 처리
        //
        else if( viewid == R.layout.fragpanel_today_hstitle ) {
        }

    }

    /**
     * Passed to every item built by buildItemWithSrcView, so the adapter's convert and release
     * calls come back to this fragment's two hook methods.
     */
    private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
        @Override
        public void convert( View parent, View view, JSONObject contents, int position) throws JSONException {
            onAfterListItemViewInflated(parent, view, contents, position);
        }

        @Override
        public void release( View parent, View view, JSONObject contents) throws JSONException {
            onReleaseListItemView(parent, view, contents);
        }
    };

    /**
     * Release hook for a row's view; it has no per-row resources to free.
     */
    public void onReleaseListItemView(View parent, View itemView, JSONObject contents ) throws JSONException {
    }

    public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
        return _vconverter;
    }

    /**
     * "viewid" is required, and getInt throws JSONException without it. "name" defaults to an
     * empty string.
     */
    private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject contents ) throws JSONException {
        String name = (contents.has("name") == true ) ? contents.getString("name") : "";
        return new FreeJSonFormListAdapter.Item(contents.getInt("viewid"), name, contents, getValueConverter());
    }

    /**
     * Rebuilds the whole item list from the two stored responses and returns false only when the
     * drive response is missing. A failure partway through is logged and still returns true,
     * leaving whatever rows were already added.
     */
    public boolean onRequestUpdateContents() {
        if( _contentsObj == null )
            return false;
        _contentsList.clear();
        try {
            JSONObject jroot = _contentsObj;
            JSONArray contentsArray = jroot.getJSONArray("ighs");

            // "ts" is in seconds. For example, 3725 gives 62 minutes in total, shown as 1 hour and
            // 62 % 60 = 2 minutes.
            int total_second = _todayContentsObj.optInt("ts", 0);
            int total_minute = ((total_second / 60) % 60);
            int total_hour = (total_second / 60) / 60;
            double total_cost = _todayContentsObj.optDouble("cost",0 );
            // Fuel is divided by 1e9 to get litres and distance by 1000 to get kilometres. For
            // example, "fco" 1,200,000,000 and "dist" 15,000 give 1.20 ℓ and 15.0 km.
            double total_fco = _todayContentsObj.optDouble("fco", 0.0) / 1000000000.0;
            double total_distance = _todayContentsObj.optDouble("dist", 0.0) / 1000.0;
            double avg_effi = ( total_fco == 0.0 ) ?
                    0.0 : (_todayContentsObj.optDouble("dist", 0.0) / 1000.0) / (_todayContentsObj.optDouble("fco", 0.0) / 1000000000.0);

            JSONObject obj;
            //
            // 상단 주행 종합 정보
            //
            try {
                // The time text uses the minutes-only format when there is less than a full hour,
                // and the hours-and-minutes format otherwise.
                obj = new JSONObject()
                        .put("viewtype", "item")
                        .put("contentid", "item")
                        .put("viewid", R.layout.fragpanel_today_listitem_topinfo)
                        .put("costtext", _currencyFormat.format(total_cost))
                        .put("fco_l", total_fco)
                        .put("dist_km", total_distance)
                        .put("fueleffi", avg_effi)
                        .put("timetext",  (total_hour == 0 ) ? String.format(getString(R.string.time_interval_format_only_min), (total_minute % 60)) : String.format(getString(R.string.time_interval_format), total_hour, (total_minute % 60)) );
                appendContents(buildItemWithSrcView(obj));
            }catch( Exception e ) {
                e.printStackTrace();
            }
            //
            // 구간 주행 정보 제목
            //
            int contentsCount = contentsArray.length();
            // Both branches add the section title. With no drives, a no-data row follows it, so
            // the list always has at least two rows after a successful rebuild.
            if (contentsArray.length() > 0 ) {
                obj = new JSONObject()
                        .put("viewtype", "hstitle0")
                        .put("viewid", R.layout.fragpanel_today_hstitle)
                        .put("title", getString(R.string.fc_driving_info));
                appendContents(buildItemWithSrcView(obj));
            }else {
                obj = new JSONObject()
                        .put("viewtype", "hstitle0")
                        .put("viewid", R.layout.fragpanel_today_hstitle)
                        .put("title", getString(R.string.fc_driving_info));
                appendContents(buildItemWithSrcView(obj));


                obj = new JSONObject()
                        .put("viewtype", "hstitle0")
                        .put("viewid", R.layout.fragpanel_today_listitem_info_nodata)
                        .put("title", getString(R.string.fc_driving_info));
                appendContents(buildItemWithSrcView(obj));
            }
            //
            // 구간 주행 정보
            //
            for ( int idx=1; idx < contentsCount + 1; idx++ ) {
                JSONObject jitem = contentsArray.getJSONObject(contentsCount-idx);
                if( jitem != null ) {
                    try {
                        int cur_total_second = jitem.optInt("ts", 0);
                        // Unlike the summary row, this keeps the total minutes and applies % 60
                        // when formatting. For example, 3725 s gives hour 1, minute 62 % 60 = 2.
                        int cur_total_minute = (cur_total_second / 60);
                        int cur_total_hour = (cur_total_minute / 60);
                        double cur_fco_l = jitem.optDouble("fco", 0.0);
                        String startTimeText = jitem.optString("sdate");
                        Date startDate_stamp = _datetime_fullFormat.parse(startTimeText);
                        // The end time is the "sdate" timestamp (yyyyMMddHHmmss) plus the drive
                        // length in seconds.
                        Date endDate_stamp = new Date(startDate_stamp.getTime() + (cur_total_second * 1000));
                        double cur_effi = ( cur_fco_l == 0.0 ) ? 0.0 : ((jitem.optDouble("dist", 0.0) / 1000.0) / ((jitem.optDouble("fco", 0.0) / 1000000000.0)));
                        //
                        // 아이템 구성 시작
                        //
                        JSONObject obj_anotheritem = new JSONObject()
                                .put("viewtype", "item")
                                .put("contentid", "item")
                                .put("viewid", R.layout.fragpanel_today_listitem_info);
                        obj_anotheritem.put("number", idx);
                        //
                        // 주행 내부의 세부 키를 저장
                        //
                        obj_anotheritem.put("tsid", jitem.getString("tsid"));
                        //
                        // 이 구간에 대해 PATH 로드가 가능한지 여부?
                        //
                        synchronized (hasPath) {
                            // Before the first path run, get returns null. org.json's put with a
                            // null value removes the key, so the row then reads as having no path.
                            obj_anotheritem.put("haspath", hasPath.get(idx));
                        }

                        // The description joins distance, fuel, efficiency and cost using the same
                        // unit divisions as the summary row.
                        obj = obj_anotheritem
                                .put("desc",
                                        String.format("%.1f%s  /  %.2f%s  /  %.1f%s  /  %s",
                                                (jitem.optDouble("dist") / 1000.0), getString(R.string.dist_unit),
                                                (jitem.optDouble("fco", 0.0) / 1000000000.0), getString(R.string.fco_unit),
                                                cur_effi, getString(R.string.effi_unit),
                                                _currencyFormat.format(jitem.optDouble("cost"))))
                                .put("title", String.format("%s ~ %s (%s간)",
                                        _datetime_timeFormat.format(_datetime_fullFormat.parse(jitem.optString("sdate"))),
                                        _datetime_timeFormat.format(endDate_stamp),
                                        (cur_total_hour == 0) ? String.format(getString(R.string.time_interval_format_only_min), cur_total_minute % 60) : String.format(getString(R.string.time_interval_format), cur_total_hour, (cur_total_minute % 60))));
                        obj = obj.put("desc2", String.format("%s", _currencyFormat.format(jitem.optDouble("cost"))));


                        appendContents( buildItemWithSrcView(obj) );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Fetches the summary and the per-drive list for the query day, stores both, and posts the
     * list rebuild. Any failure shows an error dialog, and the container handler is always cleared
     * of pending copies of this task.
     */
    public Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            try {
                //
                // 신-구 서버 중 어느 쪽으로 조회를 라우팅할지 체크 및 결정
                //
                boolean fromQueryServer = ScrMgmtUtil.useQueryServer(_queryStartDate);

                final String format0 = "yyyyMMdd";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format0);
                JSONObject params = new JSONObject();
                // "vehicleid" is required, and getString throws without it, which ends the load
                // with the error dialog.
                params.put("usersession", _creation_jparam.optString("usersession"));
                params.put("vehicleid", _creation_jparam.getString("vehicleid") );
                params.put("locale", getResources().getConfiguration().locale.toString());
                JSONObject jreq = new JSONObject();
                ICruzplusService isrv = getIService();

                JSONObject todayContentsResp = null;
                JSONObject _result = null;
                try {
                    // The loading dialog is shown before the requests and cancelled in the finally
                    // block below.
                    _safeDialogHelper.showSafeLoadingDialog(getActivity().getString(R.string.alarmdlg_onloading), 1000);

                    // The first request asks for the summary over startdate..enddate.
                    params.put("summary", "1");
                    params.put("startdate", _dateFormat.format(_queryStartDate));
                    params.put("enddate", _dateFormat.format(_queryEndDate));
                    if( fromQueryServer == true ) {
                        jreq.put("reqid", "qrth")
                        .put("params", params.put("vaccesskey", isrv.getSyncedServerProperty("vehicle", "vaccesskey"))
                                .put("domain", isrv.getSyncedServerProperty("vehicle", "domain")));
                        String vsskey = isrv.getSyncedServerStringProperty("servspec", "vsskey");
                        todayContentsResp = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://", isrv.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp"), vsskey, jreq);
                    }else {
                        todayContentsResp = CZLocalMethodLib.invokeJSONMethod("qrth", params, isrv);
                    }

                    // The same params object is reused: "summary" is dropped and the range is sent
                    // again under "sdate"/"edate" for the per-drive query, and jreq's "reqid" is
                    // overwritten.
                    params.remove( "summary"  );
                    params.put("sdate", _dateFormat.format(_queryStartDate) );
                    params.put("edate", _dateFormat.format(_queryEndDate) );
                    if( fromQueryServer == true ) {
                        jreq.put("reqid", "qrigth").put("params", params);
                        String vsskey = isrv.getSyncedServerStringProperty("servspec", "vsskey");
                        _result = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://", isrv.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp"), vsskey, jreq);
                    }else {
                        _result = CZLocalMethodLib.invokeJSONMethod("qrigth", params, isrv);
                    }
                } finally {
                    // 화면이 이미 해제되어 대화상자 도우미가 없으면 결과 반영 없이 종료
                    if( _safeDialogHelper == null )
                        return;
                    // Returning from inside finally also discards any exception thrown by the
                    // requests, so a view that was already torn down gets neither results nor an
                    // error dialog.
                    _safeDialogHelper.cancelSafeLoadingDialog();
                }

                _contentsObj = _result;
                // A response without "summary" still counts as loaded, with an empty summary, so
                // the rebuild shows zero totals.
                _todayContentsObj = todayContentsResp.optJSONObject("summary");
                if( _todayContentsObj== null ) _todayContentsObj = new JSONObject();
                // The rebuild and notify run on the owner handler, and _loaded is set without
                // waiting for them.
                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onRequestUpdateContents() == true)
                            _contentsAdapterList.safeNotifyDataSetChanged();
                    }
                });

                _loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
                _e = e;
                // The dialog shows the exception text; _loaded stays false, so the next resume
                // retries.
                AppHelper.showSafeAlertDialog(getActivity(), getString(R.string.dlgtitle_err), _e.toString());
            } finally {
                ScrFragMgmtTodayContainer container = (ScrFragMgmtTodayContainer)getParentFragment();
                try {
                    // Drops any copy of this task that is still queued, so a load posted twice
                    // during one pending run does not repeat.
                    container.getSupportHandler().removeCallbacks(_task_loadContents);
                }catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    };

    Exception _e;

    /**
     * Draws one drive's stored route, its markers and a camera fit. It relies on _task_loadpath
     * having stored "path" in the drive object and fetches nothing itself.
     */
    private void procDrawPath( int number ) throws JSONException {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        JSONObject jroot = _contentsObj;
        JSONArray contentsArray = jroot.getJSONArray("ighs");

        // Display number n maps to array index length-n; for example, with 3 drives, number 1 is
        // index 2.
        JSONObject jitem = contentsArray.getJSONObject(contentsArray.length()-number);
        //
        // 이미 읽어온 PATH 가 있는 경우에만 표시
        //
        if( jitem.has("path") != false ) {
            JSONArray jpath = jitem.getJSONArray("path");
            PolylineOptions opts = makePolyLine(jpath, boundsBuilder);
            // The polyline, raw path and number travel with the runnable, so the drawing uses the
            // values captured here.
            _ownerHandler.post(new ExRunnable3<PolylineOptions,JSONArray,Integer>( opts, jpath, number ) {
                @Override
                public void run() {
                    PolylineOptions opts = getParam();
                    if( _gmap_ref != null && opts != null ) {
                        _gmap_ref.addPolyline(getParam());
                        try {
                            addMarker(getParam3(), getParam2());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else {
            return;
        }
        try {
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // such as for an all-filtered path. The empty catch then skips the camera move.
            LatLngBounds bounds = boundsBuilder.build();
            _ownerHandler.post(new ExRunnable<LatLngBounds>(bounds){
                @Override
                public void run() {
                    try {
                        // Fits the route with 100 pixels of padding and animates for 1000 ms,
                        // after fetching the map again from the activity.
                        CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(getParam(), 100);
                        _gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
                        if( _gmap_ref ==null) return;
                        _gmap_ref.animateCamera(camera, 1000, null);
                    }catch (Exception e ) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e) {
        }
    }

    /**
     * Looks up the coordinates for one drive id: first through the local "qrhspath" method, then
     * through the remote query address when the local result is empty.
     */
    public JSONArray readPath(String tsid ) throws JSONException, CZWebMethod.InvokeFailException {
        JSONObject req  = new JSONObject("{}");

        req.put("usersession", _creation_jparam.optString("usersession"));
        req.put("vehicleid", _creation_jparam.getString("vehicleid") );
        req.put("locale", getResources().getConfiguration().locale.toString());

        req.put("tsid", tsid);
        // "vehicleid" is required, and a missing key throws JSONException to the caller instead of
        // returning null.
        req.put("reqcnt", 0 );

        JSONArray path_array  = new JSONArray();
        ICruzplusService isrv = getIService();
        JSONObject result = null;
        try {
            result = CZLocalMethodLib.invokeJSONMethod("qrhspath", req, isrv);
            path_array = result.getJSONArray("hspath");
            // An empty local "hspath" array triggers the remote request; a non-empty one is
            // returned as is.
            if( path_array.length() == 0 ) {
                try {
                    JSONArray tsids = new JSONArray();
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(tsid);
                    tsids = new JSONArray(arrayList);

                    // The remote request wraps the single drive id in a one-element "tsids" array.
                    JSONObject obj = new JSONObject()
                            .put("usersession", _creation_jparam.optString("usersession"))
                            .put("vehicleid", _creation_jparam.getString("vehicleid"))
                            .put("vaccesskey", isrv.getSyncedServerProperty("vehicle", "vaccesskey"))
                            .put("tsids", tsids);
                    req.put("reqid", "pathdata").put("params", obj);
                    // req still carries its top-level fields, now with "reqid" and "params" added,
                    // and the answer is read from "pathdata".
                    result = GenieMethodInvokeHelper.invokeJSONMethod(    "https://" + isrv.getCfgStringProperty( "cfg.query_addr") + "/v21/vrecords.json.jsp", req);
                } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // If the remote call failed, result still holds the local response, which has no
                // "pathdata". The outer catch then returns null.
                path_array = result.getJSONArray("pathdata");
            }
        }catch (Exception e ) {
            return null;
        }
        // On any failure this returns null, so the caller stores no path and asks again on a
        // later run.
        return path_array;
    }

    /**
     * Returns null for an empty path, so callers treat an empty path the same as no route. Every
     * kept point is added to the caller's bounds builder, which lets one builder span several
     * drives.
     */
    public PolylineOptions makePolyLine( JSONArray path_array, LatLngBounds.Builder boundsBuilder ) throws JSONException {

        if( path_array.length() == 0 ) {
            return null;
        }else {
            PolylineOptions opts = new PolylineOptions();
            opts.color(getResources().getColor(R.color.mgmt_today_path_color));
            //
            // 읽어온 구간의 Path 들을 이용하여 라인표시
            //
            for (int j = 0; j < path_array.length(); j++ ) {
                JSONObject jcur_path = path_array.getJSONObject(j);
                // Points with a latitude of zero or less are left out of both the line and the
                // bounds.
                if (jcur_path.getDouble("lati") > 0.0) {
                    // Longitude is read from "logi" when present, otherwise from "longi", where
                    // optDouble yields NaN if that key is also missing.
                    LatLng latLng = new LatLng(jcur_path.getDouble("lati"), jcur_path.has("logi") ? jcur_path.getDouble("logi") : jcur_path.optDouble("longi"));
                    opts.add(latLng);
                    boundsBuilder.include(latLng);
                }
            }
            return opts;
        }
    }

    /**
     * Puts a small dot at the first path point and a numbered pin at the last. Unlike
     * makePolyLine, it does not filter on latitude.
     */
    public void addMarker(int number, JSONArray path_array) throws JSONException {
        JSONObject jend = null;
        LatLng startTsPath = null;
        int p = path_array.length();
        if( path_array.length() == 0 ) {
            return;
        }
        // Only index 0 and the final element matter. After the loop, jend holds the last point,
        // which becomes the end position.
        for ( int j = 0; j < p; j++ ) {
            jend = path_array.getJSONObject(j);
            if (j == 0) {
                startTsPath = new LatLng(jend.getDouble("lati"), jend.has("logi") ? jend.getDouble("logi") : jend.optDouble("longi"));
            }
        }
        LatLng endTsPath = new LatLng(jend.getDouble("lati"), jend.has("logi") ? jend.getDouble("logi") : jend.optDouble("longi"));

        String title = String.format("%d", number);
        // The end-marker icon is the pin drawable with the drive number drawn in white at size 12.
        Bitmap b_one = AppUtils.drawTextToBitmap( getActivity(), R.drawable.icon_pin, title, 12,  getResources().getColor(R.color.white) );


        int widthAndheight = AppUtils.PixelFromDP( getActivity(), 5 );

        // The start icon is a square bitmap of 2×5 dp per side with a filled circle of radius 5
        // dp, which touches the edges, in the route colour.
        Bitmap b_two = Bitmap.createBitmap(widthAndheight * 2, widthAndheight * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b_two);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.mgmt_today_path_color));


        canvas.drawCircle(b_two.getWidth()/2, b_two.getHeight()/2, widthAndheight, paint);


        // The map is fetched again from the activity; without one, no markers are added.
        _gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
        if( _gmap_ref ==null) return;

        _gmap_ref.addMarker(new MarkerOptions().position(startTsPath).title("주행("+number+") 출발").icon(BitmapDescriptorFactory.fromBitmap(b_two)));
        _gmap_ref.addMarker(new MarkerOptions().position(endTsPath).title("주행("+number+") 도착").icon(BitmapDescriptorFactory.fromBitmap(b_one)));
    }

    /**
     * Runs on the container's support handler. It clears the map and the hasPath flags, then
     * handles each drive in array order: it reads or fetches the route, marks the matching row,
     * and queues its drawing. A final camera move fits every drawn point.
     */
    private Runnable _task_loadpath = new Runnable(){
        @Override
        public void run() {
            //
            // 읽어온 항목들의 Path 정보를 모두 한화면에 표현하기 위하여 Builder 객체를 하나 생성
            //
            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if( _gmap_ref != null )
                        _gmap_ref.clear();
                }
            });
            synchronized (hasPath) {
                if( hasPath.size() > 0 )
                    hasPath.clear();
            }

            // One builder collects points from every drive so that the final camera move fits all
            // routes at once.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            try {
                JSONObject jroot = _contentsObj;
                JSONArray contentsArray = jroot.getJSONArray("ighs");

                int contentsCount = contentsArray.length();
                for (int i = 0 ; i < contentsCount; i++ ) {
                    JSONObject jsection = contentsArray.getJSONObject(i);
                    String tsid = jsection.optString("tsid", "00");
                    //
                    // 기 로드 여부에 따라서 서버 질의 또는 이미 가지고 있는 PATH 를 활용.
                    //
                    JSONArray path_array = null;
                    // A stored "path" is reused, so a server request is made only once per drive
                    // until the drive data is reloaded.
                    if( jsection.has("path") == false ) {
                        //
                        // 구간별 Path 읽어오기
                        //
                        path_array = readPath(tsid);
                        // When readPath returns null, this put removes the key instead of storing
                        // a value, so a later run asks again.
                        jsection.put("path", path_array );
                    }else {
                        path_array = jsection.getJSONArray("path");
                    }
                    if( path_array == null )
                        continue;
                    PolylineOptions opts = null;
                    opts = makePolyLine(path_array, boundsBuilder);

                    //
                    // 표시할 폴리라인이 있다면, 해당 항목에 PATH 보유 여부를 표시
                    //
                    if( opts != null ) {
                        try {
                            // Array index i is display number count-i, at list position count-i+1.
                            // For example, with 3 drives, i=0 is number 3 at position 4. The flag
                            // is set on the row already shown so the closing notify recolours it,
                            // and it is also recorded in hasPath so later rebuilds keep it.
                            _contentsList.get(contentsCount - (i + 1) + 2).getPropObj().put("haspath", true);
                            synchronized (hasPath) {
                                hasPath.put(contentsCount - i, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Queued even when opts is null; the runnable then fetches the map but draws
                    // nothing.
                    _ownerHandler.post(new ExRunnable3<PolylineOptions,JSONArray,Integer>( opts, path_array, contentsCount - i ) {
                        @Override
                        public void run() {
                            PolylineOptions opts = getParam();
                            // Fetches the map from the activity only when there is no reference
                            // and the fragment is still attached.
                            if( _gmap_ref==null && getActivity() != null )
                                _gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();

                            if( _gmap_ref == null )
                                return;

                            if( _gmap_ref != null && opts != null ) {
                                _gmap_ref.addPolyline(getParam());
                                try {
                                    addMarker(getParam3(), getParam2());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // build throws when no drive contributed a point, which skips both the camera move
                // and the adapter notify.
                LatLngBounds bounds = boundsBuilder.build();
                //
                // 위에서 읽어온/또는 표현한 구간이 없는 경우 예외 처리하기 위해 try/catch 구문 적용
                //
                _ownerHandler.post(new ExRunnable<LatLngBounds>(bounds){
                    @Override
                    public void run() {
                        try {
                            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(getParam(), 100);
                            GoogleMap mg = _gmap_ref;
                            // The map is fetched from the activity again before the animation; a
                            // detached fragment throws here and the exception is logged.
                            _gmap_ref = ((ScrMgmtGoogleMapViewActivity)getActivity()).getMap();
                            if( _gmap_ref ==null) return;
                            _gmap_ref.animateCamera(camera, 1000, null);
                        }catch (Exception e ) {
                            e.printStackTrace();
                        }
                        // Runs even if the camera move failed, so rows flagged with "haspath"
                        // above get redrawn.
                        _contentsAdapterList.notifyDataSetChanged();
                    }
                });
            }catch (Exception e) {
            }
        }
    };

    /**
     * Run directly by onPageSelected when data is already present, or posted to the owner handler
     * by its polling runnable; its body only checks isVisible.
     */
    public Runnable printStaticUI = new Runnable() {
        @Override
        public void run() {
            if( isVisible()!= true )
                return;
            else {
            }
        }
    };
}
