/*
 * Builds the settings screen for the vehicle's fuel tank size. Rows show the vehicle name and fuel
 * type, which fuel readings the last synced vehicle data supports, and the capacity from the
 * vehicle spec. A manual-input toggle controls a child row that holds a user-entered tank size.
 * onResumeOnCZRemote loads the fuel name once and asks for a contents update. The toggle handler
 * and the tank-size dialog both write the config, run the "restruct_vdata" backend function, save
 * the config and then refresh the adapter, in that order.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.OilPriceHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScrConfigInputTirePosActivity extends ScrConfigCommonActivity {
	/**
	 * Set only after a load in onResumeOnCZRemote succeeds, so a failed load is retried on the
	 * next resume.
	 */
	boolean _loaded = false;
	/**
	 * Read only when the rows are first built, so it shows "unknown" if the list is built before
	 * onResumeOnCZRemote has loaded it.
	 */
	private String _fuelName = "unknown";
	private String _geniesessionID;
	private String _vehicleID;
	/**
	 * Stays 0 when no vehicle id is synced, and the name lookup then uses 0.
	 */
	private int _fueltype;
	
	/**
	 * Stored as "menuID" on the tank-size row and matched in onMenuClick to open the input dialog.
	 */
	static final int MENUITEM_FUELTANKSIZE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		_activityTitle = getString(R.string.cfg_menuname_input_tirepos);
		super.onCreate(savedInstanceState);
		enableSupportHandler();
	}


	
	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList) {
		try {
			int iCnt = 0;

			// Rows are built only when the list is empty; on later calls the loop below leaves
			// every item unchanged.
			if (contentsList.size() == 0) {
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "title").put("viewid", R.layout.cfgpanel_category)
						.put("title", getString(R.string.cfg_fueltanksize_title))));
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item)
						.put("title", getString(R.string.cfg_fuelprice_vehicle))
						.put("status", String.format("%s", getIService().getSyncedServerStringProperty("vehicle", "vehiclename")))
						.put("enable_description", false).put("enable_headicon", false).put("enable_click", false)));
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item)
						.put("title", getString(R.string.cfg_fuelprice_oiltype))
						.put("status", _fuelName)
						.put("enable_description", false).put("enable_headicon", false).put("enable_click", false)));
	

				
				// Describe which fuel data the vehicle reports, based on the last synced vehicle data
				{
					String vehStatStr = getIService().getLastReceivedVehicleSyncData();
					
					// A missing sync string or a missing "voem" object leaves vehVOEMDataObj null,
					// which is then treated as no device connection.
					JSONObject vehDataObj = vehStatStr != null ? (new JSONObject(vehStatStr)) : null;
					JSONObject vehVOEMDataObj = vehDataObj != null ? vehDataObj.optJSONObject("voem") : null;
					
					// optInt returns 0 for a missing key, so an absent support flag counts as
					// unsupported; only an exact 1 sets the flag.
					int vehFuelTankLevelFlag = (vehVOEMDataObj != null) && vehVOEMDataObj.optInt("spt_fueltnk_lv") == 1 ? 1 : 0;
					int vehFuelTankAmountFlag =  (vehVOEMDataObj != null) && vehVOEMDataObj.optInt("spt_fueltnk_amt") == 1 ? 1 : 0;
					boolean bNoConnection = vehVOEMDataObj == null;
					StringBuilder vehFuelTankInfoStrBuilder = new StringBuilder();
				

					// Cases: no "voem" data gives the connection notice; amount=1 and level=1
					// gives two lines joined by "\n"; both 0 gives the "unavailable" text alone.
					if (bNoConnection) {
						vehFuelTankInfoStrBuilder.append("장치와 먼저 연동 필요");
					}else {
					
						if (vehFuelTankAmountFlag == 1) {
							vehFuelTankInfoStrBuilder.append("유류잔량 리터(ℓ)");
						}
						
						if (vehFuelTankLevelFlag == 1) {
							if (vehFuelTankInfoStrBuilder.length() > 0) {
								vehFuelTankInfoStrBuilder.append("\n");
							}							
							vehFuelTankInfoStrBuilder.append("유류잔량 레벨(％)");
						}
						
						if (vehFuelTankAmountFlag == 0 && vehFuelTankLevelFlag == 0) {
							vehFuelTankInfoStrBuilder.append("유류잔량 취득불가");
						}
					}
										
					contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item)
							.put("title", "유류정보 취득 데이터")
							.put("enable_description", false).put("enable_headicon", false)
							.put("value", vehFuelTankInfoStrBuilder.toString())));
					
					
					String vspecStr = getIService().getSyncedServerStringProperty("vehicle", "vspec");
					JSONObject vspecDataObj = vspecStr != null ? (new JSONObject(vspecStr)) : null;
					JSONObject specObj = vspecDataObj != null ? vspecDataObj.optJSONObject("spec") : null;
					
					// Falls back to 0 when the spec or the key is missing, so the row then reads
					// "0.0 ℓ"; a capacity of 55 is shown as "55.0 ℓ".
					double ftnk_capacity = specObj != null ? specObj.optDouble("ftnk_capacity", 0) : 0;
					contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item)
							.put("title", "등록된 탱크크기")
							.put("enable_description", false).put("enable_headicon", false)
							.put("value", String.format("%.1f ℓ", ftnk_capacity))));
					
				}
				
				
				// Toggle state 0 or 1; it also decides below whether the tank-size child row
				// starts enabled.
				int bManual_update = getIService().getCfgIntProperty("cfg.fueltanksize.manual_update");
				
				
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.cfgpanel_toggle_onoff)
						.put("title", getString(R.string.cfg_fuelprice_manualinput))
						.put("value", bManual_update)
						.put("propid", "cfg.fueltanksize.manual_update")
						.put("enable_description", false)));
				
				String user_tank_str = getIService().getCfgStringProperty("cfg.fueltanksize.user");	
				// With no stored size, the row shows "0.0" and nothing is written to the config
				// here.
				if(user_tank_str == null){
					user_tank_str = "0.0";
				}
				// "parentid" links this row to the toggle so enableChildItem can switch it; it
				// starts enabled only when the toggle value is exactly 1.
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_sub_item)
						.put("title", getString(R.string.cfg_fueltanksize_item_title))
						.put("menuID", MENUITEM_FUELTANKSIZE)
						.put("enable_description", false).put("enable_headicon", false)
						.put("value", user_tank_str)
						.put("propid", "cfg.fueltanksize.user")
						.put("parentid", "cfg.fueltanksize.manual_update")
						.put("enable",  bManual_update == 1)
						.put("next_icon", true)));
				
				
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "desc").put("viewid", R.layout.cfgpanel_desc)						
						.put("desc", "유류정보가 취득되고,유류잔량이 레벨(%)로만 표시되는 차량의 경우 유류탱크 크기를 입력하면 리터(ℓ)로 바뀌어 표시됩니다.")));

			} else {
				for (iCnt = 0; iCnt < contentsList.size(); iCnt++) {
					JSONObject itemObj = contentsList.get(iCnt).getPropObj();
	
					if (itemObj.optString("viewtype", "").equals("item")) {
						String propID = itemObj.optString("id", "");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



	@Override
	protected void onItemClick(int position, JSONObject infoObj) {
		super.onItemClick(position, infoObj);
		String propID = infoObj.optString("propid");
		
		if (propID == null)
			return;
		
		
		// Only the toggle row is handled here; clicks on other rows do nothing beyond the base
		// handler.
		if (propID.equals("cfg.fueltanksize.manual_update")) {
			try {				
				// Flips the row's value: 0 becomes 1, and any other value becomes 0.
				int new_value = infoObj.optInt("value") == 0 ? 1 : 0;
				infoObj.put("value", new_value);
				getIService().setCfgIntProperty("cfg.fueltanksize.manual_update", new_value);
				
				if (new_value == 0) {
					enableChildItem("cfg.fueltanksize.manual_update", false);
				} else {
					enableChildItem("cfg.fueltanksize.manual_update", true);
					// Turning manual input on seeds the user size with "0.0" when none is stored,
					// so the child row has a value to edit.
					String current_value = getIService().getCfgStringProperty("cfg.fueltanksize.user");
					if (current_value == null) {
						getIService().setCfgStringProperty("cfg.fueltanksize.user", "0.0");
					}
				}
				
				// Vehicle data is rebuilt after the config change, then the config is saved and
				// the list redrawn with the row's new value.
				CarCloudAppSupporter.runBackendAppFun(getIService(), "restruct_vdata", null);
				CarCloudAppSupporter.saveCfg(getIService());				
				_contentsAdapterList.notifyDataSetChanged();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	

	@Override
	protected void onMenuClick(int menuID) {
		if (menuID == MENUITEM_FUELTANKSIZE)
			onClickFuelTankSize();		
		return;
	}

	
	public void onClickFuelTankSize() {
		LinearLayout layout = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input, null);	

		TextView textview = (TextView)layout.findViewById(R.id.textview);
		
		if (textview != null) {
			textview.setText(getString(R.string.cfg_fueltanksize_dlg_subtitle));
		}
		
		final EditText edittext = (EditText) layout.findViewById(R.id.edittext);
		
		try {
			String userTankSize = getIService().getCfgStringProperty("cfg.fueltanksize.user");
			// Prefills the field with the stored size, or leaves it empty when none is stored.
			edittext.setText(userTankSize);
			

			AlertDialog dlg = new AlertDialog.Builder(_this)
			.setTitle(getString(R.string.cfg_fueltanksize_item_title))
			.setCancelable(false)
			.setView(layout)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
						EditText currEdittext = (EditText) ((AlertDialog) dialog).findViewById(R.id.edittext);

						String newTankSize = currEdittext.getText().toString().trim();
						
						// The keyboard is hidden before validation, so it is also gone when the
						// notice below is shown.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(currEdittext.getWindowToken(), 0);

						
						// Blank or whitespace-only input shows a notice and stores nothing; the
						// dialog has already closed at this point.
						if (newTankSize.length() == 0) {
							AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_input_fueltank));
							return;
						}
						else {
							
							boolean bInputError = false;
							
							// the tank size must be a valid number
							try {
								// The parse only checks the format; the trimmed text itself is
								// stored, so "60" is saved as "60", not "60.0".
								double input_tank_size = Double.parseDouble(newTankSize);							

							} catch (NumberFormatException ex) {

								bInputError = true;
							}

							if(bInputError) {
								AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_input_fueltank));
								return;
							}
							
							
						}

						try {
							// The config is written first, then the "cfg.fueltanksize.user" row
							// gets the same text so the list matches without being rebuilt.
							getIService().setCfgStringProperty("cfg.fueltanksize.user", newTankSize);
							JSONObject itemObj = findJSONObjectByPropID("cfg.fueltanksize.user");
							
							itemObj.put("value", newTankSize);
							CarCloudAppSupporter.runBackendAppFun(getIService(), "restruct_vdata", null);
							CarCloudAppSupporter.saveCfg(getIService());
							_contentsAdapterList.notifyDataSetChanged();
						} 
						catch (Exception ex){
							ex.printStackTrace();
						}			

					   
					}
				}
			)
			.setNegativeButton(getString(R.string.cancel), null).create();
			dlg.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Linear scan of _contentsList that returns the first row whose "propid" equals PropID, or
	 * null when none matches. PropID must be non-null.
	 */
	public JSONObject findJSONObjectByPropID(String PropID) {
		int iCnt = 0;
		for (iCnt = 0; iCnt < _contentsList.size(); iCnt++) {
			JSONObject infoObj = _contentsList.get(iCnt).getPropObj();
			
			String propid = infoObj.optString("propid");
			if (PropID.equals(propid))
				return infoObj;
		}
		return null;
	}

	
	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		if (!_loaded) {
			try {
				// Uses the "geniesession" value, falls back to "usersession", and uses null when
				// neither is set.
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null)); 
				_vehicleID = iService.getSyncedServerStringProperty("vehicle", "vehicleid");

				if (_vehicleID != null) {
					// A null or non-numeric fuel type throws here; the catch then leaves _loaded
					// false, so the load runs again on the next resume.
					_fueltype = Integer.parseInt(iService.getSyncedServerStringProperty("vehicle", "fueltype"));
				}

				// The fuel name is looked up in the language of the app locale.
				_fuelName = OilPriceHelper.getOilName(_fueltype, getAppLocale().getLanguage());
				_loaded = true;
				// Requests a contents update once the loaded values are set.
				notifyContentsUpdated();
			} catch (Exception ex) {
				ex.printStackTrace();
			}		
		}
	}

	
	
}
