/*
 * Account settings screen: it shows the user's ID, name and phone plus a set of action rows, and
 * turns a tapped row's menu id into a dialog flow. onResumeOnCZRemote reads the user values,
 * session ids and query host from the bound service, and every later request depends on them.
 * Name, phone, password and account deletion each post a Runnable to _supportHandler. That
 * Runnable sends a {"reqid", "params"} JSON request to /v21/account.json.jsp on that host, and
 * name and phone responses are written back into the service's synced "user" properties. Logout is
 * a pair of public static methods that take the service and Activity as arguments: they check for
 * unsent trip rows, log out on the server in the background, then clear the local login and
 * restart the app.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.ScrNewMainHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The base class supplies _this, _supportHandler, _ownerHandler, getIService,
 * notifyContentsUpdated and the loading and alert helpers used throughout. This class adds only
 * the title, the list rows, the reaction to a row's menu id and the dialogs and requests behind
 * each row.
 */
public class ScrConfigModifyAccountActivity extends ScrConfigCommonActivity {

    ///////////////////////////////////////////////////////////////////////////////////////////
    private static final int MENUITEM_CHANGE_NAME = 1;
    /**
     * Menu ids 1 to 7 are written into each clickable row's "menuID" property by
     * onRequestUpdateContents and read back in onMenuClick and in the refresh pass. The ID row
     * carries no menuID, so optInt returns 0 for it and it matches no case. The ids must therefore
     * stay distinct and non-zero.
     */
    private static final int MENUITEM_CHANGE_PHONE = 2;
    private static final int MENUITEM_CHANGE_PASSWORD = 3;
    private static final int MENUITEM_LOGOUT = 4;
    private static final int MENUITEM_VIEW_TERM = 5;
    private static final int MENUITEM_VIEW_PRIVACYPOLICY = 6;
    private static final int MENUITEM_LEAVE_SERVICE = 7;
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    private int     _vehicleuid;
    /**
     * These values are shown in the list rows and filled by onResumeOnCZRemote. _userName and
     * _phoneNumber are also overwritten by the change dialogs as soon as the input passes
     * validation, before the server has answered.
     */
    String _userID, _userName, _phoneNumber;
    ///////////////////////////////////////////////////////////////////////////////////////////
    private String  _vmsDriverSessionID;
    /**
     * _genieSessionID is sent as "usersession" and _userSID as "usersid" in every account.json.jsp
     * request. Both stay null until onResumeOnCZRemote has run.
     */
    private String  _genieSessionID;
    private String  _userSID;
    private String  _vehicleID;
    private String  _queryUrl;
    /**
     * _e holds the last exception caught in _task_update_password, so its message can be used in
     * the failure dialog that is built after the finally block.
     */
    Exception   _e;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is called once here, before any row can be tapped and before the change and delete
        // flows post their runnables to _supportHandler.
        enableSupportHandler();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.cfg_menuname_account);
    }

    @Override
    protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> items) {
        try {
            // An empty list means the first build, and all nine rows are created in display order:
            // title, ID, name, phone, logout, change password, terms, privacy, leave service.
            // Later calls keep these rows and only rewrite the name and phone statuses, so the ids
            // set here are the ones the refresh pass looks for.
            if (items.size() == 0) {
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "title")
                        .put("viewid", R.layout.cfgpanel_category)
                        .put("title", getString(R.string.cfg_account_title))
                ));

                // The ID row has enable_click false and no menuID, so it is display-only and
                // cannot reach onMenuClick through a menu id.
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_fieldname_id))
                        .put("status", _userID)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_click", false)
                ));
                // The name and phone rows show their current values in "status". They are the only
                // rows whose status the refresh branch rewrites.
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_fieldname_name))
                        .put("status", _userName)
                        .put("menuID", MENUITEM_CHANGE_NAME)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_fieldname_phone))
                        .put("status", _phoneNumber)
                        .put("menuID", MENUITEM_CHANGE_PHONE)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("next_icon", true)
                ));
                // Action rows hide the status text and show a next icon, and their menuID alone
                // decides what onMenuClick does. Display order differs from id order here: logout
                // (4) comes before change password (3), which has no effect because only the id is
                // matched.
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_logout))
                        .put("menuID", MENUITEM_LOGOUT)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_status", false)
                        .put("next_icon", true)
                ));
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_modify_passwd))
                        .put("menuID", MENUITEM_CHANGE_PASSWORD)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_status", false)
                        .put("next_icon", true)
                ));
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_view_term))
                        .put("menuID", MENUITEM_VIEW_TERM)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_status", false)
                        .put("next_icon", true)
                ));
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_view_privacypolicy))
                        .put("menuID", MENUITEM_VIEW_PRIVACYPOLICY)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_status", false)
                        .put("next_icon", true)
                ));
                items.add(buildListItem(new JSONObject()
                        .put("viewtype", "item")
                        .put("viewid", R.layout.cfgpanel_item)
                        .put("title", getString(R.string.cfg_account_leave_service))
                        .put("menuID", MENUITEM_LEAVE_SERVICE)
                        .put("enable_description", false)
                        .put("enable_headicon", false)
                        .put("enable_status", false)
                        .put("next_icon", true)
                ));
            }
            else {
                // In the refresh pass, rows whose viewtype is "title" are skipped. For an "item"
                // row, optInt("menuID") gives 0 when the key is absent, so only ids 1 and 2 get a
                // new status. For example, after a name change the new _userName is written into
                // the name row here.
                for (int i = 0; i < items.size(); i++) {
                    FreeJSonFormListAdapter.Item item = items.get(i);
                    JSONObject itemParam = item.getPropObj();
                    String viewtype = itemParam.optString("viewtype", "");
                    if(viewtype.equals("item")) {
                        itemParam.optString("id", "");
                        int menuID = itemParam.optInt("menuID");
                        switch (menuID) {
                            case MENUITEM_CHANGE_NAME : {
                                itemParam.put("status", _userName);
                                break;
                            }
                            case MENUITEM_CHANGE_PHONE : {
                                itemParam.put("status", _phoneNumber);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A JSONException from any put is only logged. On the first build this leaves whatever
            // rows were added before the failure.
            e.printStackTrace();
        }
    }

    @Override
    protected void onMenuClick(int menuID) {
        // Dispatches on the row's menu id; an unknown id, including 0, does nothing. Terms and
        // privacy start their own activities with the application context, while every other id
        // stays in this activity and opens one of its dialogs.
        switch(menuID) {
            case MENUITEM_CHANGE_NAME: {
                onChangeName();
                break;
            }
            case MENUITEM_CHANGE_PHONE: {
                onChangePhone();
                break;
            }
            case MENUITEM_CHANGE_PASSWORD: {
                onChangePassword();
                break;
            }
            case MENUITEM_LOGOUT: {
                onMenuLogout();
                break;
            }
            case MENUITEM_VIEW_TERM: {
                Intent intent = new Intent(getApplicationContext(), ScrConfigTermOfUseActivity.class);
                startActivity(intent);
                break;
            }
            case MENUITEM_VIEW_PRIVACYPOLICY: {
                Intent intent = new Intent(getApplicationContext(), ScrConfigPrivacyPolicyActivity.class);
                startActivity(intent);
                break;
            }
            case MENUITEM_LEAVE_SERVICE: {
                onDeleteAccount();
                break;
            }
        }
    }

    // 회원탈퇴
    private void onDeleteAccount() {
        // Account deletion needs two confirmations in sequence. The OK button of the first dialog
        // builds and shows the second, and only the OK of the second posts the delete request.
        // Both dialogs are non-cancelable, so the back key does not close them, and Cancel uses a
        // null listener that only closes the dialog.
        AlertDialog.Builder ab = new AlertDialog.Builder(_this);
        ab.setTitle(getString(R.string.dlgtitle_notice))
          .setCancelable(false)
          .setMessage(getString(R.string.cfg_account_leave_service_notice))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  AlertDialog.Builder ab = new AlertDialog.Builder(_this);
                  ab.setTitle(getString(R.string.dlgtitle_notice))
                          .setCancelable(false)
                          .setMessage(getString(R.string.dlgdesc_leaveservice))
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  reqDeleteUserToServer();
                              }})
                          .setNegativeButton(getString(R.string.cancel), null)
                          .show();
              }})
          .setNegativeButton(getString(R.string.cancel), null)
          .show();
    }

    /**
     * _req_delete_user sends reqid "dluser" with the session and SID. ok starts false and is set
     * only by the success check, so a thrown request error also counts as failure. The loading
     * dialog is cancelled in finally, before either branch below runs.
     */
    Runnable _req_delete_user = new Runnable() {
        @Override
        public void run() {
            ICruzplusService iserv = getIService();
            boolean ok = false;

            try {
                showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

                JSONObject respData = GenieMethodInvokeHelper.invokeJSONMethod("https://" + _queryUrl + "/v21/account.json.jsp",
                        new JSONObject()
                                .put("reqid", "dluser")
                                .put("params", new JSONObject()
                                    .put("usersession", _genieSessionID)
                                    .put("usersid", _userSID)
                                ));

                // Success means resdata.success is non-zero. A zero value fails, and so does a
                // response without "resdata": optJSONObject then returns null, optInt throws
                // NullPointerException inside the try, and ok stays false.
                if (respData.optJSONObject("resdata").optInt("success") != 0) {
                    ok = true;
                }
                else {
                    ok = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cancelSafeLoadingDialog();
            }

            // On success the local state is cleared in this order: the synced vehicle properties
            // are set to "{}", requestService(2, null) is called, the user is logged out, and
            // restartApplication runs with _ownerHandler and 100. An exception in any step skips
            // the remaining steps and is only logged.
            if (ok) {
                iserv = getIService();
                try {
                    // 차량 서버설정을 "{}"로 초기화
                    iserv.setSyncedServerProperties("vehicle", "{}");

                    iserv.requestService(2, null);
                    CarCloudAppSupporter.logout(_this, iserv);
                    AppHelper.restartApplication(_this, _ownerHandler, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // This dialog is shown for every failure, and both of its buttons only close it.
                AlertDialog.Builder ab = new AlertDialog.Builder(_this);
                ab.setTitle(getString(R.string.dlgtitle_notice))
                  .setCancelable(false)
                  .setMessage(getString(R.string.dlgdesc_failtoleaveservice))
                  .setPositiveButton(android.R.string.ok, null)
                  .setNegativeButton(getString(R.string.cancel), null)
                  .show();
            }
        }};

    /**
     * countrycode_kr is stripped from the stored phone number in onResumeOnCZRemote and sent as
     * "code" with a phone update. For example, a stored "+821012345678" is shown and edited as
     * "01012345678".
     */
    private String countrycode_kr = "+82";
    private void reqDeleteUserToServer()  {
        // The request runs later from _supportHandler's queue, not inside the dialog's click
        // callback. The runnable reads the session fields at that later time.
        _supportHandler.post(_req_delete_user);
    }

    /**
     * This instance entry point passes the bound service and _vehicleuid to the static method.
     * _vehicleuid is 0 until onResumeOnCZRemote has loaded it.
     */
    private void onMenuLogout() {
        // 아직 송신되지 않은 데이터가 있는지 먼저 확인한다.
        onMenuLogout(getIService(), _vehicleuid, _this);
    }

    /**
     * Counts this vehicle's tripdata rows with synced='n', and a null query result counts as 0.
     * With 0 rows it goes straight to the logout confirmation. Otherwise it first shows the count:
     * 3 unsent rows, for example, puts 3 into dlgdesc_logout_notsynced through String.format, so
     * that string must hold one integer format specifier.
     */
    public static void onMenuLogout(ICruzplusService iserv, int vehicleuid, Activity activity) {
        try {
            JSONObject notsentItem = CarCloudAppSupporter.runSQLQuerySingle(iserv, "select count(*) as cnt from tripdata where vehicleuid=? and synced='n'", new String[] { Integer.toString(vehicleuid)});
            int notsent_count = 0;
            if (notsentItem == null)
                notsent_count = 0;
            else
                notsent_count = notsentItem.optInt("cnt", 0);

            // The dialog offers three choices. Logout proceeds to the confirmation anyway. Upload
            // calls commitAll and closes without logging out, so the user must tap logout again
            // afterwards. Cancel only closes.
            if (notsent_count > 0) {
                AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                ab.setTitle(activity.getString(R.string.dlgtitle_notice))
                        .setCancelable(false)
                        .setMessage(String.format(activity.getString(R.string.dlgdesc_logout_notsynced), notsent_count))
                        .setPositiveButton(activity.getString(R.string.cfg_account_logout), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLogoutDialog(iserv, activity);
                            }})
                        .setNeutralButton(activity.getString(R.string.cfg_account_upload), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    iserv.commitAll();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show();
            }
            else {
                showLogoutDialog(iserv, activity);
            }
        } catch (CarCloudAppSupporter.CZFunException e) {
            e.printStackTrace();
        }
    }

    /**
     * This dialog is non-cancelable. On OK the server logout is tried first, and if it throws
     * IOException or CZFunException an alert is shown and the local login is kept. Only after the
     * server call returns normally does it call requestService(2, null), clear the local login,
     * reset the badge and restart the app.
     */
    public static void showLogoutDialog(ICruzplusService iserv, Activity activity) {
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(activity.getString(R.string.dlgtitle_notice))
          .setCancelable(false)
          .setMessage(activity.getString(R.string.dlgdesc_logout))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // serverLogout can throw IOException, so the whole sequence runs on AsyncTask's
                  // default executor instead of in the click callback. restartApplication is
                  // handed back to the UI thread with runOnUiThread.
                  AsyncTask.execute(() -> {
                      try {
                          // 서버 로그아웃
                          CarCloudAppSupporter.serverLogout(iserv, false);
                      } catch (IOException exc) {
                          exc.printStackTrace();

                          // Returning here skips every local step, so the user stays logged in on
                          // this device.
                          AppHelper.showSafeAlertDialog(activity, "에러", "인터넷이 연결되고 서버와 연결이 되어야만 정상적인 로그아웃이 가능합니다.");
                          return;
                      } catch (CarCloudAppSupporter.CZFunException exc) {
                          exc.printStackTrace();

                          AppHelper.showSafeAlertDialog(activity, "에러", "다음의 이유로 로그인이 불가합니다.\r\n(" + exc.errDesc() + ")");
                          return;
                      }
                      // Once the server logout has succeeded, the app is restarted whether or not
                      // these local steps throw. A failure here is logged and never leaves the
                      // user on this screen.
                      try {
                          iserv.requestService(2, null);
                          CarCloudAppSupporter.logout(activity, iserv);
                          ScrNewMainHelper.resetBadgeCount(activity);
                          activity.runOnUiThread(() -> {
                              AppHelper.restartApplication(activity, null, 100);
                          });
                      } catch (Exception e) {
                          e.printStackTrace();

                          activity.runOnUiThread(() -> {
                              AppHelper.restartApplication(activity, null, 100);
                          });
                          return;
                      }
                  });
              }})
          .setNegativeButton(activity.getString(R.string.cancel), null)
          .show();
    }

    /**
     * Sets the static CZApplication.badgeNum to 0 and broadcasts
     * android.intent.action.BADGE_COUNT_UPDATE with this package name, the launcher activity's
     * class name and a count of 0. It requires the package to have a launcher intent, because
     * getComponent is called directly on the result of getLaunchIntentForPackage.
     */
    private void resetBadgeCount() {
        // 기본 런처 인텐트의 클래스명을 취득한다.
        String pn = getPackageName();
        ComponentName cn = getPackageManager().getLaunchIntentForPackage(pn).getComponent();
        final String cn_classname = cn.getClassName();
        CZApplication aobj = (CZApplication) getApplication();
        CZApplication.badgeNum = 0;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", pn);
        intent.putExtra("badge_count_class_name", cn_classname);
        intent.putExtra("badge_count", 0);
        intent.putExtra("count_update_only", true);
        getApplicationContext().sendBroadcast(intent);

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 이름바꾸기
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void onChangeName() {

        // The shared single-field layout is reused for the name dialog. Its textview is
        // null-checked before the subtitle is set, while the edittext is expected to exist and is
        // prefilled with the current name.
        LinearLayout containerPanel = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input, null);
        TextView tv = (TextView) containerPanel.findViewById(R.id.textview);
        if (tv != null) {
            tv.setText(getString(R.string.cfg_account_changename_dlg_subtitle));
        }
        EditText et = (EditText) containerPanel.findViewById(R.id.edittext);
        et.setText(_userName);

        AlertDialog.Builder adb = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.cfg_account_changename_dlg_title))
                .setCancelable(false)

                .setView(containerPanel)

                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    // A positive button closes the AlertDialog after onClick returns, so a
                    // rejected name also closes the dialog and the user must reopen it from the
                    // row. The keyboard is hidden before validation, so it is hidden on both
                    // outcomes.
                    public void onClick(DialogInterface d, int whichButton) {
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext);
                        String username = _et.getText().toString().trim();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);

                        // The check runs on the trimmed text: for example, "  " becomes "" and
                        // only shows dlgdesc_notallow_emptyname, with no request sent.
                        if (username.length() == 0) {
                            AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_notallow_emptyname));
                            return;
                        }

                        // _userName takes the new name before the request and is not restored if
                        // the request fails. It keeps the typed name until onResumeOnCZRemote
                        // reloads it from the service.
                        _userName = username;
                        _supportHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

                                    ICruzplusService iserv = getIService();
                                    // reqUserName reads _userName when the runnable runs on the
                                    // handler, not when the runnable is posted.
                                    final String reqUserName   = _userName;

                                    // The request sends reqid "updatename". The response must
                                    // contain a "user" object, which is then applied to the
                                    // service's synced "user" properties. If it is missing,
                                    // getJSONObject throws and the catch path runs. The list is
                                    // refreshed only after that update succeeds.
                                    JSONObject respData = GenieMethodInvokeHelper.invokeJSONMethod("https://" + _queryUrl + "/v21/account.json.jsp",
                                            new JSONObject()
                                                    .put("reqid", "updatename")
                                                    .put("params", new JSONObject()
                                                        .put("usersession", _genieSessionID)
                                                        .put("usersid", _userSID)
                                                        .put("username", reqUserName)
                                                    ));

                                    iserv.updateSyncedServerProperties("user", respData.getJSONObject("user").toString());
                                    notifyContentsUpdated();
                                } catch (Exception e) {
                                    // The loading dialog is cancelled on both paths: here before
                                    // the failure alert, and after the try on success. The failure
                                    // alert appends the exception message in parentheses after
                                    // dlgdesc_failtoupdate_becauseof.
                                    cancelSafeLoadingDialog();
                                    e.printStackTrace();

                                    AppHelper.showSafeAlertDialog(_this
                                            , getString(R.string.dlgtitle_notice)
                                            , getString(R.string.dlgdesc_failtoupdate_becauseof) + "\n(" + e.getMessage() + ")");
                                    return;
                                }
                                cancelSafeLoadingDialog();
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        // Cancel only hides the keyboard for the field. The builder closes the
                        // dialog, and no value is changed or sent.
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);
                    }
                });

        AlertDialog dlg = adb.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        dlg.show();

    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 전화번호바꾸기
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void onChangePhone() {

        // Reuses the single-field layout for the phone dialog, with the subtitle null-checked the
        // same way as in the name dialog.
        LinearLayout containerPanel = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input, null);
        TextView tv = (TextView) containerPanel.findViewById(R.id.textview);
        if (tv != null) {
            tv.setText(getString(R.string.cfg_account_changephone_dlg_subtitle));
        }

        EditText et = (EditText) containerPanel.findViewById(R.id.edittext);
        // Typing is limited to digits, '+' and '-'. The formatting watcher is attached before
        // setText, so it also sees the prefilled number.
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        et.setKeyListener(DigitsKeyListener.getInstance("0123456789+-"));
        PhoneNumberFormattingTextWatcher watcher = new PhoneNumberFormattingTextWatcher();
        et.addTextChangedListener(watcher);
        et.setText(_phoneNumber);

        AlertDialog.Builder adb = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.cfg_account_changephone_dlg_title))
                .setCancelable(false)

                .setView(containerPanel)

                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext);
                        // The trimmed text is kept as typed, including any '-' separators, and is
                        // stored in _phoneNumber only after the empty check passes.
                        String phone = _et.getText().toString().trim();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);

                        // An empty result after trimming shows dlgdesc_notallow_emptytel. As with
                        // the name dialog, the dialog has already closed.
                        if (phone.length() == 0) {
                            AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_notallow_emptytel));
                            return;
                        }

                        _phoneNumber = phone;
                        _supportHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

                                    ICruzplusService iserv = getIService();

                                    // The single-argument PhoneNumberUtils.formatNumber formats
                                    // the stored string for the device's locale before it is sent
                                    // as "userphone". The country code travels separately as
                                    // "code", with the value from countrycode_kr.
                                    final String reqPhoneNumber = PhoneNumberUtils.formatNumber(_phoneNumber);

                                    JSONObject respData = GenieMethodInvokeHelper.invokeJSONMethod("https://" + _queryUrl + "/v21/account.json.jsp",
                                            new JSONObject()
                                                    .put("reqid", "updatephone")
                                                    .put("params", new JSONObject()
                                                        .put("usersession", _genieSessionID)
                                                        .put("usersid", _userSID)
                                                        .put("code", countrycode_kr)
                                                        .put("userphone", reqPhoneNumber)
                                                    ));

                                    // As with the name, the response's "user" object replaces the
                                    // synced "user" properties, and a missing object sends the
                                    // flow to the catch path.
                                    iserv.updateSyncedServerProperties("user", respData.getJSONObject("user").toString());
                                    notifyContentsUpdated();
                                } catch (Exception e) {
                                    cancelSafeLoadingDialog();
                                    e.printStackTrace();

                                    // Unlike the name flow, this failure alert shows only
                                    // dlgdesc_failtoupdate, without the exception message.
                                    AppHelper.showSafeAlertDialog(_this
                                            , getString(R.string.dlgtitle_notice)
                                            , getString(R.string.dlgdesc_failtoupdate));
                                    return;
                                }
                                cancelSafeLoadingDialog();
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);
                    }
                });

        AlertDialog dlg = adb.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        dlg.show();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 로그인암호바꾸기
    ///////////////////////////////////////////////////////////////////////////////////////////////
    String  _oldPassword;
    /**
     * _oldPassword and _newPassword carry the first dialog's input through the confirm dialog into
     * _task_update_password. They keep their last values after the flow ends.
     */
    String  _newPassword;
    /**
     * This is the first of two password dialogs, and it uses a layout with two labelled fields.
     * Both fields are switched to masked text input. Validated values are stored in the fields
     * above, and then the confirm dialog is opened.
     */
    private void onChangePassword() {

        LinearLayout containerPanel = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input2, null);
        TextView tv1 = (TextView) containerPanel.findViewById(R.id.textview1);
        if (tv1 != null) {
            tv1.setText(getString(R.string.cfg_account_changepassword_dlg1_subtitle1));
        }
        tv1 = (TextView) containerPanel.findViewById(R.id.textview2);
        if (tv1 != null) {
            tv1.setText(getString(R.string.cfg_account_changepassword_dlg1_subtitle2));
        }
        EditText et = (EditText) containerPanel.findViewById(R.id.edittext1);
        et.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et = (EditText) containerPanel.findViewById(R.id.edittext2);
        et.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder adb = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.cfg_account_changepassword_dlg1_title))
                .setCancelable(false)

                .setView(containerPanel)

                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext1);
                        String oldPassword = _et.getText().toString().trim();
                        EditText _et2 = (EditText) _dlg.findViewById(R.id.edittext2);
                        String newPassword = _et2.getText().toString().trim();

                        // Validation runs in this order: the old password must be non-empty after
                        // trimming, then the new one is checked. Any failure shows a notice and
                        // nothing is stored, and the dialog has already closed.
                        if (oldPassword.length() == 0) {
                            AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.cfg_account_changepassword_dlgdesc_noinput));
                            return;
                        }
                        // The minimum length is counted after trimming. For example, "abc" or " ab
                        // " is rejected, while "abcd" is accepted.
                        if (newPassword.length() < 4) {
                            AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.cfg_account_changepassword_dlgdesc_notallow_size));
                            return;
                        }

                        _oldPassword        = oldPassword;
                        _newPassword        = newPassword;
                        onChangePasswordConfirm();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        // Cancel hides the keyboard for each of the two fields in turn. Nothing is
                        // stored.
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext1);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);
                        _et = (EditText) _dlg.findViewById(R.id.edittext2);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);
                    }
                });

        AlertDialog       dlg = adb.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        dlg.show();
    }

    /**
     * This second dialog asks for the new password again in a masked field. The trimmed entry must
     * equal _newPassword exactly, using case-sensitive String.equals. A mismatch shows a notice
     * and sends nothing, and a match posts _task_update_password to the handler.
     */
    private void onChangePasswordConfirm() {

        LinearLayout containerPanel = (LinearLayout)View.inflate(this, R.layout.cfg_dialog_text_input, null);
        TextView tv = (TextView) containerPanel.findViewById(R.id.textview);
        if (tv != null) {
            tv.setText(getString(R.string.cfg_account_changepassword_dlg2_subtitle));
        }
        EditText et = (EditText) containerPanel.findViewById(R.id.edittext);
        et.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder adb = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.cfg_account_changepassword_dlg2_title))
                .setCancelable(false)

                .setView(containerPanel)

                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext);
                        String confirmPassword = _et.getText().toString().trim();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);

                        if (!confirmPassword.equals(_newPassword)) {
                            AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.cfg_account_changepassword_dlgdesc_notequals_newpasswd));
                            return;
                        }
                        _supportHandler.post(_task_update_password);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                        AlertDialog _dlg = (AlertDialog) d;
                        EditText _et = (EditText) _dlg.findViewById(R.id.edittext);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);
                    }
                });

        AlertDialog       dlg = adb.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        dlg.show();
    }

    /**
     * Sends reqid "updatepasswd" with the old password as "passwd" and the new one as "newpasswd".
     * The response is not inspected, so any return without an exception counts as success. That
     * shows a notice whose callback sets RESULT_OK with an empty Intent and finishes this
     * activity. Any exception sets ok to false and stores the exception in _e.
     */
    public Runnable _task_update_password = new Runnable() {
        @Override
        public void run() {
            boolean ok = true;

            try {
                showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000);

                getIService();

                final String oldPassword = _oldPassword;
                final String newPassword = _newPassword;

                GenieMethodInvokeHelper.invokeJSONMethod("https://" + _queryUrl + "/v21/account.json.jsp",
                        new JSONObject()
                                .put("reqid", "updatepasswd")
                                .put("params", new JSONObject()
                                    .put("usersession", _genieSessionID)
                                    .put("usersid", _userSID)
                                    .put("newpasswd", newPassword)
                                    .put("passwd", oldPassword)
                                ));

                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.cfg_account_changepassword_dlg_returnok), new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();

                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }});
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
                _e = e;
            } finally {
                cancelSafeLoadingDialog();
            }

            if (!ok) {
                // The failure text is "%s(%s)" filled with the fail string and the exception
                // message; a timeout message, for example, would appear in the parentheses. With
                // _e null the parentheses are empty, and a null message prints as "null". By this
                // point the loading dialog has already been cancelled by finally.
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("%s(%s)", getString(R.string.cfg_account_changepassword_dlg_returnfail), (_e != null) ? _e.getMessage() : ""));
                return;
            }
        }};

    @Override
    public void onResumeOnCZRemote(ICruzplusService iservice) {
        super.onResumeOnCZRemote(iservice);

        try {
            _vehicleuid = iservice.getCfgIntProperty("@vehicleuid");

            _userID = iservice.getSyncedServerStringProperty("user", "userid");
            _userName = iservice.getSyncedServerStringProperty("user", "username");
            _phoneNumber = iservice.getSyncedServerStringProperty("user", "phone_num");
            // The local form replaces the country prefix with 0, so "+821012345678" becomes
            // "01012345678". String.replace changes every "+82" in the string, not only the
            // leading one.
            if (_phoneNumber.startsWith(countrycode_kr)) {
                _phoneNumber = _phoneNumber.replace(countrycode_kr, "0");
            }
            _genieSessionID     = iservice.getSyncedServerStringProperty("user", "geniesession");
            _vmsDriverSessionID = iservice.getSyncedServerStringProperty("user", "usersession");
            _vehicleID          = iservice.getSyncedServerStringProperty("vehicle", "vehicleid");
            _userSID            = iservice.getSyncedServerStringProperty("user", "usersid");
            _queryUrl           = iservice.getCfgStringProperty("cfg.query_addr");

            notifyContentsUpdated();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
