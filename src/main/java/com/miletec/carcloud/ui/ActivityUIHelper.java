package com.miletec.carcloud.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.common.R;

/**
 * Static helpers for activities that use the common title bar layout.
 */
public class ActivityUIHelper {
	/**
	 * Set the title text of the activity's title bar
	 * 
	 * @param activity
	 * @param title
	 *            title text; line breaks are removed
	 */
	public static void setActivityTitle(Activity activity, String title) {
		// A missing title view makes this a no-op, but title must not be null because replace is
		// called on it.
		TextView textTitle = (TextView) activity.findViewById(R.id.textview_title);
		if( textTitle != null ){
			textTitle.setText( title.replace("\n", ""));
		}
	}
	
	/*
	 * In case Back button is behaved as Finish
	 * @param activity
	 * 	the target activity where the button is to be set as finish
	 * @param buttonId
	 * 	button resource id
	 */
	public static boolean activateBackButton( final Activity activity, int buttonId ){
		// Any failure, including a view that is not a LinearLayout, ends in false; true only once
		// the finish listener is set.
		try {
			LinearLayout ll = (LinearLayout ) activity.findViewById(buttonId);
			if( ll != null ) {
				ll.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// close the activity
						activity.finish();					
					}
				});
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
}
