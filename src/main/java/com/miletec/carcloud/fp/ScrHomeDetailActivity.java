/*
 * Shows the detail screen for one travel or place item from the home screen. It parses the JSON
 * "params" extra and uses the "fragname" extra to pick the screen title and the detail fragment.
 * That fragment gets the raw "params" string as its argument and is placed in the fragment
 * container. The fragment is added only on a fresh create, because after recreation the fragment
 * manager restores the fragment it already holds. updateViewFragment and the `_fragment` field
 * together track which fragment is currently shown.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.utils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrHomeDetailActivity extends FragmentActivity {
    public final String TAG = getClass().getName();

    /**
     * Holds the last fragment added by updateViewFragment, or null before the first call, so that
     * the next call can remove it.
     */
    Fragment _fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrhome_detail);
        View rootView = findViewById(android.R.id.content);
        AppHelper.attachDbgNameTag(this, rootView, TAG.substring(TAG.lastIndexOf('.') + 1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
        ActivityUIHelper.activateBackButton(this, R.id.layout_back);

        JSONObject params = null;

        try {

            // Parsing comes first. If the extra is not valid JSON, the JSONException skips
            // everything below, so no title is set and no fragment is added.
            params = new JSONObject(getIntent().getStringExtra("params"));


            String fragname = getIntent().getStringExtra("fragname");
            // The card and recycler-list sources, in both their plain and "2" forms, all open the
            // same travel detail fragment.
            if( fragname.equals("ScrFragHomeCardTravel") || fragname.equals("ScrFragHomeRecyclerListTravel") || fragname.equals("ScrFragHomeCardTravel2") || fragname.equals("ScrFragHomeRecyclerListTravel2")) {
                Bundle bundle  = new Bundle();
                bundle.putString("params", getIntent().getStringExtra("params"));
                // Uses the "title" field from params when present, otherwise the default travel
                // title resource.
                ActivityUIHelper.setActivityTitle(this, params.optString("title", getString(R.string.homedetail_travel_title)));

                Fragment destFragment = new ScrFragHomeDetailTravel();
                // A recreated activity already has its fragment restored, so adding another here
                // would stack two copies in the container.
                if (savedInstanceState == null) {
                    updateViewFragment(destFragment, bundle);
                }
            }
            else if( fragname.equals("ScrFragHomeCardPlace") || fragname.equals("ScrFragHomeRecyclerListPlace") || fragname.equals("ScrFragHomeCardPlace2") || fragname.equals("ScrFragHomeRecyclerListPlace2") ){
                Bundle bundle  = new Bundle();
                bundle.putString("params", getIntent().getStringExtra("params"));
                ActivityUIHelper.setActivityTitle(this, params.optString("title", getString(R.string.homedetail_place_title)));

                Fragment destFragment = new ScrFragHomeDetailPlace();
                if (savedInstanceState == null) {
                    updateViewFragment(destFragment, bundle);
                }
            }
        } catch (JSONException e) {
        } catch (Throwable t){
            throw t;
        }
    }


    /**
     * Sets the bundle as the fragment's arguments before it is attached. In a single transaction
     * it adds the new fragment to frag_container and removes the previous one, then records the
     * new fragment for the next swap.
     */
    public void updateViewFragment(Fragment f , Bundle bundle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        f.setArguments(bundle);
        // 이전 fragment 가 나오지 않도록 제거
        if(_fragment!=null){
            fragmentTransaction.remove(_fragment);
            _fragment = null;
        }
        fragmentTransaction.add(R.id.frag_container, f);
        fragmentTransaction.commit();
        _fragment = f;
    }
}
