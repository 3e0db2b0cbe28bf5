/*
 * Prepares data and settings for the trip page charts. buildLineChartData turns sparse per-day
 * records into one point per calendar day over a range and fills a matching label array,
 * timeInterval2String formats a fractional hour count as hours and minutes, and initFlagUIChart
 * builds a JSON flag object from a format name, gives the chart a Y-axis label formatter and
 * passes the flags to it. The string constants are the chart identifiers, value kinds and format
 * names that callers pass in.
 */
package com.miletec.carcloud.ui;

import android.content.Context;

import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScrFragTripPageHelper {

    public static final String CHART_ID_SPEED = "   speed";
    public static final String CHART_ID_FCO = "fco";
    public static final String CHART_ID_TRIP = "trip";

    public static final String CHART_UITYPE_SPEED = "speed";
    public static final String CHART_UITYPE_FCO ="fco";
    public static final String CHART_UITYPE_DISTANCE ="distance";
    public static final String CHART_UITYPE_TS ="ts";
    public static final String CHART_UITYPE_TRIPCNT ="tripcnt";

    /**
     * Format names read by initFlagUIChart; linear has no case of its own there, so it gets the
     * default settings.
     */
    public static final String CHART_FORMAT_LINEAR ="linear";
    public static final String CHART_FORMAT_LINE = "line";
    public static final String CHART_FORMAT_LINE_PERCENT ="line_percent";
    public static final String CHART_FORMAT_BAR = "bar";
    public static final String CHART_FORMAT_DISTLINE = "line2";
    public static final String CHART_FORMAT_BAR_TIMEINTERVAL = "bartimeinterval";



    public static final String CHART_ID_TIREPRESSURE_FL_PS = "fl_ps";
    public static final String CHART_ID_TIREPRESSURE_FR_PS = "fr_ps";
    public static final String CHART_ID_TIREPRESSURE_RL_PS = "rl_ps";
    public static final String CHART_ID_TIREPRESSURE_RR_PS = "rr_ps";

    public static final String CHART_ID_TIREPRESSURE = "tirepressure";
    public static final String CHART_ID_FUELEFFICIENCY = "fueleffciency";
    public static final String CHART_ID_FUELMILEAGE = "fuelmileage";
    public static final String CHART_ID_FULETANK_BYDIST = "fueltank_bydist";
    public static final String CHART_ID_TS = "ts";


    public static final String CHART_ID_BATTERY_SOC = "soc";
    public static final String CHART_ID_BATTERY_SOH = "soh";

    public static final String CHART_ID_DPF_DRV_DST ="dpf_drv_dst";
    public static final String CHART_ID_DPF_SOOTLV_BYDIST ="dpf_soot_lv_bydist";
    public static final String CHART_ID_DPF_SOOTAMNT_BYDIST ="dpf_soot_amnt_bydist";
    public static final String CHART_ID_DPF_SOXAMNT_BYDIST ="dpf_sox_amnt_bydist";
    public static final String CHART_ID_DPF_EXHAUST_TMP ="dpf_exhaust_tmp";
    public static final String CHART_ID_DPF_UREA_LV ="dpf_urea_lv";// - 요소수
    public static final String CHART_ID_DPF_UREA_AMOUNT ="dpf_urea_amount";// - 요소수

    /**
     * Same as the full overload with autofill on, so days with no usable value become zero-valued
     * points.
     */
    static public JSONArray buildLineChartData(Date frDate, Date toDate, JSONArray data,final String valuekey, JSONArray chartlabel) throws CarCloudAppSupporter.CZFunException {
        return buildLineChartData(frDate,toDate,data,valuekey,true,chartlabel);
    }

    /**
     * For each day, the yyyy-MM-dd label is looked up in data by its name field and becomes a
     * point with a running index and a day-of-month xlabel. A label entry is also added to
     * chartlabel for every day, so the caller's array grows even if the method later fails and
     * returns null.
     */
    static public JSONArray buildLineChartData(Date frDate, Date toDate, JSONArray data,final String valuekey,boolean autofill, JSONArray chartlabel) throws CarCloudAppSupporter.CZFunException {
        try {
            SimpleDateFormat cdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat cdf2 = new SimpleDateFormat("dd");
            JSONArray linechartdata = new JSONArray();
            Calendar frCal = Calendar.getInstance();
            frCal.setTime(frDate);
            int findex = 0;
            // Each step keeps frDate's time of day. With frDate at 10:00 and toDate at 09:00 two
            // days later, only two points result, because the third step lands at 10:00, past
            // toDate. The 100 limit caps the number of points for long ranges.
            while ( findex<100 && frCal.getTimeInMillis()<=toDate.getTime() ) {

                final  String xLabelInterval = String.format("%s일",cdf2.format(frCal.getTime()));
                String xlabel= cdf.format(frCal.getTime());
                JSONObject f = JSONHelper.findJSONObject(data, "name", xlabel);
                // A missing day, or a value of zero or below, becomes a gap: with autofill it is
                // drawn as 0.0, otherwise the point has a name but no value key. optDouble gives
                // NaN for an absent key, and NaN <= 0 is false, so a record without valuekey goes
                // to the else branch and gets value 0 with its name.
                if ( f == null || f.optDouble(valuekey)<=0 ) {
                    if ( autofill)
                        linechartdata.put( (new JSONObject()).put("index", findex).put("value", 0.0).put("xlabel", xLabelInterval) );
                    else
                        linechartdata.put( (new JSONObject()).put("index", findex).put("name", xlabel).put("xlabel", xLabelInterval) );
                }else {
                    linechartdata.put(
                            (new JSONObject())
                                    .put("index", findex)
                                    .put("name", xlabel)
                                    .put("value", f.optDouble(valuekey, 0))
                                    .put("xlabel", xLabelInterval)
                    );
                }
                chartlabel.put( (new JSONObject()).put("name",xlabel).put("label",xLabelInterval )  );
                findex++;
                // Adding to DAY_OF_MONTH rolls over month and year ends, so ranges that span
                // months step correctly.
                frCal.add(Calendar.DAY_OF_MONTH,1);
            }
            return linechartdata;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes hours as a decimal number. For example, 1.5 becomes 90 minutes, giving 1 hour and 30
     * minutes, shown as 1시간30분. An input of 2.0 shows as 2시간 because the remainder is 0, and 0.25
     * shows as 15분 with no hour part.
     */
    static public String timeInterval2String(double timeval_){ //x.xx 시간
        double totmin = (timeval_ * 60 * 60)/60;
        int hour = (int) (totmin /60);
        // The remainder keeps its fraction and is rounded only by %.0f when formatted.
        double min = totmin % 60;
        if ( hour>0){
            if ( min == 0 )
                return String.format("%d시간",hour);
            else
                return String.format("%d시간%.0f분",hour,min);
        }else{
            return String.format("%.0f분",min);
        }
    }

    /**
     * Starts from base flags for a filled bezier chart with 5-step gridded axes. The interval
     * format overrides some of them, a Y-axis formatter is installed, and then initUIData receives
     * the flags. The same object is returned to the caller.
     */
    public static JSONObject initFlagUIChart( final Context context, FragUIChart oUIChart, String uiLable, String interval, int maxValue )
    {
        JSONObject uiFlags =new JSONObject();

        // The caption dimension comes back in pixels; dividing by density turns it into dp for
        // yaxis_textsize, so 36 px at density 3 gives 12.
        float fs_caption = context.getResources().getDimension(R.dimen.default_fs_caption);
        float scale = context.getResources().getDisplayMetrics().density;
        try {

            uiFlags
                    .put("linecolor", "#eee")
                    .put("linetype", "bezier")
                    .put("linewidth", 0.0)
                    .put("value_unit","kmh")
                    .put("xaxis_draw_lebels", true)
                    .put("yaxis_draw_lebels",true)
                    .put("yaxis_draw_gridline",true)
                    .put("yaxis_valuestep" ,5)
                    .put("yaxis_textsize", fs_caption / scale)
                    .put("draw_values", false)
                    .put("fill", true)
                    .put("guivalue", 18)
            ;

            // A null interval keeps only the base flags and installs no label formatter; the check
            // also keeps null out of the string switch, where it would throw.
            if ( interval !=null ) {
                // One dp converted to pixels, used as the point radius for line and line_percent;
                // line2 uses a literal 1.0 instead.
                final int circleRadius = AppUtils.PixelFromDP(context, 1.0f);

                // Names are first mapped to numbers so that every unrecognised name, which stays
                // at -1, falls into one default branch.
                int ichart_format = -1;
                switch ( interval){
                    case CHART_FORMAT_LINE: ichart_format =0;break;
                    case CHART_FORMAT_LINE_PERCENT: ichart_format =2;break;
                    case CHART_FORMAT_BAR: ichart_format =3;break;
                    case CHART_FORMAT_DISTLINE: ichart_format =1;break;
                    case CHART_FORMAT_BAR_TIMEINTERVAL: ichart_format =4;break;
                }
                switch (ichart_format) {
                    case 0://line
                        // yaxis_maxvalue takes maxValue when it is positive. Otherwise the default
                        // is 60 here, in line2 and in the default branch, and 100 for
                        // line_percent, bar and bartimeinterval.
                        uiFlags
                                .put("circle_radius", (float) circleRadius)
                                .put("fill", true)
                                .put("yaxis_draw_gridline", true)
                                .put("xaxis_draw_lebels", true)
                                .put("yaxis_draw_lebels", true)
                                .put("draw_values", false)
                                .put("yaxis_valuestep", 3)
                                .put("yaxis_maxvalue", (maxValue > 0 ? maxValue : 60) )
                        ;
                        // Every branch installs a formatter of this kind, which prints Y labels
                        // rounded to whole numbers, for example 12.6 as 13.
                        oUIChart.setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                            @Override
                            public String getLabel(float value) {
                                return String.format("%.0f", value);
                            }
                        });
                        break;
                    case 1://line2
                        uiFlags
                                .put("circle_radius", 1.0)
                                .put("fill", true)
                                .put("yaxis_draw_gridline", true)
                                .put("xaxis_draw_lebels", true)
                                .put("yaxis_draw_lebels", true)
                                .put("draw_values", false)
                                .put("yaxis_valuestep", 6)
                                .put("yaxis_maxvalue", (maxValue > 0 ? maxValue : 60) )
                        ;
                        oUIChart.setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                            @Override
                            public String getLabel(float value) {
                                return String.format("%.0f", value);
                            }
                        });
                        break;
                    case 2: //line_percent: 0~100% 값을 퍼센트로 표시
                        uiFlags
                                .put("linetype", "linear")
                                .put("circle_radius", (float)circleRadius)
                                .put("fill", true)
                                .put("yaxis_draw_gridline", true)
                                .put("xaxis_draw_lebels", true)
                                .put("yaxis_draw_lebels", true)
                                .put("yaxis_valuestep", 5)
                                .put("yaxis_maxvalue", (maxValue > 0 ? maxValue : 100) )
                        ;
                        oUIChart.setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                            @Override
                            public String getLabel(float value) {
                                return String.format("%.0f", value);
                            }
                        });
                        break;
                    case 3: //bar
                        // Bars only switch off fill and set the scale; the base gridline, label
                        // and 5-step settings stay.
                        uiFlags
                                .put("linetype", "linear")
                                .put("fill", false)
                                .put("yaxis_maxvalue", (maxValue > 0 ? maxValue : 100) )
                        ;
                        oUIChart.setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                            @Override
                            public String getLabel(float value) {
                                return String.format("%.0f",value);
                            }
                        });
                        break;
                    case 4 : {//bartimeinterval
                        uiFlags
                                .put("linetype", "linear")
                                .put("fill", false)
                                .put("yaxis_maxvalue", (maxValue > 0 ? maxValue : 100) )
                        ;
                        uiFlags.put("yaxis_valuestep", 6);
                        // yaxis_granular is set only for time-interval bars, together with a step
                        // of 6.
                        uiFlags.put("yaxis_granular", true);
                        oUIChart.setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                            @Override
                            public String getLabel(float value) {
                                return String.format("%.0f",value);
                            }
                        });
                    }break;
                    // Reached for linear and any other name not listed above.
                    default: {
                        uiFlags.put("yaxis_draw_gridline", true)
                                .put("xaxis_draw_lebels", true)
                                .put("yaxis_draw_lebels", true)
                                .put("yaxis_maxvalue", (maxValue > 0 ? maxValue : 60) )
                        ;
                        oUIChart.setYaxisLabelFormater(new FragUIChart.LabelFormatter() {
                            @Override
                            public String getLabel(float value) {
                                return String.format("%.0f",value);
                            }
                        });
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even if a put threw, so the chart is still initialised with whatever flags were set
        // before the exception.
        oUIChart.initUIData( uiFlags);
        return  uiFlags;
    }

}
