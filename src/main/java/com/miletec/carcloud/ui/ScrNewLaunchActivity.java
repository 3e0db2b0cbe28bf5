/*
 * Launch screen that, once the background service is connected, decides which screen the app opens
 * next. onCreate makes sure an app id exists, resets the once-per-instance flag and creates two
 * support handlers. The first onResumeOnCZRemote applies service config and locale, reads the user
 * session, resets the server addresses, trims local trip data and fetches the Firebase token. It
 * then posts runRouting to _supportHandler. runRouting checks the session on _ioHandler with a
 * 13-second wait and refreshes the push token, oil price and banners. It then opens login, a
 * permission screen, first sync, make-ready or main on the UI thread. The fields _vmsUserSession,
 * _firebaseTokenID and _launchStartTime carry state between these steps.
 */
package com.miletec.carcloud.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.HttpLib;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.BooleanValueHolder;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.ObjectValueHolder;
import com.miletec.carcloud.utils.SyncStatusObj;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the first resume after onCreate starts routing; later resumes log a warning and only
 * re-check the 8000 ms launch limit.
 */
public class ScrNewLaunchActivity extends CZCommonActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scr_newstartup);
		AppHelper.useExpandScreen(_this);
		// The field initializer is true, so this reset is what lets the first onResumeOnCZRemote
		// load the session and start routing; without it routing never runs.
		_servDataLoadedByIServAtFirstRuntime = false;
		// Read by the 8000 ms limit in onResumeOnCZRemote and by the 600 ms minimum display wait
		// in runRouting.
		_launchStartTime = System.currentTimeMillis();
		AppHelper.attachDbgNameTag(this,
				this.findViewById(android.R.id.content), TAG);
		setManualStartService(true);
		_manualControlScreenON = true;
		// runRouting runs on _supportHandler and blocks on syncStatus until the task it posts to
		// _ioHandler finishes, so the two are kept as separate handlers.
		_supportHandler = ThreadHelper.createSupportHandler();
		this._ioHandler = ThreadHelper.createSupportHandler();
		CZApplication app = (CZApplication) getApplication();
		// 최초 실행이라면, 새로 app id를 생성해서 저장해둔다.
		String appid = app.getAppCfgStringProperty("appid", null);
		// The id is generated once and persisted; check_session sends it as appid, and the push
		// token update sends it too.
		if (appid == null) {
			appid = UUID.randomUUID().toString();
			app.putAppCfgStringProperty("appid", appid);
			app.saveAppCfg();
		}
		// Stays null until the first resume reads it from the service; runRouting treats null as
		// not logged in and opens the login screen.
		this._vmsUserSession = null;
		this._app = app;
		app.invalidateCacheData();
	}

	@Override
	public void onDestroy() {
		// Handlers are released and nulled here; the Firebase callback checks _supportHandler for
		// null, so a token arriving after destroy posts no routing.
		if (_supportHandler != null) {
			ThreadHelper.destorySupportHandler(_supportHandler);
			_supportHandler = null;
		}
		if (_ioHandler != null) {
			ThreadHelper.destorySupportHandler(_ioHandler);
			_ioHandler = null;
		}
		// The Firebase callback re-fetches the application when it finds _app null, because the
		// token can arrive after this point.
		this._app = null;
		Log.e(TAG, "onDestory ScrNewLaunchActivity");
		super.onDestroy();
	}

	/**
	 * Compares the fetched token with the stored push_token, stores it when it is new, records
	 * SAME, CREATED or CHANGED, and then runs successInitedProc on the UI thread. If the fetch
	 * fails and a token is already stored, the launch continues as SAME with _firebaseTokenID left
	 * null. If it fails and no token is stored, an alert is shown and the activity finishes.
	 */
	public void initFirebase(Runnable successInitedProc) {
		FirebaseApp.initializeApp(this);
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (_app == null) {
							_app = (CZApplication) getApplication();
						}
						// Example: first run while offline finds no stored token, so the alert
						// appears and the activity finishes. A later offline run finds the stored
						// token and continues; runRouting then skips the push token update because
						// _firebaseTokenID is null.
						if (task.isSuccessful() == false) {
							String old_push_token = _app
									.getAppCfgStringProperty("push_token",
											null);
							if (old_push_token == null) {
								Log.e(TAG,
										"!! error : token getInstanceId failed",
										task.getException());
								AppHelper.showSafeAlertDialog(_this, "에러",
										"처음 시작시 데이터 네트워크의 연결을 반드시 필요로 합니다.",
										new Runnable() {
											@Override
											public void run() {
												finish();
											} // run
										});
							} else {
								_firebaseTokenInitResult = PUSHTOKEN_SAME;
								// In onResumeOnCZRemote this callback only posts runRouting to
								// _supportHandler, so the UI thread is not blocked.
								runOnUiThread(() -> successInitedProc.run());
							}
							return;
						}
						// Get new token
						String token = task.getResult();
						// Kept in a field: check_session sends it, and runRouting compares it with
						// the server's push_token.
						_firebaseTokenID = token;
						// 저장된 push_token 과 비교해서 생성/갱신/변경없음 상태를 기록한다.
						String old_push_token = _app.getAppCfgStringProperty(
								"push_token", null);
						if (old_push_token == null) {
							_app.putAppCfgStringProperty("push_token",
									_firebaseTokenID);
							_app.saveAppCfg();
							// 최초생성
							_firebaseTokenInitResult = PUSHTOKEN_CREATED;
						} else {
							// Example: stored "A" and fetched "B" saves "B" and records CHANGED.
							// Stored "A" and fetched "A" saves nothing and records SAME.
							if (old_push_token.equals(_firebaseTokenID) == false) {
								_app.putAppCfgStringProperty("push_token",
										_firebaseTokenID);
								_app.saveAppCfg();
								// 갱신
								_firebaseTokenInitResult = PUSHTOKEN_CHANGED;
							} else {
								// 변경없음
								_firebaseTokenInitResult = PUSHTOKEN_SAME;
							}
						}

						runOnUiThread(() -> successInitedProc.run());
					}
				});
		
	}

	/**
	 * Once-per-instance guard; onCreate sets it to false, and
	 * onServDataLoadedByIServAtFirstRuntime sets it back to true.
	 */
	private boolean _servDataLoadedByIServAtFirstRuntime = true;

	// 최초 1회만 서비스에서 사용자 세션을 읽어온다.
	private boolean onServDataLoadedByIServAtFirstRuntime(
			ICruzplusService isrev) {
		// Returns true only on the call that flips the flag. The flag is set in finally, so a
		// failed session read still counts as loaded. _vmsUserSession then stays null, and
		// runRouting routes to login.
		if (_servDataLoadedByIServAtFirstRuntime) {
			return false;
		}
		try {
			this._vmsUserSession = CarCloudAppSupporter
					.getSyncedUserStringPropValue(isrev, "usersession", null);
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			_servDataLoadedByIServAtFirstRuntime = true;
			return true;
		}
	}

	/**
	 * Because this is false, logoutOnUiThread always takes the branch that posts logout.
	 */
	private static final boolean NOTI_WHEN_FOCE_LOGOUT = false;
	private static final int DEFAUT_MAX_SYNC_TRYCNT = 2;

	private long _launchStartTime;
	private String _firebaseTokenID = null;
	/**
	 * Written by initFirebase before successInitedProc runs; it starts as SAME, which is also what
	 * a failed fetch with a stored token records.
	 */
	private int _firebaseTokenInitResult = PUSHTOKEN_SAME;
	private static final int PUSHTOKEN_SAME = 0, PUSHTOKEN_CREATED = 1,
			PUSHTOKEN_CHANGED = 2;
	public static final Class<?> MAIN_ACTIVITY_CLASS = ScrNewMainActivity.class;
	public static final Class<?> LOGIN_ACTIVITY_CLASS = ScrNewLoginActivity.class;
	private static final Class<?> DSYNCFIRST_ACTIVITY_CLASS = ScrDSyncFirstActivity.class;
	private static final Class<?> CHECKMANDATORYPERMISSIONS_ACTIVITY_CLASS = ScrCheckMandatoryPermissionsActivity.class;
	private static final Class<?> CHECKOPTIONALPERMISSIONS_ACTIVITY_CLASS = ScrCheckOptionalPermissionsActivity.class;
	private static final Class<?> CHECKNOTIFICATIONPERMISSIONS_ACTIVITY_CLASS = ScrCheckNotificationPermissionsActivity.class;
	private static final Class<?> MAKEREADY_ACTIVITY_CLASS = ScrMakeReadyActivity.class;
	@SuppressWarnings("unused")
	private static final Class<?> MAKEVERSIONUP_ACTIVITY_CLASS = ScrMakeVersionUpActivity.class;
	CZApplication _app;
	private String _vmsUserSession;

	/**
	 * Time runRouting waits for check_session before it counts the check as timed out.
	 */
	private static final int IO_TIMEOUT_MS = 13000;
	private static final boolean TEST_SYNC_SPEC = false;
	private static final boolean TEST_IO_TIMEOUT = false;
	private static final boolean TEST_ALWAYSRESYNC_TRIPDATA_CONDITION = false;
	private static final boolean _trace = false;
	private Handler _supportHandler = null;
	private Handler _ioHandler = null;

	/**
	 * Measured in ms from onCreate and compared at each resume, not by a timer.
	 */
	private long LAUNCH_WAITTIME_FORFIREBASE = 8000;

	/**
	 * Trims local trip data through truncateTripData with the value 60. An SQLException is only
	 * printed and close failures are ignored, so startup goes on either way.
	 */
	private void truncateData() {
		SQLiteDBConnection db = new SQLiteDBConnection();
		try {
			db.open(_this, "czlocaldata.db", false);
			CarCloudAppSupporter.truncateTripData(db, 60);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				db.close();
			} catch (Exception ex) {
				// ignore close exception
			}
		}
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService cruzplusService) {
		super.onResumeOnCZRemote(cruzplusService);
		// SDK 21 미만에서는 더이상 실행하지 않는다.
		if (Build.VERSION.SDK_INT < 21) {
			AppHelper.showSafeAlertDialog(this, "알림",
					"구글의 보안 정책으로 인해 안드로이드 5.0 미만에서는 더이상 실행되지 않습니다. ", () -> this.finish());
			return;
		}
		((CZApplication) getApplication())
				.getAppCfg().optString("@opmode", "master");
		try {
			String opmode = CarCloudAppSupporter.getCfgStringValue(
					cruzplusService, "cfg.opmode");
			// A null cfg.opmode means the service config was never set. It is filled once from
			// readonly mode: non-readonly gives autoconnect 1 and "connect", readonly gives
			// autoconnect 0 and "query". The config is then saved.
			if (opmode == null) {
				// 최초실행
				if (_app.isAppReadonlyMode() == false) {
					// 컨넥션 운전
					cruzplusService.setCfgIntProperty("cfg.autoconnect", 1);
					cruzplusService.setCfgStringProperty("cfg.opmode",
							"connect");
				} else {
					// 쿼리만 운전
					cruzplusService.setCfgIntProperty("cfg.autoconnect", 0);
					cruzplusService.setCfgStringProperty("cfg.opmode", "query");
				}
				CarCloudAppSupporter.saveCfg(cruzplusService);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// The language, country and time zone stored by the settings screens apply to the app.
			String lang = cruzplusService.getCfgStringProperty("lang");
			String country = cruzplusService.getCfgStringProperty("country");
			String timezone = cruzplusService.getCfgStringProperty("timezone");
			// A missing part falls back to the current app locale. Example: lang "en", country
			// null and app locale ko_KR give en_KR. The time zone is applied separately and only
			// when it is stored.
			if (lang != null || country != null) {
				Locale locale = new Locale(lang != null ? lang : getAppLocale().getLanguage(),
						country != null ? country : getAppLocale().getCountry());
				Locale.setDefault(locale);
				Configuration config = getApplicationContext().getResources().getConfiguration();
				config.setLocale(locale);
				// The updated configuration goes to the application context resources so that
				// screens opened later resolve strings with this locale.
				getApplicationContext().getResources().updateConfiguration(config, null);
			}
			if (timezone != null)
				TimeZone.setDefault(TimeZone.getTimeZone(timezone));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			// Records the foreground touch time in the service on every resume, not only the
			// first.
			cruzplusService.setStaLongProperty("last_fgapp_touchtime",
					System.currentTimeMillis());
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		// On the first resume the steps run in this order: address reset, data trim, Firebase,
		// routing. A failure in the first two is only printed, so the later steps still run.
		if (onServDataLoadedByIServAtFirstRuntime(cruzplusService)) {
			// 최초 동작인 경우만 해당됨.
			try {
				reviseQueryAddr(cruzplusService);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				this.truncateData();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			initFirebase(
					() -> {
						// Routing is posted off the UI thread because runRouting blocks for up to
						// 13000 ms plus sleeps. The null check drops the post when the activity
						// was already destroyed.
						if (_supportHandler != null) _supportHandler.post(() -> {
						try {
							runRouting(cruzplusService);
						} catch (RemoteException exc) {
							exc.printStackTrace();
							// Every failure type ends here, and onFailToRoutingByException picks
							// the message by the exception type.
							onFailToRoutingByException(exc);
						} catch (IOException exc) {
							exc.printStackTrace();
							onFailToRoutingByException(exc);
						} catch (TimeoutException exc) {
							exc.printStackTrace();
							onFailToRoutingByException(exc);
						} catch (Exception exc) {
							exc.printStackTrace();
							onFailToRoutingByException(exc);
						}
					});
					});

		} else {
			Log.e(TAG, "!!!!!! newlaunch second resumed , warning !!!!!");
		}
		// 8초가 경과될때까지 처리완료되지 않은경우 에러로 간주한다.
		if (System.currentTimeMillis() - _launchStartTime > this.LAUNCH_WAITTIME_FORFIREBASE) {
			this.onFailToRoutingByException(new RemoteException(
					"firebase error OR io error by long communication with server"));
		}
	}

	/**
	 * The list grows with the SDK level. API 29 adds background location and BLUETOOTH_ADMIN. API
	 * 30 replaces READ_PHONE_STATE with READ_PHONE_NUMBERS. API 31 and later add BLUETOOTH_CONNECT
	 * and BLUETOOTH_SCAN.
	 */
	public static String[] mandatoryPermissions() {
		if (android.os.Build.VERSION.SDK_INT < 29) {
			return new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.READ_PHONE_STATE, };
		} else if (android.os.Build.VERSION.SDK_INT < 30) {
			return new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.READ_PHONE_STATE, };
		} else if (android.os.Build.VERSION.SDK_INT < 31) {
			return new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.READ_PHONE_NUMBERS, };
		} else {
			return new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.READ_PHONE_NUMBERS, };
		}
	}

	/**
	 * True only when every entry from mandatoryPermissions is granted; one denied entry makes it
	 * false.
	 */
	public static boolean checkMandatoryPermissions(Context context) {
		boolean permissionCheckFlag = true;
		String[] permission = mandatoryPermissions();
		for (String s : permission) {
			int checkSelfPermissionFlag = ActivityCompat.checkSelfPermission(context, s);
			if (checkSelfPermissionFlag != PackageManager.PERMISSION_GRANTED)
				permissionCheckFlag = false;
		}
		return permissionCheckFlag;
	}

	public static boolean checkNotificationPermissions(Context context) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		if (notificationManager.areNotificationsEnabled())
			return true;
		return false;
	}

	/**
	 * Below API 23 there is no battery optimization exemption to check, so the app counts as
	 * whitelisted.
	 */
	public static boolean isInWhiteList(Context context) {
		boolean ignoringBatteryOptimization = true;
		// M 이상에서는 배터리 최적화 예외 앱인지 검사한다.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
				ignoringBatteryOptimization = false;
			}
		}
		return ignoringBatteryOptimization;
	}

	/**
	 * Optional permissions count as granted exactly when the app is exempt from battery
	 * optimization.
	 */
	public static boolean checkOptionalPermissions(Context context) {
		boolean isWhiteListed = isInWhiteList(context);
		boolean isOptionalPermissionsFlag = true;
		// 배터리 최적화 예외 앱이 아니면 선택권한이 필요하다.
		if (isWhiteListed == false) {
			isOptionalPermissionsFlag = false;
		}
		return isOptionalPermissionsFlag;
	}

	/**
	 * Types are tested in the order RemoteException, TimeoutException, IOException, then anything
	 * else. Confirming the dialog finishes the activity.
	 */
	private void onFailToRoutingByException(final Exception ex) {
		// 오류설명
		String cause;
		if (ex instanceof RemoteException) {
			cause = "백그라운드 서비스를 기동할 수 없어 앱을 시작할 수 없습니다.";
		} else if (ex instanceof TimeoutException) {
			cause = "서버와 통신에 너무 오랜시간이 걸려 더이상 진행이 불가능합니다."
					+ "네트워크 연결을 점검해주시고,잠시후 다시 진행해 주세요";
		} else if (ex instanceof IOException) {
			cause = "데이터 네트워크 또는 서버와의 통신 이상으로 시작할 수 없습니다.";
		} else {
			cause = "알수없는 에러로 시작할수 없습니다.본사로 연락 바랍니다. (02-0000-0000)";
		} // if - else
		// 확인 후 종료
		AppHelper.showSafeAlertDialog(_this, "에러", cause, new Runnable() {
			@Override
			public void run() {
				finish();
			} // run
		});
	}

	// 세션 확인 후 권한설정, 최초 싱크 작업 등 화면 라우팅 작업
	private void runRouting(final ICruzplusService cruzplusService)
			throws RemoteException, IOException, TimeoutException {
		// Runs on _supportHandler and blocks that thread. A null session goes to login. Otherwise
		// the session is checked with a timeout. A valid check leads to the push token, oil price
		// and banner updates. A failed check rethrows in readonly mode and continues otherwise.
		// Then come the readonly resync check, the minimum display time and the screen choice on
		// the UI thread.
		final CZApplication app = (CZApplication) _this.getApplication();
		// With no stored session it opens login and finishes; no session check or permission check
		// runs.
		if (this._vmsUserSession == null) {
			Log.e(TAG, "no vmssession. so goto LoginActivity");
			// 최초실행
			{
				Intent intent = new Intent(getApplicationContext(), LOGIN_ACTIVITY_CLASS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			return;
		}

		// ※ 제 1 check : 세션의 유효성 확인(in background)
		final String servPushToken = IServHelper.safeGetSynedServerProperty(cruzplusService, "user", "push_token",
				null);
		// Both values are read from the service's synced properties before the check. A null push
		// token makes the check fail with a RemoteException, and a null vehicle id later routes to
		// the first-sync screen.
		final String vehicleid = IServHelper.safeGetSynedServerProperty(getIService(), "vehicle", "vehicleid", null);

		// session_check_holder becomes true only after check_session returns.
		// session_validate_holder keeps its result, session_error_holder keeps any thrown
		// exception, and syncStatus signals that the task is done.
		final BooleanValueHolder session_check_holder = new BooleanValueHolder(false);
		final BooleanValueHolder session_validate_holder = new BooleanValueHolder(false);
		final ObjectValueHolder session_error_holder = new ObjectValueHolder();
		final JSONObject validatedep_result_holder = new JSONObject();
		final SyncStatusObj syncStatus = new SyncStatusObj(false);
		boolean timeoutOccured = false;
		{
			// The task sets syncStatus and notifies in finally, so the waiting thread wakes
			// whether the check succeeds or throws.
			_ioHandler.post(() -> {
				try {
					try {
						String devid = app.getAppCfgStringProperty("appid", null);
						// A missing server push token is treated as a background service error, so
						// the session is never sent without it.
						if (servPushToken == null) {
							throw new RemoteException(
									"background service error");
						}
						boolean session_check_result = this.check_session(devid, this._vmsUserSession, _firebaseTokenID,
								validatedep_result_holder);
						session_validate_holder.set(session_check_result);
						session_check_holder.set(true);
					} catch (IOException exc) {
						session_error_holder.set(exc);
					} catch (RemoteException exc) {
						session_error_holder.set(exc);
					} catch (Exception exc) {
						session_error_holder.set(exc);
					}
				} finally {
					syncStatus.changeNotifyStatus(true);
					synchronized (syncStatus) {
						syncStatus.notify();
					}
				}
			});
			try {
				// The status is tested under the lock before waiting, so a completion signalled
				// before the wait starts is not missed.
				synchronized (syncStatus) {
					if (syncStatus.notifyStatus() == false) {
						// Waits at most 13000 ms; an early wake-up and a timeout both fall through
						// to the status recheck below.
						syncStatus.wait(IO_TIMEOUT_MS);
					}
				}
				if (syncStatus.notifyStatus()) {
					// ok sane
				} else {
					// timeout
					timeoutOccured = true;
					final String errmsg = String.format(
							"!! WARNING timeout occured, %d second passed, when check_session", IO_TIMEOUT_MS);
					Log.e(TAG, errmsg);
					// On timeout the io handler's thread is interrupted, and a 300 ms sleep gives
					// the task time to finish. session_check_holder stays false, so the branch
					// below handles the failure.
					_ioHandler.getLooper().getThread().interrupt();
					Thread.sleep(300); // give time for error state changed
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		// The check completed. A false result means the server rejected the session, and the user
		// is logged out with no further routing.
		if (session_check_holder.value()) {
			if (session_validate_holder.value() == false) {
				// 세션 유효하지않음.
				runOnUiThread(() -> {
					this.logoutOnUiThread();
				});
				return; // 더이상 체크진행않함.
			}

			// ※ 제 2 check : 푸쉬토큰이 변경된 경우 서버에 갱신
			if (servPushToken.equals(this._firebaseTokenID) == false
					&& this._firebaseTokenID != null) {
				// servPushToken cannot be null here, because a null value aborts the check before
				// session_check_holder is set. A changed token is sent to update_push_token with
				// the app name and appid. JSON or backend failures are only printed.
				try {
					{
						CarCloudAppSupporter.runBackendAppFun(
								getIService(), "update_push_token", 0,
								_firebaseTokenID,
								new JSONObject().put("app", "carcloud")
										.put("appid",
												((CZApplication) getApplication())
														.getAppCfgStringProperty(
																"appid",null )));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CarCloudAppSupporter.CZFunException e) {
					e.printStackTrace();
				}
			}
			// ※ 제 3. 전역의 유가정보 동기화
			try {
				// A null oil price result is stored as "{}", so the synced property is always set.
				JSONObject oilpriceObj = CarCloudAppSupporter
						.read_oilprice_from_setsat();
				String oilpriceText = oilpriceObj == null ? "{}" : oilpriceObj
						.toString();
				cruzplusService.setSyncedServerProperties("oilprice",
						oilpriceText);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 배너 정보 갱신
			try {
				JSONArray bannerInfos = CarCloudAppSupporter.readBannerInfosFromServer(_this, _vmsUserSession,
						vehicleid, "p1") ;
				if(bannerInfos!=null) {
					// 배너 정보가 오는경우 이미지 파일을 확보하고 설정에 저장해둔다.
					JSONArray storedBannerInfos = new JSONArray(_app.getAppCfgStringProperty("bannerinfos", "[]" )) ;
					JSONArray newBannerInfos = new JSONArray() ;
					for(int i=0 ; bannerInfos != null && i<bannerInfos.length()  ; i++) {
						JSONObject obj = bannerInfos.optJSONObject(i) ;
						JSONObject storedBannerInfo = JSONHelper.findJSONObject(storedBannerInfos, "id", obj.optString("id")) ;
						if(storedBannerInfo!=null && storedBannerInfo.has("imgfile") && new File(_this.getFilesDir(), storedBannerInfo.optString("imgfile")).exists()) {
							// 배너 파일이 이미 확보된경우 기존 정보를 그대로 사용
							newBannerInfos.put(storedBannerInfo);
						}else {
							// 파일이 없는경우 다운로드 (파일명은 id)
							String id = obj.optString("id","unknown") ;
							String sfUrl = obj.optString("imgUrl") ;
							String suffix = null ;
							// The suffix is taken after the last dot. Example: id "7" with an
							// imgUrl ending in "banner7.png" is saved as "7.png". A URL with no
							// dot after the first character uses "jpg".
							if(sfUrl.lastIndexOf(".")>0) {
								suffix = sfUrl.substring(sfUrl.lastIndexOf(".")+1) ;
							}
							if(suffix==null)suffix="jpg" ;
							File bannerFile = new File(_this.getFilesDir(), id + "." +  suffix);
							try {
								// Only banners whose download returns a positive count are kept.
								// An IOException drops that one banner and the loop goes on.
								if(HttpLib.simpleFileDownloadFromWeb(_this, sfUrl, bannerFile )>0) {
									// 저장된 배너 파일명을 기록한다.
									obj.put("imgfile", bannerFile.getName()) ;
									newBannerInfos.put(obj) ;
								}
							}catch(IOException exc) {
								// 파일 다운로드에 개별적으로 실패한 경우
							}
						}
					}
					// An empty result is stored as null, the same as when the server returns no
					// banners.
					_app.putAppCfgStringProperty("bannerinfos", newBannerInfos.length()==0 ? null : newBannerInfos.toString()) ;
					_app.saveAppCfg() ;
				}else {
					// 배너 정보가 없음.null 로 업데이트 해준다.
					_app.putAppCfgStringProperty("bannerinfos", null) ;
					_app.saveAppCfg() ;
				}
			}catch(Exception exc) {
				exc.printStackTrace() ;
			}
		} else {
			// The check did not complete. Readonly mode rethrows the cause: a timeout as
			// TimeoutException, no recorded exception as RuntimeException, RemoteException and
			// IOException as they are, and anything else wrapped. Other modes log the failure and
			// keep routing. Example: readonly and offline gives an IOException and the network
			// message.
			if (app.isAppReadonlyMode()) {
				{
					// 세션 확인 실패에 대한 예외처리
					Exception exception = (Exception) session_error_holder
							.value();
					if (timeoutOccured) {
						throw new TimeoutException("timeout ouccured");
					}
					if (exception == null) {
						throw new RuntimeException("unknown exception");
					}
					if (exception instanceof RemoteException) {
						throw (RemoteException) exception;
					}
					if (exception instanceof IOException) {
						if (app.isAppReadonlyMode()) {
							throw (IOException) exception;
						}
					} else {
						throw new RuntimeException(exception);
					}
				}
			} else {
				Log.e(TAG, "io timeout skip when mastermode ");
			}
		}

		{
			// 읽기전용모드이고 동기화가 완료된 상태에서, 마지막 동기화 후 60초가 지났으면
			// 서버의 마지막 데이타와 비교해서 재동기화 여부를 결정한다.
			if (app.isAppReadonlyMode()) {
				// Only in readonly mode with tripdata_synced 1 and more than 60000 ms since
				// tripdata_sync_datetime. If a resync is needed, tripdata_synced is set to 0,
				// which sends routing below to the make-ready screen.
				if (appIntCfg("tripdata_synced", 0) == 1) {
					if (new Date().getTime() - appCfgDate("tripdata_sync_datetime").getTime() > 60000) {
						try {
							if (this
									.needResyncWhenReadonlyMode(_app, vehicleid)) {
								_app.putAppCfgIntProperty("tripdata_synced", 0);
								_app.saveAppCfg();
							}
						} catch (IOException e) {
							e.printStackTrace();
							// A network failure only shows a toast; tripdata_synced stays 1, so
							// routing goes on to the main screen.
							AppHelper
									.showSafeToast(_this,
											"네트워크 문제로 서버에 접속하지 못했습니다. ",
											Toast.LENGTH_SHORT);
						} // try - catch
					} // if
				} // if
			} // if
		}
		// 로딩 화면이 최소 600ms 동안 보이도록 대기한다.
		ThreadHelper.sleep(600 - (System.currentTimeMillis() - _launchStartTime));
		// Checks run in this order: mandatory permissions, vehicle id, notifications, optional
		// permissions (unless skip_optional_permissions is set), then the trip sync flag. The
		// first failing check opens its screen and finishes this one. Example: everything granted,
		// a vehicle id present and tripdata_synced 1 opens the main screen.
		this.runOnUiThread(() -> {
			if (!checkMandatoryPermissions(_this)) {
				// 1) 모든 필수 권한을 부여받지 않았을 경우 권한설정 화면으로 전환
				Intent intent = new Intent(getApplicationContext(), CHECKMANDATORYPERMISSIONS_ACTIVITY_CLASS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else if (vehicleid == null) {
				// 2) vid정보를 받지 못했을 경우
				Intent intent = new Intent(getApplicationContext(),
						DSYNCFIRST_ACTIVITY_CLASS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else if (!checkNotificationPermissions(_this)) {
				// 3) 알림설정을 받지 않았을 경우 알림설정 화면으로 전환
				Intent intent = new Intent(getApplicationContext(), CHECKNOTIFICATIONPERMISSIONS_ACTIVITY_CLASS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else if (app.getAppCfgIntProperty("skip_optional_permissions", 0) == 0 && !checkOptionalPermissions(_this)) {
				// 4) skip_optional_permissions 옵션이 설정되어 있지 않고 선택권한이 없으면 선택권한 안내화면으로 전환
				Intent intent = new Intent(getApplicationContext(), CHECKOPTIONALPERMISSIONS_ACTIVITY_CLASS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				// [tripdata_synced]
				// 0 : 초기상태
				// 1 : 동기화 완료
				// 동기화가 필요하면 MakeReady 화면으로 이동
				if (appIntCfg("tripdata_synced", 0) == 0) {
					Intent intent = new Intent(getApplicationContext(), MAKEREADY_ACTIVITY_CLASS);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				} else {
					// 읽기전용모드가 아닐때만 서비스를 시동시킨다.
					{
						// Only non-readonly mode starts the service with "start_connecting" and
						// sends it a request; a failing request is ignored.
						if (app.isAppReadonlyMode() == false) {
							Intent intent = AppHelper.findServiceIntent(_this,
									"com.miletec.cruzplus.serv.ICruzplusService",
									"com.miletec.carcloud");
							intent.putExtra("cmd", "start_connecting");
							this.startService(intent);
							try {
								getIService().requestService(1, null);
							} catch (Exception ex) {
							}
						}
					}
					{
						Intent intent = new Intent(getApplicationContext(), MAIN_ACTIVITY_CLASS);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
						// Only the main screen uses a slide animation; every other route passes 0,
						// 0.
						overridePendingTransition(R.anim.activity_switch_leftin, R.anim.activity_switch_rightout);
					}
				}
			}
		});
	}

	private int appIntCfg(String code, int defaultValue) {
		return _app.getAppCfgIntProperty(code, defaultValue);
	}

	/**
	 * A missing or unparseable value gives the epoch, so the 60000 ms comparison in runRouting
	 * then always passes. Parsing uses the default time zone set during resume.
	 */
	private Date appCfgDate(String code) {
		String dateStr = _app.getAppCfgStringProperty(code, null);
		try {
			if (dateStr == null) {
				return new Date(0);
			}
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(dateStr);
		} catch (Exception e) {
			e.printStackTrace();
			return new Date(0);
		}
	}

	/**
	 * Returns false when the server reports no last trip. It returns true when the server's last
	 * tsid differs from the local one, or when the local ts is more than 10 below the server's.
	 * Example: same tsid, server ts 500 and local 489 gives true, while local 490 gives false.
	 */
	private boolean needResyncWhenReadonlyMode(CZApplication _app,
			String vehicleId) throws IOException {
		String lastTSID = null;
		int lastTS = -1;
		JSONObject lastTripData2 = null;
		{
			// 서버의 최신 운행 요약 정보를 구해온다.
			try {
				JSONObject ret = ScrFragMyVehicleHelper.vmsQueryVehicleStatus(_vmsUserSession, vehicleId) ;
				lastTripData2 = ret.optJSONObject("lastTripData") ;
				if (lastTripData2 == null) {
					return false;
				}
				lastTSID = lastTripData2.optString("tsid") ;
				lastTS = lastTripData2.optInt("ts") ;
				Log.e(TAG, String.format("lastTSID:%s lastTS:%d", lastTSID,
						lastTS));
			} catch (IOException e1) {
				// Passed up so that runRouting shows the network toast and leaves the sync flag
				// unchanged.
				throw e1 ;
			}
			Log.e(TAG, "2");
		}
		// 로컬의 마지막 운행 요약 정보
		JSONObject localLastTripData = null;
		SQLiteDBConnection db = new SQLiteDBConnection();
		try {
			db.open(_this, "czlocaldata.db", true);
			localLastTripData = CarCloudAppSupporter
					.queryLastSimpleTripData(db, vehicleId);
		} catch (CarCloudAppSupporter.CZFunException exc) {
			exc.printStackTrace();
			localLastTripData = new JSONObject();
		} finally {
			try {
				db.close();
			} catch (Exception ex) {
				// ignore close exception
			}
		}
		String localLastTSID = localLastTripData.optString("tsid", "-1");
		int localLastTS = 0;
		localLastTS = localLastTripData.optInt("ts", 0);
		if (localLastTSID.equals(lastTSID) == false) {
			return true;
		}
		if (localLastTS < lastTS - 10) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for a data network, then sends the session, appid, opmode, push token and app and
	 * device details. Returns true on rescode 0. Otherwise it copies rescode, resdesc and
	 * cause_by_other into result and returns false. An IOException is rethrown, and a
	 * JSONException is printed and gives false.
	 */
	private boolean check_session(final String devid,
			final String vmssession, final String pushdev,
			final JSONObject result) throws IOException {
		{
			ConnectivityManager cm = (ConnectivityManager) _this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Throwing here instead of returning false matters: false makes runRouting log the
			// user out, while an exception is handled as a communication failure.
			if (AppUtils.isDataNetworkAvaible(cm) == false) {
				// 네트워크 문제일때는 false 대신 예외를 던져서 이후 동작을 제한한다.
				throw new IOException("data network disabled");
			}
		}
		String opmode = ((CZApplication) getApplication()).getAppCfg()
				.optString("@opmode", "master");
		int osver = Build.VERSION.SDK_INT;
		long delayMillis = System.currentTimeMillis();
		IOException cause = null;
		try {

			String appverName;
			int appvercode;
			String appPkgName;
			{
				try {
					PackageInfo packageInfo = this.getApplicationContext()
							.getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					appverName = packageInfo.versionName;
					appvercode = packageInfo.versionCode;
					appPkgName = packageInfo.packageName;
				} catch (PackageManager.NameNotFoundException e) {
					// Mapped to IOException so the caller handles it like any other failed check.
					throw new IOException("bad app code") ;
				}
			}

			String fname = "https://gateway.example/vms/api/g/checkSession";
			JSONObject checksessionObject = new JSONObject()
					.put("sessionid", vmssession)
					.put("appid", devid)
					.put("mode", opmode)
					.put("push_token", pushdev);
			checksessionObject.put("extradev", 0);
			JSONObject app_obj = new JSONObject()
					.put("appname", "carcloud_android").put("appid", devid)
					.put("appver", appverName).put("appvercode", appvercode)
					.put("apppkgname", appPkgName).put("model", Build.MODEL)
					.put("os_ver", osver).put("os_desc", CZApplication.OS_DESC)
					.put("os_name", "android");
			JSONObject login_params_obj = new JSONObject().put("push_token",
					pushdev).put("app", app_obj);
			checksessionObject.put("login_params", login_params_obj);

			JSONObject checksession = VMSInvokeHelper.invokeJSONFun(fname, checksessionObject);

			int rescode = checksession.optInt("rescode");
			if (rescode == 0) {
				return true;
			}
			result.put("rescode", rescode);
			result.put("resdesc", checksession.optString("resdesc"));
			result.put("cause_by_other",
					checksession.optInt("cause_by_other"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			cause = e;
		}
		// The IOException is caught first so it can be printed, then rethrown here; the
		// JSONException path falls through to false.
		if (cause != null) {
			throw cause;
		}
		return false;
	}// func

	/**
	 * Errors are only printed, so a failed logout leaves the app on this screen without routing.
	 */
	private void logout() {
		try {
			ICruzplusService cruzplusService = getIService();
			cruzplusService.requestService(2, null);
			CarCloudAppSupporter.logout(_this, cruzplusService);
			AppHelper.restartApplication(_this, null, 100) ;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// logout
	private void logoutOnUiThread() {
		// The constant is false, so logout is always posted to the UI thread.
		if (NOTI_WHEN_FOCE_LOGOUT) {
		} else {
			runOnUiThread(() -> this.logout());
		}
	}

	private void reviseQueryAddr(ICruzplusService cz)
			throws RemoteException, CarCloudAppSupporter.CZFunException {
		String defaultFullAddr = "backend.example:9443";
		// Both the posting and query addresses are set to the fixed value whenever the posting
		// address differs; the config is saved only when something changed.
		if (defaultFullAddr.equals(cz.getCfgStringProperty("cfg.posting_addr")) == false) {
			cz.setCfgStringProperty("cfg.posting_addr", defaultFullAddr);
			cz.setCfgStringProperty("cfg.query_addr", defaultFullAddr);
			CarCloudAppSupporter.saveCfg(cz);
		}
	}
}
