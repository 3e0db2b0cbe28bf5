/*
 * Screen that runs a one-time recovery and re-authorisation while showing progress. When the
 * remote service connects and the parts_recovered setting is 0, it starts RecoveryTask. The task
 * uploads the locally stored vehicle item status rows, then re-authorises the user with app and
 * device details and stores the returned user properties and session. On success the screen moves
 * to the main activity; on failure it shows an alert with the reason and closes.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrMakeVersionUpActivity extends CZCommonActivity {
	/**
	 * When true, the full request and the authorise response are logged, including the user
	 * session.
	 */
	private static boolean _trace = false;
	private static final boolean syncWithDrivingData = false;

	private View _progressBarContainer;
	private ProgressBar _progressBar;

	/**
	 * Results of RecoveryTask, not activity results; inside this class they hide
	 * Activity.RESULT_OK, whose value is -1.
	 */
	static final int RESULT_OK = 0;
	static final int RESULT_FAIL = 1;

	/**
	 * Written by doInBackground and shown in the failure alert; it stays empty when the server
	 * answers with a non-zero rescode.
	 */
	private String _result_description = "";

	/**
	 * 0 means the task has not been started, and 1 goes straight to the main screen. It is set to
	 * -1 before the task starts, so later service reconnects start no second task.
	 */
	private int _recoveryStep=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_newlogin);
		AppHelper.useExpandScreen(_this);

		AppHelper.attachDbgNameTag(this,findViewById(android.R.id.content), TAG );

		_progressBarContainer = findViewById(R.id.layout_progressbar);
		_progressBar = (ProgressBar) findViewById(R.id.progressbar);

	}

	@Override
	public void onResume(){
		super.onResume();
		// Keeps the display awake while recovery runs; onPause undoes both settings.
		setManualControlScreenOn(true);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public void onPause(){
		super.onPause();
		setManualControlScreenOn(false);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
    @Override
    public void onResumeOnCZRemote(ICruzplusService remoteService)
    {
        super.onResumeOnCZRemote(remoteService);
		final CZApplication app = (CZApplication) _this.getApplication();

		int parts_recovered =app.getAppCfgIntProperty("parts_recovered",0);

		// Any value other than 0 leaves the screen idle, with no task started.
		if ( parts_recovered ==0) {
			switch (_recoveryStep) {
				case 0:
					_recoveryStep = -1;
					RecoveryTask rctask = new RecoveryTask();
					rctask.execute();
					break;
				case 1:
					gotoMain();
					break;
			}
		}

    }

	private void gotoMain() {
		Intent intent = new Intent(getApplicationContext(), ScrNewLaunchActivity.MAIN_ACTIVITY_CLASS);
		// With CLEAR_TOP and SINGLE_TOP, an existing main activity is reused and the activities
		// above it are dropped; finish removes this screen so Back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
		overridePendingTransition( R.anim.activity_switch_leftin,	R.anim.activity_switch_rightout );
	}

	private class RecoveryTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Orientation is locked so a rotation does not recreate the activity while the task
			// still refers to its views; onPostExecute unlocks it.
			AppHelper.lockScreenOrientation(_this);
			_progressBarContainer.setVisibility(View.VISIBLE);
			_progressBar.setProgress(0);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			AppHelper.unlockScreenOrientation(_this);
			if (result == RESULT_OK) {
				gotoMain();
			} else {
				// The runnable closes this screen once the alert is dismissed.
				AppHelper.showSafeAlertDialog(_this, "알림",
				"진행에 실패하였습니다. 본사로 문의바랍니다. 02-0000-0000 (에러 사유: "+ _result_description + ")",
						new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (_progressBar != null) {
				_progressBar.setProgress(values[0]);
				TextView tvProgressBar = (TextView) findViewById(R.id.progressbar_text);
				tvProgressBar.setText(String.format("%d%%", values[0]));
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			int ret = RESULT_FAIL;

			final JSONObject paracz 	= new JSONObject();
			// Every read goes through the bound remote service; a RemoteException from any call
			// ends the task as a failure.
			final ICruzplusService _service = getIService();

			try {
				publishProgress(10);

				// Uses geniesession first and falls back to usersession. Whichever is found is
				// saved as geniesession on success, so the next run takes the first branch.
				String usersession = _service.getSyncedServerProperty("user","geniesession");
				if ( usersession == null){
					usersession  = _service.getSyncedServerStringProperty("user", "usersession");
				}
				String usersid     = _service.getSyncedServerStringProperty("user", "usersid");
				String vehicleid = _service.getSyncedServerStringProperty("vehicle", "vehicleid");

				// Without a vehicle id the upload is skipped and only the re-authorisation runs.
				if ( vehicleid !=null) {
					// Reads every status row with its vehicle's columns, in row order. The left
					// join keeps status rows without a matching vehicle, with null vehicle fields,
					// and a null result is sent as an empty array.
					JSONArray vi = CarCloudAppSupporter.runSQLQuery(_service, "select vehicleid,mileage," +
							"vitemname,vitemcode," +
							"user_life_dis,user_life_ts," +
							"life,changedate," +
							"distance,alert,alertpush,alertdis,alertts," +
							"checkeddis,checkedts,vs.updatedate,vs.createdate " +
							"from vitemstatus_ver2 vs left join vehicles vl on vs.vehicleuid=vl.uid order by vs.uid ",
							new String[0]);
					Log.e(TAG,String.format("%s/%s",usersid,vehicleid));
					if( vi== null ) vi = new JSONArray();
					Log.e(TAG,"versionup -> check vitemstatus_ver2 : "+ vi.toString(4));

					paracz.put("reqid", "recovery_parts")
							.put("params", new JSONObject()
									.put("usersession",usersession)
									.put("vehicleid",vehicleid)
									.put("usersid",usersid)
									.put("data",vi)
							);
					// 요청에 세션이 포함되므로 trace 시에만 출력
					if ( _trace) Log.e(TAG,"vms request:" + paracz.toString(4));

					// The host comes from the cfg.query_addr setting, and the response is not
					// read.
					GenieMethodInvokeHelper.invokeJSONMethod("https://"+ _service.getCfgStringProperty("cfg.query_addr" )+"/v21/recovery.json.jsp",paracz);
				}
				String userid = _service.getSyncedServerStringProperty("user", "userid");// 사용자 아이디

				CZApplication app = ((CZApplication)_this.getApplication());

				String versionName ="0";
				int     versionCode=0;
				String packagename="";

				try {
					// Version details of this app itself; if the lookup fails, the defaults 0, 0
					// and an empty name are sent.
					final PackageInfo 	pinfo       = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					versionName =pinfo.versionName;
					versionCode =pinfo.versionCode;
					packagename = pinfo.packageName;
				} catch (PackageManager.NameNotFoundException e) {

				}
				JSONObject vms_auth =new JSONObject();
				vms_auth.put("accountsid","com.miletec.genie")
						.put("login_id",userid)
						.put("usersid",usersid)
						.put("appid",app.getAppCfgStringProperty("appid",null))
						.put("login_params",
								new JSONObject()
										.put("push_token",app.getAppCfgStringProperty("push_token",null))
										.put("app",
												new JSONObject() //appinfo
														.put("appname","carcloud_android")
														.put("appver",versionName)
														.put("appvercode",versionCode)
														.put("apppkgname",packagename)
														.put("model",Build.MODEL)
														.put("os_ver",Build.VERSION.SDK_INT)
														.put("os_desc",CZApplication.OS_DESC)
														.put("os_name","android")
										)
						)
				;

				JSONObject vms_auth_response= VMSInvokeHelper.invokeJSONFun("https://genie.carcloudvms.com/vms/api/g/authorize",vms_auth);

				// Only rescode 0 counts as success, and optInt also reads an absent rescode as 0.
				// A non-zero code falls through to the failure path with an empty reason.
				int rescode =vms_auth_response.optInt("rescode");
				if ( _trace) Log.i(TAG,"vms return from authorize2: "+ vms_auth_response.toString());

				if ( rescode == 0){
					try {
						// If data is absent, optJSONObject returns null and the chained call
						// throws NullPointerException, which is caught below as a failure. Props,
						// session and save happen in that order before 100% is reported.
						CarCloudAppSupporter.setSyncedUserProps( _service, vms_auth_response.optJSONObject("data").optJSONObject("user"));
						CarCloudAppSupporter.putSyncedServerStringProperty(_service,"user","geniesession",usersession);
						CarCloudAppSupporter.saveAll(_service);
						publishProgress(100);
					}catch (NullPointerException vilid_auth_info){
						_result_description  ="vms 인증후 응답데이터가 null ";
						return ret;
					}

					ret = RESULT_OK;
					_result_description  ="ok";
					return ret;
				}

			} catch (RemoteException e) {
				e.printStackTrace();
				_result_description  ="VMS서비스 접속 또는 리턴 형식 에러";
	 		} catch (JSONException e) {
				e.printStackTrace();
				_result_description  ="VMS서비스 접속 또는 리턴 형식 에러";
			} catch (IOException e) {
				e.printStackTrace();
				_result_description  ="VMS 서버 응답 에러 ";
			} catch (InvokeUtils.InvokeFailException e) {
				_result_description  ="VMS invoke 실패: "  +e.getMessage();
				e.printStackTrace();
			} catch (CarCloudAppSupporter.CZFunException e) {
				_result_description = "VMS invoke 중 에러 발생";
				e.printStackTrace();
			}
			// Reached on every failure path; the bar stops at 99 so a failed run never shows
			// completion.
			publishProgress(99);
			return ret;
		}
	}

}
