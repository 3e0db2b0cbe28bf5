/*
 * Shows a home-screen card with the vehicle's last parking spot on an embedded Google map that
 * ignores gestures, along with the parking time, the time elapsed since then and the address.
 * onCreateView inflates the layout, starts the MapView and requests the map asynchronously, and
 * the fragment lifecycle callbacks are passed on to the MapView. On refresh, the last parking
 * record is read off the UI thread, then either updateMap runs on the UI thread or a no-data state
 * centred on Seoul is shown. updateMap fills the text, places a marker and looks up the address in
 * a second background task. Tapping the card opens a full map activity with session, vehicle and
 * URL parameters.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.HttpUtils;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardParking2 extends ScrFragHomeCommon {
    private static final boolean trace = false;
    private static final String TAG = ScrFragHomeCardParking2.class.getName();


    /**
     * Fallback camera target at zoom 10, used when there is no parking record or its latitude is
     * not positive.
     */
    static final LatLng SEOUL = new LatLng(37.56621, 126.9779);

    /**
     * Stays null until the getMapAsync callback fires, so every use checks for null because data
     * can arrive before the map is ready.
     */
    private GoogleMap _gmap;
    private View _contentsView;
    private MapView _mapView;
    /**
     * Built in onCreateView from a string resource, so updateMap must not run before onCreateView.
     */
    private SimpleDateFormat _parkingDateEncodeFormat;
    /**
     * Parses the record's "parkingdate" text in the default time zone; it is static and shared,
     * and it is used only from updateMap on the UI thread.
     */
    private static SimpleDateFormat _sqliteDateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle events passed to it; these callbacks expect
        // onCreateView to have already set _mapView.
        _mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        _mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _mapView.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and reused across onCreateView calls, but listeners, MapView
        // setup and the date format are redone each time.
        if (_contentsView == null) {
            _contentsView = inflater.inflate(R.layout.homefrag_parking3, container, false);
        }

        ((LinearLayout) _contentsView.findViewById(R.id.linear_total)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScrFragHomeCardParking2.this.onClickContentsLayout();

            }
        });
        // Both the root view and the inner linear layout send taps to onClickContentsLayout.
        _contentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScrFragHomeCardParking2.this.onClickContentsLayout();
            }
        });


        _mapView = (MapView) _contentsView.findViewById(R.id.mapview);
        _mapView.onCreate(savedInstanceState);
        // Resumed right away so the map starts without waiting for the fragment's own onResume.
        _mapView.onResume();

        // Card Title
        TextView title = (TextView) _contentsView.findViewById(R.id.textview_title);
        if (title != null) {
            // The title is only replaced when the creating params contain "title"; otherwise the
            // layout's text stays.
            if (getCreatingParams().has("title")) {
                title.setText(getCreatingParams().optString("title"));
            }
        }

        _mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _gmap = googleMap;
                ScrFragHomeCardParking2.this.onGoogleMapReady();
            }
        });

        _parkingDateEncodeFormat = new SimpleDateFormat(getString(R.string.cardparking_parking_datetime_format));
        // Starts dimmed until parking data with a usable location clears the cover.
        disableMap();
        return _contentsView;
    }

    public void onGoogleMapReady() {
        // The card is a static preview, so turning gestures off keeps touches from panning or
        // zooming the map.
        _gmap.getUiSettings().setAllGesturesEnabled(false);
    }

    protected void onClickContentsLayout() {

        try{
            final ICruzplusService service = getIService();
            // Prefers the "geniesession" user property and falls back to "usersession", or null if
            // neither is set.
            String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession",
                    CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null));

            String vehicleid = service.getSyncedServerProperty("vehicle", "vehicleid");
            String qrhspath = CZWebMethodLib.getInvokeURL(service, "qrhspath");

            // The target activity is loaded by name, so a missing class throws here and ends up in
            // the catch; parameters travel as one JSON string in the "params" extra.
            final Intent intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity"));
            JSONObject jo = new JSONObject();
            jo.put("ctlid", "parking");
            jo.put("vehicleid", vehicleid);
            jo.put("url", qrhspath);
            jo.put("usersession", usersession);
            intent.putExtra("params", jo.toString());
            startActivity(intent);

        }catch (Exception e){
            // Any failure, including a null service from getIService, shows an alert with the
            // exception message instead of opening the page.
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
        }

    }

    @Override
    public void onUpdateContents(JSONObject params) {
        // Reloads only when the card renders its own data; the params argument is not read.
        if (!super.isDataRenderingBySelf()) {
            return;
        }
        try {
            onUpdateContentsBySelf();
        } catch (NullPointerException npe) {
        }
    }


    public void onUpdateContentsBySelf() {


        // The local query runs on AsyncTask's shared executor, and all view changes are posted
        // back with runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                final JSONObject jo_parkingData = loadParkingDataFromLocal();
                // The fragment may be detached by the time the query ends; with no activity there
                // is nothing to update.
                if (ScrFragHomeCardParking2.this.getActivity() == null) return;

                if (jo_parkingData != null) {
                    // ExRunnable carries the record into the UI task, where getParam() reads it
                    // back.
                    ScrFragHomeCardParking2.this.getActivity().runOnUiThread(new ExRunnable<JSONObject>(jo_parkingData) {
                        @Override
                        public void run() {
                            updateMap(getParam());
                        }
                    });
                } else {
                    // No-data state: dimmed map centred on Seoul, placeholder date and elapsed
                    // texts, and the address line hidden.
                    ScrFragHomeCardParking2.this.getActivity().runOnUiThread(new ExRunnable<JSONObject>(jo_parkingData) {
                        @Override
                        public void run() {
                            disableMap();
                            if (_gmap != null)
                                _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
                            TextView datetimeView = (TextView) _contentsView.findViewById(R.id.textview_datetime);
                            TextView timepassedView = (TextView) _contentsView.findViewById(R.id.textview_timepassed);

                            datetimeView.setText(getString(R.string.cardparking_nodata_paking_datetime));
                            timepassedView.setText(getString(R.string.cardparking_nodata_paking_timepassed));
                            ((TextView) _contentsView.findViewById(R.id.textview_parking_addr)).setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }


    private JSONObject loadParkingDataFromLocal() {

        final ICruzplusService iservice = getIService();
        if (iservice == null) return null;

        try {

            JSONObject _jedata = CarCloudAppSupporter.queryLastParkingData(iservice, iservice.getCfgIntProperty("@vehicleuid"));

            return _jedata;

        } catch (Exception e) {
        }

        return null;
    }








    /**
     * The first update zooms in with an animation; later updates jump straight to zoom 15.
     */
    private boolean _firstMapUpdate = true;

    private void updateMap(JSONObject jo_parkingData) {
        final TextView datetimeView = (TextView) _contentsView.findViewById(R.id.textview_datetime);
        TextView timepassedView = (TextView) _contentsView.findViewById(R.id.textview_timepassed);


        // PARKING DATETIME Format

        try {
            String parkingDate = jo_parkingData.optString("parkingdate");
            Date parsedDate = _sqliteDateFormatFull.parse(parkingDate);

            datetimeView.setText(_parkingDateEncodeFormat.format(parsedDate));


            // PARKING TIME Format
            long time_passed = ((new Date()).getTime() - parsedDate.getTime()) / 1000;

            String timepassedText;
            long _ts = time_passed % 60;
            time_passed /= 60;
            long _tm = time_passed % 60;
            time_passed /= 60;
            long _th = time_passed % 24;
            time_passed /= 24;
            long _td = time_passed;

            // Picks the format by the largest non-zero unit; seconds are never shown, so under one
            // minute displays as 0 minutes.
            if (_td > 0) {
                timepassedText = String.format(getString(R.string.cardparking_time_interval_format_with_day), _td, _th, _tm);
            } else if (_th > 0) {
                timepassedText = String.format(getString(R.string.cardparking_time_interval_format), _th, _tm);
            } else {
                timepassedText = String.format(getString(R.string.cardparking_time_interval_format_only_min), _tm);
            }

            timepassedView.setText(timepassedText);

        } catch (Exception e) {
            // A missing or unparsable date gives a fixed message, leaves the elapsed text as it
            // was, and the map update still goes on.
            datetimeView.setText("bad parking date format");
            e.printStackTrace();
        }

        // optDouble gives NaN for a missing key, and NaN > 0 is false, so a record without
        // coordinates takes the else branch.
        double lati = jo_parkingData.optDouble("lati");
        double longi = jo_parkingData.optDouble("longi");


        // Only a positive latitude counts as a location; zero or negative values are handled like
        // missing coordinates.
        if (lati > 0) {


            // Makes the cover fully transparent; disableMap sets it back to translucent black.
            _contentsView.findViewById(R.id.mapCover).setBackgroundColor(0x00);


            // Uses the custom car pin, falls back to the default marker, and if both fail no
            // marker is drawn but the camera still moves.
            BitmapDescriptor _icon = null;
            try {
                _icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car);
            } catch (Exception e) {
                try {
                    _icon = BitmapDescriptorFactory.defaultMarker();
                } catch (Exception _e) {

                }
            }

            LatLng _latlon = new LatLng(lati, longi);
            // Clearing first removes any earlier marker, so one pin is shown per update.
            if (_gmap != null)
                _gmap.clear();
            if (_icon != null && _gmap != null)
                _gmap.addMarker(new MarkerOptions().position(_latlon).icon(_icon));
            if (_gmap != null) {


                if (_firstMapUpdate) {
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(_latlon, 13));
                    _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
                    _firstMapUpdate = false;
                } else {
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(_latlon, 15));
                }
            }


            // 주소 조회는 백그라운드에서 로딩
            AsyncTask.execute(new ExRunnable<LatLng>(_latlon) {
                @Override
                public void run() {

                    // The lookup may do network I/O, so it stays off the UI thread; a detached
                    // fragment makes getActivity() null, and the resulting exception is caught and
                    // printed.
                    try {

                        String _addr = loadGeoAddress(getParam().latitude, getParam().longitude);
                        ScrFragHomeCardParking2.this.getActivity().runOnUiThread(new ExRunnable<String>(_addr) {
                            @Override
                            public void run() {
                                TextView addrView = (TextView) _contentsView.findViewById(R.id.textview_parking_addr);
                                addrView.setVisibility(View.VISIBLE);

                                // A null address, from both lookups failing, shows the "no
                                // address" string.
                                if (getParam() != null) {
                                    addrView.setText(getParam());
                                } else {
                                    addrView.setText(getString(R.string.noaddress));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Coordinates without a usable latitude: dimmed map on Seoul and a visible "no
            // address" line, unlike the no-data branch, which hides the line.
            disableMap();
            if (_gmap != null)
                _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
            TextView addrView = (TextView) _contentsView.findViewById(R.id.textview_parking_addr);
            addrView.setVisibility(View.VISIBLE);
            addrView.setText(getResources().getString(R.string.noaddress));
        }
    }

    public void disableMap() {
        // 0x44000000 is a translucent black overlay drawn over the map.
        _contentsView.findViewById(R.id.mapCover).setBackgroundColor(0x44000000);
    }


    boolean _first = true;
    boolean fff = false;

    public String loadGeoAddress(final double lal,final double lon) {

        // Tries the local rough-address lookup first; a non-null result returns without any
        // network request.
        String g = AppUtils.getGeoRoughAddress(getContext(), lal, lon);
        if (g != null) {
            return g;
        }

        final String urlformat = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.6f,%.6f&sensor=true&language=ko";
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, with six
        // decimals per coordinate; the query asks for Korean results.
        String url = String.format(Locale.US, urlformat, lal, lon);
        try {
            String reqeust_result = HttpUtils.requestSimpleHttpGet(url);
            JSONObject _jeresultObj = new JSONObject(reqeust_result);
            // Takes "formatted_address" from the first result; an empty result list or any network
            // or JSON error returns null.
            JSONArray ja = _jeresultObj.getJSONArray("results");
            if (ja != null && ja.length() >= 1) {
                JSONObject je = ja.getJSONObject(0);
                String address = je.getString("formatted_address");
                return address;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
