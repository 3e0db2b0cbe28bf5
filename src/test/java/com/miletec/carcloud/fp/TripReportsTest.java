package com.miletec.carcloud.fp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloud.R;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Fuel cost of the week and the eco check of the day, from the trips on the phone. */
public class TripReportsTest extends TripPhoneTest {
	/** Two trips of today, 12.5 km on 1.0 L at 1,600 a litre. */
	private void todaysTrips() throws Exception {
		LocalDateTime start = LocalDateTime.now().withNano(0).minusMinutes(40);
		if (start.toLocalDate().isBefore(LocalDate.now())) start = LocalDate.now().atStartOfDay();
		carWithTrips(trip(start, 10, 5000, 37.5665, 126.978), trip(start.plusMinutes(15), 20, 7500, 37.5126, 127.1024));
		logInToMainScreen();
	}

	@Test
	public void fuelCostOfTheWeek() throws Exception {
		todaysTrips();
		phone.start(new Intent(phone.app, ScrMgmtFuelCostCheckActivity.class));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("value1") != null && phone.find("1,600") != null, 10000));
		phone.tap("layout_month");
		assertPeriodAndArrowsShown();
	}

	/** A day whose trip used no fuel has no efficiency to show. */
	@Test
	public void fuelCostOfADayWithoutFuel() throws Exception {
		carWithTrips(trip(LocalDate.now().atStartOfDay().plusMinutes(5), 10, 5000, 37.5665, 126.978).put("fco", 0));
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMgmtFuelCostCheckActivity.class));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.describe().contains("|  5.0 km  |"), 10000));
		assertTrue(phone.describe(), phone.describe().contains("0.00 ℓ  |  0.00 km/ℓ"));
	}

	private void assertPeriodAndArrowsShown() {
		TextView period = phone.current().findViewById(R.id.title);
		assertTrue(phone.describe(), period.isShown() && period.length() > 0 && phone.current().findViewById(R.id.img_back).isShown());
	}

	@Test
	public void ecoCheckOfToday() throws Exception {
		todaysTrips();
		phone.start(new Intent(phone.app, ScrMgmtEcoCheckActivity.class));
		see("33.3");
		assertPeriodAndArrowsShown();
	}

	/** The eco check after a drive of the dongle's car (pulling away, cruising, braking, idling): the shares are parts of the drive. */
	@Test
	public void ecoCheckSharesOutADrive() throws Exception {
		carWithTrips();
		logInToMainScreen();
		drive(dongle, 8);
		phone.start(new Intent(phone.app, ScrMgmtEcoCheckActivity.class));
		see("value5");
		View shares = (View) phone.find("value5").getParent();
		double sum = 0;
		for (int id : new int[] { R.id.value1, R.id.value2, R.id.value3, R.id.value4, R.id.value5 }) {
			double share = Double.parseDouble(((TextView) shares.findViewById(id)).getText().toString());
			assertTrue(phone.describe(), share >= 0);
			sum += share;
		}
		assertEquals(100, sum, 0.2);
	}
}
