/*
 * Base activity that ties each screen to a CZRemoteUIExtendHelper and registers it with
 * CZApplication. It also offers a delayed loading dialog and automatic keep-screen-on handling.
 * Lifecycle callbacks are forwarded to the helper, which calls back through the
 * SafeRemoteBindingListener methods: onResumeOnCZRemote when the service interface is ready, and
 * onReceiveCZRemoteMsg for link and driving events. The dialog tasks, the owner handler and the
 * helper share state that onDestroy releases and sets to null. Subclasses react to link changes by
 * overriding onCZMsgDeviceLinked and onCZMsgDeviceUnlinked, which run on the UI thread.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.common.R;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.Locale;

/**
 * 	Inherit this class
 *
 */
public class CZCommonActivity extends AppCompatActivity implements CZRemoteUIExtendHelper.SafeRemoteBindingListener{
	protected String TAG = this.getClass().getSimpleName(); 
	protected Activity _this = this;
	/**
	 * Created with the instance, so setManualStartService can be called on it before onCreate
	 * calls create.
	 */
	protected CZRemoteUIExtendHelper _czUIHelper = new CZRemoteUIExtendHelper();
	// When set, the keep-screen-on flag is not changed automatically
	protected boolean _manualControlScreenON = false;
	/**
	 * Records the state the automatic checks last requested for FLAG_KEEP_SCREEN_ON.
	 */
	protected boolean _alwaysOnScreen = false;
	// Common Progress dialog
	private ProgressDialog _progress_dialog = null;
	/**
	 * Message for the next dialog the show task builds; null selects the default transfer string.
	 */
	private String _progress_msg = null;
	protected Handler _ownerHandler;

	protected void setManualStartService(boolean m)
	{
		_czUIHelper.setManualServiceStart(m);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_czUIHelper.create( this, this);
		_czUIHelper.setLightMode(false);

		CZApplication app = (CZApplication)getApplication();
		app.registerActivity( this );
		// Bound to the main looper, so the dialog tasks posted through it run on the UI thread,
		// whichever thread calls showSafeLoadingDialog or cancelSafeLoadingDialog.
		_ownerHandler = new Handler(getMainLooper());
		// Permits all operations on this thread, so StrictMode does not flag disk or network
		// access made on it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		_czUIHelper.onStart();
	}
	   
	    @Override
	protected void onStop() {
			super.onStop();
			// Clears keep-screen-on before the helper stops, unless manual control is set.
			checkTurnOffAlwaysOnScreen();
			_czUIHelper.onStop();   
	}
	    
	@Override
	protected void onDestroy() {
		try{
			CZApplication app = (CZApplication)getApplication();
			app.unregisterActivity( this );
		}catch(Throwable th){}
		
		try{
			// Drops a delayed show that has not yet run, so it cannot fire after the activity is
			// gone. The handler is then nulled, so the show and cancel methods return early.
			_ownerHandler.removeCallbacks(_task_show_loading_dialog);
		}catch(Throwable th){} finally {
			_ownerHandler = null;
		}
		
		try {
			_progress_dialog.cancel();
		} catch (Exception e) {}finally{
			_progress_dialog = null;
			_progress_msg = null;
		}
		
		_task_show_loading_dialog = null;
		_task_hide_loading_dialog = null;
		
		try{
			_czUIHelper.destroy();
		}catch (Exception e) { }
		finally{ _czUIHelper = null; }
		_this = null;
		_ownerHandler = null;
		super.onDestroy();
	}
	
	@Override
	public ICruzplusService getIService() {
		return _czUIHelper.getIService();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		_czUIHelper.onResume();
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService ii) {
		// 여기서 다른 처리를 한다. 
		checkTurnOnAlwaysOnScreen();
	}
	
	/**
	 * Shows the loading dialog through the owner handler after the given delay
	 */
	public void showSafeLoadingDialog(final String msg, final long delayMs) {
		// the handler is released in onDestroy
		if( _ownerHandler == null ){
			return;
		}
		this._progress_msg = msg;
		// Two calls before the first fires queue the task twice. When it runs it removes its own
		// pending copies, so only one dialog is shown.
		_ownerHandler.postDelayed(_task_show_loading_dialog, delayMs);
	}
	
	public void cancelSafeLoadingDialog(){
		// the handler is released in onDestroy
		if( _ownerHandler == null ){
			return;
		}
		
		// Removing the pending show first means a cancel within the delay shows nothing. The hide
		// is still posted, so a dialog that is already visible is dismissed on the UI thread.
		_ownerHandler.removeCallbacks(_task_show_loading_dialog);
		_ownerHandler.post(_task_hide_loading_dialog);
	}
	
	protected Runnable _task_show_loading_dialog = new Runnable() {
		@Override
		public void run() {
			// Dismisses any existing dialog, so a second show replaces it instead of stacking a
			// new one on top.
			if (_progress_dialog != null) {
				try {
					_progress_dialog.dismiss();
				} catch (Exception e) {
				} finally {
					_progress_dialog = null;
				}
			}
			_ownerHandler.removeCallbacks(_task_show_loading_dialog);
			try {
				_progress_dialog = new ProgressDialog(_this);
				_progress_dialog.setIndeterminate(true);
				// Not cancelable by the user, so only the hide task, a new show or onDestroy
				// removes it.
				_progress_dialog.setCancelable(false);
				if (_progress_msg != null)
					_progress_dialog.setMessage(_progress_msg);
				else
					_progress_dialog.setMessage(getString(R.string.alarmdlg_ontransfering));
				_progress_dialog.show();
			} catch (Throwable e) {
			}
		}
	};

	/**
	 * order to dismiss the dialog
	 */
	public Runnable _task_hide_loading_dialog = new Runnable() {
		@Override
		public void run() {
			try {
				// The field keeps the dismissed dialog, so a later show dismisses it again before
				// creating a new one. When the field is null, the call just lands in the catch.
				_progress_dialog.dismiss();
			} catch (Throwable e) {
			}
		}
	};

		/**
		 * @param manual
		 *            true to stop changing the keep-screen-on flag automatically
		 */
		public void setManualControlScreenOn(boolean manual){
			_manualControlScreenON = manual;
		}
		
		/**
		 * Clears FLAG_KEEP_SCREEN_ON on the UI thread unless setManualControlScreenOn(true) was
		 * called.
		 */
		private void checkTurnOffAlwaysOnScreen(){
			if( !_manualControlScreenON ){
				try{
					_alwaysOnScreen = false;
					runOnUiThread( new Runnable(){
						public void run(){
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
					// Only a drvstart of exactly 1 counts as driving; values such as 2 or -1 map
					// to 0. The screen stays on only when this is 1 and the config flag is 1, so
					// drvstart 1 with config 0 clears the flag.
					int dst = ii.getStaIntProperty("drvstart");
					dst = ( dst == 1 ) ? 1 : 0; 
					int appsAlwaysOn = ii.getCfgIntProperty("cfg.engstart.apps_alwayson.enable");
					if( dst == 0 || appsAlwaysOn != 1 ){
						_alwaysOnScreen = false;
						runOnUiThread( new Runnable(){
							public void run(){
								getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
					}else{
						runOnUiThread( new Runnable(){
							public void run(){
								getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
						_alwaysOnScreen = true;
					}
				}catch( Exception e ){}
			}
		}
		
		@Override
		public void onReceiveCZRemoteMsg(int msg, String desc) {
			// Link codes call the subclass hooks on the UI thread, and unlink also clears
			// keep-screen-on first. Driving start and stop re-run the screen checks. Other codes
			// are ignored.
			switch( msg ){
			case 1: // device linked
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onCZMsgDeviceLinked();
					}
				});
				break;
			case 2: // device unlinked
				checkTurnOffAlwaysOnScreen();
				runOnUiThread( new Runnable(){
					@Override
					public void run() {
						onCZMsgDeviceUnlinked();
					}
				});
				break;
			case 7: // driving start
				checkTurnOnAlwaysOnScreen();
				break;
			case 8: // driving stop
				checkTurnOffAlwaysOnScreen();
				break;
			}
		}
		
	public void onCZMsgDeviceLinked(){ /* Override in subclasses */}
	public void onCZMsgDeviceUnlinked(){ /* Override in subclasses */}
	
	/**
	 * A missing view raises a NullPointerException and a view that is not a LinearLayout raises a
	 * ClassCastException; either is caught and false is returned.
	 */
	public boolean activateBackButton( int buttonId )
	{
		try{
			LinearLayout ll = (LinearLayout)findViewById(buttonId);
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			return true;
		}catch(Exception e){}
		return false;
	}
		
	/**
	 * Searches for pid only inside the view with id, so the same child id in different containers
	 * can be told apart; returns null when the container is missing.
	 */
	protected View findViewFromViewByID(int id, int pid)
	{
		View v = findViewById(id);
		if( v == null )
			return null;
		return v.findViewById(pid);
	}

	public Locale getAppLocale(){
		return getResources().getConfiguration().locale; 
	}
	
	/**
	 * A null title or a missing view leaves the title unchanged, because the exception is caught.
	 */
	public void setActivityTitle(String title) {

		try {
			TextView textTitle = (TextView) findViewById(R.id.textview_title);
			if (textTitle != null) {
				textTitle.setText(title.replace("\n", ""));
			}
		} catch (Exception ex) {
		}
	}

	public void showTestActivityButton( int barrierId )
	{
	}
	
	private void onTestActivityButtonClick(View v)
	{
		try {
			// Loaded by name at runtime, so no compile-time reference to that activity is needed;
			// if the class is not found, the stack trace is printed and nothing starts.
			Intent i_test_activity = new Intent( _this, Class.forName("com.miletec.carcloud.fp.test.ScrTestActivity"));
			startActivity( i_test_activity );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
