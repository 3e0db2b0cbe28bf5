/*
 * Hosts a 100-page ViewPager of ScrFragMgmtToday pages, one calendar day per page. The last page
 * (index 99) shows the reference date, and each earlier page is one day before it. The reference
 * date comes from a "date" argument in yyyy-MM-dd form, or from the current time. Each page's
 * arguments carry JSON with the session, vehicle id and yyyyMMdd dates for that day and the next.
 * Page changes update the title and arrow views owned by the host activity. The selected position
 * is kept across saved state, and a background and a main-thread handler are exposed to pages
 * through HelperHandlerInterface.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.utils.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ScrFragMgmtTodayContainer extends Fragment implements HelperHandlerInterface {

    /**
     * Page count: 100 pages cover the reference day plus 99 days before it.
     */
    private static final int MAX_VIEWPAGE_PAGECNT = 100;
    final static LatLng SEOUL = new LatLng(37.56621, 126.97790);
    protected final static boolean trace_lifecycle = false;
    private ScrFragMgmtTodayContainer _this = this;
    GoogleMap _gmap_ref;
    /**
     * Full class name; only the part after the last '.' is used as the debug tag.
     */
    protected String TAG = getClass().getName();
    /**
     * Selected page index, from 0 to 99; page 99 is the reference date.
     */
    int _currentSelectedPagePos;
    private Handler _ownerHandler = new Handler();
    private ViewPager _pager;
    private Date _today;
    /**
     * Locale.US keeps the query dates in ASCII digits; _basedateFormat below parses only the
     * "date" argument.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private SimpleDateFormat _basedateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;
    private TextView _textview_date = null;
    private ImageView _imageview_next = null;
    private ImageView _imageview_prev = null;

    private String _geniesession;
    private String _vehicleid;
    private ExFragmentPagerAdapter _pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is read here and again in onActivityCreated, where the camera is first
        // positioned.
        _gmap_ref = ((ScrMgmtGoogleMapViewActivity) getActivity()).getMap();
        String date = null;
        Bundle fargs = getArguments();
        if (fargs != null) {
            date = fargs.getString("date");
        }

        if (date != null) {
            try {
                // An unparseable "date" argument falls back to the current time instead of
                // failing.
                _today = _basedateFormat.parse(date);
            } catch (Exception ex) {
                ex.printStackTrace();
                _today = new Date();
            }
        } else {
            _today = new Date();
        }

        // Each onCreate starts its own thread; onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread("support_handle msg[today]", Process.THREAD_PRIORITY_BACKGROUND);    // 우선순위는 백그라운드 수준.
        handlerThread.setDaemon(true);
        handlerThread.start();
        _supportHandlerLooper = handlerThread.getLooper();
        _supportHandler = new Handler(_supportHandlerLooper);

        if (savedInstanceState != null) {
            // 선택했던 뷰 페이지 위치를 복원한다
            _currentSelectedPagePos = savedInstanceState.getInt("currentSelectedPagePos", MAX_VIEWPAGE_PAGECNT - 1);
        } else {
            _currentSelectedPagePos = MAX_VIEWPAGE_PAGECNT - 1;    // 마지막 페이지(오늘)
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragpanel_todayview, container, false);

        // These views are looked up in the activity's layout, not in rootView, so that layout must
        // contain title, img_next and img_back.
        _textview_date = (TextView) ((ScrMgmtGoogleMapViewActivity) getActivity()).findViewById(R.id.title);
        _imageview_next = (ImageView) ((ScrMgmtGoogleMapViewActivity) getActivity()).findViewById(R.id.img_next);
        _imageview_prev = (ImageView) ((ScrMgmtGoogleMapViewActivity) getActivity()).findViewById(R.id.img_back);

        AppHelper.attachDbgNameTag(getActivity(), rootView, TAG.substring(TAG.lastIndexOf('.') + 1));
        _pager = (ViewPager) rootView.findViewById(R.id.pager);

        JSONObject jparam = ((ScrMgmtGoogleMapViewActivity) this.getActivity()).getJParams();
        // The session is geniesession, else usersession, else null; pages receive it as
        // "usersession".
        _geniesession = jparam.optString("geniesession", jparam.optString("usersession", null));
        _vehicleid = jparam.optString("vehicleid", null);
        createPagerAdater();

        // pager 설정과 지난 내용 복원;;
        _pager.setAdapter(_pagerAdapter);
        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG, "position: " + position);
                // The title and arrows are refreshed only through this callback, so they change
                // when a page is selected.
                _currentSelectedPagePos = position;
                setDateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 페이지는 0 base index임. 실제 뷰 페이지 갯수로 빼면 안된다.
        _pager.setCurrentItem(_currentSelectedPagePos);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate; without it, rotating the screen returns to the last page.
        outState.putInt("currentSelectedPagePos", _currentSelectedPagePos);
    }

    private void createPagerAdater() {
        _pagerAdapter = new ExFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return MAX_VIEWPAGE_PAGECNT;
            }

            @Override
            public Fragment createItem(int pageNumber) {

                Fragment e = null;
                // Counts back from the last page: page 99 gives 0 days, page 97 gives 2 and page 5
                // gives 94.
                int daysfrom_today = MAX_VIEWPAGE_PAGECNT - 1 - pageNumber;
                // Pages 0 to 4 get a page fragment with no arguments, so getItem adds no
                // pagenumber to them.
                if (pageNumber < 5) {
                    e = new ScrFragMgmtToday();
                    Log.e(TAG, String.format("!!! createItem]  !! bad  pageNumber=%d item=%s", pageNumber, e));
                } else {
                    e = new ScrFragMgmtToday();
                    Log.e(TAG, String.format("!!! createItem] pageNumber=%d item=%s", pageNumber, e));

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_today);
                    // Example: page 97 with the reference date D gives from = D minus 2 days and
                    // to = D minus 1 day; the format drops the time of day.
                    cal.add(Calendar.DATE, -daysfrom_today);
                    Date from = cal.getTime();

                    cal.add(Calendar.DATE, 1);
                    Date to = cal.getTime();
                    Bundle bdl = new Bundle();
                    try {
                        JSONObject params = new JSONObject();
                        params.put("usersession", _geniesession);
                        params.put("vehicleid", _vehicleid);
                        params.put("querydate", _dateFormat.format(from));
                        params.put("querydate_nextday", _dateFormat.format(to));
                        params.put("pagenumber", pageNumber);

                        bdl.putString("params", params.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The bundle is attached even if building the JSON failed, in which case it
                    // has no "params".
                    e.setArguments(bdl);
                }
                return e;
            }
        };
    }

    public boolean firstLoad = true;

    @Override
    public void onDestroyView() {
        if (_pagerAdapter != null) {
            // Removes every child page the adapter created; commitAllowingStateLoss lets this run
            // after the state has been saved.
            _pagerAdapter.fragmentRemoveAll();

            _pager.removeAllViews();
            _pager.setAdapter(null);
            _pagerAdapter = null;
        }
        _pager = null;
        // Reset to true each time the view is torn down.
        firstLoad = true;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (_supportHandlerLooper != null)
            try {
                _supportHandlerLooper.quit();
            } catch (Exception ex) {

            }
        _supportHandlerLooper = null;
        _supportHandler = null;


        super.onDestroy();
    }

    /**
     * Selected date = _today minus (99 - position) days; for example, position 97 shows two days
     * before the reference date. The format comes from a string resource.
     */
    public void setDateTitle() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_year_and_month_and_day));

        Calendar cal = Calendar.getInstance();
        cal.setTime(_today);
        cal.add(Calendar.DATE, -(MAX_VIEWPAGE_PAGECNT - 1 - _currentSelectedPagePos));
        String date = dateFormat.format(cal.getTime());
        _textview_date.setText(date);

        // 오늘 페이지이면 다음 버튼을 숨긴다
        if(_currentSelectedPagePos == MAX_VIEWPAGE_PAGECNT - 1){
            _imageview_next.setVisibility(View.INVISIBLE);
        }else{
            _imageview_next.setVisibility(View.VISIBLE);
        }

        // The listeners are set again on every page change; each one simply replaces the one
        // before.
        _imageview_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden on the last page, and an invisible view gets no clicks, so
                // this runs only below page 99.
                _currentSelectedPagePos++;
                _pager.setCurrentItem(_currentSelectedPagePos);
            }
        });

        _imageview_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at page 0, the oldest day.
                if (_currentSelectedPagePos > 0) {
                    _currentSelectedPagePos--;
                    _pager.setCurrentItem(_currentSelectedPagePos);
                }
            }
        });
    }

    @Override
    public Handler getSupportHandler() {
        // Null once onDestroy has run.
        return _supportHandler;
    }

    @Override
    public Handler getOwnerHandler() {
        return _ownerHandler;
    }

    public int getCurrentSelectedPageNumber(){
        return _currentSelectedPagePos;
    }

    /**
     * Wraps FragmentStatePagerAdapter so subclasses supply pages through createItem. getItem
     * stamps each page's position into its arguments and records the page for findItem and
     * fragmentRemoveAll. The list only grows until fragmentRemoveAll, so a page created twice
     * appears twice and findItem returns the earlier one.
     */
    private abstract class ExFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
        private FragmentManager _fragmentManager;

        public ExFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            _fragmentManager = fm;
        }

        public abstract Fragment createItem(int pageNumber);

        @Override
        public abstract int getCount();

        @Override
        public final Fragment getItem(int position) {

            Fragment retv = createItem(position);
            if (retv != null) {
                // Stored as an int in the bundle itself, separate from the "pagenumber" inside the
                // JSON params string.
                if (retv.getArguments() != null)
                    retv.getArguments().putInt("pagenumber", position);

                _fragments.add(retv);
            }
            return retv;
        }

        public void fragmentRemoveAll() {
            for (int i = 0; i < _fragments.size(); ++i) {
                Fragment f = _fragments.get(i);
                // Each page is removed in its own transaction.
                _fragmentManager.beginTransaction().remove(f).commitAllowingStateLoss();
            }
            _fragments.clear();

        }

        public Fragment findItem(int pageNumber) {
            for (int i = 0; i < _fragments.size(); ++i) {
                Fragment f = _fragments.get(i);
                // Every tracked page must have arguments, or this call throws
                // NullPointerException.
                if (pageNumber == f.getArguments().getInt("pagenumber")) {
                    return f;
                }
            }
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _gmap_ref = ((ScrMgmtGoogleMapViewActivity) getActivity()).getMap();
        if (_gmap_ref != null) {
            // The map starts centred on Seoul at zoom 10.
            _gmap_ref.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
        }
    }
}
