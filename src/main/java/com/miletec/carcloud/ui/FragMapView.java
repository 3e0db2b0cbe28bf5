/*
 * Hosts an embedded map that starts centered on the fixed SEOUL point with a car pin, can be moved
 * to a given position, and opens a full-screen map screen when tapped. Lifecycle calls are
 * forwarded to the MapView, as the Maps SDK requires. The map arrives asynchronously, so the first
 * pin and camera are set by onResumeWithGoogleMap, which runs from onGoogleMapReady or from
 * onResume once _gmap is set, and _first makes it act only once. loadGeoAddress turns coordinates
 * into address text.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragMapView extends Fragment
{
	private final String TAG = this.getClass().getSimpleName();

	private static final boolean trace = false;
	static final LatLng SEOUL = new LatLng(37.56621, 126.9779);
	
	private MapView 			_mapView;
	private GoogleMap 			_gmap;
	private View 				_contentsView;
	BitmapDescriptor 			_markerIconVehicle;
	private SimpleDateFormat 	_parkingDateEncodeFormat;
	private SimpleDateFormat 	_sqliteDateFormatFull = null;
	/**
	 * True until the first pin and camera have been applied; reset in onCreate.
	 */
	boolean 					_first = true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		_sqliteDateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		_first = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// _mapView is assigned in onCreateView, which runs before onResume.
		_mapView.onResume();
		if (_gmap != null)
		{
			onResumeWithGoogleMap();
		}
	}

	public void onResumeWithGoogleMap()
	{
		// Both onResume and onGoogleMapReady can reach here; only the first call does the setup.
		if (_first)
		{
			_first = false;

			/// 아이콘 달기.
			try
			{
				// Falls back to the default marker if the car image can't be loaded, and to no pin
				// if that also fails.
				_markerIconVehicle = BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car);
			}
			catch(Exception err)
			{
				try
				{
					_markerIconVehicle = BitmapDescriptorFactory.defaultMarker();
				}
				catch(Exception err2)
				{	
					_markerIconVehicle = null;
				}
			}
			
			LatLng home = SEOUL;
			if (_markerIconVehicle != null)
			{
				_gmap.addMarker(new MarkerOptions().position(home).icon(_markerIconVehicle));
			}
			if (_gmap != null)
			{
				// Zoom level 10, centered on the starting point.
				_gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(home, 10.0f));
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		_mapView.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		_mapView.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		_mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		_mapView.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is kept and reused if the view is created again.
		if (_contentsView == null)
		{
			_contentsView = inflater.inflate(R.layout.fragpanel_mapview, container, false);
		}
		_contentsView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onClickContentsLayout();
			}
		});

		_mapView = (MapView)_contentsView.findViewById(R.id.mapview);
		try
		{
			// The MapView gets onCreate and onResume right away; setup errors are printed and the
			// fragment still returns its view.
			_mapView.onCreate(savedInstanceState);
			_mapView.onResume();
			_mapView.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap googleMap) 
				{
					_gmap = googleMap;
					onGoogleMapReady();
				}
			});
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		_parkingDateEncodeFormat = new SimpleDateFormat(getString(R.string.cardparking_parking_datetime_format));
		
		disableMap();
		
		return _contentsView;
	}

	public void onGoogleMapReady()
	{
		// The embedded map ignores gestures, so taps go to the contents view's click listener.
		_gmap.getUiSettings().setAllGesturesEnabled(false);
		onResumeWithGoogleMap();
	}

	protected void onClickContentsLayout()
	{
		try
		{
			/// 전체화면 구글맵 화면을 노출..
			Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity"));
			JSONObject params = new JSONObject();
			// Tells the full-screen screen which control opened it.
			params.put("ctlid", "parking");
			intent.putExtra("params", params.toString());
			startActivity(intent);
		}
		catch(Exception err)
		{
			err.printStackTrace();
			// Any failure, including an unknown class name, is shown in an alert instead of
			// crashing.
			AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", err.getMessage()));
		}
	}
	
	public String loadGeoAddress(double lat, double lon)
	{
		// A local lookup is tried first; the web geocoder is asked only when it gives null.
		String address = AppUtils.getGeoRoughAddress(getContext(), lat, lon);
		if (address != null)
		{
			return address;
		}
		
		try
		{
			// Locale.US keeps a dot as the decimal sign, e.g. 37.5, 126.9 becomes
			// "latlng=37.500000,126.900000".
			String query = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.6f,%.6f&sensor=true&language=ko", lat, lon);
			// The response comes back as the return value, so the caller waits for the network.
			String response = HttpUtils.requestSimpleHttpGet(query);
			JSONObject result = new JSONObject(response);
			JSONArray results = result.getJSONArray("results");
			JSONObject firstInfo;
			// Only the first result's "formatted_address" is returned; no results or any error
			// gives null.
			if (results != null && results.length() >= 1)
			{
				firstInfo = results.getJSONObject(0);
				return firstInfo.getString("formatted_address");
			}
			else
			{
				return null;
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
			return null;
		}
	}
	
	public void disableMap()
	{
	}

	public void setPos(double pos_lat, double pos_lng)
	{
		// Calls made before the map is ready are ignored.
		if (_gmap != null)
		{
			LatLng home = new LatLng(pos_lat, pos_lng);
			// 아이콘 달기.
			_gmap.addMarker(new MarkerOptions().position(home).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
			_gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(home, 10.0f));
			// Jumps to zoom 10, then animates to zoom 15 over 2000 ms.
			_gmap.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 2000, null);
		}
	}
}
