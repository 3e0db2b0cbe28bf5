package com.miletec.carcloud.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tints the status bar of a window with a translucent status bar (KitKat), by laying a coloured
 * view of the status bar's height over the top of the decor view, and reports the insets the
 * system bars take from such a window.
 */
public class SystemBarTintManager {
	private final SystemBarConfig _config;
	private final View _statusBarTintView;

	public SystemBarTintManager(Activity act) {
		Window win = act.getWindow();
		int flags = win.getAttributes().flags;
		_config = new SystemBarConfig(act,
				(flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0,
				(flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);

		_statusBarTintView = new View(act);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _config._statusBarHeight);
		params.gravity = Gravity.TOP;
		_statusBarTintView.setLayoutParams(params);
		_statusBarTintView.setVisibility(View.GONE);
		((ViewGroup) win.getDecorView()).addView(_statusBarTintView);
	}

	/**
	 * The tint shows only over a translucent status bar.
	 */
	public void setStatusBarTintEnabled(boolean enabled) {
		_statusBarTintView.setVisibility(enabled && _config._translucentStatus ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintColor(int color) {
		_statusBarTintView.setBackgroundColor(color);
	}

	/**
	 * View alpha, 0 to 1.
	 */
	public void setStatusBarAlpha(float alpha) {
		_statusBarTintView.setAlpha(alpha);
	}

	public SystemBarConfig getConfig() {
		return _config;
	}

	/**
	 * Sizes of the system bars. Only translucent bars overlap the content, so only they count in
	 * the insets. The navigation bar sits at the bottom in portrait and on tablets, else at the
	 * right.
	 */
	public static class SystemBarConfig {
		private final boolean _translucentStatus;
		private final boolean _translucentNav;
		private final int _statusBarHeight;
		private final int _actionBarHeight;
		private final int _navBarHeight;
		private final int _navBarWidth;
		private final boolean _navAtBottom;

		private SystemBarConfig(Activity act, boolean translucentStatus, boolean translucentNav) {
			Resources res = act.getResources();
			_translucentStatus = translucentStatus;
			_translucentNav = translucentNav;
			_statusBarHeight = getInternalDimension(res, "status_bar_height");
			_navBarHeight = getInternalDimension(res, "navigation_bar_height");
			_navBarWidth = getInternalDimension(res, "navigation_bar_width");
			TypedValue tv = new TypedValue();
			_actionBarHeight = act.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
					? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
			Configuration conf = res.getConfiguration();
			_navAtBottom = conf.smallestScreenWidthDp >= 600 || conf.orientation == Configuration.ORIENTATION_PORTRAIT;
		}

		private static int getInternalDimension(Resources res, String name) {
			int id = res.getIdentifier(name, "dimen", "android");
			return id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		public int getPixelInsetTop(boolean withActionBar) {
			return (_translucentStatus ? _statusBarHeight : 0) + (withActionBar ? _actionBarHeight : 0);
		}

		public int getPixelInsetRight() {
			return _translucentNav && !_navAtBottom ? _navBarWidth : 0;
		}

		public int getPixelInsetBottom() {
			return _translucentNav && _navAtBottom ? _navBarHeight : 0;
		}
	}
}
