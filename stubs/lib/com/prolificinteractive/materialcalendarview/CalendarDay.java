/*
 * Stand-in for MaterialCalendarView 2.x CalendarDay (not served here; the served 1.4.x has another
 * API): one day, its month counted from 1, comparable by value; getDate() gives it as the
 * org.threeten.bp.LocalDate of threetenbp.
 */
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

import java.util.Calendar;

public final class CalendarDay {

	private final int mYear;
	private final int mMonth;
	private final int mDay;

	private CalendarDay(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	/** month 1 to 12. */
	public static CalendarDay from(int year, int month, int day) {
		LocalDate.of(year, month, day); // rejects a day that does not exist
		return new CalendarDay(year, month, day);
	}

	public static CalendarDay today() {
		Calendar c = Calendar.getInstance();
		return from(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	public LocalDate getDate() {
		return LocalDate.of(mYear, mMonth, mDay);
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	boolean isBefore(CalendarDay other) {
		return compare(other) < 0;
	}

	boolean isAfter(CalendarDay other) {
		return compare(other) > 0;
	}

	private int compare(CalendarDay o) {
		return Integer.compare(mYear * 10000 + mMonth * 100 + mDay, o.mYear * 10000 + o.mMonth * 100 + o.mDay);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CalendarDay && compare((CalendarDay) o) == 0;
	}

	@Override
	public int hashCode() {
		return mYear * 10000 + mMonth * 100 + mDay;
	}

	@Override
	public String toString() {
		return "CalendarDay{" + mYear + "-" + mMonth + "-" + mDay + "}";
	}
}
