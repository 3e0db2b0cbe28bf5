/*
 * Shows a grid of nearby places loaded through the ScrFragDependOnWeb base, with the place
 * endpoint and command ids read from resources in onCreate before the first load is requested.
 * getParamObj builds the place query only when a location is found, either from the parking
 * location for the "sub" view role or from a live fix, and returns null when there is none.
 * updateContents hands the loaded _contentsArr to the adapter or shows the empty image. The row
 * callbacks bind cards with locality and distance and cancel their image downloads when detached.
 * Tapping a card opens ScrHomeDetailActivity with the item JSON and posts a count update.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.LocationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeRecyclerListPlace2 extends ScrFragDependOnWeb implements CommonRecyclerAdapterInterface{
    private String TAG = getClass().getSimpleName();

    private Context _context;
    private Activity _activity;
    private RecyclerView _recyclerView;
    private CommonRecyclerViewItemAdapter _adapter;
    private ImageView _emptyViewLayout;

    /**
     * Read from the "placetype" key of the "params" argument and sent as "filter_type"; defaults
     * to "".
     */
    private String _placeType;
    /**
     * Defaults to "main"; "sub" makes the query use getParkingLocation instead of a current fix.
     */
    private String _viewRole;
    /**
     * Read from resources and sent as "cnt"; the radius below also comes from resources and is
     * sent as "radius".
     */
    private int _qrCount;
    private int _radius;

    //뷰 출력 관련 정보
    private boolean _includeEdge;
    private int _spanCount;
    private int _spacing;
    /**
     * Set to HORIZONTAL in initParameter; onCreateView gives the layout manager the opposite
     * orientation, while the adapter and the decoration receive this value unchanged.
     */
    private int _orientation;
    private int _adapterItemUIType;
    private int _adapterItemLayoutID;


    //***************************************상속 메서드***********************************
    //Activity#onCreate() >> Fragment#getView() >>> Fragment#onCreateView() >> Fragment#onDestroyView() >> Fragmen#onDestroy().
    //화면 XML이 없으면 Fragment#getView()=null 이 된다.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getContext();
        _activity = getActivity();

        // The arguments and command ids are read and the contents reset to null before the first
        // load is requested, all before any view exists.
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

        // With _orientation HORIZONTAL, the manager is set to VERTICAL, so the grid shows
        // _spanCount columns and scrolls downward.
        if (_orientation == RecyclerView.VERTICAL) {
            mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        } else {
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        }
        _recyclerView.setLayoutManager(mLayoutManager);
        _recyclerView.addItemDecoration(new GridSpacingItemDecoration2(_orientation, _spanCount, _spacing, _includeEdge));
        _recyclerView.setHasFixedSize(true);

        _recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts with the current _contentsArr, possibly null; updateContents later
        // passes it the loaded array through change.
        _adapter = new CommonRecyclerViewItemAdapter(this, _contentsArr, _orientation, null);
        _recyclerView.setAdapter(_adapter);
        return mainView;
    }


    @Override
    public void onDestroy() {
        // Only calls the base; nothing is released here.
        super.onDestroy();
    }

    //*****************************************처리 함수***********************************
    private void initParameter(){
        // Chooses the place endpoint and the ids for the list query and the count update, set
        // before the first onUpdateContents call.
        QUERY_URL = getResources().getString(R.string.URL_PLACECARD);
        QUERY_CMD = getResources().getString(R.string.CMD_QUERY_PLACE_LIST2);
        UPDATE_CMD = getResources().getString(R.string.CMD_UPDATE_PLACE_CNT2);

        try {
            // Missing keys fall back to "" and "main"; a malformed "params" string is only
            // printed, leaving both fields null.
            JSONObject paramObj = new JSONObject(getArguments().getString("params"));
            _placeType = paramObj.optString("placetype", "");
            _viewRole = paramObj.optString("viewrole", "main");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _includeEdge = true;
        _qrCount = getResources().getInteger(R.integer.home_place_list_default_count);
        _radius = getResources().getInteger(R.integer.home_card_lbs_null_radius);
        _spanCount = getResources().getInteger(R.integer.home_item_grid_list_place_spancount);
        _spacing = getResources().getDimensionPixelSize(R.dimen.home_grid_item_spacing);
        _orientation = RecyclerView.HORIZONTAL;
        //adapterUI별 아이템 레이아웃 설정
        _adapterItemUIType = 1;
        // Given to the adapter through the getters below; onBindContentsOnUIView fills only rows
        // whose item carries this layout id.
        _adapterItemLayoutID = R.layout.home_recycler_item_cardview_with_local;
    }

    @Override
    public void onUpdateContents(JSONObject _paramObj) {
        super.onUpdateContents(_paramObj);

        // The base update runs first, then LoadLifeItemTask is queued on _supportHandler instead
        // of running inside this call.
        _supportHandler.post(new LoadLifeItemTask());
    }

    @Override
    public void updateContents() {
        // Null shows the empty image and hides the list; any non-null array, even an empty one,
        // goes to the adapter and the list is shown.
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
        setNullContentsArray();
    }

    @Override
    public JSONObject getParamObj(String _cmdId) {
        // The result stays null for any other command and whenever no location is obtained,
        // because every place query needs coordinates.
        JSONObject resultObj=null;
        JSONObject locationObj=null;

                if (_cmdId.equals(getResources().getString(R.string.CMD_QUERY_PLACE_LIST2))) {
                    //get current location(local:_viewRole=main, mine:_viewRole=sub)
                    if (_viewRole.equals("sub")) {
                        locationObj = getParkingLocation(); //getParkingLoaction이 끝나면 아래 파라미터를 생성한다.
                    } else {
                        try {
                            //please set sensory agent(network, gps, now support 1/2 type)
                            String[] agentArr = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                            // Uses the GPS and network providers, the owning activity handler's
                            // looper and 2000 as the last argument; any exception is printed and
                            // treated as no location.
                            locationObj = LocationHelper.getCurrentLocationJObj(_context, getActivityOwnerHandler().getLooper(), agentArr, 2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            locationObj = null;
                        }
                    }

                    if (locationObj != null) {
                        try {
                            // For example, a fix with lati 10.5 and longi 20.25 gives filter_lat
                            // 10.5 and filter_lng 20.25, sent with cnt, radius and filter_type.
                            resultObj = new JSONObject().put("cnt", _qrCount).put("radius", _radius).put("filter_lat", locationObj.optDouble("lati")).put("filter_lng", locationObj.optDouble("longi")).put("filter_type", _placeType);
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
    public void onDetachedContentsOnUIView(RecyclerView.ViewHolder _activeHolder) {
        CommonRecyclerViewItemAdapter.ItemViewHolder _activeListHolder = (CommonRecyclerViewItemAdapter.ItemViewHolder) _activeHolder;
        // Stops the image download stored at bind time, if there is one.
        if (_activeListHolder.getImageTask()!=null) _activeListHolder.getImageTask().cancelWorking();
    }


    @Override
    public void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder _callBackHolder, int _position) {
        JSONObject clickItemObj = _callBackHolder.getItemObj();
        View mainView = _callBackHolder.getUiView();

        // The item's own "layoutID" field picks the branch; an item without it reads as 0 and is
        // left unbound.
        final int layoutID = clickItemObj.optInt("layoutID", 0);


        if (layoutID == R.layout.home_recycler_item_cardview_with_local) {
            //---------new layout
            ImageView thumbnailView = (ImageView) mainView.findViewById(R.id.thumbnailview);
            TextView titleView = (TextView) mainView.findViewById(R.id.titleview);
            TextView descView = (TextView) mainView.findViewById(R.id.descview);
            TextView localView = (TextView) mainView.findViewById(R.id.localview);

            // An empty or missing imageurl shows the no-image icon; otherwise the loading icon
            // stays until DownloadImageTask replaces it, and the task is kept on the holder so it
            // can be cancelled on detach.
            if (clickItemObj.optString("imageurl").equals("")) {
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbnailView.setImageResource(R.drawable.icon_white_noimage);
            } else {
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbnailView.setImageResource(R.drawable.icon_white_loading);
                DownloadImageTask thumbnailTask = new DownloadImageTask(_activity, clickItemObj.optString("itemid", ""), thumbnailView, true, 0);
                thumbnailTask.execute(clickItemObj.optString("imageurl"));
                _callBackHolder.setImageTask(thumbnailTask);
            }

            // The title comes from the "name" field here, not from "title" as in the deal list.
            titleView.setText(clickItemObj.optString("name", getResources().getString(R.string.noname)));
            descView.setText(clickItemObj.optString("description", getResources().getString(R.string.novalue)));
            // With a distance, locality "Downtown" and distance 1.26 read "Downtown / 1.3km", and
            // a missing locality leaves " / 1.3km"; without a distance only the locality shows, or
            // the no-value string.
            if (clickItemObj.has("distance")) {
                localView.setText(clickItemObj.optString("locality")+" / "+String.format("%.1fkm", clickItemObj.optDouble("distance")));
            } else {
                localView.setText(clickItemObj.optString("locality", getResources().getString(R.string.novalue)));
            }

            //현재 아이템 정보를 row 태깅해준다
            mainView.setTag(clickItemObj);
            // The listener reads the item from the view tag when clicked, so a recycled row
            // reports the item it was last bound to.
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContentsItemClick((JSONObject) view.getTag());
                }
            });
        } else if (layoutID == R.layout.home_recycler_item_thumbnailview || layoutID == R.layout.home_recycler_item_cardview || layoutID == R.layout.home_recycler_item_listview_for_deal) {
            //---------old layout type
        } else {
            //---------deprecated layout type

        }
    }

    @Override
    public void onContentsItemClick(JSONObject _itemObj) {
        //position 의 아이템 상세 페이지를 오픈한다
        if (_itemObj == null || !_itemObj.has("itemid")) {
            return;
        }

        // Items without an itemid are ignored; otherwise the detail screen gets the whole item as
        // a JSON string under "params" and this class's simple name under "fragname".
        Intent intent = new Intent(_activity, ScrHomeDetailActivity.class);
        intent.putExtra("params", _itemObj.toString());
        intent.putExtra("fragname", TAG);
        // Once the screen is started, a count update for the itemid is posted on this fragment's
        // _supportHandler, not on the activity's handler as in the deal list.
        _activity.startActivity(intent);

        //클릭시 갱신창 재로딩 없이 카운트 업데이트
        _supportHandler.post(new ItemCountUpdateTask(_itemObj.optString("itemid")));
    }

    /**
     * Empty, so this list has no more-view action.
     */
    @Override
    public void onMoreViewClick() {
    }
}
