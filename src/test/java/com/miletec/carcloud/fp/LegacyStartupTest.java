/*
 * Opens two screens straight by intent and drives them. The intro pager is swiped page by page
 * until the registration image shows, then tapped. The startup activity gets a login request as
 * JSON in its "params" extra. The test then binds the service and polls the local trip table and
 * the synced properties until the sync has landed.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;

import com.miletec.carcloud.ui.TripPhoneTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The intro pager and the legacy splash with login and full sync (nothing starts them: opened as am would). */
public class LegacyStartupTest extends TripPhoneTest {
	@Test
	public void introPagerEndsInRegistration() {
		ScrPreviewActivity preview = (ScrPreviewActivity) phone.start(new Intent(phone.app, ScrPreviewActivity.class));
		phone.swipe("left", "pager");
		see("주행 기록");
		// The registration image is not on the second page, only on the last.
		assertNull(phone.find("img_reg"));
		// Four more swipes take the pager from page 2 to its last page.
		for (int page = 2; page <= 5; page++) phone.swipe("left", "pager");
		assertNull(phone.find("img_phone"));
		phone.tap("img_reg");
		waitForScreen(ScrRegUserActivity.class, 5000);
		// Opening registration closes the pager rather than leaving it below.
		assertTrue(preview.isFinishing());
	}

	@Test
	public void legacyStartupLogsInAndSyncsTheVehicleAndItsTrips() throws Exception {
		userWithVehicle();
		putTripOnServer(2, 20000);
		phone.start(new Intent(phone.app, ScrStartupActivity.class).putExtra("params",
				new JSONObject().put("reqid", "login").put("id", USER).put("passwd", PASSWD).toString()));
		// Reaching this text is the proof that this screen opened at all.
		see("신규 UI 시나리오에서는 이페이지에 도달하면 안됨");
		serv = bindService();
		// The single trip put on the server must arrive as one row in the local table.
		assertTrue(phone.waitFor(() -> count("select 1 from tripdata") == 1, 30000));
		assertTrue(phone.waitFor(() -> {
			try {
				// The service may throw while it is still syncing; any exception counts as not yet
				// synced, so polling goes on.
				return serv.getCfgIntProperty("@data_synced") == 1;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertEquals(USER, serv.getSyncedServerStringProperty("user", "userid"));
		assertEquals("HD_AVANTE_AD", serv.getSyncedServerStringProperty("vehicle", "vpcode"));
	}
}
