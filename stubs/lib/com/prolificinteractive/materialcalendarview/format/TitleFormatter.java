/*
 * Stand-in for MaterialCalendarView 2.x TitleFormatter (not served here): writes the title of the
 * month shown; it is given the first day of that month.
 */
package com.prolificinteractive.materialcalendarview.format;

import com.prolificinteractive.materialcalendarview.CalendarDay;

public interface TitleFormatter {

	CharSequence format(CalendarDay day);
}
