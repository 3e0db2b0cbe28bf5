/*
 * Shows the vehicle's last recorded parking place on a home card: a map with a car marker, the
 * parking time, the time passed since then and a street address. When the card renders its own
 * data, onUpdateContents reads the last parking record on the support handler and passes it to
 * updateMap on the owner handler. updateMap then resolves the address on the support handler and
 * posts the text back to the owner handler. The map is drawn only once getMapAsync has delivered
 * _gmap. Tapping the contents opens a full map activity with session, vehicle and URL parameters.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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

public class ScrFragHomeCardRTCurrentLoc extends ScrFragHomeCommon {

    private View _contentsView;
    boolean _first = true;
    /**
     * Display format taken from a string resource and created in onCreateView, which therefore has
     * to run before updateMap.
     */
    private SimpleDateFormat _parkingDateEncodeFormat;
    /**
     * Format of the stored parkingdate text, shared by every instance of the card.
     */
    private static SimpleDateFormat _sqliteDateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Null until the asynchronous map callback runs; updateMap leaves the map alone while it is
     * null.
     */
    private GoogleMap _gmap;
    static final LatLng SEOUL = new LatLng(37.56621, 126.9779);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused on later calls.
        if(_contentsView == null)
            _contentsView = inflater.inflate(R.layout.homefrag_parking3, container, false);

        View llcontents = _contentsView.findViewById(R.id.contentslayout);
        if(llcontents != null){
            llcontents.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onClickContentsLayout();
                }
            });
        }

        TextView ctvTitle = (TextView)_contentsView.findViewById(R.id.textview_title);
        if(ctvTitle != null && getCreatingParams().has("title")) {
            ctvTitle.setText(getCreatingParams().optString("title"));
        }

        // The map arrives asynchronously, and its gestures are turned off so the card map cannot
        // be panned or zoomed by touch.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapfrag);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _gmap = googleMap;
                _gmap.getUiSettings().setAllGesturesEnabled(false);
            }
        });

        _parkingDateEncodeFormat = new SimpleDateFormat(getString(R.string.cardparking_parking_datetime_format));
        return _contentsView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void onClickContentsLayout(){
        Intent intent;
        try {
            ICruzplusService service = getIService();
            // The session comes from the synced geniesession property, falling back to usersession
            // and then to null.
            String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession",
                    CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null));
            String vehicleid = service.getSyncedServerProperty("vehicle", "vehicleid");

            String urlPath = CZWebMethodLib.getInvokeURL(service, "qrhspath");

            intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity"));
            // Parameters go as one JSON string under params, tagged with ctlid parking. Any
            // failure to read them or to find the activity class shows an alert.
            intent.putExtra("params", (new JSONObject()).put("ctlid", "parking").put("vehicleid", vehicleid).put("url", urlPath).put("usersession", usersession).toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(getActivity(), "ERROR", String.format("can't open page: %s", e.getMessage()));
        }
    }

    @Override
    public void onUpdateContents(JSONObject jsonContentConditions) {
        super.onUpdateContents(jsonContentConditions);

        // Only cards that render their own data load here. The lookup runs on the support handler
        // and the map update on the owner handler, and nothing is posted when no record comes
        // back.
        if(!isDataRenderingBySelf())
            return;
        getActivitySupportHandler().post(new Runnable() {
            @Override
            public void run() {

                JSONObject jparkingData = loadParkingDataFromLocal();
                if(jparkingData != null) {
                    getActivityOwnerHandler().post(new ExRunnable<JSONObject>(jparkingData){
                        @Override
                        public void run() {
                            updateMap(getParam());
                        }
                    });
                }
            }
        });
    }

    private JSONObject loadParkingDataFromLocal(){

        // Null when there is no service or the query throws, so callers treat both cases as no
        // parking data.
        ICruzplusService csvc = getIService();
        if(csvc == null)
            return null;
        try {
            // The last parking record is looked up for the vehicle uid held in the @vehicleuid
            // config property.
            int vehicleUid = csvc.getCfgIntProperty("@vehicleuid");
            JSONObject jparkingData2 = CarCloudAppSupporter.queryLastParkingData(csvc, vehicleUid);
            return jparkingData2;
        }catch (Exception e){
            return null;
        }
    }

    private void updateMap(JSONObject jdata) {

        TextView tvParkingDate = (TextView)_contentsView.findViewById(R.id.textview_datetime);
        TextView tvTimePassed = (TextView)_contentsView.findViewById(R.id.textview_timepassed);
        try {
            // The stored text is parsed as yyyy-MM-dd HH:mm:ss. A parse failure puts an error text
            // in the date field and skips the elapsed time, but the method still goes on to the
            // map.
            Date parkingDate = _sqliteDateFormatFull.parse(jdata.optString("parkingdate"));
            String s = _parkingDateEncodeFormat.format(parkingDate);
            tvParkingDate.setText(s);

            long i = (new Date()).getTime();
            long d2 = parkingDate.getTime();

            // Elapsed whole seconds are split into days, hours and minutes. For example, 90061
            // seconds gives 1 day, 1 hour and 1 minute and picks the day format; 3700 seconds
            // gives the hour format with 1 and 1; 125 seconds gives the minute-only format with 2.
            long timepassedsecs = (i - d2) / 1000;

            long rsecs = timepassedsecs % 60;
            long rmins = (timepassedsecs / 60) % 60;
            long rhours = (timepassedsecs / 60 / 60) % 24;
            long rdays = (timepassedsecs / 60 / 60 / 24);

            String s2 = rdays > 0 ? String.format(getString(R.string.cardparking_time_interval_format_with_day), rdays, rhours, rmins)
                    : (rhours > 0 ? String.format(getString(R.string.cardparking_time_interval_format), rhours, rmins)
                            : String.format(getString(R.string.cardparking_time_interval_format_only_min), rmins));
            tvTimePassed.setText(s2);

        } catch (Exception e) {
            tvParkingDate.setText("bad parking date format");
            e.printStackTrace();
        }

        // A missing coordinate defaults to -1.
        Double lati = jdata.optDouble("lati", -1);
        Double longi = jdata.optDouble("longi", -1);

        LatLng pos = new LatLng(lati, longi);

        // Without a ready map, both the marker and the address lookup are skipped, and only the
        // text fields change.
        if(_gmap != null) {
            // The car is in one place: the marker of an earlier update goes first.
            _gmap.clear();
            _gmap.addMarker(new MarkerOptions()
                    .position(pos)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));

            // Jumps to zoom 10 at the spot, then animates in to zoom 15 over 2000 ms.
            _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 10.0f));
            _gmap.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 2000, null);

            // The address lookup may go to the network, so it runs on the support handler and its
            // result is posted back to the owner handler; a null result shows the noaddress
            // string.
            getActivitySupportHandler().post(new ExRunnable<LatLng>(pos){
                @Override
                public void run() {
                    // The card may have left its screen by the time either step runs.
                    if (getActivity() == null) return;
                    String descAddr = loadGeoAddress(getParam().latitude, getParam().longitude);
                    getActivityOwnerHandler().post(new ExRunnable<String>(descAddr) {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            TextView ct = (TextView)_contentsView.findViewById(R.id.textview_parking_addr);
                            if(getParam() != null)
                                ct.setText(getParam());
                            else
                                ct.setText(getString(R.string.noaddress));
                        }
                    });
                }
            });
        }
    }

    /**
     * Prefers the rough address from AppUtils; only when that is null does it query the Google
     * Geocoding web service over HTTP GET.
     */
    public String loadGeoAddress(double lat, double lng){
        String s = AppUtils.getGeoRoughAddress(getContext(), lat, lng);
        if(s != null)
            return s;

        try {
            // roughadd 없는 경우.. 지오코더 호출하도록함.
            String url_address = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.6f,%.6f&sensor=true&language=ko";

            // Locale.US keeps the decimal point a period, so a device locale that would write
            // 37,566210 cannot break the query string.
            String addr = HttpUtils.requestSimpleHttpGet(String.format(Locale.US, url_address, lat, lng));
            JSONObject jobj = new JSONObject(addr);
            JSONArray jarr = jobj.getJSONArray("results");
            // Returns the first result's formatted_address; an empty results array, or any error
            // in the request or the JSON, gives null.
            if(jarr == null || jarr.length() < 1) return null;
            String faddr = jarr.getJSONObject(0).getString("formatted_address");

            return faddr;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
