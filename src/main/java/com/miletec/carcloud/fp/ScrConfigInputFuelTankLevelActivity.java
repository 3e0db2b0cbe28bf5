/*
 * Builds a settings screen for the vehicle's fuel tank size. The first content request fills an
 * empty list with these rows: the vehicle name, the fuel name, which fuel-remaining readings the
 * synced "voem" data supports, the server-registered tank capacity, a manual-input toggle and a
 * user tank-size row. onResumeOnCZRemote loads the fuel type once, resolves _fuelName and asks for
 * a refresh. Flipping the toggle or confirming the size dialog writes the "cfg.fueltanksize.*"
 * properties through the service, then runs the backend "restruct_vdata" function, saves the
 * config and redraws the list. The size row is tied to the toggle by its "parentid", so the toggle
 * enables or disables it.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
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
import com.miletec.carcloud.utils.OilPriceHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScrConfigInputFuelTankLevelActivity extends ScrConfigCommonActivity {

	/**
	 * Becomes true once onResumeOnCZRemote has read the vehicle data, so that loading runs only on
	 * the first successful resume.
	 */
	boolean _loaded=false;
	private String _geniesessionID;
	private String _vehicleID;
	/**
	 * Fuel type code parsed from the server's "fueltype" vehicle property; it stays 0 when no
	 * vehicle id is synced.
	 */
	private int _fueltype;
	private String _fuelName="unknown";
	
	/**
	 * Menu id carried by the tank size row; onMenuClick routes it to the input dialog.
	 */
	static final int MENUITEM_FUELTANKSIZE=1;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		_activityTitle=getString(R.string.cfg_menuname_input_ftanksize);
		super.onCreate(savedInstanceState);
		
		this.enableSupportHandler();
	}

	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList) {		
		try{
			// Rows are built only when the list is empty; on later calls the existing rows are
			// walked but none of them is changed.
			if(contentsList.size()==0){

				contentsList.add(buildListItem(new JSONObject().
						put("viewtype","title").
						put("viewid",R.layout.cfgpanel_category).
						put("title", this.getString(R.string.cfg_fueltanksize_title))
						));					
							
				contentsList.add(buildListItem(new JSONObject().
						put("viewtype", "item").put("viewid", R.layout.cfgpanel_item).
						put("title", this.getString(R.string.cfg_fuelprice_vehicle)).
						put("status", String.format("%s",getIService().getSyncedServerStringProperty("vehicle", "vehiclename") )).
						put("enable_description", false).
						put("enable_headicon", false).put("enable_click", false)
						));
				
				
				contentsList.add(buildListItem(new JSONObject().
						put("viewtype", "item").put("viewid", R.layout.cfgpanel_item).
						put("title", this.getString(R.string.cfg_fuelprice_oiltype)).
						put("status", _fuelName).
						put("enable_description", false).
						put("enable_headicon", false).put("enable_click", false)
						));
				
				/** 유류정보 취득 */
				String vehicleSyncData = getIService().getLastReceivedVehicleSyncData();
				JSONObject vehicleObj = null;
				// Each lookup tolerates a missing level: no sync data, or no "voem" object, leaves
				// voemObj null.
				if(vehicleSyncData != null)
					vehicleObj = new JSONObject(vehicleSyncData);
				JSONObject voemObj = null;
				if(vehicleObj != null)
					voemObj = vehicleObj.optJSONObject("voem");
				int levelSupported =0;
				int amountSupported =0;
				// A capability counts only when its flag equals 1; a missing key gives optInt's 0.
				if(voemObj != null && voemObj.optInt("spt_fueltnk_lv") ==1 )
					levelSupported=1;
				if(voemObj != null && voemObj.optInt("spt_fueltnk_amt") ==1 )
					amountSupported=1;
				
						
				boolean required = false;
				// A null voemObj means no device data has been synced, so the summary shows only
				// the link-required notice instead of capability lines.
				if(voemObj == null)
					required =true;
				
				StringBuilder summary_sb = new StringBuilder();
				if(required)
					summary_sb.append("장치와 먼저 연동 필요");
				else {
					// Example: both flags 1 gives the litres line, a newline, then the level line;
					// both flags 0 gives the not-available notice.
					if(amountSupported ==1 ) summary_sb.append("유류잔량 리터(ℓ)");
					if(levelSupported ==1 ){
						if(summary_sb.length() >0) summary_sb.append("\n");
						summary_sb.append("유류잔량 레벨(％)");
					}
					if(amountSupported ==0 && levelSupported ==0 ){
						summary_sb.append("유류잔량 취득불가");
					}
				}
				
				contentsList.add(buildListItem(new JSONObject().
						put("viewtype", "item").put("viewid", R.layout.cfgpanel_item).
						put("title", "유류정보 취득 데이터" ).
						put("enable_description", false).
						put("enable_headicon", false).
						put("value", summary_sb.toString())
						));
				
				/** 차량 상세 - 탱크크기 취득 */
				String vspecStr = getIService().getSyncedServerStringProperty("vehicle", "vspec");
				JSONObject vspecObj = null;
				JSONObject specObj =null;
				double tanksize =0.d;
				// Tank size falls back to 0.0 when vspec, its "spec" object or "ftnk_capacity" is
				// absent, and is shown with one decimal, e.g. "0.0 ℓ". Malformed JSON throws into
				// the outer catch, which stops the build with only the rows added so far.
				if(vspecStr != null){
					vspecObj = new JSONObject(vspecStr);
					
					specObj = vspecObj.optJSONObject("spec");
					if(specObj != null)
						tanksize = specObj.optDouble("ftnk_capacity", 0.d);						
				}
				contentsList.add(buildListItem(new JSONObject().
						put("viewtype", "item").put("viewid", R.layout.cfgpanel_item).
						put("title", "등록된 탱크크기" ).
						put("enable_description", false).
						put("enable_headicon", false).
						put("value", String.format("%.1f ℓ", tanksize ) )
						));
				
				/** 유류탱크 크기 수동 입력여부 */
				JSONObject jitem_toggle = new JSONObject()
						.put("viewtype","toggle_onoff")
						.put("viewid",R.layout.cfgpanel_toggle_onoff)
						.put("title", this.getString(R.string.cfg_fuelprice_manualinput))
						;
				
				// Read once here; the same value sets the toggle and decides whether the size row
				// starts enabled.
				int manual_update = getIService().getCfgIntProperty( "cfg.fueltanksize.manual_update");
				
				
				contentsList.add(buildListItem(jitem_toggle
						.put("value", manual_update)
						.put("propid","cfg.fueltanksize.manual_update")
						.put("enable_description", false)
				));

				/** 사용자의 입력정보를 가져온다. */
				String user_fueltankSize = getIService().getCfgStringProperty("cfg.fueltanksize.user");			
				// A size that was never set is shown as "0.0".
				if( user_fueltankSize ==null )
					user_fueltankSize = "0.0";
				
										
				// "parentid" links this row to the toggle for enableChildItem, and "menuID" lets a
				// click on it reach onMenuClick.
				contentsList.add(buildListItem(new JSONObject().
						put("viewtype", "item").put("viewid", R.layout.cfgpanel_sub_item).
						put("title", this.getString(R.string.cfg_fueltanksize_item_title)).
						put("menuID",MENUITEM_FUELTANKSIZE).
						put("enable_description", false).
						put("enable_headicon", false).
						put("value", user_fueltankSize).
						put("propid", "cfg.fueltanksize.user" ).
						put("parentid", "cfg.fueltanksize.manual_update").
						put("enable", manual_update == 1 ).
						put("next_icon", true)
						));

				
				JSONObject jitem_desc = new JSONObject()
					.put("viewtype","desc")
					.put("viewid",R.layout.cfgpanel_desc)
					.put("desc","유류정보가 취득되고,유류잔량이 레벨(%)로만 표시되는 차량의 경우 유류탱크 크기를 입력하면 리터(ℓ)로 바뀌어 표시됩니다.")
					;
				
				contentsList.add(buildListItem(jitem_desc));
			}
			else{				
				for(int i=0;i<contentsList.size();i++){
					JSONObject jobj = contentsList.get(i).getPropObj();
					if(jobj.optString("viewtype", "").equals("item") ){
						String itemId = jobj.optString("id", "");
						
					}
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onItemClick(int position, JSONObject jItem) {
		super.onItemClick(position, jItem);

		// A row without "propid" yields an empty string and matches no branch.
		String propid = jItem.optString("propid");
		if(propid==null) return;
		if(propid.equals("cfg.fueltanksize.manual_update") ){
			try {
				// Flip: a stored 0 becomes 1, and any other value becomes 0.
				int newValue = 0;
				if(jItem.optInt("value")==0) newValue=1;
				
				// The row's JSON is changed in place, so the redraw shows the new state without
				// rebuilding the list.
				jItem.put("value",newValue);				
				
				getIService().setCfgIntProperty("cfg.fueltanksize.manual_update",newValue);
				if(newValue==0){
					enableChildItem("cfg.fueltanksize.manual_update", false);
				}
				else{					
					enableChildItem("cfg.fueltanksize.manual_update", true);
					/** 기본값 입력*/
					if( getIService().getCfgStringProperty("cfg.fueltanksize.user") == null ){
						getIService().setCfgStringProperty("cfg.fueltanksize.user","0.0");
					}
				}		
				/** 뷰 데이터 재구성 */
				CarCloudAppSupporter.runBackendAppFun(getIService(), "restruct_vdata", null);
				CarCloudAppSupporter.saveCfg(getIService());

				_contentsAdapterList.notifyDataSetChanged();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onMenuClick(int menuID) {
		if(menuID==MENUITEM_FUELTANKSIZE){
			onClickFuelTankSize();
		}
	}	
	
	/** 유류탱크 크기 변경처리 */
	public void onClickFuelTankSize(){
		// The dialog body is inflated from a layout holding a description text view and an edit
		// field.
		LinearLayout linearlayout = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input, null);
		TextView desc_tv = (TextView)linearlayout.findViewById(R.id.textview);        
		if(desc_tv!=null) desc_tv.setText(this.getString(R.string.cfg_fueltanksize_dlg_subtitle));
		
		final EditText input_edittv = (EditText)linearlayout.findViewById(R.id.edittext);
		try{
			
			String cached_tankSize = this.getIService().getCfgStringProperty("cfg.fueltanksize.user");
			// Prefills the field with the stored size, which is null if it was never set.
			input_edittv.setText(cached_tankSize);
			
			
			AlertDialog.Builder ab = new AlertDialog.Builder(_this);
	        ab.setTitle(this.getString(R.string.cfg_fueltanksize_item_title))        
	        .setCancelable(false) 
	        .setView(linearlayout) 
	        .setPositiveButton( this.getString(R.string.confirm) ,
	        	new DialogInterface.OnClickListener() {       	
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			
	        			// The edit field is looked up again through the dialog when the button
	        			// fires.
	        			AlertDialog ad = (AlertDialog)dialog;
	        			final EditText input_edittv = (EditText)ad.findViewById(R.id.edittext);
	        			// Input is trimmed; empty text, or text Double.parseDouble rejects, shows
	        			// a notice and leaves the config untouched. Example: " 55.5 " is stored as
	        			// "55.5", while "abc" is rejected.
	        			String input_value = input_edittv.getText().toString().trim();
	        			
	        			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        			// The soft keyboard is hidden on every confirm, before validation.
	        			imm.hideSoftInputFromWindow(input_edittv.getWindowToken(), 0);
	        			
	        			if(input_value.length()==0){
	        				AppUtils.showDialog(
	        						_this,
	        						getString(R.string.dlgtitle_notice),
	        						getString(R.string.dlgdesc_input_fueltank)
	        				);	        			
	        				return ;
	        			}
	        			
	        			try{
		        			double ftnk_level_graph = Double.parseDouble(input_value);
		        			
	        			}catch(NumberFormatException e1){
	        				AppUtils.showDialog(
	        						_this,
	        						getString(R.string.dlgtitle_notice),
	        						getString(R.string.dlgdesc_input_fueltank)
	        				);
	        				return ;
	        			}
	        			
						try {
							
							// The trimmed text is stored, not the parsed number, so the row shows
							// what was typed minus surrounding spaces.
							getIService().setCfgStringProperty("cfg.fueltanksize.user", input_value);
							
							// The matching row is found by propid so its displayed value can be
							// updated before the redraw.
							JSONObject jitem = findJSONObjectByPropID("cfg.fueltanksize.user");
							jitem.put("value", input_value);
							
							/** 뷰 데이터 재구성 */
							CarCloudAppSupporter.runBackendAppFun(getIService(), "restruct_vdata", null);

							CarCloudAppSupporter.saveCfg(getIService());
							
							_contentsAdapterList.notifyDataSetChanged();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	        })         
	        .setNegativeButton(this.getString(R.string.cancel),
	        	null
	        ) 
	        .create() 
	        .show();	
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Linear search over the current rows. It returns the first row whose "propid" equals the
	 * argument, or null when none matches; propid must be non-null.
	 */
	public JSONObject findJSONObjectByPropID(String propid){
		int cnt = _contentsList.size();
		for(int i=0;i<cnt;i++){
			JSONObject jobj = _contentsList.get(i).getPropObj();
			if(propid.equals( jobj.optString("propid") ) ){
				return jobj;
			}
		}
		return null;
	}
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService svc) {
		super.onResumeOnCZRemote(svc);

		// Runs until one load succeeds; later resumes skip it.
		if(_loaded == false){
			try {
				// The session id prefers the "geniesession" user property, falls back to
				// "usersession", and otherwise is null.
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(svc, "geniesession",
						CarCloudAppSupporter.getSyncedUserStringPropValue(svc,"usersession",null) );
				
				_vehicleID = svc.getSyncedServerStringProperty("vehicle", "vehicleid");
				if(_vehicleID != null){
					// parseInt throws on a null or non-numeric fuel type; the catch absorbs it and
					// leaves _loaded false, so the next resume tries again.
					_fueltype = Integer.parseInt( svc.getSyncedServerStringProperty("vehicle", "fueltype"));
				}
												
				/** 현재(서버데이터) 기준으로 유류 Name을 세팅한다. */
				_fuelName = OilPriceHelper.getOilName(_fueltype,this.getAppLocale().getLanguage());
				
				_loaded = true;
				// Requests a contents refresh now that _fuelName holds the resolved name.
				notifyContentsUpdated();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
