/*
 * Runs the SQL text passed in the "sql" extra through the remote service and shows each result row
 * as indented JSON in a pull-down list titled by the "title" extra. onCreate binds an adapter to a
 * list it keeps. onResumeOnCZRemote clears and refills that list. _vconverter routes row binding
 * back into onAfterListItemViewInflated. Item clicks go to onListItemClick with the item's JSON
 * spec, and that method does nothing here.
 */
package com.miletec.carcloud.fp.test;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

public class ScrTestLocalStorageTableDataActivity extends CZCommonActivity {
	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

	/**
	 * Query from the "sql" extra; null when the activity starts without extras.
	 */
	private String _sql;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrcfg_pdlistlayout);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content),
				TAG.substring(TAG.lastIndexOf('.') + 1));
		Bundle b = getIntent().getExtras();
		String title = null;
		if (b != null) {
			_sql = b.getString("sql");
			title = b.getString("title");
		} else {
			title = null;
			_sql = null;
		}
		// Falls back to "noname" when no title extra is given.
		this.setActivityTitle((title == null) ? "noname" : title);
		activateBackButton(R.id.layout_back);

		_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
		_contentsAdapterList = new FreeJSonFormListAdapter(
				_this,
				R.layout.cfg_panel_list_container, R.id.panel_customview,
				_contentsList);
		PullDownListView list = (PullDownListView) findViewById(android.R.id.list);
		list.setAdapter(_contentsAdapterList);
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setVerticalScrollBarEnabled(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				FreeJSonFormListAdapter.Item item = (FreeJSonFormListAdapter.Item) av.getItemAtPosition(position);
				// getPropObj returns the spec object the item was built from, the same JSON
				// buildListItem received.
				ScrTestLocalStorageTableDataActivity.this.onListItemClick(
						position, item.getPropObj());
			}
		});
	}

	@Override
	public void onDestroy() {
		try {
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
		// Cleared so each resume shows only the latest query result.
		_contentsList.clear();
		try {
			JSONArray records = CarCloudAppSupporter.runSQLQuery(cruzerServ,
					_sql, null);
			if (records != null) {
				for (int idx = 0; idx < records.length(); idx++) {
					JSONObject param = records.getJSONObject(idx);
					_contentsList
							.add(buildListItem(new JSONObject()
									.put("viewtype", "item")
									.put("viewid", R.layout.cfgpanel_desc)
									.put("desc", param.toString(4))));

				}
			}
			// Also called in both catch branches, so rows added before an exception still appear
			// and a cleared list is redrawn empty.
			_contentsAdapterList.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			_contentsAdapterList.notifyDataSetChanged();
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
			_contentsAdapterList.notifyDataSetChanged();
		}

	}

	/**
	 * Picks the text field by "viewid" and falls back to a placeholder when the key is absent.
	 * Returns true only for the two known layouts.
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
	 * Click hook receiving the list position and the item's spec; empty here.
	 */
	public void onListItemClick(int pos, JSONObject obj) {

	}

	/**
	 * Adapter bridge: convert prints any exception from row binding instead of throwing it, while
	 * release passes straight through.
	 */
	private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
		@Override
		public void convert(View parentHolder, View v, JSONObject obj, int pos)
				throws JSONException {
			try {
				ScrTestLocalStorageTableDataActivity.this
						.onAfterListItemViewInflated(parentHolder, v, obj, pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void release(View parentHolder, View v, JSONObject obj)
				throws JSONException {
			ScrTestLocalStorageTableDataActivity.this.onReleaseListItemView(
					parentHolder, v, obj);
		}
	};

	/**
	 * "viewid" must exist or getInt throws JSONException; a missing "name" becomes an empty
	 * string.
	 */
	protected FreeJSonFormListAdapter.Item buildListItem(JSONObject value) throws JSONException {
		String name = "";
		if (value.has("name")) {
			name = value.getString("name");
		}
		return new FreeJSonFormListAdapter.Item(value.getInt("viewid"), name, value, _vconverter);
	}
}
