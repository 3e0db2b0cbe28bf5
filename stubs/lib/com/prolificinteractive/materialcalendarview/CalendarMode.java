/*
 * Stand-in for MaterialCalendarView 2.x CalendarMode (not served here): the calendar shows a month
 * at a time.
 */
package com.prolificinteractive.materialcalendarview;

public enum CalendarMode {
	MONTHS
}
