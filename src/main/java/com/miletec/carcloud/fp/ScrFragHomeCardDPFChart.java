/*
 * Plots about the last month of DPF samples for one vehicle as two lines: temperature on the left
 * axis, and soot remaining on the right axis as either a percentage or a gram value.
 * _refreshContents calls onUpdateChart on the calling thread. That method reads the vehicle spec
 * to choose the soot column, queries the service's trip tables, and fills two entry lists plus a
 * fresh _nextXentries list. It then posts onUpdateUI, which sets axis ranges, the date label
 * formatter and either a tap marker (dialog mode) or a click that opens a dialog hosting this same
 * class. _refreshContents then builds the LineData and posts a second UI-thread step that swaps in
 * the new lists and data together. Across all three lists the x value of each point is its row
 * index, which is how the formatter and marker find a point's date, mileage and values.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.github.mikephil.charting.utils.MPPointF;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExViewOnClickListener;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardDPFChart extends ScrFragHomeCardLineChart {
    private final String TAG = this.getClass().getSimpleName();
    private static final boolean trace = false;
    private static final int DAYCNT = 31;
    private SimpleDateFormat _dateTimeFormatShort;
    /**
     * Matches the text that SQLite's datetime() returns, so each sample's drivingdatetime column
     * can be parsed back into a Date.
     */
    private SimpleDateFormat _dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat _dateFormatShort;
    /**
     * Date-only pattern used to build the start-date query parameter.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The temperature and soot entries currently shown on the chart. The marker reads both by
     * index, and they are replaced only on the UI thread together with _xentries.
     */
    private ArrayList<Entry> _yEntrys1 = new ArrayList<>();
    private ArrayList<Entry> _yEntrys2 = new ArrayList<>();


    private final int DFP_COLOR_SHOOT = 0xff285096;
    /**
     * Only a starting value; onCreateView overwrites it from a color resource, and the left-axis
     * text and the temperature line both use it.
     */
    private int DFP_COLOR_TEMPERATURE = 0xff8cfafa;
    private boolean _dlgMode=false;
    /**
     * _nextXentries is filled off the UI thread by onUpdateChart and moved into _xentries only on
     * the UI thread, so the formatter and marker never index a list that is still being filled.
     */
    private ArrayList<DPFData> _xentries = new ArrayList<>();
    private ArrayList<DPFData> _nextXentries = new ArrayList<>();
    /**
     * Chooses percent_dpf over rval_dpf for the soot line and changes the right-axis maximum. If
     * the spec lookup finds nothing or fails, the value from the previous refresh is kept, which
     * starts as false.
     */
    boolean _dpfRemainTypePercent = false;

    /**
     * One per plotted point, at the same index as its entries; mileage is divided by 1000 when
     * shown as km.
     */
    protected static class DPFData {
        public Date date;
        public long mileage;

        public DPFData(Date date, long mileage) {
            this.date = date;
            this.mileage = mileage;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the super call so _contentsView is already set when super.onCreateView
        // runs.
        if (getCreatingParams().has("layoutID")) {
            _contentsView = inflater.inflate(getCreatingParams().optInt("layoutID"), container, false);
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);
        _dlgMode = getCreatingParams().optBoolean("dialogmode", false);
        // These patterns put the localized month, day, hour and minute words after the digits. The
        // axis formatter and marker use them, so this method must have run before any data is
        // shown.
        _dateFormatShort = new SimpleDateFormat(String.format("MM%sdd%s", getString(R.string.month), getString(R.string.day)));
        _dateTimeFormatShort = new SimpleDateFormat(String.format("MM%sdd%s HH%smm%s", getString(R.string.month), getString(R.string.day), getString(R.string.hour), getString(R.string.min)));

        DFP_COLOR_TEMPERATURE = ContextCompat.getColor(getContext(), R.color.default_textcolor_blue);

        getLineChart().getAxisLeft().setTextColor(DFP_COLOR_TEMPERATURE);
        YAxis rightAxis = getLineChart().getAxisRight();
        rightAxis.setDrawLabels(true);
        rightAxis.setDrawAxisLine(false); // 수평선
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextColor(DFP_COLOR_SHOOT);
        // The right axis starts at zero; its maximum is set later in onUpdateUI, depending on the
        // soot type.
        rightAxis.setAxisMinimum(0f);

        // With force set to true the axis draws exactly 8 evenly spaced labels.
        rightAxis.setLabelCount( 8, true);

        XAxis xAxis = getLineChart().getXAxis();
        xAxis.setLabelCount(6, true);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.gray));

        return v;
    }

    @Override
    protected void _refreshContents(JSONObject vspec_obj) {
        ICruzplusService mIService = getIService();
        // With no service bound nothing is queried and the chart keeps its current data.
        if (mIService == null)
            return;

        // 更新图表数据
        final ArrayList<Entry> yEntrys1 = new ArrayList<>();
        final ArrayList<Entry> yEntrys2 = new ArrayList<>();
        onUpdateChart(getLineChart(), yEntrys1, yEntrys2, vspec_obj);
        // Read only after onUpdateChart, because that call replaces _nextXentries with the new
        // list it filled.
        final ArrayList<DPFData> xentries = _nextXentries;
        // onUpdateChart has already filled both new lists on this thread. Temperature goes on the
        // left axis and soot on the right.
        LineDataSet dataSet = new LineDataSet(yEntrys1, (String) null);
        dataSet.setDrawValues(false);
        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(11f);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(DFP_COLOR_TEMPERATURE);
        dataSet.setCircleColor(ContextCompat.getColor(getContext(), R.color.gray));
        dataSet.setDrawCircles(false);

        LineDataSet dataSet2 = new LineDataSet(yEntrys2, (String) null);
        dataSet2.setDrawValues(false);
        dataSet2.setLineWidth(2f);
        dataSet2.setValueTextSize(11f);
        dataSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        dataSet2.setColor(DFP_COLOR_SHOOT);
        dataSet2.setCircleColor(ContextCompat.getColor(getContext(), R.color.blue));
        dataSet2.setDrawCircles(false);

        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(dataSet);
        dataSets.add(dataSet2);
        LineData data = new LineData(dataSets);

        // All three lists and the data are swapped in one UI-thread step, so index lookups in the
        // formatter and marker always match the plotted points.
        getActivity().runOnUiThread(new ExRunnable<LineData>(data) {
            @Override
            public void run() {
                LineData data = getParam();
                _xentries = xentries;
                _yEntrys1 = yEntrys1;
                _yEntrys2 = yEntrys2;
                getLineChart().setData(data);
                getLineChart().notifyDataSetChanged();// 刷新数据
            }
        });
    }

    /**
     * Fills data1 with temperature and data2 with soot, one pair per queried sample, then posts
     * onUpdateUI with the raw rows. Any failure ends at the outer catch, which only logs it.
     */
    public void onUpdateChart(LineChart chart, ArrayList<Entry> data1, ArrayList<Entry> data2, JSONObject vspec_obj) {
        ICruzplusService mIService = getIService();
        if (mIService == null)
            return;

        try {
            // 获取当前DFP_REMAIN的采用类型
            // DFP_REMAIN可以分为两种类型百分比型和长度采用类型
            JSONObject vspecJSONObject;
            try {
                String vspecJsonString = mIService.getSyncedServerProperty("vehicle", "vspec");
                vspecJSONObject = new JSONObject(vspecJsonString);
                // The dotted path is resolved inside the spec JSON. A non-array value there fails
                // the cast and falls into the inner catch.
                Object obj = JSONHelper.findValuebyDomain(vspecJSONObject, "srvdata.dpf.available");
                if (obj != null) {
                    JSONArray srvAvailableArray = (JSONArray) obj;
                    // 是否包含soot_percent
                    if (JSONHelper.containString(srvAvailableArray, "soot_percent")) {
                        _dpfRemainTypePercent = true;
                    } else {
                        _dpfRemainTypePercent = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing or unreadable spec leaves the soot type unchanged and does not stop
                // the query.
                vspecJSONObject = new JSONObject();
            }

            long yesterdayMS = System.currentTimeMillis();

            Calendar calendar = Calendar.getInstance();
            // Goes back thirty days from now and keeps only the date, so together with today up to
            // 31 calendar days of trips qualify.
            calendar.add(Calendar.DATE, -30);
            String startDateString = _dateFormat.format(calendar.getTime());

            JSONArray result = null;

            {
                 String local_sql = "";
            local_sql += "select * from (";

            // Joins each trip with its per-sample rows. A sample's wall time is the trip start
            // plus ts seconds, and its mileage is the trip's start distance plus the sample
            // distance. Only rows with rval_dpf below 50 are kept, newest first, capped at 1000.
            local_sql += "select rval_dpf,percent_dpf,tval_dpf,d.ts,"
                    + "datetime(t.startdate ,'+' || d.ts || ' seconds') as drivingdatetime,"
                    + "date(t.startdate ,'+' || d.ts || ' seconds') as drivingdate,"
                    + "t.sdst+d.dist as mileage"
                    + ",t.ts as end_ts"
                    + ",t.startdate"
                    + "   from tripdata t,drivingdata_ref d"
                    + " where t.vehicleuid=d.vehicleuid"
                    + " and t.tsid=d.tsid"
                    + " and t.vehicleuid=?"
                    + " and  t.startdate>=?"
                    + " and rval_dpf<50"
                    + " order by t.startdate desc,d.ts desc limit 1000";

            // The outer select re-sorts those newest 1000 samples oldest first, so the row index
            // grows with time along the x axis.
            local_sql += ") a order by startdate asc,ts asc";
                 // The two parameters bind in ? order: the vehicle uid, then the start date.
                 result = CarCloudAppSupporter.runSQLQuery(mIService,local_sql,
                        new String[]{Integer.toString(_vehicleUID), startDateString});
            }

            // A null result is treated as no rows.
            if (result == null) {
                result = new JSONArray();
            }

            int length = result.length();

            // 填充jsonarray到图表
            ArrayList<DPFData> xentries = new ArrayList<>();
            _nextXentries = xentries;
            data1.clear();
            data2.clear();
            int first = 0;
            int last = length;
            // Row i becomes x = i in both entry lists and index i in xentries, and each lookup
            // relies on these three staying aligned.
            for (int i = first; i < last; i++) {
                JSONObject json = result.optJSONObject(i);
                {
                    long mileage = json.optLong("mileage");

                    long km = mileage / 1000;
                    // A drivingdatetime that will not parse throws here and ends the whole update
                    // at the outer catch.
                    xentries.add(new DPFData(_dateTimeFormat.parse(json.optString("drivingdatetime")), json.optLong("mileage")));
                    data1.add( new Entry(i, (float) json.optDouble("tval_dpf", 0.0)));

                    // A missing column is plotted as 0 because of the optDouble default.
                    if( _dpfRemainTypePercent )
                        data2.add( new Entry(i, (float) json.optDouble("percent_dpf", 0.0)));
                    else
                        data2.add( new Entry(i, (float) json.optDouble("rval_dpf", 0.0)));

                }
            }
            // With no rows, one placeholder point at x = 0 dated now keeps the chart and the index
            // lookups valid.
            if( data1.size() == 0){
                // 创建一个点
                xentries.add(new DPFData(new Date(), 0));
                data1.add(new Entry(0,0));
                data2.add(new Entry(0,0));
            }

            // Posted before _refreshContents posts its own setData step, so on the UI thread the
            // axis setup runs first.
            getActivity().runOnUiThread(new ExRunnable<JSONArray>(result) {
                @Override
                public void run() {
                    onUpdateUI(getParam());
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. It applies axis ranges and the x-label formatter, then wires the
     * chart either for tapping (dialog mode) or for a click that opens the dialog.
     */
    public void onUpdateUI(final JSONArray result){
        LineChart chart = getLineChart();

        // The left axis tops out at 680 in both cases; the right axis uses 100 for percent and 40
        // otherwise.
        if( _dpfRemainTypePercent ) {
            getLineChart().getAxisLeft().setAxisMaximum(680f);
            getLineChart().getAxisRight().setAxisMaximum(100f);

        } else {
            getLineChart().getAxisLeft().setAxisMaximum(680f);
            getLineChart().getAxisRight().setAxisMaximum(40f);
        }
        XAxis xAxis = chart.getXAxis();
        // Replaces the 6 forced labels set in onCreateView with 4.
        xAxis.setLabelCount( 4, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                try {
                    // The axis value is truncated to a row index; an index that is out of range or
                    // not yet swapped in yields an empty label.
                    return _dateFormatShort.format(_xentries.get((int) value).date);
                } catch( Exception ex ) {
                    return "";
                }
            }
        });

        // Dialog mode makes the chart interactive with a tap marker; otherwise the card only opens
        // the dialog when clicked.
        if( _dlgMode ){
            chart.setDrawMarkers(true);
            chart.setTouchEnabled(true);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.valuesToHighlight();
            chart.setDoubleTapToZoomEnabled(false);
            chart.setAutoScaleMinMaxEnabled(false);
            chart.setHighlightPerTapEnabled(true);
            MarkerView mv = new MarkerView(getActivity(), R.layout.graph_marker_view_dpf) {
                Calendar _calendar = null;
                @Override
                public void refreshContent(Entry e, Highlight highlight) {
                    // 此更新会在每次数据发生更改时调度
                    // 显示馈送值（x值/yValue）
                    TextView tvTS = (TextView) findViewById(R.id.textview_ts);
                    TextView tvMileage = (TextView) findViewById(R.id.textview_mileage);
                    TextView tvValue = (TextView) findViewById(R.id.textview);
                    // The entry's x is the row index, so one value gives the date, mileage and
                    // both line values of the tapped sample.
                    int eventnum = (int) e.getX();
                    DPFData dpfData = _xentries.get( eventnum );
                    if (tvMileage != null) {
                        // For example, a mileage of 12345 is shown as "12.3km".
                        tvMileage.setText(String.format("%.1fkm", dpfData.mileage / 1000D));
                    }

                    if (tvTS != null) {
                        tvTS.setText(_dateTimeFormatShort.format(dpfData.date));
                    }
                    if (tvValue != null) {
                        try {
                            // Normally both values are shown together. If either list lacks the
                            // index, only the tapped entry is shown, with its unit chosen by the
                            // highlighted axis.
                            Entry entry1 = _yEntrys1.get(eventnum);
                            Entry entry2 = _yEntrys2.get(eventnum);
                            if(_dpfRemainTypePercent ){
                                tvValue.setText(String.format("%d℃,%.1f%%",
                                        (int)entry1.getY(),
                                        entry2.getY()
                                ));
                            }else{
                                tvValue.setText(String.format("%d℃,%.1fg",
                                        (int)entry1.getY(),
                                        entry2.getY()
                                ));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (highlight.getAxis() == YAxis.AxisDependency.LEFT) {
                                tvValue.setText(String.format("%d%s", (int) e.getY(), "℃"));
                            } else
                                tvValue.setText(String.format("%.1f%s", e.getY(), "g"));
                        }
                    }
                    super.refreshContent(e, highlight);
                }
                @Override
                public MPPointF getOffset() {
                    // Centres the marker horizontally on the point and places it 10 px above it.
                    return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
                }
            };
            // set the marker to the chart
            mv.setChartView(chart);
            chart.setMarker(mv);
        }else{
            // The click hands the query rows to ScrDialogFragContainerActivity as the content
            // extra and names this same fragment class to be hosted there.
            chart.setOnClickListener(new ExViewOnClickListener<JSONArray>(result) {
                @Override
                public void onClick(View v) {
                    JSONArray result = getParam();
                    Intent intent = new Intent(getActivity(), ScrDialogFragContainerActivity.class);
                    try {
                        intent.putExtra("params",
                                new JSONObject().put("layoutID", R.layout.default_scr_dialogfragcontainer_activity)
                                        .put("title", getCreatingParams().optString("title", getString(R.string.noname)))
                                        .put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardDPFChart")
                                        .put("enabletitle", false)
                                        .put("dialog", true)
                                        .put("params", new JSONObject().put("enabletitle", false))
                                        .toString());
                        // 传数据
                        intent.putExtra("content", result.toString());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
