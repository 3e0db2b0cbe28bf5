/*
 * Hosts one list fragment in a container and hands it the JSON parsed from the intent's params
 * extra. onCreate parses that extra, then either keeps the fragment the system restored or adds a
 * new one through updateViewFragment. That method replaces the tracked fragment in one transaction
 * and passes the params on as a string.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.ui.CZCommonFragmentActivity;
import com.miletec.carcloud.utils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrMgmtDrivingList2Activity extends CZCommonFragmentActivity {

    protected String TAG = this.getClass().getName();
    /**
     * Null when the extra is absent, and if the extra cannot be parsed, onCreate returns before
     * any fragment is added.
     */
    JSONObject jparams;
    private Fragment _frag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrmgmt_drivinglist2);

        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

        //statusBar Color
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        {{ //activity setting
            ActivityUIHelper.setActivityTitle(this, getString(R.string.mgmt_menuname_drivinglist));
            ActivityUIHelper.activateBackButton(this, R.id.layout_back);
        }}


        //data setting
        {{
            Bundle b = getIntent().getExtras();
            if (b != null) {
                String params = b.getString("params");
                try {
                    if (params != null) jparams = new JSONObject(params);

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }}

        // After recreation the fragment manager has already restored the fragment, so adding
        // another would put two in the container.
        if (savedInstanceState != null) {
            _frag = getSupportFragmentManager().findFragmentById(R.id.frag_container);
            if (_frag != null) return;
        }
        updateViewFragment(new ScrFragMgmtDrivingList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Fragment(아들화면)을 변경한다.
     * @param fragment 새로 표시할 Fragment
     */
    public void updateViewFragment(Fragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fTrans = fm.beginTransaction();
        // The removal and the add share one transaction and one commit, so the old and new
        // fragments do not show together.
        if (_frag != null) {
            fTrans.remove(_frag);
            _frag = null;
        }
        if (fragment != null) {
            Bundle fargs = new Bundle();
            // The fragment receives the params as a JSON string, or null when no params were
            // parsed.
            fargs.putString("params", jparams != null ? jparams.toString() : null);
            fragment.setArguments(fargs);
            {{
                fTrans.add(R.id.frag_container, fragment);
            }}
            fTrans.commit();
            _frag = fragment;
        }
    }


}
