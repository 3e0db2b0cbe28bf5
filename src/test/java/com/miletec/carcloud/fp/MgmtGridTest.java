package com.miletec.carcloud.fp;

import android.content.Intent;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import java.time.LocalDateTime;

import static org.junit.Assert.assertTrue;

/** Job 58: the management grid of the old main screen opens its screens with the user's car. */
public class MgmtGridTest extends TripPhoneTest {
	@Test
	public void gridOpensTheTripTimelineOfTheCar() throws Exception {
		carWithTrips(trip(LocalDateTime.now().withNano(0).minusHours(2), 20, 12000, 37.5126, 127.1024));
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMainActivity.class));
		phone.tap("btn2");
		assertTrue(phone.waitFor(() -> phone.find("긴급 출동") != null, 5000));
		phone.tap("주행 기록");
		waitForScreen(ScrMgmtDrivingList2Activity.class, 5000);
		see("서울특별시 송파구 올림픽로 300 (롯데월드타워)");
	}
}
