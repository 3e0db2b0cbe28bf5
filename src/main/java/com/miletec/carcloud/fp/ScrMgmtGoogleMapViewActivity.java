/*
 * Shows a Google map above a child fragment, with the screen chosen by the ctlid field of the JSON
 * string passed in the params extra: today, parking, or path for anything else. onCreate picks the
 * layout and title, starts the async map load and, on a fresh start, adds the matching child
 * fragment. Children can read the parsed params through getJParams and the map through getMap once
 * onMapReady has run.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.ui.CZCommonFragmentActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrMgmtGoogleMapViewActivity extends CZCommonFragmentActivity
	implements OnMapReadyCallback
{
	/**
	 * Fixed camera target applied when the map becomes ready.
	 */
	static final LatLng SEOUL = new LatLng(37.56621, 126.9779);
	private final String TAG = getClass().getName();

	final static String CTRLID_TODAY = "today";
	final static String CTRLID_PARKING = "parking";
	final static String CTRLID_PATH = "path";

	private String _ctlID;

	protected JSONObject _jparams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Missing extras, a missing params string or unparsable JSON each show an error dialog and
		// end onCreate before any layout is set.
		if (extras == null) {
			AppUtils.showDialog(this, "error", "no parameter");
			return;
		}

		String jstr = extras.getString("params");
		if (jstr == null) {
			AppUtils.showDialog(this, "error",
					"not enough params");
			return;
		}

		JSONObject jo=null;
		try {
			jo=_jparams =new JSONObject(jstr);
		} catch (JSONException e) {
			AppUtils.showDialog(this, "error",
					"bad params");
			return;
		}
		String title;
		// A missing ctlid, or any value other than today or parking, gets the path screen.
		_ctlID=jo.optString("ctlid", CTRLID_PATH);
        if(_ctlID.equals(CTRLID_TODAY)){
            setContentView(R.layout.scrmgmt_mapview_today);
            title = getString(R.string.mgmt_menuname_today);
        }else if(_ctlID.equals(CTRLID_PARKING)){
            setContentView(R.layout.scrmgmt_mapview_parking);
            title = getString(R.string.mgmt_menuname_parkingloc);
        }else{
            setContentView(R.layout.scrmgmt_mapview_path);
            title = getString(R.string.sptactivity_title_path);
        }
        ((SupportMapFragment)getSupportFragmentManager().
                findFragmentById(R.id.mapfrag)).getMapAsync(this);

		// After recreation the fragment manager restores the child fragment itself, so it is added
		// only on first creation.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = 
					getSupportFragmentManager().beginTransaction();

			Fragment fragment=getFragment(_ctlID);

			fragmentTransaction.add(R.id.fragment_container, fragment);
		
			fragmentTransaction.commit();
		}

		ActivityUIHelper.setActivityTitle(this, title);
		ActivityUIHelper.activateBackButton(this, R.id.layout_back);

		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
		AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
	}

	public JSONObject getJParams()
	{
	    return _jparams;
	}

    private GoogleMap _gmap;

    /**
     * Null until onMapReady has run.
     */
    public GoogleMap getMap()
    {
        return _gmap;
    }

	/**
	 * Chooses by the stored _ctlID. The today fragment gets a date argument only when params holds
	 * a date.
	 */
	public Fragment getFragment(String ctlId)
	{
        Fragment fragment;

        if(_ctlID.equals(CTRLID_TODAY)){
            fragment = new ScrFragMgmtTodayContainer();
            String theday = getJParams().optString("date", null);
            if (theday != null) {
                Bundle args = new Bundle();
                args.putString("date", theday);
                fragment.setArguments(args);
            }
        }else if(_ctlID.equals(CTRLID_PARKING)){
            fragment = new ScrFragMgmtParking();
        }else{
            fragment = new ScrFragMgmtPath();
        }

        return fragment;
    }

    @Override
    public void onMapReady(GoogleMap map) {
	    // Keeps the map for getMap before moving the camera.
	    _gmap=map;
        //카메라 이동 (애니메이션 비적용, 줌 레벨 10)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
    }
}
