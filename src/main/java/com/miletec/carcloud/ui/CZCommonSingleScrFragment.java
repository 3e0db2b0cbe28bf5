/*
 * Base for a single-screen fragment that binds to the remote service through a
 * CZRemoteUIExtendHelper and tracks whether it is between onStart and onStop. The helper is
 * created in onCreate and destroyed in onDestroy. When it reports a bound service on resume,
 * onResumeWithIServiceInterface runs with firstTime true only on the first call.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miletec.cruzplus.serv.ICruzplusService;

public class CZCommonSingleScrFragment extends Fragment 
												implements CZRemoteUIExtendHelper.SafeRemoteBindingListener
{
	protected final String TAG = this.getClass().getSimpleName();
	protected CZRemoteUIExtendHelper _czUIHelper;
	protected boolean _fragmentIsRunning = false;
	
	private boolean _firstLoad = true;

	
	public boolean isFragmentRunning() {
		return this._fragmentIsRunning;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_fragmentIsRunning = false;
		
		_czUIHelper = new CZRemoteUIExtendHelper();
		_czUIHelper.create(getActivity(), this);
		_czUIHelper.setLightMode(true);
	}

	@Override
	public void onDestroy() {
		try { _czUIHelper.destroy(); } 
		catch (Exception ex) { ex.printStackTrace();  }
		finally { _czUIHelper = null; }
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		_czUIHelper.onStart();
		// True only between onStart and onStop; isFragmentRunning reads it.
		_fragmentIsRunning = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		_czUIHelper.onStop();
		_fragmentIsRunning = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		_czUIHelper.onResume();
	}

	@Override
	public ICruzplusService getIService() {
		// Returns null once onDestroy has dropped the helper.
		if (_czUIHelper == null)  return null;
		
		return _czUIHelper.getIService();
	}
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		// The flag is passed before it is cleared, so subclasses see true exactly once per
		// fragment instance.
		onResumeWithIServiceInterface(iService, _firstLoad);
		if (_firstLoad) _firstLoad = false;
    }
	
	public void onResumeWithIServiceInterface(ICruzplusService iService, boolean firstTime) 
	{ 
	}

	@Override
	public void onReceiveCZRemoteMsg(int msgType, String msg) { }
}
