/*
 * Lets the user add a maintenance item record or change an existing one, then sends it to the
 * server. onCreate reads the intent extras and looks up the item's basic life from resource
 * arrays. It also starts a background handler thread. The view is built only once
 * onResumeOnCZRemote has read the session and vehicle ids. The confirm button posts
 * _task_loadContents to the background handler; that task reads the form, sends a JSON request,
 * writes a local row for new items and finishes. The date is picked through three list dialogs
 * built by onSetDate, which share the list field with their click listener.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ScrMgmtInstrumentV2DetailAddActivity extends CZCommonActivity {
	
	/**
	 * Path appended to the host read from cfg.query_addr, giving the https URL that both request
	 * types in _task_loadContents are sent to.
	 */
	private static final String URI_MGRVITEM = "/v21/vitemmgr.json.jsp";
	
	private String _name = "" ;
	private String _mileage = "" ;
	private String _vcode = "" ;
	private String _vehicleID;
	private String _memo = "";
	private String _changedate = "";
	private int _type = 0;
	private int _show_type = 0;
	private int _checkedts = 0;
	private int _checkeddis = 0;
	private long _dis = 0;
	private long _user_life_ts = 0;
	private long _user_life_dis = 0;
	private String _geniesessionID;
	/**
	 * Used both to show and to read numbers with thousands grouping: 12345 is shown as "12,345",
	 * and parsing "12,345" gives back 12345.
	 */
	private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");	
	
	CheckBox _check_dis;
	CheckBox _check_ts;

	LinearLayout _linear_dis;
	LinearLayout _linear_ts;
	/**
	 * Requests carry dates in dotted server form, while the intent's date extra and the local
	 * table use the dashed form, so dates are converted between the two.
	 */
	SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd", java.util.Locale.KOREA);
	SimpleDateFormat _dateFormatlocal = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA);
	/**
	 * Set once when the activity is constructed; the year dialog counts down from this date's
	 * year.
	 */
	Date _today = new Date();
	
	/**
	 * Runs _task_loadContents off the main thread; created in onCreate and stopped through its
	 * looper in onDestroy.
	 */
	private Handler _supportHandler;
	private Looper _supportHandlerLooper;		

	
	private TextView txt_year = null;
	private TextView txt_month = null;
	private TextView txt_day = null;
	private EditText edit_dis = null;
	private EditText edit_memo = null;
	private EditText edit_life_dis = null;
	private EditText edit_life_ts = null;

	
	private final int SHOW_TYPE_NEW = 0;
	private final int SHOW_TYPE_PART_ADD = 1;
	private final int SHOW_TYPE_PART_MODIFY = 2;
	
	private final int DATE_TYPE_YEAR = 100;
	private final int DATE_TYPE_MONTH = 200;
	private final int DATE_TYPE_DAY = 300;
	/**
	 * Tells the shared dialog listener which text view to fill. The click handlers set it right
	 * after opening the dialog, which works because the listener reads it only when an entry is
	 * tapped.
	 */
	int _datetype = DATE_TYPE_YEAR; 
	/**
	 * Stays 0 unless _vcode matches an entry of the part_code array.
	 */
	int _basic_life = 0;
	
	private long _user_life;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.scrmgmt_instrument_detail_add2);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring( TAG.lastIndexOf('.')+1 )); 
		AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		_name = getIntent().getStringExtra("name");
		_vcode = getIntent().getStringExtra("vcode");
		_mileage = getIntent().getStringExtra("mileage");
		// Each optional extra is read only when present, so missing ones keep the field defaults
		// above.
		if(getIntent().hasExtra("distance"))
			_dis = getIntent().getLongExtra("distance", 0);
		if(getIntent().hasExtra("memo"))
			_memo = getIntent().getStringExtra("memo");
		if(getIntent().hasExtra("date"))
			_changedate = getIntent().getStringExtra("date");
		if(getIntent().hasExtra("showtype"))
			_show_type = getIntent().getIntExtra("showtype", 0);
		if(getIntent().hasExtra("life_ts"))
			_user_life_ts = getIntent().getLongExtra("life_ts", 0);
		if(getIntent().hasExtra("life_dis"))
			_user_life_dis = getIntent().getLongExtra("life_dis", 0);
		if(getIntent().hasExtra("checkedts"))
			_checkedts = getIntent().getIntExtra("checkedts", 0);
		if(getIntent().hasExtra("checkeddis"))
			_checkeddis = getIntent().getIntExtra("checkeddis", 0);
		// Picks the title by show type; any other value leaves the layout's own title.
		if(_show_type == SHOW_TYPE_NEW)
			((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.mgmt_part_add,_name)); 			
		else if (_show_type == SHOW_TYPE_PART_ADD)
			((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.mgmt_dialog_part_change_title1)); 			
		else if(_show_type == SHOW_TYPE_PART_MODIFY)
			((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.mgmt_part_history_modify2));
		
		// Finds _vcode's index in part_code and takes the integer at the same index in
		// part_life_basic, so the two arrays must stay aligned. If the code appears twice, the
		// later match wins.
		for(int i=0; i<getResources().getStringArray(R.array.part_code).length; i++)
		{
			if(_vcode.equals(getResources().getStringArray(R.array.part_code)[i]))
			{
				TypedArray lifeArray = getResources().obtainTypedArray(R.array.part_life_basic);
				_basic_life = lifeArray.getInteger(i, 0);
				lifeArray.recycle();
			}
		}
		((LinearLayout)findViewById(R.id.layout_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A daemon thread at background priority; quitting its looper in onDestroy ends it.
		if(_supportHandler == null) {
			HandlerThread thrd = new HandlerThread("support_handler(mgmt_inst_detail_add)", Process.THREAD_PRIORITY_BACKGROUND);
			thrd.setDaemon(true);
			thrd.start();
			_supportHandlerLooper = thrd.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}	
		
	}

	@Override
	public void onResume() {
		super.onResume();	
	}	

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Quitting drops any task still queued, so a save posted just before destroy may never
		// run.
		if(_supportHandlerLooper != null)
			_supportHandlerLooper.quit();
		super.onDestroy();
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService remote) {
		super.onResumeOnCZRemote(remote);
		try
		{
			// The geniesession value falls back to the user session when unset. If reading fails,
			// the trace is printed and refresh still builds the view, with the ids possibly unset.
			String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(remote, "usersession", null);		
			_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(remote, "geniesession", usersession);
			_vehicleID = remote.getSyncedServerProperty("vehicle", "vehicleid");
		}catch(Exception e){
			e.printStackTrace();
		}
		// The view is set up here rather than in onCreate, so it is rebuilt, and user input reset,
		// each time the remote service reconnects.
		refresh();
	}	
	
	public void initView()
	{		
		LinearLayout layout_life = (LinearLayout)findViewById(R.id.linear_life);
		TextView txt_date = (TextView)findViewById(R.id.txt_date);
		_linear_dis = (LinearLayout)findViewById(R.id.linear_life_dis);
		_linear_ts = (LinearLayout)findViewById(R.id.linear_life_ts);		
		// Only new items show the life section, with one checkbox and input row for distance and
		// one for time.
		if(_show_type == SHOW_TYPE_NEW)
		{
			txt_date.setText(getResources().getString(R.string.mgmt_chang_part_recent_date));
			layout_life.setVisibility(View.VISIBLE);
			_linear_dis = (LinearLayout)findViewById(R.id.linear_life_dis);
			_linear_ts = (LinearLayout)findViewById(R.id.linear_life_ts);
			_check_dis = (CheckBox)findViewById(R.id.checkbox_dis);
			_check_ts = (CheckBox)findViewById(R.id.checkbox_ts);	
			edit_life_dis = (EditText)findViewById(R.id.edit_life_dis);
			edit_life_ts = (EditText)findViewById(R.id.edit_life_ts);
			// Each checkbox starts from its extra, its row's visibility is synced to it right
			// away, and clicks keep the two in step.
			_check_dis.setChecked(_checkeddis==1);
			_check_dis.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(((CheckBox)v.findViewById(R.id.checkbox_dis)).isChecked())
					{
						_linear_dis.setVisibility(View.VISIBLE);
					}
					else
					{
						_linear_dis.setVisibility(View.GONE);
					}
				}
			});
			if(_check_dis.isChecked())
				_linear_dis.setVisibility(View.VISIBLE);
			else
				_linear_dis.setVisibility(View.GONE);
			
			_check_ts.setChecked(_checkedts==1);
			_check_ts.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(((CheckBox)v.findViewById(R.id.checkbox_ts)).isChecked())
					{
						_linear_ts.setVisibility(View.VISIBLE);
					}
					else
					{
						_linear_ts.setVisibility(View.GONE);
					}
					
				}
			});
			
			if(_check_ts.isChecked())
				_linear_ts.setVisibility(View.VISIBLE);
			else
				_linear_ts.setVisibility(View.GONE);
			
			// Prefills one life field, and time wins when both flags are set. An empty _vcode uses
			// the life passed in by the caller; otherwise the basic life is used, so 10000 shows
			// as "10,000".
			if(_checkedts==1)
			{
				if(_vcode.equals(""))
				{
					edit_life_ts.setText(_decimalFormat.format(_user_life_ts));
				}
				else
				{
					edit_life_ts.setText(_decimalFormat.format(_basic_life));
				}
			}
			else if(_checkeddis==1)
			{
				if(_vcode.equals(""))
				{
					edit_life_dis.setText(_decimalFormat.format(_user_life_dis));
				}
				else
				{
					edit_life_dis.setText(_decimalFormat.format(_basic_life));
				}
			}
			// Keeps the keyboard from opening for the prefilled life fields.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_life_dis.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			imm.hideSoftInputFromWindow(edit_life_ts.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			txt_date.setText(getResources().getString(R.string.mgmt_chang_part_date));
			layout_life.setVisibility(View.GONE);
		}
		txt_year = (TextView)findViewById(R.id.txt_year);
		txt_year.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSetDate(_today, DATE_TYPE_YEAR);
				_datetype = DATE_TYPE_YEAR;
			}
		});
		txt_month = (TextView)findViewById(R.id.txt_month);
		txt_month.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				onSetDate(_today, DATE_TYPE_MONTH);
				_datetype = DATE_TYPE_MONTH;
			}
		});
		txt_day = (TextView)findViewById(R.id.txt_day);
		txt_day.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				onSetDate(_today, DATE_TYPE_DAY);
				_datetype = DATE_TYPE_DAY;
			}
		});
		edit_dis = (EditText)findViewById(R.id.edit_dis);
		edit_memo = (EditText)findViewById(R.id.edit_memo);
		// In modify mode the stored distance is shown with grouping; otherwise the raw mileage
		// string is used as passed in.
		if(_show_type == SHOW_TYPE_PART_MODIFY)
		{
			edit_dis.setText(_decimalFormat.format(_dis));
			edit_memo.setText(_memo);
		}
		else
		{
			edit_dis.setText(_mileage);	
			edit_memo.setText("");
		}
		// Puts the cursor after the prefilled distance.
		edit_dis.setSelection(edit_dis.length());	
		((Button)findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if(_show_type == SHOW_TYPE_NEW)
				{
					// A new item needs at least one cycle type checked; if none is, a notice is
					// shown and nothing is sent.
					if(!_check_dis.isChecked() && !_check_ts.isChecked())
					{
						AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), "교체주기를 선택해주세요");
						return;
					}
					_supportHandler.post(_task_loadContents);
				}
				else
				{
					_supportHandler.post(_task_loadContents);
				}
			}			
		});
		// Defaults to today. Calendar months count from zero, hence the +1. The year, month and
		// day suffixes added here are stripped again in _task_loadContents.
		Calendar calendar  = Calendar.getInstance();	
		txt_year.setText(calendar.get(Calendar.YEAR)+"년");
		txt_month.setText(calendar.get(Calendar.MONTH)+1 +"월");
		txt_day.setText(calendar.get(Calendar.DAY_OF_MONTH)+"일");	
		txt_year.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
		txt_year.setTextSize(15f);
		txt_month.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
		txt_month.setTextSize(15f);
		txt_day.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
		txt_day.setTextSize(15f);
		// In modify mode the recorded date replaces today; if it fails to parse in the dashed
		// form, the current date is kept.
		if(_show_type == SHOW_TYPE_PART_MODIFY)
		{
			Date date=new Date();
			try {
				date = _dateFormatlocal.parse(_changedate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar ca = Calendar.getInstance();
			ca.setTime(date);		
			txt_year.setText(ca.get(Calendar.YEAR)+"년");
			txt_month.setText(ca.get(Calendar.MONTH)+1 +"월");
			txt_day.setText(ca.get(Calendar.DAY_OF_MONTH)+"일");	
		}
	}
	
	public void refresh()
	{		
		initView();
	}

	
	
	Runnable _task_loadContents = new Runnable() {
		
		@Override
		public void run() {
			try {
				// The inner finally always cancels the loading dialog. The result is set and
				// finish() is called only when every step succeeded; on failure the outer catch
				// shows the failure alert, whose callback sets the result and finishes.
				try {
					// Shown from the background thread and closed in the finally block below.
					showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);	
					// The distance must parse with the grouping format; text such as "abc" throws
					// ParseException and leads to the failure alert.
					_dis = _decimalFormat.parse(edit_dis.getText().toString()).longValue();
					_memo = edit_memo.getText().toString();
					Calendar c = Calendar.getInstance();
					// The year is the first four characters; month and day drop their
					// one-character suffix, so "2월" becomes month index 1. Because leniency is
					// off, an impossible date such as day 31 in month 2 throws when getTime runs
					// at the changedate line.
					c.setLenient(false);
					c.set(Integer.valueOf(txt_year.getText().subSequence(0, 4).toString()), Integer.valueOf(txt_month.getText().subSequence(0, txt_month.getText().length()-1).toString()) - 1,Integer.valueOf(txt_day.getText().subSequence(0, txt_day.getText().length()-1).toString()));
					JSONObject in = new JSONObject();
					JSONObject params = new JSONObject();
					params.put("patched", true);
					params.put("usersession", _geniesessionID);
					params.put("vehicleid", _vehicleID);
					params.put("vitemcode", _vcode);
					params.put("vitemname", _name);
					params.put("changedate", _dateFormatServer.format(c.getTime()));
					params.put("distance", _dis);
					params.put("memo", _memo);
					// These carry the caller's life values; for new items they are replaced below
					// by the form's values.
					params.put("life_ts", _user_life_ts);
					params.put("life_dis", _user_life_dis);
					if(_show_type == SHOW_TYPE_PART_MODIFY)
					{					
						// The previous date, converted from dashed to dotted form, is sent along
						// with the new values in the update request.
						params.put("beforedate", _dateFormatServer.format(_dateFormatlocal.parse(_changedate)));		
						in.put("reqid", "vitem_set_update").put("params", params);
						// Any exception from the request ends in the outer catch, so the failure
						// alert is shown and the local table is left unchanged.
						GenieMethodInvokeHelper.invokeJSONMethod(String.format("https://%s" + URI_MGRVITEM, new Object[]{ getIService().getCfgStringProperty("cfg.query_addr") }), in);						
					}
					else
					{
						long dis = 0;
						long ts = 0;
						if(_show_type == SHOW_TYPE_NEW)
						{
							// Empty life fields count as 0; any other text must parse with the
							// grouping format.
							dis = _decimalFormat.parse(edit_life_dis.getText().toString().equals("") ? "0" : edit_life_dis.getText().toString()).longValue();
							ts = _decimalFormat.parse(edit_life_ts.getText().toString().equals("") ? "0" : edit_life_ts.getText().toString()).longValue();
							params.put("life_ts", ts);
							params.put("life_dis", dis);
						}
						in.put("reqid", "vitem_set").put("params", params);
						GenieMethodInvokeHelper.invokeJSONMethod(String.format("https://%s" + URI_MGRVITEM, new Object[]{ getIService().getCfgStringProperty("cfg.query_addr") }), in);		
						// Only new items are also written to the local table, keyed by the current
						// vehicle uid. Mileage is empty and the alert columns get fixed values.
						// The checkbox states are stored as "1" or "0".
						if(_show_type == SHOW_TYPE_NEW)
						{
							int vehicleuid = getIService().getCfgIntProperty("@vehicleuid");	
							CarCloudAppSupporter.runSQLUpdate(getIService(), "insert or replace into vitemstatus_ver2 (vehicleuid, mileage, vitemname, vitemcode, user_life_dis, user_life_ts, life, changedate, distance, alert, alertpush, alertdis, alertts, checkeddis, checkedts ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new String[]{ Integer.toString( vehicleuid ), "" , _name, _vcode, Long.toString(dis), Long.toString(ts), Integer.toString(_basic_life), _dateFormatlocal.format(c.getTime()), Long.toString(_dis), "1", "1","1000", "1", _check_dis.isChecked() ? "1" : "0", _check_ts.isChecked() ? "1" : "0"});
						}
					}
				}
				finally
				{
					cancelSafeLoadingDialog();
				}
				// Only new items return the item name to the caller, always with result code 0;
				// other modes just finish.
				if(_show_type == SHOW_TYPE_NEW)
				{
					Intent intent = new Intent();
					intent.putExtra("name", _name);
					setResult(0, intent);
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the alert's callback sets the same result and finishes, so the screen
				// closes either way once the alert is dismissed.
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate), new Runnable() {
					@Override
					public void run() {
						if(_show_type == SHOW_TYPE_NEW)
						{
							Intent intent = new Intent();
							intent.putExtra("name", _name);
							setResult(0, intent);
						}
						finish();
					}
				});						
			}
		}
	};	
	
	/**
	 * Holds the entries of the open date dialog; the listener maps the tapped index back through
	 * it, so it is cleared and refilled on every call.
	 */
	ArrayList<String> list = new ArrayList<String>();
		
	private void onSetDate(Date today, int datetype)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		list.clear();
		int first = 0;
		int last = 0;
		if(datetype == DATE_TYPE_YEAR)
		{
			// Years run from the year of today down to 1990, newest first.
			for(int i = c.get(Calendar.YEAR); i > 1990 - 1; i--)
			{
				list.add(String.valueOf(i));
			}
		}
		else
		{
			if(datetype == DATE_TYPE_MONTH)
			{
				first = 1;
				last = 12;			
			}
			else if(datetype == DATE_TYPE_DAY)
			{
				first = 1;
				// The calendar's maximum day of month is used, so the day list runs 1 to 31 for
				// every month. Invalid combinations are only rejected when the form is confirmed.
				last = c.getMaximum(Calendar.DAY_OF_MONTH);
			}
			for(int i = first; i < last + 1; i++)
			{
				list.add(String.valueOf(i));
			}
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(_datetype == DATE_TYPE_YEAR)
				{
					txt_year.setText(list.get(which) + "년");
					txt_year.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
					txt_year.setTextSize(15f);
				}
				else if(_datetype == DATE_TYPE_MONTH)
				{
					txt_month.setText(list.get(which) + "월");
					txt_month.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
					txt_month.setTextSize(15f);
				}
				else if(_datetype == DATE_TYPE_DAY)
				{
					txt_day.setText(list.get(which) + "일");
					txt_day.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
					txt_day.setTextSize(15f);
				}
			}
		};		
		AlertDialog alertDialog = new AlertDialog.Builder(this).setItems(list.toArray(new String[list.size()]),  listener).setCancelable(true).create();
		alertDialog.show();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();

		// The size is set after show(), at half the screen width and three quarters of its height.
		params.width = (dm.widthPixels) / 2;
		params.height = (dm.heightPixels) * 3 / 4;

		alertDialog.getWindow().setAttributes(params);
	}
}
