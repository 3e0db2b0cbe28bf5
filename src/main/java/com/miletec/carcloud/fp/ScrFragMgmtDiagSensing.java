/*
 * Shows a live list of vehicle sensor readings (coolant, battery, transmission oil, gear, fuel
 * flow, RPM, pedals) on a pull-down list backed by JSON rows. onCreateView builds the adapter over
 * _contentsList and adds a title row and a description row. Each onResumeOnCZRemote turns vehicle
 * data broadcasting on, reads _dver once, and rebuilds the named sensing rows through
 * loadContents. Messages with id 3 go to onVehicleSyncDATA, which caches the JSON groups;
 * onReqUpdateData converts them into fields and posts updateView, which writes each row's "status"
 * text. The adapter renders rows through _vconverter into onAfterListItemViewInflated, and onPause
 * turns broadcasting off.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className   : ScrFragMgmtDiagSensing
 * @description : 데이터 센싱 화면 Class
 */
public class ScrFragMgmtDiagSensing extends CZCommonSingleScrFragment {
    /**
     * Created in onCreateView over _contentsList and set to null in onDestroyView, so it only
     * exists while the view does.
     */
    protected FreeJSonFormListAdapter _contentsAdapterList;
    /**
     * Created in onCreate, so it outlives view recreation; updateView rewrites the JSON of these
     * items in place rather than replacing them.
     */
    protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList; //Adapter가 사용하는 List
    /**
     * updateView is posted through this handler, so list and adapter changes run on the looper of
     * the thread that constructed the fragment, not on the message thread.
     */
    protected Handler _ownerHandler = new Handler();
    private PullDownListView _listView;
    /**
     * Each group is replaced only when an incoming message carries its key, so groups missing from
     * a message keep their last values; until then the empty object makes every opt* call return
     * its default.
     */
    private JSONObject _jobj_vp0 = new JSONObject();
    private JSONObject _jobj_vems0 = new JSONObject();
    private JSONObject _jobj_vems1 = new JSONObject();
    private JSONObject _jobj_vems2 = new JSONObject();
    private JSONObject _jobj_vtpms =new JSONObject();
    private JSONObject _jobj_vdpf = new JSONObject();
    private JSONObject _jobj_voem = new JSONObject();
    private JSONObject _jobj_vtcm = new JSONObject();

    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    /**
     * Read once on first resume; below 200 selects the legacy keys and scaling in onReqUpdateData,
     * and above 200 adds the tgpos row in loadContents; exactly 200 uses the newer keys without
     * that row.
     */
    int _dver;

    long _vdata_ts;
    long _vdata_dist;
    int _vdata_speedKM;
    long _vdata_speed;
    double _vdata_fco;
    double _vdata_fueltank_current;
    int _vdata_fueltank_level;
    int _vdata_dpf_regen;
    double _vdata_battery;
    double _vdata_coolant;
    /**
     * -1 marks "no value yet" and matches the defaults used when the DPF group lacks the key.
     */
    int _vdata_dpf_soot_percent=-1;
    int _vdata_dst_after_regen=-1;
    double _vdata_dpf_exhast_tmp=-1;
    double _vdata_dpf_amnt_g=-1;
    int _vdata_tgearpos;

    int _vdata_lockup;
    int _vdata_fuelcut;
    int _vdata_accel;
    int _vdata_brake ;


    double _vdata_instant_fueleffi;
    double _vdata_ifcoL_100ms;

    int _vdata_gearpos;
    int _vdata_atoil;

    double _vdata_fueleffi;
    int _vdata_tread_warning;
    int _vdata_rpm;



    /**
     * Bridges the adapter's per-row callbacks to this fragment: convert fills a freshly inflated
     * row, release is called when a row view is let go.
     */
    private FreeJSonFormListAdapter.ValueConverter _vconverter  = new FreeJSonFormListAdapter.ValueConverter(){
        @Override
        public void convert(View organView, View inflatedView, JSONObject p, int pos) throws JSONException {
            onAfterListItemViewInflated(organView, inflatedView, p ,pos);
        }
        @Override
        public void release(View organView, View inflatedView, JSONObject p) throws JSONException {
            onReleaseListItemView(organView, inflatedView, p);
        }
    };

    /**
     * 최초 로드 시에만 dver 등 차량 속성을 읽는다.
     */
    private boolean _firstLoad = true;

    /**
     * original 데이터 원본 텍스트를 포맷에 맞춰서 표시하기 위한 변환기.
     * @param organView
     * @param inflatedView
     * @param propObj
     */
    public void onAfterListItemViewInflated(View organView, View inflatedView,
                                            JSONObject propObj, int pos) throws JSONException {
        String viewtype = "";
        int    viewid = 0;
        viewtype = propObj.has("viewtype")?propObj.getString("viewtype"):viewtype;
        // Rows without "viewid" get 0, which matches none of the layouts below, so nothing is
        // filled in.
        viewid   = propObj.optInt("viewid", 0);

        //뷰 아이디에 따라 값을 채운다.
        if(viewid == R.layout.fragpanel_diag_obd_info) {
            // In every branch a view is set only when the view exists in the inflated layout and
            // the row JSON has the key, so a row may omit any field.
            TextView desctext =  (TextView)inflatedView.findViewById(R.id.desc);
            if(desctext != null && propObj.has("desc"))
                desctext.setText(propObj.getString("desc"));
        }else if(viewid == R.layout.fragpanel_diag_obd_title){
            TextView titletext =  (TextView)inflatedView.findViewById(R.id.title);
            if(titletext != null && propObj.has("title"))
                titletext.setText(propObj.getString("title"));
        }else if(viewid == R.layout.fragpanel_diag_sensing_item){
            TextView titletext =  (TextView)inflatedView.findViewById(R.id.title);
            TextView desctext =  (TextView)inflatedView.findViewById(R.id.desc);
            TextView statustext =  (TextView)inflatedView.findViewById(R.id.status);
            ImageView imageView =  (ImageView)inflatedView.findViewById(R.id.icon);
            if(titletext != null && propObj.has("title"))
                titletext.setText(propObj.getString("title"));
            if(desctext != null && propObj.has("desc"))
                desctext.setText(propObj.getString("desc"));
            if(statustext != null && propObj.has("status"))
                statustext.setText(propObj.getString("status"));
            // "icon" holds a drawable resource id stored as an int by loadContents.
            if(imageView != null && propObj.has("icon"))
                imageView.setImageResource(propObj.getInt("icon"));
        }
    }

    /**
     * Wraps a row JSON in an adapter item keyed by its layout id; both "viewtype" and "viewid" are
     * required and a missing one throws JSONException to the caller.
     */
    private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject itemObj) throws JSONException {
        // The result is discarded; the call acts only as a presence check that throws when
        // "viewtype" is absent.
        itemObj.getString("viewtype");
        String      name        = itemObj.has("name")?itemObj.getString("name"):"";

        // The item is built from itemObj itself, and updateView later edits that object through
        // getPropObj to change what the row shows.
        FreeJSonFormListAdapter.Item item = new FreeJSonFormListAdapter.Item( itemObj.getInt("viewid"), name, itemObj, getValueConverter());

        return item;
    }

    public FreeJSonFormListAdapter.ValueConverter getValueConverter() {
        return _vconverter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _czUIHelper.setLightMode(false);

        // Must exist before onCreateView, which hands it to the adapter.
        _contentsList           = new ArrayList<FreeJSonFormListAdapter.Item>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View _vfp               = inflater.inflate(R.layout.fragpanel_diag_sensing_layout, container, false);
        _contentsAdapterList    = new FreeJSonFormListAdapter(getActivity(),
                R.layout.panel_customview_container, /* 최상위 컨테이너 Layout ID*/
                R.id.panel_customview,               /* inflate가 일어날 컨테이너 View ID*/
                _contentsList);

        _listView = (PullDownListView)_vfp.findViewById(android.R.id.list);
        _listView.setAdapter(_contentsAdapterList);
        _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        _listView.setVerticalScrollBarEnabled(false);

        // The title and description rows have no "name" key, which is what lets updateView skip
        // them and onResumeOnCZRemote keep them.
        try {
            JSONObject titleObj = new JSONObject();
            titleObj.put("viewtype", "item")
                    .put("contentid","title")
                    .put("viewid", R.layout.fragpanel_diag_obd_title)
                    .put("title", getString(R.string.diagmenu_sensing));
            _contentsList.add(buildItemWithSrcView(titleObj));

            JSONObject descObj = new JSONObject();
            descObj.put("viewtype", "item")
                    .put("contentid","desc")
                    .put("viewid", R.layout.fragpanel_diag_obd_info)
                    .put("desc", getString(R.string.diagdesc_sensing));
            _contentsList.add(buildItemWithSrcView(descObj));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes the part of TAG after its last dot, e.g. "a.b.Screen" gives "Screen"; with no dot
        // lastIndexOf returns -1 and the whole TAG is used.
        AppHelper.attachDbgNameTag(getActivity(), _vfp, TAG.substring(TAG.lastIndexOf('.') + 1));
        return _vfp;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clearing through the adapter before dropping the reference empties the list it
            // wraps.
            if(_contentsAdapterList != null){
                _contentsAdapterList.clear();
            }
            _contentsAdapterList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Runs before super.onDestroy so the rows are released while the fragment is still in
            // its destroy callback.
            if(_contentsList != null){
                _contentsList.clear();
            }
            _contentsList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 프래그먼트가 포그라운드에서 내려갈때 차량정보 수집을 끈다.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Property value 0 stops the vehicle data stream started in onResumeOnCZRemote; a failing
        // call is ignored so pausing always completes.
        if(getIService()!= null){
            try{
                getIService().setStaIntProperty("sta.broadcast_vehicle_data", 0);
            }catch (Exception ie){
                //exception without operation
            }
        }
    }

    /**
     * 화면을 그리기 전에 차량과 통신을 시작한다.
     *
     * @param service
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        // Value 1 starts the stream that feeds onReceiveCZRemoteMsg; failures are ignored and the
        // screen keeps its placeholder statuses.
        if (service != null) {
            try {
                service.setStaIntProperty("sta.broadcast_vehicle_data", 1); //차량 데이터 수집 시작.
            }catch (Exception ie){
                //exception without operation
            }
        }

        if(_firstLoad){
            try {
                // A null service or a non-numeric property throws here; the catch prints it,
                // _firstLoad stays true so the next resume retries, and _dver keeps its prior
                // value (0 at first, which picks the legacy decoding).
                _dver = Integer.parseInt(service.getSyncedServerStringProperty("vehicle", "dver"));
                // The parsed drvstart value is discarded; the parse only throws on a non-numeric
                // value, which also keeps _firstLoad true.
                String drvstart = service.getVehicleProperty("vdata", "drvstart");
                if(drvstart!=null){
                    Integer.parseInt(drvstart);
                }
                // Reached only when both reads succeed, so the vehicle properties are not read
                // again for this fragment.
                _firstLoad = false;
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }

        // Sensing rows from an earlier resume are removed first. The title and description rows
        // have no "name" key and stay.
        for(int i = _contentsList.size() - 1; i >= 0; i--){
            // Walking indices downward means remove(i) only shifts entries that were already
            // checked.
            if(_contentsList.get(i).getPropObj().has("name")) _contentsList.remove(i);
        }
        // Appends fresh sensing rows after the title and description; the tgpos row depends on the
        // _dver just read.
        loadContents();
        _contentsAdapterList.safeNotifyDataSetChanged();
    }

    @Override
    public void onReceiveCZRemoteMsg(int msgID, String msg) {
        super.onReceiveCZRemoteMsg(msgID, msg);

        switch (msgID){
            // Only message id 3 carries vehicle data; every other id is left to the superclass
            // call above.
            case 3: // 차량 동기화 데이터 수신
                onVehicleSyncDATA(msg);
                break;
        }
    }

    public void onVehicleSyncDATA(String dataString){
        try {
            try {
                // Malformed JSON throws here, the catch prints it, and no cached group changes and
                // no refresh is posted.
                JSONObject vdataObj = new JSONObject(dataString);
                if(vdataObj.has("vp0"))     _jobj_vp0 = vdataObj.getJSONObject("vp0");
                if(vdataObj.has("vems0"))   _jobj_vems0  = vdataObj.getJSONObject("vems0");
                if(vdataObj.has("vems1"))   _jobj_vems1  = vdataObj.getJSONObject("vems1");
                if(vdataObj.has("vems2"))   _jobj_vems2  = vdataObj.getJSONObject("vems2");
                if(vdataObj.has("vtpms0"))  _jobj_vtpms   = vdataObj.getJSONObject("vtpms0");
                if(vdataObj.has("vdpf0"))   _jobj_vdpf   = vdataObj.getJSONObject("vdpf0");
                if(vdataObj.has("voem"))    _jobj_voem   = vdataObj.getJSONObject("voem");
                // When both keys are present "vtcm0" wins over "vtms0"; either fills the same
                // transmission group read by onReqUpdateData.
                if(vdataObj.has("vtcm0") || vdataObj.has("vtms0")){
                    _jobj_vtcm = vdataObj.has("vtcm0")?vdataObj.getJSONObject("vtcm0") : (vdataObj.has("vtms0")?vdataObj.getJSONObject("vtms0"):new JSONObject());
                }
                vdataObj.has("trip");
                // Runs even when the message held none of the groups, recomputing every field from
                // the cached objects.
                onReqUpdateData();
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        } finally {

        }
    }

    /** 수신한 차량 데이터를 필드에 반영하고 화면 갱신을 요청한다.
     */
    private void onReqUpdateData(){

        // Missing "fco100ms" reads as 0; the raw value times 10 per second and 3600 per hour over
        // 1e9 gives L/h, e.g. 50000 gives 10*50000*3600/1e9 = 1.8, shown as "1.80 L/h".
        double valueF = (double)_jobj_vems0.optLong("fco100ms");
        valueF =  10.0 * valueF * 60.0 * 60.0 / 1000000000;
        // fco_100ms is mean of 100m second value.
        // cal value : periods is 100m sec.
        _vdata_ifcoL_100ms    = valueF;
        _vdata_rpm          = _jobj_vems0.optInt("rpm", 0);


        // Both branches end in the same unit: legacy speed 60 becomes 60000, newer speed arrives
        // as 60000, and either gives _vdata_speedKM 60.
        if(_dver<200){
            _vdata_speed        = _jobj_vems0.optInt("speed")*1000;
            _vdata_speedKM = (int)((double)_vdata_speed * 0.001);
        }else{
            _vdata_speed        = _jobj_vems0.optInt("speed");
            _vdata_speedKM = (int)((double)_vdata_speed * 0.001);
        }



        // -1 marks a missing fuel tank value in both fields.
        _vdata_fueltank_current= _jobj_vems2.optDouble("ftnk_cur", -1);
        _vdata_fueltank_level   = _jobj_vems2.optInt("ftnk_lv",-1);

        // From _dver 200 the values are used as sent; the legacy branch reads battery from vp0
        // instead of vems1 and divides by 10, e.g. vbvol 125 gives 12.5 V and atfltemp 853 gives
        // 85 by integer division.
        if(_dver>=200){
            _vdata_battery      = _jobj_vems1.optDouble("bt_vol", 0); //version 구분 필요.
            _vdata_coolant      = _jobj_vems1.optDouble("coolant", 0); //version 구분 필요.

            // A missing gear key gives -1, which updateView prints as "-1"; the legacy branch has
            // no second gear value and forces -1.
            _vdata_gearpos      = _jobj_vtcm.optInt("gear_pos",-1);
            _vdata_tgearpos      = _jobj_vtcm.optInt("tgear_pos",-1); // only ver2.
            _vdata_atoil        = _jobj_vtcm.optInt("temp_at",0);
        }else{
            _vdata_battery      = _jobj_vp0.optDouble("vbvol", 0)/10.0; //version 구분 필요.
            _vdata_coolant      = _jobj_vems1.optDouble("coolant", 0)/10.0; //version 구분 필요.

            _vdata_gearpos      = _jobj_vtcm.optInt("gpos", -1); //version 구분 필요.
            _vdata_tgearpos     = -1;
            _vdata_atoil        = _jobj_vtcm.optInt("atfltemp", 0)/10;
        }



        // Missing flags read as 0 since optInt without a default returns 0.
        _vdata_fuelcut      = _jobj_vems0.optInt("fuelcut");
        _vdata_lockup       = _jobj_vtcm.optInt("lockup");


        // DPF values default to -1 when the "vdpf0" group or key is absent, matching the field
        // initialisers.
        _vdata_dpf_soot_percent = _jobj_vdpf.optInt("percent",-1);
        _vdata_dst_after_regen =  _jobj_vdpf.optInt("drv_dst",-1);
        _vdata_dpf_exhast_tmp = _jobj_vdpf.optDouble("exhast_tmp",-1);
        _vdata_dpf_amnt_g = _jobj_vdpf.optDouble("amnt_g",-1);
        _vdata_dpf_regen = _jobj_vdpf.optInt("dpf_regen");

        _vdata_tread_warning = _jobj_vtpms.optInt("tread_wn",0);
        _vdata_brake        = _jobj_vems0.optInt("brake", 0);
        _vdata_accel        = _jobj_vems0.optInt("accel", 0);

        // Exceptions from updateView are caught inside the runnable, so a bad row or value cannot
        // stop the handler's thread.
        if(_ownerHandler != null)
            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateView();
                    } catch (Exception ie){
                        ie.printStackTrace();
                    }
                }
            });
    }


    private void updateView(){


        // Only rows with a "name" are updated; the rest keep their text. String.format uses the
        // default locale, so the decimal separator follows the device settings.
        for(int pos = 0; pos < _contentsList.size(); pos++){
            FreeJSonFormListAdapter.Item item = _contentsList.get(pos);
            JSONObject propObj = item.getPropObj();
            try {
                if (propObj.has("name")) {
                    String option = propObj.getString("name");
                    if(option.equals("coolant")){
                        // One decimal place, e.g. coolant 90.5 gives "90.5 ℃".
                        propObj.put("status", String.format("%.1f ℃", _vdata_coolant));
                    }else if(option.equals("battery")){
                        propObj.put("status", String.format("%.1f V", _vdata_battery));
                    }else if(option.equals("atfltemp")){
                        propObj.put("status", String.format("%d ℃", _vdata_atoil));
                    }else if(option.equals("brake")){
                        propObj.put("status", String.format("%d", _vdata_brake));
                    }else if(option.equals("accel")){
                        propObj.put("status", String.format("%d", _vdata_accel));
                    }else if(option.equals("fco")){
                        propObj.put("status", String.format("%.2f L/h", _vdata_ifcoL_100ms));
                    }else if(option.equals("rpm")){
                        propObj.put("status", String.format("%d", _vdata_rpm));
                    }else if(option.equals("gpos")){
                        // Values above 8 show "R", others the number, e.g. 9 gives "R", 3 gives
                        // "3" and the missing-value -1 gives "-1".
                        if(_vdata_gearpos > 8){
                            propObj.put("status", "R");
                        }else{
                            propObj.put("status", String.format("%d", _vdata_gearpos));
                        }
                    }else if(option.equals("tgpos")){
                        // Same rule as gpos, applied to the second gear value that only exists
                        // from _dver 200.
                        if(_vdata_tgearpos > 8){
                            propObj.put("status", "R");
                        }else{
                            propObj.put("status", String.format("%d", _vdata_tgearpos));
                        }
                    }
                }
            } catch (Exception ie){
                ie.printStackTrace();
            }
        }

        // One notify after all rows change, so the list redraws once per message rather than once
        // per row.
        _contentsAdapterList.safeNotifyDataSetChanged();
    }

    /**
     * Called by the adapter through _vconverter's release; the body is empty, so no per-view
     * cleanup happens.
     */
    public void onReleaseListItemView(View organView, View inflatedView,
                                      JSONObject propObj) throws JSONException {

    }

    /**
     * Appends the named sensing rows in display order with placeholder statuses that updateView
     * replaces on the next message; a JSONException stops the rows after it, but rows already
     * added stay.
     */
    public void loadContents(){
        try {
            //-----------------------------------------------------------------
            // 냉각수 온도
            //-----------------------------------------------------------------
            JSONObject coolantObj = new JSONObject();
            // "name" is the key that updateView matches for the status text and that
            // onResumeOnCZRemote uses to remove rows before reloading.
            coolantObj.put("name", "coolant").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.coolant))
                    .put("desc", "90 ℃ ~ 110 ℃ 가 적절 온도 입니다.")
                    .put("status", "0 ℃")
                    .put("icon",R.drawable.ic72_lightgray_coolant);
            _contentsList.add(buildItemWithSrcView(coolantObj));

            //-----------------------------------------------------------------
            // 배터리 전압
            //-----------------------------------------------------------------
            JSONObject batteryObj = new JSONObject();
            batteryObj.put("name", "battery").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.battery))
                    .put("desc", "12.0 V ~ 14.5 V 가 적절 전압입니다.")
                    .put("status", "0 V")
                    .put("icon",R.drawable.ic72_lightgray_battery);
            _contentsList.add(buildItemWithSrcView(batteryObj));

            //-----------------------------------------------------------------
            // 미션 오일 온도
            //-----------------------------------------------------------------
            JSONObject atfltempObj = new JSONObject();
            atfltempObj.put("name", "atfltemp").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.missionoil))
                    .put("desc", "낮은 온도에서는 변속시 진동이 있습니다."+
                            "자동 변속 차량에서 볼수 있으며, 오일을 통해 동력을 전달하기 때문에 온도 관리가 필요합니다. " +
                            "(듀얼클러치 및 수동차량은 온도가 나오지 않습니다.)")
                    .put("status", "0 ℃")
                    .put("icon",R.drawable.ic72_lightgray_battery);
            _contentsList.add(buildItemWithSrcView(atfltempObj));


            //-----------------------------------------------------------------
            // 현재 기어 포지션
            //-----------------------------------------------------------------
            JSONObject gposObj = new JSONObject();
            gposObj.put("name",     "gpos").put("viewtype", "item")
                    .put("viewid",  R.layout.fragpanel_diag_sensing_item)
                    .put("title",   getString(R.string.diag_sensing_title_gearpos))
                    .put("desc",    "(차종에 따라 지원되지 않을수 있습니다.)\n오토미션의 경우 미션 불량 ,오일불량 등의 이유로 자동 변속이 잘 이루어지는지 확인 할 수 있습니다. ")
                    .put("status",  "0")
                    .put("icon",    R.drawable.ic72_lightgray_battery);
            _contentsList.add(buildItemWithSrcView(gposObj));


            //-----------------------------------------------------------------
            // 현재 기어 포지션 (두번째 참조값. dver 200 초과)
            //-----------------------------------------------------------------
            if(_dver > 200){
                JSONObject tgposObj = new JSONObject();
                tgposObj.put("name",     "tgpos").put("viewtype", "item")
                        .put("viewid",  R.layout.fragpanel_diag_sensing_item)
                        .put("title",   getString(R.string.diag_sensing_title_tgearpos))
                        .put("desc",    "(차종에 따라 지원되지 않을수 있습니다.)\n기어 변속 상태를 확인할수 있는 두번째 참조값입니다. ")
                        .put("status",  "0")
                        .put("icon",    R.drawable.ic72_lightgray_battery);
                _contentsList.add(buildItemWithSrcView(tgposObj));
            }

            //-----------------------------------------------------------------
            // 순간 연료 소모량
            //-----------------------------------------------------------------
            JSONObject instantfcoObj = new JSONObject();
            instantfcoObj.put("name", "fco").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.instancefco))
                    .put("desc", "일반 공회전에서 소형 1L/h 이하, 중/대형 1~2.5 L/h 이하가 적절합니다.")
                    .put("status", "0 L/h")
                    .put("icon",R.drawable.ic72_lightgray_battery);
            _contentsList.add(buildItemWithSrcView(instantfcoObj));

            //-----------------------------------------------------------------
            // RPM
            //-----------------------------------------------------------------
            JSONObject rpmObj = new JSONObject();
            rpmObj.put("name", "rpm").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.rpm))
                    .put("desc", "공회전에서 600~900 RPM 이 적절합니다.")
                    .put("status", "0")
                    .put("icon",R.drawable.ic72_lightgray_rpm);
            _contentsList.add(buildItemWithSrcView(rpmObj));

            //-----------------------------------------------------------------
            // 브레이크 차량의 실제 상태와 동일한지 확인
            //-----------------------------------------------------------------
            JSONObject brakeObj = new JSONObject();
            brakeObj.put("name", "brake").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.brake))
                    .put("desc", "(차종에 따라 지원되지 않을수 있습니다.) 수차례 눌렀을때 정상적으로 반응해야 합니다. 반응하지 않을시 브레이크 스위치 또는 브레이크등을 체크하세요")
                    .put("status", "0")
                    .put("icon",R.drawable.ic72_lightgray_pedal);
            _contentsList.add(buildItemWithSrcView(brakeObj));

            //-----------------------------------------------------------------
            // 엑셀레이터 차량의 실제 상태와 동일한지 확인
            //-----------------------------------------------------------------
            JSONObject accelObj = new JSONObject();
            accelObj.put("name", "accel").put("viewtype", "item")
                    .put("viewid", R.layout.fragpanel_diag_sensing_item)
                    .put("title", getString(R.string.accel_pedal))
                    .put("desc", "(차종에 따라 지원되지 않을수 있습니다.)\n엑셀이 눌려질때 반응합니다.")
                    .put("status", "0")
                    .put("icon",R.drawable.ic72_lightgray_pedal);
            _contentsList.add(buildItemWithSrcView(accelObj));

        } catch (Exception ie){
            ie.printStackTrace();
        }
    }
}
