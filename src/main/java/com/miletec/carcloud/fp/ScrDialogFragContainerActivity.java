/*
 * Hosts one fragment in a dialog-sized window, configured by a JSON string in the "params" intent
 * extra. onCreate parses it, picks the layout, shows or hides the title bar and close button,
 * sizes the window and starts a background HandlerThread. The fragment class named by
 * "fragmentname" is created on the first onResumeOnCZRemote and gets its own "params" object with
 * "dialogmode" set to true. Each resume then asks a ScrFragHomeCommon fragment to update its
 * contents. The activity hands its owner handler, background handler and service to callers
 * through the interface getters.
 */
package com.miletec.carcloud.fp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miletec.carcloud.CZInterface;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.CZCommonFragmentActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrDialogFragContainerActivity 
extends CZCommonFragmentActivity 
implements CZInterface, HelperHandlerInterface 
{

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * thread that creates the activity.
     */
    private Handler _ownerHandler = new Handler() ;

    // <<CFG
    // layoutID
    // fragmentname
    // params
    private JSONObject _paramsJobj ;
    /**
     * Fully qualified class name from "fragmentname". It is null when the key is absent;
     * Class.forName then throws, the exception is caught, and no fragment is added.
     */
    private String _fragmentName ;
    private Fragment _fragment ;

    
    /**
     * Looper of the background thread started in onCreate, kept so onDestroy can quit it.
     */
    private Looper _supportHandlerLooper ;
    private Handler _supportHandler ;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        
        // If "params" is not valid JSON, an empty object is used and every option below falls back
        // to its default.
        String params = bundle.getString("params"); 
        try {
            _paramsJobj = new JSONObject(params) ;
        } catch (JSONException e) {
            _paramsJobj = new JSONObject() ;
        }
        _fragmentName = _paramsJobj.optString("fragmentname", null) ;
        
        // "layoutID" picks the layout; without it the error layout is shown.
        setContentView(_paramsJobj.optInt("layoutID", R.layout.scr_fragcontainer_err)) ;
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), 
                TAG.substring(TAG.lastIndexOf('.')+1) + "/" + _fragmentName) ;

        
        // TITLE 설정
        if(!_paramsJobj.optBoolean("enable_title", true)) {
            // The title bar, title text and close button are optional in the chosen layout, and
            // each is touched only when found.
            View title_toolbar = findViewById(R.id.titlebarView) ;
            if(title_toolbar != null) title_toolbar.setVisibility(View.GONE) ;
        }else {
            TextView title_textview = (TextView)findViewById(R.id.textview_title) ;
            if(title_textview != null ) {
                title_textview.setVisibility(View.VISIBLE) ;
                // Without a "title" key the text falls back to the noname string.
                title_textview.setText(_paramsJobj.optString("title", getString(R.string.noname))) ;
            }
        }
        
        // closebtn관련
        if(!_paramsJobj.optBoolean("enable_closebtn", true)) {
            View v = findViewById(R.id.closebtn) ;
            if(v != null) v.setVisibility(View.GONE) ;
        }else {
            View v = findViewById(R.id.closebtn) ;
            if(v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish() ;
                    }
                });
            }
        }
        
        
        
        // The window takes the full screen width and three quarters of the height in landscape,
        // half in portrait. For example, a 1080 px high portrait screen gives 540 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setLayout(dm.widthPixels,  (int) (dm.heightPixels * .75) );
        }else {
            getWindow().setLayout(dm.widthPixels,  (int) (dm.heightPixels * .5) );
        }

        
        // Starts a daemon thread at background priority whose Looper backs getSupportHandler().
        if(_supportHandler == null) {
            HandlerThread thrd = new HandlerThread("support_handler(" + "dialog frag" + ")", Process.THREAD_PRIORITY_BACKGROUND) ;
            thrd.setDaemon(true) ;
            thrd.start() ;

            _supportHandlerLooper = thrd.getLooper() ;
            _supportHandler = new Handler(_supportHandlerLooper) ;
        }
    }

    @Override
    public void onDestroy() {

        // Quitting the looper ends the background thread, and any messages still queued on the
        // support handler are dropped.
        if(_supportHandlerLooper != null) {
            _supportHandlerLooper.quit() ;
            _supportHandlerLooper = null ;
        }

        super.onDestroy();
    }
    
    
    /**
     * Stays true until the first resume with the service connected has tried to set up the
     * fragment.
     */
    boolean first = true ;

    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);
        
        // The fragment is created only on the first resume with the service connected. `first` is
        // cleared in finally, so a failed creation is not retried on later resumes. A fragment
        // restored after recreation is kept instead of adding a second one.
        if(first) {
            _fragment = getSupportFragmentManager().findFragmentById(R.id.frag_container) ;
            if(_fragment != null) first = false ;
        }
        if(first) {
            try {
                Fragment th = (Fragment) Class.forName(_fragmentName).newInstance() ;
                Bundle bundle = new Bundle() ;
                
                // The fragment's arguments are the nested "params" object, or an empty one, plus
                // "dialogmode": true, passed as JSON text under "params". For example,
                // {"params":{"id":3}} gives {"id":3,"dialogmode":true}.
                JSONObject params = _paramsJobj.optJSONObject("params") ;
                if(params == null) params = new JSONObject() ;
                params.put("dialogmode", true) ;
                
                bundle.putString("params", params.toString());
                th.setArguments(bundle);
                
                
                FragmentManager fragmentManager = getSupportFragmentManager();  
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if(_fragment != null) {  
                    ft.remove(th) ;
                    _fragment = null ;
                }  
                ft.add(R.id.frag_container, th);

                ft.commit();
                
                // Runs the commit at once, so the fragment is attached before the onUpdateContents
                // call below.
                fragmentManager.executePendingTransactions() ;
                // backstack에 쌓지 않는다.
                _fragment = th ;
                
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                first = false ;
            }
        }
        
        
        // Runs on every resume, including the first, once a fragment exists; fragments of other
        // types get no update call.
        if(_fragment instanceof ScrFragHomeCommon) {
            ((ScrFragHomeCommon)_fragment).onUpdateContents(null) ;
        }
    }

  
    @Override
    public void onReceiveCZRemoteMsg(int msg, String arg) {
        super.onReceiveCZRemoteMsg(msg, arg);
    }



    @Override
    public Handler getSupportHandler() {
        // Posts work to the background thread started in onCreate.
        return _supportHandler ;
    }



    @Override
    public Handler getOwnerHandler() {
        return _ownerHandler ;
    }



    @Override
    public ICruzplusService getCZInterface() {
        // Exposes the base class's service interface through CZInterface.
        return getIService() ;
    }

}
