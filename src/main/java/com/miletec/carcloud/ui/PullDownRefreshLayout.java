/*
 * A FrameLayout that adds pull-to-refresh to one content child. A header view at the top grows as
 * the user drags down, and an empty band view placed before the content grows with it, so the
 * content is pushed down by the same amount. dispatchTouchEvent drives everything: it watches raw
 * Y movement, starts a pull only when the content is at its first item, resizes header and band on
 * each move, and on release either animates the header to its resting refresh height or collapses
 * both. The pulling, refreshing and recovery flags are shared between touch handling and the
 * animation end callbacks, and recovery refuses down, move, up and cancel events until the band
 * has shrunk back. Callers hear events through OnRefreshEventListener and must call
 * setRefreshCompleted to close the header and allow another refresh.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.common.R;
import com.miletec.carcloud.utils.ViewIDGenerator;

public class PullDownRefreshLayout extends FrameLayout {
    /**
     * Duration in milliseconds for the band collapse after a refresh release and for the show,
     * hide and completion animations of the header.
     */
    private static final int TIME_TO_ACTION = 300;

    private final String TAG = PullDownRefreshLayout.class.getName();
    /**
     * Reference to the outer instance, used inside the sample listener's Runnable to call
     * setRefreshCompleted.
     */
    private final PullDownRefreshLayout _this = this;

    /**
     * Animation that changes a view's layout height on each frame rather than transforming its
     * drawing, so the stacking in onLayout follows the changing height. The view must already have
     * layout params, because they are read once in the constructor and then changed in place.
     */
    private static class ExpandHeightAnimation extends Animation {

        public interface OnEndExpandEventListener {
            void onEndExpand();
        }

        private View		_view				= null;
        private ViewGroup.LayoutParams _layoutParams	= null;
        private int 			_fromHeight			= 0;
        private int 			_toHeight			= 0;
        private int			_workHeight			= 0;
        private boolean		_isExpand			= true;

        private ExpandHeightAnimation.OnEndExpandEventListener _lsn;

        /**
         * Heights are in pixels and duration in milliseconds; the listener, if not null, runs when
         * the animation ends.
         */
        public ExpandHeightAnimation( View view, int from, int to, int
            duration, ExpandHeightAnimation.OnEndExpandEventListener lsn) {
            setDuration(duration);

            _lsn = lsn;

            _view = view;
            _layoutParams = view.getLayoutParams();
            _toHeight = to;
            _fromHeight = from;
            // Direction is fixed here: equal heights count as shrinking with a work distance of 0,
            // so the height simply stays at the target.
            _isExpand = to - from > 0;
            _workHeight = _isExpand ? to - from : from - to;

            setRepeatCount(0);
            setFillAfter(false);
            setInterpolator(new DecelerateInterpolator());
            setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    if (_lsn != null) { _lsn.onEndExpand(); }
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Expanding adds the travelled fraction to the start height, and shrinking adds the
            // remaining fraction to the target. Example: from 200 to 80 gives a work height of
            // 120, so at interpolatedTime 0.5 the height is 80 + 60 = 140.
            if (interpolatedTime < 1) {
                if (_isExpand)
                    _layoutParams.height = _fromHeight + (int)(_workHeight * (interpolatedTime));
                else
                    _layoutParams.height = _toHeight + (int)(_workHeight * (1f - interpolatedTime));
                _view.requestLayout();
            } else {
                // The last frame sets the exact target, so the rounding down in the casts above
                // never leaves the view a pixel short.
                _layoutParams.height = _toHeight;
                _view.requestLayout();
            }
        }
    }

    /**
     * Minimum downward drag in pixels before a pull starts; the constructor sets it from 5dp, for
     * example 10 px on a density-2 screen.
     */
    private int _pulldownTriggerPixel = 0;  // 5dp

    private View _targetView = null;
    private View _supportBandView = null;
    private View _pullDownHeaderView = null;
    /**
     * Header and band height from the last move, in pixels; both release animations start from
     * this value.
     */
    private float newHeight = 0;
    /**
     * Natural measured height of the header. Pulling beyond it arms a refresh, and the header
     * rests at this height while refreshing.
     */
    private int _refreshTriggerHeight = 0;

    /**
     * Raw Y of the press. It moves to the current position when a pull starts, or when a drag past
     * the threshold happens while the list is not at its top.
     */
    private float lastY = 0;
    /**
     * Set while the header follows the finger; cleared when the finger moves back up, or on
     * release or cancel.
     */
    private boolean _statePulling  = false;
    /**
     * True from a release that triggers a refresh until setRefreshCompleted; no new pull can start
     * meanwhile.
     */
    private boolean _stateRefreshing = false;
    /**
     * True while the band collapses after a release; down, move, up and cancel events are refused
     * until the band animation ends.
     */
    private boolean _stateRecovery = false;
    /**
     * When true, the band is left untouched, only the header resizes, and recovery is not entered.
     */
    private boolean holdBand = false;

    public PullDownRefreshLayout(Context context) {
        this(context, null);
    }

    public PullDownRefreshLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // Optional layout resource for a custom header, read from the carcloud_param attribute; -1
        // means none was given.
        TypedArray a = ctx.obtainStyledAttributes(attrs,R.styleable.carcloud);
        int resourceId = a.getResourceId(R.styleable.carcloud_param, -1);
        a.recycle();

        // RefreshBar 구성
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (resourceId == -1) {
            _pullDownHeaderView = inflater.inflate(R.layout.default_panel_pdlist_header, this, false);
        } else {
            // 사용자 정의 뷰를 로드하다가 오류발생시
            try {
                _pullDownHeaderView = inflater.inflate(resourceId, this, false);
            } catch (Exception ex) {
                // A custom header that fails to inflate is replaced by the default one, and the
                // exception text is shown in its view with id text, if it has one.
                _pullDownHeaderView = inflater.inflate(R.layout.default_panel_pdlist_header, this, false);
                TextView txtview = _pullDownHeaderView.findViewById(R.id.text);
                if (txtview != null)
                    txtview.setText("inflate error : " + ex.toString());
            }
        }
        _pullDownHeaderView.setId(ViewIDGenerator.generateViewId());

        // 특정 pixel 이상 pull 되었으면 trigger 를 통해 refresh 이벤트를 발생한다
        _pulldownTriggerPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // 초기화
        _stateRefreshing    = false;
        _statePulling     = false;

        // refresh bar를 최초로 생성하여 refresh bar의 높이를 파악한다
        measureView(_pullDownHeaderView);

        // The header is measured before it is attached, so this is its natural height. It becomes
        // both the refresh threshold and the resting height.
        _refreshTriggerHeight = _pullDownHeaderView.getMeasuredHeight();

        // pull down header 숨김
        ViewGroup.LayoutParams params = _pullDownHeaderView.getLayoutParams();
        // The header starts collapsed at height 0. Inflating with this view as parent gave it
        // FrameLayout params, so getLayoutParams is not null here.
        params.height = 0;
        _pullDownHeaderView.setLayoutParams(params);

        // Parent의 먼저 붙인다
        addView(_pullDownHeaderView);

        // 빈 Layout 생성
        LinearLayout blankLayout = new LinearLayout(ctx);
        blankLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, 0));
        blankLayout.setLayoutParams(blankLayout.getLayoutParams());
        _supportBandView = blankLayout;
        // The band goes in at index 1, right after the header. onLayout therefore stacks it above
        // the content, and its height pushes the content down.
        addView(_supportBandView, 1);

        // 이벤트 수신 클라이언트 설정
        _onRefreshBarEventListner = null;
    }

    // 이벤트 붙이기
    public interface OnRefreshEventListener {
        /**
         * Called once the header has settled at its resting height after a release that triggers a
         * refresh.
         */
        void OnRefreshBarInPlaceOccured(View refreshBar);
        /**
         * Called when a pull starts, before the header has grown.
         */
        void OnPulldownOccured(View refreshBar);
        /**
         * Called during a pull each time the header height crosses the threshold: true when it
         * goes above, false when it comes back to it or below.
         */
        void OnRefreshBarInPlaceTriggerChanged(View pullBar, boolean isOverFired);
    }

    /**
     * A null listener disables refresh entirely, because a release only refreshes when a listener
     * is set.
     */
    public OnRefreshEventListener _onRefreshBarEventListner;

    public void setRefreshBarEventListener(OnRefreshEventListener lsn) {
        _onRefreshBarEventListner = lsn;
    }

    private int _preBottomSize;

    // target을 찾아야 한다
    public void ensureTarget() {
        // Picks the first child that is neither header nor band as the content. Children from XML
        // are added after the constructor, so they follow the header and band. Bringing the header
        // to the front moves it to the last index so it draws over the content. This runs from
        // both onMeasure and onLayout, and the null check stops the search once a content child is
        // found.
        if (_targetView == null) {
            //실제 target를 찾는다
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                if (!child.equals(_supportBandView) && !child.equals(_pullDownHeaderView)) {
                    _targetView = child;
                    break;
                }
            }

            //pulldown header bar를 전면으로 내민다
            _pullDownHeaderView.bringToFront();
        }
    }

    // layout 배치
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Get the available size for childre
        final int childLeft = getPaddingLeft();
        final int childTop = getPaddingTop();

        final int count = getChildCount();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int childWidth = width - childLeft - paddingRight;
        final int childHeight = height - childTop - paddingBottom;
        int childBottom = 0;

        //FrameLayout에 차수대로 배치한다
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            final int mh = child.getMeasuredHeight();

            // The header is laid out at the top with its own measured height and takes no space
            // from the others, so it overlaps the band.
            if (child.equals(_pullDownHeaderView)) {
                // 이 header는 override 되면 안된다
                child.layout(childLeft, childTop, childLeft + childWidth,
                    childTop + mh);
            } else {
                // Other children are stacked downward in child order, each clipped to the height
                // left. Example: with 1000 px inside the padding and a band of 200, a content view
                // measured at 1000 gets 800 and starts at 200.
                int availableHeight = childHeight - childBottom;
                int layoutHeight = mh > availableHeight ? availableHeight : mh;

                try {
                    child.layout(childLeft, childTop + childBottom, childLeft + childWidth,
                        childTop + childBottom + layoutHeight);
                    childBottom += layoutHeight;
                } catch (Exception ex) {ex.printStackTrace();}
            }
        }

        // The content is resolved here as well, so the first-visible check has a target once
        // layout has run.
        ensureTarget();
    }

    // 측정
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();

        //Measure all children
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            // Each child is measured again with measureChild, which subtracts this view's padding
            // but ignores margins.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        ensureTarget();
    }

    // refresh bar의 높이 측정
    private void measureView(View view) {
        // Measures a view that is not yet attached, with no width bound. A positive layout height
        // is used exactly, and any other height measures to the content's natural size.
        ViewGroup.LayoutParams p = view.getLayoutParams();

        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;

        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        view.measure(childWidthSpec, childHeightSpec);
    }

    // controller
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction is compared whole, so actions that carry a pointer index fall to the default
        // case and go straight to the children.
        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning false from the press means the rest of this gesture is not delivered
                // here.
                if (_stateRecovery)
                    return false;

                // 이전 y 수집
                lastY = ev.getRawY();

                break;

            case MotionEvent.ACTION_MOVE:
                if (_stateRecovery)
                    return false;

                // Raw screen Y is used, so dY is not affected by the content being moved by the
                // band.
                final float currentY = ev.getRawY();
                // dY is measured from lastY, which is the press point or the point where the pull
                // began, not from the previous move.
                final float dY = currentY - lastY;

                // 끌어 내림
                if (dY > 0) {
                    if (_statePulling) {
                        // _preBottomSize holds the header height of the previous move. The
                        // listener hears true when the height rises above _refreshTriggerHeight
                        // and false when it falls back to it or below. These checks use the
                        // square-rooted height, as the release does.
                        final int pullSize = (int)Math.sqrt(dY*100);
                        if (_preBottomSize <= _refreshTriggerHeight) {
                            if (pullSize > _refreshTriggerHeight) {
                                if (_onRefreshBarEventListner != null)
                                    _onRefreshBarEventListner.OnRefreshBarInPlaceTriggerChanged(_pullDownHeaderView, true);
                            }
                        }
                        if (_preBottomSize > _refreshTriggerHeight) {
                            if (pullSize <= _refreshTriggerHeight) {
                                if (_onRefreshBarEventListner != null)
                                    _onRefreshBarEventListner.OnRefreshBarInPlaceTriggerChanged(_pullDownHeaderView, false);
                            }
                        }

                        _preBottomSize = pullSize;

                        // 당긴 거리의 제곱근으로 높이를 줄여 적용
                        newHeight = pullSize;

                        // refresh bar 높이 조정
                        onResizePullDownHeaderHeight(ev, newHeight);

                        // 처음 시작부분의 높이를 맞추기 위해 여기서 리사이징
                        if (!holdBand)
                            onResizeBandViewHeight(ev, newHeight);
                    } else if (!_stateRefreshing) {
                        // 특정 pixel 이상 pull down 된 상태이다
                        if (dY > _pulldownTriggerPixel) {
                            // 맨 TOP일 경우만 pulling을 발동한다.
                            if (getFirstVisiblePosition(_targetView) == 0) {
                                // A pull starts only with the content at its first item.
                                // _preBottomSize is reset so the first rise above the threshold is
                                // reported.
                                _statePulling = true;  // pulling  시작
                                _preBottomSize = 0;

                                // 자식 뷰의 터치를 취소한다
                                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                                // Children get a cancel so they drop the press they received,
                                // since all later moves are kept from them.
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(cancelEvent);
                                cancelEvent.recycle();

                                // 시작지점 update
                                lastY = currentY;

                                // trigger event 전달
                                if (_onRefreshBarEventListner != null)
                                    _onRefreshBarEventListner.OnPulldownOccured(_pullDownHeaderView);
                            } else {
                                // 시작지점 update
                                lastY = currentY;
                            }
                        }
                    }
                }
                // 끌어 올림
                else {
                    // Moving back to or above the start point ends the pull at once, with no
                    // animation. A later downward move past the threshold starts a new pull.
                    if (_statePulling) {
                        // pulling 중지
                        _statePulling = false;

                        // scroll 높이를 0으로
                        onResizePullDownHeaderHeight(ev, 0);

                        // 처음 시작부분의 높이를 맞추기 위해 여기서 리사이징
                        if (!holdBand)
                            onResizeBandViewHeight(ev, 0);

                        onCancelPulling();
                    }
                }

                // While pulling, moves are consumed here and never reach the children.
                return _statePulling ? false : super.dispatchTouchEvent(ev);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 풀다운 애니팅메이션 중이므로 이벤트 진입을 막는다
                if (_stateRecovery) {
                    return false;
                }

                if (_statePulling) {
                    // A refresh needs a listener and a header taller than its natural height.
                    // getHeight is the laid-out height, not newHeight.
                    if (_onRefreshBarEventListner != null &&
                        _pullDownHeaderView.getHeight() > _refreshTriggerHeight) {

                        // pulling 중지
                        _statePulling = false;

                        // 조건 높이 오버시 리프레시 발동을 위한 조치
                        if (!holdBand)
                            _stateRecovery = true;
                        // Refreshing stays true until setRefreshCompleted is called.
                        _stateRefreshing    = true;

                        // 조정실행
                        onStartRefreshing();

                        // spcae band gab 조정
                        ExpandHeightAnimation ehaBand = new ExpandHeightAnimation(
                            _supportBandView,
                            (int)newHeight,
                            0,
                            TIME_TO_ACTION,
                            new ExpandHeightAnimation.OnEndExpandEventListener() {
                                @Override
                                public void onEndExpand() {
                                    // Touches are accepted again only once the band has collapsed.
                                    _stateRecovery = false;
                                }
                            });

                        // 특정위치에서 머물도록 gab 조정
                        final int bottomFixedHeight = _refreshTriggerHeight;
                        final float bHeightAtHeader = newHeight;

                        // The header settles from its pulled height to its natural height in 150
                        // ms, then the listener hears OnRefreshBarInPlaceOccured. Any throwable
                        // from the listener is printed and not passed on.
                        ExpandHeightAnimation ehaHeader = new ExpandHeightAnimation(
                            _pullDownHeaderView,
                            (int)bHeightAtHeader,
                            bottomFixedHeight,
                            150,
                            new ExpandHeightAnimation.OnEndExpandEventListener() {
                                @Override
                                public void onEndExpand() {
                                    if (_onRefreshBarEventListner != null) {
                                        try	{
                                            _onRefreshBarEventListner.OnRefreshBarInPlaceOccured(_pullDownHeaderView);
                                        }
                                        catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                        // 각각의 view에 애니메이션 실행
                        if (!holdBand)
                            _supportBandView.startAnimation(ehaBand);
                        _pullDownHeaderView.startAnimation(ehaHeader);
                    } else {
                        // pulling 중지
                        _statePulling = false;

                        // Without a refresh, both views collapse to 0 over 150 ms, and touches
                        // stay blocked until the band animation ends.
                        if (!holdBand)
                            _stateRecovery = true;

                        // spcae band gab 조정
                        ExpandHeightAnimation ehaBand = new ExpandHeightAnimation(
                            _supportBandView,
                            (int)newHeight,
                            0,
                            150,
                            new ExpandHeightAnimation.OnEndExpandEventListener() {
                                @Override
                                public void onEndExpand() {
                                    // 애니메이션 종료
                                    _stateRecovery = false;
                                }
                            });

                        // header를 닫는다
                        ExpandHeightAnimation ehaHeader = new ExpandHeightAnimation(
                            _pullDownHeaderView,
                            (int)newHeight,
                            0,
                            150,
                            new ExpandHeightAnimation.OnEndExpandEventListener() {
                                @Override
                                public void onEndExpand() {
                                    // 아무것도 할일 없음
                                }
                            });

                        // 각각의 view에 애니메이션 실행
                        if (!holdBand)
                            _supportBandView.startAnimation(ehaBand);
                        _pullDownHeaderView.startAnimation(ehaHeader);

                        onCancelPulling();
                    }

                    // 이벤트 삼킴
                    return false;
                }

                // Up or cancel with no pull in progress passes to the children normally.
                break;

            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    // 현재 보여지는 첫번째 Position을 반환한다
    private int getFirstVisiblePosition(View absListView) {
        // A RecyclerView is cast to LinearLayoutManager. Its first completely visible position
        // must be 0, so a partly scrolled first item, or no fully visible item, blocks pulling.
        if (absListView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) absListView;
            LinearLayoutManager layoutManager =
                (LinearLayoutManager)recyclerView.getLayoutManager();
            return layoutManager.findFirstCompletelyVisibleItemPosition();
        }
        else if (absListView instanceof AbsListView) {
            return ((AbsListView) absListView).getFirstVisiblePosition();
        } else {
            // Any other content, including none, counts as being at the top, so pulling is always
            // allowed.
            return 0;
        }
    }

    /**
     * pull down 된 화면과 관련한 view의 height sizing 조절
     */
    // 실제 높이 조정 (pull down 상태)
    private void onResizePullDownHeaderHeight(MotionEvent event, float pullDownSize) {
        // Negative sizes are ignored. setLayoutParams requests a new layout, so onLayout re-stacks
        // the children.
        if (pullDownSize >= 0) {
            ViewGroup.LayoutParams params = _pullDownHeaderView.getLayoutParams();
            params.height = (int) pullDownSize;
            _pullDownHeaderView.setLayoutParams(params);
        }
    }

    /**
     * pull down 된 화면과 관련한 view의 height sizing 조절
     */
    // 실제 높이 조정 (pull down 상태)
    private void onResizeBandViewHeight(MotionEvent event, float pullDownSize) {
        // The band's height is the offset by which the content is pushed down.
        if (pullDownSize >= 0) {
            ViewGroup.LayoutParams params = _supportBandView.getLayoutParams();
            params.height = (int) pullDownSize;
            _supportBandView.setLayoutParams(params);
        }
    }

    // 정상적으로 Refresh 시작될 때 호출된다
    private void onStartRefreshing() {
    }

    // pulling이 취소될 때 호출된다
    private void onCancelPulling() {
    }

    // 다시 Refresh 상태복구
    public void setRefreshCompleted() {
        // Acts only after a refresh release: it collapses the header from its current height and
        // clears the flag so a new pull can start. The band is not involved here.
        if (_stateRefreshing) {
            // not animation-callback
            _pullDownHeaderView.startAnimation(new PullDownRefreshLayout.ExpandHeightAnimation(
                _pullDownHeaderView,
                _pullDownHeaderView.getHeight(),
                0,
                TIME_TO_ACTION,
                null));

            _stateRefreshing = false;
        }
    }

    // refresh bar 표시
    public void showRefreshBar() {
        // Animates the header from its current height to its natural height without changing any
        // flag, so touch handling still treats the layout as idle.
        _pullDownHeaderView.startAnimation(new PullDownRefreshLayout.ExpandHeightAnimation(
            _pullDownHeaderView,
            _pullDownHeaderView.getHeight(),
            _refreshTriggerHeight,
            TIME_TO_ACTION,
            new ExpandHeightAnimation.OnEndExpandEventListener() {
                @Override
                public void onEndExpand() {
                }
            }));
    }

    // refresh bar 숨김
    public void hideRefreshBar() {
        // not animation-callback
        _pullDownHeaderView.startAnimation(new PullDownRefreshLayout.ExpandHeightAnimation(
            _pullDownHeaderView,
            _pullDownHeaderView.getHeight(),
            0,
            TIME_TO_ACTION,
            null));
    }

    // 테스트 샘플
    public final OnRefreshEventListener  SAMPLE_REFRESH_EVENT_LISTENER = new OnRefreshEventListener() {
        // The sample shows the updating text and a red-tinted progress bar, then completes the
        // refresh after 1000 ms through the view's handler.
        @Override
        public void OnRefreshBarInPlaceOccured(View pullBar) {
            TextView txtview = null;
            ProgressBar progressbar = null;

            txtview = pullBar.findViewById(R.id.textview_loading);
            if (txtview != null)
                txtview.setText(getResources().getString(R.string.dlgdesc_updating));

            progressbar = pullBar.findViewById(R.id.progressbar_loading);
            if (progressbar != null) {
                progressbar.setVisibility(VISIBLE);
                progressbar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
            }

            PullDownRefreshLayout.this.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _this.setRefreshCompleted();
                }
            }, 1000);
        }

        @Override
        public void OnPulldownOccured(View pullBar) {
            TextView txtview = null;
            ProgressBar progressbar = null;

            try	{
                // When a pull starts, the sample hides the progress bar and shows the pull prompt;
                // views that are not found are skipped.
                txtview = pullBar.findViewById(R.id.textview_loading);
                progressbar = pullBar.findViewById(R.id.progressbar_loading);

                if (progressbar != null)
                    progressbar.setVisibility(GONE);

                if (txtview != null)
                    txtview.setText(getResources().getString(R.string.dlgdesc_pull_to_refreshing));
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        // The sample ignores threshold crossings.
        @Override
        public void OnRefreshBarInPlaceTriggerChanged(View refreshBar, boolean isOverFired) { }
    };
}
