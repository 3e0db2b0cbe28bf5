/*
 * Shows a trip analysis screen as one RecyclerView: a header row with term and category buttons,
 * chart cards built from the local SQLite tables tripdata and drivingdata, and a footer row.
 * Picking a term or category posts renderData to the activity's support handler. renderData
 * queries the chosen date range, builds JSON sections into _srcData, then on the UI thread
 * flattens them into _data and refreshes the adapter. Each chart card owns a child chart fragment,
 * which is created while binding and committed into its container once the row is attached to the
 * window. Sync timestamps in the app config decide whether the header offers a download; the
 * download fetches recent trips and their driving data and then renders again.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.R;
import com.miletec.carcloud.db.SQLiteDBConnection;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.ViewIDGenerator;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from two lists: _srcData holds one JSON section per rendered category, and _data holds
 * the flattened rows that the adapter shows between its header at position 0 and its footer at the
 * last position.
 */
public class ScrFragTripPage extends CZCommonSingleScrFragment implements ReclickListener {
	/**
	 * When true, SQL text and empty chart data are logged.
	 */
	private static boolean _trace;
	/**
	 * When true, getItemViewType turns every chart and plain item row into VIEWTYPE_ITEM_DUMMY,
	 * which prints the row's JSON source instead of drawing a chart.
	 */
	private static boolean SHOW_LISTITEM_SRC=false;

	private static final boolean TEST_QUERYAVALIALABLE=false;
	private static final int TEST_QUERYAVALIALABLE_DAYCNT=2;
	
	/**
	 * When true, the header keeps its default download description even after an earlier sync,
	 * instead of showing the update-needed text.
	 */
	private static final boolean testNotEnoughData=false;
	
	
	private View _rootView;
	private RecyclerView _recyclerView;
	/**
	 * Flattened rows read by the adapter at position-1; only _translateToListData rebuilds it, and
	 * that runs on the UI thread.
	 */
	private ArrayList<JSONObject> _data=new ArrayList<>();
	/**
	 * Sections built by the renderData* methods; renderData clears it before each render, so it
	 * only ever holds the latest term and category.
	 */
	private ArrayList<JSONObject> _srcData = new ArrayList<>();

	/**
	 * Credentials and ids loaded once in onResumeOnCZRemote and sent with the download request in
	 * _downloadSyncData.
	 */
	private String _vaccessKey=null;
	
	/**
	 * Vehicle key bound as the first parameter of every local query, so all charts show only this
	 * vehicle's rows.
	 */
	private int _vehicleuid;
	private String _vehicleid;
	private String _domain;
	
	private String _geniesessionID;
	
	/**
	 * Parsed jsondata of the latest stored vehicle status; renderDataDPF checks which keys its
	 * "vdpf0" object has to choose SQL columns.
	 */
	JSONObject _vehicleLastSensoredData;
	/**
	 * The "voem" object of the latest status; its spt_* flags hide category buttons and add
	 * optional chart items.
	 */
	JSONObject _vehicleOem;

	/**
	 * Makes onResumeOnCZRemote load ids and render only the first time the remote service becomes
	 * available for this instance.
	 */
	boolean _initDataLoaded=false;
	private SQLiteDBConnection _dbCon;
	private boolean _readonlyMode;
	/**
	 * True once a completed sync is recorded; it shows the category menu and lets term and
	 * category clicks trigger a render.
	 */
	private boolean _drivingDataSyncedAtFirstRun;
	
	/**
	 * Selected term and category ids, passed together to renderData on every click; onCreateView
	 * resets them to "thismonth" and "trips".
	 */
	private String _selectedTermMenuID;
	private String _selectedCategoryID;

	/**
	 * True when a driving data download is needed; onBindListHeader shows the download panel only
	 * then.
	 */
	private boolean _needDrivingDataSync;
	
	/**
	 * Marks a running download and also serves as its cancel switch: availableDownload returns it,
	 * so clearing it tells the downloader to stop fetching further parts.
	 */
	private boolean _downloading=false;
	/**
	 * Set when the number of handled download parts reaches the number of trips, or when there
	 * were no trips; _downloadSyncData records the sync only if it is true.
	 */
	private boolean _resultDrivingDataSynced;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The status bar color is set before the view exists, so it applies as soon as the
		// fragment is created.
		super.onCreate(savedInstanceState);
		ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_primary);

        
		getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {

			@Override
			public void onAttachFragment(FragmentManager fragmentManager,Fragment fragment) {
				if (fragment instanceof FragUIChart)
				{
					
				}
			}
		});
		// The read-only flag comes from the application object, so it is fixed for this fragment
		// instance.
		_readonlyMode=((CZApplication)getActivity().getApplication()).isAppReadonlyMode();
		
		_initDataLoaded=false;
		
		// The database stays open for the fragment's whole life and is closed in onDestroy; every
		// render and the download's exclude query use this one connection.
		_dbCon =new SQLiteDBConnection();
		_dbCon.open(getContext(), "czlocaldata.db",true);
		
	}
	
	
    
 
	@Override
	public void onDestroy() {
		_recyclerView=null;
		_rootView=null;

		// A failing close is ignored so the remaining cleanup and super.onDestroy still run.
		if (_dbCon !=null) {
			try {
				_dbCon.close();
			} catch (Exception e) {
			}
			_dbCon =null;
		}
		_srcData.clear();
		_data.clear();
		_vehicleLastSensoredData=null;
		_vehicleOem=null;
		
		super.onDestroy();
	}



	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Clearing the flag makes a running download see availableDownload return false and stop
		// fetching further parts once the view is gone.
		_downloading=false;
	}


	/**
	 * These range bounds are computed once per fragment instance in the initializer below, so an
	 * instance kept past midnight still uses the day it was created.
	 */
	private final Date TODAY;
	private final Date YESTERDAY;
	private final Date DAY7BEFORE;
	private final Date DAY30BEFORE;
	private final Date STARTDATE_OF_THISMONTH;
	private final Date ENDDATE_OF_THISMONTH;

	private final Date ENDDATE_OF_PREVMONTH;
	private final Date STARTDATE_OF_PREVMONTH;
	
	{
		// Every bound starts from today with the time part truncated, so the dates format to plain
		// yyyy-MM-dd strings for the SQL ranges.
		Calendar calendar=AppHelper.truncateTime(Calendar.getInstance());
		TODAY=calendar.getTime();
		calendar.add(Calendar.DATE, -1);
		YESTERDAY=calendar.getTime();
		calendar.setTime(TODAY);
		// Going back 6 days makes a 7-day range that includes today: on the 15th the range runs
		// from the 9th to the 15th.
		calendar.add(Calendar.DATE, -6); //last 7 days
		DAY7BEFORE =calendar.getTime();
		calendar.setTime(TODAY);
		// Going back 29 days likewise gives 30 days counting today.
		calendar.add(Calendar.DATE, -29); //last 30 days
		DAY30BEFORE =calendar.getTime();

		calendar.setTime(TODAY);
		// Day 1 of this month, plus one month, minus one day, gives the last day of this month: in
		// a 30-day month it reaches the 1st of the next month and then steps back to the 30th.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		STARTDATE_OF_THISMONTH=calendar.getTime();
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		ENDDATE_OF_THISMONTH=calendar.getTime();
		
		calendar.setTime(TODAY);
		// The day before the 1st of this month is the last day of the previous month; setting day
		// 1 on that date then gives the previous month's first day, and Calendar handles the year
		// change in January.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		ENDDATE_OF_PREVMONTH =calendar.getTime();

		calendar.set(Calendar.DAY_OF_MONTH, 1);
		STARTDATE_OF_PREVMONTH =calendar.getTime();
 
 	}

	
	/**
	 * Holder for chart rows: uiFragID is the generated id of the row's fragment container, uiFrag
	 * stays null until the first bind creates a chart, and uiTagID is the tag used in the fragment
	 * transaction.
	 */
	private class FragViewHolder extends RecyclerView.ViewHolder
	{
		public FragUIChart uiFrag;
		public String uiTagID;
		public int uiFragID;
		
		FragViewHolder(View itemView) {
			super(itemView);
		}

		FragViewHolder(View itemView, int uiFragID, FragUIChart uiFrag, String uiTagID)
		{
			super(itemView);
			this.uiTagID=uiTagID;
			this.uiFragID=uiFragID;
			this.uiFrag=uiFrag;
		}
	}

	/**
	 * View types are plain ints chosen by getItemViewType from each row's "itemviewtype" string;
	 * RecyclerView only reuses a holder for a row of the same view type, so a recycled chart
	 * holder always carries the matching chart class.
	 */
	private RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter =new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		private final int VIEWTYPE_HEADER=0;
		private final int VIEWTYPE_FOOTER=1;
		private final int VIEWTYPE_CATEGORY_HEADER=2;
		private final int VIEWTYPE_CATEGORY_FOOTER=3;
		private final int VIEWTYPE_ITEM=4;
		private final int VIEWTYPE_ITEM_BARCHART=5;
		private final int VIEWTYPE_ITEM_LINECHART=6;
		private final int VIEWTYPE_ITEM_LINECHART_BYDIST=7;
		private final int VIEWTYPE_ITEM_DUMMY=255;

		// All four item types share one chart layout, and any other view type falls through to the
		// source viewer layout.
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater =LayoutInflater.from(parent.getContext());
			View v;
			switch (viewType)
			{
				case VIEWTYPE_HEADER:
					v=inflater.inflate(R.layout.trips_listitem_header, parent,false);
					return new RecyclerView.ViewHolder(v) {  };
				case VIEWTYPE_FOOTER:
					v=inflater.inflate(R.layout.trips_listitem_footer, parent,false);
					return new RecyclerView.ViewHolder(v) {  };
				case VIEWTYPE_CATEGORY_HEADER:
					v=inflater.inflate(R.layout.trips_listitem_category_header, parent,false);
					return new RecyclerView.ViewHolder(v) {  };
				case VIEWTYPE_CATEGORY_FOOTER:
					v=inflater.inflate(R.layout.trips_listitem_category_footer, parent,false);
					return new RecyclerView.ViewHolder(v) {  };
				case VIEWTYPE_ITEM:
				case VIEWTYPE_ITEM_BARCHART:
				case VIEWTYPE_ITEM_LINECHART:
				case VIEWTYPE_ITEM_LINECHART_BYDIST:
					v=inflater.inflate(R.layout.trips_listitem_chart, parent,false);
					View container=v.findViewById(R.id.frag_container);
					// each chart needs its own container id for the fragment transaction
					container.setId(ViewIDGenerator.generateViewId());

					return new FragViewHolder(v,container.getId(),null,null);
				// Covers VIEWTYPE_ITEM_DUMMY and any unknown type with a layout that prints the
				// row's JSON.
				default:
					v=inflater.inflate(R.layout.trips_listitem_srcviewer, parent,false);
					return new RecyclerView.ViewHolder(v) {  };
			}
		}

		// Position 0 is the header and the last position is the footer; every other position p
		// reads _data[p-1].
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType=getItemViewType(position);
			View itemView=holder.itemView;

			// When the root layout has its own left header, that header keeps the term and
			// category buttons and loses its sync panel, while this list row loses its menus and
			// keeps the sync panel; onBindListHeader then gets the left header for buttons and the
			// row for the sync panel.
			if (viewType==VIEWTYPE_HEADER) {
				View v = _rootView.findViewById(R.id.leftheader_layout);
				
				if (v != null) {
					View t;
					t = v.findViewById(R.id.layout_syncdata);
					if (t!=null) {
						((ViewGroup)t.getParent()).removeViewInLayout(t);
					}

					t = itemView.findViewById(R.id.layout_menu);
					if (t!=null) {
						((ViewGroup)itemView).removeViewInLayout(t);
					}

					t = itemView.findViewById(R.id.layout_headermenu);
					if (t!=null) {
						((ViewGroup)itemView).removeViewInLayout(t);
					}
					
					onBindListHeader(v, itemView);
				} else {
					onBindListHeader(itemView, itemView);
				}
				return;
			}
			
			// The tag is cleared so the attach listener skips this row.
			if (viewType==VIEWTYPE_FOOTER) {
				itemView.setTag(null);
                return;
			}

			// The header takes position 0, so position 1 maps to _data[0].
			JSONObject d=_data.get(position-1);

			switch (viewType)
			{
				case VIEWTYPE_ITEM_BARCHART:
				case VIEWTYPE_ITEM_LINECHART:
				case VIEWTYPE_ITEM_LINECHART_BYDIST:

					((TextView)itemView.findViewById(R.id.tv_btn)).setText(d.optString("title"));

					// "params" is the whole item object that a render method built, so chart
					// settings and label texts come from it.
					JSONObject itemParams=d.optJSONObject("params");

					// The unit label on the right is shown only when the item defines one;
					// otherwise the view is hidden rather than left empty.
					if (itemParams.has("right"))
					{
						itemView.findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
						((TextView)itemView.findViewById(R.id.tv_right)).setText(itemParams.optString("right"));
					} else {
						((TextView)itemView.findViewById(R.id.tv_right)).setVisibility(View.GONE);	
					}

					AppHelper.safeUISetText(itemView,R.id.tv_1,itemParams.optString("text_1",""));
					AppHelper.safeUISetText(itemView,R.id.tv_2,itemParams.optString("text_2",""));
					AppHelper.safeUISetText(itemView,R.id.tv_1_1,itemParams.optString("text_1_1",""));
					AppHelper.safeUISetText(itemView,R.id.tv_2_1,itemParams.optString("text_2_1",""));

					String initID=itemParams.optString("chartID");
					// A missing chart format gives null and a missing maximum gives -1; both are
					// passed unchanged to ScrFragTripPageHelper.initFlagUIChart.
					String initFormat=itemParams.optString("chartFormat",null);
					int initMaxValue=itemParams.optInt("chartFormatMaxValue",-1);
					itemParams.optString("itemviewtype");
					String startDate=itemParams.optString("startdate");
					String endDate=itemParams.optString("enddate");
					
					JSONArray data=itemParams.optJSONArray("data");
					itemParams.optJSONArray("xais_labels"); 
					
					FragViewHolder fh=(FragViewHolder)holder;
					// First bind of this holder: a new chart fragment is built and filled with
					// data now, but it is not added to the screen until the row attaches. Its tag
					// joins the chart id with a freshly generated number, so two rows with the
					// same chart id still get distinct fragment tags.
					if (fh.uiFrag == null) {
						fh.uiTagID=String.format("%s%d",initID,ViewIDGenerator.generateViewId());
						
						// The fragment class follows the view type: bar charts and day line charts
						// also receive the date range, while distance line charts only receive
						// their points.
						if (viewType==VIEWTYPE_ITEM_BARCHART){
							fh.uiFrag = new FragDayBarChart();
							ScrFragTripPageHelper.initFlagUIChart(getContext(), fh.uiFrag, initID,initFormat,initMaxValue);
							((FragDayBarChart)fh.uiFrag).setDayRange(startDate, endDate);
							fh.uiFrag.updateData(data, "index", "value");
						}
						else if (viewType==VIEWTYPE_ITEM_LINECHART_BYDIST){
							fh.uiFrag = new FragDistLineChart();
							ScrFragTripPageHelper.initFlagUIChart(getContext(), fh.uiFrag, initID,initFormat,initMaxValue);
							fh.uiFrag.updateData(data, "index", "value");
						}			
						else {
							fh.uiFrag = new FragDayLineChart();
							ScrFragTripPageHelper.initFlagUIChart(getContext(), fh.uiFrag, initID,initFormat,initMaxValue);
							((FragDayLineChart)fh.uiFrag).setDayRange(startDate, endDate);
							fh.uiFrag.updateData(data, "index", "value"); 
						}
						// the fragment is attached once the item view is attached to the window
						itemView.setTag(fh);
					} else { 
						if (viewType==VIEWTYPE_ITEM_BARCHART){
							((FragDayBarChart)fh.uiFrag).setDayRange(startDate, endDate);
							ScrFragTripPageHelper.initFlagUIChart(getContext(), fh.uiFrag, initID,initFormat,initMaxValue);
						}
						else if (viewType==VIEWTYPE_ITEM_LINECHART_BYDIST){
							if (data.length()==0 && _trace) {
								Log.e(TAG, "there is no chart DATA");
							}
							ScrFragTripPageHelper.initFlagUIChart(getContext(), fh.uiFrag, initID,initFormat,initMaxValue);	
						}
						else {
							((FragDayLineChart)fh.uiFrag).setDayRange(startDate, endDate);
							ScrFragTripPageHelper.initFlagUIChart(getContext(), fh.uiFrag, initID,initFormat,initMaxValue);
						}
						fh.uiFrag.updateData(data, "index", "value");
						fh.uiFrag.updateUI();
						fh.uiFrag.notifyDataChanged(); 
					}  

					// A tap on the chart or anywhere on the row opens the detail screen for this
					// row's chart id.
					View.OnClickListener onclk=v->onClickChart(initID);
					fh.uiFrag.setOnClickChartListener(onclk); 
					
					itemView.setOnClickListener(v->onClickChart(initID));
					break;
				// Category headers only show the section title; category footers need no binding.
				case VIEWTYPE_CATEGORY_HEADER:
					((TextView)itemView.findViewById(R.id.tv_btn)).setText(d.optString("title"));
					break;
				case VIEWTYPE_CATEGORY_FOOTER:
					break;
				// Prints the row JSON indented by 4 spaces; if it cannot be serialized the text is
				// left unchanged.
				case VIEWTYPE_ITEM_DUMMY:
					TextView tv=(TextView) itemView.findViewById(R.id.tv_text);
					try {
						tv.setText(d.toString(4));
						
					} catch (JSONException e) {
					}
					break;
				default:
					Log.e(TAG, String.format("warning!! unknown viewtype:%d", viewType));
			}
			
			
		}

		// Two extra rows for header and footer, so an empty _data still shows both.
		@Override
		public int getItemCount() {
			return _data.size()+2;
		}

		// The "itemviewtype" string is mapped in two steps, first to a small index and then to a
		// view type; a missing value ("none") or an unknown string ends in VIEWTYPE_ITEM_DUMMY.
		// The strings, including "item_linechar_bydist", must match exactly what the render
		// methods write.
		@Override
		public int getItemViewType(int position) {
			if (position==0) {
				return VIEWTYPE_HEADER;
			}

			if (position==_data.size()+1){
				return VIEWTYPE_FOOTER;
			}

			JSONObject d=_data.get(position-1);
			String t=d.optString("itemviewtype", "none");

			int pos_=-1;
			switch (t)
			{
				case "item_barchart":pos_=0;break;
				case "category_footer":pos_=1;break;
				case "category_header":pos_=2;break;
				case "item":pos_=3;break;
				case "item_linechart":pos_=4;break;
				case "item_linechar_bydist":pos_=5;break;
			}
			switch (pos_)
			{
				case 0:return SHOW_LISTITEM_SRC?VIEWTYPE_ITEM_DUMMY:VIEWTYPE_ITEM_BARCHART;
				case 1:return VIEWTYPE_CATEGORY_FOOTER;
				case 2:return VIEWTYPE_CATEGORY_HEADER;
				case 3:return SHOW_LISTITEM_SRC?VIEWTYPE_ITEM_DUMMY:VIEWTYPE_ITEM;
				case 4:return SHOW_LISTITEM_SRC?VIEWTYPE_ITEM_DUMMY:VIEWTYPE_ITEM_LINECHART;
				case 5:return SHOW_LISTITEM_SRC?VIEWTYPE_ITEM_DUMMY:VIEWTYPE_ITEM_LINECHART_BYDIST;
				default:return VIEWTYPE_ITEM_DUMMY;
			}
		}
		
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		// The debug name tag is the class's simple name, cut from TAG after its last dot.
		_rootView = inflater.inflate(R.layout.scr_newmain_frag_trips, container, false);
		AppHelper.attachDbgNameTag(getActivity(), _rootView,TAG.substring(TAG.lastIndexOf('.')+1));
		
		RecyclerView recycleView = (RecyclerView) _rootView.findViewById(R.id.recyclerView);
		recycleView.setAdapter(_listAdapter);
		recycleView.setLayoutManager(new LinearLayoutManager(getContext()));

		_recyclerView=recycleView;
		

		// Chart fragments are committed only here because a replace transaction needs its
		// container view to be in the attached hierarchy.
		_recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener(){


			@Override
			public void onChildViewAttachedToWindow(View childView) {
				Log.e(TAG,"!!! view attached :"+childView.getTag());
				Object tag=childView.getTag();
				// Only rows whose bind left a FragViewHolder as tag carry a new fragment; clearing
				// the tag after the commit means a later reattach of the same row does not replace
				// the fragment again.
				if (tag!=null && tag instanceof FragViewHolder) {
					FragViewHolder fh = (FragViewHolder) tag;

                    getChildFragmentManager().beginTransaction()
                            .replace(fh.uiFragID, fh.uiFrag, fh.uiTagID).commit();

                    childView.setTag(null);
				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View childView) {
			}
		});

		CZApplication app=(CZApplication) getActivity().getApplication();

		// The sync state is read from the app config each time the view is created.
		boolean synced=app.getAppCfgIntProperty("tripdata_synced",0)==1;

		String drivingdata_sync_datetime=app.getAppCfgStringProperty("drivingdata_sync_datetime", null);
		
		_drivingDataSyncedAtFirstRun=false;
		
		// With no finished trip sync, or no recorded driving sync time, the download is required
		// and the category menu stays hidden.
		if (!synced || drivingdata_sync_datetime==null) {
			_drivingDataSyncedAtFirstRun=false;
			_needDrivingDataSync=true;
		}
		else {
			_drivingDataSyncedAtFirstRun=true;
			
			// Both timestamps are parsed: an 8-character driving value is read as yyyyMMdd, any
			// other as yyyy-MM-dd HH:mm:ss. If a value is missing or fails to parse, the exception
			// is printed and _needDrivingDataSync keeps the value it already had.
			String tripdata_sync_datetime=app.getAppCfgStringProperty("tripdata_sync_datetime", null);
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date tripSyncDate;
			try {
				tripSyncDate = format.parse(tripdata_sync_datetime);
				Date drivingSyncDate;
				if (drivingdata_sync_datetime.length()==8) {
					drivingSyncDate=new SimpleDateFormat("yyyyMMdd").parse(drivingdata_sync_datetime);
				} else {
					drivingSyncDate=format.parse(drivingdata_sync_datetime);
				}
				
				// trip data synced later than driving data needs another driving data download
				if (tripSyncDate.after(drivingSyncDate))
				{
					_needDrivingDataSync=true;
				}
				else 
				{
					_needDrivingDataSync=false;					
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Selection is reset with each new view; the first render then switches the term to
		// "30days".
		_selectedTermMenuID="thismonth";
		_selectedCategoryID="trips";
		
		return _rootView;
	}

	/**
	 * itemView holds the term and category buttons and networkResultButtonView holds the download
	 * panel; both are the same view unless the layout has a separate left header.
	 */
	public void onBindListHeader(View itemView,View networkResultButtonView)
	{
		itemView.setTag(null);
		TextView lefttextView = ((TextView)itemView.findViewById(R.id.tv_btn));
		// The left title text is fixed for the header.
		lefttextView.setText(String.format("분석"));
		
		// Calendar months are 0-based, so labels add 1; subtracting one month from January gives
		// MONTH 11, which is shown as 12.
		Calendar calendar =Calendar.getInstance();
		int thisMonth=calendar.get(Calendar.MONTH);
		int thisYear=calendar.get(Calendar.YEAR);
		
		calendar.add(Calendar.MONTH, -1);
		int prevMonth=calendar.get(Calendar.MONTH);
		
		if (thisYear!=calendar.get(Calendar.YEAR)) {
			((TextView)itemView.findViewById(R.id.tv_prevmonth)).setText(String.format("%d월",prevMonth+1));
		} else  {
			((TextView)itemView.findViewById(R.id.tv_prevmonth)).setText(String.format("%d월",prevMonth+1));
		}
		
		((TextView)itemView.findViewById(R.id.tv_thismonth)).setText(String.format("%d월",thisMonth+1));
		
		// All six term buttons share one listener, and onClickTermMenu works out the term from the
		// clicked view's id.
		View.OnClickListener  onClickMonth=new View.OnClickListener (){

			@Override
			public void onClick(View v) {
				onClickTermMenu(v,false);
			}};

		itemView.findViewById(R.id.tv_thismonth).setOnClickListener(onClickMonth);
		itemView.findViewById(R.id.tv_prevmonth).setOnClickListener(onClickMonth);
		itemView.findViewById(R.id.tv_30days).setOnClickListener(onClickMonth);
		itemView.findViewById(R.id.tv_7days).setOnClickListener(onClickMonth);
		itemView.findViewById(R.id.tv_yesterday).setOnClickListener(onClickMonth);
		itemView.findViewById(R.id.tv_today).setOnClickListener(onClickMonth);

		// Category buttons are looked up with null checks because uiUpdateCategoryMenu may already
		// have removed some of them from the layout.
		View.OnClickListener  onClickTitle=new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				onClickCategoryMenu(v,false);
			}};
			
		View viewButton;
		viewButton = itemView.findViewById(R.id.btnTrips); 
		if (viewButton != null) {
			viewButton.setOnClickListener(onClickTitle);
		}

		viewButton = itemView.findViewById(R.id.btnEnergy);
		if (viewButton != null) {
			viewButton.setOnClickListener(onClickTitle);
		}

		viewButton = itemView.findViewById(R.id.btnMainBattery);
		if (viewButton != null) {
			viewButton.setOnClickListener(onClickTitle);
		}

		viewButton = itemView.findViewById(R.id.btnDPF);
		if (viewButton != null) {
			viewButton.setOnClickListener(onClickTitle);
		}
		viewButton = itemView.findViewById(R.id.btnTire);
		if (viewButton != null) {
			viewButton.setOnClickListener(onClickTitle);
		}
		
		// The category menu appears only after a completed sync, because the charts need local
		// data.
		if (_drivingDataSyncedAtFirstRun) {
			itemView.findViewById(R.id.layout_menu).setVisibility(View.VISIBLE);
		} else {
			itemView.findViewById(R.id.layout_menu).setVisibility(View.GONE);
		}
		
		// The download panel is hidden once no sync is needed; after an earlier sync, its text is
		// replaced by the update-needed message.
		if (!_needDrivingDataSync) { 
			networkResultButtonView.findViewById(R.id.layout_syncdata).setVisibility(View.GONE);
		} else {
			if (_drivingDataSyncedAtFirstRun && (!testNotEnoughData) ) {
				TextView textView = (TextView) networkResultButtonView.findViewById(R.id.text_downloadDesc);
				if (textView != null) {
					textView.setText(String.format("차량 상태가 업데이트 되어 추가 데이터 다운로드 및 동기화가 필요합니다."));
				} 
			}
			ViewGroup viewGroup = (ViewGroup) networkResultButtonView.findViewById(R.id.layout_syncdata);
			viewGroup.setVisibility(View.VISIBLE);
			// The progress area stays invisible until the first tap on the download control.
			View viewpgbar = networkResultButtonView.findViewById(R.id.layout_pgbar);
			viewpgbar.setVisibility(View.INVISIBLE);
			
			View viewDownloadCtl=viewGroup.findViewById(R.id.btnDownloadCtl);
	
			// The progress bar shows for the duration of the download, and the button stays
			// visible so a second tap can cancel it.
			viewDownloadCtl.setOnClickListener(v->{
				viewpgbar.setVisibility(View.VISIBLE);
				
				onClickDownloadCtl(viewGroup);
			});
	
			 
		}
	}

	/**
	 * Runs when the remote service is available; only the first call loads ids, credentials and
	 * the latest vehicle status, and then triggers the first render.
	 */
	@Override
	public void onResumeOnCZRemote(ICruzplusService iServ) {
		super.onResumeOnCZRemote(iServ);
		if (_initDataLoaded == false) {
			
			try
			{
				_vehicleuid=iServ.getCfgIntProperty("@vehicleuid");
				_vehicleid=iServ.getSyncedServerStringProperty("vehicle", "vehicleid");
				
				// The "geniesession" value is used when present, and "usersession" otherwise.
				_geniesessionID=CarCloudAppSupporter.getSyncedUserStringPropValue(iServ, "geniesession",
						CarCloudAppSupporter.getSyncedUserStringPropValue(iServ, "usersession", null));
				_vaccessKey=CarCloudAppSupporter.getSyncedVehicleStringPropValue(iServ,"vaccesskey",null)	;
				_domain=CarCloudAppSupporter.getSyncedVehicleStringPropValue(iServ,"domain",null)	;
				_initDataLoaded =true;

				// The latest status row comes from the local database; its "jsondata" may already
				// be a JSON object or may be a string, which is then parsed.
				JSONObject vehicleRowData=CarCloudAppSupporter.queryVehicleStatus(_dbCon, _vehicleid);

				_vehicleLastSensoredData=vehicleRowData==null?null:vehicleRowData.optJSONObject("jsondata");
				
				if ((_vehicleLastSensoredData==null) && vehicleRowData.has("jsondata")) {
					_vehicleLastSensoredData=JSONHelper.silentCreateJSONObject(vehicleRowData.optString("jsondata", "{}"));
				}
				
				// Without sensored data there is no OEM object, so uiUpdateCategoryMenu hides
				// nothing and the optional chart items stay out.
				_vehicleOem=_vehicleLastSensoredData==null?null:_vehicleLastSensoredData.optJSONObject("voem");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The term buttons live in the header row, which may not be bound yet; in that case
			// the setup is retried once after 500 ms on the UI thread, and skipped if the view is
			// gone or the buttons are still missing.
			if (_rootView.findViewById(R.id.tv_30days) == null) {
				getActivitySupportHandler().postDelayed(
						()->getActivity().runOnUiThread(()->{ 
							if (_rootView == null) return;
							if (_rootView.findViewById(R.id.tv_30days) == null) return;
							 
								uiUpdateCategoryMenu();
								onClickTermMenu(_rootView.findViewById(R.id.tv_30days),true);
								onClickCategoryMenu(_rootView.findViewById(R.id.btnTrips),false);
							 
						}), 500);
			} else {
					// The 30-day term is selected with forceProcess true so it does not render by
					// itself; the category click that follows then renders once, with both
					// selections set.
					uiUpdateCategoryMenu();
					onClickTermMenu(_rootView.findViewById(R.id.tv_30days),true);
					onClickCategoryMenu(_rootView.findViewById(R.id.btnTrips),false);
			}

		}
	}


	/**
	 * Removes the DPF, main battery and tire buttons from the menu grid when the matching spt_
	 * flag in the OEM object is 0 or missing; with no OEM object every button stays.
	 */
	void uiUpdateCategoryMenu()
	{
		if (_rootView==null) return;
		
		GridLayout layoutMenu=(GridLayout)_rootView.findViewById(R.id.layout_menu);
		View viewBtnDPF=_rootView.findViewById(R.id.btnDPF);
		View viewBtnBattery=_rootView.findViewById(R.id.btnMainBattery);
		View viewBtnTire=_rootView.findViewById(R.id.btnTire);
	
		if (layoutMenu==null) return;
		if (_vehicleOem==null) return;
		
		if (_vehicleOem.optInt("spt_dpf",0)==0 &&(viewBtnDPF!=null)) {
			viewBtnDPF.setVisibility(View.GONE);
			layoutMenu.removeView(viewBtnDPF);
		}
		
		if (_vehicleOem.optInt("spt_bsize",0)==0 &&(viewBtnBattery!=null)) {
			viewBtnBattery.setVisibility(View.GONE);
			layoutMenu.removeView(viewBtnBattery);
		}
		
		if (_vehicleOem.optInt("spt_tpms",0)==0 &&(viewBtnTire!=null)) {
			viewBtnTire.setVisibility(View.GONE);
			layoutMenu.removeView(viewBtnTire);
		}
	} 

	// flattens each section into a category header, its items and a category footer
	private synchronized void _translateToListData()
	{
		try {
			// It is synchronized on the fragment together with renderData, so it waits for a
			// running render and does not read _srcData while a render is still changing it.
			_data.clear();
			for (int i=0;i<_srcData.size();i++) {
				JSONObject d=_srcData.get(i);
				_data.add(new JSONObject().put("title", d.optString("title",null)).put("itemviewtype", "category_header"));
				
				JSONArray items = d.optJSONArray("items");
				for (int j=0; items!=null && j < items.length(); j++){
					JSONObject item=items.optJSONObject(j);
					// Each row keeps its whole source item under "params", its index within the
					// section as "subidx", and the item's view type, which defaults to "item"; one
					// section with 3 items therefore becomes 5 rows.
					_data.add(new JSONObject().put("title", item.optString("title",null)).put("subidx", j).put("itemviewtype", item.optString("itemviewtype", "item")).put("params", item));
				}
				
				_data.add(new JSONObject().put("title", d.optString("title",null)).put("itemviewtype", "category_footer"));
			} 
		} catch (JSONException e) {
			 e.printStackTrace();
		} 
	}

	/**
	 * The hosting activity must implement HelperHandlerInterface; this handler runs the renders
	 * and the download work.
	 */
	public Handler getActivitySupportHandler() {
		return ((HelperHandlerInterface)getActivity()).getSupportHandler();
	}


	/**
	 * Opens the chart detail activity, loaded by class name; the extras carry the selected term, a
	 * title, a data id and the graph kind. Some chart ids map to a different data id, for example
	 * "soc" to "bsize" and "soh" to "bold".
	 */
	private void onClickChart(String chartID) {
		try {
			Intent intent;
			intent = new Intent(getActivity(), Class.forName("com.miletec.carcloud.ui.ScrTripChartActivity"));
			intent.putExtra("termID", _selectedTermMenuID);

			switch (chartID){
			case "trip":
				intent.putExtra("title", "운행거리");
				intent.putExtra("dataID", "dist");
				intent.putExtra("graph", "bar"); 
				break;
			// This label, leading spaces included, must stay equal to the chartID that
			// renderDataTrips sets for the speed chart, or taps fall to the default case.
			case "   speed":
				intent.putExtra("title", "평균속도");
				intent.putExtra("dataID", "speed");
				intent.putExtra("graph", "bar"); 
				break;
			case "ts":
				intent.putExtra("title", "운행시간");
				intent.putExtra("dataID", "ts");
				intent.putExtra("graph", "bar"); 
				break;
			case "fco":
				intent.putExtra("title", "소모량");
				intent.putExtra("dataID", "fco");
				intent.putExtra("graph", "bar"); 
				break;
			case "fuelmileage":
				intent.putExtra("title", "연비");
				intent.putExtra("dataID", "fuelmileage");
				intent.putExtra("graph", "bar"); 
				break;
			case "fueleffciency":
				intent.putExtra("title", "연료효율");
				intent.putExtra("dataID", "fueleffciency");
				intent.putExtra("graph", "bar"); 
				break;
				
			case "soc":
				intent.putExtra("title", "12V배터리충전량");
				intent.putExtra("dataID", "bsize");
				intent.putExtra("graph", "line");
				break;
			case "soh":
				intent.putExtra("title", "12V배터리성능");
				intent.putExtra("dataID", "bold");
				intent.putExtra("graph", "line");
				break;

				
			case "fl_ps":
				intent.putExtra("title", "타이어 전륜 좌");
				intent.putExtra("dataID", "fl_ps");
				intent.putExtra("graph", "line");
				break;
			case "fr_ps":
				intent.putExtra("title", "타이어 전륜 우");
				intent.putExtra("dataID", "fr_ps");
				intent.putExtra("graph", "line");
				break;
			case "rl_ps":
				intent.putExtra("title", "타이어 후륜 좌");
				intent.putExtra("dataID", "rl_ps");
				intent.putExtra("graph", "line");
				break;
			case "rr_ps":
				intent.putExtra("title", "타이어 후륜 우");
				intent.putExtra("dataID", "rr_ps");
				intent.putExtra("graph", "line");
				break;

			case "dpf_urea_amount":
				intent.putExtra("title", "요소수 잔량");
				intent.putExtra("dataID", "dpf_urea_amount");
				intent.putExtra("graph", "line");
				break;		
			case "dpf_urea_lv":
				intent.putExtra("title", "요소수 잔량");
				intent.putExtra("dataID", "dpf_urea_lv");
				intent.putExtra("graph", "line"); 
				break;
				
			case "dpf_soot_amnt_bydist":
				intent.putExtra("title", "DPF잔량");
				intent.putExtra("dataID", "dpf_soot_amnt");
				intent.putExtra("graph", "line_dist");
				break;
			case "dpf_soot_lv_bydist":
				intent.putExtra("title", "DPF잔량");
				intent.putExtra("dataID", "dpf_soot_lv");
				intent.putExtra("graph", "line_dist");
				break;
			case "dpf_exhaust_tmp":
				intent.putExtra("title", "DPF배기온도");
				intent.putExtra("dataID", "dpf_exhaust_tmp");
				intent.putExtra("graph", "line_dist");
				break;
			case "dpf_drv_dst":
				intent.putExtra("title", "DPF재생후주행거리");
				intent.putExtra("dataID", "dpf_drv_dst");
				intent.putExtra("graph", "line_dist");
				break;
 
			case "dpf_sox_amnt_bydist":
				intent.putExtra("title", "SOx(황산화물)");
				intent.putExtra("dataID", "dpf_sox");
				intent.putExtra("graph", "line_dist");
				break;
			case "fueltank_bydist":
				intent.putExtra("title", "유류잔량");
				intent.putExtra("dataID", "fueltank_bydist");
				intent.putExtra("graph", "line_dist");
				break;
			// An unknown chart id still opens the activity with an "unknown" title and no data id.
			default:
				Log.e(TAG, "Warning : unknown Graph");
				intent.putExtra("title", "unknown");
				intent.putExtra("graph", "bar");	
			} 
			startActivity(intent); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Highlights the clicked term button, clears the others, stores the term id and, unless
	 * forced, posts a render. All six term views must be found in _rootView, since their
	 * backgrounds are changed without null checks.
	 */
	public void onClickTermMenu(View v,boolean forceProcess) {
		int id=v.getId();
		
		int viewIDs[]={R.id.tv_thismonth, R.id.tv_prevmonth, R.id.tv_30days, R.id.tv_7days, R.id.tv_yesterday, R.id.tv_today};
		for (int i=0;i<viewIDs.length;i++) {
			View g=_rootView.findViewById(viewIDs[i]);
			if (viewIDs[i] == id){
				// Setting a background resource can replace the view's padding with the
				// drawable's, so the old padding is saved and restored to keep the text in place.
				int l=g.getPaddingLeft();
				int t=g.getPaddingTop();
				int r=g.getPaddingRight();
				int b=g.getPaddingBottom();
				g.setBackgroundResource(R.drawable.roundbox_darkgray);
				g.setPadding(l, t, r, b);
			} else {
				g.setBackground(null);
			}			
		}
		
		switch (id) {
		case R.id.tv_thismonth:
			_selectedTermMenuID="thismonth";
			break;
		case R.id.tv_prevmonth:
			_selectedTermMenuID="prevmonth";
			break;
		case R.id.tv_30days:
			_selectedTermMenuID="30days";
			break;
		case R.id.tv_7days:
			// The 7-day button maps to "week", the id that renderData matches for the DAY7BEFORE
			// range.
			_selectedTermMenuID="week";
			break;
		case R.id.tv_yesterday:
			_selectedTermMenuID="yesterday";
			break;
		case R.id.tv_today:
			_selectedTermMenuID="today";
			break;
		 // An unknown view id falls back to this month.
		 default:
			 _selectedTermMenuID="thismonth";
			 break;
		}
		
		// Renders only after a completed sync and when not forced; the render is posted to the
		// support handler so the database queries do not run inside the click.
		if (_drivingDataSyncedAtFirstRun && !forceProcess) {
			getActivitySupportHandler().post(
					()-> renderData( _selectedTermMenuID, _selectedCategoryID));
		}
	}

	/**
	 * Works like onClickTermMenu for the five category buttons; a null check skips buttons that
	 * uiUpdateCategoryMenu removed.
	 */
	public void onClickCategoryMenu(View v,boolean forceProcess) {
		int id=v.getId();
		
		int viewIDs[]={R.id.btnTrips, R.id.btnEnergy, R.id.btnMainBattery, R.id.btnDPF, R.id.btnTire};
		for (int i=0;i<viewIDs.length;i++) {
			View g=_rootView.findViewById(viewIDs[i]);
			if (viewIDs[i] ==id)
			{
				int l=g.getPaddingLeft();
				int t=g.getPaddingTop();
				int r=g.getPaddingRight();
				int b=g.getPaddingBottom();
				g.setBackgroundResource(R.drawable.roundbox_darkgray);
				g.setPadding(l, t, r, b);
			}
			else if (g!=null) g.setBackground(null);
		}
		
		switch (id) {
		case R.id.btnTrips:
			_selectedCategoryID="trips";
			break;
		case R.id.btnEnergy:
			_selectedCategoryID="energy";
			break;
		case R.id.btnMainBattery:
			_selectedCategoryID="battery";
			break;
		case R.id.btnDPF:
			_selectedCategoryID="dpf";
			break;
		case R.id.btnTire:
			_selectedCategoryID="tire";
			break;
		 // An unknown view id keeps the current category.
		 default:
			 break;
		}
		
		if (_drivingDataSyncedAtFirstRun && !forceProcess) {
			getActivitySupportHandler().post(
					()-> renderData( _selectedTermMenuID, _selectedCategoryID)
				);
		} 
	} 

	/**
	 * Runs on the support handler. It rebuilds _srcData from scratch, then flattens it into _data
	 * and notifies the adapter on the UI thread.
	 */
	public synchronized void renderData(String termID, String categoryID) {
		_srcData.clear();
		 
		try {
			Date startDate, endDate;
			// Maps the term id to a start and end date; any unknown id falls into the "today"
			// case.
			switch (termID) {
				case "thismonth":
					startDate = STARTDATE_OF_THISMONTH;
					endDate = ENDDATE_OF_THISMONTH;
					break;
				case "prevmonth":
					startDate = STARTDATE_OF_PREVMONTH;
					endDate = ENDDATE_OF_PREVMONTH;
					break;
				case "30days":
					startDate = DAY30BEFORE;
					endDate = TODAY;
					break;
				case "week":
					startDate = DAY7BEFORE ;
					endDate = TODAY;
					break;
				case "yesterday":
					startDate = YESTERDAY;
					endDate = YESTERDAY;
					break;
				case "today":
				default:
					startDate = TODAY;
					endDate = TODAY;
				break;
				
			}
			
			// Each render method appends its sections to _srcData; an unknown category id renders
			// the main battery charts.
			switch (categoryID) {
			case "trips":
				renderDataTrips(startDate,endDate);
				break;

			case "energy":
				renderDataEnergy(startDate, endDate);
				break;
			case "battery":
				renderDataMBattery(startDate, endDate);
				break;
			case "tire":
				renderDataTire(startDate, endDate);
				break;
			case "dpf":
				renderDataDPF(startDate, endDate);
				break;
			default:
				renderDataMBattery(startDate, endDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Flattening and notifying happen on the UI thread, because RecyclerView must see changes
		// to _data there.
		AppHelper.safeRunOnUiThread(getActivity(), ()->{
			_translateToListData();
			_listAdapter.notifyDataSetChanged();
		});
	}



	private void renderDataDPF(Date startDate,Date endDate) {

		SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd"); 
		
		String sdate=dateFormat.format(startDate);
		String edate=dateFormat.format(endDate);
			
		// The latest status decides the queried columns, so a vehicle whose status lacks "vdpf0"
		// still renders with empty defaults.
		JSONObject vdpf0 = _vehicleLastSensoredData==null?null:_vehicleLastSensoredData.optJSONObject("vdpf0");
		if (vdpf0==null) vdpf0=new JSONObject();

		boolean hasFluid=vdpf0.has("fluid_amnt_l") | vdpf0.has("fluid_level");
		boolean hasSox=vdpf0.has("sox");
		boolean hasFluidAmount=vdpf0.has("fluid_amnt_l");
		boolean hasFluidLevel=vdpf0.has("fluid_level");

		boolean hasDPFAmountG=vdpf0.has("amnt_g");

		// Fluid amount is preferred over fluid level; with neither key, the column is the constant
		// 0.
		String dpf_fluid_column=hasFluid?
				(hasFluidAmount?",json_extract(b.jsondata, '$.vdpf0.fluid_amnt_l') as fluid_amnt_l":",json_extract(b.jsondata, '$.vdpf0.fluid_level') as fluid_level"):",0";

		// Soot is read in grams when "amnt_g" exists and as a percentage otherwise; the chosen
		// column sits at position 2 of the per-sample query below.
		String dpf_amount_column=hasDPFAmountG?",json_extract(b.jsondata, '$.vdpf0.amnt_g') as amnt_g":",json_extract(b.jsondata, '$.vdpf0.percent') as percent";

		JSONArray emptyXAisLabelData=new JSONArray();  
		double dpffluidMax=0; 

		try {
			// One row per day. In SQLite a bare column next to max() takes its value from the row
			// that holds the maximum, so each day yields its latest trip joined with the matching
			// driving row. The upper bound is the day after the end date, so trips with a time on
			// the end date are included. The fco and dist limits leave out rows above those sizes.
			String dpfTripSql=String.format("select max(startdate), date(startdate) as name,a.startdate,a.tsid,a.ts"
									+dpf_amount_column+dpf_fluid_column+" from tripdata a "
									+" left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.ts=b.ts "
									+" where a.vehicleuid=? and (startdate between '%s' and date('%s','+1 day')) "
									+" and a.fco<100000000000 and a.dist<3000000 and b.jsondata is not null "
									+" group by date(a.startdate) order by name",
							sdate,edate);
			JSONArray dpfTripdatas = _dbCon.queryAll(dpfTripSql, 
					new String[]{Integer.toString(_vehicleuid)});
			if (_trace) {
				Log.e(TAG, "SQL:"+dpfTripSql);
			}
			 
			JSONArray fluidData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,dpfTripdatas,hasFluidAmount?"fluid_amnt_l":"fluid_level", false,	emptyXAisLabelData);
			JSONArray dpfAmountPerDayData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,dpfTripdatas,"dpf_soot_amount", true,
					emptyXAisLabelData);
			
			// The peak fluid value over the days sets the scale of the fluid chart.
			for (int i=0;dpfTripdatas !=null && i<dpfTripdatas.length();i++) {
				JSONObject dpfTripdata=dpfTripdatas.optJSONObject(i);
				dpffluidMax=Math.max(dpfTripdata.optDouble(hasFluidAmount?"fluid_amnt_l":"fluid_level",0), dpffluidMax);
			}
			 
			JSONArray dpfsootDistLineData;
			JSONArray dpfsoxDistLineData;
			JSONArray dpfdrv_dst_DistLineData;
			JSONArray dpfexhast_tmpDistLineData;
			
			// tripCnt counts the entries buildLineChartData returned for the term, and tripdayCnt
			// counts the days the query returned.
			int tripCnt=dpfAmountPerDayData==null?0:dpfAmountPerDayData.length();
			int tripdayCnt=dpfTripdatas==null?0:dpfTripdatas.length();
			
			JSONArray distTitles= new JSONArray();
			
			{
				// One row per driving sample, in trip start then ts order, capped at 8000 rows.
				// The odometer is (sdst + dist)/1000 and the time is the trip start plus ts
				// seconds. Rows come back as arrays read by position (0 odometer, 2 soot, 3
				// exhaust temperature, 4 distance, 5 SOx), so changing the select list shifts
				// these indexes.
				JSONArray dpfDetailAllDatas=_dbCon.queryAllWithDietRet(
				 " select (td.sdst+b.dist)/1000 as odometer"
				 + " , datetime(td.startdate ,'+' || b.ts || ' seconds') as drivingtime"
				 + dpf_amount_column 
				 +",json_extract(b.jsondata, '$.vdpf0.exhast_tmp') as exhast_tmp"
				 +",json_extract(b.jsondata, '$.vdpf0.drv_dst')/1000 as drv_dst"
				 +",json_extract(b.jsondata, '$.vdpf0.sox') as sox "
				 +" from drivingdata b "
				 +" left join tripdata td on b.vehicleuid=td.vehicleuid and b.tsid=td.tsid "
				 +" where td.vehicleuid=? and (startdate between ? and date(?,'+1 day')) "
				 +" and td.fco<100000000000 and td.dist<3000000 and b.jsondata is not null"
				 + " order by td.startdate asc, b.ts limit 8000"
				  , new String[]{Integer.toString(_vehicleuid), sdate, edate}
						);

				 dpfsootDistLineData=new JSONArray();
				 
				 dpfsoxDistLineData=new JSONArray(); 
				 dpfdrv_dst_DistLineData=new JSONArray(); 
				 dpfexhast_tmpDistLineData=new JSONArray(); 
				
				double maxSootAmount = 0,maxSox = 0,maxExhastTmp = 0,maxDrvDst = 0;
				
				for (int i = 0; dpfDetailAllDatas!=null && i < dpfDetailAllDatas.length(); i++) {
					    JSONArray d=dpfDetailAllDatas.optJSONArray(i); 
							if (d==null) {
								Log.e(TAG, String.format("d[%d] =null ",i));
							} else {
								long odometer=d.optLong(0);  
								String odostring=odometer+"";

								// A missing JSON value reads as NaN and is turned into 0, so the
								// chart points and the maxima stay numeric.
								double sootAmount=d.optDouble(2); 
								if (Double.isNaN(sootAmount)) sootAmount=0;
								double exhasttmp=d.optDouble(3);
								double drv_dst=d.optDouble(4);
								double sox=d.optDouble(5);

								if (Double.isNaN(exhasttmp)) exhasttmp=0;
								
								drv_dst=Double.isNaN(drv_dst)?0:drv_dst;
								
								if (Double.isNaN(sox)) sox=0 ;

								// Every point carries its sample index, the odometer as distance,
								// the value and a label made from the odometer.
								dpfsootDistLineData.put(new JSONObject().put("index", i).put("dist", odometer).put("value", sootAmount)
										.put("xlabel", odostring) );
								
								dpfsoxDistLineData.put(new JSONObject().put("index", i).put("dist", odometer).put("value", sox)
										.put("xlabel", odostring) );
								
								maxSootAmount=Math.max(maxSootAmount, sootAmount);
								maxDrvDst=Math.max(maxDrvDst, drv_dst);
								maxExhastTmp=Math.max(maxExhastTmp, exhasttmp);
								maxSox=Math.max(maxSox, sox);

								dpfdrv_dst_DistLineData.put(new JSONObject().put("index", i).put("dist", odometer).put("value", drv_dst)
										.put("xlabel", odostring) );

								dpfexhast_tmpDistLineData.put(new JSONObject().put("index", i).put("dist", odometer)
										.put("value", exhasttmp)
										.put("xlabel", odostring) );
								
								// One shared x-axis label list in km, one entry per sample, is
								// used by all distance charts of this section.
								distTitles.put(new JSONObject().put("name", d.optLong(0)).put("label", String.format("%skm", odostring)));
							}
				 }

				 // The three distance charts get a maximum of 1.3 times the observed peak, so a 40
				 // g soot peak gives a scale of 52; the soot unit and label follow whether grams
				 // or percent were queried.
				 _srcData.add(new JSONObject().put("sectionid", "1").put("title", "정보").put("items"
											,	new JSONArray()
												.put(
													new JSONObject().put("title", "DPF 잔량").put("itemviewtype", "item_linechar_bydist")
													.put("chartID", hasDPFAmountG?"dpf_soot_amnt_bydist":"dpf_soot_lv_bydist").put("chartFormat", "line2")
													.put("chartFormatMaxValue", maxSootAmount*1.3).put("xaxis_labels", distTitles)
													.put("data", dpfsootDistLineData).put("right",hasDPFAmountG?"(단위:g)":"(단위:%)")
													.put("startdate", sdate).put("enddate", edate)
													.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
													 .put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, tripCnt,tripdayCnt))
													.put("text_2", String.format("최고잔량:"))
													.put("text_2_1", hasDPFAmountG? String.format("%.0fg",maxSootAmount):String.format("%.0f%%",maxSootAmount))
												)
												.put(	new JSONObject().put("title", "재생온도").put("itemviewtype", "item_linechar_bydist")
													.put("chartID", "dpf_exhaust_tmp").put("chartFormat", "line2")
													.put("chartFormatMaxValue", maxExhastTmp*1.3).put("xaxis_labels", distTitles)
													.put("data", dpfexhast_tmpDistLineData).put("right", "(단위:℃)")
													.put("startdate", sdate).put("enddate", edate)
													.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
													 .put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, tripCnt,tripdayCnt))
													.put("text_2", String.format("최고온도"))
													.put("text_2_1", String.format("%.0f℃",maxExhastTmp))
												)
												.put(	new JSONObject().put("title", "재생후주행거리").put("itemviewtype", "item_linechar_bydist")
													.put("chartID", "dpf_drv_dst").put("chartFormat", "line2")
													.put("chartFormatMaxValue", maxDrvDst*1.3).put("xaxis_labels", distTitles)
													.put("data", dpfdrv_dst_DistLineData).put("right", "(단위: km)")
													.put("startdate", sdate).put("enddate", edate)
													.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
													.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, tripCnt,tripdayCnt))
													.put("text_2", String.format("최고거리"))
													.put("text_2_1", String.format("%.0fkm",maxDrvDst))
												)
				));
				 
				 
				 // SOx is added to the items of the last section, which is the one just added
				 // above.
				 if (hasSox) {

					 JSONArray itemsJSONArray=_srcData.get(_srcData.size()-1).getJSONArray("items");

					 itemsJSONArray.put(new JSONObject().put("title", "SOx(황산화물)").put("itemviewtype", "item_linechar_bydist")
								.put("chartID", "dpf_sox_amnt_bydist").put("xaxis_labels", distTitles) .put("data", dpfsoxDistLineData).put("right", "(단위:g)")
								.put("chartFormat", "line2").put("chartFormatMaxValue", maxSox*1.3)
								.put("startdate", sdate).put("enddate", edate)
								.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
								 .put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, tripCnt,tripdayCnt))
								.put("text_2", String.format("최고잔량"))
								.put("text_2_1", String.format("%.0fmg",maxSox))
								);
					 
				 }

				 
				 // Fluid uses a day-based line chart. A level has a fixed maximum of 100; an
				 // amount uses the larger of 20 and 1.3 times the peak, so a 30 L peak gives 39
				 // and a 10 L peak gives 20.
				 if (hasFluid) {
					 JSONArray itemsJSONArray=_srcData.get(_srcData.size()-1).getJSONArray("items");
					 itemsJSONArray.put(
										new JSONObject().put("title", "요소수").put("itemviewtype", "item_linechart")
												.put("chartID", !hasFluidAmount?"dpf_urea_lv":"dpf_urea_amount").put("chartFormat","line")
												.put("chartFormatMaxValue", !hasFluidAmount?100:Math.max(20,1.3*dpffluidMax)).put("right", !hasFluidAmount?"(단위:%)":"(단위:L)")
												.put("xaxis_labels", emptyXAisLabelData) .put("data", fluidData) 
												.put("startdate", sdate).put("enddate", edate)
												.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
												.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, tripCnt,tripdayCnt))
													.put("text_2", String.format("최고"))
													.put("text_2_1", !hasFluidAmount? String.format("%.1f%%", dpffluidMax):String.format("%.1fL", dpffluidMax))
								);
				 } 
			}
			
		} catch (JSONException e) {
			e.printStackTrace(); 
			return ;
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
			return ;
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		} 
	}



	private void renderDataMBattery(Date startDate,Date endDate)  {
		
		SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
		String sdate=dateFormat.format(startDate);
		String edate=dateFormat.format(endDate);

		JSONArray emptyXAisLabelData=new JSONArray();  
		try {
			
			int len;
			
			double bsizeMax=0, bsizeSum=0,bsizeAvg=0;
			double boldMax=0, boldSum=0,boldAvg=0;

			// One row per day, holding the latest trip's raw driving jsondata, which is parsed in
			// the loop below.
			JSONArray tripData = _dbCon.queryAll(
					String.format("select max(startdate),date(startdate) as name,b.jsondata,max(startdate),a.startdate,a.tsid,a.ts"
									+" from tripdata a "
									+" left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid  and a.ts=b.ts "
									+" where a.vehicleuid=? and (startdate between '%s' and date('%s','+1 day')) "
									+" and a.fco<100000000000 and a.dist<3000000 and jsondata is not null"
									+" group by date(a.startdate) order by name",
							sdate, edate), 
					new String[]{Integer.toString(_vehicleuid)});

			len =tripData==null?0:tripData.length();
			
			if (len>0) {
				for (int i=0;i<len;i++) {
					JSONObject trip=tripData.optJSONObject(i);
					// The "vems2" object supplies fuel, charge and health values; missing keys
					// count as 0.
					JSONObject vems2 = new JSONObject(trip.optString("jsondata")).optJSONObject("vems2");
					
					double value = vems2.optDouble("ftnk_cur",0);
					trip.put("ftank", value);

					value = vems2.optDouble("bsize",0);
					trip.put("bsize", value);
					bsizeSum+=value;
					bsizeMax=Math.max(bsizeMax, value);
					
					value = vems2.optDouble("bold",0);
					trip.put("bold", value);
					boldSum+=value;
					boldMax=Math.max(boldMax, value);
				}
			}
			
			// Averages are taken over the days returned, zeros included: charges of 80 and 90 give
			// 85.
			bsizeAvg = tripData==null || tripData.length()==0?0:bsizeSum/tripData.length();
			boldAvg = tripData==null || tripData.length()==0?0:boldSum/tripData.length();
			
			JSONArray ftankTripDatas = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"ftank", false, emptyXAisLabelData);
			JSONArray bsizeTripDatas = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"bsize", false, emptyXAisLabelData);
			JSONArray boldTripDatas = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"bold", false, emptyXAisLabelData);

			int cnt =ftankTripDatas==null?0:ftankTripDatas.length();
			int tripCnt =tripData==null?0:tripData.length();

			// The charge chart always appears, with a fixed 100 percent scale.
			_srcData.add(new JSONObject().put("sectionid", "1").put("title", "정보").put("items"
						,	new JSONArray()
									.put(
													new JSONObject().put("title", "12V 배터리 충전량").put("itemviewtype", "item_linechart")
													.put("chartID", "soc").put("chartFormat", "line_percent")
													.put("chartFormatMaxValue", 100).put("right", "(단위:%)")
													.put("xaxis_labels", emptyXAisLabelData) .put("data", bsizeTripDatas) 
													.put("startdate", sdate).put("enddate", edate)
													.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
													.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt,tripCnt))
													.put("text_2", String.format("평균충전량\n최고충전량"))
													.put("text_2_1", String.format("%.1f%%\n%.1f%%", bsizeAvg,bsizeMax))
													)
													)
													);  

				JSONObject sohItem=new JSONObject().put("title", "12V 배터리 성능(SOH)").put("itemviewtype", "item_linechart")
						.put("chartID", "soh").put("chartFormat", "line_percent")
						.put("chartFormatMaxValue", 100).put("right", "(단위:%)")
						.put("xaxis_labels", emptyXAisLabelData) .put("data", boldTripDatas)
						.put("startdate", sdate).put("enddate", edate)
						.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
						.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt,tripCnt))
						.put("text_2", String.format("평균건강상태\n최고건강상태"))
						.put("text_2_1", String.format("%.1f%%\n%.1f%%", boldAvg,boldMax));
				
			// The health (SOH) chart is appended only when the OEM flag spt_bold is 1.
			if (_vehicleOem!=null && (_vehicleOem.optInt("spt_bold",0)==1))  {
			  
						JSONArray itemsJSONArray=_srcData.get(_srcData.size()-1).getJSONArray("items"); 
						itemsJSONArray.put(sohItem);
			} 
			
		 
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	private void renderDataTire(Date startDate,Date endDate) { 
		SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
		String sdate=dateFormat.format(startDate);
		String edate=dateFormat.format(endDate);

		JSONArray emptyXAisLabelData=new JSONArray();  

		try {
			// One row per day with the four tire pressures from "vtpms0"; the dates here are bound
			// as parameters, not formatted into the SQL.
			JSONArray tripData = _dbCon.queryAll(
					"select max(a.startdate),date(startdate) as name, json_extract(b.jsondata, '$.vtpms0.fl_ps') as fl_ps"
							+",json_extract(b.jsondata, '$.vtpms0.fr_ps') as fr_ps"
							+",json_extract(b.jsondata, '$.vtpms0.rl_ps') as rl_ps"
							+",json_extract(b.jsondata, '$.vtpms0.rr_ps') as rr_ps "
							+" , a.startdate,a.tsid,a.ts from tripdata a "
							+" left join drivingdata b on a.vehicleuid=b.vehicleuid and a.tsid=b.tsid and a.ts=b.ts "
							+" where a.vehicleuid=? and (startdate between ? and date(?,'+1 day')) "
							+" and a.fco<100000000000 and a.dist<3000000 and jsondata is not null"
							+" group by date(a.startdate) order by name " 
							, new String[]{Integer.toString(_vehicleuid),sdate,edate}
						);

			double[] sum={0.0,0.0,0.0,0.0};
			double[] avr={0.0,0.0,0.0,0.0};
			double[] max={0.0,0.0,0.0,0.0};
			// The minimum starts at 99 and only readings strictly between 0 and 99 lower it, so a
			// tire with no such reading shows 99.0 as its minimum.
			double[] min={99.0,99.0,99.0,99.0};
			
			double[] numVal=new double[4];			
			for (int i=0;tripData!=null && i<tripData.length();i++) {
				JSONObject trip=tripData.optJSONObject(i);
				
				numVal[0]=trip.optDouble("fl_ps",0); 
				trip.put("fl_ps", numVal[0]);

				numVal[1]=trip.optDouble("fr_ps",0); 
				trip.put("fr_ps", numVal[1]);

				numVal[2]=trip.optDouble("rl_ps",0); 
				trip.put("rl_ps", numVal[2]);

				numVal[3]=trip.optDouble("rr_ps",0); 
				trip.put("rr_ps", numVal[3]);
 
				for (int j=0;j<4;j++)
				{
					max[j]=Math.max(max[j], numVal[j]);
					if (numVal[j]>0 && numVal[j]<99) min[j]=Math.min(min[j], numVal[j]);
					sum[j]+=numVal[j];
				} 
			}
			
			// The average divides by at least 1 and includes zero readings: 30, 0 and 32 give
			// 20.7.
			if (tripData!=null)
				for (int j=0;j<4;j++) avr[j]=sum[j]/Math.max(1, tripData.length());

			JSONArray[] data={
					ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"fl_ps",false, emptyXAisLabelData)
					,ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"fr_ps",false, emptyXAisLabelData)
					,ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"rl_ps",false, emptyXAisLabelData)
					,ScrFragTripPageHelper.buildLineChartData(startDate,endDate,tripData,"rr_ps",false, emptyXAisLabelData)
			};

			int cnt =data[0]==null?0:data[0].length();

			_srcData.add(new JSONObject().put("sectionid", "1").put("title", "정보").put("items"
				,	new JSONArray()
						)
			);
			
			JSONArray itemsJSONArray=_srcData.get(_srcData.size()-1).getJSONArray("items");
			
			// Four items, one per wheel, all on a fixed 60 psi scale; the title and chart id are
			// picked by index in front-left, front-right, rear-left, rear-right order.
			for (int i=0;i < 4;i++ ) { 
				itemsJSONArray.put(
					new JSONObject().put("title", i==0?"타이어 전륜 좌":i==1?"타이어 전륜 우":i==2?"타이어 후륜 좌":"타이어 후륜 우").put("itemviewtype", "item_linechart").put("chartID",i==0?"fl_ps":i==1?"fr_ps":i==2?"rl_ps":"rr_ps").put("chartFormat", "line")
						.put("chartFormatMaxValue", 60).put("right", "(단위:psi)")
						.put("xaxis_labels", emptyXAisLabelData) .put("data", data[i])
						.put("startdate", sdate).put("enddate", edate)
						.put("text_1", String.format("시작일자\n종료일자\n일수"))
						.put("text_1_1", String.format("%s\n%s\n%d일", sdate, edate, cnt))
						.put("text_2", String.format("평균공기압\n최대공기압\n최소공기압"))
						.put("text_2_1", String.format("%.1fpsi\n%.1fpsi\n%.1fpsi", avr[i],max[i],min[i]))
						
				);
			} 

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	
	
	private void renderDataTrips(Date startDate,Date endDate) {

		SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
		String sdate=dateFormat.format(startDate);
		String edate=dateFormat.format(endDate);

		double sumDist=0, max_dist=0;
		double sumSpeed=0, max_speed=0, min_speed=999.0;
		double sumTsHour=0;
		int max_tshour=0;
		
		try { 
		// Totals for the term: trips are summed per day, then over all days. Distance is divided
		// by 1000 and fco by 1e9, and speed is that distance over total seconds times 3600; for
		// example 50 after division over 3600 seconds gives 50. An empty term yields NULL sums,
		// read back as NaN.
		JSONObject sumJSONObject = _dbCon.querySingle(String.format(" select sum(tripcnt) as tripcnt "
															+",sum(dist_value) as dist_value"
															+",sum(fco_value) as fco_value, cast(sum(dist_value) as DOUBLE)/sum(ts_value)*60.0*60.0 as speed_value"
															+", cast(sum(dist_value) as DOUBLE)/sum(fco_value) as fuelmileage_value"
															+",sum(ts_value) as ts_value,date"
															+" from (select date,tripcnt,cast(dist as DOUBLE)/1000.0 as dist_value "
															+", cast(fco as DOUBLE)/1000000000.0 as fco_value,cast(ts as DOUBLE) as ts_value"
															+" from (select startdate as date,count(*) as tripcnt, sum(dist) as dist,sum(fco) as fco,sum(ts) as ts"
															+" from (select dist,fco,ts, date(startdate) as startdate from tripdata "
															+" where vehicleuid=? and  (startdate between '%s' and date('%s','+1 day')) "
															+" and fco<100000000000 "
															+" and dist<3000000 " 
															+" ) a group by startdate) b ) as c"
															, sdate, edate)
							, new String[]{Integer.toString(_vehicleuid)}
							);
			
			// The NaN checks leave the totals at 0 when the term has no trips.
			if (sumJSONObject != null && !Double.isNaN(sumJSONObject.optDouble("dist_value")))sumDist = sumJSONObject.optDouble("dist_value");
			sumTsHour = sumJSONObject != null && !Double.isNaN(sumJSONObject.optDouble("ts_value"))?sumJSONObject.optDouble("ts_value"):0;
			// Seconds to hours: 5400 becomes 1.5.
			sumTsHour=sumTsHour/60/60;
			sumSpeed = sumJSONObject != null && !Double.isNaN(sumJSONObject.optDouble("speed_value"))?sumJSONObject.optDouble("speed_value"):0;

			JSONArray triptitles=new JSONArray();
			
			// Per-day rows: speed is meters over seconds times 3600/1000, so 30000 over 1800 gives
			// 60. Mileage is dist/fco*1e6, and tshour is seconds/3600.
			JSONArray queryResult = _dbCon.queryAll(
					"select date as name,tripcnt,cast(dist as DOUBLE)/1000.0 as dist, cast(fco as DOUBLE)/1000000000.0 as fco ,"
						+"cast(dist as DOUBLE)/ts*60.0*60.0/1000 as speed,  cast(dist as DOUBLE)/fco*1000000.0 as fuelmileage,"
						+" cast(ts as DOUBLE)/60/60 as tshour  from (select startdate as date,count(*) as tripcnt, total(fco) as fco,"
						+"sum(dist) as dist,sum(ts) as ts from (select fco,dist,ts,date(startdate) as startdate from tripdata where vehicleuid=? and (startdate between ? and date(?,'+1 day')) "
						+" and fco<100000000000 and dist<3000000 ) a group by startdate) b order by name"
					, new String[]{Integer.toString(_vehicleuid), sdate, edate}
					);
			
			
			// The same triptitles array is passed to all three helper calls, and it becomes the
			// x-axis labels of every chart here.
			JSONArray tripdistData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,queryResult,"dist", triptitles);
			JSONArray tripspeedData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,queryResult,"speed", triptitles);
			JSONArray tsData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,queryResult,"tshour", triptitles);
			 
			// Daily peaks set the chart scales; min_speed stays 999 when there are no rows and is
			// then shown as 0.
			for (int i=0;queryResult!=null && i<queryResult.length();i++) {
				JSONObject d =queryResult.optJSONObject(i);
				
				if (d.optDouble("dist",0)>max_dist) max_dist=d.optDouble("dist",0);

				double speed=d.optDouble("speed",0);
				max_speed = Math.max(max_speed, speed);
				min_speed = Math.min(min_speed, speed);
				// Hours are read as int, so a 2.7-hour day counts as 2 for the peak.
				if (d.optInt("tshour",0)>max_tshour ) max_tshour=d.optInt("tshour",0);
			}

			// days in the term and days with trips
			int cnt =tripdistData==null?0:tripdistData.length();
			int rowCount =queryResult==null?0:queryResult.length();

			// The time chart maximum is ceil(1.3 times the peak hours), but at least 4: a 5-hour
			// peak gives 6.5, rounded to 7.
			double tsMaxValue=max_tshour*1.3;

			// Distance uses at least a 100 km scale; its text shows the total, the average over
			// term days and over driving days, and the peak, so 300 km in 30 days with 10 driving
			// days gives 10.0 and 30.0.
			JSONArray itemsJSONArray=new JSONArray().put(
								new JSONObject().put("title", "운행거리").put("chartID", "trip").put("chartFormat", "bar")
										.put("chartFormatMaxValue", Math.max(100, (max_dist*1.30))).put("right", "(단위:km)").put("itemviewtype", "item_barchart")
										.put("xaxis_labels", triptitles) .put("data", tripdistData)
										.put("startdate", sdate).put("enddate", edate)
										.put("text_1", "시작일자\n종료일자\n일수\n순운행일수")
										.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt,rowCount))
										.put("text_2", "총운행거리\n일평균\n순운행일평균\n최대운행")
										.put("text_2_1", String.format("%.1fkm\n%.1fkm\n%.1fkm\n%.1fkm", sumDist,cnt==0?0:sumDist/cnt,rowCount==0?0:sumDist/rowCount ,max_dist))
						)
						.put(
							new JSONObject().put("title", "평균속도").put("itemviewtype", "item_barchart").put("chartID", "   speed").put("chartFormat", "bar")
							.put("chartFormatMaxValue", Math.max(60, (max_speed*1.30))).put("right", "(단위:km/h)")
							.put("xaxis_labels", triptitles) .put("data", tripspeedData)
							.put("startdate", sdate).put("enddate", edate)
							.put("text_1", "시작일자\n종료일자\n일수\n순운행일수")
							.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt,rowCount))
							.put("text_2", "평균속도\n최고평균속도\n최저평균속도")
							.put("text_2_1", String.format("%.1fkm/h\n%.1fkm/h\n%.1fkm/h", sumSpeed,max_speed,min_speed==999.0?0:min_speed))
						)
						.put(
							new JSONObject().put("title", "운행시간").put("right", "(단위:시간)").put("itemviewtype", "item_barchart")
							.put("chartID", "ts").put("chartFormat", "bartimeinterval")
							.put("chartFormatMaxValue", tsMaxValue<4.0?4.0:Math.ceil(tsMaxValue))
							.put("xaxis_labels", triptitles) .put("data", tsData)
							.put("startdate", sdate).put("enddate", edate)
							.put("text_1", "시작일자\n종료일자\n일수\n순운행일수")
							.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt,rowCount))
							.put("text_2", "누적운행시간\n일평균\n순운행일평균")
							.put("text_2_1", String.format("%s\n%s\n%s",
									ScrFragTripPageHelper.timeInterval2String(sumTsHour),
									ScrFragTripPageHelper.timeInterval2String(cnt==0?0:sumTsHour/cnt),
									ScrFragTripPageHelper.timeInterval2String(rowCount==0?0:sumTsHour/rowCount)))
						);

			// A single section holds the distance, speed and time charts.
			_srcData.add(new JSONObject().put("sectionid", "1").put("title", "운행정보").put("items", itemsJSONArray));
		
		} catch (Exception e)
		{    
			e.printStackTrace();
		}
	}

	private void renderDataEnergy(Date startDate,Date endDate) {

		SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
		String sdate=dateFormat.format(startDate);
		String edate=dateFormat.format(endDate);

		double sumFco=0, sumFuelmileage=0;
		double max_fco=0, max_fuelmileage=0, min_fuelmileage=-1;

		try {
			JSONObject sumJSONObject = _dbCon.querySingle(String.format(" select sum(tripcnt) as tripcnt "
															+",sum(dist_value) as dist_value"
															+",sum(fco_value) as fco_value, cast(sum(dist_value) as DOUBLE)/sum(ts_value)*60.0*60.0 as speed_value"
															+", cast(sum(dist_value) as DOUBLE)/sum(fco_value) as fuelmileage_value"
															+",sum(ts_value) as ts_value,date"
															+" from (select date,tripcnt,cast(dist as DOUBLE)/1000.0 as dist_value "
															+", cast(fco as DOUBLE)/1000000000.0 as fco_value,cast(ts as DOUBLE) as ts_value"
															+" from (select startdate as date,count(*) as tripcnt, sum(dist) as dist,sum(fco) as fco,sum(ts) as ts"
															+" from (select dist,fco,ts, date(startdate) as startdate from tripdata "
															+" where vehicleuid=? and  (startdate between '%s' and date('%s','+1 day')) "
															+" and fco<100000000000 "
															+" and dist<3000000 " 
															+" ) a group by startdate) b ) as c"
															, sdate, edate)
							, new String[]{Integer.toString(_vehicleuid)}
							);

			// fuelmileage_value is taken only when it is a number, so an empty term or a zero fuel
			// sum leaves the mileage at 0.
			if (sumJSONObject != null && !Double.isNaN(sumJSONObject.optDouble("fco_value")))sumFco = sumJSONObject.optDouble("fco_value");
			// Averages come from the term totals, not from the daily values.
			if (sumJSONObject != null && !Double.isNaN(sumJSONObject.optDouble("fuelmileage_value")))sumFuelmileage = sumJSONObject.optDouble("fuelmileage_value");
			// liters per 100km from the overall km per liter
			double avgFuelEfficiency=1.0/sumFuelmileage*100.0;

			JSONArray triptitles=new JSONArray();

			// Same per-day query as the trips render plus fuelefficiency: fco/dist/1e6*100 equals
			// (fco/1e9)/(dist/1000)*100, the fuel per 100 distance units at the summary's scales.
			JSONArray queryResult = _dbCon.queryAll(
					"select date as name,tripcnt,cast(dist as DOUBLE)/1000.0 as dist, cast(fco as DOUBLE)/1000000000.0 as fco ,"
						+"cast(dist as DOUBLE)/ts*60.0*60.0/1000 as speed,  cast(dist as DOUBLE)/fco*1000000.0 as fuelmileage,"
						+"cast(fco as DOUBLE)/dist/1000000*100 as fuelefficiency,  cast(ts as DOUBLE) as ts "
						+" from (select startdate as date,count(*) as tripcnt, total(fco) as fco,"
						+"sum(dist) as dist,sum(ts) as ts from (select fco,dist,ts,date(startdate) as startdate from tripdata where vehicleuid=? and (startdate between ? and date(?,'+1 day')) "
						+" and fco<100000000000 and dist<3000000 ) a group by startdate) b order by name"
					, new String[]{Integer.toString(_vehicleuid), sdate, edate}
					);

			JSONArray fcoData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,queryResult,"fco", triptitles);
			JSONArray fuelmileageData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,queryResult,"fuelmileage", triptitles);
			JSONArray fueleffData = ScrFragTripPageHelper.buildLineChartData(startDate,endDate,queryResult,"fuelefficiency", triptitles);

			// min_fuelmileage starts at -1 to mean "none yet", and the first positive day replaces
			// it. Days with 12 and 15 give best efficiency 100/15 = 6.7 and worst 100/12 = 8.3.
			for (int i=0;queryResult!=null &&  i<queryResult.length();i++) {
				JSONObject d =queryResult.optJSONObject(i);

				max_fco=Math.max(d.optDouble("fco",0), max_fco);

				double fco=d.optDouble("fco",0);
				double dist=d.optDouble("dist",0);
				if (fco>0 && dist/fco>max_fuelmileage) {
					max_fuelmileage=dist/fco;
				}
				if (fco>0 && dist!=0){
					min_fuelmileage=min_fuelmileage < 0?dist/fco:Math.min(dist/fco, min_fuelmileage);
				}
			}

			// the best mileage gives the lowest consumption per 100km and vice versa
			double best_fuelefficiency= max_fuelmileage !=0?100.0/max_fuelmileage:0;
			double worst_fuelefficiency= min_fuelmileage >0?100.0/min_fuelmileage:0;

			int cnt =fcoData==null?0:fcoData.length();
			int rowCount =queryResult==null?0:queryResult.length();

			// The fuel tank chart is added only when the OEM flag spt_fueltnk_amt is 1.
			boolean hasFuelTank=_vehicleOem!=null && _vehicleOem.optInt("spt_fueltnk_amt",0)==1;

			JSONArray distTitles=new JSONArray();
			JSONArray fuelTankDistLineData=new JSONArray();
			double maxFtankCur=0;

			if (hasFuelTank)
			{
				// Per-sample query like the DPF one; column 2 holds the current tank amount and
				// column 0 the odometer, read by position below.
				String fuelTankSql=" select (td.sdst+b.dist)/1000 as odometer "
									+ ",datetime(td.startdate ,'+' || b.ts || ' seconds') as drivingtime"
									+ ",json_extract(b.jsondata, '$.vems2.ftnk_cur') as ftnk_cur"
						    		+ ",json_extract(b.jsondata, '$.vems2.ftnk_lv') as ftnk_lv"
						    		+" from drivingdata b "
						    		+" left join tripdata td on b.vehicleuid=td.vehicleuid and b.tsid=td.tsid "
						    		+" where td.vehicleuid=? and (startdate between ? and date(?,'+1 day'))  "
						    		+" and td.fco<100000000000 and td.dist<3000000 and b.jsondata is not null"
						    		+" order by td.startdate asc, b.ts limit 8000";
				JSONArray fuelTankData = _dbCon.queryAllWithDietRet(fuelTankSql
							, new String[]{Integer.toString(_vehicleuid), sdate, edate});
				if (_trace) {
					Log.e(TAG, fuelTankSql);
				}

				for (int i = 0; i < fuelTankData.length(); i++) {
					JSONArray d=fuelTankData.optJSONArray(i);
					long odometer=d.optLong(0);
					double ftankCur=d.optDouble(2);
					if (Double.isNaN(ftankCur)) ftankCur=0;
					String odostring=""+d.optLong(0);

					fuelTankDistLineData.put(new JSONObject().put("index", i).put("dist", odometer).put("value", ftankCur)
							.put("xlabel", odostring) );
					maxFtankCur=Math.max(ftankCur, maxFtankCur);
					distTitles.put(new JSONObject().put("name", d.optLong(0)).put("label", String.format("%skm", odostring)));
				}
			}

			// fco uses at least a 10 scale; mileage uses 12 when 1.3 times its peak is below 12,
			// and 1.5 times the peak otherwise; efficiency uses at least 100. Average mileage
			// above 40 and average efficiency above 1000 are shown as "-", which also covers the
			// infinite efficiency from a zero mileage.
			JSONArray itemsJSONArray=new JSONArray().put(
							new JSONObject().put("title", "소모량").put("itemviewtype", "item_barchart").put("chartID", "fco").put("chartFormat", "bar")
							.put("chartFormatMaxValue", Math.max(10, (max_fco*1.30))).put("right", "(단위:L)")
							.put("xaxis_labels", triptitles) .put("data", fcoData)
							.put("startdate", sdate).put("enddate", edate)
							.put("text_1", "시작일자\n종료일자\n일수\n순운행일수")
							.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt, rowCount))
							.put("text_2", "총소모량\n일평균\n순운행일평균\n최고소모량")
							.put("text_2_1", String.format("%.1f\u2113\n%.1f\u2113\n%.1f\u2113\n%.1f\u2113", sumFco,cnt==0?0:sumFco/cnt,rowCount==0?0:sumFco/rowCount,max_fco))
					)
							.put(	new JSONObject().put("title", "연비").put("itemviewtype", "item_barchart").put("chartID", "fuelmileage").put("chartFormat", "bar")
							.put("chartFormatMaxValue", max_fuelmileage*1.3<12?12:1.5*max_fuelmileage).put("right", "(단위:km/\u2113)")
							.put("xaxis_labels", triptitles) .put("data", fuelmileageData)
							.put("startdate", sdate).put("enddate", edate)
							.put("text_1", "시작일자\n종료일자\n일수\n순운행일수")
							.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt, rowCount))
							.put("text_2", "평균연비\n최고연비")
							.put("text_2_1", String.format("%s \u339e/\u2113\n%.1f \u339e/\u2113", (sumFuelmileage>40?"-":String.format("%.1f", sumFuelmileage)),max_fuelmileage))
					)
							.put(
									new JSONObject().put("title", "연료효율").put("itemviewtype", "item_barchart").put("chartID", "fueleffciency").put("chartFormat", "bar")
									.put("chartFormatMaxValue", Math.max(100, (worst_fuelefficiency*1.30))).put("right", "(단위:\u2113/100km)")
									.put("xaxis_labels", triptitles) .put("data", fueleffData)
									.put("startdate", sdate).put("enddate", edate)
									.put("text_1", "시작일자\n종료일자\n일수\n순운행일수")
									.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt, rowCount))
									.put("text_2", "평균효율\n최고효율\n최저효율")
									.put("text_2_1", String.format("%s\u2113/100\u339e\n%.1f\u2113/100\u339e\n%.1f\u2113/100\u339e", (avgFuelEfficiency>1000?"-":String.format("%.1f", avgFuelEfficiency)),best_fuelefficiency,worst_fuelefficiency))
							);

			// The section holds the same items array object, so the tank item appended below still
			// shows up in it.
			_srcData.add(new JSONObject().put("sectionid", "1").put("title", "운행정보").put("items", itemsJSONArray));

			if (hasFuelTank)
			{
				itemsJSONArray.put(
						new JSONObject().put("title", "유류탱크 잔량").put("itemviewtype", "item_linechar_bydist")
						.put("chartID", "fueltank_bydist").put("chartFormat", "line2")
						.put("chartFormatMaxValue", maxFtankCur*1.3).put("xaxis_labels", distTitles)
						.put("data", fuelTankDistLineData).put("right","(단위:L)")
						.put("startdate", sdate).put("enddate", edate)
						.put("text_1", String.format("시작일자\n종료일자\n일수\n순운행일수"))
						.put("text_1_1", String.format("%s\n%s\n%d일\n%d일", sdate, edate, cnt, rowCount))
						.put("text_2", String.format("최고잔량"))
						.put("text_2_1", String.format("%.0fL",maxFtankCur))
						);
			}
		} catch (Exception e)
		{    
			e.printStackTrace();
		}
	}


	/**
	 * The first tap starts a download on the support handler; a tap while it runs only clears
	 * _downloading, which makes the downloader stop and shows a stop message.
	 */
	public void onClickDownloadCtl(View view) {

		ScrFragMyVehicleHelper.tickEffect(getContext());

		if (_downloading) {
			_downloading=false;
			AppHelper.showSafeToast(getActivity(),"다운로드를 중지합니다.",Toast.LENGTH_LONG);
			return;
		}	
		
		final TextView downloadTitleView=(TextView) view.findViewById(R.id.btnDownloadTitle);
		
		// The title asks the user to wait; the finally block restores the start text.
		downloadTitleView.setText("다운로드가 완료될때까지 조작하지 말아주세요 ");
		
		_downloading=true;
		
		// Screen-on and orientation lock are set on the UI thread before the long download starts,
		// so the activity is not recreated mid-download.
		AppHelper.safePostRunOnHandler(getActivitySupportHandler(), ()-> {
			try {
				AppHelper.safeRunOnUiThread(getActivity(), ()->{
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						AppHelper.lockScreenOrientation(getActivity());
				});

				// On success the header row is rebound and, after 500 ms, the first-load sequence
				// runs again: menu filtering, the 30-day term forced without rendering, then the
				// trips category, which renders.
				if (_downloadSyncData()) {

					AppHelper.safePostRunOnHandler(getActivitySupportHandler(),
						()->AppHelper.safeRunOnUiThread(getActivity(),()->{ 
							if (_rootView == null) return;
							if (_rootView.findViewById(R.id.tv_30days) == null) return;
							
							_listAdapter.notifyItemChanged(0);
							_listAdapter.notifyDataSetChanged(); 
							try {

								uiUpdateCategoryMenu();
								onClickTermMenu(_rootView.findViewById(R.id.tv_30days),true);
								onClickCategoryMenu(_rootView.findViewById(R.id.btnTrips),false);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}), 500);
			}
			} catch (Exception e)
			{
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(this.getActivity(), "알림", "네트워크 또는 통신중의 문제로 데이터 다운로드에 실패 하였습니다.");
			}finally{
				_downloading=false;
				try {
					AppHelper.safeRunOnUiThread(getActivity(),()-> {
						try {
							downloadTitleView.setText("클릭하면 다운로드를 시작합니다.");
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						try {
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							AppHelper.unlockScreenOrientation(getActivity());
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}catch(Exception e)
				{
					
				}
			}
        });
		
	}
	
	/**
	 * Downloads the last 60 days of trips and their driving data and records the sync in the app
	 * config; it returns true only when every trip part was handled.
	 */
	public boolean _downloadSyncData() throws IOException {
		ICruzplusService remoteIServ=getIService();
		
		long sync_startdate, sync_enddate; 
		sync_enddate=ScrStartupActivitySupporter.getTimeSecBaseOn2000(new Date());

		SimpleDateFormat dateFormat =new SimpleDateFormat("yyyyMMdd", Locale.US);
		Calendar calendar =Calendar.getInstance();
		
		Date truncatedDate=null;
		
		try {
			// Formatting and parsing yyyyMMdd drops the time part, so the range starts at midnight
			// 60 days before today; both bounds come from
			// ScrStartupActivitySupporter.getTimeSecBaseOn2000.
			truncatedDate=dateFormat.parse(dateFormat.format(calendar.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.setTime(truncatedDate);
		calendar.add(Calendar.DATE,-60);
		sync_startdate=ScrStartupActivitySupporter.getTimeSecBaseOn2000(calendar.getTime());

		JSONObject requestJSONObject= new JSONObject();  
		try {
			// A single request asks for both trip data and parking data over the from/to range,
			// with the session, vehicle id and access key.
			requestJSONObject.put("reqid", "tripdata,parkingdata"); 
			JSONObject params=new JSONObject()
					.put("usersession", _geniesessionID).put("vehicleid",_vehicleid)
					.put("vaccesskey",_vaccessKey)
					.put("from_startdate", sync_startdate)
					.put("to_startdate", sync_enddate);
			requestJSONObject.put("params",params);
			
			CZApplication app=((CZApplication)(getActivity().getApplication()));
			
			String drivingdata_sync_datetime=app.getAppCfgStringProperty("drivingdata_sync_datetime", null);
			// After an earlier sync, the local trips whose sts lies between the range start and
			// the last driving sync time are listed so the server can skip them.
			if (drivingdata_sync_datetime!=null)
			{
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					long drivingSyncTime=ScrStartupActivitySupporter.getTimeSecBaseOn2000(drivingdata_sync_datetime.length()==8
							?new SimpleDateFormat("yyyyMMdd").parse(drivingdata_sync_datetime)
							:format.parse(drivingdata_sync_datetime));
					
					SQLiteDBConnection conn=_dbCon;
					JSONArray queryResult = CarCloudAppSupporter.runSQLQuery(conn, String.format("select tsid"+
							",running"+
							",datetime(startdate ,'+' || ts || ' seconds') as drivingdate"+
							" from tripdata where vehicleuid=%d and sts>=%d and sts<%d order by sts", _vehicleuid,sync_startdate,drivingSyncTime), null);
					
					// trips already stored since the last sync are excluded from the download
					if (queryResult!=null && queryResult.length()!=0){
						JSONObject lastRow = queryResult.optJSONObject(queryResult.length()-1);
						// When the latest local trip is still marked running, it is kept out of
						// the exclude list so that it is requested again.
						if (lastRow.optString("running").equals("y")) {
							queryResult.remove(queryResult.length()-1);
							Log.e(TAG,"[syncdata] last trip is running , so included for sync :"+lastRow.optString("tsid"));
						}
					
						JSONArray exceptRunningTripidFromStartdate=new JSONArray();
						for (int i=0; i<queryResult.length();i++) {
							JSONObject d=queryResult.getJSONObject(i);  
							exceptRunningTripidFromStartdate.put( d.getString("tsid"));
						}
						
						params.put("exclude", exceptRunningTripidFromStartdate );
					}
					
					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (SQLException e) { 
					e.printStackTrace();
				}
				
			}
			// The query address comes from the service config entry "cfg.query_addr"; only the
			// response's "tripdata" array is used, and it may be null.
			final JSONArray tripdata = GenieMethodInvokeHelper.invokeJSONMethod("https://"+IServHelper.safeGetIServCfgProperty(remoteIServ, "cfg.query_addr", null)+"/v21/vrecords.json.jsp",requestJSONObject).optJSONArray("tripdata");

			// Progress is reset to 0 of 100 before parts start arriving.
			AppHelper.safeRunOnUiThread(getActivity(), ()->{
				ProgressBar progressBar = ((ProgressBar)_rootView.findViewById(R.id.pgbar_download));
				TextView progressStatusTextView = (TextView) _rootView.findViewById(R.id.pgbar_status);
				progressBar.setProgress(0);
				progressStatusTextView.setText(String.format("%d/%d",0, 100));
			});
			
			
			Log.e(TAG, String.format("tripcnt:%d",tripdata==null?0:tripdata.length()));
			// The result starts false and can only turn true inside the listener, which
			// downloadDrivingData calls for each part and at the end.
			_resultDrivingDataSynced=false;

			ScrStartupActivitySupporter.downloadDrivingData(remoteIServ,_domain, _vehicleid, _vaccessKey,tripdata,new ScrStartupActivitySupporter.DrivingDataPartDownloadEventListener() {
				// Counts handled parts, with or without driving data, to compute progress and to
				// detect that every trip was handled.
				int tsidCnt=0;
				
				@Override
				public boolean availableDownload() {
					return _downloading;
				}
				
				@Override
				public void onPartDownload(String tsid, JSONArray drivingdata) {
					Log.e(TAG,String.format("downloaded [%d] tsid:%s - drivingdata: %d cnt",tsidCnt+1, tsid, drivingdata==null?0:drivingdata.length()));
					
					// A part without driving data stores nothing but still counts toward
					// completion and progress.
					if (drivingdata ==null){
						tsidCnt++;
						if (tripdata.length()==tsidCnt) {
							_resultDrivingDataSynced=true;
						}
						
						AppHelper.safeRunOnUiThread(getActivity(),()-> {if (_rootView == null) return;

						try {
							ProgressBar progressBar = ((ProgressBar)_rootView.findViewById(R.id.pgbar_download));
							TextView progressStatusTextView = (TextView) _rootView.findViewById(R.id.pgbar_status);

							// Progress is a whole percentage: 3 parts of 12 gives 300/12 = 25, and
							// an empty trip list shows 100.
							int i = tsidCnt*100;
							i = tripdata.length()==0?100:i/tripdata.length();
							progressBar.setProgress(i);
							progressStatusTextView.setText(String.format("%d/%d",i, 100));
						} catch (Exception e) {
							e.printStackTrace();
						}
							
						});

						return;
					}
					
					try { 
						
						// The trip object is found by tsid in the downloaded list; when none
						// matches, the return still passes through the finally block, so the part
						// is counted.
						JSONObject tripObject= JSONHelper.findJSONObject(tripdata, "tsid", tsid);
						if (tripObject==null) {
							Log.e(TAG, "!! error  can't be null trip : " + tsid);
							return;
						}
						
						// The trip, its driving samples and the reference data are handed to
						// ScrStartupActivitySupporter with the vehicle uid; a failure here is
						// printed and the part is still counted.
						ScrStartupActivitySupporter.putTripData(remoteIServ, _vehicleuid,tripObject );
						ScrStartupActivitySupporter.putDrivingData(remoteIServ, _vehicleuid, drivingdata,100);
						ScrStartupActivitySupporter.putDrivingReferenceData(remoteIServ,_vehicleuid, drivingdata,100);
					} catch (Exception e){
						e.printStackTrace();
					} 
					finally {

						tsidCnt++;
						if (tripdata.length()==tsidCnt) {
							_resultDrivingDataSynced=true;
						}
					
						AppHelper.safeRunOnUiThread(getActivity(),()-> { if (_rootView == null) return;
						
							try {
								ProgressBar progressBar = ((ProgressBar)_rootView.findViewById(R.id.pgbar_download));
								TextView progressStatusTextView = (TextView) _rootView.findViewById(R.id.pgbar_status);
								
								int i = tsidCnt*100;
								i = tripdata.length()==0?100:i/tripdata.length();
								progressBar.setProgress(i);
								progressStatusTextView.setText(String.format("%d/%d",i, 100));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						});
					
					
					}
				}
				
				@Override
				public void onEndDownload() {
					// With no trips to download, the sync counts as complete.
					if (tripdata!=null && tripdata.length()==0){
						_resultDrivingDataSynced=true;
					}
				}
			});
			// Both sync times get the same timestamp, so onCreateView's check that trip data is
			// newer than driving data fails next time and no further download is offered.
			if (_resultDrivingDataSynced==true) {
				String runsyncdatetime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
				
				app.putAppCfgIntProperty("tripdata_synced", 1);
				app.putAppCfgStringProperty("tripdata_sync_datetime", runsyncdatetime);
				app.putAppCfgStringProperty("drivingdata_sync_datetime", runsyncdatetime);
				app.saveAppCfg();
				
				_drivingDataSyncedAtFirstRun=true;
				_needDrivingDataSync=false ;
				return true;
			}
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			throw e;
		}catch (VssHelper.VssWebInvokeFailException e) {
			throw new IOException(e); 
		} catch (GenieMethodInvokeHelper.GenieMethodInvokeError e) {
			throw new IOException(e);
		}
	}
    
    
	/**
	 * Re-selecting this screen triggers no action.
	 */
	@Override
	public void onReclicked() {
	}
}
