package com.miletec.carcloud.fp;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Consumable parts (V2): a part added through the app shows in the parts list and is kept on the server; a record of it is deleted; one deleted on the add screen leaves the list. */
public class InstrumentV2Test extends TripPhoneTest {
	/** Opens the parts list and its list of parts to add. */
	private void openPartPicker() {
		phone.start(new Intent(phone.app, ScrMgmtInstrumentV2Activity.class));
		assertTrue(phone.waitFor(() -> phone.find("소모품 추가") != null, 5000));
		phone.tap("소모품 추가");
		waitForScreen(ScrMgmtInstrumentV2ItemAddActivity.class, 5000);
		assertTrue(phone.waitFor(() -> phone.find("엔진오일") != null, 5000));
	}

	/** Picks engine oil and fills in a replacement cycle of 8,000 km. */
	private void fillInEngineOil() {
		phone.tap("엔진오일");
		waitForScreen(ScrMgmtInstrumentV2DetailAddActivity.class, 5000);
		phone.type("edit_life_dis", "8,000");
	}

	/** From the parts list, engine oil's detail and then its cycle settings. */
	private void openEngineOilSettings() {
		phone.tap("엔진오일");
		waitForScreen(ScrMgmtInstrumentV2DetailActivity.class, 5000);
		phone.tap("icon_setting");
		phone.tap("교체 주기 설정");
		waitForScreen(ScrMgmtInstrumentV2SettingActivity.class, 5000);
	}

	private JSONArray serverParts() throws Exception {
		return post(API + "/v21/vitemmgr.json.jsp", new JSONObject().put("reqid", "vitemlist").put("params", new JSONObject()
				.put("usersession", session).put("vehicleid", vehicle.getString("vehicleid")))).getJSONArray("vitems");
	}

	/** Adds engine oil through the app and returns to the parts list. */
	private void addEngineOil() throws Exception {
		carWithTrips();
		logInToMainScreen();
		openPartPicker();
		fillInEngineOil();
		phone.tap("btn_confirm");
		waitForScreen(ScrMgmtInstrumentV2Activity.class, 10000);
	}

	@Test
	public void addedPartShowsInTheList() throws Exception {
		addEngineOil();
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("txt_name") != null, 5000));
		assertEquals("엔진오일", text("txt_name"));
		assertNotNull(phone.find("8,000 km 남음"));
		assertNotNull(phone.find("교체 주기 8,000km"));
		JSONArray parts = serverParts();
		assertEquals(1, parts.length());
		assertEquals("VT02", parts.getJSONObject(0).getString("vitemcode"));
		assertEquals(8000, parts.getJSONObject(0).getLong("user_life_dis"));
		// its settings offer a cycle by time too
		openEngineOilSettings();
		phone.tap("기간 기준");
		phone.type("edit_life_ts", "12");
		phone.tap("btn_confirm");
		waitForScreen(ScrMgmtInstrumentV2DetailActivity.class, 10000);
		assertEquals(12, serverParts().getJSONObject(0).getLong("user_life_ts"));
		// its record of today, deleted beside one of last year, leaves the server and the list
		deleteTodaysRecord(ScrMgmtInstrumentV2DetailActivity.class, ScrMgmtInstrumentV2DetailAddActivity.class, "/v21/vitemmgr.json.jsp", "엔진오일");
	}

	@Test
	public void addScreenKeepsOfferingTheCatalogueAndTakesOwnParts() throws Exception {
		addEngineOil();
		openAddScreenAtItsEnd();
		assertNotNull(phone.describe(), phone.find("배터리")); // the catalogue beyond the registered engine oil
		addWiper();
		assertEquals(12, serverParts().getJSONObject(1).getLong("user_life_ts"));
	}

	/** From the parts list, the add screen scrolled to its end. */
	private void openAddScreenAtItsEnd() {
		phone.tap("소모품 추가");
		waitForScreen(ScrMgmtInstrumentV2ItemAddActivity.class, 5000);
		ListView list = phone.current().findViewById(android.R.id.list);
		assertTrue(phone.describe(), phone.waitFor(() -> list.getCount() > 3, 5000));
		list.setSelection(list.getCount() - 1);
		phone.idle();
	}

	/** 직접 추가 of a part of the user's own, 와이퍼, on the add screen. */
	private void addWiper() {
		phone.tap("직접 추가");
		phone.type("edittext", "와이퍼");
		phone.type("edit_life_dis", "5000");
		phone.tap("기간 기준");
		phone.type("edit_life_ts", "12");
		phone.tap("확인");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("와이퍼") != null, 10000));
	}

	@Test
	public void ownPartDeletedOnTheAddScreenLeavesTheList() throws Exception {
		addEngineOil();
		openAddScreenAtItsEnd();
		addWiper();
		phone.tap("와이퍼");
		waitForScreen(ScrMgmtInstrumentV2DetailAddActivity.class, 5000);
		phone.tap("btn_confirm");
		waitForScreen(ScrMgmtInstrumentV2Activity.class, 10000);
		see("와이퍼");
		openAddScreenAtItsEnd();
		phone.tap("img_delete");
		phone.tap("확인");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("와이퍼") == null, 10000));
		phone.back();
		waitForScreen(ScrMgmtInstrumentV2Activity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("엔진오일") != null && phone.find("와이퍼") == null, 10000));
	}

	@Test
	public void partIsNotAddedWithAnEndedSession() throws Exception {
		carWithTrips();
		logInToMainScreen();
		openPartPicker();
		endSession();
		fillInEngineOil();
		phone.tap("btn_confirm");
		// the add screen shows why, and closes once that is confirmed
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "변경하지 못했습니다.".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(ScrMgmtInstrumentV2Activity.class, 10000);
		assertEquals(0, count("select vitemname from vitemstatus_ver2"));
		assertEquals(0, serverParts().length());
	}

	@Test
	public void settingsAreNotTakenWithAnEndedSession() throws Exception {
		addEngineOil();
		see("엔진오일");
		openEngineOilSettings();
		// the session ends while the user is on another screen
		endSession();
		phone.start(new Intent(phone.app, ScrMgmtInstrumentV2Activity.class));
		phone.back();
		waitForScreen(ScrMgmtInstrumentV2SettingActivity.class, 5000);
		phone.tap("기간 기준");
		phone.type("edit_life_ts", "12");
		phone.tap("btn_confirm");
		// the settings screen says why and stays
		assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "변경하지 못했습니다.".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000));
		assertTrue(phone.current() instanceof ScrMgmtInstrumentV2SettingActivity);
		assertEquals(0, serverParts().getJSONObject(0).getLong("user_life_ts"));
	}
}
