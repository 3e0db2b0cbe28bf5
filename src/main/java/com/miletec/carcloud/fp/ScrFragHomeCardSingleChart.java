/*
 * Serves as the base for line-chart cards with one data series. _refreshContents asks the subclass
 * to fill the shared entry list through onUpdateChart, then wraps that list in a LineDataSet
 * styled from params: cubic, circle_radius, draw_values and fill. onAfterUpdateDataSet lets a
 * subclass adjust the set before the finished LineData is handed to the chart on the UI thread.
 */
package com.miletec.carcloud.fp;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.ExRunnable;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ScrFragHomeCardSingleChart extends ScrFragHomeCardLineChart {
    private static final boolean trace = false;

    private ScrFragHomeCardSingleChart _this = this;
    /**
     * The same list is passed to onUpdateChart on every refresh and then wrapped by the data set,
     * so whatever it holds after onUpdateChart is what gets charted.
     */
    private ArrayList<Entry> _yEntrys = new ArrayList<>();

    /**
     * Implemented by subclasses to put the points for params into yEntrys.
     */
    abstract public void onUpdateChart(LineChart line_chart, ArrayList<Entry> yEntrys, JSONObject params);

    @Override
    protected void _refreshContents(JSONObject params){
            if(getIService() == null)
                return;

            this.onUpdateChart(getLineChart(), _yEntrys, params);

            // Stops here when the fragment has no activity, before any resource or context lookups
            // below.
            if(getActivity() == null)
                return;

            LineDataSet set1 = new LineDataSet(_yEntrys, null);
            set1.setMode(params.optBoolean("cubic", false) ? LineDataSet.Mode.CUBIC_BEZIER: LineDataSet.Mode.LINEAR);

            int circle_radius ;
            // A missing or zero circle_radius turns point circles off; any other value is used as
            // the radius.
            if((circle_radius = params.optInt("circle_radius", 0)) == 0) {
                set1.setDrawCircles(false);
            }else{
                set1.setDrawCircles(true);
                set1.setCircleRadius(circle_radius);
            }

            set1.setDrawValues(params.optBoolean("draw_values", false));

            // The dimension in pixels is divided by density to get the dp value the chart expects:
            // 24px at density 2.0 gives 12.
            set1.setValueTextSize(getResources().getDimension(R.dimen.default_textsize_mini)/getResources().getDisplayMetrics().density);
            set1.setValueTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
            // Mini cards get a thinner 1.5 line; all other card types get 2.
            set1.setLineWidth(getCardViewType() == CARDVIEWTYPE_MINI ? 1.5F : 2F);
            set1.setColor(ContextCompat.getColor(getContext(), R.color.blue));
            set1.setCircleColor(ContextCompat.getColor(getContext(), R.color.blue));
            // Only the key's presence matters; any value, even false, turns the fill on.
            if(params.has("fill")){
                set1.setDrawFilled(true);
                set1.setFillColor(ContextCompat.getColor(getContext(), R.color.lightblue));
            }

            LineData lineData = new LineData(set1);
            // Subclass hook, called before the data reaches the chart.
            onAfterUpdateDataSet(set1, lineData);

            //UI Thread 로 표시
            getActivity().runOnUiThread(new ExRunnable<LineData>(lineData) {
                @Override
                public void run() {
                    // Runs on the UI thread: setData attaches the new data, notifyDataSetChanged
                    // recomputes its bounds, and invalidate redraws.
                    LineData ld = getParam();
                    getLineChart().setData(ld);

                    getLineChart().notifyDataSetChanged();
                    getLineChart().invalidate();
                }
            });
    }

    /**
     * No-op by default; override to change the styled data set or line data before they are shown.
     */
    public void onAfterUpdateDataSet(LineDataSet dataSet, LineData lineData){
        return;
    }
}
