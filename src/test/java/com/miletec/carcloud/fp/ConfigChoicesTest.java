/*
 * Drives the language, country, time-zone and background-notification settings screens the way a
 * user would, through choose() and pick(). It then reads back what the bound service stored under
 * its config keys, and checks what follows each change: the app coming back on the login or main
 * screen, the linked dongle's clock, a stored trip's start date, and the service's foreground
 * notification. Tests that change the time zone call TimeZone.setDefault(null) in finally. This
 * returns the JVM default to the system zone, so the zone in force after the choice does not carry
 * into later tests.
 */
package com.miletec.carcloud.fp;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.serv.CarCloudServiceTask;
import com.miletec.carcloud.ui.ScrNewLoginActivity;
import com.miletec.carcloud.ui.ScrNewMainActivity;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Language, country and timezone, and the background notification switch. */
public class ConfigChoicesTest extends PhoneTest {
	/** Opens the screen, taps its row and picks a choice, as the user does. */
	private void choose(Class<?> screen, String row, String choice) {
		phone.start(new Intent(phone.app, screen));
		pick(row, choice);
	}

	/** Taps the row and the choice; returns once the chooser has closed (300 ms after the tap) and the choice is applied. */
	private void pick(String row, String choice) {
		phone.tap(row);
		// The chooser is captured before the choice is tapped, so the wait below watches this same
		// dialog close rather than whatever dialog is latest after the tap.
		Dialog chooser = ShadowDialog.getLatestDialog();
		phone.tap(choice);
		assertTrue(phone.describe(), phone.waitFor(() -> !chooser.isShowing(), 5000));
	}

	@Test
	public void languageAndTimezoneAreStoredAndTheAppRestarts() throws Exception {
		// The service proxy is what reads the stored settings back, independent of what the screen
		// shows.
		ICruzplusService serv = bindService();
		choose(ScrConfigLanguageActivity.class, "언어", "English");
		// A confirmation dialog comes first, and nothing is stored until it is accepted.
		assertTrue(phone.find("어플리케이션 사용 언어를 변경합니다.계속하시겠습니까?") != null);
		phone.tap("Ok");
		assertEquals("en", serv.getCfgStringProperty("lang"));
		// Reaching the login screen within 15 s shows that the app restarted itself after the
		// change.
		waitForScreen(ScrNewLoginActivity.class, 15000);
		// the restarted app applies the stored language (its screens' resource texts) and time zone
		phone.start(new Intent(phone.app, ScrConfigLanguageActivity.class));
		// The English title proves that the restarted app took the stored language.
		assertNotNull(phone.describe(), phone.find("Language"));

		try {
			// The row is now found by its English title, since the language change above still
			// holds.
			choose(ScrConfigTimezoneActivity.class, "Time zone", "Tokyo");
			phone.tap("Ok");
			assertEquals("Asia/Tokyo", serv.getCfgStringProperty("timezone"));
			waitForScreen(ScrNewLoginActivity.class, 15000);
			phone.start(new Intent(phone.app, ScrConfigTimezoneActivity.class));
			assertNotNull(phone.describe(), phone.find("Asia/Tokyo"));
		} finally {
			// The reset runs even when an assertion fails, so the chosen zone never leaks into
			// other tests.
			TimeZone.setDefault(null);
		}
	}

	@Test
	public void aDriveAfterTheTimezoneChangeIsStoredInTheChosenZone() throws Exception {
		EmulatedDongle dongle = linkedOnMainScreen();
		try {
			choose(ScrConfigTimezoneActivity.class, "시간대", "Tokyo");
			phone.tap("Ok");
			// This time the app comes back on the main screen, as the user is logged in and
			// linked.
			waitForScreen(ScrNewMainActivity.class, 30000);
			// the service, still linked, sets the dongle's clock (seconds since 2000-01-01 local) to Tokyo's
			SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			long base = tokyo.parse("2000-01-01 00:00:00").getTime();
			assertTrue(phone.waitFor(() -> {
				try {
					// base is midnight at the start of 2000 in Tokyo, in UTC milliseconds. A
					// dongle clock of N seconds maps to base + N*1000, and this must land within
					// 60 s of the real time, otherwise the clock was set in another zone.
					return Math.abs(base + dongle.state().getLong("clock") * 1000 - System.currentTimeMillis()) < 60000;
				} catch (JSONException e) {
					return false;
				}
			}, 10000));
			// The time is taken before the dongle starts, so the trip's recorded start cannot come
			// earlier.
			long start = System.currentTimeMillis();
			dongle.start();
			assertTrue(phone.waitFor(() -> count("select 1 from tripdata") == 1, 10000));
			String startdate = CarCloudAppSupporter.runSQLQuerySingle(serv, "select startdate from tripdata", null).getString("startdate");
			// Both sides are whole minutes, and the delta of 1 allows a trip whose start crosses a
			// minute boundary, e.g. 10:00:59.9 against a stored 10:01:00.
			assertEquals(start / 60000, tokyo.parse(startdate).getTime() / 60000, 1);
		} finally {
			TimeZone.setDefault(null);
		}
	}

	@Test
	public void cancelledCountryChangeKeepsTheSetting() throws Exception {
		ICruzplusService serv = bindService();
		choose(ScrConfigCountryActivity.class, "국가", "日本");
		assertTrue(phone.find("국가를 변경하시겠습니까?") != null);
		phone.tap("Cancel");
		// Null shows that cancelling stored no country at all.
		assertNull(serv.getCfgStringProperty("country"));
		// Cancelling also leaves the user on the country screen.
		assertTrue(phone.current() instanceof ScrConfigCountryActivity);
	}

	@Test
	public void backgroundNotificationSwitchShowsTheWaitingNotification() throws Exception {
		ICruzplusService serv = bindService();
		choose(ScrConfigPerformanceActivity.class, "백그라운드 노티피케이션 표시", "켬");
		assertEquals(1, serv.getCfgIntProperty("bgalarmon"));
		// The shadow gives access to the notification the service last put in the foreground.
		ShadowService service = shadowOf(phone.getService(CarCloudServiceTask.class));
		Notification n = service.getLastForegroundNotification();
		// The text is read as the first of the notification's text lines.
		assertEquals("차량의 연결을 대기하고 있습니다.", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

		// The same screen is still open, so only the row and choice are tapped again.
		pick("백그라운드 노티피케이션 표시", "끔");
		assertEquals(0, serv.getCfgIntProperty("bgalarmon"));
		// Switching off both stores 0 and takes the service out of the foreground.
		assertTrue(service.isForegroundStopped());
	}
}
