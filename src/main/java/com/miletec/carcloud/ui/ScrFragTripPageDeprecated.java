/*
 * Shows trip statistics for one vehicle over a period chosen from six tabs: this month, previous
 * month, a 30-day span, a 7-day span, yesterday and today. The page has summary totals plus
 * per-day and per-distance charts held in child chart fragments. On the first onResumeOnCZRemote
 * it reads the vehicle uid and other settings from the remote service, then selects the this-month
 * tab through onClickMenu. onClickMenu turns a tab into a chart range and a query range and runs
 * renderData off the UI thread. renderData queries trip rows through CarCloudAppSupporter,
 * converts them into chart points with buildLineChartData and posts redraws and text updates back
 * to the UI thread. Chart styling is set earlier in onAttachFragment, keyed on each child
 * fragment's tag.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.Entry;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trip statistics page; it also answers ReclickListener so the host can notify it when its tab is
 * selected again.
 */
public class ScrFragTripPageDeprecated extends CZCommonFragment implements ReclickListener {
    /**
     * Vehicle and session settings, filled once in onResumeOnCZRemote; _vehicleUID is bound as the
     * first parameter of every query in renderData.
     */
    private String _geniesessionID;
    private String _dataQueryAddr;
    private int _vehicleUID;
    private String _termID;
    private String _vehicleID;
    private String _devName;
    private String _devType;
    private int _devVer;

    /**
     * Set true on each onCreateView, so a newly built view loads its data once, on the next remote
     * resume.
     */
    private boolean _firstRun;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _firstRun = true;

        View v = inflater.inflate(R.layout.scr_newmain_frag_trip_deprecated, container, false);

        // Keeps only the part of TAG after the last dot as the debug tag; with no dot, lastIndexOf
        // gives -1 and the whole string is kept.
        AppHelper.attachDbgNameTag(getActivity(), v.findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.')+1));

        Calendar calendar = Calendar.getInstance();
        int mon = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.add rolls across the year boundary, so in January prv_mon becomes 11 and the
        // label reads 12월; MONTH is zero-based, hence the +1.
        calendar.add(Calendar.MONTH, -1);
        int prv_mon = calendar.get(Calendar.MONTH);
        int prv_year = calendar.get(Calendar.YEAR);

        if(year != prv_year) {
            ((TextView) v.findViewById(R.id.tv_prevmonth)).setText(String.format("%d월", prv_mon + 1));
        }
        else {
            ((TextView) v.findViewById(R.id.tv_prevmonth)).setText(String.format("%d월", prv_mon + 1));
        }

        ((TextView) v.findViewById(R.id.tv_thismonth)).setText(String.format("%d월", mon+1));

        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onClickMenu(view);
            }
        };

        // Default period before any tab is chosen, so a detail chart opened before the first
        // render still gets a period.
        _termID = "thismonth";

        v.findViewById(R.id.tv_thismonth).setOnClickListener(listener);
        v.findViewById(R.id.tv_prevmonth).setOnClickListener(listener);
        v.findViewById(R.id.tv_30days).setOnClickListener(listener);
        v.findViewById(R.id.tv_7days).setOnClickListener(listener);
        v.findViewById(R.id.tv_yesterday).setOnClickListener(listener);
        v.findViewById(R.id.tv_today).setOnClickListener(listener);


        // Opens the detail chart screen for the summary panel that was tapped.
        View.OnClickListener listener1 = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    // Resolves the activity class by name at click time; if it cannot be found,
                    // the exception is logged and nothing opens.
                    Class newact = Class.forName("com.miletec.carcloud.ui.ScrTripChartActivity");
                    if (newact != null) {
                        Intent intent = new Intent(getActivity(), newact);

                        // Each panel picks a title, a dataID column, a graph kind (bar or line)
                        // and the current _termID, which holds whatever period the last background
                        // render stored.
                        switch (view.getId()) {
                            case R.id.layout_dist:
                                intent.putExtra("title", "운행거리");
                                intent.putExtra("dataID", "dist");
                                intent.putExtra("graph", "bar");
                                intent.putExtra("termID", _termID);
                                break;

                            case R.id.layout_ts:
                                intent.putExtra("title", "운행시간");
                                intent.putExtra("dataID", "ts");
                                intent.putExtra("graph", "bar");
                                intent.putExtra("termID", _termID);
                                break;
                            case R.id.layout_speed:
                                intent.putExtra("title", "속도");
                                intent.putExtra("dataID", "speed");
                                intent.putExtra("graph", "line");
                                intent.putExtra("termID", _termID);
                                break;
                            case R.id.layout_fco:
                                intent.putExtra("title", "유류소모량");
                                intent.putExtra("dataID", "fco");
                                intent.putExtra("graph", "bar");
                                intent.putExtra("termID", _termID);
                                break;
                            case R.id.layout_fuelmileage:
                                intent.putExtra("title", "연비");
                                intent.putExtra("dataID", "fuelmileage");
                                intent.putExtra("termID", _termID);
                                intent.putExtra("graph", "line");
                                break;
                            // Any other view id returns before startActivity, so no intent is
                            // sent.
                            default:
                                return;
                        }

                        startActivity(intent);
                    }
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        v.findViewById(R.id.layout_dist).setOnClickListener(listener1);
        v.findViewById(R.id.layout_ts).setOnClickListener(listener1);
        v.findViewById(R.id.layout_speed).setOnClickListener(listener1);
        v.findViewById(R.id.layout_fco).setOnClickListener(listener1);
        v.findViewById(R.id.layout_fuelmileage).setOnClickListener(listener1);

        return v;
    }

    @Override
    public void onReclicked() {

    }

    /**
     * Moves the calendar to local midnight so the range dates compare exactly against the
     * whole-day steps in buildLineChartData.
     */
    public void trimTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }


    /**
     * Searches the activity's whole view tree, not only this fragment's, and returns an empty
     * string when no view has that id.
     */
    public String getMenuText(int viewId) {
        String txt = "";
        TextView view = (TextView) getActivity().findViewById(viewId);
        if(view != null) {
            return view.getText().toString();
        }
        return txt;
    }

    public void onClickMenu(View v) {

        CollapsingToolbarLayout toolBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.collapsingToolbar);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // Every range date below is derived from this midnight value, so all of them are at 00:00.
        trimTime(calendar);
        Date today = calendar.getTime();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = calendar.getTime();
        calendar.setTime(today);
        // Going back 6 days gives 7 calendar days counting today.
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        Date r7day_startday = calendar.getTime();
        calendar.setTime(today);
        // Going back 30 days gives 31 calendar days counting today.
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        Date r30day_startday = calendar.getTime();
        calendar.setTime(today);
        calendar.set(Calendar.DAY_OF_MONTH,1);

        Date thismonth_startdate = calendar.getTime();
        // From day 1, adding one month and then removing one day lands on this month's last day,
        // for example the 30th in a 30-day month; starting at day 1 keeps the month addition from
        // clamping.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date thismonth_enddate = calendar.getTime();

        calendar.setTime(today);
        calendar.set(Calendar.DAY_OF_MONTH,1);
        // The day before this month's first day is the previous month's last day; setting day 1 on
        // that calendar then gives the previous month's first day, across the year in January.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date prevmonth_enddate = calendar.getTime();
        calendar.set(Calendar.DAY_OF_MONTH,1);
        Date prevmonth_startdate = calendar.getTime();

        int viewId = v.getId();
        // The toolbar title takes the tapped tab's own text.
        toolBarLayout.setTitle(getMenuText(viewId));

        // Clears every tab background and then grays only the tapped one, so exactly one tab
        // appears selected.
        int[] ids = new int[]{R.id.tv_thismonth, R.id.tv_prevmonth, R.id.tv_30days, R.id.tv_7days, R.id.tv_yesterday, R.id.tv_today};
        for(int id : ids) {
            View vv = getActivity().findViewById(id);
            vv.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            if(id == viewId) {
                vv.setBackgroundColor(getContext().getResources().getColor(R.color.gray));
            }
        }

        // Runs the queries on AsyncTask's default executor, off the UI thread; the runnable
        // captures the tapped view and the range dates computed above.
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    switch (v.getId()) {
                        // This month lays its charts out to the month's last day but queries only
                        // through today, so future days appear as empty slots.
                        case R.id.tv_thismonth:
                            // _termID is written on the background thread before rendering; the
                            // detail panel listener reads it later on the UI thread.
                            _termID = "thismonth";
                            renderData(thismonth_startdate, thismonth_enddate,thismonth_startdate, today);
                            break;
                        case R.id.tv_prevmonth:
                            _termID = "prevmonth";
                            renderData(prevmonth_startdate, prevmonth_enddate, prevmonth_startdate, prevmonth_enddate);

                            break;
                        case R.id.tv_30days:
                            _termID = "30day";
                            renderData(r30day_startday, today, r30day_startday, today);
                            break;
                        case R.id.tv_7days:
                            _termID = "week";
                            renderData(r7day_startday, today, r7day_startday, today);
                            break;

                        case R.id.tv_yesterday:
                            _termID = "yesterday";
                            renderData(yesterday, yesterday, yesterday, yesterday);
                            break;

                        case R.id.tv_today:
                            _termID = "today";
                            renderData(today, today, today, today);
                            break;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Configures each FragUIChart child as it attaches: base style settings first, then overrides
     * and a y-axis label formatter chosen by the fragment's tag, then initUIData.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if(fragment instanceof FragUIChart) {

            final JSONObject uidata = new JSONObject();
            String t = fragment.getTag();
            try {

                // yaxis_textsize converts a pixel dimension to dp by dividing by density; for
                // example, 24 px at density 2.0 becomes 12.
                uidata.put("linecolor", "#eee")
                        .put("linetype", "bezier")
                        .put("linewidth", 0f)
                        .put("value_unit", "kmh")
                        .put("xaxis_draw_lebels", false)
                        .put("yaxis_draw_lebels", false)
                        .put("yaxis_draw_gridline", false)
                        .put("yaxis_valuestep", 5)
                        .put("yaxis_textsize", getResources().getDimension(R.dimen.default_textsize_memo) / getResources().getDisplayMetrics().density)
                        .put("draw_values", false)
                        .put("circle_radius", 0)
                        .put("fill", true)
                        .put("guivalue", 18)
                        ;

                // Tags are tested in order and the later branches match by prefix, so the generic
                // dpf branch excludes tags starting with dpft or dpfp to leave them to their own
                // branches.
                if(t.equals("tripcnt")) {
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%d", (int)value);
                        }
                    });
                }
                else if(t.equals("distance")) {
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0fkm", value);
                        }
                    });
                }
                else if(t.equals("fco")) {
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0fℓ", value);
                        }
                    });
                }
                else if(t.equals("fuelmileage")) {
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0f㎞/ℓ", value);
                        }
                    });
                }
                else if(t.equals("ts")) {
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            // Values arrive in seconds and print as hours; for example, 5400
                            // becomes "1.5h".
                            return String.format("%.1fh", value/60f/60);
                        }
                    });
                }
                else if(t.equals("speed")) {
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.1fkm/h", value);
                        }
                    });
                }
                else if(t.equals("battery")){

                    // Battery charts switch to linear lines and turn on both axis labels on top of
                    // the base settings.
                    uidata.put("linetype", "linear")
                            .put("circle_radius", 0f)
                            .put("yaxis_valuestep", 5)
                            .put("fill", true)
                            .put("yaxis_draw_gridline", false)
                            .put("xaxis_draw_lebels", true)
                            .put("yaxis_draw_lebels", true)
                    ;

                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0f%%", value);
                        }
                    });
                }
                else if(t.equals("ftank") && !t.startsWith("ftankdist")) { //연료탱크그래프
                    uidata.put("linetype", "linear")
                            .put("circle_radius", 0f)
                            .put("fill", true)
                            .put("yaxis_draw_gridline", false)
                            .put("xaxis_draw_lebels", true)
                            .put("yaxis_draw_lebels", true)
                    ;
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.1fL", value);
                        }
                    });
                }
                else if(t.startsWith("ftankdist")) { //연료탱크 주행거리 추이 그래프
                    uidata
                        .put("circle_radius", 0)
                        .put("fill", true)
                        .put("yaxis_draw_gridline", false)
                        .put("xaxis_draw_lebels", true)
                        .put("yaxis_draw_lebels", true)
                        .put("yaxis_valuestep", 3)
                        .put("xaxis_valuestep", 4)
                        .put("draw_values", false)
                    ;
                    ((FragUIChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.1fL", value);
                        }
                    });
                }
                else if(t.startsWith("tire")) { //타이어압력 차트 표시 그래프
                    uidata
                        .put("circle_radius", 0f)
                        .put("fill", true)
                        .put("yaxis_draw_gridline", false)
                        .put("xaxis_draw_lebels", true)
                        .put("yaxis_draw_lebels", true)
                        .put("yaxis_valuestep", 3)
                        .put("draw_values", false)
                    ;
                    ((FragDayLineChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0fpsi", value);
                        }
                    });
                }
                else if(t.startsWith("dpf") && !(t.startsWith("dpft") || t.startsWith("dpfp"))) { //DPF 누적량
                    uidata
                        .put("circle_radius", 0)
                        .put("fill", true)
                        .put("yaxis_draw_gridline", false)
                        .put("xaxis_draw_lebels", true)
                        .put("yaxis_draw_lebels", true)
                        .put("yaxis_valuestep", 3)
                        .put("xaxis_valuestep", 4)
                        .put("draw_values", false)
                    ;
                    ((FragUIChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0f g", value);
                        }
                    });
                }
                else if(t.startsWith("dpfp")) { //DPF 재생주기
                    uidata
                        .put("circle_radius", 0)
                        .put("fill", true)
                        .put("yaxis_draw_gridline", false)
                        .put("xaxis_draw_lebels", true)
                        .put("yaxis_draw_lebels", true)
                        .put("yaxis_valuestep", 3)
                        .put("xaxis_valuestep", 4)
                        .put("draw_values", false)
                    ;
                    ((FragUIChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0f%%", value);
                        }
                    });
                }
                else if(t.startsWith("dpft")) { //DPF 재생시간
                    uidata
                            .put("circle_radius", 0)
                            .put("fill", true)
                            .put("yaxis_draw_gridline", false)
                            .put("xaxis_draw_lebels", true)
                            .put("yaxis_draw_lebels", true)
                            .put("yaxis_valuestep", 3)
                            .put("xaxis_valuestep", 4)
                            .put("draw_values", false)
                    ;
                    ((FragUIChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                        @Override
                        public String getLabel(float value) {
                            return String.format("%.0f℃", value);
                        }
                    });
                }

            } catch (Exception e) {
                // A fragment with no tag makes t.equals throw, and a failed cast throws too; both
                // are logged here, and the fragment still receives initUIData with the settings
                // put so far.
                e.printStackTrace();
            }

            ((FragUIChart)fragment).initUIData(uidata);

        }
        super.onAttachFragment(fragment);
    }


    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {

        // Loads settings and the first period only once per created view; later resumes do
        // nothing.
        if(_firstRun) {
            _firstRun = false;
            try {
                _vehicleUID = service.getCfgIntProperty("@vehicleuid");
                _dataQueryAddr = service.getCfgStringProperty("cfg.query_addr");

                String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);
                // The usersession value just read is passed as the third argument when reading
                // geniesession.
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", usersession);

                _vehicleID = service.getSyncedServerProperty("vehicle", "vehicleid");
                _devName = service.getSyncedServerProperty("vehicle", "devname");
                _devType = service.getSyncedServerProperty("vehicle", "devtype");
                // Reads the device version through a helper that takes 0 as the default.
                _devVer = IServHelper.safeGetSynedServerIntProperty(service,"vehicle","dver",0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even when reading the settings threw, because the exception is only logged; the
            // queries then use whatever values were set before the failure.
            ScrFragTripPageDeprecated.this.onClickMenu(getActivity().findViewById(R.id.tv_thismonth));
        }
    }

    /**
     * Same as the full version with fillZero set, so every day in the range gets a numeric value.
     */
    public JSONArray buildLineChartData(Date sdate, Date edate, JSONArray data, String col_id, JSONArray x_labels) throws CarCloudAppSupporter.CZFunException {
        return buildLineChartData(sdate, edate, data, col_id, true, x_labels);
    }


    /**
     * Builds one chart point per day from sdate to edate (at most 100 days) and appends the day labels to x_labels.
     * Days without a positive value get 0 when fillZero is set, otherwise no value.
     */
    public JSONArray buildLineChartData(Date sdate, Date edate, JSONArray data, String col_id, boolean fillZero, JSONArray x_labels) throws CarCloudAppSupporter.CZFunException {
        // Any failure, such as a null data array, is caught below and the method returns null.
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat mf = new SimpleDateFormat("dd");
            JSONArray chartdata = new JSONArray();
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdate);
            int n = 0;
            int max = 100;
            // Stops after 100 points; the longest range the tabs produce is 31 days.
            while (n < max) {

                // Both dates are at midnight, so edate itself is included; a range from day 1 to
                // day 30 yields 30 points with indices 0 to 29.
                if(cal.getTimeInMillis() > edate.getTime()) {
                    break;
                }

                // The label is the two-digit day of month with a suffix, for example "05일";
                // datestring is the key that the queries give as name.
                String label = String.format("%s일", mf.format(cal.getTime()));
                String datestring = df.format(cal.getTime());
                JSONObject row = JSONHelper.findJSONObject(data, "name", datestring);
                if(row != null) {
                    // A row missing col_id reads as NaN, which fails the <= 0 test, so it takes
                    // this branch and gets value 0 from the fallback of optDouble(col_id, 0).
                    if (!(row.optDouble(col_id) <= 0)) {
                        chartdata.put(new JSONObject().put("index", n).put("name", datestring).put("value", row.optDouble(col_id, 0)).put("xlabel", label));
                    }
                    else {
                        if(fillZero) {
                            // Zero-filled points carry index, value and label but no name.
                            chartdata.put(new JSONObject().put("index", n).put("value", 0.0).put("xlabel", label));
                        }
                        else {
                            // Without fillZero the point keeps its name and label but has no value
                            // field.
                            chartdata.put(new JSONObject().put("index", n).put("name", datestring).put("xlabel", label));
                        }
                    }
                }
                else {
                    if(fillZero) {
                        chartdata.put(new JSONObject().put("index", n).put("value", 0.0).put("xlabel", label));
                    }
                    else {
                        chartdata.put(new JSONObject().put("index", n).put("name", datestring).put("xlabel", label));
                    }
                }

                // Labels are appended to the caller's array, never replaced, so a shared x_labels
                // grows by one run of days per call.
                x_labels.put(new JSONObject().put("name", datestring).put("label", label));
                cal.add(Calendar.DAY_OF_MONTH, 1);
                n++;
            }

            return chartdata;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; callers pass this null straight into the chart's
        // updateData.
        return null;
    }



    /**
     * Charts are laid out over sdate..edate; the queries cover tsdate..tedate.
     */
    public void renderData(Date sdate, Date edate, Date tsdate, Date tedate) throws CarCloudAppSupporter.CZFunException {

        // The chart layout uses sdate..edate, while the SQL filters use the date strings from
        // tsdate and tedate.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        JSONObject tripdata = null;
        JSONArray data = null;
        JSONArray x_labels = new JSONArray();

        String edate_str = null;
        String sdate_str = null;

        // If formatting fails, both date strings stay null and are still passed into the queries.
        try {
            edate_str = df.format(tedate);
            sdate_str = df.format(tsdate);
        }
        catch (Exception e) {
            // query dates stay null
        }

        // One-row totals for the range: distance is divided by 1000 and fco by 1e9 so they print
        // below as km and ℓ, and speed is km over seconds times 3600, giving km/h. Trips are
        // included from the start date up to the end of tedate through date(x,'+1 day'), and rows
        // with fco or dist above the two bounds are left out.
        String str_sql = "select sum(tripcnt) as tripcnt,sum(dist_value) as dist_value,sum(fco_value) as fco_value, cast(sum(dist_value) as DOUBLE)/sum(ts_value)*60.0*60.0 as speed_value, cast(sum(dist_value) as DOUBLE)/sum(fco_value) as fuelmileage_value,sum(ts_value) as ts_value,date from (select date,tripcnt,cast(dist as DOUBLE)/1000.0 as dist_value , cast(fco as DOUBLE)/1000000000.0 as fco_value,cast(ts as DOUBLE) as ts_value from (select startdate as date,count(*) as tripcnt, sum(dist) as dist,sum(fco) as fco,sum(ts) as ts from (select dist,fco,ts, date(startdate) as startdate from tripdata where vehicleuid=? and  (startdate between '%s' and date('%s','+1 day')) and fco<100000000000  and dist<3000000  ) a group by startdate) b ) as c";
        // The two date strings are written into the quoted placeholders, while the vehicle uid is
        // bound as the only parameter.
        str_sql = String.format(str_sql, sdate_str, edate_str);
        tripdata = CarCloudAppSupporter.runSQLQuerySingle(getIService(), str_sql, new String[]{ Integer.toString(_vehicleUID) });

        // With no trips, SQLite sums and divisions come back NULL and optDouble turns them into
        // NaN, so each total falls back to 0 here.
        double sum_fco = tripdata != null && !Double.isNaN(tripdata.optDouble("fco_value")) ?
                tripdata.optDouble("fco_value") : 0;

        double sum_dist = tripdata != null && !Double.isNaN(tripdata.optDouble("dist_value")) ?
                tripdata.optDouble("dist_value") : 0;

        double sum_fuelmileage = tripdata != null && !Double.isNaN(tripdata.optDouble("fuelmileage_value")) ?
                tripdata.optDouble("fuelmileage_value") : 0;

        double sum_ts = tripdata != null && !Double.isNaN(tripdata.optDouble("ts_value")) ?
                tripdata.optDouble("ts_value") : 0;

        double avg_speed = tripdata != null && !Double.isNaN(tripdata.optDouble("speed_value")) ?
                tripdata.optDouble("speed_value") : 0;

        // Stored as a double so sumdata can format it with %.0f like the other totals.
        double tripcnt = tripdata != null ?
                tripdata.optInt("tripcnt", 0) : 0;

        // Per-day rows named by yyyy-MM-dd date, for buildLineChartData to match. Per-day speed
        // keeps dist in its raw unit, so it multiplies by 3600 and divides by 1000. dist/fco*1e6
        // equals (dist/1000)/(fco/1e9), the same km-per-ℓ ratio as the totals. SQLite total()
        // yields 0.0 rather than NULL for fco.
        str_sql = "select date as name,tripcnt,cast(dist as DOUBLE)/1000.0 as dist, cast(fco as DOUBLE)/1000000000.0 as fco ,cast(dist as DOUBLE)/ts*60.0*60.0/1000 as speed,  cast(dist as DOUBLE)/fco*1000000.0 as fuelmileage, cast(ts as DOUBLE) as ts  from (select startdate as date,count(*) as tripcnt, total(fco) as fco,sum(dist) as dist,sum(ts) as ts from (select fco,dist,ts,date(startdate) as startdate from tripdata where vehicleuid=? and (startdate between ? and date(?,'+1 day')) and fco<100000000000 and dist<3000000 ) a group by startdate) b order by name";
        data = CarCloudAppSupporter.runSQLQuery(getIService(), str_sql, new String[] { Integer.toString(_vehicleUID), sdate_str, edate_str });


        FragDistLineChart ftankdistchart = null;
        FragDistLineChart dpftchart      = null;
        FragDistLineChart dpfpchart      = null;
        FragDistLineChart dpfchart       = null;
        // Chart fragments come from the layout by id; the casts require those ids to hold
        // FragDayLineChart instances.
        final FragDayLineChart fragtripcntchart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tripcntchart);
        final FragDayLineChart fragtripchart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tripchart);
        final FragDayLineChart fragtschart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tschart);
        final FragDayLineChart fragspeedchart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.speedchart);
        final FragDayLineChart fragfcochart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.fcochart);
        final FragDayLineChart fragfuelmileagechart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.fuelmileage_chart);
        final FragDayLineChart fragbatterychart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.battery_chart);
        final FragDayLineChart fragftankchart = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.ftankchart);

        // Every day chart, battery and fuel tank included, spans the layout range; only the tire
        // charts below use the query range.
        fragtripcntchart.setDayRange(sdate, edate);
        fragtripchart.setDayRange(sdate, edate);
        fragtschart.setDayRange(sdate, edate);
        fragspeedchart.setDayRange(sdate, edate);
        fragfcochart.setDayRange(sdate, edate);
        fragfuelmileagechart.setDayRange(sdate, edate);
        fragbatterychart.setDayRange(sdate, edate);
        fragftankchart.setDayRange(sdate, edate);

        try {
            final JSONObject sumdata = new JSONObject()
                    .put("tripcnt", tripcnt)
                    .put("dist", sum_dist)
                    .put("fco", sum_fco)
                    .put("speed", avg_speed)
                    .put("ts", sum_ts)
                    .put("fuelmileage", sum_fuelmileage);

            // The trip-count chart is built first and gets no xaxis_labels entry; the later charts
            // are given the shared x_labels array.
            JSONArray cd = buildLineChartData(sdate, edate, data, "tripcnt", x_labels);
            fragtripcntchart.updateData(cd, "index", "value");


            cd = buildLineChartData(sdate, edate, data, "dist", x_labels);
            fragtripchart.getUIData().put("xaxis_labels", x_labels);
            fragtripchart.updateData(cd, "index", "value");

            cd = buildLineChartData(sdate, edate, data, "ts", x_labels);
            final JSONArray cd_ts = cd;
            fragtschart.getUIData().put("xaxis_labels", x_labels);
            // Data is handed to the charts on this background thread; drawing and text updates
            // happen in the runnable posted below.
            fragtschart.updateData(cd_ts);

            cd = buildLineChartData(sdate, edate, data, "speed", x_labels);
            final JSONArray cd_speed = cd;
            fragspeedchart.getUIData().put("xaxis_labels", x_labels);
            fragspeedchart.updateData(cd_speed);

            cd = buildLineChartData(sdate, edate, data, "fco", x_labels);
            final JSONArray cd_fco = cd;
            fragfcochart.getUIData().put("xaxis_labels", x_labels);
            fragfcochart.updateData(cd_fco);

            cd = buildLineChartData(sdate, edate, data, "fuelmileage", x_labels);
            final JSONArray cd_fuelmileage = cd;
            fragfuelmileagechart.getUIData().put("xaxis_labels", x_labels);
            fragfuelmileagechart.updateData(cd_fuelmileage);

            // Posts all redraws and summary texts to the UI thread; run wraps _run so any failure
            // there is only logged.
            getActivity().runOnUiThread(new ExRunnable<JSONObject>(sumdata){
                @Override
                public void run() {
                    try {
                        _run();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void _run() {

                fragtripcntchart.updateUI();
                fragtripcntchart.notifyDataChanged();
                ((TextView)getActivity().findViewById(R.id.tripcnt_value)).setText(String.format("%.0f 회", sumdata.optDouble("tripcnt", 0)));

                fragtripchart.updateUI();
                fragtripchart.notifyDataChanged();
                ((TextView)getActivity().findViewById(R.id.dist_value)).setText(String.format("%.1f km", sumdata.optDouble("dist", 0)));

                fragtschart.updateUI();
                fragtschart.notifyDataChanged();
                // The cast binds before the division, so seconds become whole minutes; for
                // example, 5430 seconds gives 90 minutes, shown as 1시간 30분.
                long min = ((long)sumdata.optDouble("ts", 0)/60);
                ((TextView)getActivity().findViewById(R.id.ts_value)).setText(String.format("%d시간 %d분", min/60, min%60));


                fragspeedchart.updateUI();
                fragspeedchart.notifyDataChanged();
                ((TextView)getActivity().findViewById(R.id.speed_value)).setText(String.format("%.1f ㎞/h", sumdata.optDouble("speed", 0)));

                fragfcochart.updateUI();
                fragfcochart.notifyDataChanged();
                ((TextView)getActivity().findViewById(R.id.fco_value)).setText(String.format("%.1f ℓ", sumdata.optDouble("fco", 0)));

                fragfuelmileagechart.updateUI();
                fragfuelmileagechart.notifyDataChanged();
                ((TextView)getActivity().findViewById(R.id.fuelmileage_value)).setText(String.format("%.1f ㎞/ℓ", sumdata.optDouble("fuelmileage", 0)));
            }});
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //연료탱크 별도 쿼리 실행
        /**********************************************************************************
         *************************** Fuel Tank Graph 쿼리 ***************************
         *********************************************************************************/

        str_sql = String.format("select date(startdate) as name,b.jsondata,max(startdate),a.startdate,a.tsid,a.ts from tripdata a left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid where a.vehicleuid=? and (startdate between '%s' and date('%s','+1 day'))  and a.fco<100000000000 and a.dist<3000000 and jsondata is not null group by date(a.startdate) order by name"
                , sdate_str, edate_str);
        // One row per day that has driving JSON. With SQLite's bare-column rule for max(),
        // jsondata and the other plain columns come from that day's latest trip.
        data = CarCloudAppSupporter.runSQLQuery(getIService(), str_sql, new String[] { Integer.toString(_vehicleUID) });

        // A null result skips the fuel tank, battery, tire and DPF charts together, since they are
        // all inside this block.
        if(data != null) {
            JSONObject row = null;
            try {
                for (int i = 0; i < data.length(); i++) {
                    row = data.optJSONObject(i);
                    // Malformed JSON throws and jumps to the catch at the end of this block, which
                    // also skips every chart after it.
                    JSONObject jsondata = new JSONObject(row.optString("jsondata"));
                    // Only the sections that are present add fields to the row; missing numbers
                    // inside them default to 0.
                    JSONObject vdpf = jsondata.optJSONObject("vdpf0");
                    JSONObject vems = jsondata.optJSONObject("vems2");
                    JSONObject vtpms = jsondata.optJSONObject("vtpms0");
                    if(vdpf != null) {
                        row.put("dpf_shoot_amount", vdpf.optDouble("shoot_amnt_g", 0));

                    }
                    if(vems != null) {
                        row.put("ftank", vems.optDouble("ftnk_cur", 0));
                        row.put("bsize", vems.optDouble("bsize", 0));
                    }

                    if(vtpms != null) {
                        row.put("fl_ps", vtpms.optDouble("fl_ps", 0));
                        row.put("fr_ps", vtpms.optDouble("fr_ps", 0));
                        row.put("rl_ps", vtpms.optDouble("rl_ps", 0));
                        row.put("rr_ps", vtpms.optDouble("rr_ps", 0));
                    }
                }

                // fillZero is off, so days without a positive reading get no value instead of a
                // drop to zero.
                JSONArray ftank_chartdata = buildLineChartData(sdate, edate, data, "ftank", false, x_labels);
                JSONArray bsize_chartdata = buildLineChartData(sdate, edate, data, "bsize", false, x_labels);
                JSONArray fl_ps_chartdata = buildLineChartData(sdate, edate, data, "fl_ps", false, x_labels);
                JSONArray fr_ps_chartdata = buildLineChartData(sdate, edate, data, "fr_ps", false, x_labels);
                JSONArray rl_ps_chartdata = buildLineChartData(sdate, edate, data, "rl_ps", false, x_labels);
                JSONArray rr_ps_chartdata = buildLineChartData(sdate, edate, data, "rr_ps", false, x_labels);

                final JSONArray cd_ftank = ftank_chartdata;
                fragftankchart.getUIData().put("xaxis_labels", x_labels);
                fragftankchart.updateData(cd_ftank);

                final JSONArray cd_bsize = bsize_chartdata;
                fragbatterychart.getUIData().put("xaxis_labels", x_labels);
                fragbatterychart.updateData(cd_bsize);


                getActivity().runOnUiThread(new ExRunnable<JSONObject>(null) {
                    @Override
                    public void run() {
                        try {
                            _run();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void _run() {
                        fragftankchart.updateUI();
                        fragftankchart.notifyDataChanged();

                        fragbatterychart.updateUI();
                        fragbatterychart.notifyDataChanged();

                    }
                });

                /**********************************************************************************
                 *************************** Tire Pressure  Graph 쿼리 ***************************
                 *********************************************************************************/
                FragDayLineChart fl_ps_chart     = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tire1chart);
                FragDayLineChart fr_ps_chart     = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tire2chart);
                FragDayLineChart rl_ps_chart     = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tire3chart);
                FragDayLineChart rr_ps_chart     = (FragDayLineChart)getChildFragmentManager().findFragmentById(R.id.tire4chart);

                // The tire charts span the query range, which for this month ends today rather
                // than at the month's end.
                fl_ps_chart.setDayRange(tsdate, tedate);
                fr_ps_chart.setDayRange(tsdate, tedate);
                rl_ps_chart.setDayRange(tsdate, tedate);
                rr_ps_chart.setDayRange(tsdate, tedate);

                final FragDayLineChart f_fl_ps_chart = fl_ps_chart;
                final FragDayLineChart f_fr_ps_chart = fr_ps_chart;
                final FragDayLineChart f_rl_ps_chart = rl_ps_chart;
                final FragDayLineChart f_rr_ps_chart = rr_ps_chart;

                final JSONArray cd_fl_ps = fl_ps_chartdata;
                fl_ps_chart.getUIData().put("xaxis_labels", x_labels);
                fl_ps_chart.updateData(cd_fl_ps);

                final JSONArray cd_fr_ps = fr_ps_chartdata;
                fr_ps_chart.getUIData().put("xaxis_labels", x_labels);
                fr_ps_chart.updateData(cd_fr_ps);

                final JSONArray cd_rl_ps = rl_ps_chartdata;
                rl_ps_chart.getUIData().put("xaxis_labels", x_labels);
                rl_ps_chart.updateData(cd_rl_ps);

                final JSONArray cd_rr_ps = rr_ps_chartdata;
                rr_ps_chart.getUIData().put("xaxis_labels", x_labels);
                rr_ps_chart.updateData(cd_rr_ps);




                getActivity().runOnUiThread(new ExRunnable<JSONObject>(null) {
                    @Override
                    public void run() {
                        try {
                            _run();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void _run() {
                        f_fl_ps_chart.updateUI();
                        f_fl_ps_chart.notifyDataChanged();

                        f_fr_ps_chart.updateUI();
                        f_fr_ps_chart.notifyDataChanged();

                        f_rl_ps_chart.updateUI();
                        f_rl_ps_chart.notifyDataChanged();

                        f_rr_ps_chart.updateUI();
                        f_rr_ps_chart.notifyDataChanged();

                    }
                });


                /**********************************************************************************
                 *************************** DPF Graph 쿼리 *******************************
                 *********************************************************************************/
                str_sql = "select (td.sdst+dr.dist)/1000 as odometer , datetime(td.startdate ,'+' || dr.ts || ' seconds') as drivingtime , dr.rval_dpf,dr.percent_dpf,dr.tval_dpf,dr.rval_fuel from drivingdata_ref  dr left join tripdata td on dr.vehicleuid=td.vehicleuid and dr.tsid=td.tsid  where td.vehicleuid=? and (startdate between ? and date(?,'+1 day'))  and td.fco<100000000000 and td.dist<3000000 order by td.startdate asc, dr.ts limit 5000";
                // Readings for each trip point, ordered by trip start and then by offset within
                // the trip, capped at 5000 rows; each row arrives as an array whose column 0 is
                // the odometer in the units of (sdst+dist)/1000.
                data = CarCloudAppSupporter.runSQLQueryWithDietReturn(getIService(), str_sql, new String[] { Integer.toString(_vehicleUID), sdate_str, edate_str });

                if(data != null) {
                    ArrayList<Entry> entries_dpf = new ArrayList<Entry>();
                    ArrayList<Entry> entries_dpfp = new ArrayList<Entry>();
                    ArrayList<Entry> entries_dpft = new ArrayList<Entry>();
                    ArrayList<Entry> entries_ftankdist = new ArrayList<Entry>();

                    JSONArray point = null;
                    for (int i = 0, n = data.length(); i < n; i++) {
                        point = data.optJSONArray(i);
                        // x is the odometer truncated to a long; y is taken from columns 2 to 5
                        // for the dpf, dpfp, dpft and ftankdist series, with missing values as 0.
                        entries_dpf.add(new Entry(point.optLong(0), (float) point.optDouble(2, 0)));
                        entries_dpfp.add(new Entry(point.optLong(0), (float) point.optDouble(3, 0)));
                        entries_dpft.add(new Entry(point.optLong(0), (float) point.optDouble(4, 0)));

                        entries_ftankdist.add(new Entry(point.optLong(0), (float) point.optDouble(5, 0)));
                    }
                    /**********************************************************************************
                     *************************** Fuel Tank Distance Graph *******************************
                     *********************************************************************************/
                    ftankdistchart = (FragDistLineChart)getChildFragmentManager().findFragmentById(R.id.ftankdistchart);
                    // Sets a fixed y-axis lower bound on this chart; the DPF charts below set
                    // fixed upper bounds instead.
                    ftankdistchart.getUIData().put("yaxis_minvalue",50).put("xaxis_labels", x_labels);

                    final FragDistLineChart f_ftankdistchart = ftankdistchart;

                    ftankdistchart.updateData(entries_ftankdist);
                    /**********************************************************************************
                     *************************** DPF Shooting Amount Distance Graph ***********************
                     *********************************************************************************/

                    dpfchart = (FragDistLineChart)getChildFragmentManager().findFragmentById(R.id.dpfchart);
                    dpfchart.getUIData().put("yaxis_maxvalue",50).put("xaxis_labels", x_labels);

                    final FragDistLineChart f_dpfchart = dpfchart;

                    dpfchart.updateData(entries_dpf);
                    /**********************************************************************************
                     *************************** DPF Shooting Amount Percent  Distance Graph ***********************
                     *********************************************************************************/
                    dpfpchart = (FragDistLineChart)getChildFragmentManager().findFragmentById(R.id.dpfpchart);
                    dpfpchart.getUIData().put("yaxis_maxvalue",100).put("xaxis_labels", x_labels);

                    final FragDistLineChart f_dpfpchart = dpfpchart;

                    dpfpchart.updateData(entries_dpfp);
                    /**********************************************************************************
                     *************************** DPF Shooting Amount Temperature Distance Graph ***********************
                     *********************************************************************************/
                    dpftchart = (FragDistLineChart)getChildFragmentManager().findFragmentById(R.id.dpftchart);
                    dpftchart.getUIData().put("linetype", "linear").put("yaxis_maxvalue",700d).put("xaxis_labels", x_labels);

                    final FragDistLineChart f_dpftchart = dpftchart;

                    dpftchart.updateData(entries_dpft);
                    /**********************************************************************************
                     *************************** DPF Graph *******************************************
                     *********************************************************************************/

                    getActivity().runOnUiThread(new ExRunnable<JSONObject>(null) {
                        @Override
                        public void run() {
                            try {
                                _run();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Redraws the four distance-based charts on the UI thread after their
                        // entries were set on the background thread.
                        public void _run() {

                            f_dpfchart.updateUI();
                            f_dpfchart.notifyDataChanged();

                            f_dpfpchart.updateUI();
                            f_dpfpchart.notifyDataChanged();

                            f_dpftchart.updateUI();
                            f_dpftchart.notifyDataChanged();

                            f_ftankdistchart.updateUI();
                            f_ftankdistchart.notifyDataChanged();

                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
