/*
 * Base fragment for home-screen cards that turns its fragment arguments into creation parameters
 * and exposes them to subclasses. It also gives subclasses empty update and release hooks and can
 * grey out a card's views when the card is unsupported. It finds the service interface through the
 * parent fragment first, then the activity. The activity handlers are reached by casting the
 * activity to HelperHandlerInterface, so the activity must implement it. The fragment's own
 * background handler exists only after enableSupportHandler() and is torn down in onDestroy().
 */
package com.miletec.carcloud.fp;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miletec.carcloud.CZInterface;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.CZRemoteUIExtendHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCommon extends Fragment {
    private static final boolean trace = false;
    public static final int TYPE_UNDEFINED = 0x00;
    public static final int TYPE_CARD = 0x01;
    public static final int TYPE_SPACE = 0x02;

    /**
     * Every branch of onCreate() assigns this, so after onCreate() it is never null; missing or
     * unparsable params give an empty object.
     */
    private JSONObject _jsonCreatingParamsObj;
    private boolean _selfRendering;
    /**
     * Stays null until enableSupportHandler() runs; onDestroy() resets it so that a later enable
     * call would build a fresh thread.
     */
    protected Handler _supportHandler = null;
    private Looper _supportHandlerLooper = null;

    public JSONObject getCreatingParams() {
        return _jsonCreatingParamsObj;
    }

    public boolean isDataRenderingBySelf() { return _selfRendering; }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // With no arguments, or a missing "params" key (read as "{}"), the card starts with
            // empty params and self-rendering off.
            if (getArguments() == null) {
                _jsonCreatingParamsObj = new JSONObject();
                _selfRendering = false;
            } else {
                _jsonCreatingParamsObj = new JSONObject(getArguments().getString("params", "{}"));
                _selfRendering = getArguments().getBoolean("self_rendering");
            }
        } catch (JSONException e) {
            _jsonCreatingParamsObj = new JSONObject();
            _selfRendering = false;
        }
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread; the handler is nulled in finally even if
        // quit() throws.
        if(_supportHandler != null) {
            try {
                _supportHandlerLooper.quit();
            } catch (Exception e) {
                ;
            } finally {
                _supportHandler = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Empty hook that subclasses override to render new content.
     */
    public void onUpdateContents(JSONObject jsonObj) {
        ;
    }

    @Deprecated
    public void onUpdateContents(JSONObject jsonObjParams, JSONObject jsonObj) {
        // The params argument is dropped, and only the content object reaches the one-argument
        // hook.
        onUpdateContents(jsonObj);
    }

    public void onReleaseContents() { ; }

    /**
     * Needs an attached fragment, because getContext() and getResources() supply the colour and
     * message; each TextView gets the light text colour, and the writedate view gets the
     * unsupported-card message.
     */
    public void setUnsupportedCard(View v) {
        ArrayList<View> viewList = getAllChildren(v);
        for(int i=0; i< viewList.size(); i++) {
            View _v = viewList.get(i);
            if(_v instanceof ImageView) {
                setLocked((ImageView)_v);
            } else if(_v instanceof TextView) {
                ((TextView) _v).setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_light));

                if(((TextView)_v).getId() == R.id.writedate) {
                    ((TextView) _v).setText(getResources().getString(R.string.homecard_unsupported_card_msg));
                }
            }
        }
    }

    private static void setLocked(ImageView view){
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 strips all colour, so the image renders in greyscale.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        view.setColorFilter(filter);
        view.setAlpha(128);   // 128 = 0.5
    }

    private static void setUnlocked(ImageView view){
        view.setColorFilter(null);
        view.setAlpha(255);
    }

    private ArrayList<View> getAllChildren(View v) {
        // A view that is not a group yields a list holding only itself.
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }
        ArrayList<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * getActivitySupportHandler
     *
     * 소속 Activity(HelperHandlerInterface)가 제공하는
     * support handler를 반환한다.
     *
     * @return Handler
     */
    public Handler getActivitySupportHandler() {
        return ((HelperHandlerInterface)getActivity()).getSupportHandler();
    }

    public Handler getActivityOwnerHandler() {
        return ((HelperHandlerInterface)getActivity()).getOwnerHandler();
    }

    /**
     * Looks first at a parent fragment that implements SafeRemoteBindingListener and falls back to
     * a CZInterface activity; returns null if neither supplies a service.
     */
    public ICruzplusService getIService() {

        ICruzplusService iService = null;
        Fragment pf = getParentFragment();
        if(pf != null && pf instanceof CZRemoteUIExtendHelper.SafeRemoteBindingListener) {
            iService = ((CZRemoteUIExtendHelper.SafeRemoteBindingListener)pf).getIService();
        }
        if(iService == null) {

            FragmentActivity activity = getActivity();
            if(activity instanceof CZInterface) {

                iService = ((CZInterface)activity).getCZInterface();
            }
        }

        return iService;
    }

    public void enableSupportHandler() {
        // The method is idempotent: while a handler exists, later calls reuse it.
        if(_supportHandler == null) {

            HandlerThread helperHandlerThread = new HandlerThread("support_handle msg ", Process.THREAD_PRIORITY_BACKGROUND);
            helperHandlerThread.setDaemon(true);
            // getLooper() blocks until the started thread has prepared its looper, so the Handler
            // below always gets a live looper.
            helperHandlerThread.start();
            _supportHandlerLooper = helperHandlerThread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }
}
