/*
 * Asks the user to exempt the app from battery optimization. The button sends the system request
 * for this package, and each onResume checks ScrNewLaunchActivity.checkOptionalPermissions,
 * returning to ScrNewLaunchActivity without animation once it passes.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrCheckOptionalPermissionsActivity extends CZCommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_checkoptional_permissions);
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG);

        ((Button)findViewById(R.id.btn_yes)).setOnClickListener((v)-> {
            // The system shows its own allow-or-deny prompt for this package; the result is read
            // only in onResume.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + _this.getPackageName()));
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ScrNewLaunchActivity.checkOptionalPermissions(_this)) {
            // 권한 있음
            Intent i = new Intent(getApplicationContext(), ScrNewLaunchActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
