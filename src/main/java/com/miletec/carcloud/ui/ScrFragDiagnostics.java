/*
 * Shows the diagnostics entry screen: a vehicle image plus buttons to open diagnosis results and
 * to start a diagnosis. The vehicle id and vpcode are read from the remote service on the first
 * successful resume and used to draw the image. If the view is recreated after that, onCreateView
 * redraws the image from the cached values instead. Read-only mode, taken from the application at
 * creation, blocks starting a diagnosis and shows an alert instead, while the results screen stays
 * reachable.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

public class ScrFragDiagnostics extends CZCommonSingleScrFragment
		implements ReclickListener {

	private View _rootView;
	boolean  _readonlyMode;
	private String _vehicleid;
	private String _vpcode;
	private boolean _initDataLoaded;

	@Override
	public void onReclicked() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrNewMainHelper.updateStatusBarColor(getActivity(), R.color.color_background_primary);

		_initDataLoaded = false;
		// Read once per fragment instance, in onCreate; the value is not read again while this
		// instance lives.
		_readonlyMode = ((CZApplication)getActivity().getApplication()).isAppReadonlyMode();
	}

	@Override
	public void onDestroy() {
		_rootView = null;
		_vehicleid = _vpcode = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {
		View rootView = _rootView = inflater.inflate(R.layout.scr_newmain_frag_diagnostics, container, false /* do not attach */);
		AppHelper.attachDbgNameTag(getActivity(),rootView.findViewById(R.id.linearLayout), TAG.substring(TAG.lastIndexOf('.') + 1));

		ImageView img_car = (ImageView) _rootView.findViewById(R.id.image_car);
		// Before the first successful load the image is cleared; after it, the cached ids are
		// reused, so a recreated view shows the vehicle without another service call.
		if( _initDataLoaded == false ) {
			img_car.setImageDrawable(null);
		}else {
			ScrFragMyVehicleHelper
					.drawVehicleImages(getContext(), (ImageView) _rootView.findViewById(R.id.image_car), _vehicleid, _vpcode, 0.4);
		}

     	View v_result = rootView.findViewById(R.id.btn_show_diagresult);
     	// The results button may be absent from the layout; in that case it is simply left
     	// unwired.
     	if( v_result != null ) {
			v_result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ScrNewDiagResultActivity.class);
					startActivity(intent);
				}
			});
		}

     	View btn_diag = rootView.findViewById(R.id.btn_start_diag);
		btn_diag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!_readonlyMode) {
					Intent intent = new Intent(getActivity(), ScrRunDiagActivity.class);
					startActivity(intent);
				}else {
					AppHelper.showSafeAlertDialog(getActivity(),"알림", "읽기 모드에서는 진단 내역 조회만 가능합니다.");
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		if( _initDataLoaded == false ) {
			try {
				_vehicleid = iService.getSyncedServerStringProperty("vehicle", "vehicleid");
				_vpcode = iService.getSyncedServerStringProperty("vehicle", "vpcode");
				// Draws into the image view inside _rootView, so the view must already exist. If
				// any step throws, _initDataLoaded stays false and the next resume tries again.
				ScrFragMyVehicleHelper
						.drawVehicleImages(getContext(), (ImageView) _rootView.findViewById(R.id.image_car), _vehicleid, _vpcode, 0.4);
				_initDataLoaded = true;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
