/*
 * Shows the latest vehicle diagnosis report as a scrolling list: a summary header, then per-ECU
 * groups of trouble codes each closed by a status row, then a page footer that offers a new
 * diagnosis. Once the remote service is connected, onResumeOnCZRemote reads session, vehicle and
 * device properties and calls loadDiagCheckReport. That method takes the report from a cached
 * synced property, or fetches it from the server on a background handler when no cached report
 * exists or the app is read-only. loadDataFromDiagCheckReport filters and sorts the report's
 * ecuList into _srcData, and buildListDataFromSrcData flattens that into _data, one JSONObject per
 * row tagged with itemviewtype, which the adapter maps to a layout and binds. The clear-code,
 * re-run and retranslate actions each start ScrRunDiagActivity, with a JSON params extra for clear
 * and retranslate, and then finish this screen.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrNewDiagResultActivity extends CZCommonActivity {

    /**
     * These static switches all start false, which keeps trace logs and toasts off. The per-group
     * clear button then appears only when codes were translated and found, and the retranslate
     * button is hidden. Code rows use the code layout rather than the raw JSON viewer, and they
     * cannot be clicked.
     */
    private static boolean _trace = false;
    private static boolean SHOW_ALWAYS_CLEAR_BUTTON  = false;
    private static boolean SHOW_RETRANSLATE_BUTTON = false;
    private static boolean 	SHOW_LISTITEM_SRC = false;
    private static boolean 	SUPPORT_SEARCH_TROUBLECODE = false;

    /**
     * _data is the flattened row list the adapter reads, offset by one for the header row.
     * _srcData holds the report's ECU objects after filtering and sorting, and _data is always
     * rebuilt from it.
     */
    private ArrayList<JSONObject> _data = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> _srcData = new ArrayList<JSONObject>();

    /**
     * Read-only mode blocks the re-run and clear actions with an alert. Through _serverQueryMode
     * it also forces the report to come from the server instead of the cached property.
     */
    boolean _readonlyMode;
    boolean _serverQueryMode;

    /**
     * These are filled on the first onResumeOnCZRemote. The session and vehicle IDs are sent with
     * the server report query, and the device name and version choose the warning row at the top
     * of the list.
     */
    private String _vehicleID;
    private String _vmsDriverSessionID;
    private String _deviceName;
    private int		_deviceVer;

    private Handler _supportHandler;
    /**
     * Stays null until loaded; the header and footer bindings and countOfTroubleCodes check for
     * null and fall back to empty values.
     */
    private JSONObject _diagCheckReport;    // 진단보고서 데이터

    /**
     * Guards the one-time property read and report load in onResumeOnCZRemote; it is cleared only
     * after both calls return normally.
     */
    private boolean _first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrNewMainHelper.updateStatusBarColor(_this, R.color.color_background_primary);
        setContentView(R.layout.activity_newdiagresult);

        View frameView = findViewById(R.id.frameview);
        // Tags the root view with the simple class name, which is the part of TAG after its last
        // dot.
        AppHelper.attachDbgNameTag(this, frameView,TAG.substring(TAG.lastIndexOf('.')+1));

        activateBackButton(R.id.layout_back);
        if (findViewById(R.id.textview_title) != null) {
            ((TextView) findViewById(R.id.textview_title)).setText("진단내역");
        }

        // The adapter is attached before any data loads, so _data is empty at first and the list
        // shows only the header and footer rows with their no-report texts.
        RecyclerView rv = findViewById(R.id.recyclerView);
        rv.setAdapter(_listAdapter);
        rv.setLayoutManager(new LinearLayoutManager(this));

        CZApplication extApp = (CZApplication)getApplication();
        _readonlyMode = extApp.isAppReadonlyMode();
        // Server query mode simply mirrors read-only mode; in normal mode the cached report is
        // tried first.
        _serverQueryMode = _readonlyMode ? true : false;

        // The background handler used by loadDiagCheckReport for the network fetch; it is released
        // in onDestroy.
        _supportHandler = ThreadHelper.createSupportHandler();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy(){
        // Row data, the adapter and the report are dropped here. The support handler is handed
        // back to ThreadHelper before super.onDestroy runs.
        _data = null;
        _srcData = null;
        _listAdapter = null;

        if (_supportHandler != null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }

        _diagCheckReport = null;

        super.onDestroy();
    }

    /**
     * Row type codes returned by getItemViewType. The header and footer sit at fixed positions,
     * and every other row's type comes from its itemviewtype string in _data. The value 255 is the
     * fallback that renders a row as raw JSON.
     */
    private final int VIEWTYPE_HEADER = 0;
    private final int VIEWTYPE_FOOTER = 1;
    private final int VIEWTYPE_CATEGORY_HEADER = 2;
    private final int VIEWTYPE_CATEGORY_FOOTER = 3;
    private final int VIEWTYPE_ITEM_CODE = 4;
    private final int VIEWTYPE_WARNINGMSG = 5;
    private final int VIEWTYPE_ITEM_DUMMY = 255;

    /**
     * Adapter over _data with one extra row at each end. Position 0 is the summary header,
     * positions 1 to _data.size() show _data.get(position - 1), and the last position is the page
     * footer. For example, with 4 rows in _data, getItemCount is 6 and position 5 is the footer.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Each branch wraps its inflated layout in an empty anonymous ViewHolder, because
            // RecyclerView.ViewHolder is abstract. The bindings then look up child views by id
            // from holder.itemView on every bind.
            RecyclerView.ViewHolder rval = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (viewType) {
                case VIEWTYPE_HEADER:
                    View v0 = inflater.inflate(R.layout.newdiagresult_listitem_header, parent, false);
                    rval = new RecyclerView.ViewHolder(v0) {
                    };
                    break;

                case VIEWTYPE_FOOTER: {
                    View vFooter = inflater.inflate(R.layout.newdiagresult_listitem_footer, parent, false);
                    rval = new RecyclerView.ViewHolder(vFooter) {
                    };
                }
                break;

                case VIEWTYPE_CATEGORY_HEADER:
                    View v1 = inflater.inflate(R.layout.newdiagresult_listitem_category_header, parent, false);
                    rval = new RecyclerView.ViewHolder(v1) {
                    };
                    break;

                case VIEWTYPE_CATEGORY_FOOTER:
                    View v2 = inflater.inflate(R.layout.newdiagresult_listitem_category_footer, parent, false);
                    rval = new RecyclerView.ViewHolder(v2) {
                    };
                    break;

                case VIEWTYPE_ITEM_CODE:
                    // The item layout follows SHOW_LISTITEM_SRC, in step with getItemViewType,
                    // which returns the dummy type for items when that flag is set.
                    View v3 = inflater.inflate(SHOW_LISTITEM_SRC ? R.layout.trips_listitem_srcviewer : R.layout.newdiagresult_listitem_code, parent, false);
                    rval = new RecyclerView.ViewHolder(v3){};
                    break;

                // The dummy type and any unknown type share the raw JSON viewer layout. The
                // warning case below still matches by value even though it is written after
                // default.
                case VIEWTYPE_ITEM_DUMMY:
                default:
                    View v4 = inflater.inflate(R.layout.trips_listitem_srcviewer, parent, false);
                    rval = new RecyclerView.ViewHolder(v4) {
                    };
                    break;

                case VIEWTYPE_WARNINGMSG:
                    View v5 = inflater.inflate(R.layout.newdiagresult_listitem_warning, parent, false);
                    rval = new RecyclerView.ViewHolder(v5){};
                    break;
            }

            return rval;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // The type is recomputed from the position, so this switch and getItemViewType must
            // agree on which positions are the header, the footer and _data rows.
            int vtype = getItemViewType(position);
            View view = holder.itemView;

            switch (vtype){
                case VIEWTYPE_HEADER: {
                    // With no report loaded, the date falls back to a prompt text, the ECU count
                    // to 0 and the ok flag to false. A missing last_diag_ret reads as -1, which
                    // also counts as not ok.
                    String lastDiagDate = _diagCheckReport == null ? null : _diagCheckReport.optString("last_diag_date", null);
                    boolean resdiag_ok = _diagCheckReport == null ? false : _diagCheckReport.optInt("last_diag_ret", -1) == 0;
                    JSONArray ecuList = _diagCheckReport == null ? new JSONArray() : _diagCheckReport.optJSONArray("ecuList");
                    int countOfTroubleCodes = countOfTroubleCodes();

                    TextView tv_btn = view.findViewById(R.id.tv_btn);
                    TextView tv_desc = view.findViewById(R.id.tv_desc);
                    TextView tv_vin = view.findViewById(R.id.tv_vin);
                    TextView tv_date = view.findViewById(R.id.tv_diagdate);
                    TextView tv_ecucnt = view.findViewById(R.id.tv_ecucnt);
                    TextView tv_faultcnt = view.findViewById(R.id.tv_faultcnt);

                    // The VIN block is hidden whenever the report has no vin key.
                    String vin = _diagCheckReport == null ? null : _diagCheckReport.optString("vin", null);
                    if (vin != null) {
                        view.findViewById(R.id.layout_vin).setVisibility(View.VISIBLE);
                        tv_vin.setText(vin);
                    } else {
                        view.findViewById(R.id.layout_vin).setVisibility(View.GONE);
                    }

                    tv_date.setText(String.format("%s", lastDiagDate == null ? "진단을 먼저 실행해주세요" : lastDiagDate));
                    tv_ecucnt.setText(String.format("%d", ecuList == null ? 0 : ecuList.length()));
                    tv_faultcnt.setText(String.format("%d", countOfTroubleCodes));

                    // The badge and description depend only on last_diag_ret being 0. A successful
                    // run with zero codes shows the no-trouble-code text; otherwise the text
                    // carries the count, so 3 codes give the found-3 message.
                    if (resdiag_ok) {
                        tv_btn.setText(String.format("진단완료"));
                        tv_desc.setText( countOfTroubleCodes == 0 ? "고장코드가 없습니다." : String.format("고장코드 %d개 발견", countOfTroubleCodes));
                    } else {
                        tv_btn.setText(String.format("진단내역없음"));
                        tv_desc.setText(String.format("진단을 먼저 실행해 주세요"));
                    }
                }   // end of case VIEWTYPE_HEADER
                break;

                case VIEWTYPE_FOOTER: {
                    TextView tvtitle = view.findViewById(R.id.tv_footer_title);
                    TextView tvdesc = view.findViewById(R.id.tv_footer_desc);
                    // The description starts hidden on every bind and is shown only when a loaded
                    // report lacks ecuList. With no report at all, the fallback empty array is
                    // non-null, so the description stays hidden.
                    tvdesc.setVisibility(View.GONE);

                    if (tvtitle != null) {
                        // Tapping the footer title offers a fresh diagnosis. In read-only mode it
                        // only shows an alert; otherwise a confirm dialog starts
                        // ScrRunDiagActivity with no extras and closes this screen.
                        tvtitle.setOnClickListener(v -> {
                            if (_readonlyMode) {
                                AppHelper.showSafeAlertDialog(_this, "알림", "읽기모드에서는 진단내역 조회만 가능합니다.");
                            } else {
                                AppHelper.showSafeAlertDialog(_this, "문의", "다시 진단을 하시겠습니까? ", () -> {
                                    Intent intent = new Intent(_this, ScrRunDiagActivity.class);
                                    startActivity(intent);
                                    finish();
                                },"취소", null );
                            }
                        });
                    }

                    JSONArray ecuList = _diagCheckReport == null ? new JSONArray() : _diagCheckReport.optJSONArray("ecuList");
                    if (ecuList == null) {
                        tvdesc.setVisibility(View.VISIBLE);
                        tvdesc.setText("발견된 ECU 가 없습니다.");
                    }

                    // The retranslate button is wired only when the flag is set, and it then sends
                    // params {"cmd":"retranslate"} to ScrRunDiagActivity. When the flag is off,
                    // the button view is hidden if the layout has one.
                    if (SHOW_RETRANSLATE_BUTTON) {
                        TextView tvbtn_translate = view.findViewById(R.id.tv_footer_btn_retranslate);
                        if (tvbtn_translate != null) {
                            tvbtn_translate.setOnClickListener(v -> {
                                AppHelper.showSafeAlertDialog(_this, "문의", "다시 해석하시겠습니까 ?", () -> {
                                    Intent intent = new Intent(_this, ScrRunDiagActivity.class);
                                    try {
                                        intent.putExtra("params", new JSONObject().put("cmd", "retranslate").toString());
                                    } catch (JSONException e) {
                                    }
                                    startActivity(intent);
                                    finish();
                                }, "취소", null);
                            });
                        }
                    } else {
                        TextView tvbtn_translate = view.findViewById(R.id.tv_footer_btn_retranslate);
                        if (tvbtn_translate != null) {
                            tvbtn_translate.setVisibility(View.GONE);
                        }
                    }
                }
                break;  // end of case VIEWTYPE_FOOTER

                case VIEWTYPE_CATEGORY_HEADER: {
                    // Category header rows carry the ECU name as title; when the name is missing,
                    // the title key is unset and optString yields an empty string.
                    JSONObject data = _data.get(position-1);
                    TextView tvTitle = view.findViewById(R.id.tv_btn);
                    tvTitle.setText(data.optString("title"));
                }
                break; // end of case VIEWTYPE_CATEGORY_HEADER

                case VIEWTYPE_CATEGORY_FOOTER:
                {
                    TextView tv_desc = view.findViewById(R.id.tv_desc);
                    TextView tv_btn = view.findViewById(R.id.tv_btn);

                    JSONObject data = _data.get(position-1);
                    // These params are the object built for the footer row in
                    // buildListDataFromSrcData. In org.json, put with a null value removes the
                    // key, so dtcTranslatedResult exists only when the ECU had dtcs_translated,
                    // and dtcLastDiagResult only when it had last_diag_result.
                    JSONObject params = data.optJSONObject("params");
                    Log.e(TAG, params.toString());
                    boolean hasLastDiagResult = params.optBoolean("hasLastDiagResult", false);
                    boolean hasDtcTranslatedResult = params.has("dtcTranslatedResult");
                    JSONObject ecutranslated = params.optJSONObject("dtcTranslatedResult");
                    JSONObject ecuLastDiagResult = params.optJSONObject("dtcLastDiagResult");

                    // While SHOW_ALWAYS_CLEAR_BUTTON is false, the status is resolved in this
                    // order. No last diagnosis result gives the no-history text. A result without
                    // translation shows a server-communication failure text when rescode is 0, or
                    // the result's own resdesc otherwise. Setting the flag skips every text branch
                    // and always shows the clear button.
                    if (!SHOW_ALWAYS_CLEAR_BUTTON && !hasLastDiagResult) {
                        tv_desc.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.GONE);
                        tv_desc.setText("진단내역이 없습니다.");
                    } else if (!SHOW_ALWAYS_CLEAR_BUTTON && !hasDtcTranslatedResult) {
                        tv_desc.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.GONE);
                        if (ecuLastDiagResult.optInt("rescode") == 0) {
                            tv_desc.setText("진단후 서버로 부터 통신내역 수신 실패");
                        } else {
                            tv_desc.setText(String.format("%s", ecuLastDiagResult.optString("resdesc")));
                        }
                    } else {

                        boolean dtcs_translated = ecutranslated == null ? false : ecutranslated.optBoolean("dtcs_translated");
                        int dtcCount = params.optInt("dtcCnt");

                        // Translated with zero codes is the normal no-fault case: dtcs_translated
                        // true and dtcCnt 0 show the normal-response text and hide the button.
                        if (!SHOW_ALWAYS_CLEAR_BUTTON && dtcs_translated && dtcCount == 0) {
                            tv_desc.setVisibility(View.VISIBLE);
                            tv_desc.setText("정상응답을 받았습니다.\n고장코드가 없습니다.");
                            tv_btn.setVisibility(View.GONE);
                        } else if (!SHOW_ALWAYS_CLEAR_BUTTON && (!dtcs_translated || dtcCount == 0)) {
                            int dtc_translate_failcode = ecutranslated.optInt("dtcs_translated_failcode");
                            String dtc_translate_failreason = ecutranslated.optString("dtcs_translated_failreason");

                            switch (dtc_translate_failcode) {
                                case 0:
                                    dtc_translate_failreason = "정상조회 되었습니다.";
                                    break;
                                case 1:
                                    dtc_translate_failreason = "해당 ECU와 통신에 실패 하였습니다.";
                                    break;
                                case 2:
                                case 3:
                                    dtc_translate_failreason = "통신 프로토콜 오류로 진단에 실패하였습니다.";
                                    break;
                                case 4:
                                    dtc_translate_failreason = "고장코드 진단을 지원하지 않습니다.";
                                    break;
                                case 5:
                                    dtc_translate_failreason = "통신 프로토콜 오류로 진단 실패";
                                    break;
                                case 6:
                                    dtc_translate_failreason = "진단을 위한 사전 조건이 맞지않아 진단되지 않았습니다.";
                                    break;
                            }
                            tv_desc.setVisibility(View.VISIBLE);
                            tv_desc.setText(dtc_translate_failreason);
                            tv_btn.setVisibility(View.GONE);
                        } else {
                            // Translated with at least one code: the footer turns into a black
                            // rounded clear button, and the description is hidden.
                            tv_btn.setText("코드삭제");
                            tv_btn.setBackgroundResource(R.drawable.default_roundbtn_16dp_black);
                            tv_btn.setTextColor(getResources().getColor(R.color.white));
                            tv_btn.setVisibility(View.VISIBLE);
                            tv_desc.setVisibility(View.GONE);
                            tv_btn.setOnClickListener(v -> {
                                if (_readonlyMode) {
                                    AppHelper.showSafeAlertDialog(_this, "알림", "읽기모드에서는 진단내역 조회만 가능합니다.");
                                } else {
                                    // diag_data is read from the footer params at click time; when
                                    // it is absent, the confirm action returns without starting
                                    // anything.
                                    JSONObject diag_data = params.optJSONObject("diag_data");
                                    if (_trace) {
                                        Log.e(TAG, String.format("진단명령 :%s", diag_data == null ? "없음" : diag_data.toString()));
                                    }
                                    AppHelper.showSafeAlertDialog(_this, "문의", "해당 고장코드 삭제를 진행 하시겠습니까?\n삭제는 KEYON 상태 - 시동이 꺼져있고 계기판이 켜져있는 상태에서만 가능합니다.", () -> {
                                        if (diag_data == null) {
                                            return;
                                        }
                                        Intent intent = new Intent(_this, ScrRunDiagActivity.class);
                                        // The extra is a params string holding a cmds array with
                                        // one cleardtc command. Through optInt and optString, a
                                        // missing reqAddr or resAddr becomes 0 and a missing
                                        // clearbody becomes an empty string.
                                        try {
                                            // diag_data의 reqAddr / resAddr / clearbody로 삭제명령 구성
                                            intent.putExtra("params", new JSONObject()
                                                    .put("cmds", new JSONArray()
                                                            .put(new JSONObject()
                                                                    .put("cmd", "cleardtc")
                                                                    .put("reqAddr", diag_data.optInt("reqAddr"))
                                                                    .put("resAddr", diag_data.optInt("resAddr"))
                                                                    .put("clearbody", diag_data.optString("clearbody"))))
                                                    .toString()
                                            );
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(intent);
                                        finish();   // 진단액티비티를 실행하고 현재 액티비티는 종료
                                    }, "취소", null);
                                }
                            });
                        }
                    }
                }

                break;

                case VIEWTYPE_ITEM_CODE: {
                    // Code rows show the wrapper's title, which is the code value, in red on
                    // tv_btn. The other texts come from the original code object kept in params.
                    JSONObject data = _data.get(position-1);
                    TextView tv_btn = view.findViewById(R.id.tv_btn);
                    TextView tv_desc = view.findViewById(R.id.tv_desc);
                    TextView tv_memo = view.findViewById(R.id.tv_memo);

                    // 진단코드
                    tv_btn.setText(data.optString("title"));
                    tv_btn.setTextColor(getResources().getColor(R.color.red));

                    JSONObject params = data.optJSONObject("params");

                    // tv_desc and tv_memo may be absent from the inflated layout, so each is set
                    // only when found. The memo is hidden when the code object has no attr.
                    if(tv_desc != null)
                        tv_desc.setText(params.optString("title"));

                    if(tv_memo != null) {
                        if (params.has("attr")) {
                            tv_memo.setVisibility(View.VISIBLE);
                            tv_memo.setText(params.optString("attr"));
                        } else
                            tv_memo.setVisibility(View.GONE);
                    }

                    // With the search flag on and a url in the code object, the row becomes
                    // clickable. A click opens ScrMoreContentsViewerActivity with the code as
                    // title and that url, using request code 1.
                    if (SUPPORT_SEARCH_TROUBLECODE && params.has("url")) {
                        // 아이템 선택시 참고 페이지 호출
                        View  layout1 = view.findViewById(R.id.layout_listitem);
                        layout1.setBackground(getResources().getDrawable(R.drawable.default_clickable_whitebox));
                        layout1.setOnClickListener(v -> {
                            // 링크이동
                            Intent intent = new Intent(_this, ScrMoreContentsViewerActivity.class);
                            intent.putExtra("title", data.optString("title"));
                            intent.putExtra("url", params.optString("url"));
                            startActivityForResult(intent, 1);
                        });
                    }
                }
                break;

                case VIEWTYPE_ITEM_DUMMY: {
                    // The raw view prints the row's JSON with an indent of 4; a JSONException
                    // leaves the view's earlier text in place.
                    JSONObject srcdata = _data.get(position - 1);
                    TextView tv_text = view.findViewById(R.id.tv_text);
                    try {
                        tv_text.setText(srcdata.toString(4));
                    } catch (JSONException e) {
                        // ignore it
                    }
                }
                break;

                case VIEWTYPE_WARNINGMSG:
                    TextView textview = view.findViewById(R.id.tv_text);
                    // Warning rows carry their message in the text key, set by
                    // buildListDataFromSrcData.
                    textview.setText(_data.get(position - 1).optString("text"));
                    break;

                default:
                    Log.e(TAG, String.format("warning!! unknown viewtype:%d", vtype));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // for header and footer
            return _data.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // header
            if (position == 0) {
                return VIEWTYPE_HEADER;
            }

            // footer
            if (position == _data.size() + 1) {
                return VIEWTYPE_FOOTER;
            }

            // items in _data
            switch (_data.get(position - 1).optString("itemviewtype", "none")) {
                case "category_header":
                    return VIEWTYPE_CATEGORY_HEADER;

                case "category_footer":
                    return VIEWTYPE_CATEGORY_FOOTER;

                case "item":
                    return SHOW_LISTITEM_SRC ? VIEWTYPE_ITEM_DUMMY : VIEWTYPE_ITEM_CODE;

                case "warning":
                    return VIEWTYPE_WARNINGMSG;

                default:
                    return VIEWTYPE_ITEM_DUMMY;
            }
        }
    };

    /**
     * Rebuilds _data from _srcData. At most one warning row comes first. Then each ECU, in order,
     * gets a category_header, one item row per code when dtcs_translated is true, and a
     * category_footer with the status params. For example, two ECUs, the first translated with 2
     * codes and the second untranslated, give header, item, item, footer, header, footer: six rows
     * plus any warning. _deviceName and _deviceVer must be loaded first.
     */
    private void buildListDataFromSrcData() throws JSONException {
        _data.clear();

        //  CZ4300C, CZ4400의 경우 버전이 낮으면 펌웨어 업데이트 및 스캐너 재설정 안내
        if((_deviceName.equals("CZ4300C") || _deviceName.equals("CZ4400")) && _deviceVer < 330) {
            _data.add(new JSONObject().put("text", "진단기능을 위해 스캐너 재설정 메뉴에서 펌웨어 업데이트 후 스캐너 재설정이 필요합니다.").put("itemviewtype", "warning"));

        } else if ((_deviceName.equals("CZ4100") || _deviceName.equals("CZ4000"))) {
            _data.add(new JSONObject().put("text", "CZ4100,CZ4000 제품은 진단항목으로 엔진과 변속기만 가능합니다.").put("itemviewtype", "warning"));

        } else if (_deviceVer < 282) { // 펌웨어 버전 282 이전은 제한
            _data.add(new JSONObject().put("text", "단말기 펌웨어 버전이 낮아 진단항목에 제한이 있습니다. 펌웨어 버전 업데이트 후 스캐너 재설정을 하시면 여러항목 진단이 가능합니다.").put("itemviewtype", "warning"));

        } else {
            // 7e0 ECU의 dtcres 응답이 비정상이면 경고메시지 보여주기
            for (int e=0; e<_srcData.size(); e++) {
                JSONObject ecu = _srcData.get(e);
                if (ecu.optString("reqAddrHex").equals("7e0")) {
                    String tmps = ecu.optString("dtcres");
                    if (tmps.startsWith("03") && tmps.length() != 8) {
                        _data.add(new JSONObject().put("text", "진단이 정상적으로 이뤄지지 않고 있습니다. 스캐너 재설정이 필요합니다. 더보기>설정>모바일스캐너설정 에서 재설정 부탁드립니다.").put("itemviewtype", "warning"));
                        break;
                    }
                }
            }
        }

        for (int e=0; e<_srcData.size(); e++) {
            JSONObject ecu = _srcData.get(e);

            // The header row takes the ECU name. optString with a null fallback followed by put
            // with null leaves title unset when the name is missing.
            _data.add(new JSONObject().put("title", ecu.optString("name", null)).put("itemviewtype", "category_header"));

            // Codes are listed only when dtcs_translated is true; an untranslated ECU gets just
            // its header and footer.
            boolean dtcs_translated = ecu.optBoolean("dtcs_translated", false);
            boolean hasLastDiagResult = ecu.has("last_diag_result");

            if (dtcs_translated) {
                JSONArray dtclist = ecu.optJSONArray("dtcs");
                // A missing dtcs array counts as zero codes, so no item rows are added.
                int countofDtcs = dtclist == null ? 0 : dtclist.length();

                for (int d=0; d<countofDtcs; d++) {
                    // params keeps the code object as it came in, so the item binding reads title,
                    // attr and url from it rather than from this wrapper.
                    JSONObject dtcitem = dtclist.optJSONObject(d);

                    _data.add(new JSONObject()
                            .put("title", dtcitem.optString("code", null))
                            .put("desc", dtcitem.optString("title", null))
                            .put("attrs", dtcitem.optString("attrs", null))
                            .put("subidx", d)
                            .put("itemviewtype", "item")
                            .put("params", dtcitem));
                }
            }

            // The footer params hold everything the footer binding needs: whether a last result
            // exists, the diag_data used for clearing, the translation state with its fail code
            // and reason, the last result itself, and the code count. The count is 0 unless the
            // ECU was translated and has a dtcs array. Values passed as null leave their keys out.
            _data.add(new JSONObject()
                    .put("title", null)
                    .put("itemviewtype", "category_footer")
                    .put("params", new JSONObject()
                            .put("hasLastDiagResult", hasLastDiagResult)
                            .put("diag_data", ecu == null ? null : ecu.optJSONObject("diag_data"))
                            .put("dtcTranslatedResult", ecu.has("dtcs_translated") ? new JSONObject()
                                    .put("dtcs_translated", dtcs_translated)
                                    .put("dtcs_translated_failcode", ecu.optInt("dtcs_translated_failcode"))
                                    .put("dtcs_translated_failreason", ecu.optString("dtcs_translated_failreason")) : null)
                            .put("dtcLastDiagResult",  hasLastDiagResult ? ecu.optJSONObject("last_diag_result") : null)
                            .put("dtcCnt", dtcs_translated && ecu.optJSONArray("dtcs") != null ? ecu.optJSONArray("dtcs").length() : 0)));
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);

        Log.e(TAG, "_first:"+_first);

        try {
            if (_first) {   // 최초 한번만 읽어옴
                _vmsDriverSessionID = service.getSyncedServerStringProperty("user", "usersession");
                _vehicleID = service.getSyncedServerStringProperty("vehicle", "vehicleid");
                _deviceName = service.getSyncedServerProperty("vehicle", "devname");
                // 0 is passed as the default for dver. A version of 0 is below both version
                // thresholds checked in buildListDataFromSrcData.
                _deviceVer = IServHelper.safeGetSynedServerIntProperty(service, "vehicle", "dver", 0);
                loadDiagCheckReport(service);

                _first = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            _vmsDriverSessionID = "notdefined_because_error";
        }
    }

    /**
     * Chooses where the report comes from. In normal mode the synced checkreport property is
     * parsed first, and a missing or unparsable value leaves _diagCheckReport null. A null report,
     * or read-only mode, triggers the server fetch on _supportHandler. A report found locally is
     * shown at once on the calling thread.
     */
    private void loadDiagCheckReport(ICruzplusService service) {
        // 진단이력 데이터가 있으면 서버쪽조회 없이 바로 읽어옴
        // 진단이력이 없으면 서버에 차량의 세션ID로 조회실행
        if (!_serverQueryMode) {
            try {
                String diagCheckReport = CarCloudAppSupporter.getSyncedVehicleStringPropValue(service, "checkreport", null);
                _diagCheckReport = diagCheckReport == null ? null : new JSONObject(diagCheckReport);

            } catch (Exception e) {
                _diagCheckReport = null;
            }
        }

        if (_diagCheckReport != null) {
            loadDataFromDiagCheckReport();

        } else {
            // The fetch runs off the UI thread. The result is written back to the checkreport
            // property, so a later open in normal mode can use the cache, and then the list is
            // rebuilt on the UI thread.
            _supportHandler.post(()->{
                if (service == null) {
                    return;
                }

                try {
                    String vmsBaseUrl = service.getSyncedServerStringProperty("vehicle", "domain");
                    _diagCheckReport = CarCloudAppSupporter.vmsReadMyCheckReport(_this, vmsBaseUrl, _vmsDriverSessionID, _vehicleID);

                    CarCloudAppSupporter.putSyncedServerStringProperty(service, "vehicle", "checkreport", _diagCheckReport.toString());

                    runOnUiThread(()->{
                        // _listAdapter is null once onDestroy has run, so a result that arrives
                        // late is dropped.
                        if (_listAdapter == null) {
                            return;
                        }
                        if (_trace) {
                            AppHelper.showSafeToast(_this, "서버에서 최근 진단 데이터를 읽어들였습니다.", Toast.LENGTH_LONG);
                        }
                        loadDataFromDiagCheckReport();
                    });


                }  catch (IOException| CarCloudAppSupporter.CZFunException ex) {
                    ex.printStackTrace();

                    ConnectivityManager cm =  (ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (!AppUtils.isDataNetworkAvaible(cm)) {
                        AppHelper.showSafeAlertDialog(this, "알림", "데이터 네트워크가 꺼져 있어 서버에 접속할 수 없습니다.");
                    } else {
                        AppHelper.showSafeAlertDialog(this, "알림", "통신 실패로 진단 내역을 읽을 수 없습니다.");
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Copies the report's ecuList into _srcData, skipping entries whose reqAddrHex is 7d8, and
     * sorts them. It then rebuilds _data and refreshes the whole list. When ecuList is absent,
     * _srcData is left as it is and the rebuild still runs.
     */
    private void loadDataFromDiagCheckReport() {
        try {
            JSONArray ecuList = _diagCheckReport.optJSONArray("ecuList");

            if (ecuList != null) {
                for (int e = 0; e< ecuList.length(); e++) {
                    JSONObject ecu = ecuList.optJSONObject(e);
                    if ("7d8".equals(ecu.optString("reqAddrHex", null))) {
                        continue;
                    }
                    _srcData.add(ecu);
                }

                // Orders entries by reqAddr. Entries with equal bits 4 to 7 go ascending by their
                // low four bits; all others go descending by the whole value. For example, 0x718
                // and 0x710 share 0x10, so 0x710 comes first. 0x720 and 0x710 differ in those
                // bits, so the larger 0x720 comes first.
                Collections.sort(_srcData, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        int a = o1.optInt("reqAddr");
                        int b = o2.optInt("reqAddr");

                        if ((a & 0xf0) == (b & 0xf0)) {
                            return (a & 0xf) <= (b & 0xf) ? -1 : 1;
                        } else {
                            return a >= b ? -1 : 1;
                        }
                    }
                });
            }

            buildListDataFromSrcData();
            _listAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sums the lengths of every ecuList entry's dtcs array, including entries the list filters out
     * and entries not marked translated, so the header count can exceed the code rows shown. For
     * example, dtcs arrays of lengths 2, 0 and 1 give 3.
     */
    private int countOfTroubleCodes() {
        if (_diagCheckReport == null) {
            return 0;
        }

        JSONArray ecuList = _diagCheckReport.optJSONArray("ecuList");
        int retval = 0;

        for(int e = 0; ecuList != null && e<ecuList.length(); e++) {
            JSONObject ecu = ecuList.optJSONObject(e);
            JSONArray dtcs = ecu.optJSONArray("dtcs");
            retval += (dtcs == null ? 0 : dtcs.length());
        }

        return retval;
    }


    /**
     * Fills _srcData with four sample ECU objects keyed by title: three with empty dtcs and one
     * with a single code. It then rebuilds _data without notifying the adapter. None of them sets
     * dtcs_translated, so buildListDataFromSrcData adds no code rows for them.
     */
    private void loadTestData()
    {
        try {
            _srcData.clear();

            _srcData.add(new JSONObject()
                    .put("title", "모터제어기")
                    .put("dtcs",
                            new JSONArray()
                    ));

            _srcData.add(new JSONObject()
                    .put("title", "전자식변속제어기")
                    .put("dtcs",
                            new JSONArray()
                    ));

            _srcData.add(new JSONObject()
                    .put("title", "배터리관리시스템")
                    .put("dtcs",
                            new JSONArray()
                                    .put(
                                            new JSONObject()
                                                    .put("code", "U0306")
                                                    .put("itemviewtype", "item")
                                                    .put("title","Software Incompatibility")
                                                    .put("url", "https://")
                                    )
                        )
            );

            _srcData.add(new JSONObject()
                    .put("title", "계기판")
                    .put("dtcs",
                            new JSONArray()
                    ));

            buildListDataFromSrcData();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
