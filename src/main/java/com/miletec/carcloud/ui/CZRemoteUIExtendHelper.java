/*
 * Binds an activity to the remote service found for service_action_name and relays that service's
 * state to a SafeRemoteBindingListener. create picks the target service and builds the connection
 * and message callback. onStart binds, onResume requests the listener's onResumeOnCZRemote, onStop
 * unbinds, and destroy unbinds and drops every reference. _iserv is the shared binder handle,
 * written under the _iservCreatingObj lock by the connection callbacks and by unbinding. A resume
 * that arrives before the service connects is remembered and replayed on the UI thread by
 * onServiceConnected.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

public class CZRemoteUIExtendHelper  
{
	protected final String TAG = this.getClass().getSimpleName();
	private static final boolean trace = false;
	public interface SafeRemoteBindingListener {
		public void onResumeOnCZRemote(ICruzplusService iservInterface);
		public void onReceiveCZRemoteMsg(int msgType, String msg);
		public ICruzplusService getIService();
	}
	
	/**
	 * In light mode the message callback is neither registered on connect nor unregistered on
	 * unbind.
	 */
	private boolean _lightConnectionMode = false;
	private boolean _manualStartService = false;
	
	private Activity _bindedActivity;
	private SafeRemoteBindingListener _safeRemoteBindingCall_listener;

	
	public static final String service_action_name = "com.miletec.cruzplus.serv.ICruzplusService";
	public static final String top_priority_packagename  = "com.miletec.carcloud";
	public static final String second_priority_packagename  = "com.miletec.cruzplus";
	
	private Intent _remoteHostAppIntent;
	
	protected ICruzplusService _iserv = null;
	/**
	 * Set by onResume when no service is bound yet, and consumed by the next onServiceConnected.
	 */
	private boolean _safeResumeCallRequested = false;
	
	protected Runnable _safeRemoteBindingCall_runnner = new Runnable() {
		@Override
		public void run() {
			if (_safeRemoteBindingCall_listener != null)
				_safeRemoteBindingCall_listener.onResumeOnCZRemote(_iserv);	    	
		}
	};
	private ServiceConnection _iServiceConnection = null;
	private ICruzplusServiceCallback _iservCallBack = null;
	private Object _iservCreatingObj = new Object();
	 
	public void create(Activity act, SafeRemoteBindingListener fragUI) {
		this._bindedActivity = act;
		this._safeRemoteBindingCall_listener = fragUI;
		
		_safeResumeCallRequested = false;
		_iserv = null;
		
		
		// Service messages may arrive on a binder thread, so listeners can get
		// onReceiveCZRemoteMsg off the UI thread; any throwable is caught and printed.
		_iservCallBack = new ICruzplusServiceCallback.Stub() {
			@Override
			public void messageCallback(final int msgCode, final String msg) throws RemoteException {
				try {
					if (trace) Log.i(TAG, String.format("messageCallback %d[%s] - on", msgCode, msg));

					if (_safeRemoteBindingCall_listener != null)
						_safeRemoteBindingCall_listener.onReceiveCZRemoteMsg(msgCode, msg);
				}
				catch (Throwable th) { th.printStackTrace(); }
			}
		};
			
		
		_iServiceConnection = new ServiceConnection() {
			protected boolean requestSafeResumeCall = false;
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ICruzplusService iservTmp =  ICruzplusService.Stub.asInterface(service);
				
				if (!_lightConnectionMode) {
					try { 
						iservTmp.registerCallback(_iservCallBack); 
					} 
					catch (Exception ex) {
					}
				}
				
				// destroy sets the lock object to null, so a connection that arrives after destroy
				// is ignored.
				if (_iservCreatingObj == null) return;
					
                synchronized (_iservCreatingObj) {
                	_iserv = iservTmp;
					// Read and cleared under the lock, so only one connection replays a pending
					// resume.
					requestSafeResumeCall = _safeResumeCallRequested;
					if (_safeResumeCallRequested)
						_safeResumeCallRequested = false;
				}
                
                if (requestSafeResumeCall)
        			_bindedActivity.runOnUiThread(_safeRemoteBindingCall_runnner);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
				// Clearing the handle makes getIService return null and makes the next onResume
				// wait for a reconnect.
				if (_iserv != null) {
					if (_lightConnectionMode)
						Log.e(TAG, String.format("activity:%s iserv unbinded forcely ", _bindedActivity.getClass().getSimpleName()));
					else
						Log.e(TAG, String.format("WARNING activity:%s iserv unbinded forcely, not unregistred", _bindedActivity.getClass().getSimpleName()));

					synchronized (_iservCreatingObj) { 
						_iserv = null;
					}
				}
			}
		};
		
		Intent[] serviceIntents = AppHelper.queryExplicitServiceIntents(_bindedActivity, service_action_name);
		
		if (serviceIntents != null) {
			// With several matches, a service from top_priority_packagename wins, then one from
			// second_priority_packagename. With one match, or when neither package is present, the
			// first intent is used. Example: matches from an unknown package and the
			// second-priority package select the second-priority one.
			if (serviceIntents.length > 1) {
				Intent top_priority_intent = null;

				for (int seq = 0; seq < serviceIntents.length; seq++)  
					if (top_priority_packagename.equals(serviceIntents[seq].getComponent().getPackageName()))  {
						top_priority_intent = serviceIntents[seq];
						break;
					}
				
				if ((top_priority_intent == null) )  {
					for (int seq = 0; seq < serviceIntents.length; seq++)   
						if (second_priority_packagename.equals(serviceIntents[seq].getComponent().getPackageName())) {
							top_priority_intent = serviceIntents[seq];
							break;
						}
				}
				
				_remoteHostAppIntent = top_priority_intent;
			}
			
			if (_remoteHostAppIntent == null)  _remoteHostAppIntent = serviceIntents[0];
		}
	}

	public void setLightMode(boolean lightMode) { _lightConnectionMode = lightMode; }
	
	/**
	 * unbind_service runs first because it needs the connection, callback and lock object that are
	 * cleared afterwards.
	 */
	public void destroy() {
		unbind_service();
		
		_bindedActivity = null;
		_safeRemoteBindingCall_listener = null;
		
		_safeResumeCallRequested = false;
		_safeRemoteBindingCall_runnner = null;
		_iservCreatingObj = null; 
		_iservCallBack = null;
		_iServiceConnection = null;
		
		if (trace) Log.i(TAG, "CZRemoteUIExtendHelper::destroy");
	}
	
	/**
	 * When a service is already bound, the listener is called now on the UI thread; otherwise the
	 * request waits for onServiceConnected.
	 */
	public void onResume() {
		boolean waitResume = false;
		
        synchronized (_iservCreatingObj) {
			if (_iserv == null) {
				_safeResumeCallRequested = true;
				waitResume = true;
			}
		}
        
        if (!waitResume)
        	_bindedActivity.runOnUiThread(_safeRemoteBindingCall_runnner);
	}
	
	public void onStart() {
		// Nothing is bound when create found no matching service, so a later onResume leaves its
		// request pending.
		if (_remoteHostAppIntent != null)
			_bindedActivity.bindService(_remoteHostAppIntent, _iServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void onStop() {
		unbind_service();
	} 

	private void unbind_service() {
		// Does nothing once destroy has dropped the connection. The handle is cleared under the
		// lock before unbinding, and exceptions from unbindService, such as when nothing was
		// bound, are ignored.
		if (_iServiceConnection == null) return;

		synchronized (_iservCreatingObj) {
			try {
				if (!_lightConnectionMode && _iserv != null)
					_iserv.unregisterCallback(_iservCallBack);
			} 
			catch (RemoteException ex) {}
			
			_iserv = null;
		}
		 

		try { _bindedActivity.unbindService(_iServiceConnection); } catch (Exception ex) { }
	}

	public ICruzplusService getIService() { return _iserv; }

	
	@Deprecated
	public void setManualServiceStart(boolean manualStart) { _manualStartService = manualStart; }
}
