/*
 * Draws a rolling bar chart of the most recent values. The number of slots comes from the
 * `custom_count` attribute, default 10. `append` shifts all values one slot left and stores the
 * new one last. `onDraw` copies the array under the same lock and draws each bar with a height of
 * value / `_maxvalue` of the bar area, capped at full height. One drawable is reused for every
 * bar. `append`, `resetValuesWith` and `setMaxValue` do not request a redraw, so the caller must
 * invalidate to show changes.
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

public class RealtimeQuantityBar extends View {

	 /**
	  * Value drawn as a full-height bar, 10 until `setMaxValue` changes it; larger values are
	  * capped at full height.
	  */
	 private double _maxvalue;
	 private double[] _values;
	 /**
	  * Same length as `_values`. It receives a snapshot in `onDraw` so bars are drawn from one
	  * consistent set of values.
	  */
	 private double[] _tmp_values;
	 
	 int _barInterval;
	 int _barWidth;
	
	 public void setGroup1MaxValue(float max)
	 {
		 _group1maxValue = max;
	 }
	 
	 public void setGroup2MaxValue(float max)
	 {
		 _group2maxValue = max;
	 }
	 
	 public void setGroup1ValueArray(DValue[] dv)
	 {
		 _group1Values = dv;
	 }
	 
	 public void setGroup2ValueArray(DValue[] dv)
	 {		
		 _group2Values = dv;
	 }
	 
	 public void setValueTitleArray(String[] titles)
	 {
		 _valueTitle = titles;
	 }

	 public void setLeftStringArray(String[] left)
	 {
		 _leftStr = left;
	 }

	 public void setRightStringArray(String[] right)
	 {
		 _rightStr = right;
	 }

	 /**
	  * Pairs a numeric value with the text to show for it.
	  */
	 public static class DValue
	 {
		 public DValue(float value,String desc)
		 {
			 this.value = value;
			 this.desc = desc;
		 }
		 float value;
		 String desc;
	 }
	//그룹 1의 실제값과 표시 텍스트
	private DValue[] _group1Values 
	= new DValue[]{new DValue(10,"10"),new DValue(20,"20"),new DValue(30, "30"),new DValue(40, "40"),new DValue(60, "60"),new DValue(80, "80"),new DValue(100, "100")};
	//그룹 1의 값을 100%기준으로 %로 환한 한값으로 설정할 수 있도록 하예 주는 Max
	private float _group1maxValue = 100;

	//그룹 2의 실제값과 표시 텍스트
	private DValue[] _group2Values  = new DValue[]{new DValue(1.8f,"10"),new DValue(2.1f,"20"),new DValue(3.4f, "30"),new DValue(5.1f, "40"),new DValue(7.1f, "40"),new DValue(8.1f,"40"),new DValue(12,"40")};
	//그룹 2의 값을 100%기준으로 %로 환한 한값으로 설정할 수 있도록 하예 주는 Max
	private float _group2maxValue = 12;

	
	/***
	 * X축에 보여줄 값 
	 */
	private String[] _valueTitle = new String[]{"10일","11일","12일","13일","14일","15일","16일"};

	
	/***
	 * 좌 Y축에 표시됨
	 */
	private String[] _leftStr = new String[]{"Cost","10,000","20,000","30,000","40,000","50,000","60,000"};
	

	/***
	 * 우 Y축에 표시됨
	 */
	private String[] _rightStr = new String[]{"km/L", "2.0","4.0","6.0","8.0","10.0","12.0"};

	
	private Drawable _barShapeBitmap;
	
	private int _barShapeBitmapID ;
	
	public RealtimeQuantityBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RealtimeQuantityBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RealtimeQuantityBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.custom, defStyle, 0);
		_barShapeBitmapID = a.getResourceId(R.styleable.custom_barshape_bitmap, -1);

		a.getString(R.styleable.custom_bar_direction);
		
		
		int count = a.getInt(R.styleable.custom_count,10);
		a.recycle();
		// The count fixes the number of bars for the life of the view, and it must be at least 1
		// because `onDraw` divides the width by it.
		_values = new double[count];
		_tmp_values = new double[count];
		
		_maxvalue = 10;
		// Seeds an even ramp up to `_maxvalue`: with 10 slots the values are 1, 2, ... 10, so the
		// first draw shows rising bars.
		for(int i=0;i<count;i++)
			_values[i] =  (((double)(i+1) /(double)count) * _maxvalue);
	}
	
	/**
	 * Sets every slot to the same value; the array length does not change.
	 */
	public void resetValuesWith(double value)
	{
		for(int i=0;i<_values.length;i++)
			_values[i] =  value;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int measuredHeight ;
		int measuredWidth ;
		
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
	
	public void setMaxValue(double value)
	{
		_maxvalue = value;
	}
	
	
	public void append(double value) {
		// Locks the array object itself, the same monitor `onDraw` uses for its copy. After
		// appending 7 to [1, 2, 3], the array holds [2, 3, 7].
		synchronized (_values) {
			for(int i = 0; i < _values.length - 1; i ++) {
				_values[i] = _values[i + 1];
			}
			_values[_values.length - 1] = value;
		}
	}	
	

	@Override
	protected void onDraw(Canvas canvas) {
		Rect contentRect = new Rect();
		contentRect.left = getPaddingLeft();
		// The right edge is inset 3 px beyond the padding.
		contentRect.right = getWidth() - getPaddingRight() - 3;
		contentRect.top = getPaddingTop();
		contentRect.bottom = getHeight() - getPaddingBottom();
		
		synchronized (_values){
            System.arraycopy(_values,0,_tmp_values,0,_values.length);
        }
		
		if(_barShapeBitmap == null) {
			if(_barShapeBitmapID != -1)
				_barShapeBitmap = getResources().getDrawable(_barShapeBitmapID);
			else
				_barShapeBitmap = getResources().getDrawable(R.drawable.hgaugebar_img_blue);
		}
		
		Rect ximage = new Rect(contentRect.left,contentRect.top, contentRect.right, contentRect.bottom - 5);
		
		int barCount = _values.length;
		
		// Bars are inset a further 5 px on each side and 5 px from the bottom.
		Rect barRect = new Rect(contentRect.left + 5, contentRect.top, contentRect.right - 5, contentRect.bottom - 5);
		int contentWidth = barRect.right - barRect.left;
		int contentHeight = barRect.bottom - barRect.top;
		// A 200 px content width with 10 bars gives a 20 px step, 12 px bars and 8 px of gap. The
		// gap is split evenly, so bar i starts at left + 20i + 4.
		_barInterval =  contentWidth / barCount;
		_barWidth = (contentWidth / barCount) * 3 / 5;
		int paddingForBar = _barInterval - _barWidth;
		for(int i = 0; i < barCount; i++) {
			double ratio = (_tmp_values[i] / _maxvalue);
			// a bar never grows past the full height
			if(ratio > 1)
				ratio = 1;
			int height = 0;
			// A zero value still draws a 1 px sliver so the slot stays visible.
			if(ratio == 0)
				height = 1;
			else
				height = (int)(barRect.height() * ratio);
			// Bars stand on `barRect.bottom` and grow upward: the top edge is lowered by the part
			// of the height the value does not fill.
			_barShapeBitmap.setBounds( 
					barRect.left + (_barInterval * i) + (paddingForBar / 2), 
					barRect.top + (barRect.height() - height), 
					barRect.left + (_barInterval * i) +_barWidth + (paddingForBar / 2), 
					barRect.bottom);
			
			_barShapeBitmap.draw(canvas);
		}
	}
	
	


}
