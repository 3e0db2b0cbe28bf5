/*
 * A home-screen card that shows the vehicle's latest trip on an embedded Google map, with the
 * trip's start time and the time since then. When the card renders its own data, onUpdateContents
 * posts a task to the activity support handler that reads the vehicle ID from the service and
 * queries the last tracking rows, then posts updateTracking to the owner handler. updateTracking
 * writes the start time and elapsed time from the first row, draws a red path through the rows
 * with a positive latitude, replaces the previous path and marker, and zooms to the last point;
 * with no such point it shades the map and centres it on SEOUL. The map arrives asynchronously, so
 * updates before onMapReady leave the map untouched.
 */
package com.miletec.carcloud.fp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardVehicleTracking extends ScrFragHomeCommon {

    private final String TAG = this.getClass().toString();

    private View _contentsView;
    private static final LatLng SEOUL = new LatLng(37.56621, 126.9779);
    /**
     * Parses "startdate" values; with no time zone set, they are read as device-local time.
     */
    private static SimpleDateFormat _sqliteDateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private GoogleMap _gmap;
    /**
     * The marker and path from the last update are kept so the next update can remove them,
     * leaving one of each on the map.
     */
    private Marker _lastMaker = null;
    private Polyline _lastPolyline = null;
    /**
     * Built in onCreateView from a string resource, so updateTracking can only format dates after
     * the view exists.
     */
    private SimpleDateFormat _parkingDateEncodeFormat;
    boolean _first = true;

    public ScrFragHomeCardVehicleTracking() {
        super();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) {

        // The inflated view is reused across view recreations, so widget lookups and the child map
        // fragment stay the same.
        if (_contentsView == null)
            _contentsView = inflater.inflate(R.layout.homefrag_tracking, container, false);

        _contentsView.findViewById(R.id.contentslayout);

        TextView textview_title = _contentsView.findViewById(R.id.textview_title);
        if(textview_title != null && getCreatingParams().has("title")){
        	textview_title.setText(getCreatingParams().optString("title"));
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.mapfrag);

        // The map is display-only: all gestures are turned off once it is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
        	
            @Override
            public void onMapReady(GoogleMap gmap) {
                _gmap = gmap;
                _gmap.getUiSettings().setAllGesturesEnabled(false);
            }
        });

        
        _parkingDateEncodeFormat = new SimpleDateFormat(getString(R.string.cardtracking_parking_datetime_format));

        return _contentsView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onUpdateContents(JSONObject contents) {

        // Data is loaded only when the card renders its own data; a NullPointerException during
        // posting is swallowed.
        if (isDataRenderingBySelf()) {
            try {
                onUpdateContentsBySelf (contents);
            }
            catch (NullPointerException e) {

            }
        }
    }

    /**
     * The argument is only passed through; _onUpdateContentsBySelf never reads it.
     */
    public void onUpdateContentsBySelf(JSONObject ignored) {
        super.onUpdateContents(ignored);

        // Loading runs in a task on the support handler, and the view update is posted separately
        // to the owner handler.
        getActivitySupportHandler().post(new ExRunnable<JSONObject>(ignored) {
            @Override
            public void run() {
                _onUpdateContentsBySelf(getParam());
            }
        });

    }

    public void _onUpdateContentsBySelf(JSONObject param) {

        final JSONArray trackingData = loadTrackingDataFromLocal();

        if (trackingData != null) {
            try {
                getActivityOwnerHandler().post(new ExRunnable<JSONArray>(trackingData) {
                    @Override
                    public void run() {
                        updateTracking(getParam());
                    }
                });
            }
            catch (NullPointerException e) {

            }
        }
    }

    private JSONArray loadTrackingDataFromLocal() {

        ICruzplusService iService = getIService();

        // Returns null without the service or on any exception, and the caller then skips
        // updateTracking entirely.
        if (iService == null)
            return null;

        try {

            String vehicleID = iService.getSyncedServerProperty("vehicle", "vehicleid");
            JSONArray trackingData = CarCloudAppSupporter.queryLastTrackingData(iService, vehicleID);
            return trackingData;

        } catch (Exception e) {
        }

        return null;
    }


    private void updateTracking(JSONArray tracking) {

        TextView datetimeView = _contentsView.findViewById(R.id.textview_datetime);
        TextView timePassedView = _contentsView.findViewById(R.id.textview_timepassed);

        // Empty data replaces both texts and returns before the map is touched, so an earlier path
        // and marker stay visible.
        if (tracking == null || tracking.length() == 0) {
            datetimeView.setText("no trip data");
            timePassedView.setText("no trip data");
            return;
        }

        JSONObject firstTracking = null;
        JSONObject lastTracking = null;

        try {

            firstTracking = tracking.getJSONObject(0);
            lastTracking = tracking.getJSONObject(tracking.length() -1);


            // Only the first row's start date is used; if parsing fails, the catch shows an error
            // in the date view, the elapsed-time view keeps its old text, and the path is still
            // drawn.
            Date startDate = ScrFragHomeCardVehicleTracking._sqliteDateFormatFull.parse(firstTracking.optString("startdate"));

            datetimeView.setText(_parkingDateEncodeFormat.format(startDate));

            Date now = new Date();
            long diffInMillies = now.getTime() - startDate.getTime();
            // For example, 93,784 seconds gives day 1, hou 2, min 3, so the day format is used
            // with 1, 2 and 3; the seconds are not shown.
            long timeSec = diffInMillies / 1000;

            long sec = timeSec % 60;
            long min = timeSec / 60 % 60;
            long hou = timeSec / 60 / 60 % 24;
            long day = timeSec / 60 / 60 / 24;

            String passedTime;

            if (day > 0) {
                passedTime = String.format(this.getString(R.string.cardtracking_time_interval_format_with_day), day, hou, min);
            }
            else if (hou > 0) {
                passedTime = String.format(this.getString(R.string.cardtracking_time_interval_format), hou, min);
            }
            else {
                passedTime = String.format(this.getString(R.string.cardtracking_time_interval_format_only_min), min);
            }

            timePassedView.setText(passedTime);

        }
        catch (Exception e) {
            datetimeView.setText("bad parking date format");
            e.printStackTrace();
        }


        PolylineOptions pathOptions = new PolylineOptions();
        pathOptions.color(ContextCompat.getColor(_contentsView.getContext(), R.color.solid_red));
        LatLng lastPos = null;

        for (int i = 0; i < tracking.length(); i++) {


            JSONObject jobj = tracking.optJSONObject(i);
            double lat = jobj.optDouble("lati");
            double lng = jobj.optDouble("longi");

            // Rows with a latitude of 0 or less are skipped, and so are rows missing "lati"
            // (optDouble gives NaN, which fails the test). lastPos ends as the last valid point,
            // and the marker goes there.
            if (lat > 0) {
                lastPos = new LatLng(lat, lng);

                pathOptions.add(lastPos);
            }

        }

        if (_gmap != null) {
            if(lastPos != null){

                // The old marker is removed before the new one is added; any failure while
                // removing is ignored.
                if (_lastMaker != null){
                    try{
                        _lastMaker.remove();
                    }
                    catch(Exception e){}
                    _lastMaker = null;
                    }

                if (_lastPolyline != null) {
                    _lastPolyline.remove();
                }
                _lastPolyline = _gmap.addPolyline(pathOptions);
                // A successful draw clears the cover that disableMap puts over the map.
                _contentsView.findViewById(R.id.mapCover).setBackgroundColor(Color.TRANSPARENT);
                ((TextView) _contentsView.findViewById(R.id.mapCoverText)).setText("");
                _lastMaker = _gmap.addMarker(new MarkerOptions()
                        .position(lastPos)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));

                if(lastPos != null){
                    // The camera jumps to zoom 10 on the last point, then animates to zoom 15 over
                    // 2000 ms.
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPos, 10));
                    _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                }


            }
            else {
                // With no valid point the map is covered, and the old path and marker are left in
                // place.
                disableMap();
                if (_gmap != null)
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
            }

        }
    }

    public void disableMap() {

        // A translucent black cover (alpha 0x44) is placed over the map, and the cover text is
        // replaced; updateTracking clears both once it has a point to show.
        _contentsView.findViewById(R.id.mapCover).setBackgroundColor(0x44000000);
        TextView text = _contentsView.findViewById(R.id.mapCoverText);
        text.setText("GPS 없음");

    }

}
