/*
 * Base activity for settings screens that show rows described by JSON objects in a pull-down list.
 * onCreate binds a FreeJSonFormListAdapter to _contentsList, and notifyContentsUpdated lets the
 * subclass fill or refresh that list through onRequestUpdateContents before the adapter redraws.
 * Each row built by buildListItem carries the shared _vconverter, which forwards view binding to
 * onAfterListItemViewInflated and onReleaseListItemView. The row's "viewid" layout id decides how
 * that row is filled. A tap on an enabled row goes through onItemClick to onMenuClick, keyed by
 * "menuID". An optional background Handler from enableSupportHandler is shut down in onDestroy.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.Item;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter.ValueConverter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/// 기본 구조 템플릿..
abstract public class ScrConfigCommonActivity extends CZCommonActivity 
{
    /**
     * Lets the anonymous listener and converter classes reach this activity and its overridable
     * hooks without a qualified this.
     */
    protected ScrConfigCommonActivity _this = this;
    /**
     * Fallback title; onCreate replaces it with whatever getActivityTitle returns, so a subclass
     * that overrides getActivityTitle never shows "noname".
     */
    protected String _activityTitle = "noname";

    protected String getActivityTitle() {
        return _activityTitle;
    }

    /**
     * Stays null until enableSupportHandler runs; onDestroy uses a non-null value to decide
     * whether there is a looper to quit.
     */
    protected Handler _supportHandler = null;

    // 호출 쓰레드와 다른 쓰레드에서 동작하는 핸들러..
    private Looper _supportHandlerLooper;

    /**
     * Row list handed to the adapter and filled by subclasses in onRequestUpdateContents; it stays
     * null when the layout has no android.R.id.list view, and onDestroy then skips cleanup.
     */
    protected ArrayList<Item> _contentsList = null;
    protected FreeJSonFormListAdapter _contentsAdapterList;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply the android.R.id.list PullDownListView and the R.id.layout_back
        // view used below.
        setContentView(R.layout.scrcfg_pdlistlayout);

        // Tags the content view with the short class name: a TAG of "a.b.Foo" gives "Foo", and a
        // TAG with no dot is used whole because lastIndexOf returns -1.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

        // Runs after setContentView, so subclass overrides that call getString already have a
        // usable context.
        setActivityTitle(_activityTitle = getActivityTitle());

        activateBackButton(R.id.layout_back);

        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.cfg_notibar_color));

        PullDownListView dllayout = (PullDownListView) findViewById(android.R.id.list);

        if (dllayout != null) {
            _contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();

            _contentsAdapterList = new FreeJSonFormListAdapter(_this, R.layout.cfg_panel_list_container, R.id.panel_customview, _contentsList);
            
            dllayout.setAdapter(_contentsAdapterList);

            dllayout.setChoiceMode(ListView.CHOICE_MODE_NONE);
            dllayout.setVerticalScrollBarEnabled(false);
            dllayout.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are read back as Items, so every adapter entry must be an Item with a
                    // property object.
                    Item item = (Item)parent.getItemAtPosition(position);
                    JSONObject itemObj = item.getPropObj();

                    // A missing "enable" key counts as enabled; only an explicit false, such as
                    // one written by enableChildItem, blocks the tap.
                    if(itemObj.optBoolean("enable", true) == false)
                        return;

                    _this.onItemClick(position, itemObj);
                }
            });
        }
    }

    /**
     * Default tap handling only acts on rows that carry "menuID". A numeric string such as "3" is
     * coerced by getInt. A non-numeric value such as "abc" throws, is logged, and onMenuClick is
     * not called.
     */
    protected void  onItemClick(int position, JSONObject itemObj) 
    {
        if (itemObj.has("menuID")) {
            try {
            int menuid = itemObj.has("menuID")?itemObj.getInt("menuID"):-1;
                onMenuClick(menuid);
            } catch (JSONException e) {
                Log.d(TAG, "json err", e);
            }
        }               
    }

    /**
     * Creates one background-priority daemon HandlerThread on the first call; later calls reuse
     * the existing handler. Work posted to _supportHandler runs off the calling thread.
     */
    public void enableSupportHandler()
    {
        if (_supportHandler == null) {
            // 내부용 핸들러 초기화..
            HandlerThread htBack = new HandlerThread("support_handle msg ", Process.THREAD_PRIORITY_BACKGROUND);
            htBack.setDaemon(true);
            htBack.start();

            // getLooper waits until the started thread has prepared its looper, which is why start
            // must come first.
            _supportHandlerLooper = htBack.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }
    
    /**
     * Linear search returning the first row whose property kname, read as a string, equals kvalue.
     * It returns null when either argument is null or nothing matches. optString turns numbers
     * into text, so a menuID of 1 matches kvalue "1".
     */
    public Item findItem(String kname, String kvalue) 
    {
        ArrayList<Item> arl = _contentsList;

        if (kvalue != null && kname != null) {
            int c = arl.size();
            for (int i=0;i<c ;i++ ) {
                Item item = arl.get(i);                             
                if (item == null) {
                    continue;
                }
                JSONObject wobj = item.getPropObj();
                String vstr = wobj.optString(kname);
                if (vstr != null && kvalue.equals(vstr)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * "viewid" is required: getInt throws JSONException to the caller when it is missing. "name"
     * defaults to empty, and every row gets _vconverter.
     */
    protected Item buildListItem(JSONObject jobj) throws JSONException
    {
        String name = jobj.has("name")?jobj.getString("name"):"";
        int layoutid = jobj.getInt("viewid");
        return new Item(layoutid, name, jobj, _vconverter);
    }


    /**
     * Connects adapter callbacks to the overridable hooks. convert swallows any exception so one
     * bad row does not stop binding, but release lets JSONException through.
     */
    private ValueConverter
            _vconverter = new ValueConverter() {
        @Override
        public void convert(View convertView, View toplayout, JSONObject obj, int slot) throws JSONException {
            try {
                onAfterListItemViewInflated(convertView, toplayout, obj, slot);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void release(View convertView, View toplayout, JSONObject obj) throws JSONException {
            onReleaseListItemView(convertView, toplayout, obj);
        }
    };

    protected void onMenuClick(int menuID) {
        
    }

    /**
     * Fills a row for the built-in layouts chosen by "viewid" and returns true. It returns false
     * for any other id, including 0 when "viewid" is missing, so an override can tell which rows
     * are left to it.
     */
    public boolean onAfterListItemViewInflated(View convertView, View toplayout, JSONObject obj, int slot) throws JSONException {
        int layoutid = obj.optInt("viewid");

        if (layoutid == R.layout.cfgpanel_category) {
            TextView title = (TextView)toplayout.findViewById(R.id.title);
            title.setText(obj.optString("title", "(title)"));
            return true;
        } else if (layoutid == R.layout.cfgpanel_item ||
                   layoutid == R.layout.cfgpanel_sub_item) {
            TextView title = (TextView)toplayout.findViewById(R.id.title);
            TextView descView = (TextView)toplayout.findViewById(R.id.description);
            TextView valueView = (TextView)toplayout.findViewById(R.id.status_description);
            View headIcon = toplayout.findViewById(R.id.head_icon);
            ImageView nextIcon = (ImageView)toplayout.findViewById(R.id.status_icon);
            View bottomline = toplayout.findViewById(R.id.line_bottom);

            // The title colour is only set when "enable" is present; otherwise the view keeps
            // whatever colour it already had.
            if (obj.has("enable"))
            {
                boolean is_enable = obj.optBoolean("enable");
                if (is_enable)
                {
                    title.setTextColor(ContextCompat.getColor(_this, R.color.cfg_default_title_text_color));
                }
                else
                {
                    title.setTextColor(ContextCompat.getColor(_this, R.color.cfg_default_disable_color));
                }
            }

            title.setText(obj.optString("title", "(title)"));
            if (valueView != null) valueView.setText(obj.optString("status", "(msg)"));

            if (valueView != null) {
                // With enable_status on, which is the default, "status" wins over "value". For
                // example, {"value":"3"} with no status shows "3". With it off, the status view is
                // hidden.
                if (obj.optBoolean("enable_status", true)) {
                    if (obj.has("status")) {
                        valueView.setText(obj.optString("status", "(status)"));
                    } else {
                        valueView.setText(obj.optString("value", "(novalue)"));
                    }

                } else {
                    valueView.setVisibility(View.GONE);
                }

                // enable_click false greys the status text and clears the row background by
                // setting resource 0.
                if (obj.optBoolean("enable_click", true)) {
                    valueView.setTextColor(getResources().getColor(R.color.cfg_default_status_text_color));
                } else {
                    valueView.setTextColor(getResources().getColor(R.color.cfg_default_disable_color));
                    toplayout.setBackgroundResource(0);
                }
            }

            if(bottomline != null) {
                // This branch only hides the line; nothing here makes it visible again.
                if (obj.optBoolean("hide_bottomline", false)) {
                    bottomline.setVisibility(View.GONE);
                }
            }

            if(descView != null) {
                if (obj.optBoolean("enable_description", true)) {
                    descView.setText(obj.optString("description", "(description)"));
                } else {
                    descView.setVisibility(View.GONE);
                }
            }

            if(headIcon != null) {
                if (obj.optBoolean("enable_headicon", true) == false)
                    headIcon.setVisibility(View.GONE);
            }

            if(nextIcon != null) {
                // next_icon defaults to false, so the arrow is INVISIBLE and still takes space
                // unless the row asks for it.
                if (obj.optBoolean("next_icon", false) == false)
                    nextIcon.setVisibility(View.INVISIBLE);
            }

            return true;
        } else if (layoutid == R.layout.cfgpanel_desc) {
            TextView desc = (TextView)toplayout.findViewById(R.id.desc);

            desc.setText(obj.optString("desc", "(msg)"));
            return true;
        } else if (layoutid == R.layout.cfgpanel_toggle_onoff) {

            // Toggle rows use their own view ids and read "desc", not "description".
            TextView title = (TextView)toplayout.findViewById(R.id.textview_title);
            TextView desc = (TextView)toplayout.findViewById(R.id.textview_desc);
            title.setText(obj.optString("title"));

            if(desc != null) {
                if (obj.optBoolean("enable_description", true)) {
                    desc.setText(obj.optString("desc", "(description)"));
                } else {
                    desc.setVisibility(View.GONE);
                }
            }

            ToggleButton togglebtn = (ToggleButton)toplayout.findViewById(R.id.togglebtn);


            // Clears the label, on text and off text, so the toggle shows no words.
            togglebtn.setText(null);
            togglebtn.setTextOn(null);
            togglebtn.setTextOff(null);

            // Only a value that optInt reads as 1, such as 1 or "1", checks the toggle; an absent
            // value reads as 0 and leaves it unchecked.
            if (obj.optInt("value", 0) == 1) {
                togglebtn.setChecked(true);
            } else {
                togglebtn.setChecked(false);
            }

            return true;
        } else if (layoutid == R.layout.cfgpanel_button_rounded) {
            Button button = (Button)toplayout.findViewById(R.id.btn);

            button.setText(obj.optString("text", "(button)"));

            // A missing "type" counts as "highlight"; any other type gets the grey rounded
            // background.
            String type = obj.optString("type", "highlight");
            if(!type.equals("highlight")) {
                button .setBackgroundResource(R.drawable.default_roundbtn_base_grey);
            }

            return true;
        }
        return false;
    }

    /**
     * Default no-op, reached through _vconverter.release.
     */
    public void onReleaseListItemView(View convertView, View toplayout, JSONObject obj) throws JSONException {
    }

    /**
     * Releases the rows and adapter and stops the support thread before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if(_contentsList != null) {
            _contentsAdapterList.clear();
            _contentsAdapterList = null;

            _contentsList.clear();
            _contentsList = null;
        }

        if (_supportHandler != null) {
            try {
                // Looper.quit ends the HandlerThread's loop and drops its pending messages.
                // Exceptions are ignored, and the finally block still nulls the handler so a later
                // check sees none.
                _supportHandlerLooper.quit();
            } catch (Exception e) {

            } finally {
                _supportHandler = null;
            }
        }
        super.onDestroy();
    }


    protected abstract void onRequestUpdateContents(ArrayList<Item> contentsList);

    /**
     * The subclass updates the rows first and the adapter redraws second. Each step catches its
     * own exception, so a failed update still triggers a redraw.
     */
    protected void notifyContentsUpdated()
    {
        try {
            onRequestUpdateContents(_contentsList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            _contentsAdapterList.safeNotifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets "enable" on every adapter row whose "parentid" equals parendId. It only edits the JSON,
     * and nothing here redraws the list.
     */
    protected void enableChildItem(String parendId, boolean enable) throws JSONException
    {
        for (int i = 0; i < _contentsAdapterList.getCount(); i++) {
            Item item = _contentsAdapterList.getItem(i);
            JSONObject jobj = item.getPropObj();
            String pid = jobj.optString("parentid", "");

            if(pid.equals(parendId) ) {
                jobj.put("enable", enable);
            }
        }
    }
}
