/*
 * Stand-in for HorizontalCalendar 1.3.x HorizontalCalendarView (not served here): the strip of day
 * cells that a HorizontalCalendar fills, placed in a layout by id. It scrolls sideways and reports
 * each scroll to the calendar's listener.
 */
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalCalendarView extends HorizontalScrollView {

	final LinearLayout mCells;
	HorizontalCalendar mCalendar;

	public HorizontalCalendarView(Context context) {
		this(context, null);
	}

	public HorizontalCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mCells = new LinearLayout(context);
		addView(mCells, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCalendar != null && mCalendar.mListener != null) {
			mCalendar.mListener.onCalendarScroll(this, l - oldl, t - oldt);
		}
	}
}
