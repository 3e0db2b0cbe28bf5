/*
 * Static home card that shows a title and, when tapped, opens a configuration activity looked up
 * by class name.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;

import org.json.JSONObject;

public class ScrFragHomeCardNoDev extends ScrFragHomeCommon {
	private View 	_contentsView;
	private TextView _textview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this._contentsView = inflater.inflate(R.layout.homefrag_nodev, container, false);
		this._textview = (TextView)this._contentsView.findViewById(R.id.textview);

		final TextView title = (TextView)this._contentsView.findViewById(R.id.textview_title);
		if(title != null) {
			if(this.getCreatingParams().has("title")) {
				title.setText(this.getCreatingParams().optString("title"));
			}
		}
		
		this._contentsView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        try{
		        	// The class is resolved at run time; if it cannot be found, the exception is
		        	// printed and nothing opens.
		        	Intent intent = new Intent(ScrFragHomeCardNoDev.this.getActivity(), Class.forName("com.miletec.carcloud.fp.ScrConfigRegAudioBTVehiclePreActivity"));
		        	startActivity(intent);
	        	}catch( Exception ex )
	        	{
	        		ex.printStackTrace();
	        	}
			}	        
		});

		return this._contentsView;
	}
	


	// 본 카드는 별도 Conent Renewable 하지 않으므로 본 카드 고유의 valute 카드의 onUpdateContents() 구현을 Override 한다.
	// Override 하지 않으면 컨텐츠 로딩 관련 Carcore 표준 처리 시나리오를 따른다.
	@Override
	public void onUpdateContents(JSONObject contents) {
		// Only acts when the base class reports that the card renders its own data; a
		// NullPointerException, for example from a missing support handler, is swallowed.
		if ( super.isDataRenderingBySelf() ) {
			try {
				onUpdateContentsBySelf();
			} catch(NullPointerException ex ) {
			}
		}
	}

	public void onUpdateContentsBySelf() {
		getActivitySupportHandler().post (new Runnable() {
			@Override
			public void run() {
				_refreshContents();
			}
		});
	}

	/**
	 * Reads the vehicle uid on the support handler and discards it; any failure, including a null
	 * service, is printed.
	 */
	void _refreshContents()
	{
		try {
			getIService().getCfgIntProperty("@vehicleuid");
		} catch ( Exception e) {
			e.printStackTrace();
		}
		
	}
}
