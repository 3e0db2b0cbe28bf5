/*
 * A RecyclerView that grows a caller-supplied header container when the user drags down while the
 * first item is fully visible. setPullDownHeaderView must run first: it puts the header view into
 * the container, records the header's natural height as the refresh threshold and collapses the
 * container to zero. While dragging, dispatchTouchEvent grows the container with a damped height.
 * On release it either animates the container to the threshold and notifies the listener, or
 * collapses it; ExpandHeightAnimation performs the animated height changes, and
 * setRefreshCompleted collapses the bar after a refresh and re-enables pulling.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PullDownRecyclerView extends RecyclerView {

    /**
     * Duration in milliseconds for collapsing and for showRefreshBar; the snap to the threshold
     * after a release uses 150 ms.
     */
    private static final int TIME_TO_ACTION = 300;

    /**
     * True from a release past the threshold until setRefreshCompleted; while it is set, downward
     * drags never start a pull.
     */
    private boolean _stateRefreshing;
    /**
     * True from the moment a downward drag passes _pulldownTriggerPixel until the finger is lifted
     * or the gesture is cancelled.
     */
    private boolean _statePulling;

    /**
     * May be null; every callback site checks it, and without a listener a release always
     * collapses the header.
     */
    public OnListRefreshBarEventListener _onListRefreshBarEventListner;

    /**
     * Container height seen on the previous pulling move event, used to detect threshold crossings
     * in either direction.
     */
    private int _preBottomSize;


    /**
     * Natural measured height of the header view; reaching it during a drag counts as triggered,
     * and a refresh parks the container at it.
     */
    private int _refreshTriggerHeight;

    /**
     * Supplied by the caller; this class does not add it to the RecyclerView, it only sets its
     * height and children.
     */
    private View _pulldownHeaderContainerView;    // 내부 컨텐츠 컨테이너 영역
    private View _pulldownHeaderView;    // recyclerview에 삽입할 header view

    public void setOnRefreshOccuredEventListener(OnListRefreshBarEventListener lsn) {
        _onListRefreshBarEventListner = lsn;
    }

    public PullDownRecyclerView(Context context) {
        super(context);
    }

    public PullDownRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drag distance, 3 dp converted to pixels, that must be exceeded before a pull starts.
     */
    private int _pulldownTriggerPixel;

    /**
     * Only the first container passed is kept; later calls clear that container's children and
     * ignore the new headerContainer argument, then re-measure and collapse it again.
     */
    public void setPullDownHeaderView(ViewGroup headerContainer, View headerView) {

        if (_pulldownHeaderContainerView == null)
            _pulldownHeaderContainerView = headerContainer;
        else
            ((android.view.ViewGroup) _pulldownHeaderContainerView).removeAllViews();

        _pulldownTriggerPixel = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));

        _pulldownHeaderView = headerView;

        ((ViewGroup) _pulldownHeaderContainerView).addView(_pulldownHeaderView);

        // Measuring happens before the container is collapsed below, so the threshold reflects the
        // header's full height rather than zero.
        measureView(_pulldownHeaderView);

        _refreshTriggerHeight = _pulldownHeaderView.getMeasuredHeight();
        _stateRefreshing = false;
        _statePulling = false;

        // The container must already have layout params, for example from sitting in a layout,
        // because the height is written into them.
        ViewGroup.LayoutParams lp = _pulldownHeaderContainerView.getLayoutParams();
        lp.height = 0;
        _pulldownHeaderContainerView.setLayoutParams(lp);
    }

    public View getListHeaderView() {
        return _pulldownHeaderView;
    }

    /**
     * Only the measured height is used, because the width spec comes from an unspecified
     * zero-sized parent; a positive fixed height is measured exactly.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Raw screen Y of the reference point, set on ACTION_DOWN and reset when a pull starts.
     */
    private float lastY;

    /**
     * Every event still reaches the superclass, so scrolling keeps working; this method only adds
     * header resizing on top.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float curY;

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                curY = ev.getRawY();

                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // The layout manager must be a LinearLayoutManager or a subclass of it, or the
                // cast throws; the first item must be completely visible, not just partly.
                boolean firstItemVisible = (layoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                if (curY - lastY > 0 && firstItemVisible && !_stateRefreshing) {

                    if (_statePulling == false && (curY - lastY) > _pulldownTriggerPixel) {
                        _statePulling = true;
                        // Resetting the reference point makes the header grow from zero instead of
                        // jumping by the trigger distance.
                        lastY = curY;

                        if (_onListRefreshBarEventListner != null)
                            _onListRefreshBarEventListner.OnListRefreshBarPulldownOccured();
                    }

                    if (_statePulling) {
                        // Square-root damping: a 36 px drag past the pull start gives sqrt(3600) =
                        // 60 px of header, and 144 px gives 120 px.
                        float moveYPixelsInDPI = (int) Math.sqrt((curY - lastY) * 100);

                        // Height from the last layout, before this event's resize, so the crossing
                        // callbacks lag the finger by one move event.
                        final int listHeaderSize = _pulldownHeaderContainerView.getHeight();

                        //trigger OnListRefreshBarInPlaceTriggerChanged
                        if (_preBottomSize < _refreshTriggerHeight && listHeaderSize >= _refreshTriggerHeight) {
                            if (_onListRefreshBarEventListner != null)
                                _onListRefreshBarEventListner.OnListRefreshBarInPlaceTriggerChanged(true);
                        }
                        if (_preBottomSize >= _refreshTriggerHeight && listHeaderSize < _refreshTriggerHeight) {
                            if (_onListRefreshBarEventListner != null)
                                _onListRefreshBarEventListner.OnListRefreshBarInPlaceTriggerChanged(false);
                        }
                        _preBottomSize = listHeaderSize;

                        onResizeHeader(ev, moveYPixelsInDPI);
                    }
                }

                return super.dispatchTouchEvent(ev);

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // A release without an active pull leaves the header untouched, including a
                // running refresh or a bar from showRefreshBar.
                if (_statePulling) {

                    // The container must be strictly taller than the threshold to start a refresh;
                    // exactly equal collapses.
                    if (_onListRefreshBarEventListner != null && _pulldownHeaderContainerView.getHeight() > _refreshTriggerHeight) {

                        _statePulling = false;
                        _stateRefreshing = true;
                        onStartRefreshing();

                        // Shrinks back to the threshold in 150 ms and reports the refresh only
                        // when that animation ends.
                        _pulldownHeaderContainerView.startAnimation(new ExpandHeightAnimation(_pulldownHeaderContainerView,
                                _refreshTriggerHeight, 150, new ExpandHeightAnimation.OnEndExpandEventListener() {
                            @Override
                            public void onEndExpand() {
                                if (_onListRefreshBarEventListner != null)
                                    _onListRefreshBarEventListner.OnListRefreshBarInPlaceOccured();
                            }
                        }));

                    } else {

                        _statePulling = false;

                        _pulldownHeaderContainerView.startAnimation(new ExpandHeightAnimation(_pulldownHeaderContainerView,
                                0, TIME_TO_ACTION, null));
                        onCancelPulling();
                    }
                }

                break;


        }


        return super.dispatchTouchEvent(ev);
    }

    /**
     * Animates a view's layout height from its current pixel layout height to a target with
     * decelerating timing.
     */
    public static class ExpandHeightAnimation extends Animation {
        private View _view;
        private ViewGroup.LayoutParams _layoutParams;
        private int _toHeight;
        private int _fromHeight;
        private int _workHeight;
        private boolean _isExpand;
        private OnEndExpandEventListener _lsn;

        public ExpandHeightAnimation(View v, int newHeight, int duration, OnEndExpandEventListener lsn) {
            setDuration(duration);
            _lsn = lsn;

            _view = v;
            _layoutParams = v.getLayoutParams();
            _toHeight = newHeight;
            _fromHeight = _view.getLayoutParams().height;

            // Equal heights count as a collapse over zero distance, so nothing moves.
            _isExpand = (newHeight - _fromHeight > 0) ? true : false;
            _workHeight = _isExpand ? _toHeight - _fromHeight : _fromHeight - _toHeight;

            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (interpolatedTime < 1) {

                if (_isExpand) {
                    _layoutParams.height = _fromHeight + (int) (_workHeight * interpolatedTime);
                } else {
                    // Collapsing from 120 to 0, at interpolated time 0.5 the height is 0 + 60 =
                    // 60.
                    _layoutParams.height = _toHeight + (int) (_workHeight * (1f - interpolatedTime));
                }

                _view.requestLayout();
            } else {
                // The final frame writes the exact target, dropping any truncation from the int
                // casts, then notifies the listener.
                _layoutParams.height = _toHeight;
                _view.requestLayout();

                if (_lsn != null) _lsn.onEndExpand();
            }
        }

        public interface OnEndExpandEventListener {
            void onEndExpand();
        }
    }

    public interface OnListRefreshBarEventListener {
        void OnListRefreshBarInPlaceOccured();

        void OnListRefreshBarInPlaceTriggerChanged(boolean nowTriggered);

        void OnListRefreshBarPulldownOccured();
    }

    public void onStartRefresh() {
    }

    /**
     * Does nothing unless a refresh is running; clearing the flag lets the next pull start.
     */
    public void setRefreshCompleted() {
        if (_stateRefreshing) {
            _pulldownHeaderContainerView.startAnimation(new ExpandHeightAnimation(_pulldownHeaderContainerView, 0, TIME_TO_ACTION, null));
            _stateRefreshing = false;
        }
    }

    /**
     * Expands to the threshold without setting the refresh state, so only hideRefreshBar collapses
     * a bar shown this way.
     */
    public void showRefreshBar() {
        _pulldownHeaderContainerView.startAnimation(new ExpandHeightAnimation(_pulldownHeaderContainerView,
                _refreshTriggerHeight, TIME_TO_ACTION, new ExpandHeightAnimation.OnEndExpandEventListener() {
            @Override
            public void onEndExpand() {
            }
        }));
    }

    public void hideRefreshBar() {
        _pulldownHeaderContainerView.startAnimation(new ExpandHeightAnimation(_pulldownHeaderContainerView,
                0, TIME_TO_ACTION, null));
    }

    /**
     * A size that truncated to 0 is ignored; the MotionEvent argument is not used.
     */
    private void onResizeHeader(MotionEvent me, float moveSize) {
        if (moveSize > 0) {
            ViewGroup.LayoutParams lp = _pulldownHeaderContainerView.getLayoutParams();
            lp.height = (int) moveSize;
            _pulldownHeaderContainerView.setLayoutParams(lp);
        }
    }

    private void onCancelPulling() {
    }

    private void onStartRefreshing() {
    }

}
