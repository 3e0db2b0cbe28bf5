/*
 * Builds and runs a settings screen as a list whose rows are JSON property objects, each rendered
 * according to its "viewtype" by a value converter that the list adapter calls once per row view.
 * The rows are created on the first remote-service resume from configuration values read through
 * the service interface. Taps flip check and toggle rows, write the value back to configuration
 * and save it, enable or disable dependent rows linked by "parentid", and start side effects for
 * particular property ids. Select rows open a picker activity; its result is held in pending
 * fields and applied on the next resume. A top row shows the device link state, which service
 * messages update and a self-reposting handler task blinks while the link is connecting.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.CZCommonListFragment;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List fragment whose rows are FreeJSonFormListAdapter items; each row's JSON object holds both
 * its display data and its current setting value.
 */
public class ScrFragSmartConnect extends CZCommonListFragment{
    public final boolean id_trace = false;
    /**
     * Bit in a row's "flags" value that forces the row on: a tap is ignored and binding draws the
     * row as checked and disabled.
     */
    public final int CHECK_ALWAYS_ON = 1;

    /**
     * Backing list handed to the adapter; it is created in onCreate and cleared in onDestroy, so
     * it lives as long as the fragment instance and not just its view.
     */
    protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
    protected FreeJSonFormListAdapter _contentsAdapterList;
    /**
     * Both picker request codes are handled the same way in onActivityResult; they only tell which
     * launch path in the click handler started the picker.
     */
    public final int REQUESTCODE_SELECT_STRING = 1;
    public final int REQUESTCODE_SELECT_VALUE = 2;

    /**
     * Also used in onCreateView to derive the short class name for the debug tag.
     */
    public final String TAG = getClass().getName();
    public final boolean DISTRIBUTE = true;
    /**
     * Label last chosen by setConnectingText; it is a field, so a comm state that matches none of
     * the switch cases shows the previous label again.
     */
    private String _device_connecting_text = null;
    /**
     * True while connectingTextBlinkTask is scheduled or running; blinkConnectingText checks it so
     * the task is never posted twice.
     */
    private boolean _device_connecting_text_blinking = false;
    /**
     * Cached link state that is read from the service on each resume, changed by remote messages,
     * and overwritten by the blink task once the state stops being connecting.
     */
    private int _deviceCommState = 0;

    @Override
    public void onStop() {
        // The base class runs first; stopping the blink keeps the handler from reposting the task
        // after the fragment is no longer visible.
        super.onStop();
        try {
            _device_connecting_text_blinking = false;
            // removeCallbacks cancels a pending post; the flag cleared above also makes a run that
            // is already queued return without reposting.
            _ownerHandler.removeCallbacks(connectingTextBlinkTask);
        }catch (Exception ignore){}
    }

    @Override
    public void onDestroy()
    {
        // Resetting the first-load flag makes the next instance lifecycle rebuild all rows from
        // scratch rather than only refreshing the top row.
        _contentsList.clear();
        _contentsList = null;
        _firstDataLoad = true;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Created here, before onActivityCreated passes it to the adapter and before
        // onResumeOnCZRemote fills it.
        _contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view; onActivityCreated creates a new adapter over the same backing
        // list the next time the view is built.
        _contentsAdapterList = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.m_smtcon_frag_layout, container, false);
        // Uses the simple class name: "com.miletec.carcloud.fp.ScrFragSmartConnect" becomes
        // "ScrFragSmartConnect".
        AppHelper.attachDbgNameTag(getActivity(), rootView, TAG.substring(TAG.lastIndexOf('.') + 1));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);


        // Each row is inflated into the shared container layout, and its own layout (the row's
        // "viewid") goes inside panel_container_view; the adapter has to exist before
        // onResumeOnCZRemote adds rows to it.
        _contentsAdapterList = new FreeJSonFormListAdapter(getActivity(),R.layout.m_smtcon_panel_list_container,
                R.id.panel_container_view, _contentsList);
        setListAdapter(_contentsAdapterList);

        // All row taps go through one listener, which reads the row's JSON to decide what to do.
        getListView().setOnItemClickListener(_onListItemClickListener);
    }

    /**
     * Linear scan that returns the first row whose property varname equals value, or null; a
     * missing property reads as "", so passing "" as value matches rows that lack the key.
     */
    FreeJSonFormListAdapter.Item findItemFromListView(String varname, String value){
        for(int i = 0; i < _contentsAdapterList.getCount(); i++) {
            FreeJSonFormListAdapter.Item item = _contentsAdapterList.getItem(i);
            JSONObject itemObj = item.getPropObj();
            if(itemObj.optString(varname, "").equals(value)){
                return item;
            }
        }
        return null;
    }
    /**
     * Same scan as findItemFromListView but returns the adapter position, or -1 when nothing
     * matches.
     */
    int findItemPosFromListView(String varname, String value){
        for(int i = 0; i < _contentsAdapterList.getCount(); i++) {
            FreeJSonFormListAdapter.Item item = _contentsAdapterList.getItem(i);
            JSONObject itemObj = item.getPropObj();
            if(itemObj.optString(varname, "").equals(value)){
                return i;
            }
        }
        return -1;
    }


    /**
     * Sets "enable" on every row whose "parentid" equals propid; only the JSON changes, so the
     * caller must call notifyDataSetChanged for colors and widgets to update. For example, turning
     * off cfg.bt_autoconnect disables the cfg.bt_audio_sid row that names it as parent.
     */
    private void enableChildItem(String propid, boolean enable) throws JSONException {
        for(int i = 0; i < _contentsAdapterList.getCount(); i++) {
            FreeJSonFormListAdapter.Item item = _contentsAdapterList.getItem(i);
            JSONObject itemObj = item.getPropObj();
            if(itemObj.optString("parentid", "").equals(propid)){
                itemObj.put("enable", enable);
            }
        }
    }

    /**
     * Handles a tap on a row: toggles check and toggle rows in place and persists them, or
     * launches a picker for select rows; other view types are ignored.
     */
    AdapterView.OnItemClickListener _onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FreeJSonFormListAdapter.Item item = (FreeJSonFormListAdapter.Item)parent.getItemAtPosition(position);
            JSONObject obj = item.getPropObj();
            String propid = obj.optString("propid");
            String viewtype = obj.optString("viewtype", "");
            int flag = obj.optInt("flags", 0);
            boolean enable = obj.optBoolean("enable", true);
            boolean unuse = obj.optBoolean("unuse", false);
            // Disabled child rows and rows marked unuse (every row except the parking section on a
            // prime device) ignore taps completely.
            if(!enable) return;
            if(unuse) return;

            if(viewtype.equals("check") || viewtype.equals("toggle_onoff")) {
                // Forced-on rows stay on; no widget or configuration value changes.
                if ((flag & CHECK_ALWAYS_ON) != 0){
                    return;
                }

                boolean checked;
                // The new state is the inverse of what the widget shows now, so the widget itself
                // is the source of truth for a tap, not the JSON "value".
                if(viewtype.equals("check")) {
                    CheckBox cbox = (CheckBox) view.findViewById(R.id.checkbox);
                    checked = !cbox.isChecked();
                    cbox.setChecked(checked);
                }else{
                    ToggleButton tbtn = (ToggleButton) view.findViewById(R.id.togglebtn);
                    checked = !tbtn.isChecked();
                    tbtn.setChecked(checked);
                    // Clearing all three texts keeps the toggle drawn as an image only, as during
                    // binding.
                    tbtn.setText(null);
                    tbtn.setTextOn(null);
                    tbtn.setTextOff(null);
                }

                try {
                    // Writing "value" into the row JSON matters because toggle rows are bound from
                    // this value when the list redraws; check rows re-read the configuration from
                    // the service instead.
                    if(checked) {
                        obj.putOpt("value", 1);
                        getIService().setCfgIntProperty(propid, 1);
                        enableChildItem(propid, true);
                        // Turning auto-connect on also sends service request 1 at once instead of
                        // waiting for the next trigger.
                        if(propid.equals("cfg.autoconnect")){
                            getIService().requestService(1, null);
                        }
                    }else {
                        obj.putOpt("value", 0);
                        enableChildItem(propid, false);
                        getIService().setCfgIntProperty(propid, 0);
                    }
                    // Saved once after the in-memory property change so the new setting persists;
                    // any failure in this block is only printed and the widget keeps its flipped
                    // state.
                    CarCloudAppSupporter.saveCfg(getIService());
                    _contentsAdapterList.notifyDataSetChanged();
                    // The keep-screen-on window flag changes only when the link is up and driving
                    // has started; in any other state the tap stores the setting but leaves the
                    // window as it is.
                    if(propid.equals("cfg.engstart.apps_alwayson.enable")){
                        boolean driverStarted = getIService().getStaIntProperty("drvstart") == 1;
                        boolean connected = getIService().getStaIntProperty("comm_linked") == 1;
                        if(connected && driverStarted && checked){
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }else if(connected && driverStarted && !checked){
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }else if(propid.equals("cfg.engstart.voice_notice.instrument") ||
                            propid.equals("cfg.engstart.voice_notice.engscan") ||
                            propid.equals("cfg.engstart.voice_notice.ranking") ||
                            propid.equals("cfg.engstart.voice_notice.news") ){
                        // Enabling any of these four start announcements sends request 26 with
                        // "driving_start"; turning one off sends nothing.
                        if(checked){
                            getIService().requestService(26, "driving_start");
                        }
                    }else if(propid.equals("cfg.engstop.voice_notice.current_cost") ||
                            propid.equals("cfg.engstop.voice_notice.monthly_cost") ){
                        // The two stop announcements send request 26 with "driving_stop" when
                        // enabled.
                        if(checked){
                            getIService().requestService(26, "driving_stop");
                        }
                    }else if(propid.equals("cfg.engstart.volumn.autocontrol")){
                        if(checked){
                            // The current volume is read but only the maximum is used below.
                            AudioManager am = (AudioManager)getActivity().getSystemService(Service.AUDIO_SERVICE);
                            int cur_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                            int max_vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                            // Sets music volume to 70% of the maximum, truncated: a maximum of 15
                            // gives (int)10.5 = 10. Flags 0 means no volume UI or sound.
                            am.setStreamVolume(
                                    AudioManager.STREAM_MUSIC, (int)((float)max_vol * 0.7f), 0);
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
            }else if(viewtype.equals("select_string")){
                // Rows without "select_class" do nothing on tap.
                if(obj.has("select_class")) {
                    try {
                        // The picker class is loaded by name from the row JSON; if it cannot be
                        // found the exception is printed and no activity starts. The list position
                        // is sent so onActivityResult can find the row again.
                        Intent i = new Intent(getActivity(), Class.forName(obj.optString("select_class")));
                        i.putExtra("value", obj.optString("value", ""));
                        i.putExtra("listpos", position);
                        startActivityForResult(i, REQUESTCODE_SELECT_STRING);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(viewtype.equals("select_value")){
                if(obj.has("select_class")) {
                    try {
                        Intent i = new Intent(getActivity(), Class.forName(obj.optString("select_class")));
                        // Picker parameters travel as a JSON string, "{}" when absent; the DPF
                        // temperature row sends {"min":350,"max":650}.
                        JSONObject params = obj.optJSONObject("params");
                        String params_string = params == null ? "{}" : params.toString();
                        i.putExtra("params", params_string);
                        i.putExtra("title", obj.optString("title", ""));
                        i.putExtra("listpos", position);
                        i.putExtra("value", obj.optString("value", ""));
                        startActivityForResult(i, REQUESTCODE_SELECT_VALUE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Converter shared by all rows; the adapter calls convert after inflating a row view and
     * release when it lets the view go.
     */
    private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
        @Override
        public void convert(View items, View valueItem, JSONObject val, int position)throws JSONException{
            try {
                // Exceptions are swallowed per row so one malformed row cannot stop the rest of
                // the list from binding.
                onAfterListItemViewInflated(items, valueItem, val, position);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void release(View items, View valueItem, JSONObject val) throws JSONException {
            // Unlike convert, release lets JSONException reach the adapter.
            onReleaseListItemView(items, valueItem, val);
        }
    };
    /**
     * Empty hook; it is public and non-final so a subclass can override it to clean up a row view.
     */
    public void onReleaseListItemView(View items, View valueItem, JSONObject val) throws JSONException{}

    /**
     * True until the first onResumeOnCZRemote builds the rows; later resumes only refresh the link
     * state.
     */
    boolean _firstDataLoad = true;
    /**
     * Starts or stops the blink task on the inherited _ownerHandler; the flag makes each call a
     * no-op when the requested state already holds, so repeated rebinding of the top row does not
     * stack posts. The items argument is not used.
     */
    private void blinkConnectingText(View items, boolean blinking){
        if(!blinking){
            if(_device_connecting_text_blinking) {
                _device_connecting_text_blinking = false;
                try {
                    _ownerHandler.removeCallbacks(connectingTextBlinkTask);
                }catch (Exception ignore){}
            }
        }else{
            if(_device_connecting_text_blinking == false) {
                _device_connecting_text_blinking = true;
                try {

                    _ownerHandler.post(connectingTextBlinkTask);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each run flips the visibility of the link-state label and reposts itself after 800 ms until
     * the flag is cleared or the link leaves the connecting state.
     */
    private Runnable connectingTextBlinkTask = new Runnable() {
        @Override
        public void run() {
            try {
                _run();
            }catch(Exception e){ e.printStackTrace();}
        }
        public void _run() {
            // Clearing the flag is enough to end the loop: a run that is already queued returns
            // here without reposting.
            if(!_device_connecting_text_blinking) return;

            // The label is looked up in the whole list view, so the first textview_onoff found is
            // toggled; if the top row is scrolled away or not yet built, nothing blinks but the
            // task keeps polling.
            ListView lview = getListView();
            TextView tview_onoff = (TextView)lview.findViewById(R.id.textview_onoff);
            if(tview_onoff != null){
                if(tview_onoff.getVisibility() == View.VISIBLE){
                    tview_onoff.setVisibility(View.INVISIBLE);
                }else{
                    tview_onoff.setVisibility(View.VISIBLE);
                }
            }

            // Reposting happens before the state check so the loop continues;
            // callbackConnectingBlinkTask removes this very post when the connecting state has
            // ended.
            _ownerHandler.postDelayed(this, 800);
            // Polls the service each cycle, so the label stops blinking even if no remote message
            // reports the new state.
            callbackConnectingBlinkTask();
        }
    };
    /**
     * Styles the top row's link label for a comm state and starts blinking only while connecting;
     * the waiting and connected states stop it. Returns quietly when the row view or its label is
     * missing.
     */
    @SuppressWarnings("ConstantConditions")
    public void setConnectingText(View valueItem, int commstate){
        if(valueItem == null) return;
        TextView tview_onoff = null;
        tview_onoff = (TextView)valueItem.findViewById(R.id.textview_onoff);
        if(tview_onoff == null) return;

        // Forced visible first because the blink task may have left the label INVISIBLE in
        // mid-cycle.
        tview_onoff.setVisibility(View.VISIBLE);


        // comm states: -1/0 waiting, 1 connecting, 2 connected
        switch(commstate) {
            case CommHandler.COMMSTATE_NOT_INITIALIZE:
            case CommHandler.COMMSTATE_READY:
                _device_connecting_text = " 연결대기 ";
                tview_onoff.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.roundbox_10dp_darkgray));
                tview_onoff.setTextColor(ContextCompat.getColor(getContext(), R.color.darkgray));
                blinkConnectingText(valueItem, false);
                break;
            case CommHandler.COMMSTATE_CONNECTING:
                _device_connecting_text = " 연결중 ";
                tview_onoff.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.roundbox_10dp_darkgray));
                tview_onoff.setTextColor(ContextCompat.getColor(getContext(), R.color.darkgray));
                blinkConnectingText(valueItem, true);
                break;
            case CommHandler.COMMSTATE_EXCHANGE:
                _device_connecting_text = " 연결됨 ";
                tview_onoff.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.roundbox_10dp_red));
                tview_onoff.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                blinkConnectingText(valueItem, false);
                break;
        }
        // Visibility is forced again after styling so a blink stopped during this call still
        // leaves the label showing.
        tview_onoff.setText(_device_connecting_text);
        tview_onoff.setVisibility(View.VISIBLE);
    }

    /**
     * Fills a freshly inflated row view from its JSON according to "viewtype": top, category,
     * select_string, select_value, check, toggle_onoff or src; any other type, including a missing
     * one ("none"), fills nothing. Rows marked unuse are then greyed out, whatever their type.
     */
    @SuppressWarnings("ConstantConditions")
    public void onAfterListItemViewInflated(View items, View valueItem, JSONObject val, int position){
        String viewtype = val.optString("viewtype", "none");
        int flags = val.optInt("flags", 0);

        // Top row shows user, vehicle and device names plus the link state; the state is applied
        // only when the row carries "commstate", which the build and refresh paths always put
        // there.
        if(viewtype.equals("top")){
            TextView view_username = (TextView)valueItem.findViewById(R.id.textview_username);
            view_username.setText(val.optString("username"));
            TextView view_vehiclename = (TextView)valueItem.findViewById(R.id.textview_vehiclename);
            view_vehiclename.setText(val.optString("vehiclename"));
            TextView view_devname = (TextView)valueItem.findViewById(R.id.textview_devname);
            // Falls back to "dname" when "devname" is absent.
            view_devname.setText(val.optString("devname", val.optString("dname")));

            if(val.has("commstate")){
                setConnectingText(valueItem, val.optInt("commstate"));
            }
        }else if(viewtype.equals("category")) {
            TextView view_title = (TextView)valueItem.findViewById(R.id.textview_title);
            view_title.setText(val.optString("title"));
        }else if(viewtype.equals("select_string")) {
            TextView view_desc = (TextView) valueItem.findViewById(R.id.textview_desc);
            TextView view_title = (TextView) valueItem.findViewById(R.id.textview_title);
            TextView view_value = (TextView) valueItem.findViewById(R.id.textview_value);
            LinearLayout layout_value = (LinearLayout) valueItem.findViewById(R.id.layout_textview);

            // The arrow icon is optional in the layout; when present it is hidden with INVISIBLE
            // so the row keeps its width.
            ImageView ui_image = (ImageView) valueItem.findViewById(R.id.status_icon);
            if(ui_image != null) {
                if (val.optBoolean("next_icon", false))
                    ui_image.setVisibility(View.VISIBLE);
                else
                    ui_image.setVisibility(View.INVISIBLE);
            }

            // Tagging the value area with the property id lets code holding only the view tell
            // which setting it shows.
            layout_value.setTag(val.optString("propid", ""));

            view_title.setText(val.optString("title"));
            view_desc.setText(val.optString("desc"));
            if(val.has("disp_value")){
                view_value.setText(val.optString("disp_value"));
            }else {
                view_value.setText(val.optString("value", getString(R.string.novalue)));
            }

            // Rows without "enable" keep their layout colors; "enable" is set only on child rows,
            // and enableChildItem changes it as the parent is toggled.
            if (val.has("enable")) {
                if (val.optBoolean("enable")) {
                    view_title.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_title_text_color));
                    if (view_desc != null)
                        view_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_desc_text_color));
                    if (view_value != null)
                        view_value.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_status_text_color));
                } else {
                    view_title.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_disable_color));
                    if (view_desc != null)
                        view_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_disable_color));
                    if (view_value != null)
                        view_value.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_disable_color));
                }
            }
        }else if(viewtype.equals("select_value")) {
            // Same binding as select_string, but the description and value views are assumed
            // present here when colors are set.
            TextView view_desc = (TextView) valueItem.findViewById(R.id.textview_desc);
            TextView view_title = (TextView) valueItem.findViewById(R.id.textview_title);
            TextView view_value = (TextView) valueItem.findViewById(R.id.textview_value);
            LinearLayout layout_value = (LinearLayout) valueItem.findViewById(R.id.layout_textview);


            ImageView ui_image = (ImageView) valueItem.findViewById(R.id.status_icon);
            if(ui_image != null) {
                if (val.optBoolean("next_icon", false))
                    ui_image.setVisibility(View.VISIBLE);
                else
                    ui_image.setVisibility(View.INVISIBLE);
            }

            layout_value.setTag(val.optString("propid", ""));

            view_title.setText(val.optString("title"));
            view_desc.setText(val.optString("desc"));
            if(val.has("disp_value")){
                view_value.setText(val.optString("disp_value"));
            }else {
                view_value.setText(val.optString("value", getString(R.string.novalue)));
            }

            if (val.has("enable")) {
                if (val.optBoolean("enable")) {
                    view_title.setTextColor(getResources().getColor(R.color.cfg_default_title_text_color));
                    view_desc.setTextColor(getResources().getColor(R.color.cfg_default_desc_text_color));
                    view_value.setTextColor(getResources().getColor(R.color.cfg_default_status_text_color));
                } else {
                    view_title.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
                    view_desc.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
                    view_value.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
                }
            }
        }else if(viewtype.equals("check")) {
            TextView view_desc = (TextView) valueItem.findViewById(R.id.textview_desc);
            TextView view_title = (TextView) valueItem.findViewById(R.id.textview_title);
            CheckBox ui_checkbox = (CheckBox)valueItem.findViewById(R.id.checkbox);

            view_title.setText(val.optString("title"));
            view_desc.setText(val.optString("desc"));

            // CHECK_ALWAYS_ON is 1, so this equality works as a bit test; forced rows are shown
            // checked and disabled and their setting is never read.
            if((flags & CHECK_ALWAYS_ON) == 1){
                ui_checkbox.setEnabled(false);
                ui_checkbox.setChecked(true);
                ui_checkbox.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
            }else{
                // Check rows read the live configuration value from the service on every bind, so
                // any value above 0 counts as checked; the JSON "value" is not used. If the call
                // fails the box keeps whatever state the view already had.
                String propid = val.optString("propid");
                try {
                    if (getIService().getCfgIntProperty(propid) > 0) {
                        ui_checkbox.setChecked(true);
                    } else {
                        ui_checkbox.setChecked(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Tagged only for rows that are not forced on.
                ui_checkbox.setTag(val.optString("propid", ""));


                // The checkbox is enabled or disabled together with the title and description
                // colors, following the parent toggle via "enable".
                if (val.has("enable")) {
                    if (val.optBoolean("enable")) {
                        view_title.setTextColor(getResources().getColor(R.color.cfg_default_title_text_color));
                        view_desc.setTextColor(getResources().getColor(R.color.cfg_default_desc_text_color));
                        ui_checkbox.setEnabled(true);
                    } else {
                        view_title.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
                        view_desc.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
                        ui_checkbox.setEnabled(false);
                    }
                }
            }
        }else if(viewtype.equals("toggle_onoff")) {
            TextView view_desc = (TextView) valueItem.findViewById(R.id.textview_desc);
            view_desc.setText(val.optString("desc"));
            TextView view_title = (TextView) valueItem.findViewById(R.id.textview_title);
            view_title.setText(val.optString("title"));
            ToggleButton ui_togglebtn = (ToggleButton) valueItem.findViewById(R.id.togglebtn);

            // Clearing all three texts stops the toggle from drawing on/off captions over its
            // background.
            ui_togglebtn.setText(null);
            ui_togglebtn.setTextOn(null);
            ui_togglebtn.setTextOff(null);

            // Forced-on toggles are disabled and get a fixed "on" image on the right; setBounds is
            // required because setCompoundDrawables, unlike the intrinsic-bounds variant, draws
            // with the bounds the drawable already has.
            if((flags & CHECK_ALWAYS_ON) == 1){
                ui_togglebtn.setEnabled(false);
                Drawable imgOn = ContextCompat.getDrawable(getContext(), R.drawable.btn_toggle_on_fixed);
                imgOn.setBounds(0, 0, imgOn.getIntrinsicWidth(), imgOn.getIntrinsicHeight());
                ui_togglebtn.setCompoundDrawables(null, null, imgOn, null);
            }else if(val.optInt("value", 0) == 1){
                ui_togglebtn.setChecked(true);
            }else{
                ui_togglebtn.setChecked(false);
            }
            // The tag is "" for rows without a property id, such as the forced-on connect row.
            ui_togglebtn.setTag(val.optString("propid", ""));

        }else if(viewtype.equals("src")) {
            // Debug view type that prints the whole row JSON with an indent of 4; a formatting
            // error leaves the text unchanged.
            TextView view_desc = (TextView)valueItem.findViewById(R.id.desc);

            if(view_desc != null){
                try {
                    String disp = val.toString(4);
                    view_desc.setText(disp);
                }catch(JSONException e){ }
            }

        }

        // Runs after the type-specific binding so its grey colors win over the enabled colors set
        // above; on an unused row the toggle is only drawn off, and its stored value is untouched.
        if(val.optBoolean("unuse", false)){
            TextView view_desc = (TextView) valueItem.findViewById(R.id.textview_desc);
            TextView view_title = (TextView) valueItem.findViewById(R.id.textview_title);
            view_title.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_disable_color));

            if (view_desc != null)
                view_desc.setTextColor(ContextCompat.getColor(getContext(), R.color.cfg_default_disable_color));
            CheckBox cb = (CheckBox) valueItem.findViewById(R.id.checkbox);
            if (cb != null)
                cb.setEnabled(false);
            ToggleButton tb = (ToggleButton) valueItem.findViewById(R.id.togglebtn);
            if (tb != null)
                tb.setChecked(false);
        }
    }

    /**
     * Every row built by buildItemWithSrcView gets this same converter instance.
     */
    public FreeJSonFormListAdapter.ValueConverter getValueConverter(){
        return _vconverter;
    }

    private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject obj) throws JSONException {
        // The result is discarded; getString throws JSONException when "viewtype" is missing, so
        // every row must have one.
        obj.getString("viewtype");
        String name = obj.has("name") ? obj.getString("name"):"";

        // "viewid" is required (getInt throws when it is missing) and becomes the row's layout;
        // "name" is optional and defaults to "".
        return new FreeJSonFormListAdapter.Item(obj.getInt("viewid"), name, obj , getValueConverter());
    }

    /**
     * Runs when the remote service is available: refreshes the cached link state, builds all rows
     * on the first call or updates the top row on later calls, then applies any pending picker
     * result.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService mService){
        String devname = "unknown";
        super.onResumeOnCZRemote(mService);
        try {
            // A failed read keeps the previous cached state.
            _deviceCommState = mService.getStaIntProperty("comm.state");
        }catch(Exception e){}

        // The flag is cleared before building, so if building throws partway, the rows added so
        // far stay and no rebuild is tried until onDestroy resets the flag.
        if(_firstDataLoad){
            _firstDataLoad = false;

            String username = "unknown";
            String vehiclename = "unknown";
            int _prime_device = 0;

            // a missing device version marks a prime device; lookup failures keep the defaults gathered so far
            try {
                username = mService.getSyncedServerStringProperty("user", "username");
                vehiclename = mService.getSyncedServerStringProperty("vehicle", "vehiclename");
                String dver = mService.getSyncedServerStringProperty("vehicle", "dver");
                String dname = mService.getSyncedServerStringProperty("vehicle", "dname");
                // Only a missing version marks a prime device; "0" then parses to 0, which misses
                // the version range below, so the name falls through to the model-name checks.
                if(dver == null) {dver = "0"; _prime_device = 1;}
                int dverint = Integer.parseInt(dver);
                // Versions from 101 to 199 choose the prime device name, e.g. "150"; a version
                // string that is not numeric throws and leaves devname "unknown".
                if(dverint < 200 && dverint > 100) {
                    devname = getString(R.string.devicename_prime);
                } else if (dname.equals("CZ4000") || dname.equals("CZ4100")) {
                    devname = getString(R.string.devicename_intensive);
                } else if (dname.startsWith("CZ4")) {
                    devname = getString(R.string.devicename_intensivex1);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Rows appear in the order they are added, so this top row is always first and the
            // adapter position used by pickers follows this sequence.
            try {
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "top").put("viewid", R.layout.m_smtcon_panel_topinfo2)
                                .put("username", username).put("vehiclename", vehiclename)
                                .put("devname", devname)
                                .put("commstate", _deviceCommState)
                        )
                );

                // On a prime device every row after the parking section gets unuse=true, so it is
                // drawn grey and ignores taps.
                boolean unuse = _prime_device == 1 ? true : false;
                // The parking-record section exists only on prime devices; its Bluetooth name row
                // is enabled only when the parking toggle reads exactly 1.
                if(_prime_device == 1){
                    _contentsAdapterList.add(
                            buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                    .put("title", "주차 위치 기록")
                            )
                    );
                    // Read once so the toggle's value and its child's "enable" come from the same
                    // reading.
                    int parkingCheckValue = getIService().getCfgIntProperty("cfg.bt_parking_check_when_off");
                    _contentsAdapterList.add(
                            buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                    .put("title", "오디오 연결 끊어질 때 주차 기록")
                                    .put("desc", "하차시 스마트폰과 오디오 블루투스와 연결이 끊어질때 주차기록을 합니다.")
                                    .put("value", parkingCheckValue)
                                    .put("propid", "cfg.bt_parking_check_when_off")
                            )
                    );
                    _contentsAdapterList.add(
                            buildItemWithSrcView(new JSONObject().put("viewtype", "select_string").put("viewid", R.layout.m_smtcon_panel_subitem_string)
                                    .put("title", getString(R.string.smtcon_itemtitle_connecting_btsid))
                                    .put("desc", getString(R.string.smtcon_itemdesc_connecting_btsid))
                                    .put("propid", "cfg.bt_audio_sid")
                                    .put("parentid", "cfg.bt_parking_check_when_off")
                                    .put("enable", parkingCheckValue == 1)
                                    .put("value", getIService().getCfgStringProperty("cfg.bt_audio_sid"))
                                    .put("select_class", "com.miletec.carcloud.fp.ScrSupportSelectBTActivity")
                                    .put("next_icon", true)
                            )
                    );
                }

                // Connection-method section; it appears on every device but is marked unused on
                // prime devices.
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                .put("title", getString(R.string.smtcon_category_method_to_connect_device))
                                .put("unuse", unuse)
                        )
                );

                // This row has no "propid" and is forced on with CHECK_ALWAYS_ON, so it only shows
                // a fixed state and never writes configuration.
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", getString(R.string.smtcon_itemtitle_connect_when_running_app))
                                .put("desc", getString(R.string.smtcon_itemdesc_connect_when_running_app))
                                .put("flags", CHECK_ALWAYS_ON)
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", getString(R.string.smtcon_itemtitle_connect_auto))
                                .put("desc", getString(R.string.smtcon_itemdesc_connect_auto))
                                .put("value", getIService().getCfgIntProperty("cfg.autoconnect"))
                                .put("propid", "cfg.autoconnect")
                                .put("unuse", unuse)
                        )
                );
                // The local value is reused below for several parent/child pairs; each child's
                // "enable" is computed right after its parent's value is read.
                int value = getIService().getCfgIntProperty("cfg.bt_autoconnect");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", getString(R.string.smtcon_itemtitle_connect_when_audio_connected))
                                .put("desc", getString(R.string.smtcon_itemdesc_connect_when_audio_connected))
                                .put("value", value)
                                .put("propid", "cfg.bt_autoconnect")
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "select_string").put("viewid", R.layout.m_smtcon_panel_subitem_string)
                                .put("title", getString(R.string.smtcon_itemtitle_connecting_btsid))
                                .put("desc", getString(R.string.smtcon_itemdesc_connecting_btsid))
                                .put("propid", "cfg.bt_audio_sid")
                                .put("parentid", "cfg.bt_autoconnect")
                                .put("enable", value == 1)
                                .put("value", getIService().getCfgStringProperty("cfg.bt_audio_sid"))
                                .put("select_class", "com.miletec.carcloud.fp.ScrSupportSelectBTActivity")
                                .put("next_icon", true)
                                .put("unuse", unuse)
                        )
                );

                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                .put("title", "차량 오디오 블루투스")
                                .put("unuse", unuse)
                        )
                );

                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", getString(R.string.smtcon_itemtitle_play_by_btaudio))
                                .put("desc", getString(R.string.smtcon_itemdesc_play_by_btaudio))
                                .put("value", getIService().getCfgIntProperty("cfg.bt_audio_enable"))
                                .put("propid", "cfg.bt_audio_enable")
                                .put("unuse", unuse)
                        )
                );

                // The speakerphone section is added only when a particular package is installed on
                // the phone, so later row positions depend on the phone.
                if(AppUtils.isPackageInstalled(getActivity(), "com.samsung.android.oneconnect")){
                    _contentsAdapterList.add(
                            buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                    .put("title", "스피커폰 모드")
                                    .put("unuse", unuse)
                            )
                    );
                    _contentsAdapterList.add(
                            buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                    .put("title", "음성 발성 계속유지")
                                    .put("desc", "삼성스마트씽에 의해 스피커폰에서 블루투스 오디오로 전환이 일어나는 것을 음성 발성하는 동안에는 억제합니다.")
                                    .put("value", getIService().getCfgIntProperty("cfg.depress_smartthings"))
                                    .put("propid", "cfg.depress_smartthings")
                                    .put("unuse", unuse)
                            )
                    );
                }
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                .put("title", "이벤트 알림")
                                .put("unuse", unuse)
                        )
                );

                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", getString(R.string.smtcon_itemtitle_alarm_fuelcut))
                                .put("desc", getString(R.string.smtcon_itemdesc_alarm_fuelcut))
                                .put("value", getIService().getCfgIntProperty("cfg.drvevent.fuelcut.enable"))
                                .put("propid", "cfg.drvevent.fuelcut.enable")
                                .put("unuse", unuse)
                        )
                );
                // Read once for both the DPF toggle and the "enable" of its temperature child.
                int dpfnoticeByTempvalue = getIService().getCfgIntProperty("cfg.drvevent.dpf_notice.by_temperature");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "DPF동작설정")
                                .put("desc", "DPF동작을 온도에 의해 감시 합니다.")
                                .put("value", dpfnoticeByTempvalue)
                                .put("propid", "cfg.drvevent.dpf_notice.by_temperature")
                                .put("unuse", unuse)
                        )
                );
                String dpf_temp_value = getIService().getCfgStringProperty("cfg.drvevent.dpf_notice.temperature");
                // A missing stored temperature shows as 580, which lies inside the 350 to 650
                // range passed to the value picker.
                if(dpf_temp_value == null) dpf_temp_value = "580";
                // The picker gets params, title, current value and list position; the chosen value
                // comes back through onActivityResult and runUpdateValue.
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "select_value").put("viewid", R.layout.m_smtcon_panel_subitem_string)
                                .put("title", "DPF동작온도")
                                .put("desc", "DPF동작을 감시할 온도를 설정합니다.")
                                .put("propid", "cfg.drvevent.dpf_notice.temperature")
                                .put("parentid", "cfg.drvevent.dpf_notice.by_temperature")
                                .put("enable", dpfnoticeByTempvalue == 1)
                                .put("value", dpf_temp_value)
                                .put("select_class", "com.miletec.carcloud.fp.ScrSupportSelectValueActivity")
                                .put("params", new JSONObject().put("min", 350).put("max", 650))
                                .put("next_icon", true)
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "DPF음성알림")
                                .put("desc", "주행중 DPF 작동이 시작되면 음성으로 알림니다. ")
                                .put("value", getIService().getCfgIntProperty("cfg.drvevent.dpf_notice.enable"))
                                .put("propid", "cfg.drvevent.dpf_notice.enable")
                                .put("unuse", unuse)
                        )
                );

                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "연결 알림")
                                .put("desc", "시동시 모듈과 연결이 확인되면 짧은 소리로  알려드립니다.")
                                .put("value", getIService().getCfgIntProperty("cfg.valarm.connected"))
                                .put("propid", "cfg.valarm.connected")
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "연결 끊어짐 알림")
                                .put("desc", "모듈과 연결이 끊어졌을때 이를 진동과 소리로 알려드립니다.")
                                .put("value", getIService().getCfgIntProperty("cfg.valarm.disconnected"))
                                .put("propid", "cfg.valarm.disconnected")
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                .put("title", "시동 감지")
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "화면 끄지 않기")
                                .put("desc", "시동이 감지되고 카클라우드 앱을 띄운상태에서는 화면을 끄지 않습니다.")
                                .put("value", getIService().getCfgIntProperty("cfg.engstart.apps_alwayson.enable"))
                                .put("propid", "cfg.engstart.apps_alwayson.enable")
                                .put("unuse", unuse)
                        )
                );

                // value now holds the run-app toggle and decides whether the app chooser row below
                // is enabled.
                value = getIService().getCfgIntProperty("cfg.engstart.run_app.enable");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "앱 실행하기")
                                .put("desc", "시동이 감지 되었을때 선택된 앱을 자동으로 실행합니다.")
                                .put("value", value)
                                .put("propid", "cfg.engstart.run_app.enable")
                                .put("unuse", unuse)
                        )
                );

                // Treated as "" when unset so the equality checks below never see null.
                String runappValue = getIService().getCfgStringProperty("cfg.engstart.run_app.pkgname");
                if(runappValue == null) runappValue = "";

                // Two known package names map to friendly names; any other value, including "",
                // shows the novalue string while "value" keeps the raw package name.
                int runappDispNameId = R.string.novalue;
                if(runappValue.equals("com.miletec.carcloud")){
                    runappDispNameId = R.string.appname_carcloud;
                } else if(runappValue.equals("com.miletec.monstergauge")){
                    runappDispNameId = R.string.appname_monstergauge;
                }

                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "select_string").put("viewid", R.layout.m_smtcon_panel_subitem_string)
                                .put("title", "실행할 앱")
                                .put("desc", "시동이 감지 되었을때 자동으로 실행되는 앱")
                                .put("propid", "cfg.engstart.run_app.pkgname")
                                .put("parentid", "cfg.engstart.run_app.enable")
                                .put("enable", value == 1)
                                .put("value", runappValue)
                                .put("disp_value", getString(runappDispNameId))
                                .put("select_class", "com.miletec.carcloud.fp.ScrSupportSelectAppActivity")
                                .put("next_icon", true)
                                .put("unuse", unuse)
                        )
                );
                // The start voice toggle is the parent of the parts-check row added next.
                value = getIService().getCfgIntProperty("cfg.engstart.voice_notice.enable");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "음성안내")
                                .put("desc", "시동이 감지되었을때 시동 및 연결 안내 음성을 들려드립니다.")
                                .put("value", value)
                                .put("propid", "cfg.engstart.voice_notice.enable")
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "check").put("viewid", R.layout.m_smtcon_panel_subitem_check)
                                .put("title", "부품관리 항목 알림")
                                .put("desc", "부품관리에서 체크/교환 필요한 항목을 체크하여 시동시 알려드립니다.")
                                .put("value", getIService().getCfgIntProperty("cfg.engstart.voice_notice.parts"))
                                .put("propid", "cfg.engstart.voice_notice.parts")
                                .put("parentid", "cfg.engstart.voice_notice.enable")
                                .put("enable", value == 1)
                                .put("unuse", unuse)
                        )
                );
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "category").put("viewid", R.layout.m_smtcon_panel_category)
                                .put("title", "시동 꺼질때")
                                .put("unuse", unuse)
                        )
                );
                value = getIService().getCfgIntProperty("cfg.engstop.voice_notice.enable");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "toggle_onoff").put("viewid", R.layout.m_smtcon_panel_toggle_onoff)
                                .put("title", "음성안내")
                                .put("desc", "시동이 꺼질때 음성안내를 합니다.")
                                .put("value", value)
                                .put("propid", "cfg.engstop.voice_notice.enable")
                                .put("unuse", unuse)
                        )
                );
                // The two stop check rows are children of the stop voice toggle; their "enable"
                // comes from value, not from tmp_value.
                int tmp_value = getIService().getCfgIntProperty("cfg.engstop.voice_notice.byspeakerphone");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "check").put("viewid", R.layout.m_smtcon_panel_subitem_check)
                                .put("title", "스피커폰 사용")
                                .put("desc", "시동이 꺼질때 오디오 블루투스를 사용하지 않고 스마트폰의 스피커 폰으로 음성을 전달합니다.")
                                .put("value", tmp_value)
                                .put("propid", "cfg.engstop.voice_notice.byspeakerphone")
                                .put("parentid", "cfg.engstop.voice_notice.enable")
                                .put("enable", value == 1)
                                .put("unuse", unuse)
                        )
                );
                tmp_value = getIService().getCfgIntProperty("cfg.engstop.voice_notice.current_cost");
                _contentsAdapterList.add(
                        buildItemWithSrcView(new JSONObject().put("viewtype", "check").put("viewid", R.layout.m_smtcon_panel_subitem_check)
                                .put("title", "주행 비용 알림")
                                .put("desc", "주행종료시 사용 비용을 음성으로 전달합니다.")
                                .put("value", tmp_value)
                                .put("propid", "cfg.engstop.voice_notice.current_cost")
                                .put("parentid", "cfg.engstop.voice_notice.enable")
                                .put("enable", value == 1)
                                .put("unuse", unuse)
                        )
                );
            }catch (Exception e){
                // Any failure while reading configuration stops building, so later rows are
                // missing until the next full rebuild.
                e.printStackTrace();
            }
        }else{
            // On later resumes only the top row's state changes; notifyDataSetChanged rebinds it,
            // which restyles the label and starts or stops the blink.
            JSONObject topinfoObj = _contentsAdapterList.findItemProperty("viewid", R.layout.m_smtcon_panel_topinfo2);
            if(topinfoObj != null){
                JSONHelper.silentPut(topinfoObj, "commstate", _deviceCommState);
                _contentsAdapterList.notifyDataSetChanged();
            }
        }
        // A picker result from onActivityResult waits until here, when the service is available
        // again, to be written.
        if(_updateReady){
            runUpdateValue();
        }
    }

    /**
     * Reacts to service update messages by changing the cached link state and redrawing the top
     * row.
     */
    @Override
    public void onReceiveCZRemoteMsg(int service_updateid, String params) {
        super.onReceiveCZRemoteMsg(service_updateid, params);

        // message 1 switches to connected (2), message 12 to connecting (1); message 2 keeps the state
        switch(service_updateid){
            case 12: _deviceCommState = CommHandler.COMMSTATE_CONNECTING; break;
            case 1: _deviceCommState = CommHandler.COMMSTATE_EXCHANGE; break;
            default: break;
        }

        // Message 2 leaves the cached state unchanged but still redraws the top row with it.
        if(service_updateid == 1 || service_updateid == 2 || service_updateid == 12)
        {
            JSONObject topinfoObj = _contentsAdapterList.findItemProperty("viewid", R.layout.m_smtcon_panel_topinfo2);
            if (topinfoObj != null) {
                JSONHelper.silentPut(topinfoObj, "commstate", _deviceCommState);
                // The JSON is changed on the calling thread, but the adapter is notified on the UI
                // thread as views require; the message may arrive on another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _contentsAdapterList.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Called from each blink run; once the service reports a state other than connecting, it
     * caches that state, ends the blink loop and redraws the top row.
     */
    void callbackConnectingBlinkTask(){
        try {
            // Any failure, including a missing service, is ignored and the blink simply continues.
            int cstate = getIService().getStaIntProperty("comm.state");
            if(cstate != CommHandler.COMMSTATE_CONNECTING)
            {
                _deviceCommState = cstate;
                // Removes the repost that connectingTextBlinkTask made just before this call. The
                // blinking flag stays set until the redraw below makes setConnectingText call
                // blinkConnectingText(false).
                _ownerHandler.removeCallbacks(connectingTextBlinkTask);
                // Runs on the UI thread because the handler thread is not assumed to be the UI
                // thread; any exception here, such as a missing top row, is printed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject topinfoObj = _contentsAdapterList.findItemProperty("viewid", R.layout.m_smtcon_panel_topinfo2);
                            topinfoObj.put("commstate", _deviceCommState);
                            _contentsAdapterList.notifyDataSetChanged();
                        }catch(Exception e){e.printStackTrace();}
                    }
                });
            }
        }catch(Exception ignore){}
    }
    
    /**
     * Pending picker result written by onActivityResult and used by runUpdateValue; _updateReady
     * marks it as waiting.
     */
    int _updateListPos;
    String _updateValue, _updateDispValue;
    boolean _updateReady = false;
    /**
     * Writes a pending picker result into the row at the saved position and into configuration,
     * then saves. For example a result with value "600" for the DPF temperature row sets that
     * row's "value" and the configuration string to "600".
     */
    public void runUpdateValue(){
        String value = _updateValue;
        int listPos = _updateListPos;
        // Nothing is pending unless a picker returned RESULT_OK since the last update.
        if(!_updateReady) return;

        try {
            // The row is found by its list position, so the rows must not be rebuilt or reordered
            // between launching the picker and this call.
            FreeJSonFormListAdapter.Item item = (FreeJSonFormListAdapter.Item)getListView().getItemAtPosition(listPos);

            JSONObject obj = item.getPropObj();
            String propid = obj.getString("propid");
            // The old value is read before overwriting so a change of the Bluetooth audio name can
            // be detected below.
            String rollback_value = getIService().getCfgStringProperty(propid);


            // Both the raw value and the label are stored so the select binding shows "disp_value"
            // on the next redraw.
            obj.put("value", value);
            obj.put("disp_value", _updateDispValue);

            getIService().setCfgStringProperty(propid, value);
            CarCloudAppSupporter.saveCfg(getIService());

            // The backend function runs only when the Bluetooth audio name really changed; picking
            // the same device again does nothing extra.
            if(propid.equals("cfg.bt_audio_sid")){
                if(_updateValue != null && !_updateValue.equals(rollback_value)) {
                    CarCloudAppSupporter.runBackendAppFun(getIService(), "audiobtchanged", null);
                }
            }
            _contentsAdapterList.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Cleared even after an exception, so a failed update is dropped rather than retried on
        // the next resume.
        _updateReady = false;
    }
    /**
     * Stores a picker result for later instead of writing it now; onResumeOnCZRemote applies it
     * through runUpdateValue.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves any older pending result as it was.
        if (resultCode != Activity.RESULT_OK) return;
        String value = data.getStringExtra("value");
        String dispvalue = data.getStringExtra("disp_value");
        // -1 when the picker did not return a position.
        int posListView = data.getIntExtra("listpos", -1);
        // Other request codes are ignored and leave the pending state unchanged.
        switch(requestCode) {
            case REQUESTCODE_SELECT_STRING:
            case REQUESTCODE_SELECT_VALUE:
                _updateReady = true;
                _updateValue = value;
                _updateDispValue = dispvalue;
                _updateListPos = posListView;
                break;
            default: break;
        }
    }
}
