/*
 * Lets the user pick a nearby Bluetooth device from a live scan, then asks a remote service to
 * connect to it, and on success opens a vehicle registration screen. Discovery broadcasts feed
 * onBTDeviceFound, which keeps the visible rows in _contentsList after the header rows that end at
 * _topIndex, plus a JSON copy in _btDeviceList that survives instance-state saves. Item clicks
 * toggle a single "selected" flag, and the bottom bar switches between searching, research and
 * next modes to match. Choosing next runs onConfirmDevice on _supportHandler, which polls flags
 * set by onReceiveCZRemoteMsg and posts most dialog changes back through _ownerHandler. Discovery
 * is cancelled in onPause and onDestroy, and the receiver is registered again in onResume.
 */
package com.miletec.carcloud.fp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigModifyDeviceDiscovery2Activity extends
        ScrConfigCommonActivity {
    private static final boolean ENABLE_TRACE = false;
    private BluetoothAdapter _bluetoothAdapter;
    /**
     * Weakest signal accepted, in dBm. The receiver drops devices below it, so a device at -101 is
     * skipped and one at -100 is kept.
     */
    final int RSSI_ALLOWED_MIN_STRENGTH = -100;
    /**
     * Seconds left in the connection wait. The worker writes it and posted runnables read it for
     * the dialog text; it runs from 29 down to 0.
     */
    int _timeoutCntSec;
    /**
     * Index of the first device row, equal to the number of header rows (2) once
     * onRequestUpdateContents has built them. Every scan, clear and selection loop starts here, so
     * headers are never treated as devices; zero means the headers are not built yet.
     */
    private int _topIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableSupportHandler();
        _czUIHelper.setManualServiceStart(true);

        // Restores the scanned list saved under "btdevlist". A parse failure or a missing saved
        // state leaves the list null, which onResumeOnCZRemote treats as the cue to start a fresh
        // scan.
        if (savedInstanceState != null) {
            try {
                _btDeviceList = new JSONArray(savedInstanceState.getString("btdevlist"));
            } catch (Exception e) {
                e.printStackTrace();
                _btDeviceList = null;
            }
        } else _btDeviceList = null;

        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        _bluetoothAdapter = btManager.getAdapter();

        // The receiver is registered once per action here; onResume unregisters it and registers
        // it again with one combined filter.
        IntentFilter f = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(_btBroadcastReceiver, f);

        f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(_btBroadcastReceiver, f);
        f = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(_btBroadcastReceiver, f);

        // Progress dialog shared by connection attempts. onConfirmDevice makes it non-cancelable
        // while an attempt runs; the cancel listener here does nothing.
        _progress_dialog = new ProgressDialog(this);
        _progress_dialog.setIndeterminate(true);
        _progress_dialog.setCancelable(true);
        _progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        _bottomBtnLayout = findViewById(R.id.layout_bottombtn);
        _bottomBtnTextView = (TextView) _bottomBtnLayout.findViewById(R.id.textview_bottombtn);
        _bottomProgressbar = (ProgressBar) _bottomBtnLayout.findViewById(R.id.pgbar_bottom);
        PullDownListView list = (PullDownListView)findViewById(android.R.id.list);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)list.getLayoutParams();
        // Converts 50 dp to pixels for the current density (150 px at density 3.0) and reserves
        // that space below the list.
        params.setMargins(0,0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    FreeJSonFormListAdapter.Item prevSelItem = selectedItem();

                    // Clears the flag on every device row first, so at most one row is selected
                    // afterwards.
                    for (int i = _topIndex;i<_contentsList.size();i++) {
                        FreeJSonFormListAdapter.Item it = _contentsList.get(i);
                        it.getPropObj().put("selected", false);
                    }

                    FreeJSonFormListAdapter.Item selectedItem = (FreeJSonFormListAdapter.Item) parent.getAdapter().getItem(position);
                    // Clicking a new row selects it, stops scanning and offers Next. Clicking the
                    // row that is already selected toggles it off and offers a rescan.
                    if (prevSelItem != selectedItem) {
                        selectedItem.getPropObj().put("selected", true);
                        _contentsAdapterList.notifyDataSetChanged();
                        // Cancelling also sets isDone, so a stray discovery-started broadcast will
                        // not wipe the list and its selection.
                        onRequestCancelDiscovery();
                        changeBottomBtnToNext();

                    }
                    else
                    {
                        selectedItem.getPropObj().put("selected", false);
                        _contentsAdapterList.notifyDataSetChanged();
                        changeBottomBtnToResearch();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the first device row whose prop object has selected=true, or null if there is none.
     * The scan starts at _topIndex, so header rows never count.
     */
    protected FreeJSonFormListAdapter.Item selectedItem()
    {
        for (int i = _topIndex;i<_contentsList.size();i++) {
            FreeJSonFormListAdapter.Item it = _contentsList.get(i);
            JSONObject propObj = it.getPropObj();
            if (propObj.optBoolean("selected",false))return it;
        }
        return null;
    }

    /**
     * Searching mode shows the spinner and removes the click handler, so the bar cannot be pressed
     * during a scan.
     */
    protected void changeBottomBtnToSearching()
    {
        if (_bottomBtnLayout.getVisibility() != View.VISIBLE)
            _bottomBtnLayout.setVisibility(View.VISIBLE);
        _bottomBtnTextView.setText(getString(R.string.searching));
        _bottomBtnLayout.setOnClickListener(null);
        _bottomProgressbar.setVisibility(View.VISIBLE);

    }

    /**
     * Research mode cancels any running scan and then starts a new one; the start itself is
     * delayed 500 ms in onRequestStartDiscovery.
     */
    protected void changeBottomBtnToResearch()
    {
        if (_bottomBtnLayout.getVisibility() != View.VISIBLE)
            _bottomBtnLayout.setVisibility(View.VISIBLE);
        _bottomBtnTextView.setText(getString(R.string.research));
        _bottomProgressbar.setVisibility(View.GONE);
        _bottomBtnLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRequestCancelDiscovery();
                        onRequestStartDiscovery();
                    }
                }
        );
    }

    /**
     * Next mode runs onConfirmDevice for the currently selected row when the bar is pressed.
     */
    protected void changeBottomBtnToNext()
    {
        if (_bottomBtnLayout.getVisibility() != View.VISIBLE)
            _bottomBtnLayout.setVisibility(View.VISIBLE);
        _bottomBtnTextView.setText(getString(R.string.next));
        _bottomProgressbar.setVisibility(View.GONE);
        _bottomBtnLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirmDevice();
                    }
                }
        );
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.cfg_menuname_recfg_device);
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);
        notifyContentsUpdated();

        ArrayList<String> permCheckList = new ArrayList<String>();

        // READ_PHONE_STATE is asked for below API 30 and READ_PHONE_NUMBERS from 30 on; the phone
        // number read below needs one of them.
        if (Build.VERSION.SDK_INT < 30) {
            if (ContextCompat.checkSelfPermission(_this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                permCheckList.add(Manifest.permission.READ_PHONE_STATE);
        } else {
            if (ContextCompat.checkSelfPermission(_this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)
                permCheckList.add(Manifest.permission.READ_PHONE_NUMBERS);
        }

        if (ContextCompat.checkSelfPermission(_this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permCheckList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Fine location from API 26, background location and BLUETOOTH_ADMIN from 29, and
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT from 31 are added only at those levels. Each check
        // adds a permission only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= 26 && ContextCompat.checkSelfPermission(_this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permCheckList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(_this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permCheckList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            if (ContextCompat.checkSelfPermission(_this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                permCheckList.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(_this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                permCheckList.add(Manifest.permission.BLUETOOTH_SCAN);

            if (ContextCompat.checkSelfPermission(_this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                permCheckList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // When the helper returns false, each missing permission is logged and the method returns
        // before the service request and before any scan. Nothing here retries, so the flow
        // continues only on a later call.
        if (!AppHelper.checkPermissionsAndOpenDialogActivity(permCheckList,_this, 1)) {
            for (int i=0;i<permCheckList.size();i++)
                Log.e(TAG,"you dont have PERMISSION:"+permCheckList.get(i));
            return;
        }

        try {
            // The service request and the phone-number read share one try. A failure in the
            // request therefore also skips the number, which leaves _phoneNumber null and the
            // unlock dialog without a prefill.
            service.requestService(2,null);
            _phoneNumber = ((TelephonyManager)_this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A null list means no scan results are held yet.
        if (_btDeviceList == null) {
            // With Bluetooth off, the alert's runnable finishes the activity instead of scanning.
            if (!AppUtils.isTurnedOnBluetooth(_this)) {
                AppUtils.showDialog(
                        _this, getString(R.string.cfg_modifydevicediscovery_dlgtitle_alarm),
                        getString(R.string.cfg_modifydevicediscovery_dlgcontents_offbluetooth),
                        new Runnable() {
                            @Override
                            public void run() {
                                ScrConfigModifyDeviceDiscovery2Activity.this.finish();
                            }
                        }
                );
            } else {
                // Cancel comes before start, so a scan that is already running is restarted from
                // scratch.
                onRequestCancelDiscovery();
                onRequestStartDiscovery();
            }
        }
        else
        {
            // A list that is already held, whether restored or kept from an earlier resume, stays
            // as it is; only the bottom bar is set to match the selection.
            if (selectedItem() != null) {
                changeBottomBtnToNext();
            }
            else {
                changeBottomBtnToResearch();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outSt)
    {
        try {
            if (_btDeviceList != null) {
                outSt.putString("btdevlist",_btDeviceList.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outSt);
    }

    @Override
    protected void onRequestUpdateContents(
            ArrayList<FreeJSonFormListAdapter.Item> out_contents_list) {
        try {
            // Headers are added only when the out list is empty, and _topIndex is then set to
            // their count, 2.
            if (out_contents_list.size() == 0) {
                out_contents_list.add(buildListItem(new JSONObject().put("viewtype", "title").put(
                        "viewid",
                        R.layout.cfgpanel_category
                ).put("title", "장치 선택")));

                out_contents_list
                        .add(buildListItem(new JSONObject()
                                .put("viewtype", "item")
                                .put("viewid", R.layout.cfgpanel_item)
                                .put("title", "cruz 또는 intensive 또는 mg# 으로 시작하는 블루투스 장치를 선택하여주세요.")
                                .put("enable_click", false)
                                .put("enable_description", false)
                                .put("enable_headicon", false)
                                .put("enable_status", false)
                                .put("hide_bottomline",true)
                                ));

                _topIndex = out_contents_list.size();
            }


            // Trims _contentsList back to the header rows before device rows are added again from
            // _btDeviceList; for example, size 7 with _topIndex 2 removes five rows. The trim is
            // skipped while _topIndex is 0, so nothing is removed before headers exist.
            while (_topIndex !=0 && _contentsList.size() > _topIndex)
            {
                _contentsList.remove(_contentsList.size() - 1);
            }

            if (_btDeviceList != null)
            {
                // Each saved object becomes a row again. An entry that is not a JSON object
                // throws, which stops the remaining entries and is caught below.
                for (int i=0;i<_btDeviceList.length();i++)
                {
                    out_contents_list.add(buildListItem(_btDeviceList.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onAfterListItemViewInflated(View sender, View viewPanel,
                                               JSONObject propObj, int position) throws JSONException {
        if (super.onAfterListItemViewInflated(sender, viewPanel, propObj,
                position))
            return true;
        int id = propObj.optInt("viewid");

        if (id == R.layout.cfgpanel_textview_more_text) {
            ((TextView) viewPanel.findViewById(R.id.textview)).setText(propObj
                    .optString("text", "(msg)"));
            return true;
        } else if (id == R.layout.cfgpanel_textview) {
            ((TextView) viewPanel.findViewById(R.id.textview)).setText(propObj
                    .optString("text", "(msg)"));
            return true;
        } else if (id == R.layout.cfg_panel_listitem_selectable_device) {
            TextView tv1 = (TextView) viewPanel.findViewById(R.id.title);
            TextView tv2 = (TextView) viewPanel
                    .findViewById(R.id.description);

            // The title falls back to name and then to the noname string; the description falls
            // back to address and then to an all-zero address text.
            tv1.setText(propObj.optString("title", propObj.optString("name",getString(R.string.noname))));
            tv2.setText(propObj.optString("description", propObj.optString("address","00:00:00:00:00:00")));

            // The background follows the selected flag that the click listener toggles; selected
            // rows get the opaque gray 0xffaaaaaa.
            if (!propObj.optBoolean("selected",false))
                viewPanel.findViewById(R.id.frameview).setBackgroundColor(0x666666);
            else
                viewPanel.findViewById(R.id.frameview).setBackgroundColor(0xffaaaaaa);

            return true;
        } else
            return false;

    }

    /**
     * True after this activity cancels discovery, and false once a start it requested has run. The
     * STARTED broadcast clears the list only while it is false.
     */
    boolean isDone = false;
    @Override
    public void onResume() {
        super.onResume();
        try {
            unregisterReceiver(_btBroadcastReceiver);
        } catch (Exception ex) {
        }
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(_btBroadcastReceiver, f);
    }

    @Override
    public void onPause() {
        try {
            unregisterReceiver(_btBroadcastReceiver);
        } catch (Exception ex) {
        }

        _bluetoothAdapter.cancelDiscovery();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(_btBroadcastReceiver);
        } catch (Exception ex) {
        }

        _bluetoothAdapter.cancelDiscovery();

        if (_btDeviceList != null) {
            while (_btDeviceList.length() > 0) {
                _btDeviceList.remove(0);
            }
        }
        _btDeviceList = null;
        _bluetoothAdapter = null;
        super.onDestroy();
    }

    /**
     * startDiscovery runs on _ownerHandler 500 ms after the call, so it comes after any cancel
     * issued just before. isDone becomes false only if startDiscovery does not throw.
     */
    private void onRequestStartDiscovery() {

        _ownerHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _bluetoothAdapter.startDiscovery();
                            Log.e(TAG,"start discovery");
                            isDone = false;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                },
                500
        );


    }
    /**
     * Cancels right away and marks isDone, so any STARTED broadcast leaves the list alone until a
     * new start runs.
     */
    private void onRequestCancelDiscovery() {
        Log.e(TAG,"cancel discovery");
        _bluetoothAdapter.cancelDiscovery();
        isDone = true;

    }

    /**
     * Empties _btDeviceList in place rather than replacing it; in the receiver this is followed by
     * notifyContentsUpdated.
     */
    private void onRequestClearBTList() {
        if (_btDeviceList != null) {
            while (_btDeviceList.length() > 0) {
                _btDeviceList.remove(0);
            }

        }

    }

    /**
     * Merges one discovery result by address. A known address only gets its name and title
     * refreshed; a new one gets a row in _contentsList and the same JSON object in _btDeviceList.
     */
    private void onBTDeviceFound(BluetoothDevice btDevice) {
        String devName = btDevice.getName();
        String devAddr = btDevice.getAddress();
        int state = btDevice.getBondState();

        boolean newEntry = true;

        // Duplicates are matched by address among device rows only, so a device reported twice in
        // one scan keeps a single row.
        for (int i=_topIndex;i<_contentsList.size();i++)
        {
            FreeJSonFormListAdapter.Item it = _contentsList.get(i);
            JSONObject jo = it.getPropObj();
            if (jo.optString("address","").equals(devAddr))
            {
                try {
                    jo.put("name",devName).put("title",devName);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                newEntry = false;
                break;
            }
        }

        if (newEntry) {
            try {
                // A null name is replaced by the noname string before it is stored, so name and
                // title are never null in new rows.
                if (devName == null) devName = getString(R.string.noname);
                // contype holds the btTypeCode string that is later sent in the connect request;
                // paired records the bond state at discovery time.
                JSONObject jobj = new JSONObject().put("viewid",
                                R.layout.cfg_panel_listitem_selectable_device)
                        .put("viewtype", "item")
                        .put("name",devName)
                        .put("contype",btTypeCode(btDevice.getType()))
                        .put("address",devAddr)
                        .put("paired",state == BluetoothDevice.BOND_BONDED)
                        .put("title", devName)
                        .put("description", devAddr)
                        .put("enable_description", true)
                        .put("enable_headicon", false)
                        .put("enable_status", false)
                        ;
                _contentsList
                        .add(
                                buildListItem(jobj));
                // The list is created on the first new device when it starts out null.
                if (_btDeviceList == null) {
                    _btDeviceList = new JSONArray();
                }
                _btDeviceList.put(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter is notified only when a row was added.
            _contentsAdapterList.notifyDataSetChanged();
        }
    }

    /**
     * Maps the platform device type to the code used in the connect request. Any other value, such
     * as DEVICE_TYPE_UNKNOWN, falls back to "btcls".
     */
    private String btTypeCode(int ncode)
    {
        switch (ncode)
        {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "btcls";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "btdual";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "ble";
            default:
                return "btcls";
        }
    }

    private ProgressDialog _progress_dialog;
    /**
     * Runs on the main thread for each registered action and branches on the action string.
     */
    private final BroadcastReceiver _btBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.w(TAG, "actiion recived: " + action);
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice btDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI defaults to Short.MIN_VALUE (-32768), which always fails the -100
                // threshold, so such results are dropped along with nameless ones.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                String type = btTypeCode(btDevice.getType());
                String name = btDevice.getName();

                if (name ==null || rssi < RSSI_ALLOWED_MIN_STRENGTH)
                {
                    Log.w(TAG,
                            "name null or rssi low , BT_DEVICE=" +
                                    btDevice.getAddress() + "/"+type+"/name="+ btDevice.getName()+"/"
                                    + (btDevice.getBondState() != BluetoothDevice.BOND_BONDED
                                    ? "(Not Paired)" : "(Paired)")
                                    + "rssi:"+rssi
                    );
                    return;
                }

                Log.w(TAG,
                        "BT_DEVICE=" +
                                btDevice.getAddress() + "/"+type+"/"+ btDevice.getName()+"/"
                                + (btDevice.getBondState() != BluetoothDevice.BOND_BONDED
                                ? "(Not Paired)" : "(Paired)")
                                + "rssi:"+rssi
                        );

                onBTDeviceFound(btDevice);

            } else if (action
                    .equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // When a scan ends with nothing selected, the bar offers a rescan; with a
                // selection it keeps Next.
                if (selectedItem() == null)
                    changeBottomBtnToResearch();
            } else if (action
                    .equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // Only a scan this activity started (isDone false) clears the old results and
                // shows the searching bar.
                if (!isDone)
                {
                    changeBottomBtnToSearching();
                    onRequestClearBTList();
                    notifyContentsUpdated();
                }
            }
        }

    };

    /**
     * onReceiveCZRemoteMsg writes the _monitor_ fields and the onConfirmDevice worker polls them;
     * onConfirmDevice resets them before each attempt.
     */
    private int _monitor_commError = 0;
    private boolean _monitor_devConnectingFinished;
    private boolean _monitor_devAccessOK;
    private boolean _monitor_devConnected;
    private boolean _deviceAccessed = false;
    private JSONArray _btDeviceList = null;
    /**
     * Starts as "*0000", is replaced by the user's entry from the unlock dialog, and is sent as
     * the third field of the connect request.
     */
    private String _unlockCode = "*0000";
    /**
     * The line number read in onResumeOnCZRemote; it is used only to prefill the unlock dialog.
     */
    private String _phoneNumber = null;
    private View _bottomBtnLayout = null;
    private TextView _bottomBtnTextView = null;
    private ProgressBar _bottomProgressbar = null;
    @Override
    public void onReceiveCZRemoteMsg(int what, String descr) {
        super.onReceiveCZRemoteMsg(what, descr);
        switch (what) {
            case 1:
                _monitor_devConnected = true; // when device connected;
                break;
            case 4:
                Log.d(TAG, "try to connect");
                break;
            case 5:
                _monitor_devConnectingFinished = true;
                Log.d(TAG, "dev connectign finished");
                break;
            case 103:
                _monitor_devAccessOK = true;
                break;
            case 105:
            case 106:
                Log.d(TAG, "comm notify:" + what);
                _monitor_commError = what;
                break;
            case 2:
                _monitor_devConnected = false;
        }
    }

    /**
     * Connects to the selected device through the remote service and, on success, opens the
     * vehicle registration screen with any vcodeset found. The dialog is shown on the calling
     * thread; the wait runs in a runnable on _supportHandler, which sleeps in steps and posts its
     * dialog text changes to _ownerHandler.
     */
    private void onConfirmDevice() {
        _progress_dialog.setMessage("연결중 입니다. 30");
        _progress_dialog.setCancelable(false);
        _progress_dialog.show();

        // Flags are reset before the request, so values left from an earlier attempt cannot end
        // the wait loops early.
        _monitor_devConnected = false;
        _monitor_devConnectingFinished = false;
        _monitor_devAccessOK = false;
        _monitor_commError = 0;
        _supportHandler.post(new Runnable() {
            @Override
            public void run() {
                ICruzplusService service = getIService();
                // Without a service or a selected row, the attempt ends at once and the dialog is
                // cancelled on _ownerHandler.
                if (service == null) {
                    postCancelProgress();
                    return;
                }
                FreeJSonFormListAdapter.Item it = selectedItem();
                if (it == null) {
                    postCancelProgress();
                    return;
                }
                String devBTAddress = null;
                String contype = null;
                JSONObject propObj = it.getPropObj();
                devBTAddress = propObj.optString("address");
                // contype defaults to "ble" when the row lacks it.
                contype = propObj.optString("contype", "ble");

                try {
                    // A network type of -1 aborts the attempt. The message is shown for 4 s, the
                    // dialog is closed from this runnable, and the finally block still posts one
                    // more cancel.
                    if (AppHelper.getActiveNetworkType(_this) == -1) {
                        _ownerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _progress_dialog.setMessage("데이터 네트워크가 꺼져 있습니다.최초 셋업을 위해 서버와의 연결이 필요합니다. \n핫스팟,와이파이,또는 모바일 네트워크 등을 통해 데이터 네트워크를 켜주세요");
                            }
                        });
                        try {
                            Thread.sleep(4000);
                        } catch (Exception ex) {

                        }
                        try {
                            _progress_dialog.cancel();
                            _progress_dialog.dismiss();
                        } catch (Exception ex) {

                        }
                        return;
                    }
                    // the unlock code is masked in the log
                    final String STR_REQSERV = String.format("REQSERV_START:temp@3|" + devBTAddress + "|" + "****" + "contype:%s", contype);
                    Log.e(TAG, STR_REQSERV);
                    // vehicleid is read before connecting; a null value later decides whether the
                    // fvwork lookup runs.
                    String vehicleId = service.getSyncedServerStringProperty("vehicle", "vehicleid");
                    // The request payload joins four fields with '|': a fixed prefix, the device
                    // address, the unlock code and contype.
                    service.requestService(1,
                            "temp@3|" + devBTAddress + "|" + _unlockCode + "|" + contype);

                    _timeoutCntSec = 30;
                    int i = 0;

                    // Phase one makes up to 30 one-second waits until the device connects or
                    // connecting finishes. The dialog counter shows 29 after the first second and
                    // 0 after the thirtieth.
                    for (i = 0; i < 30; i++) {
                        if (_monitor_devConnectingFinished) break;
                        if (_monitor_devConnected) break;
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                        _timeoutCntSec = 29 - i;
                        _ownerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _progress_dialog.setMessage(String.format("%s %d", getString(R.string.cfg_modifydevice_connecting),
                                        _timeoutCntSec));
                            }
                        });
                    }
                    if (_monitor_devConnected) {
                        _ownerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _progress_dialog.setMessage(getString(R.string.devconnecting_processing_syncing));
                            }
                        });
                        // Phase two reuses i, so both phases share one 30 s budget: connecting
                        // after 10 waits leaves 20 waits for access OK. The dialog text is not
                        // updated in this loop.
                        for (; i < 30; i++) {
                            if (_monitor_devConnectingFinished) break;
                            if (_monitor_devAccessOK) break;
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                            }
                            _timeoutCntSec = 29 - i;
                        }
                    }
                    // Success needs access OK; connecting finished without it falls through to the
                    // failure branch.
                    if (_monitor_devAccessOK) {
                        JSONObject vcodeSet = null;
                        // The fvwork lookup runs only when no vehicle id has been synced yet.
                        if (vehicleId == null) {
                            long lastTime = System.currentTimeMillis();

                            _ownerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _progress_dialog.setMessage("차량 확인중 입니다.");
                                }
                            });
                            try {
                                int result = 0;
                                int resultVal = 0;
                                // done is zeroed first so a stale result from an earlier run is
                                // not taken as this run's. The backend call gets a 3000 ms invoke
                                // timeout, and done is then polled every 100 ms for up to 5 s.
                                service.setStaIntProperty("fvwork.done", 0);
                                CarCloudAppSupporter.runBackendAppFun(service, "fvwork", new JSONObject().put("invoke_timeout", 3000));
                                result = service.getStaIntProperty("fvwork.done");

                                long waitStart = System.currentTimeMillis();
                                while (System.currentTimeMillis() - waitStart < 5000) {
                                    if (result != 0) break;
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception ex) {
                                    }
                                    result = service.getStaIntProperty("fvwork.done");
                                }

                                resultVal = service.getStaIntProperty("fvwork.resultval");
                                // Only done 1 with resultval 0 counts as success; resultdata is
                                // then parsed as JSON and its vcodeset object kept if present. Any
                                // exception leaves vcodeSet null, and the flow carries on without
                                // it.
                                if (result == 1 && resultVal == 0) {
                                    String fvr = service.getStaStringProperty("fvwork.resultdata");
                                    if (fvr != null) {
                                        JSONObject jFwRet = new JSONObject(fvr);
                                        if (jFwRet.has("vcodeset"))
                                            vcodeSet = jFwRet.optJSONObject("vcodeset");

                                    }

                                }

                            } catch (Exception ex) {
                            }
                            // Pads a quick lookup to about one second from the start of this step:
                            // with 300 ms elapsed, it sleeps 700 ms more.
                            if (System.currentTimeMillis() - lastTime < 1200) {
                                try {
                                    Thread.sleep(1000 - (System.currentTimeMillis() - lastTime));
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // The synced message is shown for 1 s before the next screen starts.
                        _ownerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _progress_dialog.setMessage(getString(R.string.devconnecting_processing_synced));
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }

                        // vcodeSet is assigned more than once, so an anonymous class cannot
                        // capture it; ExRunnable carries it as the param instead. The intent gets
                        // vcodeset as JSON text only when it is present.
                        _ownerHandler.post(new ExRunnable<JSONObject>(vcodeSet) {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), ScrConfigModifyDeviceRegVehicle2Activity.class);
                                if (getParam() != null) {
                                    intent.putExtra("vcodeset", getParam().toString());
                                }
                                startActivity(intent);

                            }
                        });
                    } else {
                        // Comm error 106 opens the unlock-code dialog, whose confirm button
                        // retries onConfirmDevice. Any other failure shows the retry message for
                        // 1.5 s.
                        if (_monitor_commError == 106) {
                            _ownerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    procOpenUnlockCodeDialog();
                                }
                            });
                        } else {
                            _ownerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _progress_dialog.setMessage(getString(R.string.devconnecting_processing_failtoconnected_and_retry));
                                }
                            });
                            try {
                                Thread.sleep(1500);
                            } catch (Exception ex) {
                            }
                        }
                        // Every failure ends with requestService(2, null), the same call
                        // onResumeOnCZRemote makes, and any error from it is ignored.
                        try {
                            getIService().requestService(2, null);
                        } catch (Exception ex) {

                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    _ownerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _progress_dialog.cancel();
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels the dialog on _ownerHandler; the early exits that happen before the try use it.
     */
    private void postCancelProgress() {
        _ownerHandler.post(new Runnable() {
            @Override
            public void run() {
                _progress_dialog.cancel();
            }
        });
    }

    /**
     * Held in a field because the button and show listeners are created before create() returns,
     * and they look up views through it.
     */
    AlertDialog _tempDialog;

    public void procOpenUnlockCodeDialog() {

        View dialogView = LayoutInflater.from(_this).inflate(R.layout.cfg_dialog_text_input, null);


        _tempDialog = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.cfg_modifydevice_input_lockcode))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                EditText edit = (EditText) _tempDialog.findViewById(R.id.edittext);
                                // The entered text replaces _unlockCode before the retry.
                                _unlockCode = edit.getText().toString();
                                onConfirmDevice();

                            }
                        }).create();
        _tempDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // On show, the stored code is cleared to null, so only the confirm button supplies
                // the next code.
                _unlockCode = null;
                ((TextView) _tempDialog.findViewById(R.id.textview)).setText(getString(R.string.cfg_modifydevice_lock_notice));
                EditText edit = (EditText) _tempDialog.findViewById(R.id.edittext);
                // prefill with the last four digits of the phone number
                if (_phoneNumber != null && _phoneNumber.length() >= 4) {
                    // The prefill uses the last four characters of the line number when it has at
                    // least four, so "5551234" gives "1234". A shorter or null number leaves the
                    // field empty.
                    edit.setText(_phoneNumber.substring(_phoneNumber.length() - 4));
                }

            }
        });

        _tempDialog.show();
    }

}
