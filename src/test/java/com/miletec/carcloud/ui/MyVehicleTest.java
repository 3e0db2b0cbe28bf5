package com.miletec.carcloud.ui;

import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.List;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 25: the my-vehicle tab shows the vehicle, its link, odometer and last trip, follows a drive, and shows the unread badge and a banner. */
public class MyVehicleTest extends TripPhoneTest {
	@Test
	public void showsTheVehicleAndFollowsADrive() throws Exception {
		EmulatedDongle dongle = userWithVehicle();
		logInToMainScreen();
		assertTrue(phone.describe(), phone.waitFor(() -> "운행정보 없음".equals(text("bottomDragViewTitle")), 10000));
		assertEquals("아반떼 AD", text("textview_vehiclename"));
		assertEquals("현대 자동차", text("textview_brand"));
		assertTrue("unread message of the vehicle registration", phone.waitFor(() -> phone.find("icon_notiExist") != null, 5000));
		assertNotNull(((ImageView) phone.find("img_banner")).getDrawable());

		drive(dongle, 6);
		assertTrue(phone.describe(), phone.waitFor(() -> "주차".equals(text("bottomDragViewSubitle")) && "0.8".equals(text("diriving_distance")), 10000));
		assertEquals("41,231", text("textview_odo"));
		assertEquals("마스터모드:연결됨", text("tv_connecting"));
		List<?> parked = onMap("mapfrag", "mMarkers");
		assertEquals(1, parked.size());
		assertEquals(37.4979 + 6 * 0.002, ((Marker) parked.get(0)).getPosition().latitude, 1e-6);

		dongle.start();
		assertTrue(phone.describe(), phone.waitFor(() -> "운행중".equals(text("bottomDragViewSubitle")), 10000));
	}
}
