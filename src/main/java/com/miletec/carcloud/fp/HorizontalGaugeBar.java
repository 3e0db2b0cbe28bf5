/*
 * Draws a horizontal gauge as a row of `_maxCount` copies of one drawable. Every slot is drawn
 * faint first, then the first `_lengthCount` slots are drawn again fully opaque to show the level.
 * XML attributes pick the drawable, both counts and the direction; a direction of "left" fills
 * from the right edge leftwards. The drawable and the bar spacing are resolved on the first draw
 * and then kept. Because of that, a later size change, `setBarMaxCount` or `setBARShapeBitmap`
 * does not change spacing or image once drawing has begun. Only `setBarLengthCnt` requests a
 * redraw.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.miletec.carcloud.mgmt.R;

public class HorizontalGaugeBar extends View {

	 /**
	  * Distance between the starts of neighbouring bars, `contentWidth / _maxCount`. `_barWidth`
	  * is two thirds of it, so the rest is the gap: a 300 px content width with 10 bars gives a 30
	  * px step and 20 px bars.
	  */
	 int _barInterval;
	 int _barWidth;
	
	//Bar가 그려질 배경이미지
	//Backround image for drawing Bar
	private Drawable _barShapeBitmap;
	//Bar가 그려질 이미지 resource id
	//Resource id for Bar draw 
	private int _barShapeBitmapID ;
	//Bar가 최대 그려질 수 있는 갯수
	private int _maxCount;
	//Chart에서 Bar로 보이는 갯수
	//Count of Bar display in the Chart
	private int _lengthCount;

	/**
	 * 0 lays bars out from the left edge; 1, set only from the "left" direction attribute, lays
	 * them out from the right edge.
	 */
	private int _orientation;
	
	public void setBARShapeBitmap(int Resource_id)
	{
		_barShapeBitmapID = Resource_id;
	}
	
	public HorizontalGaugeBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	public HorizontalGaugeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public HorizontalGaugeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.custom, defStyle, 0);
		// -1 marks that no drawable was given, and `onDraw` then falls back to
		// `R.drawable.driving_gaugebar`.
		_barShapeBitmapID = a.getResourceId(R.styleable.custom_barshape_bitmap, -1);
		_maxCount = a.getInteger(R.styleable.custom_bar_maxcount,10);
		_lengthCount = a.getInteger(R.styleable.custom_bar_lengthcnt,0);

		String sDirection = a.getString(R.styleable.custom_bar_direction);
		a.recycle();
		// The match is case-insensitive; a missing attribute or any other value keeps the default
		// orientation 0.
		if(sDirection!=null && sDirection.toLowerCase().equals("left"))
			_orientation = 1; 
	}
	
	public void setBarMaxCount(int maxCount)
	{
		_maxCount = maxCount;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int measuredHeight ;
		int measuredWidth ;
		
		// 80 px is used when the parent sets no limit, and it is also the cap under `AT_MOST`.
		int desiredWidth = 80;
		int desiredHeight = 80;

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		switch (heightMode) {
			case MeasureSpec.EXACTLY:
				measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
						break;
			case MeasureSpec.AT_MOST: 
				measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
				measuredHeight = Math.min(measuredHeight, desiredHeight);
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				measuredHeight = desiredHeight;
		}
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		switch (widthMode) {
			case MeasureSpec.EXACTLY:
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
				break;
			case MeasureSpec.AT_MOST:
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
				measuredWidth = Math.min(measuredWidth, desiredWidth);
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				measuredWidth = desiredWidth;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}	
	
	/***
	 * Chart에서 Bar가 그려지는 개수
	 * Count of bar for drawing Chart
	 * @param value
	 */
	public void setBarLengthCnt(int value)
	{
		_lengthCount = value;
		invalidate();
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		//Get rectangle for Bar
		Rect rect  = new Rect();
		rect.left = getPaddingLeft();
		rect.right = getWidth() - getPaddingRight();
		rect.top = getPaddingTop();
		rect.bottom = getHeight() - getPaddingBottom();
		int contentWidth = rect.right - rect.left;
		//Check image
		if(_barShapeBitmap == null) {
			if(_barShapeBitmapID != -1)
				_barShapeBitmap = getResources().getDrawable(_barShapeBitmapID);
			else
				_barShapeBitmap = getResources().getDrawable(R.drawable.driving_gaugebar);
			// Computed only together with the first drawable load, so `_maxCount` must be above
			// zero by the first draw.
			_barInterval =  contentWidth / _maxCount;
			_barWidth = (contentWidth / _maxCount) * 2 / 3;
		}
		//Draw Bar
		if(_orientation == 1)
		{
			// Alpha 37 of 255 draws the empty track; alpha goes back to 255 before the filled bars
			// so they are opaque.
			_barShapeBitmap.setAlpha(37);
			for(int i = 0;i<_maxCount;i++)
			{
				// Slot i spans from `right - _barWidth - step*i` to `right - step*i`; with a 30 px
				// step, 20 px bars and right = 300, slot 1 covers 250 to 270.
				_barShapeBitmap.setBounds( 
						rect.right - _barWidth - (_barInterval * i), 
						rect.top, 
						rect.right - (_barInterval * i), 
						rect.bottom);
				
				_barShapeBitmap.draw(canvas);
			}
			_barShapeBitmap.setAlpha(255);
			for(int i = 0;i<_lengthCount;i++)
			{
				// Lengths above `_maxCount` are capped by skipping the extra slots rather than
				// drawing outside the row.
				if(i < _maxCount) {
					_barShapeBitmap.setBounds( 
							rect.right - _barWidth - (_barInterval * i), 
							rect.top, 
							rect.right -  (_barInterval * i), 
							rect.bottom);
					_barShapeBitmap.draw(canvas);
				}
			}
			
		}
		else
		{
			_barShapeBitmap.setAlpha(37);
			for(int i = 0;i<_maxCount;i++)
			{
				_barShapeBitmap.setBounds( 
						rect.left  +(_barInterval * i), 
						rect.top, 
						rect.left  + (_barInterval * i) +_barWidth, 
						rect.bottom);
				_barShapeBitmap.draw(canvas);
			}
			_barShapeBitmap.setAlpha(255);
			for(int i = 0;i<_lengthCount;i++)
			{
				if(i < _maxCount) {
					_barShapeBitmap.setBounds( 
							rect.left  +(_barInterval * i), 
							rect.top, 
							rect.left + (_barInterval * i) +_barWidth, 
							rect.bottom);
					_barShapeBitmap.draw(canvas);
				}
			}
		}
	}
	
	


}
