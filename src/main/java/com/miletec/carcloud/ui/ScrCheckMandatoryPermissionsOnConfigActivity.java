/*
 * Same gate as the other mandatory-permission screen, using the same layout and request code. The
 * button requests ScrNewLaunchActivity.mandatoryPermissions(), and a denial opens a dialog that
 * leads to the app's settings page. onResume checks again after each return and, once every
 * mandatory permission is held, brings ScrNewLaunchActivity forward and finishes.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrCheckMandatoryPermissionsOnConfigActivity extends CZCommonActivity {
    /**
     * Matches the request made by the button; results with other codes go to the superclass.
     */
    private static final int CALLBACKID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scr_checkmandatory_permissions);
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG);

        ((Button)findViewById(R.id.btn_permission_start)).setOnClickListener((v)-> {
            AppHelper.checkPermissionsAndOpenDialogActivity(ScrNewLaunchActivity.mandatoryPermissions(), _this, CALLBACKID);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CALLBACKID:
                // The dialog appears if even one permission was refused; "설정" opens settings and
                // "취소" just closes it.
                if (AppHelper.isAllPermisionResultGranted(grantResults) == false) {
                    AppHelper.showSafeAlertDialog(this, "직접 설정 요청",
                            "접근권한이 부족하여 진행이 불가능합니다.\n\n설정을 누르고 직접 권한을 찾아 항상허용으로 수정 해주세요.",
                            "설정", () -> {
                                Intent intent;
                                // Each branch targets the app's details page with a package: uri.
                                // API 21–25 also adds package and uid extras, and older versions
                                // add the default category.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    //26
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + _this.getPackageName()));
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    //21
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + _this.getPackageName()));
                                    intent.putExtra("app_package", _this.getPackageName());
                                    intent.putExtra("app_uid", _this.getApplicationInfo().uid);
                                } else {
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + _this.getPackageName()));
                                }
                                _this.startActivity(intent);
                            },
                            "취소", null);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so granting the permissions in system settings is
        // picked up here. No animation is shown on the way out.
        if (ScrNewLaunchActivity.checkMandatoryPermissions(this)) {
            Intent i = new Intent(getApplicationContext(), ScrNewLaunchActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
