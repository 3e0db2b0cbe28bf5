/*
 * Tests the messaging service by starting it directly with messaging-event intents and reading the
 * posted notifications from Robolectric's shadow NotificationManager. A notice message carries a
 * URL-encoded title and text. The tests check that both are decoded, that a title which is not
 * valid encoding is replaced by a fixed placeholder while a bad text leaves a good title alone,
 * and that the notification's full-screen intent leads to the login screen. A new-token message is
 * checked by reading the token back from the server's accounts row.
 */
package com.miletec.carcloud.noti;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.ui.ScrNewLoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes through the messaging service: a notification that opens the app (a badly escaped one with the placeholder), a new token (remote commands: RemoteMaintenanceTest). */
public class PushTest extends PhoneTest {
	/** Hands a message to the app's messaging service, as the push channel does. */
	private void push(Intent intent) {
		// setClass sends the intent straight to the service, so the action never has to be
		// resolved. idle() gives the phone a turn before the caller starts checking.
		phone.app.startService(intent.setClass(phone.app, SmartFirebaseMessagingService.class));
		phone.idle();
	}

	/**
	 * Arguments come in key, value pairs and every extra is a string: message("a", "1", "b", "2")
	 * puts a=1 and b=2. An odd count throws at keysAndValues[k + 1].
	 */
	private static Intent message(String... keysAndValues) {
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
		for (int k = 0; k < keysAndValues.length; k += 2) i.putExtra(keysAndValues[k], keysAndValues[k + 1]);
		return i;
	}

	@Test
	public void dataMessageShowsNotificationThatOpensTheApp() throws Exception {
		// Both fields are URL-encoded as UTF-8, so each Korean character travels as %XX escapes
		// that the app must decode back to the asserted text.
		push(message("msgtype", "notice", "title", URLEncoder.encode("점검 안내", "UTF-8"), "text", URLEncoder.encode("오늘 밤 2시에 점검합니다", "UTF-8")));
		ShadowNotificationManager nm = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(phone.waitFor(() -> nm.size() == 1, 5000));
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("점검 안내", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("오늘 밤 2시에 점검합니다", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the full-screen PendingIntent stands in for the user opening the notification;
		// the login screen then has 15 seconds to appear.
		n.fullScreenIntent.send();
		waitForScreen(ScrNewLoginActivity.class, 15000);
	}

	@Test
	public void badlyEscapedMessageShowsThePlaceholder() {
		// The bare "% " in the title is not a valid percent escape, so the title cannot be decoded
		// and the placeholder is expected in its place.
		push(message("msgtype", "notice", "title", "50% 할인", "text", "오늘만"));
		ShadowNotificationManager nm = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(phone.waitFor(() -> nm.size() == 1, 5000));
		assertEquals("bad encoded text", nm.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void badlyEscapedTextKeepsTheTitle() throws Exception {
		// Only the text is badly escaped here, so this checks that the title is decoded on its own
		// and survives the failure.
		push(message("msgtype", "notice", "title", URLEncoder.encode("점검 안내", "UTF-8"), "text", "50% 할인"));
		ShadowNotificationManager nm = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(phone.waitFor(() -> nm.size() == 1, 5000));
		assertEquals("점검 안내", nm.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void newTokenIsSentToTheServer() throws Exception {
		// The token is read back from the first accounts row, so a logged-in account has to exist
		// before the push.
		logInToDeviceSetup();
		push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-after-refresh"));
		assertTrue(phone.waitFor(() -> "token-after-refresh".equals(pushToken()), 10000));
	}

	/**
	 * Reads push_token from the first accounts row; optString gives an empty string while the
	 * field is absent, so the wait simply keeps polling. Checked exceptions are rethrown unchecked
	 * so the method can be called inside the waitFor lambda.
	 */
	private String pushToken() {
		try {
			return serverRows("accounts").getJSONObject(0).optString("push_token");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
