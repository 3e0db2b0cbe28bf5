/*
 * Shows a vehicle's fuel-cost summaries in a ViewPager of 100 pages, one week or one month per
 * page. The last page is the period that contains _queryDate, and each page to the left steps one
 * period further back. selectTopButton sets _currentSelectedTab, attaches the adapter for that
 * tab, moves to a page and refreshes the title. Each adapter's createItem then calls setDate,
 * which reads _currentSelectedTab, so the tab must be set before the adapter is attached. The
 * pager is filled only from onResumeOnCZRemote or a tab click. onPause tears it down again, so
 * every resume rebuilds it from the saved tab and page position.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.ActivityUIHelper;
import com.miletec.carcloud.ui.CZCommonFragmentActivity;
import com.miletec.carcloud.ui.CZRemoteUIExtendHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements SafeRemoteBindingListener to receive the remote service in onResumeOnCZRemote.
 * Implements HelperHandlerInterface to hand out the owner handler and the background support
 * handler.
 */
public class ScrMgmtFuelCostCheckActivity extends CZCommonFragmentActivity
        implements CZRemoteUIExtendHelper.SafeRemoteBindingListener, HelperHandlerInterface {


    /**
     * These tab codes also index _pagerAdapters, which has two slots, so there is no YEAR adapter.
     * YEAR appears only in the branches of setDate and setDateTitle.
     */
    private static final int OPMODE_WEEK    = 0;
    private static final int OPMODE_MONTH   = 1;
    private static final int OPMODE_YEAR    = 2;

    /**
     * Page count of each adapter. Page 99 is the current period, and page p lies 99 - p periods
     * before it.
     */
    private static final int MAX_VIEWPAGE_PAGECNT =100;

    /**
     * Created during construction, so it is bound to the looper of the thread that constructs the
     * activity. getOwnerHandler returns it.
     */
    private Handler _ownerHandler = new Handler();
    /**
     * Looper of the background HandlerThread started in onCreate. onDestroy quits it, which ends
     * that thread.
     */
    private Looper _supportHandlerLooper;
    private Handler _supportHandler;


    private ViewPager _pager;
    ExFragmentPagerAdapter _currentFragmentPagerAdapter;
    /**
     * Holds the week and month adapters. _currentFragmentPagerAdapter points at whichever one is
     * attached to _pager, and is null after onPause.
     */
    private ExFragmentPagerAdapter[] _pagerAdapters = new ExFragmentPagerAdapter[2];

    /**
     * onSaveInstanceState saves this and the page position, and onCreate restores them. The
     * defaults open the week tab on its newest page.
     */
    int _currentSelectedTab = 0;
    int _currentSelectedPagePos = MAX_VIEWPAGE_PAGECNT - 1;

    private int _opMode = OPMODE_WEEK;
    /**
     * Set once in onCreate; every range that setDate returns is counted back from this date.
     */
    private Date _queryDate;        // 현재의 날짜를 컨트롤한다.

    /**
     * Read in onResumeOnCZRemote and copied into the params JSON of each data page.
     */
    String _geniesessionID;
    String _vehicleID;

    /**
     * Fixed to Locale.US so the startdate and enddate request values do not follow the device
     * locale.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private TextView _textview_date = null;
    private ImageView _imageview_next = null;
    private ImageView _imageview_prev = null;
    private LinearLayout linear_date = null;
    private TextView textview_year = null;
    private TextView textview_week = null;



    LinearLayout _icon_layout_month;
    LinearLayout _icon_layout_week;

    /**
     * A single shared result object. setDate fills and returns this same instance, so each call
     * overwrites the range returned by the previous call.
     */
    STdate setDate = new STdate();

    /**
     * Cleared only after both ids are read without an exception, so a failed read is tried again
     * on the next remote resume.
     */
    boolean _firstLoad = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scrmgmt_fuelcostcheck);
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content),
                TAG.substring(TAG.lastIndexOf('.') + 1));

        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));

        ActivityUIHelper.setActivityTitle(this,
                getString(R.string.mgmt_menuname_fuelcost));

        ActivityUIHelper.activateBackButton(this, R.id.layout_back);


        // Background thread at priority 10 that backs _supportHandler. It is marked daemon so it
        // does not hold up JVM exit.
        HandlerThread handlerThread = new HandlerThread("support_handle msg[fuel]",
                10);
        handlerThread.setDaemon(true);
        handlerThread.start();
        _supportHandlerLooper = handlerThread.getLooper();

        //핸들러 생성을 위해서는 루퍼가 필요합니당.
        _supportHandler = new Handler(_supportHandlerLooper);

        //뷰페이지 초기화를 위해 필요합니당.
        _pager = (ViewPager) findViewById(R.id.pager);

        //기본 현재날짜 세팅
        _queryDate = new Date();

        //제목 텍스트뷰
        _textview_date = (TextView) findViewById(R.id.title);

        //다음버튼
        _imageview_next = (ImageView) findViewById(R.id.img_next);
        _imageview_prev = (ImageView) findViewById(R.id.img_back);

        //주단위일때 보여질 레이아웃.
        linear_date = (LinearLayout) findViewById(R.id.linear_title);

        //주단위일때 보여질 연텍스트뷰
        textview_year = (TextView) findViewById(R.id.title_year);
        //주단위일때 보여질 텍스트뷰
        textview_week = (TextView) findViewById(R.id.title_week);

        //주 탭일때 뷰페이저 달아주는 거임다.
        _pagerAdapters[OPMODE_WEEK] = new ExFragmentPagerAdapter(
                getSupportFragmentManager()) {
            @Override
            public Fragment createItem(final int i) {
                Fragment f;
                // Positions 0-4 stay blank, so only pages 5 through 99 carry a request range.
                if (i < 5) {//반복하지 않을 부분에 대한 처리입니다.
                    f = new EmptyFragment();//빈조각을 그려주도록 해주네여.
                } else {//데이터를 반복해야 하는 부분입니당.
                    ScrFragMgmtFuelCost fuelCostFragment = new ScrFragMgmtFuelCost();

                    Bundle baseBundle = new Bundle();
                    baseBundle.putInt("page_number",i);
                    // Only the newest page, position 99, gets the trace flag.
                    if(i == MAX_VIEWPAGE_PAGECNT -1){
                        baseBundle.putBoolean("trace",true);
                    }

                    // setDate reads _currentSelectedTab, not this adapter's own mode.
                    // selectTopButton sets the tab before attaching the adapter, which keeps the
                    // two in step. For example, page 97 yields the Monday two weeks back through
                    // the Monday after it.
                    setDate = setDate(i);

                    try {
                        baseBundle.putInt("opmode",OPMODE_WEEK);
                        // A JSONException here is only logged. The fragment then still gets
                        // page_number and opmode but no params string.
                        baseBundle.putString("params", new JSONObject()
                                .put("usersession", _geniesessionID)
                                .put("vehicleid",_vehicleID)
                                .put("startdate", _dateFormat.format(setDate.startdate))
                                .put( "enddate", _dateFormat.format(setDate.enddate))

                                .put("summary", "1"
                                ).toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    fuelCostFragment.setArguments(baseBundle);
                    f = fuelCostFragment;
                }

                return f;
            }

            @Override
            public int getCount() {
                return MAX_VIEWPAGE_PAGECNT;
            }
        };

        //월 탭일때 표시해 줄 뷰페이저.
        _pagerAdapters[OPMODE_MONTH] = new ExFragmentPagerAdapter(
                getSupportFragmentManager()) {
            @Override//오버라이드 된 것이므로 뭘 표시할 지 알려줍니다.
            public Fragment createItem(final int i) {
                Fragment f;
                if (i < 5) {//반복하지 않을 부분에 대한 처리입니다.
                    f = new EmptyFragment();//빈조각을 그려주도록 해주네여.
                } else {//데이터를 반복해야 하는 부분입니당.
                    ScrFragMgmtFuelCost fuelCostFragment = new ScrFragMgmtFuelCost();

                    Bundle baseBundle = new Bundle();
                    baseBundle.putInt("page_number",i);
                    if(i == MAX_VIEWPAGE_PAGECNT -1){
                        baseBundle.putBoolean("trace",true);
                    }

                    // Month range for this page: page 98 yields the first of last month through
                    // the first of the current month.
                    setDate = setDate(i);
                    try {
                        baseBundle.putInt("opmode",OPMODE_MONTH);
                        baseBundle.putString("params", new JSONObject()
                                .put("usersession", _geniesessionID)
                                .put("vehicleid",_vehicleID)
                                .put("startdate", _dateFormat.format(setDate.startdate))
                                .put( "enddate", _dateFormat.format(setDate.enddate))
                                .put("summary", "1" ) .toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    fuelCostFragment.setArguments(baseBundle);
                    f = fuelCostFragment;
                }

                return f;
            }

            @Override
            public int getCount() {
                return MAX_VIEWPAGE_PAGECNT;
            }
        };

        // Keeps _currentSelectedPagePos in step with swipes and arrow clicks, so the title and the
        // arrow buttons work from the same position.
        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int i) {
                //현재 선택한 페이지 넘버
                _currentSelectedPagePos = i;
                setDateTitle();
            }

            @Override
            public void onPageScrolled(final int i, final float v, final int i2) {
            }

            @Override
            public void onPageScrollStateChanged(final int i) {
            }
        });

        _icon_layout_week= (LinearLayout) findViewById(R.id.layout_week);
        _icon_layout_month= (LinearLayout) findViewById(R.id.layout_month);

        //주버튼을 누르면 주와 관련된 내용이 나올 수 있도록 상태를 변경한다.
        _icon_layout_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tab click always jumps to the newest page of that tab, discarding the current
                // position.
                selectTopButton(OPMODE_WEEK,MAX_VIEWPAGE_PAGECNT - 1);
            }
        });

        //월버튼을 누르면 월과 관련된 내용이 나올 수 있도록 상태를 변경한다.
        _icon_layout_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectTopButton(OPMODE_MONTH, MAX_VIEWPAGE_PAGECNT - 1);
            }
        });


        // Only the tab and position are restored here; selectTopButton fills the pager later, from
        // onResumeOnCZRemote.
        if (savedInstanceState != null) {
            _currentSelectedTab = savedInstanceState.getInt("selectedtab", 0);
            _currentSelectedPagePos = savedInstanceState.getInt("selectedpos",
                    MAX_VIEWPAGE_PAGECNT - 1);
        }


    }

    /**
     * Restyles both tab buttons for opmode, replaces the pager's adapter, moves to pagePos and
     * refreshes the title. An opmode other than WEEK or MONTH leaves the pager with no adapter.
     */
    public void selectTopButton(final int opmode,int pagePos){

        ImageView icon = (ImageView) _icon_layout_week.findViewById(R.id.icon);
        TextView text = (TextView) _icon_layout_week.findViewById(R.id.textview);
        if (opmode == OPMODE_WEEK) {
            _icon_layout_week.setBackgroundResource(R.drawable.roundbox_right);
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_tab_week_on));
            text.setTextColor(getResources().getColor(R.color.mgmt_tab_select));
        } else {
            _icon_layout_week.setBackgroundColor(getResources()
                    .getColor(R.color.mgmt_body_bg));
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_tab_week_off));
            text.setTextColor(getResources().getColor(R.color.mgmt_tab_unselect));
        }
        icon = (ImageView) _icon_layout_month.findViewById(R.id.icon);
        text = (TextView) _icon_layout_month.findViewById(R.id.textview);
        if (opmode == OPMODE_MONTH) {
            _icon_layout_month.setBackgroundResource(R.drawable.roundbox_left_right);
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_tab_month_on));
            text.setTextColor(getResources().getColor(R.color.mgmt_tab_select));
        } else {
            _icon_layout_month.setBackgroundColor(getResources()
                    .getColor(R.color.mgmt_body_bg));
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_tab_month_off));
            text.setTextColor(getResources().getColor(R.color.mgmt_tab_unselect));
        }
        // Removes the previous adapter's recorded fragments and detaches it, so pages built for
        // the other mode are not shown under the new one.
        if (_currentFragmentPagerAdapter != null) {
            _currentFragmentPagerAdapter.removeAll();
            _pager.removeAllViews();
            _pager.setAdapter(null);
        }

        // Must be set before setAdapter, because page creation and setDateTitle both read
        // _currentSelectedTab through setDate.
        _currentSelectedTab = opmode;

        switch (opmode) {
            case OPMODE_WEEK:
                _pager.setAdapter(_pagerAdapters[OPMODE_WEEK]);
                _pager.setCurrentItem(pagePos);

                _currentFragmentPagerAdapter = _pagerAdapters[OPMODE_WEEK];
                break;
            case OPMODE_MONTH:
                _pager.setAdapter(_pagerAdapters[OPMODE_MONTH]);
                _pager.setCurrentItem(pagePos);

                _currentFragmentPagerAdapter = _pagerAdapters[OPMODE_MONTH];
                break;
            default:
                break;
        }

        // Week titles use the two-line year-plus-range layout; month mode uses the single title
        // view.
        if (opmode == OPMODE_WEEK) {
            _textview_date.setVisibility(View.GONE);
            linear_date.setVisibility(View.VISIBLE);
        } else {
            _textview_date.setVisibility(View.VISIBLE);
            linear_date.setVisibility(View.GONE);
        }

        setDateTitle();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Log.e(TAG, "on save instance");
        bundle.putInt("selectedtab", _currentSelectedTab);
        bundle.putInt("selectedpos", _currentSelectedPagePos);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tears the pages down on pause. onResumeOnCZRemote rebuilds them through selectTopButton
        // from the saved tab and page.
        if (_currentFragmentPagerAdapter != null) {
            _currentFragmentPagerAdapter.removeAll();
            _pager.removeAllViews();
            _pager.setAdapter(null);
            _currentFragmentPagerAdapter = null;
        }

    }

    @Override
    public void onDestroy() {
        _pager.removeAllViews();
        _pager.setAdapter(null);
        _currentFragmentPagerAdapter = null;
        try {
            // Stops the background looper. Any exception is swallowed so that super.onDestroy
            // still runs.
            _supportHandlerLooper.quit();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * 주/월 버전 뷰페이저 어탭터.
     */
    public abstract class ExFragmentPagerAdapter extends FragmentStatePagerAdapter{//각 탭마다 다른 어탭터들을 가지고 있으므로 관리용.

        /**
         * Gains one entry for each non-null getItem result and is emptied only by removeAll.
         */
        private ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
        private FragmentManager _fragmentManager;//프래그먼트 매니져.

        public ExFragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
            _fragmentManager = fm;
        }

        /**
         * Final, so every page built by a subclass passes through createItem and is recorded for
         * removeAll.
         */
        @Override//getItem을 오버라이드하여 만든 프래그먼트를 기록해 둔다.
        public final Fragment getItem(final int i) {
            Fragment ret = createItem(i);//해당 포지션에 프래그먼트를 만든다.
            if (ret != null) {
                _fragments.add(ret);
            }
            return ret;
        }

        /**
         * Commits one separate remove transaction per recorded fragment, then clears the list. An
         * empty list commits nothing.
         */
        public void removeAll() {
            for (int i = 0; i < _fragments.size(); i++) {
                _fragmentManager.beginTransaction().remove(_fragments.get(i))
                        .commit();
            }
            _fragments.clear();
        }

        @Override
        public abstract int getCount();

        public abstract Fragment createItem(final int i);

    }

    /**
     * Reads the session and vehicle ids once, then rebuilds the pager for the current tab and page
     * on every call.
     */
    @Override
    public void onResumeOnCZRemote(ICruzplusService service) {
        super.onResumeOnCZRemote(service);

        if (_firstLoad) {
            if (service != null) {
                try {
                    // Uses the synced geniesession value, falling back to usersession and then to
                    // null.
                    _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null));

                    _vehicleID=service.getSyncedServerProperty("vehicle", "vehicleid");

                    _firstLoad = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs even when service was null or the ids could not be read.
        selectTopButton(_currentSelectedTab,_currentSelectedPagePos);

    }

    //세팅할 날짜만큼의 시작일자와 종료일자를 리턴하여준다.
    public STdate setDate(int setPos){
        // Gives page setPos of the current tab a range whose enddate is the start of the following
        // period. The time of day from _queryDate is kept, but only the date reaches the yyyyMMdd
        // params.
        int pos = setPos;

        //현재날짜 세팅
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(_queryDate);
        int lastPagePos = MAX_VIEWPAGE_PAGECNT -1 ;
        //탭 확인
        if (_currentSelectedTab == OPMODE_WEEK) {
            int sunday = 1;
            // In a week that starts on Sunday, setting MONDAY on a Sunday would move forward to
            // the next day. Stepping back to Saturday first keeps the Monday of the week that this
            // Sunday ends.
            if (calendar.get(Calendar.DAY_OF_WEEK) == sunday) {
                //만일 일요일이면
                calendar.add(Calendar.DATE, -1);//하루 전으로 뺀다.
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            //하루 전에 일요일을 넣어줬으니 여기서 월요일로 만들어 최신의 날을 가져오도록 해야한다.

            int amount = lastPagePos - pos; //주단위일때 빼주어야 할 전체 주 수를 가져온다.
            // For example, page 96 gives 99 - 96 = 3 weeks, so amount is -21 days from the current
            // week's Monday.
            amount *= -7;//주단위 -5 등으로 일(day) 단위를 맞춘다.
            calendar.add(Calendar.DATE, amount);//일단위로 만들었으니 일 단위로 빼도록 처리

            setDate.startdate = calendar.getTime();//당장의 시작날짜를 가져온다.
            // enddate is the next Monday, seven days after startdate.
            calendar.add(Calendar.DATE, 7);//일주일 플러스
            setDate.enddate = calendar.getTime(); //시작 날짜로 부터 일주일 후   이렇게 해서 시작 일자와 종료일자를 설정해 준다.
        }else if(_currentSelectedTab == OPMODE_MONTH){//월단위면.
            // Counts back from the first day of _queryDate's month. Page 98 gives amount -1, so
            // startdate is the first of last month and enddate is the first of this month.
            calendar.set(Calendar.DATE, 1);//매 달 1일로 세팅하고
            int amount = lastPagePos-pos;//같은 기준의 주단위일 때에서 월단위로 바꾸어 빼줄 정도만 가져온다.
            amount *= -1;//역할 전단위를 가져온다.
            calendar.add(Calendar.MONTH, amount);//시작날짜까지만 빼어준다.



            setDate.startdate = calendar.getTime();//시작 날짜를 가진다.
            calendar.add(Calendar.MONTH, +1);//하나 플러스
            setDate.enddate = calendar.getTime();//종료날짜를 가진다. 이로써 시작부터 종료까지의 날짜를 세팅한다.
        }else if(_currentSelectedTab == OPMODE_YEAR){
            // startdate is January 1 of the year 99 - setPos years back, and enddate is the next
            // January 1.
            calendar.set(Calendar.DAY_OF_YEAR, 1);//1월 1일로 일단 맞춰놓고

            int amount = lastPagePos - pos;
            amount *= -1;
            calendar.add(Calendar.YEAR, amount);//년 단위로 빼준다.

            setDate.startdate = calendar.getTime();//시작날짜를 받아온다.
            calendar.add(Calendar.YEAR, +1);//년도단위로  1을 플러스해준다.
            setDate.enddate = calendar.getTime();//종료 날짜를 받는다.
        }

        return setDate;
    }

    //설정된 날짜타이틀의 내용을 넣어주낟.

    public void setDateTitle(){//설정된 날짜타이틀이용
        //텍스트뷰에 표시할 내용을 설정해 줄 클래스.

        STdate date= setDate(_currentSelectedPagePos);
        //주는 월과 일로 보인다.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_month_and_day));
        //월 단위일 때에서는 연 과 월로 보인다.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat(getString(R.string.date_format_year_and_month));
        //년 단위일 때에서는 년으로만 보인다.
        SimpleDateFormat dateFormat3 = new SimpleDateFormat(getString(R.string.date_format_year));

        // The week range reads start ~ end in month-and-day form. Because enddate is the following
        // Monday, it ends on the next week's Monday. The year label comes from startdate.
        if (_currentSelectedTab == OPMODE_WEEK) {//주단위 세팅 일 때..
            String value = String.format("%s ~ %s", dateFormat.format(date.startdate), dateFormat.format(date.enddate));//~로 이어준다.

            String value1 = String.format("%s", dateFormat3.format(date.startdate));//년의 텍스트 처리

            textview_year.setText(value1);
            textview_week.setText(value);
        } else if (_currentSelectedTab == OPMODE_MONTH) {//월단위 세팅 일때..
            String value = String.format("%s", dateFormat2.format(date.startdate));
            _textview_date.setText(value);
        } else if (_currentSelectedTab == OPMODE_YEAR) {
            String value = String.format("%s", dateFormat3.format(date.startdate));
            _textview_date.setText(value);
        }
        // The next arrow is hidden on page 99. Both arrow listeners are created again on every
        // title refresh.
        if (_currentSelectedPagePos == MAX_VIEWPAGE_PAGECNT - 1) {
            _imageview_next.setVisibility(View.INVISIBLE);
        } else {
            _imageview_next.setVisibility(View.VISIBLE);
        }



        //다음으로 넘기기
        _imageview_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves one period forward. The pager's onPageSelected then updates the position
                // and the title.
                _currentSelectedPagePos++;
                _pager.setCurrentItem(_currentSelectedPagePos);
            }
        });

        //다시 전으로 넘기기.
        _imageview_prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at page 0, the oldest blank page.
                if (_currentSelectedPagePos > 0) {
                    _currentSelectedPagePos--;
                    _pager.setCurrentItem(_currentSelectedPagePos);
                }
            }
        });

    }

    /**
     * Blank page used for positions 0-4. It is static with no constructor arguments, so the
     * fragment manager can re-create it.
     */
    public static class EmptyFragment extends Fragment {
    }

    /**
     * The handler on the background thread created in onCreate.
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
     * Mutable start and end pair that setDate fills; see the shared setDate field.
     */
    public class STdate{
        Date startdate;
        Date enddate;
    }
}
