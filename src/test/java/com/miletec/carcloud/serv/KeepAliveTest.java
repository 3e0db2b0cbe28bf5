/*
 * Checks that the service comes back and keeps its foreground notice only while there is something
 * to show. carSetUp() stores a vehicle whose dongle is in range. The first two tests then shut the
 * phone down and check a restart: one by a boot broadcast to a new Phone, the other by firing the
 * alarm left behind. notice() reads the service's last foreground notification; null means there
 * is no notice or no running service.
 */
package com.miletec.carcloud.serv;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.miletec.carcloud.host.Phone;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service comes back after a boot or after being killed, links the car and keeps a foreground notice until the link ends with no retry. */
public class KeepAliveTest extends PhoneTest {

	/** A phone whose user set up the car earlier: its vehicle is stored in the service. */
	private void carSetUp() throws Exception {
		// The same address is also the vehicle's devaddr below.
		EmulatedDongle.putInRange("cruzplus-3000", DONGLE_MAC, 105);
		ICruzplusService serv = bindService();
		serv.setSyncedServerProperties("vehicle", new JSONObject().put("vehicleid", "101").put("vehiclename", "아반떼 AD")
				.put("devaddr", DONGLE_MAC).put("accessid", "*0000").put("devtype", "cruzplus").toString());
		serv.requestService(10, null);
	}

	@Test
	public void bootStartsTheServiceWhichLinksTheCarUnderAForegroundNotice() throws Exception {
		carSetUp();
		phone.shutdown();
		phone = new Phone();
		// The new Phone gets no stored vehicle from this test. For its notice title to start with
		// the vehicle name, what the first phone stored has to survive the shutdown.
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// String.valueOf turns a missing summary into "null", so the wait keeps polling instead of
		// throwing.
		assertTrue(phone.waitFor(() -> notice() != null && "연결됨".equals(String.valueOf(notice().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))), 20000));
		assertTrue(notice().extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString().startsWith("아반떼 AD"));
		// After a boot start, startcmd reads config; the alarm restart below expects the same
		// value.
		assertEquals("config", phone.getService(CarCloudServiceTask.class)._staProp.optString("startcmd"));
		// started as a foreground service, the restarter went to the foreground
		assertNotNull(shadowOf(phone.getService(CarCloudRestartService.class)).getLastForegroundNotification());
	}

	@Test
	public void aKilledServiceIsRestartedByItsAlarm() throws Exception {
		carSetUp();
		phone.shutdown();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
		// The shutdown has to leave a restart alarm; it repeats every 10000 ms.
		ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
		assertEquals(10000, restart.getIntervalMs());
		// Firing the alarm sends its PendingIntent; after idle() the service must exist again and
		// no alarm may be left.
		alarms.fireAlarm(restart);
		phone.idle();
		CarCloudServiceTask task = phone.getService(CarCloudServiceTask.class);
		assertEquals("config", task._staProp.optString("startcmd"));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void theConnectedNoticeGoesWhenTheLinkIsEnded() throws Exception {
		carSetUp();
		serv.requestService(1, null);
		assertTrue(phone.waitFor(() -> notice() != null && "연결됨".equals(String.valueOf(notice().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))), 20000));
		serv.requestService(2, null); // as a logout does
		// Both have to hold within 5 s: the dongle is unlinked and the notice is gone.
		assertTrue(phone.waitFor(() -> !dongleLinked() && notice() == null, 5000));
	}

	@Test
	public void theWaitingNoticeGoesWhenTheServiceStopsTrying() throws Exception {
		ICruzplusService serv = bindService();
		// No dongle was put in range at this address, so the single try cannot link.
		serv.setSyncedServerProperties("vehicle", new JSONObject().put("vehicleid", "101").put("devaddr", "00:13:EF:09:09:09")
				.put("accessid", "*0000").put("devtype", "cruzplus").toString());
		serv.setCfgIntProperty("cfg.autoconnect", 0);
		serv.setCfgIntProperty("bgalarmon", 1);
		serv.requestService(1, null);
		// status is the live status object, so each poll sees the service's current values.
		// comm.addr shows that a try was made. optInt's default of 1 keeps a missing comm.state
		// from counting as ready.
		JSONObject status = phone.getService(CarCloudServiceTask.class)._staProp;
		// tried once, then back to ready
		assertTrue(phone.waitFor(() -> status.has("comm.addr") && status.optInt("comm.state", 1) == 0 && notice() == null, 5000));
	}

	private Notification notice() {
		CarCloudServiceTask task = phone.getService(CarCloudServiceTask.class);
		// Null when the service is not running, as after a shutdown; otherwise the last foreground
		// notification the shadow recorded.
		return task == null ? null : shadowOf(task).getLastForegroundNotification();
	}
}
