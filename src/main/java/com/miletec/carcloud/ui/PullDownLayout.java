/*
 * Stacks its children vertically under a header that a downward drag can pull open. The
 * constructor inflates the header, from the carcloud_param layout or the default one, and adds it
 * collapsed at height 0. dispatchTouchEvent watches raw Y movement. A downward drag past a small
 * trigger, made while the content shows its first item, enters the pulling state, grows the header
 * with damping and notifies the listener. Releasing animates the header back to 0 with
 * ExpandHeightAnimation, and a recovery flag refuses touches until that ends. ensureTarget picks
 * the content child whose scroll position gates the pull.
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
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.common.R;
import com.miletec.carcloud.utils.ViewIDGenerator;

public class PullDownLayout extends ViewGroup {
    private final String TAG = "PullDownLayout";
    private final PullDownLayout _this = this;

    /**
     * Raw screen Y the drag distance is measured from; set on ACTION_DOWN and moved when pulling
     * starts or when the content is not at its top.
     */
    private float lastY;
    private View _targetView;
    private boolean _statePulling;  // 현재 Pulling 상태인가.
    private boolean _stateRecovery; // 현재 Recovery 상태인가.

    private int     _pulldownTriggerPixel;        // 어느 이상 스크롤해야 Height 이동시킬건지
    /**
     * Drag distance seen on the previous move while pulling, used to detect the move where the
     * threshold is first crossed.
     */
    private int     _preBottomSize;
    /**
     * Header height last applied while pulling; the release animation starts from it.
     */
    private float   newHeight;

    private TextView      _dbgTextView   = null;
    private TextView      _dbgTextView2  = null;

    /**
     * Drag distance that fires OnThreadholdOccured; zero turns that callback off.
     */
    private int     _threadholdHeight = 0;
    public  OnPullDownEventListener _onPullDownEventListner;

    private static final int DEFAULT_PULLDOWN_CRITICAL_HEIGHT = 5;
    private static final int TIME_TO_ACTION = 300;

    private View _pullDownLayoutView;

    /**
     * Callbacks for a pull starting, the drag crossing the threshold height, and a release ending
     * the pull; each receives the header view.
     */
    public interface OnPullDownEventListener {
        void OnPulldownOccured(View view);
        void OnThreadholdOccured(View view);
        void OnPulldownCanceled(View view);
    }

    public PullDownLayout(Context context) {
        this(context, null);
    }

    public PullDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads an optional header layout id from the carcloud_param attribute; -1 means none was
        // given.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.carcloud);
        int pullheader_layoutid = typeArray.getResourceId(R.styleable.carcloud_param, -1);
        typeArray.recycle();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Without a custom id, the default header is used with its layout_header container
        // emptied. A custom id that fails to inflate falls back to the default header, which is
        // then kept as it is.
        if (pullheader_layoutid == -1) {
            _pullDownLayoutView = inflater.inflate(R.layout.default_pulldown_layout, this, false);
            ViewGroup headerLayout = (ViewGroup) _pullDownLayoutView.findViewById(R.id.layout_header);
            headerLayout.removeAllViews();
        } else {
            try {
                _pullDownLayoutView = inflater.inflate(pullheader_layoutid, this, false);
            } catch( Exception e ) {
                _pullDownLayoutView = inflater.inflate(R.layout.default_pulldown_layout, this, false);
            }
        }

        _pullDownLayoutView.setId(ViewIDGenerator.generateViewId());
        // 5 dp converted to pixels, for example 15 pixels at density 3; a downward drag must
        // exceed it before pulling can start.
        _pulldownTriggerPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PULLDOWN_CRITICAL_HEIGHT, getResources().getDisplayMetrics());

        _statePulling = false;
        measureView(_pullDownLayoutView);

        // The header starts collapsed; since it is added in the constructor, it comes before any
        // children added later, and onLayout places it on top.
        ViewGroup.LayoutParams hl = _pullDownLayoutView.getLayoutParams();
        hl.height = 0;
        _pullDownLayoutView.setLayoutParams(hl);

        addView(_pullDownLayoutView);

        // Looked up among the current children; when absent, these stay null and their text
        // updates are skipped.
        _dbgTextView = (TextView) findViewById(R.id.dbgtextview);
        _dbgTextView2 = (TextView) findViewById(R.id.dbgtextview2);

        _onPullDownEventListner = null;
    }

    public void setPullDownEventListener(OnPullDownEventListener listener) {
        _onPullDownEventListner = listener;
    }
    public void setPullDownThreadHoldHeight(int height) {
        _threadholdHeight = height;
    }

    /**
     * Chooses the first child other than the header as the content whose scroll position decides
     * whether a pull may begin; once set, it is not chosen again.
     */
    public void ensureTarget() {
        if (_targetView == null) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (!child.equals(_pullDownLayoutView)) {
                    _targetView = child;
                    break;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        int count = getChildCount();

        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int childRight = getPaddingRight();
        int childBottom = getPaddingBottom();
        int childWidth = width - childLeft - childRight;
        int childHeight = height - childTop - childBottom; // 각 자식 높이

        int lastChildBottom = 0;

        // Children are stacked top to bottom, each clamped to the space left under the ones before
        // it. With 1000 pixels of room and a 120 pixel header, the next child gets at most 880, so
        // a growing header pushes the content down and shortens it.
        for (int i=0 ; i<count; i++) {
            View child = getChildAt(i);
            int targetHeight = child.getMeasuredHeight();
            if (targetHeight > (childHeight - lastChildBottom)) {
                targetHeight = childHeight - lastChildBottom;
            }

            child.layout( childLeft, childTop + lastChildBottom,
                          childLeft + childWidth, childTop + lastChildBottom + targetHeight);

            lastChildBottom += targetHeight;
        }

        ensureTarget();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View's own measurement sets this layout's size from the specs, and each child is then
        // measured against those same specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();

        for(int i=0 ; i<count ; i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        ensureTarget();
    }

    /**
     * Measures the header before it is added. Missing LayoutParams count as match-parent width and
     * wrap-content height, and only a positive fixed height is measured exactly.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpeec = getChildMeasureSpec(0, 0, lp.width);
        int childHeightSpeec = 0;

        if (lp.height > 0) {
            childHeightSpeec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpeec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpeec, childHeightSpeec);
    }

    /**
     * Negative heights are ignored; setting the LayoutParams triggers a new layout, which moves
     * the content below the header.
     */
    private void onResizeHeader(MotionEvent ev, float height) {
        if (height >= 0) {
            ViewGroup.LayoutParams layoutParams = _pullDownLayoutView.getLayoutParams();
            layoutParams.height = (int) (height);
            _pullDownLayoutView.setLayoutParams(layoutParams);
        }
    }

    private void onStartRefreshing() {

    }

    private void onCancelPulling() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Drags are handled here before children see them, so the layout can take over a downward
        // drag and withhold moves from the content while pulling.
        switch(ev.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            // While the header is animating back, new touches are refused.
            if (_stateRecovery)
                return false;
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (_stateRecovery)
                return false;

            // Releasing during a pull animates the header from its current height back to 0 over
            // 300 ms. Recovery stays on until the animation ends, and the up event is not passed
            // to children.
            if (_statePulling) {
                _statePulling = false;
                _stateRecovery = true;

                ExpandHeightAnimation animation = new ExpandHeightAnimation(_pullDownLayoutView, (int)newHeight, 0, TIME_TO_ACTION,  new ExpandHeightAnimation.OnEndExpandEventListener() {
                    @Override
                    public void onEndExpand() {
                        _stateRecovery = false;
                    }
                });

                _pullDownLayoutView.startAnimation(animation);

                if (null != _onPullDownEventListner)
                    _onPullDownEventListner.OnPulldownCanceled(_pullDownLayoutView);

                onCancelPulling();
                return false;
            }

            return super.dispatchTouchEvent(ev);

        case MotionEvent.ACTION_MOVE:
            if (_stateRecovery)
                return false;

            final float rawY = ev.getRawY();
            // Distance dragged down since lastY; zero or negative means the finger is at or above
            // the anchor.
            float deltaY = rawY - lastY;

            if (deltaY > 0) {
                if (_statePulling) {
                    // Fires on the move where the distance reaches the threshold after being below
                    // it on the previous move; for example, threshold 200 with a previous 190 and
                    // a current 205.
                    if ( (_threadholdHeight != 0) && ((_preBottomSize < _threadholdHeight) && (deltaY >= _threadholdHeight))) {
                        if ( _onPullDownEventListner != null) {
                            _onPullDownEventListner.OnThreadholdOccured(_pullDownLayoutView);
                        }
                    }
                    _preBottomSize = (int)deltaY;
                    // Square-root damping: 25 pixels dragged gives 50, 100 gives 100 and 400 gives
                    // 200, so the header grows more slowly than the finger moves.
                    newHeight = (int) (Math.sqrt(deltaY * 100));
                    onResizeHeader(ev, newHeight);

                    if (_dbgTextView != null)
                        _dbgTextView.setText(String.format("%.1f ", newHeight));
                } else {
                    if (deltaY > _pulldownTriggerPixel) {
                        int pos = 0;
                        // A pull may start only when the content shows its first item. A
                        // RecyclerView here must use a LinearLayoutManager, and any other kind of
                        // view leaves pos at 0.
                        if (_targetView instanceof RecyclerView) {
                            RecyclerView rctView = (RecyclerView)_targetView;
                            LinearLayoutManager linear = (LinearLayoutManager)rctView.getLayoutManager();
                            pos = linear.findFirstCompletelyVisibleItemPosition();
                        } else if( _targetView instanceof AbsListView) {
                            AbsListView listView = (AbsListView) _targetView;
                            pos = listView.getFirstVisiblePosition();
                        }

                        if (pos == 0) {
                            _statePulling = true;
                            // lastY moves to this point in both branches, so the next trigger
                            // distance, or the header height, is counted from here.
                            lastY = rawY;
                            if (null != _onPullDownEventListner)
                                _onPullDownEventListner.OnPulldownOccured(_pullDownLayoutView);
                        } else {
                            lastY = rawY;
                        }
                    }
                }
            } else {
                // Moving back to or above the anchor ends the pull at once: the header collapses
                // without animation and no listener is told.
                if (_statePulling) {
                    _statePulling = false;
                    onResizeHeader(ev, 0);
                    if (_dbgTextView2 != null)
                        _dbgTextView2.setText(String.format("%.1f ", newHeight));

                    onCancelPulling();
                } else {
                    if (_dbgTextView2 != null)
                        _dbgTextView2.setText("");
                }
            }

            // While pulling, moves are consumed so that the content does not scroll.
            if (_statePulling)
                return false;

            return super.dispatchTouchEvent(ev);
        default:
            return super.dispatchTouchEvent(ev);
        }
        // ACTION_DOWN reaches this point after recording lastY, so children still receive it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Animates a view's LayoutParams height between two values, requesting a layout each frame,
     * and calls the listener when the animation ends.
     */
    private static class ExpandHeightAnimation extends Animation {
        public interface OnEndExpandEventListener {
            void onEndExpand();
        }
        private OnEndExpandEventListener _lsn;

        private View _view;
        private ViewGroup.LayoutParams _layoutParams;
        private int _toHeight;
        private int _fromHeight;
        private boolean  _isExpand;
        private int _workHeight;

        public ExpandHeightAnimation( View view, int fromHeight, int toHeight, int timeForAction, OnEndExpandEventListener lsn) {
            setDuration(timeForAction);
            _lsn = lsn;
            _view = view;
            _layoutParams = view.getLayoutParams();

            _toHeight    = toHeight;
            _fromHeight  = fromHeight;
            // _workHeight is the absolute distance, so both directions work from the same positive
            // amount.
            _isExpand    = _toHeight - _fromHeight > 0;
            _workHeight  = _isExpand ? (_toHeight - _fromHeight) : (_fromHeight - _toHeight);

            setRepeatCount(0);
            setFillAfter(false);
            setInterpolator(new DecelerateInterpolator());

            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(_lsn != null)
                        _lsn.onEndExpand();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Shrinking from 120 to 0 at interpolated time 0.5 gives 0 + 120 * 0.5 = 60. The final
            // frame sets the target exactly, so the int truncation leaves no stray pixels.
            if (interpolatedTime < 1.0f) {
                if (_isExpand)
                    _layoutParams.height = _fromHeight + (int)(_workHeight * interpolatedTime);
                else
                    _layoutParams.height = _toHeight + (int)(_workHeight * (1-interpolatedTime));
                _view.requestLayout();
            } else {
                _layoutParams.height = _toHeight;
                _view.requestLayout();
            }
        }
    }
}
