/*
 * Provides an abstract base for home cards whose item list is fetched from a web query.
 * LoadLifeItemTask asks the subclass for request params and resolves the host from the service
 * property cfg.query_addr. It fetches items through getContentsArrFromServer, tags each with the
 * subclass's uitype and layoutID into _contentsArr, then schedules updateContents on the
 * activity's owner handler. ItemCountUpdateTask posts an item id with UPDATE_CMD and checks the
 * returned rescode through getUpdateStateFromServer. The hosting activity must implement
 * HelperHandlerInterface, because the load task casts it.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScrFragHomeCardDependOnWeb extends ScrFragHomeCommon {
    private Activity _activity;
    private Context _context;
    protected String QUERY_URL;
    protected String QUERY_CMD;
    protected String UPDATE_CMD;
    /**
     * Rebuilt by initContentsArray on each successful load; _contentsLen is only refreshed after a
     * load that returned items.
     */
    protected JSONArray _contentsArr = null;
    protected int _contentsLen = 0;

    private boolean _trace = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _context = getContext();
        _activity = getActivity();

        enableSupportHandler();
    }

    @Override
    public void onDestroy() {
        if (_contentsArr != null) {
            _contentsArr = null;
        }
        super.onDestroy();
    }

    public abstract JSONObject getParamObj(String command);
    public abstract int getAdapterItemUIType();
    public abstract int getAdapterItemLayoutID();
    public abstract void onMenuClick(View view);
    public abstract void onInitEmptyContentsArray();
    public abstract void updateContents();

    /**
     * Wraps params in an envelope with the API version under "ver" and the params under "params".
     * Invoke failures and redirects are only printed, so they behave like an empty response.
     * Returns the "items" array only when the response and that array are both non-empty,
     * otherwise null, so callers handle "failed" and "nothing returned" the same way.
     */
    protected JSONArray getContentsArrFromServer(String invokeAddr, String command, JSONObject params) {
        JSONArray itemsArr = null;

        try {
            JSONObject reqObj = new JSONObject()
                    .put("ver", getResources().getString(R.string.api_version))
                    .put("params", params);

            JSONObject response = null;
            try {
                response = CZWebMethodLib.invokeJSONMethod(invokeAddr, command, reqObj);
            } catch (CZWebMethod.InvokeFailException e) {
                e.printStackTrace();
            } catch (CZWebMethodLib.RedirectException e) {
                e.printStackTrace();
            }

            if (response != null && response.length() != 0) {
                JSONArray jArr = response.optJSONArray("items");
                if (jArr != null && jArr.length() != 0) {
                    itemsArr = response.optJSONArray("items");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemsArr;
    }

    /**
     * Requires _contentsArr to be non-null, so initContentsArray must run first; size 3 appends
     * three placeholders with idx 0, 1 and 2.
     */
    protected void setEmptyContentsArray(int size, int layoutID, int uitype) {
        for (int i = 0; i < size; i++) {
            try {
                _contentsArr.put(new JSONObject()
                        .put("layoutID", layoutID)
                        .put("uitype", uitype)
                        .put("idx", i));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the count to 0 and swaps in a fresh array, so entries from an earlier load are
     * dropped.
     */
    protected void initContentsArray() {
        _contentsLen = 0;
        _contentsArr = null;
        _contentsArr= new JSONArray();
    }

    /**
     * The resolved invokeAddr is cached on the task instance, so the service lookup happens once
     * per task object.
     */
    protected class LoadLifeItemTask implements Runnable {
        String invokeAddr = null;

        @Override
        public void run() {
            final JSONObject params = getParamObj(QUERY_CMD);
            // A null params object means no request is sent and the subclass fills in empty
            // contents instead.
            if(params == null) {
                onInitEmptyContentsArray();
            } else {
                try {
                    Log.d("yerim", "param: " + params.toString(4));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // A missing service or any lookup exception leaves the address null, which skips
                // the request below.
                if (invokeAddr == null) {
                    try {
                        if (getIService() != null) {
                            invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
                        }
                    } catch (Exception e) {
                        invokeAddr = null;
                    }
                }
                JSONArray contentsArr = (invokeAddr == null) ? null
                        : getContentsArrFromServer("https://"+invokeAddr+ QUERY_URL, QUERY_CMD, params);
                if(contentsArr == null) {
                    onInitEmptyContentsArray();
                } else {
                    // Contents are cleared only once items arrived, and each returned object is
                    // changed in place to carry the same uitype and layoutID.
                    initContentsArray();
                    for(int i = 0; i < contentsArr.length(); i++) {
                        JSONObject refObj = contentsArr.optJSONObject(i);

                        final int uitype = getAdapterItemUIType();
                        final int layoutid = getAdapterItemLayoutID();

                        try {
                            _contentsArr.put(refObj.put("uitype", uitype).put("layoutID", layoutid));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onInitEmptyContentsArray();
                        }

                    }

                    // Counted from the collected array, not from the server array.
                    _contentsLen = _contentsArr.length();
                }

            }

            // updateContents is scheduled after every path, including the empty fallbacks, with a
            // 1000 ms delay, and its exceptions are only printed.
            HelperHandlerInterface iface = (HelperHandlerInterface)_activity;
            iface.getOwnerHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateContents();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }

    }

    /**
     * Uses the same envelope as the contents query and returns the server's "rescode". It returns
     * -1 when the call fails, no response comes back or the field is absent.
     */
    protected int getUpdateStateFromServer(String invokeAddr, String command, JSONObject params) {
        int rescode = -1;

        try {
            JSONObject reqObj = new JSONObject()
                    .put("ver", getResources().getString(R.string.api_version))
                    .put("params", params);
            JSONObject response = null;
            try {
                response = CZWebMethodLib.invokeJSONMethod(invokeAddr, command, reqObj);
            } catch (CZWebMethod.InvokeFailException e) {
                e.printStackTrace();
            } catch (CZWebMethodLib.RedirectException e) {
                e.printStackTrace();
            }

            if(response != null) {
                rescode = response.optInt("rescode", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rescode;
    }

    /**
     * The id object itself also carries "ver", and getUpdateStateFromServer nests it under
     * "params" of a second versioned envelope.
     */
    protected class ItemCountUpdateTask implements Runnable {
        String itemid;
        String invokeAddr;

        public ItemCountUpdateTask(String _itemid) {
            itemid = _itemid;
        }

        @Override
        public void run() {
            try {
                JSONObject uparam = new JSONObject()
                        .put("ver", getResources().getString(R.string.api_version))
                        .put("itemid", itemid);

                if(invokeAddr == null) {
                    try {
                        if (getIService() != null) {
                            invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
                        }
                    } catch (Exception e) {
                        invokeAddr = null;
                    }
                }
                int rescode = (invokeAddr == null) ? -1
                        : getUpdateStateFromServer("https://"+invokeAddr+ QUERY_URL, UPDATE_CMD, uparam);
                // Any non-zero code, including the -1 used when no address was found, counts as
                // failure; it is logged only when _trace is set, and _trace starts false.
                if(rescode != 0) {
                    if(_trace) {
                        Log.d("yerim", "Item Count UPDATE FAILED @ " + getResources().getClass().getSimpleName());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
