/*
 * Runs diagnostic trouble code scans on a vehicle through the connected device service, with an
 * option to clear codes first, and shows progress and the latest local result. When the service
 * connects, a background handler thread loads the diagnosable parts from a server-synced vehicle
 * spec, sums the saved local results into a count and newest date, and only then marks the screen
 * ready. The buttons do nothing until that load ends or while a scan runs. A scan checks the link
 * and key state, then runs StartDiagTask, or StartClearTask, which starts StartDiagTask when it
 * finishes. StartDiagTask queries each part in turn, saves and uploads the results, and opens the
 * results page.
 */
package com.miletec.carcloud.fp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ByteArrayHelper;
import com.miletec.carcloud.utils.DTCQueryHelper;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.UDSCommHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtDiagTroubleCode1 extends CZCommonSingleScrFragment {

	private View _rootView;
	/**
	 * Written on the support handler thread when a load finishes and read by click handlers on the
	 * UI thread. It is reset to false on each service resume and set back to true even if the load
	 * fails.
	 */
	private volatile boolean _readyToDiag;
	/**
	 * True only between StartDiagTask's onPreExecute and onPostExecute, both on the UI thread.
	 */
	private boolean _runningDianostics;
	/**
	 * Replaced by a new list on each load, so a running task keeps iterating the list it started
	 * with.
	 */
	List<JSONObject> _diagParts;

	private int _vehicleUid;
	private String _devName;
	private String _dver;

	private SimpleDateFormat _dateFormat_dtcdate;
	/**
	 * Parses diagdate strings from locally saved results and formats the newest one back for the
	 * UI.
	 */
	private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private UDSCommHelper _udsCommHelper;

	JSONObject _fragParams;
	/**
	 * Posts to a background HandlerThread created in onCreate. Tasks posted here run one at a time
	 * in posting order, which the resume logic relies on.
	 */
	protected Handler _supportHandler;
	protected Looper  _supportHandlerLooper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_udsCommHelper = new UDSCommHelper();
		_diagParts = new ArrayList<JSONObject>();
		_dateFormat_dtcdate = new SimpleDateFormat(getString(R.string.dtc_datetime_format));

		try {
			String params = getArguments().getString("params");
			_fragParams = new JSONObject(params);
		} catch (JSONException e) {
			_fragParams = new JSONObject();
		}

		// Creates one thread per fragment instance. onDestroy quits its looper and nulls both
		// fields.
		if( _supportHandler == null) {
			HandlerThread th = new HandlerThread("support_handle msg (diag timeline) ", Process.THREAD_PRIORITY_BACKGROUND);
			th.setDaemon(true);
			th.start();
			_supportHandlerLooper = th.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Quitting ends the loop without processing queued messages, so pending load or "goto"
			// runnables are dropped.
			if( _supportHandlerLooper != null ) _supportHandlerLooper.quit();
		} catch (Exception e) {
		} finally {
			_supportHandlerLooper = null;
			_supportHandler = null;
		}
		super.onDestroy();
	}

	private void goDiagTroubleCode2Page() {
		try {
			// The activity class is looked up by name, and the extra carries the layout id, title
			// and hosted fragment class name as one JSON string. Any failure is only printed.
			Intent i = new Intent(getActivity(), Class.forName("com.miletec.carcloud.fp.ScrFragContainerActivity"));
			i.putExtra("params", (new JSONObject())
					.put("layoutID", R.layout.default_scr_fragcontainer_activity)
					.put("title", getString(R.string.mgmt_menuname_diag))
					.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagTroubleCode2")
					.toString());
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		_rootView = inflater.inflate(R.layout.fragpanel_diag_troublecode_layout_new, container, false);
		_rootView.findViewById(R.id.showlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons apply the same two guards, so nothing starts before the parts list
				// has loaded or while a scan is in progress.
				if( !_readyToDiag ) {
					AppHelper.showSafeToast(getActivity(), "잠시 기다려주세요.서버에서 진단 항목을 가져오는 중입니다.", Toast.LENGTH_LONG);
					return;		
				}
				if( _runningDianostics ) {
					AppHelper.showSafeToast(getActivity(), "잠시 기다려주세요.진단중입니다.", Toast.LENGTH_LONG);
					return;
				}
				goDiagTroubleCode2Page();
			}
		});

		_rootView.findViewById(R.id.startdiag).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !_readyToDiag ) {
					AppHelper.showSafeToast(getActivity(), "잠시 기다려주세요.서버에서 진단 항목을 가져오는 중입니다.", Toast.LENGTH_LONG);
					return;		
				}
				if( _runningDianostics ) {
					AppHelper.showSafeToast(getActivity(), "잠시기다려주세요. 진단중입니다.", Toast.LENGTH_LONG);					
					return;
				}
				onRequestDiag(false);
			}
		});

		((Button)_rootView.findViewById(R.id.startdiag)).setText("진단항목 동기화중");

		return _rootView;
	}

	public void onRequestDiag(boolean allClear) {
		ICruzplusService is = _czUIHelper.getIService();
		if( is == null ) return;

		try {
			// The device counts as linked only when the property equals exactly 1.
			boolean linked = (is.getStaIntProperty("comm_linked") == 1 ? true : false);
			boolean isKeyOn = false;
			boolean validKeyState = false;

			/* dlog key 상태 읽어오기 */
			try {
				// If the reply's "net" object has "alive", the key is on only when alive is 1, and
				// the state counts as valid. If "alive" is absent, or "net" is missing and the
				// lookup throws, the igpw fallback below decides instead.
				String r = is.sendVCommMsgs("jnote net");
				JSONObject json = new JSONObject(r);
				JSONObject j_net = json.optJSONObject("net");
				if( j_net.has("alive") ) {
					isKeyOn = (j_net.optInt("alive", 0) == 1);
					validKeyState = true;
				} else
					isKeyOn = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// fall back to the ignition power value when the device did not report a key state
			if( !validKeyState ) {
				try {
					// For example, an igpw of "12" means key on and "0" means key off. Non-numeric
					// text is treated as key off.
					int igpw = Integer.parseInt(is.getVehicleProperty("vdata", "igpw"));
					isKeyOn = (igpw > 0);
				} catch (NumberFormatException e) {
					isKeyOn = false;
				}
			}

			// The link is checked after the key is read, so the not-linked dialog takes precedence
			// over the key-off dialog.
			if( !linked ) {
				AppHelper.showSafeAlertDialog(getActivity(), "알림",
						getResources().getString(R.string.diagdesc_dlg_notlinked));
				return;
			}

			if( !isKeyOn ) {
				if( !allClear )
					AppHelper.showSafeAlertDialog(getActivity(), "알림", "시동이 켜져 있거나 계기판만 켜져 있는 KEYON 상태에서만 진단가능합니다.");
				else
					AppHelper.showSafeAlertDialog(getActivity(), "알림", "KEYON 상태에서 클리어명령이 실행됩니다.");
				return;
			}

			// With allClear, codes are cleared first and StartClearTask then chains into a fresh
			// diagnosis.
			if( !allClear ) 
				new StartDiagTask().execute();
			else
				new StartClearTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(getActivity(), "Error", e.getMessage());
		}
	}

	protected class StartDiagTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			_runningDianostics = true;
			View v_diagmsg = _rootView.findViewById(R.id.diag_msg);
			((Button)_rootView.findViewById(R.id.startdiag)).setText("진 단 중");

			TextView tv;

			if( (tv = (TextView) _rootView.findViewById(R.id.diag_msg_title)) != null)
				tv.setText("진단시작");

			if( (tv = (TextView) _rootView.findViewById(R.id.diag_msg_str)) != null)
				tv.setText("");

			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

			ViewGroup v_root = (ViewGroup)_rootView.findViewById(R.id.imageContainer);
			Transition transition = new AutoTransition();
			transition.setDuration(300);

			// The transition must begin before the visibility change so that the panel's
			// appearance is animated over 300 ms.
			TransitionManager.beginDelayedTransition(v_root, transition);
			v_diagmsg.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			TextView tv;
			if( (tv = (TextView) _rootView.findViewById(R.id.diag_msg_title)) != null)
				tv.setText(values[1]);

			if( (tv = (TextView) _rootView.findViewById(R.id.diag_msg_str)) != null)
				tv.setText(values[2]);
		}

		@Override
		protected String doInBackground(String... params) {
			int     i;
			JSONObject diagResult;
			int     dtcCount = _diagParts.size();
			ICruzplusService is = _czUIHelper.getIService();
			StringBuilder sb = new StringBuilder();
			String status_prefix;
			int     interval_sleep = 1300;
			long    lastpubtime = System.currentTimeMillis();

			AppHelper.minSpacingSleep(interval_sleep, System.currentTimeMillis() - lastpubtime );
			ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
			i = 0;
			// Parts are queried one at a time. Each result is kept for the upload, merged into its
			// part and saved locally, whether it succeeded or not.
			for( JSONObject diagPart : _diagParts ) {
				String partName = diagPart.optString("partname");
				i = i + 1;
				status_prefix = String.format("[%d/%d]", i, _diagParts.size());
				lastpubtime  = System.currentTimeMillis();

				try {
					diagResult = DTCQueryHelper.queryDTCWithTranslation(is, _udsCommHelper, diagPart, true /*상세번역*/);
					resultList.add(diagResult);
					DTCQueryHelper.updateDiagPartWithDiagResult(diagPart, diagResult);
					DTCQueryHelper.saveDiagResultOnLocal(is, diagResult);
					
					// A resultval of 1 means the query succeeded, and cnt is shown, for example 3
					// gives "3개 고장코드 검색됨". Any other value shows parameters.errdesc from the
					// result.
					if( diagResult.optInt("resultval") == 1 ) {
						int troublecodeCnt = diagResult.optInt("cnt", 0);
						sb.setLength(0);
						if( troublecodeCnt == 0 )
							sb.append("고장코드 없음");
						else
							sb.append(String.format("%d개 고장코드 검색됨", troublecodeCnt));
						lastpubtime = System.currentTimeMillis();
						publishProgress(status_prefix, partName, sb.toString());
						AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - lastpubtime );
					} else {
						lastpubtime = System.currentTimeMillis();
						publishProgress(status_prefix, partName, (String) JSONHelper.domainOpt(diagResult, "parameters.errdesc"));
						AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - lastpubtime );
					}
				} catch (Exception e) {
					lastpubtime = System.currentTimeMillis();
					publishProgress(status_prefix, partName, e.getMessage());
					AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - lastpubtime );
				}
			}
			status_prefix = "완료";
			lastpubtime = System.currentTimeMillis();
			publishProgress(null, status_prefix, "진단 완료 및 서버와 동기화중");
			// All collected results are uploaded in one call after the loop, including failed
			// queries.
			DTCQueryHelper.uploadDiagResultToServer(is, resultList);
			AppHelper.minSpacingSleep(1000, System.currentTimeMillis() - lastpubtime );

			return null;
		}		

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			_runningDianostics = false;
			// The results page opens after every scan, however the parts fared.
			goDiagTroubleCode2Page();
		}
	}

	public void updateLastDiagCodeUI(final JSONObject data) {
		// May be called from the support thread, so the view work is posted to the UI thread.
		getActivity().runOnUiThread(new ExRunnable2<JSONObject, String>(data, null) {
			@Override
			public void run() {
				JSONObject data = getParam();
				View v_showlist = _rootView.findViewById(R.id.showlist);
				TextView v_diagdate = (TextView) _rootView.findViewById(R.id.lastdiagdate);
				String diagDate = null;;
				if( v_diagdate != null )  {
					if( data != null )
						diagDate = data.optString("diagdate", null);
					// A null data object or a missing diagdate hides the date label. The list
					// button is shown in either case.
					if( diagDate == null )	
						v_diagdate.setVisibility(View.GONE);
					else
						v_diagdate.setText(String.format("진단일시: %s", diagDate));
				}
				v_showlist.setVisibility(View.VISIBLE);
			}
		});
	}

	protected class StartClearTask extends AsyncTask<String, String, String> {
		ProgressDialog _progressDialog = null;

		@Override
		protected void onPreExecute() {
			_progressDialog = AppHelper.showSafeProgressDialog(getActivity(), "전체 고장코드 삭제 시작");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// values[0] is the single formatted status line published by doInBackground.
			_progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			AppHelper.cancelSafeDialog(getActivity(), _progressDialog);
			// After clearing, a diagnosis always runs, so the screen reflects the codes left after
			// the clear.
			new StartDiagTask().execute();
		}

		@Override
		protected String doInBackground(String... args) {
			String status_prefix;
			byte[] cbody;
			int     interval_sleep = 1000;
			long    lastpubtime;
			int     dtcCount = _diagParts.size();
			ICruzplusService is = _czUIHelper.getIService();

			lastpubtime = System.currentTimeMillis();
			AppHelper.minSpacingSleep(interval_sleep, System.currentTimeMillis() - lastpubtime);
			// Only parts whose qtype is "obd" or "uds" are cleared. Others are skipped with no
			// message.
			for( JSONObject diagPart : _diagParts ) {
				String qtype = diagPart.optString("qtype", "");
				boolean validqtype;

				validqtype = (qtype.equals("obd") || qtype.equals("uds"));

				if( !validqtype )
					continue;

				try {					
					JSONObject params = diagPart.optJSONObject("params");
					cbody = null;
					try {
						// A missing params object or bad hex leaves cbody null, and the part is
						// reported as not supporting clear.
						cbody = ByteArrayHelper.hexStringToBytesArray(params.optString("cbody"), false);
					} catch (Exception e) {}
					if( cbody == null ) 
						throw new Exception("클리어 기능 지원안함");

					// qaddr and ra are hex strings, for example "7E0" gives 2016. A missing value
					// becomes 0.
					_udsCommHelper.clearDTC(is,
							Integer.parseInt(diagPart.optString("qaddr", "0"), 16),
							Integer.parseInt(params.optString("ra", "0"), 16),
							cbody);
					lastpubtime = System.currentTimeMillis();
					publishProgress(status_prefix = String.format("'%s' %s", diagPart.optString("partname"), "고장 코드 클리어 완료"));
					AppHelper.minSpacingSleep(interval_sleep, System.currentTimeMillis() - lastpubtime);

				} catch (Exception e) {
					lastpubtime = System.currentTimeMillis();
					publishProgress(status_prefix = String.format("'%s' %s(%s)", diagPart.optString("partname"), "고장 코드 클리어 실패", e.getMessage()));
					AppHelper.minSpacingSleep(interval_sleep, System.currentTimeMillis() - lastpubtime);
				}
			}
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume hides the message panel and restores the start label, covering a return
		// from the results page.
		View v = _rootView.findViewById(R.id.diag_msg);
		if(  v != null )
			v.setVisibility(View.GONE);

		((Button)_rootView.findViewById(R.id.startdiag)).setText("진 단 하 기");	
	}

	@Override
	public void onResumeWithIServiceInterface(ICruzplusService svc, boolean connected) {
		super.onResumeWithIServiceInterface(svc, connected);

		if( connected ) {
			try {
				_vehicleUid = svc.getCfgIntProperty("@vehicleuid");
				_devName = svc.getSyncedServerProperty("vehicle", "devname");
				_dver = svc.getSyncedServerProperty("vehicle", "dver");
				// The device type flag is true only for the two listed device names. Any failure,
				// including a null name, is ignored and leaves the previous values in place.
				_udsCommHelper.setUDSDevType(_devName.equals("CZ4100") || _devName.equals("CZ4000")); 
			} catch (Exception e) {
			}
		}

		// The load is queued whether or not the service is connected. Until it finishes, the
		// buttons only show the wait message.
		_readyToDiag = false;
		_supportHandler.post(_task_loadContents);

		if( connected ) {
			// This is queued behind the load on the same looper, so the label changes only after
			// the parts list is ready.
			_supportHandler.post(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((Button)_rootView.findViewById(R.id.startdiag)).setText("진 단 하 기");		
						}
					});
				}
			});

			// A "goto" parameter opens the results page automatically if local results exist.
			// Because the runnable shares the looper, it runs after the load, at least 1000 ms
			// after it was posted.
			if( _fragParams.has("goto") ) {
				_supportHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ICruzplusService is;
						if( (is = getIService()) == null ) return;
						try {
							List<JSONObject> records = DTCQueryHelper.getDiagResultsOnLocal(is, _diagParts);
							if( records.size() > 0 )
								goDiagTroubleCode2Page();
						} catch (Exception e) {}
					}
				}, 1000); // Delay
			}
		}
	}

	public Runnable _task_loadContents = new Runnable() {
		@Override
		public void run() {
			// Drops any further copies of this runnable that are still queued, so back-to-back
			// resumes cause one load per run.
			_supportHandler.removeCallbacks(_task_loadContents);
			try {
				ICruzplusService is = getIService();
				// A new list is filled, so repeated loads do not add the parts twice and a diagnosis
				// or clear still running keeps iterating the list it started with.
				_diagParts = new ArrayList<JSONObject>();

				JSONObject vspec = DTCQueryHelper.syncLocalVSpecFromServer(is, getContext(), 5000);
				DTCQueryHelper.extractDiagPartsListFrom(_diagParts, vspec);
				List<JSONObject> diagResults = DTCQueryHelper.getDiagResultsOnLocal(is, _diagParts);

				int troubleCodeTotalCount = 0;
				Date resultDate = null;
				// For example, two results with cnt 2 and 1 give a total of 3, and the later of
				// their dates is kept. A date that fails to parse throws, and the UI is not
				// updated.
				for( JSONObject diagResult : diagResults ) {
					troubleCodeTotalCount += diagResult.optInt("cnt");
					String sdate = diagResult.optString("diagdate", null);
					if( sdate != null ) {
						Date sdateR = _sqlLiteDateFormat.parse(sdate);
						if( resultDate == null || resultDate.before(sdateR) )
							resultDate = sdateR;
					}
				}

				JSONObject diagresult = null;
				diagresult = (new JSONObject())
						.put("diagdate", resultDate == null ? null : _sqlLiteDateFormat.format(resultDate))
						.put("troublecode_cnt", troubleCodeTotalCount);

				updateLastDiagCodeUI(diagresult);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Set even when the load fails, so the buttons then work with whatever parts were
				// filled in.
				_readyToDiag = true;
			}
		}
	};
}
