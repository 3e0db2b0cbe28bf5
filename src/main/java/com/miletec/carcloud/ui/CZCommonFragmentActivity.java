/*
 * FragmentActivity base with the same helper wiring and keep-screen-on handling as
 * CZCommonActivity, but without the loading dialog or link hooks. It registers with CZApplication
 * on create and unregisters on destroy, and forwards lifecycle calls to the helper. It
 * re-evaluates FLAG_KEEP_SCREEN_ON when the service becomes available on resume, and on unlink and
 * driving messages.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.miletec.carcloud.CZApplication;
import com.miletec.cruzplus.serv.ICruzplusService;

public class CZCommonFragmentActivity extends FragmentActivity implements CZRemoteUIExtendHelper.SafeRemoteBindingListener{
	protected final String TAG = this.getClass().getSimpleName(); 
	protected Activity _this = this;
	protected CZRemoteUIExtendHelper _czUIHelper = new CZRemoteUIExtendHelper();
	/**
	 * Private here, so subclasses change it only through setManualControlScreenOn; while it is
	 * true, neither check touches the window flag.
	 */
	private boolean _manualControlScreenON = false;
	protected boolean _alwaysOnScreen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_czUIHelper.create( this, this);
		_czUIHelper.setLightMode(false);
		
		CZApplication app = (CZApplication)getApplication();
		app.registerActivity( this );
	}
	
	@Override
	public void onDestroy() {
		try {
			CZApplication app = (CZApplication) getApplication();
			app.unregisterActivity(this);
		} catch (Throwable th) {
		}
		try{ _czUIHelper.destroy(); }catch( Exception e ) {
		} finally { _czUIHelper = null; }
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		_czUIHelper.onStart();
	}
	   
	@Override
	public void onStop() {
			super.onStop();
			// The helper's stop is guarded, so the screen flag is still cleared even if that call
			// throws.
			try{
				_czUIHelper.onStop();
			}catch(Exception ex){}
			checkTurnOffAlwaysOnScreen();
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
		// 여기서 다른 처리를 한다. 
		checkTurnOnAlwaysOnScreen();
	}
	
	/**
	 * @param manual
	 *            true to stop changing the keep-screen-on flag automatically
	 */
	public void setManualControlScreenOn(boolean manual){
		_manualControlScreenON = manual;
	}
	
	@Override
	public void onReceiveCZRemoteMsg(int msg, String desc) {
		// Code 1 (device linked) is ignored here; only unlink and driving changes affect the
		// screen flag.
		switch( msg ){
		case 2: // device unlinked
			checkTurnOffAlwaysOnScreen();
			break;
		case 7: // driving start
			checkTurnOnAlwaysOnScreen();
			break;
		case 8: // driving stop
			checkTurnOffAlwaysOnScreen();
			break;
		}
	}
	
	private void checkTurnOffAlwaysOnScreen(){
		if( !_manualControlScreenON ){
			try{
				_alwaysOnScreen = false;
				runOnUiThread( new Runnable(){
					@Override
					public void run() {
						getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}catch( Exception e ){}
		}
	}
	
	private void checkTurnOnAlwaysOnScreen(){
		ICruzplusService ii = getIService();
		if( ii == null )
			return;
		if( _manualControlScreenON == false ){
			try{
				int dst = ii.getStaIntProperty("drvstart");
				// Any drvstart other than 1 counts as not driving. With drvstart 1 and config 1
				// the flag is added; any other pair clears it, for example drvstart 1 with config
				// 0.
				dst = ( dst == 1 ) ? 1 : 0; 
				int appsAlwaysOn = ii.getCfgIntProperty("cfg.engstart.apps_alwayson.enable");
				if( dst == 0 || appsAlwaysOn != 1 ){
					_alwaysOnScreen = false;
					runOnUiThread( new Runnable(){
						@Override
						public void run() {
							getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
				}else{
					_alwaysOnScreen = true;
					runOnUiThread( new Runnable(){
						@Override
						public void run() {
							getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
				}
			}catch( Exception e ){}
		}
	}
}
