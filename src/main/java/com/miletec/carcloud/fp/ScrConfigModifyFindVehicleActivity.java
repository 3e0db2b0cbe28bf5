/*
 * Runs automatic vehicle identification. When the remote service first connects, it reads a
 * session value and the query host, then starts a background thread. That thread invokes the
 * "fvwork" backend function and polls service status properties for up to 8 seconds, cycling an
 * icon on the UI thread meanwhile. On success it opens ScrConfigModifyDeviceRegVehicle2Activity
 * with the result JSON as "vcodeset". Otherwise it shows a failure text, waits 1.5 s and opens the
 * same activity without that extra. Every view change goes through _ownerHandler because the work
 * runs off the main thread.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;

public class ScrConfigModifyFindVehicleActivity extends CZCommonActivity {
	ImageView _imageView;
	TextView _textView;

	private final static boolean ENABLE_TRACE = false;
	private String _geniesessionID;
	private String _devName = "";
	private String _domain = null;

	private String URL_QR_HOSTNAME;

	private boolean _loaded = false;
	private boolean _running = false;

	/**
	 * Icons shown in turn while polling; the poll index wraps at this array's length.
	 */
	private int _rollingImagesIDs[];
	boolean _firstDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scrcfg_findvehicle);


		_imageView = (ImageView) findViewById(R.id.findimg);
		_textView = (TextView) findViewById(R.id.finddesc);

		setActivityTitle(getString(R.string.cfg_menuname_recfg_auto_recognize_vehicle));
		_textView.setText("자동 차량 식별중");

		_rollingImagesIDs = new int[] {
				R.drawable.icon_parts_timingbelt,
				R.drawable.icon_parts_tire,
				R.drawable.icon_parts_userdefined
		};
		_imageView.setImageResource(_rollingImagesIDs[0]);

	}


	@Override
	public void onResumeOnCZRemote(ICruzplusService isrv)
	{
		super.onResumeOnCZRemote(isrv);
		// Guards the start so repeated resumes of the same instance launch only one identification
		// run.
		if(_firstDone == false){
			try{
				// The usersession lookup runs first and its result is passed as the third argument
				// of the geniesession lookup.
				_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(isrv,	"geniesession", 
						CarCloudAppSupporter.getSyncedUserStringPropValue(isrv, "usersession", null));
				URL_QR_HOSTNAME = isrv.getCfgStringProperty("cfg.query_addr");
				// Set only after both reads succeed, so a thrown exception leaves it false and the
				// next resume tries again.
				_firstDone = true;

				// AsyncTask.execute runs the blocking polling loop off the main thread.
				AsyncTask.execute(new Runnable()
				{
					@Override
					public void run() {
						_findVehicleFun();
					}
				});
			}
			catch(Exception ignore)
			{
				ignore.printStackTrace();
			}
		}
	}

	private void _findVehicleFun()
	{
		// Start time for the 8000 ms polling budget checked in the loop below.
		long tstart = System.currentTimeMillis();
		String muri_fncinvoke = "fvwork";
		Exception exinvoke = null;
		String errdesc = "";

		// -1: no active network
		if(AppHelper.getActiveNetworkType(_this) == -1){
			errdesc = "데이터 네트워크 없음.";
		}else{			

			try
			{
				ICruzplusService isrv = getIService(); 
				try
				{
					int fwFVDone;

					// Clears the completion flag before invoking, so a value left by an earlier
					// run is not read as this run's result.
					isrv.setStaIntProperty("fvwork.done", 0);

					CarCloudAppSupporter.runBackendAppFun(isrv, muri_fncinvoke, 
							new JSONObject().put("invoke_timeout", 3000));

					fwFVDone = isrv.getStaIntProperty("fvwork.done");
					int fwFVStep = 0;

					int rollingIdx = 0;
					int stepSleep = 800;
					// Stops at 8000 ms elapsed or once "fvwork.done" is nonzero. The waits shrink
					// from 800 ms by 100 ms per pass (800, 700, … 100), so the first eight total
					// 3600 ms, then 100 ms each.
					while((System.currentTimeMillis() - tstart < 8000) && fwFVDone == 0)
					{
						if(stepSleep > 0)stepSleep -= 100;
						else stepSleep = 0;
						try{Thread.sleep(stepSleep + 100);}catch(Exception ignore){}

						fwFVDone = isrv.getStaIntProperty("fvwork.done");
						fwFVStep = isrv.getStaIntProperty("fvwork.step");

						// Goes 1, 2, 0, 1, …; the first poll shows index 1 because onCreate
						// already shows index 0.
						rollingIdx++;
						if (rollingIdx >= _rollingImagesIDs.length)
							rollingIdx = 0;
						// ExRunnable carries the index as it was at post time, so the UI thread
						// reads that value rather than the changing loop variable.
						_ownerHandler.post(new ExRunnable<Integer>(rollingIdx) {
							@Override
							public void run() {
								_imageView.setImageResource(_rollingImagesIDs[getParam()]);
							}} );
					}

					int resultVal = isrv.getStaIntProperty("fvwork.resultval");
					// Success needs done == 1, resultval == 0 and non-null result data. A timeout
					// (done still 0) or any other done value falls through to the failure path.
					if((fwFVDone == 1) && (resultVal == 0))
					{
						String param1 = isrv.getStaStringProperty("fvwork.resultdata");
						if(param1 != null)
						{
							// Malformed result data throws here and is caught below as the
							// invocation exception.
							JSONObject jobj = new JSONObject(param1);
							_ownerHandler.post(new ExRunnable<JSONObject>(jobj) {
								@Override
								public void run() {
									Intent intent = new Intent(getApplicationContext(), ScrConfigModifyDeviceRegVehicle2Activity.class);
									intent.putExtra("vcodeset",getParam().toString());
									startActivity(intent);
									finish();
								}});
							// Returning skips the failure text and the plain screen change below.
							return;
						}
					}
					// Service-reported reason; an exception message recorded below replaces it.
					errdesc = isrv.getStaStringProperty("fvwork.resultdesc");
				}catch(Exception e)
				{
					exinvoke = e;
				}
			}
			catch(Exception ex)
			{
				// 예외 정보는 프로시저 호출의 실패 원인에 우선한다.
				if(exinvoke == null)exinvoke = ex;				
			}

			if(exinvoke != null)
			{
				errdesc = exinvoke.getMessage();
			}
		}

		final String resultDesc = errdesc;
		// Shows the fixed failure text on the UI thread.
		_ownerHandler.post(new ExRunnable<String>(resultDesc) {
			@Override
			public void run() {
				_textView.setText("자동 식별 불가");
			}}
		);

		// Keeps the failure text on screen for 1.5 s before the next screen opens.
		try{
			Thread.sleep(1500);
		}catch(Exception ignore){}

		// Opens the registration screen without "vcodeset" and finishes this one.
		_ownerHandler.post(new Runnable()
		{
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), ScrConfigModifyDeviceRegVehicle2Activity.class);
				startActivity(intent);
				finish();

			}

		});
	}
}
