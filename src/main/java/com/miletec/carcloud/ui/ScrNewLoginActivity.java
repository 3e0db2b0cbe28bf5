/*
 * Drives sign-in. On creation it reads optional start parameters and a remembered ID. Once the
 * remote service connects, it pins the server address and either signs in straight from the
 * parameters or shows an inflated login box after one second. NewAuthorizeTask does the work in
 * the background: it clears vehicle sync state, sends a login request to the query server,
 * authorizes against a second endpoint, stores user, oil price and service spec data in the remote
 * service, then queries accessible vehicles and saves the first one. On success the ID is
 * remembered and the app restarts into the launch screen; an unauthorized result brings the login
 * box back.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.test.ScrTestActivity;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrNewLoginActivity extends CZCommonActivity {
	private static final String TAG = ScrNewLoginActivity.class.getSimpleName();
	/**
	 * When false, onCreate hides the progress bar layout, so no progress indicator is shown on
	 * this screen.
	 */
	private static final boolean _trace = false;
	
	/**
	 * Startup modes: the login box, or a login read from the "params" extra whose reqid is
	 * "login".
	 */
	private static final int AUTH_BY_LOGINBOX = 0;
	private static final int AUTH_BY_PARAMS = 1;
	
	private static final boolean SHOW_NOT_PUBLISHED_ARTICLE = false;
	
	public static final boolean SHOW_TEST_BUTTON = false; 
			
	private JSONObject _startParamsJObj;
	private View _loginBox = null;
	
	/**
	 * Stays true until ScrNewLoginHelper.reviseQueryAddr finishes without an exception, so the
	 * address revision is retried on every resume until it succeeds once.
	 */
	private boolean _firstCall = true;
	
	private String _loginID, _loginPasswd;
	
	private String _queryAddr;
	
	/**
	 * Set just before a NewAuthorizeTask starts and cleared in its finally block;
	 * onClickLoginButton ignores taps while it is true.
	 */
	boolean _isOnLogin = false;
	
	int _startup_authtype = AUTH_BY_LOGINBOX;
	
	/**
	 * Minimum time in milliseconds a failed login takes before the not-registered alert appears.
	 */
	private int LOGIN_MINMUM_SHOWTIMEMS = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_newlogin);
		AppHelper.useExpandScreen(_this);
		
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content),  TAG);
		
		setManualStartService(true);
		_manualControlScreenON = true;
		if(!_trace) {
			View progressbar = findViewById(R.id.layout_progressbar);
			if(progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
		}
		
		_startParamsJObj = null;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String params = extras.getString("params");
			if(params != null) {
				try {
					_startParamsJObj = new JSONObject(params);
					// A malformed params string throws before the assignment, so _startParamsJObj
					// stays null and the mode stays AUTH_BY_LOGINBOX. The later AUTH_BY_PARAMS
					// branch therefore never reads a null object.
					if(_startParamsJObj.optString("reqid", "").equals("login")) {
						_startup_authtype = AUTH_BY_PARAMS;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The ID saved by onPostExecute after a successful login; _showLoginbox uses it to prefill
		// the email field.
		String inputid = ((CZApplication)getApplication()).getAppCfgStringProperty("inputID", null);
		if(inputid != null) {
			_loginID = inputid;
		}
	}
	
	@SuppressWarnings("unused")
	private void onTestButtonClick(View v) {
		Intent intent = new Intent(_this, ScrTestActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		if(_firstCall) {
			try {
				ScrNewLoginHelper.reviseQueryAddr(_this, iService);
				_firstCall = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// Read again on every resume, after the revision above, so it picks up any address
			// that call wrote; if the remote call fails, a fixed default host and port is used
			// instead.
			_queryAddr = iService.getCfgStringProperty("cfg.query_addr"); 
		} catch (RemoteException e) {
			e.printStackTrace();
			_queryAddr = "api.fleet-portal.example:9443";
		}
		
		// Parameter credentials are used only once. The mode is reset to AUTH_BY_LOGINBOX, so a
		// later resume shows the box instead of logging in again. The mode defaults to "master"
		// when absent.
		if(_startup_authtype == AUTH_BY_PARAMS) {
			String id = _startParamsJObj.optString("id", null);
			String passwd = _startParamsJObj.optString("passwd", null);
			String mode = _startParamsJObj.optString("mode", "master");
			
			if(id != null && passwd != null) {
				_loginID = id;
				_loginPasswd = passwd;
				_startup_authtype = AUTH_BY_LOGINBOX;
				_isOnLogin = true;
				new NewAuthorizeTask().execute(_loginID, _loginPasswd, mode);	
			} else {
				// Missing id or passwd falls back to the login box after a 1000 ms delay, the same
				// as a normal start.
				new Handler().postDelayed(() -> _showLoginbox(), 1000);
			}
		} else {
			new Handler().postDelayed(() -> _showLoginbox(), 1000);
		}
	}
	
	/**
	 * Validates the box input. Only spinner position 0 (master) is accepted; any other position
	 * shows a notice and returns without starting a login. The soft keyboard is hidden first, so
	 * it is gone before any alert appears.
	 */
	private void onClickLoginButton(View box) {
		EditText username = (EditText) box.findViewById(R.id.editview_email);
		EditText userpasswd = (EditText) box.findViewById(R.id.editview_password);
		Spinner spinner_mode = (Spinner) box.findViewById(R.id.spinner_mode);
		int opmodeIdx = spinner_mode.getSelectedItemPosition();
		String opmode = null;
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm .hideSoftInputFromWindow(box.getWindowToken(), 0);
		
		if(username.getText().toString().length() == 0 || userpasswd.getText().toString().length() == 0) {
			AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_startup_emptyemptyorpasswd));
		} else {
			if(opmodeIdx != 0) { 
				AppHelper.showSafeAlertDialog(_this, "알림", "읽기전용 모드 동작은 곧 오픈합니다.\n현재는 1개의 앱만 사용 가능한 마스터 모드만 사용 가능합니다. ");
				return;
			}
			opmode = "master";
			// Checked after validation, so empty fields still raise the alert even while a login
			// is running; only a second login start is blocked.
			if(_isOnLogin) return;
			
			// Kept so a reshown box is prefilled and so the ID can be saved after success.
			_loginID = username.getText().toString();
			_loginPasswd = userpasswd.getText().toString();
			
			_isOnLogin = true;
			new NewAuthorizeTask().execute(username.getText().toString(),
					userpasswd.getText().toString(), 
					opmode);
		}
	}
	
	/**
	 * Inflates and wires the box only on the first call; later calls just make the same view
	 * visible again, keeping whatever was typed.
	 */
	public void _showLoginbox() {
		if (_loginBox != null) {
			_loginBox.setVisibility(View.VISIBLE);
		} else {
			_loginBox = LayoutInflater.from(_this).inflate(R.layout.panel_loginbox, null);

			ViewGroup parentView = findViewById(R.id.layout_login);
			
			String[] items = {			
					"연결모드:마스터",
					"연결모드:읽기전용",
			};
			
			String[] fnlitems = new String[] {
					"연결모드:마스터",
					"연결모드:읽기전용",
			};
			
			Spinner spinner_mode = (Spinner) _loginBox.findViewById(R.id.spinner_mode);
			
			// The adapter's item order must match the index check in onClickLoginButton, where
			// position 0 means master.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.scr_newlogin_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_mode.setAdapter(adapter);
			
			parentView.addView(_loginBox);
			
			if (_loginID != null)
				((EditText) _loginBox.findViewById(R.id.editview_email)).setText(_loginID);
			if (_loginPasswd != null)
				((EditText) _loginBox.findViewById(R.id.editview_password)).setText(_loginPasswd);
			
			_loginBox.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLoginButton(_loginBox);		
				}			
			});
			
			_loginBox.findViewById(R.id.txtview_reg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The registration screen is resolved by class name at runtime; if the
						// class cannot be loaded, the exception is printed and nothing opens.
						Intent intent = new Intent(getApplicationContext(), Class.forName("com.miletec.carcloud.fp.ScrRegUserActivity"));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}			
			});
			
			_loginBox.findViewById(R.id.txtview_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the content viewer with a title and an article URL built from the
					// URL-encoded app id and the fixed article id.
					Intent intent = new Intent(_this, ScrMoreContentsViewerActivity.class);
					intent.putExtra("title", "더알아보기");
					String appId = AppHelper.urlEncoded("com.miletec.genie"); 
					String articleId = "c974e88c383811eb94e1fa163e30e7b7";
					intent.putExtra("url", 
							String.format("https://%s/vms/g/sesatArticleContentView.jsp?accountsid=%s&articlesid=%s", 
							"portal.fleet-portal.example", 
									appId, articleId));
					startActivity(intent);
				}			
			});
			
			_loginBox.findViewById(R.id.txt_forgot).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resolved by class name like the registration screen; a
					// ClassNotFoundException is printed and no screen opens.
					String clz = "com.miletec.carcloud.fp.ScrFindUserInfoActivity";
					try {
						Intent intent = new Intent(_this, Class.forName(clz));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}			
			});
		}
	}
	
	/**
	 * Posts an "accessible,vehicles" request carrying the session to the login endpoint at addr.
	 * It returns the "vehicles" array, or null when rescode is nonzero, the array is absent, or a
	 * JSONException occurs. An IOException propagates to the caller.
	 */
	public static JSONArray doQueryVehicles(String addr, String genieSession) throws IOException, CarCloudAppSupporter.CZFunException {
		JSONObject reqParams = new JSONObject();
		
		try {
			reqParams.put("reqid", "accessible,vehicles")
					.put("params", new JSONObject()
							.put("usersession", genieSession));
			Log.e(TAG, "BB:" + "https://" + addr + "/v21/login.json.jsp");
			JSONObject resObj =
					GenieMethodInvokeHelper.invokeJSONFun("https://" + addr + "/v21/login.json.jsp", reqParams);
			int rescode = resObj.optInt("rescode");
			Log.e(TAG, resObj.toString(4));
			
			if(rescode != 0) {
				return null;
			}
			
			return resObj.optJSONArray("vehicles");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw e;
		}
		
		return null;
	}
	
	/**
	 * Asks the backend to rebuild vehicle data when the last sync data is missing, the rpm
	 * property is missing, or the data lacks "vems1". The null check comes first, so vehicleObj is
	 * never dereferenced when it is null. A null service skips the check, and any exception is
	 * printed and ignored.
	 */
	void onPreGotoMainPage() {
		ICruzplusService iService = getIService();
		
		if(iService == null) {
			return;
		}
		
		try {
			String vehicleJson = iService.getLastReceivedVehicleSyncData();
			String rpm = iService.getVehicleProperty("vdata", "rpm");
			JSONObject vehicleObj = null;
			if(vehicleJson != null) {
				vehicleObj = new JSONObject(vehicleJson);
			}
			if(vehicleJson == null || rpm == null || !vehicleObj.has("vems1")) {
				// rebuild vehicle data when it is missing or incomplete
				CarCloudAppSupporter.runBackendAppFun(iService, "restruct_vdata", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finishes every activity and starts the launch screen on the UI thread with clear-top flags,
	 * then finishes this activity with no transition animation.
	 */
	private void _gotoMainPage() {
		onPreGotoMainPage();
		
		CZApplication czapp = ((CZApplication)(_this.getApplication())); 
		
		czapp.finishAllActivity();
		PackageManager pm = _this.getPackageManager();
		
		runOnUiThread(() -> {
			Intent intent = new Intent(getApplicationContext(), ScrNewLaunchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			_this.startActivity(intent);
			_this.finish();
			_this.overridePendingTransition(0, 0);
		});
	}
	
	/**
	 * Takes id, passwd and mode, in that order, and returns UNAUTHORIZED or GO_CONFIRM.
	 */
	protected class NewAuthorizeTask extends AsyncTask<String, Integer, Integer> {
		private static final	int UNAUTHORIZED = 0, GO_CONFIRM = 1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Orientation stays locked from here until onPostExecute or onCancelled unlocks it.
			AppHelper.lockScreenOrientation(_this);
			if (_loginBox != null && _loginBox.getVisibility() == View.VISIBLE) {
				_loginBox.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only on success is request 1 sent to the service and the typed ID saved for
			// prefilling on the next start.
			if(result == GO_CONFIRM) {
				try {
					getIService().requestService(1, null);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				CZApplication czapp = ((CZApplication)getApplication()); 
				czapp.putAppCfgStringProperty("inputID", _loginID);
				czapp.saveAppCfg();
				_gotoMainPage();
			} else if(result == UNAUTHORIZED) {
				try {
					getIService().requestService(2, null);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				_showLoginbox();
			} else {
				// error occurred. Do not goto login box.
				try {
					getIService().requestService(2, null);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			AppHelper.unlockScreenOrientation(_this);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.unlockScreenOrientation(_this);
		}	
		
		@Override
		protected Integer doInBackground(String... params) {
			long time_tick = System.currentTimeMillis();
			JSONObject resObj;
			JSONArray vehiclesArray;
			
			try {
				ICruzplusService iService = getIService();
				
				// Vehicle uid, the spec-synced flag and tripdata_synced are cleared before every
				// attempt, so earlier vehicle state is dropped even if this login fails. Errors
				// here are printed and ignored.
				CarCloudAppSupporter.removeCfgValue(iService, "@vehicleuid");
				CarCloudAppSupporter.removeCfgValue(iService, "@spec_synced");
				CarCloudAppSupporter.saveCfg(iService);
				
				CZApplication czapp = ((CZApplication)_this.getApplication());	
				
				czapp.putAppCfgIntProperty("tripdata_synced", 0);
				czapp.saveAppCfg();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String id = params[0];
			String passwd = params[1];
			String mode = params[2];
			
			try {
				resObj = doLogin(id, passwd, mode);
				// Null means one of the two endpoints returned a nonzero rescode, or a
				// JSONException occurred inside doLogin.
				if (resObj == null) {
					// keep the progress visible for a minimum time before the alert
					try {
						// For example, a failure after 300 ms sleeps 1000 - 300 = 700 ms, so the
						// alert appears about one second after the task started.
						if (System.currentTimeMillis() - time_tick < LOGIN_MINMUM_SHOWTIMEMS) {
							Thread.sleep(LOGIN_MINMUM_SHOWTIMEMS - (System.currentTimeMillis() - time_tick));
						}
					} catch (InterruptedException e) {
					}
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_startup_notreguser));
					return UNAUTHORIZED;
				}
				// The session comes from the "geniesession" key that doLogin puts on the returned
				// user object.
				vehiclesArray = doQueryVehicles(_queryAddr, resObj.optString("geniesession", null));
				
				JSONObject vehicleObj;
				
				ICruzplusService iService = getIService();
				{
					// Only the first vehicle is stored. A null or empty list still reaches
					// GO_CONFIRM, and a storage failure here is printed without failing the login.
					if(vehiclesArray != null && vehiclesArray.length() > 0) {
						vehicleObj = vehiclesArray.optJSONObject(0);
						
						try {
							iService.setSyncedServerProperties("vehicle", vehicleObj.toString());				
							CarCloudAppSupporter.saveAll(iService);
							Log.e(TAG, "!! saved :" + iService.getSyncedServerProperty("vehicle", "vehicleid"));
							
							CarCloudAppSupporter.runBackendAppFun(iService, "reinit_translator", null);
							
							CZApplication czapp = ((CZApplication)_this.getApplication());	
							
							czapp.putAppCfgIntProperty("tripdata_synced", 0);
							czapp.saveAppCfg();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				String message = e.getMessage();
				// The exception message is searched for "500" or "404" to pick the alert text; any
				// other message, or a null one, shows the network-disabled text.
				if(message != null && message.contains("500")) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), "서버오류로 접속할수 없습니다." + "잠시후 접속 바랍니다. ");
				} else if(message != null && message.contains("404")) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), "서버이상 또는 오류로 접속프로토콜을 찾을수 없습니다. " + "잠시후 접속 바랍니다. ");
				} else {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_networkdisabled));
				}
				return UNAUTHORIZED;
			} catch (CarCloudAppSupporter.CZFunException e) {
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), "저장중 어플리케이션 동작 이상: " + e.getMessage());
				return UNAUTHORIZED;
			} finally {
				// Runs on every exit from this try, including the caught exceptions, so a new
				// login can start once doInBackground finishes.
				_isOnLogin = false;
			}
			
			return GO_CONFIRM;
		}
		
		
		/**
		 * Signs in with two requests. The first, to the query server, returns the session, user
		 * status, oil price and service spec. The second authorizes with the mode. Either nonzero
		 * rescode returns null. After both succeed, the mode and the user, oil price and spec data
		 * are written to the remote service.
		 */
		private JSONObject doLogin(String loginID, String loginPasswd, String mode) throws IOException, CarCloudAppSupporter.CZFunException {
            String appVersionName = null;
            int appVersionCode = 0;
            String appPackageName = null;

            try {
                // If the package lookup fails, the version name and package name stay null and the
                // version code stays 0; the requests are still sent.
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                appVersionName = info.versionName;
                appVersionCode = info.versionCode;
                appPackageName = info.packageName;
            } catch (PackageManager.NameNotFoundException e) {
            }
			CZApplication czapp = ((CZApplication) _this.getApplication());
			String geniePushToken = czapp.getAppCfgStringProperty("push_token", null);
			
			JSONObject reqParams = new JSONObject();
    		
    		try {
				reqParams.put("reqid", "login,oilprice,servcfg,servspec")
						.put("params", new JSONObject()
								.put("id", loginID)
								.put("passwd", loginPasswd)
								.put("new_push_token", geniePushToken)
								.put("appname", "carcloud_android").put("appver", appVersionName)
	                            .put("appvercode", appVersionCode).put("apppkgname", appPackageName)
	                            .put("session_flag",  true).put("miletec", false)
								.put("model", android.os.Build.MODEL)
								.put("os_ver", android.os.Build.VERSION.SDK_INT)
								.put("os_desc", CZApplication.OS_DESC)
								.put("os_name", "android"));
				
				JSONObject resObj = 
					GenieMethodInvokeHelper.invokeJSONFun("https://" + _queryAddr + "/v21/login.json.jsp", reqParams);
				int rescode = resObj.optInt("rescode"); 
				
				if(rescode != 0) {
					return null;
				}
				
				JSONObject userCfg = resObj.optJSONObject("usercfg");
				JSONObject usersessionObj = resObj.optJSONObject("userstatus");
				// usercfg and userstatus are combined through JSONHelper.softCopy; the session
				// string is then read from the userstatus object.
				JSONHelper.softCopy(usersessionObj, userCfg);
				String session = usersessionObj.optString("usersession", null);
				
				reqParams = new JSONObject();
				String targetApp = "com.miletec.genie";
				reqParams
					.put("accountsid", targetApp)
					.put("login_id", loginID)
					.put("login_passwd", loginPasswd)
					.put("mode", mode)
					.put("appid",  czapp.getAppCfgStringProperty("appid", null))
					.put("extradev", 0)
					.put("login_params", new JSONObject()
							.put("push_token", czapp.getAppCfgStringProperty("push_token", null))
							.put("app", new JSONObject()
									.put("appname", "carcloud_android").put("appver", appVersionName)
	                                .put("appvercode", appVersionCode).put("apppkgname", appPackageName)
									.put("model", android.os.Build.MODEL)
									.put("os_ver", android.os.Build.VERSION.SDK_INT)
									.put("os_desc", CZApplication.OS_DESC)
									.put("os_name", "android")));
				
				JSONObject authResObj = VMSInvokeHelper.invokeJSONFun("https://portal.fleet-portal.example/vms/api/g/authorize", reqParams);
				
				rescode = authResObj.optInt("rescode"); 
				if(rescode != 0) {
					return null;
				}
				
				JSONObject data = authResObj.optJSONObject("data");
				JSONObject userobj = data.optJSONObject("user");
				
				// Master enables autoconnect with opmode "connect"; any other mode disables it
				// with "query". A RemoteException here becomes a CZFunException, which
				// doInBackground turns into an alert and UNAUTHORIZED.
				czapp.putAppCfgStringProperty("@opmode", mode);

				ICruzplusService iService = getIService();
				
				try {
					if("master".equals(mode)) {
						iService.setCfgIntProperty("cfg.autoconnect", 1);
						iService.setCfgStringProperty("cfg.opmode", "connect");
					} else {
						// readonly
						iService.setCfgIntProperty("cfg.autoconnect", 0);
						iService.setCfgStringProperty("cfg.opmode", "query");
					}
					CarCloudAppSupporter.saveCfg(iService);
					czapp.saveAppCfg();
				} catch (RemoteException e) {
					throw new CarCloudAppSupporter.CZFunException(CarCloudAppSupporter.CZFunException.REMOTE_EXCEPTION, e.getLocalizedMessage());
				}	
				
				// Attaches the session from the first request, so doInBackground can query
				// vehicles with it.
				userobj.put("geniesession", session);
				
				try {
					CarCloudAppSupporter.setSyncedUserProps(iService, userobj);
					
					JSONObject oilprice = resObj.optJSONObject("oilprice");
					JSONObject servcfg = null;
					// servspec is used as the base and servcfg is copied into it; when servspec is
					// absent the copy starts from an empty object. A missing oilprice is stored as
					// "{}".
					if(resObj.has("servspec")) {
						servcfg = resObj.getJSONObject("servspec");
					} else {
						servcfg = new JSONObject();
					}
					
					JSONHelper.softCopy(servcfg, resObj.optJSONObject("servcfg"));
					
					iService.setSyncedServerProperties("oilprice", oilprice != null ? oilprice.toString(): "{}");
					iService.setSyncedServerProperties("servspec", servcfg != null ? servcfg.toString(): "{}");
					
					CarCloudAppSupporter.saveAll(getIService());	
				} catch (RemoteException e) {
					throw new CarCloudAppSupporter.CZFunException(CarCloudAppSupporter.CZFunException.REMOTE_EXCEPTION, e.getLocalizedMessage());					
				} catch (CarCloudAppSupporter.CZFunException e) {
					e.printStackTrace();
					throw e;
				}
				
				return userobj;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				throw e;
			}
			
			return null;
		}
	}
}
