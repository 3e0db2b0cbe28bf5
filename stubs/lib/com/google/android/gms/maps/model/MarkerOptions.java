/*
 * Stand-in for Google Maps (play-services-maps) MarkerOptions (Google Play services can't run
 * here): where a marker goes, its image and the title and snippet of its info window.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng mPosition;
	BitmapDescriptor mIcon;
	String mTitle;
	String mSnippet;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latlng) {
		mPosition = latlng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}
}
