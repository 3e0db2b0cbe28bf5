/*
 * Static helpers for the vehicle screen: choose and show a vehicle picture, remove drawn map
 * polylines, give short haptic feedback, test whether a package is installed, fetch a vehicle's
 * status object from a remote JSON service, and read a stored timestamp setting as a Date. The
 * methods share no state and work only on their arguments.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Polyline;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.vms.utils.VMSInvokeHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class ScrFragMyVehicleHelper {


    /**
     * guid 로 저장된 차량 이미지 파일(vehicle_{guid}.png)을 사용하고, 없으면 차종별 기본 이미지를 사용한다.
     */
    @SuppressWarnings("deprecation")
    public static  void drawVehicleImages(final Context context, ImageView vimage, String vehicleguid, String vehicletype, double alpha) {
        // A picture saved for this vehicle in the app's files directory comes first;
        // createFromPath yields null when the file is absent or unreadable, which falls through to
        // the bundled defaults.
        String imagefilename_before_vehicle_changed_current_one = String.format("vehicle_%s.png", vehicleguid);
        File file = new File(context.getFilesDir(), imagefilename_before_vehicle_changed_current_one);
        Drawable drawable_vehicle = Drawable.createFromPath(file.getAbsolutePath());
        if( drawable_vehicle ==null ){
            Resources resources = context.getResources();

            // Types starting with HDCV or equal to HD_PORTER or KIA_BONGO3 get the truck picture,
            // except HDCV_SOLATI types, which get the minibus; a null or any other type gets the
            // sedan.
            if(vehicletype != null && ( vehicletype.startsWith("HDCV")  || vehicletype.equals("HD_PORTER") || vehicletype.equals("KIA_BONGO3")  ) ){//버스/트럭
                if(vehicletype.startsWith("HDCV_SOLATI")) {
                    drawable_vehicle= resources.getDrawable(R.drawable.vehicle_none_minibus);
                }else{
                    drawable_vehicle= resources.getDrawable(R.drawable.vehicle_none_truck);
                }
            }else{
                drawable_vehicle= resources.getDrawable(R.drawable.vehicle_none_sedan);
            }
        }

        Log.e("drawVehicleImages",String.format("vimage width:%d , height:%d ",drawable_vehicle.getIntrinsicWidth(), drawable_vehicle.getIntrinsicHeight()));

        // Wide, low pictures are fitted whole rather than cropped: 400x150 gives a ratio of 2.67
        // and FIT_CENTER, while 300x200 gives 1.5 and CENTER_CROP.
        if( drawable_vehicle.getIntrinsicWidth() / (double) drawable_vehicle.getIntrinsicHeight()  > 2.0 ){ //이미지가 넓고 낮은 경우
            vimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else {
            vimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        vimage.setImageDrawable(drawable_vehicle);

        float transparencyRatio =(float) alpha;
        vimage.setAlpha(transparencyRatio);
    }


    /**
     * Removes each polyline from its map, then empties the caller's list so it keeps no handles to
     * lines that are already gone.
     */
    public static void clearAllMapPolylines( ArrayList<Polyline> _mapPolylines) {
        for ( Polyline polyline: _mapPolylines  ) {
            polyline.remove();
        }
        _mapPolylines.clear();
    }

    /**
     * API 29 and up use the system click effect, API 26 to 28 a 15 ms pulse at amplitude 100 of
     * 255, and older versions do nothing because VibrationEffect is not available there.
     */
    public static void clickEffect(Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 29) {
            v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        }else if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(15, 100));
        }
    }
    /**
     * Same version split as clickEffect, but with the system tick effect on API 29 and up.
     */
    public static void tickEffect(Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 29) {
            v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        } else if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(15, 100));
        }
    }
    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, so reaching the
     * return means the package was found; that exception is the only route to false.
     */
    static public boolean isPkgInstalled(Context context,String packagename){
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packagename,
                    PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }
    /**
     * Returns the response's data object only when rescode is 0, and optInt also gives 0 when
     * rescode is absent. A non-zero code or a JSONException gives null, while an IOException from
     * the call reaches the caller.
     */
    static public JSONObject vmsQueryVehicleStatus(String usersession, String vehicleid) throws IOException {
        final JSONObject nullJsonObject =null;
        try {
            JSONObject vmsRequest = new JSONObject();
            vmsRequest.put("sessionid",usersession).put("vehicleid",vehicleid);
            JSONObject vmsResponse= VMSInvokeHelper.invokeJSONFun("https://genie.carcloudvms.com/vms/api/g/myVehicleData",vmsRequest);
            int rescode =vmsResponse.optInt("rescode");
            if( rescode == 0){
                return vmsResponse.optJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  nullJsonObject;
    }

    public static Date appCfgDate(CZApplication app, String appcfgname){
        String last_sync_new_version_user_notice_2_date_str = app.getAppCfgStringProperty(appcfgname, null);
        try {
            // A missing setting or text that does not parse as yyyy-MM-dd HH:mm:ss in the default
            // time zone gives the epoch, so callers always get a Date to compare.
            return  (last_sync_new_version_user_notice_2_date_str == null ? new Date(0) :   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last_sync_new_version_user_notice_2_date_str));
        } catch (Exception e){
            e.printStackTrace();
        }
        return new Date(0);
    }

}
