/*
 * Shows the vehicle's inspection items in a list and lets the user add a user-defined item, delete
 * one, or open the detail screen for one. The list is loaded from a server endpoint; when the
 * server reports zero items, built-in defaults from resource arrays are shown instead. Server and
 * database calls run as Runnables posted to a background HandlerThread handler, and the list
 * rebuild is posted back through _ownerHandler. onCreate must create that handler, and
 * onResumeOnCZRemote must read the vehicle id and session, before the first refresh. Add and
 * delete first store their parameters in fields, then post a task that reads them and reloads the
 * list when done.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.Item;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기과점검 항목 추가 액티비티
 * 
 */
public class ScrMgmtInstrumentV2ItemAddActivity extends CZCommonActivity {
    
	private static final String URI_VITEM_CHECK = "/v21/vitemmgr.json.jsp";
    
    private PullDownListView _listView;
	protected FreeJSonFormListAdapter _contentsAdapterList;
	protected ArrayList<Item> _contentsList;
	
    /**
     * Set true only inside the UI-side runnable after a successful load; while it is false, each
     * onResumeOnCZRemote call re-reads the ids and reloads the list.
     */
    boolean _loaded = false;
    boolean _synced_between_local_and_server = false;
    
    /**
     * Handler on the background HandlerThread created in onCreate; every network and SQL task of
     * this screen is posted here so it stays off the UI thread.
     */
    private Handler _supportHandler;
	private Looper _supportHandlerLooper;
	String _vehicleID;
	String _geniesessionID;
	private String _mileage = "";
	/**
	 * Item count taken from the server's "vsummary.length"; 0 makes loadConfigContents build the
	 * default rows, and any other value makes it use jarr.
	 */
	private int len = 0;
	/**
	 * Groups thousands, e.g. 12345 becomes "12,345"; used for the mileage handed to the detail
	 * screen.
	 */
	private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
	SimpleDateFormat _dateFormatTitle = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
    Date _today = new Date();
    LinearLayout linear_back = null;
    
	/**
	 * Parallel with item_codes and item_types: index i in each array describes the same default
	 * row, so the other two arrays must be at least this long or the loop throws and is caught
	 * part way.
	 */
	private String[] items;
   
    final private static int ONESEC = 1000;
    /**
     * 불러온 코드값
     */
    private String[] item_codes;

    /**
     * Value 1 sets a default row's checkedts to 1 and value 0 sets its checkeddis to 1; any other
     * value leaves both flags 0.
     */
    private int[] item_types;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scrmgmt_instrument_add);
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
		// goToDetailAddActivity parses this with Long.valueOf, so tapping an item needs it to hold
		// a plain integer string.
		_mileage = getIntent().getStringExtra("mileage");
    	
        TextView txtview = (TextView) findViewById(R.id.textview_title);
        txtview.setText(getResources().getString(R.string.mgmt_instrument_add));
        linear_back = (LinearLayout) findViewById(R.id.layout_back);
        linear_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
		_contentsList = new ArrayList<Item>();
		_contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.panel_customview_container, R.id.panel_customview, _contentsList);
		_listView = (PullDownListView) findViewById(android.R.id.list);
		_listView.setAdapter(_contentsAdapterList);
		_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		_listView.setVerticalScrollBarEnabled(false);
		
		_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item listItem = (Item) _listView.getItemAtPosition(position);
				
				JSONObject item = listItem.getPropObj();
				// The list position is compared with the adapter count: only a position equal to
				// getCount() opens the add dialog, and every other position opens the detail
				// screen with that row's JSON.
				if (position == _contentsAdapterList.getCount()) {
					addNewPart();
				} else {
					goToDetailAddActivity(item);
				}
			}
		});
		
		if(_supportHandler == null) {
	        // Background-priority daemon thread; its looper is read right after start() and backs
	        // _supportHandler. The null check keeps one thread per handler field.
	        HandlerThread handlerThread = new HandlerThread("support_handler(mgm_inst_item_add)", Process.THREAD_PRIORITY_BACKGROUND);
	        handlerThread.setDaemon(true);
	        
	        handlerThread.start();
	        
	        _supportHandlerLooper = handlerThread.getLooper();
	        _supportHandler = new Handler(_supportHandlerLooper);
		}
    }
    
    @Override
    public void onDestroy() {
    	_contentsList.clear();
    	_contentsList = null;
    	
    	_loaded = false;
    	_synced_between_local_and_server = false;
    	
    	if(_supportHandlerLooper != null) {
    		// Quitting the looper ends the support thread; messages still queued on it are
    		// dropped.
    		_supportHandlerLooper.quit();
    	}
    	
        super.onDestroy();
    }
    
    public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
		return _vconverter;
	}
    
    /**
     * The adapter calls convert when a row view is bound to its JSON and release when the row is
     * let go; both forward to the methods below.
     */
    private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
		@Override
		public void convert(View root, View hostView, JSONObject jobj, int position) throws JSONException {
			onAfterListItemViewInflated(root, hostView, jobj, position);
		}
		@Override
		public void release(View root, View hostView, JSONObject jobj) throws JSONException {
			onReleaseListItemView(root, hostView, jobj);
			isFirst = false;
		}
	};

    @Override
    public void onResumeOnCZRemote(ICruzplusService remoteService) {
    	super.onResumeOnCZRemote(remoteService);
    	
    	if(!_loaded) {
			try {
				// Exceptions here are only logged; refresh still runs with whatever id values were
				// set before the failure.
				_vehicleID = remoteService.getSyncedServerStringProperty("vehicle", "vehicleid");
				String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(remoteService, "usersession", null);
		        _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(remoteService, "geniesession", usersession);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			refresh();
    	}
    }
    
    /**
     * 기과 항목을 새로고침한다.
     */
    private void refresh() {
        	// Only posts the load; the rebuilt list reaches the UI later through _ownerHandler.
        	_supportHandler.post(_task_loadContents);
    }
    
    private void loadVehicleCodeDataFromServer() {
    	showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), ONESEC);
        try {
			JSONObject jobjreq = new JSONObject();
			JSONObject jobjparams = new JSONObject()
 					.put("patched", true)
 					.put("usersession", _geniesessionID)
 					.put("vehicleid", _vehicleID)
 					;
			jobjreq.put("reqid", "vitem_check")
 					.put("params", jobjparams)
 					;
			// Blocking call on the support thread. If "vsummary" is missing, getJSONObject throws,
			// so only the loading dialog is cancelled, the list stays as it was and _loaded stays
			// false.
			JSONObject jobjret = GenieMethodInvokeHelper.invokeJSONMethod("https://" + getIService().getCfgStringProperty("cfg.query_addr") + URI_VITEM_CHECK, jobjreq);
 			
			JSONObject jobjsum = jobjret.getJSONObject("vsummary");
			len = jobjsum.optInt("length");
			
			// When "vitems" is absent, jarr keeps the array from an earlier load.
			if(jobjret.has("vitems")){
				jarr = jobjret.getJSONArray("vitems");
			}
			
			// The adapter is rebuilt and notified through _ownerHandler rather than on the support
			// thread, and _loaded is set only after that.
			_ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					loadConfigContents();
					
					_contentsAdapterList.notifyDataSetChanged();
						
					_loaded = true;
				}
			});
		} catch (Exception e) {
			cancelSafeLoadingDialog();
			e.printStackTrace();
		}
    }
    
    /**
     * 기과점검항목 초기값을 설정한다.
     * 
     * 로드된 총 길이(len)이 0이면 init값을 적용한다.
     * 아닌경우(기과점검 항목이 하나라도 있는 경우) 서버에서 조회한 값을 표시한다.
     */
    public void loadConfigContents() {
		// Clearing first makes each refresh replace the rows instead of appending to them.
		_contentsAdapterList.clear();
		if(len == 0 ){
	    	items = getResources().getStringArray(R.array.parts);
	    	item_codes = getResources().getStringArray(R.array.part_code);
	    	item_types = getResources().getIntArray(R.array.part_type);
	    	try {
				for (int i = 0; i < items.length; i++) {
					// Example: a default item whose type is 1 becomes a row with checkedts 1 and
					// checkeddis 0.
					JSONObject item = new JSONObject()
						      .put("viewtype", "check_item")
						      .put("viewid", R.layout.m_mgmtcar_panel_item_check)
						      .put("isTail", false)
						      .put("title", items[i])
						      .put("code", item_codes[i])
						      .put("checkedts", item_types[i] == 1 ? 1:0)
						      .put("checkeddis", item_types[i] == 0 ? 1:0)
						      ;
					_contentsAdapterList.add(buildItemWithSrcView(item));
				}
				
				// Tail row: isTail true, empty code and no checkedts or checkeddis keys;
				// onAfterListItemViewInflated hides its delete icon and divider.
				JSONObject item = new JSONObject()
					      .put("viewtype", "check_item")
					      .put("viewid", R.layout.m_mgmtcar_panel_item_check)
					      .put("isTail", true)
					      .put("title", getResources().getString(R.string.mgmt_part_user_define))
					      .put("code", "")
					      ;
					_contentsAdapterList.add(buildItemWithSrcView(item));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if(jarr.length() > 0){
					for(int i = 0; i < jarr.length(); i++){
						jobj = jarr.getJSONObject(i);
						// getInt throws when a server row lacks checkedts or checkeddis; the catch
						// below then skips the remaining rows and the tail row. optLong yields 0
						// for absent lifetime keys.
						JSONObject item = new JSONObject()
						      .put("viewtype", "check_item")
						      .put("viewid", R.layout.m_mgmtcar_panel_item_check)
						      .put("isTail", false)
						      .put("title", jobj.get("vitemname"))
						      .put("code", jobj.get("vitemcode"))
						      .put("checkedts", jobj.getInt("checkedts"))
						      .put("checkeddis", jobj.getInt("checkeddis"))
						      .put("user_life_ts", jobj.optLong("user_life_ts"))
						      .put("user_life_dis", jobj.optLong("user_life_dis"))
						      ;
						_contentsAdapterList.add(buildItemWithSrcView(item));
					}
				}
				JSONObject item = new JSONObject()
				      .put("viewtype", "check_item")
				      .put("viewid", R.layout.m_mgmtcar_panel_item_check)
				      .put("isTail", true)
				      .put("title", getResources().getString(R.string.mgmt_part_user_define))
				      .put("code", "")
				      ;
				_contentsAdapterList.add(buildItemWithSrcView(item));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached in both branches, so the loading dialog closes even after a caught exception.
		cancelSafeLoadingDialog();
    }
    
    /**
     * {@link #_contentsList} 에 추가되는 데이터의 실체를 래핑한다.
     * @param item 래핑할 실제 데이터
     * @throws JSONException
     */
    private Item buildItemWithSrcView(JSONObject item) throws JSONException {
    	// Rows built in this activity carry "title" rather than "name", so the wrapper's title is
    	// "" for them.
    	String itemTitle = item.has("name")? item.getString("name"):"";
        return new Item(item.getInt("viewid"), itemTitle, item, getValueConverter());
    }
    
    boolean isFirst = true;
    TextView txt_unit = null;
    
    public void onAfterListItemViewInflated(View root, View hostView, JSONObject item, int position) throws JSONException {
    	// Rows without "viewtype" fall to "none" and match no branch, so their views are left
    	// untouched.
    	String viewtype = item.has("viewtype")? item.getString("viewtype"):"none";
    	
    	if(viewtype.equals("top")) {
    	} 
    	else
    	if(viewtype.equals("src")) {
    		TextView txtTitle = (TextView) hostView.findViewById(R.id.title);
    		if(txtTitle != null) {
    			if(item.has("title")) {
    				txtTitle.setText(item.getString("title"));
    			}
    		}
    		
    		TextView txtDesc = (TextView) hostView.findViewById(R.id.desc);
    		if(txtDesc != null) {
    			// Shows the whole row JSON indented by 4 spaces.
    			txtDesc.setText(item.toString(4));
    		}
    	} else
        if(viewtype.equals("check_item")) {    
        	final TextView txtTitle = (TextView) hostView.findViewById(R.id.textview_title);
        	ImageView imgDelete = (ImageView) hostView.findViewById(R.id.img_delete);
        	LinearLayout linear_delete = (LinearLayout) hostView.findViewById(R.id.linear_delete);
        	String tempName = item.getString("title");
        	
        	txtTitle.setText(tempName);
        	String code = item.getString("code");
        	
        	// Three cases: a row with a code gets no delete icon; the tail row hides icon and
        	// divider; an empty-code non-tail row, which is what _task_add creates, gets a delete
        	// button.
        	if(!code.equalsIgnoreCase("")){
        		imgDelete.setVisibility(View.GONE);
        	} else {
        		if(item.getBoolean("isTail")){
        			imgDelete.setVisibility(View.GONE);
        			LinearLayout linear_divider = (LinearLayout) hostView.findViewById(R.id.linear_divider);
        			linear_divider.setVisibility(View.GONE);
        		} else {
        			imgDelete.setVisibility(View.VISIBLE);
        			linear_delete.setOnClickListener(new OnClickListener() {
         				@Override
         				public void onClick(View v) {
         					// The row title is the delete key used both in the server request and
         					// in the local SQL delete.
         					onDeleteItem(tempName);
         				}
         			});
        		}
        	}
        }
    }
    public void onReleaseListItemView(View root, View hostView, JSONObject item) throws JSONException {
    }
    
    private void onDeleteItem(String tempName) {
    	// Kept in a field because _task_delete reads it later on the support thread; a second
    	// delete confirmed before the task runs overwrites it.
    	_deleteItemName = tempName;
		AlertDialog dlg = new AlertDialog.Builder(_this)
	        .setTitle(tempName)
	        .setCancelable(false)
	        .setMessage(getString(R.string.mgmt_check_delete_confirm))
	        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_supportHandler.post(_task_delete);
				}
			})
	        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		});
		
		dlg.show();
    }
    
    String _deleteItemName;
    public Runnable _task_delete = new Runnable() {
		@Override
		public void run() {
			try {
				try {
					showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), ONESEC);
					JSONObject objReq = new JSONObject();
					JSONObject objParams = new JSONObject()
					.put("patched", true)
					.put("usersession", _geniesessionID)
					.put("vehicleid", _vehicleID)
					.put("vitemname", _deleteItemName)
							;
					
					objReq.put("reqid", "vitem_check_delete")
					.put("params", objParams)
					;
					// The server call comes first; if it throws, the local row is not deleted. The
					// local delete matches the name and the "@vehicleuid" config value.
					GenieMethodInvokeHelper.invokeJSONMethod("https://" + getIService().getCfgStringProperty("cfg.query_addr") + URI_VITEM_CHECK, objReq);
					CarCloudAppSupporter.runSQLUpdate(getIService(), "delete FROM vitemstatus_ver2 where vitemname=? and vehicleuid=?"
							, new String[]{_deleteItemName, Integer.toString(getIService().getCfgIntProperty("@vehicleuid"))});
				} finally {
					// Runs on success and failure alike, so the list is always reloaded; the
					// failure alert comes after.
					cancelSafeLoadingDialog();
					refresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this,
						getString(R.string.dlgtitle_notice),
						getString(R.string.dlgdesc_failtoupdate));
			}
		}
	};
	
	String _newItemName;
	JSONArray jarr;
	JSONObject jobj;
    public Runnable _task_add = new Runnable() {
		@Override
		public void run() {
			try {
				try {
					showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), ONESEC);
					String item_name = _newItemName;
					JSONObject objReq = new JSONObject();
					JSONObject objParams = new JSONObject()
					.put("patched", true)
					.put("usersession", _geniesessionID)
					.put("vehicleid", _vehicleID)
					.put("vitemname", item_name)
					.put("vitemcode", "")
					.put("user_life_ts", _newItemLifeTs)
					.put("user_life_dis", _newItemLifeDis)
					.put("checkeddis", _check_dis.isChecked() ? "1":"0")
					.put("checkedts", _check_ts.isChecked() ? "1":"0");
					objReq.put("reqid", "vitem_check_add")
					.put("params", objParams)
					;
					GenieMethodInvokeHelper.invokeJSONMethod("https://" + getIService().getCfgStringProperty("cfg.query_addr") + URI_VITEM_CHECK, objReq);
				} finally {
					cancelSafeLoadingDialog();
					refresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this,
						getString(R.string.dlgtitle_notice),
						getString(R.string.dlgdesc_failtoupdate));
			}
		}
	};
    
	/**
	 * Views of the most recently opened add dialog; _task_add reads the two checkboxes from these
	 * fields.
	 */
	LinearLayout _linear_dis;
	LinearLayout _linear_ts;
	CheckBox _check_dis;
	CheckBox _check_ts;
	long _newItemLifeDis;
	long _newItemLifeTs;

	int _checkedDis;
	int _checkedTs;
	Runnable _task_loadContents = new Runnable() {
		@Override
		public void run() {
			loadVehicleCodeDataFromServer();
		}
	};
	int _type;
    private void addNewPart() {
		ScrollView addPanel = (ScrollView) View.inflate(this, R.layout.fragpanel_instrument_add_userpart2, null);
		TextView txtName = (TextView) addPanel.findViewById(R.id.textview);
		if(txtName != null) {
			txtName.setText(getResources().getString(R.string.mgmt_part_name));
		}
		final EditText edit = (EditText) addPanel.findViewById(R.id.edittext);
		edit.setText("");
		
		_linear_dis = (LinearLayout) addPanel.findViewById(R.id.linear_life_dis);
		_linear_ts = (LinearLayout) addPanel.findViewById(R.id.linear_life_ts);
		_check_dis = (CheckBox) addPanel.findViewById(R.id.checkbox_dis);
		_check_ts = (CheckBox) addPanel.findViewById(R.id.checkbox_ts);
		// Distance is checked by default; the time checkbox keeps its layout default. Visibility
		// is synced once after the listeners so the rows match the initial state.
		_check_dis.setChecked(true);
		_check_dis.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// v is the checkbox itself, since findViewById also matches a view's own id.
				CheckBox dis = (CheckBox)v.findViewById(R.id.checkbox_dis);
				if(dis.isChecked()){
					_linear_dis.setVisibility(View.VISIBLE);
				} else {
					_linear_dis.setVisibility(View.GONE);
				}				
			}
		});
		if(_check_dis.isChecked()){
			_linear_dis.setVisibility(View.VISIBLE);
		} else {
			_linear_dis.setVisibility(View.GONE);
		}
		_check_ts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ts = (CheckBox)v.findViewById(R.id.checkbox_ts);
				if(ts.isChecked()){
					_linear_ts.setVisibility(View.VISIBLE);
				} else {
					_linear_ts.setVisibility(View.GONE);
				}				
			}
		});
		if(_check_ts.isChecked()){
			_linear_ts.setVisibility(View.VISIBLE);
		} else {
			_linear_ts.setVisibility(View.GONE);
		}
		
		AlertDialog dlg = new AlertDialog.Builder(_this)
	        .setTitle(getResources().getString(R.string.mgmt_check_add))
	        .setCancelable(false)
	        .setView(addPanel)
	        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// AlertDialog closes on the positive button whatever happens here, so after a
					// validation notice the user has to reopen the add dialog.
					AlertDialog alert = (AlertDialog) dialog;
					EditText edit = (EditText) alert.findViewById(R.id.edittext);
					String name = edit.getText().toString().trim();
					
					EditText edit_dis = (EditText) alert.findViewById(R.id.edit_life_dis);
					String lifedis = edit_dis.getText().toString().trim();
					
					EditText edit_ts = (EditText) alert.findViewById(R.id.edit_life_ts);
					String lifets = edit_ts.getText().toString().trim();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(),0);
					
					if(name.length() == 0) {
						AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_notallow_emptyname));
					} else {
						if(!_check_dis.isChecked() && !_check_ts.isChecked()){
							AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), "교체주기를 선택해주세요");
						} else {
							_newItemName = name;
							// Empty fields become 0, e.g. "" gives 0 and "5000" gives 5000; both
							// values are sent even when their checkbox is unchecked.
							_newItemLifeDis = Long.valueOf(lifedis.equals("") ? "0":lifedis);
							_newItemLifeTs = Long.valueOf(lifets.equals("") ? "0":lifets);
							_supportHandler.post(_task_add);
						}
					}
				}
			})
	        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		});
		
		dlg.show();
	}
    
    private void goToDetailAddActivity(JSONObject data){
    	long mileage = Long.valueOf(_mileage);
    	// Integer division: "12345678" gives 12345, passed on as "12,345".
    	mileage = mileage/1000;		// km 단위로 변경
    	
    	Intent intent = new Intent(_this, ScrMgmtInstrumentV2DetailAddActivity.class);
    	try {
			intent.putExtra("name", data.getString("title"));
			intent.putExtra("vcode", data.getString("code"));
			intent.putExtra("mileage", _decimalFormat.format(mileage));
			// optLong gives 0 for rows without lifetime keys, such as the default rows.
			intent.putExtra("life_ts", data.optLong("user_life_ts"));
			intent.putExtra("life_dis", data.optLong("user_life_dis"));
			intent.putExtra("checkedts", data.getInt("checkedts"));
			intent.putExtra("checkeddis", data.getInt("checkeddis"));
			
			intent.putExtra("showtype", 0);
			
		} catch (JSONException e) {
			// On JSONException the activity is still started with the extras put before the
			// failure.
			e.printStackTrace();
		}
    	// Request code 100 is the one onActivityResult handles.
    	startActivityForResult(intent, 100);
    }
    
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
 		super.onActivityResult(requestCode, resultCode, data);
 		switch(requestCode){
 			case 100:
 				// Any result of request 100 finishes this screen; only when data is present is
 				// result code 0 (the value of RESULT_CANCELED) set, with the returned name in the
 				// "add" extra.
 				if(data != null){
 					Intent intent = new Intent();
 					intent.putExtra("add", data.getStringExtra("name"));
 					setResult(0, intent);
 				}
 				finish();
 		        break;
 			default:
 		}
 	}
}
