/*
 * Stand-in for Google Maps (play-services-maps) UiSettings (Google Play services can't run here):
 * the map's user interface switches. With gestures on, dragging moves the map; the toolbar, the
 * my-location button and the zoom controls are not drawn by this stand-in, their switches are kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mAllGestures = true;
	private boolean mMapToolbar = true;
	private boolean mMyLocationButton = true;
	private boolean mZoomControls = false;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGestures = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mAllGestures;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mMapToolbar = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButton = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}
}
