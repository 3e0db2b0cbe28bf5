/*
 * Shows eco-check data in a ViewPager with 100 pages per tab (day, week, month), where the last
 * page is the current period and each earlier page is one period further back. Each tab has its
 * own adapter. selectTopButton restyles the three tab buttons, tears down the adapter in use and
 * attaches the chosen one. Each data page is a ScrFragMgmtEcoCheck whose arguments carry JSON
 * params with a date range from setDate, computed from _queryDate, the selected tab and the page
 * offset. onResumeOnCZRemote first reads the session and vehicle ids from the remote service and
 * then calls selectTopButton, so pages created from there carry those ids; onPause detaches the
 * adapter and onDestroy stops the background handler thread.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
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
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ScrMgmtEcoCheckActivity extends CZCommonFragmentActivity implements HelperHandlerInterface
{    
	/**
	 * Bound to the background HandlerThread created in onCreate and handed out through
	 * getSupportHandler.
	 */
	private Handler _supportHandler;
	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity.
	 */
	private Handler _ownerHandler = new Handler();
	/**
	 * Kept so onDestroy can quit the background thread's loop.
	 */
	private Looper _supportHandlerLooper;
	
	/**
	 * Page index p shows the period 99 - p steps back from _queryDate; pages below 5 are
	 * placeholders, so the oldest data page is 5, i.e. 94 periods back.
	 */
	private final static int MAX_VIEWPAGE_PAGECNT = 100;		
	private ViewPager _pager;    
    /**
     * Index 0 is the day tab, 1 the week tab and 2 the month tab, matching the tabIndex values
     * used by selectTopButton and setDate.
     */
    private ExFragmentPagerAdapter[] _pagerAdapters = new ExFragmentPagerAdapter[3];
    /**
     * Set once to the current moment in onCreate; every range is computed relative to it, so pages
     * keep the same anchor while the activity lives.
     */
    private Date _queryDate;
    
    /**
     * Tab and page are saved and restored across instance state; the default page is the last one,
     * the current period.
     */
    int _currentSelectedTab = 0;
    int _currentSelectedPagePos = MAX_VIEWPAGE_PAGECNT - 1;
    LinearLayout _icon_layout_today;
    LinearLayout _icon_layout_week;
    LinearLayout _icon_layout_month;
    /**
     * The adapter on the pager, or null after onPause; selectTopButton uses it to remove the
     * previous tab's fragments before attaching another adapter.
     */
    ExFragmentPagerAdapter _currentFragmentPagerAdapter;
    /**
     * Fixed US locale so the yyyyMMdd strings sent in params never depend on the device locale.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private TextView _textview_date = null;
    private ImageView _imageview_next = null;
    private ImageView _imageview_prev = null;

    /**
     * Shown only on the week tab, with year and range on separate lines; the day and month tabs
     * use _textview_date instead.
     */
    private LinearLayout linear_date = null;
    private TextView textview_year = null;
    private TextView textview_week = null;
    
    String _vehicleID;
    String _geniesessionID;

    /**
     * One shared instance that setDate overwrites in place, so each caller reads startdate and
     * enddate right after its own setDate call.
     */
    STdate setDate = new STdate();

    /**
     * Cleared only after the ids are read successfully, so a failed read is retried on the next
     * resume.
     */
    boolean _firstLoad = true;

    Animation ani;

    /**
     * Placeholder for pages below index 5, which carry no arguments and request no data.
     */
    public static class EmptyFragment extends Fragment {}

    /**
     * A start and end pair where the end is the start of the following period: one day, seven days
     * or one month later.
     */
    public class STdate
    {
        Date startdate;
        Date enddate;
    }
    
    /**
     * Records every fragment it creates so removeAll can pull them out of the fragment manager
     * before the pager drops the adapter.
     */
    public abstract class ExFragmentPagerAdapter extends FragmentStatePagerAdapter {		
		private ArrayList<Fragment> _fragments = new ArrayList<Fragment>();	
		private FragmentManager _fragmentManager;
		
		public ExFragmentPagerAdapter(FragmentManager fm) {
			super(fm);		
			_fragmentManager = fm;
		}
					
		/**
		 * Final so subclasses only supply createItem; every non-null result is recorded, even when
		 * the same position is created again.
		 */
		@Override
		public final Fragment getItem(int pos) {
			Fragment fragment = createItem(pos);
			if (fragment != null)
				_fragments.add(fragment);
			return fragment;
		}
		
		public abstract Fragment createItem(int pos);

		@Override
		public abstract int getCount();		
		
		/**
		 * Each removal is committed in its own transaction, and the list is cleared so the adapter
		 * can be attached again later without stale entries.
		 */
		public void removeAll() {
			for (int i = 0; i < _fragments.size(); i++)
				_fragmentManager.beginTransaction().remove(_fragments.get(i)).commit();
			_fragments.clear();
		}
	}
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scrmgmt_echocheck);
        
        AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));        
        AppHelper.setNotiBarColor(this, getResources().getColor(R.color.default_notibar_color));
        ActivityUIHelper.setActivityTitle(this, getString(R.string.mgmt_menuname_style));
        ActivityUIHelper.activateBackButton(this, R.id.layout_back);
        
		//create support message handler thread
    	HandlerThread ht = new HandlerThread("support_handler(ecocheck)", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    	ht.setDaemon(true);
    	ht.start();
    	_supportHandlerLooper = ht.getLooper();
    	_supportHandler = new Handler(_supportHandlerLooper);

        //1. Prepare pager and adapter
        _pager = (ViewPager) findViewById(R.id.pager);
        
        _queryDate = new Date(); // Today

        _textview_date = (TextView) findViewById(R.id.title);
        _imageview_next = (ImageView) findViewById(R.id.img_next);
        _imageview_prev = (ImageView) findViewById(R.id.img_back);

        linear_date = (LinearLayout) findViewById(R.id.linear_title);
        textview_year = (TextView) findViewById(R.id.title_year);
        textview_week = (TextView) findViewById(R.id.title_week);

        // Day tab: data pages get page_number, a trace flag on the last page, OPMODE_TODAY and
        // params that alone include hs "0"; if building the JSON throws, the trace is printed and
        // the fragment still gets args without params.
        _pagerAdapters[0] = new ExFragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment createItem(int pos) {
        		Fragment fragment;        		
        		if (pos < 5)
        			fragment = new EmptyFragment();
        		else {        		
        			fragment = new ScrFragMgmtEcoCheck();
    	            Bundle args = new Bundle();
    	            args.putInt("page_number", pos);
    	            if (pos == MAX_VIEWPAGE_PAGECNT - 1)
    	            	args.putBoolean("trace", true);
    	            
    	            // setDate reads _currentSelectedTab rather than this adapter's tab; this is
    	            // correct because selectTopButton sets that field before attaching the
    	            // adapter.
    	            setDate = setDate(pos);

    	            try {
    	                args.putInt("opmode", ScrFragMgmtEcoCheck.OPMODE_TODAY);
    	                args.putString("params",
                                new JSONObject()
    	                        .put("usersession", _geniesessionID)
                                .put("vehicleid", _vehicleID)
                                .put("startdate", _dateFormat.format(setDate.startdate))
                                .put("enddate", _dateFormat.format(setDate.enddate))
                                .put("hs","0")
                                .put("summary","1")
                        .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fragment.setArguments(args);
			}
        	        		
        	return fragment;
		}			

        	
			@Override
			public int getCount() {						
				return MAX_VIEWPAGE_PAGECNT;
			}		
		};
        
        // Week tab, built like the day tab but with OPMODE_WEEK, no hs key and a log line for each
        // page created or discarded.
        _pagerAdapters[1] = new ExFragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment createItem(int pos) {
        		Fragment fragment;        		
        		if (pos < 5) {
        			fragment = new EmptyFragment();
        			Log.e(TAG, "getItem : " + pos + " disacarded");
        		}
        		else		        		
        		{
        			Log.e(TAG, "[w]createItem : " + pos);
        			
        			fragment = new ScrFragMgmtEcoCheck();
    	            Bundle args = new Bundle();
    	            args.putInt("page_number", pos);
    	            if (pos == MAX_VIEWPAGE_PAGECNT - 1)
    	            	args.putBoolean("trace", true);
    	            
    	            setDate = setDate(pos);

    	            try {
    	                args.putInt("opmode", ScrFragMgmtEcoCheck.OPMODE_WEEK);
    	                args.putString("params",
                                new JSONObject()
    	                        .put("usersession", _geniesessionID)
                                .put("vehicleid", _vehicleID)
                                .put("startdate", _dateFormat.format(setDate.startdate))
                                .put("enddate", _dateFormat.format(setDate.enddate))
                                .put("summary","1")
                                .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fragment.setArguments(args);        			
        		}
        	        		
        	return fragment;
		}			

        	
			@Override
			public int getCount() {						
				return MAX_VIEWPAGE_PAGECNT;
			}		
		}; 
		
        // Month tab, built like the week tab but with OPMODE_MONTH.
        _pagerAdapters[2] = new ExFragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment createItem(int pos) {
        		Fragment fragment;        		
        		if (pos < 5)
        			fragment = new EmptyFragment();
        		else {
        			Log.e(TAG, "[m]createItem : " + pos);
        			
        			fragment = new ScrFragMgmtEcoCheck();
    	            Bundle args = new Bundle();
    	            args.putInt("page_number", pos);
    	            if (pos == MAX_VIEWPAGE_PAGECNT - 1)
    	            	args.putBoolean("trace", true);

                    setDate = setDate(pos);

                    try {
                        args.putInt("opmode", ScrFragMgmtEcoCheck.OPMODE_MONTH);
                        args.putString("params",
                                new JSONObject()
                                        .put("usersession", _geniesessionID)
                                        .put("vehicleid", _vehicleID)
                                        .put("startdate", _dateFormat.format(setDate.startdate))
                                        .put("enddate", _dateFormat.format(setDate.enddate))
                                        .put("summary","1")
                                        .toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    fragment.setArguments(args);
        		}

			return fragment;
			}			

        	
			@Override
			public int getCount() {						
				return MAX_VIEWPAGE_PAGECNT;
			}		
		};		

		// Each page selection, by swipe or by the arrows, records the position and refreshes the
		// title for that page's range.
		_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int position) {
					_currentSelectedPagePos = position;
					setDateTitle();				
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

		_icon_layout_today = (LinearLayout)findViewById(R.id.layout_today);
		_icon_layout_week = (LinearLayout)findViewById(R.id.layout_week);
		_icon_layout_month = (LinearLayout)findViewById(R.id.layout_month);

		// Every tab button jumps to the last page, the current period of that tab.
		_icon_layout_today.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTopButton(0, MAX_VIEWPAGE_PAGECNT - 1);
			}
		});
		_icon_layout_week.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTopButton(1, MAX_VIEWPAGE_PAGECNT - 1);
			}
		});
		_icon_layout_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTopButton(2, MAX_VIEWPAGE_PAGECNT - 1);
			}
		});
    }

	// sets the UI for the selected tab.
	public void selectTopButton(int tabIndex, int pageIndex) {
		ImageView icon;
		TextView textview;
		//"layout_today", "layout_week", "layout_month"
		// page 0 is today. click or tab
		icon = (ImageView) _icon_layout_today.findViewById(R.id.icon);
		textview = (TextView) _icon_layout_today.findViewById(R.id.textview);

		if (tabIndex == 0) {
			_icon_layout_today.setBackgroundResource(R.drawable.roundbox_right);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_today_on));
			textview.setTextColor(getResources().getColor(R.color.mgmt_tab_select));
		} else {
			_icon_layout_today.setBackgroundColor(getResources().getColor(R.color.mgmt_body_bg));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_today_off));
			textview.setTextColor(getResources().getColor(R.color.mgmt_tab_unselect));
		}

		// page 1 is week. click or tab
		icon = (ImageView) _icon_layout_week.findViewById(R.id.icon);
		textview = (TextView) _icon_layout_week.findViewById(R.id.textview);

		if (tabIndex == 1) {
			_icon_layout_week.setBackgroundResource(R.drawable.roundbox_left_right);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_week_on));
			textview.setTextColor(getResources().getColor(R.color.mgmt_tab_select));
		} else {
			_icon_layout_week.setBackgroundColor(getResources().getColor(R.color.mgmt_body_bg));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_week_off));
			textview.setTextColor(getResources().getColor(R.color.mgmt_tab_unselect));
		}

		// page 2 is month. click or tab
		icon = (ImageView) _icon_layout_month.findViewById(R.id.icon);
		textview = (TextView) _icon_layout_month.findViewById(R.id.textview);

		if (tabIndex == 2) {
			_icon_layout_month.setBackgroundResource(R.drawable.roundbox_left);
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_month_on));
			textview.setTextColor(getResources().getColor(R.color.mgmt_tab_select));
		} else {
			_icon_layout_month.setBackgroundColor(getResources().getColor(R.color.mgmt_body_bg));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_month_off));
			textview.setTextColor(getResources().getColor(R.color.mgmt_tab_unselect));
		}

		// The old tab's fragments are removed and the pager is emptied first; otherwise fragments
		// built for the previous tab's opmode would stay in the fragment manager.
		if (_currentFragmentPagerAdapter != null) {
			_currentFragmentPagerAdapter.removeAll();
			_pager.removeAllViews();
			_pager.setAdapter(null);
		}

		// Must be set before setAdapter and setCurrentItem, because page creation through
		// createItem and setDate depends on the current tab.
		_currentSelectedTab = tabIndex;
		switch (tabIndex) {
			case 0: {
				_pager.setAdapter(_pagerAdapters[0]);
				_pager.setCurrentItem(pageIndex);
				_currentFragmentPagerAdapter = _pagerAdapters[0];
				break;
			}

			case 1: {
				_pager.setAdapter(_pagerAdapters[1]);
				_pager.setCurrentItem(pageIndex);
				_currentFragmentPagerAdapter = _pagerAdapters[1];
				break;
			}

			case 2: {
				_pager.setAdapter(_pagerAdapters[2]);
				_pager.setCurrentItem(pageIndex);
				_currentFragmentPagerAdapter = _pagerAdapters[2];
				break;
			}
		}

		// The week tab shows year and range in a two-line layout, while the other tabs use the
		// single date text.
		if(tabIndex == 1){
			_textview_date.setVisibility(View.GONE);
			linear_date.setVisibility(View.VISIBLE);
		}
        else{
			_textview_date.setVisibility(View.VISIBLE);
			linear_date.setVisibility(View.GONE);
		}
        // The title comes from _currentSelectedPagePos, which onPageSelected updates when
        // setCurrentItem moves the pager.
        setDateTitle();


	}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	Log.e(TAG, "on restore instance");
    	
    	// Only the saved fields are restored here; onResumeOnCZRemote then applies them through
    	// selectTopButton.
    	_currentSelectedTab = savedInstanceState.getInt("selectedtab", 0);
	_currentSelectedPagePos = savedInstanceState.getInt("selectedpos", MAX_VIEWPAGE_PAGECNT - 1);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {    
    	super.onSaveInstanceState(outState);
    	Log.e(TAG, "on save instance");    	
    	
    	outState.putInt("selectedtab", _currentSelectedTab);
    	outState.putInt("selectedpos", _currentSelectedPagePos);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	Log.e(TAG, "on pause");

    	// Fragments and adapter are dropped on every pause and the field is nulled, so the next
    	// selectTopButton skips teardown and the pager is rebuilt when onResumeOnCZRemote runs.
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
		
    	// Quitting the looper ends the background thread; any exception here is ignored so
    	// super.onDestroy still runs.
    	try { _supportHandlerLooper.quit(); } catch (Exception e) {}		
		super.onDestroy();
	}
    
    // 옵션은 이 시점에 와서야 얻어질 수 있다.
    @Override
    public void onResumeOnCZRemote(ICruzplusService service){
    	super.onResumeOnCZRemote(service); // always call first!
    	Log.e(TAG, "on onResumeOnCZRemote");
        // The ids are read once per activity. With a null service they stay null, and
        // JSONObject.put with a null value leaves the usersession and vehicleid keys out of the
        // params.
        if (_firstLoad && service != null) {

            try
            {
                String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "usersession", null);
                // If no geniesession value is stored, the usersession value read just above is
                // used instead.
                _geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(service, "geniesession", usersession);
                _vehicleID = service.getSyncedServerProperty("vehicle", "vehicleid");

                _firstLoad = false;
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }

    	// Runs on every resume, whether or not the ids were loaded, and re-applies the saved or
    	// current tab and page.
    	selectTopButton(_currentSelectedTab, _currentSelectedPagePos);
    }

    /**
     * Fills the shared setDate for pageIndex under the current tab and returns it. On the day tab
     * page 99 starts at _queryDate, time of day included, and ends one day later; page 97 starts
     * two days earlier. If the tab is not 0, 1 or 2, the previous range is returned unchanged.
     */
    public STdate setDate(int pageIndex)
    {
        Calendar cal = Calendar.getInstance();

        cal.setTime(_queryDate);

        if (_currentSelectedTab == 0) { // day
            int diff = MAX_VIEWPAGE_PAGECNT - 1 - pageIndex;
            cal.add(Calendar.DAY_OF_MONTH, -diff);
            setDate.startdate = cal.getTime(); // start

            cal.add(Calendar.DAY_OF_MONTH, +1);
            setDate.enddate = cal.getTime(); // end
        }
        else if (_currentSelectedTab == 1) { // week
            int weeksBack = MAX_VIEWPAGE_PAGECNT - 1 - pageIndex;

            // When the first day of the week is Sunday, setting MONDAY on a Sunday would move
            // forward to the next day; stepping back to Saturday first keeps the result on the
            // Monday that starts the week ending this Sunday.
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                cal.add( Calendar.DAY_OF_MONTH, -1 );
            }

            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // Page 98 gives weeksBack 1, so the range runs from the previous week's Monday to this
            // week's Monday.
            cal.add(Calendar.DAY_OF_MONTH, -7*weeksBack); // parent week
            setDate.startdate = cal.getTime(); // start

            cal.add(Calendar.DAY_OF_MONTH, +7);
            setDate.enddate = cal.getTime(); // end
        }
        else if(_currentSelectedTab == 2) { // month
            // The day is moved to the 1st before subtracting months, so a start on the 31st is not
            // clamped in shorter months; page 96 starts on the 1st three months back and ends on
            // the 1st of the month after that.
            cal.set(Calendar.DAY_OF_MONTH, 1);

            int monthsBack = MAX_VIEWPAGE_PAGECNT - 1 - pageIndex;
            cal.add(Calendar.MONTH, -monthsBack); // parent month
            setDate.startdate = cal.getTime(); // start

            cal.add(Calendar.MONTH, +1);
            setDate.enddate = cal.getTime(); // end
        }

        return setDate;
    }

    /**
     * Recomputes the range for the current page, writes the title for the current tab, shows or
     * hides the next arrow and registers the arrow click listeners again, replacing the ones set
     * by the previous call. The date patterns come from string resources and are applied in the
     * device's default locale.
     */
    public void setDateTitle() {
    	//"layout_today", "layout_week", "layout_month"
        setDate = setDate(_currentSelectedPagePos);

        SimpleDateFormat df_date = new SimpleDateFormat(getString(R.string.date_format_month_and_day));
        SimpleDateFormat df_date_week = new SimpleDateFormat(getString(R.string.date_format_month_and_day));
        SimpleDateFormat df_date_month = new SimpleDateFormat(getString(R.string.date_format_year_and_month));
        SimpleDateFormat df_date_year = new SimpleDateFormat(getString(R.string.date_format_year));

        if (_currentSelectedTab == 1) { // week
            // The right side of the range is enddate, the Monday after the week shown.
            String title = String.format("%s ~ %s", df_date_week.format(setDate.startdate), df_date_week.format(setDate.enddate));
            textview_year.setText(df_date_year.format(setDate.startdate));
            textview_week.setText(title);
        }
        else if (_currentSelectedTab == 2) { // month
            String title = String.format("%s", df_date_month.format(setDate.startdate));
            _textview_date.setText(title);
        }
        else if(_currentSelectedTab == 0) { // day
            String title = String.format("%s", df_date.format(setDate.startdate));
            _textview_date.setText(title);
        }

        if (_currentSelectedPagePos == MAX_VIEWPAGE_PAGECNT - 1){ // 마지막페이지일때(오늘- day,week,month),다음화살표 표시하지않음.
            _imageview_next.setVisibility(View.INVISIBLE);
        }else{
            _imageview_next.setVisibility(View.VISIBLE);
        }

        _imageview_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable while the arrow is visible, which setDateTitle allows only before
                // the last page.
                _currentSelectedPagePos++;
                _pager.setCurrentItem(_currentSelectedPagePos);
            }
        });

        _imageview_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at index 0, so the back arrow can also reach the empty placeholder pages
                // below 5.
                if (_currentSelectedPagePos > 0) {
                    _currentSelectedPagePos--;
                    _pager.setCurrentItem(_currentSelectedPagePos);
                }
            }
        });
    }
	
	@Override	
	public void onReceiveCZRemoteMsg(int eventid, String parameter) { 
		super.onReceiveCZRemoteMsg(eventid, parameter);
	}

	/**
	 * Gives HelperHandlerInterface users the background handler, while getOwnerHandler gives them
	 * the handler created with the activity.
	 */
	@Override
	public Handler getSupportHandler() { return _supportHandler; }
	@Override
	public Handler getOwnerHandler() { return _ownerHandler; }

}
