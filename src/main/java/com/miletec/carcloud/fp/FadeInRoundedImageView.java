/*
 * An image view whose setImageBitmap fades each new bitmap in over 400 ms and shows it through a
 * RoundedCornerDrawable.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FadeInRoundedImageView extends androidx.appcompat.widget.AppCompatImageView  {
    private final String TAG = getClass().getSimpleName();

    private static final int FADE_IN_TIME_MS = 400;

    public FadeInRoundedImageView(Context context) {
        super(context);
    }

    public FadeInRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The first layer is fully transparent, so every call starts from empty and crossfades to
        // the new bitmap; any image shown before is not part of the transition.
        TransitionDrawable td =  new TransitionDrawable(new Drawable[] {new ColorDrawable(getResources().getColor(android.R.color.transparent)), new RoundedCornerDrawable(bitmap) });

        setImageDrawable(td);
        td.startTransition(FADE_IN_TIME_MS);
    }


}
