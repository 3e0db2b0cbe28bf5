/*
 * Drives device setup end to end on the emulated phone. pairAsNewUser puts a locked emulated
 * dongle in range, logs in and confirms it on discovery. pick walks one selector row of the
 * vehicle form and returns to it. Each step waits for its screen or text before tapping, because
 * the flow moves on asynchronously. The tests check what the server stored through serverVehicle,
 * and the last one edits a registered vehicle once the bound service reports the car linked.
 */
package com.miletec.carcloud.fp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.ui.ScrCheckMandatoryPermissionsOnConfigActivity;
import com.miletec.carcloud.ui.ScrDSyncFirstActivity;
import com.miletec.carcloud.ui.ScrMakeReadyActivity;
import com.miletec.carcloud.ui.ScrNewMainActivity;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;
import org.junit.Test;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user pairs the dongle, picks the vehicle model and registers the odometer. */
public class DeviceSetupTest extends PhoneTest {
	/** A new user, the dongle (with this access code) in range, on the discovery screen with the dongle picked and confirmed. */
	private void pairAsNewUser(String accessCode) throws Exception {
		// The lock is set before login, so it is already in place when discovery finds the dongle.
		EmulatedDongle.putInRange("cruzplus-3000", DONGLE_MAC, 105).lock(accessCode);
		// Set on Robolectric's telephony shadow before login, so the number is in place when the
		// setup screens start.
		shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(TEL);
		logInToDeviceSetup();
		phone.tap("layout_bottombtn");
		waitForScreen(ScrConfigModifyDeviceDiscovery2Activity.class, 5000);
		// The dongle's row appears only once the scan finds it, so the tap waits for the name and
		// not just for the screen.
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("cruzplus-3000") != null, 5000));
		phone.tap("cruzplus-3000");
		phone.tap("layout_bottombtn");
	}

	/** Opens a selector row of the vehicle registration and picks a choice. */
	private void pick(String row, String choice) {
		phone.tap(row);
		waitForScreen(ScrSelectActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find(choice) != null, 10000));
		phone.tap(choice);
		waitForScreen(ScrConfigModifyDeviceRegVehicle2Activity.class, 5000);
	}

	@Test
	public void newUserPairsDongleAndRegistersVehicle() throws Exception {
		pairAsNewUser("*0000");
		// Pairing runs over the emulated link, so the form gets up to 40 s to appear.
		waitForScreen(ScrConfigModifyDeviceRegVehicle2Activity.class, 40000);
		pick("제조사", "현대");
		pick("모델", "아반떼 AD");
		pick("연식", "2019");
		pick("차종", "1.6 GDi");
		pick("연료", "휘발유");
		phone.tap("layout_bottombtn");
		waitForScreen(ScrConfigModifyDeviceRegDistanceActivity.class, 10000);
		// The distance screen fills in the dongle's odometer reading; waiting for it makes the
		// confirmed value the one that was read.
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("41230.0") != null, 30000));
		phone.tap("layout_bottombtn");
		waitForScreen(ScrMakeReadyActivity.class, 40000);
		JSONObject v = serverVehicle(apiSession(USER, PASSWD));
		assertEquals("HD_AVANTE_AD", v.getString("vpcode"));
		assertEquals("아반떼 AD 2019", v.getString("vehiclename"));
		assertEquals(DONGLE_MAC, v.getString("devaddr"));
		assertEquals("5678", v.getString("accessid"));
		// The server keeps the mileage scaled by 1000: the 41230.0 shown is stored as 41230000.
		assertEquals(41230000, v.getLong("base_mileage"));
	}

	@Test
	public void lockedDongleAsksForUnlockCodeAndModelMustBeComplete() throws Exception {
		pairAsNewUser("5678");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("잠금 코드 입력") != null, 40000));
		// The unlock prompt comes already filled with the dongle's code, so confirming it needs no
		// typing.
		assertEquals("5678", text("edittext"));
		phone.tap("확인");
		waitForScreen(ScrConfigModifyDeviceRegVehicle2Activity.class, 40000);
		pick("제조사", "기아");
		phone.tap("layout_bottombtn");
		// Only the maker is picked, so continuing stays on the form and asks for every field.
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("모든 항목을 선택해 주세요.") != null, 5000));
	}

	@Test
	public void setupEntryAsksForMissingPermissionAndLinksToStore() {
		shadowOf(phone.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
		phone.start(new Intent(phone.app, ScrDSyncFirstActivity.class));
		phone.tap("단말기 구매하기");
		assertEquals("https://store.example/products/217285760", phone.external.get(0).getDataString());
		phone.tap("layout_bottombtn");
		waitForScreen(ScrCheckMandatoryPermissionsOnConfigActivity.class, 5000);
	}

	@Test
	public void changedModelAndMileageAreSavedAndBadMileageRefused() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		ICruzplusService serv = bindService();
		assertTrue(phone.waitFor(() -> linked(serv), 20000));
		phone.start(new Intent(phone.app, ScrConfigActivity.class));
		phone.tap("차량 설정");
		waitForScreen(ScrConfigModifyDeviceRegVehicle2Activity.class, 5000);
		// The form opens on the registered model, so the maker is kept and only model through fuel
		// change.
		see("아반떼 AD");
		pick("모델", "쏘나타 LF");
		pick("연식", "2018");
		pick("차종", "2.0 MPi");
		pick("연료", "휘발유");
		phone.tap("layout_bottombtn");
		waitForScreen(ScrConfigModifyDeviceRegDistanceActivity.class, 10000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("41230.0") != null, 30000));
		// Each bad entry is refused with its own dialog, which is dismissed before the next entry.
		// 1000001 is one over the 1,000,000 limit, and 4l230 has a letter among its digits.
		for (String[] bad : new String[][] { { "1000001", "1,000,000 이하의 값만 입력할 수 있습니다." }, { "4l230", "숫자만 입력할 수 있습니다." } }) {
			phone.type("edittext", bad[0]);
			phone.tap("layout_bottombtn");
			assertTrue(phone.describe(), phone.find(bad[1]) != null);
			phone.tap("확인");
		}
		phone.type("edittext", "52000");
		phone.tap("layout_bottombtn");
		waitForScreen(ScrNewMainActivity.class, 40000);
		JSONObject v = serverVehicle(apiSession(USER, PASSWD));
		assertEquals("HD_SONATA_LF", v.getString("vpcode"));
		// The 52000 typed is stored as 52000 × 1000 = 52000000, the same scaling as at
		// registration.
		assertEquals(52000000, v.getLong("base_mileage"));
	}

	/**
	 * Turns RemoteException into an unchecked exception so the call can run inside a waitFor
	 * lambda.
	 */
	private static boolean linked(ICruzplusService serv) {
		try {
			return serv.vehicleConnected();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
}
