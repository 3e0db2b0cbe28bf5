/*
 * Shows one vehicle maintenance item in detail: how much of its life is used, the distance or
 * months left, the next due date, and a list of past replacement records. The item arrives as a
 * JSON string extra and lives in _jsonObj. Once the remote service connects, a background handler
 * thread fetches the history from the server, rewrites its dates and copies the first record into
 * the local vitemstatus table. The UI thread then runs getUseValue to derive the figures and
 * loadConfigContents to fill the list. Popup menus lead to editing or deleting one record,
 * deleting the whole item, or the settings screen, whose result is merged back before a reload.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FloatingActionButton;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrMgmtInstrumentDetailActivity extends CZCommonActivity {

	/**
	 * Pull-down list that shows the history entries built by loadConfigContents.
	 */
	PullDownListView _listView;

	/**
	 * History records from the last server response, with changedate already in the local
	 * yyyy-MM-dd pattern; written on the support thread and read on the UI thread.
	 */
	JSONArray jarr;

	/**
	 * Set only after a load succeeds; until then every onResumeOnCZRemote reads the session,
	 * vehicle and host values again.
	 */
	boolean _loaded = false;

	boolean _synced_between_local_and_server = false;

	/**
	 * Handler on a background thread; server calls and SQL updates are posted here so they stay
	 * off the UI thread.
	 */
	private Handler _supportHandler;

	/**
	 * Kept so onDestroy can quit the background thread's looper.
	 */
	private Looper _supportHandlerLooper;

	/**
	 * Backing list of the adapter; position values from the row menus index into it.
	 */
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

	protected FreeJSonFormListAdapter _contentsAdapterList;

	private String _geniesessionID, _vehicleID;

	/**
	 * Path appended to the configured query host to form URL_MGRVITEM; every request in this
	 * screen goes to that one endpoint, told apart by reqid.
	 */
	private final static String URI_MGRVITEM = "/v21/vitem_check.json.jsp";

	private String URL_MGRVITEM;

	private String URL_QR_HOSTNAME;

	/**
	 * Groups thousands without decimals, so 65000 is shown as 65,000.
	 */
	private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

	/**
	 * Date pattern the server returns changedate in; used only to parse it.
	 */
	SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
	/**
	 * Pattern used for dates stored in jarr and _jsonObj; every parse of changedate goes through
	 * it.
	 */
	SimpleDateFormat _dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
	/**
	 * Display pattern used for every date shown on screen.
	 */
	SimpleDateFormat _dateFormatUI = new SimpleDateFormat("yyyy\ub144 MM\uc6d4 dd\uc77c");

	/**
	 * Maps a part code (vcode) to its picture, filled from two parallel resource arrays in
	 * onCreate.
	 */
	private HashMap<String, Drawable> _part_imgurl;

	/**
	 * The item being shown. Both threads read and write its fields, and getUseValue adds derived
	 * keys (diff_dis, diff_ts, futuredate, use_value) that initView and the list reuse.
	 */
	private JSONObject _jsonObj;

	/**
	 * Odometer value as a string; it is parsed with Long.valueOf and divided by 1000 before being
	 * compared with a record distance.
	 */
	private String _mileage = "";

	/**
	 * Item life in km or months. getUseValue reloads it from user_life and raises anything at or
	 * below zero to 1, so the percentage division never divides by zero.
	 */
	private long _life = 0;

	/**
	 * 0 means a distance-based item, any other value a time-based one in getUseValue, though the
	 * views only handle 0 and 1.
	 */
	private int _type = 0;

	/**
	 * Set just before modifyItem and cleared by goToDetailAddActivity, so only that next launch
	 * opens the edit form.
	 */
	private Boolean isUpdate = false;

	/**
	 * Fixed when the activity object is created; the month-based calculation measures against it.
	 */
	Date _today = new Date();

	/**
	 * Task : 서버에서 항목의 교체 이력을 불러온다.
	 */
	Runnable _task_loadContents = new Runnable() {

		@Override
		public void run() {
			// Runs on the support thread because refresh posts this task to _supportHandler.
			loadVehicleCodeDataFromServer();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrmgmt_instrument_detail);

		// Tags the root view with the class's simple name, the text after the last dot in TAG.
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));
		AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

		// Fallback life shown before the server data arrives; getUseValue later replaces it with
		// user_life.
		_life = getIntent().getLongExtra("life", 0);
		_mileage = getIntent().getStringExtra("mileage");

		try {
			// A missing or malformed json extra is only logged, which leaves _jsonObj null.
			_jsonObj = new JSONObject(getIntent().getStringExtra("json"));
			((TextView)findViewById(R.id.textview_title)).setText(_jsonObj.optString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		activateBackButton(R.id.layout_back);

		_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
		// The adapter calls back into this activity through the ValueConverter each Item carries,
		// and onAfterListItemViewInflated fills each row.
		_contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.panel_customview_container, R.id.panel_customview, _contentsList);
		_listView = (PullDownListView) findViewById(android.R.id.list);
		_listView.setAdapter(_contentsAdapterList);

		_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		_listView.setVerticalScrollBarEnabled(false);

		/**
		 * 내부 객체들을 초기화함.
		 */
		if (_supportHandler == null) {
			HandlerThread ht = new HandlerThread("support_handler(mgmt_inst_detail)", Process.THREAD_PRIORITY_BACKGROUND);
			ht.setDaemon(true);
			ht.start();
			_supportHandlerLooper = ht.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}

		_part_imgurl = new HashMap<String, Drawable>();

		TypedArray imgs = getResources().obtainTypedArray(R.array.img_url);
		// Entry i of part_code is paired with drawable i of img_url, so both arrays must keep the
		// same order and length.
		for (int i = 0; i < getResources().getStringArray(R.array.part_code).length; i++) {
			_part_imgurl.put(getResources().getStringArray(R.array.part_code)[i], imgs.getDrawable(i));
		}
		// The TypedArray must be recycled once the drawables are taken out of it.
		imgs.recycle();

	}

	/**
	 * Runs on every resume and draws the header from the values already in _jsonObj: the intent's
	 * copy at first, then fields derived by an earlier getUseValue. Listeners are attached again
	 * each time.
	 */
	public void initView() {
		
		ImageButton helpBtn = (ImageButton) findViewById(R.id.icon_help);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpItem(_jsonObj);
			}
		});

		ImageButton btnSetting = (ImageButton) findViewById(R.id.icon_setting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuClick(v);
			}
		});
		
		ImageView part_img = (ImageView) findViewById(R.id.img_url);
		TextView lifeTxt = (TextView) findViewById(R.id.txt_life);
		TextView dateTxt = (TextView) findViewById(R.id.txt_recent_date);
		TextView futureDateTxt = (TextView) findViewById(R.id.txt_future_date);
		TextView statusTxt = (TextView) findViewById(R.id.txt_status);
		TextView disTxt = (TextView) findViewById(R.id.txt_dis);
		ProgressBar progress = (ProgressBar) findViewById(R.id.prog);

		try {
			// Items without a part code get no help button and no picture.
			if (_jsonObj.getString("vcode").equals("")) {
				helpBtn.setVisibility(View.GONE);
			} else {
				part_img.setBackground(_part_imgurl.get(_jsonObj.getString("vcode")));
			}

			// A changedate that does not match yyyy-MM-dd throws ParseException, which skips every
			// later header update in this block.
			dateTxt.setText(_dateFormatUI.format(_dateFormatLocal.parse(_jsonObj.optString("changedate"))));
			futureDateTxt.setText(_jsonObj.optString("futuredate"));
			// Type 0 shows distances, type 1 shows months. This pass only switches the bar to the
			// highlight drawable; it never resets it to normal.
			if (_jsonObj.optInt("type") == 0) {
				lifeTxt.setText(_decimalFormat.format(_jsonObj.optLong("user_life")) + getResources().getString(R.string.dist_unit));
				disTxt.setText(_decimalFormat.format(_jsonObj.optLong("diff_dis")) + " " + getResources().getString(R.string.dist_unit) + " "
						+ getResources().getString(R.string.mgmt_remain_alarm));
				// A remaining distance of zero or less means the life is used up, and the
				// overshoot is shown as a positive number, so -1200 is shown as 1,200.
				if (_jsonObj.optLong("diff_dis") <= 0) {
					disTxt.setText(getResources().getString(R.string.mgmt_part_exceed_dis, _decimalFormat.format(Math.abs((_jsonObj.optLong("diff_dis"))))));
					progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
				} else if (_jsonObj.optLong("diff_dis") <= _jsonObj.optLong("alertdis")) {
					progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
				}
			} else if (_jsonObj.optInt("type") == 1) {
				lifeTxt.setText(_decimalFormat.format(_jsonObj.optLong("user_life")) + getResources().getString(R.string.month_unit));
				// Negative remaining months are shown as 0 in the first text; the exceeded message
				// below then replaces it with the absolute value.
				disTxt.setText(((_jsonObj.optLong("diff_ts") <= 0 ? 0 : _jsonObj.optLong("diff_ts")) + " " + getResources().getString(R.string.month_unit)
						+ " " + getResources().getString(R.string.mgmt_remain_alarm)));
				if (_jsonObj.optLong("diff_ts") <= 0) {
					disTxt.setText(getResources().getString(R.string.mgmt_part_exceed_month, Math.abs(_jsonObj.optLong("diff_ts"))));
					progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
				} else if (_jsonObj.optLong("diff_ts") <= _jsonObj.optLong("alertdis")) {
					progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
				}
			}

			// On this pass the percentage comes from "status", while getUseValue shows "use_value"
			// instead.
			long current_status = _jsonObj.optLong("status");
			statusTxt.setText(String.valueOf(current_status) + getResources().getString(R.string.percent_unit) + " "
					+ getResources().getString(R.string.mgmt_use));
			progress.setProgress((int) current_status);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		FloatingActionButton addHistoryBtn = (FloatingActionButton) findViewById(R.id.btn_add_history);
		addHistoryBtn.setIcon(R.drawable.icon_button_write);
		addHistoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToDetailAddActivity();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the header with any values changed while another screen was on top, such as
		// after the edit or settings screens.
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Writes the current item JSON and user_life back into this activity's intent extras
		// before it is torn down.
		getIntent().putExtra("json", _jsonObj.toString());
		getIntent().putExtra("life", _jsonObj.optLong("user_life"));
		if (_supportHandlerLooper != null) {
			// Stops the support thread. Tasks still queued on it will not run.
			_supportHandlerLooper.quit();
		}
		super.onDestroy();
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService service) {
		super.onResumeOnCZRemote(service);

		if (!_loaded) {
			try {
				// The usersession value is passed as the fallback argument for the geniesession
				// lookup.
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession",
						CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null));
				_vehicleID = service.getSyncedServerStringProperty("vehicle", "vehicleid");

				URL_QR_HOSTNAME = service.getCfgStringProperty("cfg.query_addr");
				// Every request and every help page is built on this host.
				URL_MGRVITEM = "https://" + URL_QR_HOSTNAME + URI_MGRVITEM;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Reloads the history on each service connection, even when the credentials were read
		// earlier.
		refresh();
	}

	public void refresh() {
		// Posting to the single support looper runs loads and deletes one after another, never at
		// the same time.
		_supportHandler.post(_task_loadContents);
	}

	/**
	 * Runs on the support thread. The flow is: request vitem_detail, rewrite dates, update the
	 * local row, then hand the display work to the UI thread. Any failure, including an empty
	 * vitems array when element 0 is read, is logged, the UI is left unchanged and _loaded stays
	 * false.
	 */
	private void loadVehicleCodeDataFromServer() {
		try {
			showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

			JSONObject params = new JSONObject();
			JSONObject req = new JSONObject();

			params.put("patched", true).put("usersession", _geniesessionID).put("vehicleid", _vehicleID).put("vitemname", _jsonObj.getString("name"));

			req.put("reqid", "vitem_detail").put("params", params);

			JSONObject resp = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, req);

			// When the response has no vitems, jarr keeps whatever the previous load set.
			if (resp.has("vitems")) {
				jarr = resp.getJSONArray("vitems");
			}

			int uid = getIService().getCfgIntProperty("@vehicleuid");

			for (int i = 0; i < jarr.length(); i++) {
				// Turns the server's yyyy.MM.dd into yyyy-MM-dd in place. The formatter is cloned
				// because SimpleDateFormat keeps mutable state and the original is also used on
				// the UI thread.
				String date = ((SimpleDateFormat) _dateFormatLocal.clone()).format(_dateFormatServer.parse(jarr.getJSONObject(i).optString("changedate")));
				jarr.getJSONObject(i).put("changedate", date);
			}

			// Element 0 is the record whose date and distance are copied into the local
			// vitemstatus row for this vehicle and item.
			JSONObject jobj = jarr.getJSONObject(0);

			CarCloudAppSupporter.runSQLUpdate(getIService(), "update vitemstatus set changedate=?, distance=? where vehicleuid=? and vitemname=?",
					new String[] { jobj.optString("changedate"), jobj.optString("distance"), Integer.toString(uid), _jsonObj.getString("name") }); // 거리정보를서비스와동기화시킨다.

			/**
			 * 받아온 정보를 화면에 표시한다.
			 */
			_ownerHandler.post(new Runnable() {

				@Override
				public void run() {
					getUseValue();
					loadConfigContents();

					// Set only here, so the remote-connect path keeps re-reading credentials until
					// one load succeeds.
					_loaded = true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cancelSafeLoadingDialog();
		}
	}
	
	/**
	 * Runs on the UI thread. It derives remaining life, usage percent and due date from jarr[0]
	 * and stores them in _jsonObj, then posts a second runnable that draws them. An empty jarr
	 * leaves use_value at 0.
	 */
	public void getUseValue() {
		long use_value = 0;
		long diff_dis = 0;
		long diff_ts = 0;

		_type = _jsonObj.optInt("type", 0);

		try {
			if (jarr.length() > 0) {
				_life = _jsonObj.optLong("user_life");
				if (_life <= 0) {
					_life = 1;
				}
				Date today = new Date();

				// Distance branch. For example, user_life 10000, mileage "65000000" (65000 after
				// dividing) and distance 60000 give diff_dis = 10000 - 5000 = 5000 and use_value =
				// 5000 * 100 / 10000 = 50.
				if (_type == 0) {
					_jsonObj.put("distance", jarr.getJSONObject(0).getLong("distance"));
					_jsonObj.put("life_dst", jarr.getJSONObject(0).getLong("life_dst"));

					diff_dis = _life - (((Long.valueOf(_mileage) / 1000) - _jsonObj.getLong("distance")));

					Calendar dueDate = Calendar.getInstance();
					int diffDay = 0;
					int diffDis = 0;
					try {
						dueDate.setTime(_dateFormatLocal.parse(_jsonObj.optString("changedate")));
						diffDis = (int) ((Long.valueOf(_mileage) / 1000) - _jsonObj.optLong("distance"));
						// Distance driven and days elapsed are each raised to at least 1, so the
						// rate below never divides by zero and never goes negative.
						if (diffDis <= 0)
							diffDis = 1;
						diffDay = diffDay(_dateFormatLocal.parse(_jsonObj.optString("changedate")), today);
						if (diffDay <= 0)
							diffDay = 1;

					} catch (ParseException e) {
						e.printStackTrace();
						// When changedate cannot be parsed, zero days are added, and dueDate then
						// stays at the current time.
						diffDay = 0;
					}

					// Projects days left from the usage rate so far: life 10000, 100 days and 5000
					// driven gives 10000 * 100 / 5000 = 200 days after changedate.
					int rem_dueday = (int) _jsonObj.optLong("user_life") * diffDay / diffDis;

					// Projections past roughly ten years are capped at exactly ten years.
					if (rem_dueday > 365 * 10)
						dueDate.add(Calendar.YEAR, 10);
					else
						dueDate.add(Calendar.DAY_OF_YEAR, rem_dueday);

					// Once the life is used up, usage is pinned at 100 instead of going above it.
					if (diff_dis <= 0) {
						use_value = 100;
					} else
						use_value = (_life - diff_dis) * 100 / _life;

					_jsonObj.put("diff_dis", diff_dis);
					_jsonObj.put("futuredate", _dateFormatUI.format(dueDate.getTime()));
				}

				else {
					_jsonObj.put("life_ts", jarr.getJSONObject(0).getLong("life_ts"));
					_jsonObj.put("changedate", jarr.getJSONObject(0).getString("changedate"));

					diff_ts = diffMonth(_dateFormatLocal.parse(_jsonObj.getString("changedate")), _today);

					diff_dis = _life - diff_ts;
					if (diff_dis <= 0) {
						use_value = 100;
					} else
						use_value = (_life - diff_dis) * 100 / _life;

					Calendar dueDate = Calendar.getInstance();

					try {
						dueDate.setTime(_dateFormatLocal.parse(_jsonObj.optString("changedate")));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Next due date is changedate plus the full life in months, independent of
					// usage.
					dueDate.add(Calendar.MONTH, (int) _jsonObj.optLong("user_life"));

					// The remaining months go under diff_ts, the key the time-based display reads.
					_jsonObj.put("diff_ts", diff_dis);
					_jsonObj.put("futuredate", _dateFormatUI.format(dueDate.getTime()));

				}

			} else {
				jarr.length();
			}

			// Stored as an int because the progress bar and status text read it with optInt.
			_jsonObj.put("use_value", (int) use_value);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Drawing goes through another post on the owner handler, so it runs after the current
		// UI-thread task finishes.
		_ownerHandler.post(new Runnable() {

			@Override
			public void run() {
				TextView lifeTxt = (TextView) findViewById(R.id.txt_life);
				TextView dateTxt = (TextView) findViewById(R.id.txt_recent_date);
				TextView futureDateTxt = (TextView) findViewById(R.id.txt_future_date);
				TextView statusTxt = (TextView) findViewById(R.id.txt_status);
				TextView disTxt = (TextView) findViewById(R.id.txt_dis);
				ProgressBar progress = (ProgressBar) findViewById(R.id.prog);
				try {
					dateTxt.setText(_dateFormatUI.format(_dateFormatLocal.parse(_jsonObj.optString("changedate"))));
					futureDateTxt.setText(_jsonObj.optString("futuredate"));
					statusTxt.setText(String.valueOf(_jsonObj.optInt("use_value")) + getResources().getString(R.string.percent_unit) + " "
							+ getResources().getString(R.string.mgmt_use));
					if (_jsonObj.optInt("type") == 0) {
						lifeTxt.setText(_decimalFormat.format(_jsonObj.optLong("user_life")) + getResources().getString(R.string.dist_unit));
						disTxt.setText(_decimalFormat.format(_jsonObj.optLong("diff_dis")) + " " + getResources().getString(R.string.dist_unit) + " "
								+ getResources().getString(R.string.mgmt_remain_alarm));
						// Unlike initView, this pass also restores the normal drawable, so the bar
						// returns to its normal look once the item is back within its limits.
						if (_jsonObj.optLong("diff_dis") <= 0) {
							disTxt.setText(getResources().getString(R.string.mgmt_part_exceed_dis, _decimalFormat.format(Math.abs((_jsonObj.optLong("diff_dis"))))));
							progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
						} else if (_jsonObj.optLong("diff_dis") <= _jsonObj.optLong("alertdis")) {
							progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
						} else {
							progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_normal));
						}
					} else if (_jsonObj.optInt("type") == 1) {
						lifeTxt.setText(_decimalFormat.format(_jsonObj.optLong("user_life")) + getResources().getString(R.string.month_unit));
						disTxt.setText(((_jsonObj.optLong("diff_ts") <= 0 ? 0 : _jsonObj.optLong("diff_ts")) + " " + getResources().getString(R.string.month_unit)
								+ " " + getResources().getString(R.string.mgmt_remain_alarm)));
						if (_jsonObj.optLong("diff_ts") <= 0) {
							disTxt.setText(getResources().getString(R.string.mgmt_part_exceed_month, Math.abs(_jsonObj.optLong("diff_ts"))));
							progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
						} else if (_jsonObj.optLong("diff_ts") <= _jsonObj.optLong("alertdis")) {
							progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_highlight));
						} else {
							progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_horizontal_normal));
						}
					}

					progress.setProgress(_jsonObj.optInt("use_value"));

				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Rebuilds every list row from jarr; clearing first keeps repeated refreshes from stacking
	 * duplicate rows. Each record becomes a "body" row carrying date, distance and memo.
	 */
	public void loadConfigContents() {
		_contentsAdapterList.clear();
		JSONObject object;
		try {
			for (int i = 0; i < jarr.length(); i++) {

				object = new JSONObject();
				object.put("viewtype", "body").put("viewid", R.layout.fragpanel_instrument_detailitem).put("date", jarr.getJSONObject(i).getString("changedate"))
						.put("distance", jarr.getJSONObject(i).getLong("distance")).put("memo", jarr.getJSONObject(i).getString("memo"));

				_contentsAdapterList.add(buildItemWithSrcView(object));
			}

			// Adapter helper that tells the list its data changed; a failure while building any
			// row skips it.
			_contentsAdapterList.safeNotifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Row binder reached through _vconverter. "body" rows show the date and distance, the memo
	 * when present, and a menu button; "top" rows get nothing.
	 */
	public void onAfterListItemViewInflated(View uicomp, View textBoxPanel, JSONObject dataObj, int position) throws JSONException {
		String viewType = "none";
		if (dataObj.has("viewtype")) {
			viewType = dataObj.getString("viewtype");
		}

		if (viewType.equals("top")) {

		} else if (viewType.equals("body")) {
			TextView dateTxt = (TextView) textBoxPanel.findViewById(R.id.txt_change_datedis);
			String date_txt = "";
			try {
				// An unparsable date is logged and shown as an empty string before the slash.
				date_txt = _dateFormatUI.format(_dateFormatLocal.parse(dataObj.getString("date")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateTxt.setText(date_txt + " / " + _decimalFormat.format(dataObj.getLong("distance")) + getResources().getString(R.string.kilometer));
			TextView memoTxt = (TextView) textBoxPanel.findViewById(R.id.txt_memo);
			if (!dataObj.getString("memo").equals("")) {
				memoTxt.setText(dataObj.getString("memo"));
			} else {
				memoTxt.setVisibility(View.GONE);
			}
			ImageView iv_menu_timeline = (ImageView) textBoxPanel.findViewById(R.id.img_menu_timeline);

			// Keeps the row's position in the view's label-for slot, where onItemMenuClick reads
			// it back.
			iv_menu_timeline.setLabelFor(position);
			iv_menu_timeline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemMenuClick(v);
				}
			});
		}

	} 

	/**
	 * Static, so it is shared by every instance of this activity; it holds the row whose menu was
	 * opened last.
	 */
	static int position;

	public void onItemMenuClick(View btn) {
		position = btn.getLabelFor();

		PopupMenu pm = new PopupMenu(this, btn);
		if (btn.getId() == R.id.img_menu_timeline) {
			getMenuInflater().inflate(R.menu.menu_vitemdetail_timeline, pm.getMenu());
		}
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Looks up the record through the saved position, so the list must not change
				// between opening the menu and choosing an item.
				JSONObject obj = _contentsList.get(position).getPropObj();
				if (item.getItemId() == R.id.context_del) {
					deleteItem(obj);
				} else if (item.getItemId() == R.id.context_modify) {
					isUpdate = true;
					modifyItem(obj, position);
				}
				// Returning false reports the click as unhandled to the popup menu.
				return false;
			}
		});
		pm.show();
	}

	/**
	 * Date of the record chosen for deletion, sent as changedate by _task_delete.
	 */
	String _changeDate = "";
	/**
	 * Values of the record chosen for editing, handed to the edit screen by goToDetailAddActivity.
	 */
	String _modify_memo = null;
	String _modify_str_date = null;
	Date _modify_date = null;
	Long _modify_dis = null;

	private void deleteItem(JSONObject obj) {
		try {
			// The server identifies which single record to delete by its changedate.
			_changeDate = obj.getString("date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		onDeleteItem();
	}

	/**
	 * Saves the record's values and opens the edit form; the caller must set isUpdate first, or
	 * the form opens in add mode.
	 */
	private void modifyItem(JSONObject obj, int position) {
		try {
			_modify_memo = obj.getString("memo");
			_modify_dis = obj.getLong("distance");
			_modify_str_date = obj.getString("date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		goToDetailAddActivity();
	}

	/**
	 * Support-thread task that deletes one record. When it was the last one, it also removes the
	 * local vitemstatus row and then closes the screen; otherwise it reloads.
	 */
	public Runnable _task_delete = new Runnable() {

		@Override
		public void run() {

			try {
				try {
					showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

					JSONObject params = new JSONObject();
					JSONObject req = new JSONObject();

					params.put("patched", true).put("usersession", _geniesessionID).put("vehicleid", _vehicleID).put("vitemname", _jsonObj.getString("name"))
							.put("changedate", _changeDate);

					req.put("reqid", "vitem_detail_delete").put("params", params);

					GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, req);

					// The size is still counted before the deletion, so 1 means the record just
					// removed was the only one.
					if (_contentsList.size() == 1) {

						int uid = getIService().getCfgIntProperty("@vehicleuid");

						String rnSQL = "delete FROM vitemstatus where vitemname=? and vehicleuid=?";
						String[] rnArgs = new String[] { _jsonObj.getString("name"), Integer.toString(uid) };
						CarCloudAppSupporter.runSQLUpdate(getIService(), rnSQL, rnArgs);
					}

				} finally {
					cancelSafeLoadingDialog();

					// Runs in finally, so even when the request throws, the screen still closes or
					// reloads before the error alert is shown.
					if (_contentsList.size() <= 1) {
						finish();
					} else {
						refresh();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
			}

		}
	};

	public void onReleaseListItemView(View uicomp, View textBoxPanel, JSONObject dataObj) throws JSONException {

	}

	/**
	 * Asks for confirmation before deleting one record; only the confirm button posts
	 * _task_delete, and the dialog cannot be dismissed by tapping outside it.
	 */
	private void onDeleteItem() {
		final AlertDialog dialog = new AlertDialog.Builder(_this).setTitle(getResources().getString(R.string.mgmt_delete)).setCancelable(false)
				.setMessage(getResources().getString(R.string.mgmt_part_history_delete_content)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						_supportHandler.post(_task_delete);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
			}
		});

		dialog.show();
	}

	/**
	 * Time Diff MM
	 */
	private int diffMonth(Date d0, Date d1) {
		Calendar c0 = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();
		c0.setTime(d0);
		c1.setTime(d1);
		return (c1.get(Calendar.YEAR) - c0.get(Calendar.YEAR)) * 12 + c1.get(Calendar.MONTH) - c0.get(Calendar.MONTH);
	}

	/**
	 * Time Diff DD
	 */
	private int diffDay(Date d0, Date d1) {
		Calendar c0 = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();
		c0.setTime(d0);
		c1.setTime(d1);
		// Whole days, truncated: a gap of 36 hours gives 1.
		return (int) ((c1.getTimeInMillis() - c0.getTimeInMillis()) / (24 * 60 * 60 * 1000L));
	}

	private void goToDetailAddActivity() {

		Intent detailAddActivity = new Intent(_this, ScrMgmtInstrumentDetailAddActivity.class);

		try {
			detailAddActivity.putExtra("name", _jsonObj.getString("name"));
			detailAddActivity.putExtra("vcode", _jsonObj.getString("vcode"));
			// Shown as a grouped whole number after dividing by 1000, so "65000000" becomes
			// "65,000".
			detailAddActivity.putExtra("mileage", _decimalFormat.format(Long.valueOf(_mileage) / 1000));
			detailAddActivity.putExtra("type", _jsonObj.getInt("type"));

			// Resets isUpdate after use, so the next launch from the add button opens in add mode.
			if (isUpdate) {
				detailAddActivity.putExtra("showtype", 2); // Modify
				detailAddActivity.putExtra("distance", _modify_dis);
				detailAddActivity.putExtra("memo", _modify_memo);
				detailAddActivity.putExtra("date", _modify_str_date);
				isUpdate = false;
			} else {
				detailAddActivity.putExtra("showtype", 1); // Add
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 차계부 추가하기 화면으로 이동.
		startActivity( detailAddActivity);

	}

	/**
	 * Each list Item carries this converter, which sends the adapter's bind and release callbacks
	 * back to this activity.
	 */
	public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
		return _vconverter;
	}

	private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
		@Override
		public void convert(View uiCompo, View textBoxPanel, JSONObject data, int position) throws JSONException {
			onAfterListItemViewInflated(uiCompo, textBoxPanel, data, position);
		}

		@Override
		public void release(View uiCompo, View textBoxPanel, JSONObject data) throws JSONException {
			onReleaseListItemView(uiCompo, textBoxPanel, data);
		}
	};

	/**
	 * 지정된 Layout Resource(viewid)로 Item을 만들어 Adapter에 추가할 수 있게 합니다.
	 * 
	 * @throws JSONException
	 */
	private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject prop) throws JSONException {
		String viewType = "N/A";

		viewType = prop.getString("viewtype");

		String viewName = "";

		if (prop.has("name")) {
			viewName = prop.getString("name");
		}

		FreeJSonFormListAdapter.Item it = new FreeJSonFormListAdapter.Item(prop.getInt("viewid"), viewName, prop, getValueConverter());

		return it;
	}

	/**
	 * Overflow menu for the whole item: open its settings or delete it along with all its history.
	 */
	public void onMenuClick(View v) {

		PopupMenu pm = new PopupMenu(this, v);
		getMenuInflater().inflate(R.menu.menu_vitem, pm.getMenu());

		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.vitem_set) {
					settingItem(_jsonObj);
				} else if (item.getItemId() == R.id.vitem_del) {
					deleteAllItem(_jsonObj);
				}
				return false;
			}
		});
		pm.show();
	}

	private void helpItem(JSONObject obj) {
		String vcode = "";

		try {
			vcode = obj.getString("vcode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Maps each known part code to its help page on the query host; a code not listed yields
		// an empty URL.
		String url = vcode.equals("VT02") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/enginoil.html" : vcode.equals("VT03") ? "https://" + URL_QR_HOSTNAME
				+ "/v2/html/vitemhelp/missionoil.html" : vcode.equals("VT04") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/brakeoil.html"
				: vcode.equals("VT05") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/tirechange.html" : vcode.equals("VT06") ? "https://" + URL_QR_HOSTNAME
						+ "/v2/html/vitemhelp/plug.html" : vcode.equals("VT07") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/brakepad.html" : vcode
						.equals("VT08") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/timingbelt.html" : vcode.equals("VT09") ? "https://" + URL_QR_HOSTNAME
						+ "/v2/html/vitemhelp/oilfilter.html" : vcode.equals("VT10") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/brakelining.html"
						: vcode.equals("VT12") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/antifreeze.html" : vcode.equals("VT21") ? "https://"
								+ URL_QR_HOSTNAME + "/v2/html/vitemhelp/fanbelt.html" : vcode.equals("VT22") ? "https://" + URL_QR_HOSTNAME
								+ "/v2/html/vitemhelp/tire.html" : vcode.equals("VT23") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/airfilter.html"
								: vcode.equals("VT24") ? "https://" + URL_QR_HOSTNAME + "/v2/html/vitemhelp/battery.html" : "";

		// The loading dialog opened here is closed in onPageFinished once the page has loaded.
		if (!vcode.equals("")) {

			showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);
			WebView mWebView = new WebView(_this);

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					cancelSafeLoadingDialog();
				}

			});

			WebSettings set = mWebView.getSettings();
			// JavaScript is enabled for the help page content.
			set.setJavaScriptEnabled(true);
			set.setBuiltInZoomControls(true);

			mWebView.getSettings().setLoadsImagesAutomatically(true);

			mWebView.loadUrl(url);
			AlertDialog dialog = new AlertDialog.Builder(_this).setView(mWebView).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();

			dialog.show();
		}
	}

	/**
	 * Opens the settings screen with the current values. Alert flags default to 1 when absent, and
	 * request code 300 is matched in onActivityResult.
	 */
	private void settingItem(JSONObject obj) {
		Intent intent = new Intent(_this, ScrMgmtInstrumentSettingActivity.class);
		try {
			intent.putExtra("life", obj.getLong("user_life"));
			intent.putExtra("type", obj.getInt("type"));
			intent.putExtra("name", obj.getString("name"));
			intent.putExtra("vcode", obj.getString("vcode"));
			intent.putExtra("alert", obj.optInt("alert", 1));
			intent.putExtra("alertvoice", obj.optInt("alertvoice", 1));
			intent.putExtra("alertpush", obj.optInt("alertpush", 1));
			intent.putExtra("alertdis", obj.optLong("alertdis"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivityForResult(intent, 300);
	}

	String _deleteItemName = "";

	/**
	 * Saves the item name for _task_All_delete, then asks for confirmation; only the confirm
	 * button posts the task.
	 */
	private void deleteAllItem(JSONObject obj) {
		try {
			_deleteItemName = obj.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final AlertDialog dialog = new AlertDialog.Builder(_this).setTitle(_deleteItemName + " " + getResources().getString(R.string.mgmt_part_history_delete_title))
				.setCancelable(false).setMessage(getResources().getString(R.string.mgmt_part_history_delete_content2)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						_supportHandler.post(_task_All_delete);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		});

		dialog.show();
	}

	/**
	 * Support-thread task that deletes the item and all its history on the server (without the
	 * patched flag the other requests send) and then its local vitemstatus row.
	 */
	public Runnable _task_All_delete = new Runnable() {

		@Override
		public void run() {

			try {
				try {
					showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

					JSONObject params = new JSONObject();
					JSONObject req = new JSONObject();

					params.put("usersession", _geniesessionID).put("vehicleid", _vehicleID).put("vitemname", _deleteItemName);

					req.put("reqid", "vitem_delete").put("params", params);

					GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, req);

					int uid = getIService().getCfgIntProperty("@vehicleuid");

					String rnSQL = "delete FROM vitemstatus where vitemname=? and vehicleuid=?";
					String[] rnArgs = new String[] { _deleteItemName, Integer.toString(uid) };
					CarCloudAppSupporter.runSQLUpdate(getIService(), rnSQL, rnArgs);

				} finally {
					cancelSafeLoadingDialog();

					// The screen closes whether or not the deletion succeeded.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 300:
			// A cancelled settings screen returns no data, and _jsonObj is then left unchanged.
			if (data == null)
				break;
			
			try {
				_jsonObj.put("alert", data.getIntExtra("alert", 1));
				// The result extras use different names than the JSON keys (alert_push,
				// alert_dis), and user_life falls back to the current _life.
				_jsonObj.put("alertpush", data.getIntExtra("alert_push", 1));
				_jsonObj.put("user_life", data.getLongExtra("user_life", _life));
				_jsonObj.put("alertdis", data.getLongExtra("alert_dis",0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		// Reloads after every result, even when nothing was changed.
		refresh();
	};

}
