package com.miletec.carcloud.ui;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history calendar shows a day's trips and their paths; a trip opens in the day viewer with its path and charts. */
public class HistoryTest extends TripPhoneTest {
	private void openDay(int daysAgo) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysAgo);
		if (phone.find(day.get(Calendar.YEAR) + "년 " + (day.get(Calendar.MONTH) + 1) + "월") == null) phone.tap("calview/<");
		phone.tap("calview/" + day.get(Calendar.DAY_OF_MONTH));
	}

	private boolean shows(String dist) {
		try {
			return dist.equals(text("txt_dis")) && onMap("mapfrag", "mPolylines").size() == 1;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void daysShowTheirTripsAndATripOpensWithItsDrivingData() throws Exception {
		userWithVehicle();
		String older = putTripOnServer(3, 15000);
		putTripOnServer(1, 42000);
		logInToMainScreen();
		phone.tap("nav_newmain_history");
		openDay(1);
		// the last trip's path from the local store (its points came with the first sync)
		assertTrue(phone.describe(), phone.waitFor(() -> shows("42.0 ㎞"), 10000));
		openDay(3);
		// the older trip's path from the server (A10)
		assertTrue(phone.describe(), phone.waitFor(() -> shows("15.0 ㎞"), 10000));
		assertEquals(0, count("select 1 from drivingdata where tsid='" + older + "'"));

		phone.tap("txt_dis");
		waitForScreen(ScrDayTripViewerActivity.class, 5000);
		// its driving points from the record cloud (E1) into the speed chart and the store
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("chart") instanceof LineChart
				&& ((LineChart) phone.find("chart")).getData().getEntryCount() == 21, 10000));
		assertEquals(21, count("select 1 from drivingdata where tsid='" + older + "'"));
	}
}
