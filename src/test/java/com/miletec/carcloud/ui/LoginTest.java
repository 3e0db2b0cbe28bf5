package com.miletec.carcloud.ui;

import com.miletec.carcloud.host.PhoneTest;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 5: log in with a registered account; the launcher then routes a user without a vehicle to device setup. */
public class LoginTest extends PhoneTest {
	@Test
	public void registeredUserLogsInAndIsSentToDeviceSetup() throws Exception {
		signUp("kim@example.com", "pw1234", "김철수", "01012345678");
		logInThroughApp("kim@example.com", "pw1234");
		waitForScreen(ScrDSyncFirstActivity.class, 30000);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		signUp("kim@example.com", "pw1234", "김철수", "01012345678");
		logInThroughApp("kim@example.com", "wrong");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("등록되지 않은 사용자이거나 비밀번호가 틀렸습니다.") != null, 10000));
		phone.tap("OK");
		assertTrue(phone.current() instanceof ScrNewLoginActivity);
		assertNotNull(phone.find("btn_login"));
	}
}
