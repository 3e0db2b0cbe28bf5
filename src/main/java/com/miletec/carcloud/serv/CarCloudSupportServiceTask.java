/*
 * Bound service that hands every client the same AIDL stub, whose three methods forward callback
 * registration and log messages to a broadcasting manager. The manager is created in onCreate and
 * destroyed in onDestroy, so binder calls are served only between the two. Remote callers reach
 * the stub on binder threads, not on the main thread.
 */
package com.miletec.carcloud.serv;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.miletec.cruzplus.serv.CZSupportCallbackMsgBroadcastingManager;
import com.miletec.cruzplus.serv.ICZSupportCallback;
import com.miletec.cruzplus.serv.ICZSupportService;

public class CarCloudSupportServiceTask extends Service {
	private static final boolean trace = false;
	
	public String TAG = this.getClass().getName();

	private CarCloudSupportServiceTask _this = this;
	
	public static final int SUPPORTLOG_COMMRAW = 1;
	public static final int SUPPORTLOG_COMMEVT = 2;
	public static final int SUPPORTLOG_SERVEVT = 3;

	
	public Handler _ownerHandler = new Handler();
    protected CZSupportCallbackMsgBroadcastingManager _callbackBRManager = null;
    
    @Override
	public IBinder onBind(Intent intent) {
        return _czSupportServiceImpl;
	}

    /** remote aidl interface implementaion. service, activity간 interaction
     */
    private ICZSupportService.Stub _czSupportServiceImpl = new ICZSupportService.Stub() {
    	@Override
    	public void registerCallback(ICZSupportCallback cb) throws RemoteException {
    		_callbackBRManager.register(cb);
    		
    	}
    	@Override
    	public void unregisterCallback(ICZSupportCallback cb) throws RemoteException {
    		_callbackBRManager.unregister(cb);
    		
    	}
    	
		@Override
		public void writeLog(int nLogType, String sz) throws RemoteException {
			_callbackBRManager.broadcastMessage(nLogType, sz);
		}

    };
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		do {
			_callbackBRManager = new CZSupportCallbackMsgBroadcastingManager();
			_callbackBRManager.create();
		} while (false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after it is killed, calling this
		// again with a null intent.
		int retCode = START_STICKY;

		return retCode;
	}
	
	@Override
	public void onDestroy() {
		// Errors from destroy are ignored, and the reference is cleared in finally either way,
		// before the superclass teardown.
		try {
			_callbackBRManager.destroy();
		} catch (Exception e) {
		} finally {
			_callbackBRManager = null;
		}
		
		super.onDestroy();
	}
}
