/*
 * Test screen that sends commands through the remote service's sendVCommMsgs and reports timing
 * and reply contents. One button group asks for dummy JSON replies of a fixed line count and
 * checks how many neighbouring lines match. Another group sends a hex payload prefixed with a CRC.
 * A further button starts a background loop that repeats requests and shows progress in a text
 * view. The volatile flag and generation counter coordinate that loop, and onPause clears the
 * flag.
 */
package com.miletec.carcloud.fp.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.fp.ScrConfigModifyDeviceFirmUpdateActivity;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ByteArrayHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrTestBTTrxActivity extends CZCommonActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.scrtest_bttrx);
		// Tags the root view with the short class name, the part of TAG after its last dot.
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
		// One listener serves every button and picks the action by view id.
		View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.btn_dummy100) {
					onClickTestTRXDummy(100);
				}
				else if (id == R.id.btn_dummy200) {
					onClickTestTRXDummy(200);					
				}
				else if (id == R.id.btn_dummy500) {
					onClickTestTRXDummy(500);					
				}
				else if (id == R.id.btn_dummy1000) {
					onClickTestTRXDummy(1000);					
				}
				else if (id == R.id.btn_continus_dummy) {
					onClickContinusDummy();					
				}
				else if (id == R.id.btn_send_32) {
					onClickTestSendBitDummy(32);					
				}
				else if (id == R.id.btn_send_128) {
					onClickTestSendBitDummy(128);					
				}
				else if (id == R.id.btn_send_256) {
					onClickTestSendBitDummy(256);					
				}
				else if (id == R.id.btn_send_512) {
					onClickTestSendBitDummy(512);					
				}				
			}
		};
		findViewById(R.id.btn_dummy100).setOnClickListener(ocl);
		findViewById(R.id.btn_dummy200).setOnClickListener(ocl);
		findViewById(R.id.btn_dummy500).setOnClickListener(ocl);
		findViewById(R.id.btn_dummy1000).setOnClickListener(ocl);
		findViewById(R.id.btn_send_32).setOnClickListener(ocl);
		findViewById(R.id.btn_send_128).setOnClickListener(ocl);
		findViewById(R.id.btn_send_256).setOnClickListener(ocl);
		findViewById(R.id.btn_send_512).setOnClickListener(ocl);
		findViewById(R.id.btn_continus_dummy).setOnClickListener(ocl);
	}
	
	void onClickTestTRXDummy(int size) {
		try {
			long t1 = System.currentTimeMillis();			
			// The elapsed time covers only this service call.
			String s = getIService().sendVCommMsgs(String.format("jnote btdummy%d", size));
			long t2 = System.currentTimeMillis();
			// A null reply is taken to mean no connection, and nothing is parsed.
			if (s == null) {
				Toast.makeText(_this, "may be not connected ", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jobj = new JSONObject(s);
			JSONArray jaa = jobj.optJSONArray("btdummy");
			// A reply without a "btdummy" array counts as zero lines.
			jaa = jaa == null ? new JSONArray() : jaa;
			String prev = null;
			// Starts at 1 and adds one for each line equal to the one before it, so ["a","a","b"]
			// gives 2 and an empty array still reports 1.
			int matchCount = 1;
			for (int i = 0; i < jaa.length(); i++) {
				String curr = jaa.optString(i);
				if (prev != null && prev.equals(curr)) {
					matchCount++;
				}
				prev = curr;
			}
			Log.e(TAG, String.format("%dms 시간소요, 문자열 %dbyte -> %d개의 더미라인 얻음. %d개 더미라인 서로일치 ", 
					(t2-t1), s.length(), jaa.length(), matchCount));
			Toast.makeText(_this, String.format("%dms 시간소요, 문자열 %dbyte -> %d개의 더미라인 얻음. %d개 더미라인 서로일치 ",
					(t2-t1), s.length(), jaa.length(), matchCount), 
					Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Duration 1 is the value of Toast.LENGTH_LONG.
			Toast.makeText(_this, ex.getMessage(), 1).show();
		}
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		Log.e(TAG, "on resume getIService :" + getIService());
	}
	
	/**
	 * Builds nDummyBit bytes counting 00, 01, … as hex pairs and wrapping at 256, so 32 gives "00"
	 * through "1F".
	 */
	public void onClickTestSendBitDummy(int nDummyBit) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nDummyBit; i++) {
				sb.append(String.format("%02X", i % 256));
			}
			// The buffer is always 1124 bytes, so the copied payload fills only its start and the
			// CRC covers the whole buffer whatever nDummyBit is.
			byte[] bTrx = new byte[1124];
			ByteArrayHelper.copyHexStringToBytesArray(bTrx, sb.toString(), false);
			int crc16 = ScrConfigModifyDeviceFirmUpdateActivity.crc16_1021(0, bTrx, bTrx.length);
			// Prefixes "wb ", then 0 as three hex digits and the CRC as four, so CRC 0x1A2B gives
			// "wb 0001A2B" followed by the hex payload.
			sb.insert(0, String.format("wb %03X%04X", 0, crc16));
			// The reply is ignored; the toast reports the 1124-byte buffer size, not the payload
			// length.
			getIService().sendVCommMsgs(sb.toString());
			sb.setLength(0);			
			Log.e(TAG, String.format("데이터 %dbytes (%d hexstr) 전송 완료 ", bTrx.length, bTrx.length*2));
			Toast.makeText(_this, String.format("ok %dbytes (%d hexstr) sent", bTrx.length, bTrx.length*2), 1).show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(_this, ex.getLocalizedMessage(), 1).show();
		}
	}
	
	/**
	 * Both fields are volatile because the background loop reads them while the UI thread writes
	 * them.
	 */
	volatile boolean _continusTaskRunning = false;
	volatile int _continusGen = 0;
	
	public void onClickContinusDummy() {
		// Presses are ignored while a loop is running.
		if (_continusTaskRunning) return ;
		_continusTaskRunning = true;
		// Tags this loop with a new generation so that it, and its finally block, can tell whether
		// a newer loop has taken over.
		final int gen = ++_continusGen;
		final int _dummySize = 300;
		
		AsyncTask.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					int i = 0;
					// The loop repeats until the flag is cleared or a newer loop starts. A stop
					// takes effect only after the request in progress returns.
					while (_continusTaskRunning && gen == _continusGen) {
						// Same request as the single test, at a fixed 300 lines.
						String s = getIService().sendVCommMsgs(String.format("jnote btdummy%d", _dummySize));
						JSONObject jobj = new JSONObject(s);
						JSONArray jaa = jobj.optJSONArray("btdummy");
						// Views are updated only on the UI thread; ExRunnable carries the text as
						// its parameter.
						runOnUiThread(new ExRunnable(String.format("%d number,received %d len", i, jaa.length())) {
							
							@Override
							public void run() {
								setLogText((String)getParam());
							}
						});
						i++;
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Any failure ends the loop; its message is shown as a toast and appended to
					// the log.
					runOnUiThread(new ExRunnable(ex.getMessage()) {
						
						@Override
						public void run() {
							Toast.makeText(_this, (String)getParam(), Toast.LENGTH_LONG).show();
							addLogText((String)getParam());
						}
					});
				}
				finally {
					// Clears the flag, unless a newer loop owns it, so the button can start a new loop.
					if (gen == _continusGen) _continusTaskRunning = false;
				}
			}
		});
		
	}

	/**
	 * Looked up on first use and then cached.
	 */
	TextView _logTextView = null;
	
	private void setLogText(String s) {
		if (_logTextView == null) {
			_logTextView = (TextView) findViewById(R.id.textview_logout);
		}
		_logTextView.setText(s);
	}
	
	private void addLogText(String s) {
		if (_logTextView == null) {
			_logTextView = (TextView) findViewById(R.id.textview_logout);
		}
		_logTextView.append("\r\n" + s);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Ends the background loop once the request in progress returns.
		_continusTaskRunning = false;
	}
}
