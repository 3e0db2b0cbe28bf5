/*
 * ListFragment base that binds a CZRemoteUIExtendHelper in light mode and maps its remote messages
 * to four empty hooks that subclasses override. The helper is created with the instance but only
 * bound in onCreate. Start, stop and resume are forwarded to it, and onDestroy releases both the
 * helper and the handler.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.ListFragment;

import com.miletec.cruzplus.serv.ICruzplusService;

public class CZCommonListFragment
		extends ListFragment
		implements CZRemoteUIExtendHelper.SafeRemoteBindingListener {
	protected final String TAG = this.getClass().getSimpleName();
	protected CZRemoteUIExtendHelper _czUIHelper = new CZRemoteUIExtendHelper();
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the fragment; getOwnerHandler returns null after onDestroy.
	 */
	protected Handler _ownerHandler = new Handler();
		
	/**
	 * Before you use it, consider calling onStart
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		_czUIHelper.create(getActivity(), this);
		_czUIHelper.setLightMode(true);		
	}
	
	@Override
	public void onDestroy(){
		try{
			_czUIHelper.destroy();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			_czUIHelper = null; 
		}
		try{
			_ownerHandler = null;
		}catch(Exception e){
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		_czUIHelper.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		_czUIHelper.onStop();
	}

	@Override
	public void onResume(){
		super.onResume();
		_czUIHelper.onResume();
	}
	
	@Override
	public ICruzplusService getIService() {
		return _czUIHelper.getIService();
	}
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService ii) {
	}
	
	@Override
	public void onReceiveCZRemoteMsg(int msg, String desc) {
		// Unlike the activity bases, no screen flag is changed here. Each code only calls its hook
		// directly on the calling thread, and other codes are ignored.
		switch( msg ){
		case 2: // device unlinked
			onCZEventUnlinked();
			break;
		case 1: // device linked
			onCZEventLinked();
			break;
		case 7: // driving start
			onCZEventDrivingStart();
			break;
		case 8: // driving stop
			onCZEventDrivingStop();
			break;
		}
	}
	
	public Handler getOwnerHandler() { return this._ownerHandler; }
	
	public void onCZEventDrivingStart(){}
	public void onCZEventDrivingStop(){}
	public void onCZEventLinked(){}
	public void onCZEventUnlinked(){}
}
