/*
 * Builds a developer test screen: a pull-down list of rows, each described by a JSONObject that
 * one shared value converter turns into view contents. onCreate fills the row list in display
 * order and attaches a click listener. The listener reads the row's "menuID" and passes it, with
 * the row's JSON, to onMenuClick. onMenuClick first needs a bound service from getIService(). It
 * then either opens another test activity with extras taken from the row, or sends a request to
 * that service and shows the result in a dialog or toast. The logout rows make their server calls
 * in a background task and return to the UI thread to restart the app's launch activity.
 */
package com.miletec.carcloud.fp.test;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members it does not declare, all from CZCommonActivity or its parents: TAG, _this,
 * getIService(), setActivityTitle and activateBackButton.
 */
public class ScrTestActivity extends CZCommonActivity {
		/**
		 * Menu ids go under the "menuID" key of each row and are matched by the switch in
		 * onMenuClick. They must stay distinct because they are case labels. Their numeric order
		 * means nothing; the list order comes only from the order in which onCreate adds rows.
		 */
		static final int MENUID_CONFIG_PROPERTIES = 1;
		static final int MENUID_STATUS_PROPERTIES = 2;
		static final int MENUID_MAINSERV_START = 3;
		static final int MENUID_MAINSERV_STOP = 4;
		/**
		 * The vehicle ids from here to MENUID_VEHICLE_TROUBLE all open ScrTestVehicleDataActivity
		 * and differ only in the "domain" extra they pass.
		 */
		static final int MENUID_VEHICLE_EMS = 5;
		static final int MENUID_VEHICLE_PROFILE = 6;
		static final int MENUID_VEHICLE_TRIP0 = 7;
		static final int MENUID_VEHICLE_TRIP1 = 8;
		static final int MENUID_VEHICLE_TRIP2 = 9;
		static final int MENUID_VEHICLE_LOCATION = 10;
		static final int MENUID_VEHICLE_TROUBLE = 11;
		/**
		 * The five server-saved ids open ScrTestSyncedServerDataActivity, each with its own
		 * "domain" extra.
		 */
		static final int MENUID_USER_SERVERSAVED = 12;
		static final int MENUID_VEHICLE_SERVERSAVED = 13;
		static final int MENUID_ITEMS_SERVERSAVED = 14;
		static final int MENUID_OILPRICE_SERVERSAVED = 15;
		static final int MENUID_SERVSPEC_SERVERSAVED = 16;
		static final int MENUID_ROLLBACK_DRIVINGDATA = 17;
		static final int MENUID_COMMIT_ALL = 18;
		static final int MENUID_ROLLBACK_DRIVINGDATA2 = 19;
		static final int MENUID_SAVE_ALL_PROPERTIES = 20;
		static final int MENUID_SHOW_ALL_PROPERTIES = 21;
		static final int MENUID_AUDIOBT_CONNECT = 22;
		static final int MENUID_AUDIOBT_DISCONNECT = 23;
		static final int MENUID_CALL_DRVSTOP = 24;
		static final int MENUID_CALL_DRVSTART = 25;
		static final int MENUID_REINIT_TRANS = 26;
		/**
		 * The values from here on are out of sequence (42, 31, 41, 30 and so on). This is
		 * harmless, since they are only compared for equality.
		 */
		static final int MENUID_APPCONFIG_PROPERTIES = 42;
		static final int MENUID_LOCALSTORAGE_DRIVINGDATA = 31;
		static final int MENUID_TESET_BT_TRX = 41;
		static final int MENUID_LOCALSTORAGE_TRIP = 30;
		static final int MENUID_LOCALSTORAGE_VSTATUS = 32;
		static final int MENUID_LOCALSTORAGE_EXPLORER = 36;
		/**
		 * Shared by many table rows; the row's "params.sql" string decides which query the viewer
		 * receives.
		 */
		static final int MENUID_SHOWTABLEDATA = 37;
		static final int MENUID_VEHICLE_LASTSYNCEDDATA = 38;
		static final int MENUID_VEHICLE_LASTSYNCEDFULLDATA = 39;
		static final int MENUID_VEHICLE_LASTSYNCEDDATA2 = 40;
		static final int MENUID_LOGOUT = 43;
		static final int MENUID_LOGOUTALL = 44;
		static final int MENUID_SHOW_ROLLBACK_GENIESESSION = 45;
		static final int MENUID_RESTRUCT_VDATA = 46;

		static final int MENUITEM_ID = 1;
		/**
		 * Marks header rows. vconverter compares "viewtype" against it and reads VIEWTYPE_DEFAULT
		 * when the key is absent, so menu rows need no viewtype key.
		 */
		static final int VIEWTYPE_CATEGORY = 1;
		static final int VIEWTYPE_DEFAULT = 0;
		
		/**
		 * Row models in display order. The adapter built in onCreate is given this list, and rows
		 * are appended to it after setAdapter.
		 */
		ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
    /**
     * Adapter that binds each Item to its own layout resource through vconverter.
     */
    FreeJSonFormListAdapter _contentsAdapterList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide android.R.id.list as a PullDownListView and R.id.layout_back,
        // both used below. A view of another type fails at the cast, and a missing one fails on
        // first use.
        setContentView(R.layout.scrtest_pdlistlayout);
        
        // Tags the root content view with the simple class name cut from TAG. For
        // "a.b.ScrTestActivity", lastIndexOf('.') is 3, so substring(4) gives "ScrTestActivity". A
        // TAG with no dot gives -1 + 1 = 0, which keeps the whole tag.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.cfg_notibar_color));
        setActivityTitle(getString(R.string.sptactivity_title_test));
        // Wires the back control in the layout to the shared back behaviour.
        activateBackButton(R.id.layout_back);


				//############### INIT ListView start ##########################
				_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
				// vconverter is already non-null here because field initialisers run before
				// onCreate.
				_contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.cfgtest_panel_list_container, R.id.panel_customview, _contentsList);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        PullDownListView lstv = (PullDownListView)findViewById(android.R.id.list);
        
        lstv.setAdapter(_contentsAdapterList);

        // No selection state is kept; a tap only reaches the item click listener set below.
        lstv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lstv.setVerticalScrollBarEnabled(false);
				// All rows are built inside one try. A JSONException from any put stops the adds
				// that follow, leaving only the rows added before it.
				try{
					// Header row: its JSON has "viewtype" set to VIEWTYPE_CATEGORY and no
					// "menuID". A tap on it therefore yields -1 in the listener and matches no
					// case.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "APP Config").put("viewtype", VIEWTYPE_CATEGORY), vconverter));
					// Menu row pattern used throughout. "status" set to "" shows an empty status
					// text, and enable_description and enable_headicon false hide the description
					// and head icon. This row sets no "status_icon", so its status icon is not
					// hidden.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "AppConfigs").put("status", "").put("menuID",MENUID_APPCONFIG_PROPERTIES).put("enable_description",false).put("enable_headicon",false), vconverter));


					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
						new JSONObject().put("title", "Serv Config & Status  ").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "ServConfigs").put("status", "").put("menuID",MENUID_CONFIG_PROPERTIES).put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "ServStatus").put("menuID",MENUID_STATUS_PROPERTIES).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "Server Synced Properties").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					// From here on most rows also set "status_icon" to false, which makes
					// vconverter hide R.id.status_icon.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "User").put("menuID",MENUID_USER_SERVERSAVED).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Vehicle").put("menuID",MENUID_VEHICLE_SERVERSAVED).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Items").put("menuID",MENUID_ITEMS_SERVERSAVED).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Oilprice").put("menuID",MENUID_OILPRICE_SERVERSAVED).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "ServSpec").put("menuID",MENUID_SERVSPEC_SERVERSAVED).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "Current Vehicle Data").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "LastSyncedVehicleData").put("menuID",MENUID_VEHICLE_LASTSYNCEDDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "LastSyncedVehicleFullData").put("menuID",MENUID_VEHICLE_LASTSYNCEDFULLDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "TestLastSyncedVehicleData").put("menuID",MENUID_VEHICLE_LASTSYNCEDDATA2).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "EMS,TCS,ODD").put("menuID",MENUID_VEHICLE_EMS).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Vehicle Profile").put("menuID",MENUID_VEHICLE_PROFILE).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Trip0").put("menuID",MENUID_VEHICLE_TRIP0).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Trip1").put("menuID",MENUID_VEHICLE_TRIP1).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Trip2").put("menuID",MENUID_VEHICLE_TRIP2).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "location").put("menuID",MENUID_VEHICLE_LOCATION).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "trouble").put("menuID",MENUID_VEHICLE_TROUBLE).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));

					// These three rows act on the service directly instead of opening a viewer.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "Trip&Driving Data Queue (not posted)").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "unsync 1 tripdata and drivingdata").put("menuID",MENUID_ROLLBACK_DRIVINGDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "unsync 2 tripdata and drivingdata").put("menuID",MENUID_ROLLBACK_DRIVINGDATA2).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "Commit Sync VehicleData").put("menuID",MENUID_COMMIT_ALL).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "DB Tables").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					// Table rows share MENUID_SHOWTABLEDATA and differ only in "title" and
					// "params.sql", both forwarded as extras. This first one lists the table
					// entries of sqlite_master. The capped queries below (limit 300) return the
					// 300 highest uid values.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "Local Tables").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","SELECT * FROM sqlite_master WHERE type='table'")), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Vehicles Table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from vehicles")), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Vehicle Status").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from vehiclestatus")), vconverter));
					// The trip and driving data rows use their own ids and activities instead of
					// an SQL string.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "TripData Table").put("menuID",MENUID_LOCALSTORAGE_TRIP).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Parking Data").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from parkingdata order by uid desc limit 300")), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "DrivingData Table").put("menuID",MENUID_LOCALSTORAGE_DRIVINGDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "DrivingRefData Table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from drivingdata_ref order by uid desc limit 300")), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Troubles Table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from diagdata order by uid desc")), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Telediagnostics Table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from telediagnostics order by uid desc")), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "Talk msg status table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from talkmsgstatus order by uid desc")), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
						new JSONObject().put("title", "vitem status table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
								.put("params",new JSONObject().put("sql","select * from vitemstatus order by uid desc")), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "vitem status version 2 table").put("menuID",MENUID_SHOWTABLEDATA).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false)
									.put("params",new JSONObject().put("sql","select * from vitemstatus_ver2 order by uid desc")), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "Files").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					// A group with one row, using the _single layout.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_single, "aa",
							new JSONObject().put("title", "Local Storage Explorer").put("menuID",MENUID_LOCALSTORAGE_EXPLORER).put("status", "").put("enable_description",false).put("enable_headicon",false).put("status_icon",false), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_category, "aa",
							new JSONObject().put("title", "Functional Test").put("viewtype",VIEWTYPE_CATEGORY), vconverter));
					// The functional-test rows send service requests or open dialogs; their titles
					// are shown exactly as given.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "프라퍼티 모두저장").put("menuID",MENUID_SAVE_ALL_PROPERTIES).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "VDATA재구축").put("menuID",MENUID_RESTRUCT_VDATA).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "이기기만 로그아웃").put("menuID",MENUID_LOGOUT).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "모두 로그아웃").put("menuID",MENUID_LOGOUTALL).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "프라퍼티 읽기").put("menuID",MENUID_SHOW_ALL_PROPERTIES).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "geniesession 롤백").put("menuID",MENUID_SHOW_ROLLBACK_GENIESESSION).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "BT 송수신 성능 테스트(jnote 및 wb)s").put("menuID",MENUID_TESET_BT_TRX).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "트랜슬레이션 라이브러리. 초기화").put("menuID",MENUID_REINIT_TRANS).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));

					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "메인서비스기동").put("menuID",MENUID_MAINSERV_START).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "메인서비스중지").put("menuID",MENUID_MAINSERV_STOP).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_middle, "aa",
							new JSONObject().put("title", "오디오BT연결테스트").put("menuID",MENUID_AUDIOBT_CONNECT).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "오디오BT연결끊기테스트").put("menuID",MENUID_AUDIOBT_DISCONNECT).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));

					// The start and stop event rows form their own two-row group, from _top to
					// _bottom.
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_top, "aa",
							new JSONObject().put("title", "차량출발이벤트호출").put("menuID",MENUID_CALL_DRVSTART).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));
					_contentsList.add(new FreeJSonFormListAdapter.Item(R.layout.cfgtest_panel_menuitem_bottom, "aa",
							new JSONObject().put("title", "차량정차이벤트호출").put("menuID",MENUID_CALL_DRVSTOP).put("status", "").put("enable_description",false).put("enable_headicon",false), vconverter));

				}catch(JSONException e){
					// A failure only prints the stack trace; onCreate goes on and still attaches
					// the click listener.
					e.printStackTrace();
				}

        // Set a listener to be invoked when the list is clicked.
        lstv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// Returns the Item at the tapped position, whose property object was
							// built in the try above.
							FreeJSonFormListAdapter.Item item = (FreeJSonFormListAdapter.Item)parent.getItemAtPosition(position);
							JSONObject prop = item.getPropObj();
							// A row without "menuID" gives -1, which no case matches.
							onMenuClick(prop.optInt("menuID", -1), prop);
						}
        });
        
    }
    /**
     * Dispatches on the row's id. prop is that row's JSON; only MENUID_SHOWTABLEDATA reads it, for
     * params and title.
     */
    void onMenuClick(int menuType, JSONObject prop) {
    	// Fetched once and used by the service cases. When it is null the method returns at once,
    	// so even rows that only open an activity do nothing while no service is available.
    	ICruzplusService svc = getIService();
    	if(svc == null)
    		return;
    	
    		switch(menuType){
	        case MENUID_CONFIG_PROPERTIES:
	        	// Starts the config editor from the application context, as the other launch cases
	        	// do.
	        	startActivity(new Intent(getApplicationContext(), ScrTestCfgEditActivity.class));;
	        	break;
	        case MENUID_STATUS_PROPERTIES:
	        	startActivity(new Intent(getApplicationContext(), ScrTestStaEditActivity.class));
	        	break;
	        // Start and stop send codes 1 and 2 to requestService with no payload. Any exception
	        // is only printed.
	        case MENUID_MAINSERV_START:{
	        	try {
	        		svc.requestService(1, null);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        case MENUID_MAINSERV_STOP:{
	        	try {
	        		svc.requestService(2, null);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        // The audio Bluetooth test rows call backend functions by name through
	        // CarCloudAppSupporter, passing no argument object.
	        case MENUID_AUDIOBT_CONNECT:{
	        	try {
	        		CarCloudAppSupporter.runBackendAppFun(svc, "test_audiobt_connected", null);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        case MENUID_AUDIOBT_DISCONNECT:{
	        	try {
	        		CarCloudAppSupporter.runBackendAppFun(svc, "test_audiobt_disconnected", null);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        // Start sends code 16 and stop, in the next case, sends code 15, both with no payload.
	        case MENUID_CALL_DRVSTART:{
	        	try {
	        		svc.requestService(16, null);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        case MENUID_CALL_DRVSTOP:{
	        	try {
	        		svc.requestService(15, null);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        // Opens the Bluetooth transfer test activity with "domain" set to "trip_today".
	        case MENUID_TESET_BT_TRX: {
				Intent intent = new Intent(getApplicationContext(), ScrTestBTTrxActivity.class);
				intent.putExtra("domain", "trip_today");
				startActivity(intent);
				break;
	        }
	        // Pretty-prints the application config with a four-space indent. Any exception,
	        // including a null config reaching toString, is only printed and no dialog appears.
	        case MENUID_APPCONFIG_PROPERTIES:{
	        	try{
	        		CZApplication app = (CZApplication) this.getApplication();
	        		JSONObject cfg = app.getAppCfg();
	        		AppHelper.showSafeAlertDialog(_this,  "title", cfg.toString(4));
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        	
	        	break;
	        }
	        // The driving data, trip and explorer rows open their own activities with no extras.
	        case MENUID_LOCALSTORAGE_DRIVINGDATA:{
	        	startActivity(new Intent(getApplicationContext(), ScrTestLocalStorageDrivingDataActivity.class));
	        	break;
	        }
	        case MENUID_LOCALSTORAGE_VSTATUS: {
				break;
	        }
					// Builds the table viewer intent. The sql and title extras are set only when
					// the row has a "params" object, and a "params" object without "sql" puts a
					// null sql extra. Example: the "Vehicles Table" row sends sql "select * from
					// vehicles" and title "Vehicles Table".
					case MENUID_SHOWTABLEDATA: {
						Intent intent = null;
						JSONObject params = prop.optJSONObject("params");
						intent = new Intent(getApplicationContext(), ScrTestLocalStorageTableDataActivity.class);

						if(params != null) {
							intent.putExtra("sql", params.optString("sql", null));
							intent.putExtra("title", prop.optString("title"));
						}
						startActivity(intent);
						break;
					}
	        case MENUID_LOCALSTORAGE_TRIP: {
	        	startActivity(new Intent(getApplicationContext(), ScrTestLocalStorageTripDataActivity.class));
	        	break;
	        }
	        case MENUID_LOCALSTORAGE_EXPLORER: {
	        	startActivity(new Intent(getApplicationContext(), ScrTestLocalStorageExplorerActivity.class));
	        	break;
	        }
	        // The toast appears only after saveAll returns without a CZFunException.
	        case MENUID_SAVE_ALL_PROPERTIES:{
	        	try {
					CarCloudAppSupporter.saveAll(svc);
					AppHelper.showSafeToast(this, "save all properties", Toast.LENGTH_LONG);
				} catch (CarCloudAppSupporter.CZFunException e) {
					e.printStackTrace();
				}
				break;
	        }
	        // Reads four JSON strings from the "preferences" file in MODE_MULTI_PROCESS, which
	        // reloads the file so writes from another process are seen. Each missing key shows as
	        // "{}".
	        case MENUID_SHOW_ALL_PROPERTIES:{
	        	try {
	        		SharedPreferences pref = this.getSharedPreferences("preferences", ContextWrapper.MODE_MULTI_PROCESS);
	        		String infoStr = "all properties s_user:"+pref.getString("s_user", "{}") 
	        				+ "/s_vehicle:" + pref.getString("s_vehicle", "{}")	
	        				+ "/s_oilprice:" + pref.getString("s_oilprice", "{}")	
	        				+ "/s_servspec" + pref.getString("s_servspec", "{}");
					AppHelper.showSafeAlertDialog(_this, "Info" , infoStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
	        }
	        // Only RemoteException is caught here and in the next case; any other exception from
	        // the call leaves onMenuClick.
	        case MENUID_ROLLBACK_DRIVINGDATA:{
	        	try {
	        		// Both unsync entries send the same request. The second argument, 1 here and 2 in
	        		// the next case, is the only difference between them.
	        		svc.JSONFunRequest(CarCloudAppSupporter.JFUNCODE_TEST_ROLLBACKDRIVINGDATA, 1, 0, null, null);
	        	} catch (RemoteException e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        case MENUID_ROLLBACK_DRIVINGDATA2:{
	        	try {
	        		svc.JSONFunRequest(CarCloudAppSupporter.JFUNCODE_TEST_ROLLBACKDRIVINGDATA, 2, 0, null, null);
	        	} catch (RemoteException e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        // The server-synced rows all open ScrTestSyncedServerDataActivity and differ only in
	        // the "domain" extra: user, vehicle, items, oilprice or servspec.
	        case MENUID_USER_SERVERSAVED:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestSyncedServerDataActivity.class);
	        	intent.putExtra("domain", "user");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_VEHICLE_SERVERSAVED:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestSyncedServerDataActivity.class);
	        	intent.putExtra("domain", "vehicle");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_ITEMS_SERVERSAVED:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestSyncedServerDataActivity.class);
	        	intent.putExtra("domain", "items");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_OILPRICE_SERVERSAVED:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestSyncedServerDataActivity.class);
	        	intent.putExtra("domain", "oilprice");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_SERVSPEC_SERVERSAVED:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestSyncedServerDataActivity.class);
	        	intent.putExtra("domain", "servspec");
	            startActivity(intent);
	            break;
	        }
	        // Commits through the service; nothing is shown on success, and a failure is only
	        // printed.
	        case MENUID_COMMIT_ALL:{
	        	try {
	        		svc.commitAll();
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	break;
	        }
	        // The vehicle data rows share ScrTestVehicleDataActivity, and the "domain" extra picks
	        // the data. The values are location, trouble, vdata for the EMS row, vprofile, and
	        // trip_global, trip_ignition and trip_today for Trip0 to Trip2.
	        case MENUID_VEHICLE_LOCATION:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
				intent.putExtra("domain", "location");
	        	startActivity(intent);
	            break;
	        }
	        case MENUID_VEHICLE_TROUBLE:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
	        	intent.putExtra("domain", "trouble");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_VEHICLE_EMS:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
	        	intent.putExtra("domain", "vdata");
	            startActivity(intent);
	        	break;
	        }
	        case MENUID_VEHICLE_PROFILE:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
	        	intent.putExtra("domain", "vprofile");
				startActivity(intent);
	        	break;
	        }
	        case MENUID_VEHICLE_TRIP0:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
	        	intent.putExtra("domain", "trip_global");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_VEHICLE_TRIP1:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
	        	intent.putExtra("domain", "trip_ignition");
	            startActivity(intent);
	            break;
	        }
	        case MENUID_VEHICLE_TRIP2:{
	        	Intent intent = null;
	        	intent = new Intent(getApplicationContext(), ScrTestVehicleDataActivity.class);
	        	intent.putExtra("domain", "trip_today");
	            startActivity(intent);
	            break;
	        }
			// Sends code 22 with no payload.
			case MENUID_REINIT_TRANS:{
				try {
					svc.requestService(22, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// When the synced user props contain "geniesession", its value replaces "usersession"
			// and the "geniesession" key is removed. The props are then stored, all properties
			// saved, and the app config "tripdata_synced" reset to 0 and saved, in that order. The
			// notice dialog appears whether or not the key existed, but not when any step throws.
			case MENUID_SHOW_ROLLBACK_GENIESESSION: {
				try {
					JSONObject userSyncedProp = CarCloudAppSupporter.getSyncedUserProps(svc);
					if (userSyncedProp.has("geniesession")) {
						userSyncedProp.remove("usersession");
						userSyncedProp.put("usersession",
								userSyncedProp.optString("geniesession")
						);
						userSyncedProp.remove("geniesession");
						CarCloudAppSupporter.setSyncedUserProps(svc, userSyncedProp);
						CarCloudAppSupporter.saveAll(svc);

						// The config change goes through the application object and is persisted
						// with saveAppCfg right after the property is set.
						CZApplication cz = (CZApplication) _this.getApplication();
						cz.putAppCfgIntProperty("tripdata_synced", 0);
						cz.saveAppCfg();
					}
					AppHelper.showSafeAlertDialog(_this, "알림", "롤백됨, 서버 access_session 에서 삭제후 서버 제기동후 다시 테스트 하기 바람");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// Both logout rows share this case. menuType decides the dialog texts and the flag
			// passed to serverLogout, which is true only for MENUID_LOGOUTALL.
			case MENUID_LOGOUT:
			case MENUID_LOGOUTALL:{
				AppHelper.showSafeAlertDialog(_this, menuType==MENUID_LOGOUTALL?"모두 로그아웃":"이기기 로그아웃",
						menuType==MENUID_LOGOUTALL? "모든 기기를 로그아웃 하시겠습니까?" : "이기기만 로그아웃 하시겠습니까?",
					"예",
					() -> {
						// Runs on the confirm button. The application object is taken here, on the
						// UI thread, before the background task starts.
						CZApplication cz = (CZApplication) _this.getApplication();
						// AsyncTask.execute runs the logout calls off the UI thread. getIService()
						// is read again when they run instead of reusing svc.
						AsyncTask.execute(() -> {
							try {
								// Server logout comes first; every step after it depends on it
								// succeeding.
								CarCloudAppSupporter.serverLogout(getIService(), menuType==MENUID_LOGOUTALL);
							} catch (Exception e) {
								e.printStackTrace();
								// A failed server logout shows an error dialog, called from the
								// background thread, and returns. The local logout and restart
								// below are then skipped.
								AppHelper.showSafeAlertDialog(_this, "에러", "서버와 로그아웃을 하지 못하여 로그아웃 과정이 중지 되었습니다.");
								return;
							}

							try{
								// Local logout runs only after the server logout succeeded. Its
								// errors are printed and the restart still happens.
								CarCloudAppSupporter.logout(_this, getIService());
							} catch (RemoteException | CarCloudAppSupporter.CZFunException e) {
								e.printStackTrace();
							}
							// Closing activities and starting the launch intent happen back on the
							// UI thread.
							runOnUiThread(() -> {
								// Closes the app's tracked activities, then starts the package's
								// launch intent. CLEAR_TOP with SINGLE_TOP reuses an existing
								// instance of that activity instead of stacking a new one.
								cz.finishAllActivity();
								Intent i = _this.getPackageManager()
										.getLaunchIntentForPackage(_this.getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(i);
								// Passing 0 and 0 removes the transition animation; finish then
								// closes this screen.
								overridePendingTransition (0, 0);
								finish();
							});
						});
					}, "아니오", () -> {}
				);
				break;
			}
			// Logs the request at error level, then asks the backend to run "restruct_vdata". The
			// toast shows only if that call returned without throwing.
			case  MENUID_RESTRUCT_VDATA: {
				try {
					Log.e(TAG, "vdata를 재구성 하는 요청을 합니다. ");
					CarCloudAppSupporter.runBackendAppFun(svc, "restruct_vdata", null);
					AppHelper.showSafeToast(this, "restruct_vdata", Toast.LENGTH_LONG);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
	        // Shows the reply pretty-printed with a four-space indent. A null reply shows the text
	        // "null"; a reply that is not a JSON object is caught and only printed.
	        case MENUID_VEHICLE_LASTSYNCEDDATA:
	        	try {
					String jstr = svc.getLastReceivedVehicleSyncData();
					AppHelper.showSafeAlertDialog(_this, "title", jstr==null ? "null" : new JSONObject(jstr).toString(4));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        // Same handling as the case above, applied to the full-query sync data.
	        case MENUID_VEHICLE_LASTSYNCEDFULLDATA:{
	        	try {
					String jstr = svc.getLastReceivedVehicleFullQuerySyncData();
					AppHelper.showSafeAlertDialog(_this, "title", jstr==null ? "null" : new JSONObject(jstr).toString(4));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        }
				// Takes the last vehicle sync data and strips the seven keys vems1, vems2, vtpms0,
				// vdpf0, vtcm0, voem and vnames. It sends the rest under "vdata" to the backend
				// function "test_translator", then reads the last sync data again and shows it.
				case MENUID_VEHICLE_LASTSYNCEDDATA2:{
					String lastJStr = null;
					try {
						lastJStr = svc.getLastReceivedVehicleSyncData();
						JSONObject dbgtestVdata = new JSONObject(lastJStr);
						dbgtestVdata.remove("vems1");
						dbgtestVdata.remove("vems2");
						dbgtestVdata.remove("vtpms0");
						dbgtestVdata.remove("vdpf0");
						dbgtestVdata.remove("vtcm0");
						dbgtestVdata.remove("voem");
						dbgtestVdata.remove("vnames");

						CarCloudAppSupporter.runBackendAppFun(svc, "test_translator", new JSONObject().put("vdata", dbgtestVdata) );
						try{
							// Blocks the click-handling thread for 500 ms, so the second read
							// comes at least that long after the request.
							Thread.sleep(500);
						}catch(Exception e){}
						lastJStr = svc.getLastReceivedVehicleSyncData();
						if (lastJStr == null) {
							AppHelper.showSafeAlertDialog(_this, "title", "null");
							// This break leaves the switch from inside the try, skipping the
							// dialog below.
							break;
						}
						// Parsing before the dialog sends a reply that is not a JSON object to the
						// catch, so no dialog appears.
						new JSONObject(lastJStr);
						AppHelper.showSafeAlertDialog(_this, "title", lastJStr==null ? "null" : new JSONObject(lastJStr).toString(4));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        	break;
	        }
    }


	/**
	 * Fills each row's views from its JSON. As a field initialiser it is set before onCreate runs,
	 * so the Items built there receive a non-null converter.
	 */
	private FreeJSonFormListAdapter.ValueConverter vconverter = new FreeJSonFormListAdapter.ValueConverter(){
		@Override
		public void convert(View parent, View convertView, JSONObject propObj, int position) throws JSONException {
			// Header rows get only the title, shown as "(title)" when the key is missing, and
			// their description view is hidden.
			if(propObj.optInt("viewtype", VIEWTYPE_DEFAULT) == VIEWTYPE_CATEGORY){
				TextView tv_cate = (TextView)convertView.findViewById(R.id.title);
				tv_cate.setText(propObj.optString("title", "(title)"));
				TextView desc = (TextView)convertView.findViewById(R.id.description);
				desc.setVisibility(View.GONE);
			}else{
				TextView tv_title = (TextView)convertView.findViewById(R.id.title);
				TextView tv_desc = (TextView)convertView.findViewById(R.id.description);
				TextView tv_status = (TextView)convertView.findViewById(R.id.status_description);
				View icon_head = convertView.findViewById(R.id.head_icon);
				View icon_status = convertView.findViewById(R.id.status_icon);
				// Each enable flag defaults to true when absent. For the "User" row: the title is
				// set to "User", and the status text is set to "" but stays visible. The
				// description, status icon and head icon are all hidden.
				if(propObj.optBoolean("enable_title", true))
					tv_title.setText(propObj.optString("title", "(title)"));
				if(propObj.optBoolean("enable_status", true))
					tv_status.setText(propObj.optString("status", "(status)"));
				else
					tv_status.setVisibility(View.GONE);
				if(propObj.optBoolean("enable_description", true))
					tv_desc.setText(propObj.optString("description", "(description)"));
				else
					tv_desc.setVisibility(View.GONE);
				// The icons are hidden only when their flag is explicitly false; an absent key
				// leaves their visibility unchanged.
				if(propObj.optBoolean("status_icon", true) == false)
					icon_status.setVisibility(View.GONE);
				if(propObj.optBoolean("enable_headicon", true) == false)
					icon_head.setVisibility(View.GONE);
			}
		}
	};
}
