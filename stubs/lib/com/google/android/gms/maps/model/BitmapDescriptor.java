/*
 * Stand-in for Google Maps (play-services-maps) BitmapDescriptor (Google Play services can't run
 * here): the image of a marker: a bitmap, a drawable resource (turned into a bitmap when first
 * drawn), or the default pin in a hue.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	private Bitmap mBitmap;
	private final int mResId;
	private final float mHue;

	BitmapDescriptor(Bitmap bitmap, int resId, float hue) {
		mBitmap = bitmap;
		mResId = resId;
		mHue = hue;
	}

	float getHue() {
		return mHue;
	}

	/** The image, null for the default pin. */
	Bitmap getBitmap(Context context) {
		if (mBitmap == null && mResId != 0) {
			Drawable d = context.getDrawable(mResId);
			float density = context.getResources().getDisplayMetrics().density;
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (32 * density);
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (32 * density);
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(mBitmap));
		}
		return mBitmap;
	}
}
