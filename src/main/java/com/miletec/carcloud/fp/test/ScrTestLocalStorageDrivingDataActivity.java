/*
 * Shows rows of the drivingdata table, fetched through the remote service, as indented JSON in a
 * pull-down list, with a first row holding the row count. onCreate reads an optional "tsid" extra
 * and binds an adapter to a list it keeps. onResumeOnCZRemote rebuilds that list each time the
 * service is available. The adapter then calls back through _vconverter into
 * onAfterListItemViewInflated to fill each row. Without a tsid it shows the newest 200 rows of the
 * whole table; with one, the newest 10 rows for that tsid.
 */
package com.miletec.carcloud.fp.test;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrTestLocalStorageDrivingDataActivity extends CZCommonActivity {
	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
	/**
	 * Filter taken from the "tsid" extra; null selects the unfiltered queries in
	 * onResumeOnCZRemote.
	 */
	String _tsid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			_tsid = b.getString("tsid");
		} else {
			_tsid = null;
		}

		setContentView(R.layout.scrcfg_pdlistlayout);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content),
				TAG.substring(TAG.lastIndexOf('.') + 1));
		this.setActivityTitle(getActivityTitle());
		activateBackButton(R.id.layout_back);
		
		// The adapter is built over this same list object, so items added later in
		// onResumeOnCZRemote appear once notifyDataSetChanged is called.
		_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
		_contentsAdapterList = new FreeJSonFormListAdapter(_this,
				R.layout.cfg_panel_list_container, R.id.panel_customview,
				_contentsList);
		PullDownListView list = (PullDownListView) findViewById(android.R.id.list);
		list.setAdapter(_contentsAdapterList);
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setVerticalScrollBarEnabled(false);
	}

	@Override
	public void onDestroy() {
		try {
			// Exceptions here are printed rather than thrown, so super.onDestroy still runs.
			_contentsAdapterList.clear();
			_contentsAdapterList = null;
			_contentsList.clear();
			_contentsList = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService cruzerServ) {
		super.onResumeOnCZRemote(cruzerServ);
		// Cleared first so a repeated resume replaces the rows instead of appending duplicates.
		_contentsList.clear();
		try {
			int total = 0;
			JSONArray records = null;
			if (_tsid == null) {
				JSONObject totalRecord = CarCloudAppSupporter
						.runSQLQuerySingle(cruzerServ,
								"select count(*) as cnt from drivingdata", null);
				// optInt yields 0 when the count row has no "cnt" value.
				total = totalRecord.optInt("cnt");
				records = CarCloudAppSupporter
						.runSQLQuery(
								cruzerServ,
								"select * from drivingdata order by uid desc limit 200",
								null);
			} else {
				JSONObject totalRecord = CarCloudAppSupporter
						.runSQLQuerySingle(
								cruzerServ,
								"select count(*) as cnt from drivingdata where tsid=?",
								new String[] { _tsid });
				total = totalRecord.optInt("cnt");
				// The limit and offset go in as strings because the arguments array is String[];
				// 10 and 0 give the first ten rows, highest uid first.
				records = CarCloudAppSupporter
						.runSQLQuery(
								cruzerServ,
								"select * from drivingdata  where tsid=? order by uid desc limit ? offset ?",
								new String[] { _tsid,
										Integer.toString(10), Integer.toString(0) });
			}
			// On a null result the method returns before the count row is added, leaving the list
			// empty after the clear above.
			if (records == null)
				// 戻されのる値がない
				return;
			// The count row's "desc" is a JSON object, so optString in onAfterListItemViewInflated
			// shows its JSON text, for example {"total":42}.
			_contentsList.add(buildListItem(new JSONObject()
			.put("viewtype", "item")
			.put("viewid", R.layout.cfgpanel_desc)
			.put("desc", new JSONObject().put("total",total))));
			_contentsAdapterList.notifyDataSetChanged();
			for (int idx = 0; idx < records.length(); idx++) {
				JSONObject param = records.getJSONObject(idx);
				// Each record becomes one text row of 4-space indented JSON; its tsid is copied
				// into the item's spec.
				_contentsList.add(buildListItem(new JSONObject()
						.put("viewtype", "item")
						.put("viewid", R.layout.cfgpanel_desc)
						.put("tsid", param.optString("tsid",null))
						.put("desc", param.toString(4))));
			}
			_contentsAdapterList.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
		}
	}

	protected String getActivityTitle() {
		return "Driving Data";
	}

	/**
	 * Binds a row by its "viewid": category rows show "title" and description rows show "desc",
	 * with placeholder text when the key is missing. Returns true only when one of these two
	 * layouts matched.
	 */
	public boolean onAfterListItemViewInflated(View parentHolder, View v,
			JSONObject obj, int pos) throws JSONException {
		boolean retflag = false;
		int viewid = obj.optInt("viewid");
		if (viewid == R.layout.cfgpanel_category) {
			TextView tv = (TextView) v.findViewById(R.id.title);
			tv.setText(obj.optString("title", "(title)"));
			retflag = true;
		} else if (viewid == R.layout.cfgpanel_desc) {
			TextView tv = (TextView) v.findViewById(R.id.desc);
			tv.setText(obj.optString("desc", "(msg)"));
			retflag = true;
		}
		return retflag;
	}

	public void onReleaseListItemView(View parentHolder, View v, JSONObject obj)
			throws JSONException {
		// NOP
	}

	/**
	 * Bridge used by the adapter: convert forwards to onAfterListItemViewInflated and prints any
	 * exception instead of throwing it, while release forwards to onReleaseListItemView.
	 */
	private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
		@Override
		public void convert(View parentHolder, View v, JSONObject obj, int pos)
				throws JSONException {
			try {
				ScrTestLocalStorageDrivingDataActivity.this
				.onAfterListItemViewInflated(parentHolder, v, obj, pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void release(View parentHolder, View v, JSONObject obj)
				throws JSONException {
			ScrTestLocalStorageDrivingDataActivity.this.onReleaseListItemView(
					parentHolder, v, obj);
		}
	};

	/**
	 * Wraps a JSON spec in an adapter item. "viewid" is required, because getInt throws
	 * JSONException when it is missing; "name" is optional and defaults to an empty string.
	 */
	protected FreeJSonFormListAdapter.Item buildListItem(JSONObject value) throws JSONException {
		String name = "";
		if (value.has("name")) {
			name = value.getString("name");
		}
		return new FreeJSonFormListAdapter.Item(value.getInt("viewid"), name, value, _vconverter);
	}
}
