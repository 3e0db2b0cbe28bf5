/*
 * Drives a home-screen card that shows a map of the device's last location (or the vehicle's last
 * parking spot) above a horizontal list of nearby places fetched from the web. onCreate calls
 * initParameter, which reads the "params" argument JSON to choose a view type, layout and list
 * sizes, then builds placeholder list entries. onCreateView inflates the layout once, wires the
 * map, labels and RecyclerView, and attaches an adapter over the shared contents array.
 * onUpdateContents looks up driving state and location, redraws the map and the location or notice
 * panel, then refills the list. getParamObj repeats the same location lookup to build the place
 * query.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.LocationHelper;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.HttpUtils;

import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardPlace2 extends ScrFragHomeCardDependOnWeb implements CommonRecyclerAdapterInterface {
    private String TAG = getClass().getSimpleName();
    private Context _context;
    private boolean _trace = false;
    private Activity _activity;
    private View _contentsView;

    private int _viewLayoutID;
    private int _viewType;
    private int _qrCount;
    private int _orientation;
    private int _spanCount;
    private int _spacing;
    private boolean _includeEdge;
    private int _radius;
    private boolean _self_rendering;
    private String _placeType;
    private String _viewRole;
    private String _title;
    private int _showCount;
    private int _adapterItemUIType;
    private int _adapterItemLayoutID;

    private LinearLayout _locationLayout;
    private LinearLayout _noticeLayout;
    private TextView _noticeTextView;
    private TextView _noticeDescView;
    private TextView _locTextView;

    private TextView _titleView;
    private TextView _cardSettingBtn;
    private TextView _addrView;

    private MapView _mapView;
    private RecyclerView _recyclerView;
    private LinearLayout _mapCover;
    private CommonRecyclerViewItemAdapter _adapter;
    private GoogleMap _gmap;
    private boolean _firstMapUpdate = true;

    /**
     * Fallback camera target used when no location is available; the code centres on it at zoom
     * 10.
     */
    static final LatLng SEOUL = new LatLng(37.56621, 126.9779);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getContext();
        _activity = getActivity();

        initParameter();
        onInitEmptyContentsArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call and kept afterwards, so later calls return
        // the same view and find the same child views again.
        if (_contentsView == null)
            _contentsView = inflater.inflate(_viewLayoutID, container, false);

        // view type: 1 = card, 2 = space, 0 = full
        switch (_viewType) {
            case TYPE_CARD:
                _mapView = (MapView) _contentsView.findViewById(R.id.mapview);
                // MapView needs its host to forward lifecycle calls. It is created with no saved
                // state and resumed at once so it draws straight away; the fragment's onResume
                // forwards the call again later.
                _mapView.onCreate(null);
                _mapView.onResume();
                _mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // _gmap stays null until this callback runs, so every later map call
                        // checks it first, because contents updates may arrive before the map is
                        // ready.
                        _gmap = googleMap;
                        // no use touch event
                        _gmap.getUiSettings().setAllGesturesEnabled(false);
                    }
                });

                _recyclerView = (RecyclerView) _contentsView.findViewById(R.id.recyclerview);
                _cardSettingBtn = (TextView) _contentsView.findViewById(R.id.cardSettingBtn);
                _addrView = (TextView) _contentsView.findViewById(R.id.addrView);
                _mapCover = (LinearLayout) _contentsView.findViewById(R.id.mapCover);
                _locationLayout = (LinearLayout) _contentsView.findViewById(R.id.locationLayout);
                _noticeLayout = (LinearLayout) _contentsView.findViewById(R.id.noticeLayout);
                _noticeTextView = (TextView) _contentsView.findViewById(R.id.noticeView);
                _noticeDescView = (TextView) _contentsView.findViewById(R.id.descView);
                _locTextView = (TextView) _contentsView.findViewById(R.id.locationTextView);

                _titleView = (TextView) _contentsView.findViewById(R.id.textview_title);
                _titleView.setText(_title);

                _cardSettingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuClick(v);
                    }
                });
                // The card starts with the map dimmed; enableMap lifts the cover only once
                // updateMap receives a usable latitude.
                disableMap();
                break;

            case TYPE_SPACE:
                _recyclerView = (RecyclerView) _contentsView.findViewById(R.id.recyclerview);
                break;

            default:
                break;
        }

        AnimationUtils.loadAnimation(getContext(), R.anim.scale_enlarge);

        // A TYPE_UNDEFINED layout gets no RecyclerView lookup, so the bare view is returned
        // without a layout manager or adapter.
        if (_recyclerView == null) return _contentsView;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(_context, _spanCount);
        // _orientation 1 means a horizontal grid. initParameter sets 1 for both card and space
        // types, so with _spanCount 1 the items form a single scrolling row.
        if(_orientation == 1) {
            gridLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        } else {
            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        }

        _recyclerView.setLayoutManager(gridLayoutManager);
        // Because _contentsView is kept, the same RecyclerView comes back on a later onCreateView;
        // this check stops a second spacing decoration from doubling the gaps.
        if (_recyclerView.getItemDecorationCount() == 0)
            _recyclerView.addItemDecoration(new GridSpacingItemDecoration2(_orientation, _spanCount, _spacing, _includeEdge));
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A new adapter is built on each call, over _contentsArr as it stands, which at first is
        // the placeholder array prepared by onInitEmptyContentsArray in onCreate.
        _adapter = new CommonRecyclerViewItemAdapter(this, _contentsArr, _orientation, null);
        _recyclerView.setAdapter(_adapter);

        return _contentsView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // _mapView is set only for TYPE_CARD, so the space and undefined types skip the map
        // lifecycle calls.
        if (_mapView != null)
            _mapView.onResume();
    }

    @Override
    public void onPause() {

        // The map is paused and destroyed before the superclass call, the reverse of the order
        // used on resume.
        if (_mapView != null)
            _mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (_mapView != null)
            _mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Fills inherited query fields from resources, then parses the "params" argument.
     * "self_rendering" defaults to true when the key is absent. Must run before
     * onInitEmptyContentsArray, which uses _showCount and the adapter item values set here.
     */
    private void initParameter() {

        QUERY_URL =  getResources().getString(R.string.URL_PLACECARD);
        QUERY_CMD = getResources().getString(R.string.CMD_QUERY_PLACE_LIST2);
        UPDATE_CMD = getResources().getString(R.string.CMD_UPDATE_PLACE_CNT2);

        _radius = getResources().getInteger(R.integer.home_card_lbs_null_radius);
        _self_rendering = getArguments().containsKey("self_rendering") ? getArguments().getBoolean("self_rendering") : true;

        String paramStr = getArguments().getString("params");

        try {
            JSONObject payloadObj = new JSONObject(paramStr);
            // Missing keys fall back: title to a resource string, placetype to "", viewrole to
            // "main", viewtype to "card". For example {"viewtype":"space"} gives TYPE_SPACE, and
            // any other text such as "list" gives TYPE_UNDEFINED.
            _title = payloadObj.optString("title", getResources().getString(R.string.homecard_default_title));
            _placeType = payloadObj.optString("placetype", "");
            _viewRole = payloadObj.optString("viewrole", "main");
            String viewType = payloadObj.optString("viewtype", "card");
            if (viewType.equals("card")) {
                _viewType = TYPE_CARD;
            } else if (viewType.equals("space")) {
                _viewType = TYPE_SPACE;
            } else {
                _viewType = TYPE_UNDEFINED;
            }
        } catch (JSONException e) {
            // On a parse failure these fields keep their Java defaults, and the switch below runs
            // on whatever _viewType holds.
            e.printStackTrace();
        }

        // _qrCount is sent as "cnt" in the place query, while _showCount sets how many placeholder
        // rows exist and where the "view more" tile sits. TYPE_UNDEFINED leaves both at 0, so no
        // placeholder rows are made.
        switch(_viewType) {
            case TYPE_CARD:
                _viewLayoutID = R.layout.homefrag_place2;
                _qrCount = getResources().getInteger(R.integer.home_card_place_card_count);
                _showCount = getResources().getInteger(R.integer.home_card_place_card_count);
                _spanCount = 1;
                _spacing = getResources().getDimensionPixelSize(R.dimen.home_card_multi_item_inter_spacing);
                _includeEdge = true;
                _orientation = 1;
                _adapterItemUIType = 1;
                _adapterItemLayoutID = R.layout.home_recycler_item_thumbnailview;
                break;

            case TYPE_SPACE:
                _viewLayoutID = R.layout.homefrag_card_space;
                _qrCount = getResources().getInteger(R.integer.home_card_place_multisub_count);
                _showCount = getResources().getInteger(R.integer.home_card_place_multisub_count);
                _spanCount = 1;
                _spacing = getResources().getDimensionPixelSize(R.dimen.home_card_multi_item_inter_spacing);
                _includeEdge = false;
                _orientation = 1;
                _adapterItemUIType = 1;
                _adapterItemLayoutID = R.layout.home_recycler_item_thumbnailview;
                break;

            case TYPE_UNDEFINED:
                _viewLayoutID = R.layout.homefrag_default;
                _adapterItemUIType = 0;
                _adapterItemLayoutID = R.layout.homefrag_default;
                break;
        }
    }

    private void setContentsLoadingView() {
    }

    /**
     * Driving state for the latest update. sysDrvStart is true for any non-null vehicle value
     * other than "0". drvStartStatus prefers the result's "drvstart" key: for a vehicle value "1",
     * a result without the key gives true, while "drvstart": false gives false.
     */
    String sysDrvStartStr = null;
    boolean sysDrvStart = false;
    boolean drvStartStatus = false;

    @Override
    public void onUpdateContents(JSONObject result) {
        super.onUpdateContents(result);

        setContentsLoadingView();

        try {
            // If the service call throws RemoteException, all three fields keep their previous
            // values, starting from null and false.
            sysDrvStartStr = getIService().getVehicleProperty("vdata", "drvstart");
            sysDrvStart = (sysDrvStartStr != null && !sysDrvStartStr.equals("0"));
            drvStartStatus = result.optBoolean("drvstart", sysDrvStart);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        switch (_viewType) {
            case TYPE_CARD:
                JSONObject locObj = null;
                try {
                    // The "sub" role uses the vehicle's last parking location from the service.
                    // Any other role asks for the device's last location, passing the "network"
                    // and "gps" providers. Any exception is treated the same as having no
                    // location.
                    if (_viewRole.equals("sub")) {
                        locObj = LocationHelper.getLastParkingLocationJObj(getIService());
                    } else {
                        locObj = LocationHelper.getLastLocationJObj(_context,
                                new String[] {"network", "gps"});
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    locObj = null;
                }

                if (locObj != null) {
                    // Map view update;
                    if (getActivity() == null) return;
                    // The map is redrawn on the UI thread. The ExRunnable carries locObj, and
                    // run() reads it back with getParam().
                    getActivity().runOnUiThread(new ExRunnable<JSONObject>(locObj) {
                        @Override
                        public void run() {
                            try {
                                updateMap(getParam());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    _locationLayout.setVisibility(View.VISIBLE);
                    _noticeLayout.setVisibility(View.GONE);

                    // When parked, the title gets the parking label in front, giving "<parking
                    // label> <title>". When driving, it shows the plain title.
                    if (drvStartStatus) {
                        _locTextView.setText(getResources().getString(R.string.driving_location));
                        _titleView.setText(_title);
                    } else {
                        _locTextView.setText(getResources().getString(R.string.parking_location));
                        _titleView.setText(getResources().getString(R.string.parking_location) + " " + _title);
                    }

                } else {
                    if (getActivity() == null) return;
                    // No-location branch: dims the map and, once the map is ready, centres on
                    // SEOUL with an empty pin. The notice panel then replaces the location row
                    // with driving or parking GPS hints.
                    getActivity().runOnUiThread(new ExRunnable<JSONObject>(locObj) {
                        @Override
                        public void run() {
                            disableMap();

                            if (_mapView != null && _gmap != null) {
                                _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10f));
                                _gmap.addMarker(new MarkerOptions()
                                        .position(SEOUL)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_none)));
                            }

                            _addrView.setText(getResources().getString(R.string.noaddress));
                        }
                    });
                    _locationLayout.setVisibility(View.GONE);
                    _noticeLayout.setVisibility(View.VISIBLE);
                    if (drvStartStatus) {
                        _noticeTextView.setText(getResources().getString(R.string.homecard_place_notice_gps_for_driving));
                        _noticeDescView.setText(getResources().getString(R.string.homecard_place_notice_gps_desc_for_driving));
                    } else {
                        _noticeTextView.setText(getResources().getString(R.string.homecard_place_notice_gps_for_parking));
                        _noticeDescView.setText(getResources().getString(R.string.homecard_place_notice_gps_desc_for_parking));
                    }

                }

                break;

            case TYPE_SPACE:
            case TYPE_UNDEFINED:
                break;
        }

        // With self rendering, the list is loaded by a task posted to the support handler.
        // Otherwise the items come from the result's "items" array; if that key is missing,
        // optJSONArray returns null and _contentsArr becomes null.
        if (_self_rendering) {
            _supportHandler.post(new LoadLifeItemTask());
        } else {
            _contentsArr = result.optJSONArray("items");
            updateContents();
        }
    }

    @Override
    public void updateContents() {
        // Reads the adapter back from the RecyclerView, so this needs onCreateView to have
        // attached one.
        _adapter = (CommonRecyclerViewItemAdapter) _recyclerView.getAdapter();
        _adapter.change(_contentsArr);
    }

    @Override
    public void onInitEmptyContentsArray() {
        super.initContentsArray();
        // Builds _showCount placeholder entries tagged with the adapter layout and UI type chosen
        // in initParameter.
        super.setEmptyContentsArray(_showCount, _adapterItemLayoutID, _adapterItemUIType);
    }

    @Override
    public JSONObject getParamObj(String command) {
        // Only the place-list query gets parameters; every other command, or a failed location
        // lookup, returns null.
        if (command.equals(getResources().getString(R.string.CMD_QUERY_PLACE_LIST2))) {
            JSONObject locObj = null;
            try {
                if (_viewRole.equals("sub")) {
                    locObj = LocationHelper.getLastParkingLocationJObj(getIService());
                } else {
                    locObj = LocationHelper.getLastLocationJObj(_context,
                            new String[] {"network", "gps"});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                locObj = null;
            }

            if (locObj != null) {
                try {
                    JSONObject jo = new JSONObject();
                    // For example
                    // {"cnt":5,"radius":r,"filter_lat":37.5,"filter_lng":127.0,"filter_type":"cafe"}.
                    // If locObj lacks "lati" or "longi", optDouble yields NaN, and org.json's put
                    // rejects NaN with a JSONException, so null is returned.
                    jo.put("cnt", _qrCount).put("radius", _radius)
                            .put("filter_lat", locObj.optDouble("lati"))
                            .put("filter_lng", locObj.optDouble("longi"))
                            .put("filter_type", _placeType);
                    return jo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null; // no param
    }

    @Override
    public int getAdapterItemUIType() {
        return _adapterItemUIType;
    }

    @Override
    public int getAdapterItemLayoutID() {
        return _adapterItemLayoutID;
    }

    @Override
    public void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder holder, int position) {
        final JSONObject itemObj = holder.getItemObj();
        View uiView = holder.getUiView();

        // Each item's "layoutID" picks the binding branch. A missing key gives 0, which matches
        // neither layout, so the view is left as it was.
        int layoutID = itemObj.optInt("layoutID", 0);
        if (layoutID == R.layout.home_recycler_item_thumbnailview) {
            ImageView thumView = (ImageView) uiView.findViewById(R.id.thumbnailView);
            TextView localTextView = (TextView) uiView.findViewById(R.id.localview);
            TextView titleTextView = (TextView) uiView.findViewById(R.id.titleView);
            FrameLayout viewMoreLayout = (FrameLayout) uiView.findViewById(R.id.viewMoreLayout);
            // A non-empty "imageurl" shows the loading icon first, and DownloadImageTask then
            // fetches the image for that view, keyed by "itemid". With no URL the no-image icon is
            // shown.
            if (itemObj.has("imageurl") && itemObj.optString("imageurl").length() != 0) {
                thumView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumView.setImageResource(R.drawable.icon_gray_loading);
                DownloadImageTask task = new DownloadImageTask(_activity, itemObj.optString("itemid", ""), thumView, true, 1);
                task.execute(itemObj.optString("imageurl"));
            } else {
                thumView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumView.setImageResource(R.drawable.icon_gray_noimage);
            }

            if (itemObj.has("distance")) {
                // Distance is formatted to one decimal with the default locale, so 3.27 shows as
                // "3.3km".
                localTextView.setText(String.format("%.1fkm", itemObj.optDouble("distance")));
            } else {
                localTextView.setText("");
            }

            if (itemObj.has("name")) {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(itemObj.optString("name"));
            } else {
                titleTextView.setVisibility(View.GONE);
            }

            // The last slot, position _showCount - 1 (for example 4 when _showCount is 5), becomes
            // the "view more" tile that opens the full list. Every other slot stores its item as
            // the view tag for the click handler.
            if (position == (_showCount - 1)) {
                viewMoreLayout.setVisibility(View.VISIBLE);
                viewMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMoreViewClick();
                    }
                });
            } else {
                viewMoreLayout.setVisibility(View.GONE);
                uiView.setTag(itemObj);
                uiView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onContentsItemClick((JSONObject) v.getTag());
                    }
                });
            }

        } else if (layoutID == R.layout.home_recycler_item_cardview) {
            ImageView thumView = (ImageView) uiView.findViewById(R.id.thumbnailView);
            TextView titleTextView = (TextView) uiView.findViewById(R.id.titleView);
            TextView descTextView = (TextView) uiView.findViewById(R.id.sellingPriceView);
            FrameLayout viewMoreLayout = (FrameLayout) uiView.findViewById(R.id.viewMoreLayout);
            DownloadImageTask task;
            if (itemObj.has("imageurl") && itemObj.optString("imageurl").length() != 0) {
                thumView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumView.setImageResource(R.drawable.icon_gray_loading);
                task = new DownloadImageTask(_activity, itemObj.optString("itemid", ""), thumView, true, 1);
                task.execute(itemObj.optString("imageurl"));
            } else {
                thumView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumView.setImageResource(R.drawable.icon_gray_noimage);
            }

            // The card layout always shows text, falling back to default title and description
            // strings when "name" or "description" is missing.
            titleTextView.setText(itemObj.optString("name", getResources().getString(R.string.homecard_place_item_default_title)));
            descTextView.setText(itemObj.optString("description", getResources().getString(R.string.homecard_place_item_default_desc)));

            if (position == (_showCount - 1)) {
                viewMoreLayout.setVisibility(View.VISIBLE);
                viewMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMoreViewClick();
                    }
                });
            } else {
                viewMoreLayout.setVisibility(View.GONE);
                uiView.setTag(itemObj);
                uiView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onContentsItemClick((JSONObject) v.getTag());
                    }
                });
            }
        }

    }

    @Override
    public void onContentsItemClick(JSONObject itemObj) {
        // Only items with an "itemid" open the detail screen. It receives the item JSON and this
        // fragment's simple class name, and a count-update task for that id is then posted to the
        // support handler.
        if (itemObj != null && itemObj.has("itemid")) {
            Intent intent = new Intent(_activity, ScrHomeDetailActivity.class);
            intent.putExtra("params", itemObj.toString());
            intent.putExtra("fragname", TAG);
            _activity.startActivity(intent);
            _supportHandler.post(new ItemCountUpdateTask(itemObj.optString("itemid")));
        }
    }

    @Override
    public void onMenuClick(View v) {
    }

    @Override
    public void onMoreViewClick() {
        // Opens the full list screen hosting "ScrFragHomeRecyclerListPlace2", passing the same
        // "params" argument this card was built from.
        Intent intent = new Intent(_activity, ScrHomeRecyclerListCommonActivity.class);
        intent.putExtra("fragname", "ScrFragHomeRecyclerListPlace2");
        intent.putExtra("params", getArguments().getString("params"));
        _activity.startActivity(intent);
    }

    @Override
    public void onDetachedContentsOnUIView(RecyclerView.ViewHolder viewHolder) {
    }

    private void updateMap(JSONObject locObj) {
        // Only a positive latitude counts as a usable location. A missing "lati" defaults to -1.0
        // and goes to the else branch.
        double lati = locObj.optDouble("lati", -1.0);
        double longi = locObj.optDouble("longi", -1.0);
        if (lati > 0) {
            enableMap();

            LatLng latLng = new LatLng(lati, longi);

            if (_gmap != null) {
                // The map is cleared first, so only one car pin is ever shown.
                _gmap.clear();
                _gmap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
                // The first update jumps to zoom 13 and then animates to 14 over 1000 ms; later
                // updates jump straight to zoom 15.
                if (_firstMapUpdate) {
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));
                    _gmap.animateCamera(CameraUpdateFactory.zoomTo(14f), 1000, null);
                    _firstMapUpdate = false;
                } else {
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
                }
            }

            // The address lookup runs on the support handler and its result is posted back to the
            // UI thread. It is skipped if the fragment has already lost its activity, and a null
            // address shows the "no address" text.
            _supportHandler.post(new ExRunnable<LatLng>(latLng) {
                @Override
                public void run() {
                    String geoAddr = loadGeoAddress(getParam().latitude, getParam().longitude);

                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new ExRunnable<String>(geoAddr) {
                        @Override
                        public void run() {
                            _addrView.setVisibility(View.VISIBLE);
                            if (getParam() != null) {
                                _addrView.setText(getParam());
                            } else {
                                _addrView.setText(getString(R.string.noaddress));
                            }
                        }
                    });
                }
            });
        } else {
            disableMap();

            if (_mapView != null && _gmap != null) {
                _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10f));
            }

            _addrView.setVisibility(View.VISIBLE);
            _addrView.setText(getResources().getString(R.string.noaddress));
        }
    }

    public void disableMap() {
        // ARGB 0x44000000 lays a translucent black cover over the map; enableMap sets it fully
        // transparent.
        _mapCover.setBackgroundColor(0x44000000);
    }

    public void enableMap() {
        _mapCover.setBackgroundColor(0x00000000);
    }

    public String loadGeoAddress(double lat, double lng) {
        // A non-null rough address from AppUtils is returned at once, and the web geocoder is
        // tried only when it gives null.
        String geocoding = AppUtils.getGeoRoughAddress(getContext(), lat, lng);
        if (geocoding != null) return geocoding;

        geocoding = null;

        try {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so SEOUL
            // becomes "37.566210,126.977900".
            String urlStr = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + String.format(Locale.US, "%.6f,%.6f", lat, lng) + "&sensor=true&language=ko";

            String respAddr = HttpUtils.requestSimpleHttpGet(urlStr);
            JSONObject geoObj = new JSONObject(respAddr);
            JSONArray geoJArr = geoObj.getJSONArray("results");
            // Only the first result's "formatted_address" is used; an empty "results" array leaves
            // the return value null.
            if (geoJArr != null && geoJArr.length() >= 1) {
                geoObj = (JSONObject) geoJArr.get(0);
                geocoding = geoObj.getString("formatted_address");
            }
        } catch (UnknownHostException ex) {
            // no network: no address
        } catch (Exception e) {
            e.printStackTrace();
        }

        return geocoding;
    }
}
