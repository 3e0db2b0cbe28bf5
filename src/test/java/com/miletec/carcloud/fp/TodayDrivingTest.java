/*
 * Opens the map view in its "today" menu mode and checks the summed distance and time, each trip's
 * distance, fuel and efficiency line, and that the map above the list has height. A "date" param
 * selects an older day, whose trip is read from the record cloud. Trips are seeded so that only
 * the wanted day's trips count.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Today's driving lists the day's trips; a day before last month is read from the record cloud. */
public class TodayDrivingTest extends TripPhoneTest {
	@Test
	public void todaysTripsAreListed() throws Exception {
		LocalDateTime start = LocalDateTime.now().withNano(0).minusMinutes(40);
		// Just after midnight, 40 minutes back would land yesterday, so the trips start at
		// midnight to keep both on today.
		if (start.toLocalDate().isBefore(LocalDate.now())) start = LocalDate.now().atStartOfDay();
		carWithTrips(trip(start, 10, 5000, 37.5665, 126.978), trip(start.plusMinutes(15), 12, 7500, 37.5126, 127.1024),
				trip(start.minusDays(1), 30, 20000, 37.5665, 126.978));
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMgmtGoogleMapViewActivity.class).putExtra("params", menuParams("today").toString()));
		// 5.0 km plus 7.5 km gives 12.5 km for the day.
		see("12.5㎞");
		// 10 minutes plus 12 minutes gives 22 minutes for the day.
		assertNotNull(phone.find("22분"));
		// 0.40 L for 5.0 km is 12.5 km/L.
		assertNotNull(phone.find("5.0km  /  0.40L  /  12.5km/L"));
		assertNotNull(phone.find("7.5km  /  0.60L  /  12.5km/L"));
		assertTrue(phone.find("mapfrag").getHeight() > 0); // the map above the list shows too
	}

	@Test
	public void dayBeforeLastMonthIsReadFromTheRecordCloud() throws Exception {
		// 75 days back at 09:00 lies before last month. Yesterday's trip gives the car a recent
		// record as well.
		LocalDateTime old = LocalDate.now().minusDays(75).atTime(9, 0);
		carWithTrips(trip(old, 30, 21000, 37.5665, 126.978), trip(LocalDateTime.now().withNano(0).minusDays(1), 30, 20000, 37.5665, 126.978));
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMgmtGoogleMapViewActivity.class)
				.putExtra("params", menuParams("today").put("date", old.toLocalDate().toString()).toString()));
		see("21.0km  /  1.68L  /  12.5km/L");
		// A 30-minute trip from 09:00 ends at 09:30.
		assertNotNull(phone.find("09:00 ~ 09:30 (30분간)"));
	}
}
