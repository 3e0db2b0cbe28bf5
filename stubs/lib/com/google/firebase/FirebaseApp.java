/*
 * Stand-in for Firebase (firebase-common) FirebaseApp (Google's servers can't be reached here;
 * the real artifact is not used): the default app of the process, which keeps the application
 * context for FirebaseMessaging.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp sDefault;

	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context;
	}

	/** Makes the default app on the first call and returns it on every call. */
	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sDefault == null) sDefault = new FirebaseApp(context.getApplicationContext());
		return sDefault;
	}

	/** @throws IllegalStateException before initializeApp */
	public static synchronized FirebaseApp getInstance() {
		if (sDefault == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
					+ "Make sure to call FirebaseApp.initializeApp(Context) first.");
		}
		return sDefault;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
