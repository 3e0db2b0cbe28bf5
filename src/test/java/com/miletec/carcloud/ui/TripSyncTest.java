/*
 * Checks that trips on the record cloud reach the phone's tables. A first login stores both
 * uploaded trips but the driving points of the newest one only. The reload screen restores a trip
 * this phone drove and uploaded after its local rows are deleted.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;

import com.miletec.carcloud.lib.CarCloudAppSupporter;

import org.junit.Test;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trips on the record cloud come down through the first sync and through the 60-day reload. */
public class TripSyncTest extends TripPhoneTest {
	@Test
	public void firstSyncBringsDownTheTripsAnotherPhoneUploaded() throws Exception {
		userWithVehicle();
		String older = putTripOnServer(3, 15000);
		String last = putTripOnServer(1, 42000);
		logInThroughApp(USER, PASSWD);
		waitForScreen(ScrMakeReadyActivity.class, 30000);
		waitForScreen(ScrNewMainActivity.class, 60000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("41,287") != null && phone.find("42.0") != null, 10000));
		assertEquals(2, count("select 1 from tripdata"));
		assertEquals(21, count("select 1 from drivingdata where tsid='" + last + "'"));
		// The older trip's points are not fetched by the first sync.
		assertEquals(0, count("select 1 from drivingdata where tsid='" + older + "'"));
	}

	@Test
	public void reloadBringsBackTheTripThisPhoneUploaded() throws Exception {
		EmulatedDongle dongle = userWithVehicle();
		logInToMainScreen();
		drive(dongle, 6);
		// Every trip and point must be marked synced, so the server holds them before the local
		// rows are deleted.
		assertTrue(phone.waitFor(() -> count("select 1 from tripdata where synced='n' union all select 1 from drivingdata where synced='n'") == 0, 20000));
		int points = count("select 1 from drivingdata");
		// Kept to find the same trip by distance after the reload.
		String dist = CarCloudAppSupporter.runSQLQuerySingle(serv, "select dist from tripdata", null).getString("dist");
		// the phone's store loses its records, as a log-out leaves it
		CarCloudAppSupporter.runSQLUpdate(serv, "delete from tripdata", new String[0]);
		CarCloudAppSupporter.runSQLUpdate(serv, "delete from drivingdata", new String[0]);

		phone.start(new Intent(phone.app, ScrDataReloadActivity.class));
		phone.tap("btnDownloadCtl");
		// "1/1" is the finished progress, and the idle prompt shows the download ended.
		assertTrue(phone.describe(), phone.waitFor(() -> "1/1".equals(text("pgbar_status")) && phone.find("클릭하면 다운로드를 시작합니다.") != null, 20000));
		assertEquals(1, count("select 1 from tripdata where running='n' and dist=" + dist));
		// The reload must bring back as many points as the drive stored.
		assertEquals(points, count("select 1 from drivingdata"));
	}
}
