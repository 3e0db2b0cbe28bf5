/*
 * Shows one day of a vehicle's trip history: a date strip and date picker limited to the last six
 * months, a summary panel, a list of trips and their routes on a map. Picking a date posts a
 * delayed request on a support-handler thread. That request fetches a day summary and a trip list,
 * either through the local service or from the cloud server, and attaches route points to each
 * trip. The results go back to the UI thread, which fills the summary views, the list adapter and
 * the map. The selected day lives in one shared Calendar that the strip, the picker and the
 * "today" button all write to.
 */
package com.miletec.carcloud.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the map callback, it implements ReclickListener, whose handler at the end does nothing.
 */
public class ScrFragHistoryPage extends CZCommonSingleScrFragment implements OnMapReadyCallback, ReclickListener {

    /**
     * Shows the loading dialog during a query. It is created in onCreateView and destroyed and
     * cleared in onDestroyView, so requests read it into a local and null-check it.
     */
    private SafeDialogHelper _safeDialogHelper = null;
    /**
     * When false, the default, both queries go to the local service through CZLocalMethodLib. When
     * true, they go to the cloud server, with the vehicle access key and domain added.
     */
    boolean _queryServer = false;

    /**
     * A negative month offset. Adding it to today gives the earliest selectable day, six months
     * back, for both the date strip and the date picker.
     */
    private static final int AVAILABLE_QUERY_MONTH = -6;
    private View _rootView;
/**
 * Backing list for the adapter, holding one JSON trip per row. It is cleared and refilled in place
 * so the adapter's reference stays valid.
 */
private ArrayList<JSONObject> _contentItemList;
    private ArrayAdapter<JSONObject> _contentItemListViewAdapter;
    private ListView _contentItemListView;
    private GoogleMap _gmap;
    private HorizontalCalendar _horizontalCalendar;
    private Calendar _queryAvailableStartCalendar;
    private Calendar _queryAvailableEndCalendar;
    /**
     * The single selected day, shared by the strip listener, the date picker, the today button and
     * the first load. Writers mutate it rather than replace it.
     */
    private Calendar _thisSelectedDayCalendar;
    private Handler _supportHandler;
    private boolean _electric = false;
    /**
     * Parses each trip's "sdate" start timestamp, which has seconds precision.
     */
    private final SimpleDateFormat _datetime_fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Formats a trip's start and end times as hour:minute in its list row.
     */
    private final SimpleDateFormat _datetime_hourmin = new SimpleDateFormat("HH:mm");
    /**
     * Thousands-grouped whole numbers, used for the cost figure.
     */
    private final DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    /**
     * Guards the credential load and the initial query in onResumeOnCZRemote.
     */
    boolean _firstLoad = true;
    /**
     * Session, vehicle, access-key and domain values read from the service on first resume. They
     * stay null if that read throws.
     */
    private String _geniesessionID = null;
    private String _vehicleID = null;
    private String _vaccessKey = null;
    private String _domain = null;

    /**
     * Day-precision format for the request's startdate/enddate and sdate/edate values. Locale.US
     * keeps the digits ASCII whatever the device locale is.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /////////////////////////////////////////////////////////////////
    // override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repaints the status bar in the secondary background color while this screen is shown.
        ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_secondary);
        _contentItemList = new ArrayList<>();
        // Creates the background handler that runs requestUpdateTripData, so network and service
        // calls stay off the UI thread.
        _supportHandler = ThreadHelper.createSupportHandler();
    }

    @Override
    public void onDestroy() {
        // Clears references so the destroyed fragment holds no views, map or data.
        _contentItemList = null;
        _contentItemListViewAdapter = null;
        _contentItemListView = null;
        _gmap = null;
        _rootView = null;
        _horizontalCalendar = null;
        _queryAvailableStartCalendar = null;
        _queryAvailableEndCalendar = null;
        _thisSelectedDayCalendar = null;

        // Stops the support handler's thread; a request posted but not yet run is dropped with it.
        if(_supportHandler!=null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.scr_newmain_frag_history, container, false);
        // Tags the frame with the simple class name, taken as the part of TAG after its last dot.
        AppHelper.attachDbgNameTag(getActivity(), _rootView.findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));

        // get system now time
        _thisSelectedDayCalendar = AppHelper.truncateTime(Calendar.getInstance());
        // get system now time
        Calendar now = AppHelper.truncateTime(Calendar.getInstance());
        // Range start: today's midnight moved six months back. The end, set below, is today's
        // midnight, so future days can't be picked.
        _queryAvailableStartCalendar = AppHelper.truncateTime(Calendar.getInstance());
        _queryAvailableStartCalendar.add(Calendar.MONTH, AVAILABLE_QUERY_MONTH);
        _queryAvailableEndCalendar = AppHelper.truncateTime(Calendar.getInstance());

        AppHelper.attachDbgNameTag(getActivity(), _rootView.findViewById(R.id.linearLayout), TAG.substring(TAG.lastIndexOf('.') + 1));

        _rootView.findViewById(R.id.txt_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current time without truncating it. Selecting it in the strip moves the
                // strip to today; a load only follows through the strip's own date-selected
                // callback.
                _thisSelectedDayCalendar.setTime(new Date());
                if (_horizontalCalendar != null) {
                    _horizontalCalendar.selectDate(_thisSelectedDayCalendar, false);
                    _horizontalCalendar.refresh();
                }
            }
        });

        _rootView.findViewById(R.id.icon_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.MONTH is zero-based; the dialog takes it that way, and the log below
                // adds one for display.
                int year = _thisSelectedDayCalendar.get(Calendar.YEAR);
                int month = _thisSelectedDayCalendar.get(Calendar.MONTH);
                int day = _thisSelectedDayCalendar.get(Calendar.DAY_OF_MONTH);

                // No set-listener is passed. Instead, the date-changed listener below reacts to
                // the first change, closes the dialog and pushes the day into the strip, so the
                // dialog has no separate confirm step.
                final DatePickerDialog dpd = new DatePickerDialog(getActivity(), null, year, month, day);
                dpd.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                        _thisSelectedDayCalendar.set(year, month, day);
                        Log.e(TAG, String.format("change to %d/%d/%d", year, month + 1, day));
                        dpd.dismiss();
                        _horizontalCalendar.selectDate(_thisSelectedDayCalendar, true);
                        _horizontalCalendar.refresh();
                    }
                });
                // Limits the picker to the same six-month window as the strip.
                dpd.getDatePicker().setMinDate(_queryAvailableStartCalendar.getTimeInMillis());
                dpd.getDatePicker().setMaxDate(_queryAvailableEndCalendar.getTimeInMillis());
                dpd.setCustomTitle(null);
                dpd.show();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapfrag);
        // The map arrives later in onMapReady; until then _gmap is null and updateMap skips
        // clearing it.
        mapFragment.getMapAsync(this);

        _safeDialogHelper = new SafeDialogHelper(getActivity());

        // listview 소스 클래스 호출
        _contentItemListViewAdapter = new ArrayAdapter<JSONObject>(getContext(), android.R.layout.simple_list_item_1, _contentItemList ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent ) {
                // Rows read straight from _contentItemList rather than through getItem. Views are
                // reused through convertView.
                JSONObject jstrip = _contentItemList.get(position);

                View v = (convertView!=null)?convertView:inflater.inflate(R.layout.scr_newmain_frag_history_listitem_tripinfo, parent, false);

                int tripidx = jstrip.optInt("no",0);
                int tripts = jstrip.optInt("ts",0);
                // "fco" is scaled down by 1e9 into liters or kWh, and "dist" by 1000 from meters
                // into km.
                double tripfco = jstrip.optDouble("fco",0) / 1000000000.0;
                double tripdist = jstrip.optDouble("dist",0) / 1000.0;
                // km per second times 3600 gives km/h. For example, 30000 m over 1800 s gives 30 /
                // 1800 * 3600 = 60 km/h. A zero duration shows 0 instead of dividing by zero.
                double tripavgspd = tripts==0 ? 0 : (tripdist/(double)tripts)*60.0*60.0;
                // Whole minutes, hours and days of the duration. Only the largest non-zero unit is
                // shown: 5400 s gives min 90, hour 1, day 0, so the label is the one-hour form.
                int min = tripts / 60;
                int hour = min /60;
                int day = hour/24;
                //
                Date startDate = null;
                Date endDate = null;
                try {
                    startDate = _datetime_fullFormat.parse(jstrip.optString("sdate"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The end time is derived as start plus duration in milliseconds, not read from
                // the trip.
                endDate = new Date(startDate.getTime()+ tripts * 1000);
                double tripfuelefficient = 0;
                // Distance divided by consumption. For example, 30000 m and an fco of 2e9 give 30
                // km / 2 = 15 per liter or kWh. A zero fco leaves 0.
                if(jstrip.optDouble("fco",0)!=0) tripfuelefficient = (jstrip.optDouble("dist",0) / 1000.0) / (jstrip.optDouble("fco",0) / 1000000000.0);
                TextView txt_no = (TextView)v.findViewById(R.id.txt_no);
                TextView txt_ts = (TextView)v.findViewById(R.id.txt_ts);
                TextView txt_dis = (TextView)v.findViewById(R.id.txt_dis);
                TextView txt_averagespeed = (TextView)v.findViewById(R.id.txt_average_speed);
                TextView txt_fueleffi = (TextView)v.findViewById(R.id.txt_fueleffi);
                TextView txt_totalfco = (TextView)v.findViewById(R.id.txt_totalfco);

                // "no" is not server data; onTripDataLoadSuccess adds it as a reverse index.
                txt_no.setText(String.format("%d.", tripidx));
                txt_ts.setText(String.format("%s ~ %s (%s)", _datetime_hourmin.format(startDate), _datetime_hourmin.format(endDate),
                        day > 0 ? String.format("%d일",day) :
                        hour > 0 ? String.format("%d시간",hour) :
                        min  > 0 ? String.format("%d분",min):
                                String.format("%d초",tripts)
                ));
                txt_dis.setText(String.format("%.1f km", tripdist));
                txt_averagespeed.setText(String.format("%.1f km/h", tripavgspd));
                // Only the unit labels differ between electric and fuel vehicles; the numbers are
                // worked out the same way.
                if(_electric) {
                    txt_fueleffi.setText(String.format("%.1f km/kWh", tripfuelefficient));
                    txt_totalfco.setText(String.format("%.2fkWh", tripfco));
                } else {
                    txt_fueleffi.setText(String.format("%.1f km/ℓ", tripfuelefficient));
                    txt_totalfco.setText(String.format("%.2fℓ", tripfco));
                }


                return v;
            }
        };

        _contentItemListView = _rootView.findViewById(R.id.listview);
        _contentItemListView.setAdapter(_contentItemListViewAdapter);
        // Rows are display-only and can't be selected.
        _contentItemListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        return _rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Built before super's work, once onCreateView has made the calendars and the root view
        // the strip needs.
        initHorizontalCalender();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Closes any loading dialog still open before the helper is destroyed. Failures here
            // are ignored so teardown still finishes.
            if (_safeDialogHelper != null) {
                _safeDialogHelper.cancelSafeLoadingDialog();
                _safeDialogHelper.destroy();
                _safeDialogHelper = null;
            }
        } catch (Exception e) { }
    }

    private void initHorizontalCalender() {
        // A day-mode strip from six months back to today. Each cell shows the weekday above the
        // day number, and the selected day starts preselected.
        _horizontalCalendar = new HorizontalCalendar.Builder(getActivity(), R.id.calendarView)
                .range(_queryAvailableStartCalendar, _queryAvailableEndCalendar)
                .mode(HorizontalCalendar.Mode.DAYS)
                .configure()
                .formatTopText("EEE")
                .formatMiddleText("dd")
                .showTopText(true)
                .showBottomText(false)
                .textColor(getResources().getColor(R.color.color_text), getResources().getColor(R.color.colorAccent))
                .selectorColor(getResources().getColor(R.color.colorAccent))
                .sizeTopText(12)
                .sizeMiddleText(15)
                .end()
                .defaultSelectedDate(_thisSelectedDayCalendar)
                .build();

        // Sets the month/day header once for the initial day; later selections update it from the
        // listener.
        updateDateTitle(_thisSelectedDayCalendar);

        _horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // Copies the value into the shared Calendar instead of keeping the library's
                // instance.
                _thisSelectedDayCalendar.setTime(date.getTime());
                Log.e(TAG, "date selected  " + _thisSelectedDayCalendar.getTime());
                updateDateTitle(_thisSelectedDayCalendar);
                // Each selection, whether from a tap, the today button or the picker, schedules
                // its own query.
                onDateSelectedOnHCalendar(date);
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {
                super.onCalendarScroll(calendarView, dx, dy);
            }
        });
    }

    private void onDateSelectedOnHCalendar(final Calendar date) {
        // The clone fixes the requested day. Later changes to the caller's Calendar, such as the
        // shared selected day, can't alter a request still waiting its 100 ms.
        final Calendar day = (Calendar) date.clone();
        // 선택된 날짜의 트립 데이터를 잠시 후 요청한다.
        _supportHandler.postDelayed(()->{
            requestUpdateTripData(day);
        }, 100);
    }


    // 트립 데이터가 로드 됨을 통보한다.
    private void onTripDataLoadSuccess(Calendar startDate, JSONObject sumjs, JSONObject jsdata) {
        // The log is null-guarded, but the code below reads jsdata directly.
        if(jsdata!=null) Log.e(TAG, "received : " + jsdata.toString());


        updateSummaryItemView(sumjs);

        // Replaces the previous day's rows completely, so an empty or absent "ighs" array leaves
        // an empty list.
        _contentItemList.clear();
        JSONArray trips = jsdata.optJSONArray("ighs" );
        int totalcounts = trips!=null ? trips.length():0;
        for(int i=0;i<totalcounts;i++) {
            JSONObject jstrip = trips.optJSONObject(i);
            try {
                // 역순으로 번호를 매긴다.
                jstrip.put("no", totalcounts-i);
                _contentItemList.add(jstrip);
            } catch (Exception e) { e.printStackTrace(); }
        }

        _contentItemListViewAdapter.notifyDataSetChanged();
        // Recomputes the list's height from its rows after the data changes.
        AppHelper.updateListViewHeightBasedOnChildren(_contentItemListView);

        // Draws the routes from the same trip objects; paths attached in requestUpdateTripData are
        // reused there.
        updateMap(jsdata);
    }

    private void updateSummaryItemView(JSONObject js) {
        // Splits the total seconds. For example, 3725 s gives min 62 and sec 5, then hour 1 and
        // min 2, shown as 1 hour 2 minutes. Seconds are shown only when there is less than one
        // minute.
        int ts = js.optInt("ts",0);
        int min = ts / 60;
        int sec = ts  % 60;
        int hour = min / 60;
        min = min - (hour*60);
        double cost = js.optDouble("cost", 0);
        // The same 1e9 and 1000 scaling as in the list rows, so the totals match the row figures.
        double fco = js.optDouble("fco",0) / 1000000000;
        double distkm = js.optDouble("dist",0) / 1000;
        double avgSpeed = ts==0 ? 0 : (distkm/(double)ts)*60.0*60.0;
        double avgFuelEfficiency = fco == 0 ? 0 : distkm / fco;
        MultipleStyleTextView txtCost = _rootView.findViewById(R.id.diriving_cost);
        MultipleStyleTextView txtDistance = _rootView.findViewById(R.id.diriving_distance);
        MultipleStyleTextView txtFuelefficency = _rootView.findViewById(R.id.diriving_fuelefficency);
        MultipleStyleTextView txtFco = _rootView.findViewById(R.id.diriving_fco);
        MultipleStyleTextView txtavgspd = _rootView.findViewById(R.id.driving_avgspd);

        MultipleStyleTextView txtTs = _rootView.findViewById(R.id.diriving_ts);
        // The cost view may be absent from the layout, hence the null check. For electric vehicles
        // its whole row is hidden below.
        if(txtCost != null) txtCost.setText(String.format("%s원", _decimalFormat.format(cost)));
        txtDistance.setText(String.format("%.1fkm", distkm));
        if(_electric) {
            View vBill = _rootView.findViewById(R.id.layout_diriving_cost);
            if(vBill != null) vBill.setVisibility(View.GONE);

            txtFuelefficency.setText(String.format("%.1fkm/kWh", avgFuelEfficiency));
            txtFco.setText(String.format("%.2fkWh", fco));
        } else {
            txtFuelefficency.setText(String.format("%.1fkm/ℓ", avgFuelEfficiency));
            txtFco.setText(String.format("%.2fℓ", fco));
        }

        txtavgspd.setText(String.format("%.1fkm/h", avgSpeed));
        txtTs.setText(String.format("%s", hour> 0 ? String.format("%d시간%d분", hour, min):
                            ( min > 0 ? String.format("%d분", min) :
                                String.format("%d초",sec))
                ));
        Log.e(TAG, String.format("total: ts:%dsec fco:%.1fL distkm:%.1fkm " , ts, fco, distkm) );
    }

    private void updateDateTitle(Calendar cal) {
        TextView txt_month = (TextView) _rootView.findViewById(R.id.txt_month);
        TextView txt_day = (TextView) _rootView.findViewById(R.id.txt_day);
        Log.e(TAG, String.format("%b %s", txt_day==null, cal.getTime()));
        // Adds one because Calendar.MONTH is zero-based.
        txt_month.setText(String.valueOf(cal.get(Calendar.MONTH) + 1) + "월");
        txt_day.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "일");
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService iService) {
        super.onResumeOnCZRemote(iService);
        // Reads the session and vehicle values that every query needs, then loads the current
        // selected day.
        if(_firstLoad) {
            try {
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "geniesession", null);
                _vehicleID = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iService, "vehicleid", null);
                _vaccessKey = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iService, "vaccesskey", null);
                _domain = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iService, "domain", null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Goes through the same delayed, cloned path as a strip selection, so the load runs on
            // the support handler.
            onDateSelectedOnHCalendar(_thisSelectedDayCalendar);
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        _gmap = googleMap;
        // Starts centered on the app's Seoul point at zoom 10 until a day's routes move the
        // camera. Gestures are off, so the user can't pan or zoom the map.
        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(CZApplication.SEOUL, 10.0f));
        _gmap.getUiSettings().setAllGesturesEnabled(false);
        _gmap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Runs on the support-handler thread and makes two calls in order. First comes "qrth" with
     * summary=1 for the day totals. The same param object is then changed, dropping "summary" and
     * adding sdate/edate, and sent as "qrigth" for the trip list. Trips without a "path" get one
     * from readPath, and both replies are passed to the UI thread.
     */
    public void requestUpdateTripData(final Calendar date) {
        Date startDate = date.getTime();
        // date is the caller's Calendar, so it is moved
        // forward one day to read the end date and then moved back to leave the caller's value
        // unchanged. A day D queries startdate D to enddate D+1 in yyyyMMdd form.
        date.add(Calendar.DATE,1);
        Date endDate = date.getTime();
        date.add(Calendar.DATE,-1);

        // Service-level failures land in the RemoteException branch below and show an error alert.
        final ICruzplusService iservice = getIService();
        try {
             JSONObject jsparam = new JSONObject()
                     .put("usersession", _geniesessionID)
                     .put("vehicleid", _vehicleID)
                     .put("locale", getResources().getConfiguration().locale.toString())
                     .put("summary", "1")
                     .put("startdate", _dateFormat.format(startDate) )
                     .put("enddate", _dateFormat.format(endDate) )
                     ;
            try {
                 // 로딩 다이얼로그를 띄운다.
                SafeDialogHelper dialogHelper = _safeDialogHelper;
                if (dialogHelper != null) {
                    // Shown before any remote call and cancelled in the finally block, whether the
                    // queries succeed or throw.
                    dialogHelper.showSafeLoadingDialog(getActivity().getString(R.string.alarmdlg_onloading), 1000);
                }

                 JSONObject sumJsReq = jsparam;
                 JSONObject sumJsResp = null;
                 if(_queryServer) {
                     JSONObject method_params = new JSONObject()
                             .put("reqid", "qrth")
                             .put("params", jsparam.put("vaccesskey",_vaccessKey).put("domain",_domain))
                             ;
                     // The server address is built from the synced "cloudaddr" property and signed
                     // with the synced "vsskey" value.
                     String url = InvokeUtils.makeURL("https://", iservice.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp");
                     sumJsResp = VssHelper.invokeWebMethod(url, iservice.getSyncedServerStringProperty("servspec", "vsskey"), method_params);
                 } else {
                     sumJsResp = CZLocalMethodLib.invokeJSONMethod("qrth", sumJsReq, iservice);
                 }

                 // The trip-list query reuses the summary parameters. Only the summary flag is
                 // dropped and the day range is repeated under the sdate/edate keys.
                 jsparam.remove("summary");

                jsparam.put("sdate",_dateFormat.format(startDate));
                jsparam.put("edate",_dateFormat.format(endDate));

                 JSONObject jsreq = jsparam;
                 JSONObject jsresp = null;
                 if(_queryServer) {
                     JSONObject method_params = new JSONObject()
                             .put("reqid", "qrigth")
                             .put("params", jsparam.put("vaccesskey",_vaccessKey).put("domain",_domain))
                             ;
                     String url = InvokeUtils.makeURL("https://", iservice.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp");
                     jsresp = VssHelper.invokeWebMethod(url, iservice.getSyncedServerStringProperty("servspec", "vsskey"), method_params);
                 } else {
                     jsresp = CZLocalMethodLib.invokeJSONMethod("qrigth", jsreq, iservice);
                 }
                JSONArray ighs = jsresp != null ? jsresp.optJSONArray("ighs") : null;
                try {
                    // Fetching paths here, off the UI thread, means updateMap usually finds "path"
                    // already set and makes no calls itself. Trips that already carry a path are
                    // left alone.
                    for (int i = 0; ighs != null && i < ighs.length(); i++) {
                        JSONObject jstrip = ighs.optJSONObject(i);
                        if (jstrip != null && !jstrip.has("path")) jstrip.put("path", readPath(jstrip.optString("tsid", "00")));
                    }
                } catch (CZWebMethod.InvokeFailException e) {
                    e.printStackTrace();
                }
                final JSONObject jstripinfo = jsresp;
                final JSONObject jssummaryinfo = sumJsResp;
                 // The fragment may be detached before the reply arrives, so the root view is
                 // checked before posting and again inside the UI task.
                 if(_rootView!=null && getActivity()!=null) {
                     getActivity().runOnUiThread(()-> {
                         if(_rootView==null) return;
                         // The summary object sits under the "summary" key of the first reply.
                         onTripDataLoadSuccess(date, jssummaryinfo.optJSONObject("summary"), jstripinfo);
                     });
                 }
            } finally {
                if (_safeDialogHelper != null) {
                    _safeDialogHelper.cancelSafeLoadingDialog();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
            // Alerts report a service call failure apart from a server communication failure; JSON
            // errors are only logged.
            com.miletec.carcloud.utils.AppHelper.showSafeAlertDialog(getActivity(), getString(R.string.dlgtitle_err), String.format("서비스 질의에 실패 하였습니다(%s)", e.getMessage()));
        } catch (VssHelper.VssWebInvokeFailException | IOException e) {
            e.printStackTrace();
            com.miletec.carcloud.utils.AppHelper.showSafeAlertDialog(getActivity(), getString(R.string.dlgtitle_err), String.format("서버와 통신에 실패 하였습니다"));
        }

    }

    /**
     * Returns a trip's route points as a JSON array. It asks the local service ("qrhspath") first
     * and uses "pathdata" from the remote records endpoint only if that array is empty. Any
     * exception along the way gives an empty array, so callers get an array rather than an
     * exception.
     */
    private JSONArray readPath(String tsid) throws JSONException, CZWebMethod.InvokeFailException {
        JSONObject params = new JSONObject()
                .put("usersession",_geniesessionID)
                .put("vehicleid",_vehicleID)
                .put("locale", this.getResources().getConfiguration().locale.toString())
                .put("tsid",tsid)
                .put("reqcnt",0)
                ;
        ICruzplusService iservice = getIService();
        JSONArray hsdata = null;

        try {
            JSONObject jsreq = params;
            JSONObject jsresp = CZLocalMethodLib.invokeJSONMethod("qrhspath", jsreq, iservice);
            hsdata = jsresp.getJSONArray("hspath");
            if(hsdata==null || hsdata.length()==0){
                try {
                    ArrayList<String> tsids = new ArrayList<String>();
                    tsids.add(tsid);
                    // Reuses the local params object and adds reqid and a nested params object.
                    // The remote request asks for exactly one tsid, wrapped in an array.
                    JSONObject method_params = params
                            .put("reqid", "pathdata")
                            .put("params", new JSONObject()
                                    .put("usersession", _geniesessionID)
                                    .put("vehicleid", _vehicleID)
                                    .put("vaccesskey", _vaccessKey)
                                    .put("tsids", new JSONArray(tsids))
                            )
                            ;
                    // The records host comes from the service's "cfg.query_addr" setting.
                    jsresp = GenieMethodInvokeHelper.invokeJSONMethod("https://" + iservice.getCfgStringProperty("cfg.query_addr") + "/v21/vrecords.json.jsp", method_params);
                } catch (GenieMethodInvokeHelper.GenieMethodInvokeError genieMethodInvokeError) {
                    genieMethodInvokeError.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Reads "pathdata" from the remote reply; if that key is missing, the outer catch
                // turns it into an empty array.
                hsdata = jsresp.getJSONArray("pathdata");
            }
        } catch (Exception e) {
            e.printStackTrace();
            hsdata = new JSONArray();
        }

        return hsdata;
    }

    /**
     * Clears old overlays, then adds one polyline and a numbered marker per trip. The bounds
     * builder is passed to the polyline helper for each trip. If reading the trips throws, it
     * returns before moving the camera.
     */
    public void updateMap(JSONObject trips) {
        if(_gmap!=null) _gmap.clear();
        LatLngBounds.Builder tmpbound = new LatLngBounds.Builder();
        try {
            JSONArray jarrighs = trips.getJSONArray("ighs");
            int totalcounts = jarrighs.length();
            for(int i=0;i<totalcounts;i++) {
                JSONObject jstrip = jarrighs.optJSONObject(i);
                JSONArray hs = null;
                String tsid = jstrip.optString("tsid", "00");
                // Fetches a path only when the trip lacks one, and stores it in the trip so the
                // next redraw reuses it.
                if (jstrip.has("path") == false) {
                    hs = readPath(tsid);
                    jstrip.put("path", hs);
                } else hs = jstrip.getJSONArray("path");

                if (hs != null) {
                    PolylineOptions pld = ScrFragHistoryPageHelper.makePolyLine(getContext(), hs, tmpbound);
                    if(pld!=null) {
                        try {
                            _gmap.addPolyline(pld);
                            // Drawing errors for one trip are logged, and the loop goes on with
                            // the next trip.
                            ScrFragHistoryPageHelper.addMarker(_gmap, getActivity(), totalcounts-i, hs);// totalcounts-i : 트립 역순 번호 생성
                        } catch (Exception e){ e.printStackTrace(); }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // 포함된 좌표가 없으면 build()가 예외를 던진다.
            LatLngBounds bound = tmpbound.build();
            try {
                // Fits every collected point with 100 px of padding, animated over 1000 ms.
                CameraUpdate camupdate = CameraUpdateFactory.newLatLngBounds(bound, 100);
                if(_gmap==null) return;
                _gmap.animateCamera(camupdate, 1000, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) { }

    }

    /**
     * Nothing happens when this screen's tab is selected again.
     */
    @Override public void onReclicked() {

    }

}
