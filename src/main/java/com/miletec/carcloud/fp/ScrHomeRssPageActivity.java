/*
 * Shows a list of feed items whose titles open their links. The screen title comes from the
 * "title" extra, and the items come from the "items" extra as a JSON array string. The adapter
 * reads each JSON object when a row is bound. Tapping a title sends an ACTION_VIEW intent for that
 * item's "link". The holder caches each row's title and divider views, and the pull-down container
 * is given an empty header.
 */
package com.miletec.carcloud.fp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.PullDownRecyclerView;
import com.miletec.carcloud.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrHomeRssPageActivity extends CZCommonActivity {
    public final String TAG = getClass().getName();
    private View _contentsView;
    PullDownRecyclerView _recyclerContainer;
    private HomeVerticalListItemAdapter _ListAdapter = null;

    String select_url = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.scrhome_rss_page);
        View rootView = findViewById(android.R.id.content);
        AppHelper.attachDbgNameTag(this, rootView, TAG.substring(TAG.lastIndexOf('.') + 1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
        ActivityUIHelper.activateBackButton(this, R.id.layout_back);

        TextView title = findViewById(R.id.textview_title);
        if(title!=null) title.setText(getIntent().getStringExtra("title"));
        JSONArray items = null;
        try {
            // A missing or unparseable extra leaves items null, and the adapter then reports zero
            // rows.
            items = new JSONArray(getIntent().getStringExtra("items"));
        } catch (Exception e) {
        }

        PullDownRecyclerView   recyclerContainer = (PullDownRecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerContainer.setLayoutManager(layoutManager);
        // The adapter is created only if this instance has none yet, so it wraps the items parsed
        // here.
        if (_ListAdapter == null) {
            _ListAdapter = new HomeVerticalListItemAdapter(items);
        }
        recyclerContainer.setAdapter(_ListAdapter);

        // The header is inflated without a parent and handed to the pull-down container as a blank
        // header.
        View emptyHeader = getLayoutInflater().inflate(R.layout.default_panel_pdlist_empty_header, null, false);

        recyclerContainer.setPullDownHeaderView((ViewGroup) findViewById(R.id.puldownContainerView), emptyHeader);


    }

    public class HomeVerticalListItemAdapter extends RecyclerView.Adapter<HomeItemRSSHolder> {
        private JSONArray _items;

        public HomeVerticalListItemAdapter(JSONArray items) {
            _items = items;

        }

        @Override
        public int getItemCount() {
            // items may be null when the "items" extra could not be parsed
            return _items == null ? 0 : _items.length();
        }

        @Override
        public void onBindViewHolder(HomeItemRSSHolder holder, int position) {

            try {
                // Each element should be a JSON object. optString returns an empty string for a
                // missing "title" or "link", so such rows show a blank title.
                JSONObject item = (JSONObject) _items.get(position);
                select_url = (item.optString("link"));
                holder._txtTitle.setText(item.optString("title"));
                // A recycled holder gets the new position written into its id, so the shared click
                // logic always looks up the row currently shown.
                holder._txtTitle.setId(position);
                holder._txtTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // the view id holds the item position
                            JSONObject item = (JSONObject) _items.get(v.getId());
                            // If no installed app can handle the URI, the
                            // ActivityNotFoundException is caught and only printed.
                            Uri uri = Uri.parse(item.optString("link"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });


                // The divider is reset to visible because holders are reused. Only the last row
                // hides it, for example position 4 when there are 5 items.
                holder._divider.setVisibility(View.VISIBLE);
                if (_items.length() - 1 == (position)) {
                    holder._divider.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public HomeItemRSSHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflating with the parent but without attaching lets the RecyclerView supply the
            // layout params and add the row itself.
            View rootView = inflater.inflate(R.layout.panel_rss_item, parent, false);

            return new HomeItemRSSHolder(rootView);
        }

    }

    /**
     * Caches the title and divider views so they are looked up once per holder rather than on
     * every bind.
     */
    public class HomeItemRSSHolder extends RecyclerView.ViewHolder {
        View _rootView;
        TextView _txtTitle;
        LinearLayout _divider;
        public HomeItemRSSHolder(View itemView) {
            super(itemView);
            _rootView = itemView;
            _txtTitle = (TextView) itemView.findViewById(R.id.itemtitle);
            _divider = (LinearLayout) _rootView.findViewById(R.id.divider);
        }
    }
}
