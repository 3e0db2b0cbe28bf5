/*
 * Stand-in for Google Maps (play-services-maps) MapFragment (Google Play services can't run here;
 * the real artifact is not used): a framework android.app.Fragment whose view is a MapView.
 * getMapAsync calls made before the view exists are handed to it once it does.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

	private MapView mMapView;
	private final List<OnMapReadyCallback> mPending = new ArrayList<>();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new MapView(inflater.getContext());
		mMapView.onCreate(savedInstanceState);
		for (OnMapReadyCallback callback : mPending) mMapView.getMapAsync(callback);
		mPending.clear();
		return mMapView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) mMapView.onSaveInstanceState(outState);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMapView != null) {
			mMapView.getMapAsync(callback);
		} else {
			mPending.add(callback);
		}
	}
}
