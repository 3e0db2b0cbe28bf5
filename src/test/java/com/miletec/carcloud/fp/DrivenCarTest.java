package com.miletec.carcloud.fp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the vehicle-management tests: the user of userWithVehicle(), whose car has trips that
 * the app of another phone uploaded to the record cloud earlier, logged in on this phone.
 */
public abstract class DrivenCarTest extends PhoneTest {
	protected JSONObject vehicle;
	protected String session;
	protected String vssKey;
	protected EmulatedDongle dongle;

	/** A finished trip of the given length that parked at (lat, lng). */
	protected static JSONObject trip(LocalDateTime start, int minutes, int metres, double lat, double lng) throws Exception {
		long sts = Duration.between(LocalDateTime.of(2000, 1, 1, 0, 0), start).getSeconds();
		String sd = start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		return new JSONObject().put("tsid", Long.toString(sts)).put("sts", sts).put("startdate", sd).put("ts", minutes * 60)
				.put("dist", metres).put("fco", metres * 80000L).put("idlts", 60).put("idlfco", 10000000L).put("accts", minutes * 20)
				.put("accfco", metres * 30000L).put("declts", minutes * 15).put("fctts", minutes * 10).put("running", "n")
				.put("x_fuelunitcost", 1600).put("x_fueltype", 1).put("gmt", 9).put("lati", lat).put("longi", lng)
				.put("createdate", sd).put("updatedate", sd);
	}

	/** Registers the user's car and uploads its trips to the record cloud, as the app does after a drive. */
	protected void carWithTrips(JSONObject... trips) throws Exception {
		dongle = userWithVehicle();
		session = apiSession(USER, PASSWD);
		JSONObject login = post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "accessible,userstatus")
				.put("params", new JSONObject().put("usersession", session)));
		vehicle = post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "accessible,vehicles")
				.put("params", new JSONObject().put("usersession", session))).getJSONArray("vehicles").getJSONObject(0);
		vssKey = login.getJSONObject("servspec").getString("vsskey");
		recordCloud("put", new JSONObject().put("reqid", "drivingdata,tripdata").put("params", new JSONObject())
				.put("drivingdata", new JSONArray()).put("tripdata", new JSONArray(trips)));
	}

	/** Calls the record cloud for the user's car, as another phone of the user would. */
	protected JSONObject recordCloud(String op, JSONObject req) throws Exception {
		req.getJSONObject("params").put("vehicleid", vehicle.getString("vehicleid"))
				.put("vaccesskey", vehicle.getString("vaccesskey")).put("domain", vehicle.getString("domain"));
		return VssHelper.invokeWebMethod("http://" + vehicle.getString("cloudaddr") + "/vss/base/" + op + ".json.jsp", vssKey, req);
	}

	/** The number of rows the app's local database gives for the query. */
	protected int localRows(String sql) throws Exception {
		JSONArray rows = CarCloudAppSupporter.runSQLQuery(bindService(), sql, null);
		return rows == null ? 0 : rows.length();
	}

	/** Starts the car and waits until the service, linked to the dongle, reports the engine running. */
	protected void carRunning() throws Exception {
		ICruzplusService serv = bindService();
		dongle.start();
		assertTrue(phone.waitFor(() -> {
			try {
				return "1".equals(serv.getVehicleProperty("vdata", "drvstart"));
			} catch (RemoteException e) {
				return false;
			}
		}, 20000));
	}

	/** The phone's GPS has a fix at (lat, lng). */
	protected void phoneAt(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** Opens the fragment in the app's fragment container screen, as the management menu does. */
	protected void openFragment(Class<?> fragment, int layoutID) throws Exception {
		phone.start(new Intent(phone.app, ScrFragContainerActivity.class).putExtra("params", new JSONObject()
				.put("layoutID", layoutID).put("title", "-").put("fragmentname", fragment.getName()).toString()));
	}

	/** The params the management menu hands its screens. */
	protected JSONObject menuParams(String ctlid) throws Exception {
		return new JSONObject().put("ctlid", ctlid).put("vehicleid", vehicle.getString("vehicleid")).put("usersession", session)
				.put("vehiclename", vehicle.getString("vehiclename")).put("fueltype", 1);
	}
}
