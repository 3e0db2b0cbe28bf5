/*
 * Decides whether a date falls before the first day of the previous month and formats that cutoff;
 * the comment on useQueryServer ties this choice to searching the DB server. Both useQueryServer
 * overloads build the same cutoff from the current clock truncated to midnight, and
 * queryBefore1Month returns the cutoff as yyyyMMdd.
 */
package com.miletec.carcloud.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScrMgmtUtil {
	// 요청 날짜가 전달 1일보다 이전이면 DB서버에서 검색하도록 한다.
	public static boolean useQueryServer(String date) { // yyyyMMdd 형식으로 전달받음
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal_today = Calendar.getInstance();
		Calendar cal_data = Calendar.getInstance();
		
		Date dt_cur = null, dt_req = null;	
		
		try { 
			// Formatting and then parsing drops the time of day, so the cutoff is midnight.
			dt_cur = sdf.parse( sdf.format(cal_today.getTime()) );
			dt_req = sdf.parse( date );
		} catch (ParseException e) { 
			e.printStackTrace(); 
		}
		
		cal_today.setTime( dt_cur );
		cal_today.set( Calendar.DATE, 1 ); 	// 1일로 고쳐서 
		// Worked example: on the 15th of a month the cutoff becomes the 1st of the previous month;
		// in January, add also rolls the year back.
		cal_today.add( Calendar.MONTH, -1 );	// 무조건 1달 이전으로 
		
		cal_data.setTime( dt_req );
		
		// The comparison is strict, so a request dated exactly on the cutoff day returns false.
		return cal_data.before( cal_today );
	}
	
	public static boolean useQueryServer(Date dt_req) { 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal_today = Calendar.getInstance();
		Calendar cal_data = Calendar.getInstance();
		
		Date dt_cur = null;
		
		try { 
			dt_cur = sdf.parse( sdf.format(cal_today.getTime()) );
		} catch (ParseException e) { 
			e.printStackTrace(); 
		}
		
		cal_today.setTime( dt_cur );
		cal_today.set( Calendar.DATE, 1 ); 	// 1일로 고쳐서 
		cal_today.add( Calendar.MONTH, -1 );	// 무조건 1달 이전으로 
		
		// The Date keeps its time of day, so any time on the cutoff day is not before midnight and
		// returns false.
		cal_data.setTime( dt_req );
		
		return cal_data.before( cal_today );
	}	
	
	public static String queryBefore1Month() { 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal_today = Calendar.getInstance();
		
		Date dt_cur = null;
		
		cal_today.set( Calendar.DATE, 1 );					// 1일로 고쳐서 
		cal_today.add( Calendar.MONTH, -1 );	// 무조건 1달 이전으로 
		
		try { 
			dt_cur = sdf.parse( sdf.format(cal_today.getTime()) );
		} catch (ParseException e) { 
			e.printStackTrace(); 
		}
		
		// Only the day part is formatted, so the time of day left in the calendar does not matter
		// here.
		return sdf.format(dt_cur);
	}		
}
