/*
 * Selects one service component answering the ICruzplusService action, preferring the carcloud
 * package and then the cruzplus package, then starts and binds it in onStart and releases it in
 * onStop. The inner connection holds the bound interface and, unless light mode is set, registers
 * a callback that forwards service messages to the UI host. A shared lock object lets onResume and
 * onServiceConnected agree on who delivers the host's resume callback, whichever of the two
 * happens first. create must run before the lifecycle methods, because it builds the connection
 * they all use, and destroy ends the connection for good.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

/**
 * IService 관련 기능을 처리한다.
 * 
 * 1st : com.miletec.carcloud
 * 2nd : com.miletec.cruzplus
 * 
 */
public class CZServiceUIExtendHelper_backup {
	protected final String TAG = getClass().getSimpleName();
	private static final boolean trace = false;

	/**
	 * When true, onServiceConnected skips registerCallback and close skips unregisterCallback, so
	 * the host never receives onRecvMsgFromCZService.
	 */
	private boolean _lightConnectionMode = false; // IServ 콜백 등록을 하지 않는다..

	// 상위 주체 실행을 시킨다.
	private boolean _manualStartConnecting = false;
	
	public static final String top_priority_packagename = "com.miletec.carcloud";
	public static final String second_priority_packagename = "com.miletec.cruzplus";
	public static final String service_action_name = "com.miletec.cruzplus.serv.ICruzplusService";
	
	private Activity _bindedActivity;
	private CZServiceUIInterface _uiHost;
	private Intent _runIntent;
	private CZServiceConnection _iServiceConnection = null;
	
	/**
	 * 같은 서비스를 제공하는 패키지중 가장 높은 우선순위의 서비스 인텐트를 선택한다.
	 * @param ac
	 * @param czsuii
	 */
	public void create(Activity ac, CZServiceUIInterface czsuii) {
		_bindedActivity = ac;
		_uiHost = czsuii;
		_iServiceConnection = new CZServiceConnection();

		// Example: results [cruzplus, carcloud] pick carcloud in the first loop, and [cruzplus,
		// other] pick cruzplus in the second loop. A single result is used directly without
		// checking its package. With a null result, _runIntent stays unset and onStart binds
		// nothing.
		Intent[] queried_intents = AppHelper.queryExplicitServiceIntents(_bindedActivity, CZServiceUIExtendHelper_backup.service_action_name);
		if (queried_intents != null) {
			
			Intent top_priority_intended = null;
			
			if (queried_intents.length > 1) {
				// 1st 찾는다.
				for (int i = 0; i < queried_intents.length; i++) {
					String packageName = queried_intents[i].getComponent().getPackageName();
					
					if (top_priority_packagename.equals(packageName)) {
						top_priority_intended = queried_intents[i];
						break;
					}
				}
				
				// 1st 가 없을시
				if (top_priority_intended == null) {
					for (int i = 0; i < queried_intents.length; i++) {
						String packageName = queried_intents[i].getComponent().getPackageName();
						if (second_priority_packagename.equals(packageName)) {
							top_priority_intended = queried_intents[i];
							break;
						}
					}
				}
			}
			
			// 둘중에 하나를 선택한다.
			_runIntent = (top_priority_intended == null ? queried_intents[0] : top_priority_intended);
		}
	}
	
	/**
	 * 라이트 모드 설정하기
	 * @param isLight
	 */
	public void setLightMode(boolean isLight) {
		_lightConnectionMode = isLight;
	}
	
	public void destroy() {
		if (_iServiceConnection != null) {
			try {
				// Errors from closing are swallowed so that the fields below are still cleared.
				_iServiceConnection.destroy();
			} catch (Exception e2) {
			}
			
			_iServiceConnection = null;
		}
		_bindedActivity = null;
		_uiHost = null;
	}
	
	public void onResume() {
		boolean created = true;
		// The check and the flag are set under the same lock that onServiceConnected holds while
		// publishing iserv. Either this side sees the interface, or the connection side sees the
		// flag, so the resume callback fires exactly once.
		synchronized (_iServiceConnection.iservCreatingObj) {
			if (_iServiceConnection.iserv == null) {
				_iServiceConnection.requestSafeResumeCall = true;
				created = false;
			}
		}
		if (!created) {
			return;
		}
		// Posting to the UI thread makes the host's resume callback run on the main thread
		// whichever path triggers it.
		_bindedActivity.runOnUiThread(_iServiceConnection.call_safe_resume);
	}

	public void onStart() {
		// recyle clears the closed mark so the next onServiceConnected is accepted, and it throws
		// once the connection has been destroyed.
		_iServiceConnection.recyle();

		if (_runIntent != null) {
			if (!_manualStartConnecting) {
				// The same intent object is reused on every start, so manual mode must remove the
				// extra left over from an earlier automatic start before binding.
				_runIntent.putExtra("cmd", "start_connecting");
				_bindedActivity.startService(_runIntent);
			} else {
				_runIntent.removeExtra("cmd");
			}
			_bindedActivity.bindService(_runIntent, _iServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void onStop() {
		if (_iServiceConnection != null) {
			try {
				// Closing first unregisters the callback and marks the connection closed, so a
				// binding that completes after this point is ignored.
				_iServiceConnection.close();
			} catch (Exception e2) {
			}
			unbind_service();
		}
	}
	
	private void unbind_service() {
		if (_iServiceConnection != null) {
			try {
				_bindedActivity.unbindService(_iServiceConnection);
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	public ICruzplusService getIService() {
		return _iServiceConnection == null ? null : _iServiceConnection.iserv;
	}
	
	public boolean isIServiceAvailable() {
		return _iServiceConnection.iserv != null;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// outer
	@Deprecated
	public void setManualServiceStart(boolean f) {
		_manualStartConnecting = f;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// inner
	
	public interface CZServiceUIInterface {
		ICruzplusService getIService();
		public void onResumeWithIServiceInterface(ICruzplusService iserv);
		void onRecvMsgFromCZService(int msgCode, String msg);
	}
	
	/**
	 * 
	 * internal class
	 */
	protected class CZServiceConnection implements ServiceConnection {
		private ICruzplusServiceCallback _iservCallBack = null;

		protected ICruzplusService iserv = null;
		protected Object iservCreatingObj = new Object();
		protected boolean requestSafeResumeCall = false;
		private boolean _closed = false;
		private boolean _destroyed = false;
		
		public CZServiceConnection() {
			iserv = null;
			// Messages arrive on a binder thread and are handed to the host directly, not posted
			// to the UI thread.
			_iservCallBack = new ICruzplusServiceCallback.Stub() {
				@Override
				public void messageCallback(final int msgCode, final String msg)
					throws RemoteException
				{
					try {
						if (_uiHost != null) {
							_uiHost.onRecvMsgFromCZService(msgCode, msg);
						}
					} catch (Throwable t) {
						// Catching everything keeps a failure in the host from propagating back
						// into the remote call.
						t.printStackTrace();
					}
				}
			};
		}

		public void recyle() {
			if (_destroyed) {
				throw new RuntimeException("this czconnection is dead object");
			}
			
			_closed = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {

				boolean safe_resume = false;
				synchronized (iservCreatingObj) {
					// A connection that arrives after onStop's close is dropped, and iserv stays
					// null.
					if (_closed) {
						return;
					}
					
					ICruzplusService temp = ICruzplusService.Stub.asInterface(service);

					if (!_lightConnectionMode) { 
						try {
							// A registration failure is ignored, and the interface is still
							// published below.
							temp.registerCallback(_iservCallBack);
						} catch (Exception e) {
						}	
					}
					
					safe_resume = _iServiceConnection.requestSafeResumeCall;
					_iServiceConnection.requestSafeResumeCall = false;
					iserv = temp;
				}

				if (safe_resume) {
					// onResume already ran while iserv was null, so the deferred resume callback
					// is delivered now.
					_bindedActivity.runOnUiThread(call_safe_resume);
				}
			} catch (Exception e) {
				if (trace)
					e.printStackTrace();
			}
		}

		public void close() {
			try {
				synchronized (iservCreatingObj) {
					if (iserv != null) {
						if (!_lightConnectionMode) {
							iserv.unregisterCallback(_iservCallBack);
						}
					}
					_closed = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				// The finally block clears iserv even when unregistering throws.
				iserv = null;
			}
		}

		public void destroy() {
			// Skipping close when already closed avoids a second unregister. After this call,
			// recyle throws.
			if(!_closed) {
				close();
			}
			_iservCallBack = null;
			iservCreatingObj = null;
			_destroyed = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// 사용안함
		}
		
		/**
		 * The runnable reads iserv when it runs, not when it is posted, so it passes null if close
		 * ran in between.
		 */
		protected Runnable call_safe_resume = new Runnable() {
			@Override
			public void run() {
				if (_uiHost != null) {
					_uiHost.onResumeWithIServiceInterface(iserv);
				}
			}
		};
	};
}
