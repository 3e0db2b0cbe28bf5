/*
 * Shows text in two TextAppearance styles at once, using style resource IDs and a split mode read
 * from the XML attributes style1, style2 and type. setText keeps the unstyled text, which getText
 * returns. When both styles are set, type 0 styles each character by whether it is numeric, type 1
 * alternates the two styles over space-separated words, and any other type sets plain text.
 * Attributes are read only after the super constructor has already set the XML text.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.miletec.carcloud.common.R;

public class MultipleStyleTextView extends AppCompatTextView {
	
    @SuppressWarnings("unused")
	private final static String TAG = MultipleStyleTextView.class.getCanonicalName();
    
    private int _firstTextStyle = 0;
	private int _secondTextStyle = 0;

	private int _applyType = 0;
	    
	private CharSequence _originalText;

	public MultipleStyleTextView(Context context) {
         super(context);
	}
	
	public MultipleStyleTextView(Context context, AttributeSet attrs) {
         super(context, attrs);
         // keep the text that was set from XML during super construction
         _originalText = super.getText();
         // Styles are read after the super constructor, so text set from XML is set again here
         // to apply them.
         setCustomStyle(context, attrs); 
         // Sets the XML text again now that the styles are known; otherwise it would stay plain.
         setText(_originalText);
	}
	
	public MultipleStyleTextView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
         // keep the text that was set from XML during super construction
         _originalText = super.getText();
         setCustomStyle(context, attrs);    
	}
    
    private void setCustomStyle(Context context, AttributeSet attrs)
	{    
    	// Each style attribute's text loses its first character and the rest is parsed as a
    	// resource ID, so "@5" gives 5. A missing attribute gives 0, which setText treats as
    	// unset. A parse failure is printed and leaves that field and the ones read after it at 0.
    	TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MultipleStyleTextView);
    	int firstFontID = 0, secondFontID = 0, type = 0;

    	try {
			String str1, str2;
			if((str1 = (String)arr.getText(R.styleable.MultipleStyleTextView_style1)) != null)
			{
				firstFontID = Integer.parseInt(str1.substring(1));
        	}else {
        		firstFontID = 0;
        	}
			
			if((str2 = (String)arr.getText(R.styleable.MultipleStyleTextView_style2)) != null)
			{
				secondFontID = Integer.parseInt(str2.substring(1));
        	}else {
        		secondFontID = 0;
        	}
			
            type = arr.getInteger(R.styleable.MultipleStyleTextView_type, 0);
            
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	this._firstTextStyle = firstFontID;
    	this._secondTextStyle = secondFontID;
    	this._applyType = type;
    	arr.recycle();
	}
    
	private int getFirstTextStyle() { return this._firstTextStyle; }
	private int getSecondTextStyle() { return this._secondTextStyle; }
	
	@Override
	public void setText(CharSequence text, BufferType type) 
	{
		this._originalText = text;
		
		// Plain text is set unless both styles are set; this is also the case during super
		// construction, before the styles have been read.
		if(text == null || _firstTextStyle == 0 || _secondTextStyle == 0)
			super.setText(text, type);
		else {
			switch(_applyType)
			{
				case 0: 
					setTextDivideWithNumber(text, type); 
					break;
				case 1: 
					setTextDivideWithSpace(text, type);
					break;
				default: 
					super.setText(text, type);
					break;
			} 
		}
	}

	// 단일 스페이스 구분 &  서로 다른 style 두 가지 적용
	public void setTextDivideWithSpace(CharSequence text, BufferType type)
	{
		_originalText = text;
		if(_secondTextStyle == 0)
			super.setText(text, type);
		else
		{
			// Words between single spaces alternate styles, starting with the first style. For "a
			// b c", [0,1) gets style 1, [2,3) style 2, and the final "c" style 1.
			String str = (String)text;
			int start = 0, idx, iterate = 1;

			SpannableString spann = new SpannableString(_originalText);

			while(true)
			{
				if((idx = str.indexOf(' ', start)) == -1)
					break;

				if(iterate % 2 == 1)
					spann.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), start, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				else
					spann.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), start, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				++iterate;
				start = idx + 1;
			}
			// The text after the last space, or the whole text if it has no space, takes the style
			// that comes next in the alternation.
			spann.setSpan(new TextAppearanceSpan(getContext(), iterate % 2 == 1 ? _firstTextStyle : _secondTextStyle), start, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			super.setText(spann, BufferType.SPANNABLE);
		}
	}

	// 숫자 단위로 구분 & 서로 다른 style 두 가지 적용
	public void setTextDivideWithNumber(CharSequence text, BufferType type)
	{
		// check records whether the previous character was non-numeric. Digits and '-' take the
		// first style, '.' takes it only right after a numeric character or at the start, and
		// everything else takes the second. In "12.5km", "12.5" gets style 1 and "km" style 2.
		boolean check = false;
		_originalText = text;
		int length = text.length();
		char ch;

		SpannableString spann = new SpannableString(_originalText);

		for(int i=0;i<length;i++)
		{
			ch = _originalText.charAt(i);
			if((Character.isDigit(ch)) || (ch == '-'))
			{
				spann.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				check = false;
			}
			else if((ch == '.') && (check == false))
			{
				spann.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				spann.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				check = true;
			}
		}

		super.setText(spann,  BufferType.SPANNABLE);
	}
	
	// original string return.
	@Override
	public CharSequence getText() {
		// Returns the text as given to setText, without the style spans.
		return this._originalText;
	}
	
	/**
	 * Returns the ID from the textAppearance attribute with '?' removed and parsed as an integer
	 * ("?5" gives 5), or defResId if the attribute is absent or null.
	 */
	private int getTextAppearance(AttributeSet attributeSet, int defResId){
   	 for (int index = 0; index < attributeSet.getAttributeCount(); index++) {
   		 	if (attributeSet.getAttributeNameResource(index) == android.R.attr.textAppearance) {
            String textAppearance = attributeSet.getAttributeValue(index);
            if (textAppearance != null)
            	defResId = Integer.parseInt(textAppearance.replace("?", ""));
   		 	}
   	 }
   	 return defResId;
 	}
	
}
