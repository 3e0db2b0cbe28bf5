/*
 * Shows a grid of travel items fetched from a web service, with an optional header text above it.
 * onCreate reads the query commands, the "params" argument and the grid settings, then
 * onUpdateContents runs the inherited update and posts a header task and a LoadLifeItemTask to
 * _supportHandler. The list arrives through updateContents, and the header arrives through
 * updateHeader on the UI thread. LoadTravelHeaderTask writes the shared _headerObj and
 * updateHeader reads it. Binding fills card views and starts image downloads, and a click opens a
 * detail screen and posts a count update.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.DownloadImageTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeRecyclerListTravel2 extends ScrFragDependOnWeb
                                    implements CommonRecyclerAdapterInterface {
    /**
     * Runtime simple class name, sent as the "fragname" extra when opening the detail screen.
     */
    private              String               TAG=getClass().getSimpleName();

    private Activity _activity;
    private Context _context;

    //query parameters,ui ctrl variable
    private String  QUERY_HEADER_CMD;
    private String  _viewRole;
    /**
     * Sent as "cnt" in the travel list query and set to -1 in initParameter.
     */
    private int     _qrCount;
    private int     _spanCount,_spacing;
    private boolean _includeEdge;
    private int     _orientation;       //0: Vertical list 1: Horizental list
    private int     _viewType;

    /**
     * Holds the first element of the header query result; null or an empty object hides the header
     * layout.
     */
    private JSONObject      _headerObj=null;        //최신
    private LinearLayout _headerLayout;
    private TextView        _headerDesc;

    //UI control
    private RecyclerView           _recyclerView;
    private   CommonRecyclerViewItemAdapter _adapter;
    /**
     * Handed to the adapter through getAdapterItemUIType.
     */
    private int              _adapterItemUIType;
    /**
     * Handed to the adapter through getAdapterItemLayoutID.
     */
    private int              _adapterItemLayoutID;      //layout id
    private ImageView               _emptyViewLayout;
    private int             _showCount;
    private String         _title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context=getContext();
        _activity=getActivity();
        // Must run before onCreateView, which reads _spanCount, _spacing and _orientation to build
        // the grid.
        initParameter();

        // Starts with a null contents array, so an updateContents call before any response shows
        // the empty image.
        onInitEmptyContentsArray();
        onUpdateContents(null);     //아직 의미없음
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v=inflater.inflate(R.layout.homefrag_recyclerview_list,container, false);
        this._recyclerView=v.findViewById(R.id.recyclerView);
        this._emptyViewLayout=v.findViewById(R.id.emptyImage);

        _headerLayout=v.findViewById(R.id.header_layout);
        _headerDesc=v.findViewById(R.id.header_textview);

        //레이아웃 생성 및 데코레이션 등 조정한다.
        GridLayoutManager layoutManager=new GridLayoutManager(_context,_spanCount);

        // The orientation sets the scroll direction, so in horizontal mode _spanCount counts rows
        // instead of columns.
        if(_orientation==CommonRecyclerViewItemAdapter.ORIENTATION_HORIZONTAL){
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        else{
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }


        _recyclerView.setLayoutManager(layoutManager);
        // The decoration gets the same orientation and span count as the layout manager so its
        // spacing lines up with the grid cells.
        _recyclerView.addItemDecoration(new GridSpacingItemDecoration2(_orientation,_spanCount, _spacing, _includeEdge));
        _recyclerView.setHasFixedSize(true);
        // 아이템 추가/삭제를 위한 애니메이션 적용을 말한다. 얘가 없으면 그냥 work 량에 따라 뚝 뚝 끊어 지는 UI 가 된다.
        _recyclerView.setItemAnimator(new DefaultItemAnimator());

        //적용할 interface 를 지정해 주면 된다.
        _adapter=new CommonRecyclerViewItemAdapter(this,_contentsArr,
                                    _orientation, null);
        // The adapter gets this fragment as its interface, so it calls back here for binding, the
        // item UI type, the layout id and detach events.
        _recyclerView.setAdapter(_adapter);
        return v;
    }
    @Override
    public void onDestroy(){
        if(_headerObj!=null){
            // Drops the header reference when the fragment is destroyed.
            _headerObj=null;
        }
        super.onDestroy();
    }
    private void initParameter(){
        // QUERY_URL, QUERY_CMD and UPDATE_CMD are inherited fields that the base class and the
        // posted tasks use to reach the server.
        QUERY_URL=getResources().getString(R.string.URL_TRAVELCARD);
        QUERY_CMD=getResources().getString(R.string.CMD_QUERY_TRAVEL_LIST);
        UPDATE_CMD=getResources().getString(R.string.CMD_UPDATE_TRAVEL_CNT);
        QUERY_HEADER_CMD=getResources().getString(R.string.CMD_QUERY_TRAVEL_HEADER);

        try {
            // A missing "viewrole" key defaults to "main", but a JSONException leaves _viewRole
            // null.
            JSONObject paramObj=new JSONObject(getArguments().getString("params"));
            _viewRole=paramObj.optString("viewrole","main");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        _qrCount=-1;

        _includeEdge=true;
        // Span count and spacing come from resources, so they can vary by device configuration.
        _spanCount=getResources().getInteger(R.integer.home_item_grid_list_travel_spancount);
        _spacing=getResources().getDimensionPixelSize(R.dimen.home_grid_item_spacing);
        _orientation=CommonRecyclerViewItemAdapter.ORIENTATION_VERTICAL;
        _adapterItemUIType=1;
        _adapterItemLayoutID=R.layout.home_recycler_item_cardview_with_local;
    }

    @Override
    public void onUpdateContents(JSONObject entryObj){

        super.onUpdateContents(entryObj);   //item LoadTask 를 수행한다.
        // Both tasks go to _supportHandler after the superclass update has been started.
        _supportHandler.post(new LoadTravelHeaderTask());
        _supportHandler.post(new LoadLifeItemTask());
    }
    //when recieve a latest response from server
    @Override
    public void updateContents(){

        // A null array shows the empty image and hides the list; otherwise the adapter takes the
        // new array and the list is shown.
        if(_contentsArr==null){
            _emptyViewLayout.setVisibility(View.VISIBLE);
            _recyclerView.setVisibility(View.GONE);
        }
        else{
            _adapter.change(_contentsArr);
            _emptyViewLayout.setVisibility(View.GONE);
            _recyclerView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onInitEmptyContentsArray(){
        setNullContentsArray();
    }


    @Override
    public JSONObject getParamObj(String CMD){

        // Both query branches send today's date as an eight-digit yyyyMMdd string, and Locale.US
        // keeps the digits ASCII; the list query also adds "cnt".
        if(CMD.equals(getResources().getString(R.string.CMD_QUERY_TRAVEL_LIST))){
            try {
                JSONObject obj=new JSONObject().put("cnt",_qrCount)
                        .put("date",new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime())
                        );
                return obj;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        else if(CMD.equals(getResources().getString(R.string.CMD_QUERY_TRAVEL_HEADER))){
            try {
                JSONObject obj=new JSONObject()
                        .put("date",new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime()));
                return obj;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // Returned for any other command or when building the JSON fails; LoadTravelHeaderTask
        // then skips its query.
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getAdapterItemUIType(){
        return _adapterItemUIType;
    }

    @Override
    public int getAdapterItemLayoutID(){
        return _adapterItemLayoutID;
    }


    @Override
    public void onDetachedContentsOnUIView(RecyclerView.ViewHolder holder){
        // Assumes the adapter always supplies its own ItemViewHolder type.
        CommonRecyclerViewItemAdapter.ItemViewHolder itemViewHolder=(CommonRecyclerViewItemAdapter.ItemViewHolder)holder;

        // Holders that never started a download have no task and are skipped.
        if(itemViewHolder.getImageTask()!=null){
            itemViewHolder.getImageTask().cancelWorking();
        }
    }

    @Override
    public void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder holder,int position){
        JSONObject itemObj;
        //UI 객체 얻는다.
        itemObj=holder.getItemObj();
        View v=holder.getUiView();

        //cardview layout 의 children 을 얻는다.
        ImageView thumbNailView;
        TextView nameView,descView, localview;
        //for listitem_for_containerview view
        int layoutID=itemObj.optInt("layoutID",0);

        if(layoutID==R.layout.home_recycler_item_cardview_with_local){
            thumbNailView=v.findViewById(R.id.thumbnailview);
            nameView=v.findViewById(R.id.titleview);
            descView=v.findViewById(R.id.descview);
            localview=v.findViewById(R.id.localview);
            /////////////////////////////////////////////////////////////////////////////////////////////
            //set contents

            //set thumnail image view
            if(itemObj.optString("imageurl").equals("")){
                thumbNailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbNailView.setImageResource(R.drawable.icon_white_noimage);
            }
            else{
                thumbNailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbNailView.setImageResource(R.drawable.icon_white_loading);
                DownloadImageTask task=new DownloadImageTask(
                        _activity,itemObj.optString("itemid",""), thumbNailView, true,0);

                task.execute(itemObj.optString("imageurl")
                );
                holder.setImageTask(task);
            }
            nameView.setText(itemObj.optString("name",getResources().getString(R.string.noname)));
            descView.setText(itemObj.optString("description",getResources().getString(R.string.novalue)));
            // With a distance, locality "A" and distance 3.456 show as "A / 3.5km". String.format
            // uses the default locale, so the decimal separator can differ.
            if(itemObj.has("distance")){
                    localview.setText(itemObj.optString("locality")+" / "+
                            String.format("%.1fkm",itemObj.optDouble("distance")));
            }
            else{
                localview.setText(itemObj.optString("locality",getResources().getString(R.string.novalue)));
            }
            ///////////////////////////////////////////////////////////////////////////
            v.setTag(itemObj);
            // The listener reads the item from the view's tag, so after the holder is rebound a
            // click uses the newly bound item.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onContentsItemClick((JSONObject)v.getTag());
                }
            });
        }
        else if(layoutID==R.layout.home_recycler_item_thumbnailview
        ||layoutID==R.layout.home_recycler_item_cardview
        ||layoutID==R.layout.home_recycler_item_listview_for_deal
        ||layoutID==R.layout.home_recycler_item_couponview_deprecated){

        }
    }


    @Override
    public void onContentsItemClick(JSONObject itemObj){
        // Items without "itemid" ignore clicks. The detail screen gets the whole item as JSON
        // text, and a count update for that itemid is posted afterwards.
        if(itemObj!=null&&itemObj.has("itemid")){
            Intent intent=new Intent(_activity, ScrHomeDetailActivity.class);
            intent.putExtra("params", itemObj.toString());
            intent.putExtra("fragname",TAG);
            _activity.startActivity(intent);
            _supportHandler.post(new ItemCountUpdateTask(itemObj.optString("itemid")));
            //카운트를 갱신한다.
        }
    }

    @Override
    public void onMoreViewClick(){

    }

    protected class LoadTravelHeaderTask implements Runnable{
        //run by utilty thread
        String invokeAddr;
        @Override
        public void run(){
            JSONObject obj;
            JSONArray  tempArr;
            obj=getParamObj(QUERY_HEADER_CMD);
            if(obj!=null){
                if(invokeAddr==null){
                    try{
                        // A null service or any exception leaves invokeAddr null, which skips the
                        // server query.
                        if(getIService()!=null){
                            invokeAddr=getIService().getCfgStringProperty("cfg.query_addr");
                        }
                    }catch(Exception e){
                        invokeAddr=null;
                    }
                }
                if(invokeAddr!=null) try{
                    tempArr=getContentsArrFromServer("https://"+invokeAddr+QUERY_URL,QUERY_HEADER_CMD,obj);
                    if(tempArr!=null){
                        // Only the first element is used. An empty array throws a JSONException,
                        // which is caught, and _headerObj keeps its previous value.
                        _headerObj=tempArr.getJSONObject(0);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            // getActivity returns null once the fragment is detached, and then the UI update is
            // skipped. Otherwise updateHeader runs even when the query was skipped and shows
            // whatever _headerObj holds.
            Activity activity=getActivity();
            if(activity!=null){
                activity.runOnUiThread(new Runnable() {@Override public void run(){ try{updateHeader();}catch(Exception e ){ e.printStackTrace();}}});
            }
        }
    }
    /**
     * Runs on the UI thread because it changes view visibility and text.
     */
    private void updateHeader(){

        if(_headerObj==null||_headerObj.length()==0){
            _headerLayout.setVisibility(View.GONE);
        }
        else{
            _headerLayout.setVisibility(View.VISIBLE);
            _headerDesc.setText(_headerObj.optString("description"));
        }
    }
}
