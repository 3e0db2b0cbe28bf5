/*
 * First screen of device re-configuration. It offers an optional link to a store page and a "next"
 * button. The button checks the mandatory permissions first: if any are missing, it opens the
 * permission setup screen without a transition animation; otherwise it opens device discovery.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.ScrConfigModifyDeviceDiscovery2Activity;
import com.miletec.carcloud.fp.test.ScrTestActivity;
import com.miletec.carcloud.utils.AppHelper;

public class ScrDSyncFirstActivity extends CZCommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scr_dsyncfirst);

        AppHelper.attachDbgNameTag(this,
                findViewById(android.R.id.content), TAG);

        setActivityTitle(getString(R.string.cfg_menuname_recfg_device));

        // The buy view is null-checked, so a layout without it still works.
        View buyBtn = findViewById(R.id.layout_buyscanner);
        if (buyBtn != null) {
            // Opens the product page through ACTION_VIEW, so whichever app handles the URI shows
            // it.
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://store.example/products/217285760"));
                    startActivity(intent);
                }
            });
        }

        TextView nextmsg = findViewById(R.id.textview_bottombtn);
        nextmsg.setText(getString(R.string.next));


        final View nextbtn = findViewById(R.id.layout_bottombtn);
        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ScrNewLaunchActivity.checkMandatoryPermissions(ScrDSyncFirstActivity.this)) {
                    // 권한 관련 설정이 전부 완료되지 않았음
                    // 권한 설정을 구성하는 Activity 를 시작한다
                    Intent intent = new Intent(getApplicationContext(), ScrCheckMandatoryPermissionsOnConfigActivity.class);
                    // These flags bring an existing permission screen in the task to the top
                    // instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    // Returning here keeps discovery from opening until all permissions are
                    // granted.
                    return;
                }

                // Reached only once checkMandatoryPermissions reports everything granted.
                Intent intent = new Intent(getApplicationContext(), ScrConfigModifyDeviceDiscovery2Activity.class);
                startActivity(intent);
            }
        });
    }

    private void startTestActivity(View view) {
        final Intent i = new Intent(this, ScrTestActivity.class);
        startActivity(i);
    }


}
