/*
 * Checks the gate screens a login passes through when the phone lacks permissions, notification
 * access or a battery-optimisation exemption. Each test sets that state on the Robolectric shadows
 * before logging in through the app, then answers the system's prompt with phone.answer. The
 * permission paths must end on the first-sync screen; the notification path runs through the
 * battery gate to the make-ready screen.
 */
package com.miletec.carcloud.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import com.miletec.carcloud.host.PhoneTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's permission, notification and battery-optimisation gates. */
public class PermissionGatesTest extends PhoneTest {
	@Test
	public void grantingMandatoryPermissionsReturnsToTheLauncher() throws Exception {
		signUp(USER, PASSWD, "김철수", TEL);
		// With these two denied, the launcher stops at the mandatory-permissions screen instead of
		// going on.
		shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
		logInThroughApp(USER, PASSWD);
		waitForScreen(ScrCheckMandatoryPermissionsActivity.class, 30000);
		phone.tap("btn_permission_start");
		// Granting the request lets the launcher carry on to the first sync.
		phone.answer(true);
		waitForScreen(ScrDSyncFirstActivity.class, 20000);
	}

	@Test
	public void deniedPermissionsAreGrantedInAppSettings() throws Exception {
		signUp(USER, PASSWD, "김철수", TEL);
		shadowOf(phone.app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		logInThroughApp(USER, PASSWD);
		waitForScreen(ScrCheckMandatoryPermissionsActivity.class, 30000);
		phone.tap("btn_permission_start");
		// Refusing makes the app offer to send the user to settings instead.
		phone.answer(false);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("직접 설정 요청") != null, 5000));
		phone.tap("설정");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.lastExternal().getAction());
		// Answering true on return from app settings counts as granting.
		phone.answer(true);
		waitForScreen(ScrDSyncFirstActivity.class, 20000);
	}

	@Test
	public void notificationThenBatteryGateLeadToTheFirstSync() throws Exception {
		userWithVehicle();
		// Notifications off and no battery exemption make both gates show, notifications first.
		shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		shadowOf((PowerManager) phone.app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(phone.app.getPackageName(), false);
		logInThroughApp(USER, PASSWD);
		waitForScreen(ScrCheckNotificationPermissionsActivity.class, 30000);
		phone.tap("btn_yes");
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, phone.lastExternal().getAction());
		phone.answer(true);
		waitForScreen(ScrCheckOptionalPermissionsActivity.class, 20000);
		phone.tap("btn_yes");
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, phone.lastExternal().getAction());
		// The exemption request must name the app's own package as a package: URI.
		assertEquals("package:" + phone.app.getPackageName(), phone.lastExternal().getDataString());
		phone.answer(true);
		waitForScreen(ScrMakeReadyActivity.class, 20000);
	}
}
