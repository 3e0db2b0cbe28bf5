/*
 * Lists the records returned by queryTripData as indented JSON in a pull-down list. Tapping one
 * opens ScrTestLocalStorageDrivingDataActivity filtered by that record's tsid. onCreate binds an
 * adapter to a list it keeps and routes clicks to onListItemClick. onResumeOnCZRemote refills that
 * list each time the service is available. Row views are bound through _vconverter into
 * onAfterListItemViewInflated.
 */
package com.miletec.carcloud.fp.test;

import android.content.Intent;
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

public class ScrTestLocalStorageTripDataActivity extends CZCommonActivity {
	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrcfg_pdlistlayout);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content),
				TAG.substring(TAG.lastIndexOf('.') + 1));
		setActivityTitle(getActivityTitle());
		activateBackButton(R.id.layout_back);

		_contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
		_contentsAdapterList = new FreeJSonFormListAdapter(_this,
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
				ScrTestLocalStorageTripDataActivity.this.onListItemClick(position,item.getPropObj());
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
		// Cleared so a repeated resume does not append duplicate rows.
		_contentsList.clear();
		try {
			JSONArray records = CarCloudAppSupporter.queryTripData(cruzerServ, 0,10);
			if (records != null) {
				for (int idx = 0; idx < records.length(); idx++) {
					JSONObject param = records.getJSONObject(idx);
					// The tsid is kept in the spec for onListItemClick. With a null default, put
					// removes the key, so records without a tsid produce specs without one.
					_contentsList.add(buildListItem(new JSONObject()
							.put("viewtype", "item")
							.put("viewid", R.layout.cfgpanel_desc)
							.put("tsid", param.optString("tsid",null))
							.put("desc", param.toString(4))));

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
		} finally {
			// In finally, so the list is redrawn after success, after a failure, and after a null
			// result alike.
			_contentsAdapterList.notifyDataSetChanged();
		}

	}
	
	/**
	 * Reads the tsid back from the tapped item's spec. If the spec has none, optString gives "",
	 * so the driving-data screen receives a non-null empty tsid and runs its filtered query with
	 * it.
	 */
	public void onListItemClick(int pos, JSONObject obj) {
		Intent intent = new Intent(getApplicationContext(), ScrTestLocalStorageDrivingDataActivity.class);
		intent.putExtra("tsid", obj.optString("tsid"));
		startActivity(intent);
	}
	
	protected String getActivityTitle() {
		return "TripData";
	}

	/**
	 * Binds category rows from "title" and description rows from "desc", using placeholders when
	 * those keys are missing. Returns true only for those two layouts.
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
	 * Adapter bridge: convert swallows binding exceptions by printing them, and release forwards
	 * unchanged.
	 */
	private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
		@Override
		public void convert(View parentHolder, View v, JSONObject obj, int pos)
				throws JSONException {
			try {
				ScrTestLocalStorageTripDataActivity.this
						.onAfterListItemViewInflated(parentHolder, v, obj, pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void release(View parentHolder, View v, JSONObject obj)
				throws JSONException {
			ScrTestLocalStorageTripDataActivity.this.onReleaseListItemView(
					parentHolder, v, obj);
		}
	};

	/**
	 * Builds an adapter item from a spec. A missing "viewid" throws JSONException, and a missing
	 * "name" becomes an empty string.
	 */
	protected FreeJSonFormListAdapter.Item buildListItem(JSONObject value) throws JSONException {
		String name = "";
		if (value.has("name")) {
			name = value.getString("name");
		}
		return new FreeJSonFormListAdapter.Item(value.getInt("viewid"), name, value, _vconverter);
	}
}
