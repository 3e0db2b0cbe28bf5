/*
 * Stand-in for MaterialCalendarView 2.x MaterialCalendarView (not served here; the served 1.4.x
 * has another API): a plain month view. A title row (the caller's TitleFormatter, with "<" and ">"
 * to change month within the minimum and maximum dates), a row of weekday names and a row of day
 * numbers per week. Each day's number carries the spans the decorators add to it; days outside
 * the range are greyed and cannot be tapped. A tap selects the day and tells the
 * OnDateSelectedListener; a change of month tells the OnMonthChangedListener.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.format.TitleFormatter;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Months change here only through the "<" and ">" cells, unlike the library's view, which also
 * pages between months by swiping.
 */
public class MaterialCalendarView extends LinearLayout {

	/**
	 * This stub draws the selection in a fixed blue, while the library by default takes the
	 * selection colour from the theme's accent colour.
	 */
	private static final int SELECTION_COLOR = Color.rgb(0x42, 0x85, 0xF4);

	private final TextView mTitle;
	private final TextView mPrev;
	private final TextView mNext;
	private final LinearLayout mWeeks;
	private final List<DayViewDecorator> mDecorators = new ArrayList<>();
	private CalendarDay mCurrentMonth;
	private CalendarDay mSelected;
	private CalendarDay mMinDate;
	private CalendarDay mMaxDate;
	private CalendarMode mMode = CalendarMode.MONTHS;
	private boolean mCacheCurrentPosition = true;
	private boolean mDynamicHeight = false;
	private TitleFormatter mTitleFormatter;
	private OnDateSelectedListener mDateListener;
	private OnMonthChangedListener mMonthListener;

	public MaterialCalendarView(Context context) {
		this(context, null);
	}

	public MaterialCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout top = new LinearLayout(context);
		mPrev = cell("<");
		mTitle = cell("");
		mNext = cell(">");
		top.addView(mPrev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		top.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5f));
		top.addView(mNext, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout names = new LinearLayout(context);
		// The weekday row and the day grid always begin on Sunday in this stub, unlike the
		// library, which by default begins the week on the first day that the default locale
		// gives.
		LocalDate sunday = LocalDate.of(2017, 1, 1);
		for (int i = 0; i < 7; i++) {
			TextView name = cell(sunday.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()));
			name.setTextColor(Color.GRAY);
			names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mWeeks = new LinearLayout(context);
		mWeeks.setOrientation(VERTICAL);
		addView(mWeeks, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mPrev.setOnClickListener(v -> showMonth(mCurrentMonth.getDate().minusMonths(1), true));
		mNext.setOnClickListener(v -> showMonth(mCurrentMonth.getDate().plusMonths(1), true));
		CalendarDay today = CalendarDay.today();
		mCurrentMonth = CalendarDay.from(today.getYear(), today.getMonth(), 1);
		render();
	}

	private TextView cell(String text) {
		TextView v = new TextView(getContext());
		v.setText(text);
		v.setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		v.setPadding(0, pad, 0, pad);
		return v;
	}

	public State state() {
		return new State();
	}

	/** The settings of the calendar; edit() changes them. */
	public class State {

		public StateBuilder edit() {
			return new StateBuilder();
		}
	}

	/** Changes to the settings, applied together by commit(). */
	public class StateBuilder {

		private boolean mCache = mCacheCurrentPosition;
		private CalendarMode mNewMode = mMode;
		private CalendarDay mMin = mMinDate;
		private CalendarDay mMax = mMaxDate;

		public StateBuilder isCacheCalendarPositionEnabled(boolean enabled) {
			mCache = enabled;
			return this;
		}

		public StateBuilder setCalendarDisplayMode(CalendarMode mode) {
			mNewMode = mode;
			return this;
		}

		public StateBuilder setMinimumDate(CalendarDay day) {
			mMin = day;
			return this;
		}

		public StateBuilder setMaximumDate(CalendarDay day) {
			mMax = day;
			return this;
		}

		public void commit() {
			mCacheCurrentPosition = mCache;
			mMode = mNewMode;
			mMinDate = mMin;
			mMaxDate = mMax;
			// Without position caching the month shown follows the selection.
			LocalDate shown = !mCacheCurrentPosition && mSelected != null ? mSelected.getDate() : mCurrentMonth.getDate();
			showMonth(shown, false);
		}
	}

	public void setDynamicHeightEnabled(boolean enabled) {
		mDynamicHeight = enabled;
		render();
	}

	public void setTitleFormatter(TitleFormatter formatter) {
		mTitleFormatter = formatter;
		render();
	}

	public void addDecorator(DayViewDecorator decorator) {
		mDecorators.add(decorator);
		render();
	}

	/** Asks every decorator again, e.g. after the days a decorator marks have changed. */
	public void invalidateDecorators() {
		render();
	}

	public void setOnDateChangedListener(OnDateSelectedListener listener) {
		mDateListener = listener;
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		mMonthListener = listener;
	}

	/** Selects the day without telling the listener; null clears the selection. */
	public void setSelectedDate(CalendarDay day) {
		mSelected = day;
		render();
	}

	public CalendarDay getSelectedDate() {
		return mSelected;
	}

	/** Shows the month of the day. */
	public void setCurrentDate(CalendarDay day) {
		if (day != null) showMonth(day.getDate(), true);
	}

	private boolean inRange(CalendarDay day) {
		return (mMinDate == null || !day.isBefore(mMinDate)) && (mMaxDate == null || !day.isAfter(mMaxDate));
	}

	/** Shows the month of date, kept within the range; tells the listener if asked and the month changed. */
	private void showMonth(LocalDate date, boolean notify) {
		LocalDate first = date.withDayOfMonth(1);
		if (mMinDate != null && first.isBefore(mMinDate.getDate().withDayOfMonth(1))) first = mMinDate.getDate().withDayOfMonth(1);
		if (mMaxDate != null && first.isAfter(mMaxDate.getDate().withDayOfMonth(1))) first = mMaxDate.getDate().withDayOfMonth(1);
		CalendarDay month = CalendarDay.from(first.getYear(), first.getMonthValue(), 1);
		boolean changed = !month.equals(mCurrentMonth);
		mCurrentMonth = month;
		render();
		if (changed && notify && mMonthListener != null) mMonthListener.onMonthChanged(this, month);
	}

	private void render() {
		if (mWeeks == null) return;
		LocalDate first = mCurrentMonth.getDate();
		mTitle.setText(mTitleFormatter != null ? mTitleFormatter.format(mCurrentMonth)
				: first.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));
		LocalDate prevMonthEnd = first.minusDays(1);
		LocalDate nextMonthStart = first.plusMonths(1);
		mPrev.setEnabled(mMinDate == null || !CalendarDay.from(prevMonthEnd.getYear(), prevMonthEnd.getMonthValue(), prevMonthEnd.getDayOfMonth()).isBefore(mMinDate));
		mNext.setEnabled(mMaxDate == null || !CalendarDay.from(nextMonthStart.getYear(), nextMonthStart.getMonthValue(), 1).isAfter(mMaxDate));
		mPrev.setTextColor(mPrev.isEnabled() ? Color.BLACK : Color.LTGRAY);
		mNext.setTextColor(mNext.isEnabled() ? Color.BLACK : Color.LTGRAY);

		mWeeks.removeAllViews();
		int lead = first.getDayOfWeek().getValue() % 7; // Sunday first
		int days = first.lengthOfMonth();
		int rows = mDynamicHeight ? (lead + days + 6) / 7 : 6;
		for (int r = 0; r < rows; r++) {
			LinearLayout row = new LinearLayout(getContext());
			for (int c = 0; c < 7; c++) {
				int d = r * 7 + c - lead + 1;
				TextView v = cell("");
				if (d >= 1 && d <= days) bindDay(v, CalendarDay.from(first.getYear(), first.getMonthValue(), d));
				row.addView(v, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			}
			mWeeks.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private void bindDay(TextView v, CalendarDay day) {
		boolean enabled = inRange(day);
		boolean selected = day.equals(mSelected);
		SpannableString text = new SpannableString(String.valueOf(day.getDay()));
		DayViewFacade facade = new DayViewFacade();
		for (DayViewDecorator decorator : mDecorators) {
			if (decorator.shouldDecorate(day)) decorator.decorate(facade);
		}
		for (Object span : facade.getSpans()) {
			text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(text);
		v.setTextColor(selected ? Color.WHITE : enabled ? Color.BLACK : Color.LTGRAY);
		if (selected) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(SELECTION_COLOR);
			v.setBackground(circle);
		}
		v.setEnabled(enabled);
		if (!enabled) return;
		v.setOnClickListener(view -> {
			mSelected = day;
			render();
			if (mDateListener != null) mDateListener.onDateSelected(this, day, true);
		});
	}
}
