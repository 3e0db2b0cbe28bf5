/*
 * Runs a one-time data sync behind a progress bar once the remote service connects, then restarts
 * the app or reports the failure. DownloadTask works off the UI thread in this order: it reloads
 * the vehicle spec if needed, fetches the check report, syncs trip, parking and driving records
 * into the local SQLite database, then syncs the item status tables. It publishes progress along
 * the way and hands a result code back to onDownloadSuccess or onDownloadFail. The
 * _downloadTaskStep field and its result fields are the state shared between the task and the
 * service callback. They keep the task from starting twice and let a later reconnect replay the
 * finished outcome. On success the app saves its config, stamps the sync time and restarts; on
 * failure it offers to continue, quit or log out.
 */
package com.miletec.carcloud.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrMakeReadyActivity extends CZCommonActivity {
	private static final boolean _trace = false;
	/**
	 * Task result codes: 0 means everything synced. 1 means a failure before or during the trip
	 * sync. 2 means only the item sync failed after trip data was stored, so onDownloadFail offers
	 * to carry on only for 2.
	 */
	private static final int TASK_COMPLETE_CODE_OK = 0;
	private static final int TASK_COMPLETE_CODE_CRITICALERR = 1;
	private static final int TASK_COMPLETE_CODE_ITEMERR = 2;
	
	private View _progressBarContainer;
	private ProgressBar _progressBar;
	
	/**
	 * Progress milestones as percentages: 50, then 50+15 = 65, then 65+30 = 95, then 100.
	 * doInBackground also publishes a bare 30 after the check report.
	 */
	private static final int PROGRESS_STEPVALUE_AFTERPROFILESYNC = 50;
	private static final int PROGRESS_STEPVALUE_AFTERTRIPSYNC = PROGRESS_STEPVALUE_AFTERPROFILESYNC + 15;
	private static final int PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA = PROGRESS_STEPVALUE_AFTERTRIPSYNC + 30;
	private static final int PROGRESS_STEPVALUE_COMPLETED = 100;
	
	/**
	 * The step moves from READY to RUNNING when doInBackground begins, and to DONE in
	 * onPostExecute.
	 */
	enum DownloadStep { READY, RUNNING, DONE };
	private DownloadStep _downloadTaskStep = DownloadStep.READY;
	/**
	 * These fields start as a failure and are overwritten only by onPostExecute. A DONE replay
	 * therefore reads whatever the task actually returned.
	 */
	private boolean _downloadTaskSuccess = false;
	private int _downloadTaskResultCode = TASK_COMPLETE_CODE_CRITICALERR;
	private long _downloadTaskStartTime;
	/**
	 * _resultErrorMsg is filled by whichever catch in doInBackground ends the task. The generic
	 * failure dialog shows it.
	 */
	private String _resultErrorMsg = null, _resultErrorDetailMsg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scr_newlogin);
		AppHelper.useExpandScreen(_this);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG);


		// The container holding the bar is made visible in onPreExecute. onProgressUpdate writes
		// both the bar and its percent text.
		_progressBarContainer = findViewById(R.id.layout_progressbar);
		_progressBar = (ProgressBar) findViewById(R.id.progressbar);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the display on while this screen is in front, so the long sync runs with the
		// screen lit. onPause undoes both steps.
		setManualControlScreenOn( true );
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		super.onPause();
		setManualControlScreenOn( false );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);

	   	// The service may connect again after the task has been started. READY starts it, RUNNING
	   	// ignores the callback, and DONE replays the stored outcome instead of syncing again.
	   	switch( _downloadTaskStep) {
	   		case READY:
				_downloadTaskStartTime = System.currentTimeMillis();
				_downloadTaskSuccess = false;
	   			new DownloadTask().execute();
	   			break;

	   		case DONE:
				if( _downloadTaskSuccess )
					onDownloadSuccess();
				else 
					onDownloadFail( _downloadTaskResultCode );
	   			break;
				
	   		case RUNNING:
	   			return;
	   	}
	}
	
	/**
	 * Saves the service config first. It then marks the trip data as synced with the current local
	 * time and restarts the application with a delay argument of 100. Only CZFunException and
	 * NullPointerException are caught here: they show an error dialog that finishes the activity,
	 * and any other exception propagates.
	 */
	public void onDownloadSuccess()  {
		CZApplication application = (CZApplication)getApplication();

		try {
			CarCloudAppSupporter.saveAll(getIService());

			// 동기화 성공이라 기록함
			application.putAppCfgIntProperty("tripdata_synced", 1);
			application.putAppCfgStringProperty("tripdata_sync_datetime",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			application.saveAppCfg();

			AppHelper.restartApplication(_this, new Handler(), 100);
		}catch (CarCloudAppSupporter.CZFunException | NullPointerException e){
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(_this,"에러",
					"백그라운드 서비스와 통신 실패로 완료되지 못했습니다. 다시 실행하여 주세요 ",
					new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
		}

	}

	public void onDownloadFail(int a_errcode)  {
		// ITEMERR means trip data is already stored, so "yes" runs the success path anyway. Every
		// other code is treated as critical and offers either quit or logout.
		switch(a_errcode){
			case TASK_COMPLETE_CODE_ITEMERR:
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), 
				 String.format("부품관리 관련한 동기화가 불가능합니다.무시하시고 계속하시겠습니까? "),
					"예",
					new Runnable(){
					@Override
					public void run() {
						// Schedules the success path 1200 ms later on a Handler created inside the
						// dialog callback.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								onDownloadSuccess();
							};
						}, 1200);
					}
				},"취소",
					new Runnable(){
						@Override
						public void run() {
							finish();
						}

					});


				break;
			default:
				AppHelper.showSafeAlertDialog( _this, getString(R.string.dlgtitle_err), String.format(
					"다음과 같은 이유로 중요 동기화에 실패 하였습니다.\n" +
					"종료후 실행하면 동기화를 다시 시작합니다. \n" +
					"(이유:%s)\n\n" +
					"에러가 반복될 경우 본사로 전화 바랍니다.", _resultErrorMsg),
					new Runnable(){
						@Override
						public void run() {
							finish();
						}
					},
					getString(R.string.logout),new Runnable(){
						@Override
						public void run() {
							try {
								// Sends request code 2 to the service before logging out and
								// restarting. Any exception in this chain shows a dialog that
								// finishes the activity.
								getIService().requestService(2, null);
								CarCloudAppSupporter.logout(_this, getIService());
								AppHelper.restartApplication(_this, _ownerHandler, 100);
							}catch(Exception e){
								e.printStackTrace();
								AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err),
										"백그라운드 서비스와 통신 실패로 완료되지 못했습니다. 다시 실행하여 주세요 ",
										new Runnable() {
											@Override
											public void run() {
												finish();
											}
										});
							}
						}
					});
				break;
		}
	}
	
	/**
	 * Builds a "drivingdata" request carrying the vehicle credentials, zip encoding and the
	 * requested tsids. It posts the request to the synced cloud address plus a fixed path, passing
	 * the synced vsskey property. It returns the response's drivingdata array, or null when there
	 * is no response or that field is absent.
	 */
	public static JSONArray getDrivingDataFromServer(ICruzplusService iService,
                                                     String domain, String vehicleid, String vaccesskey, ArrayList<String> tsids)
			throws JSONException, RemoteException, IOException, VssHelper.VssWebInvokeFailException {
		JSONObject rv;

		JSONObject jo = new JSONObject();

		try {
			jo.put("reqid", "drivingdata");
			jo.put(
					"params",
					new JSONObject()
							.put("vehicleid", vehicleid)
							.put("vaccesskey", vaccesskey)
							.put("domain", domain)
							.put("encoding", "zip")
							.put("tsids", new JSONArray(tsids)));

			rv = VssHelper.invokeWebMethod(
					InvokeUtils.makeURL("https://", iService
                            .getSyncedServerStringProperty("vehicle",
                                    "cloudaddr")
                            + "/vss/base/get.json.jsp"),
					iService
							.getSyncedServerStringProperty(
									"servspec",
									"vsskey"), jo);

			if (rv != null) {
				return rv.optJSONArray("drivingdata");
			} else {
				return null;
			}

        } catch (Throwable e) {
        	// Rethrows unchanged. Java's precise rethrow lets the declared checked exceptions
        	// cover a Throwable catch.
        	throw e;
		} finally {
		}
	}

	/**
	 * Syncs trips and parking for one vehicle. It needs an open dbconn and the task for progress,
	 * and it stores the vehicle uid that _run_syncvitem later reads.
	 */
	public void _run_sync_tripdata_and_parkingdata(
			DownloadTask task, SQLiteDBConnection dbconn,
		String vehicleId, String vaccessKey, String gSession, boolean initialSync) throws JSONException, RemoteException, IOException, GenieMethodInvokeHelper.GenieMethodInvokeError, SQLException, VssHelper.VssWebInvokeFailException, CarCloudAppSupporter.CZFunException {
		long tt_begin;
		tt_begin = System.currentTimeMillis();
		Log.e(TAG, "download step 1");
		task.writePublishProgress(PROGRESS_STEPVALUE_AFTERPROFILESYNC);

		ICruzplusService iService = getIService();
		// 동기화 시작 파라미터값 지정
		Date from_date = null;
		Date to_date = null;
		SimpleDateFormat from_sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar to_date_cal = Calendar.getInstance();

		try{
			// Epoch for the sts scale is 2000-01-01 local midnight. Formatting and reparsing today
			// with yyyyMMdd truncates it to local midnight.
			from_date = from_sdf.parse ("20000101");
			String to_date_str = from_sdf.format(to_date_cal.getTime());            // 기준일자 오늘
			to_date = from_sdf.parse(to_date_str);

		}catch (ParseException e){
			e.printStackTrace();
		}
		to_date_cal.setTime (to_date);
		// from_startdate is seconds from the epoch to midnight 60 days ago, and to_startdate is
		// seconds to now. Their gap is 60 × 86400 = 5,184,000 plus the seconds elapsed today, DST
		// shifts aside. For example, at 06:00 the gap is 5,184,000 + 21,600 = 5,205,600.
		to_date_cal.add(Calendar.DAY_OF_MONTH, -60);                        // 60일 전 날짜
		Date before60days = to_date_cal.getTime();
		Date current_date = new Date();
		long from_startdate = (before60days.getTime()- from_date.getTime()) / 1000;
		long to_startdate = (current_date.getTime()- from_date.getTime()) / 1000;

		try {
			String domain = iService.getSyncedServerStringProperty(
					"vehicle",
					"domain");

			// Finds the local uid for this vehicle. If no row exists it inserts one and queries
			// again, so o holds the new row's uid.
			JSONObject o = CarCloudAppSupporter.runSQLQuerySingle(dbconn,
					"select uid from vehicles where vehicleid=?",
					new String[] { vehicleId });
			if (o == null) {
				CarCloudAppSupporter
						.runSQLQuerySingle(
								dbconn,
								"replace into vehicles (vehicleid,createdate) values (?,datetime('now','localtime')) ",
								new String[] { vehicleId });
				o = CarCloudAppSupporter.runSQLQuerySingle(dbconn,
						"select uid from vehicles where vehicleid=?",
						new String[] { vehicleId });

			}
			int vehicleUID = o.optInt("uid");

			// Persists the uid as @vehicleuid; _run_syncvitem reads it from the service config.
			iService.setCfgIntProperty("@vehicleuid", vehicleUID);
			CarCloudAppSupporter.saveCfg(iService);

			// Lists the trips already stored locally inside the 60-day window, oldest first. The
			// bounds are longs formatted with %d.
			JSONArray tripdataArr = CarCloudAppSupporter
					.runSQLQuery(
							dbconn,
							String.format(
									"select tsid,running,datetime(startdate ,'+' || ts || ' seconds') as drivingdate  from tripdata where vehicleuid=%d and sts>=%d and sts<%d order by sts",
									vehicleUID,
									from_startdate,
									to_startdate),
									null);


			// A trip still marked running may be incomplete locally. Dropping it from the list
			// keeps it out of the exclude set, so the server sends it again.
			if ((tripdataArr != null) && (tripdataArr.length() != 0)) {
				JSONObject lastTrip = tripdataArr.optJSONObject(tripdataArr
						.length() - 1);
				if (lastTrip.optString("running").equals("y")) {
					tripdataArr.remove(tripdataArr.length() - 1);
					Log.e(TAG, "[syncdata] last trip is running , so included for sync :"
							+ lastTrip.optString("tsid"));
				}
			}

			JSONObject jo = new JSONObject();
			try {
				JSONObject params = new JSONObject()
						.put("usersession", gSession)
						.put("vehicleid", vehicleId)
						.put("vaccesskey", vaccessKey)
						.put("from_startdate", from_startdate)
						.put("to_startdate", to_startdate);

				jo.put("reqid", "tripdata,parkingdata").put("params", params);

				// Every listed tsid goes into params.exclude so the server skips trips already
				// held. An empty local result sends an empty array.
				if (tripdataArr != null) {
					JSONArray exclude_tsids = new JSONArray();
					for (int i = 0; i < tripdataArr.length(); i++) {
						exclude_tsids.put(tripdataArr.getJSONObject(i)
								.getString("tsid"));
					}
					params.put("exclude", exclude_tsids);
				}

				SimpleDateFormat startdate_sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				tt_begin = System.currentTimeMillis();

				JSONObject ret = GenieMethodInvokeHelper.invokeJSONMethod(
						"https://"
								+ iService
								.getCfgStringProperty("cfg.query_addr")
								+ "/v21/vrecords.json.jsp", jo);

				// If the response lacks tripdata or it is empty, the date bounds are removed and
				// the same request, exclude list included, is sent once more with no range.
				if (!ret.has("tripdata")
						|| (ret.optJSONArray("tripdata").length() == 0)) {
					params.remove("from_startdate");
					params.remove("to_startdate");
					// 결과가 없으면 날짜 범위를 빼고 다시 요청
					ret = GenieMethodInvokeHelper.invokeJSONMethod("https://"
							+ iService.getCfgStringProperty("cfg.query_addr") + "/v21/vrecords.json.jsp",
							jo);
				}

				// Only when trips come back are parking records stored, then trips, each through
				// the service.
				if (ret.has("tripdata")
						&& (ret.optJSONArray("tripdata").length() != 0)) {
					JSONArray parkingdata = ret.optJSONArray("parkingdata");
					for (int i = 0; (parkingdata != null)
							&& (i < parkingdata.length()); i++) {
						ScrStartupActivitySupporter.putParkingData(iService,
								vehicleUID, parkingdata.optJSONObject(i));
                    }

					JSONArray tripdata = ret.optJSONArray("tripdata");
					for (int i = 0; (tripdata != null) && (i < tripdata.length()); i++) {
						ScrStartupActivitySupporter.putTripData(iService,
								vehicleUID, tripdata.optJSONObject(i));
					}

					// Driving data is fetched only for the last returned trip, wrapped in a
					// one-element array. Each downloaded part is written as driving and reference
					// data with the value 100. A CZFunException on one part is logged, and the
					// sync goes on.
					if ((tripdata != null) && (tripdata.length() > 0)) {
						JSONObject lastTrip = tripdata.optJSONObject(tripdata
								.length() - 1);

						JSONArray tripPart = new JSONArray().put(lastTrip);

						final int finalVehicleUID1 = vehicleUID;
						ScrStartupActivitySupporter
								.downloadDrivingData(
										iService,
										domain,
										vehicleId,
										vaccessKey,
										tripPart,
                                        new ScrStartupActivitySupporter.DrivingDataPartDownloadEventListener() {
											int vehicleUID = finalVehicleUID1;

											@Override
											public void onPartDownload(
													String tsid,
													JSONArray drivingData) {
												Log.e(TAG,
														String.format(
																"downloaded tsid:%s - drivingdata: %d cnt",
																tsid,
																drivingData != null ? drivingData.length() : 0));
												try {
													ScrStartupActivitySupporter
															.putDrivingData(
																	iService,
																	vehicleUID,
																	drivingData,
																	100);

													ScrStartupActivitySupporter
															.putDrivingReferenceData(
																	iService,
																	vehicleUID,
																	drivingData,
																	100);
												} catch (CarCloudAppSupporter.CZFunException e) {
													e.printStackTrace();
												}
											}

											@Override
											public boolean availableDownload() {
												return true;
											}

											@Override
											public void onEndDownload() {

											}
										});

					}
				}


				// 상태 갱신
				long base_mileage = Long.parseLong(iService
						.getSyncedServerStringProperty(
								"vehicle",
								"base_mileage"));

				// 우선 초기화
				CarCloudAppSupporter
						.runSQLUpdate(iService,
								"replace into vehiclestatus (vehicleuid,running,mileage,jsondata,touchdate,gmt)  values (?,'n',?,?,datetime('now','localtime'),9.0) ",
								new String[] {Integer.toString(vehicleUID),
										Long.toString(base_mileage), null});

				// 최종것으로 갱신
				// 1.  vehiclestatus 테이블에 대한 tsid정보 동기화
				// 2. parkingdata테이블로 부터 pkuid를 찾는다.
				// 3. drivingdata테이블로 부터 dduid를 찾는다.

				JSONObject lastTripdata = CarCloudAppSupporter
						.runSQLQuerySingle(
								dbconn,
								"select tsid,sdst+dist as mileage from tripdata where vehicleuid=? order by startdate desc limit 1",
								new String[] { Integer.toString(vehicleUID) });
				// The earlier replace has already reset vehiclestatus to the synced base_mileage.
				// A missing or non-numeric base_mileage throws NumberFormatException, which
				// doInBackground reports as critical. Without any local trip the status keeps that
				// base mileage.
				if (lastTripdata != null) {
					JSONObject drivingdat = CarCloudAppSupporter
							.runSQLQuerySingle(
									dbconn,
									"select jsondata from drivingdata where vehicleuid=? and tsid=? and ddtype='f' order by ts desc limit 1",
									new String[] {
											Integer.toString(vehicleUID),
											lastTripdata.getString("tsid") });


					// Overwrites the status with the newest trip's tsid and its end mileage,
					// computed as sdst + dist. For example, 1200 + 35 gives 1235. It also stores
					// the last 'f' driving record's jsondata and the uids of matching drivingdata
					// and parkingdata rows. A missing mileage or tsid makes getLong or getString
					// throw JSONException.
					CarCloudAppSupporter
							.runSQLUpdate(
									dbconn,
									"update vehiclestatus set tsid=?,mileage=?,jsondata=?,running='n',dduid=(select uid from drivingdata where vehicleuid=? and tsid=? order by ts desc limit 1),pkuid=(select uid from parkingdata where vehicleuid=? and tsid=? limit 1),touchdate=datetime('now','localtime'),gmt=9,updatedate=datetime('now','localtime') where vehicleuid=?",
									new String[] {
											lastTripdata.optString("tsid",
													null),
											Long.toString(lastTripdata
													.getLong("mileage")),
											drivingdat != null ? drivingdat
													.optString("jsondata")
													: null,
											Integer.toString(vehicleUID),
											lastTripdata.getString("tsid"),
											Integer.toString(vehicleUID),
											lastTripdata.getString("tsid"),
											Integer.toString(vehicleUID) });

				}

				// Marks 95% once trip, parking and status data are stored.
				task.writePublishProgress(PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA);
			} finally {
			}
		} finally {
		}


		// Runs the backend restruct_vdata function. Its failures are only logged and never fail
		// the sync.
		try{
			CarCloudAppSupporter.runBackendAppFun ( iService,
					"restruct_vdata", null );
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	


	//async로 데이터 동기화 처리
	private class DownloadTask extends  AsyncTask<String, Integer, Integer> {
		/**
		 * Locks the screen orientation and reveals the progress bar before the background work
		 * starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//screen Lock
			AppHelper.lockScreenOrientation(_this);
			_progressBarContainer.setVisibility(View.VISIBLE);
		};
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. Step and result code are stored before dispatch, so a later
			// onResumeOnCZRemote in state DONE replays the same outcome.
			super.onPostExecute(result);
			_downloadTaskStep = DownloadStep.DONE;
			_downloadTaskResultCode = result.intValue();
			Log.e(TAG, "PostExecute");
			if (result.intValue() == TASK_COMPLETE_CODE_OK) {
				_downloadTaskSuccess = true;
				runOnUiThread(() -> ScrMakeReadyActivity.this.onDownloadSuccess());
			}else{
				_downloadTaskSuccess = false;
				runOnUiThread(() -> ScrMakeReadyActivity.this.onDownloadFail(result.intValue()));

			}
		}
		
		/**
		 * Exposes the protected publishProgress so _run_sync_tripdata_and_parkingdata can report
		 * milestones through this task.
		 */
		public void writePublishProgress( Integer value ) {
			publishProgress( value );
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Shows the value on the bar and as text, so 65 becomes "65%".
			if( _progressBar != null ) {
            	_progressBar.setProgress(values[0].intValue());
            	((TextView)findViewById(R.id.progressbar_text))
            	.setText(String.format("%d%%",values[0].intValue()));			
			}
			
		}
		
		/**
		 * Every exception up to and including the trip sync returns CRITICALERR with a message. A
		 * failure in the item sync afterwards returns ITEMERR.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			long tt_begin = System.currentTimeMillis();
			_downloadTaskStep = DownloadStep.RUNNING;

			String vaccessKey = null;
			String vehicleId = null;
			String gSession = null;
			String vsSession = null;
			
			try {
				try {
					ICruzplusService iService = getIService();
					
					JSONObject vehicleProps = CarCloudAppSupporter
							.getSyncedVehicleProps(iService);
					JSONObject usrVSession = CarCloudAppSupporter
							.getSyncedUserProps(iService);
					
					// The spec is reloaded only while @spec_synced is 0. Success sets it to 1. A
					// failure resets it to 0 for a retry next run and does not stop the sync.
					if(CarCloudAppSupporter.getCfgIntValue(iService, "@spec_synced")==0){
						try {
							CarCloudAppSupporter.run_reload_syncedVehicleSpec_from_setsat(
									iService,
									_this,
									vehicleProps.optString("vpcode"),
									vehicleProps.optString("vehicleid"),
									usrVSession.optString("geniesession"));
							CarCloudAppSupporter.setCfgValue(iService,
									"@spec_synced", 1);
							CarCloudAppSupporter.saveCfg(iService);
						}catch(Exception e){
							e.printStackTrace();
							try{
								CarCloudAppSupporter.setCfgValue(iService,
										"@spec_synced", 0);
								CarCloudAppSupporter.saveCfg(iService);
							}catch(Exception ie){
							}
						}
					}
					
					// optString yields "" for missing keys, so later requests carry empty strings
					// rather than null.
					vaccessKey = vehicleProps.optString("vaccesskey");
					vehicleId = vehicleProps.optString("vehicleid");
					gSession = usrVSession.optString("geniesession");
					vsSession = usrVSession.optString("usersession");
					
					// 점검보고서 - ver1
					try{
						// The check report is optional: any failure here, including a null report,
						// is logged and skipped.
						String domain = iService.getSyncedServerStringProperty("vehicle", "domain");
						
						String rv = (CarCloudAppSupporter.vmsReadMyCheckReport(_this, domain, vsSession, vehicleId)).toString();
						CarCloudAppSupporter.putSyncedServerStringProperty(iService, "vehicle", "checkreport",
								rv);
					}catch(Exception e){
						e.printStackTrace();
					}
					
  
					publishProgress(30);
					
					// A fresh connection is opened for the trip sync and closed in finally on
					// every path. Errors while closing are ignored.
					SQLiteDBConnection dbconn = new SQLiteDBConnection();
					try {
						dbconn.open( _this, "czlocaldata.db", false);
						_run_sync_tripdata_and_parkingdata( DownloadTask.this, dbconn, vehicleId,
								vaccessKey, gSession, false);
					} finally {
						try {dbconn.close();}catch(Exception e) {
						}
					}
					
					publishProgress(PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA);
					
				} catch (NullPointerException | RemoteException e) {
					_resultErrorMsg = "백그라운드 서비스 접속 실패";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				} catch (JSONException e) {
					_resultErrorMsg = "서버측 응답내 포멧위반 오류";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				} catch( IOException e ) {
					_resultErrorMsg = "데이터 네트워크 또는 통신 오류";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				} catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
					_resultErrorMsg = "genie서버 invoke 에러";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				} catch (VssHelper.VssWebInvokeFailException e) {
					_resultErrorMsg = "클라우드 통신 오류";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				}catch( SQLException e ) {
					_resultErrorMsg = "백그라운드 서비스 오류 또는 서포트 라이브러리 에러";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				} catch (CarCloudAppSupporter.CZFunException e) {
					_resultErrorMsg = "백그라운드 서비스 오류 또는 서포트 라이브러리 에러";
					e.printStackTrace();
					return  TASK_COMPLETE_CODE_CRITICALERR;
				}
			} catch (Exception e) {
				// Catches runtime exceptions such as NumberFormatException. A null localized
				// message is formatted as the text "null".
				_resultErrorMsg = String.format("%s", e.getLocalizedMessage());
				e.printStackTrace();
				return  TASK_COMPLETE_CODE_CRITICALERR;
			}
			
			
			if( _resultErrorMsg != null )
				return  TASK_COMPLETE_CODE_CRITICALERR;
			

			// Runs only after trip data is stored. Any exception here is reported as an item
			// error, which lets the user continue.
			try {
				_run_syncvitem(DownloadTask.this,
						vehicleId,
						gSession
				);	
				publishProgress(PROGRESS_STEPVALUE_COMPLETED);
			}catch(Exception e) {
				_resultErrorMsg = e.getLocalizedMessage();
				e.printStackTrace();
				return  TASK_COMPLETE_CODE_ITEMERR;
			}
			
			return  TASK_COMPLETE_CODE_OK;

		}
	}
	
	private static class SyncDataFailException extends Exception {
		public SyncDataFailException( String msg, Throwable parent ) {
			super( msg, parent );
		}
		public SyncDataFailException( String msg ) {
			super( msg );
		}		
	}
	
	// 1. 날짜형식 변경 (xxxx.xx.xx -> xxxx-xx-xx)
	// 2. sqlite 먼저 delete 후 , insert
	void _run_syncvitem(DownloadTask task, String vehicleId,
			String gSession) throws RemoteException, CarCloudAppSupporter.CZFunException, GenieMethodInvokeHelper.GenieMethodInvokeError {
		
		// Reads the vehicle uid saved by the trip sync, so this must run after it.
		ICruzplusService iService = getIService();
		int vehicleUID = iService.getCfgIntProperty("@vehicleuid");


		// 기존 데이터 동기화 구문
		try {
			JSONArray vitemArr = null;
			String mileage = "0";

			// 먼저 vitemstatus 동기화를 한다. (mileage 관련하여)
			JSONObject jo = new JSONObject(), jo_params;
	 

			// The first call queries the vitem_check endpoint. A JSONException, a missing
			// vehiclestatus row or a missing response is rethrown as an unchecked exception, which
			// the caller reports as ITEMERR.
			try {
				jo_params = new JSONObject()
				.put("patched", Boolean.valueOf(true))
				.put("usersession", gSession)
				.put("vehicleid", vehicleId);


				jo.put("reqid", "vitemlist").put("params", jo_params);
				
				
				JSONObject ret = GenieMethodInvokeHelper
						.invokeJSONMethod("https://"
								+ iService
										.getCfgStringProperty("cfg.query_addr")
								+ "/v21/vitem_check.json.jsp", jo);
				

				JSONObject curSta = CarCloudAppSupporter
						.runSQLQuerySingle(iService,
								"select * from vehiclestatus",
								new String[] {});
				
				// Uses the mileage of the first vehiclestatus row, defaulting to "0", for every
				// item row.
				mileage = curSta.optString("mileage", "0");
				if( ret.has("vitems")) vitemArr = ret.optJSONArray("vitems");
				
			} catch (JSONException e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}

			// Nothing is deleted when the response has no vitems. All dates are converted before
			// the delete, so an unparsable date aborts while the old rows are still intact.
			if( vitemArr != null ) {
				
				try {
					SimpleDateFormat src_sdf = new SimpleDateFormat(
							"yyyy.MM.dd");
					SimpleDateFormat dest_sdf = new SimpleDateFormat(
							"yyyy-MM-dd");

					String[] changeDates = new String[vitemArr.length()];
					for (int i = 0; i < vitemArr.length(); i++) {
						changeDates[i] = dest_sdf.format(src_sdf
								.parse(vitemArr.getJSONObject(i)
										.optString("changedate")));
					}
					// Clears the table and then inserts each item. An insert failure after the
					// delete leaves only the rows already written.
					CarCloudAppSupporter.runSQLUpdate(iService,
							"delete from vitemstatus", null);
					for (int i = 0; i < vitemArr.length(); i++) {
						JSONObject vitemInfo = vitemArr.getJSONObject(i);
						String changeDate = changeDates[i];

						// optInt turns missing numeric fields into "0" strings, while missing text
						// fields become "".
						CarCloudAppSupporter
								.runSQLUpdate(
										iService,
										"insert or replace into vitemstatus (vehicleuid, mileage, vitemname, vitemcode, user_life, life, changedate, distance, alert, alertpush, alertdis,type) values (?,?,?,?,?,?,?,?,?,?,?,?)",
										new String[] {
												Integer.toString(vehicleUID),
												mileage,
												vitemInfo.optString(
														"vitemname"),
												vitemInfo.optString(
														"vitemcode"),
												vitemInfo.optString(
														"user_life"),
												vitemInfo.optString("life"),
												changeDate,
												vitemInfo.optString(
														"distance"),
												Integer.toString(vitemInfo.optInt("alert")),
												Integer.toString(vitemInfo.optInt("alertpush")),
												Integer.toString(vitemInfo.optInt("alertdis")),
												Integer.toString(vitemInfo.optInt("type"))});
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}					
			}
			// 부품정리 리스트 및 상태를 동기화 한다.
			try {
				JSONArray itemArr = null;

				JSONObject jo2 = new JSONObject(), jo2_params;
				
				
				jo2_params = new JSONObject()
						.put("patched", Boolean.valueOf(true))
						.put("usersession", gSession)
						.put("vehicleid", iService
								.getSyncedServerStringProperty(
										"vehicle",
										"vehicleid"));
				
				jo2.put("reqid", "vitemlist").put("params", jo2_params);				
				
				
				JSONObject ret = GenieMethodInvokeHelper
						.invokeJSONMethod("https://"
								+ iService
										.getCfgStringProperty("cfg.query_addr")
								+ "/v21/vitemmgr.json.jsp", jo2);
				

				JSONObject curSta = CarCloudAppSupporter.runSQLQuerySingle(
						iService, "select * from vehiclestatus",
						new String[] {});
				
				mileage = curSta.optString("mileage", "0");

				// Without vitems, vitemstatus_ver2 is left unchanged. Otherwise the same
				// convert-all-dates-then-delete-then-insert order applies.
				if (ret.has("vitems")) {
					itemArr = ret.optJSONArray("vitems");
					try {
						SimpleDateFormat src_sdf = new SimpleDateFormat("yyyy.MM.dd");
						SimpleDateFormat dest_sdf = new SimpleDateFormat("yyyy-MM-dd");

						String[] changeDates = new String[itemArr.length()];
						for (int i = 0; i < itemArr.length(); i++) {
							changeDates[i] = dest_sdf.format(src_sdf.parse(itemArr.getJSONObject(i).optString("changedate")));
						}
						CarCloudAppSupporter.runSQLUpdate(iService, "delete from vitemstatus_ver2", null);
						
						for (int i = 0; i < itemArr.length(); i++) {
							JSONObject itemInfo = itemArr.getJSONObject(i);
							String changeDate = changeDates[i];
							
							CarCloudAppSupporter.runSQLUpdate(
									iService,
									"insert or replace into vitemstatus_ver2 (vehicleuid, mileage, vitemname, vitemcode, user_life_dis, user_life_ts, life, changedate, distance, alert, alertpush, alertdis, alertts, checkeddis, checkedts ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new String[] {
											Integer.toString(vehicleUID),
											mileage,
											itemInfo.optString("vitemname"),
											itemInfo.optString("vitemcode"),
											itemInfo.optString("user_life_dis"),
											itemInfo.optString("user_life_ts"),
											itemInfo.optString("life"),
											changeDate,
											itemInfo.optString("distance"),
											Integer.toString(itemInfo.optInt("alert")),
											Integer.toString(itemInfo.optInt("alertpush")),
											Integer.toString(itemInfo.optInt("alertdis")),
											Integer.toString(itemInfo.optInt("alertts")),
											Integer.toString(itemInfo.optInt("checkeddis")),
											Integer.toString(itemInfo.optInt("checkedts"))});
						}
					} catch (Exception e_1) {
						e_1.printStackTrace();
						throw new RuntimeException(e_1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} finally {
		}
		
		

	}
}
