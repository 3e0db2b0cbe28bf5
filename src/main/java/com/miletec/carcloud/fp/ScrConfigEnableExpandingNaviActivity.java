/*
 * Settings screen that switches the app config flag "enable_expanding_bottom_navigation". The
 * first refresh builds a header and one row whose status is the flag, and later refreshes rewrite
 * that status. Tapping the row opens a two-choice dialog. The choice is stored and saved in the
 * app config, the list is refreshed, and the application is restarted.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScrConfigEnableExpandingNaviActivity extends ScrConfigCommonActivity
{
    static final int MENUITEM_ENABLE_EXPANDING = 1;

    @Override
    protected String getActivityTitle() {
        return getString(R.string.cfg_menuname_enable_expanding_navi);
    }

    /**
     * Index 0 is off and 1 is on; onValueSelected turns index 0 into false.
     */
    final CharSequence switchonoff[] = new CharSequence[] {
            "끔(false)",
            "켬(true)"
    };

    @Override
    protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList) {
        CZApplication app = (CZApplication)getApplication();

        try {
            if (contentsList.size() == 0) {
                contentsList.add(buildListItem(new JSONObject().put("viewtype", "title").put("viewid", R.layout.cfgpanel_category).put("title", getString(R.string.cfg_menuname_enable_expanding_navi))));

                // optBoolean gives false when the key is absent from the app config.
                boolean enabled = app.getAppCfg().optBoolean("enable_expanding_bottom_navigation");

                // The status is stored as a boolean; the base class reads it with optString, so
                // the row shows "true" or "false".
                contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item).put("title", "화면을 네비게이션 영역까지 확대").put("status", enabled).put("menuID", MENUITEM_ENABLE_EXPANDING).put("enable_description", false).put("enable_headicon", false).put("next_icon", true)));
            } else {
                for (int i = 0; i < contentsList.size(); i++) {
                    JSONObject itemObj = contentsList.get(i).getPropObj();

                    String type = itemObj.optString("viewtype", "");
                    if (type.equals("item")) {

                        String id = itemObj.optString("id", "");

                        int menuId = itemObj.optInt("menuID");

                        // optInt gives 0 for rows without "menuID", so only this row's status is
                        // refreshed from the config.
                        if (menuId == MENUITEM_ENABLE_EXPANDING) {
                            itemObj.put("status", app.getAppCfg().optBoolean("enable_expanding_bottom_navigation"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);

        notifyContentsUpdated();
    }

    @Override
    protected void onMenuClick(int menuID)
    {
        if (menuID == MENUITEM_ENABLE_EXPANDING)
        {
            onMenuEnableExpanding();
        }
    }

    private void onMenuEnableExpanding() {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle("선택하세요");
        // Nothing is preselected. After 100 ms the task dismisses the dialog, stores the choice
        // and asks AppHelper to restart the application with no handler.
        alt_bld.setSingleChoiceItems(switchonoff, -1, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {

                _ownerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        onValueSelected(item);
                        AppHelper.restartApplication(_this, null, 300);
                    }
                }, 100);

            }
        }).setNegativeButton("Cancel", null).setCancelable(true);
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    public void onValueSelected(int item)
    {
        try {
            CZApplication app = (CZApplication)getApplication();
            // Index 0 stores false and any other index stores true. If the put or save throws, the
            // error is printed and the list refresh below still runs.
            app.putAppCfgBooleanProperty("enable_expanding_bottom_navigation", item == 0 ? false : true);

            app.saveAppCfg();
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyContentsUpdated();
    }
}
