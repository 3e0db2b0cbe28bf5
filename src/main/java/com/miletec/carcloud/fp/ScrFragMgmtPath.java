/*
 * Loads one trip's recorded driving path and draws it on the Google map owned by the host
 * activity. When onResumeOnCZRemote runs, the load task is queued on a private background looper.
 * That task reads the destination from the activity's JSON params and posts an arrival marker to
 * the main thread. It then calls loadPath, which queries "qrhspath" through the service and, if
 * that returns no points, makes a second query over HTTPS. The points become a red polyline, which
 * is posted back to the main-thread handler with a departure marker; _loaded stops further loads
 * once a run succeeds.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtPath extends CZCommonSingleScrFragment {
    /**
     * Bound to the looper of the thread that constructs the fragment; the background task posts
     * every map change through it.
     */
    protected Handler _ownerHandler = new Handler();
    GoogleMap _gmap_ref = null;
    /**
     * Request parameters taken from the host activity in onActivityCreated; the load task and
     * loadPath both read vehicleid, tsid and the session from it.
     */
    JSONObject _jparams_ref;
    final static LatLng SEOUL = new LatLng(37.56621, 126.97790);
    /**
     * Set only after loadPath returns without throwing, so a failed load is queued again on the
     * next onResumeOnCZRemote.
     */
    private boolean _loaded = false;
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The background looper is created only once per instance. It runs as a daemon at
        // background priority.
        if (_supportHandlerLooper == null) {
            if (_supportHandler == null) {
                HandlerThread handlerThread = new HandlerThread("support_handle msg ", Process.THREAD_PRIORITY_BACKGROUND);    // 우선순위는 백그라운드 수준.
                handlerThread.setDaemon(true);
                handlerThread.start();
                _supportHandlerLooper = handlerThread.getLooper();
                // Tasks posted here run on the background thread, so the blocking service and HTTP
                // calls in loadPath stay off the main thread.
                _supportHandler = new Handler(_supportHandlerLooper);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (_supportHandlerLooper != null) {
            try {
                // quit drops any load task still queued; a task that is already running finishes
                // on its own thread.
                _supportHandlerLooper.quit();
            } catch (Exception ex) {
            }
        }
        _supportHandlerLooper = null;
        _supportHandler = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragpanel_pathview, container, false);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both references are fetched again in onActivityCreated when the view is rebuilt.
        _gmap_ref = null;
        _jparams_ref = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be ScrMgmtGoogleMapViewActivity, or this cast throws ClassCastException.
        _gmap_ref = ((ScrMgmtGoogleMapViewActivity) getActivity()).getMap();
        _jparams_ref = ((ScrMgmtGoogleMapViewActivity) getActivity()).getJParams();
        if (_gmap_ref != null) {
            _gmap_ref.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
        }
    }

    /**
     * Start coordinates of path item 0, written by loadPath on the background thread and read
     * later by the posted main-thread runnable.
     */
    private double _start_lati;
    private double _start_logi;
    private Exception _e;
    /**
     * Runs on the background looper; map objects are touched only inside the runnables it posts to
     * _ownerHandler.
     */
    public Runnable _task_loadPathContents = new Runnable() {
        @Override
        public void run() {
            if (_loaded)
                return;
            try {
                JSONObject loc = _jparams_ref.getJSONObject("destination");
                LatLng ll = new LatLng(loc.getDouble("lati"), loc.getDouble("longi"));
                _arrival_loc = ll;
                _arrival_addr = loc.optString("addr");

                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The map reference may have been cleared by onDestroyView, so it is
                        // fetched again while the activity is still attached.
                        if (_gmap_ref == null && getActivity() != null)
                            _gmap_ref = ((ScrMgmtGoogleMapViewActivity) getActivity()).getMap();

                        // _arrival_shown keeps a retried task from adding a second arrival marker.
                        if (_arrival_loc != null && _gmap_ref != null && !_arrival_shown) {
                            _arrival_shown = true;
                            _gmap_ref.addMarker(new MarkerOptions().position(_arrival_loc)
                                    .title(_arrival_addr)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_arrival)))
                                    .showInfoWindow();
                            // Jumps straight to zoom 15 on the arrival point, then animates out to
                            // zoom 10 over 2000 ms.
                            _gmap_ref.moveCamera(CameraUpdateFactory.newLatLngZoom(_arrival_loc, 15));
                            _gmap_ref.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                        }
                    }
                });

                loadPath();
                _loaded = true;
            } catch (CZWebMethod.InvokeFailException e) {
                _e = e;
                AppHelper.showSafeAlertDialog(ScrFragMgmtPath.this.getActivity(), getString(R.string.dlgtitle_err), _e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                _e = e;
                AppHelper.showSafeAlertDialog(ScrFragMgmtPath.this.getActivity(), getString(R.string.dlgtitle_err), _e.toString());
            }
        }
    };

    private LatLng _arrival_loc;
    private String _arrival_addr;
    private boolean _arrival_shown = false;

    /**
     * Throws JSONException when vehicleid or tsid is missing from the params, or when a response
     * lacks the expected array.
     */
    public void loadPath() throws JSONException, CZWebMethod.InvokeFailException {
        JSONObject reqparams = new JSONObject("{}");
        // The session is geniesession if present, else usersession, else null.
        reqparams.put("usersession", _jparams_ref.optString("geniesession", _jparams_ref.optString("usersession", null)));
        reqparams.put("vehicleid", _jparams_ref.getString("vehicleid"));
        reqparams.put("tsid", _jparams_ref.getString("tsid"));
        reqparams.put("reqcnt", 0);
        ICruzplusService iService = getIService();
        JSONObject retjo = null;
        retjo = CZLocalMethodLib.invokeJSONMethod("qrhspath", reqparams, iService);
        JSONArray pathData = retjo.getJSONArray("hspath");
        // An empty "qrhspath" result triggers a second request that asks for the same tsid, as a
        // one-element tsids array, along with the vehicle access key read from the service.
        if (pathData.length() == 0) {
            try {
                ArrayList<String> list = new ArrayList<String>();
                list.add(_jparams_ref.getString("tsid"));
                JSONObject innerParams = new JSONObject();
                innerParams.put("usersession", _jparams_ref.optString("geniesession", _jparams_ref.optString("usersession", null)));
                innerParams.put("vehicleid", _jparams_ref.getString("vehicleid"));
                innerParams.put("vaccesskey", iService.getSyncedServerProperty("vehicle", "vaccesskey"));
                innerParams.put("tsids", new JSONArray(list));
                // reqparams is reused, so this request still carries the top-level usersession,
                // vehicleid, tsid and reqcnt next to reqid and params.
                reqparams.put("reqid", "pathdata").put("params", innerParams);
                retjo = GenieMethodInvokeHelper.invokeJSONMethod("https://" + iService.getCfgStringProperty("cfg.query_addr") + "/v21/vrecords.json.jsp", reqparams);
            } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            // A failed fallback call is rethrown. getJSONArray throws JSONException when the
            // response has no "pathdata".
            pathData = retjo.getJSONArray("pathdata");
        }

        PolylineOptions pline = new PolylineOptions();
        pline.color(getResources().getColor(R.color.solid_red));

        for (int i = 0; i < pathData.length(); ++i) {
            JSONObject item = pathData.getJSONObject(i);
            // getDouble throws if "lati" is missing, which aborts the whole load rather than
            // skipping the item.
            double iLati = item.getDouble("lati");

            // 이따금 잘못된 데이터가 누적되어 있다.
            // 일단 filtering 해서.
            if (iLati > 0.0) {
                // A missing "longi" gives optDouble's NaN rather than an exception. For example,
                // an item with lati 0.0 is left out of the line.
                LatLng ll = new LatLng(item.getDouble("lati"), item.has("longi") ? item.getDouble("longi") : item.optDouble("longi"));
                pline.add(ll);
            }

            // The departure point is always item 0, even when the latitude check above left it out
            // of the polyline.
            if (i == 0) {
                _start_lati = item.getDouble("lati");
                _start_logi = item.has("longi") ? item.getDouble("longi") : item.optDouble("longi");
            }
        }

        // The arrival point set by the load task becomes the last vertex, so the line ends at the
        // destination.
        pline.add(_arrival_loc);
        // With no points, even after the second query, neither the polyline nor a departure marker
        // is drawn.
        if (pathData.length() != 0) {
            // Kept in a field so the main-thread runnable below can add it.
            _temp_poline = pline;

            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    LatLng s = new LatLng(_start_lati, _start_logi);

                    if (_gmap_ref == null && getActivity() != null)
                        _gmap_ref = ((ScrMgmtGoogleMapViewActivity) getActivity()).getMap();

                    // Nothing is drawn if the activity is gone and no map can be obtained.
                    if (_gmap_ref == null)
                        return;

                    _gmap_ref.addMarker(new MarkerOptions().position(s)
                            .title("출발지")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_departure)));


                    try {
                        _gmap_ref.addPolyline(_temp_poline);
                        _gmap_ref.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private PolylineOptions _temp_poline;

    @Override
    public void onResumeOnCZRemote(ICruzplusService iService) {
        // Queued every time until a load succeeds; a task already in the queue or running is not
        // checked for.
        if (!_loaded) {
            _supportHandler.post(_task_loadPathContents);
        }
    }
}
