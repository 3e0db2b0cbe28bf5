/*
 * Stand-in for MaterialCalendarView 2.x OnDateSelectedListener (not served here): told when the
 * user taps a day.
 */
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {

	void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
