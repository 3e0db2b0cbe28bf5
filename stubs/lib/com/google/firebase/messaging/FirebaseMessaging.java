/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging) FirebaseMessaging (Google's push
 * servers can't be reached here; the real artifact is not used): getToken completes a real
 * play-services Task with this installation's token. The token is made once, from random bytes,
 * and kept in the app's SharedPreferences; when it is made, the app's FirebaseMessagingService
 * (the service answering com.google.firebase.MESSAGING_EVENT) is started with it, so that its
 * onNewToken runs, as with the real service.
 */
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessaging {

	static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	static final String EXTRA_TOKEN = "token";
	private static final String PREFS = "com.google.firebase.messaging";
	private static final String KEY_TOKEN = "token";

	private static FirebaseMessaging sInstance;

	private final Context mContext;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	private FirebaseMessaging(Context context) {
		mContext = context;
	}

	/** @throws IllegalStateException before FirebaseApp.initializeApp */
	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) sInstance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
		return sInstance;
	}

	public Task<String> getToken() {
		final TaskCompletionSource<String> source = new TaskCompletionSource<>();
		mExecutor.execute(() -> {
			try {
				source.setResult(token());
			} catch (Exception e) {
				source.setException(e);
			}
		});
		return source.getTask();
	}

	/** Runs on the executor only, so the token is made at most once. */
	private String token() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token != null) return token;
		byte[] bytes = new byte[96];
		new SecureRandom().nextBytes(bytes);
		token = Base64.encodeToString(bytes, 0, 16, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(bytes, 16, 80, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		prefs.edit().putString(KEY_TOKEN, token).commit();
		deliverNewToken(token);
		return token;
	}

	private void deliverNewToken(String token) {
		Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(mContext.getPackageName());
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(query, 0);
		if (services == null || services.isEmpty()) return;
		Intent intent = new Intent(ACTION_NEW_TOKEN)
				.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name))
				.putExtra(EXTRA_TOKEN, token);
		// Started from the main thread, as a broadcast from the push channel would be.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				mContext.startService(intent);
			} catch (IllegalStateException e) {
				// An app in the background may not start services: onNewToken is then not called.
				Log.w("FirebaseMessaging", "new token not delivered to the service: " + e);
			}
		});
	}
}
