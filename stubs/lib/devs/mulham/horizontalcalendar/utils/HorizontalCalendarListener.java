/*
 * Stand-in for HorizontalCalendar 1.3.x HorizontalCalendarListener (not served here): told when a
 * date is selected (by a tap or by HorizontalCalendar.selectDate) and when the strip scrolls.
 */
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

import devs.mulham.horizontalcalendar.HorizontalCalendarView;

public abstract class HorizontalCalendarListener {

	public abstract void onDateSelected(Calendar date, int position);

	public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {
	}
}
