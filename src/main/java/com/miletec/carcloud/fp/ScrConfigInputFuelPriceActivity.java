/*
 * Shows and edits the fuel price used for the current vehicle. The first call to
 * onResumeOnCZRemote loads the session, vehicle ID, numeric fuel type and localized fuel name
 * once, then requests a refresh. The refresh adds rows for the vehicle name, fuel type, internet
 * price, a manual-input toggle and a price row. Tapping the toggle flips
 * cfg.fuelprice.manual_update, enables or disables the price row and saves the config. When the
 * toggle turns on and no user price is stored, it copies the internet price into
 * cfg.fuelprice.user. Tapping the price row opens a dialog that checks the input is numeric,
 * stores it in cfg.fuelprice.user, updates the row and saves.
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
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigInputFuelPriceActivity extends ScrConfigCommonActivity {

  /**
   * Attached as menuID to the price row; onMenuClick maps it to the input dialog.
   */
  static final int MENUITEM_FUELPRICE = 1;
  static final int MENUITEM_GET_FUELPRICE = 3;
  
  /**
   * Guard so vehicle data is loaded, and the list refreshed, only on the first resume that
   * succeeds.
   */
  boolean _loaded = false;
  private String _geniesessionID;
  private String _vehicleID;

  /**
   * Numeric fuel type read from the vehicle property; it stays 0 when no vehicle ID is synced.
   */
  private int _fueltype;
  /**
   * Shown in the fuel type row until onResumeOnCZRemote resolves the localized name.
   */
  private String _fuelName = "unknown";
  
  @Override
  protected String getActivityTitle() {
    return getString(R.string.cfg_menuname_input_oilprice);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    
    enableSupportHandler();
  }
  
  @Override
  protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> items) {
    try {
      // An empty list means the first build; later refreshes only walk the rows and change
      // nothing.
      if ( items.size() == 0 ) {
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "title")
                .put("viewid", R.layout.cfgpanel_category)
                .put("title", getString(R.string.cfg_fuelprice_title))
                ));
        
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "item")
                .put("viewid", R.layout.cfgpanel_item)
                .put("title", getString(R.string.cfg_fuelprice_vehicle))
                .put("status", String.format("%s", getIService().getSyncedServerStringProperty("vehicle", "vehiclename")))
                .put("enable_description", false)
                .put("enable_headicon", false)
                .put("enable_click", false)
                ));
        
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "item")
                .put("viewid", R.layout.cfgpanel_item)
                .put("title", getString(R.string.cfg_fuelprice_oiltype))
                .put("status", _fuelName)
                .put("enable_description", false)
                .put("enable_headicon", false)
                .put("enable_click", false)
                ));
        
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "item")
                .put("viewid", R.layout.cfgpanel_item)
                .put("title", getString(R.string.cfg_fuelprice_internet_price))
                .put("enable_description", false)
                .put("enable_headicon", false)
                .put("value", getIService().getSyncedServerStringProperty("oilprice", OilPriceHelper.getOilSIDCode(_fueltype)))
                ));
        
        // Captured from the toggle's value while its row is built, so the price row below uses the
        // same flag the toggle shows.
        int nManualUpdate = 0;
        {
          items.add(
              buildListItem(new JSONObject()
                  .put("viewtype", "toggle_onoff")
                  .put("viewid", R.layout.cfgpanel_toggle_onoff)
                  .put("title", getString(R.string.cfg_fuelprice_manualinput))
                  .put("value", (nManualUpdate = getIService().getCfgIntProperty("cfg.fuelprice.manual_update")))
                  .put("propid", "cfg.fuelprice.manual_update")
                  .put("enable_description", false)
                  ));  
        }

        String userFuelPrice = null;
        // In manual mode the stored user price is used, falling back to the internet price if none
        // is stored. Otherwise the internet price is always used.
        if ( nManualUpdate != 0 ) {
          userFuelPrice = getIService().getCfgStringProperty("cfg.fuelprice.user");
          if ( userFuelPrice == null ) {
            userFuelPrice = getIService().getSyncedServerStringProperty("oilprice", OilPriceHelper.getOilSIDCode(_fueltype));
          }
        }
        else {
          userFuelPrice = getIService().getSyncedServerStringProperty("oilprice", OilPriceHelper.getOilSIDCode(_fueltype));
        }
        
        // A null price becomes 1.0, and "1650" becomes 1650.0. A non-numeric string throws, and
        // the catch below leaves only the rows already added.
        double fuelPrice = Double.parseDouble(userFuelPrice==null ? "1" : userFuelPrice);
        
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "item")
                .put("viewid", R.layout.cfgpanel_sub_item)
                .put("title", getString(R.string.cfg_fuelprice_price))
                .put("menuID", MENUITEM_FUELPRICE)
                .put("enable_description", false)
                .put("enable_headicon", false)
                .put("value", fuelPrice)
                .put("propid", "cfg.fuelprice.user")
                .put("parentid", "cfg.fuelprice.manual_update")
                .put("enable", nManualUpdate==1)
                .put("next_icon", true)
                ));
      }
      else {
        for ( int i=0; i < items.size(); i++ ) {
          final FreeJSonFormListAdapter.Item itemInfo = items.get(i);

          JSONObject jItem = itemInfo.getPropObj();
          
          String viewType = jItem.optString("viewtype", "");
          
          if ( viewType.equals("item") ) {
            String propID = jItem.optString("id", "");
            
            
          }
        }
      }
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
    
  }
  
  @Override
  protected void onItemClick(int position, JSONObject jItem) {
    super.onItemClick(position, jItem);
    
    // optString returns an empty string for a missing key, which matches no property below, so
    // such clicks do nothing here.
    String propID = jItem.optString("propid");
    if ( propID == null )
      return;
    
    if ( propID.equals("cfg.fuelprice.manual_update") ) {
      try {
        
        // Flip the toggle: 0 becomes 1, and any nonzero value becomes 0.
        int manualSet = jItem.optInt("value");
        if ( manualSet == 0 )
          ++manualSet;
        else
          manualSet = 0;
        jItem.put("value", manualSet);

        getIService().setCfgIntProperty("cfg.fuelprice.manual_update", manualSet);
        if ( manualSet == 0 ) {
          enableChildItem("cfg.fuelprice.manual_update", false);
        }
        else {
          enableChildItem("cfg.fuelprice.manual_update", true);
          // Turning manual input on with no stored user price seeds it with the internet price, so
          // the dialog opens prefilled.
          if ( getIService().getCfgStringProperty("cfg.fuelprice.user") == null ) {
            getIService().setCfgStringProperty("cfg.fuelprice.user",
                getIService().getSyncedServerStringProperty("oilprice", OilPriceHelper.getOilSIDCode(_fueltype)));
          }
        }
        
        // The config is saved before the list redraws, so the toggle state survives a restart.
        CarCloudAppSupporter.saveCfg(getIService());
        _contentsAdapterList.notifyDataSetChanged();

      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  protected void onMenuClick(int menuID) {
    if ( menuID == MENUITEM_FUELPRICE ) {
      onClickFuelPrice();
    }
    else if ( menuID == MENUITEM_GET_FUELPRICE )
      _supportHandler.post(_task_get_fuelprice);
  }
  
  /**
   * Queries the "oilprice" data with the session and shows the result as JSON indented by 4
   * spaces. This task runs only when MENUITEM_GET_FUELPRICE arrives in onMenuClick.
   */
  private Runnable _task_get_fuelprice = new Runnable() {

    @Override
    public void run() {
      try {
        JSONObject jReq = new JSONObject()
          .put("usersession", _geniesessionID);
        
        JSONObject jRes = CZWebMethodLib.invokeJSONDoubleMethod(getIService(), "loginquery", "oilprice", jReq);
        JSONObject jRes2 = jRes.getJSONObject("oilprice");
        if ( jRes2 != null )
          AppUtils.showDialog(_this, "AA", jRes2.toString(4));
      }
      catch ( CZWebMethod.InvokeFailException e ) {
        e.printStackTrace();
      }
      catch ( JSONException e ) {
        e.printStackTrace();
      }
    }
    
  };
  
  public void onClickFuelPrice() {
    
    LinearLayout inputLayout = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input, null);
    
    TextView tv = (TextView)inputLayout.findViewById(R.id.textview);
    if ( tv != null )
      tv.setText(getString(R.string.cfg_fuelprice_dlg_subtitle));
    
    final EditText edittext = (EditText)inputLayout.findViewById(R.id.edittext);
    
    try {
      // The input field is prefilled with the stored user price, which is empty if none is stored.
      edittext.setText(getIService().getCfgStringProperty("cfg.fuelprice.user"));
      
      AlertDialog dlg = new AlertDialog.Builder(_this)
        .setTitle(getString(R.string.cfg_fuelprice_price))
        .setCancelable(false)
        .setView(inputLayout)
        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
  
          @Override
          public void onClick(DialogInterface dialog, int which) {
            EditText editinput = (EditText)((AlertDialog)dialog).findViewById(R.id.edittext);
            
            String inputStr = editinput.getText().toString().trim();
            
            // The soft keyboard is hidden before validation so it does not stay over the notice
            // dialog.
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
            inputManager.hideSoftInputFromWindow(editinput.getWindowToken(), 0);
            
            // Empty input shows a notice and leaves the stored price unchanged.
            if ( inputStr.length() == 0 ) {
              AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_input_oilprice));
              return;
            }
            
            // Parsed only to check the input. The trimmed text is what gets stored, so " 1.5 " is
            // saved as "1.5".
            try {
              Double.parseDouble(inputStr);
            }
            catch ( NumberFormatException ne ) {
              AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_input_oilprice));
              return;
            }
            
            try {
              getIService().setCfgStringProperty("cfg.fuelprice.user", inputStr);
              
              // Updates the price row's value so the redraw shows the new price. If no row has
              // this propid, the lookup returns null and the catch swallows the resulting
              // exception, after the config value is already set.
              findJSONObjectByPropID("cfg.fuelprice.user").put("value", inputStr);
              CarCloudAppSupporter.saveCfg(getIService());
              
              _contentsAdapterList.notifyDataSetChanged();
            }
            catch ( Exception e ) {
              e.printStackTrace();
            }
          }
          
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
  
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
          
        })
        .create();
      
      dlg.setOnShowListener(new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {
        }
      
      });
      
      dlg.show();
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Linear scan that returns the first row whose menuID matches, or null. optInt yields 0 when the
   * key is missing, so asking for 0 matches the first row without a menuID.
   */
  public JSONObject findJSONObjectByMenuID(int menuID) {
    int count = _contentsList.size();
    
    for ( int i=0; i < count; i++ ) {
      JSONObject jItem = _contentsList.get(i).getPropObj();
      if ( jItem.optInt("menuID") == menuID )
        return jItem;
    }
    
    return null;
  }
  
  /**
   * Returns the first row whose propid equals the argument, or null; propID must be non-null.
   */
  public JSONObject findJSONObjectByPropID(String propID) {
    int count = _contentsList.size();
    
    for ( int i=0; i < count; i++ ) {
      JSONObject jItem = _contentsList.get(i).getPropObj();
      
      if ( propID.equals(jItem.optString("propid")) )
        return jItem;
    }
    
    return null;
  }
  
  @Override
  public void onResumeOnCZRemote(ICruzplusService svc) {
    
    super.onResumeOnCZRemote(svc);
    
    if ( ! _loaded ) {
      try {
        String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(svc, "usersession", null);
        
        _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(svc, "geniesession", usersession);
        _vehicleID = svc.getSyncedServerStringProperty("vehicle", "vehicleid");

        // The fuel type is parsed only when a vehicle is synced. A missing or non-numeric value
        // throws, the catch skips the rest, and _loaded stays false so the next resume retries.
        if ( _vehicleID != null )
          _fueltype = Integer.parseInt(svc.getSyncedServerStringProperty("vehicle", "fueltype"));

        // The name is resolved in the app locale's language, for example for fuel type 0 when no
        // vehicle is present.
        _fuelName = OilPriceHelper.getOilName(_fueltype, getAppLocale().getLanguage());
        
        _loaded = true;
        notifyContentsUpdated();
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }
}
