/*
 * Builds and keeps a settings list for scanner extras. It shows the vehicle name, a speed-cluster
 * sync toggle, the fuel type, the fuel readings the device reports, the registered tank capacity,
 * and a manual tank-size toggle with its dependent value row. Each row is a JSON object turned
 * into a list item by buildListItem, and onRequestUpdateContents builds the rows only when the
 * list is empty. onResumeOnCZRemote loads the vehicle id, fuel type and fuel name once, then calls
 * notifyContentsUpdated. Toggle taps flip the row's "value", write it to the service config, save
 * and refresh the adapter. The tank-size dialog checks the input is numeric before storing it, and
 * manual tank changes also run the "restruct_vdata" backend function.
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

public class ScrConfigModifyScannerExtraSettingActivity extends ScrConfigCommonActivity {

    /**
     * Numeric fuel code parsed from the server's "vehicle" data; it is left untouched when no
     * vehicle id is synced.
     */
    private int _fueltype;

    private String _vehicleID;

    private String _geniesessionID;

    /**
     * Shown in the fuel-type row; it stays "unknown" until onResumeOnCZRemote resolves a name.
     */
    private String _fuelName = "unknown";

    /**
     * Config value read when the rows are built; later toggles update the row's JSON and the
     * service, not this field.
     */
    boolean _cfgdp0_sync_speedcluster = false;
    /**
     * Set after a successful first load and reset when building fails, so the next resume reloads.
     */
    boolean _loaded = false;

    /**
     * Stored as "menuID" on the tank-size row; onMenuClick dispatches on it.
     */
    static final int MENUITEM_FUELTANKSIZE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate runs.
        _activityTitle = getString(R.string.cfg_menuname_scanner_extra_setting);
        super.onCreate(savedInstanceState);

        enableSupportHandler();
    }

    @Override
    protected  void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList)
    {
        try
        {
            // An empty list means first build; a non-empty list keeps its rows as they are.
            if(contentsList.size() == 0)
            {
                contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "title")
                        .put("viewid", R.layout.cfgpanel_category)
                        .put("title", getString(R.string.scannerconfig))));

                // String.format("%s", …) turns a missing vehicle name into the text "null" instead
                // of throwing.
                contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", "운행거리")
                        .put("status", String.format("%s", getIService().getSyncedServerStringProperty("vehicle", "vehiclename")))
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_click", false)
                ));

                // Only a stored 1 counts as on; any other value shows the toggle off.
                _cfgdp0_sync_speedcluster = getIService().getCfgIntProperty("cfg.sync_speedcluster") == 1;
                contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "toggle_onoff")
                        .put("viewid", R.layout.cfgpanel_toggle_onoff)
                        .put("title", "속도클러스터동기화")
                        .put("value", _cfgdp0_sync_speedcluster)
                        .put("propid", "cfg.sync_speedcluster")
                        .put("enable_description", false)
                ));

               contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_fuelprice_oiltype))
                        .put("status", _fuelName)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_click", false)
                ));

                String vsyncData = getIService().getLastReceivedVehicleSyncData();
                // Missing sync data or a missing "voem" object both leave vindexObj null, which
                // selects the "link the device first" text.
                JSONObject jobj = vsyncData == null ? null : new JSONObject(vsyncData);
                JSONObject vindexObj = jobj == null ? null : jobj.optJSONObject("voem");

                // optInt gives 0 for an absent key, so a missing flag reads as unsupported.
                boolean bfuelLVT = (vindexObj != null) ? vindexObj.optInt("spt_fueltnk_lv") == 1 : false;
                boolean bfuelAmount = (vindexObj != null) ? vindexObj.optInt("spt_fueltnk_amt") == 1 : false;
                boolean bempty = vindexObj == null;

                StringBuilder status = new StringBuilder();

                // Example: with both flags set the status is two lines, litres first and level
                // second; with neither it is the "not available" text.
                if(bempty){
                    status.append("장치와 먼저 연동 필요");
                }else{
                    if(bfuelAmount){
                        status.append("유류잔량 리터(ℓ)");
                    }
                    if(bfuelLVT){
                        if(status.length() > 0){
                            status.append("\n");
                        }
                        status.append("유류잔량 레벨(％)");
                    }
                    if(!bfuelAmount && !bfuelLVT){
                        status.append("유류잔량 취득불가");
                    }
                }

                JSONObject describe = new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", "유류정보 취득 데이터")
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("value", status.toString());

                contentsList.add(buildListItem(describe));

                String vspecs = getIService().getSyncedServerStringProperty("vehicle", "vspec" );
                JSONObject vspecobj = vspecs == null ? null :  new JSONObject(vspecs);

                JSONObject specobj = vspecobj == null ? null : vspecobj.optJSONObject("spec");
                // A missing spec or capacity shows 0.0; a capacity of 55 shows as "55.0 ℓ".
                double fuelTankSize = specobj != null ? specobj.optDouble("ftnk_capacity", 0.0) : 0.0;
                contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", "등록된 탱크크기")
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("value", String.format("%.1f ℓ", fuelTankSize))
                ));

                JSONObject mobj = new JSONObject()
                        .put("viewtype", "toggle_onoff")
                        .put("viewid", R.layout.cfgpanel_toggle_onoff)
                        .put("title", getString(R.string.cfg_fuelprice_manualinput));
                // The raw int becomes the toggle value; onItemClick flips it by comparing with 0.
                int mVal = getIService().getCfgIntProperty("cfg.fueltanksize.manual_update");

                contentsList.add(buildListItem( mobj
                        .put("value", mVal)
                        .put("propid", "cfg.fueltanksize.manual_update")
                        .put("enable_description", false)));

                String defaultTankSize = "0.0";
                String sValue = getIService().getCfgStringProperty("cfg.fueltanksize.user");
                // An unset user size shows as "0.0".
                if(sValue == null) sValue = defaultTankSize;

                // "parentid" names the manual toggle's propid, the same key onItemClick passes to
                // enableChildItem. The row starts enabled only when that toggle is 1.
                JSONObject item = new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_sub_item)
                        .put("title", getString(R.string.cfg_fueltanksize_item_title))
                        .put("menuID", MENUITEM_FUELTANKSIZE)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("value", sValue)
                        .put("propid", "cfg.fueltanksize.user")
                        .put("parentid", "cfg.fueltanksize.manual_update")
                        .put("enable", mVal == 1)
                        .put("next_icon", true);

                contentsList.add(buildListItem( item));

               contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "desc")
                        .put("viewid", R.layout.cfgpanel_desc)
                        .put("desc", "유류정보가 취득되고,유류잔량이 레벨(%)로만 표시되는 차량의 경우 유류탱크 크기를 입력하면 리터(ℓ)로 바뀌어 표시됩니다.")));
            }
            else
            {
                int cnt = contentsList.size();
                for(int i=0;i < cnt;i++)
                {
                    FreeJSonFormListAdapter.Item item = contentsList.get(i);
                    JSONObject jobj = item.getPropObj();
                    String viewType = jobj.optString("viewtype", "");
                    if(viewType.equals("item"))
                    {
                        String id = jobj.optString("id","");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The partial rows are dropped and the next resume loads and builds them again.
            contentsList.clear();
            _loaded = false;
        }
    }

    @Override
    protected void onItemClick(int position, JSONObject obj)
    {
        super.onItemClick(position, obj);
        // optString yields an empty string for an absent key, so rows without a propid match
        // neither branch.
        String propid = obj.optString("propid");
        if(propid == null) return;
        if(propid.equals("cfg.sync_speedcluster")){
            // Flips the stored value: 0 becomes 1, and any other value becomes 0.
            int val = (obj.optInt("value") == 0) ?  1 : 0;
            try
            {
                obj.put("value", val);
                getIService().setCfgIntProperty("cfg.sync_speedcluster", val);
                CarCloudAppSupporter.saveCfg(getIService());
                _contentsAdapterList.notifyDataSetChanged();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        else if(propid.equals("cfg.fueltanksize.manual_update")){
            try
            {
                int val = (obj.optInt("value") == 0) ?  1 : 0;
                obj.put("value", val);
                getIService().setCfgIntProperty("cfg.fueltanksize.manual_update", val);
                // Turning manual input off disables the tank-size row. Turning it on enables the
                // row and stores "0.0" if no user size exists yet, so the row and dialog have a
                // value.
                if(val == 0){
                    enableChildItem("cfg.fueltanksize.manual_update", false);

                }else{
                    enableChildItem("cfg.fueltanksize.manual_update", true);
                    String defaultTankSize = "0.0";
                    String sValue = getIService().getCfgStringProperty("cfg.fueltanksize.user");
                    if(sValue == null){
                        getIService().setCfgStringProperty("cfg.fueltanksize.user", defaultTankSize);
                    }
                }

                // Called with no arguments after the config change and before it is saved.
                CarCloudAppSupporter.runBackendAppFun(getIService(), "restruct_vdata", null);
                CarCloudAppSupporter.saveCfg(getIService());
                _contentsAdapterList.notifyDataSetChanged();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onMenuClick(int menuID)
    {
        switch(menuID)
        {
            case MENUITEM_FUELTANKSIZE:
                onClickFuelTankSize();
                break;
        }
    }

    /**
     * Opens a non-cancelable input dialog pre-filled with the stored tank size. The confirm button
     * stores a new value only if the trimmed text parses as a double.
     */
    public  void  onClickFuelTankSize(){
        final AlertDialog alertDialog;

        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.cfg_dialog_text_input, null);
        TextView view = (TextView) layout.findViewById(R.id.textview);
        if(view != null)
            view.setText( getString(R.string.cfg_fueltanksize_dlg_subtitle));

        final EditText edit = (EditText) layout.findViewById(R.id.edittext);

        try
        {
            String sValue = getIService().getCfgStringProperty("cfg.fueltanksize.user");
            edit.setText(sValue);

            alertDialog =  new AlertDialog.Builder(_this)
                    .setTitle(getString(R.string.cfg_fueltanksize_item_title))
                    .setCancelable(false)
                    .setView(layout)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the field through the dialog that was clicked.
                            EditText edt = (EditText)((AlertDialog)dialog).findViewById(R.id.edittext);
                            String val = edt.getText().toString().trim();

                            // The keyboard is hidden before validation, so it closes on every
                            // outcome.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);

                            // Whitespace-only input trims to "" and gets the notice. The
                            // AlertDialog button has already closed the dialog, so the user must
                            // reopen it.
                            if(val.length() == 0){
                                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_input_fueltank));
                                return;
                            }
                            double test;
                            try
                            {
                                // Parsing only validates; the trimmed text itself is stored, so
                                // "55.5" is saved exactly as typed.
                                test = Double.parseDouble(val);
                            }
                            catch(NumberFormatException e)
                            {
                                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_input_fueltank));
                                return;
                            }
                            try
                            {
                                getIService().setCfgStringProperty("cfg.fueltanksize.user", val);
                                // Puts the new value into the matching list row so the adapter
                                // refresh shows it.
                                JSONObject obj = findJSONObjectByPropID("cfg.fueltanksize.user");
                                obj.put("value", val);

                                CarCloudAppSupporter.runBackendAppFun(getIService(), "restruct_vdata", null);
                                CarCloudAppSupporter.saveCfg(getIService());
                                _contentsAdapterList.notifyDataSetChanged();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();

            alertDialog.show();
        }
        catch(Exception ign)
        {
            ign.printStackTrace();
        }
    }

    /**
     * Linear scan of _contentsList that returns the first row whose "propid" equals id, or null if
     * none does. id must be non-null because it is the receiver of equals.
     */
    public JSONObject findJSONObjectByPropID(String id){
        JSONObject jobj = null;
        int cnt = _contentsList.size();
        for(int i=0;i < cnt;i++)
        {
            FreeJSonFormListAdapter.Item item = _contentsList.get(i);
            jobj = item.getPropObj();
            String name = jobj.optString("propid");
            if(id.equals(name))
            {
                return jobj;
            }
        }
        return null;
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService isrv)
    {
        super.onResumeOnCZRemote(isrv);

        // Loads once per instance; any exception leaves _loaded false so the next resume retries.
        if(_loaded == false){
            try{
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(isrv,	"geniesession",
                        CarCloudAppSupporter.getSyncedUserStringPropValue(isrv, "usersession", null));
                _vehicleID = isrv.getSyncedServerStringProperty("vehicle", "vehicleid");
                // The fuel type is parsed only when a vehicle id exists; a non-numeric value
                // throws here, is caught, and blocks the load for this resume.
                if(_vehicleID != null){
                    _fueltype =  Integer.parseInt(isrv.getSyncedServerStringProperty("vehicle", "fueltype"));
                }
                // The name is looked up in the app locale's language; with no vehicle id, the
                // current _fueltype value (0 initially) is used.
                _fuelName = OilPriceHelper.getOilName(_fueltype, getAppLocale().getLanguage());
                _loaded = true;
                notifyContentsUpdated();
            }catch(Exception ign){
                ign.printStackTrace();
            }
        }
    }

}
