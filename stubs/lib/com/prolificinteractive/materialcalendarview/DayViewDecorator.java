/*
 * Stand-in for MaterialCalendarView 2.x DayViewDecorator (not served here): says which days it
 * decorates and adds its spans to them through a DayViewFacade.
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {

	boolean shouldDecorate(CalendarDay day);

	void decorate(DayViewFacade view);
}
