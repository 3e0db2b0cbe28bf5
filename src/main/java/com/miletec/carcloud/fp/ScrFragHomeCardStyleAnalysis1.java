/*
 * Shows a 30-day driving-style card for the current vehicle: a pie chart of fast, slow and idle
 * shares of recorded driving samples, a trips-per-week figure, and an engine oil recommendation.
 * onCreateView inflates the layout, sets up the chart with a placeholder all-idle slice and reads
 * session and vehicle identifiers from the service. onUpdateContentsBySelf runs _refreshContents
 * and then _refreshOccurence on the support handler. Both methods query through
 * CarCloudAppSupporter, store counts and the weekly rate in fields, and post their view changes to
 * the owner handler. _updateView is posted after both have run, so it reads the fields they just
 * set.
 */
package com.miletec.carcloud.fp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 프라그먼트 : 운전자 유형분석
 * 스크롤 프라그먼트 클래스
 */
public class ScrFragHomeCardStyleAnalysis1 extends ScrFragHomeCommon{
    /**
     * Pattern codes chosen in _updateView select which explanatory paragraph is built; the speed
     * bands there assign only FAST_DRIVE, FAST_BUT_LOWLOAD and SLOW_DRIVE.
     */
    private static final int FAST_DRIVE = 1;
    private static final int FAST_BUT_LOWLOAD = 2;
    private static final int SLOW_DRIVE = 3;
    private static final int SLOW_DRIVE_BUT_HAEVY_LOAD = 4;
    /**
     * Weight applied to the fast-sample count before any share is computed, so fast driving counts
     * 1.3 times as much as a slow or idle sample.
     */
    private static final double FAST_DENSITY_VALUE = 1.3;

    private View _contentsView;

    private PieChart _pieChart = null;

    protected String _geniesessionID;
    protected String _vehicleID;
    protected int _vehicleUID;



    /**
     * Filled by _refreshOccurence as trips per week and read by _updateView, where a value of 3 or
     * less forces the coating-agent warning.
     */
    private float _dayOccurenceRate = 0f;
    private float _fastRate = 0f;
    /**
     * Fast count (already weighted) and slow count from the last _refreshContents run; _updateView
     * derives its own fast percentage from these two, ignoring idle samples.
     */
    private int _fastCnt = 0;
    private int _slowCnt = 0;
    private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat _humanReadableDateTimeFormat = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because getString needs the fragment's resources; _refreshOccurence uses it
        // for the displayed date range.
        _humanReadableDateTimeFormat = new SimpleDateFormat(getString(R.string.full_date_format));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _contentsView = inflater.inflate(R.layout.homefrag_styleanalysis1, container, false);

        TextView titleview = (TextView)_contentsView.findViewById(R.id.textview_title);
        // The title comes from the creating parameters only when a "title" key is present,
        // otherwise the layout's text stays.
        if(titleview!=null&&getCreatingParams().has("title")) {
            titleview.setText(getCreatingParams().optString("title"));
        }
        

        _pieChart = (PieChart)_contentsView.findViewById(R.id.pieChart);
        _pieChart.getDescription().setEnabled(false);
        _pieChart.setHoleRadius(40);
        _pieChart.setTransparentCircleRadius(0);
        _pieChart.setRotationEnabled(false);
        _pieChart.setDrawSliceText(false);
        _pieChart.setTouchEnabled(false);
        _pieChart.getLegend().setEnabled(false);


        TextView fastview = (TextView)_contentsView.findViewById(R.id.txtview_drvidle);
        TextView slowview = (TextView)_contentsView.findViewById(R.id.txtview_drvidle);
        TextView idleview = (TextView)_contentsView.findViewById(R.id.txtview_drvidle);

        // Placeholder data of 0/0/100 so the chart draws a full idle ring before the first refresh
        // replaces the entries.
        List<PieEntry> entries = new ArrayList<PieEntry>();
        entries.add(new PieEntry(0, "고속주행"));
        entries.add(new PieEntry(0, "저속주행"));
        entries.add(new PieEntry(100f, "공회전"));

        // Colour order matches entry order: fast, slow, idle; _refreshContents reapplies the same
        // three colours.
        int[] colors = new int[]{ Color.rgb(237, 124, 118), Color.rgb(92, 200, 204), Color.rgb(117, 113, 110) };

        PieDataSet dataset = new PieDataSet(entries, "");
        dataset.setColors(colors);

        dataset.setSliceSpace(0.5f);
        dataset.setValueTextColor(Color.WHITE);
        dataset.setValueTextSize(12);
        dataset.setDrawValues(true);

        // PercentFormatter prints the slice values as percentages, which is why the refresh feeds
        // values already scaled to 0..100.
        dataset.setValueFormatter(new PercentFormatter());

        PieData data = new PieData(dataset);
        _pieChart.setData(data);

        try {
            ICruzplusService service = getIService();
            // Without a service the view is returned with _vehicleUID left at 0, so later queries
            // filter on vehicle 0.
            if(service==null) return _contentsView;

            String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);
            // The user session value is passed as the default, so the genie session falls back to
            // it when no separate value is synced.
            _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", usersession);
            _vehicleID = service.getSyncedServerStringProperty("vehicle", "vehicleid");
            _vehicleUID = service.getCfgIntProperty("@vehicleuid");
        } catch (Throwable e){
            e.printStackTrace();
        }

        return _contentsView;
    }

    /* update contents(=refresh) */
    @Override
    public void onUpdateContents(JSONObject obj){
        // Only refreshes when the fragment renders its own data; a NullPointerException from the
        // refresh is not propagated to the caller.
        if(super.isDataRenderingBySelf()) {
            try {
                onUpdateContentsBySelf();
            } catch (NullPointerException e) {
            }
        }
    }

    public void onUpdateContentsBySelf() {
        getActivitySupportHandler().post(new Runnable() {
            @Override
            public void run() {
                // Order matters: both refreshes must finish filling _fastCnt, _slowCnt and
                // _dayOccurenceRate before _updateView is posted below.
                _refreshContents();
                _refreshOccurence();

                getActivityOwnerHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        _updateView();
                    }
                });
            }
        });
    }


    /**
     * Counts distinct trip days in the last 30 days and converts them to a weekly rate, then posts
     * the date range and rate text to the owner handler.
     */
    void _refreshOccurence(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String scheduledQueryDate = sdf1.format(cal.getTime());
        String displayReportedDate = String.format("%s ~ %s", _humanReadableDateTimeFormat.format(cal.getTime()), _humanReadableDateTimeFormat.format(new Date()));

        _dayOccurenceRate = 0f;

        try {
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_MONTH, -30);

            // The inner query groups trips by calendar day, so the outer count is the number of
            // days with at least one trip, not the number of trips.
            JSONObject jo = CarCloudAppSupporter.runSQLQuerySingle(getIService(), "select count(*) as cnt from (select date(startdate) as sdate,sum(ts) as ts,count(ts) as cnt from tripdata where vehicleuid=? and startdate>? group by sdate)",
                    new String[]{Integer.toString(_vehicleUID), scheduledQueryDate});

            int usage = jo.optInt("cnt",0);
            // Scales days per 30 to days per 7; for example 12 trip days gives 12 × 7 / 30 = 2.8,
            // shown as "2.8" and low enough to trigger the warning.
            _dayOccurenceRate = usage*7.0f/30.0f;


            // The rate and date text are passed in as runnable parameters because this code runs
            // off the owner handler and the view must be updated there.
            getActivityOwnerHandler().post(new ExRunnable2<Float, String>(_dayOccurenceRate,displayReportedDate) {
                @Override
                public void run() {
                    TextView datetextview = (TextView)_contentsView.findViewById(R.id.textview_date);
                    TextView details = (TextView)_contentsView.findViewById(R.id.textview_drvoccurence);
                    datetextview.setText(getParam2());
                    details.setText(String.format("일주일에 %.1f회 운행", getParam()));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Splits the vehicle's driving samples since 30 days ago into speed bands, converts them to
     * percentages for the pie chart, and stores the counts _updateView needs.
     */
    void _refreshContents(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String scheduledQueryDate = sdf1.format(cal.getTime());

        float fastrate = 0f;
        float slowrate = 0f;
        float idlerate = 0f;

        try {

            // Samples are joined to trips on vehicle and tsid so only samples of trips started
            // after the cutoff date are counted.
            int fastTotalCnt = CarCloudAppSupporter.runSQLQuerySingle(getIService(), "select count(*) as cnt from tripdata a,drivingdata b where a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.vehicleuid=? and a.startdate>? and speed>=60000",
                    new String[]{Integer.toString(_vehicleUID), scheduledQueryDate}).optInt("cnt");

            // Compound assignment converts the product back to int, truncating it: 10 becomes 13,
            // and 7 becomes 9 (from 9.1).
            fastTotalCnt *= FAST_DENSITY_VALUE;

            int slowTotalCnt = CarCloudAppSupporter.runSQLQuerySingle(getIService(), "select count(*) as cnt from tripdata a,drivingdata b where a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.vehicleuid=? and a.startdate>? and speed<60000 and speed>0",
                    new String[]{Integer.toString(_vehicleUID), scheduledQueryDate}).optInt("cnt");

            int idleTotalCnt = CarCloudAppSupporter.runSQLQuerySingle(getIService(), "select count(*)  as cnt from tripdata a,drivingdata b where a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.vehicleuid=? and a.startdate>? and speed=0",
                    new String[]{Integer.toString(_vehicleUID), scheduledQueryDate}).optInt("cnt");

            // Example: weighted fast 13, slow 20, idle 7 gives sum 40, so fast 32.5%, slow 50% and
            // idle 17.5%.
            int sumcnt = fastTotalCnt + slowTotalCnt + idleTotalCnt;

            // With no samples both rates stay 0 and idle takes the whole 100%, matching the
            // placeholder chart.
            if(sumcnt!=0) {
                fastrate = ((float) fastTotalCnt / (float) sumcnt);
                slowrate = ((float) slowTotalCnt / (float) sumcnt);
            }
            // Idle is the remainder, so the three slices always add up to 100 before scaling.
            idlerate = 1.0f - fastrate - slowrate;

            fastrate *= 100.0f;
            slowrate *= 100.0f;
            idlerate *= 100.0f;

            _fastRate = fastrate;
            _fastCnt = fastTotalCnt;
            _slowCnt = slowTotalCnt;
        }catch(Exception e){
            e.printStackTrace();
            // On a failed query the counts reset to 0; the chart values then depend on how far the
            // calculation got, and are 0/0/100 if the first query failed.
            _fastRate = 0f;
            _fastCnt = 0;
            _slowCnt = 0;
        }

        final float fastValue = fastrate;
        final float slowValue = slowrate;
        final float idleValue = idlerate;
        getActivityOwnerHandler().post(new Runnable() {
            @Override
            public void run() {
                PieData data = _pieChart.getData();


                PieDataSet set = data.getDataSet();

                int[] colors = new int[]{ Color.rgb(237, 124, 118), Color.rgb(92, 200, 204), Color.rgb(117, 113, 110) };
                set.setColors(colors);
                // Entries are replaced without labels; slice text is disabled in onCreateView, so
                // the labels are not drawn anyway.
                set.clear();
                set.addEntry(new PieEntry(fastValue));
                set.addEntry(new PieEntry(slowValue));
                set.addEntry(new PieEntry(idleValue));
            }
        });

        // The fast slice is highlighted only when it has a share; the chart is redrawn in both
        // branches so the new entries show.
        if(fastrate>0.0f){
            getActivityOwnerHandler().post(new Runnable() {
                @Override
                public void run() {
                    _pieChart.notifyDataSetChanged();
                    _pieChart.invalidate();

                    // Highlights x index 0 of data set 0, the fast slice added first above.
                    Highlight h = new Highlight(0.0f, 0, 0);
                    _pieChart.highlightValues(new Highlight[]{h});
                }
            });
        }else{
            getActivityOwnerHandler().post(new Runnable() {
                @Override
                public void run() {
                    _pieChart.notifyDataSetChanged();
                    _pieChart.invalidate();
                }
            });
        }
    }

    /**
     * Turns the stored counts and weekly rate into an oil recommendation headline, a detail
     * paragraph and the visibility of the blend warning.
     */
    public void _updateView(){
        boolean warning = false;

        String oilConcreteName = "(null)";

        float oilA = 100f; // 정도
        float oilB = 0f;

        int pattern = SLOW_DRIVE;

        float fastRate;
        // Guards the division when there were no fast or slow samples, which yields the plain 5W30
        // branch below.
        if(_fastCnt+_slowCnt ==0) fastRate = 0f;
        else fastRate = (((float)_fastCnt)/((float)(_fastCnt+_slowCnt)))*100.0f;

        // Bands are checked from the top down: for example weighted fast 13 and slow 7 give 65%,
        // landing in the 60–70 band with a 70/30 blend and a warning; below 50% the defaults of
        // 100/0 and SLOW_DRIVE stay, and no warning is raised.
        if(fastRate>=80.0f){
            oilA = 0; oilB = 100f;
            pattern = FAST_DRIVE;
            warning = true;
        }else if(fastRate>=70.0f) {
            oilA = 50f; oilB = 50f;
            pattern = FAST_BUT_LOWLOAD;
            warning = true;
        }else if(fastRate>=60.0f) {
            oilA = 70f; oilB = 30f;
            pattern = SLOW_DRIVE;
            warning = true;
        }else if(fastRate>=50.0f) {
            oilA = 80f; oilB = 20f;
            pattern = SLOW_DRIVE;
            warning = true;
        }

        // Infrequent driving, 3 or fewer trip days per week, adds the coating-agent warning
        // regardless of the speed band.
        if(_dayOccurenceRate<=3.0f) warning = true;

        boolean mixedOil = false;

        // A blend name with both percentages is built only when both shares are nonzero, e.g.
        // "5W30/70% + 5W40/30%".
        if(oilA!=0f && oilB!=0f || (oilA!=0f && oilB!=0f)){
            oilConcreteName = String.format("5W30/%d%% + 5W40/%d%%", (int)oilA, (int)oilB);
            mixedOil = true;
        }else if(oilA!=0f){
            oilConcreteName = String.format("5W30");
        }else if(oilB!=0f){
            oilConcreteName = String.format("5W40");
        }

        String simpleTextName = "";

        if(warning){
            if(mixedOil){
                simpleTextName = String.format("%s 혼합점도 블렌딩 추천\n엔진코팅제 추가 추천", oilConcreteName);
            }else{
                simpleTextName = String.format("%s점도의 엔진오일을 추천\n엔진코팅제 추가 추천", oilConcreteName);
            }
        }else{
            if(mixedOil){
                simpleTextName = String.format("%s 혼합점도 블렌딩 추천", oilConcreteName);
            }else{
                simpleTextName = String.format("%s점도의 엔진오일 추천", oilConcreteName);
            }
        }

        StringBuilder testTextBuilder = new StringBuilder();
        // The paragraph depends on the pattern, and within a pattern on which oil share is
        // nonzero, so it names the same oil as the headline.
        switch(pattern){
            case FAST_DRIVE:
                testTextBuilder.append("고속 주행 패턴으로 주행하고 계십니다.고속에서는 엔진의 부하 및 열이 급격히 증가 하여, 엔진 힘의 전달력이 떨어지고, 고열로 인해 윤활유의 성능이 깨지거나 효과적으로 발휘되지 않는 문제가 있습니다.");
                if(oilA!=0f) {
                    testTextBuilder.append("일반적으로 5W40을 추천하나, 오토랩에서는 좀더 고객님의 주행습관을 분석한 결과 '");
                    testTextBuilder.append(oilConcreteName);
                    testTextBuilder.append("'을 추천합니다.");
                }else{
                    testTextBuilder.append("열을 낮추고 힘 전달력을 높이는 '");
                    testTextBuilder.append(oilConcreteName);
                    testTextBuilder.append("' 점도의 엔진오일을 추천합니다.");
                }
                break;

            case SLOW_DRIVE:
                testTextBuilder.append("저속 주행 패턴으로 주행하고 계십니다.저속에서는 엔진열의 발생이적고, 짧은 간격의 스트로크성 부하가 발생합니다.윤활유 개선만으로도 소음과 연비 개선이 가능합니다.");
                if(oilB!=0f) {
                    testTextBuilder.append("일반적으로 5W30을 추천하나, 오토랩에서는 좀더 고객님의 주행습관을 분석한 결과 '");
                    testTextBuilder.append(oilConcreteName);
                    testTextBuilder.append("'을 추천합니다.");
                }else{
                    testTextBuilder.append("'");
                    testTextBuilder.append(oilConcreteName);
                    testTextBuilder.append("' 낮은 점도의 엔진오일을 추천합니다.");
                }
                break;

            case FAST_BUT_LOWLOAD:
                testTextBuilder.append("고속 주행 패턴으로 주행하고 계십니다.고속에서 엔진의 부하와 열이 증가 하는 현상이 있어  일반적으로 5W40을 추천하나, 사용하고 있는 엔진은 소형으로 부하가 적은편 입니다.오토랩에서는 '");
                testTextBuilder.append(oilConcreteName);
                testTextBuilder.append("' 를 추천합니다.");
                break;

            case SLOW_DRIVE_BUT_HAEVY_LOAD:
                testTextBuilder.append("저속 주행 패턴으로 주행하고 계십니다.일반적으로 저속에서는 엔진열의 발생이적고, 짧은 간격의 스트로크성 부하 특징으로 엔진 소음이 증가합니다일반적으로 저속에서는 5W30을 추천하나, 고객님의 사용하시는 차량 특징이 무겁고 엔진에 높은 부하가 가해지는 특징을 가졌고,좀더 고객님의 주행습관을 분석한 결과 '");
                testTextBuilder.append(oilConcreteName);
                testTextBuilder.append("'을 추천합니다.");
                break;
        }

        if(warning) testTextBuilder.append("\n\n추가적으로 엔진 보호와, 소음감소등에 효과가 좋은 엔진코팅제를 추가 추천 드립니다.");

        TextView tv = (TextView)_contentsView.findViewById(R.id.textview_prescription);

        if(tv!=null) tv.setText(simpleTextName);

        tv = (TextView)_contentsView.findViewById(R.id.textview_detail);
        if(tv!=null) tv.setText(testTextBuilder.toString());

        TextView warningText = (TextView)_contentsView.findViewById(R.id.textview_warning);

        // The warning view is visible only for a blended recommendation, not for the general
        // warning flag.
        if(mixedOil){
            warningText.setVisibility(View.VISIBLE);
        }else{
            warningText.setVisibility(View.GONE);
        }
    }
}
