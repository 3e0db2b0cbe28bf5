/*
 * Holds static helpers for the new main screen and the adapter that fills its menu grid. The
 * helpers clear the launcher badge, tint the status bar, and check or open the
 * battery-optimization exemption settings. GridMenuAdapter turns each JSONObject menu entry into a
 * grid cell with an icon and a title. On click, a "link" entry opens an activity in this app, and
 * a "package" entry launches another installed app or opens its store page when that app is
 * missing.
 */
package com.miletec.carcloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;

import java.util.List;

import org.json.JSONObject;

public class ScrNewMainHelper {

    /**
     * Sets the in-app badge counter to zero, then broadcasts a badge-count update of 0. The
     * broadcast names this package and its launcher activity class so that a receiver can match
     * the icon whose badge it should clear.
     */
    public static void resetBadgeCount(Activity activity) {
        // 알림뱃지 지우기..
        String pakageName = activity.getPackageName();
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pakageName);
        String launchComponentName = launchIntent.getComponent().getClassName();
        CZApplication.badgeNum = 0;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", pakageName);
        intent.putExtra("badge_count_class_name", launchComponentName);
        intent.putExtra("badge_count", 0);
        intent.putExtra("count_update_only", true);
        activity.getApplicationContext().sendBroadcast(intent);
    }

    public static final void updateStatusBarColor(Activity activity, int colorResId) {
        // Runs only on API 23 and above; on older devices the status bar keeps its current color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }

    public static void startWhiteListSettingActivity(Context context) {
        // Opens the system list of apps exempt from battery optimization, where the user grants
        // the exemption by hand.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Reports true below API 26 without asking the system; from API 26 on, it asks PowerManager
     * whether this package is exempt from battery optimization.
     */
    public static boolean isInWhiteList(Context context) {
        boolean ret = true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            ret = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return ret;
    }

    /**
     * Adapts a list of menu entries, each a JSONObject that may hold "image" (a drawable resource
     * id), "name", "type", and, depending on type, "class", "package_name" and "params". Item ids
     * are simply positions.
     */
    public static class GridMenuAdapter extends BaseAdapter {
        private List<JSONObject> _menuList;
        LayoutInflater _inflater;
        Activity _activity;

        public GridMenuAdapter(Activity activity, List<JSONObject> menuList) {
            _menuList = menuList;
            _activity = activity;
            _inflater = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Object getItem(int position) {
            return _menuList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            int ret = _menuList.size();
            return ret;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject obj = _menuList.get(position);

            // Inflates a new cell only when there is no recycled view, so every field set below
            // must be reset on each call.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.nav_newmain_menuitem, parent, false);
            }

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linear_layer);
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.imageview);
            TextView tvText = (TextView) convertView.findViewById(R.id.textview);

            try {
                // image 설정
                if (obj.has("image")) {
                    ivIcon.setImageDrawable(_activity.getResources().getDrawable(obj.getInt("image")));
                } else {
                    ivIcon.setImageDrawable(null);
                }

                // title 설정
                if (obj.optString("name", "").equals("")) {
                    tvText.setVisibility(View.GONE);
                } else {
                    tvText.setVisibility(View.VISIBLE);
                    tvText.setText(obj.optString("name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String type = obj.optString("type", "");
            // Clears the tag, listener and dimming left by whatever entry this recycled view
            // showed before, because only the "link" and "package" branches set them again.
            convertView.setTag(null);
            convertView.setOnClickListener(null);
            convertView.setAlpha(1.0f);

            // The entry is stored as the view's tag, and the click handler reads it back from the
            // clicked view rather than from the position.
            if (type.equals("link")) {
                convertView.setTag(obj);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            JSONObject tag = (JSONObject) v.getTag();
                        try {
                            // Resolves the target activity from the fully qualified class name in
                            // "class". A missing key or unknown class is caught and only logged,
                            // so the click does nothing.
                            Intent intent = new Intent(_activity, Class.forName(tag.getString("class")));
                            // Removes newlines from the title, since a name may wrap across lines
                            // in the grid while the target screen wants one line. "params" is
                            // passed on as a JSON string.
                            intent.putExtra("title", tag.getString("name").replace("\n", ""));
                            if (tag.has("params")) {
                                intent.putExtra("params", tag.getJSONObject("params").toString());
                            }
                            _activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (type.equals("package")) {
                boolean apkExist = false;
                PackageManager pm = _activity.getPackageManager();
                String package_name = obj.optString("package_name", null);
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed, which leaves apkExist false.
                    _activity.getPackageManager().getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                    apkExist = true;
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (apkExist == false) {
                    // A missing app gets a grey placeholder icon and 40% opacity. One particular
                    // package has its own grey icon; every other package uses the generic one.
                    if (package_name.equals("com.miletec.monstergauge")) {
                        ivIcon.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_monstergauge_grey));
                    } else {
                        ivIcon.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_gray_noimage));
                    }
                    convertView.setAlpha(0.4f);
                    convertView.setTag(obj);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject obj = (JSONObject) v.getTag();
                            String package_name = obj.optString("package_name", "");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Opens the store details page for the missing package, using the id
                            // taken from the tagged entry.
                            i.setData(Uri.parse("market://details?id=" + package_name));
                            _activity.startActivity(i);
                        }
                    });
                } else {
                    Drawable ico = null;
                    try {
                        // An installed app shows its own launcher icon, falling back to the grey
                        // placeholder if the icon can't be loaded.
                        ico = pm.getApplicationIcon(package_name);
                    } catch (Exception e) {
                        ico = _activity.getResources().getDrawable(R.drawable.icon_gray_noimage);
                    }
                    ivIcon.setImageDrawable(ico);
                    convertView.setTag(obj);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject tag = (JSONObject) v.getTag();
                            String package_name = tag.optString("package_name", "");
                            Intent launchIntent = _activity.getPackageManager().getLaunchIntentForPackage(package_name);
                            // Apps without a launcher activity return no launch intent, so the
                            // click is ignored. "params" is forwarded as a JSON string when the
                            // entry has it.
                            if (launchIntent != null) {
                                if (tag.has("params")) launchIntent.putExtra("params", tag.optJSONObject("params").toString());
                                _activity.startActivity(launchIntent);
                            }
                        }
                    });
                }
            }
            return convertView;
        }
    }
}
