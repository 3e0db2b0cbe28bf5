/*
 * Draws a vertical bar chart as a custom view, with a horizontal grid, a text label beside each
 * grid line, one bar per DValue scaled against a maximum, and each value's description under its
 * bar. Values, labels and the maximum come in through setters. init reads an optional bar drawable
 * id from styled attributes and seeds 30 sample values. onDraw builds a board rectangle from the
 * padding and reserves a band at the bottom for descriptions. It then draws the grid and labels,
 * narrows the chart area to leave a label column, and places the bars there, storing its bar
 * spacing in fields.
 */
package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.miletec.carcloud.mgmt.R;

import java.util.ArrayList;

public class VerticalSimpleDiagrama extends View {

    private Drawable _barShapeBitmap;
    private Drawable _barBackShapeBitmap;
    private int _barShapeBitmapID;

    /**
     * Bars are drawn in list order from left to right. init appends its samples to this list, so
     * passing a new list to setValueArrayList replaces them.
     */
    public ArrayList<DValue> _vlist = new ArrayList<DValue>();

    /**
     * Index 0 is drawn at the bottom grid line and the last entry at the top line, with evenly
     * spaced lines, so the entries should step evenly up to _maxValue.
     */
    private String[] _leftStr = {"Cost", "10,000","20,000","30,000","40,000","50,000","60,000"};
    /**
     * The value that fills the full chart height; bar height is value × chart height / _maxValue.
     */
    private double _maxValue = 60000;
    
    /**
     * One bar: value sets its height and desc is the text drawn beneath it, where "\n" starts a
     * new line.
     */
    public static class DValue {
    	double value;
    	String desc;
    	public DValue(double d, String s) {
    		value = d;
    		desc = s;
    	}
    }
    
    public VerticalSimpleDiagrama(Context context) {
        super(context);
        init(context, null, 0);
    }

    public VerticalSimpleDiagrama(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public VerticalSimpleDiagrama(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Nothing is redrawn here; the new scale shows on the next onDraw.
     */
    public void setMaxValue(double v) {
    	_maxValue = v;
    }
    /**
     * 한 값에 대한 1개 막대 차트를 만들기 위한 소스 list.<br>
     * 막대 차트는 목록의 선두부터 쌓아간다.
     * @param list 막대 차트에 사용할 원천 값
     */
    public void setValueArrayList(ArrayList<DValue> list) {
    	// The list is stored by reference, so later changes to the caller's list show on the next
    	// draw.
    	_vlist = list;
    }
    
    /**
     * The array length sets the number of grid lines, one label per line.
     */
    public void setLeftStringArray(String[] t) {
    	_leftStr = t;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.custom, defStyle, 0);
        // The id is -1 when the attribute is absent, and onDraw then falls back to a default
        // drawable.
        _barShapeBitmapID = a.getResourceId(R.styleable.custom_barshape_bitmap, -1);
        a.recycle();

        // sample values
        for (int i = 0; i < 30; i++) {
        	// Samples use the default 60000 since setMaxValue cannot run before the constructor;
        	// i=0 gives 2000 with label "2000", and i=29 gives 60000.
        	_vlist.add(new DValue(_maxValue * (i+1) / 30, "" + (int)(_maxValue*(i+1)/30)));
        }
    }

    /**
     * Falls back to 80×80 px. Under AT_MOST the height takes the larger of the spec and 80, while
     * the width takes the smaller, so an AT_MOST 50 spec gives height 80 but width 50.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int desiredWidth = 80;
    	int desiredHeight = 80;
    	
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	
    	int h;
    	int w;
    	
    	switch (heightMode)
    	{
        	case MeasureSpec.AT_MOST:
        		h=Math.max(MeasureSpec.getSize(heightMeasureSpec), desiredHeight);
        		break;
        	case MeasureSpec.EXACTLY:
        		h=MeasureSpec.getSize(heightMeasureSpec);
        		break;
        	case MeasureSpec.UNSPECIFIED:
        	default: 
        		h=desiredHeight;
    	}
    	
    	switch (widthMode)
    	{
        	case MeasureSpec.AT_MOST:
        		w=Math.min(MeasureSpec.getSize(widthMeasureSpec), desiredWidth);
        		break;
        	case MeasureSpec.EXACTLY:
        		w=MeasureSpec.getSize(widthMeasureSpec);
        		break;
        	case MeasureSpec.UNSPECIFIED:
        	default: 
        		w=desiredWidth;    // UNSPECIFIED일 때는 내가 원하는 크기를 반환한다.
    	}
    	
    	
    	setMeasuredDimension(w, h);
    }

    /**
     * Each "\n"-separated line adds 1.5 × textSize, truncated at each step; "a\nb" at textSize 30
     * gives 90.
     */
    int calculateStringHeight(String s, int textSize) {
    	String[] stra = s.split("\n");
		int y = 0;
		for (int i = 0; i < stra.length; i++) {
			y = (int) (y + 1.5*textSize);
		}
    	return y;
    }

    /**
     * Measures the ink bounds of the text with p's size and font, reusing the shared bounds field.
     */
    int calculateStringWidth(String s, Paint p) {
		p.getTextBounds(s, 0, s.length(), bounds);
    	return bounds.width();    	
    }

    /**
     * Shared scratch rectangle for calculateStringWidth and drawString; each call overwrites it.
     */
    Rect bounds = new Rect();
    /**
     * Draws each line at x, with the first baseline at y, stepping down by 1.5 × that line's
     * measured ink height, so spacing varies with the glyphs in each line.
     */
    void drawString(Canvas canvas, Paint p, String s, int x, int y) {
    	String[] stra = s.split("\n");
		int py = 0;
		for (int i = 0; i < stra.length; i++) {
			canvas.drawText(stra[i], x, y + py, p);
			p.getTextBounds(stra[i], 0, stra[i].length(), bounds);
			py = (int)(py + 1.5 * bounds.height());
		}
    }

	/**
	 * Set on each onDraw: the horizontal step per bar and the filled bar width.
	 */
	int _barInterval;
	int _barWidth;
    
    @Override
    protected void onDraw(Canvas canvas) {
    	try {
	      // 전체 크기
	      Rect boardRect = new Rect();
	      boardRect.left = this.getPaddingLeft();
	      // Keeps a further 3 px clear on the right beyond the padding.
	      boardRect.right = this.getWidth() - this.getPaddingRight() - 3;
	      boardRect.top = this.getPaddingTop();
	      boardRect.bottom = this.getHeight() - this.getPaddingBottom();
	      
	      // The drawable is resolved once, on the first draw, and kept.
	      if (_barShapeBitmap == null) {
	    	  if (this._barShapeBitmapID != -1) {
	    		  this._barShapeBitmap = this.getResources().getDrawable(this._barShapeBitmapID);
	    	  }
	    	  else {
	    		  this._barShapeBitmap = this.getResources().getDrawable(R.drawable.roundbox_lightgray);
	    	  }
  	      }
	      
	      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
	      int count = this._vlist.size();
	      // Converts 11 dp to whole pixels for the description text; textSizeL does the same for
	      // the 9 dp labels.
	      int textSize = (int) TypedValue.applyDimension(
	              TypedValue.COMPLEX_UNIT_DIP, 11, metrics);
	      int textSizeL = (int) TypedValue.applyDimension(
	              TypedValue.COMPLEX_UNIT_DIP, 9, metrics);
	      
	      int barBottomMargin = 0;
	      
	      if (count > 0) {
	    	  // Only the first value's description sets the band height, plus a 5 dp gap.
	    	  barBottomMargin = calculateStringHeight(this._vlist.get(0).desc, textSize)
	    			  			+ (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
	    	  
	      }
	      else {
	    	  barBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
	      }
	      
	      // The chart area excludes the bottom band where descriptions go.
	      Rect chartRect = new Rect(boardRect.left, boardRect.top,
	    		  boardRect.right, boardRect.bottom - barBottomMargin); 
	      
	      Paint dashPainter = new Paint();
	      dashPainter.setColor(Color.LTGRAY);
	      dashPainter.setStyle(Paint.Style.STROKE);
	      Paint textPaintT = new Paint();
	      textPaintT.setAntiAlias(true);
	      textPaintT.setTextSize(textSize);
	      textPaintT.setColor(Color.DKGRAY);
		  
	      Paint textPaintL = new Paint();
	      textPaintL.setAntiAlias(true);
	      textPaintL.setTextSize(textSizeL);
	      textPaintL.setColor(Color.GRAY);

	      Paint textBackBarPaint = new Paint();
	      textBackBarPaint.setColor(0xfff0f0f0);

	      Paint barPaint = new Paint();
	      barPaint.setColor(getResources().getColor(R.color.mgmt_emphasize));

	      int lineCount = this._leftStr.length;
	      
	      for (int i = 0; i < lineCount; i++) {	// draw horizontal line grid
	    	  // Line i sits at bottom − height × i / (lineCount−1); with 7 labels and a 600 px
	    	  // height, lines fall every 100 px.
	    	  canvas.drawLine(chartRect.left, chartRect.bottom - chartRect.height() * i / (lineCount-1), 
	    			  chartRect.right, chartRect.bottom - chartRect.height() * i / (lineCount-1), dashPainter);
	      }
	      
	      textPaintT.setTextAlign(Paint.Align.LEFT);

	      for (int i = 0; i < lineCount; i++) {	// draw left description
	    	  // Each label's baseline sits textSize below its line; the bottom label is pushed a
	    	  // further 10 px.
	    	  canvas.drawText(this._leftStr[i], chartRect.left+3, chartRect.bottom - chartRect.height() * i / (lineCount-1) + textSize + (i == 0 ? 10 : 0), textPaintL);
	      }
	      
	      // Moves the left edge past the width of "90,000" in the label font plus 20 px, so bars
	      // start clear of the labels.
	      chartRect = new Rect(chartRect.left + calculateStringWidth("90,000", textPaintL) + 20,
	    		  			   chartRect.top, chartRect.right,
	    		  			   chartRect.bottom);
	      
		  // Integer division: a 600 px width with 30 values gives a 20 px step, an 8 px bar and 12
		  // px of space, so each bar starts 6 px into its slot.
		  int barDistance = (chartRect.right - chartRect.left) / count;
		  _barInterval = barDistance;
		  
		  _barWidth = 2 * barDistance / 5;
		  
		  int barMargin = barDistance - _barWidth;	// space between bars
		  
	      for (int i = 0; i < count; i++) {

    		  // Light full-height column behind each bar; these columns paint over the grid lines
    		  // inside them.
    		  canvas.drawRect(chartRect.left + _barInterval*i + barMargin/2,
    				          chartRect.top,
    				          chartRect.left + _barInterval*i + _barWidth + barMargin/2,
    				          chartRect.bottom, textBackBarPaint);
	    	  
		      // Value 30000 on a 600 px chart with max 60000 gives 300 px; values above _maxValue
		      // reach past the chart top.
		      int barHeight = (int)((this._vlist.get(i).value * (double)chartRect.height()) / _maxValue);
		      // A zero-height bar is still shown as a 2 px sliver.
		      if (barHeight == 0) { barHeight = 2; }
		      
		      
		      Rect rect = new Rect();
		      rect.top = chartRect.top + chartRect.height() - barHeight;
		      rect.bottom = chartRect.bottom - 0;
		      rect.left = (chartRect.left + barDistance*i + barMargin/2);
		      rect.right = (chartRect.left + barDistance*i + _barWidth + barMargin/2);
			  
		      canvas.drawRect(rect, barPaint);
	      }
		  
	      // (lineCount−1)/(lineCount−1) is 1, so this redraws the top grid line across the
	      // narrowed chart, over the background columns.
	      canvas.drawLine(chartRect.left, chartRect.bottom - chartRect.height() * (lineCount-1) / (lineCount-1), 
	    			  chartRect.right, chartRect.bottom - chartRect.height() * (lineCount-1) / (lineCount-1), dashPainter);

	      textPaintT.setTextSize(textSize+2);
	      textPaintT.setTextAlign(Paint.Align.CENTER);
	      textPaintT.setColor(getResources().getColor(R.color.mgmt_description));
	      // Under 40 values every description is centred on its bar; otherwise only the first and
	      // last are drawn, so the labels do not overlap.
	      if (count < 40) {
	          for (int i = 0; i < count; i++) {
	        	  drawString(canvas, textPaintT, this._vlist.get(i).desc, chartRect.left + _barInterval*i + barMargin/2 + _barWidth/2, chartRect.bottom + textSize + 10);
	          }
	      }
	      else {
	    	  canvas.drawText(_vlist.get(0).desc, chartRect.left + _barInterval*(0) + barMargin/2 + _barWidth/2, chartRect.bottom + textSize + 10, textPaintT);
	    	  canvas.drawText(_vlist.get(count-1).desc, chartRect.left + _barInterval*(count-1) + barMargin/2 + _barWidth/2, chartRect.bottom + textSize + 10, textPaintT);
	      }
    	}
    	catch (Exception ex)
    	{
    		// An exception is logged and ends the drawing partway through the frame.
    		ex.printStackTrace();
    	}
    }
}
