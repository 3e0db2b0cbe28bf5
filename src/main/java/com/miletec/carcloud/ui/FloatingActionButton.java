/*
 * Builds a round button background filled with the theme's colorAccent, when the theme resolves
 * it, and raises the view by 6 dp; setIcon only swaps the image drawn over that circle.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Round raised button that shows one icon, drawn over a circle in the theme's accent colour.
 */
public class FloatingActionButton extends AppCompatImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        // If colorAccent does not resolve, the circle is still set as background but keeps the
        // paint's default colour.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            circle.getPaint().setColor(accent.data);
        }
        setBackground(circle);
        setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
    }

    public void setIcon(int drawableRes) {
        setImageResource(drawableRes);
    }
}
