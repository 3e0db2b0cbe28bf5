/*
 * Lets the user switch the app between master and read-only operating modes, and lists the apps
 * authorized for the signed-in session. The current mode comes from the app config key "@opmode".
 * Each button's listener ignores taps on the mode that is already active. Otherwise it highlights
 * the tapped button and asks for confirmation. On "yes" it writes the mode to both the app config
 * and the remote service config, then restarts the app; on "no" it restores the previous
 * highlight. When the remote service is ready, onResumeOnCZRemote caches the session once and
 * posts loadAuthorizedApps to _supportHandler. That method rebuilds the device list through
 * runOnUiThread.
 */
package com.miletec.carcloud.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConnectingModeActivity extends CZCommonActivity {
    private static final boolean SHOW_CONNECTING = false;
    /**
     * Becomes true only after the session values are read without an exception, so a failed read
     * is retried on the next resume; onCreate resets it for each new instance.
     */
    boolean _firstInited;
    private Handler _supportHandler;
    private TextView _textConnecting;
    private Button _btnModeMaster;
    private Button _btnModeReadOnly;

    /**
     * Only the exact value "master" counts as master mode; any other value is treated as read-only
     * by both listeners and the initial highlight.
     */
    String _currentMode = "master";
    private String _vmsusersession = null;
    private String _vmsLoginID = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _firstInited = false;
        ScrNewMainHelper.updateStatusBarColor(this, R.color.color_background_primary);
        setContentView(R.layout.activity_connectingmode);
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG);
        activateBackButton(R.id.layout_back);

        // Runs loadAuthorizedApps outside the resume callback; released and nulled in onDestroy.
        _supportHandler = ThreadHelper.createSupportHandler();

        _textConnecting = findViewById(R.id.text_connecting);
        _textConnecting.setVisibility(View.GONE);


        CZApplication app = (CZApplication) getApplication();
        JSONObject appcfg = app.getAppCfg();
        // A config without "@opmode" falls back to "master", so a fresh install shows master
        // selected.
        _currentMode = appcfg.optString("@opmode", "master");

        TextView appidTxt = findViewById(R.id.tv_appid);
        appidTxt.setText(app.getAppCfg().optString("appid", "--"));
        appidTxt.setVisibility(View.GONE);

        _btnModeMaster = findViewById(R.id.btn_mode_connect);

        _btnModeReadOnly = findViewById(R.id.btn_mode_query);


        this._btnModeMaster.setOnClickListener(v -> {
            // Tapping the mode already in effect returns early, so no dialog or restart happens.
            if (_currentMode.equals("master"))
                return;
            // The highlight changes before the dialog appears; the "no" callback switches it back
            // to read-only.
            uiSelectBtnModeConnect();
            AppHelper.showSafeAlertDialog(this,
                    "문의",
                    "마스터모드로 전환 하시겠습니까",
                    "예",
                    () -> {
                _currentMode = "master";
                CZApplication z_app = (CZApplication) getApplication();
                z_app.putAppCfgStringProperty("@opmode", "master");

                ICruzplusService iService = getIService();

                // Service exceptions are only logged, so the app config is still saved and the
                // restart still happens if the service update fails.
                try {
                    iService.setCfgIntProperty("cfg.autoconnect", 1);
                    iService.setCfgStringProperty("cfg.opmode", "connect");
                    CarCloudAppSupporter.saveCfg(iService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both configs are saved before the restart, so the restarted app reads the new
                // mode.
                z_app.saveAppCfg();
                AppHelper.restartApplication(this, null, 300);
            },
                    "아니오",
                    () -> {
                        uiSelectBtnModeQuery();
                    }
            );
        });

        this._btnModeReadOnly.setOnClickListener(v -> {

            if (!_currentMode.equals("master"))
                return;

            uiSelectBtnModeQuery();

            CZApplication z_app = (CZApplication) getApplication();
            // If the application is not in read-only mode, the switch is refused: a notice is
            // shown, its callback restores the master highlight, and nothing is saved.
            if (!z_app.isAppReadonlyMode()) {
                AppHelper.showSafeAlertDialog(this,
                        "알림",
                        "읽기전용 모드 동작은 곧 오픈합니다.\n" +
                        "베타중에는 1개의 앱만 사용 가능한 마스터 모드로만 로그인 됩니다. ",
                    () -> {
                        uiSelectBtnModeConnect();
                    }
                );
                return;
            }

            AppHelper.showSafeAlertDialog(this,
                    "문의",
                    "마스터모드에서 읽기전용모드로는 전환 하시겠습니까?",
                    "예",
                    () -> {
                        _currentMode = "readonly";
                        CZApplication app1 = (CZApplication) getApplication();
                        app1.putAppCfgStringProperty("@opmode", "readonly");

                        ICruzplusService iService = getIService();

                        try {
                            // Read-only is the reverse pairing of master: autoconnect 0 and opmode
                            // "query" instead of 1 and "connect". Request code 2 is sent before
                            // the config is saved.
                            iService.setCfgIntProperty("cfg.autoconnect", 0);
                            iService.setCfgStringProperty("cfg.opmode", "query");


                            iService.requestService(2, null);

                            CarCloudAppSupporter.saveCfg(iService);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        app1.saveAppCfg();
                        AppHelper.restartApplication(this, null, 300);
                    },
                    "아니오",
                    () -> {
                        uiSelectBtnModeConnect();
                    }
            );
        });

        // Sets the initial highlight from the loaded mode, because the listeners change it only
        // after a tap.
        if (_currentMode.equals("master")) {
            uiSelectBtnModeConnect();
        } else {
            uiSelectBtnModeQuery();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field after release means a second onDestroy call will not release the
        // handler again.
        if (_supportHandler != null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }
        _btnModeMaster = null;
        _btnModeReadOnly = null;

        super.onDestroy();
    }

    private void uiSelectBtnModeConnect() {
        _btnModeMaster.setBackgroundResource(R.drawable.default_roundbtn_16dp_black);
        _btnModeMaster.setTextColor(getResources().getColor(R.color.color_white_primary));

        _btnModeReadOnly.setBackgroundResource(R.drawable.default_roundbtn_16dp_outline_black_primary);
        _btnModeReadOnly.setTextColor(getResources().getColor(R.color.color_black_primary));

    }

    private void uiSelectBtnModeQuery() {
        _btnModeMaster.setBackgroundResource(R.drawable.default_roundbtn_16dp_outline_black_primary);
        _btnModeMaster.setTextColor(getResources().getColor(R.color.color_black_primary));

        _btnModeReadOnly.setBackgroundResource(R.drawable.default_roundbtn_16dp_black);
        _btnModeReadOnly.setTextColor(getResources().getColor(R.color.color_white_primary));
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService iService) {
        super.onResumeOnCZRemote(iService);

        // The session and user id are read from the service only once per instance; later resumes
        // reuse the cached values.
        if (!_firstInited) {
            try {
                _vmsusersession = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null);
                _vmsLoginID = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "userid", null);
                _firstInited = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is reloaded on every resume with the cached session, which is still null if the
        // first read failed.
        AppHelper.safePostRunOnHandler(_supportHandler, () -> loadAuthorizedApps(_vmsusersession));

    }

    /**
     * Sends the session and the config "appid" to the authorized-apps endpoint and takes the
     * "data" array from the reply. Only an IOException shows a toast; a JSONException is just
     * logged, and the list is left as it was.
     */
    void loadAuthorizedApps(String vmsusersession) {
        JSONObject jcmd = new JSONObject();
        CZApplication app = (CZApplication) getApplication();
        try {
            jcmd.put("usersession", vmsusersession).put("appid", app.getAppCfgStringProperty("appid", null));
            JSONObject jrep = VMSInvokeHelper.invokeJSONFun("https://api.example/vms/api/g/authorizedApps", jcmd);
            int rescode = jrep.optInt("rescode");
            JSONArray jauthAppArr = jrep.optJSONArray("data");

            runOnUiThread(() -> {

                // Returns quietly if the layout has no list container, so nothing is drawn.
                ViewGroup container = (ViewGroup) findViewById(R.id.layout_list_devices);
                if (container == null) {
                    return;
                }
                // Clearing first keeps repeated resumes from appending duplicate rows.
                container.removeAllViews();


                // A missing "data" array leaves the list empty. For each entry, a missing model
                // shows "----", a missing os shows "unknown", and any mode other than "master" is
                // labelled read-only.
                for (int i = 0; jauthAppArr != null && i < jauthAppArr.length(); i++) {
                    View conView = this.getLayoutInflater().inflate(R.layout.activity_connectingmode_device, container, false);
                    TextView tv_btn = conView.findViewById(R.id.tv_btn);
                    TextView tv_desc =conView.findViewById(R.id.tv_desc);
                    TextView tv_more =conView.findViewById(R.id.tv_more);
                    JSONObject appObj = jauthAppArr.optJSONObject(i);
                    tv_btn.setText(appObj.optString("model", "----"));
                    tv_desc.setText(appObj.optString("os", "unknown"));
                    tv_more.setText(appObj.optString("mode").equals("master")?"마스터":"읽기전용");
                    if(appObj.optInt("extradev")==1)
                    {// extra devices are shown in grey italics
                        tv_btn.setTextColor(getResources().getColor(R.color.color_black_secondary));
                        tv_desc.setTextColor(getResources().getColor(R.color.color_black_secondary));
                        tv_more.setTextColor(getResources().getColor(R.color.color_black_secondary));

                        tv_btn.setTypeface(null, Typeface.BOLD_ITALIC);
                        tv_desc.setTypeface(null, Typeface.ITALIC);
                        tv_more.setTypeface(null, Typeface.ITALIC);
                    }
                    container.addView(conView);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, "로그인된 앱 목록 로드에 실패 하였습니다.", Toast.LENGTH_SHORT).show());
            e.printStackTrace();

        }

    }
}
