/*
 * Stand-in for HorizontalCalendar 1.3.x's configuration builder (not served here): how the day
 * cells look: the date patterns of the top, middle and bottom texts, which of them show, their
 * sizes (sp), the text colours and the colour of the bar under the selected day.
 */
package devs.mulham.horizontalcalendar;

import android.graphics.Color;

public class ConfigBuilder {

	private final HorizontalCalendar.Builder mBuilder;
	String mFormatTop = "MMM";
	String mFormatMiddle = "dd";
	String mFormatBottom = "EEE";
	boolean mShowTop = true;
	boolean mShowBottom = true;
	int mTextColorNormal = Color.LTGRAY;
	int mTextColorSelected = Color.BLACK;
	int mSelectorColor = Color.BLACK;
	float mSizeTop = 14f;
	float mSizeMiddle = 24f;
	float mSizeBottom = 14f;

	ConfigBuilder(HorizontalCalendar.Builder builder) {
		mBuilder = builder;
	}

	public ConfigBuilder formatTopText(String pattern) {
		mFormatTop = pattern;
		return this;
	}

	public ConfigBuilder formatMiddleText(String pattern) {
		mFormatMiddle = pattern;
		return this;
	}

	public ConfigBuilder showTopText(boolean show) {
		mShowTop = show;
		return this;
	}

	public ConfigBuilder showBottomText(boolean show) {
		mShowBottom = show;
		return this;
	}

	public ConfigBuilder textColor(int normal, int selected) {
		mTextColorNormal = normal;
		mTextColorSelected = selected;
		return this;
	}

	public ConfigBuilder selectorColor(int color) {
		mSelectorColor = color;
		return this;
	}

	public ConfigBuilder sizeTopText(float sp) {
		mSizeTop = sp;
		return this;
	}

	public ConfigBuilder sizeMiddleText(float sp) {
		mSizeMiddle = sp;
		return this;
	}

	public HorizontalCalendar.Builder end() {
		return mBuilder;
	}
}
