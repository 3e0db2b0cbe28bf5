/*
 * Stand-in for MaterialCalendarView 2.x DayViewFacade (not served here): collects the spans that
 * decorators add to one day; the calendar sets them over the day's number.
 */
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {

	private final List<Object> mSpans = new ArrayList<>();

	DayViewFacade() {
	}

	public void addSpan(Object span) {
		if (span != null) mSpans.add(span);
	}

	List<Object> getSpans() {
		return mSpans;
	}
}
