/*
 * Shows a firmware update notice built from its creating params, and provides a self-rendering
 * update hook that runs its refresh on a background executor.
 */
package com.miletec.carcloud.fp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;

import org.json.JSONObject;

public class ScrFragHomeCardFirmUpdateCheck extends ScrFragHomeCommon {
	private View _contentsView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(_contentsView == null) {
			_contentsView = inflater.inflate(R.layout.homefrag_firmupdate_check, container, false);
		}
		
		TextView textView = (TextView) _contentsView.findViewById(R.id.textview);
		String devname = getCreatingParams().optString("devname");
		double dver = getCreatingParams().optDouble("dver", 0.0D);
		String memo = getCreatingParams().optString("memo");
		try {
			// %f prints dver with six decimals, so 1.2 shows as 1.200000. The params are appended
			// as JSON indented by 4, and a JSONException from that is caught so the view is still
			// returned.
			textView.setText(String.format("%s %f %s %s", devname, dver, memo, getCreatingParams().toString(4)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		_contentsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return _contentsView;
	}
	
	@Override
	public void onUpdateContents(JSONObject work) {
		super.onUpdateContents(work);
		// The base class handles the update first; then the refresh starts if the card renders its
		// own data, and any exception there is ignored.
		if(isDataRenderingBySelf()) {
			try {
				onUpdateContentsBySelf();
			} catch (Exception e) {
			}
		}
	}
	
	public void onUpdateContentsBySelf() {
		// AsyncTask.execute queues the runnable on AsyncTask's shared serial executor, off the UI
		// thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				refreshContents();
			}
		});
	}
	
	void refreshContents() {
		
	}
}
