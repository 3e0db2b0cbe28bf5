/*
 * Detail screen for a single place, shown as a list of rows built from the JSON passed in the
 * "params" argument. onCreate() parses that JSON and starts this fragment's own background handler
 * thread. When the base list fragment resumes with the service in service mode, _task_loadContents
 * runs on that thread and builds five row descriptors, each naming a layout by layoutID. It then
 * posts to the owner handler to replace _items and refresh the adapter. onBindContentsOnUIView()
 * fills each row by its layoutID: the title, distance and image, the map and share buttons, and
 * the address and description block with its expand toggle and navigation-app chooser. onDestroy()
 * quits the background looper.
 */
package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.ExViewOnClickListener2;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class ScrFragHomeDetailPlace extends CZCommonRecyclerViewListFragment {

    static final LatLng SEOUL = new LatLng(37.56621, 126.9779);

    /**
     * Cached in onCreate() and used by click handlers to build dialogs, intents and the package
     * lookup.
     */
    private FragmentActivity _activity;
    private Context _context;
    /**
     * Parsed place data; it stays null when parsing fails, and then the load task builds no rows.
     */
    private JSONObject _placeItemObj = null;
    private String _selectedItemSrcUrl;
    /**
     * A single expand state for the fragment, flipped by the show-all button of the description
     * row.
     */
    private boolean _isShowAll = false;
    /**
     * This fragment's own background thread, created in onCreate() and quit in onDestroy();
     * _task_loadContents runs on it.
     */
    protected Handler _supportHandler;
    protected Looper _supportHandlerLooper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        _context = getContext();
        _activity = getActivity();
        // A new HandlerThread starts here the first time onCreate() runs on this instance.
        if(_supportHandler == null) {
            HandlerThread helperHandlerThread = new HandlerThread("support_handle_detail_place", Process.THREAD_PRIORITY_BACKGROUND);
            helperHandlerThread.setDaemon(true);
            helperHandlerThread.start();
            _supportHandlerLooper = helperHandlerThread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
        try {
            // Requires arguments holding "params"; a JSONException only prints and leaves
            // _placeItemObj null.
            _placeItemObj = new JSONObject(getArguments().getString("params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The base list fragment inflates the given detail layout.
        return super.onCreateView(inflater, container, R.layout.homefrag_detail_place, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // The null check skips the teardown when no looper exists; quitting drops any load
            // task still queued.
            if(_supportHandlerLooper != null) {
                _supportHandlerLooper.quit();
                _supportHandlerLooper = null;
                _supportHandler = null;
            }

            if (_placeItemObj != null)
                _placeItemObj = null;
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Runs on the support thread. It builds the rows, then hands the _items rebuild and the adapter
     * refresh to the owner handler.
     */
    public Runnable _task_loadContents = new Runnable() {

        @Override
        public void run() {

            // Drops any queued copy of this same runnable, so several resumes in a row lead to one
            // rebuild from this run.
            _supportHandler.removeCallbacks(this);

            if(_placeItemObj != null) {
                // The opt getters fall back to empty strings and 0.0, so a place without
                // coordinates or distance still produces every row.
                String itemId = _placeItemObj.optString("itemid");
                String locality = _placeItemObj.optString("locality", "");
                String sublocality = _placeItemObj.optString("sublocality", "");
                String title = _placeItemObj.optString("name", "");
                String desc = _placeItemObj.optString("description", "");
                String imgUrl = _placeItemObj.optString("imageurl", "");
                Double lat = _placeItemObj.optDouble("latitude", 0.0);
                Double lng = _placeItemObj.optDouble("longitude", 0.0);
                Double distance = _placeItemObj.optDouble("distance", 0.0);
                String addr = _placeItemObj.optString("address", "");

                // The rows are built on the support thread; the list is final so that the posted
                // runnable can capture it; itemid "1" to "5" numbers the rows in display order.
                final ArrayList<JSONObject> rows = new ArrayList<>();
                try {
                    // objid carries the place id for the image download, and itemid is only the
                    // row's position.
                    rows.add(new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_title_on_image)
                            .put("uitype", "view")
                            .put("distance", distance)
                            .put("title", title)
                            .put("imageurl", imgUrl)
                            .put("objid", itemId)
                            .put("itemid", "1")
                    );
                    rows.add(new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_double_btn)
                            .put("uitype", "view")
                            .put("lat", lat)
                            .put("lng", lng)
                            .put("itemid", "2")
                    );
                    rows.add(new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_dividerline_long)
                            .put("uitype", "view")
                            .put("itemid", "3")
                    );
                    rows.add(new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_address_desc_set)
                            .put("uitype", "view")
                            .put("addr", addr)
                            .put("desc", desc)
                            .put("itemid", "4")
                            .put("lat", lat)
                            .put("lng", lng)
                    );

                    rows.add(new JSONObject()
                            .put("layoutID", R.layout.fragpanel_detail_footer)
                            .put("uitype", "view")
                            .put("itemid", "5")
                    );
                } catch (JSONException e) {
                    // If a put fails, the rows added before it are still posted.
                    e.printStackTrace();
                }

                // _items and the adapter are changed only inside this posted runnable on the owner
                // handler, never directly from the support thread.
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

    @Override
    public void onBindContentsOnUIView(View v, JSONObject jsonObj) {
        // Chooses the binding branch by the row's layoutID; a row without one reads as 0 and
        // matches no branch.
        int layoutId = jsonObj.optInt("layoutID", 0x00);

        if(layoutId == R.layout.fragpanel_detail_title_on_image){
            TextView titleView = (TextView)v.findViewById(R.id.titleview);
            TextView distView = (TextView)v.findViewById(R.id.distview);
            if(titleView != null && jsonObj.has("title"))
                titleView.setText(jsonObj.optString("title"));
            if(distView != null && jsonObj.has("distance")) {
                // The distance was stored as a Double, so optString() returns its text and it is
                // parsed back; for example, 3.46 is formatted as "3.5" with one decimal.
                double d = Double.parseDouble(jsonObj.optString("distance"));
                distView.setText(String.format("현재 위치로부터 반경 %.1fkm 이내", d));
            }
            /**
             * 이미지를 비동기로 다운로드하여 imageview에 표시
             */

            DownloadImageTask downloadImageTask
                    = new DownloadImageTask(getActivity()
                    , jsonObj.optString("objid")
                    , (ImageView)v.findViewById(R.id.imageview)
                    , true
                    , 1);

            // The image loads asynchronously into the row's ImageView, keyed by the place id
            // passed as objid.
            downloadImageTask.execute(jsonObj.optString("imageurl"));

        } else if(layoutId == R.layout.fragpanel_detail_double_btn) {
            LinearLayout mapBtn = (LinearLayout)v.findViewById(R.id.mapbtn);
            LinearLayout shareBtn = (LinearLayout)v.findViewById(R.id.sharebtn);
            // Latitude and longitude are captured into the listener when the row is bound, with 0
            // for missing values, and are passed as extras to the map activity.
            mapBtn.setOnClickListener(new ExViewOnClickListener2<Double, Double>(jsonObj.optDouble("lat", 0), jsonObj.optDouble("lng", 0)) {
                @Override
                public void onClick(View v) {
                    Intent mapIntent = new Intent(_activity, ScrHomeGoogleMapViewActivity.class);
                    mapIntent.putExtra("lat", getParam().doubleValue());
                    mapIntent.putExtra("lng", getParam2().doubleValue());
                    startActivity(mapIntent);
                }
            });
            // Sharing only shows the homedetail_ready message, with a confirm button that cancels
            // the dialog.
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder _alertBuilder = new AlertDialog.Builder(_activity);
                    _alertBuilder.setMessage(getString(R.string.homedetail_ready))
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    _alertBuilder.create().show();
                }
            });
        } else if(layoutId == R.layout.fragpanel_detail_address_desc_set) {
            TextView addrView = (TextView)v.findViewById(R.id.addrview);
            TextView descView = (TextView)v.findViewById(R.id.descview);
            TextView showAllBtn = (TextView)v.findViewById(R.id.showallview);
            TextView naviBtn = (TextView)v.findViewById(R.id.navibtn);


            if(descView != null) {
                // An empty description shows the homedetail_no_desc text in the normal text
                // colour; the address below is handled the same way.
                if(jsonObj.optString("desc") == null || jsonObj.optString("desc").length() == 0) {
                    descView.setText(getString(R.string.homedetail_no_desc));
                    descView.setTextColor(getResources().getColor(R.color.default_textcolor_normal));
                }
                else
                    descView.setText(jsonObj.optString("desc"));
            }
            if(addrView != null) {
                if(jsonObj.optString("addr") == null || jsonObj.optString("addr").length() == 0) {
                    addrView.setText(R.string.noaddress);
                    addrView.setTextColor(getResources().getColor(R.color.default_textcolor_normal));
                }
                else
                    addrView.setText(jsonObj.optString("addr"));
            }

            // The line count is known only after layout, so the check waits for a global layout
            // pass and then unregisters itself to run once; for example, a 2-line description
            // hides the show-all button and a 3-line one shows it.
            descView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            int lineCnt = descView.getLineCount();
                            if(lineCnt < 3) {
                                // 더보기 버튼 숨김
                                showAllBtn.setVisibility(View.GONE);
                            } else {
                                // 더보기 버튼 보여줌
                                showAllBtn.setVisibility(View.VISIBLE);
                            }

                            descView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );

            if(showAllBtn != null) {
                // The tag hands the description view to the click handler, which reads it back
                // from the clicked view.
                showAllBtn.setTag(descView);
                showAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView)v.getTag();
                        // When expanded, it collapses to 3 lines and shows the homedetail_show_all
                        // label; otherwise it lifts the line limit and shows the
                        // homedetail_show_summary label.
                        if(_isShowAll) {
                            // 더 보기 버튼을 재설정
                            ((TextView)v).setText(getString(R.string.homedetail_show_all));
                            tv.setMaxLines(3);
                        } else {
                            ((TextView)v).setText(getString(R.string.homedetail_show_summary));
                            tv.setMaxLines(Integer.MAX_VALUE);
                        }
                        _isShowAll = !_isShowAll;
                    }
                });
            }

            // Locale.US keeps '.' as the decimal mark in the geo URI, and coordinates get 4
            // decimals (37.123456 becomes 37.1235); the address is percent-encoded into the q
            // parameter.
            naviBtn.setTag(String.format(Locale.US, "geo:%.4f,%.4f?q=%s",jsonObj.optDouble("lat"),jsonObj.optDouble("lng"),Uri.encode(jsonObj.optString("addr"))));
            naviBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser view is inflated anew on each click; the three options each
                    // receive the same geo URI through their tags.
                    LayoutInflater inflater = getLayoutInflater(getArguments());
                    View singleDialogView = inflater.inflate(R.layout.homefrag_navi_select_dialog, null);
                    LinearLayout naverMap = (LinearLayout)singleDialogView.findViewById(R.id.navermap);
                    LinearLayout tmap = (LinearLayout)singleDialogView.findViewById(R.id.tmap);
                    LinearLayout inaviAir = (LinearLayout)singleDialogView.findViewById(R.id.inaviair);
                    naverMap.setTag(v.getTag());
                    naverMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // If the target package is installed, the geo URI is opened in that
                            // app only; otherwise its store page is opened. The other two options
                            // follow the same pattern with their own packages.
                            if(appInstalledOrNot("com.nhn.android.nmap")) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                intent.setPackage("com.nhn.android.nmap");
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.nmap"));
                            }
                            startActivity(intent);
                        }
                    });

                    tmap.setTag(v.getTag());

                    tmap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            if(appInstalledOrNot("com.skt.tmap.ku")) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                intent.setPackage("com.skt.tmap.ku");
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skt.tmap.ku"));
                            }
                            startActivity(intent);
                        }
                    });

                    inaviAir.setTag(v.getTag());
                    inaviAir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            if(appInstalledOrNot("com.thinkware.inaviair")) {
                                //inaviair 실행시 필요한 intent
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                intent.setPackage("com.thinkware.inaviair");
                            } else {
                                //inaviair 설치시 필요한 intent
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.thinkware.inaviair"));
                            }
                            startActivity(intent);
                        }
                    });

                    AlertDialog.Builder _alertBuilder = new AlertDialog.Builder(_activity);
                    _alertBuilder.setView(singleDialogView);
                    AlertDialog myDialog = _alertBuilder.create();
                    myDialog.show();
                }
            });
        }
    }

    private void _onClickIntentWeb() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(_selectedItemSrcUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    //다른 앱이 설치되어 있는지 확인하는 부분

    private boolean appInstalledOrNot(String packageName){
        // getPackageInfo() throws NameNotFoundException for a package that cannot be found, and
        // that case is reported as not installed.
        PackageManager pm = _activity.getPackageManager();
        boolean app_installed = false;
        try{
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch(PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onResumeWithIServiceInterface(ICruzplusService iService, boolean isServiceMode) {
        super.onResumeWithIServiceInterface(iService, isServiceMode);

        // Contents are loaded only in service mode; in other modes no rows are built on resume.
        if(isServiceMode == true) {
            _supportHandler.post(_task_loadContents);
        }
    }
}
