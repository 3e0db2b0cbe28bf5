/*
 * Keeps app-wide state for the Android process: a JSON configuration object, a JSON cache in
 * shared preferences, and the set of registered activities. onCreate loads the configuration from
 * the "appcfg" preference, falling back to an empty object on bad JSON, and reports device and
 * package versions to CZWebMethodLib. The get and put config methods then read and change only the
 * in-memory copy, and saveAppCfg writes it back. Cached JSON is stored per key in the "cache"
 * preferences, next to an "mgr" index that records each key's last write time. Activities register
 * and unregister themselves so that clearAllOtherActivity and finishAllActivity can finish them in
 * bulk.
 */
package com.miletec.carcloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.model.LatLng;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CZApplication extends MultiDexApplication {
    public static final String APP_DB_NAME = "czlocaldata.db";
    public static final String APP_OPMODE_MASTER = "master";
    public static final String APP_OPMODE_READONLY = "readonly";
    public static final int AVAILABLE_DEV_VERSION = 330;
    public static final int AVAILABLE_VERSION_BUILDING_CHECKREPORT = 282;
    private static final String CACHE_FILE_NAME = "cache";
    public static final String DEFAULT_OP_POSTHOST = "api.fleetservice.example:9443";
    public static final String DEFAULT_OP_QUERYHOST = "api.fleetservice.example:9443";
    public static final String DEFAULT_VMS_ACCOUNTSID = "com.miletec.genie";
    public static final boolean DELETE_TRIP_OVERTIME = true;
    private static final String DEV_HOST = "apidev.fleetservice.example:9443";
    private static final String DEV_SESAT_HOST = "www0.fleetservice.example";
    private static final String DEV_VMSGENIE_HOST = "assist0.fleetservice.example";
    public static final boolean ONLY_MASTER_ALLOW = true;
    private static final String OP_HOST = "api.fleetservice.example:9443";
    private static final String OP_SESAT_HOST = "www.fleetservice.example";
    private static final String OP_VMSGENIE_HOST = "assist.fleetservice.example";
    public static final String POSTHOST = "api.fleetservice.example:9443";
    private static final String PREFRENCENAME = "preferences";
    public static final String PackageStartupClassName = "com.miletec.carcloud.ui.ScrNewLaunchActivity";
    public static final int QUERYAVAILABLE_DAYCNT = 60;
    public static final String QUERYHOST = "api.fleetservice.example:9443";
    public static final String SESAT_HOST = "www.fleetservice.example";
    private static final String TAG;
    public static final boolean USE_QUERYAVAILABLE_DATE_BY_DAYCNT = true;
    public static final String VMSGENIE_HOST = "assist.fleetservice.example";
    public static final String appName = "carcloud_android";
    public static final String appPkgName = "com.miletec.carcloud";
    public static final boolean car_image_red_background = false;
    public static final boolean extra_dev = false;
    public static final boolean forcely_use_dev_chain = false;
    public static final boolean release = true;
    public static final boolean use_deprecated_senario = false;
    public static final boolean use_new_carcloud_senario = true;
    public static final boolean use_test_server = false;
    public static final boolean use_test_sesat_server = false;
    public static int badgeNum;
    /**
     * In-memory configuration, set in onCreate and never null afterwards, so the accessors assume
     * onCreate has run; changes persist only after saveAppCfg.
     */
    private JSONObject _appCfg;
    /**
     * Filled by registerActivity; as a HashSet it stores an activity registered twice only once,
     * and holds each entry until it is unregistered or finished here.
     */
    public HashSet<Activity> activityHashSet = new HashSet<>();
    public static final LatLng SEOUL = new LatLng(37.56621d, 126.9779d);
    /**
     * Built once at class load, e.g. "android 33" on a device with SDK level 33.
     */
    public static final String OS_DESC = "android " + Build.VERSION.SDK_INT;

    static {
        TAG = "CZApplication";
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // A missing "appcfg" entry yields "{}", so a fresh install starts with an empty
        // configuration.
        SharedPreferences sp = getSharedPreferences(PREFRENCENAME, 4);
        String strCfg = sp.getString("appcfg", "{}");
        try {
            this._appCfg = new JSONObject(strCfg);
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed stored JSON is discarded instead of failing startup, and the next
            // saveAppCfg overwrites it.
            this._appCfg = new JSONObject();
        }
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any failure to look up the package info is ignored, so startup still completes.
            CZWebMethodLib.setClientVersion(Build.MODEL, Build.VERSION.SDK_INT, pi.versionCode, pi.versionName);
        } catch (Exception e) {
        }
    }

    @Override // android.app.Application
    public void onTerminate() {
        super.onTerminate();
    }

    public int getAppCfgIntProperty(String key, int init) {
        // Returns init when the key is missing or its value cannot be converted to an int.
        return this._appCfg.optInt(key, init);
    }

    public void putAppCfgIntProperty(String key, int value) {
        // Only the in-memory object changes until saveAppCfg is called; JSONObject.put throws on a
        // null key, which is logged and ignored.
        try {
            this._appCfg.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putAppCfgBooleanProperty(String key, boolean value) {
        try {
            this._appCfg.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAppCfgStringProperty(String key, String init) {
        // A missing key yields init, and a non-string value comes back in string form, e.g. 5
        // becomes "5".
        return this._appCfg.optString(key, init);
    }

    public void putAppCfgStringProperty(String key, String value) {
        try {
            this._appCfg.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both parameters are ignored; the result iterates over every key of the in-memory
     * configuration.
     */
    public Iterator<String> getAppCfgPropertyKeys(String key, String init) {
        return this._appCfg.keys();
    }

    public boolean isAppReadonlyMode() {
        // optString gives "" for a missing "@opmode", so an unset mode counts as not read-only.
        return this._appCfg.optString("@opmode").equals(APP_OPMODE_READONLY);
    }

    public void saveAppCfg() {
        SharedPreferences.Editor _editor = getSharedPreferences(PREFRENCENAME, 4).edit();
        try {
            // The whole configuration is written as one string, indented four spaces per level,
            // replacing the earlier copy; commit writes synchronously and its result is not
            // checked.
            _editor.putString("appcfg", this._appCfg.toString(4));
            _editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void invalidateCacheData() {
        SharedPreferences prefs = getSharedPreferences(CACHE_FILE_NAME, 4);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears every entry in the cache file, the "mgr" index included, unlike
        // invalidateCacheData1, which removes only the indexed keys.
        editor.clear();
        editor.commit();
    }

    public void invalidateCacheData1() {
        SharedPreferences prefs = getSharedPreferences(CACHE_FILE_NAME, 4);
        String mgrs = prefs.getString("mgr", "{}");
        // The "mgr" index maps each cached key to its metadata, so walking its keys finds every
        // data entry saved through saveDataInCache.
        JSONObject jmgr = JSONHelper.silentCreateJSONObject(mgrs);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = jmgr.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // remove through the iterator so the ongoing iteration stays valid
            keys.remove();
            editor.remove(key);
            Log.e(TAG, "delete cache data: " + key);
        }
        // All removals are applied in a single commit.
        editor.commit();
    }

    /**
     * Example: saveDataInCache("trips", obj) turns an empty index into {"trips":{"touchtime":<now
     * in ms>}} and stores obj.toString() under "trips"; saving the same key again refreshes
     * touchtime and replaces the data.
     */
    public void saveDataInCache(String key, JSONObject cache) {
        SharedPreferences prefs = getSharedPreferences(CACHE_FILE_NAME, 4);
        String mgrs = prefs.getString("mgr", "{}");
        JSONObject jmgr = JSONHelper.silentCreateJSONObject(mgrs);
        JSONObject jentry = jmgr.optJSONObject(key);
        if (jentry == null) {
            jentry = new JSONObject();
            JSONHelper.silentPut(jmgr, key, jentry);
        }
        JSONHelper.silentPut(jentry, "touchtime", System.currentTimeMillis());
        SharedPreferences.Editor editor = prefs.edit();
        // Index and data go into the same editor, so one commit updates both together.
        editor.putString("mgr", jmgr.toString());
        editor.putString(key, cache.toString());
        editor.commit();
    }

    public JSONObject loadDataFromCache(String key) {
        SharedPreferences prefs = getSharedPreferences(CACHE_FILE_NAME, 4);
        // Reads the data entry directly; the "mgr" index is not consulted, so touchtime has no
        // effect on loading.
        String strCache = prefs.getString(key, null);
        if (strCache == null) {
            return null;
        }
        try {
            JSONObject cache = new JSONObject(strCache);
            return cache;
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable cached text is reported the same way as a missing key, as null.
            return null;
        }
    }

    public JSONObject getAppCfg() {
        // Returns the shared instance itself, so a caller's changes alter the configuration that
        // saveAppCfg writes.
        return this._appCfg;
    }

    public void registerActivity(Activity a) {
        this.activityHashSet.add(a);
    }

    public void unregisterActivity(Activity a) {
        this.activityHashSet.remove(a);
    }

    /**
     * Finishes every registered activity except actv, compared by identity; a null actv matches
     * none, so all of them are finished.
     */
    public void clearAllOtherActivity(Activity actv) {
        ArrayList<Activity> removeList = new ArrayList<>();
        Iterator<Activity> it = this.activityHashSet.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a == actv) {
                continue;
            } else {
                // Added before finish, so the activity is dropped from the set even if finish
                // throws.
                removeList.add(a);
                try {
                    a.finish();
                    Log.d("Application", "STOP:" + a.toString());
                } catch (Exception e) {
                }
            }
        }
        // Removal waits until the iteration ends, since changing the HashSet inside the loop would
        // make the iterator throw ConcurrentModificationException.
        for (int i = 0; i < removeList.size(); i++) {
            this.activityHashSet.remove(removeList.get(i));
        }
    }

    /**
     * Works like clearAllOtherActivity with no exception: every registered activity is finished
     * and the set ends empty.
     */
    public void finishAllActivity() {
        ArrayList<Activity> removeList = new ArrayList<>();
        Iterator<Activity> it = this.activityHashSet.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            removeList.add(a);
            try {
                a.finish();
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < removeList.size(); i++) {
            this.activityHashSet.remove(removeList.get(i));
        }
    }
}
