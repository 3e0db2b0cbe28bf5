package com.miletec.carcloud.ui;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.host.PhoneTest;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Log in with a registered account; the launcher checks the session and routes a user without a vehicle to device setup. */
public class LoginTest extends PhoneTest {
	@Test
	public void registeredUserLogsInAndIsSentToDeviceSetup() throws Exception {
		logInToDeviceSetup();
		// the launcher's session check passed: only then are the home banners (pcode p1) fetched
		CZApplication app = (CZApplication) phone.app;
		JSONArray banners = new JSONArray(app.getAppCfgStringProperty("bannerinfos", "[]"));
		assertEquals(1, banners.length());
		assertTrue(new File(phone.app.getFilesDir(), banners.getJSONObject(0).getString("imgfile")).exists());

		// a second launch passes the check again and routes on
		app.putAppCfgStringProperty("bannerinfos", null);
		phone.launch();
		waitForScreen(ScrDSyncFirstActivity.class, 20000);
		assertNotNull(app.getAppCfgStringProperty("bannerinfos", null));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		signUp("kim@example.com", "pw1234", "김철수", "01012345678");
		logInThroughApp("kim@example.com", "wrong");
		see("등록되지 않은 사용자이거나 비밀번호가 틀렸습니다.");
		phone.tap("확인");
		assertTrue(phone.current() instanceof ScrNewLoginActivity);
		assertNotNull(phone.find("btn_login"));
	}

	@Test
	public void readOnlyModeChosenInTheDropDownIsNotOpenYet() throws Exception {
		signUp("kim@example.com", "pw1234", "김철수", "01012345678");
		phone.launch();
		waitForScreen(ScrNewLoginActivity.class, 15000);
		phone.waitFor(() -> phone.find("spinner_mode") != null, 5000);
		phone.tap("spinner_mode");
		phone.tap("연결모드:읽기전용");
		phone.type("editview_email", "kim@example.com");
		phone.type("editview_password", "pw1234");
		phone.tap("btn_login");
		see("읽기전용 모드 동작은 곧 오픈합니다.");
		assertTrue(phone.current() instanceof ScrNewLoginActivity);
	}
}
