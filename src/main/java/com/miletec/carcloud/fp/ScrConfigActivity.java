/*
 * Builds a settings screen as a list of rows described by JSON objects. Once the remote service is
 * bound, onResumeOnCZRemote reads the vehicle identity and calls loadConfigContents, which fills
 * _contentsList; the adapter draws each row through vconverter. Rows whose viewtype is "item" and
 * that carry a menuID are clickable, and a click passes that id to onMenuClick. onMenuClick opens
 * another settings screen, sends a numbered request to the service, or, for the two vehicle check
 * ids, queries the server twice, starts a backend check, polls service status on a background
 * thread and shows the outcome as a toast.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.fp.test.ScrTestActivity;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.CruzplusTranslator;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigActivity extends CZCommonActivity {
	/**
	 * Each id is stored as the row's "menuID" in its JSON and read back in the click listener;
	 * screens opened with startActivityForResult also use the same id as the request code.
	 */
	final static int MENUID_USERINFO = 1; // id값은 직접 따서 사용합니다. id값은 리스너에서 구분값으로 사용합니다.
	final static int MENUID_TESTSOUND = 29;

	final static int MENUID_TESTSOUND_FUELCUT_CATCH = 31;
	final static int MENUID_TESTSOUND_FUELCUT_RELEASE = 32;

	final static int MENUID_TESTSOUND_DPF_CATCH = 33;
	final static int MENUID_TESTSOUND_DPF_RELEASE = 34;
	final static int MENUID_TESTSOUND_TEST = 35;
	final static int MENUID_INPUT_FTANKSIZE = 35;
	final static int MENUID_INPUT_TIREPOS = 36;



	final static int MENUID_GET_VITEMHISTORY = 37;

	final static int MENUID_TEST_SC = 38;
	final static int MENUID_TEST_SC2 = 39;
	final static int MENUID_CONFIG_PERFORMANCE = 40;
	final static int MENUID_ENABLE_EXPANDING = 41;

	/**
	 * The adapter is built over _contentsList, so rows appended to that list in loadConfigContents
	 * are what the list view shows.
	 */
	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

	/**
	 * Both formats are created in onCreate and used by loadConfigContents for the date and time
	 * zone rows, so the list can only be loaded after onCreate has run.
	 */
	private SimpleDateFormat _fullDatetimeFormat = null;
	private SimpleDateFormat _gmtFormat = null;

	/**
	 * These are read from the service's synced "vehicle" properties in onResumeOnCZRemote;
	 * _vehicleID decides whether the vehicle rows appear, and _devName is sent in the vehicle
	 * check request.
	 */
	String _devName = null;
	String _vehicleID = null;
	String _devType = null;

	/**
	 * Shown as the status of the translator version row; it stays null if the service reads before
	 * it fail.
	 */
	private String _translatorVer = null;

	/**
	 * The list is rebuilt on resume unless both of these flags are true; _loaded is set after the
	 * first build.
	 */
	boolean _loaded=false;
	boolean _synced_between_local_and_server=false;

	final static int MENUID_COUNTRYCODE = 16;//국가선택
	final static int MENUID_LANGUAGE = 15;//언어설정
	final static int MENUID_INPUT_OILPRICE = 14;//기름가수입력
	final static int MENUID_TECHSUPPORT = 13;//기술지원
	final static int MENUID_TEST = 12;//테스트AppActivity
	final static int MENUID_MODIFY_MYVEHICLE = 17;//내차정보변경
	final static int MENUID_MODIFYVEHICLE = 18;//차량수정
	final static int MENUID_MODIFYDEVICE = 19;
	final static int MENUID_MAPVIEW = 20;
	final static int MENUID_SETTIMEZONE = 30;
	static final String SID_YES = "id_yes";
	static final String SID_NO = "id_no";
	static final String SID_0 = "0";
	static final String SID_1 = "1";
	static final String SID_2 = "2";
	static final String SID_3 = "3";

	// 설정값 변경 작업의 파라미터 (id, value)
	public JSONObject _param_task_changeConfig = null;

	// _param_task_changeConfig 의 값을 서비스 설정에 반영하고 저장
	public Runnable _task_changeConfig = new Runnable() {
		@Override
		public void run() {
			try {
				// With no parameters set there is nothing to write, so the task returns without
				// touching the service.
				if (_param_task_changeConfig == null) {
					return;
				}
				// The value is read as text and parsed, so {"id":"x","value":"3"} sets x to 3,
				// while a missing value gives "" and a NumberFormatException that the catch below
				// logs.
				getIService().setCfgIntProperty(_param_task_changeConfig.optString("id"), Integer.parseInt(_param_task_changeConfig.optString("value")));
				// Saving comes after the set so the new value is persisted; a failure in either
				// call is only logged and nothing is shown to the user.
				CarCloudAppSupporter.saveCfg(getIService());
			} catch (Throwable e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}
	};

	public ScrConfigActivity() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scrcfg_pdlistlayout);
		// The tag is the text after the last dot in TAG; if TAG has no dot, lastIndexOf gives -1
		// and the whole TAG is used.
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));

		//상태표시줄 설정
		AppHelper.setNotiBarColor(this, getResources().getColor(R.color.cfg_notibar_color));

		//타이틀
		setActivityTitle(getString(R.string.sptactivity_title_config));

		//뒤로버튼
		activateBackButton(R.id.layout_back);

		//설정 리스트 생성
		_contentsList = new ArrayList<>();

		//설정 리스트 어댑터
		_contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.cfg_panel_list_container, R.id.panel_customview, _contentsList) {
			//선택가능 설정
			@Override
			public boolean isEnabled(int position) {
				//클릭됬을때 isEnabled상태 체크가 필요할때 이 메소드를 쓰면됨
				Item selitem = getItem(position);
				// Only rows with viewtype "item" and a menuID key can be clicked; category titles
				// and the date, time zone and version rows have no menuID and stay disabled.
				JSONObject propObj = selitem.getPropObj();
				// A row without a viewtype falls back to "none" and is therefore disabled.
				String type = propObj.optString("viewtype", "none");
				if(type.equals("item") && propObj.has("menuID")){
					return true;
				}
				return false;

			}
		};
		//PullDownListView에 리스트 어댑터 적용
		PullDownListView listView = (PullDownListView)findViewById(android.R.id.list);
		listView.setAdapter(_contentsAdapterList);
		// Rows act as buttons, so the list keeps no selected or checked state.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setVerticalScrollBarEnabled(false);
		//Item mouse click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> viewAdapter, View clickedView, int pos, long position) {
				// The item comes from the adapter index pos; the last argument is not used.
				FreeJSonFormListAdapter.Item selitem = (FreeJSonFormListAdapter.Item)viewAdapter.getItemAtPosition(pos);
				if(selitem ==null) {
					return;
				}
				JSONObject propObj = selitem.getPropObj();
				// A row without a menuID yields -1, which matches no case in onMenuClick, so the
				// click does nothing.
				int menuId = propObj.optInt("menuID", -1);
				onMenuClick(menuId);
			}
		});

		//날짜 형식 변환
		_fullDatetimeFormat = new SimpleDateFormat(getString(R.string.full_datetime_format), getAppLocale());
		// Only the time zone is formatted here, and since no locale is passed it uses the default
		// locale rather than the app locale used for the full date format.
		_gmtFormat = new SimpleDateFormat("ZZZZ");
	}
	@Override
	public void onResumeOnCZRemote(ICruzplusService iService)  {
		super.onResumeOnCZRemote(iService);


		// When both flags are true the existing rows are kept; otherwise the vehicle properties
		// are re-read and the list is rebuilt.
		if(_loaded && _synced_between_local_and_server){
			//데이터 로딩 완료됨 조회 불필요
		}else{
			try {
				// 	vehicle
				_devName = iService.getSyncedServerStringProperty("vehicle", "devname");
				_devType = iService.getSyncedServerStringProperty("vehicle", "devtype");
				_vehicleID = iService.getSyncedServerStringProperty("vehicle", "vehicleid");
				_translatorVer = CruzplusTranslator.getVersionString();
			} catch (RemoteException e) {
				// On a remote failure the fields keep their earlier values, which are null on the
				// first run, and the list is still built; with a null _vehicleID the vehicle rows
				// are left out.
				e.printStackTrace();
			}
			loadConfigContents();
			_loaded = true;
		}
	}


	/*
	 * 설정 리스트 표시 부분
	 */
	public void loadConfigContents() {
		// Emptied first so each rebuild starts from no rows instead of appending a second copy.
		_contentsAdapterList.clear();

		// The pending task runs once, before any row is built, and is then cleared so a later
		// rebuild does not repeat it.
		if(_prepareTask != null){
			_prepareTask.run();
			_prepareTask = null;
		}
		ICruzplusService iService = getIService();

		// Every row is added inside this one try, so a JSON or remote failure part way through
		// stops the build and leaves only the rows added before it.
		try {
			String userId = iService.getSyncedServerStringProperty("user", "userid");

			// Category header rows use the category layout and have no menuID, so isEnabled keeps
			// them unclickable.
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_category,
					"aa", (new JSONObject())
					.put("viewtype", "title")
					.put("title", getString(R.string.cfg_categoryname_acount)), vconverter));

			// 계정정보
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_account))
					.put("status", iService.getSyncedServerStringProperty("user", "username"))
					.put("menuID", MENUID_USERINFO)
					.put("enable_description", false)
					.put("enable_headicon", false), vconverter));

			// Device, vehicle and fuel price rows need a known vehicle; without a vehicle id the
			// vehicle category is not shown at all.
			if (_vehicleID != null) { //차량정보
				_contentsList.add(new FreeJSonFormListAdapter.Item(
						R.layout.cfgpanel_category,
						"aa", (new JSONObject())
						.put("viewtype", "title")
						.put("title", getString(R.string.cfg_categoryname_vehicle)), vconverter));

				//장치재등록
				_contentsList.add(new FreeJSonFormListAdapter.Item(
						R.layout.cfgpanel_item,
						"aa", (new JSONObject())
						.put("viewtype", "item")
						.put("title", getString(R.string.cfg_menuname_recfg_device))
						.put("status", String.format("%s", iService.getSyncedServerStringProperty("vehicle", "devserial")))
						.put("menuID", MENUID_MODIFYDEVICE)
						.put("enable_description", false)
						.put("enable_headicon", false), vconverter));

				_contentsList.add(new FreeJSonFormListAdapter.Item(
						R.layout.cfgpanel_item,
						"aa", (new JSONObject())
						.put("viewtype", "item")
						.put("title", getString(R.string.cfg_menuname_recfg_vehicle))
						.put("status", iService.getSyncedServerStringProperty("vehicle", "vehiclename"))
						.put("menuID", MENUID_MODIFYVEHICLE)
						.put("enable_description", false)
						.put("enable_headicon", false), vconverter));


				// enable_status false makes vconverter hide the status view for this row.
				_contentsList.add(new FreeJSonFormListAdapter.Item(
						R.layout.cfgpanel_item,
						"aa", (new JSONObject())
						.put("viewtype", "item")
						.put("title", getString(R.string.cfg_menuname_input_oilprice))
						.put("menuID", MENUID_INPUT_OILPRICE)
						.put("enable_status", false)
						.put("enable_description", false)
						.put("enable_headicon", false), vconverter));

			}

			//기능
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_category,
					"aa", (new JSONObject())
					.put("viewtype", "title")
					.put("title", getString(R.string.cfg_categoryname_general)), vconverter));

			if (_vehicleID != null) {
				_contentsList.add(new FreeJSonFormListAdapter.Item(
						R.layout.cfgpanel_item,
						"aa", (new JSONObject())
						.put("viewtype", "item")
						.put("title", getString(R.string.cfg_menuname_techsupport))
						.put("menuID", MENUID_TECHSUPPORT)
						.put("enable_status", false)
						.put("enable_description", false)
						.put("enable_headicon", false), vconverter));
			}

		// getCurrentWindowMetrics needs API 30 (R) or later, so on older systems the expanding
		// navigation row is never added.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			Rect rect = getWindowManager().getCurrentWindowMetrics().getBounds();
			int dens = (int)AppHelper.convertPxToDP(_this, rect.height());
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_enable_expanding_navi))
					.put("menuID", MENUID_ENABLE_EXPANDING)
					.put("enable_status", false)
					.put("enable_description", false)
					.put("enable_headicon", false), vconverter));
		}



			// Of the sound test ids, only this one and MENUID_TESTSOUND_DPF_CATCH get a row here;
			// the others can still be handled by onMenuClick if passed in.
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_test_voice_sound))
					.put("menuID", MENUID_TESTSOUND)
					.put("enable_status", false)
					.put("enable_description", false)
					.put("enable_headicon", false), vconverter));




			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_dpf_catch))
					.put("menuID", MENUID_TESTSOUND_DPF_CATCH)
					.put("enable_status", false)
					.put("enable_description", false)
					.put("enable_headicon", false), vconverter));


			// Read-only row: the time is formatted once when the list is built, and next_icon
			// false hides the arrow icon.
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_currentdate))
					.put("status", _fullDatetimeFormat.format(new Date()))
					.put("enable_description", false)
					.put("enable_headicon", false)
					.put("next_icon", false), vconverter));



			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_gmt))
					.put("status", _gmtFormat.format(new Date()))
					.put("enable_description", false)
					.put("enable_headicon", false)
					.put("next_icon", false), vconverter));

			// If _translatorVer is null, JSONObject.put removes the "status" key, so vconverter
			// falls back to showing "(status)".
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", "TRANSLATOR VERSION")
					.put("status", _translatorVer)
					.put("enable_description", false)
					.put("enable_headicon", false)
					.put("next_icon", false), vconverter));


			// "0.0" is shown if the package lookup fails.
			String appVersionName = "0.0";
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				appVersionName = pi.versionName;
				int  appVersionCode = pi.versionCode;
			} catch (Exception e) {
			}
			_contentsList.add(new FreeJSonFormListAdapter.Item(
					R.layout.cfgpanel_item,
					"aa", (new JSONObject())
					.put("viewtype", "item")
					.put("title", getString(R.string.cfg_menuname_version))
					.put("status", appVersionName)
					.put("enable_description", false)
					.put("enable_headicon", false)
					.put("next_icon", false)
				, vconverter));



		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//스크린메뉴 또는 이 액티비티의 설정메뉴항목 클릭시 처리
	void onMenuClick(int menuId) {
		// Ids with no matching case fall through the switch without any action.
		switch(menuId){
			case MENUID_USERINFO:
				// The menu id is reused as the request code so the result can be matched to this
				// menu.
				startActivityForResult(new Intent(_this, ScrConfigModifyAccountActivity.class), MENUID_USERINFO);
				break;

			case MENUID_TEST: //test
				// intent is declared in this case and, by switch scoping, reused by later cases,
				// each of which assigns it before use.
				Intent intent = new Intent(_this, ScrTestActivity.class);
				startActivity(intent);
				break;
			case MENUID_MODIFY_MYVEHICLE: //내차정보변경
				intent = new Intent(_this, ScrConfigSelectVehicleActivity.class);
				startActivityForResult(intent, MENUID_MODIFY_MYVEHICLE);
				break;
			case MENUID_MODIFYVEHICLE: //차량수정
				intent = new Intent(_this, ScrConfigModifyDeviceRegVehicle2Activity.class);
				startActivityForResult(intent, MENUID_MODIFYVEHICLE);
				break;
			case MENUID_GET_VITEMHISTORY:
				startActivity(new Intent(getApplicationContext(), ScrConfigGetVitemHistoryActivity.class));
				break;
			case MENUID_MODIFYDEVICE: //기기정보설정
				intent = new Intent(_this, ScrConfigModifyDeviceFirstActivity.class);
				startActivityForResult(intent, MENUID_MODIFYDEVICE);
				break;
			case MENUID_LANGUAGE: //언어설정
				startActivity(new Intent(getApplicationContext(), ScrConfigLanguageActivity.class));
				break;
			case MENUID_COUNTRYCODE: //국가선택
				startActivity(new Intent(getApplicationContext(), ScrConfigCountryActivity.class));
				break;
			case MENUID_TESTSOUND: //음성명령TEST
				try {
					// The sound test cases each send a fixed request code with no payload; a
					// failure is only printed.
					getIService().requestService(21, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_SETTIMEZONE: //TimeZone
				startActivity(new Intent(getApplicationContext(), ScrConfigTimezoneActivity.class));
				break;
			case MENUID_TESTSOUND_FUELCUT_CATCH:
				try {
					getIService().requestService(27, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_TESTSOUND_FUELCUT_RELEASE:
				try {
					getIService().requestService(28, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_TESTSOUND_DPF_CATCH:
				try {
					getIService().requestService(29, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_TESTSOUND_DPF_RELEASE:
				try {
					getIService().requestService(30, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case MENUID_TESTSOUND_TEST:
				try {
					getIService().requestService(31, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_INPUT_TIREPOS:
				startActivity(new Intent(getApplicationContext(), ScrConfigInputTirePosActivity.class));
				break;
			case MENUID_INPUT_OILPRICE: {
				startActivity(new Intent(getApplicationContext(), ScrConfigInputFuelPriceActivity.class));
				break;
			}
			case MENUID_TECHSUPPORT: {
				intent = new Intent(getApplicationContext(), ScrConfigTechSupportTopActivity.class);
				startActivity(intent);
				break;
			}
			// Both test ids share this path; the only difference is the testcode sent to the
			// backend, 2 for MENUID_TEST_SC2 and 1 otherwise.
			case MENUID_TEST_SC: // 차량정상동작시험
			case MENUID_TEST_SC2: // 차량정상동작시험
				try {
					final ICruzplusService iService = getIService();
					// The usersession lookup is passed as the default for the geniesession lookup,
					// so the session comes from geniesession when that property is present.
					final String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null));
					String usersid = iService.getSyncedServerStringProperty("user", "usersid");
					String vehicleid = iService.getSyncedServerStringProperty("vehicle", "vehicleid");
					String domain = iService.getSyncedServerStringProperty("vehicle", "domain");
					String vaccesskey = iService.getSyncedServerStringProperty("vehicle", "vaccesskey");

					// First request: ask the server for the vehicle's code set, flagged with
					// fordevreg true.
					JSONObject paramObj =new JSONObject()
							.put("reqid", "vehicle_code_set")
							.put("params", new JSONObject()
									.put("usersession", usersession)
									.put("usersid",usersid)
									.put("vehicleid", vehicleid)
									.put("domain", domain)
									.put("vaccesskey", vaccesskey)
									.put("devname", _devName)
									.put("fordevreg", true));

					JSONObject retobj = GenieMethodInvokeHelper.invokeJSONMethod("https://" + getIService().getCfgStringProperty("cfg.query_addr") + "/v21/vehicle.json.jsp", paramObj);
					// getJSONObject throws if "vcodeset" is absent; the outer catch then prints
					// the error and the check is never started.
					JSONObject vcodeset = retobj.getJSONObject("vcodeset");

					// put changes vcodeset itself, so usersession and usersid added here are also
					// inside the vcodeset later sent to the backend.
					paramObj =new JSONObject()
							.put("reqid", "vpcode")
							.put("params", vcodeset
									.put("usersession", usersession)
									.put("usersid",usersid));

					retobj = GenieMethodInvokeHelper.invokeJSONMethod("https://" + getIService().getCfgStringProperty("cfg.query_addr") + "/v21/vehicle.json.jsp", paramObj);
					// vpCode is null when the reply has no "vpcode" field.
					String vpCode = retobj.optString("vpcode", null);
					// vehiclename joins mdcode and mfyear with a space; for example, mdcode "A1"
					// with no mfyear gives "A1 0000".
					CarCloudAppSupporter.runBackendAppFun(getIService(), "vcheck", new JSONObject()
							.put("testcode", menuId==MENUID_TEST_SC2?2:1)
							.put("vpcode", vpCode)
							.put("vcodeset", vcodeset)
							.put("vehiclename", vcodeset.optString("mdcode", "")+" "+vcodeset.optString("mfyear", "0000"))
							.put("invoke_timeout", 3000));

			        // 비동기로 vsetup 결과를 폴링하여 표시
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							// The start time bounds the polling below to 3000 ms from this point.
							final long startedTime = System.currentTimeMillis();
							int done = 0;
							try {
								// 3초
								final long timeout = 3000;
								// vsetup.done is re-read without any pause until it turns non-zero
								// or the time runs out; after a timeout the results are read
								// anyway.
								while(System.currentTimeMillis()-startedTime < timeout && done == 0){
									done = iService.getStaIntProperty("vsetup.done");
								}
								final int setupresult = iService.getStaIntProperty("vsetup.resultval");
								final String setupdesc = iService.getStaStringProperty("vsetup.resultdesc");
								final String setupresultdata = iService.getStaStringProperty("vsetup.resultdata");
								// Toasts must be shown from the UI thread, so the result is handed
								// back with runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A non-zero result value is shown as an error with its
										// description; zero shows the result data, and
										// concatenating with "" turns null into the text "null".
										if (setupresult	!= 0) {
											Toast.makeText(_this, "check error "+setupdesc, Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(_this, ""+setupresultdata, Toast.LENGTH_LONG).show();
										}
									}
								});


							}
							catch (Exception e) {
								e.printStackTrace();
								// A final copy lets the anonymous Runnable capture the exception.
								final Exception f = e;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(_this, "check error " + f.toString(), Toast.LENGTH_LONG).show();
									}
								});
							}
						}}
					);

				} catch (Exception e) {
					// Failures in the server queries or in starting the backend check are only
					// printed; no toast is shown for them.
					e.printStackTrace();
				}

				break;

			case MENUID_CONFIG_PERFORMANCE: {
				startActivity(new Intent(getApplicationContext(), ScrConfigPerformanceActivity.class));
				break;
			}
			case MENUID_ENABLE_EXPANDING: {
				startActivity(new Intent(getApplicationContext(), ScrConfigEnableExpandingNaviActivity.class));
				break;
			}
		}

	}





	/**
	 * Fills a row's views from its JSON: "item" rows set or hide title, status, description and
	 * icons, "title" rows set only the title, and any other viewtype, including the default "src",
	 * leaves the views untouched.
	 */
	private FreeJSonFormListAdapter.ValueConverter vconverter = new FreeJSonFormListAdapter.ValueConverter() {
		public void convert(View listItemView, View customView, JSONObject propsettings, int position) throws org.json.JSONException {
			// listItemView : Displayed view (contains customView)
			// customView : Displayed view part of listItemView. Depends on listItemView(resourceId of the view is given in init)

			String viewtype = propsettings.optString("viewtype", "src");
			if(viewtype.equals("item")){
				TextView titleView = (TextView)customView.findViewById(R.id.title);
				TextView descriptionView = (TextView)customView.findViewById(R.id.description);
				TextView statusView = (TextView)customView.findViewById(R.id.status_description);
				View headIconView = customView.findViewById(R.id.head_icon);
				ImageView nextIconView = (ImageView)customView.findViewById(R.id.status_icon);


				// enable_title defaults to true, and no row built here sets it, so every item row
				// gets its title or "(title)".
				if(propsettings.optBoolean("enable_title", true)){
					titleView.setText(propsettings.optString("title", "(title)"));
				}
				// next_icon is hidden only when set to false; INVISIBLE keeps the icon's space so
				// the row keeps its layout.
				if(!propsettings.optBoolean("next_icon", true)){
					if(nextIconView!=null)  {
						try {
							nextIconView.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
						}
					}
				}
				// GONE removes the status view from the layout, unlike the INVISIBLE used for the
				// arrow icon.
				if(propsettings.optBoolean("enable_status", true)){
					statusView.setText(propsettings.optString("status", "(status)"));
				}else {
					statusView.setVisibility(View.GONE);
				}
				if (propsettings.optBoolean("enable_description", true)) {
					descriptionView.setText(propsettings.optString("description", "(description)"));
				}else{
					descriptionView.setVisibility(View.GONE);
				}
				// The head icon view may be absent from the layout, hence the null check before
				// hiding it.
				if(!propsettings.optBoolean("enable_headicon", true)){
					if(headIconView!=null) headIconView.setVisibility(View.GONE);
				}
			}else if(viewtype.equals("title")){
				// Title rows use the category layout, so only the title view is looked up.
				TextView titleView = (TextView)customView.findViewById(R.id.title);
				titleView.setText(propsettings.optString("title", "(title)"));
			}
		}
	};

	/**
	 * Set from outside before a load and run once at the start of the next loadConfigContents
	 * call, which then clears it.
	 */
	public Runnable _prepareTask = null;;
}
