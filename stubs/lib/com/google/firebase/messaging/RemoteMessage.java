/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging) RemoteMessage (Google's push servers
 * can't be reached here; the real artifact is not used): a push message made from the extras of
 * the intent that starts the FirebaseMessagingService. Every extra is a data entry, except the
 * notification part ("gcm.notification.title" and "gcm.notification.body"), which a data message
 * does not have, and FCM's reserved keys ("from", "collapse_key", "message_type", "google.*").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private static final String NOTIFICATION_PREFIX = "gcm.notification.";

	private final Map<String, String> mData = new HashMap<>();
	private final Notification mNotification;

	RemoteMessage(Bundle extras) {
		String title = null, body = null;
		boolean notification = false;
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (key.startsWith(NOTIFICATION_PREFIX)) {
				notification = true;
				if (key.equals(NOTIFICATION_PREFIX + "title")) title = String.valueOf(value);
				if (key.equals(NOTIFICATION_PREFIX + "body")) body = String.valueOf(value);
			} else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
					&& !key.equals("collapse_key") && !key.equals("message_type") && value != null) {
				mData.put(key, String.valueOf(value));
			}
		}
		mNotification = notification ? new Notification(title, body) : null;
	}

	public Map<String, String> getData() {
		return mData;
	}

	/** null for a data message. */
	public Notification getNotification() {
		return mNotification;
	}

	public static class Notification {

		private final String mTitle;
		private final String mBody;

		Notification(String title, String body) {
			mTitle = title;
			mBody = body;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getBody() {
			return mBody;
		}
	}
}
