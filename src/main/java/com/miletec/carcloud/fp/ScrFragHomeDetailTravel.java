/*
 * Shows the detail screen for one travel item, whose data arrives as a JSON string argument and is
 * parsed in onCreate. When a triggered service resume arrives, the row builder is posted to a
 * private background HandlerThread, where it turns the item into twelve row descriptors. Each
 * descriptor is a JSONObject whose layoutID picks a panel layout. The finished list is posted to
 * the owner handler, which swaps it into _items and refreshes the adapter. onBindContentsOnUIView
 * then fills each row view by its layoutID and wires taps to map screens, navigation-app choosers,
 * web pages or phone calls. Click handlers share _selectedItemSrcUrl with _onClickIntentWeb, and
 * _isMapFirst limits map setup to a single run.
 */
package com.miletec.carcloud.fp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.ExViewOnClickListener2;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Relies on the base list fragment for _items, getListAdapter, getOwnerHandler and the calls into
 * onBindContentsOnUIView. This class supplies the row data and the per-layout binding.
 */
public class ScrFragHomeDetailTravel extends CZCommonRecyclerViewListFragment {
    private Context                 _context;
    /**
     * Captured in onCreate. It is the context for every dialog, the map-activity intents and the
     * package lookup in appInstalledOrNot, so it is null until onCreate has run.
     */
    private FragmentActivity        _activity;

    /**
     * Parsed from the "params" argument in onCreate and set back to null in onDestroy. It also
     * stays null when parsing fails, and then the row builder does nothing and the list keeps
     * whatever it held before.
     */
    private JSONObject              _travelItemObj = null;

    /**
     * Handler and looper of the background thread started in onCreate. Both are nulled in
     * onDestroy after the looper quits, so a post after destruction has no handler to go to.
     */
    protected Handler               _supportHandler;
    protected Looper                _supportHandlerLooper;

    /**
     * Stays true until the first map-ready callback runs. Later bindings of the infomap row then
     * skip getMapAsync. The flag is only cleared inside the callback, so a rebind before the map
     * is ready requests the map again.
     */
    private boolean                 _isMapFirst = true;

    private GoogleMap _gmap;
    /**
     * Fallback camera target used when a map row has no "lat" key or its lat is exactly 0.0.
     */
    static final LatLng SEOUL = new LatLng(37.56621, 126.9779);




    /**
     * Runs on _supportHandler's background thread. It builds the rows there and leaves the _items
     * rebuild and the adapter refresh to the owner handler.
     */
    public Runnable _task_loadContents = new Runnable() {
        public void run() {
            // Drops any further queued posts of this same runnable, so several triggered resumes
            // in a row collapse into the single run that is already executing.
            _supportHandler.removeCallbacks(_task_loadContents);

            if (null != _travelItemObj) {
                // optString gives "" for an absent key, so each text field below is empty rather
                // than null when the item lacks it.
                String itemid = _travelItemObj.optString("itemid");
                String locality = _travelItemObj.optString("locality");
                String title = _travelItemObj.optString("name");
                String period = _travelItemObj.optString("period");
                String desc = _travelItemObj.optString("description");
                String tel = _travelItemObj.optString("tel");
                String time = _travelItemObj.optString("ophour");
                String cost = _travelItemObj.optString("charge");
                String srcurl = _travelItemObj.optString("srcurl");
                String imageurl = _travelItemObj.optString("imageurl");

                // A missing key gives null, which leaves the key out of the rows (JSON can't hold
                // NaN); the map binding checks has("lat") before using it.
                Double lat = _travelItemObj.has("lat") ? _travelItemObj.optDouble("lat") : null;
                Double lng = _travelItemObj.has("lng") ? _travelItemObj.optDouble("lng") : null;
                String addr = _travelItemObj.optString("addr");

                // Rows are collected in a local list on the support thread and are never written
                // to _items here. The list is final so the runnable posted below can capture it.
                final ArrayList<JSONObject> rows = new ArrayList<>();
                try {
                    JSONObject obj;

                    // Row 1 is the header image with title and locality. objid carries the item's
                    // own itemid for DownloadImageTask, while "itemid" here is the row ordinal,
                    // "1" through "12" down the list.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_locality_on_image)
                            .put("uitype", "view")
                            .put("imageurl", imageurl)
                            .put("locality", locality)
                            .put("title", title)
                            .put("objid", itemid)
                            .put("itemid", "1");
                    rows.add(obj);

                    // Row 2 holds the description text, bound by the comment layout into
                    // commentview.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_comment)
                            .put("uitype", "view")
                            .put("desc", desc)
                            .put("itemid", "2");
                    rows.add(obj);

                    // Row 3 is the map, web-search and share button bar. "desc" holds srcurl,
                    // "title" becomes the web-search keyword, and lat/lng feed the map button,
                    // which treats a missing value as 0.0.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_tripple_btn)
                            .put("addr", addr)
                            .put("lat", lat)
                            .put("lng", lng)
                            .put("desc", srcurl)
                            .put("title", title)
                            .put("uitype", "view")
                            .put("itemid", "3");
                    rows.add(obj);

                    // Rows 4 and 11 are spacer panels. No branch of the binding matches the
                    // padding layout, so nothing is bound on them.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_padding)
                            .put("uitype", "view")
                            .put("itemid", "4");
                    rows.add(obj);

                    // Rows 5 to 10 use resource strings for their titles. getResources is called
                    // here on the support thread, so it needs the fragment to still be attached
                    // when the task runs.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_desc_horizontal)
                            .put("uitype", "view")
                            .put("title", getResources().getString(R.string.homedetail_period))
                            .put("desc", period)
                            .put("icon", "icon_date")
                            .put("itemid", "5");
                    rows.add(obj);

                    // Row 6 sets isaddr, which makes the binding show the navigation button. The
                    // button's geo URI is built from this row's lat, lng and addr.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_desc_horizontal)
                            .put("uitype", "view")
                            .put("isaddr", true)
                            .put("lat", lat)
                            .put("lng", lng)
                            .put("addr", addr)
                            .put("title", getResources().getString(R.string.homedetail_addr))
                            .put("desc", addr)
                            .put("icon", "icon_address")
                            .put("itemid", "6");
                    rows.add(obj);

                    // Row 7 sets iscall. Its desc (the phone number) becomes tappable and leads to
                    // a confirm dialog and a call.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_desc_horizontal_roundbox)
                            .put("uitype", "view")
                            .put("iscall", true)
                            .put("title", getResources().getString(R.string.homedetail_tel))
                            .put("desc", tel)
                            .put("icon", "icon_tel")
                            .put("itemid", "7");
                    rows.add(obj);

                    // Row 8 shows the charge with the cost icon. The icon name is resolved to a
                    // drawable at bind time.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_desc_horizontal)
                            .put("uitype", "view")
                            .put("title", getResources().getString(R.string.homedetail_cost))
                            .put("desc", cost)
                            .put("icon", "icon_cost")
                            .put("itemid", "8");
                    rows.add(obj);

                    // Row 9 shows opening hours in the vertical title/description layout, which
                    // shares its binding branch with the horizontal one.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_desc_vertical)
                            .put("uitype", "view")
                            .put("title", getResources().getString(R.string.homedetail_time))
                            .put("desc", time)
                            .put("icon", "icon_time")
                            .put("itemid", "9");
                    rows.add(obj);

                    // Row 10 sets islink. Its desc (srcurl) becomes tappable and opens externally
                    // after a confirm dialog, or shows a toast when empty.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_desc_horizontal_roundbox)
                            .put("uitype", "view")
                            .put("title", getResources().getString(R.string.homedetail_homepage))
                            .put("desc", srcurl)
                            .put("icon", "icon_url")
                            .put("islink", true)
                            .put("itemid", "10");
                    rows.add(obj);

                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_padding)
                            .put("uitype", "view")
                            .put("itemid", "11");
                    rows.add(obj);

                    // Row 12 is the footer. As with the padding rows, no binding branch handles
                    // it.
                    obj = new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_footer)
                            .put("uitype", "view")
                            .put("itemid", "12");
                    rows.add(obj);

                } catch (JSONException e) {
                    // A failure here leaves only the rows added before it, and the
                    // refresh below still runs.
                    e.printStackTrace();

                }

                // _items and the adapter are only changed on the owner handler, not on this
                // background thread. Clearing and then adding all rows replaces the whole list in
                // that one posted step.
                getOwnerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        _items.clear();
                        _items.addAll(rows);
                        getListAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    };



    /**
     * Written by a link or web-search tap just before its confirm dialog opens, and read by
     * _onClickIntentWeb when the user confirms. If two dialogs are opened in turn, the URL from
     * the last tap wins.
     */
    private String          _selectedItemSrcUrl;


    /*
     * Receives the item data as the JSON string argument "params".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _context = getContext();
        _activity = getActivity();

        // The null check keeps a repeated onCreate from starting a second thread. The thread is a
        // daemon at background priority and lives until onDestroy quits its looper.
        if (null == _supportHandler) {
            HandlerThread handlerThread = new HandlerThread("support_handle_detail_travel", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.setDaemon(true);
            handlerThread.start();
            _supportHandlerLooper = handlerThread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }

        try {
            // Needs non-null arguments that hold "params". If that string is not valid JSON, the
            // exception is printed and _travelItemObj stays null, so the screen shows no rows.
            _travelItemObj = new JSONObject(getArguments().getString("params"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hands this screen's own layout to the base class's four-argument onCreateView, which
        // inflates it.
        return super.onCreateView(inflater, container, R.layout.homefrag_detail_travel, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // Quitting the looper ends the support thread and discards any pending post of
            // _task_loadContents. Nulling both fields stops the same looper from being quit twice.
            if (null != _supportHandlerLooper) {
                _supportHandlerLooper.quit();
                _supportHandlerLooper = null;
                _supportHandler = null;
            }

            if (null != _travelItemObj) {
                _travelItemObj = null;
            }
        } catch (Exception e) {}

        super.onDestroy();
    }

    @Override
    public void onBindContentsOnUIView(View view, final JSONObject itemJobj) {
        // A row without layoutID gives 0. That matches no branch, so the view is left as inflated.
        int currentLayoutId = itemJobj.optInt("layoutID", 0);
        if (currentLayoutId == R.layout.fragpanel_detail_imagepager) {
            // Starts an image download for imageurl into the row's imageview. objid and the two
            // trailing arguments go to DownloadImageTask as given.
            new DownloadImageTask(getActivity(), itemJobj.optString("objid"), (ImageView)view.findViewById(R.id.imageview), true, 1)
                    .execute( itemJobj.optString("imageurl") );

        } else if (currentLayoutId == R.layout.fragpanel_detail_infomain) {
            TextView tvTitle = null;
            TextView tvDesc = null;

            TextView tvLocality = null;
            TextView tvPeriod = null;

            // Each text is set only when the view exists in the layout and the key is present. A
            // missing key keeps the layout's default text, because optString would otherwise write
            // "".
            if (null != (tvTitle = (TextView) view.findViewById(R.id.titleview))
                    && itemJobj.has("title")) {
                tvTitle.setText(itemJobj.optString("title"));
            }

            if (null != (tvDesc = (TextView) view.findViewById(R.id.descview))
                    && itemJobj.has("desc")) {
                tvDesc.setText(itemJobj.optString("desc"));
            }

            if (null != (tvLocality = (TextView) view.findViewById(R.id.localview))
                    && itemJobj.has("locality")) {
                tvLocality.setText(itemJobj.optString("locality"));
            }

            if (null != (tvPeriod = (TextView) view.findViewById(R.id.periodview))
                    && itemJobj.has("period")) {
                tvPeriod.setText(itemJobj.optString("period"));
            }

        } else if (currentLayoutId == R.layout.fragpanel_detail_infolist) {
            TextView tvTitle = null;
            TextView tvDesc = null;

            if (null != (tvTitle = (TextView) view.findViewById(R.id.titleview))
                    && itemJobj.has("title")) {
                    tvTitle.setText(itemJobj.optString("title"));
            }

            if (null != (tvDesc = (TextView) view.findViewById(R.id.descview))
                    && itemJobj.has("desc")) {
                tvDesc.setText(itemJobj.optString("desc"));
            }

            // With enablebtn, the description is underlined and made tappable. Its URL is kept in
            // the view tag so the listener reads it from the tapped view instead of capturing the
            // row.
            if (itemJobj.optBoolean("enablebtn")) {
	            tvDesc.setPaintFlags(tvDesc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	            tvDesc.setTag(itemJobj.optString("desc"));
	            tvDesc.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    String itemSrcUrl = v.getTag().toString();
	                    // An empty tag, from a missing "desc", shows a toast and opens no dialog.
	                    if (null == itemSrcUrl || 0 == itemSrcUrl.length()) {
                            Toast.makeText(getActivity(), "연결된 URL주소가 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

	                    // Stored in the field because the dialog's confirm callback calls
	                    // _onClickIntentWeb, which takes no argument.
	                    _selectedItemSrcUrl = itemSrcUrl;
	                    AlertDialog.Builder builderConfirm = new AlertDialog.Builder(_activity);
	                    builderConfirm.setMessage(getString(R.string.homecard_web_connect_dialog));
	                    builderConfirm.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            _onClickIntentWeb();
	                        }
	                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.cancel();
	                        }
	                    });
	                    AlertDialog dialog = builderConfirm.create();
	                    dialog.show();
	                }
	            });

            }


        } else if (currentLayoutId == R.layout.fragpanel_detail_infomap) {
            TextView addrView = (TextView) view.findViewById(R.id.addrview);
            LinearLayout btn = (LinearLayout) view.findViewById(R.id.navibtn);

            // The address text is set only when both the view and the "addr" key exist.
            if (null != addrView && itemJobj.has("addr")) {
                addrView.setText(itemJobj.optString("addr"));
            }

            if (_isMapFirst) {
                FragmentManager fragmentManager = getChildFragmentManager();
                // The row layout must contain a SupportMapFragment with id mapfrag in this
                // fragment's child manager; the cast and getMapAsync rely on it.
                SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapfrag);

                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        _gmap = googleMap;
                        LatLng geopoint = null;

                        // Only lat is tested, and 0.0 counts as no position. For example, lat 37.5
                        // and lng 127.0 get a car-pin marker there, while lat 0.0 or a missing key
                        // centres on SEOUL with no marker.
                        if (itemJobj.has("lat") && 0.0 != itemJobj.optDouble("lat")) {
                            // Mark the item's location
                            geopoint = new LatLng(itemJobj.optDouble("lat"), itemJobj.optDouble("lng"));
                            _gmap.addMarker(new MarkerOptions()
                                    .position(geopoint)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.icon_parking_pin_car)));

                        } else {
                            geopoint = SEOUL;
                            _gmap.setContentDescription("위치정보가 없습니다.");
                        }

                        // The camera jumps to the point at zoom 10 and then animates in to zoom 15
                        // over 2000 ms.
                        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(geopoint, 10));
                        _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

                        // All gestures are disabled so the embedded map stays fixed inside the
                        // list. A tap instead goes to the click listener below.
                        _gmap.getUiSettings().setAllGesturesEnabled(false);
                        _gmap.getUiSettings().setMapToolbarEnabled(true);   // 지도 확장 버튼 활성화 기능

                        _isMapFirst = false;
                        // The full-screen map activity receives the tapped coordinates, not the
                        // item's stored position.
                        _gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                Intent intent = new Intent(_activity, ScrHomeGoogleMapViewActivity.class);
                                intent.putExtra("lat", latLng.latitude);
                                intent.putExtra("lng", latLng.longitude);

                                startActivity(intent);
                            }
                        });

                    }
                });
            }

            // Builds a geo URI with four decimals, e.g. lat 37.56621, lng 126.9779, addr "A" gives
            // "geo:37.5662,126.9779?q=A"; an item without a position gives "geo:0.0000,0.0000?q=A",
            // a search by the address. The dialog buttons copy this tag.
            btn.setTag(String.format(Locale.US, "geo:%.4f,%.4f?q=%s", itemJobj.optDouble("lat", 0.0), itemJobj.optDouble("lng", 0.0), Uri.encode(itemJobj.optString("addr"))));
            // Shows a chooser dialog with three navigation-app buttons. Each button takes the geo
            // URI from this button's tag.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LayoutInflater inflater = getLayoutInflater(getArguments());
                    // Inflated with a null root because the view is handed to
                    // AlertDialog.Builder.setView.
                    View naviSelectDialog = inflater.inflate(R.layout.homefrag_navi_select_dialog, null);

                    LinearLayout navibtn01 = null;     navibtn01 = ((LinearLayout) naviSelectDialog.findViewById(R.id.navermap));
                    LinearLayout navibtn02 = null;     navibtn02 = ((LinearLayout) naviSelectDialog.findViewById(R.id.tmap));
                    LinearLayout navibtn03 = null;     navibtn03 = ((LinearLayout) naviSelectDialog.findViewById(R.id.inaviair));

                    // The URI is copied onto each chooser button so its own listener can read it
                    // back from the tapped view.
                    navibtn01.setTag(v.getTag());
                    navibtn01.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent;

                            if (appInstalledOrNot("com.nhn.android.nmap")) {
                                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                intent.setPackage("com.nhn.android.nmap");     // 앱 패키지명!
                            } else {    // 설치되어 있지 않으면 플레이스토어로 연결
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.nhn.android.nmap"));
                            }

                            startActivity(intent);
                        }
                    });


                    navibtn02.setTag(v.getTag());
                    navibtn02.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent;

                            // Same choice as above for the second navigation app: the geo URI goes
                            // to it when installed, or its store page opens.
                            if (appInstalledOrNot("com.skt.tmap.ku")) {
                                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                intent.setPackage("com.skt.tmap.ku");     // 앱 패키지명!
                            } else {    // 설치되어 있지 않으면 플레이스토어로 연결
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.skt.tmap.ku"));
                            }

                            startActivity(intent);
                        }
                    });


                    navibtn03.setTag(v.getTag());
                    navibtn03.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent;

                            // Same choice for the third navigation app.
                            if (appInstalledOrNot("com.thinkware.inaviair")) {
                                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                intent.setPackage("com.thinkware.inaviair");     // 앱 패키지명!
                            } else {    // 설치되어 있지 않으면 플레이스토어로 연결
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.thinkware.inaviair"));
                            }

                            startActivity(intent);
                        }
                    });


                    // The dialog has no buttons of its own. It closes by back or outside touch,
                    // and it stays open while a navigation app is launched.
                    AlertDialog.Builder builderMenu = new AlertDialog.Builder(_activity);
                    builderMenu.setView(naviSelectDialog);
                    AlertDialog dialog = builderMenu.create();
                    dialog.show();
                }
            });

        } else if (currentLayoutId == R.layout.fragpanel_detail_category) {
            TextView tvTitle = null;

            if (null != (tvTitle = (TextView) view.findViewById(R.id.titleview))
                    && itemJobj.has("title")) {
                tvTitle.setText(itemJobj.optString("title"));
            }

        } else if (currentLayoutId == R.layout.fragpanel_detail_title_locality_on_image) {
            TextView tvTitle = null;
            TextView tvLocality = null;

            if (null != (tvTitle = (TextView) view.findViewById(R.id.titleview))
                    && itemJobj.has("title")) {
                tvTitle.setText(itemJobj.optString("title"));
            }

            if (null != (tvLocality = (TextView) view.findViewById(R.id.distview))
                    && itemJobj.has("locality")) {
                tvLocality.setText(itemJobj.optString("locality"));
            }

            new DownloadImageTask(getActivity(), itemJobj.optString("objid"), (ImageView)view.findViewById(R.id.imageview), true, 1)
                    .execute( itemJobj.optString("imageurl") );

        } else if (currentLayoutId == R.layout.fragpanel_detail_comment) {
            TextView tvComment = null;

            if (null != (tvComment = (TextView) view.findViewById(R.id.commentview))
                    && itemJobj.has("desc")) {
                tvComment.setText(itemJobj.optString("desc"));
            }

        } else if (currentLayoutId == R.layout.fragpanel_detail_tripple_btn) {
            // Binds the three-button bar from row 3. The layout must contain mapbtn, webbtn and
            // sharebtn.
            LinearLayout gmvbtn = (LinearLayout) view.findViewById(R.id.mapbtn);
            LinearLayout webbtn = (LinearLayout) view.findViewById(R.id.webbtn);
            LinearLayout sharebtn = (LinearLayout) view.findViewById(R.id.sharebtn);

            // lat and lng are captured at bind time (0.0 when absent) in the listener's two
            // parameters and read back through getParam and getParam2. They open the item's
            // position in the full map activity.
            gmvbtn.setOnClickListener(new ExViewOnClickListener2<Double, Double>(itemJobj.optDouble("lat", 0.0), itemJobj.optDouble("lng", 0.0)) {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(_activity, ScrHomeGoogleMapViewActivity.class);

                    intent.putExtra("lat", getParam().doubleValue());
                    intent.putExtra("lng", getParam2().doubleValue());

                    startActivity(intent);
                }
            });

            // The web button is wired only when "title" exists. The title in its tag is the search
            // keyword, and an empty title shows a toast instead of a dialog.
            if (itemJobj.has("title")) {
                webbtn.setTag(itemJobj.optString("title"));
                webbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String keyword = v.getTag().toString();
                        if (null == keyword || 0 == keyword.length()) {
                            Toast.makeText(getActivity(), getString(R.string.homecard_websearch_no_keyword), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The keyword is URL-encoded by AppHelper.urlEncoded and put into a fixed
                        // web-search URL. That URL then goes through the same confirm-and-open
                        // path as the link rows.
                        _selectedItemSrcUrl = "https://search.naver.com/search.naver?where=nexearch&query=" + AppHelper.urlEncoded(keyword) + "&sm=top_hty&fbm=0&ie=utf8";
                        AlertDialog.Builder builderConfirm = new AlertDialog.Builder(_activity);
                        builderConfirm.setMessage(getString(R.string.homecard_websearch_connect_dialog));
                        builderConfirm.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                _onClickIntentWeb();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builderConfirm.create();
                        dialog.show();
                    }
                });
            }

            // Share only shows a toast with the homedetail_ready string.
            sharebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), getString(R.string.homedetail_ready), Toast.LENGTH_LONG).show();
                }
            });


        } else if (currentLayoutId == R.layout.fragpanel_detail_title_desc_horizontal ||
                currentLayoutId == R.layout.fragpanel_detail_title_desc_vertical) {
            // Shared binding for the horizontal and vertical title/description panels, which are
            // rows 5, 6, 8 and 9.
            TextView tvTitle = null;
            TextView tvDesc = null;
            ImageView iconView = null;

            if (null != (tvTitle = (TextView) view.findViewById(R.id.titleview))
                    && itemJobj.has("title")) {
                tvTitle.setText(itemJobj.optString("title"));
            }

            if (null != (tvDesc = (TextView) view.findViewById(R.id.descview))
                    && itemJobj.has("desc")) {
                tvDesc.setText(itemJobj.optString("desc"));
            }

            if (null != (iconView = (ImageView) view.findViewById(R.id.iconview))
                    && itemJobj.has("icon")) {
                String iconSrc = itemJobj.optString("icon");
                // Turns an icon name such as "icon_date" into a drawable id in package
                // "com.miletec.carcloud". getIdentifier returns 0 when no such drawable exists.
                int resId = getResources().getIdentifier(iconSrc, "drawable", "com.miletec.carcloud");
                iconView.setImageResource(resId);
            }

            // Only the address row sets isaddr. It reveals the hidden navibtn and builds the same
            // geo URI and app chooser as the infomap branch.
            if (itemJobj.optBoolean("isaddr"))
            {
                TextView navibtn = (TextView) view.findViewById(R.id.navibtn);
                navibtn.setVisibility(View.VISIBLE);

                // Same format as the infomap button: four decimals with an encoded address. For
                // example, lat 37.56621, lng 126.9779 and addr "A" give
                // "geo:37.5662,126.9779?q=A".
                navibtn.setTag(String.format(Locale.US, "geo:%.4f,%.4f?q=%s", itemJobj.optDouble("lat", 0.0), itemJobj.optDouble("lng", 0.0), Uri.encode(itemJobj.optString("addr"))));
                navibtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Builds a fresh chooser view on every tap. Each of its three buttons
                        // carries the tapped button's geo URI in its tag.
                        LayoutInflater inflater = getLayoutInflater(getArguments());
                        View naviSelectDialog = inflater.inflate(R.layout.homefrag_navi_select_dialog, null);

                        LinearLayout navibtn01 = null;     navibtn01 = ((LinearLayout) naviSelectDialog.findViewById(R.id.navermap));
                        LinearLayout navibtn02 = null;     navibtn02 = ((LinearLayout) naviSelectDialog.findViewById(R.id.tmap));
                        LinearLayout navibtn03 = null;     navibtn03 = ((LinearLayout) naviSelectDialog.findViewById(R.id.inaviair));

                        navibtn01.setTag(v.getTag());
                        navibtn01.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent;

                                // Opens the geo URI in this navigation app when it is installed,
                                // or otherwise its store page, as in the infomap branch.
                                if (appInstalledOrNot("com.nhn.android.nmap")) {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                    intent.setPackage("com.nhn.android.nmap");     // 앱 패키지명!
                                } else {    // 설치되어 있지 않으면 플레이스토어로 연결
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.nhn.android.nmap"));
                                }

                                startActivity(intent);
                            }
                        });


                        navibtn02.setTag(v.getTag());
                        navibtn02.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent;

                                // Second navigation app: the installed app opens the URI,
                                // otherwise its store page opens.
                                if (appInstalledOrNot("com.skt.tmap.ku")) {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                    intent.setPackage("com.skt.tmap.ku");     // 앱 패키지명!
                                } else {    // 설치되어 있지 않으면 플레이스토어로 연결
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.skt.tmap.ku"));
                                }

                                startActivity(intent);
                            }
                        });


                        navibtn03.setTag(v.getTag());
                        navibtn03.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent;

                                // Third navigation app: the installed app opens the URI, otherwise
                                // its store page opens.
                                if (appInstalledOrNot("com.thinkware.inaviair")) {
                                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                    intent.setPackage("com.thinkware.inaviair");     // 앱 패키지명!
                                } else {    // 설치되어 있지 않으면 플레이스토어로 연결
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.thinkware.inaviair"));
                                }

                                startActivity(intent);
                            }
                        });


                        AlertDialog.Builder builderMenu = new AlertDialog.Builder(_activity);
                        builderMenu.setView(naviSelectDialog);
                        AlertDialog dialog = builderMenu.create();
                        dialog.show();
                    }
                });
            }
        } else if (currentLayoutId == R.layout.fragpanel_detail_title_desc_horizontal_roundbox) {
            // Round-box panels are rows 7 and 10. Title, description and icon bind as in the plain
            // panels, and then islink or iscall decides what a tap on the description does.
            TextView tvTitle = null;
            TextView tvDesc = null;
            ImageView iconView = null;

            if (null != (tvTitle = (TextView) view.findViewById(R.id.titleview))
                    && itemJobj.has("title")) {
                tvTitle.setText(itemJobj.optString("title"));
            }

            if (null != (tvDesc = (TextView) view.findViewById(R.id.descview))
                    && itemJobj.has("desc")) {
                tvDesc.setText(itemJobj.optString("desc"));
            }

            if (null != (iconView = (ImageView) view.findViewById(R.id.iconview))
                    && itemJobj.has("icon")) {
                String iconSrc = itemJobj.optString("icon");
                int resId = getResources().getIdentifier(iconSrc, "drawable", "com.miletec.carcloud");
                iconView.setImageResource(resId);
            }

            // For the homepage row, an empty desc, meaning the item had no srcurl, gives a toast.
            // Any other value is stored and opened after confirmation.
            if (itemJobj.optBoolean("islink", false))
            {
	        	tvDesc.setTag(itemJobj.optString("desc"));
	            tvDesc.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    String itemSrcUrl = v.getTag().toString();
	                    if (null == itemSrcUrl || 0 == itemSrcUrl.length()) {
                            Toast.makeText(getActivity(), "연결된 URL주소가 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

	                    _selectedItemSrcUrl = itemSrcUrl;
	                    AlertDialog.Builder builderConfirm = new AlertDialog.Builder(_activity);
	                    builderConfirm.setMessage(getString(R.string.homecard_web_connect_dialog));
	                    builderConfirm.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            _onClickIntentWeb();
	                        }
	                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.cancel();
	                        }
	                    });
	                    AlertDialog dialog = builderConfirm.create();
	                    dialog.show();
	                }
	            });
            }

            // For the phone row, the number travels in the description's tag and is read when the
            // user taps.
            if (itemJobj.optBoolean("iscall", false))
            {
            	tvDesc.setTag(itemJobj.optString("desc"));
                tvDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL needs CALL_PHONE: it is asked for first, as on the
                        // emergency-service list, and the tap stops here until it is granted.
                        if (!AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{Manifest.permission.CALL_PHONE}, _activity, 100)) return;
                        // The number is put into a "tel:" URI unchanged, so it must already be in
                        // a form the dialer accepts.
                        final String phone_num = v.getTag().toString() ;
                        AlertDialog.Builder builderConfirm = new AlertDialog.Builder(_activity);
                        builderConfirm.setMessage(getString(R.string.homecard_call_connect_dialog));
                        builderConfirm.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        	    // ACTION_CALL dials without further user input.
                        	    Intent intent= new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone_num));
                        	    startActivity(intent);
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builderConfirm.create();
                        dialog.show();
                    }
                });
            }
			
        }

    }

    /**
     * Opens whatever URL was last stored in _selectedItemSrcUrl with ACTION_VIEW, letting the
     * system pick the handler. FLAG_ACTIVITY_NEW_TASK starts it in a new task, and getActivity
     * must still be attached when the user confirms.
     */
    private void _onClickIntentWeb() {
        // Open the selected web page externally
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(_selectedItemSrcUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }




    // ---- 네비게이션 설치 관련 함수 start ----
    private boolean appInstalledOrNot(String packagename)
    {
        // Reports an app as installed when the package manager returns its info.
        // NameNotFoundException means the package is absent, and that decides between a direct
        // launch and the store page.
        PackageManager pm = _activity.getPackageManager();
        boolean app_installed;
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }
    // ---- 네비게이션 설치 관련 함수 end ----




    @Override
    public void onResumeWithIServiceInterface(ICruzplusService proxiedBinder, boolean triggered) {
        // The base class gets the resume first. Only a triggered resume posts the row builder, and
        // each one rebuilds all twelve rows from _travelItemObj.
        super.onResumeWithIServiceInterface(proxiedBinder, triggered);

        if (triggered) {
            // Needs onCreate to have created _supportHandler and onDestroy not to have cleared it
            // yet. The load then runs on the support thread and never on the caller's thread.
            this._supportHandler.post(_task_loadContents);
        }

    }
}
