/*
 * Shows and saves the replacement-cycle and alert settings of one named vehicle item. Values
 * arrive as intent extras and are written into the views with thousands separators. The alert
 * toggle and the push checkbox keep each other and the alert controls in step. Confirm needs at
 * least one cycle checkbox ticked and then posts _task_update to a background handler thread,
 * which sends a vitem_setting_update JSON request, updates the local vitemstatus_ver2 row and
 * hands the new values back to the caller before finishing. The request URL, vehicle id and
 * session are only set once onResumeOnCZRemote has run, so it must come before a confirm.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class ScrMgmtInstrumentV2SettingActivity extends CZCommonActivity {

    private static final String URI_VITEM_CHECK = "/v21/vitemmgr.json.jsp";
    /**
     * Both stay null until onResumeOnCZRemote fills them; URL_MGRVITEM is the host with
     * URI_VITEM_CHECK appended.
     */
    private String URL_QR_HOSTNAME;
    private String URL_MGRVITEM;

    /**
     * Starting values copied from the intent in onCreate; initView writes them into the views.
     * Only _alert and _alert_push change afterwards, through the toggle and push listeners.
     */
    private String _vname = "";
    private long _life_dis = 0;
    private long _life_ts = 0;
    private long _alert_dis = 0;
    private long _alert_ts = 0;
    private int _alert = 1;
    private int _alert_push = 0;
    private int _checkeddis = 0;
    private int _checkedts = 0;
    /**
     * Set from the remote service in onResumeOnCZRemote and sent as vehicleid and usersession in
     * the update request.
     */
    String _vehicleID;
    String _geniesessionID;

    /**
     * Looper of a daemon background thread; _task_update runs on it so the network call and SQL
     * update stay off the UI thread.
     */
    private Looper _supportHandlerLooper;
    private Handler _supportHandler;

    /**
     * Rows shown or hidden to match the distance and time cycle checkboxes.
     */
    LinearLayout _linear_dis;
    LinearLayout _linear_ts;

    /**
     * Formatting 12345 gives "12,345", and parse("12,345") returns 12345. An empty or non-numeric
     * field makes parse throw ParseException.
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0"); // 항상천단위 쉼표(,)표기

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.scrmgmt_instrument_setting2);

        // Keeps only the text after the last dot of TAG, so a dotted class name yields just its
        // final segment.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

        // notibar color
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        // Lets the system decide whether the soft keyboard shows on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        // left navi
        final LinearLayout layout_back = (LinearLayout)findViewById(R.id.layout_back);
        layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrMgmtInstrumentV2SettingActivity.this.finish();
            }
        });

        _vname = getIntent().getStringExtra("name");
        _life_dis = getIntent().getLongExtra("life_dis",0);
        _life_ts = getIntent().getLongExtra("life_ts",0);
        // A missing "alert" extra counts as alerts on. The push flag is read from "alertpush" with
        // default 1, although the result intent writes it back as "alert_push".
        _alert = getIntent().getIntExtra("alert",1);
        _alert_push = getIntent().getIntExtra("alertpush",1);
        _alert_dis = getIntent().getLongExtra("alertdis",0);
        _alert_ts = getIntent().getLongExtra("alertts",0);
        _checkeddis = getIntent().getIntExtra("checkeddis",0);
        _checkedts = getIntent().getIntExtra("checkedts",0);
        // title_bar
        TextView title_textview = (TextView)findViewById(R.id.textview_title);
        title_textview.setText(_vname + " 설정");

        initView();
        // Creates the background handler thread once; its looper serves every _task_update posted
        // from the confirm button.
        if(_supportHandler == null){
            HandlerThread ht = new HandlerThread("support_handler(mgmt_inst_setting)", Process.THREAD_PRIORITY_BACKGROUND);
            ht.setDaemon(true);
            ht.start();
            _supportHandlerLooper = ht.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }

    EditText mEditLifeDis = null;
    EditText mEditLifeTs = null;
    ToggleButton mToggle = null;
    TextView mTextLifeUnit = null;
    TextView mTextPush = null;
    TextView mTextPushDes = null;
    CheckBox mCheckPush = null;
    TextView mTextAlarm = null;
    TextView mTextAlarmUnit = null;
    TextView mTextbefor = null;
    EditText mEditAlarmDis = null;
    EditText mEditAlarmTs = null;
    CheckBox mCheckedDis = null;
    CheckBox mCheckedTs = null;

    /**
     * Binds every view and writes the stored fields into them. It runs in onCreate and again from
     * onResumeOnCZRemote, and each run resets the edit fields from the intent values, so text
     * typed before the second run is replaced.
     */
    public void initView() {

        mEditLifeDis = (EditText)findViewById(R.id.edit_life_dis);
        mEditLifeTs = (EditText)findViewById(R.id.edit_life_ts);
        mEditLifeDis.setText(_decimalFormat.format( _life_dis ));
        mEditLifeTs.setText(_decimalFormat.format( _life_ts ));
        _linear_dis = (LinearLayout)findViewById(R.id.linear_life_dis);
        _linear_ts = (LinearLayout)findViewById(R.id.linear_life_ts);
        mCheckedDis = (CheckBox)findViewById(R.id.checkbox_dis);
        mCheckedTs = (CheckBox)findViewById(R.id.checkbox_ts);
        mCheckedDis.setChecked(_checkeddis == 1);
        mCheckedTs.setChecked(_checkedts == 1);
        Button btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one cycle, by distance or by time, must be selected; otherwise the
                // dialog asks the user to choose one and nothing is sent.
                if(!mCheckedDis.isChecked() && !mCheckedTs.isChecked() ) {
                    AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), "교체주기를 선택해주세요");
                }else{
                    _supportHandler.post(_task_update);
                }
            }
        });

        mCheckedDis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the clicked checkbox itself, so this lookup returns that same view.
                CheckBox checkBox = v.findViewById(R.id.checkbox_dis);
                if(checkBox.isChecked()) {
                    _linear_dis.setVisibility(View.VISIBLE);
                } else {
                    _linear_dis.setVisibility(View.GONE);
                }
            }
        });
        // setChecked above does not fire click listeners, so the initial row visibility has to be
        // applied here by hand.
        if(mCheckedDis.isChecked()) {
            _linear_dis.setVisibility(View.VISIBLE);
        } else {
            _linear_dis.setVisibility(View.GONE);
        }
        mCheckedTs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = v.findViewById(R.id.checkbox_ts);
                if(checkBox.isChecked()) {
                    _linear_ts.setVisibility(View.VISIBLE);
                } else {
                    _linear_ts.setVisibility(View.GONE);
                }
            }
        });
        if(mCheckedTs.isChecked()) {
            _linear_ts.setVisibility(View.VISIBLE);
        } else {
            _linear_ts.setVisibility(View.GONE);
        }
        mToggle = (ToggleButton)findViewById(R.id.togglebtn);
        // The toggle is checked before its listener is attached, so this does not run the
        // listener; the block at the end of initView applies the disabled look instead.
        mToggle.setChecked(_alert == 1);
        mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning alerts off greys out and disables the push checkbox and both alert-lead
                // edit fields; turning them on restores the normal, light and blue colours.
                if(!isChecked) {
                    mTextPush.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mTextPushDes.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mCheckPush.setEnabled(false);
                    mTextAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mTextAlarmUnit.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mTextbefor.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mEditAlarmDis.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mEditAlarmDis.setEnabled(false);
                    mEditAlarmTs.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mEditAlarmTs.setEnabled(false);
                }else{
                    mTextPush.setTextColor(getResources().getColor(R.color.mgmt_text_normal));
                    mTextPushDes.setTextColor(getResources().getColor(R.color.mgmt_text_light));
                    mCheckPush.setEnabled(true);
                    mTextAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_normal));
                    mTextAlarmUnit.setTextColor(getResources().getColor(R.color.mgmt_text_light));
                    mTextbefor.setTextColor(getResources().getColor(R.color.mgmt_text_light));
                    mEditAlarmDis.setTextColor(getResources().getColor(R.color.mgmt_text_blue));
                    mEditAlarmDis.setEnabled(true);
                    mEditAlarmTs.setTextColor(getResources().getColor(R.color.mgmt_text_blue));
                    mEditAlarmTs.setEnabled(true);
                }
                _alert = isChecked ? 1 : 0;
            }
        });
            
        mTextLifeUnit = (TextView)findViewById(R.id.txt_life_unit);
        mTextPush = (TextView)findViewById(R.id.txt_push);
        mTextPushDes = (TextView)findViewById(R.id.txt_push_content);
        mCheckPush = (CheckBox)findViewById(R.id.check_push);
        mCheckPush.setChecked(_alert_push == 1);
        mCheckPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _alert_push = isChecked ? 1 : 0;
                // Unticking push also switches the toggle off, and the toggle's listener then
                // disables this checkbox and sets _alert to 0.
                if(_alert_push == 0){
                    mToggle.setChecked(false);
                }
            }
        });
        mTextAlarm = (TextView)findViewById(R.id.txt_alarm);
        mTextAlarmUnit = (TextView)findViewById(R.id.txt_alarm_unit);
        mTextbefor = (TextView)findViewById(R.id.txt_before);
        mEditAlarmDis = (EditText)findViewById(R.id.edit_alarm_dis);
        mEditAlarmDis.setText(_decimalFormat.format( _alert_dis ));
        mEditAlarmTs = (EditText)findViewById(R.id.edit_alarm_ts);
        mEditAlarmTs.setText(_decimalFormat.format( _alert_ts ));
        // Applies the disabled look at startup when alerts arrive switched off, because the toggle
        // listener did not fire for the initial state.
        if(!mToggle.isChecked()) {
            mTextPush.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mTextPushDes.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mCheckPush.setEnabled(false);
            mTextAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mTextAlarmUnit.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mTextbefor.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mEditAlarmDis.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mEditAlarmDis.setEnabled(false);
            mEditAlarmTs.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mEditAlarmTs.setEnabled(false);
        }
    }

    /**
     * Runs on the support handler thread. The first try sends the server request and then updates
     * the local row; the second builds the result and closes the screen. Each of the four edit
     * fields is parsed again at every place its value is used.
     */
    public Runnable _task_update = new Runnable() {
        @Override
        public void run() {

            try {
                showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

                JSONObject reqObj = new JSONObject();
                JSONObject params = new JSONObject().put("patched", true);
                params.put("usersession", _geniesessionID);
                params.put("vehicleid", _vehicleID);
                params.put("vitemname",_vname);
                params.put("alert",_alert);
                params.put("alert_push",_alert_push);
                // Text such as "1,500" becomes 1500L; "12.5" parses as a Double and longValue
                // drops the fraction, giving 12.
                params.put("user_life_dis",_decimalFormat.parse(mEditLifeDis.getText().toString()).longValue());
                params.put("user_life_ts",_decimalFormat.parse(mEditLifeTs.getText().toString()).longValue());
                params.put("checkeddis",mCheckedDis.isChecked()?1:0);
                params.put("checkedts",mCheckedTs.isChecked()?1:0);
                params.put("alert_ts",_decimalFormat.parse(mEditAlarmTs.getText().toString()).longValue());
                params.put("alert_dis",_decimalFormat.parse(mEditAlarmDis.getText().toString()).longValue());
                reqObj.put("reqid", "vitem_setting_update").put("params", params);
                // Any exception from this call jumps to the catch below, so the local SQL update
                // is skipped and the failure dialog is shown.
                GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqObj);

                int vehicleUid = getIService().getCfgIntProperty("@vehicleuid");
                // The ten bound strings must follow the placeholder order: two life values, alert,
                // push, alert distance, alert time, two checkbox flags, then vehicleuid and
                // vitemname for the WHERE clause.
                CarCloudAppSupporter.runSQLUpdate(getIService(), "update vitemstatus_ver2 set user_life_dis=?, user_life_ts=?, alert=?, alertpush=?, alertdis=?, alertts=?, checkeddis=?, checkedts=? where vehicleuid=? and vitemname=?",
                        new String[]{Long.toString(_decimalFormat.parse(mEditLifeDis.getText().toString()).longValue()), Long.toString(_decimalFormat.parse(mEditLifeTs.getText().toString()).longValue()), Integer.toString(_alert), Integer.toString(_alert_push),
                                Long.toString(_decimalFormat.parse(mEditAlarmDis.getText().toString()).longValue()), Long.toString(_decimalFormat.parse(mEditAlarmTs.getText().toString()).longValue())
                                , mCheckedDis.isChecked() ?"1":"0", mCheckedTs.isChecked()?"1":"0"
                                , Integer.toString(vehicleUid), _vname});
            }catch (Throwable e){
                // On any failure the screen stays open with the edited values and says so.
                e.printStackTrace();
                // The loading dialog is dismissed before the failure alert, and the return keeps
                // the result code and finish from running.
                cancelSafeLoadingDialog();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
                return;
            }

            // Runs only after the request and the SQL update have succeeded; an exception here is
            // only logged and the screen stays open.
            try {
                cancelSafeLoadingDialog();
                Intent intent = new Intent();
                // The result keys use underscores (alert_push, alert_dis, alert_ts), which differ
                // from the keys read in onCreate.
                intent.putExtra("alert", _alert);
                intent.putExtra("alert_push", _alert_push);
                intent.putExtra("user_life_dis", _decimalFormat.parse(mEditLifeDis.getText().toString()).longValue());
                intent.putExtra("user_life_ts", _decimalFormat.parse(mEditLifeTs.getText().toString()).longValue());
                intent.putExtra("alert_dis", _decimalFormat.parse(mEditAlarmDis.getText().toString()).longValue());
                intent.putExtra("alert_ts", _decimalFormat.parse(mEditAlarmTs.getText().toString()).longValue());
                intent.putExtra("checkeddis", mCheckedDis.isChecked()?1:0);
                intent.putExtra("checkedts", mCheckedTs.isChecked()?1:0);
                // Result code 0 is the same value as RESULT_CANCELED, so a caller reading these
                // extras has to accept that code.
                setResult(0, intent);
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);

        try {
            _vehicleID = service.getSyncedServerProperty("vehicle", "vehicleid");
            String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);
            _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", usersession);
            URL_QR_HOSTNAME = service.getCfgStringProperty("cfg.query_addr");
            URL_MGRVITEM = "https://" + URL_QR_HOSTNAME + URI_VITEM_CHECK;
            // Runs initView a second time, which rebinds the views and re-adds their listeners.
            initView();
        } catch (Exception e) {
            // If any lookup throws, the fields set before it keep their new values and the rest
            // stay as they were.
            e.printStackTrace();
        }
    }
}
