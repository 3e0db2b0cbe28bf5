/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging) FirebaseMessagingService (Google's
 * push servers can't be reached here; the real artifact is not used): a started service that
 * takes each push as the Intent it is started with. An intent from FirebaseMessaging with a new
 * token goes to onNewToken; one whose "message_type" is "deleted_messages" to onDeletedMessages;
 * any other is made into a RemoteMessage from its extras and goes to onMessageReceived. Each runs
 * on the service's worker thread, one after another, and the service stops itself when the work of
 * its last start is done.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

	private ExecutorService mExecutor;

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onDeletedMessages() {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (mExecutor == null) mExecutor = Executors.newSingleThreadExecutor();
		mExecutor.execute(() -> {
			try {
				handle(intent);
			} finally {
				new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
			}
		});
		return START_NOT_STICKY;
	}

	private void handle(Intent intent) {
		if (intent == null) return;
		if (FirebaseMessaging.ACTION_NEW_TOKEN.equals(intent.getAction())) {
			onNewToken(intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN));
			return;
		}
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		if ("deleted_messages".equals(extras.getString("message_type"))) {
			onDeletedMessages();
			return;
		}
		onMessageReceived(new RemoteMessage(extras));
	}

	@Override
	public void onDestroy() {
		if (mExecutor != null) mExecutor.shutdown();
		super.onDestroy();
	}
}
