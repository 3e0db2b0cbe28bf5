/*
 * Filters a composite card's items by whether the vehicle is currently driving, then hands them to
 * the parent. It works on a copy of the update object and drops items that have no condition.
 * While driving it keeps only "drvon" items; otherwise it keeps the remaining conditioned items.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardCompositePE extends ScrFragHomeCardComposite {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void onUpdateContents(final JSONObject jsonObject) {
		try {
			String drvstart = null;
			try {
				// The vehicle property is only the fallback; a "drvstart" boolean in the update
				// object takes precedence when it is present.
				drvstart = getIService().getVehicleProperty("vdata", "drvstart");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			boolean isdriving = jsonObject.optBoolean("drvstart", drvstart != null && !drvstart.equals("0"));

			// Copied through its text form, so the removals below leave the caller's object
			// unchanged.
			JSONObject clonedObject = new JSONObject(jsonObject.toString());
			JSONArray array = clonedObject.optJSONArray("items");
			int cnt = array.length();
			// iterate backwards so removals keep the remaining indices valid
			for (int i = cnt; i > 0; i--) {
				JSONObject item = array.optJSONObject(i - 1);
				if (item.has("condition")) {
					if (isdriving) {
						// For example, given items with conditions drvon and idle plus one without
						// a condition, driving keeps only the drvon item and not driving keeps
						// only the idle item.
						if (!item.optString("condition", "").equals("drvon")) {
							array.remove(i - 1);
						}
					} else {
						if (item.optString("condition", "").equals("drvon")) {
							array.remove(i - 1);
						}
					}
				} else {
					array.remove(i - 1);
				}
			}
			super.onUpdateContents(clonedObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
