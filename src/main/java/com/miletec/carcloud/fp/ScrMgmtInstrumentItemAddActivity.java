/*
 * Lets the user pick a vehicle check item to configure, or add or delete user-defined items. On
 * the first remote-service resume it resolves the vehicle id, session and endpoint URL, then posts
 * a load task to a private background HandlerThread. The load task fetches a summary and item list
 * from the server and posts list rebuilding to _ownerHandler. Add and delete dialogs store their
 * input in fields, post a task to the same background handler, and reload the list afterwards.
 * Choosing a row opens the detail screen for a result; any result with request code 100 closes
 * this screen.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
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
 * Builds its list rows from JSON config objects, which FreeJSonFormListAdapter binds through
 * _vconverter.
 */
public class ScrMgmtInstrumentItemAddActivity extends CZCommonActivity {

    /**
     * Path appended to the configured query host. The load, add and delete requests all go to this
     * one endpoint and differ only by "reqid".
     */
    private static final String URI_VITEM_CHECK = "/v21/vitem_check.json.jsp";

    private String URL_QR_HOSTNAME;
    private String URL_MGRVITEM;

    /**
     * Holds the adapter's rows. loadConfigContents clears and refills it on every reload, and
     * onDestroy empties it and drops the reference.
     */
    private PullDownListView _listView;
    protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
    protected FreeJSonFormListAdapter _contentsAdapterList;

    /**
     * Runs the load, add and delete tasks one after another on a background looper, so network and
     * SQL calls stay off the thread that dispatches clicks.
     */
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;

    /**
     * Set once from the remote service and sent as "vehicleid" and "usersession" in every request.
     */
    String _vehicleID;
    String _geniesessionID;

    /**
     * Becomes true only after the first successful load has been applied to the list. It stops
     * later resumes from fetching again; add and delete reload through refresh() instead.
     */
    boolean _loaded = false;
    boolean _synced_between_local_and_server = false;

    /**
     * Odometer text taken from the launching intent. goToDetailAddActivity parses it as a whole
     * number.
     */
    private String _mileage = "";

    /**
     * "length" from the server's "vsummary". A value of 0 selects the built-in resource list, and
     * any other value selects the server's "vitems".
     */
    private int len = 0;

    /**
     * Latest "vitems" array from the server. It is written on the background thread and read by
     * loadConfigContents through _ownerHandler.
     */
    JSONArray jarr;
    JSONObject jobj;

    /**
     * Groups thousands with no decimals, so 12345 becomes "12,345".
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    SimpleDateFormat _dateFormatTitle = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
    Date _today = new Date();

    LinearLayout linear_back = null;

    /**
     * Hand-off fields: a dialog sets them on the UI side, and _task_delete or _task_add reads them
     * when it runs on _supportHandler.
     */
    String _deleteItemName;
    String _newItemName;
    int _type;
    long _newItemLife;

    /**
     * Posted by refresh(); performs the whole server fetch on the support thread.
     */
    Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            loadVehicleCodeDataFromServer();

        }
    };

    /**
     * Adapter callback pair: convert binds a freshly inflated row, and release runs when the
     * adapter lets a row view go.
     */
    private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
        @Override
        public void convert(View container, View modview, JSONObject config, int position) throws JSONException {
            onAfterListItemViewInflated(container, modview, config, position);
        }

        @Override
        public void release(View container, View modview, JSONObject config) throws JSONException {
            onReleaseListItemView(container, modview, config);
            isFirst = false;

        }
    };

    boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrmgmt_instrument_add);

        // Tags the root view with the simple class name, the part of TAG after its last '.'.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        Intent in_intent = getIntent();
        _mileage = in_intent.getStringExtra("mileage");



        TextView tv = (TextView) findViewById(R.id.textview_title);
        tv.setText(getResources().getString(R.string.mgmt_instrument_add));

        linear_back = (LinearLayout)findViewById(R.id.layout_back);

        linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        _contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();

        // The adapter is backed by _contentsList, so adapter add and clear calls change that list
        // directly.
        _contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.panel_customview_container, R.id.panel_customview, _contentsList);

        _listView = (PullDownListView) findViewById(android.R.id.list);
        _listView.setAdapter(_contentsAdapterList);
        _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        _listView.setVerticalScrollBarEnabled(false);

        // A click at a position equal to the adapter count opens the custom-item dialog. Any other
        // position opens the detail screen with that row's config.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                FreeJSonFormListAdapter.Item item = (FreeJSonFormListAdapter.Item) _listView.getItemAtPosition(i);
                final JSONObject config = item.getPropObj();

                if (i == _contentsAdapterList.getCount()) {
                    addNewPart();
                } else {
                    goToDetailAddActivity(config);

                }//AddActivity 이동
            }
        });

        // Creates a daemon background thread with background priority. Its looper is kept so
        // onDestroy can stop it.
        if (_supportHandler == null) {
            HandlerThread _supportThread = new HandlerThread("support_handler(mgm_inst_item_add)", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            _supportThread.setDaemon(true);
            _supportThread.start();
            _supportHandlerLooper = _supportThread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);

        }
    }

    @Override
    public void onDestroy() {

        _contentsList.clear();
        _contentsList = null;
        _loaded = false;
        _synced_between_local_and_server = false;

        // Quitting the looper stops the support thread. Any load, add or delete task still queued
        // is discarded.
        _supportHandlerLooper.quit();

        super.onDestroy();
    }

    public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
        return _vconverter;
    }

    /**
     * Called with the remote service. Identifiers are fetched only while nothing has been loaded
     * yet.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService remoteService) {
        super.onResumeOnCZRemote(remoteService);
        if (_loaded == false) {
            try {
                String vehicleid = null;
                String geniesession = null;


                // If any lookup here throws, the stack trace is printed and refresh() still runs
                // with whatever values were set before the failure.
                vehicleid = remoteService.getSyncedServerProperty("vehicle", "vehicleid");
                String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(remoteService, "usersession", null);
                // The user session is passed as the fallback argument for the genie session
                // lookup.
                geniesession = CarCloudAppSupporter.getSyncedUserStringPropValue(remoteService, "geniesession", usersession);

                _vehicleID = vehicleid;
                _geniesessionID = geniesession;

                URL_QR_HOSTNAME = remoteService.getCfgStringProperty("cfg.query_addr");
                URL_MGRVITEM = "https://" + URL_QR_HOSTNAME + URI_VITEM_CHECK;

            } catch (Exception e) {
                e.printStackTrace();
            }
            refresh();
        }
    }

    /**
     * Only queues the load; the request runs asynchronously on _supportHandler.
     */
    private void refresh() {

        _supportHandler.post(_task_loadContents);
    }

    /**
     * Runs on the support thread. It sends {"reqid":"vitem_check","params":{usersession,
     * vehicleid}}, keeps the summary length and item array, then hands list rebuilding to
     * _ownerHandler.
     */
    private void loadVehicleCodeDataFromServer() {
        showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000L);

        try {

            JSONObject requestBody = new JSONObject();

            JSONObject requestParams = new JSONObject()
                    .put("usersession", _geniesessionID)
                    .put("vehicleid", _vehicleID);

            requestBody.put("reqid", "vitem_check")
                    .put("params", requestParams);

            // Blocking network call. A failure here or a missing "vsummary" jumps to the catch,
            // which closes the loading dialog and shows an update-failure alert.
            JSONObject retResp = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, requestBody);

            JSONObject summaryObj = retResp.getJSONObject("vsummary");

            len = summaryObj.optInt("length");

            // jarr is replaced only when the response carries "vitems".
            if (retResp.has("vitems")) {
                jarr = retResp.getJSONArray("vitems");
            }

            // List changes and notifyDataSetChanged run through _ownerHandler rather than on this
            // background thread. _loaded is set there, after the rows are built.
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
            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
        }
    }

    /**
     * Parallel resource arrays indexed together, so entry i of each describes the same default
     * item.
     */
    private String[] items;
    private String[] item_codes;
    private int[] item_types;

    /**
     * Rebuilds every row from scratch and closes the loading dialog opened by the load, add or
     * delete task.
     */
    public void loadConfigContents() {
        _contentsAdapterList.clear();

        // No server items: one row is built per entry in R.array.parts. The codes and types come
        // from the same index in the other two arrays, and isCheck starts at 0.
        if (len == 0) {
            items = getResources().getStringArray(R.array.parts);
            item_codes = getResources().getStringArray(R.array.part_code);
            item_types = getResources().getIntArray(R.array.part_type);
            try {
                for (int i = 0; i < items.length; i++) {
                    JSONObject item = new JSONObject()
                            .put("viewtype", "check_item")
                            .put("viewid", R.layout.m_mgmtcar_panel_item_check)
                            .put("isTail", false)
                            .put("title", items[i])
                            .put("code", item_codes[i])
                            .put("type", item_types[i])
                            .put("isCheck", 0);

                    _contentsAdapterList.add(buildItemWithSrcView(item));
                }

                // Both branches finish with one tail row, which has isTail true and an empty code.
                // onAfterListItemViewInflated shows it without a delete icon or divider.
                JSONObject item = new JSONObject()
                        .put("viewtype", "check_item")
                        .put("viewid", R.layout.m_mgmtcar_panel_item_check)
                        .put("isTail", true)
                        .put("title", getResources().getString(R.string.mgmt_part_user_define))
                        .put("code", "");

                _contentsAdapterList.add(buildItemWithSrcView(item));


            } catch (Exception e) {
                // An exception here is only printed. Rows added before it remain in the list.
                e.printStackTrace();
            }
        } else {
            try {
                // Each server item maps vitemname, vitemcode, vitemtype, user_life (0 when absent)
                // and ischecked onto the same row keys that the resource branch uses.
                if (jarr.length() > 0) {
                    for (int i = 0; i < jarr.length(); i++) {
                        jobj = jarr.getJSONObject(i);
                        JSONObject item = new JSONObject()
                                .put("viewtype","check_item")
                                .put("viewid",R.layout.m_mgmtcar_panel_item_check)
                                .put("isTail", false)
                                .put("title",jobj.get("vitemname"))
                                .put("code",jobj.get("vitemcode"))
                                .put("type", jobj.getInt("vitemtype"))
                                .put("user_life", jobj.optLong("user_life"))
                                .put("isCheck",jobj.getInt("ischecked"));
                        _contentsAdapterList.add(buildItemWithSrcView(item));
                    }
                }
                JSONObject item = new JSONObject()
                        .put("viewtype","check_item")
                        .put("viewid", R.layout.m_mgmtcar_panel_item_check)
                        .put("isTail", true)
                        .put("title",getResources().getString(R.string.mgmt_part_user_define))
                        .put("code","");
                _contentsAdapterList.add(buildItemWithSrcView(item));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        cancelSafeLoadingDialog();
    }

    /**
     * Uses "name" as the row tag, or "" when the config has none. The view id comes from the
     * config's "viewid".
     */
    private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject modifiedViewProps) throws JSONException {
        String tagstring = (modifiedViewProps.has("name")) ? modifiedViewProps.getString("name") : "";
        return new FreeJSonFormListAdapter.Item(modifiedViewProps.getInt("viewid"), tagstring, modifiedViewProps, getValueConverter());
    }

    /**
     * Binds a row by its "viewtype". Configs without that key count as "none" and are left as
     * inflated.
     */
    public void onAfterListItemViewInflated(View container, View modview, JSONObject config, int position) throws JSONException {
        String viewtype = (config.has("viewtype")) ? config.getString("viewtype") : "none";

        if (viewtype.equals("top")) {
            // top rows need no binding
        } else if (viewtype.equals("src")) {
            TextView tvTitle = (TextView) modview.findViewById(R.id.title);
            if (tvTitle != null && config.has("title")) {
                tvTitle.setText(config.getString("title"));
            }
            TextView tvValue = (TextView) modview.findViewById(R.id.desc);
            if (tvValue != null) {
                // "src" rows show the whole config as JSON indented by 4 spaces.
                tvValue.setText(config.toString(4));
            }
        } else if (viewtype.equals("check_item")) {
            TextView tvTitle = (TextView) modview.findViewById(R.id.textview_title);
            ImageView img_delete = (ImageView) modview.findViewById(R.id.img_delete);
            LinearLayout linear_delete = (LinearLayout) modview.findViewById(R.id.linear_delete);
            final String tempName = config.getString("title");
            tvTitle.setText(tempName);

            // A non-empty code marks a built-in item, which gets no delete icon. User-added items
            // are created with vitemcode "" by _task_add, so they fall to the else branch.
            if (!config.getString("code").equalsIgnoreCase("")) {
                img_delete.setVisibility(View.GONE);
            } else {
                // Of the empty-code rows, only the tail row hides both the delete icon and the
                // divider.
                if (config.getBoolean("isTail")) {
                    img_delete.setVisibility(View.GONE);
                    LinearLayout line = (LinearLayout) modview.findViewById(R.id.linear_divider);
                    line.setVisibility(View.GONE);
                } else {
                    // Only user-defined rows get a delete handler. It captures this row's title
                    // for the confirmation dialog.
                    img_delete.setVisibility(View.VISIBLE);
                    linear_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDeleteItem(tempName);
                        }
                    });
                }
            }
        }
    }

    public void onReleaseListItemView(View container, View modview, JSONObject config) throws JSONException {

    }

    /**
     * Stores the title before showing the dialog, because _task_delete reads _deleteItemName when
     * it runs.
     */
    private void onDeleteItem(String title) {
        _deleteItemName = title;

        AlertDialog dlg = new AlertDialog.Builder(_this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(getString(R.string.mgmt_check_delete_confirm))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming queues the delete on the support thread; cancelling does
                        // nothing.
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

    /**
     * Runs on the support thread. It deletes the item on the server by name, then removes the
     * matching vitemstatus rows for the current vehicle uid from local storage.
     */
    public Runnable _task_delete = new Runnable() {
        @Override
        public void run() {

            try {
                try {
                    showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000L);

                    JSONObject requestBody = new JSONObject();

                    JSONObject requestParams = new JSONObject()
                            .put("usersession", _geniesessionID)
                            .put("vehicleid", _vehicleID)
                            .put("vitemname",_deleteItemName);

                    requestBody.put("reqid", "vitem_check_delete")
                            .put("params", requestParams);

                    GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, requestBody);
                    // The local delete runs only if the server call returned without throwing,
                    // because an exception skips to finally.
                    CarCloudAppSupporter.runSQLUpdate(getIService(), "delete FROM vitemstatus where vitemname=? and vehicleuid=?"
                            , new String[]{_deleteItemName, Integer.toString(getIService().getCfgIntProperty("@vehicleuid"))});
                } finally {
                    // The finally block closes the loading dialog and reloads the list whether or
                    // not the delete succeeded. Any exception then reaches the outer catch, which
                    // shows the failure alert.
                    cancelSafeLoadingDialog();
                    refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
            }
        }
    };

    /**
     * Builds the custom-item dialog with a name field, a life field and a life-type spinner. The
     * field values are read only when the confirm button is pressed.
     */
    private void addNewPart() {

        final ScrollView dlg_view = (ScrollView) View.inflate(this, R.layout.fragpanel_instrument_add_userpart, null);
        TextView text_view = (TextView) dlg_view.findViewById(R.id.textview);
        if (text_view != null) {
            text_view.setText(getResources().getString(R.string.mgmt_part_name));
        }

        TextView text_view2 = (TextView) dlg_view.findViewById(R.id.textview2);
        if (text_view2 != null) {
            text_view2.setText(getResources().getString(R.string.mgmt_change_life_type));
        }

        EditText edt_name = (EditText) dlg_view.findViewById(R.id.edittext);
        edt_name.setText("");
        // Kept in a field so the spinner listener can change the unit label.
        txt_unit = (TextView) dlg_view.findViewById(R.id.txt_unit);
        Spinner spinner = (Spinner) dlg_view.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.part_life_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Spinner position 0 shows the kilometre unit and position 1 shows the month unit.
                // The same position is later sent as user_life_type.
                if(position == 0){
                    txt_unit.setText(getResources().getString(R.string.kilometer));
                }else if(position==1){
                    txt_unit.setText(getResources().getString(R.string.month_unit));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        final AlertDialog dlg = new AlertDialog.Builder(_this)
                .setTitle(getResources().getString(R.string.mgmt_check_add))
                .setCancelable(false)
                .setView(dlg_view)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;

                        EditText edt_name = (EditText) alert.findViewById(R.id.edittext);
                        String input_name = edt_name.getText().toString().trim();

                        EditText edt_life = (EditText) alert.findViewById(R.id.edit_life);
                        String input_life = edt_life.getText().toString().trim();

                        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);

                        Spinner spinner = (Spinner) alert.findViewById(R.id.spinner);
                        // Stores the spinner index, so 0 means distance-based and 1 means
                        // month-based life.
                        _type = spinner.getSelectedItemPosition();


                        // An empty name or life after trimming shows a notice and queues nothing.
                        // The dialog still closes, so the user has to reopen it.
                        if (input_name.length() == 0 || input_life.length() == 0) {

                            AppUtils.showDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_notallow_emptyname));
                        } else {


                            _newItemName = input_name;
                            // Parses the trimmed life text, so "5000" becomes 5000L, before
                            // _task_add reads it on the support thread.
                            _newItemLife = Long.valueOf(input_life);
                            _supportHandler.post(_task_add);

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

    TextView txt_unit= null;

    /**
     * Runs on the support thread. It sends "vitem_check_add" with an empty vitemcode, which makes
     * the new row deletable once the list reloads.
     */
    public Runnable _task_add = new Runnable() {
        @Override
        public void run() {

            try {
                try {
                    showSafeLoadingDialog(getString(R.string.alarmdlg_onRequestData), 1000L);

                    String itemname = _newItemName;


                    JSONObject requestBody = new JSONObject();

                    JSONObject requestParams = new JSONObject()
                            .put("usersession", _geniesessionID)
                            .put("vehicleid", _vehicleID)
                            .put("vitemname",itemname)
                            .put("vitemcode","")
                            .put("user_life_type", _type)
                            .put("user_life", _newItemLife);

                    requestBody.put("reqid", "vitem_check_add")
                            .put("params", requestParams);

                    GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, requestBody);
                } finally {
                    cancelSafeLoadingDialog();
                    refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_failtoupdate));
            }
        }
    };



    /**
     * Passes the row's name, code, type and user_life, along with a formatted mileage, to the
     * detail screen with request code 100.
     */
    private void goToDetailAddActivity(JSONObject config) {

        String name = "";
        long count_mile = Long.valueOf(_mileage);

        // Integer division turns the raw mileage into thousands. For example, "12345678" becomes
        // 12345, which is formatted as "12,345".
        count_mile = count_mile/1000;

        Intent intent = new Intent(_this, ScrMgmtInstrumentDetailAddActivity.class);

        try {

            name = config.getString("title");
            intent.putExtra("name",name);
            intent.putExtra("vcode", config.getString("code"));
            intent.putExtra("mileage", _decimalFormat.format(count_mile));
            // If the config lacks a key, the JSONException is printed and the remaining extras are
            // not set. The detail screen still starts.
            intent.putExtra("type", config.getInt("type"));
            // optLong gives 0 for rows without user_life, which includes resource-built rows.
            intent.putExtra("user_life", config.optLong("user_life"));
            intent.putExtra("showtype",0);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        startActivityForResult(intent, 100);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 is handled, and this screen finishes whether or not the detail
        // screen returned data.
        if (requestCode == 100) {
            if (data != null) {
                String name = data.getStringExtra("name");

                Intent intent = new Intent();
                intent.putExtra("add", name);
                // Returns the chosen name under "add" with RESULT_CANCELED as the result code.
                setResult(RESULT_CANCELED, intent);

            }

            finish();

        }
    }



}
