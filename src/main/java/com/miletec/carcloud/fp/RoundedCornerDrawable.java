/*
 * Paints the bitmap through a BitmapShader, not drawBitmap: onBoundsChange stretches the shader
 * over the new bounds, and draw fills a rounded rect with it. Bounds must be set before draw gives
 * any output.
 */
package com.miletec.carcloud.fp;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched over its bounds with rounded corners. The corner radius is a tenth of
 * the shorter side, and the intrinsic size is the bitmap's.
 */
public class RoundedCornerDrawable extends Drawable {
    private final Bitmap _bitmap;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();

    public RoundedCornerDrawable(Bitmap bitmap) {
        _bitmap = bitmap;
        _paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        _rect.set(bounds);
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so the aspect ratio is not kept: a 200x100 bitmap in
        // 100x100 bounds is halved in width and keeps its height.
        matrix.setRectToRect(new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight()), _rect, Matrix.ScaleToFit.FILL);
        _paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // For 300x200 bounds the radius is 20; with empty bounds it is 0 and nothing is drawn.
        float radius = Math.min(_rect.width(), _rect.height()) / 10f;
        canvas.drawRoundRect(_rect, radius, radius, _paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return _bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return _bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners are always left transparent, even for an opaque bitmap.
        return PixelFormat.TRANSLUCENT;
    }
}
