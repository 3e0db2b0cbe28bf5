package com.miletec.carcloud.fp;

import android.widget.TextView;

import com.miletec.carcloud.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Job 54: the real-time dashboard shows the live data the service broadcasts while the car drives. */
public class RealtimeTest extends DrivenCarTest {
	private String text(String id) {
		TextView v = (TextView) phone.find(id);
		return v == null ? "" : v.getText().toString().trim();
	}

	@Test
	public void gaugesFollowTheDrivingCar() throws Exception {
		carWithTrips();
		logInToMainScreen();
		openFragment(ScrFragMgmtRealtime.class, R.layout.scrmgmt_realtime);
		dongle.start();
		dongle.tick();
		dongle.tick();
		dongle.tick();
		assertTrue(phone.describe(), phone.waitFor(() -> text("textview_speed").equals("80") && text("textview_rpm").equals("2030"), 20000));
	}
}
