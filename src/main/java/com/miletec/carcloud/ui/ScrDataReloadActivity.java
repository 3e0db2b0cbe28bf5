/*
 * Re-downloads the last 60 days of trip records and each trip's driving data from the server into
 * the local sync store, driven by a single start/stop button. Vehicle and session identifiers are
 * read once from the remote service when it resumes, and are later sent as request parameters. A
 * click runs the download on a support-handler thread, while the UI thread keeps the screen on and
 * locks orientation. The trip list is fetched first; then each trip's driving data arrives through
 * a listener that stores it and advances a progress bar. _downloading is the stop signal shared by
 * the button, the worker and the listener, and _enoughDataSynced decides whether the sync
 * timestamps are saved.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrDataReloadActivity extends CZCommonActivity {
    protected final static String TAG = ScrDataReloadActivity.class.getSimpleName();
    private final static boolean _trace = false;

    private final static long ENOUGH_TIMESEC = 212400;

    // 초기화데이타
    private Handler _supportHandler;
    /**
     * Makes onResumeOnCZRemote read the identifiers once per activity instance; it stays false if
     * reading throws, so the next resume tries again.
     */
    boolean _initDataLoaded = false;
    /**
     * Set by the click handler on the UI thread, cleared in the worker's finally block, and
     * returned to the downloader by the listener's availableDownload.
     */
    private boolean _downloading = false;

    /**
     * The identifiers below are filled only in onResumeOnCZRemote and keep their defaults (null or
     * 0) until it succeeds.
     */
    private String _vaccessKey = null;
    private int _vehicleuid;
    private String _vehicleid;
    /**
     * Cleared when a run starts and set to true only when that run completes.
     */
    private boolean _enoughDataSynced;
    private String _geniesessionID;
    private String _domain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datareload);
        AppHelper.attachDbgNameTag(this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf(".") + 1));

        // startactivity시에 전달된 파라메터들을 얻어낸다. params로 전달됨.
        JSONObject params = new JSONObject();
        // A missing or malformed "params" extra is caught here, and params stays an empty object.
        try {
            params = new JSONObject(getIntent().getStringExtra("params"));
        } catch (Exception e) {
            Log.e(TAG, "no params in scrdatareload activity");
        }

        if(findViewById(R.id.textview_title) != null) {
            ((TextView) findViewById(R.id.textview_title)).setText("센서데이터 재동기화");
        }

        // The download runs on this handler; it is created here and released in onDestroy.
        _supportHandler = ThreadHelper.createSupportHandler();

        findViewById(R.id.btnDownloadCtl).setOnClickListener(v -> onClickDownloadCtl(v));
    }


    @Override
    public void onDestroy() {

        if (_supportHandler != null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }
        super.onDestroy();
    }


    @Override
    public void onResumeOnCZRemote(ICruzplusService iServ) {
        super.onResumeOnCZRemote(iServ);

        if (!_initDataLoaded) {
            // 서버처리결과를 동기화 db에서 직접 읽는다.
            try {
                /*** 서버처리결과 ****/
                // 초기로딩을 위한 정보를 서버 동기화 db내부를 참조 구성한다.
                _vehicleuid = iServ.getCfgIntProperty("@vehicleuid");
                _vehicleid = iServ.getSyncedServerStringProperty("vehicle", "vehicleid");
                // The session falls back to "usersession" when "geniesession" is absent, and to
                // null when both are absent.
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iServ, "geniesession",
                        CarCloudAppSupporter.getSyncedUserStringPropValue(iServ, "usersession", null));
                _vaccessKey = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iServ, "vaccesskey", null);
                _domain = CarCloudAppSupporter.getSyncedVehicleStringPropValue(iServ, "domain", null);
                _initDataLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the download. While a run is active, a click only clears _downloading and returns;
     * the worker keeps going until the downloader sees availableDownload return false, and its
     * finally block then restores the button.
     */
    public void onClickDownloadCtl(View view) {
        ScrFragMyVehicleHelper.tickEffect(_this);
        if(_downloading == true) {
            _downloading = false;
            AppHelper.showSafeToast(_this, "다운로드를 중지합니다.", Toast.LENGTH_LONG);
            return;
        }
        // The title and icon are looked up under the clicked button and captured, so the finally
        // block below can restore them.
        TextView txtTitle = (TextView)view.findViewById(R.id.btnDownloadTitle);
        txtTitle.setText("다운로드 중입니다.");
        ImageView icvDownloadCtl = (ImageView)view.findViewById(R.id.img_downloadCtl);
        icvDownloadCtl.setImageResource(R.drawable.icv_stop_circle);

        _downloading = true;
        // Reset at each start, so the result of an earlier run cannot make this run look complete.
        _enoughDataSynced = false;

        AppHelper.safePostRunOnHandler(_supportHandler, () -> {
            try {
                // Keeping the screen on and locking orientation stops a rotation from recreating
                // the activity during the download.
                AppHelper.safeRunOnUiThread(_this, ()->{
                    //화면전환이 안되게 한다.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    AppHelper.lockScreenOrientation(_this);

                });
                _downloadSyncData(_this, this.getIService());
                // The completion toast appears only when every trip was processed or the server
                // returned an empty trip list.
                if(_enoughDataSynced == true) {
                    AppHelper.safeRunOnUiThread(_this, ()->{
                        Toast.makeText(_this, "download 완료", Toast.LENGTH_LONG).show();
                    });;
                }
            } finally {
                // Runs even if _downloadSyncData throws, so the button, the screen flag and the
                // orientation are always restored.
                _downloading = false;
                try {
                    AppHelper.safeRunOnUiThread(_this, ()->{
                        try {
                            txtTitle.setText("클릭하면 다운로드를 시작합니다.");
                            icvDownloadCtl.setImageResource(R.drawable.icv_play_circle);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        try {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            AppHelper.unlockScreenOrientation(_this);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                } catch (Exception e2) {

                }
            }
        });
    }

    /**
     * Requests trips from local midnight 60 days ago up to the current moment; both bounds come
     * from getTimeSecBaseOn2000. The range therefore covers 60 whole days plus the part of today
     * already elapsed. Invocation failures show a toast, while JSON errors are only logged.
     */
    public void _downloadSyncData(Activity activity, ICruzplusService iServ) {
        long imported_timesec_2000 = ScrStartupActivitySupporter.getTimeSecBaseOn2000(new Date());

        SimpleDateFormat sdfer = new SimpleDateFormat("yyyyMMdd");

        Date today = null;
        Calendar cal = Calendar.getInstance();
        try {
            // Formatting to yyyyMMdd and parsing it back drops the time of day, which leaves local
            // midnight of today.
            today = sdfer.parse(sdfer.format(cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 60일 전부터의 주행정보를 다운로드한다.
        cal.setTime(today);
        cal.add(Calendar.DATE, -60);
        long from_startdate = ScrStartupActivitySupporter.getTimeSecBaseOn2000(cal.getTime());

        sdfer.format(cal.getTime());

        JSONObject request = new JSONObject();
        try {
            // The request carries the session, the vehicle id, the access key and the start-time
            // range just computed.
            request.put("reqid", "tripdata,parkingdata")
                    .put("params", new JSONObject().put("usersession", _geniesessionID).put("vehicleid", _vehicleid)
                            .put("vaccesskey", _vaccessKey).put("from_startdate", from_startdate)
                            .put("to_startdate", imported_timesec_2000));
            // The host comes from the service's "cfg.query_addr" setting. optJSONArray yields null
            // when "tripdata" is missing or is not an array.
            final JSONArray tripdata = GenieMethodInvokeHelper.invokeJSONMethod("https://"
                    + IServHelper.safeGetIServCfgProperty(iServ, "cfg.query_addr", null) + "/v21/vrecords.json.jsp",
                    request).optJSONArray("tripdata");

            AppHelper.safeRunOnUiThread(activity, () -> {
                ((ProgressBar) findViewById(R.id.pgbar_download)).setProgress(0);
                ((TextView) findViewById(R.id.pgbar_status)).setText(String.format("%d/%d", 0, tripdata.length()));
            });
            Log.e(TAG, String.format("tripcnt:%d", tripdata != null ? tripdata.length() : 0));

            /////////////////////////////////////////////////////
            // 개별 trip에 대한 drivingdata를 내려 받아야한다.
            //////////////////////////////////////////////////////
            try {
                // The downloader calls onPartDownload once per trip part and polls
                // availableDownload, so clearing _downloading stops further parts.
                ScrStartupActivitySupporter.downloadDrivingData(iServ, this._domain, this._vehicleid, this._vaccessKey, tripdata,
                        new ScrStartupActivitySupporter.DrivingDataPartDownloadEventListener() {
                            // Counts every finished callback, including failed ones and ones with
                            // a null array, because the increment happens in finally.
                            int tsidCnt = 0;

                            @Override
                            public boolean availableDownload() {
                                return _downloading;
                            }

                            @Override
                            public void onPartDownload(String tsid, JSONArray drivingdataarray) {
                                JSONObject fullTripDataInfo = null;
                                Log.e(TAG, String.format("downloaded [%d] tsid:%s - drivingdata: %d cnt", tsidCnt + 1, tsid, (drivingdataarray != null ? drivingdataarray.length() : 0)));
                                try {
                                    if (drivingdataarray != null) {
                                        // The trip record is matched by tsid in the fetched list,
                                        // and it is stored only together with its driving data.
                                        fullTripDataInfo = JSONHelper.findJSONObject(tripdata, "tsid", tsid);
                                        if (fullTripDataInfo != null) {
                                            ScrStartupActivitySupporter.putTripData(iServ, _vehicleuid, fullTripDataInfo);
                                            ScrStartupActivitySupporter.putDrivingData(iServ, _vehicleuid, drivingdataarray, 100);
                                            ScrStartupActivitySupporter.putDrivingReferenceData(iServ, _vehicleuid,
                                                    drivingdataarray,100);
                                        } else {
                                            Log.e(TAG, "!! error  can't be null trip : "+tsid);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Completion means the callback count reached the trip count.
                                    // Example: with 40 trips, the 40th callback sets the flag;
                                    // after 13 callbacks the bar shows (13*100)/40 = 32 and the
                                    // text shows "13/40".
                                    if ((++tsidCnt) == tripdata.length()) {
                                        _enoughDataSynced = true;
                                    }
                                    AppHelper.safeRunOnUiThread(activity, () -> {

                                        try {
                                            ((ProgressBar) findViewById(R.id.pgbar_download)).setProgress((tsidCnt * 100) / tripdata.length());
                                            ((TextView) findViewById(R.id.pgbar_status)).setText(String.format("%d/%d", tsidCnt, tripdata.length()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onEndDownload() {
                                // An empty trip list counts as complete, while a null list does
                                // not.
                                if (tripdata != null && tripdata.length() == 0) {
                                    _enoughDataSynced = true;
                                }
                            }
                        });

                // The sync markers are written only for a complete run, so a stopped or partial
                // run leaves the previous values in place.
                if (_enoughDataSynced == true) {
                    //전체 다된 것임.. 동기화 완료 정보를 저장한다.
                    CZApplication app = (CZApplication) activity.getApplication();
                    app.putAppCfgIntProperty("tripdata_synced", 1);
                    app.putAppCfgStringProperty("tripdata_sync_datetime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
                    app.putAppCfgStringProperty("drivingdata_sync_datetime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));

                    app.saveAppCfg();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
            e.printStackTrace();
            AppHelper.safeRunOnUiThread(activity, () -> {
                Toast.makeText(activity, "다운로드에 실패했습니다.", Toast.LENGTH_LONG).show();
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
