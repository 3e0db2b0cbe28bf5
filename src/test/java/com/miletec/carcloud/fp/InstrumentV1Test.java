package com.miletec.carcloud.fp;

import android.content.Intent;
import android.widget.ListView;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Consumable parts (V1): a part added through the app shows in the parts list and is kept on the server; a record of it is deleted; a part of the user's own deleted on the add screen leaves the list. */
public class InstrumentV1Test extends TripPhoneTest {
	@Test
	public void addedPartShowsInTheList() throws Exception {
		carWithTrips();
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMgmtInstrumentActivity.class));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("소모품 추가") != null, 5000));
		phone.tap("소모품 추가");
		waitForScreen(ScrMgmtInstrumentItemAddActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("엔진오일") != null, 5000));
		phone.tap("엔진오일");
		waitForScreen(ScrMgmtInstrumentDetailAddActivity.class, 5000);
		phone.type("edit_life", "7,000");
		phone.tap("btn_confirm");
		waitForScreen(ScrMgmtInstrumentActivity.class, 10000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("txt_name") != null, 5000));
		assertEquals("엔진오일", text("txt_name"));
		assertNotNull(phone.describe(), phone.find("7,000 km 남음"));
		assertEquals("엔진오일", post(API + "/v21/vitem_check.json.jsp", new JSONObject().put("reqid", "vitemlist").put("params",
				new JSONObject().put("usersession", session).put("vehicleid", vehicle.getString("vehicleid"))))
				.getJSONArray("vitems").getJSONObject(0).getString("vitemname"));
		// its detail projects the next change from the newest record
		phone.tap("엔진오일");
		waitForScreen(ScrMgmtInstrumentDetailActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("txt_future_date") != null && text("txt_future_date").length() > 0, 10000));
		// its record of today, deleted beside one of last year, leaves the server and the list
		deleteTodaysRecord(ScrMgmtInstrumentDetailActivity.class, ScrMgmtInstrumentDetailAddActivity.class, "/v21/vitem_check.json.jsp", "엔진오일");
		phone.back();
		// the add screen still offers the whole catalogue
		waitForScreen(ScrMgmtInstrumentActivity.class, 5000);
		phone.tap("소모품 추가");
		waitForScreen(ScrMgmtInstrumentItemAddActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("타이어 교환") != null, 5000));
		// and a part of the user's own, which, deleted on the add screen, leaves the list
		phone.tap("직접 추가");
		assertNotNull(phone.describe(), phone.find("spinner"));
		phone.type("edittext", "와이퍼");
		phone.type("edit_life", "5000");
		phone.tap("확인");
		assertTrue(phone.describe(), phone.waitFor(() -> atTheListsEnd("와이퍼"), 10000));
		phone.tap("와이퍼");
		waitForScreen(ScrMgmtInstrumentDetailAddActivity.class, 5000);
		phone.tap("btn_confirm");
		waitForScreen(ScrMgmtInstrumentActivity.class, 10000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("와이퍼") != null, 10000));
		phone.tap("소모품 추가");
		waitForScreen(ScrMgmtInstrumentItemAddActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> atTheListsEnd("와이퍼"), 10000));
		phone.tap("img_delete");
		phone.tap("확인");
		assertTrue(phone.describe(), phone.waitFor(() -> atTheListsEnd("직접 추가") && phone.find("와이퍼") == null, 10000));
		phone.back();
		waitForScreen(ScrMgmtInstrumentActivity.class, 5000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("엔진오일") != null && phone.find("와이퍼") == null, 10000));
	}

	/** The add screen's list scrolled to its end shows the text. */
	private boolean atTheListsEnd(String text) {
		ListView list = phone.current().findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		phone.idle();
		return phone.find(text) != null;
	}
}
