/*
 * Opens the map view in its "parking" menu mode after seeding the car's trips. It checks the
 * reverse-geocoded address of the last trip's end and the time parked since then. For a car with
 * no trips it checks the empty-state text instead.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import java.time.LocalDateTime;

import static org.junit.Assert.assertTrue;

/** The parking map shows where the car was parked last, with the address from reverse geocoding. */
public class ParkingMapTest extends TripPhoneTest {
	private void openParkingMap() throws Exception {
		logInToMainScreen();
		// The menu params select the parking mode of the shared map screen.
		phone.start(new Intent(phone.app, ScrMgmtGoogleMapViewActivity.class).putExtra("params", menuParams("parking").toString()));
	}

	@Test
	public void lastParkingSpotIsShownWithItsAddress() throws Exception {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		// The later trip starts 2 h ago and lasts 20 min, so the car has stood 1 h 40 min at its
		// end point.
		carWithTrips(trip(now.minusHours(5), 20, 9000, 37.5665, 126.978), trip(now.minusHours(2), 20, 12000, 37.5126, 127.1024));
		openParkingMap();
		assertTrue(phone.describe(), phone.waitFor(() -> "서울특별시 송파구 올림픽로 300 (롯데월드타워)".equals(text("textview_address")), 10000));
		assertTrue(phone.describe(), text("textview_parkingtime").startsWith("1시간 40분"));
	}

	@Test
	public void carNeverDrivenHasNoParkingSpot() throws Exception {
		// No trips at all, so there is no last parking spot.
		carWithTrips();
		openParkingMap();
		assertTrue(phone.describe(), phone.waitFor(() -> "주행 기록이 없습니다.".equals(text("textview_address")), 10000));
	}
}
