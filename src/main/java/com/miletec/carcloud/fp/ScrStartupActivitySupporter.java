/*
 * Static helpers that write trip, parking and driving records received as JSON into local database
 * tables through the service's SQL update call. They also do date arithmetic in seconds counted
 * from local midnight at the start of 2000, and download driving data keyed by trip id in batches.
 * The bulk writers build multi-row replace statements with the values formatted inline, quoting
 * strings through escapeSqlString and running a statement every groupMaxSize rows.
 * downloadDrivingData groups parking entries until their summed ts exceeds five hours, fetches
 * driving data for that group, and hands each trip's rows to a listener that can stop the download
 * between entries.
 */
package com.miletec.carcloud.fp;

import android.os.RemoteException;
import android.util.Log;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.ui.ScrMakeReadyActivity;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrStartupActivitySupporter {
    private static final String TAG ="ScrStartupActivitySupporter";

    /**
     * Base instant for every seconds-since-2000 conversion, set once by the static initializer.
     */
    private static Date _date2000_01_01;


    static {
        // SimpleDateFormat parses in the default time zone, so the base is local midnight.
        try {
            //기준 시작일시.
            _date2000_01_01 =(new SimpleDateFormat("yyyyMMdd")).parse("20000101");
        }catch (ParseException e){
            e.printStackTrace();
             new Date(2000,1,1);
        }
    }

    /**
     * Receives the results of downloadDrivingData. availableDownload is polled after each parking
     * entry, onPartDownload gets each trip id with its matching rows, and onEndDownload signals
     * completion.
     */
    public interface DrivingDataPartDownloadEventListener {
        void onPartDownload(String tsid, JSONArray drivingDataArray);
        void onEndDownload();
        boolean availableDownload();
    }

    // SQL 문자열 리터럴 안에 들어갈 값의 작은따옴표를 이스케이프한다.
    private static String escapeSqlString(String value){
        // Null passes through unchanged; otherwise it's becomes it''s, so the value stays inside
        // one quoted literal.
        return value==null ? null : value.replace("'", "''");
    }

    /**
     * Writes one tripdata row for the vehicle marked synced 'y'. Numeric fields are formatted
     * inline from optLong and optInt, so missing keys become 0, and only startdate is bound as a
     * parameter.
     */
    @Deprecated
    public static void putTripData(ICruzplusService service, final int vehicleUid, final JSONObject item)
            throws CarCloudAppSupporter.CZFunException{
        String sqlstr =String.format("replace into tripdata "+
                        "(vehicleuid,tsid,synced,sts,sdst,sfco,ts,dist,fco,idlfco,idlts, "+
                        "  accts,declts,fctts,accfco, "+
                        "    running,x_fuelunitcost, x_fueltype,gmt,  "+
                        " startdate"+
                        ") values "+
                        "(%d,'%s','y',%d, %d, %d, %d,%d,%d,%d,%d,  "+
                        "  %d,%d,%d,%d, "+
                        " '%s',%d,%d,%d, ?"+
                        ") ",
                vehicleUid, escapeSqlString(item.optString("tsid")),
                item.optLong("sts"), item.optLong("sdst"), item.optLong("sfco"), //driving 구분
                item.optLong("ts"), item.optLong("dist"), item.optLong("fco"), item.optLong("idlfco"), item.optLong("idlts"),
                item.optLong("accts"), item.optLong("declts"), item.optLong("fctts"), item.optLong("accfco"), //분석 정보.
                escapeSqlString(item.optString("running")), item.optLong("x_fuelunitcost"), item.optInt("x_fueltype"), item.optInt("gmt")
        );
        CarCloudAppSupporter.runSQLUpdate(service, sqlstr, new String[]{item.optString("startdate")});

    }


    /**
     * Inserts or replaces one parkingdata row with every value bound as a string parameter, and a
     * null uid lets the table assign one. Missing coordinates and gmt default to "0", and a
     * missing address or language to null.
     */
    public static void putParkingData(ICruzplusService service, final int vehicleUid, final JSONObject item)
            throws CarCloudAppSupporter.CZFunException{
        String sqlstr =String.format(
                "replace into parkingdata ("+
                        "uid,vehicleuid,tsid,pkts,textaddr,textlang, "+
                        "lati, longi,alti,parkingdate,gmt"+
                        ") "+
                        "values (null,?,?,?,?,?, ?,?,?,?,? )"
        );

        CarCloudAppSupporter.runSQLUpdate(service, sqlstr,
                new String[]{Integer.toString(vehicleUid),
                        item.optString("tsid"), item.optString("pkts"), item.optString("textaddr", null),
                        item.optString("textlang", null),
                        item.optString("lati", "0"), item.optString("longi", "0"),
                        item.optString("alti", "0"), item.optString("parkingdate"), item.optString("gmt","0")
                }
        );
    }



    /**
     * Stores reference values only for rows of ddtype f whose jsondata parses and holds a vems2
     * object, skipping every other row. The fuel tank capacity is read once from the vehicle spec
     * property and stays 0 if it is absent or unreadable.
     */
    public static void putDrivingReferenceData(ICruzplusService service, final int vehicleUid, final JSONArray array, final int groupMaxSize)
            throws CarCloudAppSupporter.CZFunException{
        if (array==null) return;
        final int z  =array.length();
        final StringBuilder sb =new StringBuilder();

        int cnt =0;

        double ftnk_capacity =0;
        try{
            final String strVspec =service.getSyncedServerStringProperty("vehicle", "vspec");
            if (strVspec!=null){
                final JSONObject vspec =new JSONObject(strVspec);
                final JSONObject spec  =vspec.optJSONObject("spec");
                if (spec!=null) ftnk_capacity =spec.optDouble("ftnk_capacity", 0d);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            for(int i=0;i<z;i++) {
                final JSONObject item =array.optJSONObject(i);

                if (!item.optString("ddtype", "s").equals("f")) continue;//f만 처리한다.
                if (!item.has("jsondata")) continue;

                JSONObject extendedData =null;
                try{
                    extendedData =new JSONObject(item.optString("jsondata", ""));
                }catch(Throwable t){
                    t.printStackTrace();
                    continue; //다음번으로..
                }
                if (!extendedData.has("vems2")) continue;
                final JSONObject vems2 =extendedData.optJSONObject("vems2");

                // The DPF values stay 0 when jsondata has no vdpf0 object.
                int percent =0;
                double ammn_g =0;
                long drv_dst =0;
                double exhast_tmp =0;
                if (extendedData.has("vdpf0")){
                    final JSONObject dpf =extendedData.optJSONObject("vdpf0");
                    percent  =dpf.optInt("percent", 0);
                    ammn_g  =dpf.optDouble("amnt_g", 0);
                    drv_dst  =dpf.optLong("drv_dst", 0);
                    exhast_tmp  =dpf.optDouble("exhast_tmp", 0);
                }

                //각종 정보 추출하기
                if (cnt==0){
                    sb.setLength(0);
                    sb.append("replace into drivingdata_ref (" +
                            "uid,vehicleuid,tsid,ts,dist,speed,rval_fuel,rval_batt,rval_dpf,percent_dpf,tval_dpf,dval_dpf" +
                            ") values ");
                }
                else sb.append(",");

                // A missing or non-positive fuel amount is derived from the level percentage, so a
                // 60 capacity at ftnk_lv 25 gives 15.
                double ftnk_cur =vems2.optDouble("ftnk_cur", 0);//엔진의 값을 따라간다. - 자동차의 연료 양
                if (ftnk_cur<=0) {
                    ftnk_cur =ftnk_capacity*vems2.optDouble("ftnk_lv", 0)/100.0d;
                }

                double bsize =vems2.optDouble("bsize", 0);
                // Locale.US keeps '.' as the decimal separator in %f, so the statement parses
                // whatever the device locale is.
                sb.append(String.format(Locale.US, "(null,%d,'%s',%d,%d,%d," +
                                " %f,%f,%f,%d,%f,%d)",
                        vehicleUid, escapeSqlString(item.optString("tsid", null)),
                        item.optInt("ts"),
                        item.optLong("dist"),
                        item.optInt("speed"),

                        ftnk_cur, bsize, ammn_g, percent, exhast_tmp, drv_dst
                        ));
                // Runs the batch once groupMaxSize rows are queued, so 250 kept rows with size 100
                // run three statements (100, 100 and 50). A size of zero or less never matches,
                // and then every row goes into the final statement.
                if (++cnt==groupMaxSize){
                    CarCloudAppSupporter.runSQLUpdate(service, sb.toString(), null);
                    cnt =0;
                }
            }
            if (cnt>0){
                CarCloudAppSupporter.runSQLUpdate(service, sb.toString(), null);
            }
        }
        finally{
            sb.setLength(0);
        }
    }



    /**
     * Writes every element of the array as a drivingdata row marked synced 'y', with no filtering.
     * Rows are batched by groupMaxSize the same way as in putDrivingReferenceData.
     */
    public static void putDrivingData(ICruzplusService service, final int vehicleUid, final JSONArray array, final int groupMaxSize)
            throws CarCloudAppSupporter.CZFunException{
        if (array==null) return;
        final int z  =array.length();
        final StringBuilder sb =new StringBuilder();

        int cnt =0;

        try{
            for(int i=0;i<z;i++){
                final JSONObject work =array.optJSONObject(i);

                if (cnt==0){
                    sb.setLength(0);
                    sb.append("replace into drivingdata (" +
                            "uid,vehicleuid,tsid," +
                            "synced," +
                            "ddtype," +
                            "lati," +
                            "longi," +
                            "alti," +
                            "gspeed," +
                            "speed," +

                            "ts," +
                            "dist," +

                            "fco," +    //연료량.
                            "fuelmode," +  //연료 모드.

                            "jsondata) values ");
                }
                else sb.append(",");
                // jsondata becomes a quoted, escaped literal when present and SQL null otherwise.
                // Missing coordinates default to -1 and a missing ddtype to s.
                String jsondata  =work.has("jsondata") ? String.format("'%s'", escapeSqlString(work.optString("jsondata", null))) : "null";
                sb.append(String.format(Locale.US, "(null,%d,'%s','y', '%s', %f,%f,%f,%d,%d,%d,%d,%d, %d,%s)",
                                vehicleUid, escapeSqlString(work.optString("tsid", null)), escapeSqlString(work.optString("ddtype", "s")),
                                work.optDouble("lati", -1), work.optDouble("longi", -1), work.optDouble("alti", -1),
                                work.optInt("gspeed"),
                                work.optInt("speed"),
                                work.optInt("ts"),
                                work.optLong("dist"),
                                work.optLong("fco"),
                                work.optInt("fuelmode"),
                                jsondata
                ));
                if (++cnt==groupMaxSize){
                    CarCloudAppSupporter.runSQLUpdate(service, sb.toString(), null);
                    cnt =0;
                }
            }
            if (cnt>0){
                CarCloudAppSupporter.runSQLUpdate(service, sb.toString(), null);
            }
        }
        finally{
            sb.setLength(0);
        }
    }


    public static final Date getBaseDate2000C(){
        return _date2000_01_01;
    }

    /**
     * Whole seconds from the base, so local midnight one day later gives 86400 when no clock
     * change falls between. Earlier dates give negative values.
     */
    public static long getTimeSecBaseOn2000(Date d){
        return (d.getTime()-_date2000_01_01.getTime())/1000;
    }

    /**
     * Uses a Calendar in the default zone, and negative seconds move backwards.
     */
    public static Date addSeconds(Date date, int seconds){
        Calendar cal =Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * The result is midnight on the first day of the month before d. The date moves to the 1st,
     * back one month, and its time fields are cleared before it is measured in seconds from the
     * base.
     */
    public static long getFirstDayTimeSecBaseOn2000(Date d){ //1일
        Calendar calendar  =Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        calendar.add(Calendar.MONTH, -1); //이전 달
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (calendar.getTimeInMillis()-_date2000_01_01.getTime())/1000 ;

    }



    /**
     * Walks the parking entries in order, collecting each tsid and summing its ts. Once the sum
     * exceeds 5*60*60 = 18000 seconds, the collected tsids are fetched in one server call. With ts
     * values 7200, 7200 and 7200 the sum reaches 21600 on the third entry, so those three are
     * fetched together. Each tsid then receives its own rows from the response.
     */
    public static void downloadDrivingData(ICruzplusService service, final String targetPath, final String drivingDataMethodId,
                                           final String usersession, JSONArray allParkingDatas, final DrivingDataPartDownloadEventListener listener)
            throws RemoteException, IOException, VssHelper.VssWebInvokeFailException {
        ArrayList<String > tsids  =new ArrayList<String>();
        int totalIntervalSec =0;
        for(int i =0, z=allParkingDatas.length();i<z;i++){
            JSONObject parkingItem =allParkingDatas.optJSONObject(i);
            tsids.add(parkingItem.optString("tsid"));
            totalIntervalSec +=parkingItem.optInt("ts", 0);

            // Checked after each entry; returning here skips onEndDownload, while a false result
            // at the final check still reaches it.
            if (!listener.availableDownload()) return;

            if (totalIntervalSec>5*60*60){ //5시간 단위로 묶어서 받는다.
                try {
                    long s =System.currentTimeMillis();
                    JSONArray array =ScrMakeReadyActivity.getDrivingDataFromServer(service, targetPath, drivingDataMethodId, usersession, tsids);
                    Log.i(TAG, String.format("drivingData downloaded (%dms elasped) for %s", System.currentTimeMillis()-s, tsids.toString()));
                    for(String tsid : tsids){
                        listener.onPartDownload(tsid, JSONHelper.findAllData(array, "tsid", tsid));
                    }
                    tsids.clear();
                    totalIntervalSec =0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON parse errors surface to the caller as IOException.
                    throw new IOException(e);
                }
            }
        }
        // Fetches the remaining group that stayed below the five-hour threshold.
        if (tsids.size()>0 && listener.availableDownload()){  //다시 처리한다.
            try {
                long s =System.currentTimeMillis();
                JSONArray array =ScrMakeReadyActivity.getDrivingDataFromServer(service, targetPath, drivingDataMethodId, usersession, tsids);
                Log.i(TAG, String.format("drivingData downloaded (%dms elasped) for %s", System.currentTimeMillis()-s, tsids.toString()));
                for(String tsid : tsids){
                    listener.onPartDownload(tsid, JSONHelper.findAllData(array, "tsid", tsid));
                }
                tsids.clear();
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }
        listener.onEndDownload();
    }
}
