/*
 * Hosts a list screen whose fragment is either one of three known recycler-list fragments or a
 * fragment class named inside the JSON params. Through HelperHandlerInterface, fragments can reach
 * a background support handler and a main-thread owner handler. Creating the fragment waits until
 * onResumeOnCZRemote receives the service. The `_isFirstLoad` flag makes that happen at most once
 * per fresh activity. onDestroy quits the background looper.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miletec.carcloud.CZInterface;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.ui.CZCommonFragmentActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;

public class ScrHomeRecyclerListCommonActivity extends CZCommonFragmentActivity implements CZInterface, HelperHandlerInterface {
    public final String TAG = getClass().getName();
    Fragment _fragment;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. Posts to `_ownerHandler` therefore run on the UI thread.
     */
    protected Handler _supportHandler, _ownerHandler = new Handler();
    protected Looper _supportHandlerLooper;

    private boolean _isFirstLoad = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrhome_recyclerlist);
        View rootView = findViewById(android.R.id.content);
        AppHelper.attachDbgNameTag(this, rootView, TAG.substring(TAG.lastIndexOf('.') + 1));
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
        ActivityUIHelper.activateBackButton(this, R.id.layout_back);
        // After recreation, the restored fragment is picked up so that updateViewFragment can
        // remove it later. A fragment is created again only if none was restored.
        if (savedInstanceState != null) {
            _fragment = getSupportFragmentManager().findFragmentById(R.id.frag_container);
            _isFirstLoad = _fragment == null;
        }
        // This is a daemon thread at background priority; its looper backs `_supportHandler` for
        // work kept off the UI thread.
        HandlerThread handlerThread = new HandlerThread("support_handle_grid_item", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.setDaemon(true);
        handlerThread.start();
        _supportHandlerLooper = handlerThread.getLooper();
        _supportHandler = new Handler(_supportHandlerLooper);
    }



    @Override
    public void onDestroy() {
        try {
            // Quitting discards pending messages and ends the thread. Any exception here is
            // ignored so that super.onDestroy still runs.
            _supportHandlerLooper.quit();
        } catch (Exception e) {
        }
        _supportHandlerLooper = null;

        super.onDestroy();
    }


    /**
     * When "fragname" is present, only the three listed names add a fragment, and any other name
     * leaves the screen empty. Without it, "params" must be JSON that carries "title", a nested
     * "params" object passed on as a string, and "fragmentname" as a fully qualified class name.
     * That class is loaded without initialization, cast to Fragment and built with its no-argument
     * constructor. Any failure, such as a missing nested object, a non-Fragment class or a bad
     * name, is printed and no fragment is added.
     */
    private void createFragment(){

        String fragname = getIntent().getStringExtra("fragname");
        if(fragname!=null) {

            Bundle bundle = new Bundle();
            bundle.putString("params", getIntent().getStringExtra("params"));
            if ( fragname.equals("ScrFragHomeRecyclerListDeal2")) {
                ActivityUIHelper.setActivityTitle(this, getString(R.string.homedetail_deal_title));
                Fragment destFragment = new ScrFragHomeRecyclerListDeal2();
                updateViewFragment(destFragment, bundle);
            }
            else if( fragname.equals("ScrFragHomeRecyclerListPlace2") ){
                ActivityUIHelper.setActivityTitle(this, getString(R.string.homedetail_place_title));
                Fragment destFragment = new ScrFragHomeRecyclerListPlace2();
                updateViewFragment(destFragment, bundle);
            }
            else if( fragname.equals("ScrFragHomeRecyclerListTravel2") ){
                ActivityUIHelper.setActivityTitle(this, getString(R.string.homedetail_travel_title));
                Fragment destFragment = new ScrFragHomeRecyclerListTravel2();
                updateViewFragment(destFragment, bundle);
            }

        }
        else{
            try {
                JSONObject params = new JSONObject(getIntent().getStringExtra("params"));

                ActivityUIHelper.setActivityTitle(this, params.optString("title"));

                Bundle bundle = new Bundle();
                bundle.putString("params", params.optJSONObject("params").toString());

                Class<? extends Fragment> clazz = Class.forName(params.optString("fragmentname"), false, getClassLoader())
                        .asSubclass(Fragment.class);

                Fragment destFragment = clazz.newInstance();
                updateViewFragment(destFragment, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same swap as in the detail screen: it sets the arguments, adds the new fragment and removes
     * the tracked one in one transaction, then tracks the new fragment.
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

    @Override
    public Handler getSupportHandler() {
        return _supportHandler;
    }

    @Override
    public Handler getOwnerHandler() {
        return _ownerHandler;
    }

    /**
     * Exposes the remote service held by the base activity so fragments can reach it through
     * CZInterface.
     */
    @Override
    public ICruzplusService getCZInterface() {
        return super.getIService();
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);
        // The flag stops repeated resumes or service reconnections from adding another fragment on
        // top of the first.
        if(_isFirstLoad) {
            // fragment 생성
            createFragment();

            _isFirstLoad = false;
        }

    }
}
