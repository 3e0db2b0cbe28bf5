/*
 * Defines the row view-type codes and an abstract RecyclerView adapter that places a list of JSON
 * items between one header row and one footer row. Adapter position 0 is the header and position
 * size+1 is the footer, and any position p between them maps to data index p-1. getItemViewType
 * picks each item's layout from its "itemviewtype" string, or forces the raw-source layout for all
 * items when showAlwaysSrc is set. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches to the subclass hooks: header and footer binding is required, while
 * map and chart binding are optional overrides.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScrDayTripViewerHelper {
    public final static int VIEWTYPE_HEADER = 0;
    public final static int VIEWTYPE_FOOTER = 1;
    public final static int VIEWTYPE_ITEM_MAP = 6;
    public final static int VIEWTYPE_ITEM_LINECHART = 7;
    public final static int VIEWTYPE_ITEM_CTL = 8;
    /**
     * The raw-source view type, which is also the fallback for any unrecognized item code.
     */
    public final static int VIEWTYPE_ITEM_DUMMY = 0xFF;

    public static abstract class DayTripRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context _ctx;
        /**
         * The caller's list is held by reference, so changes made to it elsewhere are what this
         * adapter displays.
         */
        private ArrayList<JSONObject> _data;
        private boolean _showAlwaysSrc;

        public abstract void onBindHeader(View itemView);
        public abstract void onBindFooter(View itemView);
        /**
         * Default no-op; subclasses override it to fill map rows, receiving the data index rather
         * than the adapter position.
         */
        protected void onBindMap(View itemview, int idx, JSONObject item) {};
        protected void onBindLineChartView(View itemview, int idx, JSONObject item) {};


        DayTripRecyclerViewAdapter(Context ctx, ArrayList<JSONObject> data, boolean showAlwaysSrc) {
            this._ctx = ctx;
            this._data = data;
            this._showAlwaysSrc = showAlwaysSrc;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            RecyclerView.ViewHolder viewholder;
            // Any type code not listed below falls back to the same source layout as
            // VIEWTYPE_ITEM_DUMMY.
            switch (viewType) {
                case VIEWTYPE_HEADER:
                    View viewHeader = inflater.inflate(R.layout.tripviewer_listitem_header, parent, false);
                    // ViewHolder is abstract, so an empty anonymous subclass is created for each
                    // layout.
                    viewholder = new RecyclerView.ViewHolder(viewHeader) {};
                    break;
                case VIEWTYPE_FOOTER:
                    View viewFooter = inflater.inflate(R.layout.tripviewer_listitem_footer, parent, false);
                    viewholder = new RecyclerView.ViewHolder(viewFooter) {};
                    break;
                case VIEWTYPE_ITEM_DUMMY:
                    View viewSrc = inflater.inflate(R.layout.tripviewer_listitem_src, parent, false);
                    viewholder = new RecyclerView.ViewHolder(viewSrc) {};
                    break;
                case VIEWTYPE_ITEM_MAP:
                    View viewMap = inflater.inflate(R.layout.tripviewer_listitem_map, parent, false);
                    viewholder = new RecyclerView.ViewHolder(viewMap) {};
                    break;
                case VIEWTYPE_ITEM_CTL:
                    View viewCtl = inflater.inflate(R.layout.tripviewer_listitem_ctl, parent, false);
                    viewholder = new RecyclerView.ViewHolder(viewCtl) {};
                    break;
                case VIEWTYPE_ITEM_LINECHART:
                    View viewLineView = inflater.inflate(R.layout.tripviewer_listitem_linechart, parent, false);
                    viewholder = new RecyclerView.ViewHolder(viewLineView) {};
                    break;
                default:
                    View viewDummy = inflater.inflate(R.layout.tripviewer_listitem_src, parent, false);
                    viewholder = new RecyclerView.ViewHolder(viewDummy) {};
                    break;
            }
            return viewholder;
        }




        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewholder, int position) {
            final int type = getItemViewType(position);
            View itemView = viewholder.itemView;

            if (type == VIEWTYPE_HEADER) {
                // Clears the tag so a recycled view that last showed an item does not keep that
                // item attached.
                itemView.setTag(null);
                onBindHeader(itemView);
            }
            else if (type == VIEWTYPE_FOOTER) {
                itemView.setTag(null);
                onBindFooter(itemView);
            }
            else {
                // Subtracting one skips the header row; the item is stored as the view's tag for
                // later handlers.
                final JSONObject item = _data.get(position-1);
                itemView.setTag(item);

                switch (type) {
                    case VIEWTYPE_ITEM_DUMMY:
                        TextView txtView = itemView.findViewById(R.id.tv_text);
                        try {
                            // Shows the item as JSON indented by 4 spaces; on failure the previous
                            // text stays in place.
                            txtView.setText(item.toString(4));
                        } catch (JSONException jsonException) {
                        }
                        break;
                    case VIEWTYPE_ITEM_MAP:
                        onBindMap(itemView, position-1, item);
                        break;
                    case VIEWTYPE_ITEM_LINECHART:
                        onBindLineChartView(itemView, position-1, item);
                        break;
                    // Control rows get the item tag but receive no content binding here.
                    default:
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Example: 3 items give 5 rows, and an empty list still gives 2 rows (header and
            // footer).
            return _data.size()+2;  // 헤더,푸터용
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0) return VIEWTYPE_HEADER;
            // Example: with 3 items, positions 1 to 3 are items and position 4 is the footer.
            if(position == _data.size()+1) return VIEWTYPE_FOOTER;

            int viewtype = VIEWTYPE_ITEM_DUMMY;
            if( _showAlwaysSrc == true )
                return viewtype;

            // A missing key or an unknown code yields "none" or another unmatched string, so the
            // row stays VIEWTYPE_ITEM_DUMMY.
            final String dt_code = _data.get(position-1).optString("itemviewtype", "none");
            switch (dt_code) {
                case "ctl":
                    viewtype = VIEWTYPE_ITEM_CTL;
                    break;
                case "map":
                    viewtype = VIEWTYPE_ITEM_MAP;
                    break;
                case "linechart":
                    viewtype = VIEWTYPE_ITEM_LINECHART;
                    break;
            }
            return viewtype;
        }

    }

}
