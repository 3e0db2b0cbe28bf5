/*
 * Asks the user to turn on notifications for the app. The button opens the system notification
 * settings for this package, and on old versions it opens the app details page instead. Each
 * onResume checks whether notifications are enabled and, once they are, restarts the app through
 * its launcher intent and closes this screen.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.core.app.NotificationManagerCompat;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrCheckNotificationPermissionsActivity extends CZCommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_checknotification_permissions);
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG);

        ((Button)findViewById(R.id.btn_yes)).setOnClickListener((v)-> {
            // API 26+ names the package with the standard EXTRA_APP_PACKAGE. API 21–25 uses the
            // same action with "app_package" and "app_uid" extras, and anything older falls back
            // to the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    //26
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, _this.getPackageName());
                startActivity(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    //21
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", _this.getPackageName());
                intent.putExtra("app_uid", _this.getApplicationInfo().uid);
                startActivity(intent);

            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + _this.getPackageName()));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from settings with notifications on moves on at
        // once.
        if (NotificationManagerCompat.from(_this).areNotificationsEnabled()) {
            // 권한 있음
            Intent i = _this.getPackageManager().getLaunchIntentForPackage(_this.getPackageName());
            startActivity(i);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
