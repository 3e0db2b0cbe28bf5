/*
 * Stand-in for MaterialCalendarView 2.x OnMonthChangedListener (not served here): told when the
 * calendar shows another month; date is the first day of it.
 */
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {

	void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
