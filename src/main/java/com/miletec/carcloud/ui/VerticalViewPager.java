package com.miletec.carcloud.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Vertical version of the ViewPager.
 */
public class VerticalViewPager extends ViewPager {

  /** Custom Constructor */
  public VerticalViewPager(Context context) {
    super(context);
    init();
  }

  /** Custom Constructor */
  public VerticalViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Init.
   */
  private void init() {
    setPageTransformer(true, new VerticalPageTransformer());

    // Disable the over-scroll stretch effect.
    setOverScrollMode(OVER_SCROLL_NEVER);
  }

  /**
   * Swaps the X and Y coordinates of your touch event.
   */
  private MotionEvent swapXY(final MotionEvent ev) {
    final float width = getWidth();
    final float height = getHeight();

    // Positions are scaled across axes. On a 1080x1920 view a touch at (540, 480) becomes (270,
    // 960), so a vertical drag reaches the base pager as a horizontal one.
    final float newX = (ev.getY() / height) * width;
    final float newY = (ev.getX() / width) * height;

    ev.setLocation(newX, newY);

    return ev;
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    // The event is changed in place, so it must be swapped back before children see it.
    final boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));

    // return touch coordinates to original reference frame for any child views
    swapXY(ev);

    return intercepted;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent evt) {
    // The event is not swapped back here, because the pager consumes it.
    return super.onTouchEvent(swapXY(evt));
  }

  /**
   * This transformer will translates our ViewPager from Left-to-Right to Top-to-Bottom.
   */
  private class VerticalPageTransformer implements PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.25f;

    @Override
    public void transformPage(View view, float position) {
      final int pageWidth = view.getWidth();
      final int pageHeight = view.getHeight();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0f);

      } else if (position <= 1) { // [-1,1]
        // Fade the page as it moves away from the center
        final float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Maps scale from [0.85, 1] onto alpha [0.25, 1]. At position 0.1 the scale is 0.9, giving
        // alpha 0.5.
        final float alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA);

        view.setAlpha(alpha);
        // Cancels the pager's horizontal slide so that only the vertical translation moves the
        // page.
        view.setTranslationX(pageWidth * -position);
        view.setTranslationY(position * pageHeight); // Counteract the default scroll
      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0f);
      }
    }
  }
}
