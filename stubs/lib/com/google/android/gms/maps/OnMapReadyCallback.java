/*
 * Stand-in for Google Maps (play-services-maps) OnMapReadyCallback (Google Play services can't run
 * here): given the GoogleMap once it can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
