/*
 * Shows the user's notification messages in a list and opens a tapped message in an in-app web
 * viewer. The first time the service connection arrives, the activity reads the session id and
 * posts a request to a background handler thread. The parsed rows then go to the UI thread, which
 * appends them to _dataList, the list that backs the adapter. Tapping a row marks it read in
 * memory. Returning from the viewer refreshes the list so the read color shows. onDestroy stops
 * the handler thread and nulls the list and adapter, which makes late responses drop their rows.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.HttpLib;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrNotiListActivity extends CZCommonActivity {
    /**
     * When set, the raw server response is logged.
     */
    private static boolean _trace = false;
    private Handler _supportHandler;
    private ArrayList<JSONObject> _dataList = new ArrayList<>();
    private ArrayAdapter<JSONObject> _arrayListAdapter;
    private ListView _listView;
    /**
     * notiDateFormat parses the server's 14-digit timestamps, read in the device's default time
     * zone; listDateFormat formats the date shown in each row.
     */
    private SimpleDateFormat notiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat listDateFormat = new SimpleDateFormat("yyyy.MM.dd");

    private String _vmsDriverSessionID;
    /**
     * Ensures the fetch runs only on the first onResumeOnCZRemote call for this activity instance.
     */
    private boolean _first = true;


    private void setupTestData() {
        try {
            _dataList.add(new JSONObject()
                    .put("title", "2021/09/01 ~ 2021/09/03 코팅제주기 이벤트")
                    .put("noti_body", "예시몰 홈페이지에서 지금 코팅제를 하나씩 주는 이벤트를 진행중입니다.")
                    .put("content", "예시몰 성황중 <a href='https://www.shop.example/'>HI</a>")
                    .put("notidate", "20210305000000")
                    .put("content_type", "text/html; charset=utf-8")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notilist);
        AppHelper.attachDbgNameTag(this, findViewById(R.id.frameview), TAG.substring(TAG.lastIndexOf('.') + 1));

        activateBackButton(R.id.layout_back);
        if (findViewById(R.id.textview_title) != null) {
            ((TextView) findViewById(R.id.textview_title)).setText("알림");
        }

        // A dedicated background thread for network work; it is quit in onDestroy.
        _supportHandler = ThreadHelper.createSupportHandler();

        final LayoutInflater inflater = (LayoutInflater) _this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The adapter wraps _dataList itself, so adding to that list and calling
        // notifyDataSetChanged is enough to show new rows. The built-in layout passed here is
        // never used, because getView inflates its own.
        _arrayListAdapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_1, _dataList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject obj = _dataList.get(position);

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.noti_listitem_titledesc, parent, false);
                }

                TextView tvBtn = (TextView) convertView.findViewById(R.id.tv_btn);
                TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);

                tvBtn.setText(obj.optString("title"));
                // "read" is stored as a string from the server or as int 1 after a tap. optInt
                // turns "1" into 1, while a missing or non-numeric value gives 0, which shows as
                // unread.
                int read_flag = obj.optInt("read");
                if (read_flag > 0) {
                    tvBtn.setTextColor(getResources().getColor(R.color.color_black_secondary));
                } else {
                    tvBtn.setTextColor(getResources().getColor(R.color.color_text));
                }
                try {
                    Date notidate = notiDateFormat.parse(obj.optString("notidate"));
                    tvDate.setText(listDateFormat.format(notidate));

                    // The age is cut down unit by unit with integer division. For example, 5400 s
                    // is not below 60, so it becomes 90 min; that is not below 60, so it becomes 1
                    // h; 1 is below 24, so the row shows "1 hour ago".
                    long gap_sec = (System.currentTimeMillis() - notidate.getTime()) / 1000;
                    if (gap_sec < 60) { //  60초전
                        tvDesc.setText(String.format("%d초전", gap_sec));
                    } else { // 60초 over
                        gap_sec /= 60;
                        if (gap_sec < 60) { // 60분전
                            tvDesc.setText(String.format("%d분전", gap_sec));
                        } else { // 60분 이상
                            gap_sec /= 60;
                            if (gap_sec < 24) { // 24시간전
                                tvDesc.setText(String.format("%d시간전", gap_sec));
                            } else {
                                gap_sec /= 24;
                                tvDesc.setText(String.format("%d일전", gap_sec));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tvDate.setText("알수없음");
                    tvDesc.setText("");
                }

                return convertView;
            }
        };

        _listView = (ListView) findViewById(R.id.listview);
        _listView.setAdapter(_arrayListAdapter);
        _listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = _dataList.get(position);
                // Marks the row read in memory only; the color change appears when
                // onActivityResult refreshes the list.
                JSONHelper.silentPut(obj, "read", 1);
                try {
                    String web_uri = obj.optString("web_uri", "");
                    if (!web_uri.startsWith("https://") && !web_uri.startsWith("http://")) {
                        web_uri = String.format("https://%s/vms%s", "notice.example", web_uri);
                    }

                    Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.ui.ScrMoreContentsViewerActivity"));
                    intent.putExtra("title", "");
                    intent.putExtra("url", web_uri);
                    // Request code 1 is the one onActivityResult checks before refreshing.
                    startActivityForResult(intent, 1);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        _arrayListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        try {
            _dataList.clear();
        } catch (Exception e) {
        }
        // Nulling the list and adapter lets the UI-thread callback in onRecvNotiData detect that
        // the activity is gone and drop late rows.
        _dataList = null;
        _arrayListAdapter = null;
        _listView = null;
        // Quitting the looper ends the support thread and discards any request not yet started.
        ThreadHelper.destorySupportHandler(_supportHandler);
        _supportHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            _arrayListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService czService) {
        super.onResumeOnCZRemote(czService);
        try {
            if (_first) {
                _first = false;
                // The session id is read from the remote service on the calling thread, before the
                // request is posted, and the posted task captures it through the field.
                _vmsDriverSessionID = czService.getSyncedServerStringProperty("user", "usersession");
                AppHelper.safePostRunOnHandler(_supportHandler, () -> {
                    JSONObject o = new JSONObject();
                    JSONHelper.silentPut(o, "sessionid", _vmsDriverSessionID);
                    try {
                        // Posts the session id to the messages endpoint. Only a rescode of 0 with
                        // a "data" array adds rows; any other rescode leaves the list unchanged
                        // and shows no message.
                        String result = HttpLib.sendHttpPostRequest(String.format("https://%s/vms/api/g/dmsgs", "notice.example"), o);
                        if (_trace) Log.e(TAG, result);
                        JSONObject ret = new JSONObject(result);
                        int rescode = ret.optInt("rescode");
                        if (rescode == 0) {
                            JSONArray datas = ret.optJSONArray("data");
                            if (datas != null) {
                                onRecvNotiData(datas);
                            }
                        }
                    } catch (IOException | HttpLib.HttpResponseException e) {
                        e.printStackTrace();
                        onRecvError("네트워크 문제로 서버와 연결할수 없거나 서버에 장애가 있습니다.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRecvError("잘못된 서버 응답입니다.");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Because _first is cleared before the service call, a failure here is not retried on
            // later resumes.
            _vmsDriverSessionID = "notdefined_because_error";
        }
    }

    /**
     * Copies only the listed fields. A field absent from the server gives null, and putting null
     * removes the key, so readers see their optX defaults. The rows are added and the adapter
     * refreshed on the UI thread because this runs on the support thread.
     */
    public void onRecvNotiData(JSONArray datas) {
        if (datas == null) return;
        final ArrayList<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < datas.length(); i++) {
            try {
                JSONObject obj = datas.optJSONObject(i);
                rows.add(new JSONObject()
                        .put("title", obj.optString("title"))
                        .put("web_uri", obj.optString("web_uri", null))
                        .put("notidate", obj.optString("notidate", null))
                        .put("read", obj.optString("read", null))
                        .put("msgsid", obj.optString("msgsid", null))
                        .put("driversid", obj.optString("driversid", null))
                );
            } catch (JSONException e) {

            }
        }
        try {
            // The rows are built on the support thread and handed over whole, so _dataList is only
            // changed on the UI thread.
            runOnUiThread(() -> {
                if (_dataList == null || _arrayListAdapter == null) return;
                _dataList.addAll(rows);
                _arrayListAdapter.notifyDataSetChanged();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRecvError(String msg) {
        AppHelper.showSafeToast(_this, "error " + msg, Toast.LENGTH_LONG);
    }
}
