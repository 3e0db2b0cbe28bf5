/*
 * A TextView that always shows the integer in _countValue and animates it toward a target value.
 * ObjectAnimator drives the "count" property through setCount with a decelerating curve over 2000
 * ms. Each changed value invalidates the view, and onDraw copies the value into the text before
 * drawing.
 */
package com.miletec.carcloud.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * 수치를 카운팅 되는 에니메이션을 제공한다
 *
 */

public class CountingAnimTextView extends TextView {

    private int _initValue = 0;
    private int _countValue;
    private int _duration = 2000;

    Paint _pnt;

    // =========================================================================================
    // constructor

    public CountingAnimTextView(Context context) {
        super(context);
        init();
    }

    public CountingAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountingAnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // =========================================================================================
    // Implements
    private void init() {
        _pnt = new Paint();
        _pnt.setColor(Color.rgb(242, 113, 81));
        _pnt.setTextSize(40f);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Setting the text during each draw keeps it equal to the counter, so a setText made
        // elsewhere is overwritten on the next frame.
        setText(_countValue + "");
        super.onDraw(canvas);
    }

    // =========================================================================================
    // get/set

    public void animCounting(int maxCount, int factor) {
        _countValue = maxCount;

        // animate the counting
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(factor);

        // With only an end value given, ObjectAnimator reads the start from getCount, which
        // returns _initValue (0). Example: animCounting(100, 2) steps setCount from 0 up to 100
        // over 2 seconds, and a larger factor slows it more toward the end.
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "count", _countValue);
        anim.setInterpolator(decelerateInterpolator);
        anim.setDuration(_duration);

        anim.start();
    }

    public int getCount() {
        return _initValue;
    }

    public void setCount(int i) {
        // An unchanged value skips invalidate, so repeated animator frames with the same integer
        // cause no redraw.
        if (_countValue != i) {
            this._countValue = i;
            invalidate();
        }
    }
}
