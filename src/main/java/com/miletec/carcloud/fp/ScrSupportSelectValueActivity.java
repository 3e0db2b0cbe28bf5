/*
 * Lets the user pick an integer on a seek bar between a minimum and a maximum passed in as JSON,
 * and returns it as a string when the drag ends. onCreate reads the title, listpos, current value
 * and "params" JSON, then maps the value onto the bar's zero-based range. The change listener
 * keeps _retValue and the label in step, and releasing the bar calls onSeekStop, which sets
 * RESULT_OK and finishes. The close button finishes without setting a result.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.utils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrSupportSelectValueActivity extends Activity {

	JSONObject _reqJsonParams;
	int _reqlistPos;
	int _retValue;
	protected String TAG = this.getClass().getName();

	//------------------------------------
	// Activity oper
	//
	@Override
	protected void onDestroy() {
		_seekBar = null;
		
		super.onDestroy();
	};

	//------------------------------------
	/* Activity delegation */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_select_value);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));
		AppHelper.setNotiBarColor(this, getResources().getColor(R.color.cfg_notibar_color));
			
		// 요청 파라미터를 추출한다.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String propstr = extras.getString("params");
			try {
				// A missing or malformed params string becomes an empty object, so min and max
				// below both fall back to 0.
				if( propstr == null )
					_reqJsonParams = new JSONObject();
				else
					_reqJsonParams = new JSONObject(propstr);
			}
			catch (JSONException e) {
				_reqJsonParams = new JSONObject();
			}
			((TextView)findViewById(R.id.textview_title)).setText(extras.getString("title"));
			_reqlistPos = extras.getInt("listpos");
			try{
				// A missing or non-numeric value is logged and treated as 0.
				_retValue  = Integer.parseInt(extras.getString("value"));
			} catch (Exception e) {
				e.printStackTrace();
				_retValue = 0;
			}
		}
		_min = _reqJsonParams.optInt("min");
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		_seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The bar runs from 0 to max-min, offset by _min. For min 10, max 50 and value "30", max
		// becomes 40 and progress 20; dragging to 25 then shows and stores 35. setMax comes first
		// so that setProgress is not clamped to the bar's previous maximum.
		_seekBar.setMax(_reqJsonParams.optInt("max") - _min );
		_seekBar.setProgress(_retValue-_min);
		
		_textview_value = (TextView)findViewById(R.id.textview_value);
		// The label is set directly because the listener is attached only after setProgress, so
		// the starting progress never passes through onProgressChanged.
		_textview_value.setText(String.format("%d", _retValue));

		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 시크바 조작이 끝나면, 이벤트를 던진다.
				onSeekStop();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 시크바가 조작되면, TextView에 값을 보여준다.
		    	_textview_value.setText(String.format("%d", _min + progress));
		    	_retValue = _min + progress;
			}
		});
		
	}
	int _min;
	TextView _textview_value;
	private SeekBar _seekBar;

	/**
	 * Returns the last value set by onProgressChanged, or the starting value if the bar never
	 * moved. A touch released without moving still closes the screen with that value.
	 */
	public void onSeekStop() {
		try {
			Intent intent = new Intent();
			intent.putExtra("value", String.format("%d", _retValue));
			intent.putExtra("listpos", _reqlistPos);
			setResult(Activity.RESULT_OK, intent); 
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
