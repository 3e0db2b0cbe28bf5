/*
 * Shows a settings screen with a title row and one text row that holds the privacy policy text
 * fetched from the server. When the remote service is bound, onResumeOnCZRemote reads the session
 * and vehicle values, refreshes the list and, while _policy is still null, posts
 * _task_loadContents to the support handler. That task calls the "rules" web method, stores its
 * "privacy" string in _policy and refreshes again. onRequestUpdateContents builds the rows on the
 * first pass and afterwards only rewrites the text row's "text" property, which
 * onAfterListItemViewInflated copies into the TextView.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigPrivacyPolicyActivity extends ScrConfigCommonActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Enabled here because onResumeOnCZRemote posts _task_loadContents to _supportHandler.
		enableSupportHandler();
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.cfg_account_view_privacypolicy);
	}

	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> list) {
		try{

			// An empty list means the first build, so both rows are created once; the text row
			// shows the empty string resource until _policy arrives.
			if (list.size() == 0){
				list.add(buildListItem(new JSONObject()
				.put("viewtype", "title")
				.put("viewid", R.layout.cfgpanel_category)
				.put("title", getString(R.string.cfg_account_view_privacypolicy_title))
			));
			
				list.add(buildListItem(new JSONObject()
				.put("viewtype", "text")
				.put("viewid", R.layout.cfgpanel_textview_more_text)
				.put("text", _policy != null ? _policy : getString(R.string.empty))
				.put("itemID", ITEM_PRIVACYPOLICY)
			));
			
				
			}else{
				// Later refreshes touch only the text row tagged ITEM_PRIVACYPOLICY, and only once
				// _policy is set, so a failed load keeps the placeholder.
				for (int i = 0; i < list.size(); i++) {
					JSONObject props = list.get(i).getPropObj();
					if (!props.optString("viewtype","").equals("text")) continue;
					int itemID = props.optInt("itemID");
					
					if (itemID == ITEM_PRIVACYPOLICY && _policy != null){
						props.put("text", _policy);
					}
					
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onAfterListItemViewInflated(View listItemLayout,
			View layout, JSONObject props, int itemIndex)
			throws JSONException {
		// The base class gets the first chance to bind the row, and a true result means it already
		// handled the view.
		if (super.onAfterListItemViewInflated(listItemLayout, layout, props,
				itemIndex)) {
			return true;
		}

		int viewid = props.optInt("viewid");

		// Only the long-text layout is bound here; "(msg)" would appear only for a row with no
		// "text" property, and the builder above always sets one.
		if (viewid == R.layout.cfgpanel_textview_more_text) {
			TextView text = ((TextView) layout
					.findViewById(R.id.textview));

			text.setText(props.optString("text", "(msg)"));
			return true;
		}

		return false;
	}

	/**
	 * Must match the itemID put on the text row; it is the only row that carries an itemID.
	 */
	private static final int ITEM_PRIVACYPOLICY = 1;

	private String _geniesessionID;
	private String _vehicleID;

	/**
	 * Stays null until a server load succeeds; it gates both the request in onResumeOnCZRemote and
	 * the text refresh.
	 */
	private String _policy;
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService remote) {
		super.onResumeOnCZRemote(remote);
		
		try{
			// Prefers the synced "geniesession" value, falls back to "usersession", and ends at
			// null if neither is set.
			_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(
					remote,
					"geniesession",
					CarCloudAppSupporter.getSyncedUserStringPropValue(remote,
							"usersession", null));
			_vehicleID = remote.getSyncedServerStringProperty("vehicle",
					"vehicleid");
			

			notifyContentsUpdated();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Sits outside the try, so a failure while reading the session values still starts the
		// load; once a load succeeds, later resumes send no request.
		if (_policy == null){
			_supportHandler.post(_task_loadContents);
		}
	}
	
	
	public Runnable _task_loadContents = new Runnable() {

		@Override
		public void run() {
			ICruzplusService service = getIService();
			
			JSONObject json;
			try {
				try {
					showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);
					JSONObject rules_def = new JSONObject();
					// Sends an empty parameter object; the reply needs a "rules" object with a
					// "privacy" string, otherwise a JSONException leads to the bad-format alert.
					json = CZWebMethodLib.invokeJSONMethod(service, "rules", rules_def);
					JSONObject rules = json.getJSONObject("rules");
					_policy = rules.getString("privacy");
					notifyContentsUpdated();
				}finally{
					// the loading dialog is closed before any error dialog is shown
					cancelSafeLoadingDialog();
				}
			
			} catch (JSONException e) {
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), getString(R.string.alarmdlg_bad_format));
			
			} catch (CZWebMethod.InvokeFailException e) {
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_err), getString(R.string.alarmdlg_failt_to_comm_server));
			
			}
			
		}
	};
	
}
