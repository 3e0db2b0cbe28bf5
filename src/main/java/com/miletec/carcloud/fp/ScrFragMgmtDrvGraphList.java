/*
 * Shows chart cards for the last drive under a header giving that drive's date and time span. On
 * resume with a usable service it appends twelve fragment items, each naming the same chart
 * fragment class with a different data code and title. It then queries the local trip table for
 * the newest trip to fill the header. When the base list binds one of these fragments,
 * onBindContentsOnUIFragment passes it the item's JSON through reflection. The header formats come
 * from string resources loaded in onCreate, so onCreate must run before
 * onResumeWithIServiceInterface.
 */
package com.miletec.carcloud.fp;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ScrFragMgmtDrvGraphList extends CZCommonRecyclerViewListFragment {
    View _rootView;
    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" strings that SQLite datetime() returns in the trip query.
     */
    private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The display formats are read from string resources in onCreate, since getString needs the
     * fragment attached to a context.
     */
    private SimpleDateFormat _humanReadableTimeFormat = null, _humanReadableDateFormat=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _humanReadableDateFormat = new SimpleDateFormat(getString(R.string.full_date_format));
        _humanReadableTimeFormat = new SimpleDateFormat(getString(R.string.full_halftime_format));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = super.onCreateView(inflater, container, R.layout.fragpanel_drvgraph_list, savedInstanceState);

        _recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first card gets both a top and a bottom margin and the others only a bottom
                // one, so the space above the first card matches the space between cards.
                if(parent.getChildLayoutPosition(view)==0){
                    outRect.top = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                }else{
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                }
            }
        });

        return _rootView;
    }

    @Override
    public void onResumeWithIServiceInterface(ICruzplusService czService, boolean isAvaliable)  {
        super.onResumeWithIServiceInterface(czService, isAvaliable);


        // Cards are added only when the service is usable; the header query below runs either way,
        // and a failure there is caught and printed.
        if(isAvaliable) {
            try {
                // The items differ only in itemid and in the datacode and title of their params;
                // only the speed card also sets statusval to false and xlabelval to true.
                _items.add(new JSONObject().put("itemid", "frag_speed").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "speed").put("title", "속도").put("cardviewtype", "vertical").put("statusval", false).put("xlabelval", true)));
                _items.add(new JSONObject().put("itemid", "frag_mission").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "missiontemp").put("title", "미션온도").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_coolant").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "coolant").put("title", "냉각수").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_tanklv").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "tanklv").put("title", "연료탱크잔량").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_batterysize").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "batterysize").put("title", "배터리잔량").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_engoiltemp").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "engoiltemp").put("title", "엔진오일온도").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_intaktemp").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "intaktemp").put("title", "흡기온도").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_exhausttemp").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "exhausttemp").put("title", "배기온도").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_dpf_percent").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "dpf_percent").put("title", "Shoot잔량(%)").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_dpf_amnt").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "dpf_amnt").put("title", "Shoot잔량(g)").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_dpf_dst").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "dpf_dst").put("title", "Shoot누적거리").put("cardviewtype", "vertical")));
                _items.add(new JSONObject().put("itemid", "frag_dpf_fluid").put("uitype", "fragment").put("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardChartLastDriving").put("self_rendering", true).put("params",
                        new JSONObject()
                                .put("datacode", "dpf_fluid").put("title", "요소수잔량").put("cardviewtype", "vertical")));

                // One refresh after all twelve additions redraws the list once instead of once per
                // card.
                getListAdapter().notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try {
            // Picks the newest trip of the configured vehicle by startdate; writedate is the trip
            // start in epoch seconds plus its duration "ts", turned back into a datetime, so it is
            // the trip's end time.
            JSONObject lastTripInfo =
                    CarCloudAppSupporter.runSQLQuerySingle(czService, "select vs.tsid,vs.pkuid,vs.dduid,t.sts,t.sdst,t.dist,t.ts,datetime(strftime('%s',t.startdate)+t.ts,'unixepoch') as writedate,datetime(t.startdate) as startdate,t.gmt from vehiclestatus vs,tripdata t where vs.vehicleuid=t.vehicleuid and vs.tsid=t.tsid and vs.vehicleuid=? order by t.startdate desc limit 1",
                                new String[]{Integer.toString(czService.getCfgIntProperty("@vehicleuid"))});

            TextView _drvgraph_date = _rootView.findViewById(R.id.drvgraph_date);
            TextView _drvgraph_timestr = _rootView.findViewById(R.id.drvgraph_timestr);


            // With no trip the header shows "기록 없음" and an empty time span, and the method returns
            // before any time math.
            if(lastTripInfo == null){
                if(_drvgraph_date != null){
                    _drvgraph_date.setText("기록 없음");
                }

                if(_drvgraph_timestr != null){
                    _drvgraph_timestr.setText("");
                }

                return;
            }

            // Splits the duration: for example, 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and
            // 5 seconds.
            int timeSec = lastTripInfo.optInt("ts");
            int pastSec = timeSec % 60;
            int pastHour = ((timeSec / 60) / 60);
            int pastMin = (timeSec / 60) - ((timeSec / 60)/60 * 60);

            // Only the largest nonzero unit is shown: 3725 gives "1시간2분", 125 gives "2분", and 45
            // gives "45초".
            String pastStr = pastHour > 0 ? String.format("%d시간%d분", pastHour, pastMin) : (pastMin > 0 ? String.format("%d분", pastMin) : String.format("%d초", pastSec));
            lastTripInfo.optString("startdate", null);

            String startDate = lastTripInfo.optString("startdate", null);
            String writedate = lastTripInfo.optString("writedate", null);

            try {
                // The start is parsed twice, once for the date line and once for the start time,
                // while writedate gives the end time.
                String startTimeStr = _humanReadableDateFormat.format(_sqlLiteDateFormat.parse(startDate));
                String sTimeStr = _humanReadableTimeFormat.format(_sqlLiteDateFormat.parse(startDate));
                String eTimeStr = _humanReadableTimeFormat.format(_sqlLiteDateFormat.parse(writedate));

                _drvgraph_date.setText(startTimeStr);
                _drvgraph_timestr.setText(String.format("%s ~ %s (%s 주행)", sTimeStr, eTimeStr, pastStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
        e.printStackTrace();
    }
    }

    @Override
    public void onBindContentsOnUIFragment(Fragment _uiFrag, JSONObject _unitAreaJSON) {
        super.onBindContentsOnUIFragment(_uiFrag, _unitAreaJSON);

        try {
            Class targetCls = _uiFrag.getClass();
            // getMethod finds only public methods, inherited ones included; a fragment without
            // onUpdateContents(JSONObject) throws, and the error is printed while binding goes on.
            Method method_onUpdateContents = targetCls.getMethod("onUpdateContents", new Class[]{JSONObject.class});
            method_onUpdateContents.invoke(_uiFrag, _unitAreaJSON);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
