/*
 * Shows a home card of vehicle maintenance items that are due or past due for replacement, by
 * distance or by elapsed time. refreshContents first runs getContents, which reads local SQL
 * tables through the service. If the local item table is empty, getContents fetches the item list
 * from a cloud JSON method and inserts it locally; otherwise it queries the items that are within
 * their alert thresholds into jarray_dis and jarray_day. On the UI thread, the card then picks one
 * of three states from _total_len and _total_display_len and fills showArray with up to three
 * rows. The inner adapter binds those rows, working out the remaining distance or days for each
 * one, and tapping the card opens the management screen.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*********************************
 * 교체 시기가 다가온 소모품을 보여주는 홈 카드
 *********************************/
public class ScrFragHomeCardInstrument extends ScrFragHomeCommon {

    private static final MotionEvent MotionEvent = null;

    /**
     * Groups thousands with no decimals, so a remaining distance of 12345 is shown as "12,345".
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    /**
     * The cloud sends change dates with dots; they are rewritten in the dashed local format before
     * storing, because the SQL queries pass changedate to SQLite julianday(), which expects dashed
     * dates, and the adapter parses them back with _dateFormatLocal.
     */
    private SimpleDateFormat _dateFormatServer = new SimpleDateFormat("yyyy.MM.dd");
    private SimpleDateFormat _dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd");

    private View _contentsView;
    private RecyclerView _recyclerContainer;
    private HomeVerticalListItemAdapter _ListAdapter;
    //display
    JSONArray showArray = new JSONArray();
    private LinearLayout _linear_nodata;
    private LinearLayout _linear_exceed_nodata;
    private TextView _txt_tail;
    /**
     * _total_len counts every stored item and _total_display_len counts the items currently due;
     * together they choose which of the three card states is shown.
     */
    int _total_display_len = 0;
    int _total_len =0;
    //cloud query
    private static final String URI_MGRVITEM = "/v21/vitemmgr.json.jsp";

    private String URL_QR_HOSTNAME;
    private String URL_MGRVITEM;
    /**
     * Kept as a string from vehiclestatus, defaulting to "0"; both the queries and the adapter
     * divide it by 1000 to bring it into the units of distance and user_life_dis.
     */
    String _totalMileage;
    /**
     * Items tracked only by distance whose remaining distance has reached their alertdis
     * threshold; items tracked by both measures are appended when already overdue by distance.
     */
    JSONArray jarray_dis;
    /**
     * Items tracked only by time whose remaining days have reached alertts*30; items tracked by
     * both measures that are not overdue by distance are appended here.
     */
    JSONArray jarray_day;
    JSONArray jarray_dis_day;
    ICruzplusService _iserv;

    String _userUID;
    String _vehicleUID;
    String _geniesessionID;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later onCreateView calls, while the listener and
        // view lookups are redone on each call.
        if (_contentsView == null) {
            _contentsView = inflater.inflate(R.layout.homefrag_instrument, container, false);
        }

        LinearLayout linear_total = (_contentsView.findViewById(R.id.linear_total));
        linear_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoMgmtInstrument();
            }
        });

        _recyclerContainer = (RecyclerView) _contentsView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _recyclerContainer.setLayoutManager(layoutManager);

        // The adapter is created only once, around showArray, so later refreshes that change
        // showArray stay bound to the list.
        if (_ListAdapter == null) _ListAdapter = new HomeVerticalListItemAdapter(showArray);
        _recyclerContainer.setAdapter(_ListAdapter);

        TextView frag_title = (TextView) _contentsView.findViewById(R.id.textview_title);
        if ((frag_title != null) && (getCreatingParams().has("title"))) {
            frag_title.setText(getCreatingParams().optString("title"));
        }
        _linear_nodata = (_contentsView.findViewById(R.id.linear_instrument_nodata));
        _linear_exceed_nodata = (_contentsView.findViewById(R.id.linear_instrument_exceed_nodata));
        _txt_tail = (TextView) _contentsView.findViewById(R.id.textview_additional);
        return _contentsView;
    }

    @Override
    public void onUpdateContents(final JSONObject contents) {
        if (super.isDataRenderingBySelf()) try {
            onUpdateContentsBySelf();
        } catch (NullPointerException e1) {
        }
    }

    public void onUpdateContentsBySelf() {
        // Posting to the support handler delays the refresh until that handler runs it; the view
        // changes themselves are then posted again with runOnUiThread.
        getActivitySupportHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshContents();
            }
        });

    }

    /**
     * getContents must finish first, because the UI runnable reads the counts and arrays it sets;
     * if the fragment is detached, only the data load happens.
     */
    void refreshContents() {

        getContents();
        try{
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // No items at all shows the no-data panel; items that exist but with none due
                    // shows the exceed-no-data panel; both show the "for add" tail and hide the
                    // list.
                    if(_total_len==0){
                        _linear_nodata.setVisibility(View.VISIBLE);
                        _linear_exceed_nodata.setVisibility(View.GONE);
                        _txt_tail.setText(getResources().getString(R.string.homecard_instrument_tail_foradd));
                        _txt_tail.setTextColor(getResources().getColor(R.color.default_textcolor_normal));
                        _recyclerContainer.setVisibility(View.GONE);
                    }else if(_total_display_len==0){
                        _linear_nodata.setVisibility(View.GONE);
                        _linear_exceed_nodata.setVisibility(View.VISIBLE);
                        _txt_tail.setText(getResources().getString(R.string.homecard_instrument_tail_foradd));
                        _txt_tail.setTextColor(getResources().getColor(R.color.default_textcolor_normal));
                        _recyclerContainer.setVisibility(View.GONE);
                    } else {
                        _linear_nodata.setVisibility(View.GONE);
                        _linear_exceed_nodata.setVisibility(View.GONE);
                        _recyclerContainer.setVisibility(View.VISIBLE);
                        //이닛 쉬우레이..
                        int showLength = showArray.length();
                        for (int i = 0; i < showLength; i++) {
                            showArray.remove(i);
                        }
                        try {
                            // Up to three distance rows go first, so with five distance items only
                            // the first three are taken.
                            int shownum = jarray_dis.length() >= 3 ? 3 : jarray_dis.length();
                            for (int j = 0; j < shownum; j++) {
                                jarray_dis.getJSONObject(j).put("select_type", 1);
                                showArray.put(j, jarray_dis.getJSONObject(j));
                            }

                            // When three distance rows exist and any time row exists, the third
                            // slot is given to the first time row, so distance 4 and time 2 gives
                            // dis0, dis1, day0.
                            if (showArray.length() == 3 && jarray_day.length() == 0) {
                            } else if (showArray.length() == 3 && jarray_day.length() != 0) {
                                showArray.remove(2);
                                jarray_day.getJSONObject(0).put("select_type", 0);
                                showArray.put(2, jarray_day.getJSONObject(0));
                            } else {
                                // Otherwise the free slots, from index jarray_dis.length() up to
                                // 2, take time rows in order, so distance 1 and time 5 gives dis0,
                                // day0, day1.
                                if (jarray_day.length() != 0) {
                                    for (int j = 0, k = jarray_dis.length(); k < 3; k++, j++) {
                                        if (j < jarray_day.length()) {
                                            jarray_day.getJSONObject(j).put("select_type", 0);
                                            showArray.put(k, jarray_day.getJSONObject(j));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (_ListAdapter == null)
                            _ListAdapter = new HomeVerticalListItemAdapter(showArray);
                        // The adapter re-reads showArray through getItemCount and onBindViewHolder
                        // after this call.
                        _ListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getContents() {
        try {
            _iserv = getIService();
            // Uses the "geniesession" user property, falling back to "usersession" when the first
            // is absent.
            _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(_iserv, "geniesession",
                    CarCloudAppSupporter.getSyncedUserStringPropValue(_iserv, "usersession", null));

            int vehicle_uid = _iserv.getCfgIntProperty("@vehicleuid");
            _vehicleUID = String.valueOf(vehicle_uid);

            JSONObject qryprm = new JSONObject("{}");
            // Reads the single vehiclestatus row for the current odometer value, which is stamped
            // on imported rows and used by the adapter.
            JSONObject totalDistance = CarCloudAppSupporter.runSQLQuerySingle(_iserv, "select * from vehiclestatus", new String[]{});
            _totalMileage = totalDistance.optString("mileage", "0");

            int cnt = 0;
            JSONObject countObject = CarCloudAppSupporter.runSQLQuerySingle(_iserv, "select count(*) as cnt from vitemstatus_ver2", new String[]{});
            cnt = countObject.optInt("cnt", 0);
            _total_len = cnt;
            // An empty local table triggers a one-time import from the cloud. _total_len becomes
            // the cloud count, but jarray_dis and jarray_day are not built in this pass, so
            // _total_display_len keeps its earlier value.
            if (cnt == 0) {
                JSONArray cloud_array = new JSONArray();
                URL_QR_HOSTNAME = _iserv.getCfgStringProperty("cfg.query_addr");
                URL_MGRVITEM = "https://" + URL_QR_HOSTNAME + URI_MGRVITEM;

                JSONObject reqobj = new JSONObject();
                // The "vitemlist" request carries the session id and the vehicle id synced from
                // the server, along with "patched" set to true.
                JSONObject params = new JSONObject().put("patched", true) .put("usersession", _geniesessionID) .put("vehicleid", _iserv.getSyncedServerProperty("vehicle", "vehicleid"));
                reqobj.put("reqid","vitemlist").put("params", params);

                JSONObject resobj = GenieMethodInvokeHelper.invokeJSONMethod(URL_MGRVITEM, reqobj);

                if (resobj.has("vitems")) cloud_array = resobj.getJSONArray("vitems");
                try{
                    int appcount = cloud_array.length();
                    _total_len = appcount;
                    for (int i = 0; i < cloud_array.length(); i++){
                        JSONObject cloud_obj = cloud_array.getJSONObject(i);
                        // A change date that fails to parse throws out to the outer catch, which
                        // ends the loop, so items after it are not imported in this pass.
                        Date changedate = _dateFormatServer.parse(cloud_obj.optString("changedate"));
                        String changedateTemp = _dateFormatLocal.format(changedate);
                        cloud_obj.put("changedate", changedateTemp);

                        // Every row is stamped with the current vehicle uid and mileage; integer
                        // fields use optInt, so missing flags are stored as "0".
                        CarCloudAppSupporter.runSQLUpdate(_iserv,
                                "insert or replace into vitemstatus_ver2 (vehicleuid, mileage, vitemname, vitemcode, user_life_dis, user_life_ts, life, changedate, distance, alert, alertpush, alertdis, alertts, checkeddis, checkedts ) " +
                                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                new String[]{
                                        _vehicleUID,
                                        _totalMileage,
                                        cloud_obj.optString("vitemname"),
                                        cloud_obj.optString("vitemcode"),
                                        cloud_obj.optString("user_life_dis"),
                                        cloud_obj.optString("user_life_ts"),
                                        cloud_obj.optString("life"),
                                        changedateTemp,
                                        cloud_obj.optString("distance"),
                                        Integer.toString(cloud_obj.optInt("alert")),
                                        Integer.toString(cloud_obj.optInt("alertpush")),
                                        Integer.toString(cloud_obj.optInt("alertdis")),
                                        Integer.toString(cloud_obj.optInt("alertts")),
                                        Integer.toString(cloud_obj.optInt("checkeddis")),
                                        Integer.toString(cloud_obj.optInt("checkedts"))
                                });

                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                //표시되는 구조가 있을 때만 워크할 부분.
                jarray_dis = CarCloudAppSupporter.runSQLQuery(_iserv, "select a.*,(user_life_dis-(b.mileage/1000-distance)) as c from vitemstatus_ver2 as a left join vehiclestatus as b where a.vehicleuid=b.vehicleuid and a.checkeddis=1 and a.checkedts=0 and c<=a.alertdis", new String[]{});
                // Months are counted as 30 days here: life 6 gives 180 days, and 150 days since
                // the change leaves c=30, which is listed when alertts is 1 or more.
                jarray_day = CarCloudAppSupporter.runSQLQuery(_iserv, "select a.*,(user_life_ts*30-(julianday('now')-julianday(changedate))) as c from vitemstatus_ver2 as a left join vehiclestatus as b where a.vehicleuid=b.vehicleuid and a.checkeddis=0 and a.checkedts=1 and c<=a.alertts*30", new String[]{});
                // Items tracked by both measures are listed when either the days left c or the
                // distance left d reaches its threshold.
                jarray_dis_day = CarCloudAppSupporter.runSQLQuery(_iserv, "select a.*,(user_life_ts*30-(julianday('now')-julianday(changedate))) as c , (user_life_dis-(b.mileage/1000-distance)) as d from vitemstatus_ver2 as a left join vehiclestatus as b where a.vehicleuid=b.vehicleuid and a.checkedts=1 and a.checkeddis=1 and (c<=a.alertts*30 or d<=a.alertdis) ", new String[]{});
                // A null query result becomes an empty array, so the length checks below and in
                // refreshContents do not fail.
                if (jarray_dis == null) jarray_dis = new JSONArray();
                if (jarray_day == null) jarray_day = new JSONArray();
                if (jarray_dis_day == null) jarray_dis_day = new JSONArray();
                for (int n = 0; n < jarray_dis_day.length(); n++) {
                    JSONObject obj = (JSONObject) jarray_dis_day.get(n);
                    // A negative d means the item is already past its distance life, so it joins
                    // the distance rows; all others, including rows with no d, which read as 0,
                    // join the time rows.
                    if (obj.optLong("d") < 0) {
                        jarray_dis.put(obj);
                    } else {
                        jarray_day.put(obj);
                    }
                }
                _total_display_len = jarray_dis.length() + jarray_day.length();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The management activity is looked up by class name at run time; any exception, such as the
     * class not being found, is shown in an alert with its message.
     */
    private void GoMgmtInstrument(){
        try{
            Intent intent = new Intent(
                    getActivity(),
                    Class.forName("com.miletec.carcloud.fp.ScrMgmtInstrumentV2Activity"));
            startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
        }
    }

    /**
     * Binds rows straight from the shared JSONArray, so the item count always follows that array's
     * current length.
     */
    public class HomeVerticalListItemAdapter extends RecyclerView.Adapter<HomeItemInstrumentHolder> {
        private JSONArray _items;

        public HomeVerticalListItemAdapter(JSONArray items) {
            _items = items;
        }

        @Override
        public int getItemCount() {
            return _items.length();
        }
        @Override
        public void onBindViewHolder(HomeItemInstrumentHolder holder, int position) {
            try {
                JSONObject json_object = (JSONObject) _items.get(position);
                Date cur_date = new Date();
                Calendar changedate = Calendar.getInstance();
                Calendar changedate_get = Calendar.getInstance();
                long totalDismi = Long.valueOf(_totalMileage) ;
                int diffDay = 0;
                long remain = 0;
                if(json_object.optInt("select_type")==1){
                    int changeDis = 0;
                    int changeDay = 0;
                    try{
                        changedate.setTime(_dateFormatLocal.parse(json_object.optString("changedate")));
                        // Distance driven since the change is computed the same way as in the SQL;
                        // remain is taken before the clamp below, so it can be zero or negative.
                        changeDis = (int)((totalDismi/1000) - json_object.optLong("distance"));
                        remain =  json_object.optLong("user_life_dis") - changeDis;

                        // Driven distance and elapsed days are clamped to at least 1, so the
                        // division on the estimate below never divides by zero.
                        changeDis = (changeDis <=0) ? 1 : changeDis;

                        changeDay = diffDay(_dateFormatLocal.parse(json_object.optString("changedate")), cur_date);
                        changeDay = (changeDay <=0) ? 1 : changeDay;
                    } catch (ParseException e)  {
                        e.printStackTrace();
                    }
                    // Estimates the total days to reach the distance life at the rate driven so
                    // far: life 5000 with 1000 driven in 100 days gives 500 days, and the due date
                    // then lies 400 days from now.
                    diffDay = (int)json_object.optLong("user_life_dis")*changeDay/changeDis;
                    try{
                        changedate_get.setTime(_dateFormatLocal.parse(json_object.optString("changedate")));
                    } catch (ParseException e)  {
                        e.printStackTrace();
                    }
                    changedate_get.add(Calendar.DATE, diffDay);
                    diffDay = diffDay(cur_date, changedate_get.getTime());
                }
                else if(json_object.optInt("select_type")==0){
                    try{
                        changedate_get.setTime(_dateFormatLocal.parse(json_object.optString("changedate")));
                    } catch (ParseException e)  {
                        e.printStackTrace();
                    }
                    // Time rows add user_life_ts calendar months to the change date; diffDay turns
                    // negative once that date has passed.
                    changedate_get.add(Calendar.MONTH, (int)json_object.optLong("user_life_ts"));
                    diffDay = diffDay(cur_date, changedate_get.getTime());
                }

                // Estimates are capped at 730 days.
                diffDay = (diffDay > 730) ? 730 : diffDay;

                holder._img.setImageDrawable(getDrawableByPartCode(json_object.getString("vitemcode")));
                holder._txtName.setText(json_object.getString("vitemname"));

                if(json_object.optInt("select_type")==1){
                    holder._txtRemain.setText(getResources().getString(R.string.homecard_instrument_remain_dis, _decimalFormat.format(Math.abs(remain))));
                    // When remain is zero or less, the overdue distance is shown as a positive
                    // number in the "exceed" text; within alertdis it is only highlighted.
                    if (remain <= 0){
                        holder._txtRemain.setText(getResources().getString(R.string.homecard_instrument_exceed_dis, _decimalFormat.format(Math.abs(remain))));
                        holder._txtRemain.setTextColor(getResources().getColor(R.color.default_highlight_color));
                    } else if(remain<= json_object.optLong("alertdis")){
                        holder._txtRemain.setTextColor(getResources().getColor(R.color.default_highlight_color));
                    } else {
                        holder._txtRemain.setTextColor(getResources().getColor(R.color.default_textcolor_normal));
                    }
                }
                else if(json_object.optInt("select_type")==0){
                    holder._txtRemain.setText(getResources().getString(R.string.homecard_instrument_remain_day, diffDay));
                    holder._txtRemain.setTextColor(getResources().getColor(R.color.default_textcolor_normal));
                    // When diffDay is zero or less, the overdue days are shown as a positive
                    // number in the "exceed" text; within alertts*30 days it is only highlighted.
                    if (diffDay <= 0){
                        holder._txtRemain.setTextColor(getResources().getColor(R.color.default_highlight_color));
                        holder._txtRemain.setText(getResources().getString(R.string.homecard_instrument_exceed_day, Math.abs(diffDay)));
                    } else if(diffDay <= json_object.optLong("alertts")*30){
                        holder._txtRemain.setTextColor(getResources().getColor(R.color.default_highlight_color));
                    }
                }
                // The divider is set visible again first, because recycled holders may still have
                // it hidden from an earlier last row; only the last row hides it.
                holder._divider.setVisibility(View.VISIBLE);
                if(_items.length() - 1 == position){
                    holder._divider.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        public HomeItemInstrumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.homefrag_instrument_item, parent, false);
            HomeItemInstrumentHolder vh = new HomeItemInstrumentHolder(v);
            return vh;
        }
        /**
         * Returns the user-defined icon unless the code matches an entry in part_code, whose index
         * picks the image from part_img_url; the two arrays must list parts in the same order.
         */
        private Drawable getDrawableByPartCode(String partCode){
            Drawable dr_part_img = getResources().getDrawable(R.drawable.icon_parts_userdefined);
            for (int i = 0; i < getResources().getStringArray(R.array.part_code).length; i++) {
                if (partCode.equals(getResources().getStringArray(R.array.part_code)[i])) {
                    TypedArray ta = getResources().obtainTypedArray(R.array.part_img_url);
                    dr_part_img = ta.getDrawable(i);
                    ta.recycle();
                }
            }
            return dr_part_img;
        }
    }

    /**
     * Caches the row's icon, name, remaining-value text and divider, so binding does not look them
     * up again.
     */
    public class HomeItemInstrumentHolder extends RecyclerView.ViewHolder {
        View _rootView;
        ImageView _img;
        TextView _txtName;
        TextView _txtRemain;
        LinearLayout _divider;

        public HomeItemInstrumentHolder(View v) {
            super(v);
            _rootView = v;
            _img = (ImageView) v.findViewById(R.id.img_url);
            _txtName = (TextView) _rootView.findViewById(R.id.txt_name);
            _txtRemain = (TextView) _rootView.findViewById(R.id.txt_remain);
            _divider = (LinearLayout) _rootView.findViewById(R.id.divider);
        }
    }

    /**
     * Whole days from before_date to date, truncated toward zero by integer division: +36 hours
     * gives 1, -36 hours gives -1.
     */
    private int diffDay(Date before_date, Date date){
        Calendar beforeCal = Calendar.getInstance();
        Calendar afterCal = Calendar.getInstance();
        beforeCal.setTime(before_date);
        afterCal.setTime(date);
        long diffSec = (afterCal.getTimeInMillis() - beforeCal.getTimeInMillis()) / 1000;
        long diffHor = diffSec / 3600;
        long diffDay = diffHor / 24;
        return (int)diffDay;
    }
}
