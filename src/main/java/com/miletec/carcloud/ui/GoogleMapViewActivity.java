/*
 * Shows one location on a Google map, with coordinates, title and address read from the intent
 * extras. onCreate sets the layout, header title and back button, then asks for the map
 * asynchronously. When the map is ready, the callback drops a pin at the location, opening an info
 * window only when both title and address are present, and zooms the camera. Without extras, an
 * error dialog is shown and the method returns before any layout is set.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.common.R;
import com.miletec.cruzplus.utils.AppUtils;

public class GoogleMapViewActivity extends FragmentActivity {

	private final String TAG = getClass().getSimpleName();
	private Double _lat;
	private Double _lng;
	private String _title;
	private String _address;
	private GoogleMap _gmap;
	private LatLng _locPos = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			AppUtils.showDialog(this, "error", "no parameter");
			return;
		}

		// getDouble returns 0.0 for a missing key, so absent coordinates put the pin at latitude
		// 0, longitude 0.
		_lat = extras.getDouble("lat");
		_lng = extras.getDouble("lng");

		_title = extras.getString("title");
		_address = extras.getString("address");

		setContentView(R.layout.default_google_mapview);

		// header title
		TextView tvTitle = (TextView) findViewById(R.id.textview_title);
		tvTitle.setText(getResources().getString(R.string.detail_mapview));

		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.mapfrag);

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				_gmap = googleMap;
				_locPos = new LatLng(_lat, _lng);

				// The info window is opened only when both strings exist; otherwise the pin is
				// added without title or snippet.
				if (_title != null && _address != null) {

					Log.d("mapdev", "title: " + _title + " / addr: " + _address);
					_gmap.addMarker(new MarkerOptions().title(_title)
							.snippet(_address).position(_locPos)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.icon_pin_place)))
							.showInfoWindow();

				} else {
					Log.d("mapdev", "title or address is null");
					_gmap.addMarker(new MarkerOptions()
							.position(_locPos)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.icon_pin_place)));
				}

				// The camera jumps to zoom 10 on the pin, then animates to zoom 15 over 2000 ms.
				_gmap.moveCamera(CameraUpdateFactory
						.newLatLngZoom(_locPos, 10));
				_gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
				_gmap.getUiSettings().setAllGesturesEnabled(true);
			}
		});

		ActivityUIHelper.activateBackButton(this, R.id.layout_back);
	}

}
