/*
 * Shows one recorded trip: a header with totals from the intent's "params" JSON, a map with the
 * route, and a list of line charts of sensor readings plotted against seconds into the trip.
 * onCreate parses the params, opens the local SQLite database and builds an anonymous adapter
 * subclass whose bind hooks fill the header, map and chart rows. When the remote service connects,
 * onResumeOnCZRemote reads account and vehicle properties once. It then runs loadTripData on a
 * background handler, which queries the snapshot rows (fetching them from the server into the
 * database when the local query returns null), builds the row descriptors and hands them to the UI
 * thread before the adapter is notified. A value picked on any chart is kept in
 * _highlightedValueTS, mirrored on every chart, and moves a vehicle marker on the map.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.LocationHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrDayTripViewerActivity extends CZCommonActivity implements OnMapReadyCallback {
    private static final boolean trace = false;
    private static final boolean AVAILABLE_QUERYDD_TOSERVER = true;
    /**
     * Passed to the adapter constructor in onCreate.
     */
    public static boolean SHOW_LISTITEM_SRC = false;

    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat _sqldateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses the trip's "startdate" and "enddate" strings; if they don't match this pattern, the
     * header fields that need them are left blank.
     */
    private SimpleDateFormat _sqlTripDatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the parsed start date for the header title; the weekday name comes from the default
     * locale.
     */
    private SimpleDateFormat _humanReadableDateFormat = new SimpleDateFormat("yyyy년 M월 d일 (E)");

    /**
     * Row descriptors shared with the adapter. They are added only on the UI thread, after loading
     * finishes, and the list is cleared and nulled in onDestroy.
     */
    private ArrayList<JSONObject> _data;
    /**
     * Opened in onCreate and closed in onDestroy; queried and written from the background
     * handler's thread in loadTripData.
     */
    private SQLiteDBConnection _dbCon;

    /**
     * Trip summary from the intent params ("tsid", "startdate", "enddate", "ts", "dist", "fco",
     * "path"); null when params has no "tripdata".
     */
    private JSONObject _tripdata;
    /**
     * One JSON object per driving-data sample, ordered by "ts", as returned by the query in
     * loadTripData. It stays null if there is no trip or no rows were obtained, and every chart
     * bind reads it.
     */
    JSONArray _snapshotData;

    //URL 생성을 위한 정보들.
    private String _geniesessionID = null;
    /**
     * Filled once in onResumeOnCZRemote; the vehicle ID, access key, domain, server key and cloud
     * address build the request in loadDDFromServer.
     */
    private String _vehicleID = null;
    private String _cloudAddr = null;
    private String _vaccessKey = null;
    private String _vsskey = null;
    private String _domain = null;
    private String _vehicleUID = null;

    // --- recyclerverview
    ScrDayTripViewerHelper.DayTripRecyclerViewAdapter _listAdapter;
    private RecyclerView _recyclerView;

    /**
     * Set in onMapReady; null until the map fragment reports ready, and again after onDestroy.
     */
    private GoogleMap _gmap;
    /**
     * The single marker for the highlighted position; updateMakerOnMap removes it before adding a
     * new one.
     */
    private Marker _mapVehiclePosMarker;

    // background handler for loading the trip data
    private Handler _supportHandler;

    /**
     * Keeps the property reads and the trip load in onResumeOnCZRemote to once per activity
     * instance, even though that callback can run on every resume.
     */
    boolean _firstInited;
    /**
     * Set in drawPathOnMap's finally block, whatever the outcome, so the route is drawn at most
     * once whether onMapReady or onBindMap reaches it first.
     */
    boolean _pathDrawed; //initial draw for the paths

    /**
     * Trip second (chart x value) of the current chart selection, or -1 when nothing is selected;
     * every chart bind reapplies it so all charts show the same point.
     */
    int _highlightedValueTS = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset per instance, because the static-free state here must start clean on each
        // creation.
        _firstInited = false;

        _tripdata = null;
        _highlightedValueTS = -1;
        _pathDrawed = false;

        setContentView(R.layout.activity_daytripviewer);
        ScrNewMainHelper.updateStatusBarColor(_this, R.color.color_background_primary);
        // Tags the root view with the class's simple name, taken as the part of TAG after its last
        // dot.
        AppHelper.attachDbgNameTag(this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));

        JSONObject params = new JSONObject();
        // If the extra isn't valid JSON, the error is printed and the empty object stays. The
        // title then falls back to "no title" and _tripdata becomes null.
        try {
            params = new JSONObject(getIntent().getStringExtra("params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.activateBackButton(R.id.layout_back);
        String title = params.optString("title", "no title");
        if (findViewById(R.id.textview_title) != null)
            ((TextView) findViewById(R.id.textview_title)).setText(title);

        _tripdata = params.optJSONObject("tripdata");
        _data = new ArrayList<>();

        _dbCon = new SQLiteDBConnection();
        // The same connection serves every query and insert in loadTripData until onDestroy closes
        // it.
        _dbCon.open(_this, "czlocaldata.db", true);

        //Init RecyclerView
        final LinearLayoutManager layoutManager = new LinearLayoutManager(_this);
        // Anonymous adapter subclass: the base class creates the holders, and these overrides fill
        // the header, map and chart rows using the activity's fields.
        _listAdapter = new ScrDayTripViewerHelper.DayTripRecyclerViewAdapter(_this, _data, SHOW_LISTITEM_SRC) {
            private final SimpleDateFormat _datetime_hourmin = new SimpleDateFormat("HH:mm");

            // Returns only the largest whole unit, truncated. For example, 3700 seconds gives
            // minute 61, hour 1, day 0, so the result is "1시간"; 59 seconds gives "59초". The header
            // duration, x-axis labels and marker text all use it.
            private String tsHumanreadableConversion(int seconds) {
                int minute = seconds / 60;
                int hour = minute / 60;
                int day = hour / 24;
                if (day > 0)
                    return String.format("%d일", day);
                else if (hour > 0)
                    return String.format("%d시간", hour);
                else if (minute > 0)
                    return String.format("%d분", minute);
                else
                    return String.format("%d초", seconds);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder vh = super.onCreateViewHolder(parent, viewType);
                // For a map row, after the base class builds the holder, the map fragment is
                // looked up by id and asked for its map; the activity's onMapReady receives it.
                if (viewType == ScrDayTripViewerHelper.VIEWTYPE_ITEM_MAP) {
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmap_fragment);
                    mapFragment.getMapAsync((OnMapReadyCallback) _this);
                }
                return vh;
            }

            @Override
            public void onBindHeader(View viewHeader) {
                TextView tvBtn = viewHeader.findViewById(R.id.tv_btn);
                TextView tvTripTime = viewHeader.findViewById(R.id.tv_triptime);
                // A null _tripdata or an unparsable date both end in the catch and leave the title
                // blank.
                try {
                    tvBtn.setText(_humanReadableDateFormat.format(_sqlTripDatetimeFormat.parse(_tripdata.optString("startdate"))));
                } catch (Exception e) {
                    e.printStackTrace();
                    tvBtn.setText("");
                }

                if (_tripdata != null) {
                    // The time range is shown only when "enddate" exists. The duration comes from
                    // "ts", not from the date difference: start 09:10:00, end 09:55:00 and ts 2700
                    // give "09:10~09:55 (45분)".
                    if (_tripdata.has("enddate")) {
                        String result;
                        try {
                            Date startDatetime = _sqlTripDatetimeFormat.parse(_tripdata.optString("startdate"));
                            Date endDatetime = _sqlTripDatetimeFormat.parse(_tripdata.optString("enddate"));
                            int seconds = _tripdata.optInt("ts", 0);
                            int minute = seconds / 60;
                            int hour = minute / 60;
                            int day = hour / 24;
                            //걸린 시간 계산기: ts -> day, hour, minute, second
                            result = String.format("%s~%s (%s)",
                                    _datetime_hourmin.format(startDatetime),
                                    _datetime_hourmin.format(endDatetime),
                                    tsHumanreadableConversion(seconds));
                            tvTripTime.setText(result);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            tvTripTime.setText("");
                        }
                    } else
                        tvTripTime.setText("");
                    int ts = _tripdata.optInt("ts");
                    // dist is in meters and ts in seconds, so m/s times 3600/1000 gives ㎞/h: dist
                    // 30000 with ts 1800 gives 16.67 m/s, shown as "60.0 ㎞/h". A zero ts shows 0
                    // instead of dividing.
                    double avspd = ts == 0 ? 0.0 : (_tripdata.optDouble("dist") / ts) * (60 * 60) / 1000;
                    // Shown as liters by dividing by 1e9. Mileage below is dist/fco*1e6, which
                    // equals (meters/1000)/(nanoliters/1e9): 30000 m over 2.5e9 nL (2.5 ℓ) gives
                    // "12.0 ㎞/ℓ". A zero fco shows 0.
                    double fco = _tripdata.optDouble("fco"); //in nanoliter

                    // Grouping with at most one decimal, so a distance of 12345.67 m divided by
                    // 1000 shows as "12.3 ㎞".
                    DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

                    ((TextView) viewHeader.findViewById(R.id.tv_tsid)).setText(_tripdata.optString("tsid"));

                    ((TextView) viewHeader.findViewById(R.id.tv_diriving_dist)).setText(
                            String.format("%s ㎞", decimalFormat.format(_tripdata.optDouble("dist") / 1000)));
                    ((TextView) viewHeader.findViewById(R.id.tv_diriving_ts)).setText(tsHumanreadableConversion(ts));
                    ((TextView) viewHeader.findViewById(R.id.tv_diriving_avspd)).setText(String.format("%.1f ㎞/h", avspd));
                    ((TextView) viewHeader.findViewById(R.id.tv_diriving_fco)).setText(String.format("%.2f ℓ", fco / 1000000000.0));//to liter
                    // mileage (in Km/L)
                    ((TextView) viewHeader.findViewById(R.id.tv_diriving_fuelmileage)).setText(String.format("%.1f ㎞/ℓ", fco == 0 ? 0.0 : _tripdata.optDouble("dist") / fco * 1000000));
                } else {
                    // Without trip data, only the time field is blanked here; the title was
                    // already blanked by the catch above.
                    tvTripTime.setText("");
                }
            }

            @Override
            public void onBindFooter(View viewFooter) {

            }

            // Called on every bind, so a recycled chart first drops its old data and is restyled.
            // The selection listener is also installed again, so it always refers to the current
            // layout manager and adapter.
            public void initLineChartView(LineChart lineChart) {
                lineChart.clear();
                lineChart.setGridBackgroundColor(ContextCompat.getColor(_this, R.color.white));
                lineChart.setDrawGridBackground(true);
                lineChart.setDrawBorders(false);
                lineChart.getDescription().setEnabled(false);
                lineChart.setNoDataText("loading...");

                lineChart.setDragEnabled(true);
                lineChart.setScaleEnabled(false);
                // if disabled, scaling can be done on x- and y-axis separately
                lineChart.setPinchZoom(true);

                XAxis xLabel = lineChart.getXAxis();
                xLabel.setLabelCount(6, true);
                xLabel.setAvoidFirstLastClipping(false);
                xLabel.setAxisLineColor(ContextCompat.getColor(_this, R.color.gray));

                //yaxis setup
                YAxis yLabel = lineChart.getAxisLeft();
                // The y range starts at 0; onBindLineChartView may set the top from the data's
                // maximum.
                yLabel.setAxisMinimum(0);
                yLabel.setLabelCount(6, true);
                yLabel.setDrawAxisLine(false);
                yLabel.setDrawGridLines(true);
                yLabel.setTextColor(ContextCompat.getColor(_this, R.color.default_textcolor_normal));
                yLabel.removeAllLimitLines();

                xLabel.setYOffset(15f);
                yLabel.setXOffset(15f);
                yLabel.setGranularityEnabled(true);

                YAxis rightAxis = lineChart.getAxisRight();
                rightAxis.setDrawLabels(false);
                rightAxis.setDrawAxisLine(false);
                rightAxis.setDrawGridLines(false);

                lineChart.getLegend().setEnabled(false);

                // This is the same axis object as xLabel, so these settings apply afterwards and
                // replace any overlap. The axis ends with 4 forced labels and a dark gray line.
                XAxis xAxis = lineChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawAxisLine(true);
                xAxis.setAxisLineColor(ContextCompat.getColor(_this, R.color.darkgray));
                xAxis.setDrawGridLines(false);
                xAxis.setLabelCount(4, true);
                xAxis.setDrawLimitLinesBehindData(true);

                // Mirrors a selection across all charts and onto the map.
                lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

                    @Override
                    public void onValueSelected(Entry e, Highlight h) {
                        // Only visible rows have bound holders to highlight directly; rows off
                        // screen pick up the selection from _highlightedValueTS when they are next
                        // bound.
                        int first = layoutManager.findFirstVisibleItemPosition();
                        int last = layoutManager.findLastVisibleItemPosition();

                        LineData ld = lineChart.getLineData();
                        // Position of the entry within the first data set, used only for the log
                        // line below.
                        int idx = ld.getDataSetByIndex(0).getEntryIndex(e);

                        int i = first;
                        while (i <= last) {
                            RecyclerView.ViewHolder holder = _recyclerView.findViewHolderForAdapterPosition(i);
                            LineChart lc = holder == null ? null : (LineChart) holder.itemView.findViewById(R.id.chart);
                            if (lc != null) {
                                // The false argument keeps highlightValue from calling the
                                // listener again, which would otherwise recurse through every
                                // chart.
                                lc.highlightValue(h, false);
                            }
                            i++;
                        }

                        // The entry's x is seconds into the trip, the same "ts" key used by the
                        // path points on the map.
                        _highlightedValueTS = (int) h.getX();
                        // 뷰타입 7 항목만 갱신.
                        for (int itm = 0; itm < _listAdapter.getItemCount(); itm++) {
                            if (_listAdapter.getItemViewType(itm) == ScrDayTripViewerHelper.VIEWTYPE_ITEM_LINECHART)
                                _listAdapter.notifyItemChanged(itm);
                        }

                        Log.e(TAG, "data idx: " + idx);
                        // Moves the map marker to the path point whose "ts" equals the selected
                        // second.
                        updateMakerOnMap(_highlightedValueTS);
                    }

                    @Override
                    public void onNothingSelected() {
                        // Later binds then show no highlight.
                        _highlightedValueTS = -1;
                    }
                });
            }

            @Override
            public void onBindMap(View view, int idx, JSONObject dataObj) {
                super.onBindMap(view, idx, dataObj);
                if (!_pathDrawed && _gmap != null) {
                    drawPathOnMap();
                }
            }

            @Override
            public void onBindLineChartView(View view, int idx, JSONObject dataObj) {
                super.onBindLineChartView(view, idx, dataObj);
                final LineChart lineChart = (LineChart) view.findViewById(R.id.chart);
                initLineChartView(lineChart);
                ((TextView) view.findViewById(R.id.tv_btn)).setText(dataObj.optString("title"));

                // Rows are added only after loading completes, so null here means loading produced
                // no snapshot rows rather than that it is still running.
                if (_snapshotData == null) {
                    Log.e(TAG, "no snapshot data");
                    lineChart.setNoDataText("센서데이터가 없습니다.");
                    return;
                }

                JSONObject convertPropObj = new JSONObject();
                // x comes from each row's "ts" and y from the descriptor's column; convertPropObj
                // receives "maxvalue".
                ArrayList<Entry> values = (ArrayList<Entry>) convertData(_snapshotData, "ts", dataObj.optString("dataID"), convertPropObj);

                float maxValue = (float) convertPropObj.optDouble("maxvalue", 0);
                // Leaves 30% headroom above the largest value, so a maximum of 100 gives an axis
                // top of 130. A zero maximum keeps the automatic top.
                if (maxValue != 0)
                    lineChart.getAxisLeft().setAxisMaximum((float) (maxValue * 1.3));

                // Empty when no row had a numeric value in this column, for example when a sensor
                // wasn't recorded.
                if (values == null || values.size() == 0) {
                    lineChart.setNoDataText("no data");
                    return;
                }

                // Labels show elapsed trip time, so x = 1800 reads "30분".
                lineChart.getXAxis().setValueFormatter((value, axis) -> {
                    return tsHumanreadableConversion((int) value);
                });
                // The x axis starts at the trip's start.
                lineChart.getXAxis().setAxisMinimum(0);
                //set the look of the line curruntly specified.
                LineDataSet dataSet1 = new LineDataSet(values, null);
                dataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet1.setDrawValues(false);

                LineData data = new LineData(dataSet1);
                ValueFormatter vf = null;
                data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.format("%.0f", value));
                // Chooses marker and left-axis text per column: "dist" and "speed" values are
                // divided by 1000, and other columns are shown unscaled with the descriptor's "SI"
                // unit.
                switch (dataObj.optString("dataID")) {//data point value formatter.
                    case "dist":
                        // dist is stored in meters: 12400 is shown as "12 ㎞" (the unit comes from
                        // the descriptor's "SI").
                        vf = new ScrDayTripViewerActivity.ValueFormatter() {
                            @Override
                            public String getValue(float value, float x) {
                                return String.format("%.0f %s", value / 1000, dataObj.optString("SI"));
                            }
                        };
                        lineChart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.format("%.0f", value / 1000);
                            }
                        });
                        break;
                    case "speed":
                        // The value is divided by 1000 before display, so a stored 45000 shows as
                        // "45 ㎞/h"; the unit is fixed here because the speed descriptor has no
                        // "SI".
                        vf = new ScrDayTripViewerActivity.ValueFormatter() {
                            @Override
                            public String getValue(float value, float x) {
                                return String.format("%.0f ㎞/h", value / 1000);
                            }
                        };
                        lineChart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.format("%.0f", value / 1000);
                            }
                        });
                        break;
                    default:
                        // Raw values with the descriptor's unit, e.g. coolant 88 shows "88 ℃"; a
                        // descriptor without "SI" (engine oil pressure) shows no unit.
                        vf = new ScrDayTripViewerActivity.ValueFormatter() {
                            @Override
                            public String getValue(float value, float x) {
                                return String.format("%.0f %s", value, dataObj.optString("SI"));
                            }
                        };
                        lineChart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.format("%.0f", value);
                            }
                        });
                        break;
                }
                // Final copy so the marker's anonymous class below can use the chosen formatter.
                final ScrDayTripViewerActivity.ValueFormatter valueFormatter = vf;
                lineChart.setDrawMarkers(true);
                lineChart.setMarker(new MarkerView(_this, R.layout.graph_marker_view) {
                    @Override
                    public void refreshContent(Entry e, Highlight highlight) {
                        final TextView tvTS = findViewById(R.id.textview_ts);
                        final TextView tv = findViewById(R.id.textview);
                        // Both x and y are cast to int before formatting, so a coolant reading of
                        // 87.9 is shown in the marker as "87 ℃".
                        int seconds = (int) e.getX();

                        tvTS.setText(tsHumanreadableConversion(seconds));
                        tv.setText(valueFormatter.getValue((int) e.getY(), (int) e.getX()));
                        super.refreshContent(e, highlight);
                    }

                    @Override
                    public MPPointF getOffset() {
                        // Centers the marker horizontally over the point and places it 10 px above
                        // it.
                        return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
                    }
                });


                // Data is set after the formatters and marker, so the first draw already uses
                // them.
                lineChart.setData(data);

                // Reapplies the shared selection on the first data set at the same trip second,
                // again without calling the listener.
                if (_highlightedValueTS >= 0)
                    lineChart.highlightValue(new Highlight(_highlightedValueTS, 0, 0), false);
            }
        };
        // Background looper that runs loadTripData off the UI thread; onDestroy tears it down.
        _supportHandler = ThreadHelper.createSupportHandler();

        _recyclerView = findViewById(R.id.recyclerView);
        _recyclerView.setAdapter(_listAdapter);
        _recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onDestroy() {
        // Because onDestroy nulls _data and _listAdapter, a load that finishes later finds them
        // null and adds nothing.
        if (_data != null) {
            try {
                _data.clear();
            } catch (Exception ignore) {
            }
            _data = null;
        }
        if (_dbCon != null) {
            try {
                _dbCon.close();
            } catch (Exception ignore) {
            }
            _dbCon = null;
        }
        if (_supportHandler != null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }

        _gmap = null;
        _tripdata = null;
        _listAdapter = null;
        _recyclerView = null;

        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _gmap = googleMap;
        //initialViewCamera..
        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(CZApplication.SEOUL, 10));

        // The map is display-only inside the list: gestures are off and only the zoom buttons
        // remain.
        _gmap.getUiSettings().setAllGesturesEnabled(false);
        _gmap.getUiSettings().setMyLocationButtonEnabled(false);
        _gmap.getUiSettings().setZoomControlsEnabled(true);

        Log.e(TAG, "ready");
        // Covers the case where the map row was bound before the map was ready.
        if (!_pathDrawed)
            drawPathOnMap();
    }

    /**
     * Removes the previous marker first so only one is ever shown, then looks up the path point
     * whose "ts" equals the given second. If no point matches, the old marker is gone and no new
     * one is added.
     */
    public void updateMakerOnMap(int timestamp) {
        if (_mapVehiclePosMarker != null) {
            _mapVehiclePosMarker.remove();
        }

        JSONArray path = _tripdata.optJSONArray("path");
        if (path == null)
            return;

        JSONObject posObj = JSONHelper.findJSONObject(path, "ts", timestamp);
        if (posObj != null && _gmap != null) {
            double lati;


            double longi;

            lati = posObj.optDouble("lati", 999);
            longi = posObj.optDouble("longi", 999);

            _mapVehiclePosMarker = _gmap.addMarker(new MarkerOptions()
                    .position(new LatLng(lati, longi)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
            // Recenters on the point and keeps the current zoom.
            _gmap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lati, longi)));
        }
    }

    /**
     * makePolyLine builds the line from the trip's "path" and adds its points to the bounds
     * builder; null means there is nothing to draw.
     */
    public void drawPathOnMap() {
        JSONArray path = _tripdata != null ? _tripdata.optJSONArray("path") : null;

        try {
            if (path == null)
                return;

            LatLngBounds.Builder boundsRequestBuilder = new LatLngBounds.Builder();
            try {
                PolylineOptions polyLine = ScrFragHistoryPageHelper.makePolyLine(_this, path, boundsRequestBuilder);
                if (polyLine == null) {
                    return;
                }

                try {
                    _gmap.addPolyline(polyLine);

                    LatLngBounds bounds = boundsRequestBuilder.build();
                    // When LocationHelper.boundsLessThen reports the bounds under 300, the camera
                    // centers at zoom 17 rather than fitting the bounds. Otherwise it fits the
                    // bounds with 100 px padding over a one-second animation.
                    if (LocationHelper.boundsLessThen(bounds, 300)) {
                        _gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17));
                    } else {
                        int boundPadding = 100;
                        CameraUpdate cameraUpdatePaths = CameraUpdateFactory.newLatLngBounds(bounds, boundPadding);
                        _gmap.animateCamera(cameraUpdatePaths, 1000, null);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Runs on every exit, including the early returns and caught errors, so drawing isn't
            // retried.
            _pathDrawed = true;
        }

    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService iservice) {
        super.onResumeOnCZRemote(iservice);

        // If a property read throws, the later ones are skipped and stay null, but loading still
        // starts.
        if (!_firstInited) {
            try {
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "geniesession", null);
                _vehicleID = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iservice, "vehicleid", null);
                _vaccessKey = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iservice, "vaccesskey", null);
                _domain = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iservice, "domain", null);

                _vsskey = iservice.getSyncedServerStringProperty("servspec", "vsskey");

                _cloudAddr = iservice.getSyncedServerStringProperty("vehicle", "cloudaddr");
                _vehicleUID = String.valueOf(iservice.getCfgIntProperty("@vehicleuid"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            _firstInited = true;
            // loadTripData posts its addAll to the UI thread before this lambda posts the notify,
            // so the adapter sees the new rows when it is told the data changed.
            _supportHandler.post(() -> {
                loadTripData();
                runOnUiThread(() -> {
                    if (_listAdapter == null) return;
                    _listAdapter.notifyDataSetChanged();
                });
            });
        }

    }

    /**
     * Requests the "drivingdata" rows for one tsid from the cloud address using the vehicle
     * credentials and zip encoding. It returns the response's "drivingdata" array, or null when
     * the response lacks it or the request JSON can't be built. Invoke failures are rethrown as
     * IOException.
     */
    private JSONArray loadDDFromServer(String tsid) throws RemoteException, IOException {
        JSONArray ja = null;
        try {
            JSONObject reqobj = new JSONObject();
            reqobj.put("reqid", "drivingdata")
                    .put("params", new JSONObject()
                                    .put("vehicleid", _vehicleID)
                                    .put("vaccesskey", _vaccessKey)
                                    .put("domain", _domain)
                                    .put("encoding", "zip")
                                    .put("tsids", new JSONArray().put(tsid))
                    );

            JSONObject jobj = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://", _cloudAddr + "/vss/base/get.json.jsp"), _vsskey, reqobj);
            if (jobj != null && jobj.has("drivingdata"))
                ja = jobj.optJSONArray("drivingdata");
        } catch (VssHelper.VssWebInvokeFailException e) {
            throw new IOException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }

    /**
     * Runs on the support handler's thread. It fills _snapshotData and collects row descriptors,
     * which are added to _data only on the UI thread.
     */
    private void loadTripData() {
        getIService();
        // items are collected here and handed to the adapter list on the UI thread
        final ArrayList<JSONObject> loadedItems = new ArrayList<>();
        String tsid = _tripdata != null ? _tripdata.optString("tsid") : null;

        try {


            // Reads the vehicle's capability object from the "voem" part of its status JSON; with
            // no status row, caps is empty and every capability looked up defaults to 0.
            JSONObject prop = _dbCon.querySingle("select json_extract(jsondata, '$.voem') as supportdata from vehiclestatus where vehicleuid = ?",
                    new String[]{_vehicleUID});
            JSONObject caps;
            if (prop != null)
                caps = new JSONObject(prop.optString("supportdata", "{}"));
            else
                caps = new JSONObject();

            // The flags used below (fuel amount or level, intake temperature, transmission oil,
            // engine oil temperature and pressure, fuel temperature, DPF) are true only when the
            // value is 1.
            boolean supportedFuelLiter, supportedFuelLevel, supportedIntakeTemp, supportedAirTemp, supportedEgr, supportedOilTemp, supportedEngineOilTemp, supportedEngineOilPressure, supportedFuelTemp, supportedBCurt, supportedBModuleSize, supportedTPMS, supportedDPF = true;
            supportedFuelLiter = caps.optInt("spt_fueltnk_amt", 0) == 1;
            supportedFuelLevel = caps.optInt("spt_fueltnk_lv", 0) == 1;
            supportedIntakeTemp = caps.optInt("spt_intake_tmp", 0) == 1;
            supportedAirTemp = caps.optInt("spt_atmp", 0) == 1;
            supportedEgr = caps.optInt("spt_egr", 0) == 1;
            supportedOilTemp = caps.optInt("spt_atoil_tmp", 0) == 1;
            supportedEngineOilTemp = caps.optInt("spt_eoiltmp", 0) == 1;//해당차종 지원?
            supportedEngineOilPressure = caps.optInt("spt_eoilps", 0) == 1;
            supportedFuelTemp = caps.optInt("spt_fueltemp", 0) == 1;
            supportedBCurt = caps.optInt("spt_bcurt", 0) == 0;
            supportedBModuleSize = caps.optInt("spt_bsize", 0) == 0;
            supportedTPMS = caps.optInt("spt_tpms", 0) == 0;
            supportedDPF = caps.optInt("spt_dpf", 0) == 1;


            if (_tripdata != null) {
                String raw_stmt_tail = "";
                // Adds the DPF columns to the query when the vehicle reports DPF support.
                if (supportedDPF) {
                    raw_stmt_tail +=
                            " ,json_extract(dd.jsondata, '$.vdpf0.exhast_tmp') as exhast_tmp" +
                                    ",json_extract(dd.jsondata, '$.vdpf0.drv_dst') as drv_dst" +
                                    ",json_extract(dd.jsondata, '$.vdpf0.amnt_g') as amnt_g" +
                                    ",json_extract(dd.jsondata, '$.vdpf0.percent') as soot_percent" +
                                    ", json_extract(dd.jsondata, '$.vdpf0.fluid_level') as fluid_level" +
                                    ",json_extract(dd.jsondata, '$.vdpf0.fluid_amnt_l') as fluid_amnt_l ";
                }

                JSONArray ddArray = null;
                long queryStart = System.currentTimeMillis();
                // Runs the local query at most twice. If the first run returns null and the server
                // supplies rows, they are inserted and the loop repeats to read them back. If the
                // server gives nothing, the null result is stored and the loop stops. If both runs
                // return null, the loop ends without assigning _snapshotData.
                for (int qt = 0; qt < 2; qt++) { //query 2 times.
                    // The join condition and the filter dd.ddtype='f' keep only full samples of
                    // this trip, ordered by ts. drivingdate is the trip start plus ts seconds, and
                    // mileage is the trip's starting distance sdst plus the sample's dist.
                    ddArray = _dbCon.queryAll(String.format("" +
                                    "select dd.uid as dduid,dd.ts,dd.dist,dd.speed,datetime(td.startdate ,'+' || dd.ts || ' seconds') as drivingdate,(td.sdst+dd.dist) as mileage  " +
                                    ",json_extract(dd.jsondata, '$.vems0.rpm') as rpm" +
                                    ", json_extract(dd.jsondata, '$.vems1.coolant') as coolant  " +
                                    ",json_extract(dd.jsondata, '$.vems1.map') as map" +
                                    ",json_extract(dd.jsondata, '$.vems1.int_atmp') as int_atmp  " +
                                    ",json_extract(dd.jsondata, '$.vems1.ftmp') as ftmp" +
                                    ",json_extract(dd.jsondata, '$.vems1.eoiltmp') as eoiltmp" +
                                    ",json_extract(dd.jsondata, '$.vems1.eoilps') as eoilps  " +
                                    ",json_extract(dd.jsondata, '$.vems2.ftnk_cur') as ftnk_cur" +
                                    ",json_extract(dd.jsondata, '$.vems2.ftnk_lv') as ftnk_lv  " +
                                    ",json_extract(dd.jsondata, '$.vtcm0.temp_at') as temp_at" +
                                    ",json_extract(dd.jsondata, '$.vtcm0.gear_pos') as gear_pos " +
                                    "%s" +
                                    " from tripdata td left join drivingdata dd on td.vehicleuid=dd.vehicleuid and td.tsid=dd.tsid  " +
                                    "where td.vehicleuid=? and td.tsid=? and dd.ddtype='f' order by dd.ts asc",
                            raw_stmt_tail), new String[]{_vehicleUID, tsid});
                    if (ddArray == null) {
                        JSONArray ddServDatas = null;
                        try {
                            // A failed server request is printed and treated like an empty reply.
                            ddServDatas = loadDDFromServer(tsid);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (ddServDatas != null) {
                            //DB Insert retriedDD..
                            for (int idx = 0, l = ddServDatas.length(); idx < l; idx++) {
                                JSONObject dd = ddServDatas.optJSONObject(idx);
                                try {
                                    // INSERT OR IGNORE skips rows that conflict with an existing
                                    // unique key instead of failing. Rows are marked synced 'y'
                                    // because they came from the server.
                                    _dbCon.execute("INSERT OR IGNORE INTO drivingdata (vehicleuid,tsid,synced" +
                                                    ",ddtype, lati,longi,alti, gspeed,speed,ts,dist,fco, fuelmode,jsondata) values (?,?,'y'" +
                                                    ",?, ?,?,?, ?,?,?,?,?, ?,?)",
                                            new Object[]{_vehicleUID, tsid
                                                    , dd.optString("ddtype")
                                                    , dd.optDouble("lati"), dd.optDouble("longi"), dd.optDouble("alti")
                                                    , dd.optInt("gspeed"), dd.optInt("speed")
                                                    , dd.optLong("ts"), dd.optLong("dist"), dd.optLong("fco")
                                                    , dd.optInt("fuelmode"), dd.optString("jsondata")
                                            });
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Re-runs the query so the chart data comes from the database in its
                            // usual column layout.
                            continue;
                        }
                    }
                    _snapshotData = ddArray;
                    break;
                }

            } else {
                _snapshotData = null;
            }

            // The order of these adds is the display order: map, speed and distance first, then
            // the optional sensors, coolant, and finally the delete control.
            loadedItems.add(new JSONObject()
                    .put("title", "map")
                    .put("dataID", "trip_path")
                    .put("itemviewtype", "map"));

            //always supported..
            loadedItems.add(new JSONObject()
                    .put("title", "속도")
                    .put("dataID", "speed")
                    .put("itemviewtype", "linechart"));

            //always supported..
            loadedItems.add(new JSONObject()
                    .put("title", "주행거리")
                    .put("dataID", "dist")
                    .put("SI", "㎞")
                    .put("itemviewtype", "linechart"));

            if (supportedIntakeTemp)
                loadedItems.add(new JSONObject()
                        .put("title", "흡기온도")
                        .put("dataID", "int_atmp")
                        .put("SI", "℃")
                        .put("itemviewtype", "linechart"));

            // The fuel amount in liters is preferred; the level in percent is used only when
            // liters aren't supported.
            if (supportedFuelLiter)
                loadedItems.add(new JSONObject()
                        .put("title", "유류잔량(ℓ)")
                        .put("dataID", "ftnk_cur")
                        .put("SI", "ℓ")
                        .put("itemviewtype", "linechart"));
            else if (supportedFuelLevel)
                loadedItems.add(new JSONObject()
                        .put("title", "유류잔량")
                        .put("dataID", "ftnk_lv")
                        .put("SI", "%")
                        .put("itemviewtype", "linechart"));


            if (supportedOilTemp)
                loadedItems.add(new JSONObject()
                        .put("title", "미션오일온도")
                        .put("dataID", "temp_at")
                        .put("SI", "℃")
                        .put("itemviewtype", "linechart"));
            loadedItems.add(new JSONObject()
                    .put("title", "냉각수")
                    .put("dataID", "coolant")
                    .put("SI", "℃")
                    .put("itemviewtype", "linechart"));

            if (supportedEngineOilTemp)
                loadedItems.add(new JSONObject()
                        .put("title", "엔진오일온도")
                        .put("dataID", "eoiltmp")
                        .put("SI", "℃")
                        .put("itemviewtype", "linechart"));

            if (supportedEngineOilPressure)
                loadedItems.add(new JSONObject()
                        .put("title", "엔진오일압력")
                        .put("dataID", "eoilps")
                        .put("itemviewtype", "linechart"));


            if (supportedFuelTemp)
                loadedItems.add(new JSONObject()
                        .put("title", "연료온도")
                        .put("dataID", "ftmp")
                        .put("SI", "℃")
                        .put("itemviewtype", "linechart"));

            // The delete control is added unless the app config's "@opmode" is "readonly".
            if (!((CZApplication) getApplication()).getAppCfg().optString("@opmode").equals("readonly"))
                loadedItems.add(new JSONObject()
                        .put("title", "삭제")
                        .put("itemviewtype", "ctl"));
        } catch (Exception e) {
            // Items collected before the error are still handed to the list below.
            e.printStackTrace();
        }
        // Posted to the UI thread because _data is the adapter's backing list.
        runOnUiThread(() -> {
            if (this._data != null) this._data.addAll(loadedItems);
        });
    }

    /**
     * Builds chart entries from rows that have the x key, using x as an int and y as a float. Rows
     * where y is missing or not numeric give NaN and are skipped. maxVal starts at 0, so a series
     * with no positive values reports 0. Example: rows {ts:0,speed:0} and {ts:10,speed:45000} give
     * entries (0,0) and (10,45000), with maxvalue 45000, so the axis top is 58500.
     */
    protected ArrayList<?> convertData(JSONArray ddArray, String x, String y, JSONObject res) {
        int cnt = ddArray.length();

        ArrayList<Entry> yValues = new ArrayList<>();
        float maxVal = 0;
        for (int i = 0; i < cnt; i++) {
            float val;
            JSONObject jobj;
            jobj = ddArray.optJSONObject(i);
            if (jobj.has(x)) {
                if (Float.isNaN(val = (float) jobj.optDouble(y))) continue;
                yValues.add(new Entry(jobj.optInt(x), val));
                if (val > maxVal)
                    maxVal = val;
            }
        }
        if (maxVal != Float.NaN)
            JSONHelper.silentPut(res, "maxvalue", maxVal);
        return yValues;
    }

    private void _readTripDataSource(boolean forceReadTripdata) {
    }


    /**
     * Text for the chart marker; implementations receive the value and its trip second, and the
     * ones here ignore the second.
     */
    public interface ValueFormatter {
        String getValue(float value, float x);
    }


}
