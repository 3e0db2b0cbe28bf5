/*
 * Shows a vehicle's trip history as a scrolling list in which each row holds trip figures and a
 * small map of the route. Loading runs on a private background HandlerThread (_supportHandler),
 * and the finished rows are handed to the UI thread through getOwnerHandler(), which replaces
 * _items and refreshes the adapter. The first load starts once the service interface arrives and
 * asks the server timeline, falling back to the local timeline query when offline or on error.
 * Scrolling to the bottom pages in more rows until _rlist_cnt is reached. Binding a row queues an
 * address lookup and a route load whose results are posted back to the UI thread, and a right
 * swipe, once confirmed, deletes the trip on the server and then in the local tripdata table.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.BottomRecyclerViewScrollListener;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.ui.SafeDialogHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.HttpUtils;
import com.miletec.cruzplus.web.CZWebMethod;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtDrivingList extends CZCommonRecyclerViewListFragment implements OnMapReadyCallback {

    /**
     * Gates the debug logs in this class, except the one in onMapReady; with the initial false
     * none of the gated logs are written.
     */
    private Boolean _trace = false;

    /**
     * Parsed from the fragment's "params" argument in onCreate; the session and vehicle id below
     * are read from it and sent with the local and timeline requests.
     */
    private JSONObject _paramObj = null;
    private String _usersession;
    private String _vehicleid;
    /**
     * Sent as reqcnt, the number of timeline entries asked for in each loadMoreContents call.
     */
    private static final int UNIT_COUNT_LOADING_CONTENTS = 10;
    private static final LatLng SEOUL = new LatLng(37.56621, 126.9779);

    /**
     * _dateFormat parses the 14-digit year-to-second strings stored in edate and occurdate, and
     * _dateFormatDate cuts them down to the day for same-day checks. The hh:mm and AM/PM formats
     * build a row's time label; the load methods build their own local formats instead of using
     * these.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat _dateFormatDate = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat _dateFormatMonthDay = new SimpleDateFormat("MM/dd");
    private SimpleDateFormat _dateFormatOnlyTime = new SimpleDateFormat("hh:mm");
    private SimpleDateFormat _dateFormatOnlyAMPM = new SimpleDateFormat("aa");
    /**
     * Used to check for a data network before each remote request.
     */
    private ConnectivityManager _cm;
    /**
     * Set from the rlist_min_occurdate field of the timelineinfo reply in loadMoreContents.
     */
    private String _min_occurdate = null;
    /**
     * Built in onCreate from a string resource pattern and used to format a row's cost.
     */
    private DecimalFormat _moneyFormat;
    /**
     * Rebuilt on every printDateString call from a localized pattern resource.
     */
    private SimpleDateFormat _dateFormatDate2;

    /**
     * Service interface set in onResumeWithIServiceInterface; local queries, synced property
     * lookups and the SQL delete all go through it, so they depend on that callback having run
     * first.
     */
    ICruzplusService _iserv;

    /**
     * Handler on a background HandlerThread created once in onCreate. Loads, deletes, address
     * lookups and route loads are all queued here, so they run one at a time in posting order.
     */
    protected Handler _supportHandler;
    protected Looper _supportHandlerLooper;

    /**
     * Set to the most recently bound row view; the address job captures it when it is created.
     */
    View _uiView;

    private Boolean islast = _trace;
    /**
     * Total number of timeline entries from the server's timelineinfo reply, or -1 until that
     * reply arrives. onLoadMore stops paging once _items holds at least this many, and 0 shows the
     * no-data layout.
     */
    private int _rlist_cnt = -1;
    /**
     * Adapter position of the row being deleted, set by onDeleteItem and read later by
     * _task_delete and its UI post, so it must still point at the same row when they run.
     */
    int deletePosition = -1;
    /**
     * Start and end of the route drawn most recently, overwritten by each PathLoadTask's drawing
     * step.
     */
    LatLng startll;
    LatLng arrivell;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 프레그먼트 넘어올때. Args에서 usersession, vehicleid실어 온 경우에 원용.
        _moneyFormat = new DecimalFormat(getString(R.string.money_format_with_unit));
        // With no "params" argument the default "{}" parses to an empty object and both ids stay
        // null; a JSONException is only printed.
        try {
            _paramObj = new JSONObject(getArguments().getString("params", "{}"));
            // geniesession wins; usersession is the fallback, and the result is null when neither
            // key is present.
            _usersession = _paramObj.optString("geniesession", _paramObj.optString("usersession",
                    null));

            _vehicleid = _paramObj.optString("vehicleid", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Creates the worker thread only once per fragment instance; onDestroy quits its looper
        // and nulls both fields.
        if (_supportHandler == null) {
            // Background priority keeps list loading from competing with UI rendering.
            HandlerThread hth = new HandlerThread("support_handle msg (diag timeline) ", Process.THREAD_PRIORITY_BACKGROUND);
            hth.setDaemon(true);
            hth.start();
            _supportHandlerLooper = hth.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }

    @Override
    public void onDestroy() {
        try {

            // Teardown order is dialog helper, then the worker looper, whose quit drops messages
            // still queued, then pending callbacks stored on each row, then the list view.
            _safeDialogHelper.cancelSafeLoadingDialog();
            _safeDialogHelper.destroy();
            _safeDialogHelper = null;
            if (_supportHandlerLooper != null) {
                _supportHandlerLooper.quit();
                _supportHandlerLooper = null;
                _supportHandler = null;
            }


            // A row bound with a destination may hold its PathLoadTask under "task" and its
            // address runnable under "runnable"; both are removed from the owner handler's queue.
            for (int i = 0; i < _items.size(); i++) {
                JSONObject obj = _items.get(i);
                if (obj.has("task")) {
                    getOwnerHandler().removeCallbacks((PathLoadTask) obj.get("task"));
                }
                if (obj.has("runnable"))
                    getOwnerHandler().removeCallbacks((Runnable) obj.get("runnable"));
                ;
            }

            if (_recyclerView != null) {
                _recyclerView.removeAllViews();
                _recyclerView = null;
            }
        } catch (Exception e) {

        }
        // Reached even when teardown throws, because the catch above swallows every Exception.
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Closes a loading dialog that a background load may still be showing when the fragment
        // stops.
        _safeDialogHelper.cancelSafeLoadingDialog();
        super.onStop();
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        android.view.View v = super.onCreateView(inflater, container, R.layout.fragpanel_drivinglist, savedInstanceState);

        //////////////////////////////////////////////////
        // ListView setup
        final LinearLayoutManager layoutManager = (LinearLayoutManager) _recyclerView.getLayoutManager();
        // Paging: when scrolling nears the bottom, one more page is requested on the worker
        // thread.
        _recyclerView.addOnScrollListener(new BottomRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // While _rlist_cnt is still -1 every list size passes this check, so no paging
                // happens before the first timelineinfo reply.
                if (_items.size() >= _rlist_cnt)
                    return;

                try {
                    _supportHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Without a data network the scroll is ignored; there is no
                                // fallback to local data here.
                                if (AppUtils.isDataNetworkAvaible(_cm)) {
                                    loadMoreContents(FROM_BOTTOM);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // Marks the first load as done, so onResumeWithIServiceInterface does not
                    // queue its own initial load.
                    _loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //스와이프하면 삭제되도록 하는 기능 추가
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT){
            // Only right swipes are handled; dragging to reorder is refused.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (_trace) Log.d("DrivingList", "onSwiped");
                // The swiped row is not removed here; onDeleteItem asks first, and both outcomes
                // end with the adapter rebinding or removing the row.
                onDeleteItem(viewHolder.getAdapterPosition());
            }


        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(_recyclerView);

        // Created here rather than in onCreate; onStop and onDestroy call it without a null check,
        // so they rely on onCreateView having run.
        _safeDialogHelper = new SafeDialogHelper(getActivity());

        return v;
    }

    //삭제시 아이템 포지션 설정하는 함수
    public void onDeleteItem(int position) {
        // Kept in a field for _task_delete, which runs later on the worker thread and takes no
        // argument.
        deletePosition = position;

        // The dialog cannot be dismissed by tapping outside or pressing back, so the user must
        // press confirm or cancel.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.mgmt_delete))
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.mgmt_part_history_delete_content))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The network and database deletes run on the worker thread, not the UI
                        // thread.
                        _supportHandler.post(_task_delete);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebinding every row brings back the view that ItemTouchHelper swiped
                        // off-screen.
                        _recyclerView.getAdapter().notifyDataSetChanged();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    /**
     * Deletes the trip at deletePosition in two steps: the server first, and only if that
     * succeeds, the local tripdata row. Any failure or exception shows the failure notice instead,
     * and on success the list change is posted to the UI thread.
     */
    public Runnable _task_delete = new Runnable() {
        @Override
        public void run() {

            try {
                try {
                    // 서버 url에 요청해서 tsid 삭제 후 async작업
                    if (reqDeleteTripdataToServer(_items.get(deletePosition))>=0) {
                        // sqlite 쿼리하여 삭제
                        if(reqDeleteTripdataToLocalDB(_items.get(deletePosition))>=0) {
                            // 정상처리 확인
                            getOwnerHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // 삭제할 라인이 첫번째 라인인데 마침 다음 라인이 날짜 브릿지가 있는 상태라면, date_first를 true로 set하도록 처리.
                                    if (_items.get(deletePosition).optBoolean("date_first", true)) {
                                        try {
                                            if (_items.size() > deletePosition + 1) {
                                                JSONObject obj1 = _items.get(deletePosition);
                                                JSONObject obj2 = _items.get(deletePosition+1);
                                                // Both edate values are cut down to yyyyMMdd, so
                                                // only the calendar day is compared.
                                                String date1 = _dateFormatDate.format(_dateFormat.parse(obj1.getString("edate")));
                                                String date2 = _dateFormatDate.format(_dateFormat.parse(obj2.getString("edate")));

                                                if(date1.equals(date2)) {
                                                    // 다음 라인을 date_first로 set
                                                    obj2.put("date_first", true);
                                                    _recyclerView.getAdapter().notifyItemChanged(deletePosition+1);
                                                }
                                            }
                                        } catch (JSONException | ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // 리스트에서 삭제
                                    _recyclerView.getAdapter().notifyItemRemoved(deletePosition);
                                    _items.remove(deletePosition);
                                }
                            });
                        }
                        else {
                            deleteFailure();
                        }
                    }
                    else {
                        deleteFailure();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    deleteFailure();
                }
                finally {

                }
            } finally {
            }
        }
    };

    /**
     * Sends a "tripdata" request for the row's tsid to the vehicle's cloud delete endpoint,
     * passing the synced vsskey. It returns 0 whenever the call does not throw; the reply body is
     * not inspected.
     */
    public int reqDeleteTripdataToServer(JSONObject itemobj) {
        try {
            JSONObject server_reqobj = new JSONObject();
            JSONObject param = new JSONObject();
            // Vehicle credentials come from the service's synced server properties, not from the
            // fragment arguments.
            param.put("vehicleid", _iserv.getSyncedServerProperty("vehicle", "vehicleid"));
            param.put("vaccesskey", _iserv.getSyncedServerProperty("vehicle", "vaccesskey"));
            param.put("domain", _iserv.getSyncedServerProperty("vehicle", "domain"));

            // optString gives an empty tsid when the row has none, and it is sent as is.
            String tsid = itemobj.optString("tsid");
            param.put("tsid", tsid);

            server_reqobj.put("reqid", "tripdata");
            server_reqobj.put("params", param);

            String vsskey = _iserv.getSyncedServerStringProperty("servspec", "vsskey");

            VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://",
                    _iserv.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/delete.json.jsp"),
                    vsskey, server_reqobj);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Deletes the local tripdata rows matching the item's tsid and returns runSQLUpdate's result,
     * or -1 if the call throws.
     */
    public int reqDeleteTripdataToLocalDB(JSONObject itemobj) {
        int res = -1;

        try {
            // The tsid is bound to the placeholder rather than joined into the SQL text.
            res = CarCloudAppSupporter.runSQLUpdate(_iserv, "delete FROM tripdata WHERE tsid=? ", new String[]{itemobj.optString("tsid")});
        } catch (Exception e) {

        } finally {

        }

        return res;
    }

    /**
     * May be called from the worker thread, so the notice and the full refresh are posted to the
     * UI thread; the refresh brings the swiped row back.
     */
    public void deleteFailure() {
        getOwnerHandler().post(new Runnable() {
            @Override
            public void run() {
                AppUtils.showDialog(getActivity(), getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
                _recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Loading-dialog helper, created in onCreateView and released and nulled in onDestroy.
     */
    SafeDialogHelper _safeDialogHelper = null;

    /**
     * Resumes the row's MapView only when it is shown, pairing with the pause in onDetachContents.
     */
    @Override
    public void onAttachContents(android.view.View uiview) {

        if (_trace) Log.d("DrivingList", "ScrFragMgmtDrivingList onAttach");

        MapView mapView = (MapView) uiview.findViewById(R.id.mapview);
        if (mapView != null) {
            if (mapView.isShown())
                mapView.onResume();
        }
    }

    @Override
    public void onDetachContents(android.view.View uiview, JSONObject viewobj) {
        if (_trace) Log.d("DrivingList", "ScrFragMgmtDrivingList onDetach");

        MapView mapView = (MapView) uiview.findViewById(R.id.mapview);
        if (mapView != null) {
            if (mapView.isShown())
                mapView.onPause();
        }

        try {
            if (viewobj.has("task"))
                ((PathLoadTask) viewobj.get("task")).cancelWorking();
            if (viewobj.has("runnable")) {
                ((AddCancelRunnable) viewobj.get("runnable")).calcelWorking();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares a row's MapView once: onCreate with no saved state, then an async map request with
     * this fragment as callback, then a pause until binding or attaching resumes it.
     */
    @Override
    public void onCreateContents(View uiview) {
        if (_trace) Log.d("DrivingList", "ScrFragMgmtDrivingList onCreateContents");

        MapView mapView = (MapView) uiview.findViewById(R.id.mapview);
        if (mapView != null) {
            // MapView needs its lifecycle calls forwarded by hand, and onCreate must come before
            // getMapAsync.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            mapView.onPause();
        }

    }

    /**
     * Clears the view overlay and destroys the MapView when a row view is discarded.
     */
    @Override
    public void onDestroyContents(View uiview) {
        if (_trace) Log.d("DrivingList", "ScrFragMgmtDrivingList onDestroyContents");

        MapView mapView = (MapView) uiview.findViewById(R.id.mapview);

        if (mapView != null) {
            mapView.getOverlay().clear();
            mapView.onDestroy();
        }
    }

    /**
     * Fills a trip row from its JSON: day header, distance, duration, fuel efficiency, fuel used,
     * cost, then the destination title and map. Any exception is swallowed, which leaves the row
     * partly filled.
     */
    @Override
    public void onBindContentsOnUIView(android.view.View uiview, JSONObject detail) {


        if (_trace) Log.d("DrivingList", "ScrFragMgmtDrivingList onBindContentsOnUIView");
        TextView titleView, timeView, totalFcoView, costView, fuelEfficiencyView;

        try {
            int layoutID = detail.optInt("layoutID", 0);

            // Only rows built by the loaders carry this layoutID; other rows are left untouched.
            if (layoutID == R.layout.panel_drivinglist_content2) {
                _uiView = uiview;

                LinearLayout linearDate = (LinearLayout) uiview.findViewById(R.id.linear_date);
                titleView = (TextView) uiview.findViewById(R.id.textview_title);
                TextView dateView = (TextView) uiview.findViewById(R.id.textview_date);
                TextView timeView2 = (TextView) uiview.findViewById(R.id.textview_time);
                costView = (TextView) uiview.findViewById(R.id.driving_cost);
                TextView distanceView = (TextView) uiview.findViewById(R.id.driving_distance);
                timeView = (TextView) uiview.findViewById(R.id.driving_time_minute);
                fuelEfficiencyView = (TextView) uiview.findViewById(R.id.driving_fueleffi);
                totalFcoView = (TextView) uiview.findViewById(R.id.driving_totalfco);

                MapView mapView = (MapView) uiview.findViewById(R.id.mapview);

                // A row without date_first skips the header logic and keeps the header visibility
                // the reused view already had.
                if (detail.has("date_first")) {
                    printDateString(dateView, timeView2, detail.getBoolean("date_first"), detail.getString("edate"), linearDate);

                }

                if (_trace) Log.d("DrivingList", "content_jobj is " + detail.toString());

                // The tsid is stored as the view's tag so that late address results can check the
                // view still shows this trip; "0" is the fallback.
                final String ts_info = detail.optString("tsid", "0");
                uiview.setTag(R.id.textview_title, ts_info);

                if (distanceView != null)
                    distanceView.setText(String.format("%.1f", detail.optLong("dist", 0) / (double) 1000));
                if (timeView != null) {
                    // ts is divided into whole minutes: 5430 gives 90 minutes, shown as 1 hour 30
                    // minutes through time_interval_format. Under an hour only the minutes are
                    // shown, e.g. 2700 gives 45.
                    int totalminute = (detail.optInt("ts", 0) / 60);

                    int hour1 = totalminute / 60;
                    int minute1 = totalminute % 60;

                    timeView.setText(hour1 == 0 ? String.format(getString(R.string.time_interval_format_only_min), minute1) : String.format(getString(R.string.time_interval_format), hour1, minute1));
                }

                double kmltr = 0;
                // An fco of 0 would divide by zero, so the efficiency is shown as 0. Otherwise it
                // is dist/1000 over fco/1e9: dist 30000 with fco 2000000000 gives 30 / 2 = 15.00.
                if (detail.optDouble("fco", 0) == 0) {
                    kmltr = 0;
                } else {
                    kmltr = detail.optDouble("dist", 0) / 1000 / (detail.optDouble("fco", 0) / 1000000000);
                }
                if (fuelEfficiencyView != null)
                    fuelEfficiencyView.setText(String.format("%.2f", kmltr));

                if (totalFcoView != null)
                    totalFcoView.setText(String.format("%.2f", detail.optLong("fco", 0) / (double) 1000000000));

                if (costView != null)
                    costView.setText(_moneyFormat.format(detail.optDouble("cost", 0)));

                // With a destination the map is shown and jobs are queued on the worker thread.
                // Without one the row shows the no-address text and the map is hidden and paused.
                if (detail.has("destination")) {
                    mapView.setVisibility(android.view.View.VISIBLE);
                    mapView.onResume();

                    JSONObject dest_jobj = detail.getJSONObject("destination");
                    try {
                        // Copied into the destination object so the background jobs and the
                        // full-screen map tap carry the trip's id and start time. getString throws
                        // if the row lacks sdate, which abandons the rest of the bind.
                        dest_jobj.put("tsid", ts_info);
                        dest_jobj.put("sdate", detail.getString("sdate"));


                        // A missing or empty stored address starts a reverse geocode off the UI
                        // thread. The row view is packed into the job's parameters so the result
                        // can be written back.
                        if (!dest_jobj.has("addr") || dest_jobj.getString("addr").equals("")) {
                            LatLng destination = new LatLng(dest_jobj.getDouble("lati"), dest_jobj.getDouble("longi"));
                            dest_jobj.put("view", _uiView);
                            // Kept in the shared field so it can be stored on the row below, where
                            // onDetachContents can flag it as cancelled.
                            addCancelRunnable = new AddCancelRunnable<JSONObject>(dest_jobj) {
                                boolean _cancel = false;

                                @Override
                                public void calcelWorking() {
                                    if (_trace) Log.d("DrivingList", "testRunnable calcelWorking enter @@");

                                    _cancel = true;
                                }

                                public void run() {
                                    try {
                                        // Checked once at the start; a cancel after this point
                                        // does not stop the lookup.
                                        if (!_cancel) {
                                            String loc_str = "";
                                            // Offline, an empty address is posted, which clears
                                            // the title.
                                            if (AppUtils.isDataNetworkAvaible(_cm)) {
                                                loc_str = loadGeoAddress(getParam().getDouble("lati"), getParam().getDouble("longi"));
                                            }
                                            getParam().put("address", loc_str);
                                            getOwnerHandler().post(new ExRunnable<JSONObject>(getParam()) {
                                                public void run() {
                                                    try {
                                                        View v = (View) getParam().get("view");
                                                        // The view may have been rebound to another trip
                                                        // meanwhile; the tag comparison drops results meant
                                                        // for an earlier binding.
                                                        if (!getParam().optString("tsid").equals(v.getTag(R.id.textview_title)))
                                                            return;

                                                        TextView titleView2 = (TextView) v.findViewById(R.id.textview_title);
                                                        if (getParam() != null) {
                                                            String addr = getParam().optString("address");
                                                            titleView2.setText(addr);
                                                        } else
                                                            titleView2.setText("fail to searching text address.");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            _supportHandler.post(addCancelRunnable);
                        } else {
                            // A stored address is used directly, and no lookup job is recorded for
                            // this row.
                            titleView.setText(dest_jobj.getString("addr"));
                            addCancelRunnable = null;
                        }

                        // On the single worker thread the route load runs after the address job
                        // queued above has finished.
                        PathLoadTask task = new PathLoadTask(mapView, ts_info, dest_jobj);
                        _supportHandler.post(task);

                        // Stored on the row so onDetachContents and onDestroy can reach the jobs;
                        // putting a null runnable removes the key, as JSONObject.put does with
                        // null.
                        detail.put("task", task);
                        detail.put("runnable", addCancelRunnable);
                    } catch (Throwable throwable) {
                        throw throwable;
                    }

                } else {
                    // Rows without a destination get no background jobs.
                    titleView.setText(getString(R.string.noaddress));
                    mapView.setVisibility(android.view.View.GONE);
                    mapView.onPause();
                }


            }
        } catch (Exception e) {

        }
    }

    /**
     * Hand-off slot between creating the address job and storing it on the row; each bind
     * overwrites it.
     */
    AddCancelRunnable<JSONObject> addCancelRunnable;

    /**
     * An ExRunnable carrying a parameter object, with a cancel hook that does nothing unless a
     * subclass overrides it, as the address job does.
     */
    public abstract class AddCancelRunnable<T> extends ExRunnable<T> {
        public AddCancelRunnable(T param) {
            super(param);
        }

        @Override
        abstract public void run();

        public void calcelWorking() {

        }


    }

    /**
     * Loads one trip's route on the worker thread and draws it on the row's map on the UI thread.
     * Points come from the local route cache, or from the server when the cache is empty and a
     * network is up. Start and end markers, a red polyline through every third point, and a camera
     * fitted to both ends are then drawn.
     */
    protected class PathLoadTask implements Runnable {
        String _imageID;
        Bitmap _loadedBitmap;
        final boolean debugLoadAlways = false;
        JSONObject _jobj;
        /**
         * Set by cancelWorking and read only at the start of run.
         */
        boolean _cancel = false;
        String _tsid;
        private GoogleMap _gmap;
        MapView _loadView;
        /**
         * Start and end default to 0 and are replaced from the destination and the route points.
         */
        double start_lati = 0;
        double start_longi = 0;
        double arrive_lati = 0;
        double arrive_longi = 0;

        public PathLoadTask(MapView loadView, String tsid, JSONObject jobj) {
            _jobj = jobj;
            _tsid = tsid;
            _loadView = loadView;
            // The drawing step needs this callback to have fired and set _gmap; otherwise it
            // returns without drawing.
            loadView.getMapAsync(
                    new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            _gmap = googleMap;
                        }
                    });
        }

        public void cancelWorking() {
            _cancel = true;
        }

        public void run() {
            if (!_cancel) {
                try {

                    JSONObject param = new JSONObject();
                    param.put("usersession", _usersession);
                    param.put("vehicleid", _vehicleid);
                    param.put("tsid", _tsid);

                    // Without sdate no route is loaded and nothing is drawn.
                    if (_jobj.has("sdate")) {

                        JSONObject resobj = CZLocalMethodLib.invokeJSONMethod("qrhspath", param, _iserv);
                        JSONArray path_arrs = resobj.getJSONArray("hspath");

                        if (path_arrs == null)
                            path_arrs = new JSONArray();


                        // 로컬캐시가 없고, 현재 데이터 네트웍 rich하다고 생각되는 상황이면 서버에 재요청 함.
                        if (path_arrs.length() == 0 && AppUtils.isDataNetworkAvaible(_cm)) {
                            try {
                                ArrayList<String> tsid_list = new ArrayList<>();
                                tsid_list.add(_tsid);
                                JSONObject pathrec_reqparam = new JSONObject().put("usersession", _usersession
                                ).put("vehicleid", _iserv.getSyncedServerProperty("vehicle", "vehicleid")
                                ).put("vaccesskey", _iserv.getSyncedServerProperty("vehicle", "vaccesskey")
                                ).put("tsids", new JSONArray(tsid_list));
                                // The server request is nested under param, which keeps the local
                                // query's usersession, vehicleid and tsid at its top level.
                                param.put("reqid", "pathdata").put("params", pathrec_reqparam);

                                // If this call throws one of the two caught errors, resobj still
                                // holds the local reply, which has no pathdata, so path_arrs ends
                                // up empty.
                                resobj = GenieMethodInvokeHelper.invokeJSONMethod("https://"
                                        + _iserv.getCfgStringProperty("cfg.query_addr")
                                        + "/v21/vrecords.json.jsp", param);

                            } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                                e.printStackTrace();

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            path_arrs = resobj.optJSONArray("pathdata");
                            if (path_arrs == null)
                                path_arrs = new JSONArray();

                        }

                        // Start defaults to the destination's coordinates and is replaced by the
                        // first point only if that point's lati is positive. Arrival is the last
                        // point, or the destination again when there are no points, so both
                        // markers then coincide.
                        start_lati = _jobj.getDouble("lati");
                        start_longi = _jobj.getDouble("longi");

                        if (path_arrs.length() == 0) {
                            arrive_lati = _jobj.getDouble("lati");
                            arrive_longi = _jobj.getDouble("longi");
                        } else {
                            for (int i = 0; i < path_arrs.length(); i++) {
                                JSONObject path = path_arrs.getJSONObject(i);

                                if (i == 0 && path.optDouble("lati") > 0) {
                                    start_lati = path.getDouble("lati");
                                    // A missing longi yields NaN from optDouble instead of an
                                    // exception.
                                    start_longi = path.has("longi") ? path.getDouble("longi") : path.optDouble("longi");
                                }
                                if (i == path_arrs.length() - 1) {
                                    arrive_lati = path.getDouble("lati");
                                    arrive_longi = path.has("longi") ? path.getDouble("longi") : path.optDouble("longi");
                                }
                            }
                        }

                        JSONArray path_arrs_new = new JSONArray();
                        // Keeps points 0, 3, 6 and so on: 10 points become the 4 at indices 0, 3,
                        // 6 and 9. The last point is kept only when its index is a multiple of 3,
                        // though the arrival marker always uses it.
                        for (int i = 0; i < path_arrs.length(); i += 3) {
                            path_arrs_new.put(path_arrs.getJSONObject(i));

                        }

                        // The points travel to the UI thread as a JSON string and are parsed again
                        // there.
                        JSONObject obj = new JSONObject();
                        obj.put("startlati", start_lati);
                        obj.put("startlogi", start_longi);
                        obj.put("arrivelati", arrive_lati);
                        obj.put("arrivelogi", arrive_longi);
                        obj.put("path", path_arrs_new.toString());


                        getOwnerHandler().post(
                                new ExRunnable<JSONObject>(obj) {
                                    @Override
                                    public void run() {
                                        // The map is set asynchronously by the constructor's
                                        // getMapAsync; while it is still null the route is not
                                        // drawn.
                                        if (_gmap == null)
                                            return;
                                        try {
                                            startll = new LatLng(getParam().getDouble("startlati"), getParam().getDouble("startlogi"));
                                            arrivell = new LatLng(getParam().getDouble("arrivelati"), getParam().getDouble("arrivelogi"));
                                            // The camera centre is the plain average of start and
                                            // end: latitudes 37.50 and 37.60 give 37.55.
                                            LatLng centerll = new LatLng((getParam().optDouble("startlati") + getParam().getDouble("arrivelati")) / 2, (getParam().optDouble("startlogi") + getParam().getDouble("arrivelogi")) / 2);
                                            //zoomlevel값까지 얻을 수 있는 함수
                                            int zoomlevel = getBoundsZoomLevel(startll, arrivell, 268, 140);

                                            // Removes earlier markers and lines from this map
                                            // before drawing.
                                            _gmap.clear();

                                            //마커 추가
                                            _gmap
                                                    .addMarker(new MarkerOptions()
                                                            .position(startll)
                                                            .title("start point"))
                                                    .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_departure));
                                            _gmap
                                                    .addMarker(new MarkerOptions()
                                                            .position(arrivell)
                                                            .title("arrive point"))
                                                    .setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrival));

                                            UiSettings uiSettings = _gmap.getUiSettings();
                                            // 제스쳐 setting
                                            uiSettings.setAllGesturesEnabled(false);

                                            _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerll, zoomlevel));
                                            PolylineOptions polylineoptions = new PolylineOptions();
                                            polylineoptions.color(_loadView.getResources().getColor(R.color.solid_red));
                                            JSONArray arr = new JSONArray(getParam().optString("path"));

                                            for (int i = 0; i < arr.length(); i++) {
                                                JSONObject jsonObject = arr.getJSONObject(i);
                                                // Only points with a positive lati join the
                                                // polyline; a point without lati throws here, and
                                                // the polyline is then not added.
                                                if (jsonObject.getDouble("lati") > 0) {
                                                    LatLng loc = new LatLng(jsonObject.getDouble("lati")
                                                            , (jsonObject.has("longi") ? jsonObject.getDouble("longi") : jsonObject.optDouble("lonngi")));
                                                    polylineoptions.add(loc);
                                                }
                                            }
                                            _gmap.addPolyline(polylineoptions);
                                            //풀스크린 맵뷰로 이동
                                            _gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                                @Override
                                                public void onMapClick(LatLng latLng) {
                                                    try {
                                                        JSONObject param = new JSONObject();
                                                        param.put("ctlid", "path");
                                                        param.put("vehicleid", _vehicleid);
                                                        param.put("usersession", _usersession);
                                                        param.put("destination", _jobj);
                                                        param.put("tsid", _jobj.optString("tsid"));
                                                        param.put("addr", _jobj.optString("addr"));

                                                        Intent intent = new Intent(getActivity(), ScrMgmtGoogleMapViewActivity.class);
                                                        intent.putExtra("params", param.toString());
                                                        startActivity(intent);

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }

                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Throwable throwable) {
                                            throw throwable;
                                        }

                                    }
                                });
                    }
                } catch (Throwable e) {
                    try {
                        e.printStackTrace();
                    } catch (Throwable e2) {
                        throw e2;
                    }
                }
            }
        }
    }


    /**
     * Shows or hides a row's day header and writes its time label from edate. With blDateFirst
     * true the header shows the date in the localized pattern. The time label is the AM/PM marker
     * followed by 12-hour time, so 14:05 prints as the PM marker and 02:05. An edate that does not
     * parse is only printed and leaves both views as they were.
     */
    public void printDateString(TextView dateView, TextView timeView, boolean blDateFirst, String edate, LinearLayout linearDate) {

        // Rebuilt on each call from a string resource, so it follows the current locale's pattern.
        _dateFormatDate2 = new SimpleDateFormat(getString(R.string.date_format_year_and_month_and_day));
        Date d;
        try {

            try {

                d = _dateFormat.parse(edate);
                if (blDateFirst) {
                    linearDate.setVisibility(android.view.View.VISIBLE);
                    dateView.setVisibility(android.view.View.VISIBLE);
                    dateView.setText(String.format("%s", _dateFormatDate2.format(d)));
                } else {
                    linearDate.setVisibility(android.view.View.GONE);
                    dateView.setVisibility(android.view.View.GONE);
                }

                timeView.setText(String.format("%s %s ", _dateFormatOnlyAMPM.format(d), _dateFormatOnlyTime.format(d)));
            } catch (ParseException e) {
                e.printStackTrace();


            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Runs each time the service interface becomes available and stores it in _iserv. Only while
     * _loaded is false does it queue the initial load on the worker thread.
     */
    @Override
    public void onResumeWithIServiceInterface(ICruzplusService iserv, boolean issetvalid) {
        super.onResumeWithIServiceInterface(iserv, issetvalid);

        _iserv = getCZService();
        if (_loaded == false) {
            try {
                _supportHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // The loading dialog is shown while the load runs and is cancelled in
                            // finally whatever the outcome.
                            if (_safeDialogHelper != null)
                                _safeDialogHelper.showSafeLoadingDialog(getActivity().getString(R.string.alarmdlg_onloading), 1000L);

                            // Offline goes straight to the local timeline; online asks the server,
                            // and any exception falls back to local data.
                            if (!AppUtils.isDataNetworkAvaible(_cm)) {
                                if (_trace) Log.d("DrivingList", "drivinglist local load !!");
                                loadLocalData();
                            } else {
                                if (_trace) Log.d("DrivingList", "drivinglist network load !!");
                                loadMoreContents(FROM_TOP);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadLocalData();
                        } finally {
                            if (_safeDialogHelper != null)
                                _safeDialogHelper.cancelSafeLoadingDialog();
                        }

                    }

                }
                );

                // Set right after queuing, not after the load finishes, so a second resume before
                // the load completes does not queue another.
                _loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    boolean _loaded = false;

    /**
     * FROM_TOP adds the fetched rows at the start of the list, FROM_BOTTOM at the end.
     */
    private static final int
            FROM_BOTTOM = 0,
            FROM_TOP = 1;

    /**
     * Rebuilds the list from the local timeline query, qrtimeline with no parameters. The reply's
     * rlist is walked from last to first and each entry inserted at index 0, which keeps reply
     * order: [A, B, C] is inserted as C, B, A, giving [A, B, C] ahead of any rows already in
     * _items.
     */
    public void loadLocalData() {
        try {
            JSONObject paramObj = new JSONObject("{}");

            JSONObject resObj = CZLocalMethodLib.invokeJSONMethod("qrtimeline", paramObj, _iserv);

            if (_trace) Log.d("DrivingList", "Local drivinglist resobj is " + resObj.toString());

            JSONArray rlist_arr = resObj.getJSONArray("rlist");
            int rlist_arr_len = rlist_arr.length();
            // An empty local timeline switches to the no-data layout and leaves _items unchanged.
            if (rlist_arr_len == 0) {
                showLayoutNoData();
                return;
            }

            // The rows are built off the UI thread in a copy of the list, which the UI thread
            // takes over in the post below.
            final ArrayList<JSONObject> rows = new ArrayList<>(_items);
            for (int i = 0; i < rlist_arr.length(); i++) {
                JSONObject tr_obj = rlist_arr.getJSONObject(rlist_arr_len - i - 1);

                // Every entry is marked as a trip row with date_first true before the pass below
                // sets date_first per day.
                tr_obj.put("date_first", true);
                tr_obj.put("tltype", "TLTYPE_TRIP");

                JSONObject content_jobj = null;
                if (tr_obj.getString("tltype").equals("TLTYPE_TRIP")) {
                    content_jobj = tr_obj
                            .put("uitype", "view")
                            .put("layoutID", R.layout.panel_drivinglist_content2)
                            .put("viewid", R.layout.panel_drivinglist_content2);
                } else if (tr_obj.getString("tltype").equals("TLTYPE_NOTICE")) {

                } else if (tr_obj.getString("tltype").equals("TLTYPE_UNOTICE")) {

                }

                // 리스트의 첫항목으로 지금 아이템을 넣는다.
                rows.add(0, content_jobj);
            }
            // Marks the first row of each calendar day by occurdate with date_first true and the
            // rest false: rows on days D, D, E give true, false, true. A row whose occurdate does
            // not parse ends the pass, and later rows keep their earlier flag.
            String _pTripDate = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyyMMdd");

            try {
                for (int i = 0; i < rows.size(); i++) {
                    // 날짜 첫 항목인지 아닌지 체크
                    JSONObject obj1 = rows.get(i);

                    String date1 = dateFormatDate.format(dateFormat.parse(obj1.getString("occurdate")));

                    if (!date1.equals(_pTripDate)) {
                        _pTripDate = date1;
                        obj1.put("date_first", true);
                    } else
                        obj1.put("date_first", false);
                }

            } catch (Exception E) {

            } finally {

            }
            // _items is replaced only on the UI thread, so the adapter never sees a half-built
            // list.
            getOwnerHandler().post
                    (new Runnable() {

                         @Override
                         public void run() {
                             _items.clear();
                             _items.addAll(rows);
                             getListAdapter().notifyDataSetChanged();
                         }
                     }

                    );

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches one page of 10 timeline entries and merges it into the list. With rows present it
     * asks the server timeline for entries beyond the first row's occurdate (FROM_TOP) or the last
     * row's edate (FROM_BOTTOM). With an empty list it first asks timelineinfo for the total
     * count, then tries the local timeline and asks the server only when fewer than 3 local
     * entries come back.
     */
    public void loadMoreContents(int type) throws JSONException, CZWebMethod.InvokeFailException {
        JSONObject paramObj = new JSONObject("{}");

        paramObj.put("usersession", _usersession);
        paramObj.put("vehicleid", _vehicleid);
        paramObj.put("reqcnt", UNIT_COUNT_LOADING_CONTENTS);

        if (_items.size() != 0) {
            if (type == FROM_TOP) {
                paramObj.put("with2", false);
                paramObj.put("enddate", _items.get(0).getString("occurdate"));
            } else {
                paramObj.put("startdate", _items.get(_items.size() - 1).getString("edate"));
                paramObj.put("with", false);
            }
        } else {
            // First load only: timelineinfo supplies the total entry count before any rows are
            // fetched. param is the same object as paramObj, so the synced vehicleid, vaccesskey
            // and domain stay in it for every later request in this call.
            try {
                JSONObject server_reqobj = new JSONObject();
                JSONObject param = paramObj;
                param.put("vehicleid", _iserv.getSyncedServerProperty("vehicle", "vehicleid"));
                param.put("vaccesskey", _iserv.getSyncedServerProperty("vehicle", "vaccesskey"));
                param.put("domain", _iserv.getSyncedServerProperty("vehicle", "domain"));

                server_reqobj.put("reqid", "timelineinfo");
                server_reqobj.put("params", param);

                if (_trace) Log.d("DrivingList", "server_reqobj is " + server_reqobj.toString(4));


                String vsskey = _iserv.getSyncedServerStringProperty("servspec", "vsskey");
                JSONObject resobj = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://",
                        _iserv.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp"),
                        vsskey, server_reqobj);
                if (_trace) Log.d("DrivingList", "resobj is " + resobj.toString(4));
                JSONObject result = resobj.optJSONObject("result");
                // A reply without rlist_item_cnt gives 0, which shows the no-data layout below; a
                // reply without result throws and falls back to local data.
                _rlist_cnt = result.optInt("rlist_item_cnt");
                _min_occurdate = result.optString("rlist_min_occurdate");


            } catch (Exception e) {
                // When timelineinfo fails the list is filled from local data instead.
                e.printStackTrace();
                loadLocalData();
                return;
            }
        }

        try {
            // Only a count of 0 stops here; -1, left from an earlier failed count request, lets
            // the page load go on.
            if (_rlist_cnt == 0) {
                showLayoutNoData();
                return;
            }

            JSONObject resObj;

            boolean has_qrid = _items.size() != 0 ? true : false;
            if (has_qrid) {

                JSONObject server_reqobj = new JSONObject();
                JSONObject param = paramObj;
                param.put("vehicleid", _iserv.getSyncedServerProperty("vehicle", "vehicleid"));
                param.put("vaccesskey", _iserv.getSyncedServerProperty("vehicle", "vaccesskey"));
                param.put("domain", _iserv.getSyncedServerProperty("vehicle", "domain"));

                server_reqobj.put("reqid", "timeline");
                server_reqobj.put("params", param);

                if (_trace) Log.d("DrivingList", "server_reqobj is " + server_reqobj.toString(4));

                String vsskey = _iserv.getSyncedServerStringProperty("servspec", "vsskey");

                resObj = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://",
                        _iserv.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp"),
                        vsskey, server_reqobj);
                if (_trace) Log.d("DrivingList", "resobj is " + resObj.toString(4));


            } else { // 데이터가 없고 새로 들어왔을 때도 서버에 요청해서 받도록 구성

                // The local query receives paramObj, which by now also holds reqcnt, the synced
                // credentials and the domain.
                resObj = CZLocalMethodLib.invokeJSONMethod("qrtimeline", paramObj, _iserv);

                JSONArray jarray = null;
                if (resObj != null) {
                    if (resObj.has("rlist"))
                        jarray = resObj.getJSONArray("rlist");
                    else
                        jarray = new JSONArray();
                }

                // With fewer than 3 local entries the server timeline is asked instead, and with 3
                // or more the local list is used. A null local reply leaves jarray null, skips the
                // server, and the rlist read below then throws into the catch.
                if (jarray != null && jarray.length() < 3) {

                    JSONObject server_reqobj = new JSONObject();
                    JSONObject param = paramObj;
                    param.put("vehicleid", _iserv.getSyncedServerProperty("vehicle", "vehicleid"));
                    param.put("vaccesskey", _iserv.getSyncedServerProperty("vehicle", "vaccesskey"));
                    param.put("domain", _iserv.getSyncedServerProperty("vehicle", "domain"));

                    server_reqobj.put("reqid", "timeline");
                    server_reqobj.put("params", param);

                    if (_trace) Log.d("DrivingList", "server_reqobj is " + server_reqobj.toString(4));

                    String vsskey = _iserv.getSyncedServerStringProperty("servspec", "vsskey");

                    resObj = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://",
                            _iserv.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp"),
                            vsskey, server_reqobj);
                    if (_trace) Log.d("DrivingList", "resobj is " + resObj.toString(4));
                }
            }

            JSONArray rlist_arr = resObj.getJSONArray("rlist");
            int rlist_arr_len = rlist_arr.length();

            // The rows are built off the UI thread in a copy of the list, which the UI thread
            // takes over in the post below.
            final ArrayList<JSONObject> rows = new ArrayList<>(_items);
            for (int i = 0; i < rlist_arr_len; i++) {
                // FROM_TOP walks the reply backwards and inserts each entry at index 0, which
                // keeps reply order at the top; FROM_BOTTOM appends in reply order. Reply [A, B]
                // onto rows [X] gives [A, B, X] for FROM_TOP and [X, A, B] for FROM_BOTTOM.
                JSONObject tr_obj = rlist_arr.getJSONObject(type == FROM_TOP ? rlist_arr_len - i - 1 : i);

                tr_obj.put("date_first", true);
                tr_obj.put("tltype", "TLTYPE_TRIP");

                JSONObject content_jobj = null;
                if (tr_obj.getString("tltype").equals("TLTYPE_TRIP")) {
                    content_jobj = tr_obj
                            .put("uitype", "view")
                            .put("layoutID", R.layout.panel_drivinglist_content2)
                            .put("viewid", R.layout.panel_drivinglist_content2);
                } else if (tr_obj.getString("tltype").equals("TLTYPE_NOTICE")) {

                } else if (tr_obj.getString("tltype").equals("TLTYPE_UNOTICE")) {

                }
                if (type == FROM_TOP)
                    rows.add(0, content_jobj);
                else
                    rows.add(content_jobj);
            }

            // Day headers here are grouped by edate, while loadLocalData groups by occurdate; a
            // row whose edate does not parse ends the pass.
            String s_date1 = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyyMMdd");

            try {

                for (int i = 0; i < rows.size(); i++) {
                    // 날짜 첫 항목인지 아닌지 체크
                    JSONObject obj1 = rows.get(i);

                    String date1 = dateFormatDate.format(dateFormat.parse(obj1.getString("edate")));

                    if (!date1.equals(s_date1)) {
                        s_date1 = date1;
                        obj1.put("date_first", true);
                    } else
                        obj1.put("date_first", false);
                }
            } catch (Exception e) {

            } finally {
            }

            getOwnerHandler().post
                    (new Runnable() {
                         @Override
                         public void run() {
                             _items.clear();
                             _items.addAll(rows);
                             getListAdapter().notifyDataSetChanged();
                         }
                     }
                    );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search for the first row whose title equals obj's title. Returns its index, or -1
     * when none matches, when _items is null, or when either object lacks a title, because
     * getString then throws.
     */
    public int findItemFromContentsList(JSONObject obj) {
        try {
            try {
                if (_items != null) {
                    for (int i = 0; i < _items.size(); i++) {
                        JSONObject dest_info = _items.get(i);
                        if (dest_info.getString("title").equals(obj.getString("title")))
                            return i;
                    }
                }

                return -1;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        } catch (Throwable throwable) {
            throw throwable;
        }

    }

    /**
     * Largest whole zoom level, capped at 15, at which both points fit in a map of width by height
     * pixels, taking 256 px as the world size at zoom 0. Each axis gives log2(mapPx / 256 /
     * fraction), and the smaller one wins. A longitude span of 0.1 degrees at width 268 gives
     * 268/256/(0.1/360) ≈ 3769 and log2 ≈ 11.88, so 11. Identical points make both fractions 0,
     * both zooms infinite, and the result 15.
     */
    public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int width, int height) {

        double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;

        double lngDiff = (northeast.longitude - southwest.longitude);
        // Swaps the operands when east minus west is not positive, so lngDiff is never negative.
        // The short way across 180 degrees is not taken: 179 and -179 give 358, not 2.
        if (!(lngDiff > 0)) {
            lngDiff = (southwest.longitude - northeast.longitude);
        }

        double lngFraction = (((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360);

        // latFraction is negative when the first point is south of the second, hence Math.abs.
        double laZoom = zoom(height, WORLD_PX_HEIGHT, Math.abs(latFraction));
        double lnZoom = zoom(width, WORLD_PX_WIDTH, lngFraction);

        int result = (int) Math.min(Math.min(laZoom, lnZoom), ZOOM_MAX);
        return result;
    }

    /**
     * Mercator y for a latitude, half of ln((1+sin)/(1-sin)), clamped to ±π and then halved; the
     * equator gives 0.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Base-2 log of the scale ratio, computed with natural logs divided by LN2.
     */
    private static double zoom(double mapPx, double worldPx, double fraction) {
        return Math.log(mapPx / worldPx / fraction) / LN2;
    }

    /**
     * World size in pixels at zoom 0, the highest zoom returned, and ln 2 for the base-2 logs
     * above.
     */
    final static double WORLD_PX_HEIGHT = 256;
    final static double WORLD_PX_WIDTH = 256;
    final static double ZOOM_MAX = 15.0;
    final static double LN2 = .693147180559945309417;

    /**
     * Reverse-geocodes a point, first through AppUtils.getGeoRoughAddress and, when that returns
     * null, through the Google Geocoding web API in Korean, returning the first result's
     * formatted_address. Returns null when there are no results or when the request or parsing
     * fails. It does network I/O and is called here only from the worker thread.
     */
    public String loadGeoAddress(double lati, double longi) {

        String geoRoughAddress = null;
        geoRoughAddress = AppUtils.getGeoRoughAddress(getContext(), lati, longi);
        if (geoRoughAddress != null)
            return geoRoughAddress;

        String urlstr = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.6f,%.6f&sensor=true&language=ko";
        try {
            // Locale.US keeps '.' as the decimal point in the coordinates whatever the device
            // locale.
            String result = HttpUtils.requestSimpleHttpGet(String.format(Locale.US, urlstr, lati, longi));

            JSONObject resultjobj = new JSONObject(result);

            JSONArray results = resultjobj.getJSONArray("results");
            if (results.length() < 1)
                return null;

            String addr = results.getJSONObject(0).getString("formatted_address");

            return addr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Called when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Only logs; drawing uses the map that each PathLoadTask receives through its own
        // callback.
        if (getContext() != null)
            Log.d("DrivingList", "onMapReady @@@");
    }

    private void showLayoutNoData() {
        // Posted because callers run on the worker thread. It shows the no-data panel and hides
        // the list, and nothing in this class shows the list again.
        getOwnerHandler().post(new Runnable() {
            @Override
            public void run() {
                LinearLayout linearNoData = (LinearLayout) getRootView().findViewById(R.id.linear_nodata);
                linearNoData.setVisibility(View.VISIBLE);
                _recyclerView.setVisibility(View.GONE);
            }
        });
    }
}
