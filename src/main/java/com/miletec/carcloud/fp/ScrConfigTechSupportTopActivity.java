/*
 * Offers one technical-support action, which collects the vehicle's latest full data sync, uploads
 * it to a support endpoint and then closes the screen. On the first remote connection,
 * onResumeOnCZRemote caches the session id, vehicle id and query address, and _task_upload later
 * uses these to build its request. Tapping the action row posts _task_upload to the support
 * handler. The task asks the service for a full sync, reads the result five times with one-second
 * sleeps while it is null, wraps it in a JN1.1 "psdump" command and posts it over HTTPS to the
 * cached host. Every outcome is reported in an alert dialog, and after an upload attempt the
 * dialog's callback finishes the activity.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigTechSupportTopActivity extends ScrConfigCommonActivity {

	/**
	 * This is the menuID of the single action row, and onMenuClick dispatches on it.
	 */
	private static final int MENUITEM_UPLOADRAWDATA = 1;

	private static final boolean ALLOW_WHEN_DRVOFF = true;
// 주행중일때의 사용유무 결저
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.cfg_menuname_techsupport);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed because onMenuClick posts _task_upload to _supportHandler.
		enableSupportHandler();
	}	
	
	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> list) {

		try {
			

			// Rows are built only on the first pass; the action row's menuID sends taps to
			// onMenuClick.
			if (list.size() == 0) {
				list.add(buildListItem(new JSONObject()
				.put("viewtype", "title")
				.put("viewid", R.layout.cfgpanel_category)
				.put("title", getString(R.string.cfg_techsupport_title))
		));
				
				list.add(buildListItem(new JSONObject()
						.put("viewtype", "item")
						.put("viewid", R.layout.cfgpanel_item)
						.put("title", getString(R.string.cfg_techsupport_request_remotecontrol))
						.put("menuID", MENUITEM_UPLOADRAWDATA)
						.put("enable_description",false)
						.put("enable_headicon",false)
						.put("enable_status",false)
						.put("next_icon",true)
				));
				
				list.add(buildListItem(new JSONObject()
						.put("viewtype", "text")
						.put("viewid", R.layout.cfgpanel_textview_more_text)
						.put("text","차종 기능 확장 및 동작 점검 위해 원격 진단을 요청합니다. 반드시 시동이 켜져 있는 상태에서 동작 시키십시오. 예제소프트의 기술진과 통화가 맞춰진 가운데 요청하셔야 원격 진단 효과가 있습니다."
						
						)
				));
				
			} else {

				for (int i = 0; i < list.size(); i++) {
					JSONObject props = list.get(i).getPropObj();
					if (props.optString("viewtype", "").equals("item")) {
						String id = props.optString("id", "");
						int menuID = props.optInt("menuID");
						
						
					}
				}
				

			}

		} catch (JSONException e) {
			Log.d(TAG,"json err",e);
		}
		

	}

	String _queryURL;
	String _geniesessionID;
	String _vehicleID;
	/**
	 * Guards the one-time read below, so later resumes keep the values from the first connection.
	 */
	boolean _first = true;
	@Override
	public void onResumeOnCZRemote(ICruzplusService remote) {
		super.onResumeOnCZRemote(remote);

		try {
			
			// 최초 실행시에만 서버정보를 읽는다
			if (_first){
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(
						remote,
						"geniesession",
						CarCloudAppSupporter.getSyncedUserStringPropValue(remote,
								"usersession", null));
				_vehicleID = remote.getSyncedServerStringProperty("vehicle",
						"vehicleid");
				_queryURL = remote.getCfgStringProperty("cfg.query_addr");
				_first = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs outside the try, so the list is refreshed even if reading the server values failed.
		notifyContentsUpdated();

	}

	@Override
	public boolean onAfterListItemViewInflated(View listItemLayout,
			View layout, JSONObject props, int itemIndex)
			throws JSONException {
		if (super.onAfterListItemViewInflated(listItemLayout, layout, props,
				itemIndex)) {
			return true;
		}

		int viewid = props.optInt("viewid");
		
		
		if (viewid == R.layout.cfgpanel_textview_more_text) {
			TextView text = ((TextView) layout
					.findViewById(R.id.textview));

			text.setText(props.optString("text", "(msg)"));
			return true;
		}

		return false;
	}
	
	
 
	@Override
	protected void onMenuClick(int menuID) {
		switch (menuID) {
		case MENUITEM_UPLOADRAWDATA:{
			_supportHandler.post(_task_upload);			
		}break;
		}
	}	
	public Runnable _task_upload = new Runnable() {
		
		@Override
		public void run() {
			ICruzplusService iRemote = getIService();
			
			
			try {
				
				// With no bound service, the user is asked to leave the screen and open it again.
				if (iRemote == null) {
					AppHelper.showSafeAlertDialog(
							_this, "'알림",
							"화면을 빠져나간후 다시 실행해 주세요"
					);
					return;
				}
				

				iRemote.getVehicleProperty("vdata", "drvstart");
				// request a full vehicle data sync
				iRemote.requestService(18, null);
				String data = null;
				// Reads the latest full sync result five times and sleeps one second after each
				// null read, so a sync that never arrives costs about five seconds.
				for(int i = 0;i < 5;i++){
					data = iRemote.getLastReceivedVehicleFullQuerySyncData();
					if (data == null){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Still null after the last read, so the alert tells the user the engine is off or
				// communication failed.
				if (data == null){
					AppHelper.showSafeAlertDialog(_this, "'알림","차량이 시동이 꺼져 있거나 통신에 실패 하였습니다. 다시 시도 바랍니다.");
					return;
				}

				
				JSONObject params = new JSONObject();
				
				try {
					// The raw data must parse as a JSON object; a parse failure falls into the
					// catch below and is reported as a failed request.
					params.put("usersession", _geniesessionID)
					.put("vehicleid", _vehicleID).put("rawdata", new JSONObject(data));
					
					JSONObject cmd = new JSONObject().put("ver", "JN1.1").put(
							"reqid", "psdump").put("params", params);
					
					// Any exception from this HTTPS call is caught below; a completed call shows
					// the success alert, whose callback finishes the activity.
					GenieMethodInvokeHelper.invokeJSONMethod("https://" + _queryURL
							+ "/v21/support.json.jsp", cmd);
					
					AppHelper.showSafeAlertDialog(_this,
							"'알림",
							"진단 요청이 완료 되었습니다.",
							new Runnable() {
								
								@Override
								public void run() {
									finish();
								}
							});
					
				} catch (Exception e) {
					AppHelper.showSafeAlertDialog(_this,
							"'알림",
							"진단 요청에 실패 하였습니다." ,
							new Runnable() {
								
								@Override
								public void run() {
									finish();
								}
							});
					
				}
				
			} catch (RemoteException e1) {
				
				// A RemoteException from any service call above ends in the same leave-and-reopen
				// alert.
				AppHelper.showSafeAlertDialog(
						_this, "'알림",
						"화면을 빠져나간후 다시 실행해 주세요"
				);
				
				return;
			}
		}
	};
}
