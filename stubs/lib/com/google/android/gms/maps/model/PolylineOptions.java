/*
 * Stand-in for Google Maps (play-services-maps) PolylineOptions (Google Play services can't run
 * here): the points and colour of a line on the map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> mPoints = new ArrayList<>();
	int mColor = Color.BLACK;

	public PolylineOptions() {
	}

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	/** ARGB colour. */
	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}
}
