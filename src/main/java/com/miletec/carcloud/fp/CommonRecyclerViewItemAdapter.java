/*
 * A RecyclerView adapter that shows a JSONArray of JSON objects, each choosing its own layout
 * through its "uitype" and "layoutID" fields. onCreateViewHolder inflates a vertical or horizontal
 * holder shell. onBindViewHolder inflates the item's layout into the shell's holder area, reusing
 * it when the layout ID is unchanged. The host fragment, cast to CommonRecyclerAdapterInterface,
 * fills in the content and is told when a view detaches. The add, remove and change methods edit
 * _items in place and send the matching notify call, so RecyclerView updates only the affected
 * range.
 */
package com.miletec.carcloud.fp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.ViewIDGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonRecyclerViewItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * Holds the shell view, the holder area that the item layout is inflated into, the layout ID
     * currently inflated there, the bound JSON item and a slot for an image download task. uiType
     * TYPE_VIEW means uiView and uiViewLayoutID are set; TYPE_UNDEFINED means the area is empty.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_UNDEFINED = 0;
        public static final int TYPE_VIEW = 1;

        private View holderView, uiView;
        private int uiViewLayoutID;
        private int uiType;
        private JSONObject itemObj;
        private DownloadImageTask imgTask;

        public ItemViewHolder(View holderViewItem, View holderArea) {
            super(holderViewItem);
            imgTask = null;
            uiType = TYPE_UNDEFINED;
            holderView = holderArea;
            uiView = null;
            uiViewLayoutID = -1;
            itemObj = null;
        }

        public void setUI(View view, int layoutID) {
            uiView = view;
            uiViewLayoutID = layoutID;
            uiType = TYPE_VIEW;
        }

        public void clearUI() {
            uiView = null;
            uiViewLayoutID = -1;
            uiType = TYPE_UNDEFINED;
        }

        public int getUiType() {
            return uiType;
        }

        public int getUiViewLayoutID() {
            return uiViewLayoutID;
        }

        public View getHolderView() {
            return holderView;
        }

        public View getUiView() {
            return uiView;
        }

        public void setItemObj(JSONObject obj) {
            itemObj = obj;
        }

        public JSONObject getItemObj() {
            return itemObj;
        }

        public DownloadImageTask getImageTask() {
            return imgTask;
        }

        public void setImageTask(DownloadImageTask task) {
            imgTask = task;
        }
    }

    private Fragment _frag;
    /**
     * Backing list of item objects; may be null from the constructor, in which case getItemCount
     * reports 0.
     */
    private JSONArray _items;
    private int _orientation;
    private Animation _itemCreatingAnimation;

    public CommonRecyclerViewItemAdapter(Fragment frag, JSONArray items, int orientation, Animation creatingAnimation) {
        super();
        _frag = frag;
        _items = items;
        _orientation = orientation;
        _itemCreatingAnimation = creatingAnimation;
    }

    @Override
    public int getItemCount() {
        return _items == null ? 0:_items.length();
    }

    public void add(int index, JSONObject item) {
        try {
            // JSONArray.put(index, value) only replaces, so later items are moved up one first.
            for (int idx = getItemCount(); idx > index; idx--) {
                _items.put(idx, _items.get(idx - 1));
            }
            // Example: [A,B,C] with add(1,X) copies C to slot 3 and B to slot 2, giving [A,B,B,C],
            // then X fills slot 1 to give [A,X,B,C].
            _items.put(index, item);
            notifyItemInserted(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void add(JSONArray array) {
        // Entries that are not JSON objects are skipped, so the notified range is the real growth:
        // three entries with one string among them insert two.
        int startIndex = getItemCount();
        int insertedCount = array.length();

        for (int idx = 0 ; idx < insertedCount ; idx ++) {
            JSONObject item = array.optJSONObject(idx);
            if ( item != null ) {
                _items.put(item);
            }
        }

        notifyItemRangeInserted(startIndex, getItemCount() - startIndex);
    }

    public void remove(int index) {
        // Indexes at or past the end are ignored without any notify call.
        if ( index < getItemCount() ) {
            _items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void remove(int startIndex, int itemCount) {
        int originCount = getItemCount();
        if ( startIndex < originCount ) {
            // Clamps the count to what remains: with 5 items, startIndex 3 and itemCount 10, it
            // removes 2 and notifies 2.
            itemCount = itemCount>originCount-startIndex ? originCount-startIndex:itemCount;

            // following items shift down after each removal
            for (int idx = 0; idx < itemCount; idx++) {
                _items.remove(startIndex);
            }

            notifyItemRangeRemoved(startIndex, itemCount);
        }
    }

    /**
     * Copies only the JSON objects from array into a fresh list, so later edits to the caller's
     * array do not reach the adapter, then redraws everything.
     */
    public void change(JSONArray array) {
        _items = null;
        _items = new JSONArray();

        int itemCount = array.length();

        for (int idx = 0; idx < itemCount; idx++) {
            JSONObject item = array.optJSONObject(idx);
            if ( item != null ) {
                _items.put(item);
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View holderView;
        if ( _orientation == ORIENTATION_VERTICAL ) {
            holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.common_recyclerview_vertical_holder, parent, false);
        } else {
            holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.common_recyclerview_horizontal_holder, parent, false);
        }

        // Each holder gets a generated ID for its holder area, so holders inflated from the same
        // shell layout do not share R.id.holder.
        View holderArea = holderView.findViewById(R.id.holder);
        holderArea.setId(ViewIDGenerator.generateViewId());

        return new ItemViewHolder(holderView, holderArea);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            JSONObject currItem = _items.getJSONObject(position);

            ItemViewHolder holderViewHolder = (ItemViewHolder)holder;

            holderViewHolder.setItemObj(currItem);

            boolean uiRenewing = false;
            // A recycled UI is kept only if its layout ID equals the new item's "layoutID".
            // Otherwise the old layout is removed from the holder area and inflated again below.
            // uiRenewing true means the view is reused and the creation animation is skipped.
            switch (holderViewHolder.getUiType()) {
                case ItemViewHolder.TYPE_VIEW:
                    if ( holderViewHolder.getUiView() != null ) {
                        if ( currItem.optInt("layoutID") != holderViewHolder.getUiViewLayoutID() ) {
                            ((ViewGroup) holderViewHolder.getHolderView()).removeAllViews();
                            holderViewHolder.clearUI();
                        } else {
                            uiRenewing = true;
                        }
                    } else {
                        uiRenewing = true;
                    }
                    break;
                case ItemViewHolder.TYPE_UNDEFINED:
                default:
                    uiRenewing = false;
                    break;
            }

            // Reached with an empty area on the first bind or after a layout ID mismatch cleared
            // it. Only uitype 1 inflates anything; other values leave the holder empty, and the
            // fragment is not called.
            if ( holderViewHolder.getUiType() == ItemViewHolder.TYPE_UNDEFINED ) {
                switch (currItem.optInt("uitype", -1)) {
                    case 1:
                        int layoutId = currItem.optInt("layoutID", 0);
                        // inflate with attachToRoot true returns the holder area itself, so uiView
                        // is the area that contains the new layout, not the layout's own root.
                        holderViewHolder.setUI(LayoutInflater.from(_frag.getContext())
                                .inflate(layoutId, (ViewGroup) holderViewHolder.getHolderView(), true),
                                currItem.optInt("layoutID", 0)
                        );
                        break;
                    default:
                        break;
                }
            }

            // The fragment must implement CommonRecyclerAdapterInterface, otherwise this cast
            // throws ClassCastException.
            if ( holderViewHolder.getUiType() == ItemViewHolder.TYPE_VIEW ) {
                ((CommonRecyclerAdapterInterface)_frag).onBindContentsOnUIView(holderViewHolder, position);
            }

            // 애니메이션 동작
            if (uiRenewing == false && _itemCreatingAnimation != null && holderViewHolder != null) {
                // Plays only for freshly inflated layouts, so rebinding a reused view does not
                // replay it.
                holderViewHolder.itemView.startAnimation(_itemCreatingAnimation);
            }

        } catch (JSONException e) {
            // A missing or non-object entry at position is printed, and the holder keeps its
            // previous item and views.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Forwards every detach to the fragment, which must implement
        // CommonRecyclerAdapterInterface.
        super.onViewDetachedFromWindow(holder);
        ((CommonRecyclerAdapterInterface)_frag).onDetachedContentsOnUIView(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
