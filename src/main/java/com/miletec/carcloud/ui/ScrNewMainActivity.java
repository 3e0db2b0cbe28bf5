/*
 * Hosts five main screens as fragments in one frame, switched by a bottom navigation bar, and
 * keeps the selected tab index across activity recreation through the saved-instance bundle. When
 * SHOW_LEFT_MENU is set, onCreate also wires a left drawer, and the first onResumeOnCZRemote call
 * that receives a service reads session, vehicle and user properties from it. That call then fills
 * the drawer's grid menu from JSON entries built by buildLeftNavMenu. Back presses go to the open
 * drawer first, then to the vehicle fragment, and finally to an exit confirmation. onDestroy
 * releases the support handler and drops the menu, drawer and fragment references before calling
 * the parent.
 */
package com.miletec.carcloud.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.R;
import com.miletec.carcloud.fp.ScrConfigModifyAccountActivity;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a HelperHandlerInterface, giving out its own support handler and the owner
 * handler used elsewhere in this class.
 */
public class ScrNewMainActivity extends CZCommonActivity implements HelperHandlerInterface {
    /**
     * Chosen once for the class and read in onCreate and onResumeOnCZRemote; while false, the
     * drawer and toolbar are hidden and no menu is built.
     */
    private static boolean SHOW_LEFT_MENU = false;
    static {
        // Runs once when the class is initialized, before any instance exists; if the native
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
    }

    //로직 변수
    boolean _firstDataLoad = true;
    /**
     * Created in onCreate and indexed by _currentFragIndex, so the tab order here must match the
     * menu-id switch in the navigation listener.
     */
    private Fragment[] _fragments;
    /**
     * Compared by reference with the newly selected fragment to tell a reselect from a tab change,
     * and checked by onBackPressed for ScrFragMyVehicle.
     */
    private Fragment _currentMainContentsFrag;
    /**
     * Range 0 to 4; it is written to and read back from the saved state under "currentFragIndex".
     */
    private int _currentFragIndex = 0;
    /**
     * These vehicle and session values are filled once from the remote service and copied into
     * menu params when buildLeftNavMenu runs.
     */
    private String _geniesessionID;
    private String _vehicleID;
    private String _devType;
    private int _devVer;
    private String _vehicleName;
    private int _fueltype;

    //좌측 네비게이션 변수
    private BaseAdapter _navGridMenuAdapter;
    /**
     * Only created by initDrawerLeftNavMenu, so it stays null when the drawer is disabled.
     */
    private ArrayList<JSONObject> _navMenuList;
    private DrawerLayout _drwerMenuLayout;
    /**
     * Kept in step by the drawer listener's opened and closed callbacks; onBackPressed reads it to
     * close the drawer instead of leaving.
     */
    private boolean _drawerMenuOpened;
    private Handler _supportHandler;

    /**
     * Asks before exiting; No passes a null listener, so the dialog just closes and the activity
     * stays.
     */
    public void popupCloseAPPDialog() {
        String title = getString(R.string.confirm);
        String message = getString(R.string.ask_exit_apps);
        String btnOKLabel = getString(R.string.yes);
        String btnCancelLabel = getString(R.string.no);

        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(btnOKLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The finishing work is posted to _ownerHandler instead of running inline:
                        // it finishes every activity the application tracks, then this one.
                        _ownerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((CZApplication)getApplication()).finishAllActivity();
                                finish();
                            }
                        });
                        dialog.dismiss();
                    }
                }).setNegativeButton(btnCancelLabel, null)
                .show();
    }

    /**
     * Appends to _navMenuList rather than replacing it, so calling it twice would duplicate every
     * entry; it reads the vehicle and session fields, so they must be loaded first.
     */
    private void buildLeftNavMenu() throws JSONException {
        // Entries that open ScrFragContainerActivity carry a params object with layoutID, title
        // and fragmentname naming the fragment to show; only this entry and the diagnosis entry
        // set not_support_beta.
        _navMenuList.add(new JSONObject().put("type", "link").put("not_support_beta", false).put("name", getString(R.string.mgmt_menuname_realtime)).put("image", R.drawable.icon_realtime)
                .put("params", new JSONObject().put("layoutID", R.layout.scrmgmt_realtime).put("title",getString(R.string.mgmt_menuname_realtime)).put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtRealtime"))
                .put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity"));

        // The today and parking entries both target the map activity and differ by ctlid; the
        // vehicle and session values are copied in now, so later changes to those fields do not
        // reach the menu.
        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_today)).put("image", R.drawable.icon_drivingtoday).put("class", "com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity")
                .put("params", new JSONObject().put("ctlid", "today").put("vehicleid", _vehicleID).put("usersession", _geniesessionID).put("vehiclename", _vehicleName).put("fueltype",_fueltype)));

        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_drivinglist)).put("image", R.drawable.icon_drivingall).put("class", "com.miletec.carcloud.fp.ScrMgmtDrivingList2Activity")
                .put("params", new JSONObject()));

        // No params key is put on this entry or on the instrument and driving-style entries.
        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_fuelcost)).put("image", R.drawable.icon_fuelcost).put("class", "com.miletec.carcloud.fp.ScrMgmtFuelCostCheckActivity"));

        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_instrument)).put("image", R.drawable.icon_instrument).put("class", "com.miletec.carcloud.fp.ScrMgmtInstrumentV2Activity"));

        _navMenuList.add(new JSONObject().put("type", "link").put("not_support_beta", false).put("name",  getString(R.string.mgmt_menuname_diag)).put("image", R.drawable.icon_diag)
                .put("params", new JSONObject().put("layoutID", R.layout.default_scr_fragcontainer_activity).put("title", getString(R.string.mgmt_menuname_diag)).put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagTroubleCode1"))
                .put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity"));

        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_style)).put("image", R.drawable.icon_drivingstyle).put("class", "com.miletec.carcloud.fp.ScrMgmtEcoCheckActivity"));

        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_parkingloc)).put("image", R.drawable.icon_parking).put("class", "com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity")
                .put("params", new JSONObject().put("ctlid", "parking").put("vehicleid", _vehicleID).put("usersession", _geniesessionID).put("vehiclename", _vehicleName).put("fueltype",_fueltype)));

        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_diagshop)).put("image", R.drawable.icon_search_garage)
                .put("params", new JSONObject().put("layoutID", R.layout.default_scr_fragcontainer_activity).put("title", getString(R.string.mgmt_diag_searhcing_shop))
                        .put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagSearchShop")).put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity"));

        _navMenuList.add(new JSONObject().put("type", "link").put("name", getString(R.string.mgmt_menuname_emergency)).put("image", R.drawable.icon_emergency_call)
                .put("params", new JSONObject().put("layoutID", R.layout.default_scr_fragcontainer_activity).put("title", getString(R.string.mgmt_diag_searhcing_emergency_service)).put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagSearchEmergencyService"))
                .put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity"));

        // Example: devtype "audiobt" never gets this entry; any other non-null devtype gets it
        // when dver is 200 or more, but not when dver is 150.
        if (_devType != null  && _devType.equals("audiobt") == false && _devVer >= 200) {
            // Type "package" names an installed app by package_name instead of an activity class.
            _navMenuList.add(new JSONObject().put("type", "package").put("name", "몬스터게이지").put("empty_image", R.drawable.ic_main_empty).put("package_name", "com.miletec.monstergauge"));
        }

        _navMenuList.add(new JSONObject().put("type", "link").put("name", "올드메인").put("empty_image", R.drawable.ic_main_empty).put("class", "com.miletec.carcloud.fp.ScrMainActivity"));
    }

    /**
     * Priority is drawer first, then the vehicle fragment, then the exit prompt.
     */
    @Override
    public void onBackPressed() {
        if(_drawerMenuOpened) {
            _drwerMenuLayout.closeDrawer(Gravity.LEFT);
            return;
        }

        if(_currentMainContentsFrag instanceof ScrFragMyVehicle) {
            ScrFragMyVehicle myvehicleFrag = (ScrFragMyVehicle)_currentMainContentsFrag;
            // A true result means the fragment handled the back press itself, so nothing else
            // happens.
            if(myvehicleFrag.onBackPressed() == false) {
                popupCloseAPPDialog();
            }
        }
        else {
            popupCloseAPPDialog();
        }
    }

    private void hideSystemUI() {
        // Enables regular immersive mode. For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE. Or for "sticky immersive", replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void initNavView() {
    }

    /**
     * Stores the tab index so onCreate can show the same tab after recreation, for example after
     * rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentFragIndex", _currentFragIndex);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newmain_nav);
        // In landscape, API 30 and newer expand the screen only when the app config sets
        // enable_expanding_bottom_navigation; optBoolean gives false when the key is absent, while
        // older versions always expand.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                final Rect bounds = metrics.getBounds();
                float dp_height = AppHelper.convertPxToDP(_this,bounds.height());

                boolean isUsingExpBottomMenu = ((CZApplication)getApplication()).getAppCfg().optBoolean("enable_expanding_bottom_navigation");

                if(isUsingExpBottomMenu) {
                    AppHelper.useExpandScreen(_this);
                }
            }
            else {
                AppHelper.useExpandScreen(_this);
            }
        }
        // Created only when absent, and released in onDestroy.
        if(_supportHandler == null)
            _supportHandler = ThreadHelper.createSupportHandler();

        // On a fresh start the bundle is null and the index stays 0, which shows ScrFragMyVehicle.
        if(savedInstanceState != null) {
            int savedFragIndex = savedInstanceState.getInt("currentFragIndex", 0);
            _currentFragIndex = savedFragIndex;
        }
        FragmentManager fm = getSupportFragmentManager();
        BottomNavigationView navUI = (BottomNavigationView) findViewById(R.id.bottom_navigation_view);

        // Each onCreate builds new fragment instances; after that, switching tabs reuses these
        // same instances instead of creating new ones.
        _fragments = new Fragment[] {
            new ScrFragMyVehicle(), new ScrFragHistoryPage2(),
            new ScrFragTripPage(), new ScrFragDiagnostics(), new ScrFragMoreContents()
        };
        // Allowing state loss lets the commit go through even if the activity state has already
        // been saved.
        fm.beginTransaction().replace(R.id.frame_layout, _currentMainContentsFrag = _fragments[_currentFragIndex]).commitAllowingStateLoss();
        navUI.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment oldCurrentFrag = _currentMainContentsFrag;

                // Example: choosing nav_newmain_report sets index 2, which is ScrFragTripPage; an
                // unknown id falls back to 0.
                switch (item.getItemId()){
                    case R.id.nav_newmain_mycar:        _currentFragIndex = 0; break;
                    case R.id.nav_newmain_history:      _currentFragIndex = 1; break;
                    case R.id.nav_newmain_report:       _currentFragIndex = 2; break;
                    case R.id.nav_newmain_diag:        _currentFragIndex = 3; break;
                    case R.id.nav_newmain_more:         _currentFragIndex = 4; break;
                    default: _currentFragIndex = 0;
                }

                _currentMainContentsFrag = _fragments[_currentFragIndex];
                // Tapping the tab that is already shown does not replace the fragment; it tells
                // the fragment about the reselect if the fragment implements ReclickListener.
                if(oldCurrentFrag == _currentMainContentsFrag) {
                    if(_currentMainContentsFrag instanceof ReclickListener) {
                        ((ReclickListener)_currentMainContentsFrag).onReclicked();
                    }
                } else {
                    fm.beginTransaction().replace(R.id.frame_layout, _currentMainContentsFrag).commitAllowingStateLoss();
                }
                // Returning true lets the bottom bar mark the tapped item as selected.
                return true;
            }
        });

        if(SHOW_LEFT_MENU) {
            View toolBarView = findViewById(R.id.layout_toolbar);
            if(toolBarView != null)
                toolBarView.setVisibility(View.INVISIBLE);
            initDrawerLeftNavMenu();
        }
        else {
            // Leaving these null and false means onBackPressed never tries to close a drawer.
            _drwerMenuLayout = null;
            _drawerMenuOpened = false;

            View toolBarView = findViewById(R.id.layout_toolbar);
            if (toolBarView != null)
                toolBarView.setVisibility(View.GONE);

            // Hidden first, then taken out of its parent layout entirely.
            View navView = findViewById(R.id.nav_view);
            if (navView != null)
                navView.setVisibility(View.GONE);
            ((ViewGroup) navView.getParent()).removeView(navView);
        }
    }
    /**
     * Called only from onCreate when SHOW_LEFT_MENU is set; it creates the menu list that
     * onResumeOnCZRemote fills later.
     */
    private void initDrawerLeftNavMenu() {
        _navMenuList = new ArrayList<>();
        // Any exception from the logout dialog is printed and ignored, so the click cannot crash
        // the activity.
        findViewById(R.id.newmain_btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ScrConfigModifyAccountActivity.showLogoutDialog(getIService(), _this);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Looks up drawer_layout again on each click and opens it from the left edge.
        findViewById(R.id.img_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout menuLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
                menuLayout.openDrawer(Gravity.LEFT);
            }
        });
        _drwerMenuLayout = findViewById(R.id.drawer_layout);
        _drawerMenuOpened = false;

        // The slide and closed callbacks recolor the status bar; the opened and closed callbacks
        // keep _drawerMenuOpened current.
        _drwerMenuLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    int colorFrom = getWindow().getStatusBarColor();
                    // status bar alpha follows the drawer's slide offset
                    int colorTo = Color.parseColor( String.format("#%02x%06x", (int)(255 * slideOffset), (ContextCompat.getColor(_this, R.color.default_main_notibar_color)) & 0x00ffffff));

                    // Example: at slideOffset 0.5, 255*0.5 = 127.5 truncates to 127, shown as 7f,
                    // and the resource color masked with 0x00ffffff keeps only its RGB, giving #7f
                    // plus six hex digits; offset 0 is fully transparent and 1 is opaque.
                    getWindow().setStatusBarColor(colorTo);
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                _drawerMenuOpened = true;
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                _drawerMenuOpened = false;

                // Restoring needs an API level above LOLLIPOP and a non-zero stored color; 0 is
                // treated as no color to restore.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    if(_statusBarColor != 0)
                        getWindow().setStatusBarColor(_statusBarColor);
                }


            }

            // Declared inside the anonymous listener, so it belongs to this listener only and
            // starts at 0.
            int _statusBarColor = 0;


            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        findViewById(R.id.img_nav_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Resolved by name at click time, so a missing class only prints a stack
                    // trace.
                    final Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.fp.ScrConfigActivity"));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.img_nav_smartonconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The fragment settings go to the container activity as a JSON string in the
                    // "params" extra; any failure shows an alert instead of crashing.
                    final Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.fp.ScrFragContainerActivity"));
                    JSONObject nextParams = new JSONObject().put("layoutID", R.layout.default_scr_fragcontainer_activity).put("title", getString(R.string.sptactivity_title_smartconn)).put("fragmentname", "com.miletec.carcloud.fp.ScrFragSmartConnect");
                    intent.putExtra("params", nextParams.toString());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.showSafeAlertDialog(_this, "Error","Can't find ScrFragContainerActivity(ScrFragSmartConnect)");
                }
            }
        });


        // Shows the app's version name in the drawer; if the package lookup fails, the text stays
        // as the layout left it.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            ((TextView)findViewById(R.id.txt_appver)).setText(pinfo.versionName);

        } catch (PackageManager.NameNotFoundException ignore) {

        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResumeOnCZRemote(ICruzplusService serv) {
        super.onResumeOnCZRemote(serv);
        try {
            // Guards a one-time load: it is cleared only at the end of a successful pass, so a
            // null service or an exception leaves it true and the next call tries again.
            if(_firstDataLoad) {
                if(serv != null) {
                    // The geniesession value is looked up with the usersession lookup passed as
                    // the third argument.
                    _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(serv, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(serv,"usersession",null));
                    _vehicleID = serv.getSyncedServerProperty("vehicle","vehicleid");
                    _devType = serv.getSyncedServerProperty("vehicle", "devtype");
                    // 0 is passed as the default; a _devVer of 0 fails the 200 check in
                    // buildLeftNavMenu, so the package entry is left out.
                    _devVer = IServHelper.safeGetSynedServerIntProperty(serv, "vehicle","dver", 0);
                    // With no vehicle id, the name and fuel type keep their earlier values, which
                    // start as null and 0.
                    if(_vehicleID != null) {
                        _vehicleName = serv.getSyncedServerProperty("vehicle","vehiclename");
                        // parseInt throws NumberFormatException on a null or non-numeric value;
                        // the outer catch prints it and the one-time load is retried on a later
                        // call.
                        _fueltype = Integer.parseInt(serv.getSyncedServerProperty("vehicle", "fueltype"));
                    }
                    if(SHOW_LEFT_MENU) {
                        try {
                            // Failures while building the menu are swallowed here, so
                            // _firstDataLoad still becomes false and the menu is not rebuilt; the
                            // one-time guard also stops buildLeftNavMenu from appending duplicate
                            // entries.
                            if (_drwerMenuLayout != null) {
                                buildLeftNavMenu();
                                String userID = serv.getSyncedServerProperty("user", "userid");
                                String username = serv.getSyncedServerProperty("user", "username");
                                ((TextView) findViewById(R.id.txt_header_name)).setText(username);
                                ((TextView) findViewById(R.id.txt_header_email)).setText(userID);
                                ((GridView) findViewById(R.id.gridview_menu)).setAdapter(_navGridMenuAdapter = new ScrNewMainHelper.GridMenuAdapter(_this, _navMenuList));
                            }
                        }catch(Exception e) {

                        }
                    }
                    _firstDataLoad = false;
                    // Below API 21 a long toast is shown once, after the first successful load.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        AppHelper.showSafeToast(_this,"안드로이드 4.4 이하 앱은 지원하지 않습니다. 최소 안드로이드 5.0 ,안정적인 동작을 위해서는 안드로이드 6.0 이상 기기에서 사용 부탁 드립니다.  ",Toast.LENGTH_LONG);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null after onDestroy has run.
     */
    @Override
    public Handler getSupportHandler() {
        return _supportHandler;
    }

    @Override
    public Handler getOwnerHandler() {
        return _ownerHandler;
    }

    /**
     * Stops the support handler, clears the menu list and drops the drawer and fragment
     * references, then calls the parent last.
     */
    @Override
    public void onDestroy() {
        if(_supportHandler != null) {
            try {
                // Any error while stopping the handler is ignored, so the field is still cleared
                // afterwards.
                ThreadHelper.destorySupportHandler(_supportHandler);
            }
            catch(Exception ignore) {}
            _supportHandler = null;
        }
        if(_navMenuList != null) {
            _navMenuList.clear();
            _navMenuList = null;
        }
        _navGridMenuAdapter = null;

        if(_drwerMenuLayout != null)
            _drwerMenuLayout = null;

        _currentMainContentsFrag = null;
        _fragments = null;
        _currentFragIndex = 0;

        super.onDestroy();
    }
}
