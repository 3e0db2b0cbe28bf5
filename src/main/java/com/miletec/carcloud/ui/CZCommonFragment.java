/*
 * Base fragment that creates its own CZRemoteUIExtendHelper in onCreate, in light mode, and
 * forwards start, stop and resume to it. It tracks whether it is between onStart and onStop. It
 * also turns the helper's resume callback into onResumeWithIServiceInterface, with a flag that is
 * true only the first time.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miletec.cruzplus.serv.ICruzplusService;

public class CZCommonFragment extends Fragment implements CZRemoteUIExtendHelper.SafeRemoteBindingListener {
	protected final String TAG = this.getClass().getSimpleName();
	protected boolean _fragmentIsRunning; 
	/**
	 * Null until onCreate and again after onDestroy; the lifecycle methods use it without a null
	 * check, so it must not be used outside that span.
	 */
	protected CZRemoteUIExtendHelper _czUIHelper = null;
	private boolean _firstLoad = true;
	
	public boolean isFragmentRunning(){ return _fragmentIsRunning; }
	
	/**
	 * Before you use it, consider calling onStart
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		_fragmentIsRunning = false;
		_czUIHelper = new CZRemoteUIExtendHelper(); 
		_czUIHelper.create( getActivity(), this );		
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
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		_czUIHelper.onStart();
		_fragmentIsRunning = true;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		_czUIHelper.onStop();
		_fragmentIsRunning = false;
	}
	
	/* 
	 * After 
	 * Activity# onCreate -> 
	 * Fragment# onCreate -> onCreateView -> onViewCreated -> 
	 * onActivityCreated -> Activity#onStart -> Fragment#onStart ->
	 * Activity#onResume -> Fragment#onResume
	 */
	@Override
	public void onResume(){
		super.onResume();
		_czUIHelper.onResume();
	}
	
	@Override
	public ICruzplusService getIService(){
		return _czUIHelper.getIService();
	}
	
	@Override
	public void onResumeOnCZRemote(
			com.miletec.cruzplus.serv.ICruzplusService ii) {
		// The flag is passed before it is cleared. The first resume that has the service sees
		// true, and every later one on the same instance sees false, even across stop and start
		// cycles.
		onResumeWithIServiceInterface( ii, _firstLoad );
		if( _firstLoad )
			_firstLoad = false;
	}
	
	/* 
	 * Called on every resume once the service is available;
	 * first_call is true only for the first call
	 */
	public void onResumeWithIServiceInterface( ICruzplusService ii, boolean first_call ){}
	
	@Override
	public void onReceiveCZRemoteMsg(int msg, String desc) {}
}
