/*
 * Reads device location through the platform LocationManager, converts map extents into a Google
 * Maps zoom level, and reads the vehicle's last parking position from the service. Every location
 * read first needs both fine and coarse location permission and throws
 * LocationAccessPermissionException without them, so callers must obtain both grants first. The
 * last-known readers return at once. The getCurrentLocation variants request fresh single updates
 * and block the calling thread on a shared monitor until the listener signals or contime ms pass,
 * then fall back to cached fixes. The JObj variants wrap a result as a JSON object with lati and
 * longi keys, or return null.
 */
package com.miletec.carcloud.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper
{
    /**
     * Checked exception thrown by the location readers when fine or coarse location permission is
     * not granted; it carries only a short text message.
     */
    public static class LocationAccessPermissionException extends Exception
    { public LocationAccessPermissionException( String msg )
      { super( msg ); }
    };

    /**
     * Provider names accepted by the single-provider and filtering methods; they equal the
     * platform LocationManager provider names, and those methods treat any other string as
     * unsupported.
     */
    public static final String GPS_PROVIDER = "gps";
    public static final String NETWORK_PROVIDER = "network";

	/**
	 * 마지막 NETWORK_PROVIDER 또는 GPS_PROVIDER 위치 정보를 가져옵니다.
	 *
	 * @param context
	 * @param strProvider (NETWORK_PROVIDER 또는 GPS_PROVIDER)
	 * @return
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 */
	 public static Location getLastLocation( Context context, String strProvider )
    throws LocationAccessPermissionException
    {
        // Both permission checks run before the manager is touched, so a missing grant throws even
        // when the requested provider is disabled.
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access coarse location" ); }

        LocationManager ctr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Only the two known provider names are served: an unknown name or a disabled provider
        // yields null instead of a stale fix. An enabled provider returns whatever
        // getLastKnownLocation holds, which may itself be null.
        if ( strProvider.equals(NETWORK_PROVIDER) )
        {
            if (!ctr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
            { return null; }
        }
        else if ( strProvider.equals(GPS_PROVIDER) )
        {
            if (!ctr.isProviderEnabled(LocationManager.GPS_PROVIDER) )
            { return null; }
        }
        else
        { return null; }

        return ctr.getLastKnownLocation(strProvider);
    }

	/**
	 *
	 * 마지막 위치를 제공자(NETWORK_PROVIDER 또는 GPS_PROVIDER)의 배열을 우선순위에
	 * 따라 검색해서 반환. 성공하는 첫번째 반환
	 *
	 * @param context
	 * @param strProviders
	 * @return
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 */
	 public static Location getLastLocation( Context context, String[] strProviders )
    throws LocationAccessPermissionException
    {
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access coarse location" ); }

        LocationManager ctr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        Location[] retLocations = new Location[strProviders.length];
        for ( int idx = 0; idx < retLocations.length; idx++ )
        { retLocations[idx] = null; }

        // Providers are tried in array order, so the array is a priority list: the first provider
        // with a cached fix wins. For example {GPS_PROVIDER, NETWORK_PROVIDER} prefers GPS
        // whenever it has one. Unlike the single-provider overload, names are passed straight
        // through without an enabled check, and an empty array returns null.
        for ( int idx = 0; idx < strProviders.length; idx++ )
        {
            Location l = ctr.getLastKnownLocation(strProviders[idx]);
            if ( l != null )
            { return l; }
        }
        return null;
    }

    /**
     * Same priority search as the overload above, but on a LocationManager supplied by the caller;
     * the context is used only for the permission checks.
     */
    public static Location getLastLocation( Context context, LocationManager ctr, String[] strProviders )
            throws LocationAccessPermissionException
    {
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access coarse location" ); }

        Location[] retLocations = new Location[strProviders.length];
        for ( int idx = 0; idx < retLocations.length; idx++ )
        { retLocations[idx] = null; }

        for ( int idx = 0; idx < strProviders.length; idx++ )
        {
            Location l = ctr.getLastKnownLocation(strProviders[idx]);
            if ( l != null )
            { return l; }
        }
        return null;
    }

	/**
	 * 두개의 좌표를 기준으로 적절한 zoom level을 계산해서 반환.
	 *
	 * @param bottomRight
	 * @param topLeft
	 * @param screenWidth
	 * @param screenHeight
	 * @return
	 */
	public static int getBoundsZoomLevel( LatLng bottomRight, LatLng topLeft, int screenWidth, int screenHeight )
    {
        // Latitude span is measured in Mercator-projected units as a fraction of the whole
        // projected height, which is pi after latRad halves its clamped value. Longitude span is
        // measured as a fraction of 360 degrees. Each fraction becomes the zoom at which that span
        // fills the screen, on a 256-pixel world tile.
        double latFraction = ( latRad(bottomRight.latitude) - latRad(topLeft.latitude) ) / Math.PI;
        double dw = bottomRight.longitude - topLeft.longitude;
        // lngDiff is the absolute longitude difference, so corner order does not affect width;
        // latFraction can be negative and is made positive with Math.abs below.
        double lngDiff = (dw > 0.0) ? dw : (topLeft.longitude - bottomRight.longitude);
        double lngFraction = ((lngDiff < 0.0) ? lngDiff + 360.0 : lngDiff) / 360.0;
        double latZoom = zoom( screenHeight, 256, Math.abs(latFraction) );
        // Example: a screen 1080 px wide over 0.1 degrees of longitude gives 1080/256/(0.1/360) ≈
        // 15187, whose base-2 log is about 13.89.
        double lngZoom = zoom( screenWidth,  256, lngFraction );

        final double MAX_ZOOM = 21.0;

        // The tighter axis decides, and the cast truncates, so the example above yields 13 unless
        // the latitude zoom is lower. Identical corners give zero fractions and infinite zooms, so
        // the cap of 21 is returned.
        return (int)(Math.min(MAX_ZOOM, Math.min(latZoom, lngZoom)));
    }

    /**
     * True when the straight-line distance between the southwest and northeast corners is strictly
     * below metres. That distance is the diagonal of the bounds, and distanceBetween writes it in
     * metres into results[0].
     */
    public static boolean boundsLessThen( LatLngBounds bounds, int metres )
    {
        float[] results = new float[1];
        android.location.Location.distanceBetween(
                bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, results );

        return (results[0] < metres);
    }

    /**
     * Fits a zoom level to the bounding box of the polyline's points, passing the minimum corner
     * as bottomRight and the maximum as topLeft. getBoundsZoomLevel works on absolute spans, so
     * this order does not change the result.
     */
    public static int getBoundsZoomLevel( Polyline polyline, int screenWidth, int screenHeight )
    {
        // With no points, the seed values are passed on unchanged.
        double maxLat = -2147483648.0;
        double maxLng = -2147483648.0;
        double minLat = 2147483647.0;
        double minLng = 2147483647.0;
        List<LatLng> pts = polyline.getPoints();
        for ( LatLng pt : pts )
        {
            minLat = Math.min( pt.latitude, minLat );
            minLng = Math.min( pt.longitude, minLng );
            maxLat = Math.max( pt.latitude, maxLat );
            maxLng = Math.max( pt.longitude, maxLng );
        }

        return getBoundsZoomLevel( new LatLng(minLat, minLng), new LatLng(maxLat, maxLng), screenWidth, screenHeight );
    }

    private static double latRad( double lat )
    {
        // Mercator projection: ln((1+sin)/(1-sin))/2 is the projected y, clamped to ±pi so the
        // poles stay finite, then halved. For example 0 degrees gives 0, and 60 degrees gives
        // about 1.317/2 ≈ 0.658.
        double sin = Math.sin( lat * Math.PI / 180.0 );
        double radX2 = Math.log((1.0+sin)/(1.0-sin)) / 2.0;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2.0;
    }

    private static double zoom( double mapPx, double worldPx, double fraction)
    {
        // Base-2 log of the scale factor the world tile (worldPx) needs for the given fraction of
        // the world to span mapPx pixels, which is the zoom level, since each level doubles the
        // scale.
        return Math.log(mapPx / worldPx / fraction) / Math.log(2.0);
    }

    public static boolean isGPSProviderEnabled( Context context )
    {
        LocationManager ctr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return isGPSProviderEnabled(ctr);
    }

    /**
     * A null LocationManager counts as disabled rather than throwing.
     */
    public static boolean isGPSProviderEnabled( LocationManager ctr )
    {
        if ( ctr != null )
        { return ctr.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        return false;
    }

    public static boolean isNetProviderEnabled( Context context )
    {
        LocationManager ctr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return isNetProviderEnabled(ctr);
    }

    /**
     * Same null handling as the GPS check, for the network provider.
     */
    public static boolean isNetProviderEnabled( LocationManager ctr )
    {
        if ( ctr != null )
        { return ctr.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
        return false;
    }

    /**
     * Requests one fresh fix from a single provider and waits up to contime ms for it. Unlike the
     * other readers, the provider check runs before the permission checks, so an unknown or
     * disabled provider returns null without throwing.
     */
    private static Location getCurrentLocation( Context context, Looper looper, final String strProvider, int contime )
            throws LocationAccessPermissionException
    {
        // Shared between this thread and the listener; its flag records that a fix arrived, so a
        // signal sent before this thread starts waiting is not lost.
        final SyncStatusObj syncObj = new SyncStatusObj(false);
        LocationManager ctr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if ( strProvider.equals(NETWORK_PROVIDER) )
        {
            if (!ctr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
            { return null; }
        }
        else if ( strProvider.equals(GPS_PROVIDER) )
        {
            if (!ctr.isProviderEnabled(LocationManager.GPS_PROVIDER) )
            { return null; }
        }
        else
        { return null; }

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        LocationListener locationListener = null;
        try
        {
            // 현재위치 찾기.
            locationListener = new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    synchronized(syncObj)
                    {
                        syncObj.changeNotifyStatus(true);
                        // The listener keeps no location; it only sets the flag and wakes the
                        // waiting thread, and the fix is read back through getLastKnownLocation.
                        syncObj.notify();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };

            // 한번만 받고 자동으로 연결이 끊어짐.
            ctr.requestSingleUpdate( strProvider, locationListener, looper );

            // 위치가 변경될(제일중요)때 까지 대기.
            synchronized ( syncObj )
            {
                // Checking the flag under the same monitor before waiting covers a fix that
                // arrived before this block. The listener runs on the looper's thread, so that
                // thread must not be the one waiting here, or no signal can arrive before the
                // timeout. A contime of 0 makes Object.wait block until notified.
                if ( ! syncObj.notifyStatus() )
                {
                    try
                    { syncObj.wait(contime); }
                    catch ( Exception ee ) {}
                }
            }

            // Both branches read getLastKnownLocation: after a signal it holds the new fix, and
            // after a timeout it holds whatever was cached, possibly null.
            if ( syncObj.notifyStatus() )
            {
                // 현재 요구한 위치 정보가 생성된 경우.
                return ctr.getLastKnownLocation( strProvider );
            }

            // 만일의 경우 Default 위치.
            return ctr.getLastKnownLocation( strProvider );
        }
        finally
        {
            // Unregisters the listener on every exit, including timeout, so a fix that arrives
            // late no longer reaches it.
            if ( ctr != null )
            { ctr.removeUpdates(locationListener); }
        }
    }

	/**
	 * 마지막 위치를 제공자(LocationManager.NETWORK_PROVIDER 또는
	 * LocationManager.GPS_PROVIDER)의 배열을 우선순위에 따라 검색해서 반환. 성공하는 첫번째 반환
	 *
	 * @param context
	 * @param strProviders
	 * @return
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 */
	public static JSONObject getLastLocationJObj( Context context, String[] strProviders )
    throws LocationAccessPermissionException
    {
        // No fix, or a JSONException from put, gives null, while the permission exception passes
        // through to the caller.
        Location onLoc = getLastLocation( context, strProviders );
        if ( onLoc != null )
        {
            try
            {
                return new JSONObject()
                        .put("lati", onLoc.getLatitude())
                        .put("longi", onLoc.getLongitude());
            }
            catch ( JSONException ee )
            { return null; }
        }

        return null;
    }

	/**
	 * 마지막 위치를 제공자(NETWORK_PROVIDER 또는 GPS_PROVIDER) 사용해서 JSON형태로 반환.
	 *
	 * @param context
	 * @param strProvider
	 * @return
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 */
	public static JSONObject getLastLocationJObj( Context context, String strProvider )
    throws LocationAccessPermissionException
    {
        // Same conversion as the array overload, on the single-provider reader, so an unknown or
        // disabled provider also gives null.
        Location onLoc = getLastLocation( context, strProvider );
        if ( onLoc != null )
        {
            try
            {
                return new JSONObject()
                        .put("lati", onLoc.getLatitude())
                        .put("longi", onLoc.getLongitude());
            }
            catch ( JSONException ee )
            { return null; }
        }

        return null;
    }

	/**
	 * 모든 제공자(NETWORK_PROVIDER 또는 GPS_PROVIDER)의 위치를 요청해서 찾아냄.
	 * @param context
	 * @param looper
	 * @param strProviders
	 * @param contime - 위치 확인 최대 지연타임(ms)
	 *
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 *
	 * @return
	 */
	public static Location getCurrentLocation( Context context, Looper looper, String[] strProviders, int contime)
    throws LocationAccessPermissionException
    {
        // Flag the listener sets once every requested provider has delivered a fix.
        final SyncStatusObj syncObj = new SyncStatusObj(false);

        // 권한을 체크. 모두 허용만 가능.
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
             != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
             != PackageManager.PERMISSION_GRANTED )
        { throw new LocationAccessPermissionException( "need access fine location" ); }

        LocationManager ctr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Keeps only known provider names whose provider is enabled, in the caller's order, which
        // becomes the priority order. For example {GPS_PROVIDER, NETWORK_PROVIDER} with GPS
        // switched off leaves only network. If none remain, null is returned without requesting
        // anything.
        ArrayList<String> vctProviders = new ArrayList<>();
        for ( int idx = 0; idx < strProviders.length; idx++ )
        {
            if ( strProviders[idx].equals(NETWORK_PROVIDER) )
            {
                if ( ctr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
                { vctProviders.add(strProviders[idx]); }
            }
            else if ( strProviders[idx].equals(GPS_PROVIDER) )
            {
                if (ctr.isProviderEnabled(LocationManager.GPS_PROVIDER))
                { vctProviders.add(strProviders[idx]); }
            }
        }

        if ( vctProviders.size() == 0 )
        { return null; }

        final String[] _onlyProviders = new String[vctProviders.size()];
        vctProviders.toArray(_onlyProviders);

        // One slot per remaining provider, at the same index as in _onlyProviders, filled by the
        // listener as fixes arrive.
        final Location[] retLocations = new Location[_onlyProviders.length];
        for ( int idx = 0; idx < retLocations.length; idx++ )
        { retLocations[idx] = null; }

        // 현재위치 찾기.
        LocationListener locationListener = new LocationListener()
        {
            // Count of delivered fixes, changed only inside onLocationChanged on the looper's
            // thread.
            int _takeCnt = 0;

            @Override
            public void onLocationChanged(Location location)
            {
                // 공급자별 위치에 저장.
                for ( int idx = 0; idx < _onlyProviders.length; idx++ )
                {
                    // A fix is stored by matching its provider name to a slot; a location whose
                    // provider matches no slot is ignored.
                    if ( _onlyProviders[idx].equals(location.getProvider()) )
                    {
                        retLocations[idx] = location;
                        _takeCnt++;
                        break;
                    }
                }

                // The waiting thread is woken only when the count reaches the number of providers,
                // so with two providers it waits for both fixes or for the timeout.
                if ( _takeCnt == _onlyProviders.length )
                {
                    synchronized(syncObj)
                    {
                        syncObj.changeNotifyStatus(true);
                        syncObj.notify();
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        // 모든 한번씩만 받고 연결이 끊어짐.
        for ( int idx = 0; idx < _onlyProviders.length; idx++ )
        { ctr.requestSingleUpdate( _onlyProviders[idx], locationListener, looper ); }

        try
        {
            // 위치가 변경될(제일중요)때 까지 대기.
            synchronized ( syncObj )
            {
                // Same missed-signal guard and looper rule as the single-provider reader.
                if ( ! syncObj.notifyStatus() )
                {
                    try
                    { syncObj.wait(contime); }
                    catch ( Exception ee ) {}
                }
            }

            // After waking or timing out, fresh fixes are preferred in priority order; a provider
            // that has not answered yet is skipped here.
            for ( int idx = 0; idx < _onlyProviders.length; idx++ )
            {
                if ( retLocations[idx] != null )
                { return retLocations[idx]; }
            }

            // With no fresh fix, cached fixes are tried in the same order, and null is returned if
            // there are none.
            for ( int idx = 0; idx < _onlyProviders.length; idx++ )
            {
                Location l = ctr.getLastKnownLocation( _onlyProviders[idx] );
                if ( l != null )
                { return l; }
            }

            return null;
        }
        finally
        {
            // Removes this listener from every provider it was registered with, so pending single
            // updates stop once the method returns.
            if ( ctr != null )
            { ctr.removeUpdates(locationListener); }

            vctProviders.clear();
        }
    }

	/**
	 * 모든 제공자(NETWORK_PROVIDER 또는 GPS_PROVIDER)의 위치를 요청해서 마지막 위치 JSON Obj을 찾아냄.
	 * @param context
	 * @param looper
	 * @param strProvider
	 * @param contime - 위치 확인 최대 지연타임(ms)
	 *
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 *
	 * @return
	 */
	public static JSONObject getCurrentLocationJObj( Context context, Looper looper, String[] strProvider, int contime)
    throws LocationAccessPermissionException
    {
        // Wraps the multi-provider result with the same lati and longi keys as
        // getLastLocationJObj; null when no location was found.
        Location onLoc = getCurrentLocation( context, looper, strProvider, contime );
        if ( onLoc != null )
        {
            JSONObject obj = new JSONObject( );
            JSONHelper.silentPut( obj, "lati", onLoc.getLatitude() );
            JSONHelper.silentPut( obj, "longi", onLoc.getLongitude() );
            return obj;
        }

        return null;
    }

	/**
	 * 지정한 제공자(NETWORK_PROVIDER 또는 GPS_PROVIDER)의 위치를 요청해서 마지막 위치 JSON Obj을 찾아냄.
	 * @param context
	 * @param looper
	 * @param strProvider
	 * @param contime - 위치 확인 최대 지연타임(ms)
	 *
	 * @throws LocationAccessPermissionException 위치 접근 권한이 없는 경우
	 *
	 * @return
	 */
	public static JSONObject getCurrentLocationJObj( Context context, Looper looper, String strProvider, int contime )
    throws LocationAccessPermissionException
    {
        Location onLoc = getCurrentLocation( context, looper, strProvider, contime );
        if ( onLoc != null )
        {
            JSONObject obj = new JSONObject( );
            JSONHelper.silentPut( obj, "lati", onLoc.getLatitude() );
            JSONHelper.silentPut( obj, "longi", onLoc.getLongitude() );
            return obj;
        }

        return null;
    }

    public static Location getLastParkingLocation( final ICruzplusService serv )
    {
        if ( serv == null )
        { return null; }

        // Any failure from the service query or the JSON reads is swallowed and yields null.
        try
        {
            JSONObject parkInfo = CarCloudAppSupporter.queryLastParkingData(serv, serv.getCfgIntProperty("@vehicleuid"));
            if ( parkInfo != null )
            {
                // A latitude at or below zero is treated as no parking record.
                if ( parkInfo.optDouble("lati") <= 0.0 )
                { return null; }

                // The Location carries no provider name; only latitude and longitude are set.
                Location parkL = new Location((String)null);
                parkL.setLatitude(parkInfo.optDouble("lati"));
                parkL.setLongitude(parkInfo.optDouble("long"));
                return parkL;
            }
        }
        catch ( Exception ee )
        {}

        return null;
    }

    /**
     * Returns the raw parking record, without the latitude check or key mapping of
     * getLastParkingLocation; any exception gives null.
     */
    public static JSONObject getLastParkingLocationJObj( final ICruzplusService serv )
    {
        if ( serv == null )
        { return null; }

        try
        {
            return CarCloudAppSupporter.queryLastParkingData(serv,
                    serv.getCfgIntProperty("@vehicleuid") );
        }
        catch ( Exception ee )
        { return null; }
    }
}
