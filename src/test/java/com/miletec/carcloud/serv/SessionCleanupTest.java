package com.miletec.carcloud.serv;

import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.ScrNewLoginActivity;
import com.miletec.carcloud.ui.ScrNewMainActivity;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 71: a launch prunes trips older than 60 days; a session the server ended logs the app out and empties the local store. */
public class SessionCleanupTest extends PhoneTest {
	private ICruzplusService serv;

	/** A trip of daysAgo days ago, stored as the first sync stores the server's trips. */
	private void tripOf(int daysAgo) throws Exception {
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		ScrStartupActivitySupporter.putTripData(serv, serv.getCfgIntProperty("@vehicleuid"),
				new JSONObject().put("tsid", "T" + daysAgo).put("dist", 12000).put("ts", 900).put("running", "n").put("startdate", start));
	}

	private String trips() throws Exception {
		JSONArray rows = CarCloudAppSupporter.runSQLQuery(serv, "select tsid from tripdata order by tsid", null);
		return rows == null ? "" : rows.toString();
	}

	@Test
	public void launchPrunesOldTripsAndAnEndedSessionLogsOut() throws Exception {
		userWithVehicle();
		logInToMainScreen();
		serv = bindService();
		tripOf(70);
		tripOf(10);
		phone.launch();
		waitForScreen(ScrNewMainActivity.class, 15000);
		assertEquals("[{\"tsid\":\"T10\"}]", trips());

		// the account is deleted from another phone, which ends this phone's session
		post(API + "/v21/account.json.jsp", new JSONObject().put("reqid", "dluser")
				.put("params", new JSONObject().put("usersession", apiSession(USER, PASSWD))));
		phone.launch();
		waitForScreen(ScrNewLoginActivity.class, 20000);
		assertEquals("", trips());
		assertNull(serv.getSyncedServerStringProperty("user", "usersession"));
		assertNull(serv.getSyncedServerStringProperty("vehicle", "vehicleid"));
	}
}
