/*
 * Shows a one-row performance settings screen for the "bgalarmon" config value. The row is built
 * once; on later update requests only its status is re-read from the service. Each resume calls
 * notifyContentsUpdated. Tapping the row opens an off/on single-choice dialog. The chosen index is
 * stored, saved and forwarded to the service through requestService, and then the list is
 * refreshed.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScrConfigPerformanceActivity extends ScrConfigCommonActivity {

    static final int MENUITEM_BGALARMON = 1;

    /**
     * Order matters: the chosen index (0 for the first label, 1 for the second) is stored directly
     * as "bgalarmon".
     */
    final CharSequence[] switchonoff = {"끔","켬"};

    @Override
    protected String getActivityTitle(){
        return getString(R.string.cfg_menuname_config_performance);
    }

    @Override
    protected  void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList)
    {
        try
        {
            if(contentsList.size() == 0)
            {
                contentsList.add(buildListItem(new JSONObject()
                        .put("viewtype", "title")
                        .put("viewid", R.layout.cfgpanel_category)
                        .put("title", getString(R.string.cfg_menuname_config_performance))));

                // The raw config int is shown as the row status.
                int bgalarm = getIService().getCfgIntProperty("bgalarmon");
                contentsList.add(buildListItem( new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", "백그라운드 노티피케이션 표시")
                        .put("status", bgalarm)
                        .put("menuID", MENUITEM_BGALARMON)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));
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
                        // optInt gives 0 for rows without a "menuID", which matches no case.
                        int menuid = jobj.optInt("menuID");
                        switch(menuid){
                            case MENUITEM_BGALARMON:
                                jobj.put("status",getIService().getCfgIntProperty("bgalarmon") );
                                break;
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService isrv)
    {
        super.onResumeOnCZRemote(isrv);

        notifyContentsUpdated();
    }

    @Override
    protected void onMenuClick(int menuID)
    {
        switch(menuID)
        {
            case MENUITEM_BGALARMON:
                onMenuBGAlarmOn();
                break;
        }
    }

    private void onMenuBGAlarmOn(){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Select On/Off")
                .setSingleChoiceItems(switchonoff, -1, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Dismissing and applying wait 300 ms and run through _ownerHandler.
                        _ownerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                onValueSelected(which);
                            }
                        }, 300);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setCancelable(true)
                .create();
        dialog.show();
    }

    public void onValueSelected(final int which){
        try
        {
            // The outer catch skips the service request if storing or saving fails. The inner
            // catch keeps a failed request from affecting the config already saved.
            getIService().setCfgIntProperty("bgalarmon", which);
            CarCloudAppSupporter.saveCfg(getIService());

            try{
                String param = Integer.toString(which);
                // service request code 43: apply background alarm on/off
                getIService().requestService(43, param);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs whether or not the calls above failed, so the row re-reads whatever the service now
        // holds.
        notifyContentsUpdated();

    }
}
