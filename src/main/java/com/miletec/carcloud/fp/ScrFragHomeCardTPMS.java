/*
 * Shows a home-screen card with the current vehicle's tire pressures and, when supported, tire
 * temperatures, plus the time they were measured. onCreate builds the display date formatter and
 * onCreateView inflates the layout and caches one pressure view, one temperature view and one
 * temperature container per wheel corner. An update request, when the card renders itself, posts
 * _refreshContents, which fetches the newest 'f' driving-data row of the vehicle's current trip
 * through the service and hands its "voem" and "vtpms0" objects and write date to a UI-thread
 * runnable that fills or blanks the cached views. onCreateView must have run before any refresh,
 * since the runnable writes straight to those fields.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable3;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ScrFragHomeCardTPMS extends ScrFragHomeCommon {

    private final String TAG = this.getClass().getName();
    private static final boolean trace = false;

    private View _contentsView;
    /**
     * Parses the writedate text the query builds with SQLite datetime(), whose shape matches this
     * pattern, into a Date for reformatting.
     */
    private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays null until onCreate, because its pattern comes from a string resource.
     */
    private SimpleDateFormat _humanReadableDateTimeFormat = null;

    /**
     * Front-left pressure text, found inside the layout_fl container; the fields below follow the
     * same corner naming (fr, rl, rr).
     */
    TextView _fLPressureValueView;

    /// 우측앞
    TextView _fRPressureValueView;

    /// 좌측뒤
    TextView _rLPressureValueView;

    /// 우측뒤
    TextView _rRPressureValueView;

    /// 측정 날짜
    TextView _writeDateTime;

    ///타이어 온도 표시하는 영역
    LinearLayout _fLTemperatureLayout;
    LinearLayout _fRTemperatureLayout;
    LinearLayout _rLTemperatureLayout;
    LinearLayout _rRTemperatureLayout;

    ///TPMS 타이어 온도
    TextView _fLTemperatureValueView;
    TextView _fRTemperatureValueView;
    TextView _rLTemperatureValueView;
    TextView _rRTemperatureValueView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString needs the fragment's resources, so the formatter is built here rather than at
        // field initialisation.
        _humanReadableDateTimeFormat = new SimpleDateFormat(getString(R.string.full_datetime_format));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _contentsView = inflater.inflate(R.layout.homefrag_tpms, container, false);
        {
            TextView viewTitle = (TextView) _contentsView.findViewById(R.id.textview_title);
            // The title is only replaced when the creation params carry a "title" key; otherwise
            // the layout's own text remains.
            if (viewTitle != null && getCreatingParams().has("title")) {
                viewTitle.setText(getCreatingParams().optString("title"));
            }
        }

        // Every wheel container reuses the same child ids, so findViewByID is given the container
        // id first to pick the wheel, then the child id.
        _fLPressureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_fl, R.id.textview_pressure_value);
        _fRPressureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_fr, R.id.textview_pressure_value);
        _rLPressureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_rl, R.id.textview_pressure_value);
        _rRPressureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_rr, R.id.textview_pressure_value);

        _writeDateTime = (TextView) _contentsView.findViewById(R.id.writedate);

        _fLTemperatureLayout = (LinearLayout) AppHelper.findViewByID(_contentsView, R.id.layout_fl, R.id.layout_tpms_temperature_layout);
        _fRTemperatureLayout = (LinearLayout) AppHelper.findViewByID(_contentsView, R.id.layout_fr, R.id.layout_tpms_temperature_layout);
        _rLTemperatureLayout = (LinearLayout) AppHelper.findViewByID(_contentsView, R.id.layout_rl, R.id.layout_tpms_temperature_layout);
        _rRTemperatureLayout = (LinearLayout) AppHelper.findViewByID(_contentsView, R.id.layout_rr, R.id.layout_tpms_temperature_layout);

        _fLTemperatureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_fl, R.id.textview_temperature_value);
        _fRTemperatureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_fr, R.id.textview_temperature_value);
        _rLTemperatureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_rl, R.id.textview_temperature_value);
        _rRTemperatureValueView = (TextView) AppHelper.findViewByID(_contentsView, R.id.layout_rr, R.id.textview_temperature_value);

        return _contentsView;
    }

    @Override
    public void onUpdateContents(JSONObject params) {
        // Only self-rendering cards refresh here; otherwise the call does nothing.
        if (isDataRenderingBySelf())
        {
            try {
                // A NullPointerException while posting is swallowed, so that update is simply
                // skipped.
                onUpdateContentsBySelf();
                return;
            } catch (NullPointerException iex) {
            }
        }

    }

    public void onUpdateContentsBySelf() {
        final long dt = System.currentTimeMillis();
        // The query runs later on the handler's thread; view writes are separately pushed to the
        // UI thread inside _refreshContents.
        getActivitySupportHandler().post(new Runnable() {
            @Override
            public void run() {
                _refreshContents();
            }
        });
    }

    void _refreshContents() {
        JSONObject vehicleData = null;
        try {
            // Any failure in the service calls, the query or JSON parsing falls to the outer
            // catch, which only prints it and leaves the views unchanged.
            final ICruzplusService s = getIService();

            // The vehicle id is passed twice below, once for each ? placeholder.
            int vehicleUID = s.getCfgIntProperty("@vehicleuid");
            // Takes the current trip's tsid from vehiclestatus, keeps only ddtype 'f' rows and
            // returns the newest by ts; writedate adds d.ts as seconds to the trip start in epoch
            // seconds, e.g. start 1000 plus ts 60 gives 1060, formatted back to text.
            JSONObject jo = CarCloudAppSupporter.runSQLQuerySingle(s, "select d.jsondata,d.ts,datetime(strftime('%s',t.startdate)+d.ts,'unixepoch') as writedate from tripdata t,drivingdata d where t.vehicleuid=d.vehicleuid and t.tsid=d.tsid and t.vehicleuid=? and  t.tsid=(select tsid from vehiclestatus where vehicleuid=?) and d.ddtype='f' order by d.ts desc limit 1", new String[]{Integer.toString(vehicleUID), Integer.toString(vehicleUID)});
            // With no matching row, jsondata defaults to "{}", so voem and vtpms0 both come out
            // null and the card shows the "--" state.
            if (jo == null) {
                jo = new JSONObject();
            }
            vehicleData = new JSONObject(jo.optString("jsondata", "{}"));

            // A detached fragment has no activity, so the result is dropped.
            if (getActivity() != null) {
                // ExRunnable3 carries the three values captured here; the runnable reads them back
                // with getParam, getParam2 and getParam3.
                getActivity().runOnUiThread(new ExRunnable3<JSONObject, JSONObject, String>(vehicleData.optJSONObject("voem"), vehicleData.optJSONObject("vtpms0"),jo == null?null:jo.optString("writedate")) {
                    @Override
                    public void run() {
                        // Exceptions are printed rather than thrown, so a bad value cannot crash
                        // the UI thread.
                        try {
                            _run();
                        } catch (Exception iex) {
                            iex.printStackTrace();
                        }
                    }

                    public void _run() {
                        JSONObject voem = getParam();
                        JSONObject tpms = getParam2();
                        String writeDateTime = getParam3();
                        // optInt returns 0 when spt_tpms_ps is missing, so an absent flag counts
                        // as no pressure support and takes the else branch.
                        if (voem != null && tpms != null && voem.optInt("spt_tpms_ps") == 1) {
                            // A missing wheel key shows as "-1.0"; String.format uses the default
                            // locale, so the decimal separator may be a comma.
                            _fLPressureValueView.setText(String.format("%.1f", tpms.optDouble("fl_ps", -1.0)));
                            _fRPressureValueView.setText(String.format("%.1f", tpms.optDouble("fr_ps", -1.0)));
                            _rLPressureValueView.setText(String.format("%.1f", tpms.optDouble("rl_ps", -1.0)));
                            _rRPressureValueView.setText(String.format("%.1f", tpms.optDouble("rr_ps", -1.0)));

                            ///voem의 정보에 spt_tpms_tmp가 1일경우 온도를 표시

                            if (voem.optInt("spt_tpms_tmp") == 1) {
                                // Temperatures use the same -1.0 fallback; both the value and its
                                // container are made visible so the whole temperature area
                                // appears.
                                _fLTemperatureValueView.setText(String.format("%.1f", tpms.optDouble("fl_tmp", -1.0)));
                                _fRTemperatureValueView.setText(String.format("%.1f", tpms.optDouble("fr_tmp", -1.0)));
                                _rLTemperatureValueView.setText(String.format("%.1f", tpms.optDouble("rl_tmp", -1.0)));
                                _rRTemperatureValueView.setText(String.format("%.1f", tpms.optDouble("rr_tmp", -1.0)));

                                _fLTemperatureValueView.setVisibility(View.VISIBLE);
                                _fRTemperatureValueView.setVisibility(View.VISIBLE);
                                _rLTemperatureValueView.setVisibility(View.VISIBLE);
                                _rRTemperatureValueView.setVisibility(View.VISIBLE);

                                _fLTemperatureLayout.setVisibility(View.VISIBLE);
                                _fRTemperatureLayout.setVisibility(View.VISIBLE);
                                _rLTemperatureLayout.setVisibility(View.VISIBLE);
                                _rRTemperatureLayout.setVisibility(View.VISIBLE);
                            }
                            else{
                                // Hiding the containers as well removes the temperature area from
                                // the layout rather than leaving an empty gap.
                                _fLTemperatureValueView.setVisibility(View.GONE);
                                _fRTemperatureValueView.setVisibility(View.GONE);
                                _rLTemperatureValueView.setVisibility(View.GONE);
                                _rRTemperatureValueView.setVisibility(View.GONE);

                                _fLTemperatureLayout.setVisibility(View.GONE);
                                _fRTemperatureLayout.setVisibility(View.GONE);
                                _rLTemperatureLayout.setVisibility(View.GONE);
                                _rRTemperatureLayout.setVisibility(View.GONE);
                            }
                            try {
                                // writeDateTime is parsed with the SQLite pattern, reformatted
                                // with the resource pattern and prefixed with the diagdate label;
                                // a null or malformed value throws, is printed, and the previous
                                // date text stays.
                                _writeDateTime.setText(String.format("%s: %s", getResources().getString(R.string.diagdate), _humanReadableDateTimeFormat.format(_sqlLiteDateFormat.parse(writeDateTime))));
                            } catch (Exception iex) {
                                iex.printStackTrace();
                            }
                        }
                        else {
                            // Unsupported or missing data shows dashes for pressure, hides all
                            // temperature views and replaces the date with "no tpms".
                            _fLPressureValueView.setText("--");
                            _fRPressureValueView.setText("--");
                            _rLPressureValueView.setText("--");
                            _rRPressureValueView.setText("--");

                            _fLTemperatureValueView.setVisibility(View.GONE);
                            _fRTemperatureValueView.setVisibility(View.GONE);
                            _rLTemperatureValueView.setVisibility(View.GONE);
                            _rRTemperatureValueView.setVisibility(View.GONE);
                            _fLTemperatureLayout.setVisibility(View.GONE);
                            _fRTemperatureLayout.setVisibility(View.GONE);
                            _rLTemperatureLayout.setVisibility(View.GONE);
                            _rRTemperatureLayout.setVisibility(View.GONE);
                            _writeDateTime.setText("no tpms");
                        }
                    }
                });
            }

        } catch(Exception iex) {
            // Only printed, so the card keeps whatever it showed before.
            iex.printStackTrace();
        }
    }
}
