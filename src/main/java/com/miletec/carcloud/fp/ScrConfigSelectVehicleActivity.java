/*
 * Lets the user pick one vehicle from a list passed in the launching Intent and returns the chosen
 * vehicle id to the caller. onCreate parses the "params" extra and copies each entry's vehicleid
 * and vehiclename into _vehicleList as vehicleid and name. onRequestUpdateContents builds a title
 * row plus one clickable row per vehicle, using the vehicle's index in _vehicleList as its menuID.
 * onMenuClick maps that index back to the entry, sets RESULT_OK with a "confirmID" extra and
 * finishes.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigSelectVehicleActivity extends ScrConfigCommonActivity {

	static final int MENUITEM_LANGUAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setManualStartService(true);
		
		Bundle parms = getIntent().getExtras();
		if (parms != null) {

			
			try {
				// The extra holds a JSON string with a "vehicles" array; if the array is missing,
				// _vehicleList stays null, and a bad element partway through leaves it partly
				// filled.
				JSONObject json = new JSONObject(parms.getString("params"));
				JSONArray vehicles = json.getJSONArray("vehicles");
			
			
			
				_vehicleList = new JSONArray();
			
				for (int i = 0; i < vehicles.length(); i++) {
					JSONObject vobj = vehicles.getJSONObject(i);
				
					// optString turns a missing field into an empty string, so every stored entry
					// has both keys.
					_vehicleList.put(new JSONObject().put("vehicleid", vobj.optString("vehicleid")).put("name", vobj.optString("vehiclename")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}

	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.cfg_menuname_select_vehicle);
	}

	/**
	 * Null when there were no extras or the array could not be read; the row loop below treats
	 * null as an empty list.
	 */
	JSONArray _vehicleList;
	

	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> list) {
		try {

			if (list.size() == 0) {

				
				list.add(buildListItem(new JSONObject()
						.put("viewtype", "title")
						.put("viewid", R.layout.cfgpanel_category)
						.put("title", getString(R.string.cfg_selectvehicle_title))
						));
				
				
				// Row i carries menuID i, which onMenuClick uses as an index back into
				// _vehicleList; for example, the third vehicle gets menuID 2.
				for (int i = 0; _vehicleList != null && i < _vehicleList.length(); i++) {
					JSONObject vobj = _vehicleList.getJSONObject(i);
					
					list.add(buildListItem(new JSONObject()
					.put("viewtype", "item")
					.put("viewid", R.layout.cfgpanel_item)
					.put("title", vobj.optString("name"))
					.put("status", null)
					.put("menuID",i)
					.put("enable_description", false)
					.put("enable_headicon", false)
					.put("status_icon", false)
					.put("enable_status", false)
					));
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService remote) {
		super.onResumeOnCZRemote(remote);
		// The rows are built only on the first pass after the service is bound, so this refresh
		// does not rebuild them.
		notifyContentsUpdated();
	}

	@Override
	protected void onMenuClick(int menuID) {
		// Negative ids are ignored.
		if (menuID < 0) return;
		
		JSONObject vobj = _vehicleList.optJSONObject(menuID);
		
		
		Intent data = new Intent();
		// The caller reads the picked vehicle id from the "confirmID" extra.
		data.putExtra("confirmID", vobj.optString("vehicleid"));
		setResult(RESULT_OK, data);
		
		finish();
		
	}

	

}
