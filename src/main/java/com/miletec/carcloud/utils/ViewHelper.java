/*
 * Finds a view nested inside another: the outer view is looked up by viewID from a View or an
 * Activity, then inViewID is searched for within it, and null is returned when the outer view is
 * absent.
 */
package com.miletec.carcloud.utils;

import android.app.Activity;
import android.view.View;

public class ViewHelper
{
	public static View findViewByID(View view, int viewID, int inViewID)
	{
		View curView = view.findViewById(viewID);
		if(curView == null)
			return null;
		
		// Searching only within curView restricts the match to children of that container when the
		// same id is used elsewhere.
		return curView.findViewById(inViewID); 
	}
	
	public static View findViewByID(Activity activity, int viewID, int inViewID)
	{
		View curView = activity.findViewById(viewID);
		if(curView == null)
			return null;
		
		return curView.findViewById(inViewID); 
	}	
}
