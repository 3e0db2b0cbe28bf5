/*
 * Home-screen card fragment that picks one of several layouts from the "skinID" value in its
 * "params" argument, and fills the ranking layout from its "contents" argument. onCreate parses
 * both JSON arguments and resolves the layout id. onCreateView inflates that layout once and keeps
 * it. onResume writes rank, count, average fuel efficiency, a rank bar and the current week's date
 * range into that kept view. onUpdateContents and onDestroy only defer to the parent class.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miletec.carcloud.home.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragHomeCardSkinChangable extends ScrFragHomeCommon{
	
	/**
	 * Inflated once, then reused by later onCreateView calls and by onResume for view lookups.
	 */
	private View _contentsView = null;
	
	/**
	 * Chosen in onCreate; onResume compares it to decide whether ranking data is filled in.
	 */
	private int _skinLayoutID;
	
	private JSONObject _jsonObj;
	private JSONObject _contentObj;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Missing arguments fall back to "{}", giving an empty object, so an absent skinID
			// resolves to the default layout.
			_jsonObj = new JSONObject(getArguments().getString("params", "{}"));
			_contentObj = new JSONObject(getArguments().getString("contents", "{}")); 
			
			String skinid = _jsonObj.optString("skinID", "");
	
			_skinLayoutID = R.layout.homefrag_changableskin_default;
			if(skinid.equals("skin_coupon_list"))
			{
				_skinLayoutID = R.layout.homefrag_deal2;
			}
			else if(skinid.equals("skin_ranking"))
			{
				_skinLayoutID = R.layout.homefrag_ranking;
			}
			else if(skinid.equals("skin_diagnotics"))
			{
				_skinLayoutID = R.layout.homefrag_diagnostic;
			}
			else if(skinid.equals("skin_landmark"))
			{
				_skinLayoutID = R.layout.m_home_panel_landmark;
			}
			else if(skinid.equals("skin_part_alarm"))
			{
				_skinLayoutID = R.layout.homefrag_part_alarm;
			}
			else if(skinid.equals("skin_status_dpf"))
			{
				_skinLayoutID = R.layout.homefrag_multi_dpf;
			}
			else if(skinid.equals("skin_mypoint"))
			{
				_skinLayoutID = R.layout.homefrag_mypoint;
			}
			else{
				_skinLayoutID = R.layout.homefrag_changableskin_default;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		if(_contentsView == null){	
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			_contentsView = inflater.inflate(_skinLayoutID, container, false);	
		}
		int drivingResultLayoutID = R.layout.homefrag_drivingresult;
		return _contentsView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onUpdateContents(JSONObject contentsObj) {
		super.onUpdateContents(contentsObj);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(_skinLayoutID == R.layout.homefrag_ranking) {
			
			// optInt falls back to 0 for absent keys; optDouble without a default yields NaN,
			// which "%.1f" prints as NaN.
			int myRank = _contentObj.optInt("my_rank", 0);
			int totalCnt = _contentObj.optInt("totalcnt", 0);
			
			double myFuelEff = _contentObj.optDouble("my_fueleffi");
			double rank1FuelEff = _contentObj.optDouble("1st_fueleffi");
			double aveFuelEff = _contentObj.optDouble("ave_fueleffi");

			String carname = _contentObj.optString("my_carname");
			
			TextView myRanking = (TextView) _contentsView.findViewById(R.id.txt_myranking);
			myRanking.setText(String.valueOf(myRank));
			
			TextView totalCount = (TextView) _contentsView.findViewById(R.id.txt_totalcnt);
			totalCount.setText(carname + " " + String.valueOf(totalCnt) + " 대 중");

			TextView aveFuleffi_title = (TextView) _contentsView.findViewById(R.id.txt_fueleffi_title);
			aveFuleffi_title.setText(String.format(getResources().getString(R.string.homecard_ranking_aveffi), carname));
			
			TextView aveFuleffi = (TextView) _contentsView.findViewById(R.id.txt_fueleffi);
			aveFuleffi.setText(String.format("%.1f", aveFuelEff));

			SeekBar seekb = (SeekBar) _contentsView.findViewById(R.id.seekBar1);
			
			// Disabled and unfocusable so the bar only displays the rank and cannot be dragged.
			seekb.setEnabled(false);
			seekb.setFocusable(false);
			
			// Integer percentage of rank within total, e.g. rank 3 of 40 gives 300/40 = 7; a zero
			// total shows 0 instead of dividing by zero.
			seekb.setProgress(totalCnt != 0 ? myRank * 100 / totalCnt : 0);
			
			int rankProgress = totalCnt != 0 ? myRank*100/totalCnt : 0;
			
			
			// 이번 주 월요일 날짜 셋팅
			 Calendar cal1 = Calendar.getInstance();
			 // Moves to Monday of the current week; which week counts as current follows the
			 // calendar's locale first day of week.
			 cal1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			 // 이번 주 월요일로부터 6일 후 날짜 셋팅
			 Calendar cal2 = Calendar.getInstance();
			 cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			 // Six days after that Monday gives the Sunday that ends the displayed range.
			 cal2.add(Calendar.DAY_OF_YEAR, 6);
			 
			 TextView startEndDate = (TextView) _contentsView.findViewById(R.id.txt_date);
			 String dateStr = dateFormat.format(cal1.getTime()) + " ~ " + dateFormat.format(cal2.getTime());
					 
			 startEndDate.setText(dateStr);
			
		}
	}
}
