/*
 * Shows a grid of deal items loaded through the ScrFragDependOnWeb base. onCreate fills the
 * inherited endpoint and command ids from resources, resets the contents to null and requests the
 * first load before any view exists. getParamObj builds the deal query body, adding coordinates
 * from the parking location or a live fix when the goods type is "LBS". updateContents hands the
 * loaded _contentsArr to the adapter or shows the empty image. Tapping a row that has a source URL
 * asks for confirmation, opens the URL, then posts a count update for that item.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.LocationHelper;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeRecyclerListDeal2 extends ScrFragDependOnWeb implements CommonRecyclerAdapterInterface{
    private String TAG = getClass().getSimpleName();

    private Context _context;
    private Activity _activity;
    private RecyclerView _recyclerView;
    private CommonRecyclerViewItemAdapter _adapter;
    private ImageView _emptyViewLayout;
    /**
     * Built once in onCreate from the money_format string resource and reused for both price
     * labels in every bound row.
     */
    private DecimalFormat _moneyFormat;

    /**
     * Read from the "goodstype" key of the "params" argument; the value "LBS" makes getParamObj
     * require a location and send a radius and coordinates.
     */
    private String _goodsType;
    /**
     * Defaults to "main"; "sub" makes an LBS query use getParkingLocation instead of asking
     * LocationHelper for a current fix.
     */
    private String _viewRole;
    /**
     * Sent as "cnt" in every deal query; initParameter sets it to -1.
     */
    private int _qrCount;
    private int _radius;
    /**
     * Sent as "filter_category"; while it is null, JSONObject.put removes the key instead of
     * storing a value, and the same holds for _keyword.
     */
    private String _category;
    private String _keyword;

    //뷰 출력 관련 정보
    private boolean _includeEdge = true;
    /**
     * Used by both the GridLayoutManager and the spacing decoration, so the gaps match the number
     * of spans.
     */
    private int _spanCount;
    private int _spacing;
    /**
     * Set to HORIZONTAL in initParameter; onCreateView gives the layout manager the opposite
     * orientation, while the adapter and the decoration receive this value unchanged.
     */
    private int _orientation;
    private int _adapterItemUIType;
    private int _adapterItemLayoutID;

    //Alert
    private String _selectedItemId;
    /**
     * Kept from the tapped row until the dialog's positive button runs _onClickIntent, which reads
     * both fields; a later tap overwrites them.
     */
    private String _selectedItemSrcUrl;

    //***************************************상속 메서드***********************************
    //Activity#onCreate() >> Fragment#getView() >>> Fragment#onCreateView() >> Fragment#onDestroyView() >> Fragmen#onDestroy().
    //화면 XML이 없으면 Fragment#getView()=null 이 된다.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getContext();
        _activity = getActivity();
        // Needs _context, so it has to come after the getContext() call above.
        _moneyFormat = new DecimalFormat(_context.getString(R.string.money_format));

        // The order matters: the arguments and command ids are read first, the contents array is
        // reset to null, and only then is the first load requested, all before onCreateView has
        // built the list.
        initParameter();
        onInitEmptyContentsArray();
        onUpdateContents(null);
    }

    //Fragment#getView()=null 이 되는 경우도 있다.
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.homefrag_recyclerview_list, container, false);

        _recyclerView = (RecyclerView) mainView.findViewById(R.id.recyclerView);
        _emptyViewLayout = (ImageView) mainView.findViewById(R.id.emptyImage);

        GridLayoutManager mLayoutManager = new GridLayoutManager(_context, _spanCount);
        // With _orientation HORIZONTAL, this test is false and the manager is set to VERTICAL, so
        // the grid shows _spanCount columns and scrolls downward.
        if (_orientation == RecyclerView.VERTICAL) {
            mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        } else {
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        }
        _recyclerView.setLayoutManager(mLayoutManager);
        _recyclerView.addItemDecoration(new GridSpacingItemDecoration2(_orientation, _spanCount, _spacing, _includeEdge));
        // Tells RecyclerView that adapter changes never change its own size, so item updates skip
        // a relayout of the list's bounds.
        _recyclerView.setHasFixedSize(true);

        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts with whatever _contentsArr holds now, possibly null; updateContents
        // later passes it the loaded array through change.
        _adapter = new CommonRecyclerViewItemAdapter(this, _contentsArr, _orientation, null);
        _recyclerView.setAdapter(_adapter);
        return mainView;
    }

    //*****************************************처리 함수***********************************
    private void initParameter() {
        // These inherited fields choose the deal endpoint and the ids for the list query and the
        // count update, and they are set before the first onUpdateContents call in onCreate.
        QUERY_URL = getResources().getString(R.string.URL_DEALCARD);
        QUERY_CMD = getResources().getString(R.string.CMD_QUERY_DEAL_LIST);
        UPDATE_CMD = getResources().getString(R.string.CMD_UPDATE_DEAL_CNT);

        try {
            // Missing keys fall back to "" and "main"; a malformed "params" string is only
            // printed, leaving both fields null.
            JSONObject paramObj = new JSONObject(getArguments().getString("params"));
            _goodsType = paramObj.optString("goodstype", "");
            _viewRole = paramObj.optString("viewrole", "main");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _qrCount = -1;
        // Sent as "radius" only in LBS queries.
        _radius = getResources().getInteger(R.integer.home_card_deal_radius);
        _includeEdge = true;
        _spanCount = getResources().getInteger(R.integer.home_item_grid_list_deal_spancount);
        _spacing = getResources().getDimensionPixelSize(R.dimen.home_grid_item_spacing);
        _orientation = RecyclerView.HORIZONTAL;
        //adapterUI별 아이템 레이아웃 설정
        _adapterItemUIType = 1;
        // Given to the adapter through the two getters below; onBindContentsOnUIView fills only
        // rows whose item carries this same layout id.
        _adapterItemLayoutID = R.layout.home_recycler_item_listview_for_deal;
    }

    @Override
    public void onUpdateContents(JSONObject _paramObj) {
        super.onUpdateContents(_paramObj);

        // The base update runs first, then LoadLifeItemTask is queued on the inherited
        // _supportHandler, so the load runs when that handler's looper reaches it, not inside this
        // call.
        _supportHandler.post(new LoadLifeItemTask());
    }

    @Override
    public void updateContents() {
        // A null array, as left by onInitEmptyContentsArray, shows the empty image and hides the
        // list; any non-null array, even an empty one, goes to the adapter and the list is shown.
        if (_contentsArr == null) {
            _emptyViewLayout.setVisibility(View.VISIBLE);
            _recyclerView.setVisibility(View.GONE);
        } else {
            _adapter.change(_contentsArr);
            _emptyViewLayout.setVisibility(View.GONE);
            _recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInitEmptyContentsArray() {
        // Resets to null rather than to an empty array, which is the case in which updateContents
        // shows the empty image.
        setNullContentsArray();
    }

    @Override
    public JSONObject getParamObj(String _cmdId) {
        // The result stays null for any command other than the deal list query, and for an LBS
        // query when no location is obtained.
        JSONObject resultObj = null;
        JSONObject locationObj=null;

                if (_cmdId.equals(getResources().getString(R.string.CMD_QUERY_DEAL_LIST))) {
                    // For example, goodstype "LBS" with viewrole "main" asks for a current fix,
                    // with viewrole "sub" it uses the parking location, and any other goods type
                    // sends no radius or coordinates.
                    if (_goodsType.equals("LBS")) {
                        //get current location(local:_viewRole=main, mine:_viewRole=sub)
                        if (_viewRole.equals("sub")) {
                            locationObj = getParkingLocation(); //getParkingLoaction이 끝나면 아래 파라미터를 생성한다.
                        } else {
                            try {
                                //please set sensory agent(network, gps, now support 1/2 type)
                                String[] agentArr = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                                // Uses the GPS and network providers, the owning activity
                                // handler's looper and 2000 as the last argument; any exception is
                                // printed and treated as no location.
                                locationObj = LocationHelper.getCurrentLocationJObj(_context, getActivityOwnerHandler().getLooper(), agentArr, 2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                                locationObj = null;
                            }
                        }

                        if (locationObj != null) {
                            try {
                                // The fix's "lati" and "longi" values become filter_lat and
                                // filter_lng next to the count, radius and goods type.
                                resultObj = new JSONObject().put("cnt", _qrCount).put("radius", _radius).put("filter_goodstype", _goodsType)
                                        .put("filter_lat", locationObj.optDouble("lati")).put("filter_lng", locationObj.optDouble("longi")).put("filter_category", _category).put("filter_keyword", _keyword);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                resultObj = null;
                            }
                        }
                    } else {
                        try {
                            resultObj = new JSONObject().put("cnt", _qrCount).put("filter_goodstype", _goodsType).put("filter_keyword", _keyword).put("filter_category", _category);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            resultObj = null;
                        }
                    }
        }

        return resultObj;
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
    public void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder _callBackHolder, int _position) {
        JSONObject clickItemObj = _callBackHolder.getItemObj();
        View mainView = _callBackHolder.getUiView();

        // The item's own "layoutID" field picks the branch; an item without it reads as 0 and
        // falls to the last, empty branch.
        final int layoutID = clickItemObj.optInt("layoutID", 0);

        // The three older card layouts are recognised but left unbound here.
        if (layoutID == R.layout.home_recycler_item_cardview_with_local || layoutID == R.layout.home_recycler_item_thumbnailview || layoutID == R.layout.home_recycler_item_cardview) {
            //---------old layout type
        } else if (layoutID == R.layout.home_recycler_item_listview_for_deal) {
            //---------new layout type
            ImageView thumbnailView = (ImageView) mainView.findViewById(R.id.thumbnailview);
            TextView titleView = (TextView) mainView.findViewById(R.id.titleview);
            TextView descView = (TextView) mainView.findViewById(R.id.descview);
            TextView originPriceView = (TextView) mainView.findViewById(R.id.origin_priceview);
            TextView sellingPriceView = (TextView) mainView.findViewById(R.id.selling_priceview);
            TextView dcRateView = (TextView) mainView.findViewById(R.id.dcrateview);
            TextView localView = (TextView) mainView.findViewById(R.id.localview);

            // An empty or missing imageurl shows the no-image icon; otherwise the loading icon
            // stays until DownloadImageTask, given the itemid and this view, replaces it.
            if (clickItemObj.optString("imageurl").equals("")) {
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbnailView.setImageResource(R.drawable.icon_white_noimage);
            } else {
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbnailView.setImageResource(R.drawable.icon_white_loading);
                DownloadImageTask thumbnailTask;
                thumbnailTask = new DownloadImageTask(_activity, clickItemObj.optString("itemid", ""), thumbnailView, true, 0);
                thumbnailTask.execute(clickItemObj.optString("imageurl"));
                // Stored on the holder so onDetachedContentsOnUIView can call cancelWorking on it
                // when the row is detached.
                _callBackHolder.setImageTask(thumbnailTask);
            }

            // The distance is printed with one decimal, so 3.46 becomes "3.5km"; without a
            // distance field the label is cleared, so a recycled row keeps no old value.
            if (clickItemObj.has("distance")) {
                localView.setText(String.format("%.1fkm", clickItemObj.optDouble("distance")));
            } else {
                localView.setText("");
            }
            titleView.setText(clickItemObj.optString("title", getResources().getString(R.string.noname)));
            descView.setText(clickItemObj.optString("description", getResources().getString(R.string.novalue)));
            // Prices are read as ints, defaulting to 0, formatted with the money_format pattern
            // and followed by the currency unit string; the discount rate is shown as stored, or
            // as the zero string, followed by a percent sign.
            originPriceView.setText(_moneyFormat.format(clickItemObj.optInt("originalprice", 0)) + getResources().getString(R.string.home_money_unit));
            sellingPriceView.setText(_moneyFormat.format(clickItemObj.optInt("sellingprice", 0)) + getResources().getString(R.string.home_money_unit));
            dcRateView.setText(clickItemObj
                    .optString("dcrate", getResources().getString(R.string.value_zero)) + getResources().getString(R.string.unit_percent));

            //현재 아이템 정보를 row 태깅해준다
            mainView.setTag(clickItemObj);
            // The listener reads the item back from the view tag when clicked, so a recycled row
            // reports the item it was last bound to.
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContentsItemClick((JSONObject) view.getTag());
                }
            });

        } else {
            //---------deprecated layout type

        }

    }

    @Override
    public void onContentsItemClick(JSONObject _itemObj) {
        // A missing or empty itemid ends the click with nothing shown; an itemid without a srcurl
        // only shows a short toast saying that no URL is linked.
        String itemid = _itemObj.optString("itemid", "");
        String srcUrl = _itemObj.optString("srcurl", "");
        if (itemid == null || itemid.length() == 0) return;
        if (srcUrl != null && srcUrl.length() != 0) {
            //web open
            _selectedItemId = itemid;
            _selectedItemSrcUrl = srcUrl;
            // The URL opens only from the positive button, which runs later, so the id and URL are
            // kept in fields rather than passed along.
            new AlertDialog.Builder(_activity).setMessage(getString(R.string.homecard_web_connect_dialog)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    _onClickIntent();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            }).create().show();
        } else {
            //alert
            AppHelper.showSafeToast(_activity, "연결된 URL주소가 없습니다.", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDetachedContentsOnUIView(RecyclerView.ViewHolder _activeHolder) {
        CommonRecyclerViewItemAdapter.ItemViewHolder _activeListHolder = (CommonRecyclerViewItemAdapter.ItemViewHolder) _activeHolder;
        // Stops the image download stored at bind time, if there is one.
        if (_activeListHolder.getImageTask()!=null) _activeListHolder.getImageTask().cancelWorking();
    }


    /**
     * Empty, so this list has no more-view action.
     */
    @Override
    public void onMoreViewClick() {
    }

    /**
     * Opens _selectedItemSrcUrl with ACTION_VIEW in a new task, then posts ItemCountUpdateTask for
     * the stored id on the activity's support handler; the cast needs the host activity to
     * implement HelperHandlerInterface, and if no app can open the URL, startActivity throws
     * before the count update is posted.
     */
    private void _onClickIntent() {
        //open url
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(_selectedItemSrcUrl));
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _activity.startActivity(webIntent);

        //updateItem count
        ((HelperHandlerInterface)_activity).getSupportHandler().post(new ItemCountUpdateTask(_selectedItemId));
    }

}
