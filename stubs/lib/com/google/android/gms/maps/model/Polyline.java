/*
 * Stand-in for Google Maps (play-services-maps) Polyline (Google Play services can't run here): a
 * line of points that a GoogleMap keeps and draws until it is removed.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> mHolder;
	private final View mView;
	private final List<LatLng> mPoints;
	private final int mColor;

	/** Made by GoogleMap.addPolyline: holder is the map's list of lines, view the view it draws on. */
	public Polyline(PolylineOptions options, List<Polyline> holder, View view) {
		mHolder = holder;
		mView = view;
		mPoints = new ArrayList<>(options.mPoints);
		mColor = options.mColor;
	}

	/** A copy of the points. */
	public List<LatLng> getPoints() {
		return new ArrayList<>(mPoints);
	}

	public int getColor() {
		return mColor;
	}

	public void remove() {
		mHolder.remove(this);
		mView.postInvalidate();
	}
}
