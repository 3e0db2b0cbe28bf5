/*
 * Shows one vehicle part's diagnostic trouble codes as a list, and lets the user run a fresh
 * diagnosis or clear the codes on the vehicle. The part's definition arrives as JSON in the
 * fragment arguments. Its last result is drawn by loadHead and loadItemFromDiagResultData, which
 * both read the result record held in _diagResultData. A diagnosis runs in StartSingleDiagTask,
 * which queries the vehicle through the service, saves and uploads the result, then runs
 * _task_loadContents to reread the newest stored result and post the redraw to the UI thread. A
 * clear runs StartSingleClearTask, which starts a diagnosis when it finishes so the list shows
 * what remains, and onDestroy cancels whichever task _diagTask last held.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ByteArrayHelper;
import com.miletec.carcloud.utils.DTCQueryHelper;
import com.miletec.carcloud.utils.ExDialogOnClickListener;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExViewOnClickListener2;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.UDSCommHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtDiagDTC extends CZCommonRecyclerViewListFragment {

    /**
     * Part definition parsed from the "params" argument; never null after onCreate, and read by
     * the tasks for qtype, qaddr, ra, partname and params.
     */
    private JSONObject _itemJObj;
    private UDSCommHelper _udsCommHelper;
    /**
     * Vehicle key for the local database query, paired with the part's qaddr.
     */
    private int _vehicleUid;
    /**
     * Result record currently on screen: first taken from the arguments' diagResultData, then
     * replaced by each database reload. It may be null, which loadHead shows as no data and
     * loadItemFromDiagResultData treats as zero codes.
     */
    private JSONObject _diagResultData;
    private String _devName;
    private String _vehicleID;
    private String _troublecodesURL;
    private View _contentsView;
    /**
     * True only while a diagnosis is refilling the list, so newly bound rows slide in; reset on
     * every resume so a redraw on return does not animate.
     */
    private boolean _enableAnimation = false;
    // The running diagnosis or clear, cancelled when the screen goes.
    private AsyncTask<String, String, String> _diagTask;

    private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ScrFragMgmtDiagDTC(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing bundle or key gives "{}", and a parse failure falls back to an empty object,
        // so every later optString on _itemJObj sees defaults rather than a null object.
        String _jsonItemText = getArguments() != null ? getArguments().getString("params") : null;
        try {
            _itemJObj = new JSONObject((_jsonItemText != null) ? _jsonItemText : "{}");
        }catch (Exception e){
            _itemJObj = new JSONObject();
            e.printStackTrace();
        }
        // An absent key leaves this null until the first database reload.
        _diagResultData = _itemJObj.optJSONObject("diagResultData");

        _udsCommHelper = new UDSCommHelper();
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt doInBackground, but AsyncTask then skips onPostExecute,
        // and StartSingleDiagTask skips its database reload if the cancel comes before that step.
        if (_diagTask != null) _diagTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and sets up _recyclerView, which must exist before
        // the decoration below is added; the root is kept so loadHead can find the header views.
        View contentsView = super.onCreateView(inflater, container, R.layout.fragpanel_diag_diagdtc_layout ,savedInstanceState);
        _contentsView = contentsView;
        _recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only position 0 gets a top margin, so the list starts one margin below its top
                // while later rows are separated by their own bottom margin alone.
                int position = parent.getChildLayoutPosition(view);
                if (position == 0) {
                    outRect.top = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                }else{
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                }
            }
        });
        // Both buttons go through onRequestDiag, which does the link and key state checks; false
        // runs a diagnosis, true asks to clear first.
        contentsView.findViewById(R.id.startdiag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRequestDiag(false);
            }
        });
        contentsView.findViewById(R.id.cleartroublecodes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRequestDiag(true);
            }
        });
        return contentsView;
    }

    public void onRequestDiag(boolean clearDTC){
        // Without a bound service nothing happens and no message is shown.
        ICruzplusService czService = getCZService();
        if(czService == null) return;

        try {
            // 차량과 연결되어 있는 상태인지 확인한다.
            boolean vehicleLinked = czService.getStaIntProperty("comm_linked") == 1;

            // vehicle 상태에서 Network 에 있는지 확인한다.
            boolean vehicleNetworkAlive = false;
            // Set when the net reply has no alive field; the vehicle is then assumed alive and the
            // ignition power check below is skipped.
            boolean vehicleNetworkQueryFail = false;
            try {
                // A reply that is not JSON or has no net object throws here and is caught, leaving
                // both flags false, so the ignition check decides.
                JSONObject respJobj = new JSONObject(czService.sendVCommMsgs("jnote net"));
                JSONObject netJobj = respJobj.optJSONObject("net");
                if (netJobj.has("alive") == false) {
                    vehicleNetworkAlive = true;
                    vehicleNetworkQueryFail = true;
                } else {
                    if (netJobj.optInt("alive", 0) == 1)
                        vehicleNetworkAlive = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // alive 항목이 있거나 조회 중 예외가 발생한 경우 IG 전원으로 KEYON 상태 확인
            if (vehicleNetworkQueryFail==false) {
                int intIGPw = 0;
                try {
                    intIGPw = Integer.parseInt(czService.getVehicleProperty("vdata", "igpw"));
                    // Any positive igpw reading counts as power on, e.g. 12 becomes 1 and 0 stays
                    // 0; a null or non numeric reading counts as off.
                    intIGPw = intIGPw > 0 ? 1 : 0;
                } catch (NumberFormatException nfe) {
                    intIGPw = 0;
                }
                // This overwrites the alive value read from the net reply, so whenever alive is
                // present, ignition power alone decides.
                vehicleNetworkAlive = intIGPw != 0;
            }

            // Checks run in order: not linked, then not keyed on with a message that differs for
            // clear, then a diagnosis starts at once while a clear needs confirmation first.
            if (vehicleLinked == false) {
                AppHelper.showSafeAlertDialog(getActivity(), "알림", getResources().getString(R.string.diagdesc_dlg_notlinked));
            } else if (vehicleNetworkAlive == false) {
                if(clearDTC==false)
                    AppHelper.showSafeAlertDialog(getActivity(), "알림", "시동이 켜져 있거나 계기판만 켜져 있는 KEYON 상태에서만 진단가능합니다.");
                else
                    AppHelper.showSafeAlertDialog(getActivity(), "알림", "KEYON 상태에서 클리어명령이 실행됩니다.");
            } else if (clearDTC == false) {
                _diagTask = new StartSingleDiagTask().execute();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle("확인")
                        .setMessage("고장코드를 삭제(클리어)합니다." +
                                "일반적으로 시동이 꺼져 있고 계기판에 전원이 들어 와 있는 KEYON 상태에서 삭제가 가능합니다.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storing the task lets onDestroy cancel it; the clear task starts
                                // the follow-up diagnosis itself when it ends.
                                _diagTask = new StartSingleClearTask().execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }catch (Exception e){
            e.printStackTrace();
            // Service calls can throw, for instance a remote exception, and its message is shown
            // as is.
            AppHelper.showSafeAlertDialog(getActivity(), "Error", e.getMessage());
        }
    }

    @Override
    public void onBindContentsOnUIView(View v, JSONObject itemJObj) {
        // layoutID is stored in each item by loadItemFromDiagResultData and picks which fields to
        // fill; items with any other layout get nothing here.
        int layoutID = itemJObj.optInt("layoutID",0);
        if(layoutID==R.layout.fragpanel_diag_troublecode_category) {
            TextView titleText = (TextView) v.findViewById(R.id.title);
            if(titleText!=null && itemJObj.has("title"))
                titleText.setText(itemJObj.optString("title"));
        }else if(layoutID==R.layout.fragpanel_diag_diagdtc_item) {
            TextView titleText = (TextView) v.findViewById(R.id.title);
            TextView descText = (TextView) v.findViewById(R.id.desc);
            if(titleText!=null && itemJObj.has("title"))
                titleText.setText(itemJObj.optString("title"));
            if(descText!=null && itemJObj.has("desc"))
                descText.setText(itemJObj.optString("desc"));


            // The code is captured in a new listener on every bind, so a recycled row always opens
            // the code of the item it now shows.
            ExViewOnClickListener2<String, String> listener = new ExViewOnClickListener2<String, String>(itemJObj.optString("code"), null) {
                @Override
                public void onClick(View v) {
                    String code = getParam();
                    onItemClickCode(code);
                }
            };
            v.setOnClickListener(listener);
            // Rows slide in only while a diagnosis refills the list.
            if(_enableAnimation)
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
        }
    }

    public void onItemClickCode(String code){
        // Asks before leaving the app; OK opens the code's page on an external site through
        // ACTION_VIEW, and cancel only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dlgtitle_notice))
                .setCancelable(false)
                .setMessage(getString(R.string.diag_dlgdesc_moredtc))
                .setPositiveButton(android.R.string.ok, new ExDialogOnClickListener<String>(code) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String paramCode = getParam();
                        // The code is appended to the path, e.g. P0301 gives the site root
                        // followed by P0301.
                        Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.obd-codes.com/" + paramCode));
                        startActivity(webintent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    public void onResumeWithIServiceInterface(ICruzplusService iCruzplusService, boolean shouldLoad) {
        super.onResumeWithIServiceInterface(iCruzplusService, shouldLoad);
        // Vehicle identity is read only when the base class asks to load, but the screen is
        // redrawn from _diagResultData on every resume.
        if(shouldLoad){
            try {
                _vehicleUid = iCruzplusService.getCfgIntProperty("@vehicleuid");
                _devName = iCruzplusService.getSyncedServerProperty("vehicle", "devname");
                _vehicleID = iCruzplusService.getSyncedServerProperty("vehicle", "vehicleid");
                _troublecodesURL = String.format("https://%s/v21/troublecodes.json.jsp", iCruzplusService.getCfgStringProperty("cfg.query_addr"));
                // Only the CZ4100 and CZ4000 device names switch the UDS helper to its other
                // device type. If any call in this block throws, including a null devname here,
                // the fields after it keep their old values and the error is dropped.
                _udsCommHelper.setUDSDevType(_devName.equals("CZ4100") || _devName.equals("CZ4000"));
            } catch (Exception e) {
            }
        }
        // Reset so the redraw below does not slide rows in.
        _enableAnimation = false;
        loadHead(_diagResultData);
        loadItemFromDiagResultData(_diagResultData);
    }

    public void loadHead(JSONObject diagPartDef){
        TextView descText = (TextView) _contentsView.findViewById(R.id.desc);
        TextView lastdateText = (TextView) _contentsView.findViewById(R.id.diagdate);
        // Null means no result is available, so placeholders are shown and the rest is skipped.
        if(diagPartDef==null){
            descText.setText("no diag data");
            lastdateText.setText("no date");
            return;
        }
        int resultVal = diagPartDef.optInt("resultval");
        int cnt = diagPartDef.optInt("cnt");
        String troublecodes = diagPartDef.optString("troublecodes");
        String diagdateOnLocalDB = diagPartDef.optString("diagdate", null);

        // resultval 1 is a finished diagnosis: cnt above zero shows the raw comma list and zero
        // shows a no codes message. 2 shows the text at parameters.errdesc, which needs parameters
        // as an object, as _task_loadContents makes it. 3 means no reply. Anything else, including
        // 0 from an empty fallback record, asks the user to start a diagnosis.
        switch (resultVal){
            case 1:
                if(cnt>0){
                    descText.setText(String.format("%s", troublecodes));
                }else{
                    descText.setText(String.format("고장코드가 발견되지 않았습니다."));
                }
                break;
            case 2:
                descText.setText(String.format("%s", JSONHelper.domainOpt(diagPartDef, "parameters.errdesc")));
                break;
            case 3:
                descText.setText(String.format("진단에 응답이 없습니다(지원안됨)"));
                break;
            default:
                descText.setText(String.format("해당 장치의 진단을 위해 진단시작 버튼을 눌러주세요."));
                break;
        }
        lastdateText.setText(String.format("진단일시: %s", diagdateOnLocalDB!=null ? diagdateOnLocalDB : "없음"));
        // Red text marks any stored codes, whatever resultval says.
        if(cnt>0){
            descText.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_red));
        }else{
            descText.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
        }
    }

    public void loadItemFromDiagResultData(JSONObject diagPartDef){
        // Null data counts as zero codes; then _items is not cleared, the shown list stays as it
        // is, and only the adapter is refreshed.
        int cnt = diagPartDef != null ? diagPartDef.optInt("cnt") : 0;
        if(cnt>0) {
            String troublecodes = diagPartDef.optString("troublecodes");
            // troublecodes is a comma list, e.g. "'P0301','U0100'" splits into two entries that
            // still carry their quotes.
            String[] troublecodeSplit = troublecodes.split(",");
            JSONObject parameters = diagPartDef.optJSONObject("parameters");
            JSONArray codeDescArray = null;
            if(parameters != null){
                // Optional array of objects with code and desc, used to look up each code's text.
                codeDescArray = parameters.optJSONArray("troublecodes");
            }

            // Clearing here makes each reload replace the list rather than append to it.
            _items.clear();
            for (int i = 0; i < troublecodeSplit.length; i++) {
                try {
                    String code = troublecodeSplit[i];
                    if (code == null) continue;
                    // A leading quote strips the first and last characters, e.g. 'P0301' becomes
                    // P0301; codes without a leading quote are used unchanged.
                    code = code.startsWith("'") ? troublecodeSplit[i].substring(1, troublecodeSplit[i].length() - 1) : troublecodeSplit[i];

                    JSONObject addItem = new JSONObject()
                            .put("code", code)
                            .put("uitype", "view")
                            .put("layoutID", R.layout.fragpanel_diag_diagdtc_item)
                            .put("title", code);
                    // The item is added before desc is set, so the list holds the same object and
                    // sees desc once it is filled in.
                    _items.add(addItem);

                    // Default text for a code with no match in the description array, or when
                    // there is no array.
                    String desc = "등록 되지 않은 고장코드";
                    if (codeDescArray != null) {
                        JSONObject foundItem = JSONHelper.findJSONObject(codeDescArray, "code", code);
                        if (foundItem != null) {
                            desc = foundItem.optString("desc");
                        }
                    }
                    addItem.put("desc", desc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every caller shown runs this on the UI thread, as it changes the adapter's data.
        getListAdapter().notifyDataSetChanged();
    }

    /**
     * Runs one trouble code diagnosis for the part in _itemJObj, then refreshes the screen from
     * the local database.
     */
    protected class StartSingleDiagTask extends AsyncTask<String, String, String> {
        ProgressDialog _progressDialog = null;
        @Override
        protected void onPreExecute() {
            // The part name fills the dialog text; onProgressUpdate replaces it with a failure
            // message if the query fails.
            _progressDialog = AppHelper.showSafeProgressDialog(getActivity(),
                    String.format("'%s' 진단중입니다.", _itemJObj.optString("partname")));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            _progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
            // Redraws from _diagResultData, which _task_loadContents has already replaced on the
            // background thread before doInBackground returns.
            loadHead(_diagResultData);
            loadItemFromDiagResultData(_diagResultData);
        }

        @Override
        protected String doInBackground(String... strings) {
            ICruzplusService czService = getCZService();
            JSONObject params = _itemJObj.optJSONObject("params");
            // A missing qtype gives "" and ends the task with no change, though onPostExecute
            // still runs and redraws.
            String qtype = _itemJObj.optString("qtype","");
            /**
             * 트러블 코드 진단만 처리한다.
             */
            if(qtype.equals("obd")==false && qtype.equals("uds")==false)
                return null;

            // 새로운 진단 결과를 준비한다.
            try {
                // doInBackground runs off the UI thread, so clearing _items and the adapter
                // refresh are posted to the owner handler.
                getOwnerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        _items.clear();
                        getListAdapter().notifyDataSetChanged();
                    }
                });
            } catch (Exception e){}
            // Set here so rows bound after the clear, including those from the reload below, slide
            // in.
            _enableAnimation = true;
            // s_ts is taken just before, so the elapsed time passed to the helper is close to
            // zero.
            long s_ts = System.currentTimeMillis();
            AppHelper.minSpacingSleep(1000, System.currentTimeMillis()-s_ts);

            // obd and uds both send a query to the vehicle; a failure goes straight to reloading
            // the newest stored result.
            if(qtype.equals("obd") || qtype.equals("uds")) {
                try {
                    // Query, local save and upload run in that order; if any step throws, the
                    // later ones are skipped and the failure text is shown in the progress dialog.
                    JSONObject queryResultJObj = DTCQueryHelper.queryDTCWithTranslation(czService, _udsCommHelper, _itemJObj, true);

                    DTCQueryHelper.updateDiagPartWithDiagResult(_itemJObj, queryResultJObj);

                    //로컬에 진단 내용 저장
                    DTCQueryHelper.saveDiagResultOnLocal(czService, queryResultJObj);
                    // The upload takes a list, here holding the single new result.
                    ArrayList<JSONObject> resultJSONList = new ArrayList<JSONObject>();
                    resultJSONList.add(queryResultJObj);
                    //서버에 진단 결과 업로드
                    DTCQueryHelper.uploadDiagResultToServer(czService, resultJSONList);
                } catch (Exception e) {
                    // Held for a pause so the failure can be read before the reload and
                    // onPostExecute closes the dialog.
                    publishProgress(new String[]{String.format("실행실패: " + e.getMessage())});
                    long esp_s = System.currentTimeMillis();
                    AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - esp_s);
                }
            }
            // Runs on this background thread. It reads the database, then posts its own UI update,
            // unless the screen has gone.
            if (!isCancelled()) _task_loadContents.run();
            return null;
        }
    }

    protected class DeleteDiagTask extends AsyncTask<String, String, Integer> {
        ProgressDialog _progressDialog = null;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... params) {
            _progressDialog.setMessage(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            _progressDialog.dismiss();
            if(result==0){
                AppHelper.showSafeAlertDialog(getActivity(), getString(R.string.dlgtitle_notice),
                        "차량에 문제가 있는 경우 해당 고장코드가 다시 발생하니, 잠시후 고장코드를 다시 검색하여 주시기 바랍니다.");
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            _progressDialog = AppHelper.showSafeProgressDialog(getActivity(), "Delete trouble codes ...");

            long s_ts = System.currentTimeMillis();
            publishProgress(new String[]{String.format("삭제 명령 전송")});
            AppHelper.minSpacingSleep(600, System.currentTimeMillis() - s_ts);

            s_ts = System.currentTimeMillis();
            publishProgress(new String[]{String.format("삭제 완료")});
            AppHelper.minSpacingSleep(600, System.currentTimeMillis() - s_ts);

            return 0;
        }

    }

    /**
     * Sends a clear command for the part's codes, shows the outcome in the progress dialog, and
     * then starts a fresh diagnosis.
     */
    protected class StartSingleClearTask extends AsyncTask<String, String, String> {
        ProgressDialog _progressDialog = null;
        @Override
        protected void onPreExecute() {
            _progressDialog = AppHelper.showSafeProgressDialog(getActivity(),
                    "고장코드를 삭제를 진행중입니다.");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            _progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            AppHelper.cancelSafeDialog(getActivity(), _progressDialog);

            // Runs even when the clear failed, so the list then shows whatever codes the vehicle
            // still reports.
            _diagTask = new StartSingleDiagTask().execute();
        }

        @Override
        protected String doInBackground(String... strings) {
            long s_ts = System.currentTimeMillis();
            AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - s_ts);
            ICruzplusService czService = getCZService();
            JSONObject params = _itemJObj.optJSONObject("params");

            // cbody is the clear request body, given as hex text in params.cbody; if params is
            // missing or the text does not convert, cbody stays null and only the not supported
            // message is shown.
            byte[] cbody = null;
            try {
                cbody = ByteArrayHelper.hexStringToBytesArray(params.optString("cbody"), false);
            } catch (Exception e) {
            }
            if (cbody != null) {
                try {
                    // qaddr and ra are hex text, e.g. qaddr 7E0 parses to 2016. ra defaults to 0,
                    // but an empty qaddr fails to parse and falls into the general catch below as
                    // a bad reply.
                    _udsCommHelper.clearDTC(czService,
                            Integer.parseInt(_itemJObj.optString("qaddr", ""), 16),
                            Integer.parseInt(_itemJObj.optString("ra", "0"), 16),
                            cbody);
                    publishProgress(new String[]{String.format("삭제하였습니다.")});
                } catch (UDSCommHelper.UDSResponseErrorException e) {
                    // A non zero UDS error code is shown in hex with its description, e.g. code 49
                    // prints as 0x31, and held for a further pause; code 0 is reported as a bad
                    // reply.
                    if (e.getUDSRespErrorCode() != 0) {
                        publishProgress(new String[]{String.format("삭제실패,에러코드:0x%02x\n(%s)",
                                e.getUDSRespErrorCode(),
                                UDSCommHelper.getErrDescription(e.getUDSRespErrorCode()))});
                        long esp_s = System.currentTimeMillis();
                        AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - esp_s);
                    } else {
                        publishProgress(new String[]{String.format("삭제실패:잘못된응답")});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(new String[]{String.format("삭제실패:잘못된 응답")});
                }
            } else {
                publishProgress(new String[]{String.format("삭제기능 지원안함")});
            }
            // A final pause keeps the last message readable before onPostExecute closes the
            // dialog.
            long esp_s = System.currentTimeMillis();
            AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - esp_s);
            return null;
        }
    }

    /**
     * 로컬 DB에서 최근 진단결과를 읽어 Main Task에서 화면에 반영하도록 전달한다.
     */
    public Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            JSONObject listItemJObj = null;
            try {
                // Rows must match this vehicle and the part's qaddr; descending diagdate order
                // puts the newest row first for the single-row query.
                listItemJObj = CarCloudAppSupporter.runSQLQuerySingle(getCZService(), String.format("select qaddr,resultval,troublecodes,cnt,parameters,diagdate from diagdata " +
                                "where vehicleuid=? and qaddr=? order by diagdate desc"),
                        new String[] {
                                Integer.toString(_vehicleUid),
                                _itemJObj.optString("qaddr", "")
                        });
                // No stored row gives an empty record with resultval 0 and cnt 0, so the header
                // asks the user to start a diagnosis.
                if(listItemJObj==null){
                    listItemJObj = new JSONObject()
                                            .put("qaddr", _itemJObj.optString("qaddr","0"))
                                            .put("resultval", 0)
                                            .put("troublecodes", "")
                                            .put("cnt", 0);
                }

                // parameters is stored as JSON text; parsing it into an object lets loadHead and
                // loadItemFromDiagResultData read errdesc and the description array. Text that
                // fails to parse stays a string, so those lookups find nothing.
                if(listItemJObj.has("parameters")) {
                    try {
                        JSONObject parametersJObj = new JSONObject(listItemJObj.optString("parameters"));
                        listItemJObj.put("parameters", parametersJObj); // 중첩됨
                    } catch (Exception jpe) {
                        // Ignored
                    }
                }
            }catch(Exception e){
                // A failed query also falls back to a record with cnt 0, so no codes are listed.
                e.printStackTrace();
                try {
                    listItemJObj = new JSONObject()
                                            .put("qaddr", _itemJObj.optString("qaddr","0"))
                                            .put("diagval", 0)
                                            .put("troublecodes", "")
                                            .put("cnt", 0);
                }catch (Exception ie){

                }
            }
            // Written from the calling thread, which in StartSingleDiagTask is the background
            // thread; the record is also handed to the posted runnable, so the redraw uses exactly
            // this record.
            _diagResultData = listItemJObj;
            // The redraw touches views and the adapter, so it is posted to the UI thread handler.
            getOwnerHandler().post(new ExRunnable<JSONObject>(listItemJObj) {
                @Override
                public void run() {
                    JSONObject item = getParam();
                    loadHead(item);
                    loadItemFromDiagResultData(item);
                }
            });
        }
    };
}
