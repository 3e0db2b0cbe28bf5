/*
 * Shows a home card with the total trouble-code count for the current vehicle and the last
 * diagnosis time, and opens a diagnostics screen in a container activity when tapped. The first
 * onUpdateContents reads the vehicle spec from the service and keeps the parts queried by obd or
 * uds as _diagnosticsItems. When self-rendering is on, each update posts onLoadDiagContents, which
 * queries the diagdata table and left-joins its rows onto those items by qaddr. It then redraws on
 * the UI thread. onCreateView must run before updates, since it creates _contentsView and
 * _diagnosticsItems.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.ViewIDGenerator;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardDiagnostics extends ScrFragHomeCommon {
    private View _contentsView;
    private int _vehicleuid;
    private TextView _textview_diagDate;
    /**
     * Parses the diagdate column, which the query formats with SQL datetime() as yyyy-MM-dd
     * HH:mm:ss; the display format is built in onCreate because it comes from a string resource.
     */
    private SimpleDateFormat _sqlLiteDateFormat;
    private SimpleDateFormat _humanReadableDateTimeFormat;
    private String _diagDateDesc;
    /**
     * Set by onLoadDiagContents; when true, a tap asks the opened screen to go on to the second
     * trouble-code fragment.
     */
    private boolean _lastDiagResultExist;
    private JSONArray _diagnosticsItems;

    {
        _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        _humanReadableDateTimeFormat = null;
        _lastDiagResultExist = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _humanReadableDateTimeFormat = new SimpleDateFormat(getString(R.string.full_datetime_format));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        _contentsView = inflater.inflate(R.layout.homefrag_diagnostics_new, container, false);
        TextView titleView = (TextView) _contentsView.findViewById(R.id.textview_title);

        if(titleView != null) {
            if(getCreatingParams().has("title")) {
                titleView.setText(getCreatingParams().optString("title"));
            }
        }

        _textview_diagDate = (TextView) _contentsView.findViewById(R.id.textview_diagdate);
        // Placeholder text until onLoadDiagContents writes the diagnosis date or a no-result or
        // failure message.
        _textview_diagDate.setText(R.string.homecard_common_checking);

        _diagnosticsItems = new JSONArray();

        _contentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try  {
                    // The container class is resolved by name at run time; if it is missing, or
                    // any step below throws, an alert with the exception message is shown instead.
                    Intent startIntent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp."+"ScrFragContainerActivity"));

                    // Passed as a JSON string. With no earlier result the nested "params" value is
                    // null, and org.json's put with a null value leaves that key out.
                    startIntent.putExtra("params",new JSONObject()
                            .put("layoutID", R.layout.default_scr_fragcontainer_activity)
                            .put("title",getString(R.string.mgmt_menuname_diag))
                            .put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagTroubleCode1")
                            .put("params", _lastDiagResultExist?
                                    new JSONObject().put("goto","com.miletec.carcloud.fp.ScrFragMgmtDiagTroubleCode2")
                                    : null)
                            .toString());

                    startActivity(startIntent);
                } catch(Exception e) {
                    e.printStackTrace();
                    AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
                }
            }
        });

        return _contentsView;
    }

    private View createDiagItemView(View parent, LayoutInflater inflater, JSONObject item) {
        View retView = inflater.inflate(R.layout.homefrag_diagnostics_item, (ViewGroup) parent, false);

        ImageView imgView = (ImageView) retView.findViewById(R.id.imgview);
        TextView  textView = (TextView) retView.findViewById(R.id.textview_title);
        TextView  descView = (TextView) retView.findViewById(R.id.textview_desc);

        textView.setText(item.optString("name", ""));
        descView.setText("");

        imgView.setImageResource(R.drawable.icon_d_ems);

        retView.setTag(item);
        retView.setId(ViewIDGenerator.generateViewId());
        try {
            item.put("viewid", retView.getId());
        } catch(Exception e) {}

        return retView;
    }

    /**
     * Makes the spec parsing and item list building happen only on the first update.
     */
    boolean _first = true;
    /**
     * 서버로부터 정보가 업데이트 된 경우, UI를 구성한다.
     */
    @Override
    public void onUpdateContents(JSONObject datajson) {
        if(_first) {
            _first = false;

            ICruzplusService ifService = getIService();

            try {
                // If anything in this block throws, it is printed and the view is still drawn from
                // whatever items were collected.
                String vspecstr = ifService.getSyncedServerProperty("vehicle", "vspec");
                _vehicleuid = ifService.getCfgIntProperty("@vehicleuid");
                JSONObject vspecobj = new JSONObject(vspecstr);
                // A spec without diagdata.vparts yields an empty list, so the card shows a total
                // of 0.
                JSONArray vparts = (JSONArray) JSONHelper.findValuebyDomain(vspecobj, "diagdata.vparts");

                if(vparts == null) {
                    vparts = new JSONArray();
                }

                LayoutInflater inflater = LayoutInflater.from(getContext());
                for(int i = 0; i < vparts.length(); i++) {
                    JSONObject jobj = vparts.optJSONObject(i);

                    String qtype = jobj.optString("qtype","");
                    // Only obd and uds parts are kept; the address is stored upper-cased and is
                    // the key matched against the qaddr values returned by the diagdata query.
                    if(qtype.equals("obd") || qtype.equals("uds")) {
                        _diagnosticsItems.put(new JSONObject()
                                .put("name", jobj.optString("n"))
                                .put("qaddr", jobj.optString("a").toUpperCase())
                                .put("parttype", jobj.optString("parttype")));
                    }
                }

            } catch(Throwable tr) {
                tr.printStackTrace();
            }

            updateContentsView();
        }

        //상속 정보에서 SELF UPDATE로 지정한 경우, 스스로 다시 업데이트한다.
        if(super.isDataRenderingBySelf()) {
            try {
                onUpdateContentsBySelf();
            } catch(NullPointerException npe) {
                // DO NOTHING;
            }
        }
    }

    /**
     * 자체적으로 조회 요청 등을 날릴 때 호출한다.
     */
    public void onUpdateContentsBySelf() {
        // The query runs on the support handler's thread, and the results are applied through
        // runOnUiThread in onLoadDiagContents.
        getActivitySupportHandler().post(new Runnable() {
            public void _run() {
                onLoadDiagContents();
            }

            @Override
            public void run() {
                try {
                    _run();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sums "cnt" over all items; items without a joined row count as 0 because optInt defaults to
     * 0. For example, cnts 2, 1 and one missing give 3, which is shown in the highlight color.
     */
    private void updateContentsView() {
        TextView diagNumHeader = (TextView) _contentsView.findViewById(R.id.number);
        TextView descView = (TextView) _contentsView.findViewById(R.id.desc);
        int totaldiagnum = 0;
        for (int i = 0; i < _diagnosticsItems.length(); i++) {
            JSONObject refobj = _diagnosticsItems.optJSONObject(i);
            totaldiagnum += refobj.optInt("cnt");
        }

        diagNumHeader.setText(String.format("%d", totaldiagnum));

        if(totaldiagnum > 0) {
            descView.setText("고장코드가 발견되었습니다.");
            diagNumHeader.setTextColor( ContextCompat.getColor(getActivity(), R.color.default_highlight_color));
            descView.setTextColor( ContextCompat.getColor(getActivity(), R.color.default_highlight_color));
        } else {
            descView.setText("발견된 고장코드가 없습니다.");
            diagNumHeader.setTextColor( ContextCompat.getColor(getActivity(), R.color.default_textcolor_normal));
            descView.setTextColor( ContextCompat.getColor(getActivity(), R.color.default_textcolor_normal));
        }
    }
    public void onLoadDiagContents() {
        try {
            // Selects rows for this vehicle with a non-empty qaddr, sorted by qaddr ascending; the
            // vehicle uid is bound as a string parameter.
            String sql = String.format("select qaddr,resultval,troublecodes,cnt,parameters,datetime(diagdate) as diagdate from diagdata where vehicleuid=? and qaddr <>'' order by qaddr asc");
            JSONArray diagResults = CarCloudAppSupporter.runSQLQuery(getIService(), sql, new String[]{Integer.toString(_vehicleuid)});

            JSONHelper.leftJoinByStringKey(_diagnosticsItems, diagResults, "qaddr");

            if(diagResults != null) {
                if(diagResults.length()>0) {
                    // The displayed date comes from the first row in qaddr order, the row with the
                    // smallest address, not from a sort by date.
                    JSONObject diagResult = diagResults.optJSONObject(0);
                    Date datediag = _sqlLiteDateFormat.parse(diagResult.optString("diagdate"));
                    _diagDateDesc = String.format("%s: %s", getResources().getString(R.string.diagdate), _humanReadableDateTimeFormat.format(datediag));

                    _lastDiagResultExist = true;
                } else {
                    _diagDateDesc = getString(R.string.homecard_diag_nodiag);
                    _lastDiagResultExist = false;
                }
            } else {
                _diagDateDesc = getString(R.string.homecard_diag_nodiag);
                _lastDiagResultExist = false;
            }

        } catch (Exception e) {
            // Any failure, including a date that will not parse, shows the failure text and clears
            // the flag, so a later tap opens only the first fragment.
            _diagDateDesc = getString(R.string.homecard_diag_failtochecking);
            e.printStackTrace();
            _lastDiagResultExist = false;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateContentsView();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Runs outside the try, so the date text is set even when redrawing the count
                // throws.
                _textview_diagDate.setText(_diagDateDesc);
            }
        });
    }

}
