package com.miletec.carcloud.fp;

import com.miletec.carcloud.R;
import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The real-time dashboard shows the live data the service broadcasts while the car drives. */
public class RealtimeTest extends TripPhoneTest {
	@Test
	public void gaugesFollowTheDrivingCar() throws Exception {
		carWithTrips();
		logInToMainScreen();
		openFragment(ScrFragMgmtRealtime.class, R.layout.scrmgmt_realtime);
		dongle.start();
		dongle.tick();
		dongle.tick();
		dongle.tick();
		assertTrue(phone.describe(), phone.waitFor(() -> "80".equals(text("textview_speed")) && "2030".equals(text("textview_rpm")), 20000));
	}
}
