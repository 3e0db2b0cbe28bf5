/*
 * Home card that shows only a title: it inflates its layout once and sets the title text from the
 * "title" creating param when present.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.carcloud.home.R;

public class ScrFragHomeCardNoName extends ScrFragHomeCommon {	
	
	private View 	_contentsView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is reused across calls, so the title is simply set again.
		if ( this._contentsView == null) {
			this._contentsView = inflater.inflate(R.layout.homefrag_noname, container, false);
		}
		
		final TextView title = (TextView)this._contentsView.findViewById(R.id.textview_title);
		if(title != null) {
			if(this.getCreatingParams().has("title")) {
				title.setText(this.getCreatingParams().optString("title"));
			}
		}

		return this._contentsView;
	}		

}
