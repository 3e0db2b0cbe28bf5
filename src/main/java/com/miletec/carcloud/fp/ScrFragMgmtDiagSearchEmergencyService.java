/*
 * Shows a list of emergency-service contacts fetched from a server, with the user's bookmarked
 * entries placed first, and lets the user call an entry or toggle its bookmark. Loading runs on a
 * background HandlerThread created in onCreate. There, _task_loadContents fetches the server list,
 * merges it with the bookmark array kept in the service config, and posts the result to the owner
 * handler, which replaces _items and refreshes the adapter. Each row is bound by its layoutID
 * field, which also wires the call and bookmark icons. A bookmark tap flips the row's flag,
 * rewrites and saves the config array, then posts another load. The host URL is set, and the first
 * load posted, once the service interface arrives in onResumeWithIServiceInterface.
 */
package com.miletec.carcloud.fp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Relies on the base fragment for _items, _recyclerView, _recyclerEmptyView, the list adapter, the
 * owner handler and the service accessor used throughout.
 */
public class ScrFragMgmtDiagSearchEmergencyService  extends CZCommonRecyclerViewListFragment {
    private Context _context;
    private boolean _devMode = false;
    /**
     * Base address for the list request, built from the service config entry cfg.query_addr with
     * an https scheme; it stays null if reading that entry fails.
     */
    private String _hosturl;
    /**
     * At most one progress dialog is kept: each load cancels the previous one before showing a new
     * one, and onDestroy cancels whatever is left.
     */
    private ProgressDialog _progressDialog;

    /**
     * Handler on the background looper; every load and every reload after a bookmark change is
     * posted here, so network and config work stay off the UI thread.
     */
    protected Handler _supportHandler;
    protected Looper _supportHandlerLooper;

    /**
     * Phone number used by _onClickIntent. Binding overwrites it for every row that has a tel, so
     * the click handlers set it again from their own row before it is used.
     */
    private String _selectedItemTel;
    /**
     * Config key whose string value holds the bookmarked rows as a JSON array.
     */
    private static final String CFG_EMERGENCY_SERVICE_BOOKMARK = "cfg.emergencyservice.bookmark";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _context = getContext();

        // Guarded so the thread and handler are created only once per instance, even if onCreate
        // runs again while they still exist.
        if (_supportHandler == null) {
            HandlerThread handlerThread = new HandlerThread("support_handle msg (diag timeline) ",
                    Process.THREAD_PRIORITY_BACKGROUND);
            // A daemon thread does not keep the process alive; onDestroy still quits its looper
            // explicitly.
            handlerThread.setDaemon(true);
            handlerThread.start();
            _supportHandlerLooper = handlerThread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }

    @Override
    public void onDestroy() {

        try {
            if (_supportHandlerLooper != null) {
                try {
                    // Quitting the looper ends the background thread and drops any loads still
                    // queued on it.
                    _supportHandlerLooper.quit();
                } catch (Exception e) {
                    // ignore
                }
                // Both fields are cleared so a later onCreate builds a fresh thread, since the
                // null check there would otherwise keep the dead handler.
                _supportHandlerLooper = null;
                _supportHandler = null;
            }
            if(_progressDialog != null){
                AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
                _progressDialog = null;
            }

        } catch (Exception e) {
        }
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater,container,R.layout.default_recyclerview_list,savedInstanceState);
        // Spaces rows evenly. For example, with a margin of 8 px, row 0 gets 8 px above and 8 px
        // below, and each later row gets 8 px below only, so every gap, including the one above
        // the first row, is 8 px.
        _recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildLayoutPosition(view);
                if(position == 0){
                    outRect.top = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);;
                }
                else {
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                }
            }
        });
        return v;
    }


    @Override
    public void onBindContentsOnUIView(View view, JSONObject contentsItem) {

        // layoutID is the resource id stored in the row object; a missing value gives 0, which
        // matches no branch, so the view is left unbound.
        int layouID = contentsItem.optInt("layoutID", 0);
        // Category and trouble-code rows only set their text fields. The emergency-service branch
        // below is the one this screen's loader produces.
        if(layouID == R.layout.fragpanel_diag_troublecode_category){
            TextView titleText = (TextView)view.findViewById(R.id.title);
            if(titleText != null &&
                    contentsItem.has("title")){
                titleText.setText(contentsItem.optString("title"));
            }
        }
        else if(layouID == R.layout.fragpanel_diag_troublecode_item){
            TextView titleText = (TextView)view.findViewById(R.id.title);
            TextView descText = (TextView)view.findViewById(R.id.desc);
            ImageView imgView = (ImageView)view.findViewById(R.id.image);
            if(titleText != null &&
                    contentsItem.has("title")){
                titleText.setText(contentsItem.optString("title"));
            }
            if(descText != null && contentsItem.has("desc")){
                descText.setText(contentsItem.optString("desc"));
            }
        }
        else if(layouID == R.layout.fragpanel_diag_emergencyservice_item){
            TextView titleText = (TextView)view.findViewById(R.id.title);
            TextView descText = (TextView)view.findViewById(R.id.desc);
            ImageView imgView = (ImageView)view.findViewById(R.id.image);
            ImageView callicon = (ImageView)view.findViewById(R.id.callicon);
            FrameLayout bookmarkicon = (FrameLayout) view.findViewById(R.id.bookmarkicon);

            if(titleText != null &&
                    contentsItem.has("title")){
                titleText.setText(contentsItem.optString("title"));
            }
            if(descText != null && contentsItem.has("desc")){
                descText.setText(contentsItem.optString("desc"));
            }
            // The image is fetched asynchronously by DownloadImageTask into imgView, with the
            // row's itemid passed along with the URL.
            if(imgView != null && contentsItem.has("imageurl")){
                if(_devMode){
                    String urlsub = contentsItem.optString("imageurl");
                    int fileend = urlsub.indexOf(".png");
                    int length = urlsub.length();

                    String extention = urlsub.substring(0, fileend);

                    extention =  extention.concat("_small");
                    extention =  extention.concat(urlsub.substring(fileend, length));

                    DownloadImageTask downloadImageTask = new DownloadImageTask(getActivity(),
                            contentsItem.optString("itemid"), imgView, true, 0);
                    downloadImageTask.execute(urlsub);
                }
                else{
                    DownloadImageTask downloadImageTask = new DownloadImageTask(getActivity(),
                            contentsItem.optString("itemid"), imgView, true, 0);
                    downloadImageTask.execute(contentsItem.optString("imageurl"));
                }
            }
            // The click listener is set only when the row has a tel, so rows without one keep
            // whatever listener their recycled view had before.
            if(callicon != null && contentsItem.has("tel")){
                _selectedItemTel = contentsItem.optString("tel");

                callicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] permission = new String[1];
                        permission[0] = Manifest.permission.CALL_PHONE;
                        // Request code 100. When CALL_PHONE is not granted, the tap stops here
                        // and no call is offered.
                        if(!AppHelper.checkPermissionsAndOpenDialogActivity(permission, getActivity(), 100)){
                            return;
                        }
                        // The row's own tel is re-read here and again on confirm, because binding
                        // other rows overwrites the shared field in between.
                        _selectedItemTel = contentsItem.optString("tel");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // 여기서 부터는 알림창의 속성 설정
                        builder.setTitle(getString(R.string.mgmt_check_string))        // 제목 설정
                                .setMessage(getString(R.string.mgmt_check_call_confirm))        // 메세지 설정
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        _selectedItemTel = contentsItem.optString("tel");
                                        _onClickIntent();
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            }
            // The icon state follows the row's isbookmark value: 0 or missing shows the off image,
            // and any other number shows the on image.
            if(bookmarkicon != null){
                int isbookmarkInt = contentsItem.optInt("isbookmark");
                if(isbookmarkInt == 0){
                    changeBookmarkToggleView(false, bookmarkicon);
                }
                else{
                    changeBookmarkToggleView(true, bookmarkicon);
                }
                // The row object rides on the view's tag, so the click handler reads the current
                // itemid and isbookmark value from the tag rather than from variables captured at
                // bind time.
                bookmarkicon.setTag(contentsItem);
                bookmarkicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jObj = (JSONObject)v.getTag();
                        String itemid = jObj.optString("itemid");
                        int isbookmarkInt = jObj.optInt("isbookmark");

                        // The list flag is flipped first so the icon changes at once; the config
                        // array is then updated, which posts a full reload.
                        if(isbookmarkInt == 0){
                            changeBookmarkToggleOn(itemid, v);
                            addConfigBookmarkObj(jObj);
                        }
                        else{
                            changeBookmarkToggleOff(itemid, v);
                            removeConfigBookmarkObj(itemid);
                        }
                    }
                });

            }
        }
    }
    /**
     * Expects the bookmark frame to contain both the on and the off image views, and shows exactly
     * one of them. It also calls this fragment's onResume after every change, including each bind.
     */
    private void changeBookmarkToggleView(boolean ison, View bookmarkicon){
        ImageView bookmarkiconon = (ImageView)bookmarkicon.findViewById(R.id.bookmarkiconon);
        ImageView bookmarkiconoff = (ImageView)bookmarkicon.findViewById(R.id.bookmarkiconoff);
        if(ison){
            bookmarkiconon.setVisibility(View.VISIBLE);
            bookmarkiconoff.setVisibility(View.INVISIBLE);
        }
        else{
            bookmarkiconon.setVisibility(View.INVISIBLE);
            bookmarkiconoff.setVisibility(View.VISIBLE);
        }
        this.onResume();
    }
    /**
     * Sets isbookmark to 1 on the first row in _items whose itemid matches, refreshes the adapter
     * and switches the icon on. It returns false only if the JSON put fails. If no row matches,
     * the list is left unchanged but the icon still switches.
     */
    private boolean changeBookmarkToggleOn(String itemid, View bookmarkicon){
        try {
            for( int loop = 0; loop < _items.size(); loop++ ) {
                JSONObject obj = _items.get(loop);
                if(itemid.equals(obj.optString("itemid"))){
                    obj.put("isbookmark", 1);
                    _items.set(loop,obj);
                    break;
                }
            }

            // Refreshes the whole list, which rebinds every visible row from the updated flags.
            getListAdapter().notifyDataSetChanged();

            changeBookmarkToggleView(true, bookmarkicon);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Mirror of changeBookmarkToggleOn: sets isbookmark to 0 on the first matching row, refreshes
     * the list and switches the icon off.
     */
    private boolean changeBookmarkToggleOff(String itemid, View bookmarkicon){
        try {
            for( int loop = 0; loop < _items.size(); loop++ ) {
                JSONObject obj = _items.get(loop);
                if(itemid.equals(obj.optString("itemid"))){
                    obj.put("isbookmark", 0);
                    _items.set(loop,obj);
                    break;
                }
            }

            getListAdapter().notifyDataSetChanged();

            changeBookmarkToggleView(false, bookmarkicon);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Returns the config value for key parsed as a JSON array, or null when the key is not among
     * the service's config keys, the service call fails, or the value is not a JSON array.
     */
    private JSONArray getConfigBookmarkObj(String key){
        try {
            // Checks the key list first so that a key that was never stored yields null rather
            // than a read of an absent property.
            String[] cfgKeys = getCZService().getCfgPropertyKeys();
            for( int loop = 0; loop < cfgKeys.length; loop++ ) {
                if(key.equals(cfgKeys[loop])){
                    String cfgvalue = getCZService().getCfgStringProperty(key);
                    JSONArray jArr = new JSONArray(cfgvalue);
                    return jArr;
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Appends the row object to the stored bookmark array, writes it back under the bookmark key,
     * saves the config and posts a reload. It returns false for a null row or when the service or
     * save call fails. Nothing checks for an existing entry with the same itemid, so adding the
     * same row twice stores it twice.
     */
    private boolean addConfigBookmarkObj(JSONObject jObj){
        if(jObj == null){
            return false;
        }
        try {
            // Get Original Cfg String Data
            JSONArray jArrCfgObj = getConfigBookmarkObj(ScrFragMgmtDiagSearchEmergencyService.CFG_EMERGENCY_SERVICE_BOOKMARK);
            // A missing or empty array means this is the first bookmark, or the first since all
            // were removed, so a notice dialog is shown before a new array is started.
            if (jArrCfgObj == null || jArrCfgObj.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // 여기서 부터는 알림창의 속성 설정
                builder.setTitle(getString(R.string.mgmt_check_string))        // 제목 설정
                        .setMessage(getString(R.string.mgmt_check_bookmark_confirm))        // 메세지 설정
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                jArrCfgObj = new JSONArray();
            }
            // The stored entry is the row object from the view's tag, with all its display fields,
            // so a later load can show it without the server.
            jArrCfgObj.put(jObj);

            // Update CfgValue
            getCZService().setCfgStringProperty(ScrFragMgmtDiagSearchEmergencyService.CFG_EMERGENCY_SERVICE_BOOKMARK, jArrCfgObj.toString());
            // The setter alone does not persist the value; saveCfg writes the service's config. If
            // it throws, this method returns false and skips the reload.
            CarCloudAppSupporter.saveCfg(getCZService());

            // The reload rebuilds the list so the new bookmark moves to the top.
            _supportHandler.post(_task_loadContents);

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (CarCloudAppSupporter.CZFunException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Removes the first stored bookmark with this itemid, writes back and saves the array, then
     * posts a reload. When no array is stored, it only posts the reload. It returns false if the
     * service call or the save fails.
     */
    private boolean removeConfigBookmarkObj(String itemid){
        try {
            // Get Original Cfg String Data
            JSONArray jArrCfgObj = getConfigBookmarkObj(ScrFragMgmtDiagSearchEmergencyService.CFG_EMERGENCY_SERVICE_BOOKMARK);
            if (jArrCfgObj != null) {
                int length = jArrCfgObj.length();

                for( int loop = 0; loop < length; loop++ ) {
                    JSONObject obj = jArrCfgObj.optJSONObject(loop);
                    // Only the first match is removed, so if duplicates were stored, the others
                    // stay until further removals.
                    if (itemid.equals(obj.optString("itemid"))) {
                        jArrCfgObj.remove(loop);
                        break;
                    }
                }
                // Update CfgValue
                getCZService().setCfgStringProperty(ScrFragMgmtDiagSearchEmergencyService.CFG_EMERGENCY_SERVICE_BOOKMARK, jArrCfgObj.toString());
                CarCloudAppSupporter.saveCfg(getCZService());
            }
            // Posted whether or not anything was removed, so the list is always rebuilt from
            // config and server.
            _supportHandler.post(_task_loadContents);

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (CarCloudAppSupporter.CZFunException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Calls the number held in _selectedItemTel, the tel of the row whose call icon was tapped.
     */
    private void _onClickIntent() {
        // ACTION_CALL dials straight away rather than opening the dialer. It is reached only after
        // the CALL_PHONE check and the confirm dialog in the row's click handler.
        Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ _selectedItemTel));
        startActivity(intent);
    }

    /**
     * Runs whenever the service interface is delivered. The URL is refreshed every time, but a
     * load is posted only when created is true.
     */
    @Override
    public void onResumeWithIServiceInterface(ICruzplusService service, boolean created) {
        super.onResumeWithIServiceInterface(service, created);

        try {
            _hosturl = "https://" + service.getCfgStringProperty("cfg.query_addr");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (created) {
            _supportHandler.post(_task_loadContents);
        }
    }
    /**
     * Builds the list on the background thread in this order: bookmarks from config first, then
     * server items whose itemid is not already bookmarked. The finished list is handed to the
     * owner handler so _items and the views change only on the UI thread.
     */
    public Runnable _task_loadContents = new Runnable() {
        public void run() {
            // Drops any other queued copies of this task, so several quick bookmark changes
            // collapse into fewer reloads.
            _supportHandler.removeCallbacks(_task_loadContents);
            if (_progressDialog != null){
                AppHelper.cancelSafeDialog(getActivity(),_progressDialog);
                _progressDialog = null;
            }
            _progressDialog = AppHelper.showSafeProgressDialog(getActivity(), "로딩중입니다...");
            final ArrayList<JSONObject> items = new ArrayList<JSONObject>();

            try {
                String postfix = getString(R.string.mgmt_emergency_service_api);
                String cmd = getString(R.string.mgmt_emergency_service_cmd);

                // The request URL is the host plus the API path from resources; a null result
                // means the request failed or the response held no entries.
                JSONArray jarrItems =  getContentsArrFromServer(_hosturl + postfix,cmd,null);

                items.clear();
                // Bookmarks are added first so that they appear at the top of the list.
                JSONArray jArrBookmark = getConfigBookmarkObj(ScrFragMgmtDiagSearchEmergencyService.CFG_EMERGENCY_SERVICE_BOOKMARK);
                if(jArrBookmark != null){
                    int length = jArrBookmark.length();
                    for( int loop = 0; loop < length; loop++ ) {
                        JSONObject obj = jArrBookmark.optJSONObject(loop);
                        items.add(obj);
                    }
                }

                // Without server data, the screen falls back to the bookmarks alone, or to the
                // empty view when there are none.
                if(jarrItems == null){
                    if(items == null || items.size() == 0){
                        getOwnerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppHelper.cancelSafeDialog(getActivity(),_progressDialog);
                                _items.clear();
                                getListAdapter().notifyDataSetChanged();
                                _recyclerEmptyView.setVisibility(View.VISIBLE);
                                _recyclerView.setVisibility(View.GONE);
                            }
                        });
                    }else{
                        getOwnerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppHelper.cancelSafeDialog(getActivity(),_progressDialog);
                                _recyclerEmptyView.setVisibility(View.GONE);
                                _items.clear();
                                _items.addAll(items);
                                getListAdapter().notifyDataSetChanged();
                                _recyclerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Ends the task here so the server merge below never runs on a null array.
                    return;
                }


                int itemLength = jarrItems.length();
                for(int index = 0; index < itemLength; index++){
                    JSONObject jObj = jarrItems.optJSONObject(index);

                    // A server item that is already bookmarked is skipped, so each itemid appears
                    // once and keeps its bookmarked copy.
                    boolean skip = false;
                    if(items != null){
                        for( int loop = 0; loop < items.size(); loop++ ) {
                            JSONObject loopitem = items.get(loop);
                            // Compares against the bookmarks already in items. For example, with
                            // bookmarks A and C and server items A, B and C, the list becomes A,
                            // C, B.
                            if(jObj.optString("itemid").equals(loopitem.optString("itemid"))){
                                skip = true;
                                break;
                            }
                        }
                    }
                    if(skip)continue;
                    // Maps a server entry to a row: name becomes the title, tel fills both desc
                    // and tel, and isbookmark starts at 0. These rows use the emergency-service
                    // layout, so they bind through that branch.
                    items.add(
                            new JSONObject()
                                    .put("itemid",jObj.optString("itemid"))
                                    .put("uitype","view")
                                    .put("layoutID", R.layout.fragpanel_diag_emergencyservice_item)
                                    .put("title", jObj.optString("name"))
                                    .put("desc", jObj.optString("tel"))
                                    .put("tel", jObj.optString("tel"))
                                    .put("imageurl", jObj.optString("imageurl"))
                                    .put("isbookmark", 0)
                    );
                }

                // _items is replaced in one UI-thread step, so the adapter never sees a partly
                // built list.
                getOwnerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        _items.clear();
                        _items.addAll(items);
                        getListAdapter().notifyDataSetChanged();
                        AppHelper.cancelSafeDialog(getActivity(),_progressDialog);
                        _recyclerEmptyView.setVisibility(View.GONE);
                        _recyclerView.setVisibility(View.VISIBLE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts method to urlString with a body holding the API version and confObj as params. It
     * returns the response's items array, or null on invoke or redirect failure, an empty
     * response, a missing items field or a JSON error.
     */
    protected JSONArray getContentsArrFromServer(String urlString, String method, JSONObject confObj) {

        try {

            JSONObject jObj = null;
            JSONObject prm = new JSONObject()
                    .put("ver", getResources().getString(R.string.api_version))
                    .put("params", confObj);

            try {
                // Failures are printed and leave jObj null, which falls through to the null
                // return.
                jObj = CZWebMethodLib.invokeJSONMethod(urlString, method, prm);
            } catch (CZWebMethod.InvokeFailException e) {
                e.printStackTrace();
            } catch (CZWebMethodLib.RedirectException e) {
                e.printStackTrace();
            }

            if (jObj != null) {
                // An empty response object is treated the same as a failed call.
                if (jObj.length() == 0) {
                    return null;
                }

                return jObj.optJSONArray("items");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
