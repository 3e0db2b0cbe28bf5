/*
 * A settings screen for one vehicle maintenance item. It reads the item's name, life, unit type
 * and alert settings from the launching Intent and shows them in editable fields and toggles. On
 * confirm it posts a task to its own background handler thread, which sends the edited values to a
 * server as JSON, updates the local vitemstatus row through the remote service, and returns the
 * values to the caller. Session ID, vehicle ID and the server URL are assigned only in
 * onResumeOnCZRemote, and the handler thread lives from onCreate until onDestroy quits its looper.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

import java.text.DecimalFormat;

import org.json.JSONObject;

public class ScrMgmtInstrumentSettingActivity extends CZCommonActivity {
    /**
     * Path appended to the configured query host in onResumeOnCZRemote to form URL_MGRVITEM.
     */
    private static final String URI_VITEM_CHECK = "/v21/vitem_check.json.jsp";

    /**
     * Both IDs stay null until onResumeOnCZRemote assigns them, and the update request sends
     * whatever they hold.
     */
    String  _geniesessionID;
    String  _vehicleID;

    /**
     * Handler on a background thread; the update task runs here, so its network call and SQL
     * update stay off the UI thread.
     */
    private Handler    _supportHandler;
    private Looper     _supportHandlerLooper;

    private String  _vname = "";
    private long    _life  = 0;
    private long    _alert_dis  = 0;
    /**
     * 1 means alerts on, 0 off; the toggle listener keeps this in step with the toggle.
     */
    private int     _alert = 1;
    private int    _alert_push = 0;
    /**
     * 0 selects kilometer units for both life and alarm labels; any other value selects the month
     * unit.
     */
    private int    _type = 0;

    /**
     * Groups thousands, so 12345 is shown as "12,345", and parse turns "12,345" back into 12345.
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    private String URL_QR_HOSTNAME;
    private String URL_MGRVITEM;

    EditText mEditLife = null;

    ToggleButton mToggle = null;
    TextView mTextLifeUnit = null;

    TextView mTextPush  = null;
    TextView mTextPushDes  = null;
    CheckBox mCheckPush  = null;
    TextView mTextAlarm  = null;
    TextView mTextAlarmUnit  = null;
    TextView mTextbefor  = null;

    EditText mEditAlarm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scrmgmt_instrument_setting);

        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));

        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        // Mode 0 leaves both the keyboard state and the resize behaviour unspecified, so the
        // system picks them.
        this.getWindow().setSoftInputMode(0);

        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layout_back);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScrMgmtInstrumentSettingActivity.this.finish();
            }
        });

        // Missing extras fall back to these defaults: alert and alertpush become 1, life and
        // alertdis become 0, and a missing name leaves _vname null.
        _vname = getIntent().getStringExtra("name");
        _life  = getIntent().getLongExtra("life", 0);
        _type  = getIntent().getIntExtra("type", 0);
        _alert = getIntent().getIntExtra("alert", 1);
        _alert_push = getIntent().getIntExtra("alertpush", 1);
        _alert_dis  = getIntent().getLongExtra("alertdis", 0);

        TextView t = (TextView) findViewById(R.id.textview_title);
        t.setText( _vname  + " 설정");

        initView();

        // Starts a daemon thread at background priority and binds the handler to its looper;
        // onDestroy quits that looper.
        if (_supportHandler == null) {
            HandlerThread t1 = new HandlerThread("support_handler(mgmt_inst_setting)", Process.THREAD_PRIORITY_BACKGROUND);
            t1.setDaemon(true);
            t1.start();
            _supportHandlerLooper = t1.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }

    }

    /**
     * Looks up the views, fills them from the current fields and attaches listeners. It is called
     * from onCreate and again from onResumeOnCZRemote, so each call rewrites both edit fields from
     * _life and _alert_dis.
     */
    public void initView()
    {	
        mEditLife = (EditText) findViewById(R.id.edit_life);
        mEditLife.setText(_decimalFormat.format(_life));
        // Puts the cursor after the formatted number.
        mEditLife.setSelection(mEditLife.length());

        Button mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted rather than run directly, so the button returns at once and the request
                // runs on the support thread.
                _supportHandler.post(_task_update);
            }
        });

        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Flag 2 is HIDE_NOT_ALWAYS, so the keyboard is not hidden if the user forced it open.
        imm.hideSoftInputFromWindow(mEditLife.getWindowToken(), 2);

        mToggle = (ToggleButton) findViewById(R.id.togglebtn);
        // Set before the listener is attached, so this initial state does not run the colour
        // change; the block after the unit labels does that instead.
        mToggle.setChecked(_alert == 1 ? true:false);
        mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Off greys out the push and alarm controls and disables input; on restores their
                // normal colours, which the initial setup never sets.
                if (!isChecked) {
                    mTextPush.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mTextPushDes.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mCheckPush.setEnabled(false);
                    mTextAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mTextAlarmUnit.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mTextbefor.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mEditAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
                    mEditAlarm.setEnabled(false);
                } else {
                    mTextPush.setTextColor(getResources().getColor(R.color.mgmt_text_normal));
                    mTextPushDes.setTextColor(getResources().getColor(R.color.mgmt_text_light));
                    mCheckPush.setEnabled(true);
                    mTextAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_normal));
                    mTextAlarmUnit.setTextColor(getResources().getColor(R.color.mgmt_text_light));
                    mTextbefor.setTextColor(getResources().getColor(R.color.mgmt_text_light));
                    mEditAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_blue));
                    mEditAlarm.setEnabled(true);
                }
                _alert = isChecked ? 1 : 0;

            }
        });
        mTextLifeUnit = (TextView) findViewById(R.id.txt_life_unit);
        mTextPush = (TextView) findViewById(R.id.txt_push);
        mTextPushDes = (TextView) findViewById(R.id.txt_push_content);
        mCheckPush = (CheckBox) findViewById(R.id.check_push);
        mCheckPush.setChecked(_alert_push == 1 ? true:false);
        mCheckPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _alert_push = isChecked ? 1 : 0;
                // Unchecking push also turns the toggle off, which runs the toggle listener and
                // sets _alert to 0. Checking push never turns the toggle back on.
                if (_alert_push == 0) {
                    mToggle.setChecked(false);
                }
            }
        });
        mTextAlarm = (TextView) findViewById(R.id.txt_alarm);
        mTextAlarmUnit = (TextView) findViewById(R.id.txt_alarm_unit);
        mTextbefor = (TextView) findViewById(R.id.txt_before);
        mEditAlarm = (EditText) findViewById(R.id.edit_alarm);
        mEditAlarm.setText(_decimalFormat.format(_alert_dis));
        // Example: type 0 labels both life and alarm in kilometers; type 1 labels both in months.
        if (_type == 0) {
            mTextLifeUnit.setText(getResources().getString(R.string.kilometer));
            mTextAlarmUnit.setText(getResources().getString(R.string.kilometer));
        } else {
            mTextLifeUnit.setText(getResources().getString(R.string.month_unit));
            mTextAlarmUnit.setText(getResources().getString(R.string.month_unit));
        }
        // Gives the off state its grey look on first display, matching the off branch of the
        // toggle listener.
        if (!mToggle.isChecked()) {
            mTextPush.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mTextPushDes.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mCheckPush.setEnabled(false);
            mTextAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mTextAlarmUnit.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mTextbefor.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mEditAlarm.setTextColor(getResources().getColor(R.color.mgmt_text_disable));
            mEditAlarm.setEnabled(false);
        }
    }

    // Sends the settings to the server, stores them locally and returns them to the caller.
    public Runnable _task_update = new Runnable() {

        // Any exception, including a parse failure on either field, shows a failure alert and
        // leaves saved false. DecimalFormat.parse stops at the first character it cannot read, so
        // "1,500km" is sent as 1500, while an empty or non-numeric field throws.
        public void run() {
            boolean saved = false;
            try {
                showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);
                JSONObject reqParam = new JSONObject();
                JSONObject reqParamParams = new JSONObject().put("usersession", _geniesessionID).put("vehicleid", _vehicleID).
                        put("vitemname",_vname).put("alert",_alert).put("alert_push",_alert_push).
                        put("user_life", _decimalFormat.parse(mEditLife.getText().toString()).longValue()).put("alert_dis", _decimalFormat.parse(mEditAlarm.getText().toString()).longValue());
                reqParam.put("reqid", "vitem_setting_update").put("params", reqParamParams);
                // The reply is not checked; only an exception stops the local update that follows.
                GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqParam);

                // The local row is keyed by the service's own vehicle UID and the item name, not
                // by the server vehicle ID.
                int vehicleUID = getIService().getCfgIntProperty("@vehicleuid");
                String sqlUpdateVItem = "update vitemstatus set user_life=?, alert=?, alertpush=?, alertdis=? where vehicleuid=? and vitemname=?";
                // The values are bound in placeholder order: life, alert, push, alarm distance,
                // vehicle UID, name. Both fields are parsed again from the current text.
                CarCloudAppSupporter.runSQLUpdate(getIService(), sqlUpdateVItem, new String[] {Long.toString(_decimalFormat.parse(mEditLife.getText().toString()).longValue()), Integer.toString(_alert), Integer.toString(_alert_push), Long.toString(_decimalFormat.parse(mEditAlarm.getText().toString()).longValue()), Integer.toString(vehicleUID), _vname});
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
            } finally {
                // Runs even after a failed request, so the loading dialog is always cancelled; the
                // result is only returned after a successful save.
                try {
                    cancelSafeLoadingDialog();
                    // After a failure the screen stays open so the user can edit and retry.
                    if (!saved) return;

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("alert", _alert);
                    resultIntent.putExtra("alert_push", _alert_push);
                    resultIntent.putExtra("user_life", _decimalFormat.parse(mEditLife.getText().toString()).longValue());
                    resultIntent.putExtra("alert_dis", _decimalFormat.parse(mEditAlarm.getText().toString()).longValue());
                    // The caller gets result code 0 with these extras once the server call and the
                    // local update succeeded. If either field cannot be parsed, the parse above
                    // throws, so the screen stays open.
                    ScrMgmtInstrumentSettingActivity.this.setResult(0, resultIntent);
                    ScrMgmtInstrumentSettingActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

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
        super.onDestroy();
        // Quitting the looper ends the support thread and drops any update task still queued.
        if (_supportHandlerLooper != null) {
            _supportHandlerLooper.quit();
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService cruzRemote) {
        super.onResumeOnCZRemote(cruzRemote);
        try {
            // Called each time the remote service is available, so the IDs and URL are refreshed
            // on every resume.
            _vehicleID = cruzRemote.getSyncedServerProperty("vehicle", "vehicleid");


            // Uses the geniesession property, falling back to usersession and then to null.
            _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(cruzRemote, "geniesession",CarCloudAppSupporter.getSyncedUserStringPropValue(cruzRemote, "usersession", null));
            URL_QR_HOSTNAME = cruzRemote.getCfgStringProperty("cfg.query_addr");
            // The server endpoint is always built with https from the configured host.
            URL_MGRVITEM = "https://" + URL_QR_HOSTNAME + URI_VITEM_CHECK;
            // Runs again on every remote resume; text typed before this point is kept.
            String lifeText = mEditLife.getText().toString();
            String alarmText = mEditAlarm.getText().toString();
            initView();
            mEditLife.setText(lifeText);
            mEditLife.setSelection(mEditLife.length());
            mEditAlarm.setText(alarmText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
