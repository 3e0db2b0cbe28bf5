/*
 * Shows one line chart in a window that covers part of the screen, built from a JSON string passed
 * as the "content" intent extra. onCreate parses that JSON into _jsonObj, fills the title, guide
 * value and unit texts, and sizes the window. onResume then calls initGraph to style the chart and
 * install a tap marker, and picks setDataFromMonth or setDataFromDay by the "type" field. Both
 * data methods refill the shared yentries list, add a guide limit line, build one styled data set
 * and set an x-axis label formatter. Day charts use x values in 10-second steps, while month
 * charts use day offsets from "startdate".
 */
package com.miletec.carcloud.fp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrHomeSingleChartActivity extends CZCommonActivity {
    private final String TAG = getClass().getName();
    /**
     * Parses "startdate" and formats the per-day keys matched against the month dataset; the
     * marker, setDataFromMonth and its axis formatter all share this instance.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Stays null until onCreate builds it, so the marker and the month axis labels can only format
     * after onCreate.
     */
    private SimpleDateFormat _dateFormatShort = null;
    JSONObject _jsonObj;
    LineChart _lineChartView;

    /**
     * Unit suffixes for getFormattedTimeValue, loaded together from resources on its first call
     * and reused afterwards.
     */
    private String fmHH = null, fmMM = null, fmSS = null;
    /**
     * The float is cast to int before multiplying by 10, so fractions are dropped: 2.7 becomes 2
     * and then 20 seconds. Values of 3, 15 and 400 give 30 seconds, 2 minutes 30 seconds and 4000
     * seconds, which is 1 hour 6 minutes. Negative input returns an empty string.
     */
    public String getFormattedTimeValue(float val)
    {
        if(val < 0)
            return "";

        if(fmHH == null){
            fmHH = getResources().getString(R.string.interval_timeformat_hour);
            fmMM = getResources().getString(R.string.interval_timeformat_minutes);
            fmSS = getResources().getString(R.string.interval_timeformat_seconds);
        }

        // x values are stored in units of 10 seconds
        int sval = ((int)val * 10);

        // Under a minute only seconds are shown, and under an hour minutes and seconds are shown.
        if(sval < 60){
            return String.format("%d%s", sval, fmSS);
        }
        else if(sval < 3600) {
            int mm = sval / 60;
            int ss = sval % 60;
            return String.format("%d%s%d%s", mm, fmMM, ss, fmSS);
        }
        else {
            int hh = sval / 3600;
            int mm = (sval % 3600) / 60;
            int ss = sval % 60;
            // From one hour up the label holds only hours and minutes, so 3661 seconds shows as 1
            // hour 1 minute.
            return String.format("%d%s%d%s", hh, fmHH, mm, fmMM);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrhome_single_chart);
        // Built here rather than at the field because the month and day words come from string
        // resources. The pattern is month digits, the month word, day digits and the day word.
        _dateFormatShort = new SimpleDateFormat(String.format("MM%sdd%s", getString(R.string.month), getString(R.string.day)));

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The window keeps the full width and takes 75% of the height in landscape or 50%
        // otherwise, so a 1080x2000 portrait screen gives a 1080x1000 window.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            getWindow().setLayout(metrics.widthPixels, (int)(0.75 * (double)metrics.heightPixels));
        }
        else {
            getWindow().setLayout(metrics.widthPixels, (int)(0.5 * (double)metrics.heightPixels));
        }

        try {
            // If parsing fails the trace is printed and the three texts below stay unset. onResume
            // still reads _jsonObj, so it must hold a parsed object by then.
            _jsonObj = new JSONObject(getIntent().getStringExtra("content"));
            TextView tv = (TextView)findViewById(R.id.textview_title);
            // Each view is null-checked, so a layout may leave out any of these three texts.
            if(tv != null)
                tv.setText(_jsonObj.optString("title"));

            tv = (TextView)findViewById(R.id.txt_month_averagevalue);
            if(tv != null)
                tv.setText(_jsonObj.optString("guidevalue"));

            tv = (TextView)findViewById(R.id.textview_unit);
            if(tv != null)
                tv.setText(_jsonObj.optString("value_unit"));
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        // Tapping this layout closes the activity. It is not null-checked, so the layout must
        // contain linear_exit.
        LinearLayout ll = (LinearLayout)findViewById(R.id.linear_exit);
        ll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The chart is restyled and its data rebuilt on every resume. A "type" other than "month" or
     * "day" leaves the chart styled but without data.
     */
    @Override
    public void onResume(){
        super.onResume();
        initGraph();
        if(_jsonObj.optString("type").equals("month"))
            setDataFromMonth();
        else if(_jsonObj.optString("type").equals("day"))
            setDataFromDay();
    }

    /**
     * Styles the chart, its axes and its marker from _jsonObj. onResume calls it before either
     * data method so that the data methods start from a chart with no guide line.
     */
    public void initGraph(){
        // setting chart.
        _lineChartView = (LineChart)findViewById(R.id.chart);

        _lineChartView.setGridBackgroundColor(ContextCompat.getColor(this, R.color.white));
        _lineChartView.setDrawGridBackground(true);
        _lineChartView.setNoDataText("loading...");
        _lineChartView.getDescription().setEnabled(false);
        _lineChartView.setDrawBorders(false);
        _lineChartView.setDrawMarkers(true);

        // enable touch gestures
        _lineChartView.setTouchEnabled(true);
        _lineChartView.setDragEnabled(true);
        _lineChartView.setScaleEnabled(true);
        _lineChartView.valuesToHighlight();
        _lineChartView.setDoubleTapToZoomEnabled(false);
        _lineChartView.setAutoScaleMinMaxEnabled(false);
        _lineChartView.setHighlightPerTapEnabled(true);

        // XAxis setting
        XAxis xAxis = _lineChartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(ContextCompat.getColor(this, R.color.darkgray));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLimitLinesBehindData(true);
        xAxis.setAvoidFirstLastClipping(true); // the first and last labels fit in the bar.
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.default_textcolor_normal));

        // set YAxisLeft
        YAxis leftAxis = _lineChartView.getAxisLeft();
        // The left axis always starts at zero. Its top is fixed only when "left_axis_maxvalue" is
        // present; otherwise the chart sets it from the data.
        leftAxis.setAxisMinimum(0f);

        if(_jsonObj.has("left_axis_maxvalue"))
            leftAxis.setAxisMaximum((float)_jsonObj.optDouble("left_axis_maxvalue"));
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setTextColor(ContextCompat.getColor(this, R.color.default_textcolor_normal));
        // getDimension returns pixels while the chart's setTextSize takes dp, so dividing by
        // density keeps the resource size on screen.
        leftAxis.setTextSize(getResources().getDimension(R.dimen.default_textsize_memo) / getResources().getDisplayMetrics().density);
        // Clearing the limit lines on each resume means the data methods find an empty list and
        // always add the current guide line.
        leftAxis.removeAllLimitLines();

        // set YAxisRight
        YAxis rightAxis = _lineChartView.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextColor(ContextCompat.getColor(this, R.color.default_textcolor_normal));

        Legend l = _lineChartView.getLegend();
        l.setEnabled(false);

        // Shows the tapped point's time or date above its y value with the unit.
        MarkerView mv = new MarkerView(this, R.layout.graph_marker_view) {
            // Created lazily on the first month-chart tap and reused afterwards.
            Calendar _calendar = null;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                TextView tvTs = (TextView)this.findViewById(R.id.textview_ts);
                TextView tvEntry = (TextView)this.findViewById(R.id.textview);

                if(tvTs != null) {
                    // For month charts the label is "startdate" plus x days, so x = 3 shows the
                    // date three days later. A bad or missing start date shows an empty label.
                    if(_jsonObj.optString("type").equals("month")) {
                        if(_calendar == null)
                            _calendar = Calendar.getInstance();
                        try {
                            _calendar.setTime(_dateFormat.parse(_jsonObj.optString("startdate")));
                            _calendar.add(Calendar.DATE, (int)e.getX());
                            tvTs.setText(_dateFormatShort.format(_calendar.getTime()));
                        }
                        catch(Exception ee) {
                            tvTs.setText("");
                        }
                    }
                    else
                        tvTs.setText(getFormattedTimeValue(e.getX()));
                }

                if(tvEntry != null)
                    tvEntry.setText(String.format("%.1f%s", e.getY(), _jsonObj.optString("value_unit", "")));
                super.refreshContent(e, highlight);
            }

            @Override
            public MPPointF getOffset() {
                // Centers the marker over the point horizontally and lifts it 10 pixels above its
                // own height.
                return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
            }
        };

        mv.setChartView(_lineChartView); // For bounds control
        _lineChartView.setMarker(mv); // Set the marker to the chart
    }

    /**
     * Shared by both data methods. Each one clears it before refilling, and the data set it builds
     * wraps this list.
     */
    ArrayList<Entry> yentries = new ArrayList<>();
    /**
     * "dataset" is read as a string and parsed into an array; a parse failure leaves an empty
     * array and so an empty chart. Both the top-level "ts" and each point's "ts" are divided by
     * 10. Only points whose reduced ts is below the reduced limit are kept, and null array items
     * are skipped. With "ts" 3600 the limit is 360: a point at 1200 becomes x = 120, labelled 20
     * minutes 0 seconds, while a point at 3600 is dropped.
     */
    public void setDataFromDay() {
        JSONArray jarr = null;
        try {
            jarr = new JSONArray(_jsonObj.optString("dataset"));
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        if(jarr == null)
            jarr = new JSONArray();

        yentries.clear();
        float yMaxValue = 0.0f;
        if(_jsonObj.optString("datacode").equals("speed")) {
            int stepcnt = jarr.length();
            int interval_timestamp = _jsonObj.optInt("ts") / 10;
            for(int k = 0;k < stepcnt;k++) {
                JSONObject j = jarr.optJSONObject(k);
                int ts = (j == null) ? 0 : j.optInt("ts", 0) / 10;
                if(ts < interval_timestamp && j != null) {
                    // Speed 값 변환 계산식.
                    float v =(float)j.optDouble("speed", 0.0) / 1000.0f;
                    yentries.add(new Entry(ts, v));
                    if(yMaxValue < v) yMaxValue = v;
                }
            }
        }
        else {
            int stepcnt = jarr.length();
            int interval_timestamp = _jsonObj.optInt("ts") / 10;
            // For any other datacode, "value_name" names the field read from each point; a missing
            // field reads as 0.
            String value_name = _jsonObj.optString("value_name");
            for(int k = 0;k < stepcnt;k++) {
                JSONObject j = jarr.optJSONObject(k);
                int ts = (j == null) ? 0 : j.optInt("ts", 0) / 10;
                if(ts < interval_timestamp && j != null) {
                    float v =(float)j.optDouble(value_name, 0.0);
                    yentries.add(new Entry(ts, v));
                    if(yMaxValue < v) yMaxValue = v;
                }
            }
        }

        // The guide line is replaced only when none exists or the first one's limit differs. The
        // list is cleared before a new line is added, so at most one guide line is kept.
        if(_jsonObj.has("guidevalue")) {
            float guidevalue =(float)_jsonObj.optDouble("guidevalue", 0.0);
            // Without "guidedesc" the label is null and the line has no text.
            String guidedesc = _jsonObj.optString("guidedesc", null);

            YAxis yAxis = _lineChartView.getAxis(YAxis.AxisDependency.LEFT);
            List<LimitLine> lll = yAxis.getLimitLines();
            if(lll.size() == 0 || lll.get(0).getLimit() != guidevalue) {
                if(lll.size() > 0)
                    lll.clear();
                LimitLine ll = new LimitLine(guidevalue, guidedesc);
                ll.setLineColor(ContextCompat.getColor(this, R.color.lightyellow));
                ll.setLineWidth(2f);
                ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                ll.setTextColor(ContextCompat.getColor(this, R.color.default_textcolor_dark));
                ll.setTextSize(getResources().getDimension(R.dimen.default_textsize_small) / getResources().getDisplayMetrics().density);

                yAxis.addLimitLine(ll);
            }
        }

        // The data set has no label; the legend is disabled in initGraph.
        LineDataSet set1 = new LineDataSet(yentries, null);

        if(_jsonObj.optBoolean("cubic", false))
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        else
            set1.setMode(LineDataSet.Mode.LINEAR);

        // "circle_radius" defaults to 4 and is passed to the chart as a float radius.
        set1.setCircleRadius(_jsonObj.optLong("circle_radius", 4));

        set1.setDrawValues(_jsonObj.optBoolean("draw_values", false));
        set1.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_small) / getResources().getDisplayMetrics().density);
        set1.setValueTextColor(ContextCompat.getColor(this, R.color.default_textcolor_blue));

        set1.setLineWidth(2f);
        set1.setColor(ContextCompat.getColor(this, R.color.blue));
        set1.setCircleColor(ContextCompat.getColor(this, R.color.blue));

        // Filling depends only on whether the "fill" key exists, not on its value.
        if(_jsonObj.has("fill")) {
            set1.setDrawFilled(true);
            set1.setFillColor(ContextCompat.getColor(this, R.color.lightblue));
        }

        // create a data object with the datasets
        LineData data = new LineData(set1);
        _lineChartView.setData(data);

        // set XAxis
        XAxis xAxis = _lineChartView.getXAxis();
        // The second argument forces exactly five evenly spaced labels, each passed through
        // getFormattedTimeValue.
        xAxis.setLabelCount(5, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axisBase) {
                return getFormattedTimeValue(value);
            }
        });

        // notifyDataSetChanged makes the chart recompute its ranges from the new data, and
        // invalidate then redraws it.
        _lineChartView.notifyDataSetChanged();
        _lineChartView.invalidate();
    }

    /**
     * Reads "dataset" directly as an array and walks "daycnt" days (default 31) from "startdate".
     * For each day it looks up the object whose "date" matches that day and adds its "value" at x
     * = day index. Days with no match are left out, so with daycnt 30 and data only for days 0 and
     * 5 the chart gets two points, at x = 0 and x = 5.
     */
    public void setDataFromMonth() {
        JSONArray jarr = _jsonObj.optJSONArray("dataset");
        JSONObject j;

        try {
            // A start date that cannot be parsed throws here, and the catch at the end skips the
            // whole chart update.
            Date dd = _dateFormat.parse(_jsonObj.optString("startdate"));
            int daycnt = _jsonObj.optInt("daycnt", 31);

            if(jarr == null)
                jarr = new JSONArray();

            yentries.clear();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dd);
            for(int k = 0;k < daycnt;k++) {
                // A null result means the day has no value, and it gets no entry.
                j = JSONHelper.findJSONObject(jarr, "date", _dateFormat.format(cal.getTime()));
                if(j != null) {
                    float v =(float)j.optDouble("value", 0.0);
                    yentries.add(new Entry((float)k, v));
                }
                // The calendar moves forward one day on every pass, whether or not the day
                // matched.
                cal.add(Calendar.DATE, 1);
            }

            // With no matching days a single zero point at x = 0 is added, so the chart still has
            // data to draw.
            if(yentries.size() == 0) {
                float v = 0f;
                yentries.add(new Entry((float)0.0, v));
            }

            YAxis yAxis = _lineChartView.getAxis(YAxis.AxisDependency.LEFT);
            if(_jsonObj.has("guidevalue")) {
                float guidevalue =(float)_jsonObj.optDouble("guidevalue", 0.0);
                String guidedesc = _jsonObj.optString("guidedesc", null);

                List<LimitLine> lll = yAxis.getLimitLines();
                // Same single guide line rule as in setDataFromDay, but without a label position,
                // so the chart's default position applies.
                if(lll.size() == 0 || lll.get(0).getLimit() != guidevalue) {
                    if(lll.size() > 0)
                        lll.clear();
                    LimitLine ll = new LimitLine(guidevalue, guidedesc);
                    ll.setLineColor(ContextCompat.getColor(this, R.color.lightyellow));
                    ll.setLineWidth(2f);
                    ll.setTextColor(ContextCompat.getColor(this, R.color.default_textcolor_dark));
                    ll.setTextSize(getResources().getDimension(R.dimen.default_textsize_small) / getResources().getDisplayMetrics().density);

                    yAxis.addLimitLine(ll);
                }
            }

            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yentries, null);

            if(_jsonObj.optBoolean("cubic", false))
                set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            else
                set1.setMode(LineDataSet.Mode.LINEAR);

            set1.setCircleRadius(_jsonObj.optLong("circle_radius", 4));

            set1.setDrawValues(_jsonObj.optBoolean("draw_values", false));
            set1.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_small) / getResources().getDisplayMetrics().density);
            set1.setValueTextColor(ContextCompat.getColor(this, R.color.default_textcolor_blue));

            set1.setLineWidth(2f);
            set1.setColor(ContextCompat.getColor(this, R.color.blue));
            set1.setCircleColor(ContextCompat.getColor(this, R.color.blue));

            if(_jsonObj.has("fill")) {
                set1.setDrawFilled(true);
                set1.setFillColor(ContextCompat.getColor(this, R.color.lightblue));
            }
            // create a data object with the datasets
            LineData data = new LineData(set1);
            _lineChartView.setData(data);

            // set XAxis
            XAxis xAxis = _lineChartView.getXAxis();
            // The x axis runs to daycnt, one unit past the last day index of daycnt - 1.
            xAxis.setAxisMaximum(daycnt);

            // The start date dd is handed to the formatter, which reads it back through getParam.
            // Each label is that date plus the truncated x value in days; any failure yields an
            // empty label.
            xAxis.setValueFormatter(new ScrFragHomeCardDayDrivingChart.ExIAxisValueFormatter<Date>(dd) {
                Calendar _calendar = null;
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    try {
                        if(_calendar == null)
                            _calendar = Calendar.getInstance();
                        _calendar.setTime(getParam());
                        _calendar.add(Calendar.DATE, (int) value);
                        return _dateFormatShort.format(_calendar.getTime());
                    }
                    catch(Exception e) {
                        return "";
                    }
                }
            });

            // Landscape asks for 10 labels and portrait for 5. These counts are not forced, so the
            // chart may place fewer.
            if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                xAxis.setLabelCount(10);
            else
                xAxis.setLabelCount(5);

            _lineChartView.notifyDataSetChanged();
            _lineChartView.invalidate();
        }
        catch(Exception e1) {
            e1.printStackTrace();
        }
    }
}
