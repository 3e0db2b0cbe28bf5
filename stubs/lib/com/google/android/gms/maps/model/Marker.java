/*
 * Stand-in for Google Maps (play-services-maps) Marker (Google Play services can't run here): a
 * marker that a GoogleMap keeps and draws: its image with the point at the middle of its bottom
 * edge, and above it, while shown, an info window with the title and snippet. Only one info window
 * of a map shows at a time.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public final class Marker {

	private final List<Marker> mHolder;
	private final View mView;
	private final LatLng mPosition;
	private String mTitle;
	private final String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mInfoWindowShown;

	/** Made by GoogleMap.addMarker: holder is the map's list of markers, view the view it draws on. */
	public Marker(MarkerOptions options, List<Marker> holder, View view) {
		mHolder = holder;
		mView = view;
		mPosition = options.mPosition != null ? options.mPosition : new LatLng(0, 0);
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
		mIcon = options.mIcon != null ? options.mIcon : BitmapDescriptorFactory.defaultMarker();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
		mView.postInvalidate();
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
		mView.postInvalidate();
	}

	public void remove() {
		mHolder.remove(this);
		mView.postInvalidate();
	}

	/** Shows this marker's info window (if it has a title) and hides the others. */
	public void showInfoWindow() {
		for (Marker m : mHolder) m.mInfoWindowShown = false;
		mInfoWindowShown = mTitle != null;
		mView.postInvalidate();
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mView.postInvalidate();
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	private float density() {
		return mView.getResources().getDisplayMetrics().density;
	}

	/** The area the image takes when the marker's point is at (x, y). */
	public RectF getBounds(float x, float y) {
		Bitmap b = mIcon.getBitmap(mView.getContext());
		float w = b != null ? b.getWidth() : 20 * density();
		float h = b != null ? b.getHeight() : 30 * density();
		return new RectF(x - w / 2, y - h, x + w / 2, y);
	}

	/** Draws the marker with its point at (x, y). */
	public void draw(Canvas canvas, Paint paint, float x, float y) {
		Bitmap b = mIcon.getBitmap(mView.getContext());
		RectF r = getBounds(x, y);
		if (b != null) {
			canvas.drawBitmap(b, r.left, r.top, paint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.HSVToColor(new float[] { mIcon.getHue(), 0.9f, 0.9f }));
			float radius = r.width() / 2;
			canvas.drawCircle(x, r.top + radius, radius, paint);
			canvas.drawLine(x, r.top + radius, x, y, paint);
			paint.setColor(Color.BLACK);
			canvas.drawCircle(x, r.top + radius, radius / 3, paint);
		}
		if (!mInfoWindowShown) return;
		float pad = 6 * density();
		paint.setTextSize(14 * density());
		paint.setTextAlign(Paint.Align.CENTER);
		float w = paint.measureText(mTitle);
		if (mSnippet != null) w = Math.max(w, paint.measureText(mSnippet));
		int lines = mSnippet != null ? 2 : 1;
		float lineHeight = paint.getTextSize() * 1.2f;
		RectF box = new RectF(x - w / 2 - pad, r.top - pad * 2 - lineHeight * lines, x + w / 2 + pad, r.top - pad);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(box, pad, pad, paint);
		paint.setColor(Color.BLACK);
		canvas.drawText(mTitle, x, box.top + pad / 2 + lineHeight * 0.8f, paint);
		if (mSnippet != null) {
			paint.setColor(Color.DKGRAY);
			canvas.drawText(mSnippet, x, box.top + pad / 2 + lineHeight * 1.8f, paint);
		}
	}
}
