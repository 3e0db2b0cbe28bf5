/*
 * A ListView that shows a collapsible header when the user drags down while the list is scrolled
 * to the top. init inflates the header, records its natural height as the refresh threshold and
 * collapses its inner container to zero. dispatchTouchEvent tracks raw Y movement and grows the
 * container with a damped height. On release it either animates the container to the threshold
 * height and reports a refresh to the listener, or collapses it. ExpandHeightAnimation drives
 * every animated height change, and setRefreshCompleted must be called to collapse the bar and
 * allow the next pull.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.miletec.carcloud.common.R;

public class PullDownListView extends ListView {

    /**
     * Duration in milliseconds for collapsing and for showRefreshBar; the snap to the threshold
     * after a release uses 150 ms instead.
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
     * May be null; every callback site checks it, and a null listener also stops a release from
     * starting a refresh.
     */
    public OnListRefreshBarEventListener _onListRefreshBarEventListner;

    /**
     * Container height seen on the previous pulling move event, kept to detect crossings of
     * _refreshTriggerHeight in either direction.
     */
    private int _preBottomSize;

    public void setOnRefreshOccuredEventListener(OnListRefreshBarEventListener lsn) {
        _onListRefreshBarEventListner = lsn;
    }

    /**
     * Natural measured height of the whole header; the container must exceed it at release to
     * start a refresh, and a refresh parks it at this height.
     */
    private int _refreshTriggerHeight;

    private View _listHeaderContentsContainerView;    // 내부 컨텐츠 컨테이너 영역
    private View _listHeaderView;    // listview에 삽입할 header view

    private Context _context;

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PullDownListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException e) {
            // layout errors are ignored
        }

    }

    /**
     * Downward drag distance, 5 dp converted to pixels, that must be exceeded before a pull
     * starts, so small moves scroll the list normally.
     */
    private int _pulldownTriggerPixel;

    private void init(Context context, AttributeSet attrs, int defStyle) {
        _pulldownTriggerPixel = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.czpdlist, defStyle, 0);
        int headerLayoutId = a.getResourceId(R.styleable.czpdlist_header, -1);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the layout from the czpdlist_header attribute, or the default empty header when the
        // attribute is absent.
        _listHeaderView = inflater.inflate((headerLayoutId == -1 ? R.layout.default_panel_pdlist_empty_header : headerLayoutId), this, false);

        // The inflated layout must contain a LinearLayout with id layout_header; only its height
        // is changed by the gesture.
        _listHeaderContentsContainerView = (LinearLayout) _listHeaderView.findViewById(R.id.layout_header);

        addHeaderView(_listHeaderView);

        // Measuring happens before the container is collapsed below, so the threshold reflects the
        // header's full content height rather than zero.
        measureView(_listHeaderView);

        _refreshTriggerHeight = _listHeaderView.getMeasuredHeight();
        _stateRefreshing = false;
        _statePulling = false;

        // Collapsing the container to height 0 hides the header until a pull, and gives
        // ExpandHeightAnimation an explicit pixel height to start from.
        ViewGroup.LayoutParams lp = _listHeaderContentsContainerView.getLayoutParams();
        lp.height = 0;
        _listHeaderContentsContainerView.setLayoutParams(lp);
    }

    public View getListHeaderView() {
        return _listHeaderView;
    }

    /**
     * Measures a view that has not been laid out, to learn its natural height; only the measured
     * height is used, because the width spec comes from an unspecified zero-sized parent.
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
        // A positive fixed layout height is measured exactly; MATCH_PARENT, WRAP_CONTENT or zero
        // lets the content choose its height.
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
     * Every event still reaches the superclass, so scrolling and clicks keep working; this method
     * only adds header resizing on top.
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

                boolean firstItemVisible = (getFirstVisiblePosition() == 0);

                // A pull is considered only for a downward move while position 0, the header, is
                // visible and no refresh is running.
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
                        // Square-root damping: dragging 64 px past the pull start gives sqrt(6400)
                        // = 80 px of header, and 256 px gives 160 px, so growth slows as the drag
                        // lengthens.
                        float moveYPixelsInDPI = (int) Math.sqrt((curY - lastY) * 100);

                        // This is the height from the last layout, before this event's resize, so
                        // the crossing callbacks below lag the finger by one move event; true
                        // fires when it first reaches the threshold.
                        final int listHeaderSize = _listHeaderContentsContainerView.getHeight();

                        //trigger OnListRefreshBarInPlaceTriggerChanged
                        if (_preBottomSize < _refreshTriggerHeight && listHeaderSize >= _refreshTriggerHeight) {
                            if (_onListRefreshBarEventListner != null)
                                _onListRefreshBarEventListner.OnListRefreshBarInPlaceTriggerChanged(true);
                        }
                        // False fires when the height drops back below the threshold after having
                        // reached it.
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

                // A release without an active pull leaves the header as it is, so a running
                // refresh or a bar from showRefreshBar is untouched.
                if (_statePulling) {

                    // The container must be strictly taller than the threshold; exactly equal
                    // collapses.
                    if (_onListRefreshBarEventListner != null && _listHeaderContentsContainerView.getHeight() > _refreshTriggerHeight) {

                        _statePulling = false;
                        _stateRefreshing = true;
                        onStartRefreshing();

                        // Shrinks the header back to the threshold height in 150 ms and reports
                        // the refresh only after that animation ends.
                        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView,
                                _refreshTriggerHeight, 150, new ExpandHeightAnimation.OnEndExpandEventListener() {
                            @Override
                            public void onEndExpand() {
                                if (_onListRefreshBarEventListner != null)
                                    _onListRefreshBarEventListner.OnListRefreshBarInPlaceOccured();
                            }
                        }));

                    } else {

                        _statePulling = false;

                        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView,
                                0, TIME_TO_ACTION, null));
                        onCancelPulling();
                    }
                }

                break;


        }


        return super.dispatchTouchEvent(ev);
    }

    /**
     * Animates a view's layout height from its current layout height to a target; the view must
     * already have layout params holding a pixel height.
     */
    public static class ExpandHeightAnimation extends Animation {
        private View _view;
        private ViewGroup.LayoutParams _layoutParams;
        private int _toHeight;
        private int _fromHeight;
        private int _workHeight;
        private boolean _isExpand;
        /**
         * Optional; called once, on the frame that sets the exact target height.
         */
        private OnEndExpandEventListener _lsn;

        public ExpandHeightAnimation(View v, int newHeight, int duration, OnEndExpandEventListener lsn) {
            setDuration(duration);
            _lsn = lsn;

            _view = v;
            _layoutParams = v.getLayoutParams();
            _toHeight = newHeight;
            _fromHeight = _view.getLayoutParams().height;

            // Equal heights count as a collapse over zero distance, so the height simply stays
            // where it is.
            _isExpand = (newHeight - _fromHeight > 0) ? true : false;
            // The distance is never negative: from 40 to 100 gives 60, from 100 to 0 gives 100.
            _workHeight = _isExpand ? _toHeight - _fromHeight : _fromHeight - _toHeight;

            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (interpolatedTime < 1) {

                if (_isExpand) {
                    // Expanding from 40 to 100, at interpolated time 0.5 the height is 40 + 30 =
                    // 70.
                    _layoutParams.height = _fromHeight + (int) (_workHeight * interpolatedTime);
                } else {
                    // Collapsing from 100 to 0, at interpolated time 0.25 the height is 0 + 75 =
                    // 75.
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

    /**
     * During one gesture the order is pull start, threshold crossings while dragging, then
     * in-place after the post-release animation.
     */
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
            _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView,
                    0, TIME_TO_ACTION, null));
            _stateRefreshing = false;
        }
    }

    /**
     * Expands to the threshold height without changing the refresh state, so setRefreshCompleted
     * will not hide a bar shown this way; hideRefreshBar does.
     */
    public void showRefreshBar() {
        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView,
                _refreshTriggerHeight, TIME_TO_ACTION, new ExpandHeightAnimation.OnEndExpandEventListener() {
            @Override
            public void onEndExpand() {
            }
        }));
    }

    public void hideRefreshBar() {
        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView,
                0, TIME_TO_ACTION, null));
    }

    /**
     * A size that truncated to 0 is ignored; the MotionEvent argument is not used.
     */
    private void onResizeHeader(MotionEvent me, float moveSize) {
        if (moveSize > 0) {
            ViewGroup.LayoutParams lp = _listHeaderContentsContainerView.getLayoutParams();
            lp.height = (int) moveSize;
            _listHeaderContentsContainerView.setLayoutParams(lp);
        }
    }

    private void onCancelPulling() {
    }

    private void onStartRefreshing() {
    }

    public interface ListViewTouchEventListener {
        void onListViewPulledDown();
    }

}
