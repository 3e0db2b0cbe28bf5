/*
 * Lists the phone's paired Bluetooth devices, leaving some out by name, and returns the tapped one
 * to the calling screen. onCreate reads the request extras, takes the default Bluetooth adapter,
 * and binds the list view to an adapter that is given _contentsList as its backing list. The first
 * onResume fills that adapter through loadContentsData. Its rows are built as JSON by
 * buildItemWithSrcView and painted by _vconverter. A tap returns the device name and the echoed
 * list position with RESULT_OK and closes the screen; the close button finishes without setting a
 * result.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.Item;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.ValueConverter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrSupportSelectBTActivity extends Activity {

	/**
	 * TAG holds the fully qualified class name; onCreate keeps only the part after the last dot
	 * for the debug name tag.
	 */
	protected String TAG = this.getClass().getName();
	protected Activity _this = this;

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
		// listpos stays -1 only when the intent has no extras; with extras but no listpos key,
		// getInt yields 0.
		if (extras != null) {
			_reqParam_listPos = extras.getInt("listpos");
			_reqParam_value = extras.getString("value");
		}
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// getDefaultAdapter returns null on hardware without Bluetooth. loadContentsData then
		// throws on getBondedDevices, the exception is logged, and the list stays empty.
		_btAdapter = BluetoothAdapter.getDefaultAdapter(); 
		
		//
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
				Item item = (Item) parent.getItemAtPosition(position);
				JSONObject itemprop = item.getPropObj();

				// The returned value is the device name, not its address, and no disp_value extra
				// is sent. A row missing "name" throws here, which is only logged and leaves the
				// screen open.
				try {
					Intent intent = new Intent();
					intent.putExtra("value", itemprop.getString("name"));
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

	private boolean _loaded = false;
	
	@Override
	public void onResume(){
		super.onResume();
		
		// _loaded limits the list build to the first onResume, so coming back to this screen does
		// not refresh the paired list.
		if( _loaded == false ){
			loadContentsData();
			_loaded = true;
		}
	}
	//-------------------------------------
	// 목록 데이터를 구축한다.
	public void loadContentsData() {
		try {
			_contentsAdapterList.clear();
			// Only devices that are already paired are listed; no discovery is started.
			Set<BluetoothDevice> bondedDevices = _btAdapter.getBondedDevices(); 
			Iterator<BluetoothDevice> iterator= bondedDevices.iterator(); 
			
			while(iterator.hasNext()){ 
				BluetoothDevice device=iterator.next(); 
				String nmDev = device.getName();
				// Devices with no name, or whose name contains "intensive" or "cruzplus" (a
				// case-sensitive match), are skipped. For paired names "cruzplus-01", "MyCar" and
				// a null name, only a "MyCar" row is built.
				if( nmDev == null || nmDev.contains("intensive") || nmDev.contains("cruzplus") )
					continue;
				
			 	// The device name serves as both the shown title and the returned name, and the
			 	// hardware address as both the visible description and a stored "address". Two
			 	// paired devices with the same name give two rows that return the same value.
			 	_contentsAdapterList.add(buildItemWithSrcView(
						new JSONObject()
						.put("viewtype", "item")
						.put("viewid", R.layout.cfgpanel_item)
						.put("title", nmDev)
						.put("description", device.getAddress())
						.put("name", nmDev)
						.put("address", device.getAddress())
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

				if( itmObjJSON.optBoolean("enable_title", true) )
					tv_title.setText(itmObjJSON.optString("title", "(title)"));

				if( imgbtn_si != null )
					imgbtn_si.setVisibility(View.INVISIBLE);

				if( tv_status != null ){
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
		// A row without a name gets an empty key; this screen always sets a name, and null names
		// were skipped earlier.
		String spec = json.has("name")?json.getString("name"):"";
		Item plitem = new Item(json.getInt("viewid"), spec, json, _vconverter);
		return plitem;
	}

}
