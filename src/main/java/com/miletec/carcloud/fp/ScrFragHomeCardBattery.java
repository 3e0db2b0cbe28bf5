/*
 * Home-screen card that shows battery data for the vehicle's current trip. The view starts with
 * placeholders. When the card renders its own data, onUpdateContents posts _refreshContents to the
 * activity support handler. _refreshContents queries the newest 'f' driving record through the
 * service, parses its jsondata, and hands "voem", "vems2" and the write date to a UI-thread
 * runnable. That runnable fills in voltage, current, temperature, bsize and the date.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable3;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * 홈화면 카드 형태의 배터리 정보 표시
 */
public class ScrFragHomeCardBattery extends ScrFragHomeCommon {
    private TextView _writeDateTime;
    /**
     * Matches the text produced by SQLite datetime(), used to parse writedate.
     */
    private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat _humanReadableDateTimeFormat = null;
    private View _contentsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs resources, so it is built in onCreate rather than at field initialisation.
        _humanReadableDateTimeFormat = new SimpleDateFormat(getString(R.string.full_datetime_format));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        _contentsView = inflater.inflate(R.layout.homefrag_battery, container, false);

        _writeDateTime = (TextView) _contentsView.findViewById(R.id.writedate);
        _writeDateTime.setText("");
        ((TextView)_contentsView.findViewById(R.id.textview_battery_length)).setText("--");

        TextView title = (TextView) _contentsView.findViewById(R.id.textview_title);
        // The title is replaced only when the creating params contain a "title" key.
        if( title != null && getCreatingParams().has("title")){
            title.setText( getCreatingParams().optString("title") );
        }

        return _contentsView;
    }

    @Override
    public void onUpdateContents(JSONObject jbmsobd) {
        // Only self-rendering cards refresh; the passed object is ignored, and a
        // NullPointerException from the refresh is swallowed.
        if( super.isDataRenderingBySelf() ){
            try {
                onUpdateContentsBySelf();
            } catch (NullPointerException e) {
            }
            return;
        }
    }

    public   void onUpdateContentsBySelf(){

        // _refreshContents runs on the support handler's thread, not inline.
        super.getActivitySupportHandler().post( new Runnable() {
                    @Override
                    public void run() {
                        _refreshContents();
                    }
                }
        );

    }


    /**
     * Set on each refresh to whether the status property "drvstart" equals 1.
     */
    boolean _drivingStart = false;
    void _refreshContents(){
        try {

            ICruzplusService iService = getIService();

            int vuid = iService.getCfgIntProperty("@vehicleuid");

            _drivingStart = iService.getStaIntProperty("drvstart")==1;

            // Takes the current trip tsid from vehiclestatus and the newest 'f' record by ts;
            // writedate is trip start plus ts seconds, so a 10:00:00 start with ts 90 gives
            // 10:01:30.
            String sql = "select d.jsondata,d.ts,datetime(strftime('%s',t.startdate)+d.ts,'unixepoch') as " +
            		"writedate from tripdata t,drivingdata d where t.vehicleuid=d.vehicleuid " +
            		"and t.tsid=d.tsid and t.vehicleuid=? and " +
            		" t.tsid=(select tsid from vehiclestatus where vehicleuid=?) and d.ddtype='f' order by d.ts desc limit 1";

            JSONObject jobj = CarCloudAppSupporter.runSQLQuerySingle(iService, sql,
                    new String[]{Integer.toString(vuid), Integer.toString(vuid)}
            );

            //데이터가 없는 경우
            if( jobj == null ){
                // With no row, jsondata defaults to "{}" and writedate to "", so the card shows
                // placeholders.
                jobj = new JSONObject();
            }

            // Missing "voem" or "vems2" keys reach the runnable as null params.
            final JSONObject jdata = new JSONObject(jobj.optString("jsondata", "{}"));

            getActivity().runOnUiThread(new ExRunnable3<JSONObject, JSONObject, String>(jdata.optJSONObject("voem"),
                    jdata.optJSONObject("vems2"), null == jobj ? null : jobj.optString("writedate")) {

                @Override
                public void run() {
                    try {
                        _run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void _run() {
                    JSONObject model = getParam();
                    JSONObject vemjson = getParam2();
                    String writeDate = getParam3();
                    TextView bcontext = (TextView) _contentsView.findViewById(R.id.textview_battery_length);
                    TextView bcontext_detail = (TextView) _contentsView.findViewById(R.id.memo);

                    //전압: bvol (battery voltage)
                    //충전량: bcurt (battery charged current)
                    //배터리 온도: btmp (battery temperature)

                    double voltage = vemjson ==null ? -1f: vemjson.optDouble("bvol",-1.0f);

                    // The detail line shows only for a voltage strictly between 3 and 30, so 12.6
                    // is shown while 0 or -1 hides it.
                    if( voltage > 3 && voltage < 30 ){
                        bcontext_detail.setVisibility(View.VISIBLE);
                        bcontext_detail.setText(String.format("전압:%.1fV 충전량: %.1fA 온도:%.1f℃",
                                vemjson==null? 0f: vemjson.optDouble("bvol",0.0f),
                                vemjson==null? 0f: vemjson.optDouble("bcurt", 0),
                                vemjson==null? 0f: vemjson.optDouble("btmp",0.0f)));
                    }else{
                        bcontext_detail.setVisibility(View.GONE);
                    }

                    if(vemjson == null){
                        bcontext.setText("--");
                    }else{
                        // bsize is truncated to int and padded to width 2; a missing bsize prints
                        // -1.
                        bcontext.setText(String.format("%2d", (int) vemjson.optDouble("bsize", -1.0f)));
                    }

                    try {
                        // Empty when the query returned no row or no writedate.
                        if (writeDate.equals("")){
                            _writeDateTime.setText("--: --");
                        }else {
                            // Parses the SQLite text and reformats it with full_datetime_format,
                            // prefixed by the diagdate label.
                            java.util.Date dt = _sqlLiteDateFormat.parse(writeDate);
                            _writeDateTime.setText(String.format("%s: %s",
                                    getResources().getString(R.string.diagdate),
                                    _humanReadableDateTimeFormat.format(dt)
                            ));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
