/*
 * Hosts the main screen, a two-page ViewPager whose pages the inner adapter builds by class name,
 * with two tab buttons that a page-change listener keeps in step. onCreate wires the views and
 * starts a background HandlerThread. Its handler and the UI-thread handler are exposed through the
 * handler interface, and onDestroy quits that looper. Each onResume starts the connecting service
 * chosen by package preference and warns when notifications are off. Only the first onResume also
 * asks for an SDK-dependent permission set, and a denial leads to up to four more prompts. The
 * first successful remote-service callback reads session and device properties, then sets up or
 * hides the smart-connect button.
 */
package com.miletec.carcloud.fp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.CZInterface;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.CZCommonFragmentActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;

public class ScrMainActivity extends CZCommonFragmentActivity implements CZInterface, HelperHandlerInterface {

    static {
        // Loads the native library once, when the class is first initialized and before any
        // instance exists; if the library is absent, loading fails with UnsatisfiedLinkError.
        System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
    }

    private static final boolean _traceDebug = false;
    private static final int TAB_CNT = 2;
    private static int NOTI_ID = 101;
    private SectionsPagerAdapter _sectionsPagerAdapter;
    private ViewPager _viewPager;
    private Button[] _tabButton;
    /**
     * _ownerHandler is bound to the thread that constructs the activity, the main thread, so work
     * posted to it may touch views; _supportHandler stays null until onCreate gives it a
     * background looper.
     */
    private Handler _ownerHandler= new Handler(), _supportHandler;
    private Looper _supportHandlerLooper;
    private String _token="";
    private TextView _traceView;
    /**
     * While true, both the outer and the inner trace runnable return at once, so the periodic
     * refresh stops rescheduling itself.
     */
    private boolean _tracePaused;
    /**
     * Runs on the support thread: it posts a memory readout to the UI thread and reschedules
     * itself a second later. Each value is bytes divided by 1000, so 2,500,000 free bytes shows as
     * free:2500k.
     */
    public Runnable _taskTraceDebug = new Runnable() {
        @Override
        public void run() {
            if (_tracePaused)
                return;

            // Removing any pending copy first keeps one chain running, so a second start does not
            // make it run twice a second.
            _supportHandler.removeCallbacks(this);

            _ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because a pause can be set between the post and its run on the
                    // UI thread.
                    if (_tracePaused)
                        return;

                    StringBuffer sb = new StringBuffer();
                    sb.append("\n\nfree:").append(Runtime.getRuntime().freeMemory()/1000).append("k")
                            .append("\nmax:").append(Runtime.getRuntime().maxMemory()/1000).append("k")
                            .append("\ntotal:").append(Runtime.getRuntime().totalMemory()/1000).append("k")
                            .append("\nnative total:").append(Debug.getNativeHeapSize()/1000).append("k")
                            .append("\nnative free:").append(Debug.getNativeHeapFreeSize()/1000).append("k")
                            .append("\nnative alloc:").append(Debug.getNativeHeapAllocatedSize()/1000).append("k");
                    _traceView.setText(sb);
                    sb.setLength(0);
                }
            });
            // The reschedule comes last, so a pause set during this run still lets this readout
            // post, but the next run returns without rescheduling.
            _supportHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Finds a page fragment by the tag FragmentPagerAdapter gives it, "android:switcher:<pager
     * id>:<item id>". The adapter keeps the default getItemId, so the item id equals the position;
     * pager id 42 and position 1 give "android:switcher:42:1". Returns null for a page not yet
     * created.
     */
    public Fragment findFragmentByPosition(int position) {
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + _viewPager.getId() + ":"
                        + _sectionsPagerAdapter.getItemId(position)
        );
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_main_2menu);

        ((CZApplication)getApplication()).registerActivity(this);

        //statusBar Color
        AppHelper.setNotiBarColor(this, ContextCompat.getColor(this, R.color.main_notibar_color));

        // Uses the simple class name as the tag, e.g. "com.miletec.carcloud.fp.ScrMainActivity"
        // becomes "ScrMainActivity". With no '.', the whole name is kept.
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));

        {{ //우측상단 아이콘 비활성화
            View vw;
            // Hides the two top-right icons, and the null checks let layouts without them still
            // load.
            vw = findViewById(R.id.main_btn_homectl);
            if(vw != null) vw.setVisibility(View.GONE);

            vw = findViewById(R.id.main_btn_viewserv);
            if(vw != null) vw.setVisibility(View.GONE);
        }}

        {{ //main tab layout
            _sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            _viewPager = findViewById(R.id.pager);
            //view pager
            _viewPager.setAdapter(_sectionsPagerAdapter);
            // A limit of 2 with only two pages keeps both fragments attached once created, so
            // switching tabs does not rebuild them.
            _viewPager.setOffscreenPageLimit(TAB_CNT);

            //tab button
            _tabButton = new Button[TAB_CNT];
            _tabButton[0] = (Button)findViewById(R.id.btn1);
            _tabButton[1]= (Button)findViewById(R.id.btn2);

            //=========== ViewPager's page change listner
            ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Deselects every other tab and resets its text style, then selects the tab at
                    // position; relative_tab is marked selected only when the last tab is current
                    // and cleared otherwise.
                    for(int i=0; i<_tabButton.length; ++i) {
                        if(position != i) {
                            _tabButton[i].setSelected(false);
                            _tabButton[i].setTextAppearance(getApplicationContext(), R.style.main_tab_button_normal_text);

                            RelativeLayout relaative = (RelativeLayout)findViewById(R.id.relative_tab);
                            if(relaative != null)
                                relaative.setSelected(false);
                        }
                    }
                    _tabButton[position].setSelected(true);
                    _tabButton[position].setTextAppearance(getApplicationContext(), R.style.main_tab_button_selected_text);

                    if(position == _tabButton.length-1){
                        RelativeLayout relaative = (RelativeLayout)findViewById(R.id.relative_tab);
                        if(relaative != null)
                            relaative.setSelected(true);
                    }
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            _viewPager.addOnPageChangeListener(onPageChangeListener);
            // Called by hand because adding a listener does not report the page already showing;
            // this styles tab 0 before the later switch to page 1 fires the listener again.
            onPageChangeListener.onPageSelected(0);
            _tabButton[0].setSelected(true);

            //========== Tab buttons' clicked listener
            _tabButton[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _viewPager.setCurrentItem(0);
                }
            });
            _tabButton[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _viewPager.setCurrentItem(1);
                }
            });

        }}

        //main top layout buttons
        {{
            ImageButton btn;
            // main_btn_config is used without a null check, so the layout must contain it. The
            // target activity is looked up by name at click time, and a missing class only prints
            // a stack trace.
            btn = (ImageButton)findViewById(R.id.main_btn_config);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.fp.ScrConfigActivity"));
                        startActivity(intent);
                    }
                    catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The notifications button is optional in the layout; without it no listener is set.
            btn = (ImageButton)findViewById(R.id.main_btn_noti);
            if(btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.ui.ScrNotiListActivity"));
                            startActivity(intent);
                        }
                        catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }}

        // Permits every operation on the main thread, so disk or network access made there is not
        // flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //create support handler
        if (_supportHandler == null) {
            // The support thread runs at background priority as a daemon, and its looper is kept
            // so onDestroy can quit it.
            HandlerThread handlerThread = new HandlerThread("support_handler(main_activity)", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.setDaemon(true);
            handlerThread.start();
            _supportHandlerLooper = handlerThread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }

        final String PREF_SEND_TOKEN_TO_SERVER = "sendTokenToServer";
        // Resets the token-sent flag to false every time this screen is created.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_SEND_TOKEN_TO_SERVER, false).apply();

        // Opens on page 1, the home page; page 0 was styled above, and this change runs the
        // listener to move the selection.
        _viewPager.setCurrentItem(1);   // 홈화면 시작
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the start command is sent again each time the screen comes back
        // to the front.
        executeService();


        // The dialog's settings button opens this app's notification settings. Both the
        // app_package and app_uid extras and EXTRA_APP_PACKAGE are set, so the settings screen
        // receives the package through either set of extras.
        if(NotificationManagerCompat.from(this).areNotificationsEnabled() == false) {
            AppHelper.showSafeAlertDialog(this, "중요", "알림이 꺼져 있는 경우 앱이 정상적으로 동작하지 않습니다. 카클라우드 앱의 알림을 켜주시기 바랍니다.", null, "설정", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            });
        }


        // The flag is set before the request, so the permission check runs only on the first
        // resume of this instance, whatever the user answers.
        if(_firstPermissionChecked == false){
            _firstPermissionChecked = true;

            // Chooses the permission set by SDK level. Below Q there is no background location; Q
            // adds background location and Bluetooth admin. R swaps phone state for phone numbers,
            // and S and above also add Bluetooth connect and scan.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                AppHelper.checkPermissionsAndOpenDialogActivity(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                }, _this, PERMISSION_CALLBACK_FROM_GET_LOCATION);
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AppHelper.checkPermissionsAndOpenDialogActivity(new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.READ_PHONE_STATE,
                }, _this, PERMISSION_CALLBACK_FROM_GET_LOCATION);
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                AppHelper.checkPermissionsAndOpenDialogActivity(new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.READ_PHONE_NUMBERS,
                }, _this, PERMISSION_CALLBACK_FROM_GET_LOCATION);
            }
            else {  //android 12
                AppHelper.checkPermissionsAndOpenDialogActivity(new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.READ_PHONE_NUMBERS,
                }, _this, PERMISSION_CALLBACK_FROM_GET_LOCATION);
            }
        }
    }

    /**
     * The same request code is used by the first check and by every re-request, so all results
     * land in the same case below.
     */
    static final int PERMISSION_CALLBACK_FROM_GET_LOCATION = 1;
    boolean _firstPermissionChecked = false;
    /**
     * Counts denied results for this activity instance and is never reset.
     */
    int _accessPermissionFailCnt = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] results) {
        switch (requestCode)
        {
            case PERMISSION_CALLBACK_FROM_GET_LOCATION:
            {
                // A single denied entry counts as a failure, and when every entry is granted
                // nothing happens.
                if(AppHelper.isAllPermisionResultGranted(results) == false)
                {
                    // Because of the pre-increment, the dialog appears for failures 1 to 4 and
                    // stops from the fifth on. Failures 1 and 2 get the explanation and 3 and 4
                    // the settings-path text. Its button re-requests the same permissions with the
                    // same code, which leads back here.
                    if(++_accessPermissionFailCnt < 5) {
                        AppHelper.showSafeAlertDialog(this, "알림", _accessPermissionFailCnt < 3 ? "앱은 차량의 시동켜짐을 감지하고 스캐너와 연동하여 백그라운드에서 위치와 차량정보를 기록합니다.시동이 꺼지면 위치와 차량정보를 기록하지 않습니다.\n앱이 백그라운드에서 스캐너를 찾고 자동 접속하고 위치와 데이터를 기록하기 위해서 해당 권한들이 항상 필요합니다.앱권한을 허용 부탁 드립니다." :
                                        "앱 권한을 허가를 누르지 못해 알림 다이얼로그만 반복적으로 띄는경우 설정->애플리케이션관리자->카클라우드->권한을 클릭하고 설정화면에 들어가셔서 권한들을 허용으로 바꾸어 주시면 됩니다.", new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(_this, permissions, PERMISSION_CALLBACK_FROM_GET_LOCATION);
                            }
                        });
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
    }

    /**
     * Set false only after the remote-service properties are read without an exception, so a
     * failed read is tried again on the next callback.
     */
    boolean _firstLoad = true;
    String _devName = null;
    /**
     * With several matching services, one from com.miletec.carcloud wins, then
     * com.miletec.cruzplus, else the first. A single match is used directly; a null result starts
     * nothing.
     */
    private void executeService() {
        // A null result means no service matched, and then nothing is started.
        Intent intentList[] = AppHelper.queryExplicitServiceIntents(_this, "com.miletec.cruzplus.serv.ICruzplusService");
        if(intentList != null) {
            Intent intent = null;
            if(intentList.length > 1) {
                for(int j=0; j<intentList.length; ++j) {
                    if("com.miletec.carcloud".equals(intentList[j].getComponent().getPackageName())) {
                        intent = intentList[j];
                        break;
                    }
                }
                if(intent == null) {
                    for(int j=0; j<intentList.length; ++j) {
                        if("com.miletec.cruzplus".equals(intentList[j].getComponent().getPackageName())) {
                            intent = intentList[j];
                            break;
                        }
                    }
                }
            }
            if(intent == null) {
                intent = intentList[0];
            }
            // The cmd extra names the command for the service; startService delivers it even when
            // the service is already running.
            intent.putExtra("cmd", "start_connecting");
            startService(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the support thread and drops any runnables still queued on it,
        // such as a pending trace refresh.
        if(_supportHandlerLooper != null) {
            _supportHandlerLooper.quit();
            _supportHandlerLooper = null;
        }

        super.onDestroy();
    }

    String _geniesessionID, _vehicleID, _userUID;

    @Override
    public void onResumeOnCZRemote(ICruzplusService cruzplusService) {
        super.onResumeOnCZRemote(cruzplusService);

        if(_firstLoad) {
            try {
                // geniesession이 없으면 usersession을 사용한다.
                String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplusService, "usersession", null);
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplusService, "geniesession", usersession);
                // devname decides the smart-connect button: with a value it gets a click handler,
                // and when null the button is hidden.
                _devName = cruzplusService.getSyncedServerStringProperty("vehicle", "devname");
                _firstLoad = false;

                ImageButton btn = (ImageButton)findViewById(R.id.main_btn_smartconnect);
                if(_devName != null) {  //디바이스가 있는 경우에만
                    if(btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(_this, Class.forName("com.miletec.carcloud.fp.ScrFragContainerActivity"));
                                    // Passes a JSON string whose layoutID, title and fragmentname
                                    // tell the container activity which layout and fragment to
                                    // show; a failure here is caught below and shown as an error
                                    // dialog.
                                    intent.putExtra("params", new JSONObject()
                                                    .put("layoutID", R.layout.default_scr_fragcontainer_activity)
                                                    .put("title", getString(R.string.sptactivity_title_smartconn))
                                                    .put("fragmentname", "com.miletec.carcloud.fp.ScrFragSmartConnect")
                                                    .toString()
                                    );
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppHelper.showSafeAlertDialog(_this, "Error", "Can't find ScrFragContainerActivity(ScrFragSmartConnect)");
                                }
                            }
                        });
                    }
                }
                else{
                    btn.setVisibility(View.GONE);    // 디바이스가 없는 경우 스마트커넥션 기능 숨기기
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on every callback while _firstLoad stays true, including after a failed read.
            appImportantCheckAndAlarmToUser();
        }

        // Records the current wall-clock time in milliseconds as the last foreground touch on
        // every callback, not only the first.
        if(cruzplusService != null) {
            try {
                cruzplusService.setStaLongProperty("last_fgapp_touchtime", System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 낮은 버전의 몬스터게이지 앱이 설치되어 있으면 중요 알림을 표시한다.
     */
    public void appImportantCheckAndAlarmToUser() {
        try {
            // Looks up another installed package. A missing package throws NameNotFoundException,
            // which is ignored, so no alert appears.
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo("com.miletec.monstergauge", 0);
            // The limit is inclusive: a versionCode equal to it is still treated as unsupported.
            if (pinfo != null && pinfo.versionCode <= CarCloudAppSupporter.MAX_UNSUPPORTED_MONSTERGAUGE_VERSIONCODE) {
                AppHelper.showSafeAlertDialog(_this, "중요알림", String.format("낮은 버전(%s)의 몬스터게이지 앱이 설치 되어 있습니다. 몬스터게이지를 사용하시고자 한다면, 가장 최신의 몬스터게이지 앱을 설치 하여 주세요.", pinfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException e1) {/*not found*/}
    }



    @Override
    public void onReceiveCZRemoteMsg(int msgType, String cmd) {
        super.onReceiveCZRemoteMsg(msgType, cmd);
    }

    /**
     * Builds each page fragment by class name; a class that cannot be loaded or instantiated gives
     * an empty fragment instead of an exception.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // position 에 해당하는 Fragment 를 생성하여 리턴한다.
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();

            Fragment frag;
            {{
                switch (position) {
                    case 0:
                        try {
                            frag = (Fragment) Class.forName("com.miletec.carcloud.fp.ScrFragMgmtCar").newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            frag = new ScrFragEmpty();
                        }
                        break;
                    case 1:
                        try {
                            frag = (Fragment) Class.forName("com.miletec.carcloud.fp.ScrFragHomeContainer").newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            frag = new ScrFragEmpty();
                        }
                        break;

                    default:
                        frag = new ScrFragEmpty();
                }
            }}


            // section_number is 1-based: position 0 gets 1 and position 1 gets 2.
            args.putInt("section_number", position + 1);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public int getCount() {
            return TAB_CNT;
        }
    }

    // 뒤로가기 키를 누르면 앱 종료 여부를 묻는다.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed by returning here without calling super, so the default back
            // handling does not run; the No button only closes the dialog.
            case KeyEvent.KEYCODE_BACK:
                String title        = getString(R.string.confirm);
                String message      = getString(R.string.ask_exit_apps);
                String button1String= getString(R.string.yes);
                String button2String= getString(R.string.no);

                AlertDialog.Builder ad = new AlertDialog.Builder(this);

                ad.setTitle(title);
                ad.setMessage(message);

                ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing is posted to the UI handler so it runs after the click
                        // callback returns; all registered activities are finished, and then this
                        // one.
                        _ownerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((CZApplication)getApplication()).finishAllActivity();
                                finish();
                            }
                        });
                    }
                });

                ad.setNegativeButton(button2String, null);
                ad.show();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Handler getSupportHandler() {
        // Null until onCreate has created the support thread.
        return _supportHandler;
    }

    @Override
    public Handler getOwnerHandler() {
        return _ownerHandler;
    }

    @Override
    public ICruzplusService getCZInterface(){
        return getIService();
    }
}
