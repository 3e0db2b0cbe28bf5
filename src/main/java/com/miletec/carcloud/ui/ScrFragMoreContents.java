/*
 * Shows a scrollable "more contents" menu whose rows are built from in-code sections and can be
 * topped by a server-supplied banner. The first onResumeOnCZRemote reads the session and vehicle
 * properties from the remote service, builds the rows with setupTestData, refreshes the adapter,
 * and posts a banner job to a background handler. That job fetches banner infos, picks one at
 * random, caches its image in the app files directory and, on the UI thread, inserts a banner row
 * at the top. The adapter places a header at position 0 and a footer at the last position around
 * the flattened _data rows. A click on a row starts an activity chosen by the row's "type".
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.ScrFragContainerActivity;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.HttpLib;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 추가기능 화면
 */
public class ScrFragMoreContents extends CZCommonSingleScrFragment implements ReclickListener  {

    /**
     * Fixed to false, so PUBLISH_BANNER below evaluates to true.
     */
    public static final  boolean SHOW_NOT_PUBLISHED_ARTICLE = false;
    private static boolean _trace = false;
    private View _rootView;
    /**
     * Read from CZApplication in onCreate, so the host application must be a CZApplication or the
     * cast fails.
     */
    boolean _readonlyMode = false;
    /**
     * Guards the one-time load in onResumeOnCZRemote, and becomes true only when every property
     * read there succeeds.
     */
    boolean _initDataLoaded = false;
    /**
     * Flattened rows the adapter shows, where adapter position p maps to _data.get(p - 1). It is
     * nulled in onDestroy, which the banner job checks before inserting.
     */
    private ArrayList<JSONObject> _data = null;
    /**
     * Section objects, each with "sectionid", "title" and an "items" array, from which _data is
     * flattened.
     */
    private ArrayList<JSONObject> _srcData = null;
    private String _vehicleName;

    private String _vehicleid;
    /**
     * URL-encoded form of _vmsusersession, set in onResumeOnCZRemote.
     */
    private String _urlEncodedSessionID;
    private String _vmsusersession;
    /**
     * Read from the "geniesession" user property, with the "usersession" value passed as the
     * fallback argument.
     */
    private String _geniesessionID;
    /**
     * Parsed as an int from the vehicle "fueltype" property, and read only when a vehicle id
     * exists.
     */
    private int _fueltype;
    /**
     * Background handler that runs the banner download off the UI thread. It is created in
     * onCreate and released in onDestroy.
     */
    private Handler _supportHandler;
    /**
     * Written on the handler thread once the banner image decodes, drawn by the banner row, and
     * recycled in onDestroy.
     */
    Bitmap _bannerBitmap;
    /**
     * Banner list from the server, kept so a repeated banner job skips the fetch once it is
     * non-null.
     */
    JSONArray _bannerInfos;
    /**
     * Evaluates to true, so the banner job runs and setupTestData adds the store row.
     */
    private static final boolean PUBLISH_BANNER = true && !SHOW_NOT_PUBLISHED_ARTICLE;

    /**
     * Creates the handler and empty lists before any view or service callback uses them, and
     * resets the load flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_secondary);
        _supportHandler = ThreadHelper.createSupportHandler();
        _data = new ArrayList<>();
        _srcData =  new ArrayList<>();
        _initDataLoaded = false;
        _readonlyMode = ((CZApplication)getActivity().getApplication()).isAppReadonlyMode();
    }

    @Override
    public void onDestroy() {
        // Checking _data alone is enough because both lists are set and nulled together. The null
        // check makes a second call harmless.
        if (_data != null) {
            _data.clear();
            _srcData.clear();
            _data = null;
            _srcData = null;
        }
        _rootView = null;
        // Recycles the banner bitmap to free its pixels at once, and nulls it so nothing draws the
        // recycled bitmap.
        if (_bannerBitmap != null) {
            _bannerBitmap.recycle();
            _bannerBitmap = null;
        }
        // Releases the handler before super.onDestroy, after which a posted banner job finds _data
        // null and skips its insert.
        if (_supportHandler != null) {
            ThreadHelper.destorySupportHandler(_supportHandler);
            _supportHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.scr_newmain_frag_morecontents,container, false);
        // Passes the part of TAG after its last dot, so a dotted name "x.y.Z" gives "Z".
        AppHelper.attachDbgNameTag(getActivity(), _rootView, TAG.substring(TAG.lastIndexOf('.')+1));
        RecyclerView listView = _rootView.findViewById(R.id.recyclerView);
        listView.setAdapter(_listAdapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        return _rootView;
    }

    /**
     * Runs the load only until it succeeds once. If any read throws, the flag stays false and the
     * next resume rebuilds the rows and posts the banner job again.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);
        if (!_initDataLoaded) {
            try {
                // The "usersession" value is both URL-encoded below and passed to the banner fetch
                // and to setupTestData.
                _vmsusersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);
                _urlEncodedSessionID = AppHelper.urlEncoded(_vmsusersession);
                _vehicleid = service.getSyncedServerStringProperty("vehicle", "vehicleid");
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null));
                // Without a vehicle id, the vehicle name and fuel type keep their previous values.
                if (_vehicleid != null) {
                    _vehicleName = service.getSyncedServerProperty("vehicle", "vehiclename");
                    // Integer.parseInt throws on a missing or non-numeric value. The catch below
                    // then skips setting _initDataLoaded.
                    _fueltype = Integer.parseInt(service.getSyncedServerProperty("vehicle", "fueltype"));
                }
                _initDataLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a failed read, so the menu always appears, possibly built from null
            // session values.
            setupTestData();
            _listAdapter.notifyDataSetChanged();
            // With PUBLISH_BANNER true, the banner work runs after the rows are built, so the
            // banner row lands above the first section header.
            if (PUBLISH_BANNER) {
                /******************************
                 * 배너작업
                 * 스레드로 인터넷에서 정보를 읽어온다음, 서버에서 읽은 내용으로 배너이미지를 로컬에 다운로드하고,
                 * 배너정보 패러매터를 구성한다.
                 ******************************/
                AppHelper.safePostRunOnHandler(_supportHandler, () -> {
                    try {
                        // Fetched only while null, with the literal "p2" passed as the last
                        // argument.
                        if (_bannerInfos == null)
                            _bannerInfos = CarCloudAppSupporter.readBannerInfosFromServer(getActivity(), _vmsusersession, _vehicleid, "p2");
                        if (_bannerInfos != null && _bannerInfos.length() > 0) {
                            Log.e(TAG, _bannerInfos.toString(4));
                            Random rand = new Random();
                            // nextInt(n) yields 0..n-1, so with 3 banners each of index 0, 1 and 2
                            // can be picked.
                            int pickedIdx = rand.nextInt(_bannerInfos.length());
                            JSONObject bannerInfo = _bannerInfos.optJSONObject(pickedIdx);
                            // An id that is absent becomes "unknown", which also names the cached
                            // image file.
                            String bannerID = bannerInfo.optString("id", "unknown");
                            String imgUrl = bannerInfo.optString("imgUrl");
                            String goUrl = bannerInfo.optString("goUrl");
                            String title = bannerInfo.optString("title");
                            String ext = null;
                            // The file extension comes from the text after the last dot of the last
                            // path segment of imgUrl. ".../ad.png" gives "png", and a segment with no
                            // dot after index 0 falls back to "jpg".
                            String imgPath = Uri.parse(imgUrl).getLastPathSegment();
                            if (imgPath != null && imgPath.lastIndexOf(".") > 0)
                                ext = imgPath.substring(imgPath.lastIndexOf(".") + 1);
                            if (ext == null)
                                ext = "jpg";
                            // The file is named from the id and extension, so id "7" with "png"
                            // gives "7.png" in the app files directory.
                            File bannerImageFile = new File(getContext().getFilesDir(), String.format("%s.%s", bannerID, ext));
                            // The download happens only when no cached file exists, so an image
                            // with an id seen before is reused without a new request.
                            if (!bannerImageFile.exists()) {
                                HttpLib.simpleFileDownloadFromWeb(getActivity(), imgUrl, bannerImageFile);
                            }
                            // If the download left no file, the bitmap stays null and no banner
                            // row is added.
                            if (bannerImageFile.exists())
                                _bannerBitmap = BitmapFactory.decodeFile(bannerImageFile.getPath());
                            if (_bannerBitmap != null) {
                                // Marked "item_banner" so getItemViewType maps it to
                                // VIEWTYPE_ITEM_BANNER. Its params carry the imgUrl, goUrl and
                                // title read by the banner click.
                                JSONObject bannerRow = new JSONObject().put("title", "배너").put("subidx", 99).put("itemviewtype", "item_banner").put("params", new JSONObject().put("imgUrl", imgUrl).put("goUrl", goUrl).put("title", title));
                                // The row is added and the adapter notified on the UI thread, and
                                // the null checks cover the case where they are gone by then.
                                AppHelper.safeRunOnUiThread(getActivity(), ()->{
                                    if (_data != null)
                                        _data.add(0, bannerRow);
                                    if (_listAdapter != null)
                                        _listAdapter.notifyDataSetChanged();
                                });

                            }
                        }
                    } catch (Exception ex) {
                        // Any JSON or I/O failure in the job only logs, and the menu stays without
                        // a banner.
                        ex.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * A reclick from ReclickListener has no effect on this screen.
     */
    @Override
    public void onReclicked() {

    }

    /**
     * Rebuilds the menu as two sections ("내차관리" and "기타") and flattens them into _data as
     * category_header, item rows and category_footer. It is called from onResumeOnCZRemote before
     * the adapter refresh.
     */
    private void setupTestData() {
        try {
            // Clearing both lists first keeps repeated calls from duplicating rows.
            _srcData.clear();
            _data.clear();
            // Encoded here rather than taken from _urlEncodedSessionID, so the URLs use the
            // current _vmsusersession.
            String urlEncodedSessionID = AppHelper.urlEncoded(_vmsusersession);
            String urlEncodedVehicleID = AppHelper.urlEncoded(_vehicleid);
            JSONArray items1 = new JSONArray();

            // A "web" row opens its URL in the viewer with sitectl false, and passes the session
            // and vehicle id as query parameters.
            items1.put(new JSONObject().put("title", "차대번호(VIN)").put("type", "web").put("url", String.format("https://%s/vms/g/queryVin.jsp?dsessionid=%s&vehicleid=%s", "vms.example", urlEncodedSessionID, urlEncodedVehicleID)));
            if (PUBLISH_BANNER) {
                // A "site" row opens with sitectl true, and its "hite_site_title" flag makes the
                // click pass an empty title.
                items1.put(new JSONObject().put("title", "제휴스토어").put("hite_site_title", true).put("type", "site").put("url", String.format("https://shop.example/category/main")));
            }
            // A "local" row names an activity class that the click loads by Class.forName.
            items1.put(new JSONObject().put("title", "부품관리").put("type", "local").put("class", "com.miletec.carcloud.fp.ScrMgmtInstrumentV2Activity"));
            _srcData.add(new JSONObject().put("sectionid", "1").put("title", "내차관리").put("items", items1));
            JSONArray items2 = new JSONArray();


            items2.put(new JSONObject().put("title", "긴급출동 연락처").put("type", "web").put("url", String.format("https://%s/vms/g/emergencyCall.jsp?dsessionid=%s", "vms.example",urlEncodedSessionID)));
            items2.put(new JSONObject().put("title", "제조사 고객센터").put("type", "web").put("url", String.format("https://%s/vms/g/serviceCenter.jsp?dsessionid=%s&vehicleid=%s", "vms.example",urlEncodedSessionID, urlEncodedVehicleID)));
            items2.put(new JSONObject().put("title", "인근정비소검색").put("type", "web").put("url", String.format("https://%s/vms/g/repairShops.jsp?dsessionid=%s", "vms.example",urlEncodedSessionID)));

            _srcData.add(new JSONObject().put("sectionid", "2").put("title", "기타").put("items", items2));

            // With the banner row added to the store row, section 1 gives 5 rows (header, 3 items,
            // footer) and section 2 gives 5, so _data holds 10.
            for (int ii = 0; ii < _srcData.size(); ii++) {
                JSONObject section = _srcData.get(ii);
                _data.add(new JSONObject().put("title", section.optString("title", null)).put("itemviewtype", "category_header"));
                JSONArray sectionItems = section.optJSONArray("items");
                for (int jj = 0; sectionItems != null && jj < sectionItems.length(); jj++) {
                    JSONObject aItem = sectionItems.optJSONObject(jj);
                    // Each item row keeps its position in its section as subidx. Its "params" is
                    // the item object itself, so the click reads type, url and class directly from
                    // it. Rows without "itemviewtype" default to "item".
                    _data.add(new JSONObject().put("title", aItem.optString("title", null)).put("subidx", jj).put("itemviewtype", aItem.optString("itemviewtype", "item")).put("params", aItem));
                }
                _data.add(new JSONObject().put("title", section.optString("title", null)).put("itemviewtype", "category_footer"));
            }
        } catch (JSONException e) {
            // A JSON failure stops the build partway, and whatever rows were added by then stay in
            // _data.
            e.printStackTrace();
        }
    }

    /**
     * Adapter over _data plus two fixed rows: position 0 is the header and position _data.size()+1
     * is the footer.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private final int VIEWTYPE_HEADER = 0;
        private final int VIEWTYPE_FOOTER = 1;
        private final int VIEWTYPE_CATEGORY_HEADER = 2;
        private final int VIEWTYPE_CATEGORY_FOOTER = 3;
        private final int VIEWTYPE_ITEM = 4;
        private final int VIEWTYPE_ITEM_BANNER = 5;
        // Used for any "itemviewtype" string not matched in getItemViewType. onCreateViewHolder
        // gives it the plain row layout.
        private final int VIEWTYPE_ITEM_DUMMY = 0xff;

        /**
         * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
         * an item.
         * <p>
         * This new ViewHolder should be constructed with a new View that can represent the items
         * of the given type. You can either create a new View manually or inflate it from an XML
         * layout file.
         * <p>
         * The new ViewHolder will be used to display items of the adapter using
         * {@link #onBindViewHolder(ViewHolder, int, List)}. Since it will be re-used to display
         * different items in the data set, it is a good idea to cache references to sub views of
         * the View to avoid unnecessary {@link View#findViewById(int)} calls.
         *
         * @param parent   The ViewGroup into which the new View will be added after it is bound to
         *                 an adapter position.
         * @param viewType The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         * @see #getItemViewType(int)
         * @see #onBindViewHolder(ViewHolder, int)
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder result = null;
            // Each holder is an anonymous ViewHolder with no cached subviews, so binding looks up
            // child views each time.
            switch (viewType) {
                case VIEWTYPE_HEADER: {
                    // When the root layout already has a leftheader_layout, an empty View stands
                    // in for the header row. onBindViewHolder then hides it and binds the root's
                    // header instead.
                    View view = _rootView.findViewById(R.id.leftheader_layout) != null ? new View(getContext()) :  inflater.inflate(R.layout.morecontents_listitem_header, parent, false);
                    result = new RecyclerView.ViewHolder(view) {

                    };
                }; break;
                case  VIEWTYPE_FOOTER: {
                    View view = inflater.inflate(R.layout.morecontents_listitem_footer, parent, false);
                    result =  new RecyclerView.ViewHolder(view) {

                    };
                }; break;
                case VIEWTYPE_CATEGORY_HEADER: {
                    View view = inflater.inflate(R.layout.morecontents_listitem_category_header, parent, false);
                    result = new RecyclerView.ViewHolder(view) {

                    };
                } break;
                case VIEWTYPE_CATEGORY_FOOTER: {
                    View view = inflater.inflate(R.layout.morecontents_listitem_category_footer, parent, false);
                    result = new RecyclerView.ViewHolder(view) {

                    };
                } break;
                case VIEWTYPE_ITEM_BANNER: {
                    View view = inflater.inflate(R.layout.morecontents_listitem_row_banner, parent, false);
                    result = new RecyclerView.ViewHolder(view) {

                    };
                } break;
                // Default falls through into VIEWTYPE_ITEM, so VIEWTYPE_ITEM_DUMMY and any other
                // unknown type get the row layout and its click listener.
                default:
                case VIEWTYPE_ITEM: {
                    View view = inflater.inflate(R.layout.morecontents_listitem_row, parent, false);
                    result = new RecyclerView.ViewHolder(view) {

                    };
                    // Set once per holder at creation, so it reads the bound item from the view
                    // tag that onBindViewHolder sets. A recycled holder therefore acts on its
                    // current row.
                    view.setOnClickListener(new View.OnClickListener() {
                        /**
                         * Called when a view has been clicked.
                         *
                         * @param view The view that was clicked.
                         */
                        @Override
                        public void onClick(View view) {
                            JSONObject tag = (JSONObject)view.getTag();
                            if (tag != null) {
                                // Only rows tagged "item" act. Dummy rows are tagged with another
                                // itemviewtype and do nothing. Banner rows use their own layout
                                // and never reach this listener.
                                if (tag.optString("itemviewtype").equals("item")) {
                                    JSONObject params = tag.optJSONObject("params");
                                    String type = params.optString("type");
                                    // Loads the named class by reflection. An unknown name shows a
                                    // toast with the exception message instead of starting
                                    // anything.
                                    if (type.equals("local")) {
                                        String className = params.optString("class");
                                        Class klass;
                                        try {
                                            klass = Class.forName(className);
                                            Intent intent = new Intent(getActivity(), klass);
                                            if (params.has("params"))
                                                intent.putExtra("params", params.optJSONObject("params").toString());
                                            startActivity(intent);
                                        } catch (ClassNotFoundException classNotFoundException) {
                                            classNotFoundException.printStackTrace();
                                            Toast.makeText(getContext(), "에러:" + classNotFoundException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    } else if (type.equals("local_fragment")) {
                                        String fragmentName = params.optString("class");
                                        Intent intent = new Intent(getActivity(), ScrFragContainerActivity.class);

                                        try {
                                            intent.putExtra("params", new JSONObject().put("fragmentname", params.optString("class")).put("layoutID", params.optInt("layoutID", R.layout.default_scr_fragcontainer_activity)).put("title", params.optString("title")).put("params", params.optJSONObject("params")).toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Starts even if building the JSON threw, in which case
                                        // the intent carries no "params" extra.
                                        startActivity(intent);
                                    } else if (type.equals("web")) {
                                        String url = params.optString("url");
                                        Class klass;
                                        try {
                                            klass = Class.forName("com.miletec.carcloud.ui.ScrMoreContentsViewerActivity");
                                            Intent intent = new Intent(getActivity(), klass);
                                            intent.putExtra("title", params.optString("title"));
                                            intent.putExtra("url", params.optString("url"));
                                            intent.putExtra("sitectl", false);
                                            startActivity(intent);
                                        } catch (ClassNotFoundException classNotFoundException) {
                                            classNotFoundException.printStackTrace();
                                            Toast.makeText(getContext(), "에러:" + classNotFoundException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }

                                    } else if (type.equals("site")) {
                                        Class klass;
                                        try {
                                            klass = Class.forName("com.miletec.carcloud.ui.ScrMoreContentsViewerActivity");
                                            Intent intent = new Intent(getActivity(), klass);
                                            intent.putExtra("title", params.optBoolean("hite_site_title", false) ? "" : params.optString("title"));
                                            intent.putExtra("url", params.optString("url"));
                                            intent.putExtra("sitectl",true);
                                            startActivity(intent);
                                        } catch (ClassNotFoundException classNotFoundException) {
                                            classNotFoundException.printStackTrace();
                                            Toast.makeText(getContext(), "에러:" + classNotFoundException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            Log.e(TAG, tag.toString());
                        }
                    });
                } break;
            }
            return result;
        }
        // Fills the header, either the root's leftheader_layout or the inflated header row. It
        // wires four buttons that each start an activity loaded by class name.
        public void onBindListHeader(View view) {
            TextView textView = view.findViewById(R.id.tv_btn);
            textView.setText(String.format("더보기"));
            // A null tag keeps the header out of row click handling.
            view.setTag(null);
            view.findViewById(R.id.btnNotice).setOnClickListener(clickedView -> {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.ui.ScrBoardNoticeActivity"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            });
            view.findViewById(R.id.btnFAQ).setOnClickListener(clickedView -> {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.ui.ScrMoreContentsViewerActivity"));
                    intent.putExtra("title","사용방법");
                    // The FAQ button opens a fixed article page in the viewer, with the account
                    // name URL-encoded.
                    intent.putExtra("url", String.format("https://%s/vms/g/sesatArticleContentView.jsp?accountsid=%s&articlesid=%s", "vms.example",AppHelper.urlEncoded("com.miletec.genie"), "d61b736a8e3f11ec8214fa163e30e7b7"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            });
            view.findViewById(R.id.btnSmartConnect).setOnClickListener(clickedView -> {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrFragContainerActivity"));
                    // Opens the smart-connect fragment through ScrFragContainerActivity. A JSON or
                    // class-lookup failure is caught here and shown in an alert.
                    intent.putExtra("params",new JSONObject().put("layoutID",R.layout.default_scr_fragcontainer_activity).put("title",getString(R.string.sptactivity_title_smartconn)).put("fragmentname","com.miletec.carcloud.fp.ScrFragSmartConnect").toString());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.showSafeAlertDialog(getActivity(),"Error","Can't find ScrFragContainerActivity(ScrFragSmartConnect)");
                }
            });
            view.findViewById(R.id.btnConfig).setOnClickListener(clickedView -> {
                try {
                    Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrConfigActivity"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            });

        }
        /**
         * Called by RecyclerView to display the data at the specified position. This method should
         * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
         * position.
         * <p>
         * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
         * again if the position of the item changes in the data set unless the item itself is
         * invalidated or the new position cannot be determined. For this reason, you should only
         * use the <code>position</code> parameter while acquiring the related data item inside
         * this method and should not keep a copy of it. If you need the position of an item later
         * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
         * have the updated adapter position.
         *
         * @param holder   The ViewHolder which should be updated to represent the contents of the
         *                 item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Resolves the type by the same position rules as getItemViewType.
            int viewType = getItemViewType(position);
            View view =holder.itemView;
            if (viewType ==  VIEWTYPE_HEADER) {
                // Header content is bound to the root's own header view when one exists, and the
                // placeholder row is hidden.
                View headerView = _rootView.findViewById(R.id.leftheader_layout);
                if (headerView != null){
                    view.setVisibility(View.GONE);
                    view = headerView;
                }
                View v = view;
                onBindListHeader(v);
            } else if (viewType == VIEWTYPE_FOOTER) {
                // Footer rows carry a null tag and show only their inflated layout.
                view.setTag(null);
            } else {
                // Data rows sit one place after their index because the header takes position 0,
                // so position 1 reads _data.get(0).
                JSONObject item = _data.get(position - 1);
                // The tag is what the row click listener reads to dispatch.
                view.setTag(item);
                switch (viewType ) {
                    case VIEWTYPE_ITEM_BANNER: {
                        ImageView bannerView = view.findViewById(R.id.img_banner);
                        if (bannerView != null) {
                            // Shows the shared decoded banner bitmap. The click opens the banner's
                            // goUrl in the viewer with sitectl true and the banner title.
                            bannerView.setImageBitmap(_bannerBitmap);
                            JSONObject params = item.optJSONObject("params");
                            bannerView.setOnClickListener(clickedview -> {
                                Intent intent = new Intent(getActivity(), ScrMoreContentsViewerActivity.class);
                                intent.putExtra("title", params.optString("title"));
                                intent.putExtra("url", params.optString("goUrl"));
                                intent.putExtra("sitectl", true);
                                startActivity(intent);
                            });
                        }
                    }; break;
                    case VIEWTYPE_CATEGORY_HEADER: {
                        TextView textView = view.findViewById(R.id.tv_btn);
                        // Shows the section title. Category footers carry nothing to bind.
                        textView.setText(item.optString("title"));
                    }; break;
                    case VIEWTYPE_CATEGORY_FOOTER: {
                        // NOOP
                    }; break;
                    case VIEWTYPE_ITEM: {
                        TextView textView = view.findViewById(R.id.tv_btn);
                        if (textView != null)
                            textView.setText(item.optString("title"));
                    }; break;
                    default:
                        // Dummy rows end here with a warning, after their tag has been set, so
                        // they still show the row layout.
                        Log.e(TAG, String.format("warning!! unknown viewtype:%d", viewType));
                        break;
                }
            }

        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            // Ten flattened rows give a count of 12, and a banner row makes it 13.
            return _data.size() + 2 ;  // header + footer
        }

        /**
         * Return the view type of the item at <code>position</code> for the purposes
         * of view recycling.
         *
         * <p>The default implementation of this method returns 0, making the assumption of
         * a single view type for the adapter. Unlike ListView adapters, types need not
         * be contiguous. Consider using id resources to uniquely identify item view types.
         *
         * @param position position to query
         * @return integer value identifying the type of the view needed to represent the item at
         * <code>position</code>. Type codes need not be contiguous.
         */
        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header and position _data.size()+1 the footer, both checked
            // before indexing _data.
            if (position == 0)
                return VIEWTYPE_HEADER;
            if (position == (_data.size() + 1))
                return VIEWTYPE_FOOTER;

            // Rows without "itemviewtype" read as "none" and fall to VIEWTYPE_ITEM_DUMMY.
            JSONObject item = _data.get(position - 1);
            String viewtypestr = item.optString("itemviewtype", "none");
            int retval = VIEWTYPE_ITEM;
            switch (viewtypestr) {
                case  "item":
                    retval = VIEWTYPE_ITEM;
                    break;
                case "category_header":
                    retval = VIEWTYPE_CATEGORY_HEADER;
                    break;
                case "category_footer":
                    retval = VIEWTYPE_CATEGORY_FOOTER;
                    break;
                case "item_banner":
                    retval = VIEWTYPE_ITEM_BANNER;
                    break;
                default:
                    retval = VIEWTYPE_ITEM_DUMMY;
                    break;
            }
            return retval;
        }
    };
}
