/*
 * Stand-in for Google Maps (play-services-maps) CameraUpdate (Google Play services can't run
 * here): a change of the camera that GoogleMap.moveCamera or animateCamera applies: a new target,
 * a new zoom, or bounds to fit into the map with a padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** null: target kept. */
	final LatLng mTarget;
	/** NaN: zoom kept. */
	final float mZoom;
	/** not null: fit these bounds, mPadding pixels from each edge. */
	final LatLngBounds mBounds;
	final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}
}
