package com.miletec.carcloud.utils;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIDGenerator {

	/**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     * 
     * @return a generated ID value
     */
    public static int generateViewId() {
	    // Delegates to the platform generator, which is available from API level 17.
	    return View.generateViewId();
    }
    
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
}
