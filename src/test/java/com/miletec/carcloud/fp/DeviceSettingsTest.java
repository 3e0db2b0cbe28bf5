/*
 * Links an emulated dongle to the main screen through linkedUser. The version passed to
 * userWithVehicle becomes the device firmware shown on screen (300 shows as 3.00, 315 as 3.15).
 * The tests then drive the device screens and check both what the screens show and what the
 * service reports or stores.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;
import android.os.RemoteException;
import android.widget.ListView;

import com.miletec.carcloud.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Device settings, firmware update, find vehicle, scanner extras, vehicle check. */
public class DeviceSettingsTest extends PhoneTest {
	/** The user of userWithVehicle(ver) on the main screen, the service linked to the dongle. */
	private void linkedUser(int ver) throws Exception {
		userWithVehicle(ver);
		logInToMainScreen();
		serv = bindService();
		// Linking can take a while, so up to 20 s is allowed before any device screen is used.
		assertTrue(phone.waitFor(this::dongleLinked, 20000));
	}

	private int sta(String key) {
		try {
			return serv.getStaIntProperty(key);
		} catch (RemoteException e) {
			// The remote call is wrapped as unchecked, so sta can be used inside the lambdas that
			// waitFor polls.
			throw new IllegalStateException(e);
		}
	}

	/** Scrolls the settings list to its last row, as a finger would. */
	private void scrollToEnd() {
		ListView list = (ListView) phone.find("list");
		// Selecting the last index scrolls that row into view, so rows below the first screenful
		// can be tapped.
		list.setSelection(list.getCount() - 1);
		phone.idle();
	}

	private boolean shows(String text, long ms) {
		return phone.waitFor(() -> phone.find(text) != null, ms);
	}

	@Test
	public void firmwareUpdateIsOfferedAndWritten() throws Exception {
		linkedUser(300);
		phone.start(new Intent(phone.app, ScrConfigActivity.class));
		phone.tap("단말기 설정");
		waitForScreen(ScrConfigModifyDeviceFirstActivity.class, 5000);
		// The serial needs up to 5 s to load; once it is there, the version is already on screen,
		// so 100 ms is enough.
		assertTrue(phone.describe(), shows("CZ010203", 5000) && shows("3.00", 100));
		assertTrue(phone.describe(), shows("3.15 업데이트 가능", 10000));
		phone.tap("3.15 업데이트 가능");
		waitForScreen(ScrConfigModifyDeviceFirmUpdateActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("firmupdate_btn_start").isEnabled(), 10000));
		phone.tap("firmupdate_btn_start");
		assertTrue(phone.describe(), shows("업데이트가 끝났습니다", 30000));
		// Written firmware 3.15 is reported by the service as 315.
		assertTrue(phone.waitFor(() -> sta("sta.devver") == 315, 20000));
		phone.back();
		waitForScreen(ScrConfigModifyDeviceFirstActivity.class, 5000);
		// After going back, the first screen reports the firmware as current instead of offering
		// an update.
		assertTrue(phone.describe(), shows("최신 상태입니다.", 10000));
		scrollToEnd();
		phone.tap("단말기 등록 시작");
		waitForScreen(ScrConfigModifyDeviceSecondActivity.class, 5000);
		// the bar shows, with its click, once the screen is ready
		assertTrue(phone.waitFor(() -> phone.find("layout_bottombtn") != null && phone.find("layout_bottombtn").hasOnClickListeners(), 2000));
		phone.tap("layout_bottombtn");
		waitForScreen(ScrConfigModifyDeviceDiscovery2Activity.class, 5000);
		// the discovery screen holds the linked service apart, so re-pairing takes on the first try
		assertTrue(phone.describe(), shows("cruzplus-3000", 5000));
		// Three seconds on the discovery screen let the service drop its link, which the next line
		// checks.
		phone.sleep(3000);
		assertFalse(dongleLinked());
		phone.tap("cruzplus-3000");
		phone.tap("layout_bottombtn");
		// Pairing and vehicle lookup may take up to 40 s.
		waitForScreen(ScrConfigModifyDeviceRegVehicle2Activity.class, 40000);
		assertTrue(phone.describe(), shows("아반떼 AD", 10000));
	}

	@Test
	public void findVehicleIdentifiesTheRegisteredCar() throws Exception {
		linkedUser(105);
		phone.start(new Intent(phone.app, ScrConfigModifyFindVehicleActivity.class));
		ScrConfigModifyDeviceRegVehicle2Activity reg = waitForScreen(ScrConfigModifyDeviceRegVehicle2Activity.class, 15000);
		// The found vehicle reaches the registration screen as a JSON intent extra holding its
		// code.
		assertEquals("HD_AVANTE_AD", new JSONObject(reg.getIntent().getStringExtra("vcodeset")).getString("vpcode"));
		assertTrue(phone.describe(), shows("아반떼 AD", 10000));
	}

	@Test
	public void manualFuelTankSizeIsStored() throws Exception {
		linkedUser(105);
		phone.start(new Intent(phone.app, ScrConfigModifyScannerExtraSettingActivity.class));
		// 50.0 ℓ is the tank size shown before any manual entry.
		assertTrue(phone.describe(), shows("50.0 ℓ", 5000));
		scrollToEnd();
		phone.tap("직접 입력");
		phone.tap("연료탱크 용량");
		// An empty entry is rejected with a prompt and stores nothing.
		phone.type("edittext", "");
		phone.tap("확인");
		assertTrue(phone.describe(), shows("연료탱크 용량을 입력하세요.", 2000));
		phone.tap("확인");
		phone.tap("연료탱크 용량");
		phone.type("edittext", "45");
		phone.tap("확인");
		assertEquals(1, serv.getCfgIntProperty("cfg.fueltanksize.manual_update"));
		// The size is stored as the typed text and the manual flag becomes 1.
		assertEquals("45", serv.getCfgStringProperty("cfg.fueltanksize.user"));
		assertTrue(phone.describe(), shows("45", 2000));
	}

	@Test
	public void vehicleCheckWritesTheVehicleScript() throws Exception {
		linkedUser(105);
		ScrConfigActivity cfg = (ScrConfigActivity) phone.start(new Intent(phone.app, ScrConfigActivity.class));
		// The menu handler is called directly with the test menu id, bypassing any visible button.
		cfg.onMenuClick(ScrConfigActivity.MENUID_TEST_SC);
		// The vehicle script's result is announced in a toast that names the vehicle code.
		assertTrue(phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().toString().contains("HD_AVANTE_AD"), 10000));
	}
}
