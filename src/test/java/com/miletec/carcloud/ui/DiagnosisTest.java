/*
 * Runs diagnoses against an emulated CZ4000 dongle linked on the main screen, going from the
 * diagnosis tab through the run screen to the result screen. The first test checks the shown fault
 * count, the translated code and the report the server got, then clears the codes until the result
 * reads zero. The others check that a covered run screen still finishes, that clearing is refused
 * while the car moves, and that a session taken by another master phone makes the item download
 * fail.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.vms.utils.VMSInvokeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Diagnosis reads the trouble codes through the dongle and gets them translated; clearing them, and what stops both. */
public class DiagnosisTest extends PhoneTest {
	@Test
	public void diagnosisFindsTheTroubleCodesAndClearsThem() throws Exception {
		startDiagnosisOnMainScreen();
		waitForScreen(ScrNewDiagResultActivity.class, 60000);
		// describe() is the failure message, so a timeout prints the phone's screen state.
		assertTrue(phone.describe(), phone.waitFor(() -> "4".equals(text("tv_faultcnt")), 5000));
		assertEquals("고장코드 4개 발견", text("tv_desc"));
		assertNotNull(phone.find("P0101"));
		assertNotNull(phone.find("공기유량센서 범위/성능 이상"));
		// the report with its translated codes went to the server (C15)
		JSONObject report = VMSInvokeHelper.invokeJSONFun("https://gateway.example/vms/api/d/mycheckreport", new JSONObject()
				.put("usersession", serv.getSyncedServerStringProperty("user", "usersession"))
				.put("vehicleid", serv.getSyncedServerStringProperty("vehicle", "vehicleid"))).getJSONObject("data");
		// The first code of the first ECU in the report is expected to be the one the result
		// screen shows.
		JSONArray engine = report.getJSONArray("ecuList").getJSONObject(0).getJSONArray("dtcs");
		assertEquals("P0101", engine.getJSONObject(0).getString("code"));
		assertEquals("공기유량센서 범위/성능 이상", engine.getJSONObject(0).getString("title"));

		RecyclerView list = (RecyclerView) phone.find("recyclerView");
		// The clear button sits after the last list item; scrolling there and idling lets the list
		// bind it before the tap.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		phone.idle();
		phone.tap("코드삭제");
		phone.tap("확인");
		// Clearing runs on the run screen again, which shows the clear request, then opens a fresh
		// result screen.
		waitForScreen(ScrRunDiagActivity.class, 5000);
		assertTrue(phone.waitFor(() -> phone.find("고장코드 삭제요청") != null, 20000));
		waitForScreen(ScrNewDiagResultActivity.class, 60000);
		assertTrue(phone.describe(), phone.waitFor(() -> "0".equals(text("tv_faultcnt")), 5000));
		assertEquals("고장코드가 없습니다.", text("tv_desc"));
	}

	@Test
	public void diagnosisGoesOnAfterAnotherScreenCoveredIt() throws Exception {
		startDiagnosisOnMainScreen();
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("진단 서버 연결") != null, 20000));
		phone.start(new Intent(Settings.ACTION_SETTINGS));
		phone.answer(false);
		waitForScreen(ScrNewDiagResultActivity.class, 60000);
	}

	/** Links a CZ4000 car on the main screen and starts a diagnosis from its 진단 tab. */
	private void startDiagnosisOnMainScreen() throws Exception {
		linkedOnMainScreen(userWithVehicle("CZ4000", 260));
		phone.tap("nav_newmain_diag");
		phone.tap("btn_start_diag");
		waitForScreen(ScrRunDiagActivity.class, 5000);
	}

	@Test
	public void codesAreNotClearedWhileTheCarMoves() throws Exception {
		EmulatedDongle dongle = linkedOnMainScreen(userWithVehicle("CZ4000", 260));
		dongle.start();
		// Start and one tick make the dongle report a moving car before the clear command arrives.
		dongle.tick();
		// The run screen gets a single cleardtc command with its request and response addresses
		// and body, as given.
		phone.start(new Intent(phone.app, ScrRunDiagActivity.class).putExtra("params", new JSONObject().put("cmds", new JSONArray()
				.put(new JSONObject().put("cmd", "cleardtc").put("reqAddr", 0x7e0).put("resAddr", 0x7e8).put("clearbody", "0414ffffff"))).toString()));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("삭제가 가능한 조건이 아닙니다.") != null && phone.find("btn_close") != null, 30000));
	}

	@Test
	public void diagnosisFailsOnceAnotherPhoneTookOverTheSession() throws Exception {
		linkedOnMainScreen(userWithVehicle("CZ4000", 260));
		// Authorizing another app as master for the same account, after this phone linked, takes
		// over its session before the diagnosis starts.
		VMSInvokeHelper.invokeJSONFun("https://portal.fleet-portal.example/vms/api/g/authorize", new JSONObject()
				.put("login_id", USER).put("login_passwd", PASSWD).put("appid", "another-phone").put("mode", "master"));
		phone.tap("nav_newmain_diag");
		phone.tap("btn_start_diag");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("진단항목 다운로드에 실패하였습니다.") != null, 30000));
		// The failure is shown on the run screen, which stays on top.
		assertTrue(phone.current() instanceof ScrRunDiagActivity);
	}
}
