/*
 * Shows vehicle parts with their latest diagnostic trouble code (DTC) results from the local
 * database, under a header with the total code count and the newest diagnosis date. onCreate
 * starts a background HandlerThread, and onResumeWithIServiceInterface posts _task_loadContents to
 * it. That task builds the part list from the server-synced vehicle spec, joins the stored results
 * onto it, and sums counts and dates. It then hands the items and a summary back to the owner
 * handler through postLoadedItems and updateHeadAndList. onBindContentsOnUIView renders each row,
 * and rows with codes open a detail screen; onDestroy quits the background looper.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonRecyclerViewListFragment;
import com.miletec.carcloud.utils.DTCQueryHelper;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.carcloud.utils.ExViewOnClickListener2;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtDiagTroubleCode2 extends CZCommonRecyclerViewListFragment {
	private SimpleDateFormat _dateFormat_dtcdate;
	View _rootView;
	protected Looper _supportHandlerLooper;
	protected Handler _supportHandler;

	private String _dver;
	private String _devName;
	/**
	 * Parses and formats the "yyyy-MM-dd HH:mm:ss" timestamps of stored results; only
	 * _task_loadContents uses it, on the support thread.
	 */
	private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_dateFormat_dtcdate = new SimpleDateFormat(getString(R.string.dtc_datetime_format));

		// ICruzplusService 에서 사용할 쓰레드 생성
		if(_supportHandler == null){
			// The thread is a daemon so it never holds the process open.
			HandlerThread ht = new HandlerThread("support_handle msg (diag timeline) ", android.os.Process.THREAD_PRIORITY_BACKGROUND);
			ht.setDaemon(true);
			ht.start();
			// The looper is kept so onDestroy can quit the thread.
			_supportHandlerLooper = ht.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Quitting stops the thread after its current message; clearing both fields keeps this
			// block from running twice.
			if (_supportHandlerLooper != null) {
				_supportHandlerLooper.quit();
				_supportHandlerLooper = null;
				_supportHandler = null;
			}
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = super.onCreateView(inflater, container, R.layout.fragpanel_diag_troublecode_layout2, savedInstanceState);

		_recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// The first row gets a top and a bottom margin and every other row only a bottom
				// one, so the gap above the first row equals each gap between rows.
				if(parent.getChildLayoutPosition(view)==0){
					outRect.top = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
					outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
				}else{
					outRect.bottom = getResources().getDimensionPixelSize(R.dimen.default_list_interspacing_margin);
				}
			}
		});

		return _rootView;
	}

	/**
	 * Applies a summary object to the header on the owner handler; the object holds either
	 * "troublecnt" and "diagdate", or only "error".
	 */
	public void updateHeadAndList(JSONObject _diagData) {
		getOwnerHandler().post(new ExRunnable<JSONObject>(_diagData) {
			@Override
			public void run() {
				// This refresh also shows the items swapped in by postLoadedItems, which
				// _task_loadContents posts just before calling this method.
				if (getListAdapter() != null) {
					getListAdapter().notifyDataSetChanged();
				}

				JSONObject _diagResult = getParam();
				int _troubleCntInt = _diagResult.optInt("troublecnt");
				String _diagDateStr = _diagResult.optString("diagdate", null);
				TextView _diagDateView = _rootView.findViewById(R.id.lastdiagdate);
				TextView _diagTroubleStrView = _rootView.findViewById(R.id.diag_str);
				// A missing "troublecnt" marks the error summary: the error text goes in the
				// message and the date field reads "진단 불가".
				if(!_diagResult.has("troublecnt")){
					_diagTroubleStrView.setText(String.format("%s", _diagResult.optString("error")));
					_diagDateView.setText("진단 불가");
					_diagTroubleStrView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_blue));
				}else {
					// Zero codes shows a blue "no trouble codes" message; for example, 3 gives a
					// red "3 개의 고장코드가 발견되었습니다.".
					if (_troubleCntInt == 0) {
						_diagDateView.setText(_diagDateStr);
						_diagTroubleStrView.setText("고장코드가 발견되지 않았습니다.");
						_diagTroubleStrView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_blue));
					} else {
						_diagTroubleStrView.setText(String.format("%d 개의 고장코드가 발견되었습니다.", _troubleCntInt));
						_diagDateView.setText(_diagDateStr);
						_diagTroubleStrView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_red));
					}
				}
			}
		});
	}

    /**
     * Runs on the support thread, since it makes blocking service and database calls, and hands
     * its results to the UI only through posts.
     */
    public Runnable _task_loadContents = new Runnable() {
        @Override
        public void run() {
            // Drops copies of this task still queued, so several resumes in a row lead to one load
            // rather than several back to back.
            _supportHandler.removeCallbacks(_task_loadContents);

            ICruzplusService czService = getCZService();
            final ArrayList<JSONObject> _loadedItems = new ArrayList<>();
            try {
                String vspecString  =czService.getSyncedServerProperty("vehicle", "vspec");
                JSONObject vspecFromServer = new JSONObject(vspecString);

                DTCQueryHelper.extractDiagPartsListFrom(_loadedItems, vspecFromServer);

                // 로컬 DB 에서 DTC 결과 가져오기
                List<JSONObject>  diagResultFromLocalDB = DTCQueryHelper.getDiagResultsOnLocal(czService, _loadedItems);

                // 가져온 전체 DTC 정보를 PARTS 와 미리 조인 한다
                DTCQueryHelper.joinDiagResultOnDiagParts(_loadedItems, diagResultFromLocalDB);


                // Every part row is tagged with the item layout, which onBindContentsOnUIView
                // matches to choose the row renderer.
                for(JSONObject _item : _loadedItems) {
                    _item.put("uitype", "view").put("layoutID", R.layout.fragpanel_diag_troublecode_item);
                }

                int collect_troublecodeCount = 0;
                Date latestDate = null;
                // Sums "cnt" over all stored results and keeps the latest "diagdate"; for example,
                // results dated 2 and 5 with counts 1 and 2 give 3 codes and the date 5.
                for(JSONObject _diag : diagResultFromLocalDB){
                    int troublecnt = _diag.optInt("cnt");
                    collect_troublecodeCount += troublecnt;

                    String _dtcdate = _diag.optString("diagdate", null);
                    if(_dtcdate != null){
                        Date dtcdate = _sqlLiteDateFormat.parse(_dtcdate);
                        if(latestDate == null || latestDate.before(dtcdate)){
                            latestDate = dtcdate;
                        }
                    }
                }

                postLoadedItems(_loadedItems);
                // With no dated result the date is an empty string, but "troublecnt" is still set,
                // so the header takes the success branch.
                updateHeadAndList(new JSONObject().put("diagdate", latestDate==null ? "":_sqlLiteDateFormat.format(latestDate)).put("troublecnt", collect_troublecodeCount));
            }catch (Exception e){
                e.printStackTrace();
                // On any failure the items gathered so far are still shown, and the header gets an
                // error summary without "troublecnt".
                postLoadedItems(_loadedItems);
                try {
                    updateHeadAndList(new JSONObject().put("error",e.getLocalizedMessage()));
                }catch (Exception e2){
                }
            }
        }
    };
	// 아이탬을 지정한다
	@Override
	public void onBindContentsOnUIView(View _view, JSONObject _unitAreaJSON) {
		int layoutID = _unitAreaJSON.optInt("layoutID", 0);

		if(layoutID==R.layout.fragpanel_diag_troublecode_category) {
            TextView  _titleView = _view.findViewById(R.id.title);
            if(_titleView != null) {
                if (_unitAreaJSON.has("title")) {
                    _titleView.setText(_unitAreaJSON.optString("title"));
                }
            }
		}else if(layoutID == R.layout.fragpanel_diag_troublecode_item) {
			TextView _titleView = _view.findViewById(R.id.title);
			TextView _summaryView = _view.findViewById(R.id.desc);
			TextView _dateView = _view.findViewById(R.id.date);

			ImageView _iconView = _view.findViewById(R.id.image);
			ImageView _statusIcon = _view.findViewById(R.id.status_icon);

			ProgressBar _progView = _view.findViewById(R.id.prog);

			JSONObject _diagResult = _unitAreaJSON.optJSONObject("diagresult");
			// A part with no "diagresult" counts as zero codes and resultValue 0, which selects
			// the prompt to start a diagnosis.
			int troubleCodeCount = _diagResult==null ? 0 : _diagResult.optInt("cnt", 0);
			int resultValue=0;
			String troublecodes = null;
			if(_diagResult != null) {
				troublecodes = _diagResult.optString("troublecodes", null);
				resultValue = _diagResult.optInt("resultval");
			}

			if(_titleView!=null) {
                if (_unitAreaJSON.has("title")) {
                    _titleView.setText(_unitAreaJSON.optString("title"));
                }
            }

			if(troubleCodeCount > 0) {
				if(_statusIcon != null){
					_statusIcon.setVisibility(View.VISIBLE);
				}
			}else{
				if(_statusIcon != null) {
					_statusIcon.setVisibility(View.GONE);
				}
			}
			String top_messageText = "";
			// resultValue picks the message: 2 shows the failure text from parameters.errdesc, 3
			// says the command got no response, and 1 lists the codes or says none were found.
			switch (resultValue){
				case 2:
					top_messageText = String.format("진단실패: %s", JSONHelper.domainOpt(_diagResult,"parameters.errdesc"));
					break;
				case 3:
					top_messageText = ("진단명령에 응답이 없습니다(지원 안되거나 통신 실패)");
					break;
				case 1:
					if(troubleCodeCount > 0) {
						top_messageText = String.format("%s", troublecodes);
					}else{
						top_messageText = ("고장코드가 발견되지 않았습니다.");
					}
					break;
				default:
					top_messageText = ("차량과 연결된 상태에서 진단버튼을 눌러 고장진단을 시작하세요");
					break;
			}
			if(_summaryView != null) {
				_summaryView.setText(top_messageText);
			}

			if(_iconView != null && _unitAreaJSON.has("parttype")){
				_iconView.setImageResource(getImageID(_unitAreaJSON.optString("parttype")));
			}

			if(_dateView != null){
				// A nonzero resultValue is only possible when _diagResult is non-null, so the
				// optString call here has an object to read.
				_dateView.setText(String.format("%s", resultValue == 0 ? "진단기록 없음" : _diagResult.optString("diagdate")));
			}

			if(_summaryView != null) {
				if (troubleCodeCount > 0) {
					_summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_red));
				} else {
					_summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
				}
			}

			// view 전체에 링크를 걸어 둘때만 유효한 부분(ExViewOnClickListener 전용)
			if(troubleCodeCount > 0) {
				// The listener carries the part's qaddr and its whole item, which onClick reads
				// back with getParam and getParam2.
				_view.setOnClickListener(new ExViewOnClickListener2<String, JSONObject>(_unitAreaJSON.optString("qaddr"), _unitAreaJSON) {
					@Override
					public void onClick(View view) {
						String _qaddr = getParam();
						JSONObject _partItem = getParam2();
						String _parts_title = _partItem.optString("partname");
						JSONObject _partParams = _partItem.optJSONObject("params");

						Intent _clickIntent;
						_clickIntent = new Intent(getContext(), ScrFragContainerActivity.class);
						// The extra is a JSON string that names the detail layout, title and
						// fragment class; nested params hold the part's address, type, name,
						// params, "ra", and its result, or an empty object.
						try {
							// parameter : qaddr/qtype/partname/
							_clickIntent.putExtra("params", new JSONObject()
									.put("layoutID", R.layout.scrmgmt_diag2_dtc).put("title", _parts_title).put("fragmentname","com.miletec.carcloud.fp.ScrFragMgmtDiagDTC").put("params",
											new JSONObject()
													.put("qaddr" , _qaddr).put("qtype" , _partItem.optString("qtype")).put("partname", _parts_title).put("params", _partParams)
													.put("ra", _partParams!=null ? _partParams.optString("ra", null):null)
													.put("diagResultData", _partItem.has("diagresult") ? _partItem.optJSONObject("diagresult"):new JSONObject())
									).toString());
							// startActivity sits inside the try, so a JSONException while building
							// the extra skips the launch.
							startActivity(_clickIntent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// Row views are recycled, so a row reused from a part with codes would otherwise
				// keep that part's listener.
				_view.setOnClickListener(null);
			}
		}
	}

	/**
	 * Swaps the whole item list on the owner handler, so the adapter's backing list changes only
	 * on that thread.
	 */
	private void postLoadedItems(final List<JSONObject> _loadedItems) {
		getOwnerHandler().post(new Runnable() {
			@Override
			public void run() {
				_items.clear();
				_items.addAll(_loadedItems);
			}
		});
	}

	/**
	 * Maps "engine", "transmission" and "tire" to their icons and any other value to the generic
	 * icon; the argument must be non-null.
	 */
	public static int getImageID(String _iconRefID)
	{
		return _iconRefID.equals("engine") ? R.drawable.icon_d_ems : _iconRefID.equals("transmission") ? R.drawable.icon_d_tcu :  _iconRefID.equals("tire") ?  R.drawable.icon_d_tire : R.drawable.icon_d_etc;
	}

	@Override
	public void onResumeWithIServiceInterface(ICruzplusService czService, boolean isAvaliable) {
		super.onResumeWithIServiceInterface(czService, isAvaliable);
        // The device name and version are read only when the service is available, but the load is
        // posted either way; a service failure then ends in the task's error summary.
        if(isAvaliable) {
            try {
                _devName = czService.getSyncedServerProperty("vehicle", "devname");
                _dver = czService.getSyncedServerProperty("vehicle", "dver");
            }catch (Exception e) {}
        }
		// 최종 진단기록 업데이트 한다
		_supportHandler.post(_task_loadContents);
	}
}
