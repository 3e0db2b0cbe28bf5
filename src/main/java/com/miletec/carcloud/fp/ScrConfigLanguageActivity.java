/*
 * Language settings screen that offers English and Korean. onRequestUpdateContents builds a title
 * and one language row on an empty list, and on later calls only refreshes that row's status from
 * the current app locale. A chosen list index passes from the single-choice dialog to a
 * confirmation dialog and then to onLanguageSelectionConfirm. That method stores the matching
 * language code under "lang", saves the config and restarts the application.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ScrConfigLanguageActivity extends ScrConfigCommonActivity {
	/**
	 * Each name is shown in its own language; index i here must match the code at index i in
	 * languageCodes.
	 */
	final CharSequence[] languages = {Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH), Locale.KOREA.getDisplayLanguage(Locale.KOREA)};
	/**
	 * The language codes of the two locales ("en" and "ko") in the same order as languages; the
	 * selected index is used on both arrays.
	 */
	final CharSequence[] languageCodes = {Locale.ENGLISH.getLanguage(), Locale.KOREA.getLanguage()};

	
	/**
	 * Stored as "menuID" on the language row, used to find it on refresh and to route clicks to
	 * onMenuLanguage.
	 */
	static final int MENUITEM_LANGUAGE = 1;
	
	@Override protected String getActivityTitle() { return getString(R.string.cfg_menuname_language); }
	
	
	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> contentsList) {
		try {
			int iCnt = 0;

			if (contentsList.size() == 0) {
				
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "title").put("viewid", R.layout.cfgpanel_category)
						.put("title", getString(R.string.cfg_language_title))));
				contentsList.add(buildListItem(new JSONObject().put("viewtype", "item").put("viewid", R.layout.cfgpanel_item)
						.put("title", getString(R.string.cfg_language_type))
						.put("status", getAppLocale().getDisplayLanguage(getAppLocale()))
						.put("menuID", MENUITEM_LANGUAGE)
						.put("enable_description", false).put("enable_headicon", false).put("next_icon", true)));

			} else {
				for (iCnt = 0; iCnt < contentsList.size(); iCnt++) {
					JSONObject infoObj = contentsList.get(iCnt).getPropObj();

					if (infoObj.optString("viewtype", "").equals("item")) {
						String propID = infoObj.optString("id", "");
						// The row is found by menuID; optInt gives 0 for rows without one, so they
						// never match.
						int menuID = infoObj.optInt("menuID");
						
						if (menuID == MENUITEM_LANGUAGE) {
							infoObj.put("status", getAppLocale().getDisplayLanguage(getAppLocale()));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		// Each resume requests an update, so the row's status follows the current app locale.
		notifyContentsUpdated();
	}
	

	@Override
	protected void onMenuClick(int menuID) {
		if (menuID == MENUITEM_LANGUAGE) {
			onMenuLanguage();
		}
	}

	
	private void onMenuLanguage() {

		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle("Select Language")
			.setSingleChoiceItems(languages, -1, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					
					switch (which) {
						case 0:
							Locale.ENGLISH.getLanguage(); 
							break;
						case 1:
							Locale.KOREA.getLanguage();
							break;
							
					}
	
					// close the chooser shortly after the selection, then ask for confirmation
					_ownerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							onLanguageSelected(which);
						}
					}, 300);					
				}
			})
			
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setCancelable(true).create();


		dlg.show();	

	}
	
	
	/**
	 * Ok passes the chosen index on; Cancel only closes this dialog and changes nothing.
	 */
	public void onLanguageSelected(final int selectedItem) {
		Dialog dlg = new AlertDialog.Builder(this)
					.setTitle("Select Language")
					.setMessage("어플리케이션 사용 언어를 변경합니다.계속하시겠습니까?")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onLanguageSelectionConfirm(selectedItem);
						}
					})
					.setNegativeButton("Cancel", null).create();

		dlg.show();
	}
	
	
	
	public void onLanguageSelectionConfirm(int selectedItem) {
		
		Locale newLoc = new Locale(languageCodes[selectedItem].toString(), getAppLocale().getCountry());
		
		
		try {
			// Choosing index 1, for example, stores "ko"; the config is saved before AppHelper
			// restarts the application, and any exception is reported with a toast instead.
			getIService().setCfgStringProperty("lang", languageCodes[selectedItem].toString());
			CarCloudAppSupporter.saveCfg(getIService());
			notifyContentsUpdated();
			AppHelper.restartApplication(_this, _ownerHandler, 100);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, R.string.conf_dlg_failtoprogress, Toast.LENGTH_LONG).show();
		}
	}
	
	

}
