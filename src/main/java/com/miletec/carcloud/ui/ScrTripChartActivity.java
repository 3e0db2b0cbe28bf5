/*
 * Shows one chart of a vehicle's trip statistics for a chosen period, with a list of per-day
 * values beside it. onCreate reads the title, data id, term id and graph type from the intent,
 * keeps one of three chart fragments visible and opens the local SQLite database. onAttachFragment
 * runs while the layout inflates and gives each chart its options and a value formatter chosen by
 * the data id. The first onResumeOnCZRemote call reads the vehicle from the remote service and
 * posts to a support handler a date-range computation that ends in renderData. renderData queries
 * the database, turns rows into chart points and list rows, and passes list inserts and the final
 * redraw to the UI thread.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.StringArrayHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared between the UI thread and work posted to the support handler: the chosen chart
 * fragment, the list rows, the database connection and the request parameters taken from the
 * intent.
 */
public class ScrTripChartActivity extends CZCommonActivity
{
    private final static boolean _trace = false;

    /**
     * Opened in onCreate, queried by renderData from the posted work, and closed and set to null
     * in onDestroy.
     */
    private SQLiteDBConnection _dbCon;

    /**
     * The one visible chart, chosen in onCreate from the graph extra; renderData copies it into a
     * local before use and onDestroy clears it.
     */
    private FragUIChart         _fragChart;
    private ListView            _listView;
    /**
     * Backing list of the adapter; each element is a JSONObject with name, date, value and
     * valueText keys, inserted newest first by renderData.
     */
    private ArrayList<JSONObject> _dataList;
    private ArrayAdapter<JSONObject> _listViewAdapter;
    /**
     * First bound parameter of every renderData query; it keeps its default of 0 if the remote
     * lookup throws before it is set.
     */
    private int                 _vehicleUID;
    String                      _vehicleid;
    JSONObject                  _vehicleOem;
    JSONObject                  _vehicleLastSensoredData;
    /**
     * Chooses the value formatter in onAttachFragment and the SQL query and value column in
     * renderData; an id matching none of the query groups makes renderData throw before any points
     * are drawn.
     */
    private String              _dataID;
    /**
     * Period name read by the posted date-range computation; unknown names fall back to today
     * alone.
     */
    private String              _termID;
    /**
     * "line" selects the day line chart, "line_dist" the distance line chart, and anything else,
     * null included, the bar chart.
     */
    private String              _graphID;
    /**
     * Produces the same yyyy-MM-dd text that SQLite date() returns, so one formatter builds the
     * query parameters, the x-axis label keys and the key used to find each day's row.
     */
    private SimpleDateFormat    sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat    chartNameFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Label of each list row: year, month and day in Korean followed by the short weekday name in
     * parentheses.
     */
    private SimpleDateFormat    listNameDateFormat = new SimpleDateFormat("yyyy년 M월d일(E)");
    /**
     * Set only in landscape when the window is lower than the 420 dp threshold; it hides the list
     * container so the chart keeps the height.
     */
    private boolean             isSingleChartMode = false;
    /**
     * Groups thousands and drops decimals, so 1234 becomes "1,234" in the distance marker text.
     */
    private DecimalFormat       _decimalFormat = new DecimalFormat("#,##0");

    /**
     * Handler from ThreadHelper to which the date-range work and renderData are posted; UI changes
     * made by that work go through runOnUiThread.
     */
    private Handler             _supportHandler;
    /**
     * Makes onResumeOnCZRemote load the vehicle and render only on its first call for this
     * activity instance.
     */
    private boolean             _firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // The extras are read before setContentView because inflating the layout attaches the
        // chart fragments, and onAttachFragment switches on _dataID at that moment.
        String title = getIntent().getStringExtra("title");
        _dataID = getIntent().getStringExtra("dataID");
        _termID = getIntent().getStringExtra("termID");
        _graphID = getIntent().getStringExtra("graph");

        setContentView(R.layout.activity_newmain_tripchart);

        // Threshold in dp. Example: a landscape window 360 dp high gives 360 < 420, so
        // single-chart mode is set and the list is hidden.
        int defaultGraphHeight = 420;

        int orientation =  getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Bounds arrive in pixels and are converted to dp so the comparison with the dp
            // threshold holds at any screen density.
            Rect bounds = AppHelper.getScreenWindowBounds(_this);
            AppHelper.convertPxToDP(_this, bounds.width());
            int bounds_height = (int)AppHelper.convertPxToDP(_this, bounds.height());
            if(bounds_height < defaultGraphHeight)
            {//세로화면이 작으면
                isSingleChartMode = true;
            }
        }

        // All three chart fragments stay attached and receive options; only the chosen one keeps a
        // visible view, and the other two views are set to GONE.
        if(_graphID != null && _graphID.equals("line"))
        {
            _fragChart = (FragUIChart)getSupportFragmentManager().findFragmentById(R.id.chartLine);

            getSupportFragmentManager().findFragmentById(R.id.chartBar).getView().setVisibility(View.GONE);
            getSupportFragmentManager().findFragmentById(R.id.chartDist).getView().setVisibility(View.GONE);
        }
        else if(_graphID != null && _graphID.equals("line_dist"))
        {
            _fragChart = (FragUIChart)getSupportFragmentManager().findFragmentById(R.id.chartDist);

            getSupportFragmentManager().findFragmentById(R.id.chartLine).getView().setVisibility(View.GONE);
            getSupportFragmentManager().findFragmentById(R.id.chartBar).getView().setVisibility(View.GONE);
        }
        else
        {
            _fragChart = (FragUIChart)getSupportFragmentManager().findFragmentById(R.id.chartBar);

            getSupportFragmentManager().findFragmentById(R.id.chartLine).getView().setVisibility(View.GONE);
            getSupportFragmentManager().findFragmentById(R.id.chartDist).getView().setVisibility(View.GONE);
        }

        // Tags the content view with the part of TAG after its last dot.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));

        // Opened here on the UI thread but queried later from work posted to the support handler.
        _dbCon = new SQLiteDBConnection();
        _dbCon.open(_this, "czlocaldata.db", true);

        activateBackButton(R.id.layout_back);

        // Fallback title text used when the intent carries none.
        if(title == null)
            title = "(제목없음)";

        if(findViewById(R.id.textview_title) != null)
        {
            ((TextView)findViewById(R.id.textview_title)).setText(title);
        }

        // Tapping the back area finishes the activity.
        LinearLayout layout_back = (LinearLayout)findViewById(R.id.layout_back);
        if(layout_back != null)
        {
            layout_back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) { finish(); }
            });
        }

        // Captured by the adapter below to inflate list rows.
        final LayoutInflater inflater = (LayoutInflater)_this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _dataList = new ArrayList<>();
        // getView never calls the superclass, so the simple_list_item_1 layout passed here goes
        // unused; it inflates the custom name/value row itself and reuses convertView when the
        // list recycles one.
        _listViewAdapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_1, _dataList)
        {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                JSONObject row = _dataList.get(position);
                if(convertView == null)
                {
                    convertView = inflater.inflate(R.layout.listitem_tripchart_namevalue, parent, false);
                }

                TextView textview_name = (TextView)convertView.findViewById(R.id.textview_name);
                TextView textview_value = (TextView)convertView.findViewById(R.id.textview_value);

                // optString turns a missing key into blank text rather than throwing.
                textview_name.setText(row.optString("name"));
                textview_value.setText(row.optString("valueText"));

                return convertView;
            }
        };

        _listView = (ListView)findViewById(R.id.listview);

        // In single-chart mode the list is still bound to its adapter, but its container stays
        // hidden.
        if(isSingleChartMode)
        {
            findViewById(R.id.listview_container).setVisibility(View.GONE);
        }
        _listView.setAdapter(_listViewAdapter);
        // Tapping a row highlights its bar, only when the chart is a day bar chart. The row's date
        // is turned into an offset from the chart's end date. Example: a 7-day chart ending on the
        // 7th and a row for the 5th give diffDays = 2, so the index is 7 - 2 - 1 = 4, the fifth
        // bar counting from 0.
        _listView.setOnItemClickListener((parent, view, position, id) ->
        {
            if(_fragChart instanceof FragDayBarChart)
            {
                int totalDays = ((FragDayBarChart)_fragChart).getDayCount();
                Date endDate = ((FragDayBarChart)_fragChart).getEndDate();
                Date curSelectDate;

                try
                {
                    JSONObject dataItem = _dataList.get(position);
                    String dateText = dataItem.optString("date");
                    // A row whose date text does not parse is logged and the tap does nothing.
                    curSelectDate = (sqlDateFormat.parse(dateText));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    return;
                }

                long diffMS = endDate.getTime() - curSelectDate.getTime();
                // Integer division turns milliseconds into whole days; a parsed yyyy-MM-dd date is
                // at midnight, and any part-day remainder is dropped.
                int diffDays = (int)(diffMS / 24 / 60 /60 /1000);

                int xLabelIdx = totalDays - diffDays - 1;
                ((FragDayBarChart)_fragChart).selectHighlightBar(xLabelIdx);
            }
        });

        // Created in onCreate so it exists before onResumeOnCZRemote posts the first render to it.
        _supportHandler = ThreadHelper.createSupportHandler();

    }

    /**
     * The list, adapter and chart references are cleared first, so the final runOnUiThread
     * callback of a render still in flight sees a null adapter and skips its update. The database
     * and the handler are released next, then super.onDestroy runs.
     */
    @Override
    public void onDestroy()
    {
        _listView = null;
        _dataList = null;
        _listViewAdapter = null;

        _fragChart = null;

        if(_dbCon != null)
        {
            try
            {
                // A failing close is ignored so the handler is still released and super.onDestroy
                // still runs.
                _dbCon.close();
            }
            catch(Exception ex) {}
            _dbCon = null;
        }

        if(_supportHandler != null)
        {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }

        super.onDestroy();
    }

    /**
     * Runs for every attached fragment, hidden charts included, so each FragUIChart gets options
     * and formatters. The options collect in one JSONObject that initUIData receives after the
     * switch.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        if(fragment instanceof FragUIChart)
        {
            JSONObject chartOption = new JSONObject();
            try
            {
                // One dp converted to pixels; the dpf and fuel-tank cases below overwrite it with
                // a raw 1.
                int circleRadius = AppUtils.PixelFromDP(_this, 1);
                // yaxis_textsize is the memo text dimension in pixels divided by screen density,
                // which gives a dp value. Example: 36 px at density 3.0 gives 12.
                chartOption
                        .put("linecolor", "#eee")
                        .put("linetype", "bezier")
                        .put("linewidth", 0.0)
                        .put("value_unit", "kmh")
                        .put("yaxis_draw_gridline", true)
                        .put("yaxis_valuestep", 5)
                        .put("yaxis_textsize", getResources().getDimension(R.dimen.default_textsize_memo) / getResources().getDisplayMetrics().density)
                        .put("draw_values", false)
                        .put("xaxis_draw_lebels", true)
                        .put("yaxis_draw_lebels", true)
                        .put("circle_radius", circleRadius)
                        .put("fill", true)
                        .put("guivalue", 18)
                        .put("animateX", true)
                        .put("enable_marker", true)
                ;

                ((FragUIChart)fragment).setYaxisLabelFormater(new FragUIChart.LabelFormatter()
                {
                    // Y-axis labels are rounded to whole numbers, so 12.6 shows as "13".
                    @Override
                    public String getLabel(float source)
                    {
                        return String.format("%.0f", source);
                    }
                });

                switch(_dataID)
                {
                    // Trip time is shown through ScrFragTripPageHelper.timeInterval2String instead
                    // of a number format.
                    case "ts":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return ScrFragTripPageHelper.timeInterval2String(value);
                            }
                        });
                        break;
                    case "fco":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1f\u2113", value);
                            }
                        });
                        break;
                    case "fuelmileage":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1f\u339e/\u2113", value);
                            }
                        });
                        break;
                    case "fueleffciency":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1f\u2113/100\u339e", value);
                            }
                        });
                        break;
                    case "speed":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1f\u339e/h", value);
                            }
                        });
                        break;
                    // Both ids show a percentage with one decimal, so 45.26 shows as "45.3%".
                    case "bsize":
                    case "bold":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1f%%", value);
                            }
                        });
                        break;
                    case "fl_ps":
                    case "fr_ps":
                    case "rl_ps":
                    case "rr_ps":
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1fpsi", value);
                            }
                        });
                        break;
                    // Every dpf id and fueltank_bydist also set circle_radius to a raw 1,
                    // replacing the dp-based value.
                    case "dpf_soot_amnt":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1fg", value));
                        break;
                    case "dpf_soot_lv":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1f%%", value));
                        break;
                    case "dpf_drv_dst":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1f\u339e", value));
                        break;
                    case "dpf_exhaust_tmp":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1f\u2103", value));
                        break;
                    case "dpf_sox":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1fmg", value));
                        break;
                    case "dpf_urea_amount":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1f\u2113", value));
                        break;
                    case "dpf_urea_lv":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1f%%", value));
                        break;
                    case "fueltank_bydist":
                        chartOption.put("circle_radius", 1);
                        ((FragUIChart)fragment).setValueFormatter((value,  total) ->
                                String.format("%.1fL", value));
                        break;
                    // "dist" and any other id show kilometres with one decimal.
                    case "dist":
                    default:
                        ((FragUIChart)fragment).setValueFormatter(new FragUIChart.ValueFormatter()
                        {
                            @Override
                            public String getValue(float value, float total)
                            {
                                return String.format("%.1f\u339e", value);
                            }
                        });
                        break;
                }

            }
            catch(Exception ex)
            {
                // An error while building options is only logged; initUIData still runs with the
                // options put before it.
                ex.printStackTrace();
            }

            ((FragUIChart)fragment).initUIData(chartOption);
        }
        super.onAttachFragment(fragment);
    }

    /**
     * Past the superclass call, only the first call for this instance does any work.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService remote)
    {
        super.onResumeOnCZRemote(remote);

        if(_firstRun)
        {
            // Cleared before the lookups, so a later call skips everything even if loading fails.
            _firstRun = false;

            try
            {
                // If any lookup throws, the catch logs it and rendering is still posted with
                // whatever values were set.
                _vehicleUID = remote.getCfgIntProperty("@vehicleuid");
                _vehicleid = remote.getSyncedServerStringProperty("vehicle", "vehicleid");
                JSONObject vehicleStatus = CarCloudAppSupporter.queryVehicleStatus(_dbCon, _vehicleid);
                // jsondata can come back either as a nested object or as JSON text; the next step
                // parses the text form, with "{}" as the fallback.
                _vehicleLastSensoredData = vehicleStatus != null ? vehicleStatus.optJSONObject("jsondata") : null;
                if(_vehicleLastSensoredData == null && vehicleStatus != null && vehicleStatus.has("jsondata"))
                {
                    _vehicleLastSensoredData = JSONHelper.silentCreateJSONObject(vehicleStatus.optString("jsondata", "{}"));
                }

                // The voem object of the last sensored data, or null when there is none.
                _vehicleOem = _vehicleLastSensoredData != null ? _vehicleLastSensoredData.optJSONObject("voem") : null;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Two ranges are built: the ...Week dates give the chart's x axis and the ...Month
            // dates bound the SQL. They differ only for thismonth and thisweek, where the query
            // stops at today while the axis runs to the end of the period.
            _supportHandler.post(() ->
            {
                try
                {
                    Calendar startDay = Calendar.getInstance();

                    // Midnight today, so every derived date is a day start and the day loops in
                    // renderData land exactly on their end dates.
                    trimTime(startDay);

                    //차트 표시 구간: startOfWeek~endOfWeek, 조회 구간: startOfMonth~endOfMonth
                    Date startOfWeek;
                    Date endOfWeek;
                    Date startOfMonth;
                    Date endOfMonth;

                    switch(_termID)
                    {
                        // Example: today is the 15th of a 30-day month. The query runs from the
                        // 1st to the 15th and the axis from the 1st to the 30th; the month end is
                        // found by going to the 1st, adding a month and stepping back one day.
                        case "thismonth":
                            endOfMonth = startDay.getTime();
                            startDay.set(Calendar.DATE, 1);
                            startDay.add(Calendar.MONTH, 1);
                            startDay.add(Calendar.DATE, -1);
                            endOfWeek = startDay.getTime();

                            startDay.set(Calendar.DATE, 1);
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            break;
                        // Going to the 1st and stepping back a day lands on the last day of the
                        // previous month, which ends both ranges; setting day 1 then gives that
                        // month's first day for both starts.
                        case "prevmonth":
                            startDay.set(Calendar.DATE, 1);
                            startDay.add(Calendar.DATE, -1);
                            endOfMonth = startDay.getTime();
                            endOfWeek = startDay.getTime();

                            startDay.set(Calendar.DATE, 1);
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            break;
                        // Day-of-week 1 is Calendar.SUNDAY, resolved within the week as Calendar
                        // defines it for the current locale; the axis ends six days after that
                        // day, while the query ends today.
                        case "thisweek":
                            //이주
                            endOfMonth = startDay.getTime();
                            startDay.set(Calendar.DAY_OF_WEEK, 1);//일요일
                            startDay.add(Calendar.DATE, 6);
                            endOfWeek = startDay.getTime();

                            startDay.set(Calendar.DAY_OF_WEEK, 1);//일요일
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            break;
                        // Yesterday alone for both ranges.
                        case "yesterday":
                            startDay.add(Calendar.DATE, -1);
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            endOfWeek = startOfWeek;
                            endOfMonth = startOfMonth;
                            break;
                        // Seven days ending today: today minus 6 through today.
                        case "week":
                            //최근 7일
                            endOfMonth = startDay.getTime();
                            endOfWeek = startDay.getTime();
                            startDay.add(Calendar.DATE, -6);
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            break;
                        // Thirty days ending today: today minus 29 through today.
                        case "30days":
                            //최근30일
                            endOfMonth = startDay.getTime();
                            endOfWeek = startDay.getTime();
                            startDay.add(Calendar.DATE, -29);
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            break;
                        // "today" and any unknown term use today alone for both ranges; a null
                        // term throws in the switch, the catch logs it, and nothing is rendered.
                        case "today":
                            //오늘 차트
                        default:
                            startOfMonth = startDay.getTime();
                            startOfWeek = startDay.getTime();
                            endOfWeek = startOfWeek;
                            endOfMonth = startOfMonth;
                            break;
                    }

                    renderData(_dataID, _termID, startOfWeek, endOfWeek, startOfMonth, endOfMonth);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            });
        }

    }

    /**
     * Moves the calendar to midnight of its own day, leaving date and time zone unchanged.
     */
    public void trimTime(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Runs in the posted work. It sets the chart's day range, builds one x-axis label per day,
     * runs the query for the data id over the query range, and then builds points per row for the
     * distance line chart or per matching day otherwise. List rows and the redraw go through
     * runOnUiThread, and any exception stops the rest and is only logged.
     */
    public void renderData(String dataID, String termID, Date _startDateByWeek, Date _endDateByWeek, Date _startDateByMonth, Date _endDateByMonth)
    {
        final FragUIChart chart = _fragChart;

        try
        {
            // Dumps the chart's option JSON at error level, indented by 4; any failure here is
            // ignored.
            Log.e(TAG, chart.getUIData().toString(4));
        }
        catch(Exception ex)
        {
        }

        if(chart instanceof FragDayLineChart)
            ((FragDayLineChart)chart).setDayRange(_startDateByWeek, _endDateByWeek);
        else if(chart instanceof FragDayBarChart)
        {
            // Bar charts also get animateY turned on before their day range is set.
            JSONHelper.silentPut(chart.getUIData(), "animateY", true);
            ((FragDayBarChart)chart).setDayRange(_startDateByWeek, _endDateByWeek);
        }

        // One label per day from axis start to axis end inclusive, at most 100, each holding the
        // yyyy-MM-dd key in name and the two-digit day plus 일 in xlabel. Example: a 7-day week
        // gives labels at indexes 0 to 6.
        JSONArray xAxisLabels = new JSONArray();
        final SimpleDateFormat format = new SimpleDateFormat("dd");
        Calendar xAxisLabelCal = Calendar.getInstance();
        xAxisLabelCal.setTime(_startDateByWeek);
        try
        {
            for(int i = 0; i < 100 && xAxisLabelCal.getTimeInMillis() <= _endDateByWeek.getTime(); i++)
            {
                String day = String.format("%s일", format.format(xAxisLabelCal.getTime()));
                xAxisLabels.put(new JSONObject().put("name", sqlDateFormat.format(xAxisLabelCal.getTime())).put("xlabel", day));
                xAxisLabelCal.add(Calendar.DATE, 1);
            }
            chart.getUIData().put("xaxis_labels", xAxisLabels);
        }
        catch(JSONException e) {}

        // Final, so the UI-thread callback at the end can read it.
        final JSONArray item_list = new JSONArray();
        // Empties rows from an earlier render before new ones are inserted.
        _dataList.clear();
        try
        {
            JSONArray categoryArrayTSHour = null;

            // The id chooses one of six queries in three shapes: daily sums, one row per day with
            // values read from driving-record JSON, and one row per driving record for the
            // distance line. An id in none of these arrays throws, and nothing is drawn.
            String[] lines2Dists = {"fco", "ts", "fuelmileage", "fueleffciency", "dist","speed"};
            String[] lines0Percent = {"bsize", "bold"};
            String[] lines0Psi = {"fl_ps", "fr_ps", "rl_ps", "rr_ps"};
            String[] lines0Dpf = {"dpf_soot_amnt", "dpf_soot_lv", "dpf_drv_dst", "dpf_exhaust_tmp", "dpf_sox"};
            String[] lines0Dpf1 = {"dpf_urea_amount", "dpf_urea_lv"};
            String[] lines0L1 = {"fueltank_bydist"};
            if(StringArrayHelper.contains(lines2Dists, _dataID))
            {
                // Daily totals grouped by trip start day; tshour is ts / 3600, so ts 5400 gives
                // 1.5. Trips with fco at or above 100,000,000,000 or dist at or above 3,000,000
                // are left out. The end bound goes through date(?,'+1 day'), so trips starting any
                // time on the end day pass the text comparison.
                final String QUERY_STRING2 =
                    "select max(a.startdate),date(a.startdate) as name,sum(a.ts) as ts, cast(sum(a.ts) as DOUBLE)/60/60 as tshour,  sum(a.dist) as dist, sum(a.fco) as fco " +
                        ", sum(a.idlfco) as idlfco, sum(a.idlts) as idlts " +
                        "from tripdata a " +
                        "where a.vehicleuid=? and (startdate between ? and date(?,'+1 day'))  and a.fco<100000000000 and a.dist<3000000 " +
                        "group by date(a.startdate) " +
                        "order by name asc ";
                // The three parameters are the vehicle uid and the query start and end as
                // yyyy-MM-dd text.
                categoryArrayTSHour = _dbCon.queryAll(String.format(QUERY_STRING2),
                        new String[]
                                {
                                    Integer.toString(_vehicleUID),
                                    sqlDateFormat.format(_startDateByMonth),
                                    sqlDateFormat.format(_endDateByMonth)
                                });
            }
            else if(StringArrayHelper.contains(lines0Percent, _dataID))
            {
                // One row per day. With max(a.startdate) in a grouped query, SQLite takes the bare
                // columns from the row holding that maximum, so each day shows the values of its
                // latest-starting trip. The join picks the driving record whose tsid and ts equal
                // the trip's, and rows without jsondata are dropped.
                final String QUERY_STRING2 =
                    "select max(a.startdate),date(startdate) as name," +
                        " json_extract(b.jsondata, '$.vems2.bsize') as bsize," +
                        "json_extract(b.jsondata, '$.vems2.bold') as bold," +
                        " a.startdate,a.tsid,a.ts " +
                        "from tripdata a " +
                        "left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.ts=b.ts " +
                        "where a.vehicleuid=? and (startdate between ? and date(?,'+1 day'))  and a.fco<100000000000 and a.dist<3000000 and jsondata is not null " +
                        "group by date(a.startdate) " +
                        "order by name ";
                categoryArrayTSHour = _dbCon.queryAll(String.format(QUERY_STRING2),
                        new String[]
                                {
                                    Integer.toString(_vehicleUID),
                                    sqlDateFormat.format(_startDateByMonth),
                                    sqlDateFormat.format(_endDateByMonth)
                                });
            }
            else if(StringArrayHelper.contains(lines0Psi, _dataID))
            {
                // Same per-day shape, reading the four vtpms0 pressures.
                final String QUERY_STRING2 =
                    "select max(a.startdate), date(startdate) as name, " +
                        "json_extract(b.jsondata, '$.vtpms0.fl_ps') as fl_ps," +
                        "json_extract(b.jsondata, '$.vtpms0.fr_ps') as fr_ps, " +
                        "json_extract(b.jsondata, '$.vtpms0.rl_ps') as rl_ps," +
                        "json_extract(b.jsondata, '$.vtpms0.rr_ps') as rr_ps " +
                        ", a.startdate,a.tsid,a.ts " +
                        "from tripdata a " +
                        "left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.ts=b.ts " +
                        "where a.vehicleuid=? and (startdate between ? and date(?,'+1 day'))  and a.fco<100000000000 and a.dist<3000000 and jsondata is not null " +
                        "group by date(a.startdate) " +
                        "order by name ";
                categoryArrayTSHour = _dbCon.queryAll(String.format(QUERY_STRING2),
                        new String[]
                                {
                                    Integer.toString(_vehicleUID),
                                    sqlDateFormat.format(_startDateByMonth),
                                    sqlDateFormat.format(_endDateByMonth)
                                });
            }
            else if(StringArrayHelper.contains(lines0Dpf, _dataID))
            {

                // Not grouped: one row per driving record, ordered by trip start and then record
                // time, capped at 8000. dist is (sdst + record dist) / 1000 and drivingtime is the
                // trip start plus the record's ts in seconds. dpf_soot_amnt selects amnt_g and
                // every other dpf id selects percent.
                final String QUERY_STRING =
                    "select (td.sdst+b.dist)/1000 as dist "
                    + ", datetime(td.startdate ,'+' || b.ts || ' seconds') as drivingtime"
                    + ((_dataID.equals("dpf_soot_amnt")) ? ",json_extract(b.jsondata, '$.vdpf0.amnt_g') as amnt_g" : ",json_extract(b.jsondata, '$.vdpf0.percent') as percent")
                    + ",json_extract(b.jsondata, '$.vdpf0.exhast_tmp') as exhast_tmp"
                    + ",json_extract(b.jsondata, '$.vdpf0.drv_dst')/1000 as drv_dst"
                    + ",json_extract(b.jsondata, '$.vdpf0.sox') as sox "
                    + " from drivingdata b "
                    + "left join tripdata td on b.vehicleuid=td.vehicleuid and b.tsid=td.tsid  "
                    + "where td.vehicleuid=? "
                    + "and (startdate between ? and date(?,'+1 day'))  and td.fco<100000000000 and td.dist<3000000 and b.jsondata is not null "
                    + "order by td.startdate asc, b.ts "
                    + "limit 8000";
                categoryArrayTSHour = _dbCon.queryAll(String.format(QUERY_STRING),
                    new String[]
                        {
                            Integer.toString(_vehicleUID),
                            sqlDateFormat.format(_startDateByMonth),
                            sqlDateFormat.format(_endDateByMonth)
                        });
            }
            else if(StringArrayHelper.contains(lines0Dpf1, _dataID))
            {
                 // Per-day rows for the urea ids with fluid_amnt_l and fluid_level, following the
                 // same latest-trip rule as the percent query.
                 final String QUERY_STRING2 =
                    "select max(a.startdate),date(startdate) as name," +
                                    "json_extract(b.jsondata, '$.vdpf0.fluid_amnt_l') as fluid_amnt_l," +
                                    "json_extract(b.jsondata, '$.vdpf0.fluid_level') as fluid_level   " +
                    ",a.startdate,a.tsid,a.ts " +
                    "from tripdata a " +
                    "left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.ts=b.ts " +
                    "where a.vehicleuid=? and (startdate between ? and date(?,'+1 day'))  and a.fco<100000000000 and a.dist<3000000 and jsondata is not null " +
                    "group by date(a.startdate) " +
                    "order by name ";
                categoryArrayTSHour = _dbCon.queryAll(String.format(QUERY_STRING2),
                         new String[]
                                 {
                                    Integer.toString(_vehicleUID),
                                    sqlDateFormat.format(_startDateByMonth),
                                    sqlDateFormat.format(_endDateByMonth)
                                 });
            }
            else if(StringArrayHelper.contains(lines0L1, _dataID))
            {
                // Per-record rows like the dpf query, with ftnk_cur and ftnk_lv read from vems2.
                final String QUERY_STRING =
                    "select (td.sdst+b.dist)/1000 as dist "
                        + ", datetime(td.startdate ,'+' || b.ts || ' seconds') as drivingtime"
                        + ",json_extract(b.jsondata, '$.vems2.ftnk_cur') as ftnk_cur"
                        + ",json_extract(b.jsondata, '$.vems2.ftnk_lv') "
                        + " as ftnk_lv "
                        + " from drivingdata b "
                        + "left join tripdata td on b.vehicleuid=td.vehicleuid and b.tsid=td.tsid  "
                        + "where td.vehicleuid=? "
                        + "and (startdate between ? and date(?,'+1 day'))  and td.fco<100000000000 and td.dist<3000000 and b.jsondata is not null "
                        + "order by td.startdate asc, b.ts "
                        + "limit 8000";
                categoryArrayTSHour = _dbCon.queryAll(String.format(QUERY_STRING),
                    new String[]
                        {
                            Integer.toString(_vehicleUID),
                            sqlDateFormat.format(_startDateByMonth),
                            sqlDateFormat.format(_endDateByMonth)
                        });
            }
            else
                throw new RuntimeException("unsupport data id " + _dataID);

            // A null result becomes an empty array, so the loops below add no points.
            if(categoryArrayTSHour == null)
                categoryArrayTSHour = new JSONArray();

            // Running maximum of the plotted values; the day branch derives yaxis_maxvalue from
            // it.
            double maxTSHour = 0;
            // Distance line chart: one point per query row, with the row index as x.
            if(chart instanceof FragDistLineChart)
            {
                //거리 기준 라인 차트인 경우
                for(int i = 0, count = categoryArrayTSHour.length(); i < count; i++)
                {
                    JSONObject tripItem =  categoryArrayTSHour.optJSONObject(i);

                    String debugText;
                    double lv;
                    // For these ids lv starts as amnt_g or percent and is then replaced by the
                    // column for the id; optDouble gives NaN for a missing column. Ids outside
                    // this list plot 0.
                    if(_dataID.equals("dpf_soot_amnt") || _dataID.equals("dpf_soot_lv") || _dataID.equals("dpf_drv_dst")
                            || _dataID.equals("dpf_exhaust_tmp") || _dataID.equals("dpf_sox") || _dataID.equals("fueltank_bydist"))
                    {
                        lv = ((_dataID.equals("dpf_soot_amnt")) ? tripItem.optDouble("amnt_g") : tripItem.optDouble("percent"));
                        if(_dataID.equals("dpf_drv_dst"))//총 DPF-Driving-Distance
                            lv = tripItem.optDouble("drv_dst");
                        else if(_dataID.equals("dpf_exhaust_tmp"))//배기 온도
                            lv = tripItem.optDouble("exhast_tmp") ;
                        else if(_dataID.equals("dpf_sox"))
                            lv = tripItem.optDouble("sox");
                        else if(_dataID.equals("fueltank_bydist"))//연료량
                            lv = tripItem.optDouble("ftnk_cur");
                        debugText = String.format("%.1f ", lv);
                    }
                    else
                    {
                        lv = 0;
                        debugText = String.format("%.1f", lv);
                    }

                    // A NaN fails the comparison, so the maximum is unaffected before NaN is
                    // replaced below.
                    if(maxTSHour < lv)
                        maxTSHour = lv;
                    // JSONObject.put rejects NaN, so a missing reading is plotted as 0.
                    if(Double.isNaN(lv))
                        lv = 0;
                    // The marker shows drivingtime, a line break and the distance with thousands
                    // separators: dist 1234.7 becomes 1234 through optLong and shows as "1,234㎞".
                    item_list.put(new JSONObject().
                        put("index", i).
                        put("dist", tripItem.optLong("dist")).
                        put("markertext", String.format("%s\r\n%s\u339e", tripItem.optString("drivingtime"), _decimalFormat.format(tripItem.optLong("dist")))).
                        put("value", lv))
                    ;
                }

                // The chart reads index as x and value as y.
                chart.updateData(item_list, "index", "value");
            }
            else
            {
                // Day charts: the calendar goes back to the axis start and walks the days again.
                xAxisLabelCal.setTime(_startDateByWeek);
                // This uses the same 100-day cap and range as the labels, so i equals the label
                // index of each day.
                for(int i = 0; i < 100 && xAxisLabelCal.getTimeInMillis() <= _endDateByWeek.getTime(); i++, xAxisLabelCal.add(Calendar.DATE, 1))
                {
                    // Looks up the query row whose name equals this day's yyyy-MM-dd text; a day
                    // without one adds neither a point nor a list row.
                    JSONObject item = JSONHelper.findJSONObject(categoryArrayTSHour, "name", sqlDateFormat.format(xAxisLabelCal.getTime()));

                    if(item == null)
                        continue;//해당 날짜의 데이터가 없음

                    String debugText = "";
                    double lv = 0;
                    //공기압 값은 0보다 클 때만 표시
                    boolean includeZero = true;
                    // Each case reads the column for the id and updates the running maximum. Most
                    // cases also rewrite yaxis_maxvalue on every matching day, so after the loop
                    // the axis fits the largest day seen.
                    switch(_dataID)
                    {
                        case "dpf_soot_amnt":
                        {
                            lv = item.optDouble("amnt_g");
                            debugText = String.format("%.1f ", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            break;
                        }
                        case "dpf_soot_lv":
                        {
                            lv = item.optDouble("percent");
                            debugText = String.format("%.1f ", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            break;
                        }
                        // The 0.0 default turns a missing urea value into 0 instead of NaN. y max
                        // = max(1.3 × max, 20), so a 30 peak gives 39.
                        case "dpf_urea_amount":
                        {
                            lv = item.optDouble("fluid_amnt_l", 0.0);
                            debugText = String.format("%.1f \u2113", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", Math.max(maxTSHour * 1.3, 20.0));
                            break;
                        }
                        case "dpf_urea_lv":
                        {
                            lv = item.optDouble("fluid_level", 0.0);
                            debugText = String.format("%.1f %%", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 60);
                            break;
                        }
                        // The pressure cases fix y max at 60 and clear includeZero.
                        case "fl_ps":
                        {
                            lv = item.optDouble("fl_ps");
                            debugText = String.format("%.1f psi", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 60);
                            includeZero = false;
                            break;
                        }
                        case "fr_ps":
                        {
                            lv = item.optDouble("fr_ps");
                            debugText = String.format("%.1f psi", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 60);
                            includeZero = false;
                            break;
                        }
                        case "rl_ps":
                        {
                            lv = item.optDouble("rl_ps");
                            debugText = String.format("%.1f psi", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 60);
                            includeZero = false;
                            break;
                        }
                        case "rr_ps":
                        {
                            lv = item.optDouble("rr_ps");
                            debugText = String.format("%.1f psi", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 60);
                            includeZero = false;
                            break;
                        }
                        // Both percentage ids fix y max at 100.
                        case "bsize":
                        {
                            lv = item.optDouble("bsize");
                            debugText = String.format("%.1f %%", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 100);
                            break;
                        }
                        case "bold":
                        {
                            lv = item.optDouble("bold");
                            debugText = String.format("%.1f %%", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", 100);
                            break;
                        }
                        case "fco":
                            // Raw fco divided by 1,000,000,000; y max = max(1.3 × max, 10), so a
                            // 10 peak gives 13.
                            lv = item.optDouble("fco") / 1000000000;

                            debugText = String.format("%.1f \u2113", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", Math.max(maxTSHour * 1.3, 10));
                            break;
                        case "ts":
                            // tshour is hours. Example: 1.5 gives 5400 s and 90 min, so hour = 1
                            // and minRemain = 30, shown as "1시간 30분"; 0.5 gives only "30분". The
                            // y-max floor is 4.
                            lv = item.optDouble("tshour");

                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            double sec = lv * 60 * 60;
                            double minute = sec / 60;
                            double minRemain = minute % 60;
                            int hour = (int)(minute / 60);

                            if(hour > 0)
                                debugText = String.format("%d시간 %.0f분", hour, minRemain);
                            else
                                debugText = String.format("%.0f분", minRemain);

                            chart.uiData().put("yaxis_maxvalue", Math.max(maxTSHour * 1.3, 4));
                            break;
                        case "fuelmileage":
                            // dist / fco × 1,000,000, or 0 when fco is 0. Example: dist 50,000 and
                            // fco 5,000,000,000 give 10.
                            lv = (item.optDouble("fco") == 0.0) ? 0.0 : (item.optDouble("dist") / item.optDouble("fco") * 1000000);

                            debugText = String.format("%.1f \u339e/\u2113", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            // When 1.3 × max is below 12 the axis stays at 12; otherwise it
                            // becomes 1.5 × max. A 10 peak gives 13, so the axis is 15.
                            chart.uiData().put("yaxis_maxvalue", (maxTSHour * 1.3 < 12) ? 12 : maxTSHour * 1.5);
                            break;
                        case "fueleffciency":
                            // fco / dist / 1,000,000 × 100, or 0 when dist is 0. Example: fco
                            // 5,000,000,000 and dist 50,000 give 10.
                            lv = (item.optDouble("dist") == 0.0) ? 0.0 : (item.optDouble("fco") / item.optDouble("dist") / 1000000 * 100);

                            debugText = String.format("%.1f \u2113/100\u339e", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", (maxTSHour * 1.3 < 12) ? 12 : maxTSHour * 1.5);
                            break;
                        case "speed":
                            // dist / ts × 3600 / 1000, or 0 when ts is 0. Example: dist 60,000 and
                            // ts 3,600 give 60. The divisor is read with optLong, so a fractional
                            // ts loses its fraction.
                            lv = (item.optDouble("ts") == 0.0) ? 0.0 : ((item.optDouble("dist") / item.optLong("ts")) * 60 * 60 / 1000);

                            debugText = String.format("%.1f \u339e/h", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", Math.max(maxTSHour * 1.3, 60));
                            break;
                        case "dist":
                        default:
                            // dist divided by 1000; y max = max(1.3 × max, 100), so a 120 peak
                            // gives 156.
                            lv = item.optDouble("dist") / 1000;

                            debugText = String.format("%.1f \u339e", lv);
                            if(maxTSHour < lv)
                                maxTSHour = lv;
                            chart.uiData().put("yaxis_maxvalue", Math.max(maxTSHour * 1.3, 100));
                            break;
                    }

                    // A missing reading (NaN) is skipped, since JSONObject refuses NaN.
                    if(!Double.isNaN(lv) && (lv > 0 || includeZero))
                    {
                        item_list.put(new JSONObject().
                            put("index", i).
                            put("date", item.optString("name")).
                            put("name", item.optString("name")).
                            put("value", lv));

                        if(!(_fragChart instanceof FragDistLineChart))
                        {
                            // Copies for the UI-thread callback: xAxisLabelCal keeps moving, and
                            // getTime returns a new Date, so each row keeps its own day.
                            final double rvalue = lv;
                            final String rpval = debugText;
                            final Date rdate = xAxisLabelCal.getTime();
                            runOnUiThread(() ->
                            {
                                try
                                {
                                    // Inserting at position 0 puts the newest day first: days 1, 2
                                    // and 3 processed in order end up listed as 3, 2, 1.
                                    _listViewAdapter.insert(new JSONObject()
                                        .put("name", listNameDateFormat.format(rdate))//date
                                        .put("date", item.optString("name"))
                                        .put("value", rvalue)
                                        .put("valueText", rpval)
                                        , 0);
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                            });
                        }
                    }
                }

                // Day points also use index as x and value as y.
                chart.updateData(item_list, "index", "value");
            }
            // Queued after every insert posted above, so it runs once they have been applied. It
            // is skipped when onDestroy has already cleared the adapter, and the list is refreshed
            // only when there are points.
            runOnUiThread(() ->
            {
                if(chart != null && _listViewAdapter != null)
                {
                    if(item_list != null && item_list.length() > 0)
                    {
                        _listViewAdapter.notifyDataSetChanged();
                    }
                    chart.updateUI();
                    chart.notifyDataChanged();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


    }

}
