/*
 * Stand-in for Google Maps (play-services-maps) BitmapDescriptorFactory (Google Play services
 * can't run here): makes the marker images the app uses.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** The default pin, red. */
	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(null, 0, 0f);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, 0, 0f);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId, 0f);
	}
}
