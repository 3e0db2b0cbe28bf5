/*
 * Shows a settings list with one timezone row and lets the user pick a zone from a fixed list.
 * onRequestUpdateContents builds the rows when the list is empty and afterwards only refreshes the
 * row's status with the current default zone. A tap on that row reaches onMenuClick, which opens a
 * single-choice dialog and then a confirmation dialog. On confirmation the chosen ID is written to
 * the service's "timezone" property, the config is saved, the list is refreshed and the
 * application is restarted. _timezoneAvailableIDs is shared by the choice dialog and the confirm
 * step, which index it with the same position.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 *  @brief  타임존을 지정하기위한 ACTIVITY
 *          
 */


public class ScrConfigTimezoneActivity extends ScrConfigCommonActivity {

    /**
     * Stored in the row's JSON under "menuID"; both the refresh loop and onMenuClick match against
     * it.
     */
    static final int MENUITEM_TIMEZONE = 1 ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	    _timezoneAvailableIDs = TimeZone.getAvailableIDs() ;
        // The dialog offers only these five IDs. The chosen position later indexes this same array
        // in onTimezoneSelectionConfirm, so the order here decides which zone each dialog row
        // sets.
        _timezoneAvailableIDs = new String[] {
            "Asia/Seoul",
            "Asia/Tokyo",
            "Asia/Singapore",
            "America/New_York",
            "Europe/Vienna"
        } ;
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService service) {
		super.onResumeOnCZRemote(service);
		
		// Refreshes the list once the service is connected, so the row status shows the current
		// default zone.
		notifyContentsUpdated() ;
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.cfg_menuname_timezone) ;
	}

	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contents) {
		try {
			
			// An empty list means first build: one category title row and one clickable item row.
			// Later calls keep these rows and update them in place.
			if(contents.size() == 0) {
			    
                JSONObject listitem_jobj = new JSONObject();
                listitem_jobj.put("viewtype", "title")
                    .put("viewid", R.layout.cfgpanel_category)
                    .put("title", getString(R.string.cfg_timezone_title)) ;
                contents.add(buildListItem(listitem_jobj)) ;


                listitem_jobj = new JSONObject();
                listitem_jobj.put("viewtype", "item")
                    .put("viewid", R.layout.cfgpanel_item)
                    .put("title", getString(R.string.cfg_timezone_name))
                    .put("status", TimeZone.getDefault().getID())
                    .put("menuID", MENUITEM_TIMEZONE) 
                    .put("enable_description", false) 
                    .put("enable_headicon", false)
                    .put("next_icon", true)
                    ;
                contents.add(buildListItem(listitem_jobj)) ;

			}else {
			    // Only rows with viewtype "item" and the timezone menu ID are changed; title rows
			    // fall through the switch untouched.
			    for(int i=0;i<contents.size();i++) {
			        JSONObject viewobj = contents.get(i).getPropObj() ;
			        
			        switch(viewobj.optString("viewtype", "")) {
			            case "item" :
			                String id = viewobj.optString("id","") ;
			                int menuID = viewobj.optInt("menuID") ;
			                
			                if(menuID == MENUITEM_TIMEZONE) {
			                    // The status shows the process default zone from
			                    // TimeZone.getDefault(), which the launcher sets from the
			                    // value saved to the service config.
			                    viewobj.put("status", TimeZone.getDefault().getID()) ;
			                }
			                break ;
			        }
			    }
			}

		} catch(Exception e) {e.printStackTrace();}
	}

	
	@Override
	protected void onMenuClick(int menuID) {
		switch(menuID) {
		    case MENUITEM_TIMEZONE :
		        onMenuSetTimezone() ;
		        break ;
		}
	}


	String[] _timezoneAvailableIDs ;
	private void onMenuSetTimezone() {

	    new AlertDialog.Builder(this)
	    .setTitle("Select Timezone")
	    .setSingleChoiceItems(_timezoneAvailableIDs, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                
                // The dismissal and the confirmation dialog run 300 ms after the tap, on the owner
                // handler, not inside the click callback.
                _ownerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss() ;
                        onTimezoneSelected(which) ;
                    }
                }, 300) ;
            }
        })
	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    })
	    .setCancelable(true)
	    .create().show() ;
	}


	/**
	 * Second step: asks for confirmation. Cancel has a null listener and only closes the dialog,
	 * so nothing is changed. `which` is the row position captured from the choice dialog.
	 */
	public void onTimezoneSelected(final int which) {
	    new AlertDialog.Builder(this)
	    .setTitle("Select Timezone")
	    .setMessage(getString(R.string.cfg_timezone_confirm_change))
	    .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	            
	            onTimezoneSelectionConfirm(which) ;
	        }
	    })
	    .setNegativeButton("Cancel", null)                    
	    .create().show()  
	    ;
	}

    public void onTimezoneSelectionConfirm(int which) {
        try {

            // `which` is the row position from the choice dialog; for example, 1 writes
            // "Asia/Tokyo".
            getIService().setCfgStringProperty("timezone", _timezoneAvailableIDs[which]) ;

            // The order is: set the property, persist it, refresh the list, then schedule a
            // restart with a 100 ms argument. Any exception is only printed, so the steps after it
            // are skipped.
            CarCloudAppSupporter.saveCfg(getIService()) ;
            notifyContentsUpdated() ;
            AppHelper.restartApplication(_this, _ownerHandler, 100) ;

        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
