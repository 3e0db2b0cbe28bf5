/*
 * Stand-in for Google Maps (play-services-maps) MapView (Google Play services can't run here; the
 * real artifact is not used): the view a GoogleMap draws on. getMapAsync hands the map over
 * through the main looper, as the real one does later; the lifecycle calls the host forwards need
 * no work here, except that the camera is kept in the saved state.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

	private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

	private final GoogleMap mMap = new GoogleMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
	}

	public void onCreate(Bundle savedInstanceState) {
		double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
		if (camera != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(camera[0], camera[1]), (float) camera[2]));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		LatLng target = mMap.target();
		outState.putDoubleArray(STATE_CAMERA, new double[] { target.latitude, target.longitude, mMap.zoom() });
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.fitPendingBounds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mMap.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mMap.onTouch(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
		return true;
	}
}
