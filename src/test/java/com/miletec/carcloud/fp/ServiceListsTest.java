/*
 * Opens two search fragments of the logged-in user's car and checks the listed entries. The repair
 * shop list is searched around a GPS fix set first. The emergency list offers a call that is
 * confirmed and then checked as the ACTION_CALL intent the app sent out of its package.
 */
package com.miletec.carcloud.fp;

import android.Manifest;
import android.content.Intent;

import com.miletec.carcloud.R;
import com.miletec.carcloud.ui.TripPhoneTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Repair shops near the phone, and emergency services with a call. */
public class ServiceListsTest extends TripPhoneTest {
	@Test
	public void repairShopsNearThePhone() throws Exception {
		carWithTrips();
		logInToMainScreen();
		// The fix is set before the fragment opens, so the search starts from these coordinates.
		phone.at(37.5665, 126.978);
		openFragment(ScrFragMgmtDiagSearchShop.class, R.layout.default_scr_fragcontainer_activity);
		see("시청 종합정비");
		assertNotNull(phone.find("서울특별시 중구 세종대로 120"));
	}

	@Test
	public void emergencyServiceIsCalled() throws Exception {
		// The permission is granted beforehand, so no permission request stands between the tap
		// and the call.
		shadowOf(phone.app).grantPermissions(Manifest.permission.CALL_PHONE);
		carWithTrips();
		logInToMainScreen();
		openFragment(ScrFragMgmtDiagSearchEmergencyService.class, R.layout.default_scr_fragcontainer_activity);
		see("보험사 긴급출동");
		phone.tap("callicon");
		// button1 is the dialog's positive button.
		phone.tap("button1");
		// The call intent targets another app, so the phone records it as external instead of
		// opening it.
		Intent call = phone.lastExternal();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:1588-0100", call.getDataString());
	}
}
