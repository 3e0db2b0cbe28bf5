/*
 * Shows a notice list. Once the remote service is connected, it reads the user session and the
 * vehicle id. It then posts the notice-list request on a background handler and passes the
 * returned array to onRecvData. onRecvData turns each notice's url into a full address, wraps the
 * notices in one section, and on the UI thread appends that section to _srcData and rebuilds the
 * flat _data list that the adapter draws. In _data each section becomes a category_header row, one
 * row per item and a category_footer row, and the adapter adds one outer header row before them
 * and one footer row after.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.HttpLib;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrBoardNoticeActivity extends CZCommonActivity {
    /**
     * When true, renderData logs the raw server response.
     */
    private static boolean _trace = false;

    private Handler _supportHandler;
    private String _vmsusersession, _vehicleid;

    /**
     * When true, every "item" row is drawn with the source-viewer layout as indented JSON instead
     * of its title and date.
     */
    private boolean SHOW_LISTITEM_SRC = false;

    /**
     * Set once the session and vehicle id have been read, so later resumes don't fetch again; if
     * reading throws it stays false and the next resume tries again.
     */
    boolean _initDataLoaded = false;
    /**
     * Flat rows the adapter draws, rebuilt from _srcData by _translateToListData.
     */
    private ArrayList<JSONObject> _data = new ArrayList<>();
    /**
     * Sections as received, each with a title and an "items" array.
     */
    private ArrayList<JSONObject> _srcData = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_common_notice_list);
        ScrNewMainHelper.updateStatusBarColor(this, R.color.color_background_secondary);

        // The tag is the simple class name, the part of TAG after its last dot.
        AppHelper.attachDbgNameTag(this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));
        activateBackButton(R.id.layout_back);

        // Background handler on which renderData's blocking HTTP call runs, which keeps the
        // request off the UI thread.
        _supportHandler = ThreadHelper.createSupportHandler();

        if (findViewById(R.id.textview_title) != null) {
            ((TextView)findViewById(R.id.textview_title)).setText("공지사항");
        }

        RecyclerView listview = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter is created by a field initializer, so it exists here already; _data starts
        // empty, so only the outer header and footer rows show until data arrives.
        listview.setAdapter(_listAdapter);
        listview.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    public void onDestroy() {
        // After this the field is null, so nothing more is posted to the released handler.
        if(_supportHandler != null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }
        // Both lists are non-null together until here, so checking _data alone covers _srcData
        // too.
        if (_data!= null) {
            _data.clear();
            _data = null;
            _srcData.clear();
            _srcData = null;
        }

        _listAdapter = null;
        super.onDestroy();
    }


    @Override
    public void onResumeOnCZRemote(ICruzplusService svc) {
        super.onResumeOnCZRemote(svc);

        if (_initDataLoaded == false) {
            try {
                // The session is needed as the request's sessionid in renderData and for building
                // relative notice urls in onRecvData, so it is read before the fetch is posted.
                _vmsusersession = CarCloudAppSupporter.getSyncedUserStringPropValue(svc, "usersession", null);
                _vehicleid = svc.getSyncedServerStringProperty("vehicle", "vehicleid");
                _initDataLoaded = true;
            } catch (Exception e){
                e.printStackTrace();
            }


            // The fetch is posted even when reading the properties threw, in which case the
            // session sent is null.
            AppHelper.safePostRunOnHandler(_supportHandler, () -> {
                renderData();
            });

        }
    }

    /**
     * Builds one sample section shaped like server data; its items carry no createdate, so
     * _translateToListData drops both and only the section's header and footer rows remain.
     */
    private void setupTestData(){

        try {
            _srcData.add(new JSONObject()
                    .put("sectionid", "1")
                    .put("title", "내차의 정보")
                    .put("items", new JSONArray()
                            .put(new JSONObject()
                                    .put("title", "테스트공지사항")
                                    .put("type", "charing"))
                            .put(new JSONObject()
                                    .put("title", "테스트공지사항입2")
                                    .put("type", "charing"))
                    )
            );

            _translateToListData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds _data from scratch. Example: one section with three items, two of them with a
     * parsable createdate, gives four rows: the header, two items and the footer.
     */
    private void _translateToListData(){
        try {
            _data.clear();
            for (int i=0; i<_srcData.size(); i++) {
                JSONObject section = _srcData.get(i);
                _data.add(new JSONObject()
                        .put("title", section.optString("title", null))
                        .put("itemviewtype", "category_header"));
                // The formatters are created locally for each section, so no SimpleDateFormat
                // instance is shared between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat nsdf = new SimpleDateFormat("yyyy-MM-dd");
                JSONArray items = section.optJSONArray("items");
                for(int j=0 ; items != null && j< items.length() ; j++) {
                    JSONObject item = items.optJSONObject(j);

                    try {
                        // Cuts a "yyyy-MM-dd HH:mm:ss" createdate down to its day part. A missing
                        // or unparsable date throws here, and the catch below skips only that
                        // item.
                        String coverted = nsdf.format(sdf.parse(item.optString("createdate", null)));

                        // "subidx" is the item's index within its section, and "params" keeps the
                        // whole source item. "itemviewtype" defaults to "item", which
                        // getItemViewType maps to the item row.
                        _data.add(new JSONObject()
                                .put("title", item.optString("title", null))
                                .put("url", item.optString("url", null))
                                .put("subidx", j)
                                .put("itemviewtype", item.optString("itemviewtype", "item"))
                                .put("params", item)
                                .put("date",coverted)
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The footer row is added even when a section has no items or no "items" array.
                _data.add(new JSONObject()
                        .put("title", section.optString("title", null))
                        .put("itemviewtype", "category_footer"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Called on the background handler from renderData; the list is built there, and the shared
     * fields are touched only inside the UI-thread block below.
     */
    public void onRecvData(JSONArray recvData) {

        if(recvData == null){ return; }
        JSONArray noticeItems = new JSONArray();
        try {
            for (int i=0 ; i< recvData.length() ; i++) {
                try {
                    JSONObject noticeobj = recvData.optJSONObject(i);
                    // Errors are caught per item. A notice with no url is skipped, and the other
                    // notices are still added.
                    String url = noticeobj.optString("url", null);
                    // Absolute http and https urls are kept as they are.
                    if (!(url.startsWith("https://") || url.startsWith("http://"))) {
                        // A path starting with "/vms" gets the https scheme and the API host in
                        // front and the session appended as a dsessionid parameter; any other
                        // relative url passes through unchanged.
                        url = url.startsWith("/vms") ? String.format("https://%s%s&dsessionid=%s", "notice-api.example", url, _vmsusersession) : url;
                    }
                    // A missing title becomes an empty string, because optString without a default
                    // returns "".
                    noticeItems.put(new JSONObject()
                            .put("title", noticeobj.optString("title"))
                            .put("url", url)
                            .put("createdate", noticeobj.optString("createdate", null))
                    );
                } catch (Exception jsonE ) {

                }
            }

            // Each call puts all received notices into one section with the fixed sectionid "1".
            JSONObject section = new JSONObject()
                    .put("sectionid", "1")
                    .put("title", "공지사항")
                    .put("items", noticeItems);

            // _srcData and _data are changed only on the UI thread, together with the adapter
            // notification.
            AppHelper.safeRunOnUiThread(this, () -> {
                // The section is appended, not swapped in, so each call adds one more section to
                // the list.
                _srcData.add(section);
                _translateToListData();
                _listAdapter.notifyItemChanged(0);
                // A full refresh is needed because the row count changes, and the single-row
                // notice above doesn't cover newly added rows.
                _listAdapter.notifyDataSetChanged();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Puts "error " in front of the message and shows it as a long toast.
     */
    public void onRecvError(String errorMsg) {
        AppHelper.showSafeToast(_this, "error " + errorMsg, Toast.LENGTH_LONG);
    }

    /**
     * Blocking network call that runs on the background handler posted from onResumeOnCZRemote.
     */
    public void renderData() {
        getIService();
        try {
            // Asks for up to 9999 notices, starting at the first one.
            JSONObject pdata = new JSONObject()
                    .put("sessionid", _vmsusersession)
                    .put("first", 0)
                    .put("count", 9999);


            String url = String.format("https://%s/%s/%s",
                    "notice-api.example",
                    "vms/api/g","noticelist");

            String resp = HttpLib.sendHttpPostRequest(url, pdata);
            if (_trace)Log.e(TAG, resp);

            JSONObject jresp = new JSONObject(resp);
            // A rescode of 0 means success, and a missing rescode also reads as 0. Any other code,
            // or a missing data array, ends quietly with no list update and no error toast.
            if (jresp.optInt("rescode") == 0) {
                JSONArray jdata = jresp.optJSONArray("data");
                if (jdata != null) {
                    onRecvData(jdata);
                }
            }
        } catch (IOException | HttpLib.HttpResponseException e) {
            e.printStackTrace();
            onRecvError("네트워크 문제로 서버와 연결할수 없거나 서버에 장애가 있습니다.");
        } catch(JSONException jsonexc) {
            jsonexc.printStackTrace();
            onRecvError("잘못된 서버 응답입니다.");
        }
    }

    // Show data list recycle
    private RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter =  new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The outer header and footer and both category types use the same empty layout; only item
        // and dummy rows show content.
        private final int VIEWTYPE_HEADER = 0x00;
        private final int VIEWTYPE_FOOTER = 0x01;
        private final int VIEWTYPE_CATEGORY_HEADER = 0x02;
        private final int VIEWTYPE_CATEGORY_FOOTER  = 0x03;
        private final int VIEWTYPE_ITEM = 0x04;
        private final int VIEWTYPE_ITEM_DUMMY = 0xff;

        // Unknown type values fall into default, which shares the source-viewer layout with
        // VIEWTYPE_ITEM_DUMMY.
        @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder = null;
            switch(viewType) {
                case VIEWTYPE_HEADER:
                case VIEWTYPE_FOOTER:
                case VIEWTYPE_CATEGORY_HEADER:
                case VIEWTYPE_CATEGORY_FOOTER:
                    View v1 = inflater.inflate(R.layout.activity_common_notice_list_none, parent, false);
                    holder = new RecyclerView.ViewHolder(v1) { };
                    break;
                case VIEWTYPE_ITEM:
                    View v_sub = inflater.inflate(R.layout.activity_common_notice_listitem_row, parent, false);
                    holder = new RecyclerView.ViewHolder(v_sub) { };
                    break;
                default:
                case VIEWTYPE_ITEM_DUMMY:
                    View v2 = inflater.inflate(R.layout.activity_common_notice_listitem_srcviewer, parent, false);
                    holder = new RecyclerView.ViewHolder(v2) { };
                    break;
            }
            return holder;
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            View v = holder.itemView;
            if (type == VIEWTYPE_HEADER) {
                v.setTag(null);
            } else if (type == VIEWTYPE_FOOTER) {
                v.setTag(null);
            } else {
                // Positions are one ahead of _data indexes because position 0 is the outer header.
                // The tag keeps the row's JSON on the view.
                JSONObject item = _data.get(position - 1);
                v.setTag(item);
                switch (type) {
                    default:
                        Log.e(TAG, String.format("warning!! unknown viewtype:%d", type));
                        break;
                    case VIEWTYPE_CATEGORY_HEADER:
                    case VIEWTYPE_CATEGORY_FOOTER:
                        break;
                    case VIEWTYPE_ITEM:
                        TextView titletextview = (TextView) v.findViewById(R.id.tv_btn);
                        TextView datetextview = (TextView) v.findViewById(R.id.tv_date);

                        titletextview.setText(item.optString("title"));
                        datetextview.setText(item.optString("date"));

                        // The lambda holds this row's item, so a recycled view gets a fresh
                        // listener on every bind.
                        v.setOnClickListener((clickedView)->{
                            try {
                                // The viewer activity is found by name at run time; if the class
                                // isn't found, the click only prints a stack trace.
                                Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.ui.ScrMoreContentsViewerActivity"));
                                intent.putExtra("title", "");
                                intent.putExtra("url", item.optString("url"));
                                intent.putExtra("sitectl", false);
                                startActivity(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        });
                        break;

                    case VIEWTYPE_ITEM_DUMMY:
                        TextView titletxtdmy = (TextView) v.findViewById(R.id.tv_text);
                        try {
                            // Indents by 4 spaces; if toString fails, the view keeps the text it
                            // had before.
                            titletxtdmy.setText(item.toString(4));
                        } catch (JSONException e) {
                        }
                        break;
                }
            }

        }
        @Override public int getItemCount() {
            // Two extra rows for the outer header and footer. With 4 data rows the positions run 0
            // to 5, where 0 is the header and 5 the footer.
            return _data.size() + 2;
        }
        @Override public int getItemViewType(int position) {
            position -= 1; // Sub index
            if (position < 0) return VIEWTYPE_HEADER;
            // The index equals the size only at the last position, which is the outer footer.
            if (position == _data.size()) return VIEWTYPE_FOOTER;
            JSONObject item = _data.get(position);
            String itemviewtype = item.optString("itemviewtype", "none");
            switch(itemviewtype) {
                case "item": // 리스트 데이터
                    return SHOW_LISTITEM_SRC ? VIEWTYPE_ITEM_DUMMY : VIEWTYPE_ITEM;
                case "category_header": // 서브 헤더
                    return VIEWTYPE_CATEGORY_HEADER;
                case "category_footer": // 서브 Footer
                    return VIEWTYPE_CATEGORY_FOOTER;
                default:
                    // Rows with no itemviewtype (read as "none") or an unknown one fall back to
                    // the source viewer.
                    return VIEWTYPE_ITEM_DUMMY;
            }
        }
    };
}
