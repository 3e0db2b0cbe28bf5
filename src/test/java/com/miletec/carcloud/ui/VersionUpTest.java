/*
 * Writes a part row straight into the phone's vitemstatus_ver2 table through the service, opens
 * the version-up screen, and checks the server. The part must reach the server's parts with its
 * life distance, its change date must appear in the part history, and the user session must
 * change.
 */
package com.miletec.carcloud.ui;

import android.content.Intent;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** After an upgrade, the local parts list is recovered to the server and the app re-authorizes (opened as am would). */
public class VersionUpTest extends PhoneTest {
	@Test
	public void localPartsAreUploadedAndTheMainScreenOpens() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		ICruzplusService serv = bindService();
		// The row is tied to the current vehicle through the configured @vehicleuid, the only
		// bound parameter.
		CarCloudAppSupporter.runSQLUpdate(serv, "insert into vitemstatus_ver2 (vehicleuid,mileage,vitemname,vitemcode,user_life_dis,user_life_ts,"
				+ "life,changedate,distance,alert,alertpush,alertdis,alertts,checkeddis,checkedts) values (?,'41230000','타이밍벨트','',80000000,0,"
				+ "80000000,'2024-03-02','40000000',1,1,1000,1,0,0)", new String[] { String.valueOf(serv.getCfgIntProperty("@vehicleuid")) });
		// Saved first to check that the version-up replaces it.
		String session = serv.getSyncedServerStringProperty("user", "usersession");

		phone.start(new Intent(phone.app, ScrMakeVersionUpActivity.class));
		assertTrue(phone.describe(), phone.waitFor(() -> phone.current() instanceof ScrNewMainActivity, 20000));
		JSONObject part = null;
		JSONArray parts = serverRows("parts");
		// Keeps the last row with this part name; part stays null if there is none.
		for (int i = 0; i < parts.length(); i++) if ("타이밍벨트".equals(parts.getJSONObject(i).optString("vitemname"))) part = parts.getJSONObject(i);
		assertNotNull(part);
		assertEquals(80000000, part.getLong("user_life_dis"));
		// The local change date written with dashes shows up in the history with dots.
		assertTrue(serverRows("parthist").toString().contains("2024.03.02"));
		// re-authorized at the VMS: a new session
		assertNotEquals(session, serv.getSyncedServerStringProperty("user", "usersession"));
	}
}
