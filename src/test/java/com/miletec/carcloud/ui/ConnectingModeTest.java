/*
 * Drives the connecting-mode screen on the emulated phone. openModeScreen logs in through the app
 * and waits for the device-sync screen before starting the mode screen. The first test first
 * authorizes a second, read-only app for the same account at the gateway, so the screen lists it
 * beside this master app. The second test stores read-only state in both the app config and the
 * service config, then confirms the switch to master.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.vms.utils.VMSInvokeHelper;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The logged-in apps and the master / read-only mode switch. */
public class ConnectingModeTest extends PhoneTest {
	/**
	 * The device-sync screen appearing marks a finished login, so the mode screen opens with a
	 * live session.
	 */
	private void openModeScreen() {
		logInThroughApp(USER, PASSWD);
		waitForScreen(ScrDSyncFirstActivity.class, 30000);
		phone.start(new Intent(phone.app, ScrConnectingModeActivity.class));
		waitForScreen(ScrConnectingModeActivity.class, 5000);
	}

	@Test
	public void listsTheLoggedInAppsAndRefusesReadOnly() throws Exception {
		signUp(USER, PASSWD, "김철수", TEL);
		// the account is also open, read-only, on a tablet
		VMSInvokeHelper.invokeJSONFun("https://gateway.example/vms/api/g/authorize", new JSONObject().put("login_id", USER)
				.put("login_passwd", PASSWD).put("appid", "tablet-1").put("mode", "readonly")
				.put("login_params", new JSONObject().put("app", new JSONObject().put("model", "SM-T500").put("os_name", "android"))));
		openModeScreen();
		see("SM-T500");
		see("읽기전용");
		see("마스터");
		phone.tap("btn_mode_query");
		see("읽기전용 모드 동작은 곧 오픈합니다.");
		phone.tap("확인");
		// With "master" as the default, this holds whether @opmode was never written or was
		// written as master; only another stored value fails it.
		assertEquals("master", ((CZApplication) phone.app).getAppCfg().optString("@opmode", "master"));
	}

	@Test
	public void readOnlyAppSwitchesToMasterAndRestarts() throws Exception {
		signUp(USER, PASSWD, "김철수", TEL);
		CZApplication app = (CZApplication) phone.app;
		openModeScreen();
		// an app left in read-only mode (the login box offers master only)
		app.putAppCfgStringProperty("@opmode", CZApplication.APP_OPMODE_READONLY);
		((CZCommonActivity) phone.current()).getIService().setCfgStringProperty("cfg.opmode", "query");
		((CZCommonActivity) phone.current()).getIService().setCfgIntProperty("cfg.autoconnect", 0);
		// Leaving and restarting the screen makes it build from the read-only values just stored.
		phone.back();
		phone.start(new Intent(phone.app, ScrConnectingModeActivity.class));
		phone.tap("btn_mode_connect");
		see("마스터모드로 전환 하시겠습니까");
		phone.tap("예");
		// Confirming restarts into the device-sync screen, so the service checks below reach it
		// through the newly current activity, which must be a CZCommonActivity.
		waitForScreen(ScrDSyncFirstActivity.class, 20000);
		assertEquals("master", app.getAppCfgStringProperty("@opmode", null));
		assertEquals("connect", ((CZCommonActivity) phone.current()).getIService().getCfgStringProperty("cfg.opmode"));
		assertEquals(1, ((CZCommonActivity) phone.current()).getIService().getCfgIntProperty("cfg.autoconnect"));
	}
}
