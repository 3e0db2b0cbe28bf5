/*
 * Shows one location as a pin on a Google map. The latitude and longitude come as doubles in the
 * intent extras. Once the map fragment reports the map is ready, the code drops a marker there,
 * jumps the camera to zoom 10 and then animates in to zoom 15. With no extras it shows an error
 * dialog and returns before any layout is set.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.cruzplus.utils.AppUtils;

public class ScrHomeGoogleMapViewActivity extends FragmentActivity {
    private final String TAG = getClass().getName();

    private GoogleMap _gmap;

    private LatLng _locPos = null;

    private Double _lat, _lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if( bundle == null){
            AppUtils.showDialog(this, "error", "no parameter");
            return;
        }

        // Bundle.getDouble returns 0.0 for a missing key, so a bundle that lacks "lat" or "lng"
        // places the pin at coordinate 0.
        _lat = bundle.getDouble("lat");
        _lng = bundle.getDouble("lng");

        setContentView(R.layout.scrhome_google_mapview);
        ((TextView)findViewById(R.id.textview_title)).setText(getResources().getString(R.string.home_detail_mapview));

        // The map is a framework MapFragment, so it is looked up through the platform fragment
        // manager, not the support one.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfrag);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                _gmap = googleMap;


                // `_lat` and `_lng` are assigned before getMapAsync, so they are already set
                // whenever this callback runs.
                _locPos = new LatLng(_lat, _lng);

                _gmap.addMarker(new MarkerOptions()
                        .position(_locPos)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_place)));


                // The instant move at zoom 10 gives the following 2000 ms animation to zoom 15 a
                // visible zoom-in.
                _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(_locPos, 10));
                _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                _gmap.getUiSettings().setAllGesturesEnabled(true);

            }
        });
        ActivityUIHelper.activateBackButton(this, R.id.layout_back);
    }




}
