/*
 * Lets the user add a new maintenance part, record a part change, or edit a past change for one
 * vehicle, and saves the result to a remote server (and, for a new part, to a local table).
 * onCreate reads the intent extras, looks up the part's default life from resource arrays, and
 * starts a background handler thread. When the remote service connects, onResumeOnCZRemote loads
 * the session, vehicle and server URL, then refresh builds the form through initView. Each date
 * field opens a list dialog through onSetDate, and _datetype records which field the pick applies
 * to. Confirm posts _task_loadContents to the background thread, which reads the form, sends the
 * request and finishes the screen on success.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.Context;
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

public class ScrMgmtInstrumentDetailAddActivity extends CZCommonActivity {
	private Handler _supportHandler;
	private Looper _supportHandlerLooper;
	private String _geniesessionID;
	private String _vehicleID;
	private String _name = "";
	private String _mileage = "";
	private String _vcode = "";
	private String _memo = "";
	private String _changedate = "";
	private int _type = 0;
	private int _show_type= 0; /*0 신규추가, 1 부품 교환, 2 수정*/
	/**
	 * Distance from the "distance" extra, shown only when modifying; the save task later
	 * overwrites it with the parsed edit_dis value.
	 */
	private long _dis = 0 ;
	private DecimalFormat               _decimalFormat = new DecimalFormat("#,##0");
	SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);// 서버에 보낼 포맷
	SimpleDateFormat _dateFormatlocal = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);// 로컬(DB) 포맷
	/**
	 * Captured once when the activity is built; every date picker derives its year range from it,
	 * not from the current moment.
	 */
	Date _today = new Date();

	private TextView txt_year= null;
	private TextView txt_month= null;
	private TextView txt_day= null;
	private EditText edit_dis = null;
	private EditText edit_memo = null;
	private EditText edit_life = null;
	private final int SHOW_TYPE_NEW = 0;
	private final int SHOW_TYPE_PART_ADD = 1;
	private final int SHOW_TYPE_PART_MODIFY = 2;

	private final int  DATE_TYPE_YEAR = 100;
	private final int DATE_TYPE_MONTH = 200;
	private final int DATE_TYPE_DAY = 300;
	int _datetype = DATE_TYPE_YEAR;
	/**
	 * Life from the "user_life" extra, shown in new mode only when the part code is empty.
	 */
	private long	_user_life;
	/**
	 * Default life for _vcode, read from part_life_basic; stays 0 when the code has no match in
	 * part_code.
	 */
	int _basic_life = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.scrmgmt_instrument_detail_add);
		AppHelper.attachDbgNameTag(this,findViewById(android.R.id.content),TAG.substring(TAG.lastIndexOf('.') + 1));
		AppHelper.setNotiBarColor(ScrMgmtInstrumentDetailAddActivity.this, getResources().getColor(R.color.default_notibar_color));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//EditText키자판 입력해도 화면 밀리지 않게 한다.
		_name =   getIntent().getStringExtra("name");
		_vcode = getIntent().getStringExtra("vcode");
		_mileage = getIntent().getStringExtra("mileage");
		_type = getIntent().getIntExtra("type", 0);
		if(getIntent().hasExtra("distance")){
			_dis = getIntent().getLongExtra("distance", 0);
		}
		if(getIntent().hasExtra("memo")){
			_memo = getIntent().getStringExtra("memo");
		}
		if(getIntent().hasExtra("date")){
			_changedate = getIntent().getStringExtra("date");
		}
		if(getIntent().hasExtra("showtype")){
			_show_type = getIntent().getIntExtra("showtype", 0);
		}
		if(getIntent().hasExtra("user_life")){
			this._user_life = getIntent().getLongExtra("user_life", 0);
		}
		if(_show_type == SHOW_TYPE_NEW){
			((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.mgmt_part_add,_name));
		}else if(_show_type == SHOW_TYPE_PART_ADD){
			((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.mgmt_dialog_part_change_title1));
		}else if(_show_type == SHOW_TYPE_PART_MODIFY){
			((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.mgmt_part_history_modify2));
		}

		// Matches _vcode against each part_code entry and reads part_life_basic at the same index,
		// so the two arrays must be the same length and order; a duplicate code takes the last
		// match. The "vcode" extra must be present, since equals is called on it.
		for(int i=0; i<getResources().getStringArray(R.array.part_code).length; i++){
			if(_vcode.equals(getResources().getStringArray(R.array.part_code)[i])){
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
		// Creates one background thread, at background priority and as a daemon, whose looper
		// onDestroy later quits; the save task runs on it.
		if(_supportHandler == null) {
			HandlerThread handlerThread = new HandlerThread("support_handler(mgmt_inst_detail_add)", Process.THREAD_PRIORITY_BACKGROUND);
			handlerThread.setDaemon(true);
			handlerThread.start();
			_supportHandlerLooper = handlerThread.getLooper();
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
		// Quitting the looper drops any save task still queued and not yet started.
		_supportHandlerLooper.quit();
    	super.onDestroy();
	}
	 
	@Override
	public void onResumeOnCZRemote(ICruzplusService isvc) {
		super.onResumeOnCZRemote(isvc);

		try {
			// The user session is the fallback if no genie session is stored; any failure here is
			// only logged, and refresh still runs.
			String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(isvc,"usersession",null);
			this._geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(isvc, "geniesession", usersession);
			_vehicleID = isvc.getSyncedServerProperty("vehicle", "vehicleid");
			URL_QR_HOSTNAME = isvc.getCfgStringProperty("cfg.query_addr");
			// The endpoint is built here, before refresh attaches the confirm button, so a save
			// can't use a null URL unless this block threw first.
			URL_MGRVITEM  = "https://" + URL_QR_HOSTNAME + URI_MGRVITEM;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each call rebuilds the form, which resets the distance, memo and date fields to their
		// starting values.
		refresh();  
	}

	public void initView(){
		LinearLayout layout_life = (LinearLayout)findViewById(R.id.linear_life);
		TextView txt_date = (TextView)findViewById(R.id.txt_date);
		if(_show_type==SHOW_TYPE_NEW){ //신규 추가일 때 타입 별로 수명이 있다
			txt_date.setText(getResources().getString(R.string.mgmt_chang_part_recent_date));
			layout_life.setVisibility(View.VISIBLE);
			edit_life = (EditText)findViewById(R.id.edit_life);
			// An empty part code takes the life from the user_life extra; any other code takes the
			// resource default. Both are shown with grouping, e.g. 10000 becomes "10,000".
			if(_vcode.equals("")){
				edit_life.setText(_decimalFormat.format(_user_life));
			}else{
				edit_life.setText(_decimalFormat.format(_basic_life));
			}
			edit_life.setSelection(edit_life.length());
			TextView txt_life_unit = (TextView)findViewById(R.id.txt_life_unit);
			// Type 1 switches the life unit label to months; other types keep the layout's label.
			if(_type == 1){
				txt_life_unit.setText(getResources().getString(R.string.month_unit));
			}
			InputMethodManager keypad =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			keypad.hideSoftInputFromWindow(edit_life.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}else {//교환 또는 수정일 때는 수명을 가질 필요가 없다
			txt_date.setText(getResources().getString(R.string.mgmt_chang_part_date));
			layout_life.setVisibility(View.GONE);
		}
		txt_year = (TextView)findViewById(R.id.txt_year);
		txt_year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetDate(_today,DATE_TYPE_YEAR);
				// _datetype is set after onSetDate returns, but show() doesn't block, so it is
				// already set when the user picks an item.
				_datetype = DATE_TYPE_YEAR;
			}
		});
		txt_month = (TextView)findViewById(R.id.txt_month);
		txt_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetDate(_today,DATE_TYPE_MONTH);
				_datetype = DATE_TYPE_MONTH;
			}
		});
		txt_day = (TextView)findViewById(R.id.txt_day);
		txt_day.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetDate(_today,DATE_TYPE_DAY);
				_datetype = DATE_TYPE_DAY;
			}
		});
		edit_dis = (EditText)findViewById(R.id.edit_dis);
		edit_memo = (EditText)findViewById(R.id.edit_memo);
		// Only modify mode fills in the stored distance and memo; the other modes start from the
		// raw "mileage" extra and a blank memo.
		if(_show_type==SHOW_TYPE_PART_MODIFY){  //수정인 경우에만
			edit_dis.setText(_decimalFormat.format(_dis));
			edit_memo.setText(_memo);
		}else{
			edit_dis.setText(_mileage);
			edit_memo.setText("");
		}
		edit_dis.setSelection(edit_dis.length());

		((Button)findViewById(R.id.btn_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_supportHandler.post(_task_loadContents);
			}
		});

		// Defaults to today's date. Calendar months are zero-based, hence the +1, and the "년", "월"
		// and "일" suffixes are stripped again by the save task.
		Calendar cal = Calendar.getInstance();
		txt_year.setText(cal.get(Calendar.YEAR) + "년");
		txt_month.setText((cal.get(Calendar.MONTH) + 1) + "월");
		txt_day.setText(cal.get(Calendar.DAY_OF_MONTH) + "일");
		txt_year.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
		txt_year.setTextSize(15);
		txt_month.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
		txt_month.setTextSize(15);
		txt_day.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
		txt_day.setTextSize(15);

		switch(_show_type) {
			case SHOW_TYPE_NEW://부품 추가
				break;
			case SHOW_TYPE_PART_ADD://부품 교환
				break;
			case SHOW_TYPE_PART_MODIFY://부품 수정
				Date change_date = new Date();
				try {
					// On a parse failure change_date stays at the current time, so an empty or
					// malformed "date" extra shows today's date.
					change_date = _dateFormatlocal.parse(_changedate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar cal_set = Calendar.getInstance();
				cal_set.setTime(change_date);
				txt_year.setText(cal_set.get(Calendar.YEAR) + "년");
				txt_month.setText((cal_set.get(Calendar.MONTH) + 1) + "월");
				txt_day.setText(cal_set.get(Calendar.DAY_OF_MONTH) + "일");

				break;
		}
	}
	
	public void refresh(){

		initView();
	     
	}
	private static final String URI_MGRVITEM		= "/v21/vitem_check.json.jsp";
	private String			URL_QR_HOSTNAME			= null; 
	private String			URL_MGRVITEM			= null; 
	 

	/**
	 * Runs on the support thread, not the UI thread. The finally block always closes the loading
	 * dialog, and finishes the activity only when the save succeeded.
	 */
	Runnable _task_loadContents = new Runnable	() {
		@Override
		public void run() {
			// Set only after every request and insert has finished without throwing; the finally
			// block uses it.
			boolean saved = false;
			try {
				showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

				// "#,##0" parsing drops the grouping, e.g. "12,345" gives 12345. Text with no
				// leading digits throws ParseException, which ends in the failure notice.
				_dis = _decimalFormat.parse(edit_dis.getText().toString()).longValue();
				_memo = edit_memo.getText().toString();

				Calendar mDate= Calendar.getInstance();
				// A non-lenient calendar rejects impossible dates such as February 30 when getTime
				// computes them, and that exception also ends in the failure notice.
				mDate.setLenient(false);
				// Takes the first four characters as the year and cuts the one-character suffix
				// off month and day, then subtracts 1 to return to Calendar's zero-based month.
				mDate.set(Integer.valueOf(txt_year.getText().subSequence(0, 4).toString()).intValue(),
						Integer.valueOf(txt_month.getText().subSequence(0, txt_month.getText().length() - 1).toString()).intValue() - 1,
						Integer.valueOf(txt_day.getText().subSequence(0, txt_day.getText().length() - 1).toString()).intValue());

				// Main 서버 API 호출
				JSONObject json = new JSONObject();
				// The same parameters serve both requests; life_ts and life_dst are always sent as
				// 0.
				JSONObject updatevitemreq = new JSONObject()
				.put("usersession",_geniesessionID)
				.put("vehicleid",_vehicleID)
				.put("vitemcode",_vcode)
				.put("vitemname",_name)
				.put("changedate",_dateFormatServer.format(mDate.getTime()))
				.put("distance",_dis)
				.put("memo",_memo)
				.put("type",_type)
				.put("life_ts",0)
				.put("life_dst",0);
				
				if(_show_type==SHOW_TYPE_PART_MODIFY){
					// beforedate carries the record's original date, converted from the local
					// yyyy-MM-dd form to the server's yyyy.MM.dd form.
					updatevitemreq.put("beforedate", _dateFormatServer.format(_dateFormatlocal.parse(_changedate)));
					json.put("reqid", "vitem_set_update")
					.put("params",updatevitemreq);


					JSONObject resobj = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, json);
					// getInt and getString throw if rescode or resdesc is missing, so a reply
					// without them counts as a failure.
					int rescode1 = resobj.getInt("rescode");
					String  resdesc1 = resobj.getString("resdesc");
				}else{
					// Only new mode reads the life field; a part change sends a life of 0.
					long val_life = 0;
					if(_show_type== SHOW_TYPE_NEW){
						val_life = _decimalFormat.parse(edit_life.getText().toString()).longValue();
					}

					updatevitemreq.put("life",val_life);
					json.put("reqid", "vitem_set")
					.put("params",updatevitemreq);


					JSONObject resobj = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, json);

					if(_show_type == SHOW_TYPE_NEW){
		/*
		 * (0) vehicleuid
		 * (1) mileage
		 * (2) vitemname
		 * (3) vitemcode
		 * (4) user_life 사용자 수명 - (신규추가 관련)
		 * (5) life 표준 수명 - (신규추가 관련) 
		 * (6) changedate
		 * (7) distance
		 * (8) alert
		 * (9) alert_push
		 * (10) alert_distance
		 * (11) type 
		*/
						int cfg_vehicleuid = getIService().getCfgIntProperty("@vehicleuid");
						// The alertdis column gets "1000" for type 0 and "1" for any other type.
						String var_distance_alert = "1";
						if(_type == 0){
							var_distance_alert = "1000";
						}		

						// Twelve values for twelve columns, in the order listed above; mileage is
						// stored empty and both alert flags as "1". Because of "insert or
						// replace", a row that clashes with a table constraint is replaced, not
						// kept.
						CarCloudAppSupporter.runSQLUpdate(getIService(), "insert or replace into vitemstatus (vehicleuid,mileage, vitemname, vitemcode, user_life, life, changedate, distance, alert, alertpush, alertdis,type) values (?,?,?,?,?,?,?,?,?,?,?,?)",  new String[] {	Integer.toString(cfg_vehicleuid),
								"",
								_name,
								_vcode,
								Long.toString(val_life),
								Integer.toString(_basic_life),
								_dateFormatlocal.format(mDate.getTime()),
								Long.toString(_dis),
								"1",
								"1",
								var_distance_alert,
								Integer.toString(_type)});
					}

					int rescode1 = resobj.getInt("rescode");
					String  resdesc1 = resobj.getString("resdesc");
				}
				saved = true;

			} catch (Exception e) {
				e.printStackTrace();

				// The notice is posted through _ownerHandler instead of being built on this
				// support thread.
				_ownerHandler.post(new Runnable() {
					@Override
					public void run() {
						AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
					}
				});
			}finally{
				cancelSafeLoadingDialog();
				// In new mode the caller receives RESULT_CANCELED with the part name as the "name"
				// extra.
				if(saved && _show_type == SHOW_TYPE_NEW){
					Intent intent = new Intent();
					intent.putExtra("name", _name);
					ScrMgmtInstrumentDetailAddActivity.this.setResult(RESULT_CANCELED, intent);
				}
				if(saved){
					finish();
				}
			}

		}
	};
	/**
	 * Holds the items of the open date dialog; the click listener reads the picked value back from
	 * it, and each onSetDate call clears it.
	 */
	ArrayList<String> list = new ArrayList<>();
	private void onSetDate(Date mDate, final int dateType){
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTime(mDate);
		list.clear();

		int minValObj = 0;
		int maxValObj = 0;


		if(dateType == DATE_TYPE_YEAR){

			// Lists years from the year of mDate down to 1990, newest first, so if mDate falls in
			// year Y there are Y − 1989 entries.
			for ( int i = mCalendar.get(Calendar.YEAR); i > 1989; i--){
				list.add(String.valueOf(i));
			}

		}else if(dateType == DATE_TYPE_MONTH){

			minValObj = 1;
			maxValObj = 12;

			for ( int i = minValObj; i < maxValObj+1; i++){
				list.add(String.valueOf(i));
			}
		}else if(dateType == DATE_TYPE_DAY){

			minValObj = 1;
			// getMaximum returns the calendar's largest possible day-of-month, which is 31 for the
			// Gregorian calendar, so every month offers days 1 to 31 and the save task's
			// non-lenient check catches any invalid day.
			maxValObj = mCalendar.getMaximum(Calendar.DAY_OF_MONTH);

			for ( int i = minValObj; i < maxValObj+1; i++){
				list.add(String.valueOf(i));
			}
		}

		String[] mlist = list.toArray(new String[list.size()]);

		AlertDialog alertDialog = new AlertDialog.Builder(this).setItems(mlist,  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				// _datetype, not the dateType parameter, chooses which field gets the picked
				// value.
				if(_datetype == DATE_TYPE_YEAR){
					txt_year.setText(list.get(position) + "년");
					txt_year.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
					txt_year.setTextSize(15);
				}else if(_datetype == DATE_TYPE_MONTH){
					txt_month.setText(list.get(position) + "월");
					txt_month.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
					txt_month.setTextSize(15);
				}else if(_datetype == DATE_TYPE_DAY ){
					txt_day.setText(list.get(position) + "일");
					txt_day.setTextColor(getResources().getColor(R.color.mgmt_emphasize));
					txt_day.setTextSize(15);
				}
			}
		}).setCancelable(true).create();
		alertDialog.show();

		//팝업 크기 설정

		WindowManager.LayoutParams params;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The dialog takes half the screen width and three quarters of its height, e.g. 540 × 1440
		// pixels on a 1080 × 1920 display.
		int width = dm.widthPixels/2;
		int height = dm.heightPixels*3/4;


		// The size is applied after show(), when the dialog window already exists.
		params = alertDialog.getWindow().getAttributes();
		params.width = width;
		params.height = height;

		alertDialog.getWindow().setAttributes(params);
	}
}
