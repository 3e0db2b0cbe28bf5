/*
 * Hosts one fragment in a plain FragmentActivity, configured by a JSON string in the "params"
 * intent extra. onCreate resolves the layout from "layoutname" or "layoutID", sets the title, back
 * button and notification bar colour, then adds the fragment class named by "fragmentname". A
 * fragment restored after recreation is reused instead. updateViewFragment later replaces it in
 * the same container. Both handler getters return null.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.utils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragContainerWithIServActivity
extends FragmentActivity
implements HelperHandlerInterface
{

    /**
     * Runtime class name, used for the debug name tag shown over the content view.
     */
    private final String TAG = getClass().getName() ;

    private Fragment _fragment ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        
        // If the extra is not valid JSON, an empty object is used and every option takes its
        // default.
        String params = bundle.getString("params"); 
        JSONObject _paramsJobj;
        try {
            _paramsJobj = new JSONObject(params) ;
        } catch (JSONException e) {
            _paramsJobj = new JSONObject() ;
        }
        String _fragmentName = _paramsJobj.optString("fragmentname", null) ;
        
        // A layout name is looked up in this package's layout resources; otherwise "layoutID" is
        // used, falling back to the error layout.
        if(_paramsJobj.has("layoutname")) {
            String res_name = _paramsJobj.optString("layoutname") ;
            int layoutID = getResources()
                    .getIdentifier(res_name, "layout", getPackageName()) ;
            setContentView(layoutID) ;
        }else {
            setContentView(_paramsJobj.optInt("layoutID", R.layout.scr_fragcontainer_err)) ;
        }

        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content),
                TAG.substring(TAG.lastIndexOf('.')+1) + "/" + _fragmentName) ;
        
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color)) ;

        // 액티비티의 타이틀바 설정
        ActivityUIHelper.setActivityTitle(this, _paramsJobj.optString("title", "not defined")) ;
        ActivityUIHelper.activateBackButton(this, R.id.layout_back) ;

        // Skips creation when the container already holds a restored fragment, which prevents
        // stacking a second copy after recreation.
        if(savedInstanceState != null) {
            _fragment = getSupportFragmentManager().findFragmentById(R.id.frag_container) ;
            if(_fragment != null) return ;
        }
        try {
            Fragment th = (Fragment) Class.forName(_fragmentName).newInstance() ;
            Bundle bundle2 = new Bundle() ;
            // The nested "params" value is passed on as a string, "" when absent.
            bundle2.putString("params", _paramsJobj.optString("params"));

            th.setArguments(bundle2);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if(_fragment != null) {
                ft.remove(th) ;
                _fragment = null ;
            }
            ft.add(R.id.frag_container, th);
            // Not executed immediately; the fragment attaches when the manager runs pending
            // transactions.
            ft.commit();
            _fragment = th ;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the fragment tracked in _fragment, if any, and adds `th` in the same commit, then
     * tracks `th`.
     */
    public void updateViewFragment(Fragment th) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(_fragment != null) {
            ft.remove(_fragment) ;
            _fragment = null ;
        }
        ft.add(R.id.frag_container, th);
        ft.commit();
        _fragment = th ;
    }


    @Override
    public Handler getSupportHandler() {
        // No handlers are provided; both getters return null.
        return null ;
    }



    @Override
    public Handler getOwnerHandler() {
        return null;
    }

}
