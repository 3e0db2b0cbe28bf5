/*
 * Shows an eco-driving summary for one period as a list of three panels: a pie chart of
 * driving-mode shares, a table of per-mode rates, durations and costs, and a digest of distance,
 * time, fuel and efficiency. The JSON string passed as the "params" argument supplies the session,
 * vehicle and dates. onResume posts a load task to the activity's support handler. That task
 * fetches a summary, derives percentages, builds list items and posts them to the owner handler,
 * which adds them to the list the adapter shares. Each item's JSON is later bound to its inflated
 * layout through the value converter, which dispatches on the item's "viewid".
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PieChart;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.ScrMgmtUtil;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtEcoCheck extends Fragment {

	private final String TAG = getClass().getName();

	/**
	 * Set only after a successful load, and checked by both onResume and the load task, so the
	 * panels are added once; a failed load leaves it false and the next resume retries.
	 */
	boolean _loaded = false;
	boolean _trace = false;

	int _pageNumber;
	private String _params;

	/**
	 * Read from the "opmode" argument and left as OPMODE_TODAY when no arguments are given.
	 */
	int _opMode = OPMODE_TODAY;

	public static final int OPMODE_WEEK = 0;
	public static final int OPMODE_MONTH = 1;
	public static final int OPMODE_TODAY = 2;

	LinearLayout _linear_error;
	

	/**
	 * Backing list shared by the adapter and the load task; items are added on the owner handler,
	 * and onDestroy clears it and sets it to null, so posted updates test it for null first.
	 */
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

	protected FreeJSonFormListAdapter _contentsAdapterList;

	/**
	 * Works with _dateFormatSec: a seconds count is parsed with the "ss" pattern and then rendered
	 * with this interval pattern in the chart description.
	 */
	private SimpleDateFormat _dateFormatIntervalTime = null;
	private SimpleDateFormat _dateFormatSec = null;

	private DecimalFormat _moneyFormat = null;

	PullDownListView _listView;

	private ImageView _imgHelp;

	private ArrayList<VerticalSimpleDiagrama.DValue> _valueArrayList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			_pageNumber = bundle.getInt("page_number");
			_params = bundle.getString("params");
			_opMode = bundle.getInt("opmode", OPMODE_TODAY);
		}

		// Pattern from resources used for the acceleration and idle costs, which are truncated to
		// int before formatting.
		_moneyFormat = new DecimalFormat(getString(R.string.money_format_estimate));

		_dateFormatIntervalTime = new SimpleDateFormat(getString(R.string.date_format_interval_time));
		_dateFormatSec = new SimpleDateFormat("ss");

		_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
		_valueArrayList = new ArrayList<VerticalSimpleDiagrama.DValue>();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e(TAG, String.format("[%d]resume ", _pageNumber));

		// The task repeats this check because several resumes can queue posts before the first run
		// sets the flag.
		if (_loaded == false) {

			((HelperHandlerInterface) getActivity()).getSupportHandler().post(
					_task_loadContents);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragpanel_ecocheck_layout, container, false);

		// The adapter wraps _contentsList itself, so items the load task adds appear once the
		// adapter is notified.
		_contentsAdapterList = new FreeJSonFormListAdapter(getActivity(), R.layout.panel_customview_container,
				R.id.panel_customview, _contentsList);

		_listView = (PullDownListView) view.findViewById(android.R.id.list);

		_listView.setAdapter(_contentsAdapterList);

		//list view setting
		_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		_listView.setVerticalScrollBarEnabled(false);
		// Error panel, made visible by the load task when fetching or building fails.
		_linear_error = (LinearLayout) view.findViewById(R.id.layout_error);

		if (_trace) Log.e(TAG, String.format("[%d]create view", _pageNumber));

		// Strips the package from the full class name in TAG, leaving only the simple name.
		AppHelper.attachDbgNameTag(getActivity(), view, TAG.substring(TAG.lastIndexOf('.') + 1));

		return view;
	}

	@Override
	public void onDestroy() {
		if (_trace) Log.e(TAG, String.format("[%d]destroy !!", _pageNumber));

		// Setting the lists to null makes any load-task update still queued on the owner handler
		// skip adding items.
		try {
			if (_contentsList != null)
				_contentsList.clear();

			_contentsList = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (_valueArrayList != null)
				_valueArrayList.clear();

			_valueArrayList = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {

			// Nulling the adapter stops a late posted update from notifying a discarded view; the
			// list itself stays until onDestroy.
			_contentsAdapterList = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(TAG, String.format("[%d]destroy view", _pageNumber));
	}

	/**
	 * Adds one src-view item straight through the adapter, outside the load task.
	 */
	public void loadConfigContents() {

		try {

			_contentsAdapterList.add(buildItemWithSrcView(new JSONObject()
					.put("page_number", _pageNumber)
					.put("viewtype", "src")
					.put("viewid", R.layout.default_panel_listitem_srcview)
					.put("title", "테스트")));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
		return _vconverter;
	}

	/**
	 * Passed to every item built here; the adapter's convert and release hooks both forward to
	 * this fragment's methods.
	 */
	private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {

		@Override
		public void convert(View parent, View layout, JSONObject obj,
				int id) throws JSONException {

			onAfterListItemViewInflated(parent, layout, obj, id);
		}

		@Override
		public void release(View parent, View layout, JSONObject obj)
				throws JSONException {

			onReleaseListItemView(parent, layout, obj);
		}
	};

	/**
	 * The item takes its layout from "viewid" and its title from "name", or an empty string when
	 * absent, and keeps the whole JSON as its data.
	 */
	private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject v) throws JSONException {
		String id, title;

		id = v.getString("viewtype");
		title = v.has("name") ? v.getString("name") : "";

		return new FreeJSonFormListAdapter.Item(v.getInt("viewid"), title, v,
				getValueConverter());
	}

	public void onReleaseListItemView(View parent, View layout, JSONObject obj)
			throws JSONException {

	}

	/**
	 * Dispatches on the "viewid" in the item JSON and overwrites the id argument with it; layouts
	 * not matched below fall to the generic branch, which shows the title and the JSON printed
	 * with an indent of 4.
	 */
	public void onAfterListItemViewInflated(View parent, View layout, JSONObject obj,
			int id) throws JSONException {

		String ctype = null;

		if (obj.has("viewtype"))
			ctype = obj.getString("viewtype");

		if ((id = obj.optInt("viewid", 0)) == R.layout.fragpanel_ecocheck_head) {

			TextView tv;

            if ((tv = (TextView) layout.findViewById(R.id.title)) != null)
                if (obj.has("title"))
                    tv.setText(obj.getString("title"));

		} else if (id == R.layout.fragpanel_ecocheck_graph) {

			PieChart piechart = (PieChart) layout.findViewById(R.id.piechart);

			// The task fills "data" with five percentages in the order fuel cut, deceleration,
			// acceleration, idling, general, which matches the labels and colors set below.
			JSONArray array = obj.getJSONArray("data");
			int size = array.length();
			double data[] = new double[size];

			for(int i = 0; i < size; ++i) {
				data[i] = array.getDouble(i);
			}

			piechart.setDesc(new String[]{getString(R.string.ec_fuelcut_driving), getString(R.string.ec_dessel), getString(R.string.ec_accel),
					getString(R.string.ec_idling), getString(R.string.ec_general_driving)});
			piechart.setData(data);
			piechart.setColors(new int[] {0xFF5CC8CC, 0xFFACE1E3, 0xFFFF9085, 0xFFFF5747, 0xFFEFEFEF});
			// Centre lines come from "text0" and "text1"; when the keys are absent, the key names
			// themselves are shown.
			piechart.setCenterTitle(obj.optString("text0", "text0"), obj.optString("text1", "text1"));


			// Forces a redraw so the new data, labels and colors take effect.
			piechart.invalidate();

			// The help icon opens a dialog that the confirm button dismisses.
			_imgHelp = (ImageView) layout.findViewById(R.id.icon_help);
			_imgHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity())
							.setIcon(null)
							.setTitle(R.string.dialog_help_title)
							.setMessage(R.string.dialog_help_data)
							.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
			});
		} else if (id == R.layout.fragpanel_ecocheck_chartdesc) {

			TextView          	 value1,            value2,             value3,             value4,             value5,

                                 desc1,             desc2,              desc3,              desc4,              desc5;

			desc1 = (TextView)layout.findViewById(R.id.desc1);
			desc2 = (TextView)layout.findViewById(R.id.desc2);
			desc3 = (TextView)layout.findViewById(R.id.desc3);
			desc4 = (TextView)layout.findViewById(R.id.desc4);
			desc5 = (TextView)layout.findViewById(R.id.desc5);

			value1 = (TextView)layout.findViewById(R.id.value1);
			value2 = (TextView)layout.findViewById(R.id.value2);
			value3 = (TextView)layout.findViewById(R.id.value3);
			value4 = (TextView)layout.findViewById(R.id.value4);
			value5 = (TextView)layout.findViewById(R.id.value5);

            // optDouble returns NaN for a missing key, which formats as "NaN" rather than
            // throwing.
            try {

                value1.setText(String.format("%.1f", obj.optDouble("general")));
                value2.setText(String.format("%.1f", obj.optDouble("fctrate")));
                value3.setText(String.format("%.1f", obj.optDouble("decelrate")));
                value4.setText(String.format("%.1f", obj.optDouble("accrate")));
                value5.setText(String.format("%.1f", obj.optDouble("idlrate")));


            } catch (Exception e) {

                e.printStackTrace();
            }

			// With lenient parsing, which is the default, a count above 59 rolls over into
			// minutes, so 125 becomes 2 min 5 s before it is reformatted. A parse failure skips
			// every description after it in this block.
			try {
				desc2.setText(String.format("%s", _dateFormatIntervalTime.format(_dateFormatSec.parse(Integer.toString(obj.optInt("fctsec", 0))))));
				desc3.setText(String.format("%s", _dateFormatIntervalTime.format(_dateFormatSec.parse(Integer.toString(obj.optInt("decelsec", 0))))));
				desc1.setText(String.format("%s", _dateFormatIntervalTime.format(_dateFormatSec.parse(Integer.toString(obj.optInt("generalsec", 0))))));


				// The acceleration and idle rows add the cost, truncated to int and formatted, in
				// red after the duration.
				desc4.setText(Html.fromHtml(String.format("%s &nbsp; <font color='#ff5747'>%s</font>",
						_dateFormatIntervalTime.format(_dateFormatSec.parse(Integer.toString(obj.optInt("accsec", 0)))),
						_moneyFormat.format((int)obj.optDouble("acccost")))));

                desc5.setText(Html.fromHtml(String.format("%s &nbsp; <font color='#ff5747'>%s</font>",
						_dateFormatIntervalTime.format(_dateFormatSec.parse(Integer.toString(obj.optInt("idlsec", 0)))),
						_moneyFormat.format((int)obj.optDouble("idlcost")))));

			} catch (Exception e) {

				e.printStackTrace();

			}

		} else if (id == R.layout.fragpanel_ecocheck_digest) {

			TextView value1, value2, value3, value4;

			value1 = (TextView)layout.findViewById(R.id.value1);
			value2 = (TextView)layout.findViewById(R.id.value2);
			value3 = (TextView)layout.findViewById(R.id.value3);
			value4 = (TextView)layout.findViewById(R.id.value4);

			// Shows dist divided by 1000 with one decimal, e.g. 12345 gives "12.3".
			if((value1 != null) && obj.has("dist"))
				value1.setText(String.format("%.1f", obj.optDouble("dist", 0) / 1000f));

			if((value2 != null) &&  obj.has("ts")) {

				// The cast applies before the division, so ts is truncated to whole seconds and
				// then whole minutes: 5430 gives 90 minutes, shown as 1 h 30 min.
				int time = (int)obj.getDouble("ts") / 60;
				int hour = time / 60;
				int min  = time % 60;

				value2.setText(String.format(getString(R.string.time_interval_format), hour, min));
			}

			// Shows fco divided by 1e9 with two decimals.
			if(value3 != null && obj.has("fco"))
				value3.setText(String.format("%.2f", obj.optDouble("fco", 0) / 1000000000f));

			double efficiency = 0;
			// Efficiency stays 0 unless cnt is positive and fco is non-zero, which avoids dividing
			// by zero; e.g. dist 50000 and fco 5e9 give 50 / 5 = "10.00".
			if(obj.optInt("cnt", 0) > 0) {

				if (obj.optDouble("fco", 0) != 0)
					efficiency = (obj.optDouble("dist", 0) / 1000f) / (obj.optDouble("fco", 0) / 1000000000f);
			}
			if (value4 != null)
				value4.setText(String.format("%.2f", efficiency));

		} else {
			TextView tv;

            if ((tv = (TextView) layout.findViewById(R.id.title)) != null)
                if (obj.has("title"))
                    tv.setText(obj.getString("title"));

            if ((tv = (TextView) layout.findViewById(R.id.desc)) != null)
                tv.setText((obj.toString(4)));
		}
	}



	/**
	 * Runs on the support handler and builds the request from _params. It fetches the summary and
	 * builds all three items, then posts them to the owner handler. The flag is set only after
	 * that post.
	 */
	Runnable _task_loadContents = new Runnable() {

		@Override
		public void run() {

			if (_loaded) return;

			JSONObject resp = null;
			JSONObject param = null, df_jsp = null;

			ICruzplusService iService;

			if (_trace) Log.e(TAG, String.format("[%d]load Contents ", _pageNumber));

			try {

				df_jsp = new JSONObject();
				param = new JSONObject(_params);

				iService = ((ScrMgmtEcoCheckActivity) getActivity()).getIService();

				// The session falls back from "geniesession" to "usersession" and then to an empty
				// string; the response's "summary" object is read below.
				df_jsp.put("usersession", param.optString("geniesession", param.optString("usersession", "")))
				.put("vehicleid", param.optString("vehicleid", ""))
				.put("startdate", param.optString("startdate"))
				.put("enddate", param.optString("enddate"))
				.put("summary", "1")
				.put("hs", 0);

				// Start time for the elapsed-time trace log.
				long curms = System.currentTimeMillis();

				// The labelled loop runs once: the break at its end leaves it, and any exception
				// jumps to the catch blocks instead.
				error:
				while(true) {

					// The start date picks the path. One calls a remote web method over https,
					// with the host and key taken from synced server properties and the access key
					// and domain added to the request. The other calls the local method with the
					// same request id.
					if(ScrMgmtUtil.useQueryServer(param.optString("startdate"))) {

						resp = VssHelper.invokeWebMethod(
								InvokeUtils.makeURL("https://",
										iService.getSyncedServerProperty("vehicle", "cloudaddr") + "/vss/base/get.json.jsp"),
								iService.getSyncedServerStringProperty("servspec", "vsskey"),
								new JSONObject().put("reqid", "qrth").put("params", df_jsp.put("vaccesskey", iService.getSyncedServerProperty("vehicle", "vaccesskey"))
										.put("domain", iService.getSyncedServerProperty("vehicle", "domain"))));
					}
					else {

						resp = CZLocalMethodLib.invokeJSONMethod("qrth", df_jsp, iService);
					}

					JSONObject summary = resp.optJSONObject("summary");

					// A missing summary becomes an empty object, so every value defaults to 0 and
					// every rate stays 0.
					if(summary == null) {
						summary = new JSONObject();
					}

					if (_trace) Log.e(TAG, String.format("[%d]call workingtime : %d ms", _pageNumber, System.currentTimeMillis() - curms));

					// load contents

					double fuelCutSec = summary.optDouble("fctts", 0);

					// The total is truncated to whole seconds. Each rate is a share of it times
					// 100, e.g. ts 3600 and fctts 360 give a fuel-cut rate of 10.0.
					double totalSec = (int)summary.optDouble("ts", 0);
					double coastingSec = summary.optDouble("accts", 0);

					double fuelCutRate = 0;
					double coastingRate = 0;

					if(totalSec != 0)
					{
						fuelCutRate = (fuelCutSec * 100f) / totalSec;
					}

					totalSec = (int)summary.optDouble("ts", 0);
					double accSec = summary.optDouble("accts", 0);
					double accRate = 0;

					if(totalSec != 0)
					{
						// coastingSec still holds "accts" at this point; it is reassigned to
						// "declts" just below.
						accRate = (coastingSec * 100f) / totalSec;
					}


					totalSec = (int)summary.optDouble("ts", 0);
					coastingSec = summary.optDouble("declts", 0);

					if(totalSec != 0)
					{
						coastingRate = (coastingSec * 100f) / totalSec;
					}



					totalSec =  (int)summary.optDouble("ts", 0);
					double idleSec = summary.optDouble("idlts", 0);
					double idlRate = 0;

					if(totalSec != 0)
					{
						idlRate = (idleSec * 100f) / totalSec;
					}


					// Items are built off the owner handler and handed over whole in a single
					// post.
					final ArrayList<FreeJSonFormListAdapter.Item> items = new ArrayList<FreeJSonFormListAdapter.Item>();

					// The fifth slice is whatever remains of 100 after the four rates.
					items.add(buildItemWithSrcView(new JSONObject()
							.put("viewtype", "piechart")
							.put("viewid", R.layout.fragpanel_ecocheck_graph)
							.put("data", new JSONArray()
									.put(fuelCutRate)
									.put(coastingRate)
									.put(accRate)
									.put(idlRate)
									.put(100 - fuelCutRate -accRate - idlRate - coastingRate))));


					// Remaining seconds, e.g. ts 3600 minus 360, 300, 600 and 200 gives 2140.
					double generalSec = totalSec - fuelCutSec - accSec - coastingSec - idleSec;

					items.add(buildItemWithSrcView(new JSONObject()
							.put("viewtype", "chartdesc")
							.put("viewid", R.layout.fragpanel_ecocheck_chartdesc)
							.put("fctrate", fuelCutRate)
							.put("decelrate", coastingRate)
							.put("accrate", accRate)
							.put("idlrate", idlRate)
							.put("general", 100 - fuelCutRate -accRate - idlRate - coastingRate)
							.put("fctsec", fuelCutSec)
							.put("decelsec", coastingSec)
							.put("accsec", accSec)
							.put("idlsec", idleSec)
							.put("generalsec", generalSec)
							.put("acccost", (int)summary.optDouble("acccost", 0))
							.put("idlcost", (int)summary.optDouble("idlcost", 0))));

					// The summary object itself becomes the digest item's data once viewtype and
					// viewid are added.
					items.add(buildItemWithSrcView(summary
							.put("viewtype", "digest")
							.put("viewid", R.layout.fragpanel_ecocheck_digest)));

                    ((HelperHandlerInterface)getActivity()).getOwnerHandler().post(new Runnable() {
						@Override
						public void run() {
							// The null checks cover a fragment or view destroyed while this post
							// was queued.
							if (_contentsList != null) {
								_contentsList.addAll(items);
								if (_contentsAdapterList != null)
									_contentsAdapterList.safeNotifyDataSetChanged();
							}
						}
					});

                    break error;
				}

				// Reached only after the items are posted; any exception skips it, so the next
				// resume loads again.
				_loaded = true;

			} catch (ConnectException e) {
				((HelperHandlerInterface)getActivity()).getOwnerHandler().post(new Runnable() {
					@Override
					public void run() {
						// A connection failure shows the error panel and leaves _loaded false.
						_linear_error.setVisibility(View.VISIBLE);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// getActivity returns null once the fragment is detached, so the error panel is
				// posted only while an activity is still attached.
				HelperHandlerInterface hi = (HelperHandlerInterface)getActivity();
				if (hi != null) hi.getOwnerHandler().post(new Runnable() {
					@Override
					public void run() {
						_linear_error.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	};
}
