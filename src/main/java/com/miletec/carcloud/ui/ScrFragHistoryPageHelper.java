/*
 * Builds Google Map overlays for one recorded drive and loads that drive's path points.
 * makePolyLine walks a JSON array of points, adds each point it keeps to both the polyline and the
 * bounds builder, and drops points whose straight-line jump is larger than the reported distance
 * change allows. addMarker puts a small dot at the first entry and a numbered pin at the last. The
 * two loaders fetch the point array either from a remote JSON endpoint or through a local method
 * call on the service, and turn most failures into a null result.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScrFragHistoryPageHelper 
{
    private static final boolean _trace = false;

    /**
     * Returns the distance in metres, computed by Location.distanceBetween into a one-element
     * result array.
     */
    private static float getDistance(LatLng p1, LatLng p2) {  
        float[] res = new float[1];  
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, res);  
        return res[0];  
    }  
    
    /**
     * Convenience overload that fills a new PolylineOptions and returns it, discarding the entry
     * count.
     */
    public static PolylineOptions makePolyLine(final Context context, final JSONArray pathData, final LatLngBounds.Builder builder) throws JSONException 
    {
        PolylineOptions options = new PolylineOptions();
        
        makePolyLine(context, pathData, builder, options);
        
        return options;
    }

    /**
     * Returns the number of input entries, not the number of points kept. It returns 0 without
     * touching options when the array is null or empty or when options or context is null; builder
     * is not checked.
     */
    public static int makePolyLine(final Context context, final JSONArray pathData, final LatLngBounds.Builder builder, PolylineOptions options) throws JSONException {
    	if ( pathData == null || pathData.length() == 0 || options == null || context == null) {
    		return 0;
    	}
        
    	// draw on map
        
        options.color(context.getResources().getColor(R.color.mgmt_today_path_color));
        
        int arrayLen = pathData.length();
        LatLng p0 = null, p1 = null;
        float cur_pos = 0, before_pos = 0, gap_pos = 0;
        double p0_p1_gap = 0;    	
        for ( int jj = 0; jj < arrayLen; jj++ ) { // foreach
            JSONObject oo = pathData.getJSONObject(jj);            
            
            // A missing latitude, or one equal to -1 or 0, marks an entry without a fix. Such an
            // entry is skipped but still advances before_pos. Longitude is read from "longi", then
            // "logi", then 999.0.
            if ( oo.has("lati") && oo.getDouble("lati") != -1 && oo.getDouble("lati") != 0 ) {
            	p1 = new LatLng(oo.getDouble("lati"), oo.optDouble("longi", oo.optDouble("logi", 999.0) ));
            } else {
                p1 = null;
            }            
            // dist 좌표 수신체크
            cur_pos = oo.optInt("dist", 0);
            // Change in the reported "dist" value since the previous entry, whether or not that
            // entry had a fix.
            gap_pos = cur_pos - before_pos;
            if ( p1 != null ) {
	            // The first entry with a fix is always kept, since there is nothing yet to compare
	            // it against.
	            if ( arrayLen == 1 || p0 == null ) {
	            	options.add(p1); // 1 개만 있어도, add 해준다
                    builder.include(p1); // @TODO duplicated coding.
	            } else if ( jj > 0 && p0 != null ) {
	          	// For example, gap_pos 50 allows up to 60 m, so a 55 m jump is kept and a 70 m
	          	// jump is dropped. When gap_pos is below 10, any jump under 10 m is also kept.
	          	p0_p1_gap = getDistance(p0, p1);
	          	double speed_over = 0.2;
	            	
	          	// keep the point when the reported distance covers the straight-line gap, or both are small
	          	if ( ((gap_pos) * (1.0 + speed_over)) >= (p0_p1_gap)
	          	   || ( (gap_pos) < 10 && p0_p1_gap >= -10 && p0_p1_gap < 10 )
	          	   ) {
	          	    options.add(p1);
                        builder.include(p1); // @TODO duplicated coding.
	          	}          	    		  	 
	            }
            }
            // p0 becomes the latest point with a fix even when the filter rejected it, so the next
            // point is measured from the rejected one.
            if ( p1 != null ) {
            	p0 = p1;
            }
            before_pos = oo.optInt("dist", 0);
        }
        
        return arrayLen;
    }

    /**
     * Marks the start and end of track track_idx. The start comes from entry 0 and the end from
     * the last entry. Here longitude is read from "logi" first, then "longi". A missing "lati"
     * throws JSONException.
     */
    public static void addMarker(final GoogleMap googleMap, final Activity activity, int track_idx, final JSONArray pathData) throws JSONException {
      	LatLng p_start = null;
    	LatLng p_end = null;
    	
        // The dot bitmap is two of these units square, with a circle of this radius drawn at its
        // centre.
        final int PIXEL_5 = AppUtils.PixelFromDP( activity, 5 );
    	int arrayLen = pathData.length();
    	
    	if ( arrayLen == 0 )
    		return;
    	if ( arrayLen >= 1) { // marker
    		JSONObject oo = null;
        // The loop leaves oo pointing at the last entry, which gives the end point.
        for ( int jj = 0; jj < arrayLen; jj++ ) { // foreach
            oo = pathData.getJSONObject(jj);            
	        if ( jj == 0 ) {
	            p_start = new LatLng(oo.getDouble("lati"), oo.has("logi") ? oo.getDouble("logi") : oo.optDouble("longi"));
	        }	         
       }				    
       p_end = new LatLng(oo.getDouble("lati"), oo.has("logi") ? oo.getDouble("logi") : oo.optDouble("longi"));
   }
		
		// The end pin shows track_idx as white text drawn on the pin drawable.
		Bitmap arrowImage = AppUtils.drawTextToBitmap( activity, R.drawable.icon_pin, String.format("%d", track_idx), 12, activity.getResources().getColor(R.color.white) );
		Bitmap img_dot = Bitmap.createBitmap(PIXEL_5*2, PIXEL_5*2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(img_dot);
		Paint p1 = new Paint();
		p1.setColor( activity.getResources().getColor(R.color.mgmt_today_path_color) );
		canvas.drawCircle(PIXEL_5*2/2, PIXEL_5*2/2, PIXEL_5, p1);   			
		        		        		        		        		        		
		// startmarker  
		googleMap.addMarker(new MarkerOptions()
            .position(p_start)
            .title("주행("+track_idx+") 출발")
            .icon(BitmapDescriptorFactory.fromBitmap(img_dot))
    		);						

		// endmarker                  	 	
		googleMap.addMarker(new MarkerOptions()
          .position(p_end)
          .title("주행("+track_idx+") 도착")
          .icon(BitmapDescriptorFactory.fromBitmap(arrowImage))
    	);						   	 	
  }

    /**
     * Requests the path of a single tsId, sent as a one-element "tsids" list. It returns the
     * "pathdata" array, which may be empty. It returns null on JSON or RemoteException failures
     * and on most invocation errors.
     */
    public static JSONArray loadDrivingPathFromServer(final ICruzplusService m_cruzCloudServ, final String user_session, 
            final String vehicleId, final String tsId) throws IOException {
        
        JSONArray pathData = null;
        
            try {  
                ArrayList<String> tsId_list = new ArrayList<String>();
                tsId_list.add(tsId);
                JSONObject data    = new JSONObject().put("reqid", "pathdata")
                       .put("params", new JSONObject()
                       .put("usersession", user_session)
                       .put("vehicleid", vehicleId)
                       .put("vaccesskey", m_cruzCloudServ.getSyncedServerProperty("vehicle", "vaccesskey") )
                       .put("tsids", new JSONArray(tsId_list))
                       .put("reqcnt", 0)
                   );
                // The host comes from the service's "cfg.query_addr" setting.
                String m_url = "https://" + m_cruzCloudServ.getCfgStringProperty("cfg.query_addr") + "/v21/vrecords.json.jsp";
                JSONObject rv = GenieMethodInvokeHelper.invokeJSONMethod( m_url, data );
                
                // Throws JSONException if the reply has no "pathdata" array, and that case also
                // ends as null.
                pathData = rv.getJSONArray("pathdata");

            } catch (JSONException e) {
                e.printStackTrace();
                pathData = null;
            } catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
                int err_code = e.getErrCode();
                // A server error or a disabled server is raised as IOException. Every other failure
                // returns null.
                if ( err_code == GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_SERVER_RUNTIME_ERR 
                        || err_code == GenieMethodInvokeHelper.GenieMethodInvokeError.ERRRCODE_SERVERDISABLED ) {
                    throw new IOException(e.getMessage());
                } else {
                    e.printStackTrace();
                    pathData = null;                
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                pathData = null;   
            }
            
            return pathData;
        }
    
    /**
     * Queries path data through the local "qrhspath" method. A JSON failure gives null.
     */
    public static JSONArray loadDrivingPathFromLocalDB(final ICruzplusService m_cruzCloudServ, final String user_session, 
                                                       final String vehicleId, final String tsId) throws IOException {

        JSONArray pathData = null;

        try {  
            JSONObject data    = new JSONObject()
                   .put("usersession", user_session)
                   .put("vehicleid", vehicleId)
                   .put("tsid", tsId)
                   .put("reqcnt", 0);
            
            JSONObject rv = CZLocalMethodLib.invokeJSONMethod( "qrhspath", data, m_cruzCloudServ );
            
            // optJSONArray returns null when "hspath" is absent, and an empty array is also turned
            // into null, so callers only need to test for null here.
            pathData = rv.optJSONArray("hspath");
            if ( pathData != null ) {
                if ( pathData.length() == 0 ) {
                    pathData = null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            pathData = null;
        }
        
        return pathData;
    }	
}
