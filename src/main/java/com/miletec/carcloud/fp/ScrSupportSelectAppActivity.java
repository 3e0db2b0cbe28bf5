/*
 * Shows a one-tap list of companion apps that are installed on the device, and returns the chosen
 * one to the calling screen. onCreate reads the request extras and binds the list view to an
 * adapter that is given _contentsList as its backing list. The first call of onResumeOnCZRemote
 * fills that adapter through loadContentsData, which builds each row as JSON via
 * buildItemWithSrcView and lets _vconverter paint it. Tapping a row returns the package name, its
 * display title and the echoed list position with RESULT_OK, then closes the screen. The close
 * button finishes without setting any result.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.Item;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.ValueConverter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrSupportSelectAppActivity extends CZCommonActivity {

	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<Item> _contentsList;

	@Override
	protected void onDestroy() {
		_contentsList.clear();
		_contentsList = null;
		_contentsAdapterList = null;
		_btAdapter = null;
		
		super.onDestroy();
	}
	
	//------------------------------------
	/* Activity delegation */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_select_paired_bt);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));
		AppHelper.setNotiBarColor(this, getResources().getColor(R.color.cfg_notibar_color));

		// 요청 파라미터를 추출한다.
		Bundle extras = getIntent().getExtras();
		// listpos stays -1 only when the intent has no extras at all; with extras but no listpos
		// key, getInt yields 0.
		if (extras != null) {
			_reqParam_listPos = extras.getInt("listpos");
			_reqParam_value = extras.getString("value");
		}
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		_btAdapter = BluetoothAdapter.getDefaultAdapter(); 
		
		_contentsList = new ArrayList<Item>();
		_contentsAdapterList = new FreeJSonFormListAdapter(_this,
										R.layout.cfg_panel_list_container,
										R.id.panel_customview,
										_contentsList){
		};
		
		
		//
		PullDownListView plv = (PullDownListView) findViewById(android.R.id.list);
		plv.setAdapter(_contentsAdapterList);
		plv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		plv.setVerticalScrollBarEnabled(false);

		plv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's JSON is the object built in loadContentsData, so "name" holds a
				// package name and "title" the app's display name.
				Item item = (Item) parent.getItemAtPosition(position);
				JSONObject itemprop = item.getPropObj();

				// If either key is missing, getString throws and the exception is only logged, so
				// the screen stays open and no result is set.
				try {
					Intent intent = new Intent();
					intent.putExtra("value", itemprop.getString("name"));
					intent.putExtra("disp_value", itemprop.getString("title"));
					// The requester's list position is returned unchanged alongside the choice.
					intent.putExtra("listpos", _reqParam_listPos);
					setResult(Activity.RESULT_OK, intent); 
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		});
		
		
	}
	private BluetoothAdapter _btAdapter;
	private String _reqParam_value;
	private int _reqParam_listPos = -1;

	//-------------------------------
	// Service delegate
	private boolean _loaded = false;
	
	@Override
	public void onResumeOnCZRemote(ICruzplusService	svc){
		super.onResumeOnCZRemote(svc);
		
		// _loaded limits the list build to the first call of this hook, so later calls neither
		// rebuild nor reorder the rows.
		if( _loaded == false ){
			loadContentsData();
			_loaded = true;
		}
	}
	
	//-------------------------------------
	// 목록 데이터를 구축한다.
	public void loadContentsData() {
		try {
			// Clearing first keeps a repeated call from adding duplicate rows.
			_contentsAdapterList.clear();
			
			// Each app is listed only if its package is installed, always in this fixed order.
			// With neither app installed the list stays empty; with only monstergauge installed it
			// has one row.
			if( AppUtils.isPackageInstalled(_this, "com.miletec.carcloud") ){
				_contentsAdapterList.add(buildItemWithSrcView(
						new JSONObject()
						.put("viewtype", "item")
						.put("viewid", R.layout.cfgpanel_item)
						.put("title", ""+getString(R.string.appname_carcloud))
						.put("desc", ""+getString(R.string.appdesc_carcloud))
						.put("enable_description", false)
						.put("name", ""+"com.miletec.carcloud")
					));
			}
			
			if( AppUtils.isPackageInstalled(_this, "com.miletec.monstergauge") ){
				// enable_description is false, so _vconverter hides the description view and the
				// "desc" text is stored but not shown.
				_contentsAdapterList.add(buildItemWithSrcView(
						new JSONObject()
						.put("viewtype", "item")
						.put("viewid", R.layout.cfgpanel_item)
						.put("title", getString(R.string.appname_monstergauge))
						.put("desc", getString(R.string.appdesc_monstergauge))
						.put("enable_description", false)
						.put("name", "com.miletec.monstergauge")
					));
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//----------------------------------------------------
	// 목록 아이템의 뷰에 속성 값을 채운다.
	private FreeJSonFormListAdapter.ValueConverter _vconverter = new ValueConverter() {
		@Override
		public void convert(View convertView, View containerView, JSONObject itmObjJSON, int dataIndex) throws JSONException {

			String vtype = itmObjJSON.optString("viewtype", "src");
			if( vtype.equals("item") ){
				TextView tv_title = (TextView) containerView.findViewById(R.id.title); // 아이템 타이틀
				TextView tv_desc = (TextView) containerView.findViewById(R.id.description); // 아이템 설명
				TextView tv_status = (TextView) containerView.findViewById(R.id.status_description); // 아이템 상태
				View imgbtn_hi = containerView.findViewById(R.id.head_icon); // 아이템 아이콘
				ImageView imgbtn_si = (ImageView) containerView.findViewById(R.id.status_icon); // 상태 아이콘

				// The title is set unless enable_title is explicitly false; a row with no title
				// shows "(title)".
				if( itmObjJSON.optBoolean("enable_title", true) )
					tv_title.setText(itmObjJSON.optString("title", "(title)"));

				if( imgbtn_si != null )
					imgbtn_si.setVisibility(View.INVISIBLE);

				if( tv_status != null ){
					// enable_status defaults to false, and no row from this screen sets it, so the
					// status text is always hidden here.
					if( itmObjJSON.optBoolean("enable_status") )
						tv_status.setText(itmObjJSON.optString("status", "(status)"));
					else 
						tv_status.setVisibility(View.GONE);
				}
					
				if( tv_desc != null ){
					if( itmObjJSON.optBoolean("enable_description", true) )
						tv_desc.setText(itmObjJSON.optString("description", "(description)"));
					else 
						tv_desc.setVisibility(View.GONE);
				}
				
				if( imgbtn_hi != null ){
					// The head icon is hidden only when enable_headicon is true; these rows leave
					// it unset, so the icon keeps its layout visibility.
					if( itmObjJSON.optBoolean("enable_headicon", false) )
						imgbtn_hi.setVisibility(View.GONE);
				}
				
			}else if( vtype.equals("title") ){
				TextView tv_title = (TextView) containerView.findViewById(R.id.title); // 아이템 타이틀
				tv_title.setText(itmObjJSON.optString("title", "(title)"));
			}
		}
	};

	//----------------------------------------------------
	private Item buildItemWithSrcView(JSONObject json) throws JSONException{
		// viewtype 이 없으면 예외를 던진다.
		json.getString("viewtype");
		// Rows without a name get an empty string as the key passed to Item, alongside the layout
		// id, the JSON and the shared converter.
		String spec = json.has("name")?json.getString("name"):"";
		Item plitem = new Item(json.getInt("viewid"), spec, json, _vconverter);
		return plitem;
	}
}
