/*
 * Builds a settings list with a single entry that, once the user confirms, asks a server to back
 * up the vehicle's item history and restarts the app if it succeeds. The first call to
 * onResumeOnCZRemote reads the session, vehicle ID and query host from the service into fields and
 * then requests a content refresh. Clicking the entry shows a confirmation dialog. Its OK button
 * shows a loading dialog, waits three seconds and posts the request runnable to _supportHandler.
 * The runnable sends the JSON request, closes the loading dialog and shows either a success dialog
 * or a failure dialog.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

public class ScrConfigGetVitemHistoryActivity extends ScrConfigCommonActivity {

  /**
   * Stored as the entry's menuID; onMenuClick compares the clicked ID against it.
   */
  static final int MENUITEM_UPDATEVITEM = 1;
  
  /**
   * These four values are filled once in onResumeOnCZRemote and read by the request runnable.
   */
  private String _geniesessionID;
  private String _vehicleID;
  private String _userSID;
  private String _queryUrl;
  /**
   * Guard so the service values are read, and the list refreshed, only on the first resume that
   * succeeds.
   */
  boolean _loaded = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    _activityTitle = getString(R.string.cfg_menuname_get_vitem_history);
    
    super.onCreate(savedInstanceState);
    
    // The request runnable is later posted to _supportHandler.
    enableSupportHandler();
    }
  
  @Override
  protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> items) {
    try {
      int count = items.size();
      
      // An empty list means the first build: it adds a category title, one clickable row tagged
      // with MENUITEM_UPDATEVITEM, and a description text row that onAfterListItemViewInflated
      // renders.
      if ( count == 0 ) {
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "title")
                .put("viewid", R.layout.cfgpanel_category)
                .put("title", getString(R.string.cfgitem_firm_backup))
                ));
        
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "item")
                .put("viewid", R.layout.cfgpanel_item)
                .put("title", getString(R.string.cfg_menuname_get_vitem_history))
                .put("menuID", MENUITEM_UPDATEVITEM)
                .put("enable_description", false)
                .put("enable_headicon", false)
                .put("enable_status", false)
                .put("next_icon", true)
                ));
        
        items.add(
            buildListItem(new JSONObject()
                .put("viewtype", "text")
                .put("viewid", R.layout.cfgpanel_textview_more_text)
                .put("text", getString(R.string.cfgpanel_desc_get_vitem_history))
                ));
      }
      else {
        // On later refreshes the rows are walked but not changed.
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
  
  private void onGetVitemHistory()
  {
    new AlertDialog.Builder(_this)
    .setTitle(getString(R.string.dlgtitle_notice))
    .setCancelable(false)
    .setMessage(getString(R.string.regdlg_msg_confirm_vitem_history))
    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        showSafeLoadingDialog(getString(R.string.regdlg_msg_getRequestData), 1000);
        
        Handler waitHandler = new Handler();
        // After 3*1000 ms the loading dialog is closed and the server request is posted, so the
        // request never starts in the same callback as the OK click.
        waitHandler.postDelayed( new Runnable() {

          @Override
          public void run() {
            cancelSafeLoadingDialog();
            
            getVitemHistoryToServer();
          } 
          
        }, 3*1000);
      }
    })
    .setNegativeButton(getString(R.string.cancel), null)
    .show();
    
  }
  
  /**
   * Builds the URL from the stored host and sends reqid "vitem_backup_cruzplus" with the session
   * and vehicle ID as params.
   */
  private Runnable _req_get_vitem_history = new Runnable() {

    @Override
    public void run() {
      boolean bResult = false;
      ICruzplusService svc = getIService();
      try {
        String queryUrl = "https://"+_queryUrl+"/v21/vitemmgr.json.jsp";
        
        JSONObject jReq = new JSONObject()
          .put("reqid", "vitem_backup_cruzplus")
          .put("params", new JSONObject()
              .put("usersession", _geniesessionID)
              .put("vehicleid", _vehicleID));
        
        JSONObject jRes = GenieMethodInvokeHelper.invokeJSONMethod(queryUrl, jReq);

        // Success means resdata.success is nonzero; if resdata is absent, optJSONObject yields
        // null, the call throws, the catch runs and bResult stays false.
        if ( jRes.optJSONObject("resdata").optInt("success")!=0 )
          bResult = true;
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
      finally {
        // Runs whether or not the request threw, so the loading dialog is always closed before the
        // result dialog.
        cancelSafeLoadingDialog();
      }
      
      if ( bResult ) {
        new AlertDialog.Builder(_this)
          .setTitle(getString(R.string.dlgtitle_notice))
          .setCancelable(false)
          .setMessage(getString(R.string.regdlg_msg_getRequestData_complete))
          .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
              
              // Restarting the app is the only action after a successful backup.
              AppHelper.restartApplication(_this, null, 100);
            }
          })
          .show();
      }
      else {
        // On failure both buttons only dismiss the dialog, so the user can start the request again
        // from the menu.
        new AlertDialog.Builder(_this)
        .setTitle(getString(R.string.dlgtitle_notice))
        .setCancelable(false)
        .setMessage(getString(R.string.regdlg_msg_getRequestData_fail))
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(getString(R.string.cancel), null)
        .show();
      }
      
    }
    
  };
  
  private void getVitemHistoryToServer()
  {
    _supportHandler.post(_req_get_vitem_history);
  }
  
  @Override
  protected void onMenuClick(int menuID) {
    
    if ( menuID == MENUITEM_UPDATEVITEM ) {
      onGetVitemHistory();
    }
  }
  
  @Override
  public void onResumeOnCZRemote(ICruzplusService svc) {
    
    super.onResumeOnCZRemote(svc);
    
    // The service values are read only until one pass succeeds; an exception leaves _loaded false
    // so the next resume retries.
    if ( ! _loaded ) {
      try {
        String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(svc, "usersession", null);
        
        // The usersession value is passed as the default for geniesession.
        _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(svc, "geniesession", usersession);
        
        _vehicleID = svc.getSyncedServerStringProperty("vehicle", "vehicleid");        
        
        _queryUrl = svc.getCfgStringProperty("cfg.query_addr");
        
        _loaded = true;
        
        notifyContentsUpdated();
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onAfterListItemViewInflated(View parent, View v,
      JSONObject jItem, int position) throws JSONException {

    // The base class gets the first chance; when it handles the view, this method stops.
    if ( super.onAfterListItemViewInflated(parent, v, jItem, position) )
      return true;

    int viewID = jItem.optInt("viewid");

    // Only the description row is handled here; its text falls back to "(msg)" when the item has
    // none.
    if ( viewID == R.layout.cfgpanel_textview_more_text ) {
      TextView textview = (TextView)v.findViewById(R.id.textview);
      
      textview.setText(jItem.optString("text", "(msg)"));
      
      return true;
    }
    
    return false;
  }
}
