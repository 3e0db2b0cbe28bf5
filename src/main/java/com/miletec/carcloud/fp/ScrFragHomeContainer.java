package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.CZCommonFragment;
import com.miletec.carcloud.ui.HomeContainerTestInterface;
import com.miletec.carcloud.ui.PullDownRefreshLayout;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExRunnable3;
import com.miletec.carcloud.utils.ExViewOnClickListener;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.ViewIDGenerator;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeContainer extends CZCommonFragment implements HomeContainerTestInterface {

    private static final boolean trace = false;

    private static final int DRVSTATE_UNKNOWN = 0;
    private static final int DRVSTATE_PARKED = 1;
    private static final int DRVSTATE_RUNNING = 2;
    /**
     * Filled in onCreate from the PackageManager and sent with every card chain request in
     * loadCardChainFromGenie; if the package lookup fails they keep their defaults of null and 0.
     */
    private String _appVersion;
    private int _appVersionCode;
    private String _appPackageName;

    public ScrFragHomeContainer(){}

    /**
     * Incremented once in each onCreateViewHolder call; the value before the increment becomes the
     * new holder's holderID, so the IDs start at 0 and are not reused within one fragment
     * instance.
     */
    private int viewHolderCreateCnt = 0;

    /**
     * Casts the host activity to HelperHandlerInterface, so the hosting activity must implement
     * it; when the fragment is detached, getActivity() is null and the call throws
     * NullPointerException.
     */
    public Handler getActivitySupportHandler(){
        return  ((HelperHandlerInterface) getActivity()).getSupportHandler();
    }

    /**
     * The owner handler receives the UI-side posts of this class: refresh-bar completion, the
     * first content push to a new fragment card and the delayed all-card refresh after drive start
     * or end. It has the same attachment requirement as the support handler.
     */
    public Handler getActivityOwnerHandler(){
        return  ((HelperHandlerInterface) getActivity()).getOwnerHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _czUIHelper.setLightMode(false);

        // A NameNotFoundException is swallowed, so the version and package fields simply stay
        // unset and are still sent, as null or 0, in the card chain request.
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            _appVersion = packageInfo.versionName;
            _appVersionCode = packageInfo.versionCode;
            _appPackageName = packageInfo.packageName;
        }
        catch(PackageManager.NameNotFoundException e){
        }
    }

    /**
     * Set from the "drvstart" status on each resume and by remote messages 7 and 8;
     * onVehicleSyncDATA drops incoming vehicle data while it is false.
     */
    private boolean _drivingStart = false;
    /**
     * Set from the "comm_linked" status on each resume and by remote messages 1 and 2.
     */
    private boolean _deviceLinked = false;
    /**
     * Lets the anonymous adapter reach this fragment's onBindViewHolder, whose name the adapter's
     * own override would otherwise hide.
     */
    private ScrFragHomeContainer _this = this;
    /**
     * Backing list for the adapter, one JSONObject per card with keys such as cardid, viewtype,
     * layoutID, fragmentname, params and contents; the binding code also writes updateInvoked and
     * updatetime into these objects. Changes should go through _listAdapter's add and remove
     * helpers so RecyclerView notifications stay in step with the list.
     */
    protected List<JSONObject> _items;
    protected RecyclerView _recyclerView;
    protected HomeCardRecyclerViewAdapter _listAdapter;
    protected PullDownRefreshLayout _pulldownRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_recyclerview, container, false);
        // The debug tag is the simple class name, cut from TAG after its last dot.
        AppHelper.attachDbgNameTag(getActivity(), rootView,TAG.substring(TAG.lastIndexOf('.') + 1));

        // A new empty list each time the view is created; the adapter reads it directly rather
        // than keeping its own copy.
        _items = new ArrayList<JSONObject>();

        _pulldownRefreshLayout = (PullDownRefreshLayout) rootView.findViewById(R.id.pulldown_refreshlayout);
        if(_pulldownRefreshLayout != null){
            // When the bar settles in place it shows the updating text and a white-tinted spinner,
            // refreshes every card through onVehicleUpdateAllCard, then marks the refresh complete
            // after a fixed one-second delay, independent of when the card updates finish.
            _pulldownRefreshLayout.setRefreshBarEventListener(new PullDownRefreshLayout.OnRefreshEventListener() {
                @Override
                public void OnRefreshBarInPlaceOccured(View refreshView) {
                    TextView textView = (TextView)refreshView.findViewById(R.id.textview_loading);
                    if(textView != null) {
                        textView.setText(getResources().getString(R.string.dlgdesc_updating));
                    }
                    ProgressBar pb = (ProgressBar)refreshView.findViewById(R.id.progressbar_loading);
                    if(pb != null) {
                        pb.setVisibility(View.VISIBLE);
                        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                    onVehicleUpdateAllCard();
                    Handler hanlder = getActivityOwnerHandler();
                    hanlder.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _pulldownRefreshLayout.setRefreshCompleted();
                        }
                    }, 1000);
                }
                @Override
                public void OnRefreshBarInPlaceTriggerChanged(View refreshView, boolean isTriggered) {

                }
                @Override
                public void OnPulldownOccured(View refreshView) {
                    try{
                        // While the user is still pulling, the spinner is hidden and the pull hint
                        // text is shown; any exception here is only printed.
                        TextView textView = (TextView)refreshView.findViewById(R.id.textview_loading);
                        ProgressBar pb = (ProgressBar)refreshView.findViewById(R.id.progressbar_loading);
                        if(pb != null) {
                            pb.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setText(getResources().getString(R.string.dlgdesc_pull_to_refreshing));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        _recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Only the last card gets a bottom offset; e.g. with five items, position 4 gets
        // home_card_item_inter_spacing below it and positions 0 to 3 get no extra space.
        _recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildLayoutPosition(view);
                if (itemPosition == _items.size() - 1) {
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.home_card_item_inter_spacing);
                }
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Fixed size is off because inserting and removing cards changes how much room the list
        // takes.
        _recyclerView.setHasFixedSize(false);
        _recyclerView.setLayoutManager(linearLayoutManager);

        inflater.inflate(R.layout.default_panel_pdlist_empty_header, null, false);

        // The add and remove helpers change _items and send the matching RecyclerView
        // notification, while the notifyItemDataSet helpers update fragment cards in place through
        // onUpdateContents instead of rebinding the row.
        _listAdapter = new HomeCardRecyclerViewAdapter() {

            @Override
            public int getItemCount() {
                return _items.size();
            }

            @Override
            public void notifyItemDataSetChanged(int position) {
                try {
                    // Clears updateInvoked first; only when this row is currently laid out with a
                    // fragment holder is the flag set again, updatetime stamped and
                    // onUpdateContents called. An off-screen row or a layout card keeps the flag
                    // false, so the next onBindViewHolder of that row does the update instead.
                    JSONObject itemData = _items.get(position);
                    itemData.put("updateInvoked", false);
                    HomeCardViewHolder holder = (HomeCardViewHolder) _recyclerView.findViewHolderForLayoutPosition(position);
                    if (holder != null && holder.contentsViewType == HomeCardViewHolder.CTYPE_FRAGEMENT) {
                        itemData.put("updateInvoked", true);
                        try{
                            itemData.put("updatetime",System.currentTimeMillis());
                            holder.uiFrag.onUpdateContents(itemData.optJSONObject("contents"));
                        }
                        catch(Throwable e){
                            e.printStackTrace();
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

            }

            // Runs two passes: the first clears updateInvoked on each visited card, the second
            // pushes contents into the fragment holders that are currently laid out.
            // notifyItemDataSetChangedAll calls it with itemCount equal to size - 1; e.g. with 4
            // cards both passes visit positions 0 through 3.
            public void notifyItemDataSetRangeChanged(int positionStart, int itemCount) {
                try {
                    for (int i = positionStart; i < _items.size() || i <= itemCount; i++) {
                        try {
                            // Per-item exceptions are ignored so one bad card does not stop the
                            // flag reset for the others.
                            _items.get(i).put("updateInvoked", false);
                        } catch (Exception e) {
                        }
                    }

                    for (int i = positionStart; i < _items.size() || i <= itemCount; i++) {
                        // Rows that are not laid out return a null holder and are skipped; their
                        // cleared flag makes their next bind perform the update.
                        HomeCardViewHolder holder = (HomeCardViewHolder) _recyclerView.findViewHolderForLayoutPosition(i);
                        if (holder != null && holder.contentsViewType == HomeCardViewHolder.CTYPE_FRAGEMENT) {
                            JSONObject itemData = _items.get(i);
                            itemData.put("updateInvoked", true);
                            try{
                                itemData.put("updatetime",System.currentTimeMillis());
                                holder.uiFrag.onUpdateContents(itemData.optJSONObject("contents"));
                            }
                            catch(Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }


            @Override
            public void notifyItemDataSetChangedAll() {
                int size = _items.size();
                // An empty list has nothing to refresh; otherwise every position is covered.
                if (size == 0) return;
                notifyItemDataSetRangeChanged(0, size - 1);
            }

            @Override
            public int getItemViewType(int position) {
                // The view type is the hashCode of cardid for fragment cards and of layoutID for
                // the rest, so RecyclerView recycles a holder only between cards with equal
                // hashes, and cards missing the key share the hash of "none". Because different
                // strings can hash alike, onBindViewHolder still checks and rebuilds mismatched
                // holder contents.
                JSONObject itemData = _items.get(position);
                if (itemData.optString("viewtype", "none").equals("fragment")) {
                    return itemData.optString("cardid", "none").hashCode();
                }
                return itemData.optString("layoutID", "none").hashCode();
            }

            @Override
            public void add(int position, JSONObject item) {
                _items.add(position, item);
                notifyItemInserted(position);
            }

            @Override
            public void add(JSONArray jarray) {
                // Only entries that are JSON objects are appended; then one range insertion is
                // reported. E.g. with 3 existing cards and an array of 5 where one entry is not an
                // object, the range reported is start 3, count 4.
                int prev_count = _items.size();

                for(int i = 0; i < jarray.length(); i++){
                    JSONObject item = jarray.optJSONObject(i);

                    if (item != null)
                        _items.add(item);
                }
                notifyItemRangeInserted(prev_count, _items.size() - prev_count);
            }

            @Override
            public void add(JSONObject item) {
                int position = _items.size();
                _items.add(item);
                notifyItemInserted(position);
            }

            @Override
            public void remove(int position) {
                // Positions at or past the end of the list are ignored.
                if (position >= _items.size())
                    return;
                _items.remove(position);
                notifyItemRemoved(position);
            }

            @Override
            public void remove(int position, int itemCount) {
                if (position >= _items.size())
                    return;
                // Clamps the count to the cards remaining from position; e.g. with 6 cards,
                // remove(1, 10) removes 5. Removing repeatedly at the same index works because
                // each removal shifts the next card down into it.
                if (itemCount >= (_items.size() - position))
                    itemCount = _items.size() - position;
                for (int i = 0; i < itemCount; i++)
                    _items.remove(position);
                notifyItemRangeRemoved(position, itemCount);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every view type gets the same holder layout and the viewType argument is not
                // used here; card contents are attached later in onBindViewHolder.
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View itemView;
                int created_id = viewHolderCreateCnt++;

                itemView = inflater.inflate(R.layout.home_recyclerview_holder, parent, false);

                return new HomeCardViewHolder(created_id, itemView);
            }


            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding is delegated to the fragment through _this.
                _this.onBindViewHolder(holder, position);
            }
        };
        _recyclerView.setAdapter(_listAdapter);

        return rootView;
    }

    private SimpleDateFormat _dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stamped on the first resume and on each onVehicleUpdateAllCard call.
     */
    protected long _refreshContentsTimeMS;

    /**
     * Binds in three steps: clear holder contents built for a different card, create contents if
     * the holder is empty, then fill a layout card or push contents into a fragment card. Always
     * returns true.
     */
    public boolean onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        boolean holderCreated = false;
        JSONObject itemData = _items.get(position);
        String curItemCardID = itemData.optString("cardid", "none");
        String curItemViewType = itemData.optString("viewtype", "none");
        HomeCardViewHolder holder = (HomeCardViewHolder) vh;

        ViewGroup holdRoot = holder.contentsViewGroup;

        // A layout holder is emptied only when the card's layoutID differs from the one it was
        // built with, and a fragment holder loses its fragment only when the card id differs;
        // either case resets the holder to CTYPE_NOTDEFINED so the next step rebuilds it for this
        // card.
        do {
            switch (holder.contentsViewType) {
                case HomeCardViewHolder.CTYPE_VIEW:
                    if (holder.uiView != null) {
                        if (!itemData.optString("layoutID", "none").equals(holder.uiViewLayoutID)) {
                            holdRoot.removeAllViews();
                            holder.cardID = null;
                            holder.uiView = null;
                            holder.uiViewLayoutID = null;
                            holder.contentsViewType = HomeCardViewHolder.CTYPE_NOTDEFINED;
                        }
                    }
                    break;
                case HomeCardViewHolder.CTYPE_FRAGEMENT:
                    if (holder.uiFrag != null) {
                        if (!curItemCardID.equals(holder.cardID)) {
                            // The old fragment is removed before a new one can be added to the
                            // same container id; FragmentTransaction.add would otherwise place
                            // both fragments in the row.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.remove(holder.uiFrag);
                            transaction.commit();

                            holder.cardID = null;
                            holder.uiFrag = null;
                            holder.contentsViewType = HomeCardViewHolder.CTYPE_NOTDEFINED;
                        }
                    }
                    break;
                default:
                    break;
            }
        } while (false);


        do {
            if (holder.contentsViewType == HomeCardViewHolder.CTYPE_NOTDEFINED) {
                if (curItemViewType.equals("fragment")) {
                    ScrFragHomeCommon fragCommon = null;
                    // This default is used when fragmentname is absent, and any class lookup,
                    // instantiation or cast failure also falls back to ScrFragHomeCardNoName, so
                    // every fragment card gets some fragment.
                    String fragClassName = itemData.optString("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardNoName");
                    try {
                        fragCommon = (ScrFragHomeCommon) Class.forName(fragClassName).newInstance();

                    } catch (Exception e) {
                        fragCommon = new ScrFragHomeCardNoName();
                    }

                    JSONObject params = itemData.optJSONObject("params");
                    Bundle bundle = new Bundle();
                    // params travels to the fragment as a JSON string, or null when the card has
                    // none; self_rendering is false when the key is missing.
                    bundle.putString("params", (params != null) ? params.toString() : null);
                    bundle.putBoolean("self_rendering", itemData.optBoolean("self_rendering"));
                    fragCommon.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The fragment is placed by the container's view id, which is why each
                    // holder's container gets its own generated id.
                    transaction.add(holdRoot.getId(), fragCommon);
                    transaction.commit();
                    holderCreated = true;
                    holder.cardID = curItemCardID;
                    holder.uiFrag = fragCommon;
                    holder.contentsViewType = HomeCardViewHolder.CTYPE_FRAGEMENT;

                } else { //if type = layout
                    // A missing layoutID passes null, which getUIViewLayout turns into its
                    // fallback layout.
                    String layoutID = itemData.optString("layoutID", null);

                    LayoutInflater inflater = LayoutInflater.from(holdRoot.getContext());

                    holder.cardID = curItemCardID;
                    holder.uiView = getUIViewLayout(inflater, holdRoot, layoutID);
                    holder.uiViewLayoutID = layoutID;
                    holder.contentsViewType = HomeCardViewHolder.CTYPE_VIEW;
                    holdRoot.addView(holder.uiView);

                    holderCreated = true;
                }
            }
        }
        while (false);


        switch (holder.contentsViewType) {
            case HomeCardViewHolder.CTYPE_VIEW: {
                onBindContentsOnView(holder.uiView, holder.uiViewLayoutID, itemData);
            }
            break;
            case HomeCardViewHolder.CTYPE_FRAGEMENT: {
                // The add transaction is committed asynchronously, so the first onUpdateContents
                // for a new fragment is posted to the owner handler instead of called now;
                // updateInvoked is set first so a rebind of this row before the post runs does not
                // push the contents a second time.
                if (holderCreated) {
                    try{
                        itemData.put("updateInvoked", true);
                    }
                    catch(Exception e){
                    }
                    Handler holderHandler = getActivityOwnerHandler();
                    holderHandler.post(new ExRunnable3<ScrFragHomeCommon, JSONObject, Integer>(holder.uiFrag, itemData,holder.holderID) {
                        @Override
                        public void run() {

                            ScrFragHomeCommon fragCommon = getParam();
                            JSONObject _ItemData = getParam2();
                            int holderID = getParam3();

                            try{
                                _ItemData.put("updatetime",System.currentTimeMillis());
                                fragCommon.onUpdateContents(_ItemData.optJSONObject("contents"));
                            }
                            catch(Throwable e){
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (!itemData.optBoolean("updateInvoked", false)) {
                    // An existing fragment gets contents only when a notify helper left
                    // updateInvoked false, e.g. for a row that was off-screen when its data
                    // changed; scrolling a row back into view otherwise does not push again.
                    try{
                        itemData.put("updateInvoked", true);
                        itemData.put("updatetime",System.currentTimeMillis());
                        holder.uiFrag.onUpdateContents(itemData.optJSONObject("contents"));
                    }
                    catch(Throwable e){
                        e.printStackTrace();
                    }
                }
            }
            break;
            default:
                break;
        }


        return true;
    }

    /**
     * Maps a layoutID string to a card view; null and any id not listed, including "button", fall
     * back to m_home_panel_xbox, so a view is returned in every case.
     */
    public View getUIViewLayout(LayoutInflater inflater, ViewGroup container, String layoutID){

        View rootView = null;

        if (layoutID != null) {
            if (layoutID.equals("category")) {
                rootView = inflater.inflate(R.layout.m_home_panel_category, container, false);
            } else if (layoutID.equals("__dummy__")) {
                // A one-pixel-high empty row; onReloadItems inserts it ahead of the chain's cards,
                // after a leading controller card if there is one.
                LinearLayout ll = new LinearLayout(container.getContext());
                rootView = ll;
                ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
            } else if (layoutID.equals("info")) {
                rootView = inflater.inflate(R.layout.homefrag_default, container, false);
            } else if (layoutID.equals("web")) {
                rootView = inflater.inflate(R.layout.homefrag_webview, container, false);
            } else if (layoutID.equals("firmupdate")) {
                rootView = inflater.inflate(R.layout.m_home_panel_firmupdate, container, false);
            } else if (layoutID.equals("controller")) {
                rootView = inflater.inflate(R.layout.m_home_panel_controller, container, false);

                ViewGroup vg = (ViewGroup) rootView;

                ArrayList<View> ccButtons = new ArrayList<View>();
                // Buttons are found by a content description containing "ccbtn", and all of them
                // route to onControlButtonClick, which dispatches on the view id.
                vg.findViewsWithText(ccButtons, "ccbtn", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                for (int i = 0; i < ccButtons.size(); i++) {
                    ccButtons.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onControlButtonClick(v);
                        }
                    });
                }
            } else if (layoutID.equals("src")) {
                rootView = inflater.inflate(R.layout.m_home_panel_listitem_srcview, container, false);
            }
        }

        if(rootView == null){
            rootView = inflater.inflate(R.layout.m_home_panel_xbox, container, false);
        }


        return rootView;
    }
    /**
     * Fills a layout card from its JSON; returns true for the layout ids it handles and false for
     * null or any other id. A params.title is applied first to a textview_title if the layout has
     * one.
     */
    private boolean onBindContentsOnView(View cardView, String layoutID, JSONObject itemData) {

        if (layoutID == null) return false;

        JSONObject params = itemData.optJSONObject("params");

        do{
            if (params == null) break;

            TextView tv = (TextView) cardView.findViewById(R.id.textview_title);
            String title = params.optString("title", null);
            if(tv != null && title != null) {
                tv.setText(title);
            }
        }while(false);


        if(layoutID.equals("category")){

            return true;
        }
        else if (layoutID.equals("info")) {

            do {
                JSONObject contents = itemData.optJSONObject("contents");

                if (contents == null) break;

                    // With contents present, desc is shown as HTML with clickable links when
                    // params.contenttype is "text/html", otherwise as plain text; a missing desc
                    // hides the text view.
                    TextView tv = (TextView) cardView.findViewById(R.id.textview_desc);

                    String desc = contents.optString("desc", null);

                    if(tv != null && desc != null) {
                        if (params != null && params.optString("contenttype", "text/plain").equals("text/html")) {
                            tv.setText(Html.fromHtml(desc));
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            tv.setText(desc);
                        }

                        tv.setVisibility(View.VISIBLE);
                    }
                    else{
                        tv.setVisibility(View.GONE);
                    }
            } while (false);

            return true;
        }
        else if (layoutID.equals("web")) {

            do {
                JSONObject contents = itemData.optJSONObject("contents");

                if (contents == null) break;

                WebView _webView = (WebView) cardView.findViewById(R.id.webview);

                String src = contents.optString("src", null);

                do {
                    if(_webView == null || src == null) break;
                    // The HTML in contents.src is loaded from the string itself with no base URL,
                    // as UTF-8 text/html.
                    _webView.loadDataWithBaseURL(null, src, "text/html", "utf-8", null);
                }while(false);
            } while (false);

            return true;
        }
        else if(layoutID.equals("controller")){

            return true;
        }
        else if(layoutID.equals("button")){

            do {

                JSONObject _params = itemData.optJSONObject("params");

                TextView tv = (TextView) cardView.findViewById(R.id.textview);

                if(tv != null && _params != null){
                    // optString returns an empty string when params has no title, so the label is
                    // cleared rather than left as it was.
                    tv.setText(_params.optString("title"));
                }

                // The click listener is set on every bind so it carries this card's params.
                    cardView.setOnClickListener(    new ExViewOnClickListener<JSONObject>(params) {
                        @Override
                        public void onClick(View v) {
                            JSONObject _params = getParam();

                            // A type of "activity" starts the class named by params.classname and
                            // "web" opens params.uri with ACTION_VIEW; any other type does
                            // nothing, and any exception, such as an unknown class or no activity
                            // to handle the intent, is swallowed.
                            String _typedata = _params.optString("type");

                            try{
                                if(_typedata.equals("activity")) {

                                    Intent intent = new Intent(getActivity(), Class.forName(_params.optString("classname")));

                                    startActivity(intent);
                                }
                                else if(_typedata.equals("web")) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_params.optString("uri")));

                                    startActivity(intent);

                                }
                            }
                            catch(Exception e){

                            }
                        }
                    });

            } while (false);

            return true;
        }
        else if(layoutID.equals("firmupdate")){

            do {

                JSONObject _params = itemData.optJSONObject("params");

                TextView tv = (TextView) cardView.findViewById(R.id.textview);

                if(tv != null && _params != null){
                    tv.setText(_params.optString("title"));

                    // The listener is installed only once per view because its target does not
                    // depend on the card data; it opens ScrConfigModifyDeviceFirstActivity, looked
                    // up by class name.
                    if(!cardView.hasOnClickListeners())
                    cardView.setOnClickListener(    new ExViewOnClickListener<JSONObject>(params) {
                        @Override
                        public void onClick(View v) {

                            try{

                                Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrConfigModifyDeviceFirstActivity"));

                                startActivity(intent);
                            }
                            catch(Exception e){

                            }
                        }
                    });

                }

            } while (false);

            return true;
        }
        else if(layoutID.equals("src")){//view source

            do {
                JSONObject contents = itemData.optJSONObject("contents");

                if (contents == null) break;

                TextView tv = (TextView) cardView.findViewById(R.id.textview_src);

                do {
                    try{
                        // Pretty-prints the contents with a four-space indent, falling back to
                        // compact toString if that throws.
                        tv.setText(contents.toString(4));
                    }
                    catch(Exception e){
                        tv.setText(contents.toString());
                    }
                } while (false);
            } while (false);

            return true;
        }

        return false;
    }

    /**
     * Toggle states for the controller card's show-source and show-ID buttons, flipped on each
     * press in onControlButtonClick.
     */
    private boolean _ccStatus_JSONSrcOn = false;
    private boolean _ccStatus_HolderIDOn = false;

    @Override
    public void onPause() {
        super.onPause();

        // Turns off the service's vehicle data broadcast while the screen is paused;
        // onResumeOnCZRemote sets it back to 1, and a failing call is ignored.
        ICruzplusService csUIService = getIService();

        if (csUIService != null){
            try {
                csUIService.setStaIntProperty("sta.broadcast_vehicle_data",0);
            }catch(Exception e) {
            }
        }

    }



    /**
     * True until a resume has read a vehicleid from the service, and also when the service has
     * none.
     */
    public boolean hasNoDevice(){
        return (_vehicleID == null);
    }

    /**
     * Throttle time for onVehicleSyncDATA; set on the first resume, so vehicle data in the first
     * second afterwards is dropped.
     */
    long _onVehicleSyncDataCallTime;
    boolean _firstRun = true;
    private String _geniesessionID = null;
    private String _vehicleID= null;
    private JSONObject _vspecJObj = null;
    private JSONArray _supportedSrvsJArray = null;
    private String _queryAddr = null;
    private String _devName = null;
    private String _devType = null;
    private String _devAddr = null;
    private String _devSerial = null;
    private String _devVer = null;

    @Override
    public void onResumeOnCZRemote(ICruzplusService csService) {
        try {

            // Only the first resume reads the properties and posts the card load; each later
            // resume only refreshes the driving and link flags and turns broadcasting back on. The
            // session is taken from "geniesession", or from "usersession" when that is absent.
            if(_firstRun == true) {
                _queryAddr = csService.getCfgStringProperty("cfg.query_addr");
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(csService, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(csService, "usersession", null));
                _vehicleID = csService.getSyncedServerProperty("vehicle", "vehicleid");
                _devName = csService.getSyncedServerProperty("vehicle", "devname");
                // Falls back to the "dname" property when "devname" is not set.
                if(_devName == null)_devName = csService.getSyncedServerProperty("vehicle", "dname");
                _devType = csService.getSyncedServerProperty("vehicle", "devtype");
                _devVer = csService.getSyncedServerProperty("vehicle", "dver");
                _devAddr = csService.getSyncedServerProperty("vehicle", "devaddr");
                _devSerial = csService.getSyncedServerProperty("vehicle", "devserial");

                do{
                    try {
                        // A missing or unparsable vspec leaves an empty object, and
                        // _supportedSrvsJArray stays unset; that array is later used to filter
                        // cards by srvcode.
                        _vspecJObj = new JSONObject(csService.getSyncedServerProperty("vehicle", "vspec"));
                        _supportedSrvsJArray = (JSONArray) JSONHelper.findValuebyDomain(_vspecJObj, "srvdata.srvs");
                    }catch(Exception e){
                        _vspecJObj = new JSONObject();
                    }
                }while(false);
                Handler handler = getActivitySupportHandler();
                // The card load is posted rather than run inside this callback, and _firstRun is
                // cleared so later resumes do not load again.
                handler.post(_task_loadContents);
                _firstRun = false;

                _refreshContentsTimeMS = System.currentTimeMillis();
                _onVehicleSyncDataCallTime = System.currentTimeMillis();
            }

            _drivingStart = (csService.getStaIntProperty("drvstart") == 1);
            _deviceLinked = (csService.getStaIntProperty("comm_linked") == 1);

            // Runs on every resume, undoing the broadcast switch-off made in onPause.
            csService.setStaIntProperty("sta.broadcast_vehicle_data", 1);

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Dispatches the controller card's buttons by view id: btn2 and btn3 set parking or running,
     * btn1, ybtn and lbtn reload the list from a bundled asset chain, the cc buttons toggle source
     * cards and holder IDs, and btn_cc_dnfromserver reloads from the server. Any error is shown as
     * a toast with its message.
     */
    public void onControlButtonClick(View view) {
        int navi_id = view.getId();
        try {
            if (navi_id == R.id.btn2) {
                onVehicleEnteredParking();
            } else if (navi_id == R.id.btn3) {
                onVehicleEnteredRunning();
            } else if (navi_id == R.id.btn_clear) {
            } else if (navi_id == R.id.btn1 || navi_id == R.id.ybtn || navi_id == R.id.lbtn) {
                String json = AppHelper.readTextFileFromAssets(getContext(), navi_id == R.id.btn1 ? "chain_limbo.txt" : navi_id == R.id.ybtn ? "chain_zzang.txt" : "chain_lee.txt");
                JSONObject chain = new JSONObject(json);
                JSONArray ar = chain.optJSONArray("items");
                onReloadItems(ar);
            } else if (navi_id == R.id.btn_cc_showsrc) {
                _ccStatus_JSONSrcOn = (!_ccStatus_JSONSrcOn);
                ccShowCardSrc(_ccStatus_JSONSrcOn);
            } else if (navi_id == R.id.btn_cc_showid) {
                _ccStatus_HolderIDOn = (!_ccStatus_HolderIDOn);
                ccShowHolderID(_ccStatus_HolderIDOn);
                _listAdapter.notifyItemDataSetChangedAll();

            }
            else if (navi_id == R.id.btn_cc_dnfromserver) {
                // Keeps only position 0 and clears the rest before the server reload repopulates
                // the list; with an empty list the remove call does nothing.
                _listAdapter.remove(1, _items.size() - 1);
                getActivitySupportHandler().post(_task_loadContents);
            }
        }catch(Exception e){
            e.printStackTrace();
            AppHelper.showSafeToast(getActivity(), "Error:" + e.getLocalizedMessage(), Toast.LENGTH_LONG);
        }
    }


    /**
     * Loads the card chain and hands its items to the UI thread. Offline it uses the saved
     * chain.txt, then a bundled asset, then an empty chain; online it asks the server and saves
     * the result as chain.txt, falling back to that saved file when the server call fails.
     */
    Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            try{
                _run();
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                try {
                    if (getActivitySupportHandler() != null) {
                        // Drops any copies of this task still queued on the support handler, so
                        // posts made while it ran do not start another load.
                        getActivitySupportHandler().removeCallbacks(_task_loadContents);
                    }
                }catch(Exception e){
                }
            }
        }
        public void _run() {

            JSONObject chain = null;

            // Needs an attached activity; getActivity() is dereferenced here without a check.
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean isConnected = AppUtils.isDataNetworkAvaible(connManager);

            if(!isConnected){
                String json = null;
                try {
                    json = AppHelper.readTextFileFromLocalStorage(_this.getContext(), "chain.txt");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // Without a saved chain a bundled asset is used, the no-device one when _devName
                // is null.
                if(json == null) {
                    try {
                        json = AppHelper.readTextFileFromAssets(_this.getContext(), (_devName == null) ? "chain_limbo.txt" : "chain_driving_off.txt");
                    } catch (IOException e) {
                        e.printStackTrace();
                        json = null;
                    }
                }
                try {
                    if(json != null) {
                        chain = new JSONObject(json);
                    }
                    else{
                        chain = new JSONObject();
                    }

                } catch (JSONException e2) {
                    e2.printStackTrace();
                    chain = new JSONObject();
                }
            }
            else {
                try {
                    chain = loadCardChainFromGenie();
                    try {
                        // The server chain is saved so an offline start or a later server error
                        // can rebuild the screen from it.
                        AppHelper.saveTextFileInLocalStorage(_this.getContext(), "chain.txt", chain.toString(4));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                } catch (GenieMethodInvokeHelper.GenieMethodInvokeError err) {
                    err.printStackTrace();
                    try {
                        // When the saved file is also missing or is not valid JSON, an alert is
                        // shown and the load stops, leaving the current cards untouched.
                        String json = AppHelper.readTextFileFromLocalStorage(_this.getContext(), "chain.txt");
                        chain = new JSONObject(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppHelper.showSafeAlertDialog(_this.getActivity(), getString(R.string.dlgtitle_notice)
                                ,"메인 화면을 만들수 없습니다. 처음 한번은 인터넷이 연결되어 있어야합니다.");
                        return;
                    }
                }
            }

            try {
                // A chain without an items array, such as the empty fallback chain, throws in the
                // loop below and ends in the "fail to read file" toast.
                JSONArray ar = chain.optJSONArray("items");

                //서비스 filtering function
                for(int i = 0; i < ar.length();){
                    // Cards whose srvcode is not in the supported services are removed; i advances
                    // only when nothing was removed because removal shifts the next card into
                    // index i. E.g. for [A without code, B with an unsupported code, C], A stays
                    // at 0, B is removed at i = 1, and C is then checked at i = 1.
                    JSONObject m_item_data = ar.optJSONObject(i);
                    String m_srv_code = m_item_data.optString("srvcode", null);
                    if(m_srv_code != null) {
                        if(!JSONHelper.containString(_supportedSrvsJArray, m_srv_code)) {
                            ar.remove(i);
                            continue;
                        }
                    }
                    i++;
                }

                // If the activity is gone by the time the load finishes, the chain is discarded.
                if(getActivity() == null) return;
                // onReloadItems changes the adapter, so it runs on the UI thread.
                getActivity().runOnUiThread(new ExRunnable<JSONArray>(ar) {
                    @Override
                    public void run() {
                        JSONArray ar = getParam();
                        onReloadItems(ar);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.showSafeToast(getActivity(), "fail to read file", Toast.LENGTH_LONG);
            }



        }

    };
    int tracecnt = 0;
    /**
     * True while _refreshRoutingTask runs; onVehicleSyncDATA does not schedule it again during
     * that time.
     */
    boolean _routingRuning = false;
    /**
     * Created once on first use in onVehicleSyncDATA and reused for every later post.
     */
    Runnable _refreshRoutingTask = null;

    /**
     * For layout cards without a layoutID, copies layoutname into layoutID, or "notdefine" when
     * that is missing too; fragment cards and cards that already have a layoutID are left as they
     * are.
     */
    private void reviseItem(JSONObject itemInfo){

        do{
            try{
                if(itemInfo.optString("viewtype", "notdefine").equals("layout")){
                    if(itemInfo.has("layoutID"))break;
                    itemInfo.put("layoutID",itemInfo.optString("layoutname","notdefine"));
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }while(false);
    }

    /**
     * Showing inserts, after each fragment card and after each layout card other than source and
     * controller cards, a "src" layout card holding that card's JSON with "_src" added to its
     * cardid. Hiding removes every layout card whose layoutID is "src".
     */
    public void ccShowCardSrc(boolean show) throws JSONException {
        if(show){
            for(int i = 0; i < _items.size();) {
                JSONObject itemData = _items.get(i);
                if(itemData.optString("viewtype", "none").equals("fragment") ||
                        !(itemData.optString("layoutID", "none").equals("src") || itemData.optString("layoutID", "none").equals("controller"))){
                    // The contents are a deep copy made by serializing and reparsing, so later
                    // edits to the original card do not change the shown source.
                    _listAdapter.add(i + 1, new JSONObject().put("cardid",itemData.optString("cardid", "")  + "_src").put("viewtype","layout")
                            .put("layoutID","src").put("contents", new JSONObject(itemData.toString())));
                    // skip the source card just inserted
                    i++;
                }
                i++;
            }
        }
        else{
            int sizeOfItems = _items.size();
            for(int i = 0; i < sizeOfItems; ){
                // Walks from the last index down so a removal cannot shift a card that has not
                // been visited yet; e.g. with 5 cards, i = 0 to 4 visits indexes 4, 3, 2, 1, 0.
                int idx = sizeOfItems - (i + 1);
                JSONObject itemData = _items.get(idx);
                if(!itemData.optString("viewtype", "none").equals("fragment") &&
                        itemData.optString("layoutID", "none").equals("src")) {
                    _listAdapter.remove(idx);
                }
                i++;
            }
        }
    }

    /**
     * Builds a "cardchain" request from the cached session, vehicle, device, app and OS values,
     * posts it to the homecards endpoint on _queryAddr, and returns the response's cardchain
     * object after storing its cardchain_tag in the service. A response without cardchain, or a
     * JSON error while building the request, is thrown as a GenieMethodInvokeError.
     */
    protected JSONObject loadCardChainFromGenie() throws GenieMethodInvokeHelper.GenieMethodInvokeError {
        try {
            ICruzplusService csService = getIService();

            String vaccesskey = null;
            String cardChainTag = null;
            String userLevel = null;
            // The loop always ends on its first pass; its breaks let a missing service or a failed
            // vaccesskey read skip the remaining reads, which then stay null in the request.
            do{
                if(csService == null){
                    break;
                }
                try{
                        vaccesskey = csService.getSyncedServerProperty("vehicle", "vaccesskey");
                }catch(Exception e){
                    break;
                }
                try {
                    // Sends back the cardchain_tag that the last successful response stored in the
                    // service.
                    cardChainTag = csService.getStaStringProperty("cardchain_tag");

                    userLevel = csService.getSyncedServerProperty("user", "level0");
                    if(userLevel == null){
                        break;
                    }
                    if(userLevel.equals("1")){
                    }
                }
                catch(Exception e){

                }

                break;
            }while(true);

            JSONObject jobj = new JSONObject();
            // The request shape is {"reqid":"cardchain","params":{...}}.
            jobj.put("reqid", "cardchain");

            JSONObject paramValueJObj = new JSONObject();  jobj.put("params",paramValueJObj);

            paramValueJObj.put("patched", true);
            paramValueJObj.put("usersession", _geniesessionID);
            paramValueJObj.put("cardchain_tag", cardChainTag);
            paramValueJObj.put("devname", _devName);
            paramValueJObj.put("devtype", _devType);
            paramValueJObj.put("devaddr", _devAddr);
            paramValueJObj.put("dver", _devVer);
            paramValueJObj.put("vehicleid", _vehicleID);
            paramValueJObj.put("vaccesskey", vaccesskey);

            //app param
            paramValueJObj.put("appname", "carcloud_android");
            paramValueJObj.put("appver", _appVersion);
            paramValueJObj.put("appvercode", _appVersionCode);
            paramValueJObj.put("apppkgname", _appPackageName);
            //device os param
            paramValueJObj.put("model", android.os.Build.MODEL);
            paramValueJObj.put("os_ver", android.os.Build.VERSION.SDK_INT);
            paramValueJObj.put("os_desc", CZApplication.OS_DESC);
            paramValueJObj.put("os_name", "android");


            // The requested card categories depend on the device type: no device asks for common
            // and nodev, "audiobt" adds place, commerce and audiodev, and any other type asks for
            // the full device set.
            if(_devType == null){
                paramValueJObj.put("cctypes", new JSONArray().put("common").put("nodev"));
            }
            else if(_devType.equals("audiobt")){
                paramValueJObj.put("cctypes", new JSONArray().put("common").put("place").put("commerce").put("audiodev"));
            }
            else{
                paramValueJObj.put("cctypes", new JSONArray().put("common").put("place").put("commerce").put("x1").put("lv0dev").put("lv1dev").put("lv2dev"));
            }

            // The host is the cfg.query_addr value read on the first resume.
            String url = "https://"+_queryAddr+"/v21/homecards.json.jsp";
            JSONObject ccResponse = GenieMethodInvokeHelper.invokeJSONMethod(url,jobj);

            JSONObject cardChain = null;

            if(ccResponse.has("cardchain")){
                cardChain = ccResponse.optJSONObject("cardchain");

                if(csService != null){
                    // A failure to store the tag is ignored and does not fail the load.
                    try {
                        csService.setStaStringProperty("cardchain_tag",cardChain.getString("cardchain_tag"));
                    }catch(Exception e){

                    }
                }

            }
            else {
                throw new GenieMethodInvokeHelper.GenieMethodInvokeError(GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_SERVER_RUNTIME_ERR, "no response from server");
            }

            return  cardChain;

        } catch (JSONException e) {
            throw new GenieMethodInvokeHelper.GenieMethodInvokeError(GenieMethodInvokeHelper.GenieMethodInvokeError.ERRCODE_BADREQUESTFORMAT, "bad req json:" + e.getMessage());
        }
    }


    public void ccShowHolderID(boolean show) {
    }


    @Override
    public void toggleControlCard() {
        // Removes the controller card when it is first in the list; otherwise inserts it at
        // position 0 with empty params and contents and scrolls to it.
        if(_items.size() != 0){
            if(_items.get(0).optString("cardid","").equals("controller")){
                _listAdapter.remove(0);
                return;
            }
        }

        try {

            _listAdapter.add(0, new JSONObject().put("cardid", "controller").put("viewtype", "layout")
                    .put("layoutID", "controller").put("params", new JSONObject()).put("contents", new JSONObject()));
            _recyclerView.scrollToPosition(0);
            return;
        }
        catch(Exception e){
            AppHelper.showSafeAlertDialog(_this.getActivity(), "Error", e.toString());
        }

    }

    @Override
    public void updateVehicleDataForcely() {
        // Passing null skips the driving check in onVehicleSyncDATA, so interval refreshes run
        // even when parked; the one-second throttle still applies.
        onVehicleSyncDATA(null);
    }

    protected void onVehicleEnteredParking(){

        // Sets contents.drvstart to false on every ScrFragHomeCardCompositePE card, creating
        // contents when missing, and pushes each change with notifyItemDataSetChanged; any
        // exception stops the loop and shows an alert.
        try {
            for(int i = 0; i < _items.size(); i++) {
                JSONObject cardItemData = _items.get(i);
                if (!cardItemData.optString("fragmentname", "").equals("com.miletec.carcloud.fp.ScrFragHomeCardCompositePE")){
                    continue;
                }
                    JSONObject contents = cardItemData.optJSONObject("contents");
                if (contents == null){
                    cardItemData.put("contents", new JSONObject().put("drvstart", false));
                }
                else{
                    contents.put("drvstart", false);
                }
                _listAdapter.notifyItemDataSetChanged(i);
            }
        } catch (Exception e) {
            AppHelper.showSafeAlertDialog(getActivity(), "ERROR", e.toString());
            e.printStackTrace();
        }
    }

    protected void onVehicleEnteredRunning(){

        // Mirror of onVehicleEnteredParking with drvstart set to true.
        try {
            for(int i = 0; i < _items.size(); i++) {
                JSONObject cardItemData = _items.get(i);
                if (!cardItemData.optString("fragmentname", "").equals("com.miletec.carcloud.fp.ScrFragHomeCardCompositePE")){
                    continue;
                }
                JSONObject contents = cardItemData.optJSONObject("contents");
                if (contents == null){
                    cardItemData.put("contents", new JSONObject().put("drvstart", true));
                }
                else{
                    contents.put("drvstart", true);
                }
                _listAdapter.notifyItemDataSetChanged(i);
            }
        } catch (Exception e) {
            AppHelper.showSafeAlertDialog(getActivity(), "ERROR", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Removes the drvstart overrides left by onVehicleEnteredParking and onVehicleEnteredRunning
     * from ScrFragHomeCardCompositePE cards, records the refresh time and pushes contents to every
     * fragment card that is currently laid out.
     */
    public void onVehicleUpdateAllCard() {
        for(int i = 0; i < _items.size(); i++) {
            JSONObject cardItemData = _items.get(i);
            if (!cardItemData.optString("fragmentname", "").equals("com.miletec.carcloud.fp.ScrFragHomeCardCompositePE")){
                continue;
            }
            JSONObject contents = cardItemData.optJSONObject("contents");

            if ((contents == null) || !contents.has("drvstart")){
                continue;
            }

            contents.remove("drvstart");
        }

        _refreshContentsTimeMS = System.currentTimeMillis();

        _listAdapter.notifyItemDataSetChangedAll();

    }

    public void onRequestInvoke_UpdateContents_Cards(){
        // Refreshes only cards with a positive refresh_interval whose updatetime is at least that
        // many milliseconds old; a card never updated has updatetime 0 and is due at once. E.g.
        // with an interval of 30000, a card updated 20 s ago is skipped and one updated 31 s ago
        // is notified; an off-screen card is not restamped and stays due.
        int cnt =  _items.size();
        if(cnt == 0) return;

        for(int i = 0;i < cnt; i++) {
            JSONObject itemData = _items.get(i);

            long refresh_last_time = itemData.optLong("updatetime", 0);
            long refresh_interval = itemData.optLong("refresh_interval", 0);

            if(refresh_interval <= 0) continue;

            if((System.currentTimeMillis() - refresh_last_time) >= refresh_interval){
                _listAdapter.notifyItemDataSetChanged(i);
            }
        }
    }

    @Override
    public void onReceiveCZRemoteMsg(int what, String arg){
        super.onReceiveCZRemoteMsg(what,arg);
        // Message codes: 7 and 8 set the driving flag and refresh all cards 100 ms later, 1 and 2
        // set the link flag, and 3 passes vehicle data to onVehicleSyncDATA; other codes are
        // handled only by the superclass call above.
        switch (what){
            case 7: // drive start
                _drivingStart = true;
                getActivityOwnerHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        onVehicleUpdateAllCard(); }}, 100);
                break;
            case 8: // drive end
                _drivingStart = false;
                getActivityOwnerHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        onVehicleUpdateAllCard(); }}, 100);

                break;
            case 1: // device connected
                _deviceLinked = true;
                break;
            case 2: // device disconnected
                _deviceLinked = false;
                break;
            case 3: // vehicle data received
                onVehicleSyncDATA(arg);
                break;
        }
    }


    private boolean checkIDDuplicationError(JSONObject chain){
        return(checkIDDuplicationError(chain.optJSONArray("items")));
    }

    private boolean checkIDDuplicationError(JSONArray ar){
        HashSet<String> checkSet = new HashSet<String>();
        try {

            for (int i = 0; i < ar.length(); i++) {
                JSONObject cardData  = ar.getJSONObject(i);

                String id = cardData.optString("cardid");
                if (id == null) {
                    AppHelper.showSafeToast(getActivity(), String.format("%d idx cardID is null", i), Toast.LENGTH_LONG);
                    return false;
                }
                if (checkSet.contains(id)) {
                    AppHelper.showSafeToast(getActivity(), String.format("duplication cardID:%s", id), Toast.LENGTH_LONG);
                    return false;
                } else {
                    checkSet.add(id);
                }

                if (!cardData.optString("viewtype").equals("fragment")) {
                    continue;
                }
                if (!cardData.optString("fragmentname").contains("Composite")) {
                    continue;
                }

                if (!checkIDDuplicationError(cardData.optJSONObject("contents"))){
                    return false;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showSafeToast(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Replaces the list with a new chain: fills missing layout ids, clears everything except a
     * leading controller card, adds the one-pixel dummy card, takes out the first firmupdate card
     * and appends the remaining cards. Callers pass the chain's own array, which is modified here.
     */
    void onReloadItems(JSONArray ar) {
        int i;
        JSONObject firmUpgradeCardChain  = null;

        for(i = 0; i < ar.length(); i++) {
            JSONObject _item = ar.optJSONObject(i);
            reviseItem(_item);
        }


        int removeStartIdx = 0;


        // A controller card at the top stays through reloads.
        if((_items.size() != 0) && _items.get(0).optString("cardid","").equals("controller")){
            removeStartIdx = 1;
        }
        _listAdapter.remove(removeStartIdx, _items.size() - removeStartIdx);

        do {
            try{
                JSONObject _item = new JSONObject();
                _item.put("cardid","__dummy__").put("viewtype","layout")
                        .put("layoutID","__dummy__");

                _listAdapter.add(_item);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }while(false);

        for(i = 0; i < ar.length(); i++) {
            JSONObject chainCard = ar.optJSONObject(i);
            // Only the first firmupdate card is taken out of the chain.
            if (chainCard.optString("layoutID").equals("firmupdate")) {
                firmUpgradeCardChain = chainCard;
                ar.remove(i);
                break;
            }
        }
        do{
            if(firmUpgradeCardChain == null) break;
            try {
                JSONObject params = firmUpgradeCardChain.optJSONObject("params");
                if(params == null) break;
                if(!params.has("devices")) break;
                JSONArray firmUpdateInfo = params.optJSONArray("devices");
                JSONObject m_device_info = JSONHelper.findJSONObject(firmUpdateInfo, "devname", _devName);
                if(m_device_info == null) break;
                String dver = m_device_info.optString("dver");
                // No upgrade card when the versions match; optString gives an empty string when
                // dver is missing. E.g. a devices entry with dver "1.2" for this device name and
                // _devVer "1.1" puts the card at position 0 after 2 s.
                if(dver.equals(_devVer)) break;
                // new Handler() uses the calling thread's looper; both callers shown run
                // onReloadItems on the UI thread, so the insertion and the scroll 200 ms later run
                // there too.
                new Handler().postDelayed(new ExRunnable<JSONObject>(firmUpgradeCardChain) {
                    @Override
                    public void run() {
                        JSONObject upgradeCard2Back = getParam();
                        _listAdapter.add(0,upgradeCard2Back);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _recyclerView.scrollToPosition(0);
                            }
                            }, 200);
                    }
                }, 2000);
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }while(false);

        // The firmupdate card was already removed from ar, so it is not listed twice.
        _listAdapter.add(ar);
    }

    public void onVehicleSyncDATA(String csrc){
        // Throttled to one pass per second, measured from the last pass or from the first resume.
        if((System.currentTimeMillis() - _onVehicleSyncDataCallTime)<1000) return;
        do {
            try {
                // Vehicle data is ignored while not driving; a null csrc, from
                // updateVehicleDataForcely, always passes.
                if (!_drivingStart && csrc != null) {
                    break;
                }

                if(_refreshRoutingTask == null) {
                    _refreshRoutingTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                _routingRuning = true;
                                onRequestInvoke_UpdateContents_Cards();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                _routingRuning = false;
                            }
                        }
                    };
                }

                // No new post while the previous refresh is still running.
                if(_routingRuning) break;
                if(getActivity() != null) {
                    getActivity().runOnUiThread(_refreshRoutingTask);
                }
            } finally {
                // Restamped even when the pass breaks early, so a call dropped for not driving
                // also restarts the one-second window.
                _onVehicleSyncDataCallTime = System.currentTimeMillis();
            }

        }while(false);
    }

    /**
     * Adapter contract used by the fragment; the list is changed through these helpers so
     * RecyclerView notifications match _items.
     */
    protected static abstract class HomeCardRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract void notifyItemDataSetChanged(int position);
        public abstract void notifyItemDataSetChangedAll();
        public abstract void add(int position, JSONObject item);
        public abstract void add(JSONObject item);
        public abstract void add(JSONArray item);
        public abstract void remove(int position);
        public abstract void remove(int position, int itemCount);
    }

    /**
     * Wraps one home_recyclerview_holder view; contentsViewType records what contentsViewGroup
     * holds now: nothing, an inflated layout in uiView with its uiViewLayoutID, or a fragment in
     * uiFrag, while cardID names the card it was built for.
     */
    protected static class HomeCardViewHolder extends RecyclerView.ViewHolder{
        public View holderView;
        public int holderID;
        public String cardID;
        public ScrFragHomeCommon uiFrag;
        public View uiView;
        public String uiViewLayoutID;
        public ViewGroup contentsViewGroup;


        public int contentsViewType;
        public final static int CTYPE_NOTDEFINED = 0;
        public final static int CTYPE_VIEW = 1;
        public final static int CTYPE_FRAGEMENT = 2;


        public int getHolderID(){return holderID;}

        public HomeCardViewHolder(int holderID, View holderView) {
            super(holderView);
            this.holderView = holderView;
            this.holderID = holderID;

            contentsViewGroup = (ViewGroup) holderView.findViewById(R.id.holder);

            // Each container gets a fresh generated id so that adding a fragment by id in
            // onBindViewHolder targets this row's container, not another row inflated from the
            // same layout with the same id.
            contentsViewGroup.setId(ViewIDGenerator.generateViewId());
            contentsViewType = CTYPE_NOTDEFINED;

            uiView = null;
            uiFrag = null;
            uiViewLayoutID  = null;
        }
    }

}
