/*
 * Settings screen that lets the user pick the app's country from five entries. The first refresh
 * adds a header and one row showing the current app locale's country; later refreshes rewrite that
 * row's status. Tapping the row opens a single-choice dialog and then a confirmation dialog.
 * Confirming stores the chosen code as the service's "country" property, saves the config,
 * refreshes the list and restarts the application.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/// 기본 구조 템플릿..
public class ScrConfigCountryActivity extends ScrConfigCommonActivity 
{
    /**
     * "menuID" of the country row, matched both when routing taps and when refreshing its status.
     */
    static final int MENUITEM_COUNTRY = 1;
    
    @Override
    protected String getActivityTitle() {
        return getString(R.string.cfg_menuname_country);
    }

    /**
     * Indexed in parallel with countryCodes; the dialog position picks from both arrays. Each
     * locale is named in its own language, for example Korea in Korean.
     */
    final CharSequence countries[] = new CharSequence[] {
        Locale.US.getDisplayCountry(Locale.US),
        Locale.KOREA.getDisplayCountry(Locale.KOREA),
        Locale.CHINA.getDisplayCountry(Locale.CHINA),
        Locale.JAPAN.getDisplayCountry(Locale.JAPAN),
        "Philippin"
    };

    /**
     * Country codes from Locale.getCountry; for example, Locale.US gives "US".
     */
    final CharSequence countryCodes[] = new CharSequence[] {
            Locale.US.getCountry(),
            Locale.KOREA.getCountry(),
            Locale.CHINA.getCountry(),
            Locale.JAPAN.getCountry(),
            "PH"
    };

    @Override
    protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList) {
        try {
            // An empty list means the first refresh, so rows are built; otherwise the existing
            // rows are updated in place.
            if (contentsList.size() == 0) {
                contentsList.add(buildListItem(new JSONObject().put("viewtype", "title").put("viewid", R.layout.cfgpanel_category).put("title", getString(R.string.cfg_country_title))));

                // The status shows the app locale's country in that locale's own language, and
                // "menuID" routes taps to onMenuClick.
                contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item).put("title", getString(R.string.cfg_country_name)).put("status", getAppLocale().getDisplayCountry(getAppLocale())).put("menuID", MENUITEM_COUNTRY).put("enable_description", false).put("enable_headicon", false).put("next_icon", true)));
            } else {
                for (int i = 0; i < contentsList.size(); i++) {
                    JSONObject itemObj = contentsList.get(i).getPropObj();

                    String type = itemObj.optString("viewtype", "");
                    if (type.equals("item")) {

                        String id = itemObj.optString("id", "");

                        int menuId = itemObj.optInt("menuID");

                        // optInt gives 0 for rows without "menuID", so only the country row is
                        // rewritten.
                        if (menuId == MENUITEM_COUNTRY) {
                            itemObj.put("status", getAppLocale().getDisplayCountry(getAppLocale()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The catch wraps the whole loop, so one failing row stops the rest from being
            // updated.
            e.printStackTrace();
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);

        // Service가 할당되고, 연결착수이전에 리스트 갱신.
        notifyContentsUpdated();
    }

    @Override
    protected void onMenuClick(int menuID)
    {
        if (menuID == MENUITEM_COUNTRY)
        {
            onMenuCountry();
        }
    }

    private static final Locale findCountryCode(String code) {
         Locale localeList[] = Locale.getAvailableLocales();
         for (int i = 0; i<localeList.length; i++) {
               if (localeList[i].getCountry().equals(code))
                    return localeList[i];
          }
          return null;
    }

    private void onMenuCountry() {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle("Select Country");
        // -1 starts with nothing selected. The tap posts a task that runs 300 ms later on
        // _ownerHandler, then dismisses the dialog and asks for confirmation.
        alt_bld.setSingleChoiceItems(countries, -1, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                _ownerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        onCountrySelected(item);
                    }
                }, 300);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(true);
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    public void onCountrySelected(final int item)
    {
        // OK passes the same index on; Cancel has no listener and only closes the dialog.
        new AlertDialog.Builder(this).setTitle("Select Country").setMessage(getString(R.string.cfg_country_confirm_change))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCountrySelectionConfirm(item);
                    }
                })
                .setNegativeButton("Cancel", null).create().show();
    }

    public void onCountrySelectionConfirm(int item)
    {
        Locale locale = new Locale((String) countries[item], getAppLocale().getCountry());
        try {
            // Stores the code at the chosen index, so item 1 stores Locale.KOREA's code "KR". If
            // this or the save throws, the refresh and restart are skipped.
            getIService().setCfgStringProperty("country", (String) countryCodes[item]);
            CarCloudAppSupporter.saveCfg(getIService());

            notifyContentsUpdated();

            AppHelper.restartApplication(_this, _ownerHandler, 100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
