/*
 * Shows a vehicle's trip history for one day: a month calendar whose dots mark days with trips, a
 * summary panel, a list of that day's trips and their routes drawn on a Google map. Queries go
 * either to a remote HTTP API or to local methods of the bound ICruzplusService, chosen once in
 * onCreate from the app's read-only mode. The queries run on a support handler, and their results
 * are applied on the UI thread. onCreateView builds the list adapter, map and calendar;
 * onResumeOnCZRemote then reads session and vehicle ids once per view, installs the calendar
 * listeners and starts the month and day loads. A day load goes from loadTripData to
 * onTripDataLoadSuccess, which fills the list and calls updateMap to fetch missing paths and draw
 * them.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.LocationHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Implements OnMapReadyCallback so that onMapReady can keep the map. Until onMapReady runs, _gmap
 * is null and updateMap skips its clear.
 */
public class ScrFragHistoryPage2 extends CZCommonSingleScrFragment implements OnMapReadyCallback {
    /**
     * Initial camera center, used at zoom 10 in onMapReady before any trip bounds are known.
     */
    public static final LatLng SEOUL = new LatLng(37.56621, 126.9779);


    /**
     * Text color that MinMaxDayDecorator applies to days outside the selectable range, parsed with
     * Color.parseColor on each decorate call.
     */
    private static final String UNSELECTABLE_COLOR = "#66000000";

    private MaterialCalendarView _calendarView;
    /**
     * Built with an empty set in buildCalendarView; onCalendarViewMonthChanged later replaces its
     * dates on the UI thread.
     */
    private EventDecorator _calendarDotDecorator;


    /**
     * Static switch for the trip-count card and its separator; while it is false, onCreateView
     * hides both.
     */
    private static boolean SHOW_TRIP_DIGEST_MORE = false;
    /**
     * Backing list shared with the adapter. onTripDataLoadSuccess clears and refills it on the UI
     * thread, and updateMap adds a path key to the same JSONObjects.
     */
    private ArrayList<JSONObject> _contentItemList;
    private ArrayAdapter<JSONObject> _contentItemListViewAdapter;
    private ListView _contentItemListView;
    private GoogleMap _gmap;
    private View _rootView;

    /**
     * Created in onCreateView, then destroyed and nulled in onDestroyView. The background loaders
     * treat a null here as a sign that the view is gone.
     */
    private SafeDialogHelper _safeDialogHelper = null;
    /**
     * Static switch for the verbose Log.e traces.
     */
    private static boolean _trace = false;


    private final boolean _electric = false;
    /**
     * When true, the month and day queries use the remote API with the user session; when false,
     * they use local service methods.
     */
    boolean _queryToServer = false;
    boolean _readonlyMode = false;
    /**
     * Parses a trip's sdate, which has 14 digits from year down to seconds.
     */
    private final SimpleDateFormat _datetime_fullFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Start and end time of a trip row: an am/pm marker plus a 12-hour clock.
     */
    private final SimpleDateFormat _datetime_hourmin = new SimpleDateFormat("aa hh:mm");
    /**
     * Cost format with grouping and no decimals: 12345.6 shows as 12,346.
     */
    private final DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    boolean _firstInited = false;


    /**
     * Runs the network and local queries off the UI thread; created in onCreate and destroyed in
     * onDestroy.
     */
    private Handler _supportHandler;

    /**
     * Read in onResumeOnCZRemote. These stay null until then, or if the read fails, and are sent
     * as they are in query params.
     */
    private String _vmsusersession = null;
    private String _geniesessionID = null;
    private String _vehicleID = null;
    private String _vaccessKey = null;
    private String _domain = null;
    /**
     * Day format for query params, fixed to Locale.US so the digits are ASCII whatever the device
     * locale.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Parses the tripdate values of the month count result.
     */
    private SimpleDateFormat _sqldateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Device locale string, sent with path requests in readPath.
     */
    private String _localeStr = "";

    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private SQLiteDBConnection _dbCon;

    public ScrFragHistoryPage2()
    {
    }

    /**
     * Runs before onCreateView, so the list, handler and query mode are ready when the adapter and
     * calendar are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_secondary);

        _contentItemList = new ArrayList<JSONObject>();
        _supportHandler = ThreadHelper.createSupportHandler(0);
        _firstInited = false;
        // Both flags take the app's read-only mode, so in read-only mode the data comes from the
        // server API.
        _queryToServer = _readonlyMode = ((CZApplication)getActivity().getApplication()).isAppReadonlyMode();

        _dbCon = new SQLiteDBConnection();
        _dbCon.open(getContext(), "czlocaldata.db", true);
    }

    @Override
    public void onDestroy() {
        _contentItemList = null;
        _contentItemListViewAdapter = null;
        _contentItemListView = null;
        _gmap = null;
        _rootView = null;
        _calendarView = null;
        // Close errors are ignored so the handler is still destroyed and super.onDestroy still
        // runs.
        if(_dbCon != null) {
            try{
                _dbCon.close();
            }catch (Exception e) {}
            _dbCon = null;
        }
        if(_supportHandler != null) {
            // The handler is destroyed after the views are nulled; tasks already posted check for
            // null views before drawing.
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Converts Calendar's zero-based month to the one-based month that CalendarDay.from expects,
     * so MONTH 0 becomes month 1.
     */
    private CalendarDay toCalendarDay(Calendar c)
    {
        return CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Limits selection to the last 60 days up to today, sets a year-and-month title and installs
     * both decorators. The dot set starts empty and is filled by the month query.
     */
    public void buildCalendarView(  ) {
        Calendar startCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        startCal.add(Calendar.DAY_OF_MONTH, -60); // 처음 2달 이전
        // Truncating the time makes the minimum the start of that day.
        AppHelper.truncateTime(startCal);

        HashSet<CalendarDay> events = new HashSet<>();

        CalendarDay today = CalendarDay.today();
        // Today is selected here, but the matching day load only starts later from
        // onResumeOnCZRemote.
        _calendarView.setSelectedDate(today);


        // The range is committed in one edit, so the minimum and maximum take effect together,
        // with position caching off.
        _calendarView.state()
                .edit()
                .isCacheCalendarPositionEnabled(false)
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .setMinimumDate(toCalendarDay(startCal))
                .setMaximumDate(toCalendarDay(currentCal))
                .commit();

        _calendarView.setDynamicHeightEnabled(true);

        _calendarView.setPadding(0,-20,0,30);

        TitleFormatter titleFormatter = new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                // Formats the title from the day's LocalDate with a year-and-month pattern.
                return day.getDate().format(DateTimeFormatter.ofPattern("yyyy년 M월"));
            }
        };
        _calendarView.setTitleFormatter(titleFormatter);


        int color = getResources().getColor(R.color.red);

        // The events set is empty and the decorator copies it, so no dots show until a month query
        // result arrives.
        _calendarDotDecorator = new EventDecorator(getActivity(), color, events);

        _calendarView.addDecorator(_calendarDotDecorator);
        // Greys the days outside the range in the first and last allowed months.
        _calendarView.addDecorator(new MinMaxDayDecorator(toCalendarDay(startCal), toCalendarDay(currentCal)));
    }


    /**
     * Turns the one-based CalendarDay back into a Calendar at midnight, updates the header at once
     * and queues the day load 100 ms later on the support handler.
     */
    public void onCalendarViewDateSelected( CalendarDay calday )
    {
        Calendar cal = Calendar.getInstance();
        // CalendarDay months are one-based and Calendar months zero-based, so 1 is subtracted.
        cal.set(calday.getYear(),calday.getMonth()-1, calday.getDay());
        AppHelper.truncateTime(cal);

        updateDateTitle(cal);
        // The lambda captures cal. loadTripData moves it a day forward and back, so the calendar
        // ends on the same day.
        AppHelper.safePostRunOnHandler(_supportHandler, ()->{
            loadTripData(cal);
        }, 100);
    }

    /**
     * Runs on the support handler. It asks for the days with trips up to day 1 of the next month,
     * then hands the set to the dot decorator on the UI thread. JSON errors are only logged, while
     * I/O errors show an alert.
     */
    public void onCalendarViewMonthChanged( CalendarDay calday )
    {
        _supportHandler.post(()->{
            int calYear = calday.getYear();
            int calMonth = calday.getMonth();
            int calDay = calday.getDay();

            JSONArray allTripCounts = null;

            Calendar cal = Calendar.getInstance();
            // Day 1 of the shown month. endDate below is day 1 of the following month, so month 3
            // gives a range from day 1 of month 3 to day 1 of month 4.
            cal.set(calday.getYear(),calday.getMonth()-1, 1);
            AppHelper.truncateTime(cal);

            Date startDate = cal.getTime();

            cal.add(Calendar.MONTH, 1);
            Date endDate = cal.getTime();

            ICruzplusService iSvc = getIService();
            try {
                try {
                    _safeDialogHelper.showSafeLoadingDialog(getActivity().getString(R.string.alarmdlg_onloading), 1000);
                    // The server request starts 60 days before today rather than at the month
                    // start, and it sends the user session along with the vehicle id.
                    if(_queryToServer) {
                        Calendar scal = Calendar.getInstance();
                        scal.add(Calendar.DATE, -60);
                        AppHelper.truncateTime(scal);
                        scal.after(startDate);
                        Date queryStartDate = scal.getTime();
                        JSONObject params = new JSONObject();
                        params.put("sessionid", _vmsusersession)
                                .put("vehicleid", _vehicleID)
                                .put("startdate", _dateFormat.format(queryStartDate))
                                .put("enddate", _dateFormat.format(endDate));

                        String apiurl = "https://service.example/vms/api/g/qrtripcnts";
                        JSONObject result = VMSInvokeHelper.invokeJSONFun(apiurl, params);

                        // Only rescode 0 yields data. Any other code leaves allTripCounts null and
                        // the dots as they were.
                        if( result.optInt("rescode") == 0  )
                        {
                            allTripCounts = result.optJSONArray("data");
                        }


                        if(_trace) Log.e(TAG, "received qrtripcnts from SERVER:" + (allTripCounts != null ? allTripCounts.toString() : "null data"));

                    } else {
                        JSONObject params = new JSONObject();
                        params.put("vehicleid", _vehicleID)
                                .put("startdate", _dateFormat.format(startDate))
                                .put("enddate", _dateFormat.format(endDate));
                        JSONObject result = CZLocalMethodLib.invokeJSONMethod( "qrtripcnts", params, iSvc);
                        // optJSONArray gives null when data is missing, which also leaves the dots
                        // unchanged.
                        allTripCounts = result.optJSONArray("data");

                        if(_trace) Log.e(TAG, "received qrtripcnts from LOCAL:" + (result != null ? result.toString() : "null data"));
                    }
                } finally {
                    // the fragment view is gone once the dialog helper has been released
                    SafeDialogHelper helper = _safeDialogHelper;
                    // A return in finally also ends the task when the try block threw, so the
                    // catch clauses below don't run in that case.
                    if(helper == null) {
                        return;
                    }
                    helper.cancelSafeLoadingDialog();
                }

                if(allTripCounts != null)
                {
                    // A new set is filled here and handed to the decorator on the UI thread.
                    // invalidateDecorators is then needed to redraw.
                    HashSet<CalendarDay> results = new HashSet<>();
                    results.clear();
                    Calendar dayCal = Calendar.getInstance();

                    // Each tripdate becomes a one-based CalendarDay. An entry that fails to parse
                    // is logged and skipped, and the rest still count.
                    for(int _i = 0; _i < allTripCounts.length(); _i++) {
                        JSONObject item = allTripCounts.optJSONObject(_i);
                        try {
                            Date d =_sqldateFormat.parse(item.optString("tripdate"));
                            dayCal.setTime(d);
                            results.add(CalendarDay.from(dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH) + 1, dayCal.get(Calendar.DATE)));
                            if(_trace) Log.e(TAG, CalendarDay.from(dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH) + 1, dayCal.get(Calendar.DATE)).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Applied on the UI thread because the calendar reads the decorator while
                    // drawing. It is skipped if the view was destroyed in the meantime.
                    AppHelper.safeRunOnUiThread(getActivity(), ()->{
                        if(_calendarView == null) return;

                        // The whole set is replaced, so days from the previous month query lose
                        // their dots.
                        _calendarDotDecorator.dates = results;
                        _calendarView.invalidateDecorators();  // 기존 표시 제거
                    });
                }
            } catch (JSONException e) {
                // A JSON error ends the task with only a log entry, leaving the dots as they were.
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Shown through AppHelper because this code runs on the support handler, not the
                // UI thread.
                AppHelper.showSafeAlertDialog(getActivity(), getString(R.string.dlgtitle_err), String.format("월 데이터를 읽어들일 수 없습니다.(%s)", e.getMessage()));
                return;
            }

            return;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout.
        _rootView = inflater.inflate(R.layout.scr_newmain_frag_history2, container, false);

        // Attaches a debug tag with the part of TAG after its last dot.
        AppHelper.attachDbgNameTag(getActivity(), _rootView.findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));

        if( SHOW_TRIP_DIGEST_MORE) {
            _rootView.findViewById(R.id.tripcnt_cardview).setVisibility(View.VISIBLE);
            _rootView.findViewById(R.id.tripcnt_seperator).setVisibility(View.VISIBLE);
        }
        else {
            _rootView.findViewById(R.id.tripcnt_cardview).setVisibility(View.GONE);
            _rootView.findViewById(R.id.tripcnt_seperator).setVisibility(View.GONE);
        }


        // The map fragment comes from the inflated layout. getMapAsync calls onMapReady later, so
        // _gmap stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapfrag);

        mapFragment.getMapAsync(this);

        // Must exist before any load runs, because both loaders show and cancel their loading
        // dialog through it.
        _safeDialogHelper = new SafeDialogHelper(getActivity());

        // Adapter over _contentItemList; each row converts one trip's raw values for display.
        _contentItemListViewAdapter = new ArrayAdapter<JSONObject>(getContext() ,android.R.layout.simple_list_item_1, _contentItemList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject historyitem = _contentItemList.get(position);
                View rowView = convertView;
                // A recycled row is reused as it is, and every text field is overwritten below.
                if(rowView == null) {
                    rowView = inflater.inflate(R.layout.scr_newmain_frag_history_listitem_tripinfo, parent, false);
                }


                int no = historyitem.optInt("no", 0);
                int ts = historyitem.optInt("ts",0); // sec
                double fco = historyitem.optDouble("fco", 0D); // u
                double dist = historyitem.optDouble("dist",0D);   // m

                // Raw fco is divided by 1,000,000,000 and dist by 1000, giving the liter and km
                // values shown below.
                fco /= 1000000000;
                dist /= 1000;

                double avgspeed = 0;
                // A zero duration gives 0 instead of a division by zero. Otherwise km per second
                // is multiplied by 3600, so 12.5 km in 1800 s gives 25.0 km/h.
                if(ts == 0)
                    avgspeed = 0;
                else {
                    // km/h
                    avgspeed = dist / (double)ts * 60 * 60;
                }

                // Whole minutes, hours and days of ts, truncated: 3725 s gives 62 minutes, 1 hour
                // and 0 days.
                int tsMin =  ts / 60;
                int tsHour = tsMin  / 60;
                int tsDay =tsHour  / 24;

                Date starttime = null;
                try {
                    starttime = _datetime_fullFormat.parse(historyitem.optString("sdate"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The end time is the start time plus ts seconds, shown as a time range.
                Date endtime = new Date(starttime.getTime() + ts * 1000);
                String tsString;

                double fecy = 0;
                // Efficiency is km per liter, computed from the raw values and kept at 0 when fco
                // is 0. For example, 12500 m over an fco of 800,000,000 gives 15.6.
                if( historyitem.optDouble("fco",0) != 0 )  {
                    fecy = historyitem.optDouble("dist", 0) / 1000 / ( historyitem.optDouble("fco",0) / 1000000000D );
                }
                TextView txt_no = rowView.findViewById(R.id.txt_no);
                TextView txt_ts = rowView.findViewById(R.id.txt_ts);
                TextView txt_dis = rowView.findViewById(R.id.txt_dis);
                TextView txt_average_speed = rowView.findViewById(R.id.txt_average_speed);
                TextView txt_fueleffi = rowView.findViewById(R.id.txt_fueleffi);
                TextView txt_totalfuel = rowView.findViewById(R.id.txt_totalfco);

                // The number set in onTripDataLoadSuccess, counting down from the trip count.
                txt_no.setText(String.format("%d.",no));

                // Only the largest nonzero unit is shown. With 3725 s the hour branch gives 1
                // hour; the seconds themselves appear only under 60 s.
                if( tsDay > 0) {
                    tsString = String.format("%d일 이상", tsDay) ;
                } else if( tsHour > 0) {
                    tsString = String.format("%d시간 이상", tsHour);
                } else if( tsMin > 0 ) {
                    tsString = String.format("%d분간", tsMin);
                }
                else
                    tsString = String.format("%d초간", ts);

                txt_ts.setText(String.format("%s - %s (%s)", _datetime_hourmin.format(starttime), _datetime_hourmin.format(endtime), tsString) );
                txt_dis.setText(String.format("%.1f ㎞", dist));
                txt_average_speed.setText(String.format("%.1f ㎞/h", avgspeed));
                txt_fueleffi.setText(String.format("%.1f ㎞/ℓ", fecy));
                txt_totalfuel.setText(String.format("%.2fℓ", fco));



                return  rowView;
            }
        };

        _contentItemListView = _rootView.findViewById(R.id.listview);
        _contentItemListView.setAdapter(_contentItemListViewAdapter);
        _contentItemListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Opens the day trip viewer with a single JSON string extra named params. It holds a title
        // with the trip number, the start day, the tsid and the whole trip object.
        _contentItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                JSONObject item = (JSONObject)parent.getItemAtPosition(position);
                int no = item.optInt("no", 0);
                int ts = item.optInt("ts", 0); // sec
                double fco = item.optDouble("fco", 0D); // u
                double dist = item.optDouble("dist", 0D);   // m

                int tsday = ts/60/60/24;
                Date starttime = null;
                try {
                    starttime = _datetime_fullFormat.parse(item.optString("sdate"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date endtime = new Date(starttime.getTime() + ts * 1000);


                String datetitle =  String.format("운행기록 %d", no);
                Intent intent;

                intent = new Intent(getActivity(), ScrDayTripViewerActivity.class);
                try {
                    // toString carries the item's current keys, including no and any path that
                    // updateMap added. A JSONException skips starting the activity.
                    intent.putExtra("params", new JSONObject()
                            .put("title", datetitle)
                            .put("date",_dateFormat.format(starttime))
                            .put("tsid", item.optString("tsid"))
                            .put("tripdata", item)
                            .toString());
                    startActivity(intent);
                } catch (JSONException e) {
                }
            }
        });

        _calendarView = _rootView.findViewById(R.id.calview);
        // Runs last so that _calendarView is set; the listeners are attached later in
        // setupCalendarEventListener.
        buildCalendarView();
        return _rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Resets _firstInited so that the next resume with a new view repeats the setup. It also
     * releases the dialog helper, and background tasks that then find it null stop before touching
     * the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _firstInited = false;
        try{
            if(_safeDialogHelper != null) {
                _safeDialogHelper.cancelSafeLoadingDialog();
                _safeDialogHelper.destroy();
                _safeDialogHelper = null;
            }

        }catch(Exception e) {
        }
    }


    private void onDateSelectedOnHCalendar(Calendar date){
        _supportHandler.postDelayed(()->{
            loadTripData(date);
        }, 100);
    }

    /**
     * Runs on the UI thread with the day's result. A null summary shows zeros, and a null list
     * shows an empty list, a count of 0 and a cleared map.
     */
    private void onTripDataLoadSuccess(JSONObject summary, JSONArray list)
    {

        if(list != null) if(_trace) Log.e(TAG, "received : " + list.toString());
        updateSummaryItemView(summary != null ? summary : new JSONObject());

        int begin = 0, end = 0;
        _contentItemList.clear();

        int data_len = 0;
        if( list != null )
            data_len = list.length();
        end = data_len;

        TextView txt_tripcnt = _rootView.findViewById(R.id.txt_trip_count);
        if(txt_tripcnt != null)
            txt_tripcnt.setText(String.format("%d건", data_len));

        for( int i = begin; i < end; i++ )
        {
            // A non-object entry gives null here. The failed put is caught and logged, so that
            // entry is left out.
            JSONObject tripdata = list.optJSONObject(i);
            try {
                // Trips are numbered from the trip count down: with 5 trips the first is no 5 and
                // the last no 1, matching the marker numbers in updateMap.
                tripdata.put("no", end - i);
                _contentItemList.add(tripdata);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        _contentItemListViewAdapter.notifyDataSetChanged();

        // Called after notifyDataSetChanged so that it works on the new rows.
        AppHelper.updateListViewHeightBasedOnChildren(_contentItemListView);
        long begin_time = System.currentTimeMillis();
        // updateMap only clears the map and posts work here. The time logged below therefore
        // covers the clear and the posting, not the path reads or the drawing.
        updateMap(list);
        long elapsed = System.currentTimeMillis() - begin_time;
        Log.e(TAG, String.format("update map, time elasped :%dms", elapsed));
    }



    /**
     * Fills the summary panel from raw totals. A ts of 3725 gives 1 hour, 2 minutes and 5 seconds,
     * shown as 1:2'5" without zero padding.
     */
    private void  updateSummaryItemView(JSONObject summary) {
        int ts = summary.optInt("ts",0); // sec
        int ts_minutes = (ts / 60) % 60;

        int ts_hours = (ts/ 60) / 60;
        double money = summary.optDouble("cost", 0);
        // Same scaling as the list rows: fco divided by 1,000,000,000 and dist by 1000.
        double fco = summary.optDouble("fco", 0) /1000000000D;   // u
        double dist = summary.optDouble("dist", 0) / 1000D;   // m
        double avgspeed = 0;
        if(ts == 0)
            avgspeed = 0;
        else {
            // km/h
            avgspeed = dist / ((double) ts) * 60 * 60;
        }

        double fecy = 0;
        // fecy stays 0 when no fuel was used, avoiding a division by zero.
        if( fco != 0 )  {
            fecy = dist / fco;
        }
        int ts_second = ts % 60;

        TextView money_txt = _rootView.findViewById(R.id.diriving_cost);
        TextView dis_txt = _rootView.findViewById(R.id.diriving_distance);
        TextView fe_txt = _rootView.findViewById(R.id.diriving_fuelefficency);
        TextView fuelused_txt = _rootView.findViewById(R.id.diriving_fco);
        TextView avgspd_txt = _rootView.findViewById(R.id.driving_avgspd);
        TextView ts_txt = _rootView.findViewById(R.id.diriving_ts);
        // Only the cost view is checked for null; the other views are expected to be in the
        // layout.
        if(money_txt != null)
            money_txt.setText(String.format("%s", _decimalFormat.format(money)));
        dis_txt.setText(String.format("%.1f", dist));
        fe_txt.setText(String.format("%.1f", fecy));
        fuelused_txt.setText(String.format("%.2f", fco));
        avgspd_txt.setText(String.format("%.1f", avgspeed));
        ts_txt.setText(String.format("%d:%d'%d\"", ts_hours, ts_minutes, ts_second));
    }

    /**
     * Fills the day header with month, day and weekday. It returns without change when the view or
     * header is missing or when cal is null.
     */
    private void updateDateTitle(Calendar cal) {
        if( _rootView == null ) return;

        TextView headTitleFromHistory = _rootView.findViewById(R.id.txt_date);
        // E takes the weekday name from the default locale.
        SimpleDateFormat dateFormatOfTitle = new SimpleDateFormat("M월 d일 E요일");

        if( headTitleFromHistory == null ) return;

        if (cal == null)
        {
            Log.e(TAG, "!!!! calendar can't be null ");
            return;
        }
        Date date = cal.getTime();
        headTitleFromHistory.setText(dateFormatOfTitle.format(date));
    }


    /**
     * Called once per view from onResumeOnCZRemote. Selecting a day starts the day load, and
     * paging to another month reloads the dots for that month.
     */
    private void setupCalendarEventListener()
    {
        this._calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                onCalendarViewDateSelected(date);

                // The selected date is read again only for the trace log. An exception here is
                // logged and doesn't affect the load already queued.
                try {
                    int year  = widget.getSelectedDate().getYear();
                    int month = widget.getSelectedDate().getMonth();
                    int day = widget.getSelectedDate().getDay();

                    if(_trace) Log.e(TAG, "" + year + "년 " + month + "월 " + day + "일");
                } catch (Exception e) {
                    // no any selection
                    e.printStackTrace();
                }
            }

        });
        this._calendarView.setOnMonthChangedListener((widget, date) -> {
            onCalendarViewMonthChanged(date);
        });
    }


    @Override
    public void onResumeOnCZRemote(ICruzplusService iSvc) {
        super.onResumeOnCZRemote(iSvc);

        // Setup once per view. The session and vehicle ids must be read before the first month and day
        // queries, which send them. A failure is only logged and the ids stay null.
        if (!_firstInited) {
            try {
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iSvc, "geniesession", null);
                _vmsusersession = CarCloudAppSupporter.getSyncedUserStringPropValue(iSvc, "usersession", null);
                _vehicleID = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iSvc, "vehicleid", null);
                _vaccessKey = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iSvc, "vaccesskey", null);
                _domain = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iSvc, "domain", null);

                _localeStr = getResources().getConfiguration().locale.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listeners go on after the ids above are read, and the loads for today are then
            // started directly below.
            setupCalendarEventListener();

            _calendarView.setSelectedDate(CalendarDay.today());
            _calendarView.setCurrentDate(CalendarDay.today());

            onCalendarViewMonthChanged(CalendarDay.today());
            onCalendarViewDateSelected(CalendarDay.today());

            // Set only after the calls above so that a later resume with the same view skips them;
            // onDestroyView clears it.
            _firstInited = true;
        }
    }

    /**
     * Keeps the map for updateMap and shows the initial view. Gestures are turned off, so touches
     * don't pan or zoom the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        _gmap = googleMap;
        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10.0f));


        _gmap.getUiSettings().setAllGesturesEnabled(false);
        _gmap.getUiSettings().setMyLocationButtonEnabled(true);

        // Scrolls the page back to the top. Any failure, such as a missing view or a different
        // view type, is ignored.
        try{
            ((NestedScrollView)_rootView.findViewById(R.id.nestedScrollView)).scrollTo(0, 0);
        }catch (Exception e){}

    }


    /**
     * Runs on the support handler. It queries one day's trips and summary, then passes both to
     * onTripDataLoadSuccess on the UI thread. The calendar passed in is moved forward a day to
     * build date2 and then back, so callers see it unchanged.
     */
    public void loadTripData(Calendar calendar) {
        Date date1 = calendar.getTime();
        calendar.add(Calendar.DATE, 1);
        Date date2 = calendar.getTime();
        calendar.add(Calendar.DATE, -1);

        JSONArray querylistarray = null;
        JSONObject summaryObj = null;
        ICruzplusService iSvc = getIService();
        try {
            try {
                _safeDialogHelper.showSafeLoadingDialog(getActivity().getString(R.string.alarmdlg_onloading), 300);
                // Server path: a single request returns both the summary and the trip list for
                // querydate.
                if (_queryToServer) {
                    JSONObject params = new JSONObject();
                    params.put("sessionid", _vmsusersession)
                            .put("vehicleid", _vehicleID)
                            .put("querydate", _dateFormat.format(date1))
                            .put("withsummary", 1);

                    long beginTime = System.currentTimeMillis();
                    String apiurl = "https://service.example/vms/api/g/qrtrips";
                    if (_trace) {
                        Log.e(TAG, String.format("request qrtrips to server (%s) with %s", apiurl, params.toString()));
                    }

                    JSONObject result = VMSInvokeHelper.invokeJSONFun(apiurl, params);
                    // With tracing on, a result without data counts as 0 trips.
                    if (_trace) {
                        int size = 0;
                        if (result.has("data"))
                            size = result.optJSONArray("data").length();
                        Log.e(TAG, String.format("received qrtrips from vms server (%dms): %d trip cnt", System.currentTimeMillis() - beginTime, size));
                        Log.e(TAG, result.toString());
                    }


                    // Any rescode other than 0 leaves both values null, which
                    // onTripDataLoadSuccess shows as an empty day.
                    if (result.optInt("rescode") == 0) {
                        if (result.has("summary")) {
                            summaryObj = result.optJSONObject("summary");
                        } else {
                            summaryObj = new JSONObject();
                        }
                        querylistarray = result.optJSONArray("data");
                    }


                } else {
                    JSONObject params = new JSONObject();
                    // Local path: two calls over the range from date1 to the next day. qrth with
                    // summary set gives the summary, then qrigth without it gives the trip list in
                    // ighs.
                    params.put("vehicleid", _vehicleID).put("summary", "1")
                            .put("startdate", _dateFormat.format(date1)).put("enddate", _dateFormat.format(date2));

                    JSONObject histResult = CZLocalMethodLib.invokeJSONMethod("qrth", params, iSvc);
                    if (_trace)
                        Log.e(TAG, "received qrth from local:" + (histResult != null ? histResult.toString() : "null data"));

                    // summary is removed so that the second call gets only the vehicle and the
                    // date range.
                    params.remove("summary");
                    JSONObject listResult = CZLocalMethodLib.invokeJSONMethod("qrigth", params, iSvc);
                    if (_trace)
                        Log.e(TAG, "received qrigth from local:" + (listResult != null ? listResult.toString() : "null data"));

                    if (histResult.has("summary"))
                        summaryObj = histResult.optJSONObject("summary");
                    else
                        summaryObj = new JSONObject();

                    querylistarray = listResult.optJSONArray("ighs");


                }
            } finally {
                // the fragment view is gone once the dialog helper has been released
                SafeDialogHelper helper = _safeDialogHelper;
                if (helper == null) {
                    return;
                }
                helper.cancelSafeLoadingDialog();
            }

            // The results are copied to effectively final locals for the lambda. The UI-thread
            // check of _rootView skips the update when the view was destroyed after the post.
            if(_rootView != null && getActivity() != null) {
                JSONObject summaryObjTarget = summaryObj;
                JSONArray querylistTarget = querylistarray;

                getActivity().runOnUiThread(()-> {
                    if(_rootView == null) return;
                    onTripDataLoadSuccess(summaryObjTarget, querylistTarget);
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Also covers I/O failures of the local calls, since both branches share this catch.
            AppHelper.showSafeAlertDialog(getActivity(), getString(R.string.dlgtitle_err), String.format("서버로 부터 데이터를 읽어들일 수 없습니다."));
            return;
        }


    }


    /**
     * Gets one trip's path points, first from the local method qrhspath, then from the server at
     * cfg.query_addr if that array is empty. Any exception ends with an empty array, so callers
     * always get a non-null array.
     */
    private JSONArray readPath(String tripid) throws JSONException, CZWebMethod.InvokeFailException {
        JSONArray pathdata;
        // These params go to the local call. The server call reuses the same object, with reqid
        // and a nested params object added.
        JSONObject params = new JSONObject().put("usersession", _geniesessionID)
                .put("vehicleid", _vehicleID)
                .put("locale", _localeStr)
                .put("tsid", tripid).put("interval", 10);

        ICruzplusService iSvc = getIService();
        try {
            JSONObject resultItem = CZLocalMethodLib.invokeJSONMethod("qrhspath", params, iSvc);
            // getJSONArray throws when hspath is missing. The outer catch then returns an empty
            // array without making the server request.
            pathdata = resultItem.getJSONArray("hspath");

            if (pathdata == null || pathdata.length() == 0) {
                // not stored locally, read it from the server
                try {
                    long beginTime = System.currentTimeMillis();
                    // The host comes from the service config on each call; a RemoteException here
                    // is caught below.
                    String apiUrl = "https://" + iSvc.getCfgStringProperty("cfg.query_addr") + "/v21/vrecords.json.jsp";
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(tripid);
                    params.put("reqid", "pathdata").put("params", new JSONObject().put("usersession", _geniesessionID)
                            .put("vehicleid", _vehicleID)
                            .put("vaccesskey", _vaccessKey)
                            .put("tsids", new JSONArray(list)));

                    if (_trace) {
                        Log.e(TAG, String.format("request pathdata to server (%s) with %s", apiUrl, params.toString()));
                    }

                    JSONObject result = GenieMethodInvokeHelper.invokeJSONMethod(apiUrl, params);
                    // resultItem changes only when the request succeeds. After a caught invoke or
                    // remote error it still holds the local result, so the lookup below throws
                    // into the outer catch and gives an empty array.
                    resultItem = result;
                    if (_trace) {
                        int size = 0;
                        if (result.has("pathdata"))
                            size = result.optJSONArray("pathdata").length();
                        Log.e(TAG, String.format("received pathdata from server (%dms): %d trip cnt", System.currentTimeMillis() - beginTime, size));
                        Log.e(TAG, result != null ? result.toString() : "no pathdata");
                    }

                } catch (GenieMethodInvokeHelper.GenieMethodInvokeError genieMethodInvokeError) {
                    genieMethodInvokeError.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                pathdata = resultItem.getJSONArray("pathdata");
            }

        } catch (Exception e) {
            e.printStackTrace();
            pathdata = new JSONArray();
        }

        return pathdata;
    }




    /**
     * Clears the map on the calling thread. On the support handler it then reads a path for each
     * trip that lacks one and stores it in the trip object under path, and finally draws on the UI
     * thread. Because the key stays, a later call with the same objects skips those reads.
     */
    public void updateMap(JSONArray data_list) {
        if(_gmap != null)
            _gmap.clear();

        // Built here but run only after all path reads, on the UI thread.
        Runnable uiRunner = ()->{
            LatLngBounds.Builder mfLatLngBounds = new LatLngBounds.Builder();

            int cnt = 0;
            int itemCount = 0;
            if( data_list != null )
                itemCount = data_list.length();

            try {
                for (int i = 0; i < itemCount; i++) {
                    JSONArray pathlist = data_list.optJSONObject(i).optJSONArray("path");
                    if (pathlist == null || pathlist.length() == 0)
                        continue;


                    // makePolyLine also receives the bounds builder, which the camera step below
                    // uses.
                    PolylineOptions lineOption = ScrFragHistoryPageHelper.makePolyLine(getContext(), pathlist, mfLatLngBounds);

                    // cnt counts path points over all trips, including trips whose polyline came
                    // back null.
                    cnt += pathlist.length();

                    if (lineOption != null) {
                        try {
                            _gmap.addPolyline(lineOption);
                            // The marker number itemCount - i matches the trip's no from
                            // onTripDataLoadSuccess.
                            ScrFragHistoryPageHelper.addMarker(_gmap, getActivity(), itemCount - i, pathlist);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // LatLngBounds.Builder.build throws IllegalStateException when no point was included.
            // Returning here keeps the camera where it was when no trip has a path.
            if( cnt == 0 ) {
                return;
            }

            try {

                LatLngBounds latLngBounds = mfLatLngBounds.build();

                if (_gmap == null) return;

                // Under the 300 threshold of LocationHelper.boundsLessThen, the camera centers at
                // zoom 17. Otherwise it fits the bounds with 100 px padding, animated over 1000
                // ms.
                if (LocationHelper.boundsLessThen(latLngBounds, 300)) {
                    _gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), 17.0f));
                } else {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100);
                    _gmap.animateCamera(cu, 1000, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // readPath calls local and remote services, so the reads run here. A JSON or invoke error
        // stops the loop, and trips read so far keep their paths.
        _supportHandler.post(() -> {
            long beginTime = System.currentTimeMillis();
            int cnt = 0;
            if( data_list != null )
                cnt = data_list.length();
            try {
                for (int i = 0; i < cnt; i++) {
                    JSONObject item = data_list.optJSONObject(i);
                    String tripId = item.optString("tsid", "00");
                    // Trips that already hold a path key, for example from an earlier call, aren't
                    // read again.
                    if( !item.has("path")) {
                        item.put("path", readPath(tripId));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (CZWebMethod.InvokeFailException e) {
                e.printStackTrace();
            }


            long elapsed = System.currentTimeMillis() - beginTime;
            Log.e(TAG, String.format("read path by tsid, elasped %d ms ", elapsed));
            // Drawing waits until every read is done and uses the activity current at that moment.
            AppHelper.safeRunOnUiThread(getActivity(), uiRunner);
        });
    }


    /**
     * Greys days past the maximum day in the maximum's month and days before the minimum day in
     * the minimum's month. Only month and day numbers are compared, not years.
     */
    public class MinMaxDayDecorator implements DayViewDecorator {

        CalendarDay _minDay;
        CalendarDay _maxDay;


        public MinMaxDayDecorator( CalendarDay minDay, CalendarDay maxDay )
        {
            _minDay = minDay;
            _maxDay = maxDay;
        }

        @Override
        public  boolean shouldDecorate(final CalendarDay day) {
            // With a minimum on day 10 of month 1 and a maximum on day 11 of month 3, days 12
            // onward of month 3 and days 1 to 9 of month 1 are greyed.
            if( day.getMonth() == _maxDay.getMonth() ) {
                if( day.getDay() > _maxDay.getDay() )
                    return true;
            }

            if( day.getMonth() == _minDay.getMonth() ) {
                if( day.getDay() < _minDay.getDay() )
                    return true;
            }
            return false;
        }

        @Override
        public void decorate(final DayViewFacade view) {
                // Each decorated day gets a new span in the unselectable color.
                int color = Color.parseColor(UNSELECTABLE_COLOR);
                final ForegroundColorSpan span  = new ForegroundColorSpan(color);
                view.addSpan(span);
        }
    }

    /**
     * Decorate several days with a dot
     */
    public class EventDecorator implements DayViewDecorator {

        /**
         * Dot color. A value of 0 makes CustomDotSpan keep the paint's own color.
         */
        int color;
        /**
         * The days that get a dot. onCalendarViewMonthChanged replaces this set as a whole on the
         * UI thread.
         */
        HashSet<CalendarDay> dates;
        Context context;

        public EventDecorator(Context context, int color, HashSet<CalendarDay> dates) {
            this.context = context;
            this.color = color;
            // The constructor copies the set, so later changes to the caller's set don't show
            // here.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Relies on CalendarDay equality by date, so days rebuilt from query results match the
            // calendar's own days.
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {

            // A radius of 3 dp converted to pixels, using the fragment's context rather than the
            // stored one.
            float radius = AppHelper.convertDpToPx(getContext(), 3.0f);
            view.addSpan(new CustomDotSpan(radius, this.color));
        }
        /**
         * Overrides the drawing of DotSpan so the dot's position and color are set here.
         */
        public class CustomDotSpan extends DotSpan {

            float radius;

            public CustomDotSpan(float radius, int color) {
                super(radius, color);

                this.radius = radius;
            }

            @Override
            public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineno) {
                int oldColor = paint.getColor();
                if(EventDecorator.this.color != 0)  {
                    paint.setColor(EventDecorator.this.color);
                }
                // The dot is centered horizontally in the day cell, with its center two radii
                // below the text bottom. The old paint color is restored so the day text keeps its
                // color.
                canvas.drawCircle((left + right) / 2 , bottom + 2 * this.radius, this.radius, paint);
                paint.setColor(oldColor);
            }
        }
    }
}
