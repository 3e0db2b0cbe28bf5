/*
 * Stand-in for HorizontalCalendar 1.3.x HorizontalCalendar (not served here): fills the
 * HorizontalCalendarView found by id in the activity with one cell per day of the range, keeps the
 * selected day, and tells its listener when a day is tapped or selected by selectDate.
 */
package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

public class HorizontalCalendar {

	public enum Mode {
		DAYS
	}

	private final HorizontalCalendarView mView;
	private final Calendar mStart;
	private final int mDayCount;
	private final ConfigBuilder mConfig;
	private int mSelected;
	HorizontalCalendarListener mListener;

	private HorizontalCalendar(Builder b) {
		mView = (HorizontalCalendarView) b.mActivity.findViewById(b.mRootViewId);
		mStart = dayOf(b.mStart);
		mDayCount = Math.max(1, daysBetween(mStart, dayOf(b.mEnd)) + 1);
		mConfig = b.mConfig;
		mSelected = b.mDefault == null ? 0 : clamp(daysBetween(mStart, dayOf(b.mDefault)));
		mView.mCalendar = this;
		refresh();
		mView.post(() -> scrollTo(mSelected, true));
	}

	public void setCalendarListener(HorizontalCalendarListener listener) {
		mListener = listener;
	}

	/** Selects the day of date if it is in the range, scrolls to it and tells the listener. */
	public void selectDate(Calendar date, boolean immediate) {
		int position = daysBetween(mStart, dayOf(date));
		if (position < 0 || position >= mDayCount) return;
		mSelected = position;
		refresh();
		scrollTo(position, immediate);
		if (mListener != null) mListener.onDateSelected(dateAt(position), position);
	}

	/** Draws the cells again. */
	public void refresh() {
		mView.mCells.removeAllViews();
		for (int i = 0; i < mDayCount; i++) mView.mCells.addView(cell(i));
	}

	private View cell(final int position) {
		Calendar date = dateAt(position);
		boolean selected = position == mSelected;
		int color = selected ? mConfig.mTextColorSelected : mConfig.mTextColorNormal;
		LinearLayout cell = new LinearLayout(mView.getContext());
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = (int) (8 * mView.getResources().getDisplayMetrics().density);
		cell.setPadding(pad, pad / 2, pad, 0);
		if (mConfig.mShowTop) cell.addView(text(date, mConfig.mFormatTop, mConfig.mSizeTop, color));
		cell.addView(text(date, mConfig.mFormatMiddle, mConfig.mSizeMiddle, color));
		if (mConfig.mShowBottom) cell.addView(text(date, mConfig.mFormatBottom, mConfig.mSizeBottom, color));
		View selector = new View(mView.getContext());
		selector.setBackgroundColor(selected ? mConfig.mSelectorColor : 0);
		cell.addView(selector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad / 2));
		cell.setOnClickListener(v -> selectDate(date, false));
		return cell;
	}

	private TextView text(Calendar date, String pattern, float sizeSp, int color) {
		TextView v = new TextView(mView.getContext());
		v.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(date.getTime()));
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		v.setTextColor(color);
		v.setGravity(Gravity.CENTER);
		return v;
	}

	private void scrollTo(int position, boolean immediate) {
		View cell = position < mView.mCells.getChildCount() ? mView.mCells.getChildAt(position) : null;
		if (cell == null) return;
		int x = cell.getLeft() - (mView.getWidth() - cell.getWidth()) / 2;
		if (immediate) {
			mView.scrollTo(x, 0);
		} else {
			mView.smoothScrollTo(x, 0);
		}
	}

	private Calendar dateAt(int position) {
		Calendar c = (Calendar) mStart.clone();
		c.add(Calendar.DAY_OF_MONTH, position);
		return c;
	}

	private int clamp(int position) {
		return Math.max(0, Math.min(mDayCount - 1, position));
	}

	private static Calendar dayOf(Calendar c) {
		Calendar d = (Calendar) c.clone();
		d.set(Calendar.HOUR_OF_DAY, 12);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d;
	}

	/** Whole days from a to b, both taken at noon so that a change of daylight saving time does not matter. */
	private static int daysBetween(Calendar a, Calendar b) {
		return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
	}

	/** Builds a HorizontalCalendar over the HorizontalCalendarView with id rootViewId in the activity. */
	public static class Builder {

		final Activity mActivity;
		final int mRootViewId;
		Calendar mStart;
		Calendar mEnd;
		Calendar mDefault;
		Mode mMode = Mode.DAYS;
		final ConfigBuilder mConfig = new ConfigBuilder(this);

		public Builder(Activity activity, int rootViewId) {
			mActivity = activity;
			mRootViewId = rootViewId;
		}

		public Builder range(Calendar start, Calendar end) {
			mStart = start;
			mEnd = end;
			return this;
		}

		public Builder mode(Mode mode) {
			mMode = mode;
			return this;
		}

		public ConfigBuilder configure() {
			return mConfig;
		}

		public Builder defaultSelectedDate(Calendar date) {
			mDefault = date;
			return this;
		}

		public HorizontalCalendar build() {
			return new HorizontalCalendar(this);
		}
	}
}
