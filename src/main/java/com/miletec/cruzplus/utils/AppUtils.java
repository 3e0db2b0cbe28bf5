/*
 * Static Android helpers that do not depend on each other: network and Bluetooth state checks,
 * installed-package lookups, modal OK dialogs, string storage in the app's default
 * SharedPreferences, dp/pixel conversion, rendering a view or text into bitmaps, and reverse
 * geocoding. The load, save and remove property helpers all use the same default preferences file,
 * so a value saved by one is read by the others. isTurnedOnBluetooth builds on
 * getDefaultBTAdapter, and drawTextToBitmap builds on PixelFromDP. Apart from that preferences
 * file, no state is kept between calls.
 */
package com.miletec.cruzplus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppUtils {

    private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

    /**
     * Returns true as soon as any network reported by the manager is in the CONNECTED state. A
     * null manager or a null network list gives false.
     */
    public static boolean isDataNetworkAvaible(final ConnectivityManager connectivityManager) {
        boolean avaible = false;
        if(connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if(info != null) {
                for (NetworkInfo ni : info) {
                    if(ni.getState() == NetworkInfo.State.CONNECTED) {
                        avaible = true;
                        break;
                    }
                }
            }
        }
        return avaible;
    }

    /**
     * Runs the same scan as the ConnectivityManager overload, but looks the manager up from the
     * context first, so a context without that service yields false.
     */
    public static boolean isDataNetworkAvaible(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean avaible = false;
        if(connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if(info != null) {
                for (NetworkInfo ni : info) {
                    if(ni.getState() == NetworkInfo.State.CONNECTED) {
                        avaible = true;
                        break;
                    }
                }
            }
        }
        return avaible;
    }

    /**
     * Checks six fixed network types one by one instead of scanning every network. A type the
     * device does not report comes back as null and counts as disconnected. Unlike the overloads
     * above, the manager is used without a null check, so callers must pass one.
     */
    public static boolean isDataNetworkAvaible1(final ConnectivityManager connectivityManager) {
        final NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileNetworkAvailable = mobileNetwork != null ? mobileNetwork.isConnected() : false;

        final NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiNetworkAvailable = wifiNetwork != null ? wifiNetwork.isConnected() : false;

        final NetworkInfo wimaxNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        boolean isWimaxNetworkAvailable = wimaxNetwork != null ? wimaxNetwork.isConnected() : false;


        final NetworkInfo buetoothNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        boolean isBluetoothNetworkAvailable = buetoothNetwork != null ? buetoothNetwork.isConnected() : false;


        final NetworkInfo vpnNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        boolean isVpnNetworkAvailable = vpnNetwork != null ? vpnNetwork.isConnected() : false;


        final NetworkInfo ethernetNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        boolean isEthernetNetworkAvailable = ethernetNetwork != null ? ethernetNetwork.isConnected() : false;



       // Example: with mobile off and Wi-Fi connected, the second operand is true, so the result
       // is true whatever the remaining types report.
       return isMobileNetworkAvailable
               || isWifiNetworkAvailable
               || isWimaxNetworkAvailable
               || isBluetoothNetworkAvailable
               || isVpnNetworkAvailable
               || isEthernetNetworkAvailable;
    }

    /**
     * Looks the adapter up through BluetoothManager. The adapter can be null on a device without
     * Bluetooth, a case isTurnedOnBluetooth handles.
     */
    public static BluetoothAdapter getDefaultBTAdapter(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Returns false both when there is no adapter and when the radio is switched off.
     */
    public static boolean isTurnedOnBluetooth(Context context) {
        BluetoothAdapter adapter = getDefaultBTAdapter(context);
        if(adapter==null) {
            return false;
        }
        if(adapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Any successful lookup counts as installed. Only NameNotFoundException maps to false; other
     * exceptions propagate.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the package's versionCode, or -1 when the package is not found.
     */
    public static int getPackageVersionCode(final Context context, final String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return info.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Shows a modal OK dialog, leaving a null title or message unset. Pressing OK marks the
     * activity's result as RESULT_OK but does not finish the activity.
     */
    public static void showDialog(final Activity activity,
                                  final String title,
                                  final String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        if(title != null)
            dialog.setTitle(title);
        if(message != null)
            dialog.setMessage(message);
        // Because the dialog is not cancelable, back presses and outside touches cannot close it,
        // and OK is the only way out.
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.setResult(Activity.RESULT_OK);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Variant that runs runtask when OK is pressed, before dismissing. runtask must be non-null by
     * then, and the activity result is left untouched.
     */
    public static void showDialog(final Activity activity,
                                  final String title,
                                  final String message,
                                  final Runnable runtask) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        if(title != null)
            dialog.setTitle(title);
        if(message != null)
            dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runtask.run();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The single-key helpers all read and write the app's default SharedPreferences, so keys
     * written here are the same ones saveLocalProperties compares against.
     */
    @Deprecated
    public static String loadLocalProperty(Context context, String key, String defaultValue) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(
                context);
        return preference.getString(key, defaultValue);
    }

    @Deprecated
    public static void saveLocalProperty(Context context, String key, String value) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(
                context);
        final SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns only after the change has been persisted.
        editor.commit();
    }

    @Deprecated
    public static void removeLocalProperty(Context context, String key) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(
                context);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Writes only the entries whose value differs from the stored one and commits once at the end.
     * If nothing changed, no commit happens.
     */
    public static void saveLocalProperties(Context context, Map<String, String> map) {
        Iterator<String> it = map.keySet().iterator();
        boolean dirty = false;
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(
                context);

        SharedPreferences.Editor editor = preference.edit();

        while(it.hasNext()) {
            final String key = it.next();
            final String value = map.get(key);
            // A missing key reads as the empty string, so a new entry whose value is "" is treated
            // as unchanged and is not written.
            String oldvalue = preference.getString(key, "");
            if(!oldvalue.equals(value)) {
                editor.putString(key, value);
                dirty = true;
            }
        }
        if(dirty){
            editor.commit();
        }
    }

    /**
     * Divides by the display density. Example: 300 px at density 2.0 gives 150.0 dp.
     */
    public static float DPFromPixel(Context context, int pixels) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }

    /**
     * applyDimension multiplies dp by the density, and the cast truncates the result. Example:
     * 10.5 dp at density 1.5 gives 15.75, returned as 15.
     */
    public static int PixelFromDP(Context context, float dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Renders the view into an ARGB_8888 bitmap at its current size and saves it as PNG under
     * fname in the app's private files directory, replacing any existing file. The view must
     * already be laid out, since createBitmap rejects a zero width or height.
     */
    public static void captureScreenTo(Context context, View v, String fname) throws IOException {
        FileOutputStream out = null;
        try {
            Bitmap b = Bitmap.createBitmap( v.getWidth(),  v.getHeight(), Bitmap.Config.ARGB_8888 );
            Canvas c = new Canvas( b );
            v.draw( c );
            out = context.openFileOutput(fname, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Clearing out after a successful close keeps the finally block from closing the
            // stream again. If anything fails earlier, out is still set and the stream is closed
            // there.
            out = null;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Returns the first address line of the first geocoder result, or null when no geocoder is
     * present, no result comes back, or the lookup throws IOException.
     */
    public static String getGeoAddress(Context context, double lat, double lng) {
        Geocoder geo = new Geocoder(context);
        String address = null;
        try {
            if (Geocoder.isPresent()) {
                // At most two results are requested, and only the first is used here.
                List<Address> list = geo.getFromLocation(lat, lng, 2);
                if (list != null && list.size() > 0) {
                    address = list.get(0).getAddressLine(0);
                }

                if(address != null) {
                    final String kor = "대한민국";
                    // Only a leading match is stripped; any other address passes through
                    // unchanged.
                    if (address.startsWith(kor)) {
                        // drop the country name and the following separator
                        address = address.substring(kor.length() + 1);
                    }
                }
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        return address;
    }

    /**
     * Works like getGeoAddress but without the Geocoder.isPresent check or the country trimming.
     * It prefers the second result when two come back and falls back to the first. An IOException
     * is swallowed and yields null.
     */
    public static String getGeoRoughAddress(Context context, double lat, double lng) {
        Geocoder geo = new Geocoder(context);
        String address = null;
        try {
            List<Address> list = geo.getFromLocation(lat, lng, 2);
            if (list == null) {
                address = null;
            } else if (list.size() > 1) {
                address = list.get(1).getAddressLine(0);
            } else if (list.size() > 0) {
                address = list.get(0).getAddressLine(0);
            }
        } catch(IOException ioe) {
        }
        return address;
    }

    /**
     * color goes straight to Paint.setColor, so it must be an ARGB colour value, not a resource
     * id.
     */
    public static Bitmap drawTextToBitmap(Context context,
                                          int resourceId,
                                          String gText,
                                          int textDPSize,
                                          int color) {

        // The dp size is converted once here, because Paint.setTextSize works in pixels.
        int textSize = PixelFromDP(context, textDPSize);
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);

        // Decoded resource bitmaps are immutable, so the image is copied onto a new blank bitmap
        // of the same size and config that the canvas can draw on.
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bitmap, 0, 0, new Paint());

        // new antialiased Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // text size in pixels
        paint.setTextSize(textSize);
        // With CENTER alignment, x is the text's horizontal midpoint, while y is the baseline, so
        // the text sits just above the vertical middle. Example: a 200x100 image draws at x=100
        // with the baseline at y=50.
        paint.setTextAlign(Paint.Align.CENTER);

        // draw text to the Canvas center
        canvas.drawText(gText, mutableBitmap.getWidth() / 2, mutableBitmap.getHeight() / 2, paint);

        return mutableBitmap;
    }

}
