/*
 * Lists repair shops near the device's current location and opens a map screen when a shop row is
 * tapped. When the service reports a connection on resume, the fragment builds the query host from
 * the service configuration and posts a load task to a private background handler thread created
 * in onCreate. That task shows a progress dialog, gets a location fix, sends latitude, longitude
 * and radius to the server, and turns each returned shop into a row object. The rows are then
 * handed to the owner handler, which swaps them into the shared _items list and refreshes the
 * adapter. Any failure or empty result posts _task_showEmpty instead, and onBindContentsOnUIView
 * fills each row's views from its JSON keys.
 */
package com.miletec.carcloud.fp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.ui.GoogleMapViewActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.ExViewOnClickListener;
import com.miletec.carcloud.utils.LocationHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ScrFragMgmtDiagSearchShop extends CZCommonRecyclerViewListFragment{
    private Context _context = null;
    protected Handler _supportHandler = null;
    protected Looper _supportHandlerLooper = null;
    private ProgressDialog _progressDialog = null;
    private String _hosturl;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        _context = getContext();
        // The guard makes sure only one handler thread is created for this fragment instance, even
        // if onCreate runs again on the same object.
        if(_supportHandler == null) {
            // The background priority keeps loading from competing with the UI thread. As a daemon
            // the thread does not keep the process alive.
            HandlerThread handlerth = new HandlerThread("support_handle msg (diag timeline) ", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handlerth.setDaemon(true);
            handlerth.start();
            // HandlerThread.getLooper waits until the thread has prepared its looper, so start
            // must come before it or no looper would be available.
            _supportHandlerLooper = handlerth.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if(_supportHandlerLooper != null) {
                // Quitting the looper drops any messages still queued, such as a pending
                // _task_loadContents, and lets the thread end.
                _supportHandlerLooper.quit();
            }
        } catch(Exception e) {}
        _supportHandlerLooper = null;
        _supportHandler = null;
        try{
            if(_progressDialog != null){
                // Any dialog still showing is dismissed so it does not outlive the fragment.
                AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
                _progressDialog = null;
            }
        }catch(Exception e){}
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the given layout; _recyclerView is read straight after, so this
        // relies on super having assigned it.
        View view = super.onCreateView(inflater, container, R.layout.fragpanel_diag_searchshop, savedInstanceState);

        /*
         * recyclerview decorator 설정
         */
        _recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first row gets a margin above and below, and every other row only below.
                // With margin m, row 0 has m on top and m under it, and row 1 adds m under itself,
                // so each gap between rows is exactly m.
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                } else {
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
                }
            }
        });
        return view;
    }

    //리스트 항목의 UI View에 데이터를 설정한다.
    @Override
    public void onBindContentsOnUIView(View itemview, JSONObject jobjItem) {
        //UI Control 객체를 얻어온다...
        final int layoutid =  jobjItem.optInt("layoutID",0);
        // layoutID defaults to 0 when absent, which matches neither branch, so such a row is left
        // unbound. Category rows only fill the title.
        if(layoutid == R.layout.fragpanel_diag_troublecode_category){
            TextView titleview = (TextView)itemview.findViewById(R.id.title);
            if((titleview != null) && (jobjItem.has("title"))){
                titleview.setText(jobjItem.optString("title"));
            }
        }else if(layoutid == R.layout.fragpanel_recycler_item_listview){
            TextView titleview = (TextView)itemview.findViewById(R.id.titleView);
            TextView descview = (TextView)itemview.findViewById(R.id.descView);
            TextView distanceview = (TextView)itemview.findViewById(R.id.distanceView);
            ImageView imageview = (ImageView)itemview.findViewById(R.id.thumbnailview);

            if((titleview != null) && (jobjItem.has("title"))){
                titleview.setText(jobjItem.optString("title"));
            }
            if((descview != null) && (jobjItem.has("desc"))){
                descview.setText(jobjItem.optString("desc"));
            }
            // The load always stores imageurl, using an empty string when the server sent none, so
            // this check passes for every loaded row and a download task is started on each bind.
            if((imageview != null) && jobjItem.has("imageurl")){
                new DownloadImageTask(getActivity(),jobjItem.optString("itemid"), imageview, false, 0).execute(jobjItem.optString("imageurl"));
            }
            if((distanceview != null) && jobjItem.has("distance")){
                // The distance is shown with one decimal, for example 3.456 becomes "3.5". The
                // default locale is used, so the decimal separator follows the device settings.
                distanceview.setText(String.format("%.1f",jobjItem.optDouble("distance")));
            }
            //클릭 Event 핸들러를 설정한다.
            if(jobjItem.has("latitude") && jobjItem.has("longitude") == true){
                // The row is stored as a JSON string in the listener and parsed again on click, so
                // the click uses the values from the time of binding.
                itemview.setOnClickListener(new ExViewOnClickListener<String>(jobjItem.toString()) {
                    @Override
                    public void onClick(View v) {
                        JSONObject temp = null;
                        try {
                            temp = new JSONObject(this.getParam());
                            // The map screen receives the coordinates, the shop name as title and
                            // the desc text, which holds the shop address, as address.
                            Intent intent = new Intent(_context, GoogleMapViewActivity.class);
                            intent.putExtra("lat", temp.optDouble("latitude"));
                            intent.putExtra("lng", temp.optDouble("longitude"));
                            intent.putExtra("title", temp.optString("title"));
                            intent.putExtra("address", temp.optString("desc"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                Toast.makeText(_context, "위치정보가 없습니다.",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResumeWithIServiceInterface(ICruzplusService serviceInterface, boolean connected) {
        super.onResumeWithIServiceInterface(serviceInterface, connected);
        try {
            _hosturl = "https://" + serviceInterface.getCfgStringProperty("cfg.query_addr");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Loading starts only when the service is connected; otherwise the list keeps its previous
        // contents.
        if(connected){
            _supportHandler.post(_task_loadContents);
        }

    }

    /*
     * 비동기 방식으로 해당 데이터를 읽어서 설정한 후 업데이트 처리하는 핸들러
     * 로딩 처리가 비동기 방식으로 동작하므로 해당 핸들러를 사용해서
     * 비동기 방식으로 ListView 의 Data Set을 설정하거나 삭제되게 한다.
     */
    // Empties the list and shows the empty view; posted to the owner handler when a load finds nothing.
    private final Runnable _task_showEmpty = new Runnable() {
        @Override
        public void run() {
            // Runs on the owner handler, so the list and its views are changed on that thread
            // only.
            _items.clear();
            getListAdapter().notifyDataSetChanged();
            AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
            _recyclerEmptyView.setVisibility(View.VISIBLE);
            _recyclerView.setVisibility(View.GONE);
        }
    };

    /**
     * Runs on the support handler thread. Every outcome posts either the fill runnable or
     * _task_showEmpty back to the owner handler.
     */
    public Runnable _task_loadContents =  new Runnable() {
        @Override
        public void run() {
            /*
             * 이미 등록된 Task 가 존재한다면 우선 삭제한다.
             */
            _supportHandler.removeCallbacks(_task_loadContents);

            if(_progressDialog != null){
                AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
                _progressDialog = null;
            }
            _progressDialog = AppHelper.showSafeProgressDialog(getActivity(), "로딩중입니다...");
            try {
                //1. 현재 위치 정보를 활용해 반경(radius 10) 이내 센터 정보를 가져오게하자...
                JSONObject jobjLocation = LocationHelper.getCurrentLocationJObj(_context, getOwnerHandler().getLooper(), new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}, 2000);
                if (jobjLocation == null) {
                    getOwnerHandler().post(_task_showEmpty);
                    return;
                }
                JSONObject sendParam = new JSONObject();
                sendParam.put("filter_lat", jobjLocation.optDouble("lati"));
                sendParam.put("filter_lng", jobjLocation.optDouble("longi"));
                sendParam.put("radius", 10);
                // The full URL is the configured host plus the API path resource; the command
                // comes from a separate string resource.
                JSONArray arrshops = getContentsArrFromServer(_hosturl + getString(R.string.mgmt_repairshop_api),  getString(R.string.mgmt_repairshop_cmd), sendParam);
                // New rows are collected in a local list and moved into _items on the owner
                // thread, so the adapter's data changes only there.
                final ArrayList<JSONObject> newItems = new ArrayList<JSONObject>();
                if(arrshops == null){
                    getOwnerHandler().post(_task_showEmpty);
                    return;
                }
                int nsize = arrshops.length();
                if (nsize == 0) {
                    getOwnerHandler().post(_task_showEmpty);
                    return;
                }
                for (int nloop = 0; nloop < nsize; nloop++) {
                    // A non-object entry gives null here. The calls below then throw, and the
                    // catch shows the empty view for the whole list.
                    JSONObject jobjShop = arrshops.optJSONObject(nloop);
                    JSONObject jobjItem = new JSONObject();
                    jobjItem.put("itemid", jobjShop.optString("itemid"));
                    jobjItem.put("uitype", "view");
                    jobjItem.put("layoutID", R.layout.fragpanel_recycler_item_listview);
                    jobjItem.put("title", jobjShop.optString("name"));
                    jobjItem.put("desc", jobjShop.optString("address"));
                    // optDouble returns NaN when the key is missing or not numeric, so distance is
                    // stored only when it is valid, and the binder then skips distanceView for
                    // such rows.
                    double distance = jobjShop.optDouble("distance");
                    if (!Double.isNaN(distance)) {
                        jobjItem.put("distance", distance);
                    }
                    jobjItem.put("tel", jobjShop.optString("tel"));
                    jobjItem.put("imageurl", jobjShop.optString("imageurl"));
                    // A coordinate is put only when the server sent it, so a row without both
                    // fails the check in onBindContentsOnUIView and is not clickable.
                    double latitude = jobjShop.optDouble("latitude");
                    double longitude = jobjShop.optDouble("longitude");
                    if (!Double.isNaN(latitude)) {
                        jobjItem.put("latitude", latitude);
                    }
                    if (!Double.isNaN(longitude)) {
                        jobjItem.put("longitude", longitude);
                    }
                    newItems.add(jobjItem);
                }
                // All rows are replaced in a single step on the owner thread, so the adapter never
                // sees a partly filled list.
                getOwnerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        _items.clear();
                        _items.addAll(newItems);
                        getListAdapter().notifyDataSetChanged();
                        AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
                        _recyclerEmptyView.setVisibility(View.GONE);
                        _recyclerView.setVisibility(View.VISIBLE);
                    }
                });
            }catch(Exception e){
                e.printStackTrace();
                getOwnerHandler().post(_task_showEmpty);
            }
        }
    };

    /**
     * 서버에 데이터를 요청하여 Parsing된 Data를 JSON 리스트 형태로 반환
     * @param host 요청할 서버 주소
     * @param cmd 요청 명령
     * @param params 요청 파라미터
     * @return 응답의 "items" 배열, 실패 시 null
     */
    protected JSONArray getContentsArrFromServer(final String host, final String cmd, JSONObject params) {
        // The request is wrapped as {"ver": api_version, "params": params}, so the server receives
        // the API version with every call.
        try {
            //1. 버전이 포함된 요청 패킷을 생성한다.
            JSONObject requestPackets = new JSONObject()
                    .put("ver", getResources().getString(R.string.api_version))
                    .put("params", params);
            JSONObject rpacket = null;
            //2. 패킷구조가 만들어진 요청을 전송한다.(실행)
            try {
                // A failed invocation or a redirect is reported only as null, in the same way as
                // an empty reply.
                rpacket = CZWebMethodLib.invokeJSONMethod(host, cmd, requestPackets);
            } catch (CZWebMethod.InvokeFailException e) {
                e.printStackTrace();
                return null;
            } catch (CZWebMethodLib.RedirectException e) {
                e.printStackTrace();
                return null;
            }
            //3. 결과를 parsing 하여 반환한다.
            if ((rpacket == null) || (rpacket.length() == 0)) {
                return null;
            }
            // A reply without an "items" key, or with a non-array value under it, also gives null,
            // so callers only need to tell null apart from an array.
            if (rpacket.optJSONArray("items") == null) {
                return null;
            }
            return rpacket.optJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
