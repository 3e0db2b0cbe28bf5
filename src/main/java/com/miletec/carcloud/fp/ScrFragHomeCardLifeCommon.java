/*
 * Base class for home cards that load a list of life items from a remote JSON service and refresh
 * themselves off the UI thread. onCreate starts a background HandlerThread, and its handler
 * `_supportHandler` is where LoadLifeItemTask and ItemCountUpdateTask can be posted; onDestroy
 * quits that looper. LoadLifeItemTask looks up the query address in the service config and fetches
 * items with QUERY_CMD into the shared `_contentsArr`. It then posts `updateContents` to the
 * activity's owner handler one second later. ItemCountUpdateTask sends UPDATE_CMD for one item id
 * and only checks the result code. The three command and URL fields are not assigned here, so they
 * must be set before either task runs.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class  ScrFragHomeCardLifeCommon extends ScrFragHomeCommon

{
	/**
	 * Command sent by ItemCountUpdateTask; QUERY_CMD is sent by LoadLifeItemTask and is also
	 * passed to getParamObj.
	 */
	protected String 	UPDATE_CMD  ;
	protected String	QUERY_CMD ;

	protected String    QUERY_URL ;

	private boolean 	_trace = false;

	private Activity _activity;

	protected Handler _supportHandler;
	protected Looper _supportHandlerLooper;

	/**
	 * Written on the support thread by LoadLifeItemTask and read by `updateContents` on the owner
	 * thread; it is null when there are no params or the fetch failed.
	 */
	protected JSONArray _contentsArr = null;

	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that constructs
	 * the fragment.
	 */
	protected Handler 	_ownerHandler = new Handler();

	private Context 	_context;

	// Converts the server's life item contents into the common format.
	public abstract JSONArray convertLifeUnitedFormat( JSONArray serverArr );

	public abstract void onContentsItemClick(JSONObject contentsItem);
	public abstract void onMenuClick(View view);
	public abstract void onMoreViewClick();
	public abstract void updateContents();
	/**
	 * Returning null makes LoadLifeItemTask clear `_contentsArr` instead of querying the server.
	 */
	public abstract JSONObject getParamObj(String CMD);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this.getContext();
		_activity = this.getActivity();

		// Background priority and daemon, so this worker does not keep the process from exiting.
		HandlerThread supportHandlerThread = new HandlerThread("support_handle_card_item", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		supportHandlerThread.setDaemon(true);
		supportHandlerThread.start();
		_supportHandlerLooper = supportHandlerThread.getLooper();

		_supportHandler = new Handler(_supportHandlerLooper);
	}

	@Override
	public void onDestroy() {

		try {
			// Quitting drops any queued tasks that have not yet run.
			_supportHandlerLooper.quit();
			_supportHandlerLooper = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (_contentsArr != null) {
			_contentsArr = null;
		}

		if(_ownerHandler != null) {
			_ownerHandler = null;
		}

		super.onDestroy();
	}

	/**
	 * Wraps params as {"ver": api version, "params": params} and returns the "items" array, or
	 * null if the call throws, returns nothing, returns an empty object or lacks "items".
	 */
	protected JSONArray getContentsArrFromServer(String query_addr, String CMD, JSONObject params){
		JSONArray contentsArr = null;
		try{
			JSONObject param = new JSONObject()
					.put("ver", getResources().getString(R.string.api_version))
					.put("params", params);

			JSONObject result = null;
			try {
				result = CZWebMethodLib.invokeJSONMethod(query_addr, CMD, param);
			} catch (CZWebMethod.InvokeFailException e) {
				e.printStackTrace();
			} catch (CZWebMethodLib.RedirectException e) {
				e.printStackTrace();
			}
			if(result != null && result.length() != 0){
				contentsArr = result.optJSONArray("items");
			}
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return contentsArr;
	}
	// update item view count
	protected int getUpdateStateFromServer(String query_addr, String CMD, JSONObject params){
		// -1 is returned when the call fails or the response has no "rescode"; ItemCountUpdateTask
		// treats only 0 as success.
		int result = -1;

		try{
			JSONObject param = new JSONObject().put("ver", getResources().getString(R.string.api_version)).put("params", params);

			JSONObject res = null;
			try {
				res = CZWebMethodLib.invokeJSONMethod(query_addr, CMD, param);
			} catch (CZWebMethod.InvokeFailException e) {
				e.printStackTrace();
			} catch (CZWebMethodLib.RedirectException e) {
				e.printStackTrace();
			}
			if(res != null){
				result = res.optInt("rescode", -1);
			}
		}catch (JSONException ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs on the support handler; a new instance looks up the address, while a reused one keeps
	 * the address it cached.
	 */
	protected class LoadLifeItemTask implements  Runnable{
		String invokeAddr;

		@Override
		public void run() {
			JSONObject paramObj = getParamObj(QUERY_CMD);
			// Any error from the service leaves the address null, and the fetch is then skipped.
			if ( this.invokeAddr == null){
				try{
					if ( getIService() != null ) {
						this.invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
					}
				}catch(Exception e){
					this.invokeAddr = null;
				}
			}

			if (paramObj == null) {
				_contentsArr = null;
			} else if (this.invokeAddr != null) {
				_contentsArr = getContentsArrFromServer("https://" + this.invokeAddr + QUERY_URL, QUERY_CMD, paramObj);
			}

			((HelperHandlerInterface) _activity).getOwnerHandler().postDelayed (new Runnable() {
				// Runs on the activity's owner handler, so the activity must implement
				// HelperHandlerInterface; the one-second delay applies even when nothing was
				// fetched.
				@Override
				public void run() {
					try {
						updateContents ();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}, 1000);
		}
	}


	/**
	 * Reports one item id to the server; the result is only used for trace logging.
	 */
	protected class ItemCountUpdateTask implements  Runnable {
		String invokeAddr = null;
		String itemid = "";

		public ItemCountUpdateTask(String itemid) {
			this.itemid = itemid;
		}

		@Override
		public void run() {
			JSONObject paramObj = null;

			try{
				if ( this.invokeAddr == null){
					try{
						if ( getIService() != null ) {
							this.invokeAddr = getIService().getCfgStringProperty("cfg.query_addr");
						}
					}catch(Exception e){
						this.invokeAddr = null;
					}
				}

				// Without a configured address the update is dropped silently.
				if (this.invokeAddr == null) {
					return;
				}

				// `getUpdateStateFromServer` wraps this object again, so "ver" appears both at the
				// top level and inside "params".
				paramObj = new JSONObject().put("ver", getResources().getString(R.string.api_version)).put("itemid", itemid);

				int status = getUpdateStateFromServer("https://" + this.invokeAddr + QUERY_URL, UPDATE_CMD, paramObj);
				// Any non-zero code, including -1 for a failed call, is only logged, and only when
				// `_trace` is set.
				if ( status != 0 ){
					if ( _trace ){
						Log.d("yerim", "Grid Item Count UPDATE FAILED @ " +getResources().getClass().getSimpleName());
					}
				}
			}catch (JSONException ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the last parking data for the configured vehicle uid, or null when there is no
	 * service or any step throws.
	 */
	protected JSONObject getParkingLocation() {
		JSONObject parkingRes = null;

		ICruzplusService svc = this.getIService();
		if (svc == null) {
			return parkingRes;
		}

		//1. 차량 정보 확인
		try {
			if (svc != null) {
				try {
					int vid = svc.getCfgIntProperty("@vehicleuid");

					parkingRes = CarCloudAppSupporter.queryLastParkingData(svc, vid);
				} catch (Exception ex) {
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return parkingRes;
	}
}
