/*
 * A home-screen card fragment that shows travel items in a single-row RecyclerView, with an
 * optional month header for the card layout. onCreate reads the "params" JSON argument to choose a
 * view type (card, space or default) and the layout, item counts, spacing and adapter item type
 * that belong to it, then fills the list with placeholder rows. When contents arrive, it either
 * posts LoadTravelHeaderTask and LoadLifeItemTask to query the server itself (self_rendering, the
 * default), or takes "header" and "items" from the given object and refreshes the header and
 * adapter directly. Binding fills each card; the row at position _showCount - 1 becomes a "view
 * more" entry, and other rows open a detail screen and post ItemCountUpdateTask for the clicked
 * item.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.DownloadImageTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardTravel2 extends ScrFragHomeCardDependOnWeb implements CommonRecyclerAdapterInterface{

    private String TAG = getClass().getSimpleName();

    private Context _context;
    private Activity _activity;

    /**
     * Command for the header query; unlike QUERY_CMD and UPDATE_CMD it is declared here, not
     * inherited.
     */
    private String QUERY_HEADER_CMD;

    private String _title;
    private String _viewRole;
    // 0: default, 1: card, 2: space
    private int _viewType;

    private int _viewLayoutID;

    private View _contentsView;
    private LinearLayout _headerLayout;
    private TextView _headerTitle;
    private TextView _headerDesc;


    private TextView _titleView;

    private JSONObject _headerObj = null;

    /**
     * When true (also when the argument is absent) the fragment fetches its own data; when false
     * the caller supplies header and items in onUpdateContents.
     */
    private boolean _self_rendering;

    private RecyclerView _recyclerView;
    private CommonRecyclerViewItemAdapter _adapter;

    private TextView _cardSettingBtn;

    private int _spanCount;
    private int _spacing;
    private boolean _includeEdge;
    private int _orientation;
    private int _adapterItemUIType;
    private int _adapterItemLayoutID;

    /**
     * Sent to the server as "cnt" in the list query.
     */
    private int _qrCount;
    /**
     * Number of placeholder rows, and its last index marks the "view more" row; it stays 0 for the
     * default view type, so no row ever gets that role there.
     */
    private int _showCount;

    public ScrFragHomeCardTravel2() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getContext();
        _activity = getActivity();

        // initParameter must run first, because the empty contents array is sized and typed from
        // the _showCount, layout ID and UI type it sets.
        initParameter();
        onInitEmptyContentsArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view recreations, so the lookups below find the same
        // widgets again.
        if (_contentsView == null)
            _contentsView = inflater.inflate(_viewLayoutID, container, false);

        switch (_viewType) {
            case TYPE_CARD:
                _recyclerView = _contentsView.findViewById(R.id.recyclerview);
                _cardSettingBtn = (TextView)_contentsView.findViewById(R.id.cardSettingBtn);

                _headerLayout = _contentsView.findViewById(R.id.headerlayout);
                _headerTitle = _contentsView.findViewById(R.id.monthTitle);
                _headerDesc = _contentsView.findViewById(R.id.monthDescription);

                _titleView = _contentsView.findViewById(R.id.textview_title);
                _titleView.setText(_title);
                _cardSettingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuClick(view);
                    }
                });
                break;
            case TYPE_SPACE:
                _recyclerView = _contentsView.findViewById(R.id.recyclerview);
                break;
        }

        AnimationUtils.loadAnimation(getContext(), R.anim.scale_enlarge);

        // The default view type has no list, so the plain layout is returned without a layout
        // manager or adapter.
        if (_recyclerView == null) return _contentsView;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(_context, _spanCount);

        // The layout manager takes the other axis from _orientation: with spanCount 1 and
        // _orientation VERTICAL the cards form one horizontally scrolling row, while the
        // decoration and adapter still receive _orientation.
        if (_orientation == GridLayoutManager.VERTICAL)
            gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        else
            gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        _recyclerView.setLayoutManager(gridLayoutManager);
        // Because _contentsView is reused, the decoration is already present on later calls;
        // adding it again would stack the spacing.
        if (_recyclerView.getItemDecorationCount() == 0)
            _recyclerView.addItemDecoration(new GridSpacingItemDecoration2(_orientation, _spanCount, _spacing, _includeEdge));
        _recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        _recyclerView.setItemAnimator(itemAnimator);
        // The adapter starts on _contentsArr, which at this point holds the placeholder rows made
        // in onInitEmptyContentsArray.
        _adapter = new CommonRecyclerViewItemAdapter(this, _contentsArr,
                _orientation, null);

        _recyclerView.setAdapter(_adapter);

        return _contentsView;
    }

    @Override
    public void onDestroy() {

        if (_headerObj != null)
            _headerObj = null;

        super.onDestroy();
    }

    private void initParameter() {

        QUERY_URL = getResources().getString(R.string.URL_TRAVELCARD);
        QUERY_CMD = getResources().getString(R.string.CMD_QUERY_TRAVEL_LIST);
        UPDATE_CMD = getResources().getString(R.string.CMD_UPDATE_TRAVEL_CNT);
        QUERY_HEADER_CMD = getResources().getString(R.string.CMD_QUERY_TRAVEL_HEADER);

        // getArguments() must be non-null here; this runs from onCreate.
        _self_rendering = getArguments().containsKey("self_rendering") ? getArguments().getBoolean("self_rendering"): true;

        String params = getArguments().getString("params");

        JSONObject jobj = null;

        // If "params" fails to parse, _title stays null and _viewType keeps its initial value of
        // 0, and the switch below picks from that.
        try {
            jobj = new JSONObject(params);
            _title = jobj.optString("title", getResources().getString(R.string.homecard_default_title));
            _viewRole = jobj.optString("viewrole", "main");
            String viewTypeStr =  jobj.optString("viewtype", "default");

            if (viewTypeStr.equals("card")) {
                _viewType = TYPE_CARD;
            }
            else if (viewTypeStr.equals("space")) {
                _viewType = TYPE_SPACE;
            }
            else {
                _viewType = TYPE_UNDEFINED;
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        switch (_viewType) {
            case TYPE_CARD:
                _viewLayoutID =  R.layout.homefrag_travel2;
                // Card and space types use the same integer for the query count and the shown
                // count, so the server is asked for exactly as many items as there are slots.
                _qrCount = getResources().getInteger(R.integer.home_card_travel_card_count);
                _showCount = getResources().getInteger(R.integer.home_card_travel_card_count);

                _spanCount = 1;
                _spacing = getResources().getDimensionPixelSize(R.dimen.home_card_multi_item_inter_spacing);
                _includeEdge = true;
                _orientation = RecyclerView.VERTICAL;

                _adapterItemUIType = 1;
                _adapterItemLayoutID = R.layout.home_recycler_item_cardview;

                break;
            case TYPE_SPACE:
                _viewLayoutID =  R.layout.homefrag_card_space;
                _qrCount = getResources().getInteger(R.integer.home_card_travel_multisub_count);
                _showCount = getResources().getInteger(R.integer.home_card_travel_multisub_count);

                _spanCount = 1;
                _spacing = getResources().getDimensionPixelSize(R.dimen.home_card_multi_item_inter_spacing);
                _includeEdge = false;
                _orientation = RecyclerView.VERTICAL;

                _adapterItemUIType = 1;
                _adapterItemLayoutID = R.layout.home_recycler_item_cardview;

                break;

            // The default type leaves _showCount, _qrCount, spacing and orientation at 0; only the
            // layout and item type are set.
            default:

                _viewLayoutID =  R.layout.homefrag_default;
                _adapterItemUIType = 0;
                _adapterItemLayoutID =  R.layout.homefrag_default;
                break;
        }

    }

    @Override
    public void onInitEmptyContentsArray() {

        initContentsArray();
        setEmptyContentsArray(_showCount, _adapterItemLayoutID, _adapterItemUIType);
    }

    @Override
    public void onUpdateContents(JSONObject contents) {

        super.onUpdateContents(contents);

        setContentsLoadingView();

        // Both tasks go to _supportHandler; each later hands its UI work back separately, so
        // header and list may refresh at different times.
        if (_self_rendering) {
            _supportHandler.post(new LoadTravelHeaderTask());
            _supportHandler.post(new LoadLifeItemTask());
        }
        else {
            _headerObj = contents.optJSONObject("header");
            // optJSONArray yields null if "items" is missing or not an array, and that null is
            // what updateContents then passes to the adapter.
            _contentsArr = contents.optJSONArray("items");
            updateHeader();
            updateContents();
        }
    }

    @Override
    public void updateContents() {

        // The adapter is read back from the RecyclerView, so the data change goes to whichever
        // adapter is currently attached. The default layout has no list.
        if (_recyclerView == null) return;
        _adapter = (CommonRecyclerViewItemAdapter) _recyclerView.getAdapter();
        _adapter.change(_contentsArr);
    }

    /**
     * Only the card layout has a header; an empty or missing header object hides it, and a missing
     * "title" or "description" key leaves that text view as it was.
     */
    private void updateHeader() {

        if (_viewType == TYPE_CARD) {
            if (_headerObj != null && _headerObj.length() != 0) {

                _headerLayout.setVisibility(View.VISIBLE);

                if (_headerObj.has("title")) {
                    String it = _headerObj.optString("title");
                    _headerTitle.setText(it);
                }
                if (_headerObj.has("description")) {
                    String it = _headerObj.optString("description");
                    _headerDesc.setText(it);
                }

            }
            else {
                _headerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setContentsLoadingView() {



    }

    @Override
    public void onContentsItemClick(JSONObject item) {

        if (item != null && item.has("itemid")) {
            Intent intent = new Intent(_activity, ScrHomeDetailActivity.class);
            intent.putExtra("params", item.toString());
            intent.putExtra("fragname", TAG);
            _activity.startActivity(intent);

            // The count update is posted after the detail activity is started, so the screen opens
            // without waiting on it.
            _supportHandler.post(new ItemCountUpdateTask(item.optString("itemid")));

        }
    }

    @Override
    public void onMenuClick(View view) {



    }

    @Override
    public void onMoreViewClick() {

        Intent intent = new Intent(_activity, ScrHomeRecyclerListCommonActivity.class);
        // The list screen gets a fixed fragment name and the same "params" string this card was
        // created with.
        intent.putExtra("fragname", "ScrFragHomeRecyclerListTravel2");
        intent.putExtra("params", getArguments().getString("params"));
        _activity.startActivity(intent);


    }

    /**
     * Fetches the header in the background and schedules updateHeader 1000 ms later through the
     * owner handler, whether or not the fetch succeeded.
     */
    protected class LoadTravelHeaderTask implements Runnable {
        /**
         * Cached per task instance; since onUpdateContents posts a new instance each time, the
         * address is looked up again on every refresh.
         */
        String invokeAddr = null;

        @Override
        public void run() {

            JSONObject jobj = getParamObj(QUERY_HEADER_CMD);

            if (jobj != null) {
                if (invokeAddr == null) {
                    try {
                        // A missing service or any failure reading "cfg.query_addr" leaves
                        // invokeAddr null, which skips the server call.
                        if (getIService() != null)
                            invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
                    } catch (Exception e) {
                        invokeAddr = null;
                    }

                }

                if (invokeAddr != null) try {
                    JSONArray jarr = getContentsArrFromServer("https://" + invokeAddr + QUERY_URL, QUERY_HEADER_CMD, jobj);
                    if (jarr != null) {

                        // Only the first element is used; an empty array makes getJSONObject(0)
                        // throw JSONException, which is caught and leaves _headerObj unchanged.
                        _headerObj = jarr.getJSONObject(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            getActivityOwnerHandler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Exceptions from updateHeader are caught and printed so that a failure cannot
                    // escape the posted Runnable.
                    try {
                        updateHeader();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 1000);

        }
    }

    @Override
    public JSONObject getParamObj(String cmd) {

        // The command is matched against the resource strings, so only the list and header
        // commands get a body; any other command, or a JSONException, yields null.
        if (cmd.equals(getResources().getString(R.string.CMD_QUERY_TRAVEL_LIST))) {
            try {
                // The date is today's date in the device's default time zone as eight digits, year
                // then month then day; Locale.US keeps the digits ASCII.
                return new JSONObject()
                        .put("cnt", _qrCount)
                        .put("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (cmd.equals(getResources().getString(R.string.CMD_QUERY_TRAVEL_HEADER))) {
            try {
                return new JSONObject()
                        .put("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder viewHolder, int pos) {

        JSONObject item = viewHolder.getItemObj();
        View view = viewHolder.getUiView();

        // The item's own "layoutID" chooses the binding; items without it get 0 and match no
        // branch.
        int layoutID = item.optInt("layoutID", 0);

        if (layoutID == R.layout.home_recycler_item_cardview) {

            ImageView _thumbnailView;
            TextView _titleView;
            TextView _regionView;
            FrameLayout _viewMoreLayout;

            _thumbnailView = view.findViewById(R.id.thumbnailView);
            _titleView = view.findViewById(R.id.titleView);
            _regionView = view.findViewById(R.id.sellingPriceView);
            _viewMoreLayout = view.findViewById(R.id.viewMoreLayout);

            // A loading icon is shown until DownloadImageTask fills the view; an empty or absent
            // "imageurl" shows the no-image icon instead.
            if (item.has("imageurl") && item.optString("imageurl").length() != 0 ) {
                _thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                _thumbnailView.setImageResource(R.drawable.icon_gray_loading);
                new DownloadImageTask(_activity, item.optString("itemid",""),  _thumbnailView, true, 1).execute(item.optString("imageurl"));
            }
            else {
                _thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                _thumbnailView.setImageResource(R.drawable.icon_gray_noimage);
            }

            _titleView.setText(item.optString("name", getResources().getString(R.string.homecard_travel_item_default_title)));
            _regionView.setText(item.optString("description", getResources().getString(R.string.homecard_travel_item_default_desc)));

            // For example, with _showCount 5, position 4 shows the "view more" overlay and opens
            // the list screen; positions 0 to 3 carry their item as the view tag for the click
            // handler.
            if (pos == _showCount - 1) {
                _viewMoreLayout.setVisibility(View.VISIBLE);

                _viewMoreLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onMoreViewClick();
                    }
                });

            }
            else {
                _viewMoreLayout.setVisibility(View.GONE);
                // The click handler reads the item back from the tag, not from the bound position.
                view.setTag(item);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onContentsItemClick((JSONObject) view.getTag());
                    }
                });

            }

        }
        else if (layoutID == R.layout.home_recycler_item_thumbnailview) {

        }
        else if (layoutID == R.layout.home_recycler_item_cardview_with_local) {

        }
        else if (layoutID == R.layout.home_recycler_item_listview_for_deal) {

        }
        else if (layoutID == R.layout.home_recycler_item_couponview_deprecated) {

        }

    }

    @Override
    public void onDetachedContentsOnUIView(RecyclerView.ViewHolder holder) {


    }

    @Override
    public int getAdapterItemUIType() {
        // 1 for the card and space types, 0 for the default type, as set in initParameter.
        return _adapterItemUIType;
    }

    @Override
    public int getAdapterItemLayoutID() {
        return _adapterItemLayoutID;
    }

}
