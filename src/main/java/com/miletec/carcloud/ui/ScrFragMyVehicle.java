/*
 * Shows the user's vehicle screen. It has a static map with the last trip path and a position
 * marker, header labels, a promo banner, a notification dot, and a sliding-up panel with the last
 * trip summary and a list of sensor status rows. When the service first becomes available, vehicle
 * properties are copied into _servData and cached. Each resume loads the last trip, position and
 * sensor data from the local SQLite database and repaints the views. It also posts the map redraw,
 * a broadcast request and a 10-second background loop on the activity's support handler. Remote
 * messages for link changes, driving start and stop, and vehicle data update the shared
 * _drivingStart, _deviceLinked, _lastTripData, _lastPosData, _lastSensoredData and _lastMileageM
 * fields. Loading runs on the support handler, while view changes go through safeRunOnUiThread.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.carcloud.utils.IntValueHolder;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.LocationHelper;
import com.miletec.carcloud.utils.OilPriceHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.vms.utils.VMSInvokeHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment on the main screen that implements the map-ready callback to get its GoogleMap and the
 * reclick listener to collapse the panel when its tab is tapped again.
 */
public class ScrFragMyVehicle extends CZCommonSingleScrFragment
        implements OnMapReadyCallback, ReclickListener {
    private final static String TAG = "ScrFragMyVehicle";
    private final static boolean trace = false;
    private final static boolean TEST_ALWAYSRESYNC_CONDITION = false;
    /**
     * Gates the banner block in onCreateView; when it is on, the banner is still shown only on
     * screens taller than 350dp that have banner entries configured.
     */
    private final static boolean PUBLISH_BANNER = true;

    private SimpleDateFormat _humanReadableDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
    /**
     * Formats trip start and end times for the departure and arrival labels in
     * updateView_lastDrivingResult.
     */
    private SimpleDateFormat _humanReadableTimeFormat = new SimpleDateFormat("M월 d일 a h시 m분");
    /**
     * Groups thousands and drops decimals for the odometer, so 102,600 m, which is 102.6 km, is
     * shown as "103".
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    /**
     * These three formats are static but are reassigned in every constructor call, so all
     * instances share whichever objects were made last.
     */
    private static SimpleDateFormat _sqliteDateTimeFormat;
    private static SimpleDateFormat _sqliteDateFormat;
    private static SimpleDateFormat _monthDayMinFormat;

    /**
     * Repeating background task, created in onCreate, posted on resume, removed in onPause and
     * onStop, and nulled in onDestroy.
     */
    private Runnable _onBakgroundUpdateTask = null;
    /**
     * Last driving state (1 or 0) that the panel header applied; -1 means nothing applied yet, so
     * the first header update after onStart always counts as a change.
     */
    private IntValueHolder _trackingDrivingStartOnSlideUp = new IntValueHolder(-1);
    /**
     * Becomes true once the service's vehicle properties have been copied into _servData, so the
     * copy runs at most once per fragment instance.
     */
    private boolean _servDataLoadedByIServAtFirstRuntime = false;
    private SlidingUpPanelLayout _slidingupPanel;
    /**
     * Both flags take the application's read-only mode in onCreate. _readonlyMode turns on the
     * server trip check on resume, and _queryToServer true skips the vehicle data broadcast
     * request.
     */
    private boolean _readonlyMode = false, _queryToServer = false;
    private View _rootView;
    private CZApplication _app;
    private GoogleMap _gmap;
    /**
     * Whether the vehicle is driving, set from the service state "drvstart" or from the driving
     * start and stop messages; it switches the header and the map camera behaviour.
     */
    private boolean _drivingStart = false;
    /**
     * Whether the device link is up, set from the service state "comm_linked" or from the connect
     * and disconnect messages; it picks the mode label text.
     */
    private boolean _deviceLinked = false;
    /**
     * Time of the last broadcast request or vehicle data message, written in onResumeOnCZRemote
     * and after each type 3 message.
     */
    long _lastVehicleSyncDataTouchTime = 0L;

    /**
     * Last trip row; fields read include tsid, startdate, writedate or enddate, ts, dist, dst,
     * sdst, fco and drivingdate.
     */
    private JSONObject _lastTripData;
    /**
     * Last known position with lati, longi and alti; it places the vehicle marker on the map.
     */
    private JSONObject _lastPosData;
    /**
     * Latest sensor snapshot, grouped into objects such as voem, vems0, vems2, vtpms0 and vdpf0,
     * from which the status rows are built.
     */
    private JSONObject _lastSensoredData;
    private Date _lastSensoredDatetime;
    /**
     * Odometer in metres, computed as the trip's sdst plus dst, or plus dist when dst is absent.
     */
    private long _lastMileageM;

    /**
     * Vehicle profile holding vehiclename, vehicleid, vpcode, fuelType, fuelName, vehicleSpec,
     * vehicleBrandInfo and vehicleBrandName; it is cached under this class's simple name so the
     * header can be filled before the service binds.
     */
    private JSONObject _servData;
    private String _devName;
    private int _devVer;

    /**
     * The single vehicle marker; notifyPosUpdatedOnMap removes the previous one before adding a
     * new one.
     */
    private Marker _mapVehicleMakerByLastPos;
    /**
     * Path segments on the map; the newest non-empty segment's last point is taken as the path end
     * when connecting to the live position.
     */
    private ArrayList<Polyline> _mapPolylines;
    private Bitmap _bannerBitmap;
    private JSONObject _bannerInfo;
    /**
     * Sessions read from the service's synced user properties; the genie session falls back to the
     * user session when unset.
     */
    private String _geniesessionID, _vmsusersession;
    private ListView _vstatusItemListView;
    /**
     * Backing rows for the status list, one JSONObject per sensor with keys id, name, text and
     * optional desc, more_text, more_text2 and icon; rows are found by id and updated in place.
     */
    private ArrayList<JSONObject> _vstatusItemList;
    private ArrayAdapter<JSONObject> _vstatusItemListViewAdapter;

    /**
     * Re-creates the shared static date formats; the SQLite pattern matches the strings parsed
     * from trip rows.
     */
    public ScrFragMyVehicle() {
        super();
        _sqliteDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        _sqliteDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        _monthDayMinFormat = new SimpleDateFormat("M월 d일(E) a h시 m분");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tints the status bar before any view exists, so the colour is set when the screen first
        // appears.
        super.onCreate(savedInstanceState);
        ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_primary);

        // Creates the collections the views and map code add to; onDestroy sets them back to null.
        _mapPolylines = new ArrayList<Polyline>();
        _onBakgroundUpdateTask = new onBakgroundUpdateTask();

        _vstatusItemList = new ArrayList<JSONObject>();
        _servDataLoadedByIServAtFirstRuntime = false;
        // Caches the application and sets both mode flags in one chained assignment from
        // isAppReadonlyMode.
        this._queryToServer = this._readonlyMode = (_app = (CZApplication) getActivity().getApplication()).isAppReadonlyMode();
    }

    @Override
    public void onDestroy() {
        // Drops view, map and data references so nothing tied to the dead view outlives the
        // fragment.
        _vstatusItemListViewAdapter = null;
        _vstatusItemListView = null;

        _rootView = null;
        _slidingupPanel = null;
        _gmap = null;
        _mapPolylines = null;
        _mapVehicleMakerByLastPos = null;
        _trackingDrivingStartOnSlideUp = null;

        _onBakgroundUpdateTask = null;

        // Clears the list before nulling it because the adapter was built on this same list.
        if(_vstatusItemList != null) {
            _vstatusItemList.clear();
            _vstatusItemList = null;
        }
        _vstatusItemListViewAdapter = null;
        _vstatusItemListView = null;
        _bannerBitmap = null;
        this._app = null;
        this._servData = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Switches the shared UI helper out of light mode while the screen is visible; onStop and
        // onPause switch it back.
        _czUIHelper.setLightMode(false);
        // A fresh holder at -1 makes the next header update re-apply the arrival and parking
        // visibility for the current driving state.
        _trackingDrivingStartOnSlideUp = new IntValueHolder(-1);
    }

    @Override
    public void onStop() {
        _czUIHelper.setLightMode(true);

        // Cancels any queued background run; failures are ignored, for example when the host
        // activity no longer supplies a handler.
        if (_onBakgroundUpdateTask != null) try {this.getActivitySupportHandler().removeCallbacks(_onBakgroundUpdateTask);} catch (Exception ex) {}

        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for later redraws, which return early while it is still null.
        _gmap = googleMap;

        LatLng lastPos = null;
        ICruzplusService service = this.getIService();
        if (service != null) {
            // Asks the local service method "qrlastloc" for the last location; only result 0 is
            // used, and a missing lati or longi falls back to the Seoul coordinates.
            final JSONObject lastlocInfo = CZLocalMethodLib.invokeJSONMethod("qrlastloc", null, this.getIService());
            if (lastlocInfo != null && lastlocInfo.optInt("result", -1) == 0) {
                    final JSONObject lastloc = lastlocInfo.optJSONObject("lastloc");
                    lastPos = new LatLng(lastloc.optDouble("lati", CZApplication.SEOUL.latitude),
                        lastloc.optDouble("longi", CZApplication.SEOUL.longitude));
            }
        }


        // Centres on the last location at zoom 10, or on the Seoul constant at the same zoom when
        // none was found.
        if (lastPos != null) {
            // Updates the location and zoom of the MapView
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastPos, 10);
            _gmap.moveCamera(cameraUpdate);
        }
        else {
            // Updates the location and zoom of the MapView
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(CZApplication.SEOUL, 10);
            _gmap.moveCamera(cameraUpdate);
        }

        UiSettings settings = _gmap.getUiSettings();
        // Turns off all gestures, so the map acts as a static preview that moves only through
        // code.
        settings.setAllGesturesEnabled(false);
    };

    // returns true if handled
    public boolean onBackPressed() {
        // Consumes Back by collapsing the panel when it is expanded or anchored; otherwise it
        // returns false so the host handles Back.
        SlidingUpPanelLayout layout = _rootView.findViewById(R.id.sliding_layout);
        if (layout != null
                && (layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || layout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;

        } else {
            return false;
        }
    }

    @Override
    public void onReclicked() {
        // Tapping the tab again collapses an open panel; nothing happens before the view exists.
        if (_rootView == null)
            return;

        SlidingUpPanelLayout layout = _rootView.findViewById(R.id.sliding_layout);
        if (layout == null)
            return;

        if (layout != null
                && (layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || layout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    public Handler getActivitySupportHandler() {
        // The host activity must implement HelperHandlerInterface; this handler runs loading work
        // and the repeating background task.
        HelperHandlerInterface activity = (HelperHandlerInterface) getActivity();
        return activity.getSupportHandler();
    }

    public ICruzplusService getActivityIServ() {
        // Casts to ScrNewMainActivity, so this fragment must be hosted by that activity.
        ScrNewMainActivity activity = (ScrNewMainActivity) getActivity();
        return activity.getIService();
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the view built earlier, so listeners, map fragment and panel state survive the
        // fragment being re-attached.
        if (_rootView != null) return _rootView;

        FragmentActivity activity = getActivity();
        // Screen height in dp decides whether the car image and the banner are shown; the width
        // conversion result is not used.
        Rect rect = AppHelper.getScreenWindowBounds(activity);
        AppHelper.convertPxToDP(activity, rect.width());
        int screenHeightDp = (int) AppHelper.convertPxToDP(activity, rect.height());

        _rootView = inflater.inflate(R.layout.scr_newmain_frag_myvehicle,
                container, false);

        AppHelper.attachDbgNameTag(getActivity(), _rootView.findViewById(R.id.masterViewLayout), TAG.substring(TAG.lastIndexOf('.') + 1));

        _slidingupPanel = (SlidingUpPanelLayout) _rootView.findViewById(R.id.sliding_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            _rootView.findViewById(R.id.bottomDragView).setClipToOutline(true);

        // The map loads asynchronously and calls onMapReady on this fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.mapfrag);
        mapFragment.getMapAsync(this);

        CZApplication czApp = (CZApplication) getActivity().getApplication();
        View btnMonstergauge = _rootView.findViewById(R.id.btnMonstergauge);
        // Read-only mode hides the gauge button; otherwise a tap launches the gauge app if it is
        // installed, or opens its store page.
        if (czApp.isAppReadonlyMode()) {
            btnMonstergauge.setVisibility(View.GONE);
        }
        else
            btnMonstergauge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ScrFragMyVehicleHelper.isPkgInstalled(getContext(), "com.miletec.monstergauge")) {
                        Intent i = getContext().getPackageManager().getLaunchIntentForPackage("com.miletec.monstergauge");
                        // Tells the launched app which app started it.
                        i.putExtra("startfrom", "carcloud");
                        startActivity(i);
                    } else {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.miletec.monstergauge"));
                        startActivity(goToMarket);
                    }
                }
            });

        // Tapping the mode label opens the connecting mode screen.
        _rootView.findViewById(R.id.tv_connecting).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ScrConnectingModeActivity.class));
        });

        final ImageButton btnNoti = _rootView.findViewById(R.id.btnNoti);
        btnNoti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the notification list, resolving the activity class by name at run time.
                try {
                    Intent i = new Intent(getActivity(), Class.forName("com.miletec.carcloud.ui.ScrNotiListActivity"));
                    startActivity(i);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        setupSlidingUpPanel(inflater, _slidingupPanel);

        ListView vstateItemListView = (ListView) _rootView.findViewById(R.id.listview);
        setupItemListView(inflater, vstateItemListView);
        _vstatusItemListView = vstateItemListView;

        View btnParking2 = _rootView.findViewById(R.id.btn_parking2);
        // Opens the parking map screen with JSON params: ctlid "parking", the synced vehicle id,
        // the invoke URL for method "qrhspath" and the genie session. Any failure shows an alert
        // with the error message.
        btnParking2.setOnClickListener(v -> {
            try {
                ICruzplusService service = getIService();
                String genieSession = _geniesessionID;
                String vehicleid = service.getSyncedServerProperty("vehicle", "vehicleid");

                String url = CZWebMethodLib.getInvokeURL(service, "qrhspath");

                Intent i = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity"));
                i.putExtra("params" ,
                        new JSONObject()
                                .put("ctlid", "parking")
                                .put("vehicleid", vehicleid)
                                .put("url", url)
                                .put("geniesession", genieSession)
                                .toString()
                );
                startActivity(i);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", ex.getMessage()));
            }
        });

        ImageView notiExist = _rootView.findViewById(R.id.icon_notiExist);
        // The unread dot stays hidden until onUpdateMyNotiStatus reports unread messages.
        if (notiExist != null) notiExist.setVisibility(View.GONE);

        // Sets the mode label before any data loads, using the default false link state.
        updateView_deviceLinked();

        // Restores the vehicle profile from the cache so the header shows at once; without a cache
        // it starts as an empty object so later puts work.
        JSONObject cachedData = ((CZApplication)getActivity().getApplication()).loadDataFromCache(this.getClass().getSimpleName());
        if (cachedData != null) {
            _servData = cachedData;
            this.updateView_BaseInfo();
        }
        else
            _servData = new JSONObject();

        // The car image shows on screens over 600dp. Above 800dp its height becomes 180dp plus 10%
        // of (height - 720): for 900dp that is 180 + 18 = 198dp.
        ImageView carImageView = _rootView.findViewById(R.id.image_car);
        if (screenHeightDp > 600) {
            if (screenHeightDp > 800) {
                double f = (double) (screenHeightDp - 720);
                int valueDP = 180 + (int) (f * 0.10);
                ViewGroup.LayoutParams lparams = carImageView.getLayoutParams();
                lparams.height = AppHelper.convertDpToPx(getContext(), valueDP);
                Log.e(TAG, String.format("carImage Height increased %d , so 180dp -> %ddp ", (int) (f * 0.10), valueDP));
                carImageView.setLayoutParams(lparams);
            }
            // The image is drawn only after service data has loaded; otherwise it is cleared here
            // and drawn by onServDataLoadedByIServAtFirstRuntime.
            if (!_servDataLoadedByIServAtFirstRuntime)
                carImageView.setImageDrawable(null);
            else
                ScrFragMyVehicleHelper.drawVehicleImages(this.getContext(), carImageView, _servData.optString("vehicleid"), _servData.optString("vpcode"), 1.0);
            carImageView.setVisibility(View.VISIBLE);
        }
        else {
            carImageView.setVisibility(View.GONE);
        }

        if (PUBLISH_BANNER) {
            if (screenHeightDp > 350) {
                // Banner entries come from the app config string "bannerinfos" as a JSON array.
                // One is picked at random and its "imgfile" is loaded from the app files
                // directory. A file that cannot be decoded gives a null drawable, which hides the
                // banner.
                String bannerInfosStr = czApp.getAppCfgStringProperty("bannerinfos", null);
                if (bannerInfosStr != null)
                    try {
                        JSONArray bannerinfos = new JSONArray(bannerInfosStr);
                        if (bannerinfos.length() > 0) {
                            JSONObject bannerinfo = bannerinfos.optJSONObject(new Random().nextInt(bannerinfos.length()));
                            String filename = bannerinfo.optString("imgfile");
                            Drawable drawable = Drawable.createFromPath((new File(getContext().getFilesDir(), filename)).getAbsolutePath());
                            updateBannerView(drawable, bannerinfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            } else
                try {
                    _rootView.findViewById(R.id.img_banner).setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }

        // If the service is already bound, fills the vehicle profile now; otherwise
        // onResumeOnCZRemote does it once the service arrives.
        ICruzplusService iservice = getActivityIServ();
        if (iservice != null)
            onServDataLoadedByIServAtFirstRuntime(iservice);

        return _rootView;
    }

    private void saveCacheData(JSONObject servData) {
        // Skips saving after onDestroy has cleared _app.
        if (this._app == null) return;
        this._app.saveDataInCache(this.getClass().getSimpleName(), servData);
    }

    public void setupSlidingUpPanel(LayoutInflater inflater, final SlidingUpPanelLayout slidingupPanel) {
        // Checks the field, not the parameter, so nothing is wired when the field has not been
        // set.
        if (_slidingupPanel == null) return;

        final TextView titleView = (TextView) _rootView.findViewById(R.id.bottomDragViewTitle);
        final TextView tvBottomDragViewSubTitle = (TextView) _rootView.findViewById(R.id.bottomDragViewSubitle);
        final LinearLayout titleContainer = (LinearLayout) _rootView.findViewById(R.id.bottomDragViewTitleContainer);
        final FrameLayout layoutBottomDragViewTopContainer = (FrameLayout) _rootView.findViewById(R.id.bottomDragViewTopContainer);

        float bottomDragViewTopCollaspedHeight = getResources().getDimension(R.dimen.default_bootomdragview_collasped_top_height);
        float bottomDragViewTopExpandedHeight = getResources().getDimension(R.dimen.bootomdragview_expanded_top_height);

        tvBottomDragViewSubTitle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int subTitleHeight = tvBottomDragViewSubTitle.getMeasuredHeight();

        // Child 1 of the panel layout is the drag view. Tapping it collapses an open panel, or
        // opens a closed one: anchored when the anchor point is below 1.0, else expanded with a
        // click effect.
        slidingupPanel.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the panel or its touch handling is disabled.
                if (!slidingupPanel.isEnabled() || !slidingupPanel.isTouchEnabled()) return;

                SlidingUpPanelLayout.PanelState state = slidingupPanel.getPanelState();
                if (state == SlidingUpPanelLayout.PanelState.EXPANDED
                        || state == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    slidingupPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    if (slidingupPanel.getAnchorPoint() < 1.0f) slidingupPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    else {
                        slidingupPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        ScrFragMyVehicleHelper.clickEffect(getContext());
                    }
                }
            }
        });

        slidingupPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            // Last slide offset, read when the panel settles into ANCHORED to pick the nearer end
            // state.
            private float _slidoffset;
            private boolean titleCollasped = false;

            private void collaspeTitle() {
                if (titleCollasped) return;
                titleCollasped = true;
            }

            private void expandTitle() {
                if (!titleCollasped) return;
                titleCollasped = false;
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                _slidoffset = slideOffset;

                // The 0.4 to 0.6 gap is hysteresis: the title flag flips only after the offset
                // clearly crosses it, so small drags around the middle do not toggle it.
                if (slideOffset > 0.6 && titleCollasped)
                    expandTitle();
                else if (slideOffset < 0.4 && !titleCollasped)
                    collaspeTitle();
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                // When the panel collapses, the inner scroll view returns to the top so the next
                // opening starts there.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED ||
                        (newState == SlidingUpPanelLayout.PanelState.DRAGGING && previousState == SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        if (_slidingupPanel == null) return;
                        ScrollView scrollView = _slidingupPanel.findViewById(R.id.scroll_list);
                        scrollView.smoothScrollTo(0, 0);
                    }
                }

                // ANCHORED is not kept as a resting state: an offset below 0.5 snaps to collapsed,
                // anything else to expanded, so a release at 0.3 ends collapsed.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    if (_slidingupPanel == null) return;

                    if (_slidoffset < 0.5)
                        _slidingupPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    else
                        _slidingupPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });
    }

    private void setupItemListView(LayoutInflater inflater,
                                   ListView listView) {
        // The adapter reads rows straight from _vstatusItemList, so changing that list plus
        // notifyDataSetChanged is enough to refresh the list.
        ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(
                this.getContext(),
                android.R.layout.simple_list_item_1,
                _vstatusItemList) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses a recycled row view when one is given, or inflates a new one.
                final JSONObject _item = _vstatusItemList.get(position);
                if (view == null)
                    view = inflater.inflate(R.layout.slideup_listitem_parts,
                            parent, false);

                TextView tv = (TextView) view.findViewById(R.id.tv_btn);
                TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
                TextView tvvalue = (TextView) view.findViewById(R.id.tv_value);
                ImageView imageIcon = (ImageView) view.findViewById(R.id.imageview_icon);

                tv.setText(_item.optString("name"));
                tvvalue.setText(_item.optString("text"));

                // Optional fields hide their text view when the key is absent. A desc put as null
                // earlier removes the key, which also hides the view.
                if (!_item.has("desc"))
                    tv_desc.setVisibility(View.GONE);
                else {
                    tv_desc.setVisibility(View.VISIBLE);
                    tv_desc.setText(_item.optString("desc", null));
                }

                TextView tv_more_value = (TextView) view.findViewById(R.id.tv_more_value);
                if (!_item.has("more_text"))
                    tv_more_value.setVisibility(View.GONE);
                else {
                    tv_more_value.setVisibility(View.VISIBLE);
                    tv_more_value.setText(_item.optString("more_text", null));
                }

                TextView tv_more_value2 = (TextView) view.findViewById(R.id.tv_more_value2);
                if (!_item.has("more_text2"))
                    tv_more_value2.setVisibility(View.GONE);
                else {
                    tv_more_value2.setVisibility(View.VISIBLE);
                    tv_more_value2.setText(_item.optString("more_text2", null));
                    // Right-aligns the second column, used for the tyre pressure values.
                    tv_more_value2.setGravity(Gravity.RIGHT);
                }

                // Maps the row's icon key to a drawable. tpms and urea share the tyre icon, and
                // keys without a case, such as eoil_life, dpf_dist or dpf_sox, get the cog icon.
                switch(_item.optString("icon")) {
                    case "battery":
                        imageIcon.setImageResource(R.drawable.icv_car_battery_light);
                    break;
                    case "tpms":
                    case "urea":
                        imageIcon.setImageResource(R.drawable.icv_tire_light);
                    break;
                    case "dpf":
                        imageIcon.setImageResource(R.drawable.ic_dpf);
                    break;
                    case "fueltank":
                        imageIcon.setImageResource(R.drawable.icv_gas_pump_light);
                    break;
                    default:
                        imageIcon.setImageResource(R.drawable.icv_cog_light);
                }

                return view;
            }
        };

        // Keeps the adapter in a field so refresh code can call notifyDataSetChanged.
        listView.setAdapter(_vstatusItemListViewAdapter = adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }

    public void updateBannerView(final Drawable drawable, final JSONObject bannerinfo) {
        // A null drawable hides both the banner and its margin view. Otherwise tapping the banner
        // opens the content viewer with the entry's title and goUrl and sitectl set to true.
        ImageView bannerImg = _rootView.findViewById(R.id.img_banner);
        View bannerMargin = _rootView.findViewById(R.id.layout_banner_supportmargin);
        if (drawable != null) {
            bannerImg.setImageDrawable(drawable);
            bannerImg.setOnClickListener(v -> {
                Intent i = new Intent(getActivity(), ScrMoreContentsViewerActivity.class);
                i.putExtra("title", bannerinfo.optString("title"));
                i.putExtra("url", bannerinfo.optString("goUrl"));
                i.putExtra("sitectl", true);
                startActivity(i);
            });
            bannerImg.setVisibility(View.VISIBLE);
            bannerMargin.setVisibility(View.VISIBLE);
        } else {
            bannerImg.setVisibility(View.GONE);
            bannerMargin.setVisibility(View.GONE);
        }
    }

    private boolean onServDataLoadedByIServAtFirstRuntime(ICruzplusService service) {
        // Returns true only on the run that fills the profile. It returns false when the profile
        // was already filled or any step throws, and the flag stays false after a failure, so a
        // later resume retries.
        if (_servDataLoadedByIServAtFirstRuntime) return false;

        try {
            _servData.put("vehiclename", service.getSyncedServerStringProperty("vehicle", "vehiclename"));
            _servData.put("vehicleid", service.getSyncedServerStringProperty("vehicle", "vehicleid"));
            _servData.put("vpcode", service.getSyncedServerStringProperty("vehicle", "vpcode"));

            // The genie session falls back to the user session when the genie session property is
            // unset.
            _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession",
                    CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null));
            _vmsusersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);

            String fueltype = service.getSyncedServerStringProperty("vehicle", "fueltype");
            String deviceLocale = this.getResources().getConfiguration().locale.getLanguage();
            // A missing fuel type counts as 0; a non-numeric value throws, which the catch turns
            // into a false return.
            int itype = Integer.parseInt((fueltype == null ? "0" : fueltype));
            String fuelnmae = OilPriceHelper.getOilName(itype, deviceLocale);
            _servData.put("fuelType", itype);
            _servData.put("fuelName", fuelnmae);

            _devName = service.getSyncedServerStringProperty("vehicle", "devname");
            _devVer = IServHelper.safeGetSynedServerIntProperty(service, "vehicle", "dver", 0);

            // 차량 spec 정보
            JSONObject vspec = JSONHelper.silentCreateJSONObject(service.getCfgStringProperty("vehiclespec"));
            JSONObject vbrandinfo = JSONHelper.silentCreateJSONObject(service.getCfgStringProperty("vbrandinfo"));
            _servData.put("vehicleSpec", vspec);
            _servData.put("vehicleBrandInfo", vbrandinfo);

            String brandname = vbrandinfo.optString("name", null);
            // Appends the Korean word for automobile when the brand name lacks it, so a brand "X"
            // is shown as "X 자동차".
            if (brandname != null && !brandname.contains("자동차"))
                brandname += " 자동차";
            if (brandname != null)
                _servData.put("vehicleBrandName", brandname);

            this.updateView_BaseInfo();

            // Posts the cache write to the support handler so the write happens away from this
            // call.
            AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () -> saveCacheData(_servData));
            // Draws the car image from the vehicle id and vpcode now that they are known.
            ScrFragMyVehicleHelper.drawVehicleImages(this.getContext(), (ImageView) _rootView.findViewById(R.id.image_car), _servData.optString("vehicleid"), _servData.optString("vpcode"), 1.0);
            _servDataLoadedByIServAtFirstRuntime = true;
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);

        // On the first successful fill, the header is updated a second time here.
        if (onServDataLoadedByIServAtFirstRuntime(service))
            this.updateView_BaseInfo();

        try {
            // Loads flags, trip, position and sensor data from the local database, then refreshes
            // the link label, odometer, panel and list. updateListViewHeightBasedOnChildren
            // re-measures the list after its rows change.
            loadLastVDataByIServ(service);

            this.updateView_deviceLinked();
            this.updateView_odo();

            this.updateView_bottomupSlidePanel();
            this._vstatusItemListViewAdapter.notifyDataSetChanged();
            AppHelper.updateListViewHeightBasedOnChildren(_vstatusItemListView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In read-only mode, compares the server's last trip date with the local one. If the
        // server's trip is newer and over 60 s have passed since "tripdata_sync_datetime", it sets
        // tripdata_synced to 0 and restarts the app after 500 ms. Example: the sync was 90 s ago,
        // so the restart happens.
        if (_readonlyMode)
            AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () -> {
                try {
                    JSONObject status = ScrFragMyVehicleHelper.vmsQueryVehicleStatus(_vmsusersession, _servData.optString("vehicleid", null));
                    JSONObject lastTripdata = null;
                    if (status != null)
                        lastTripdata = status.optJSONObject("lastTripData");

                    if (lastTripdata != null) {
                        String vms_tripIndex = lastTripdata.optString("tsid");
                        String vms_tripStartDate = lastTripdata.optString("drivingdate");
                        Date vms_lastTripDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(vms_tripStartDate);

                        String lastTripIndex = this._lastTripData.optString("tsid");
                        String lastTripStartDate = this._lastTripData.optString("drivingdate");
                        Date lastTripDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastTripStartDate);

                        if (vms_lastTripDt.after(lastTripDt)) {
                            long diff = (new Date().getTime() - ScrFragMyVehicleHelper.appCfgDate(_app, "tripdata_sync_datetime").getTime());
                            if (diff > 1000 * 60L) {
                                _app.putAppCfgIntProperty("tripdata_synced", 0);
                                _app.saveAppCfg();

                                AppHelper.restartApplication(this.getActivity(), null, 500);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        // The redraw reads the local database on the handler thread and hops to the UI thread only
        // to draw.
        AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () -> redrawMapViewByVStatus(service));

        // In non-read-only mode, asks the service to broadcast vehicle data; onPause sets the same
        // property back to 0.
        if (!_queryToServer)
            try {
                // 그다음 브로드캐스팅 시작 요청
                _czUIHelper.setLightMode(false);
                service.setStaIntProperty("sta.broadcast_vehicle_data", 1);
                _lastVehicleSyncDataTouchTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Starts the background loop, which then re-posts itself every 10 s.
        if (_onBakgroundUpdateTask != null) AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), _onBakgroundUpdateTask);
        // Checks unread notifications on the handler thread.
        AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () ->onUpdateMyNotiStatus());
    }

    private void loadVehicleDataFromServerAsync() {
        // Loads status from the server, then refreshes the odometer, panel and list on the UI
        // thread. The adapter null check covers a fragment destroyed in between.
        try {
            this.loadLastVDataFromServer(this.getIService());
            AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                this.updateView_odo();
                this.updateView_bottomupSlidePanel();

                ArrayAdapter<JSONObject> adapter = _vstatusItemListViewAdapter;
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                AppHelper.updateListViewHeightBasedOnChildren(_vstatusItemListView);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUpdateMyNotiStatus() {
        try {
            JSONObject inData = new JSONObject();
            CZApplication app = (CZApplication) this.getActivity().getApplication();
            // Sends the VMS user session and the configured appid to the unread-message endpoint;
            // rescode 0 counts as success.
            inData.put("usersession", this._vmsusersession).put("appid", app.getAppCfgStringProperty("appid", null));
            JSONObject rtndata = VMSInvokeHelper.invokeJSONFun("https://api.vehicle-service.example/vms/api/g/dmsg_unread", inData);
            if (rtndata.optInt("rescode") == 0)
                AppHelper.safeRunOnUiThread(getActivity(), () -> {
                    // Reads the root view at run time because the fragment may have been destroyed
                    // before this UI task runs.
                    View root = _rootView;
                    if (root == null) return;
                    ImageView notiExist = root.findViewById(R.id.icon_notiExist);
                    JSONObject dataInfo = rtndata.optJSONObject("data");
                    if (notiExist != null)  {
                        // Shows the dot when data.unread is true and pushes data.count, or 0, to
                        // the launcher badge.
                        notiExist.setVisibility(dataInfo.optBoolean("unread") ? View.VISIBLE : View.GONE);
                        updatePackageBadgeCount(getActivity(), dataInfo.optInt("count",0));
                    }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param context     앱의 Context
     * @param badgeNumber 표시할 숫자
     *                    <p>
     *                    apk가 실행되고 있는 launcher의 패키지명과 클래스명, 그리고 badgeNumber을 intent에 담아 broadcoast 해주면 된다.
     */
    public static void updatePackageBadgeCount(Activity context, int badgeNumber) {
        String pkname = context.getPackageName();
        // Gets the launcher activity class from the package's launch intent.
        String launcherClassName = context.getPackageManager().getLaunchIntentForPackage(pkname).getComponent().getClassName();
        // Stores the count in the application's static field as well as broadcasting it.
        CZApplication.badgeNum = badgeNumber;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", pkname);
        intent.putExtra("badge_count_class_name", launcherClassName);
        intent.putExtra("badge_count", badgeNumber);
        // Carries package, launcher class and count, with count_update_only set to true, in the
        // badge update broadcast.
        intent.putExtra("count_update_only", true);
        context.getApplicationContext().sendBroadcast(intent);
        return;
    }

    /*
     * 이 메소드는 UI스레드에서 수행되면 안된다.
     */
    private void redrawMapViewByVStatus(ICruzplusService service) {
      // Needs a bound service, a last trip and a ready map; without any of them the current path
      // stays on the map.
      if (service == null) return;

      try {
          if (_lastTripData == null) return;
          if (_gmap == null) return;

          JSONObject lastTrip = _lastTripData;

          // 그리는 작업은 UI스레드에서 동작하도록 한다.
          String vid = _servData.optString("vehicleid", null);
          String tripId = lastTrip.optString("tsid");
          // Loads the stored path for the last trip's tsid under the genie session and vehicle id;
          // no data or zero polyline points ends the redraw.
          JSONArray drivingPathData = ScrFragHistoryPageHelper.loadDrivingPathFromLocalDB(service, _geniesessionID, vid, tripId);
            if (drivingPathData == null) {
                return;
            }

            final PolylineOptions options = new PolylineOptions();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if (ScrFragHistoryPageHelper.makePolyLine(getContext(), drivingPathData, builder, options) == 0) {
                return;
            }

            final LatLngBounds bounds;
            try {
                 // Building bounds with no points included throws IllegalStateException, which
                 // also ends the redraw.
                 bounds = builder.build();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return;
            }

            AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                if (_mapPolylines == null) return;
                if (_gmap == null) return;

                // On the UI thread, every old segment is removed before the new path is added, so
                // there is one trip path plus any connector segments added later.
                ScrFragMyVehicleHelper.clearAllMapPolylines(_mapPolylines);

                _mapPolylines.add(_gmap.addPolyline(options));

                // 지도 경계를 다시 맞춘다.
                if (!_drivingStart) {
                    try {
                        if (LocationHelper.boundsLessThen(bounds, 1000)) {
                            if (_gmap == null) return;
                            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15);
                            _gmap.moveCamera(camera);
                        }
                        else {
                            if (_gmap == null) return;
                            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                            _gmap.moveCamera(camera);
                        }
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    // 위치를 이동한다.
                    LatLng lastPos = lastLatLng(this._mapPolylines);
                    if (lastPos != null) {
                        try {
                            CameraUpdate camera = CameraUpdateFactory.newLatLng(lastPos);
                            _gmap.moveCamera(camera);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Puts the vehicle marker on the last known position without moving the camera.
                notifyPosUpdatedOnMap(false);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            AppHelper.showSafeToast(this.getActivity(), "마지막 운행 경로를 읽어들일수 없습니다.", Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    private void notifyPosUpdatedOnMap(boolean newPosCapture) {
        if (_gmap == null) return;
        // The position comes from _lastPosData; missing coordinates read as 999.
        if (_lastPosData == null) return;

        LatLng lastPolyPos = lastLatLng(this._mapPolylines);
        double lati = _lastPosData.optDouble("lati", 999), longi = _lastPosData.optDouble("longi", 999);

        if (_mapVehicleMakerByLastPos != null && lati != _mapVehicleMakerByLastPos.getPosition().latitude)
            Log.e(TAG, "위치 갱신됨. ");

        LatLng vpos = new LatLng(lati, longi);

        // 직전 경로 끝점부터 스냅샷 위치까지 연결한다. (단, 운행중이고 적어도 한번은 경로가 이미 있어야함.)
        if (lastPolyPos != null && _drivingStart && (lastPolyPos.latitude != lati || lastPolyPos.longitude != longi)) {
            PolylineOptions options = new PolylineOptions().add(lastPolyPos).add(vpos);
            _mapPolylines.add(_gmap.addPolyline(options));
        }

        // Replaces the marker so there is one vehicle pin.
        if (_mapVehicleMakerByLastPos != null) _mapVehicleMakerByLastPos.remove();
        _mapVehicleMakerByLastPos = _gmap.addMarker(new MarkerOptions().position(vpos)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));

        // Recentres at zoom 15 only for a fresh position, from driving start or a vehicle data
        // message.
        if (newPosCapture) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(vpos, 15);
            _gmap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Scans the segments from newest to oldest and returns the last point of the first non-empty
     * one. It returns null when every segment is empty or the list is empty: for [p1 ending at b,
     * empty p2] it returns b.
     */
    private static LatLng lastLatLng(ArrayList<Polyline> polys) {
        for(int i=0;i < polys.size();i++) {
            LatLng posInPoly = lastLatLng(polys.get(polys.size() - i -1));
            if (posInPoly != null) return posInPoly;
        }
        return null;
    }

    private static LatLng lastLatLng(Polyline poly) {
        List<LatLng> positions = poly.getPoints();
        // Returns null for a segment with no points.
        if (positions == null || positions.size() <= 0) return null;
        return positions.get(positions.size() -1);
    }

    public void onPause() {
        super.onPause();

        ICruzplusService service = this.getIService();
        // Switches back to light mode and turns off the vehicle data broadcast; failures to reach
        // the service are ignored.
        _czUIHelper.setLightMode(true);

        if (service != null)
            try {
            service.setStaIntProperty("sta.broadcast_vehicle_data", 0);
        } catch (Exception e) {
        }

        if (_onBakgroundUpdateTask != null) this.getActivitySupportHandler().removeCallbacks(_onBakgroundUpdateTask);
    }

    class onBakgroundUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                // Removes any queued copy of itself first so at most one run stays pending, then
                // re-posts after 10 s while onBakgroundUpdate returns true, which it does unless
                // the service is missing.
                getActivitySupportHandler().removeCallbacks(this);
                if (onBakgroundUpdate()) {
                    AppHelper.safePostRunOnHandler(getActivitySupportHandler(), _onBakgroundUpdateTask, 1000 * 10L);
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        private boolean onBakgroundUpdate() {
            final ICruzplusService service = getIService();
            if (service == null)
                return false;
            Long curtime = System.currentTimeMillis();

            try {
                // Counts trip rows still marked synced='n' through the service's SQL query; a null
                // row counts as 0.
                JSONObject row = CarCloudAppSupporter.runSQLQuerySingle(service, "select count(*) as cnt from tripdata where synced='n'", new String[0]);
                int not_synced_cnt = 0;
                if (row != null)    not_synced_cnt = row.optInt("cnt", 0);

                // When unsynced trips exist, shows their count on the UI thread; this code does
                // not hide the text again when the count drops to zero.
                if (not_synced_cnt > 0) {
                    final int finalNot_synced_cnt = not_synced_cnt;
                    AppHelper.safeRunOnUiThread(getActivity(), () -> {
                        if (_rootView == null) return;
                        TextView text = _rootView.findViewById(R.id.not_synced_text);
                        text.setVisibility(View.VISIBLE);
                        text.setText(String.format("%d 건의 운행기록이 동기화 되지 않았습니다.", finalNot_synced_cnt));
                    });
                }

                if (ScrFragMyVehicle.this._deviceLinked) {
                    boolean drivingStart = ScrFragMyVehicle.this._drivingStart;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public void loadLastVDataFromServer(final ICruzplusService service) throws RemoteException, CarCloudAppSupporter.CZFunException {
        long curtime = System.currentTimeMillis();

        // Clears both flags because the server status gives no live link or driving state.
        _drivingStart = false;
        _deviceLinked = false;

        try {
            // Queries the VMS server status for this vehicle; a null reply is treated as an empty
            // object.
            JSONObject status = ScrFragMyVehicleHelper.vmsQueryVehicleStatus(_vmsusersession, _servData.optString("vehicleid", null));
            if (status == null) status = new JSONObject();
            _lastTripData = status.optJSONObject("lastTripData");

            // Builds the position from the trip's coordinates, with -999 for missing ones and the
            // trip's drivingdate as parkingdate.
            _lastPosData = new JSONObject()
                    .put("lati", _lastTripData.optDouble("lati", -999.0))
                    .put("longi", _lastTripData.optDouble("longi", -999.0))
                    .put("alti", _lastTripData.optDouble("alti", -999.0))
                    .put("parkingdate", _lastTripData.optString("drivingdate"))
                    ;
            // Sums start odometer and trip distance: sdst 100000 plus dst 2600 gives 102600 m,
            // which the odometer shows as "103".
            _lastMileageM = _lastTripData.optLong("sdst") + _lastTripData.optLong("dst", _lastTripData.optLong("dist"));
            _lastSensoredData = status.optJSONObject("lastSensoredData");

            String lastSensoredTouchTimeStr = status.optString("lastSensoredTouchTime", null);
            // The sensor touch time is parsed only when present; otherwise it is null.
            _lastSensoredDatetime = (lastSensoredTouchTimeStr != null) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastSensoredTouchTimeStr) : null;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadLastVDataByIServ(final ICruzplusService service) throws RemoteException, CarCloudAppSupporter.CZFunException {
        long curtime = System.currentTimeMillis();

        if (service == null) return;
        // Opens the local database "czlocaldata.db" for each call; the finally block closes it and
        // ignores close errors.
        SQLiteDBConnection conn = new SQLiteDBConnection();
        try {
            conn.open(getContext(), "czlocaldata.db", true);

            try {
                // Reads driving and link flags from the service state; a failure keeps the
                // previous values.
                this._drivingStart = 1 == service.getStaIntProperty("drvstart");
                this._deviceLinked = 1 == service.getStaIntProperty("comm_linked");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            JSONObject vsData = CarCloudAppSupporter.queryVehicleStatus(conn, _servData.optString("vehicleid"));
            if (vsData == null) vsData = new JSONObject();
            // jsondata may be stored as an object or as a string; a string is parsed.
            _lastSensoredData = vsData.optJSONObject("jsondata");
            if (_lastSensoredData == null && vsData.has("jsondata"))
                _lastSensoredData = JSONHelper.silentCreateJSONObject(vsData.optString("jsondata", "{}"));

            try {
                // A missing or unparsable touchdate gives null.
                _lastSensoredDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(vsData.optString("touchdate", null));
            } catch(Exception ex) { _lastSensoredDatetime = null; }

            // 마지막 운행 데이터
            _lastTripData = CarCloudAppSupporter.queryLastSimpleTripData(conn, _servData.optString("vehicleid"));

            // 마지막 위치 데이터
            _lastPosData = CarCloudAppSupporter.queryLastParkingData(conn, service.getCfgIntProperty("@vehicleuid"));

            // Mileage changes only when a trip row exists; otherwise the previous value stays.
            if (_lastTripData != null)
                _lastMileageM = _lastTripData.optLong("sdst") + _lastTripData.optLong("dst", _lastTripData.optLong("dist"));
        } finally {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
    }

    public void loadLastVDataBySYNCDATA(final ICruzplusService service, String syncdata) {
        if (service == null) return;

        try {
            // msgData is a JSON snapshot that becomes the new sensor data. Its "trip" array's
            // element at index 1 becomes the last trip, and the array is then removed so only
            // sensor groups remain.
            this._lastSensoredData = new JSONObject(syncdata);
            JSONArray tripdata = this._lastSensoredData.optJSONArray("trip");
            JSONObject trip = tripdata.optJSONObject(1);

            this._lastMileageM = trip.optLong("sdst") + trip.optLong("dst", trip.optLong("dist"));
            this._lastSensoredData.remove("trip");

            this._lastPosData = new JSONObject();
            // Position comes from the service's "location" vehicle properties; if lati is null,
            // the position object stays empty.
            String lati = service.getVehicleProperty("location", "lati");
            if (lati != null) {
                this._lastPosData.put("lati", Double.parseDouble(lati));
                this._lastPosData.put("longi", Double.parseDouble(service.getVehicleProperty("location", "longi")));
                this._lastPosData.put("alti", Double.parseDouble(service.getVehicleProperty("location", "alti")));
            }

            _lastTripData = trip;
            // Rebuilds startdate as the base date plus sts seconds and writedate as base plus sts
            // plus ts, in the SQLite format the panel parses. Example: sts 3600 and ts 600 give
            // base+1h and base+1h10m.
            SimpleDateFormat sqliteDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this._lastTripData.put("startdate", sqliteDateTimeFormat.format(ScrStartupActivitySupporter.addSeconds(
                    ScrStartupActivitySupporter.getBaseDate2000C(),trip.optInt("sts", 0))));

            this._lastTripData.put("writedate", sqliteDateTimeFormat.format(ScrStartupActivitySupporter.addSeconds(
                    ScrStartupActivitySupporter.getBaseDate2000C(),trip.optInt("sts", 0) + trip.optInt("ts", 0))));

        } catch (RemoteException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores newValue and returns true when it differs from the holder. Example: a holder at -1
     * with 0 returns true and holds 0, and a second call with 0 returns false.
     */
    private boolean trackingSignal(IntValueHolder value, int newValue) {
        boolean updated = value.value() != newValue;
        if (updated) value.set(newValue);
        return updated;
    }

    private void updateView_BaseInfo() {
        if (_rootView == null) return;
        // Fills the name, fuel name and mode label from _servData; the brand label hides when
        // there is no brand name.
        TextView tvVeichleName = (TextView) _rootView.findViewById(R.id.textview_vehiclename);
        tvVeichleName.setText(_servData.optString("vehiclename"));

        TextView tvBrandName = (TextView) _rootView.findViewById(R.id.textview_brand);
        if (tvBrandName != null) {
            String brandname = _servData.optString("vehicleBrandName", null);
            if (brandname == null) {
                tvBrandName.setVisibility(View.GONE);
            }
            else {
                tvBrandName.setText(brandname);
                tvBrandName.setVisibility(View.VISIBLE);
            }
        }

        TextView tvFuelName = (TextView) _rootView.findViewById(R.id.textview_fuelname);
        tvFuelName.setText(_servData.optString("fuelName"));

        final TextView tv_connecting = _rootView.findViewById(R.id.tv_connecting);
        CZApplication czApp = (CZApplication)getActivity().getApplication();
        // Shows read-only or master mode without the link state; updateView_deviceLinked adds the
        // link state later.
        if (czApp.isAppReadonlyMode()) {
            tv_connecting.setText("읽기전용모드");
        }
        else
            tv_connecting.setText("마스터모드");
    }

    private void updateView_odo() {
        if (_rootView == null) return;
        TextView tv2 = (TextView) _rootView.findViewById(R.id.textview_odo);
        // Converts metres to km before formatting.
        String text = _decimalFormat.format(_lastMileageM / 1000.0);
        tv2.setText(text);
    }

    private void updateView_deviceLinked() {
        if (_rootView == null) return;

        final TextView tvmode = _rootView.findViewById(R.id.tv_connecting);
        CZApplication czApp = (CZApplication)getActivity().getApplication();
        // Picks one of three labels: read-only, master connected, or master waiting for
        // connection.
        if (czApp.isAppReadonlyMode()) {
            tvmode.setText("읽기전용모드");
        }
        else if (_deviceLinked) tvmode.setText("마스터모드:연결됨");
        else
            tvmode.setText("마스터모드:연결대기중");
    }

    private void updateView_bottomupSlidePanel_header() {
        if (_rootView == null) return;
        TextView mainLabel = (TextView) _rootView.findViewById(R.id.bottomDragViewTitle);
        TextView subLabel = (TextView) _rootView.findViewById(R.id.bottomDragViewSubitle);

        // 운행상태가 바뀐 경우에만 도착/주차 관련 뷰를 갱신한다.
        if (trackingSignal(_trackingDrivingStartOnSlideUp, _drivingStart ? 1 : 0)) {
            View arrivalLayout = _rootView.findViewById(R.id.layout_arrival);
            View btnParking2 = _rootView.findViewById(R.id.btn_parking2);
            TextView elaspedNameTextView = (TextView) _rootView.findViewById(R.id.driving_elasped_name);
            if (_drivingStart) {
                arrivalLayout.setVisibility(View.GONE);
                btnParking2.setVisibility(View.GONE);
                elaspedNameTextView.setText("경과시간");
            } else {
                arrivalLayout.setVisibility(View.VISIBLE);
                elaspedNameTextView.setText("주차후 경과시간");
                btnParking2.setVisibility(View.VISIBLE);
            }
        }

        // Start time is the trip's startdate; parking time is start plus ts seconds. If parsing
        // fails or there is no trip, both become now, so elapsed reads 0 minutes.
        Date lastParkingDatetime, lastPosDatetime = null;
        Calendar lastPosDatetimeCalendar = Calendar.getInstance();
        if (_lastTripData != null) {
            try {
                lastPosDatetimeCalendar.setTime(_sqliteDateTimeFormat.parse(_lastTripData.optString("startdate")));
                lastPosDatetime = lastPosDatetimeCalendar.getTime();
                lastPosDatetimeCalendar.add(Calendar.SECOND, _lastTripData.optInt("ts"));
                lastParkingDatetime = lastPosDatetimeCalendar.getTime();
            } catch (Exception e) {
                e.printStackTrace();
                lastPosDatetimeCalendar.setTime(new Date());
                lastParkingDatetime = lastPosDatetime = lastPosDatetimeCalendar.getTime();
            }
        }
        else {
            lastParkingDatetime = lastPosDatetime = lastPosDatetimeCalendar.getTime();
        }

        if (this._drivingStart) {
            subLabel.setText("운행중");
            Drawable runIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_myvehicle_running);
            runIcon.setBounds(0, 0, runIcon.getIntrinsicWidth(), runIcon.getIntrinsicHeight());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                runIcon.setTint(getResources().getColor(R.color.color_light_red));
            subLabel.setCompoundDrawables(runIcon, null, null, null);

            double speed = 0;
            try {
                // Speed is vems0.speed divided by 1000, so 65000 is shown as "속도 65 ㎞/h"; missing
                // data leaves 0.
                if (_lastSensoredData != null)
                    speed = _lastSensoredData.optJSONObject("vems0").optDouble("speed") / 1000.0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mainLabel != null)
                mainLabel.setText(String.format("속도 %.0f ㎞/h", speed));
        }
        else {
            subLabel.setText("주차");
            // When parked, the main label shows the parking time in month, day and minute form.
            mainLabel.setText(_monthDayMinFormat.format(lastParkingDatetime));
            subLabel.setCompoundDrawables(null, null, null, null);
        }

        TextView drivingElaspedTextView = (TextView) _rootView.findViewById(R.id.driving_elasped);
        // With no trip at all, the main label is replaced by a no-data message whatever the
        // driving state.
        if (_lastTripData == null) {
            mainLabel.setText("운행정보 없음");
            drivingElaspedTextView.setText("운행후 표시됩니다.");
        }
        else if (_drivingStart) {
            // While driving, elapsed time counts from trip start: under 60 min as minutes, under
            // 24 h as hours and minutes, and beyond that a message that engine off was not
            // detected.
            long ts = (System.currentTimeMillis() - lastPosDatetime.getTime()) / 1000L;
            long elasped_minutes = ts / 60L;
            long elapsed_hour = elasped_minutes / 60L;

            if (elasped_minutes < 60) {
                drivingElaspedTextView.setText(String.format("%d분", elasped_minutes));
            } else if (elapsed_hour < 24) {
                drivingElaspedTextView.setText(String.format("%d시간 %d분", elapsed_hour, elasped_minutes % 60L));
            } else {
                drivingElaspedTextView.setText(String.format("시동종료가 감지안됨"));
            }
        }
        else {
            // When parked, elapsed time counts from parking: 130 min gives "2시간 10분", and 1500 min
            // gives elapsed_hour 25, shown as "1일".
            long ts = (System.currentTimeMillis() - lastParkingDatetime.getTime()) / 1000L;
            long elasped_minutes = ts / 60L;
            long elapsed_hour = elasped_minutes / 60L;
            long elapsed_day = elapsed_hour / 24L;
            if (elasped_minutes < 60) {
                drivingElaspedTextView.setText(String.format("%d분", elasped_minutes));
            } else if (elapsed_hour < 24) {
                drivingElaspedTextView.setText(String.format("%d시간 %d분", elapsed_hour, elasped_minutes % 60L));
            } else {
                drivingElaspedTextView.setText(String.format("%d일", elapsed_day));
            }
        }
    }

    private void updateView_bottomupSlidePanel() {
        if (_rootView == null) return;
        // Refreshes the header, then the last trip summary, then the sensor rows, and finally asks
        // the list to redraw.
        this.updateView_bottomupSlidePanel_header();
        try {
            updateView_lastDrivingResult(_rootView.findViewById(R.id.layout_drvresult), _lastTripData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.updateVehicleStatusItemData();
        try {   this._vstatusItemListViewAdapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateVehicleStatusItemData() {
        JSONObject voem = null;
        JSONObject item = null;

        try {
            JSONObject vsdata = this._lastSensoredData;
            // With no sensor snapshot, a toast explains why the rows cannot be built and the list
            // is left as is.
            if (vsdata == null) {
                AppHelper.showSafeToast(getActivity(), "차량의 마지막 읽혀진 센서 데이터가 없습니다.", Toast.LENGTH_LONG);
                return;
            }
            voem = vsdata.optJSONObject("voem");
            if (voem == null)
                AppHelper.showSafeToast(getActivity(), "차량 oem 정보가 없습니다. 상태 출력이 불가합니다.", Toast.LENGTH_LONG);

            // Each block runs only when its voem support flag equals 1. A row is found by id or
            // created once and appended, so rows keep the order they first appeared in.
            if (voem.optInt("spt_fueltnk_lv", 0) == 1) {
                JSONObject vinfo = _lastSensoredData.optJSONObject("vems2");
                double ftnk_cur = vinfo.optDouble("ftnk_cur");
                // the service works the litres out from the level and the tank size where the car reports no amount
                boolean f_amnt = voem.optInt("spt_fueltnk_amt") == 1 || ftnk_cur > 0;
                double ftnk_lv = vinfo.optDouble("ftnk_lv", -1);

                item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "fueltank");
                if (item == null) _vstatusItemList.add(item = new JSONObject().put("id", "fueltank").put("type", "sensored").put("icon", "fueltank").put("name", "유류잔량"));
                // With litres the row shows them and puts the level in the description. Otherwise
                // it shows only the level percentage.
                if (f_amnt) {
                    int tempFlag = ftnk_lv > 0 ? 1 : ((ftnk_lv == 0) ? 0 : -1);
                    item.put("value", ftnk_cur).put("unit", "L").put("text", String.format(" %.1fℓ", ftnk_cur))
                                .put("desc", String.format("레벨: %.1f%%", ftnk_lv));
                }
                else {
                    item.put("value", ftnk_lv).put("unit", "%%").put("text", String.format(" %.1f%%", ftnk_lv));
                }
            }

            if (voem.optInt("spt_bsize", 0) == 1) {
                JSONObject vinfo = _lastSensoredData.optJSONObject("vems2");
                double bvol = vinfo.optDouble("bvol", -1);
                // Casting truncates the battery percentage, so bsize 87.9 is shown as " 87%"; the
                // ageing description is added only when bold is above 0.
                int bpercent = (int) vinfo.optDouble("bsize", -1);
                int bold = (int) vinfo.optDouble("bold", -1);

                item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "battery");
                if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("id", "battery").put("icon", "battery").put("name", "배터리"));
                item.put("value", bpercent).put("unit", "%%")
                        .put("text", String.format(" %d%%", bpercent));

                if (bold > 0)
                    item.put("desc", String.format("노화성능상태:%d%% (지원센서)", bold));
            }

            if (voem.optInt("spt_tpms_ps", 0) == 1) {
                JSONObject vtpms0 = _lastSensoredData.optJSONObject("vtpms0");
                if (vtpms0 != null) {
                    item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "tpms");
                    if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("id", "tpms").put("icon", "tpms").put("name", "타이어공기압"));
                    double fl_ps = vtpms0.optDouble("fl_ps", -1);
                    double fr_ps = vtpms0.optDouble("fr_ps", -1);
                    double rl_ps = vtpms0.optDouble("rl_ps", -1);
                    double rr_ps = vtpms0.optDouble("rr_ps", -1);
                    // Tyre pressures fill two columns, labels in more_text and values in
                    // more_text2, ordered front left, front right, rear left, rear right; a
                    // missing pressure shows as -1.0.
                    item.put("value", new JSONArray().put(fl_ps).put(fr_ps).put(rl_ps).put(rr_ps)).put("unit", "psi")
                            .put("text", String.format(""))
                            .put("more_text", String.format("전륜 좌\n전륜 우\n후륜 좌\n후륜 우"))
                            .put("more_text2", String.format("%.1f psi\n%.1f psi\n%.1f psi\n%.1f psi", fl_ps, fr_ps, rl_ps, rr_ps));
                }
            }

            if (voem.optInt("spt_dpf", 0) == 1) {
                JSONObject vdpf0 = _lastSensoredData.optJSONObject("vdpf0");
                if (vdpf0 != null) {
                    int sootPercent = -1;
                    long _rdist = 0;
                    double _amnt_d = -1, _sox=-1, exhast_tmp = -1;
                    long _total_dst=-1;

                    sootPercent         = vdpf0.optInt("percent", 0);
                    _amnt_d        = vdpf0.optDouble("amnt_g", 0.0);
                    _rdist         = vdpf0.optLong("drv_dst", -1);
                    _total_dst      = vdpf0.optLong("total_dst");
                    exhast_tmp      = vdpf0.optDouble("exhast_tmp", 0.0);
                    _sox            = vdpf0.optDouble("sox", 0.0);

                    item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "dpf_amnt");
                    if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("icon", "dpf").put("id", "dpf_amnt").put("name", "DPF soot 잔량"));
                    // Soot is shown in grams when amnt_g is present, else as a percentage.
                    if (!vdpf0.has("amnt_g"))
                        item.put("value", sootPercent).put("unit", "%").put("text", String.format("%d%%", sootPercent));
                    else
                        item.put("value", _amnt_d).put("unit", "g").put("text", String.format("%.1fg", _amnt_d));

                    item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "dpf_dist");
                    if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("icon", "dpf_dist").put("id", "dpf_dist").put("name", "DPF 재생후 주행거리"));
                    // Distance since the last regeneration is stored in metres and shown in km, so
                    // 12345 is shown as "12.3 ㎞"; zero or missing is shown as "- ㎞".
                    if (_rdist <= 0)
                        item.put("value", 0).put("unit", "㎞").put("text", "- ㎞");
                    else
                        item.put("value", _rdist).put("unit", "㎞").put("text", String.format("%.1f ㎞", (double)_rdist / 1000.0));

                    if (vdpf0.has("sox")) {
                        item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "dpf_sox");
                        if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("icon", "dpf_sox").put("id", "dpf_sox").put("name", "SOx(황산화물) 잔량"));
                        item.put("value", _sox).put("unit", "mg").put("text", String.format("%.1fmg", _sox));
                    }

                    if (vdpf0.has("fluid_level") || vdpf0.has("fluid_amnt_l")) {
                        item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "urea");
                        if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("icon", "urea").put("id", "urea").put("name", "요소수"));

                        boolean hasAmnt = vdpf0.has("fluid_amnt_l"), hasLevel = vdpf0.has("fluid_level"), hasRdist = vdpf0.has("fluid_rdist");
                        double level = vdpf0.optDouble("fluid_level", 0), fluid_amnt = vdpf0.optDouble("fluid_amnt_l", 0), rdist = vdpf0.optDouble("fluid_rdist", 0);

                        // Urea prefers litres over level. Without fluid_rdist the desc is put as
                        // null, which removes the key and hides the description line.
                        if (hasAmnt)
                            item.put("value", fluid_amnt).put("unit", "L").put("text", String.format("%.1fL", fluid_amnt)).put("desc", hasRdist ? String.format("운행가능거리: %.1f㎞", rdist) : null);
                        else
                            item.put("value", level).put("unit", "%").put("text", String.format("%.1f%%", level)).put("desc", hasRdist ? String.format("운행가능거리: %.1f㎞", rdist) : null);
                    }
                }
            }

            if (voem.optInt("spt_eoil_life", 0) == 1) {
                JSONObject mems2 = _lastSensoredData.optJSONObject("vems2");
                double eoil_life = mems2.optDouble("eoil_life", -1);
                item = AppHelper.findJSONObjectItem(_vstatusItemList, "id", "eoil_life");
                if (item == null) _vstatusItemList.add(item = new JSONObject().put("type", "sensored").put("icon", "eoil_life").put("id", "eoil_life").put("name", "엔진오일수명"));
                // Engine oil life updates only when above 0, so a new row stays with empty text
                // until a positive value arrives.
                if (eoil_life > 0)
                    item.put("value", eoil_life).put("unit", "%").put("text", String.format(" %.1f%%", eoil_life));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateView_lastDrivingResult(final View targetView, final JSONObject lastData) {
        // Distance, efficiency and duration views are found inside targetView, while the departure
        // and arrival views are found from the root view.
        TextView tvDrivingDistance = (TextView) targetView.findViewById(R.id.diriving_distance);
        TextView tvFuelEfficiency = (TextView) targetView.findViewById(R.id.diriving_fuelefficency);
        TextView tvTimeSpend = (TextView) targetView.findViewById(R.id.diriving_ts);
        TextView tvDrivingDepature = (TextView) _rootView.findViewById(R.id.driving_depature);
        TextView tvDrivingArrival = (TextView) _rootView.findViewById(R.id.driving_arrival);

        double drivingDistance= 0.0f;
        double fuelEfficency = 0.0f;
        double oilPrice = 0.0;
        int timespend = 0;
        String dspan_s=null, dspan_e =null;

        if (lastData != null) {
            // Divides fco by 1e9 and distance by 1000 to get km. Efficiency is km divided by that
            // amount: 24000 m and fco 2e9 give 24.0 / 2.0 = 12.0; zero fuel leaves 0.
            double _fco = lastData.optDouble("fco") / 1000000000.0;
            double _dist = lastData.optDouble("dist");
            timespend = lastData.optInt("ts");
            oilPrice = lastData.optDouble("x_fuelunitcost",0);
            drivingDistance = (_dist / 1000.0);
            if (_fco != 0.0f) fuelEfficency = (drivingDistance / _fco );

            dspan_s = lastData.optString("startdate", null);
            // The end time prefers writedate, then enddate; when parsing fails, the raw strings
            // stay.
            dspan_e = lastData.optString("writedate", lastData.optString("enddate", null));
            if (dspan_s != null) {
                try {
                    dspan_s = this._humanReadableTimeFormat.format(_sqliteDateTimeFormat.parse(dspan_s));
                    dspan_e = this._humanReadableTimeFormat.format(_sqliteDateTimeFormat.parse(dspan_e));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (tvDrivingDistance != null) tvDrivingDistance.setText(String.format("%.1f",  drivingDistance));
        if (tvFuelEfficiency != null) tvFuelEfficiency.setText(String.format("%.1f", fuelEfficency));

        // Splits ts seconds into h:m's": 3725 s gives 5 seconds, 62 minutes, hour 1 and min 2,
        // shown as 1:2'5".
        int seconds = timespend % 60;
        int timespend_min = (timespend / 60);
        int hour = timespend_min / 60;
        int min = timespend_min - (hour * 60);

        final String timespendText;
        if (hour > 0)
            timespendText = String.format("%d시간%d분", hour, min);
        else if (min > 0)
            timespendText = String.format("%d분", min);
        else
            timespendText = String.format("%d초", seconds);

        if (tvTimeSpend != null) tvTimeSpend.setText(String.format("%d:%d'%d\"", hour, min, seconds));
        // Hides the departure and arrival block when the trip has no start date.
        if (dspan_s == null) {
            this._rootView.findViewById(R.id.layout_driving_time).setVisibility(View.GONE);
        }
        else {
            this._rootView.findViewById(R.id.layout_driving_time).setVisibility(View.VISIBLE);
            tvDrivingDepature.setText(String.format("%s", dspan_s));
            tvDrivingArrival.setText(String.format("%s", dspan_e));
        }
    }


    public void onReceiveCZRemoteMsg(final int msgType, final String msgData) {
        super.onReceiveCZRemoteMsg(msgType, msgData);

        // Types 1 and 2 set the link flag and relabel the mode. 7 and 8 set the driving flag,
        // reload local data on the handler thread and refresh the panel. 3 carries vehicle data
        // JSON in msgData. Other types are ignored here.
        switch(msgType) {
            case 1: // device connected
                _deviceLinked = true;
                AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                    updateView_deviceLinked();
                });
                break;

            case 2: // device disconnected
                _deviceLinked = false;
                AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                    updateView_deviceLinked();
                });
                break;

            case 7: // driving start
                _drivingStart = true;
                AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () -> {
                    try {
                        Log.e(TAG,"event drivingstart");
                        loadLastVDataByIServ(getIService());
                        AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                            this.updateView_bottomupSlidePanel();
                            // At driving start, the map recentres on the newly loaded position.
                            notifyPosUpdatedOnMap(true);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;

            case 8: // driving done
                _drivingStart = false;
                Log.e(TAG, "event drivingstop");

                AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () -> {
                    try {
                        loadLastVDataByIServ(getIService());
                        AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                            this.updateView_bottomupSlidePanel();
                        });
                        // After driving stops, the redraw runs on the handler thread, as
                        // redrawMapViewByVStatus requires, and draws the finished trip's path.
                        redrawMapViewByVStatus( this.getIService());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;

            case 3: // vehicle data updated
                AppHelper.safePostRunOnHandler(this.getActivitySupportHandler(), () -> {
                    try {
                        loadLastVDataBySYNCDATA(getIService(), msgData);
                        AppHelper.safeRunOnUiThread(this.getActivity(), () -> {
                            try {
                                this.updateView_odo();
                                this.updateView_bottomupSlidePanel();
                                notifyPosUpdatedOnMap(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Records the touch time even when loading the snapshot failed.
                        this._lastVehicleSyncDataTouchTime = System.currentTimeMillis();
                    }
                });
                break;
        }
    }
}
