/*
 * A TextView that keeps its own style for most of the text and applies one extra TextAppearance,
 * style2, to selected parts, with the split mode read from the type attribute. setText stores the
 * unstyled text for getText. When style2 is set, type 0 styles runs of characters other than
 * digits and '.', type 1 styles every second space-separated word, and other types set plain text.
 * Null text becomes empty, and text that yields no span is set plain.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miletec.carcloud.common.R;

@SuppressWarnings("unused")
public class MultipleStyleTextViewBackup extends TextView {
	
    private final static String TAG = MultipleStyleTextViewBackup.class.getCanonicalName();
    
    private int _secondTextStyle = 0;

	private int _applyType = 0;
	    
	private CharSequence _originalText;

	public MultipleStyleTextViewBackup(Context context) {
         super(context);
	}
	
	public MultipleStyleTextViewBackup(Context context, AttributeSet attrs) {
         super(context, attrs);
         // keep the text that was set from XML during super construction
         _originalText = super.getText();
         setCustomStyle(context, attrs); 
         setText(_originalText);
	}

	public MultipleStyleTextViewBackup(Context context, AttributeSet attrs, int defStyleAttr) {
         super(context, attrs, defStyleAttr);
         _originalText = super.getText();
         setCustomStyle(context, attrs); 
	}

	public MultipleStyleTextViewBackup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		_originalText = super.getText();
		setCustomStyle(context, attrs);
	}

    private void setCustomStyle(Context context, AttributeSet attrs)
	{    
    	TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MultipleStyleTextView);
    	int secondFontID = 0, type = 0;

       	try {
       		// If style2 is missing, getText returns null and this line throws; the exception is
       		// caught and printed, and type is not read, so both fields stay 0.
       		secondFontID = Integer.parseInt(((String)arr.getText(R.styleable.MultipleStyleTextView_style2)).substring(1));
           type = arr.getInteger(R.styleable.MultipleStyleTextView_type, 0);
       	} catch (Exception e) {
       		e.printStackTrace();
       	}
    	
    	this._secondTextStyle = secondFontID;
    	this._applyType = type;
    	arr.recycle();
	}
    
	private int getSecondTextStyle() { return this._secondTextStyle; }
	
	@Override
	public void setText(CharSequence text, BufferType type) 
	{
		this._originalText = text;
		
		// With style2 unset, as during super construction, the text is set unchanged.
		if(_secondTextStyle == 0)
			super.setText(text, type);
		else{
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

	// 단일 스페이스 구분 &  두 가지 style.
	public void setTextDivideWithSpace(CharSequence text, BufferType type)
	{
		// Null is stored and shown as an empty string.
		if (text == null)
			text = "";
		_originalText = text;
		if(_secondTextStyle == 0)
			super.setText(text, type);
		else
		{
			String str = (String)text;
			int start = 0, idx, iterate = 1;
			SpannableString spann = null;

			while(true) 
			{
				if((idx = str.indexOf(' ', start)) == -1)
					break;

				if(spann == null)
					spann = new SpannableString(str);

				// Only even-numbered words get style2; odd ones keep the view's own style. For "a
				// b c", only [2,3) is styled.
				if(iterate % 2 != 1)
					spann.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), start, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				iterate++;
				start = idx + 1;
			}
			
			// iterate stays 1 only when the text has no space, and then it is set without spans.
			if(iterate == 1)
				super.setText(text, type);
			else {
				// The final word is styled only when its number is even; "a b" styles "b", and "a
				// b c" leaves "c" plain.
				if(iterate % 2 == 0)
					spann.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), start, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				super.setText(spann, BufferType.SPANNABLE);
			}
		}
	}

	// 숫자 단위로 두 가지 style.
	public void setTextDivideWithNumber(CharSequence text, BufferType type)
	{
		if (text == null)
			text = "";
		_originalText = text;
		if(_secondTextStyle == 0)
			super.setText(text, type);
		else 
		{
			boolean check = false;
			int length = text.length();
			char ch;
			int start = 0;
			SpannableString spann = null;

			for(int i=0; i<length; i++)
			{
				ch = _originalText.charAt(i);
				// check is true while inside a non-numeric run, with start marking where the run
				// began. A character other than a digit or '.' opens a run only when none is open;
				// a digit or '.' closes an open run.
				if(!((Character.isDigit(ch)) || (ch == '.')) || (check == false))
				{
					// start of a non-numeric run
					if((check == false) && !((Character.isDigit(ch)) || (ch == '.'))) {
						if (spann == null)
							spann = new SpannableString(_originalText);
						
						start = i;
						check = true;
					}
				}
				else if(check == true)// 숫자 or 소수점인 경우
				{
					// The run ends just before this digit or '.'. For "12km3", "km" gets [2,4).
					spann.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					check = false;
				}
			}
			// A run that continues to the end of the text is styled up to its length.
			if(check == true)
				spann.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), start, length , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// spann stays null when the text has only digits and '.', so the text is set plain.
			if(spann != null)
				super.setText(spann,  BufferType.SPANNABLE);
			else
				super.setText(text, type);
		}
	}
	
	@Override
	public CharSequence getText() {
		return this._originalText;
	}
	
	/**
	 * Reads the textAppearance attribute with '?' removed as an integer ("?7" gives 7), or returns
	 * defResId if the attribute is absent or null.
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
