package com.miletec.carcloud.ui;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.miletec.carcloud.fp.ScrConfigModifyScannerExtraSettingActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The my-vehicle tab shows the vehicle, its link, odometer and last trip, follows a drive, and shows the unread badge and a banner. */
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

	/** The my-vehicle tab with a CZ4000, whose vehicle image goes through the translator: the status rows come from the car and follow it; the speed reads in km/h. */
	@Test
	public void statusRowsOfACZ4000FollowTheCar() throws Exception {
		EmulatedDongle dongle = linkedOnMainScreen(userWithVehicle("CZ4000", 260));
		dongle.start();
		dongle.tick();
		dongle.tick();
		assertTrue(phone.describe(), phone.waitFor(() -> "속도 50 ㎞/h".equals(text("bottomDragViewTitle")) && row("유류잔량") != null, 15000));
		assertEquals(" 33.0ℓ", text("tv_value"));
		assertEquals(" 78%", row("배터리").getString("text"));
		assertEquals("34.2 psi\n34.7 psi\n33.7 psi\n32.7 psi", row("타이어공기압").getString("more_text2"));
		assertNotNull(row("엔진오일수명"));
		assertNull("a petrol car has no particulate filter", row("DPF soot 잔량"));

		dongle.tick();
		dongle.tick();
		assertTrue(phone.describe(), phone.waitFor(() -> "속도 80 ㎞/h".equals(text("bottomDragViewTitle")) && " 79%".equals(row("배터리").optString("text")), 10000));
		assertEquals("34.3 psi\n34.8 psi\n33.8 psi\n32.8 psi", row("타이어공기압").getString("more_text2"));
	}

	/**
	 * The my-vehicle tab with a car whose vehicle script sets no tank size (a K5): its CZ4000 reports the tank's
	 * level only, and the fuel row reads litres from the spec's capacity, then from the size the user
	 * types in (device settings).
	 */
	@Test
	public void fuelRowOfACarWithoutTankSizeReadsLitresFromTheLevel() throws Exception {
		EmulatedDongle dongle = userWithVehicle("CZ4000", 240);
		post(API + "/v21/vehicle.json.jsp", new JSONObject().put("reqid", "regvehicle").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vpcode", "KIA_K5_JF")));
		linkedOnMainScreen(dongle);
		dongle.start();
		dongle.tick();
		dongle.tick();
		assertTrue(phone.describe(), phone.waitFor(() -> "속도 50 ㎞/h".equals(text("bottomDragViewTitle")) && row("유류잔량") != null, 15000));
		// 33 of the car's 55 litres: 60 % of the spec's 70 litres
		assertEquals(" 42.0ℓ", text("tv_value"));

		phone.start(new Intent(phone.app, ScrConfigModifyScannerExtraSettingActivity.class));
		phone.tap("직접 입력");
		phone.tap("연료탱크 용량");
		phone.type("edittext", "42.5");
		phone.tap("확인");
		phone.back();
		assertTrue(phone.describe(), phone.waitFor(() -> " 25.5ℓ".equals(text("tv_value")), 15000));
	}

	/** The my-vehicle status row named name, as its list holds it, or null. */
	private JSONObject row(String name) {
		ListView list = (ListView) phone.find("listview");
		for (int i = 0; list != null && i < list.getCount(); i++) {
			JSONObject r = (JSONObject) list.getItemAtPosition(i);
			if (name.equals(r.optString("name"))) return r;
		}
		return null;
	}
}
