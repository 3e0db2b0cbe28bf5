/*
 * Stand-in for Google Maps (play-services-maps) GoogleMap (Google Play services can't run here;
 * the real artifact is not used): keeps the markers, polylines, camera (target and zoom), my
 * location switch and listeners it is given, and draws them plainly on its MapView in Web Mercator
 * projection over a plain grid, without map tiles. A tap on a marker shows its info window, a tap
 * elsewhere hides it and goes to the OnMapClickListener; with gestures on, dragging moves the map.
 * Camera animations are applied at once.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	private final MapView mView;
	private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
	private final List<Polyline> mPolylines = new CopyOnWriteArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = MIN_ZOOM;
	private CameraUpdate mPendingBounds;
	private boolean mMyLocationEnabled;
	private OnMapClickListener mClickListener;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	GoogleMap(MapView view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, mMarkers, mView);
		mMarkers.add(m);
		mView.postInvalidate();
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, mPolylines, mView);
		mPolylines.add(p);
		mView.postInvalidate();
		return p;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mView.postInvalidate();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mClickListener = listener;
	}

	public void setContentDescription(String description) {
		mView.setContentDescription(description);
	}

	public boolean setIndoorEnabled(boolean enabled) {
		return false; // no building has indoor maps here
	}

	/** Needs a location permission, like the real map: without one it throws SecurityException. */
	public void setMyLocationEnabled(boolean enabled) {
		Context c = mView.getContext();
		if (enabled && c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		mMyLocationEnabled = enabled;
		mView.postInvalidate();
	}

	/** The newest last known location of the system's providers; null while my location is off or there is no fix. */
	public Location getMyLocation() {
		if (!mMyLocationEnabled) return null;
		LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.mBounds != null) {
			mPendingBounds = update;
			mTarget = update.mBounds.getCenter();
			fitPendingBounds();
		} else {
			mPendingBounds = null;
			if (update.mTarget != null) mTarget = update.mTarget;
			if (!Float.isNaN(update.mZoom)) mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
		}
		mView.postInvalidate();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Applied at once; the callback's onFinish follows on the main thread. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onFinish);
	}

	/** Fits bounds given before the view had a size, once it has one. */
	void fitPendingBounds() {
		int w = mView.getWidth(), h = mView.getHeight();
		if (mPendingBounds == null || w == 0 || h == 0) return;
		LatLngBounds b = mPendingBounds.mBounds;
		int pad = mPendingBounds.mPadding;
		mPendingBounds = null;
		double[] sw = world(b.southwest), ne = world(b.northeast);
		double dx = Math.abs(ne[0] - sw[0]), dy = Math.abs(ne[1] - sw[1]);
		double fit = Math.min((w - 2.0 * pad) / Math.max(dx, 1e-9), (h - 2.0 * pad) / Math.max(dy, 1e-9));
		mZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(fit / tileSize()) / Math.log(2)));
		mTarget = unworld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
		mView.postInvalidate();
	}

	LatLng target() {
		return mTarget;
	}

	float zoom() {
		return mZoom;
	}

	private double tileSize() {
		return 256 * mView.getResources().getDisplayMetrics().density;
	}

	/** Web Mercator position at zoom 0, in units of one tile. */
	private static double[] world(LatLng p) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
		return new double[] { (p.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
	}

	private static LatLng unworld(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	private double scale() {
		return tileSize() * Math.pow(2, mZoom);
	}

	PointF toScreen(LatLng p) {
		double[] w = world(p), c = world(mTarget);
		return new PointF((float) (mView.getWidth() / 2.0 + (w[0] - c[0]) * scale()),
				(float) (mView.getHeight() / 2.0 + (w[1] - c[1]) * scale()));
	}

	LatLng fromScreen(float x, float y) {
		double[] c = world(mTarget);
		return unworld(c[0] + (x - mView.getWidth() / 2.0) / scale(), c[1] + (y - mView.getHeight() / 2.0) / scale());
	}

	void draw(Canvas canvas) {
		int w = mView.getWidth(), h = mView.getHeight();
		canvas.drawColor(Color.rgb(229, 227, 223));
		// One grid line per tile edge shows where the map is and how it moves.
		double tile = tileSize();
		double[] c = world(mTarget);
		double left = c[0] * scale() - w / 2.0, top = c[1] * scale() - h / 2.0;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1f);
		mPaint.setColor(Color.rgb(200, 200, 200));
		for (double x = Math.ceil(left / tile) * tile - left; x < w; x += tile) canvas.drawLine((float) x, 0, (float) x, h, mPaint);
		for (double y = Math.ceil(top / tile) * tile - top; y < h; y += tile) canvas.drawLine(0, (float) y, w, (float) y, mPaint);

		float density = mView.getResources().getDisplayMetrics().density;
		mPaint.setStrokeWidth(4 * density);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline line : mPolylines) {
			mPaint.setColor(line.getColor());
			PointF prev = null;
			for (LatLng p : line.getPoints()) {
				PointF s = toScreen(p);
				if (prev != null) canvas.drawLine(prev.x, prev.y, s.x, s.y, mPaint);
				prev = s;
			}
		}
		Location me = getMyLocation();
		if (me != null) {
			PointF s = toScreen(new LatLng(me.getLatitude(), me.getLongitude()));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.rgb(66, 133, 244));
			canvas.drawCircle(s.x, s.y, 7 * density, mPaint);
		}
		for (Marker m : mMarkers) {
			PointF s = toScreen(m.getPosition());
			m.draw(canvas, mPaint, s.x, s.y);
		}
	}

	boolean onTouch(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(mView.getContext()).getScaledTouchSlop();
			if (Math.abs(x - mDownX) > slop || Math.abs(y - mDownY) > slop) mDragging = true;
			if (mDragging && mUiSettings.isScrollGesturesEnabled()) {
				mTarget = fromScreen(mView.getWidth() / 2f - (x - mLastX), mView.getHeight() / 2f - (y - mLastY));
				mView.postInvalidate();
			}
			mLastX = x;
			mLastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) onTap(x, y);
			return true;
		default:
			return true;
		}
	}

	private void onTap(float x, float y) {
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker m = mMarkers.get(i);
			PointF s = toScreen(m.getPosition());
			if (m.getBounds(s.x, s.y).contains(x, y)) {
				m.showInfoWindow();
				return;
			}
		}
		for (Marker m : mMarkers) {
			if (m.isInfoWindowShown()) m.hideInfoWindow();
		}
		if (mClickListener != null) mClickListener.onMapClick(fromScreen(x, y));
	}
}
