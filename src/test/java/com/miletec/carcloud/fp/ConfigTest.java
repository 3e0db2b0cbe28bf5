/*
 * Logs a user with a vehicle into the main screen, opens the settings hub through the bottom menu,
 * and checks each settings screen in two ways. It reads the status shown in the screen's rows, and
 * it reads what was stored, either through the bound service or on the test server. The tall
 * screen qualifier lets each list lay out more rows at once, which matters to tapRow and status
 * because they only see rows the ListView has created as children. A few tests start a screen
 * directly, without logging in or linking a device, to check how it behaves alone.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.ui.ScrNewMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub and the settings screens it opens (and the parts history restore). */
@Config(qualifiers = "+h1600dp")
public class ConfigTest extends PhoneTest {
	/**
	 * The emulated device of the seeded user. It is set only by openSettings and is used by tests
	 * that must make the device answer.
	 */
	private EmulatedDongle dongle;

	/**
	 * The user is created and logged in before binding, so the service is bound to a logged-in
	 * session; only then is the hub opened through the menu.
	 */
	private void openSettings() throws Exception {
		dongle = userWithVehicle();
		logInToMainScreen();
		serv = bindService();
		phone.tap("nav_newmain_more");
		phone.tap("btnConfig");
		waitForScreen(ScrConfigActivity.class, 5000);
	}

	/** The status shown in the settings row with this title. */
	private String status(String title) {
		TextView t = (TextView) phone.find(title);
		// Walks up two parents from the title to its row and reads the row's status text; this
		// depends on the row layout nesting the title exactly two levels deep.
		return ((TextView) ((View) t.getParent().getParent()).findViewById(R.id.status_description)).getText().toString();
	}

	private boolean shown(String text) {
		return phone.find(text) != null;
	}

	/** Taps the list row with this title (the screen's own title may read the same). */
	private void tapRow(String title) {
		// Only rows the list has laid out are searched, so a row scrolled out of view is reported
		// as missing.
		ListView list = phone.current().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = row.findViewById(R.id.title);
			if (t != null && title.contentEquals(t.getText())) {
				// The child index is not the adapter position once the list has scrolled, so the
				// position is mapped from the view.
				int pos = list.getPositionForView(row);
				// performItemClick runs the list's own item listener, which a plain view tap on
				// the title would not reach.
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				// Idling lets the work posted by the click run before the caller checks its
				// result.
				phone.idle();
				return;
			}
		}
		throw new AssertionError("no row " + title + " in\n" + phone.describe());
	}

	@Test
	public void hubShowsAccountAndVehicleAndRunsTheVoiceTests() throws Exception {
		openSettings();
		// the phone's Korean speech engine is ready
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		// Korean is made available first; the init listener is then called by hand with SUCCESS,
		// as the shadow engine does not initialise itself.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The hub's rows show the seeded account name, device serial and vehicle model.
		assertEquals("김철수", status("계정 관리"));
		assertEquals("CZ010203", status("단말기 설정"));
		assertEquals("아반떼 AD", status("차량 설정"));
		for (String row : new String[] {"유가 입력", "기술 지원", "확장 하단 메뉴 사용", "음성 안내 테스트", "DPF 감지"}) assertTrue(row, shown(row));

		phone.tap("음성 안내 테스트");
		// The test phrase ends with the registered vehicle's model, so this checks that the speech
		// uses live vehicle data.
		assertTrue(phone.waitFor(() -> "시동이 걸렸습니다. 아반떼 AD와 연결되었습니다. 안전 운전 하세요.".equals(tts.getLastSpokenText()), 5000));
		phone.tap("DPF 감지");
		assertTrue(phone.waitFor(() -> tts.getLastSpokenText().startsWith("DPF 재생이 시작되었습니다."), 5000));
	}

	@Test
	public void fuelPriceFollowsTheServerUntilEnteredByHand() throws Exception {
		openSettings();
		phone.tap("유가 입력");
		waitForScreen(ScrConfigInputFuelPriceActivity.class, 5000);
		// The server price shows as an integer in one row and as a decimal in the price row.
		assertEquals("1652", status("인터넷 유가 사용"));
		assertEquals("1652.0", status("유가"));
		phone.tap("유가");
		// While manual input is off, tapping the price row opens no input prompt.
		assertFalse("price is not editable before manual input is on", shown("리터당 가격(원)을 입력하세요."));

		phone.tap("togglebtn"); // the switch of the row "직접 입력", as a finger taps it
		assertEquals(1, serv.getCfgIntProperty("cfg.fuelprice.manual_update"));
		phone.tap("유가");
		// Text with a thousands comma is rejected, and the message must be dismissed before the
		// screen can be used again.
		phone.type("edittext", "1,590");
		phone.tap("확인");
		assertTrue(shown("유가를 입력하세요."));
		phone.tap("확인");
		// After the rejected entry, the stored user price stays at 1200.
		assertEquals("1200", serv.getCfgStringProperty("cfg.fuelprice.user"));
		phone.tap("유가");
		phone.type("edittext", "1590.5");
		phone.tap("확인");
		// A decimal price is accepted, stored as its text, and shown unchanged in the row.
		assertEquals("1590.5", serv.getCfgStringProperty("cfg.fuelprice.user"));
		assertEquals("1590.5", status("유가"));
	}

	@Test
	public void termsScreenShowsItsRowsWithoutBarOrPurchaseLink() throws Exception {
		// Started directly, with no login, to check the screen on its own.
		phone.start(new Intent(phone.app, ScrConfigTermOfUseActivity.class));
		assertTrue(phone.describe(), shown("이용약관"));
		assertFalse(phone.describe(), shown("layout_bottombtn") || shown("단말기 구매하기"));
	}

	@Test
	public void hybridShowsItsFuel() throws Exception {
		userWithVehicle();
		// Registers a second vehicle through the API with a fresh session before logging in, so
		// the login picks up the hybrid.
		post(API + "/v21/vehicle.json.jsp", new JSONObject().put("reqid", "regvehicle").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vpcode", "KIA_NIRO_HEV")));
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrConfigInputFuelPriceActivity.class));
		assertEquals("하이브리드", status("유종"));
	}

	@Test
	public void techSupportUploadsTheDevicesFullQuery() throws Exception {
		openSettings();
		// The device is started first, so it can answer the full query that the support request
		// sends.
		dongle.start();
		phone.tap("기술 지원");
		waitForScreen(ScrConfigTechSupportTopActivity.class, 5000);
		phone.tap("원격 지원 요청");
		assertTrue(phone.describe(), phone.waitFor(() -> shown("진단 요청이 완료 되었습니다."), 15000));
		// The request leaves one row on the test server, whose data holds the device's dump
		// sections.
		JSONObject dump = serverRows("reports").getJSONObject(0);
		assertEquals("psdump", dump.getString("kind"));
		assertEquals(serv.getSyncedServerStringProperty("vehicle", "vehicleid"), dump.getString("vehicleid"));
		assertTrue(dump.getJSONObject("data").has("dp0"));
		phone.tap("확인");
		waitForScreen(ScrConfigActivity.class, 5000);
	}

	@Test
	public void techSupportWithoutTheDeviceSendsNothing() throws Exception {
		// Without a login or a linked device, the request must fail with a message and no report
		// must reach the server.
		phone.start(new Intent(phone.app, ScrConfigTechSupportTopActivity.class));
		phone.tap("원격 지원 요청");
		assertTrue(phone.waitFor(() -> shown("차량이 시동이 꺼져 있거나 통신에 실패 하였습니다. 다시 시도 바랍니다."), 15000));
		// Zero rows shows that the failed request stored nothing on the server.
		assertEquals(0, serverRows("reports").length());
	}

	@Test
	public void expandingNavigationAppliesAfterTheRestart() throws Exception {
		openSettings();
		phone.tap("확장 하단 메뉴 사용");
		waitForScreen(ScrConfigEnableExpandingNaviActivity.class, 5000);
		assertEquals("false", status("화면을 네비게이션 영역까지 확대"));
		// Landscape is set before the choice, so the restarted main screen is created in
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		// The screen is captured so the wait can tell when the restart has finished it.
		Activity navi = phone.current();
		phone.tap("화면을 네비게이션 영역까지 확대");
		phone.tap("켬(true)");
		// the app restarts itself a moment after the choice
		assertTrue(phone.describe(), phone.waitFor(() -> !phone.activities().contains(navi), 10000));
		ScrNewMainActivity main = waitForScreen(ScrNewMainActivity.class, 30000);
		assertTrue(((CZApplication) phone.app).getAppCfg().optBoolean("enable_expanding_bottom_navigation"));
		// The main window gets the no-limits layout flag, letting its content extend over the
		// navigation area.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
	}

	@Test
	public void partsHistoryIsRestoredFromTheOldPartsList() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		serv = bindService();
		String vid = serv.getSyncedServerStringProperty("vehicle", "vehicleid");
		// Seeds one old-style parts record on the server, which the restore screen then copies
		// into the new parts list.
		post(API + "/v21/vitem_check.json.jsp", new JSONObject().put("reqid", "vitem_set").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vehicleid", vid).put("vitemname", "엔진오일")
				.put("changedate", "2024.10.01").put("distance", "40000").put("life_dis", 10000)));
		phone.start(new Intent(phone.app, ScrConfigGetVitemHistoryActivity.class));
		// The row is found inside the list, because the screen title reads the same text.
		tapRow("소모품 기록 가져오기");
		phone.tap("확인");
		assertTrue(phone.describe(), phone.waitFor(() -> shown("기록을 가져왔습니다."), 15000));
		JSONArray parts = post(API + "/v21/vitemmgr.json.jsp", new JSONObject().put("reqid", "vitemlist").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vehicleid", vid))).getJSONArray("vitems");
		// The restored list's first part is the seeded one.
		assertEquals("엔진오일", parts.getJSONObject(0).getString("vitemname"));
		phone.tap("Ok");
		waitForScreen(ScrNewMainActivity.class, 30000);
	}
}
