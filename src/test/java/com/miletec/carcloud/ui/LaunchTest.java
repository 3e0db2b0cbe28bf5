/*
 * Checks what a launch does with the stored state: with nothing stored it opens the login box and
 * keeps an appid and a push token; with a session it prunes old trips before routing to device
 * sync; when another master app has taken the session it logs out. putTrip writes trips straight
 * into the service's SQLite tables, and serv() reaches the service through the activity on top, so
 * both need a CZCommonActivity showing.
 */
package com.miletec.carcloud.ui;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.vms.utils.VMSInvokeHelper;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher's start, session check and routing; logout cleanup and 60-day pruning. */
public class LaunchTest extends PhoneTest {
	private CZApplication app() {
		return (CZApplication) phone.app;
	}

	private ICruzplusService serv() {
		return ((CZCommonActivity) phone.current()).getIService();
	}

	/** A trip of the given age in days, with one driving row, in the local database. */
	private void putTrip(String tsid, int daysAgo) throws Exception {
		// startdate is SQLite's datetime('now', modifier); for daysAgo 70 the modifier is "-70
		// day".
		CarCloudAppSupporter.runSQLUpdate(serv(), "insert into tripdata (vehicleuid,tsid,sts,sdst,sfco,ts,dist,fco,idlfco,idlts,accts,declts,fctts,"
				+ "accfco,x_fuelunitcost,x_fueltype,gmt,startdate) values (1,?,0,0,0,600,5000,400,0,0,0,0,0,0,1600,0,9,datetime('now',?))", new String[] { tsid, "-" + daysAgo + " day" });
		CarCloudAppSupporter.runSQLUpdate(serv(), "insert into drivingdata (vehicleuid,tsid,ddtype,lati,longi,alti,gspeed,speed,ts,dist,fco) "
				+ "values (1,?,'d',37.5,127.0,20,50,50,60,500,40)", new String[] { tsid });
	}

	private int rows(String table, String tsid) throws Exception {
		// optInt gives 0 if the row has no cnt value.
		return CarCloudAppSupporter.runSQLQuerySingle(serv(), "select count(*) as cnt from " + table + " where tsid=?", new String[] { tsid }).optInt("cnt");
	}

	@Test
	public void firstStartOpensTheLoginBox() {
		phone.launch();
		waitForScreen(ScrNewLoginActivity.class, 15000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find("btn_login") != null && phone.find("editview_email") != null, 5000));
		assertNotNull(app().getAppCfgStringProperty("appid", null));
		assertNotNull(app().getAppCfgStringProperty("push_token", null));
	}

	@Test
	public void launchPrunesTripsOlderThan60Days() throws Exception {
		logInToDeviceSetup();
		putTrip("T-OLD", 70);
		putTrip("T-NEW", 10);
		phone.launch();
		waitForScreen(ScrDSyncFirstActivity.class, 20000);
		// T-OLD, started 70 days ago, must lose both its trip row and its driving row.
		assertEquals(0, rows("tripdata", "T-OLD") + rows("drivingdata", "T-OLD"));
		// T-NEW, 10 days old, keeps one trip row and one driving row: 2.
		assertEquals(2, rows("tripdata", "T-NEW") + rows("drivingdata", "T-NEW"));
	}

	@Test
	public void sessionEndedByAnotherMasterAppLogsOutAndRestartsToLogin() throws Exception {
		logInToDeviceSetup();
		putTrip("T-1", 1);
		// Read before the relaunch, to show the logout keeps the same appid.
		String appid = app().getAppCfgStringProperty("appid", null);
		// the same account logs in as master on another phone
		VMSInvokeHelper.invokeJSONFun("https://gateway.example/vms/api/g/authorize", new JSONObject()
				.put("login_id", USER).put("login_passwd", PASSWD).put("appid", "other-phone").put("mode", "master"));

		phone.launch();
		waitForScreen(ScrNewLoginActivity.class, 20000);
		// The logout clears the session and the local trips, yet keeps the appid and the typed ID.
		assertNull(serv().getSyncedServerStringProperty("user", "usersession"));
		assertEquals(0, rows("tripdata", "T-1"));
		assertEquals(appid, app().getAppCfgStringProperty("appid", null));
		assertEquals(USER, app().getAppCfgStringProperty("inputID", null));
		// The default -1 tells a missing value apart from the reset to 0.
		assertEquals(0, app().getAppCfgIntProperty("tripdata_synced", -1));
	}
}
