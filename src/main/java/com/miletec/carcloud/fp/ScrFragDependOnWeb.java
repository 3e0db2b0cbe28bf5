/*
 * Base fragment that loads a list of JSON items from the control server over HTTPS and prepares
 * them for a list adapter. onCreate starts a background HandlerThread whose Looper backs
 * _supportHandler, and onDestroy quits it. LoadLifeItemTask asks the subclass for request
 * parameters, reads the server address from the service config, fetches the "items" array, tags
 * each item with the adapter's uitype and layoutID into _contentsArr, and then calls
 * updateContents on the UI thread. ItemCountUpdateTask sends UPDATE_CMD for one item id through
 * the same envelope. Subclasses supply the three command strings and the abstract hooks.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 각종 필드 초기화 및 공통 메소드들에 대한 정의 <br>
 * 비교적 간단한 json 구조의 경우 추상 메소드들( {@link #getParamObj(String)},
 * {@link #getAdapterItemLayoutID()}, {@link #getAdapterItemUIType()},
 * {@link #onInitEmptyContentsArray()}, {@link #updateContents()} )
 * 등을 오버라이딩 하여 작업할 수 있다.
 */
public abstract class ScrFragDependOnWeb extends ScrFragHomeCommon {
    private static final boolean _trace = false;
    /**
     * Minimum time in milliseconds LoadLifeItemTask keeps its progress dialog up; if the fetch
     * takes 400 ms, the task sleeps about 1100 ms more.
     */
    private static final int INTERVAL_MINIMUM_INVOKE_TIME = 1500;

    protected String QUERY_URL, QUERY_CMD, UPDATE_CMD;
    /**
     * Backing data for the list; null before onCreate, after onDestroy and after
     * setNullContentsArray, and replaced rather than cleared by a load.
     */
    protected JSONArray _contentsArr = null;

    private Context _context;
    private Activity _activity;

    private ProgressDialog _progressDialog;


    protected Handler _supportHandler;
    protected Looper _supportHandlerLooper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this.getContext();
        _activity = this.getActivity();

        // 초기화 해 주어야 한다.
        _contentsArr = new JSONArray();

        // Runs at background priority and as a daemon so it does not keep the process alive on its
        // own.
        HandlerThread t = new HandlerThread("support_handle_list_item", Process.THREAD_PRIORITY_BACKGROUND);
        t.setDaemon(true);
        t.start();

        // getLooper blocks until the thread has prepared its Looper, so the Handler can be built
        // right away.
        _supportHandlerLooper = t.getLooper();
        _supportHandler = new Handler(_supportHandlerLooper);

    }

    @Override
    public void onDestroy() {
        try {
            // After quit, messages still queued are dropped and posts to _supportHandler are no
            // longer run.
            _supportHandlerLooper.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _supportHandlerLooper = null;
        if( _contentsArr != null ){
            _contentsArr = null;
        }
        super.onDestroy();
    }

    /**
     * 관제서버에 데이터를 요청 한다
     *
     * @param method 데이터 요청 경로
     * @param subMethod 데이터 요청 서브 명령
     * @param paramObj 요청에 필요한 인자(내용)
     * @return 관제서버의 응답결과 중 items 배열, 없거나 비어 있으면 null
     */
    protected JSONArray getContentsArrFromServer(String method, String subMethod, JSONObject paramObj) {

        try{
            JSONArray contentsArrFromServer = null;
            try {
                // Wraps the caller's parameters as {"ver": api_version, "params": paramObj}.
                JSONObject paramObjAddMore = new JSONObject()
                        .put("ver", getResources().getString(R.string.api_version))
                        .put("params", paramObj)
                        ;

                JSONObject jobj = null;
                try {
                    // Invoke failures and redirects are only logged and leave jobj null, so the
                    // method returns null.
                    jobj = CZWebMethodLib.invokeJSONMethod(method, subMethod, paramObjAddMore);
                } catch (CZWebMethod.InvokeFailException e) {
                    e.printStackTrace();
                } catch (CZWebMethodLib.RedirectException e) {
                    e.printStackTrace();
                }
                if(jobj == null || jobj.length()==0) return contentsArrFromServer;

                contentsArrFromServer = jobj.optJSONArray("items");

                // An empty array is turned into null, so callers need only test for null.
                if( contentsArrFromServer == null || contentsArrFromServer.length() == 0 ){
                    contentsArrFromServer = null;
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            return contentsArrFromServer;
        }finally {
        }

    }


    /**
     * content 의 개수 만큼 화면에 표기하기 위한 중간 파라미터를 만든다<br>
     * {"layoutID":layoutid,"uitype":type,"idx":idx}<br>
     * 위 형태의 중간 파라미터를 만들어서 contentsArr 값에 담는다
     * @param count
     * @param layoutid
     * @param type
     */
    protected void setEmptyContentsArray(int count, int layoutid, final int type){

        // Appends count placeholder objects to the existing _contentsArr without clearing it;
        // count 3 adds idx 0, 1 and 2, and zero or a negative count adds nothing. _contentsArr
        // must not be null here.
        int idx = 0;

        while(true){
            if(count <= 0) return;

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("layoutID",layoutid);
                jobj.put("uitype", type);
                jobj.put("idx", idx);

                _contentsArr.put(jobj);

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            count -= 1;
            idx += 1;
        }
    }

    protected void initContentsArray(){
        _contentsArr = null;
        _contentsArr = new JSONArray();
    }
    /**
     * Callers that append afterwards must call initContentsArray first.
     */
    protected void setNullContentsArray(){
        _contentsArr = null;
    }

    /**
     * 관제서버에 데이터 상태를 조회 한다.
     * @param method
     * @param subMethod
     * @param paramObj
     * @return 관제서버 응답의 rescode
     */
    protected int getUpdateStateFromServer(String method, String subMethod, JSONObject paramObj) {

        try{
            // Stays -1 when there is no response, no rescode, or a JSONException.
            int updateState = -1;
            try {
                JSONObject paramObjAddMore = new JSONObject()
                        .put("ver", getResources().getString(R.string.api_version))
                        .put("params", paramObj)
                        ;

                JSONObject jobj = null;

                try {
                    jobj = CZWebMethodLib.invokeJSONMethod(method, subMethod, paramObjAddMore);
                } catch (CZWebMethod.InvokeFailException e) {
                    e.printStackTrace();
                } catch (CZWebMethodLib.RedirectException e) {
                    e.printStackTrace();
                }

                if(jobj == null) return updateState;

                //rescode 가 없는 경우 -1 처리
                updateState = jobj.optInt("rescode", -1);

            } catch (JSONException e1) {
            }

            return updateState;
        }finally {
        }

    }

    /**
     * 서버에 항목의 업데이트 요청을 보낸다
     */
    protected class ItemCountUpdateTask implements Runnable{
        /**
         * Cached per task instance after the first successful lookup; a failed lookup is retried
         * on the next run.
         */
        String invokeAddr = null;
        String itemid;
        public ItemCountUpdateTask(String itemid){
            this.itemid = itemid;
        }

        @Override
        public void run() {
            try {
                JSONObject paramObj;
                try {
                    // paramObj carries ver and itemid itself and is wrapped again by
                    // getUpdateStateFromServer, giving {"ver":..., "params":{"ver":...,
                    // "itemid":...}}.
                    paramObj = new JSONObject()
                            .put("ver", getResources().getString(R.string.api_version))
                            .put("itemid", itemid)
                    ;

                    if (invokeAddr == null) {
                        try {
                            if (getIService() != null)
                                invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
                        } catch (Exception e) {
                            invokeAddr = null;
                        }
                    }

                    // With no address nothing is sent; the returned rescode is not used.
                    if (invokeAddr != null)
                        getUpdateStateFromServer("https://" + invokeAddr + QUERY_URL, UPDATE_CMD, paramObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }finally{
            }
        }
    }

    protected JSONObject getParkingLocation(){
        ICruzplusService iService = this.getIService();
        if(iService == null) return null;

        try {
            return CarCloudAppSupporter.queryLastParkingData(iService, iService.getCfgIntProperty("@vehicleuid"));

        } catch (Exception e) {
        }

        return null;
    }


    protected class LoadLifeItemTask implements Runnable {
        String _invokeAddr;

        @Override
        public void run() {

            JSONArray jitems;

            // Shown before the request and dismissed in the finally block.
            _progressDialog = AppHelper.showSafeProgressDialog(getActivity(), "데이터를 읽고 있습니다.");
            long starttime = System.currentTimeMillis();

            try {

                JSONObject paramObj = getParamObj(QUERY_CMD);

                // A null parameter object means no request is made; the subclass fills the empty
                // state instead.
                if( paramObj == null ){
                    onInitEmptyContentsArray();
                } else {

                    if (_invokeAddr == null) {
                        try {
                            if (getIService() != null)
                                _invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
                        } catch (Exception e) {
                            _invokeAddr = null;
                        }
                    }

                    // A missing address skips the request and is handled like an empty result.
                    jitems = (_invokeAddr == null) ? null
                            : getContentsArrFromServer("https://" + _invokeAddr + QUERY_URL, QUERY_CMD, paramObj);

                    if( jitems == null ){
                        onInitEmptyContentsArray();
                    } else {

                        // 리스트 표시에 필요한 uitype, layoutID 정보를 각 항목에 덧붙인다
                        _contentsArr = null;
                        // The server's item objects are modified in place by put and stored in the
                        // new array.
                        _contentsArr = new JSONArray();

                        for( int idx=0;idx<jitems.length();idx++ ) {

                            JSONObject jitem = jitems.optJSONObject(idx);

                            try {
                                _contentsArr.put(
                                        jitem.put("uitype", getAdapterItemUIType())
                                             .put("layoutID", getAdapterItemLayoutID())
                                );
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The loop continues afterwards, so later items are still appended
                                // to whatever onInitEmptyContentsArray left in _contentsArr.
                                onInitEmptyContentsArray();
                            }

                        }
                    }
                }
            }finally {
                long elapsed = System.currentTimeMillis()-starttime;
                if( elapsed < INTERVAL_MINIMUM_INVOKE_TIME ){
                    try {
                        // Sleeps the remaining time, recomputed from the current clock.
                        Thread.sleep(INTERVAL_MINIMUM_INVOKE_TIME - (System.currentTimeMillis()-starttime) );
                    } catch (Exception e) {}
                }
                // If the fragment was detached during the wait, this return skips both dismissing
                // the dialog and updateContents.
                if(getActivity() == null){
                    return;
                }
                AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
                _progressDialog = null;
            }
            // updateContents runs on the UI thread, and its exceptions are logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateContents();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * 요청 파라미터를 생성한다.<br>
     * cmd에 따라서 다르게 파라미터가 생성되어야 하므로 abstract 를 사용함<br>
     * @param cmd 커맨드
     * @return 파라미터로 생성된 json object
     */
    public abstract JSONObject getParamObj(String cmd);
    /**
     * Layout id attached to each fetched item under "layoutID".
     */
    public abstract int getAdapterItemLayoutID();
    public abstract int getAdapterItemUIType();
    /**
     * Called when there are no parameters, no address or no items, or when tagging an item fails.
     */
    public abstract void onInitEmptyContentsArray();
    /**
     * Called on the UI thread after each load to render _contentsArr.
     */
    public abstract void updateContents();
}
