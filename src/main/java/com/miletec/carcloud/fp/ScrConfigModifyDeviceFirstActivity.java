/*
 * Builds a settings screen listing the paired device's type, code name, serial and firmware
 * version, plus a start row that opens the next re-setup screen. On each resume through the remote
 * service it rereads the device name, serial and version and refreshes the list. It reads the
 * session, vehicle id and query address only while _first is set. For devices whose name starts
 * with CZ and whose version is above 250, it posts a task on _supportHandler. That task asks a
 * firmware info endpoint for the latest version and inserts or updates an "update" row saying
 * whether newer firmware exists. Returning from the firmware update screen rereads the version and
 * reruns that check.
 */
package com.miletec.carcloud.fp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigModifyDeviceFirstActivity extends ScrConfigCommonActivity {
	private String TAG = getClass().getName().substring(getClass().getName().lastIndexOf("."));
	private static final boolean trace = false;

	private String _deviceName;
	private String _deviceSerial;
	/**
	 * Firmware version as an integer in hundredths, so 253 is shown as "2.53".
	 */
	private int _currentDeviceVer;
	private String _geniesessionID;
	private String _vehicleID;
	private String _queryUrl;
	/**
	 * Data object from the last firmware info reply whose rescode was 0; its ver is compared with
	 * _currentDeviceVer.
	 */
	private JSONObject _firmInfo;
	/**
	 * Menu IDs are stored as menuID in a row's JSON and compared in onMenuClick.
	 */
	private static final int MENUITEM_START = 1;
	private static final int MENUITEM_UPDATECHECK = 2;
	private static final int MENUITEM_SCANNER_EXTRA_SETTING = 3;

	private static final int ACTIVITY_RESULT_REQCODE_FIRMUPDATE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// _supportHandler is posted to later, in onResumeOnCZRemote and onActivityResult.
		enableSupportHandler();
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.cfg_menuname_recfg_device);
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iservice) {
		super.onResumeOnCZRemote(iservice);

		try {
			// geniesession is read with userSession as its default, so a missing genie session
			// falls back to the user session.
			if (_first) {
				String userSession = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "usersession", null);
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "geniesession", userSession);
				_vehicleID = iservice.getSyncedServerStringProperty("vehicle", "vehicleid");
				_queryUrl = iservice.getCfgStringProperty("cfg.query_addr");
			}
			_deviceName = iservice.getSyncedServerStringProperty("vehicle","dname");
			_deviceSerial = iservice.getSyncedServerStringProperty("vehicle", "devserial");
			// parseInt throws on a null or non-numeric value; the catch then leaves
			// _currentDeviceVer at its earlier value (0 before any read), and the list is still
			// refreshed below.
			_currentDeviceVer = Integer.parseInt(iservice.getSyncedServerStringProperty("vehicle","dver"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyContentsUpdated();
		// The firmware check needs both a CZ name and a version above 250: 251 (2.51) qualifies,
		// 250 does not, and a null name never does.
		if (_currentDeviceVer > 250 && _deviceName != null && _deviceName.startsWith("CZ")) {
			_supportHandler.post(_check_update_firm_version_task);
		}
	}
	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> items) {
		try {
			// A filled list is not rebuilt; only the firm_version row's status is rewritten, e.g.
			// 253 becomes "2.53". This relies on findItem finding the row with that id.
			if (items.size()!=0) {
				FreeJSonFormListAdapter.Item firmVerItem = findItem("id", "firm_version");
				JSONObject item_obj = firmVerItem.getPropObj();
				item_obj.put("status", String.format("%.2f", _currentDeviceVer/100d));
				return;
			}
			String deviceModelType = _deviceName;
			// With no device name, the rows show CZ3000, which selects the prime label; any other
			// name selects the intensive label.
			if(_deviceName == null) {
				deviceModelType = "CZ3000";
			}

			items.add(this.buildListItem(
					new JSONObject()
							.put("viewtype", "title")
							.put("viewid", R.layout.cfgpanel_category)
							.put("title", getString(R.string.cfg_modifydevicefirst_category_deviceinfo))
			));

			items.add(this.buildListItem(
							new JSONObject()
									.put("viewtype", "item")
									.put("viewid", R.layout.cfgpanel_item)
									.put("title", getString(R.string.cfg_modifydevicefirst_devicetype))
									.put("status", deviceModelType.equals("CZ3000")?getString(R.string.devname_prime): getString(R.string.devname_intensive) )
									.put("enable_click", false)
									.put("enable_description", false)
									.put("enable_headicon", false)
			));
			items.add(this.buildListItem(
						new JSONObject()
								.put("viewtype", "item")
								.put("viewid", R.layout.cfgpanel_item)
								.put("title", "코드명")
								.put("status", deviceModelType)
								.put("enable_click", false)
								.put("enable_description", false)
								.put("enable_headicon", false)
			));

			items.add(this.buildListItem(
					new JSONObject()
							.put("viewtype", "item")
							.put("viewid", R.layout.cfgpanel_item)
							.put("title", getString(R.string.serial))
							.put("status", this._deviceSerial)
							.put("enable_click", false)
							.put("enable_description", false)
							.put("enable_headicon", false)
			));






			String firmVerStatus = null;
                        try {
                            firmVerStatus = String.format("%.2f", _currentDeviceVer/100d);
                        } catch(Exception x) {
                            firmVerStatus = "unknown";
                        }
			// The id lets later refreshes and the firmware check locate this row through findItem.
			items.add(this.buildListItem(
					new JSONObject()
							.put("viewtype", "item")
							.put("id", "firm_version")
							.put("viewid", R.layout.cfgpanel_item)
							.put("title",getString(R.string.firmversion))
							.put("status", firmVerStatus)
							.put("enable_click", false)
							.put("enable_description", false)
							.put("enable_headicon", false)
			));
	        // Its menuID is the value onMenuClick compares to open the second screen.
	        items.add(this.buildListItem(
	        		new JSONObject()
	        				.put("viewtype", "item")
	        				.put("viewid", R.layout.cfgpanel_item)
	        				.put("title", getString(R.string.cfg_modifydevice_start))
	        				.put("menuID", MENUITEM_START)
			                .put("enable_description", false)
							.put("enable_headicon", false)
	        				.put("enable_status", false)
			                .put("enable_click", false)
	        				.put("next_icon", true)
	        ));

			items.add(this.buildListItem(
	        		new JSONObject()
	        				.put("viewtype", "text")
	        				.put("viewid", R.layout.cfgpanel_textview_more_text)
	        				.put("text", getString(R.string.cfg_modifydevicefirst_desc1))
	        ));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected void onMenuClick(int nMenuID) {
        // MENUITEM_UPDATECHECK starts the update screen for a result, so that onActivityResult can
        // reread the version; the other two IDs start their screens without one.
        if(nMenuID == MENUITEM_START) {
    		Intent intent = new Intent(getApplicationContext(), ScrConfigModifyDeviceSecondActivity.class);
	        startActivity(intent);
        } else if(nMenuID == MENUITEM_UPDATECHECK) {
			Intent intent = new Intent(getApplicationContext(), ScrConfigModifyDeviceFirmUpdateActivity.class);
			startActivityForResult(intent,ACTIVITY_RESULT_REQCODE_FIRMUPDATE);
		} else if(nMenuID == MENUITEM_SCANNER_EXTRA_SETTING) {
			Intent intent = new Intent(getApplicationContext(), ScrConfigModifyScannerExtraSettingActivity.class);
			startActivity(intent);
		}
    }
    boolean _first = true;
    
	@Override  
	public boolean onAfterListItemViewInflated(View parentView, View itemView, JSONObject propObj, int itemIndex) throws JSONException {
		// When the base class has already handled the view, it returns true and nothing more is
		// done here.
		if(super.onAfterListItemViewInflated(parentView, itemView, propObj, itemIndex)) return true;

		int viewLayoutId = propObj.optInt("viewid");



		// The update row, added later by the firmware check, slides in from the left each time its
		// view is inflated.
		if(propObj.optString("id", "").equals("update")) {
			itemView.startAnimation(AnimationUtils.loadAnimation(_this, android.R.anim.slide_in_left));
		}
		
		// Text rows fill R.id.textview from the text property and show "(msg)" when it is absent.
		if(viewLayoutId == R.layout.cfgpanel_textview_more_text) {
			TextView textView = (TextView) itemView.findViewById(R.id.textview);
			String text = propObj.optString("text", "(msg)");
			textView.setText(text);
			return true;
		}
        return false;
	}


	private  Runnable _check_update_firm_version_task = new Runnable() {
		@SuppressLint("DefaultLocale")
		@Override
		public void run() {
			JSONObject ret;
			try {
				long startTime = System.currentTimeMillis();
				// Sends the fixed model name intensive_x1 together with the device code name,
				// integer version, session and vehicle id to firmware.json.jsp on the configured
				// query address.
				ret = InvokeUtils.invokeJSONMethod("https://"+_queryUrl+"/res/firmware.json.jsp", new JSONObject()
						.put("reqid", "info")
						.put("params", new JSONObject()
								.put("modelname", "intensive_x1")
								.put("codename", _deviceName)
								.put("ver", _currentDeviceVer)
								.put("usersession", _geniesessionID)
								.put("vehicleid", _vehicleID))
									);

		    		// A rescode of 0 is taken as success. Only then is the data object kept in
		    		// _firmInfo.
		    		if (ret!=null && ret.optInt("rescode") == 0) {
		    			ret = ret.optJSONObject("data");
		    			_firmInfo = ret; // 해당 코드명의 펌웨어 버전
		    			// Only a reply whose code matches the current device name changes the
		    			// list.
		    			if (_deviceName.equals(ret.optString("code"))){
			    			FreeJSonFormListAdapter.Item item = findItem("id","update");
			    		    if(item==null) {
								// A reply faster than 500 ms waits out the rest, so the row
								// appears no sooner than 500 ms after the request began; for
								// example, a 120 ms reply sleeps 380 ms.
								if ((System.currentTimeMillis()-startTime)<500) {
									try {
										Thread.sleep(500-(System.currentTimeMillis()-startTime));
									} catch (Exception e) {
									}
								}
								JSONObject json = new JSONObject()
										.put("viewtype", "item")
										.put("id", "update")
										.put("viewid", R.layout.cfgpanel_item)
										.put("title", getString(R.string.cfgitem_firm_updatecheck))
										.put("enable_status", true)
										.put("enable_description", false)
										.put("enable_headicon", false)
										.put("next_icon", true);
								FreeJSonFormListAdapter.Item listItem = buildListItem(json);
								// An update is offered only when the server's ver is greater. For
								// example, device 253 and server 260 show "2.60 업데이트 가능", and the
								// row becomes clickable with MENUITEM_UPDATECHECK.
								if (_currentDeviceVer<_firmInfo.optInt("ver")) {
									json.put("status", String.format("%.2f 업데이트 가능", _firmInfo.optDouble("ver")/100, 0))
											.put("menuID", MENUITEM_UPDATECHECK)
											.put("enable_click", true);
								} else {
									json.put("status", String.format("최신 상태입니다."))
											.put("enable_click", false)
											.put("next_icon", false);
								}

								// Index 4 places the row after the serial row and before the
								// firmware version row, pushing that row to index 5. The list
								// needs at least four items here, or add throws and the outer
								// catch ends the task.
								_contentsList.add(4,listItem);
								_contentsAdapterList.safeNotifyDataSetChanged();
						    } else {
						    	JSONObject item_obj = item.getPropObj();
								if (_currentDeviceVer<_firmInfo.optInt("ver")) {
									item_obj.put("status", String.format("%.2f 업데이트 가능", _firmInfo.optDouble("ver")/100, 0))
											.put("menuID", MENUITEM_UPDATECHECK)
											.put("enable_click", true);
								} else {
									// Removing menuID keeps an up-to-date row from still carrying
									// the update menu ID from an earlier check.
									item_obj.remove("menuID");
									item_obj.put("status", String.format("최신 상태입니다."))
											.put("enable_click", false)
											.put("next_icon", false);
								}

						    	_contentsAdapterList.safeNotifyDataSetChanged();
						    }
		    			}

		    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the update screen closes, the version is reread and the check is reposted whatever
		// resultCode is; without a service nothing is refreshed.
		if(requestCode==ACTIVITY_RESULT_REQCODE_FIRMUPDATE) {
			if (getIService()!=null) {
				try {
					_currentDeviceVer = Integer.parseInt(getIService().getSyncedServerStringProperty("vehicle","dver"));
					notifyContentsUpdated();
					_supportHandler.post(_check_update_firm_version_task);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
