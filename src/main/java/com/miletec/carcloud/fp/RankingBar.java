/*
 * Builds a ranking bar as a `LinearLayout`. It inflates a layout holding a bar frame and two
 * labels, then paints over it a rounded background bar, a gradient fill up to the current
 * position, a circular thumb with text, and a rectangular average marker. Values come from XML
 * attributes or setters. Each `onDraw` maps the position and the average into a fraction of the
 * min..max range and places the thumb, marker and labels from that fraction and the bar frame's
 * measured width. A negative position or average hides that marker. The setters do not invalidate,
 * so new values show only on the next draw.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.home.R;

public class RankingBar extends LinearLayout {

    /**
     * Height of the bottom strip that the bar, thumb and average marker are centred in: the larger
     * of the two thumb heights. It is set in `onMeasure`.
     */
    int _barLayoutHeight;

    float _scalePosition, _scaleAverage;
    float _minValue, _maxValue, _positionValue, _averagePositionValue;
    int _backgroundBarColor, _foregroundBarStartColor, _foregroundBarCenterColor, _foregroundBarEndColor;
    int _thumbHeight, _thumbWidth, _thumbColor, _thumbStrokeColor, _thumbStrokeWidth, _thumbSecondHeight, _thumbSecondWidth, _thumbSecondColor;
    String _thumbText, _thumbSecondText;

    Paint _barBackgroundPaint, _barGradientPaint, _thumbStrokePaint, _thumbSecondPaint;
    Shader _gradientShader;

    private LinearLayout _rootView;
    private View _barFrame;
    private TextView _tvThumb, _tvThumbSecond;

    private boolean _showPosition = true;
    private boolean _showAverage = true;

    public RankingBar(Context context){
        super(context);
        initView();
        getAttrs(null);
        // A `ViewGroup` skips `onDraw` by default; clearing this flag makes the canvas drawing
        // below run.
        setWillNotDraw(false);
    }
    public RankingBar(Context context, AttributeSet attrs){
        super(context, attrs);
        initView();
        getAttrs(attrs);
        setWillNotDraw(false);
    }
    public RankingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        getAttrs(attrs, defStyleAttr);
        setWillNotDraw(false);
    }
    public RankingBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        getAttrs(attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    private void initView(){
        // Inflating into `this` attaches the layout's children to this view, so the `findViewById`
        // lookups that follow find them.
        inflate(getContext(), R.layout.ranking_bar, this);
        _rootView = this;
        _barFrame = findViewById(R.id.barframe);
        _tvThumb = (TextView)findViewById(R.id.tv_thumb_fueleffi_mine);
        _tvThumbSecond = (TextView)findViewById(R.id.tv_thumb_fueleffi_avg);
    }

    private void getAttrs(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RankingBar);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attrs, int defStyle){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RankingBar, defStyle, 0);
        setTypeArray(typedArray);
    }

    private void setTypeArray(TypedArray typedArray){
        _backgroundBarColor = typedArray.getColor(R.styleable.RankingBar_backgroundBarColor, Color.GRAY);
        _foregroundBarStartColor = typedArray.getColor(R.styleable.RankingBar_foregroundBarStartColor, Color.GRAY);
        _foregroundBarCenterColor = typedArray.getColor(R.styleable.RankingBar_foregroundBarCenterColor, Color.GRAY);
        _foregroundBarEndColor = typedArray.getColor(R.styleable.RankingBar_foregroundBarEndColor, Color.GRAY);
        _thumbColor = typedArray.getColor(R.styleable.RankingBar_thumbColor, Color.GRAY);
        _thumbHeight = typedArray.getDimensionPixelSize(R.styleable.RankingBar_thumbHeight, 20);
        _thumbWidth = typedArray.getDimensionPixelSize(R.styleable.RankingBar_thumbWidth, 20);
        _thumbStrokeColor = typedArray.getColor(R.styleable.RankingBar_thumbStrokeColor, Color.WHITE);
        _thumbStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.RankingBar_thumbStrokeWidth, 2);
        _thumbText = typedArray.getString(R.styleable.RankingBar_thumbText);
        _thumbSecondHeight = typedArray.getDimensionPixelSize(R.styleable.RankingBar_thumbSecondHeight, 20);
        _thumbSecondWidth = typedArray.getDimensionPixelSize(R.styleable.RankingBar_thumbSecondWidth, 20);
        _thumbSecondColor = typedArray.getColor(R.styleable.RankingBar_thumbSecondColor, Color.GRAY);
        _thumbSecondText = typedArray.getString(R.styleable.RankingBar_thumbSecondText);
        _minValue = typedArray.getFloat(R.styleable.RankingBar_setMin, 0);
        _maxValue = typedArray.getFloat(R.styleable.RankingBar_setMax, 100);
        // The default -1 for position and average makes `onDraw` hide that marker until a value of
        // zero or more is set.
        _positionValue = typedArray.getFloat(R.styleable.RankingBar_setPosition, -1);
        _averagePositionValue = typedArray.getFloat(R.styleable.RankingBar_setAveragePosition, -1);
        typedArray.recycle();

        setViewConfig();
    }

    /**
     * Creates the paints; the gradient shader is attached later in `onDraw` because it depends on
     * the bar frame's laid-out width.
     */
    private void setViewConfig(){
        _barBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _barBackgroundPaint.setColor(_backgroundBarColor);
        _barBackgroundPaint.setAntiAlias(true);

        _barGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _barGradientPaint.setAntiAlias(true);

        _thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _thumbStrokePaint.setAntiAlias(true);
        _thumbStrokePaint.setColor(_thumbStrokeColor);

        _thumbSecondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _thumbSecondPaint.setAntiAlias(true);
        _thumbSecondPaint.setColor(_thumbSecondColor);

        _tvThumb.setText(_thumbText);
        _tvThumbSecond.setText(_thumbSecondText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        _barLayoutHeight = (_thumbHeight>_thumbSecondHeight)? _thumbHeight:_thumbSecondHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty range would divide by zero, so min is reset to 0. With min = max = 50 and
        // position 25, the fraction becomes 0.5. This reset is kept in the field for later draws.
        if(_minValue == _maxValue){
            _minValue = 0;
        }
        // Fraction of the range, not clamped: min 0, max 100 and position 30 give 0.3, while
        // values outside the range give fractions below 0 or above 1.
        _scalePosition = (_positionValue - _minValue) / (_maxValue - _minValue);
        _scaleAverage = (_averagePositionValue - _minValue) / (_maxValue - _minValue);

        if(_positionValue < 0){
            _showPosition = false;
        } else {_showPosition = true;}
        if(_averagePositionValue < 0){
            _showAverage = false;
        } else {_showAverage = true;}

        // Asks for enough height for the strip plus the average label. Set during drawing, it only
        // affects the next layout pass.
        _rootView.setMinimumHeight(_barLayoutHeight+_tvThumbSecond.getHeight());
        // The gradient runs from the start colour through the centre colour to the end colour
        // across the bar frame's width. The same paint is used for the fill, the thumb centre and
        // the thumb text.
        _gradientShader = new LinearGradient(0, 0, _barFrame.getWidth(), 0,
                new int[]{_foregroundBarStartColor, _foregroundBarCenterColor, _foregroundBarEndColor},
                new float[]{0, 0.5f, 1}, Shader.TileMode.MIRROR);
        _barGradientPaint.setShader(_gradientShader);
        // Borrows the average label's text size so the thumb text drawn on the canvas matches it.
        _barGradientPaint.setTextSize(_tvThumbSecond.getTextSize());

        // Both bars are centred on the strip's middle, `getHeight() - _barLayoutHeight/2`, and are
        // as tall as the bar frame. The fill's right edge is the background's right edge scaled by
        // the position fraction.
        try {
            canvas.drawRoundRect(0+(_thumbWidth/2), getHeight()-(_barLayoutHeight/2)-(_barFrame.getHeight()/2), _barFrame.getWidth()-(_thumbWidth/2), getHeight()-(_barLayoutHeight/2-_barFrame.getHeight()/2), 15, 15, _barBackgroundPaint);
            canvas.drawRoundRect(0+(_thumbWidth/2), getHeight()-(_barLayoutHeight/2)-(_barFrame.getHeight()/2), (_barFrame.getWidth()-(_thumbWidth/2)) * _scalePosition, getHeight()-(_barLayoutHeight/2-_barFrame.getHeight()/2), 15, 15, _barGradientPaint);
        } catch (Error e){
            // If drawing the rounded rectangles throws an `Error`, the same extents are drawn as
            // square rectangles instead.
            canvas.drawRect(0+(_thumbWidth/2), getHeight()-(_barLayoutHeight/2)-(_barFrame.getHeight()/2), _barFrame.getWidth()-(_thumbWidth/2), getHeight()-(_barLayoutHeight/2-_barFrame.getHeight()/2), _barBackgroundPaint);
            canvas.drawRect(0+(_thumbWidth/2), getHeight()-(_barLayoutHeight/2)-(_barFrame.getHeight()/2), (_barFrame.getWidth()-(_thumbWidth/2)) * _scalePosition, getHeight()-(_barLayoutHeight/2-_barFrame.getHeight()/2), _barGradientPaint);
        }
        if(_showPosition){
            // The thumb centre runs from `_thumbWidth/2` at fraction 0 to `frameWidth -
            // _thumbWidth/2` at fraction 1. A 200 px frame, a 20 px thumb and fraction 0.5 give x
            // = 100. The outer circle in the stroke colour is then covered by a gradient circle
            // smaller by the stroke width, leaving a ring.
            canvas.drawCircle(((_barFrame.getWidth()-_thumbWidth)*_scalePosition)+(_thumbWidth/2), getHeight()-(_barLayoutHeight/2), _thumbHeight/2, _thumbStrokePaint);
            canvas.drawCircle(((_barFrame.getWidth()-_thumbWidth)*_scalePosition)+(_thumbWidth/2), getHeight()-(_barLayoutHeight/2), _thumbHeight/2-_thumbStrokeWidth, _barGradientPaint);
            // The text is centred on the thumb using the label's width, then clamped into 0 to
            // `getWidth()` minus that width so it stays inside the view.
            float thumbTextX = ((_barFrame.getWidth()-_thumbWidth)*_scalePosition)+(_thumbWidth/2) - _tvThumb.getWidth()/2;
            float maxX = getWidth()-_tvThumb.getWidth();
            if(thumbTextX > maxX){
                thumbTextX = maxX;
            } else if(thumbTextX < 0) {
                thumbTextX = 0;
            }
            // Drawn at the hidden-or-not thumb label's baseline with the gradient paint; a null
            // text is drawn as empty.
            canvas.drawText(_thumbText != null ? _thumbText : "", thumbTextX, _tvThumb.getBaseline(), _barGradientPaint);
        }

        if(_showAverage){
            float thumbSecondFrameX = ((_barFrame.getWidth()-_thumbWidth)*_scaleAverage)+(_thumbWidth/2);
            // The marker is vertically centred in the strip by its own height and extends to the
            // bottom of the view. Its left edge is at the same x the thumb would have for the
            // average fraction.
            float thumbSecondFrameY = getHeight()-_barLayoutHeight+(_barLayoutHeight-_thumbSecondHeight)/2;
            canvas.drawRect(thumbSecondFrameX, thumbSecondFrameY, ((_barFrame.getWidth()-_thumbWidth)*_scaleAverage)+(_thumbWidth/2)+_thumbSecondWidth, getHeight(), _thumbSecondPaint);
            // Fractions within 0.1 count as overlapping: 0.30 and 0.38 hide the label, while 0.30
            // and 0.45 show it.
            if(Math.abs(_scaleAverage - _scalePosition) <= 0.1f) {
                // 평균의 위치가 넘버의 위치와 겹칠경우 비표시
                _tvThumbSecond.setVisibility(View.INVISIBLE);
            } else {
                float tvThumbSecondX = ((_barFrame.getWidth() - _thumbWidth) * _scaleAverage) + (_thumbWidth / 2) - _tvThumbSecond.getWidth() / 2;
                float tvThumbSecondMaxX = getWidth() - _tvThumbSecond.getWidth();
                if (tvThumbSecondX > tvThumbSecondMaxX) {
                    tvThumbSecondX = tvThumbSecondMaxX;
                } else if (tvThumbSecondX < 0) {
                    tvThumbSecondX = 0;
                }
                _tvThumbSecond.setVisibility(View.VISIBLE);
                // Moves the real `TextView` horizontally during drawing, clamped to the view's
                // width like the thumb text.
                _tvThumbSecond.setX(tvThumbSecondX);
            }
        } else {
            // 평균 정보가 유의미하지 않을경우
            _tvThumbSecond.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Only the field changes; the text appears on the next `onDraw`, which draws it on the canvas
     * rather than in `_tvThumb`.
     */
    public void setThumbText(String text){
        _thumbText = text;
    }

    /**
     * Unlike the thumb text, this also updates the label view, because that label is shown as a
     * real view.
     */
    public void setThumbSecondText(String text){
        _thumbSecondText = text;
        _tvThumbSecond.setText(text);
    }

    public void setPosition(float position){
        _positionValue = position;
    }

    public void setAveragePosition(float averagePosition){
        _averagePositionValue = averagePosition;
    }

    public void setMax(float max){
        _maxValue = max;
    }

    public void setMin(float min){
        // Negative minimums are raised to 0.
        _minValue = min>0? min : 0;
    }



}
