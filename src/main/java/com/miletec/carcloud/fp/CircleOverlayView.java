/*
 * A LinearLayout that paints an opaque mask over its children, with a round transparent hole in
 * the middle through which the children show. init reads the mask color and hole radius from XML
 * attributes. dispatchDraw draws the children first and then a cached full-size bitmap of the
 * mask. createWindowFrame builds that bitmap lazily, and onLayout discards it so the next draw
 * rebuilds it at the current size.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.miletec.carcloud.home.R;

public class CircleOverlayView extends LinearLayout {

    private Bitmap bitmap;

    private int _backgroundColor;
    private float _radius;

    public CircleOverlayView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // 어트리뷰트 참조를 검색합니다.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleOverlayView, defStyle, 0);

        // Defaults to the app's red color and a radius of 100 pixels when the attributes are
        // absent; getDimension returns pixels, so an XML value such as 50dp is scaled by screen
        // density.
        _backgroundColor = a.getColor(R.styleable.CircleOverlayView_backgroundColor, context.getResources().getColor(R.color.red));
        _radius = a.getDimension(R.styleable.CircleOverlayView_radius, 100);
        a.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Built on first draw because width and height are only known after layout.
        if (bitmap == null) {
            createWindowFrame();
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    protected void createWindowFrame() {
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(bitmap);

        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        //Full rectangle
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(_backgroundColor);
        osCanvas.drawRect(outerRectangle, rectPaint);

        //Hole in rectangle
        rectPaint.reset();
        rectPaint.setColor(Color.TRANSPARENT);
        rectPaint.setAntiAlias(true);
        // SRC_OUT with a transparent source clears the destination wherever the circle covers it,
        // cutting a hole instead of painting over the mask.
        rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        osCanvas.drawCircle(getWidth() / 2, getHeight() / 2, _radius, rectPaint);

        rectPaint.reset();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Dropped after each layout pass so the mask matches the new size on the next draw.
        bitmap = null;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
