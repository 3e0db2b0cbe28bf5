package com.miletec.carcloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.miletec.carcloud.fp.ScrFragContainerActivity;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.VssHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests of the trip screens and of vehicle management: the user of userWithVehicle(),
 * whose car has trips that another phone of the user uploaded to the record cloud, or that the
 * dongle's car drives here.
 */
public abstract class TripPhoneTest extends PhoneTest {
	/** Set by carWithTrips(): the car as the server lists it, an API session of its user, the dongle in range. */
	protected JSONObject vehicle;
	protected String session;
	protected EmulatedDongle dongle;

	/** What the app put on the map of the visible MapView with this id name: "mMarkers" or "mPolylines" of the stand-in. */
	protected List<?> onMap(String id, String what) {
		try {
			Field map = MapView.class.getDeclaredField("mMap");
			Field items = GoogleMap.class.getDeclaredField(what);
			map.setAccessible(true);
			items.setAccessible(true);
			return (List<?>) items.get(map.get(phone.find(id)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends the app's user session, as the server does when it no longer accepts it. */
	protected void endSession() throws Exception {
		bindService().updateSyncedServerProperties("user", new JSONObject().put("usersession", "ended").put("geniesession", "ended").toString());
	}

	/**
	 * Drives the dongle's car ticks intervals along a road that the phone's GPS follows, a driving
	 * point stored each interval; returns once the service has stored the finished trip.
	 */
	protected void drive(EmulatedDongle dongle, int ticks) throws Exception {
		if (serv == null) bindService();
		assertTrue(phone.waitFor(() -> count("select 1 from vehiclestatus") > 0 && polling(), 30000));
		serv.setCfgIntProperty("cfg.interval_locdata", 1000);
		int trips = count("select 1 from tripdata where running='n'");
		dongle.start();
		for (int i = 0; i <= ticks; i++) {
			phone.at(37.4979 + i * 0.002, 127.0276 + i * 0.001);
			int points = count("select 1 from drivingdata");
			assertTrue(phone.waitFor(() -> count("select 1 from drivingdata") > points, 10000));
			if (i < ticks) dongle.tick();
		}
		dongle.stop();
		assertTrue(phone.waitFor(() -> count("select 1 from tripdata where running='n'") > trips, 15000));
	}

	/** Starts the car and waits until the service, linked to the dongle, reports the engine running. */
	protected void carRunning() throws Exception {
		bindService();
		dongle.start();
		assertTrue(phone.waitFor(() -> "1".equals(vehicleData("drvstart")), 20000));
	}

	/** The vehicle data the service last read from the dongle under this name, or null while it can't answer. */
	protected String vehicleData(String name) {
		try {
			return serv.getVehicleProperty("vdata", name);
		} catch (RemoteException e) {
			return null;
		}
	}

	/** Calls the record cloud (put, get, delete) for the car of userWithVehicle()'s user, as another phone of the user would. */
	protected static JSONObject recordCloud(String op, JSONObject req) throws Exception {
		JSONObject login = apiLogin(USER, PASSWD);
		JSONObject v = serverVehicle(login.getJSONObject("userstatus").getString("usersession"));
		req.getJSONObject("params").put("vehicleid", v.getString("vehicleid"))
				.put("vaccesskey", v.getString("vaccesskey")).put("domain", v.getString("domain"));
		return VssHelper.invokeWebMethod("http://" + v.getString("cloudaddr") + "/vss/base/" + op + ".json.jsp",
				login.getJSONObject("servspec").getString("vsskey"), req);
	}

	/**
	 * A 20-minute trip of distM metres at 12 km/L, daysAgo days ago at 08:00, with a driving point a
	 * minute, that another phone of the user of userWithVehicle() drove and uploaded (E7). Returns its tsid.
	 */
	protected static String putTripOnServer(int daysAgo, long distM) throws Exception {
		JSONObject v = serverVehicle(apiSession(USER, PASSWD));
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -daysAgo);
		start.set(Calendar.HOUR_OF_DAY, 8);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		long sts = ScrStartupActivitySupporter.getTimeSecBaseOn2000(start.getTime());
		String tsid = Long.toString(sts);
		long fco = distM * 1000000 / 12;
		JSONArray points = new JSONArray();
		for (int i = 0; i <= 20; i++) {
			points.put(new JSONObject().put("uid", i + 1).put("tsid", tsid).put("ddtype", "f").put("lati", 37.4979 + i * 0.002)
					.put("longi", 127.0276 + i * 0.001).put("alti", 30).put("speed", i == 0 || i == 20 ? 0 : 60)
					.put("ts", i * 60).put("dist", distM * i / 20).put("fco", fco * i / 20)
					.put("jsondata", new JSONObject().put("vems0", new JSONObject().put("rpm", 1800))
							.put("vems2", new JSONObject().put("bsize", 80).put("ftnk_cur", 30 - i * 0.1)).toString()));
		}
		JSONObject trip = new JSONObject().put("tsid", tsid).put("sts", sts).put("sdst", v.getLong("mileage")).put("sfco", 0)
				.put("ts", 1200).put("dist", distM).put("fco", fco).put("idlts", 60).put("idlfco", fco / 50).put("accts", 300)
				.put("declts", 240).put("fctts", 120).put("accfco", fco / 3).put("running", "n").put("x_fuelunitcost", 1652)
				.put("x_fueltype", 1).put("gmt", 9).put("lati", 37.5379).put("longi", 127.0476).put("alti", 30)
				.put("startdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start.getTime()));
		JSONObject put = recordCloud("put", new JSONObject().put("reqid", "drivingdata,tripdata").put("params", new JSONObject())
				.put("drivingdata", points).put("tripdata", new JSONArray().put(trip)));
		assertTrue(put.toString(), put.optInt("rescode", -1) == 0);
		return tsid;
	}

	/** A finished trip of the given length (at 12.5 km/L, without driving points) that parked at (lat, lng), for carWithTrips(). */
	protected static JSONObject trip(LocalDateTime start, int minutes, int metres, double lat, double lng) throws Exception {
		long sts = Duration.between(LocalDateTime.of(2000, 1, 1, 0, 0), start).getSeconds();
		String sd = start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		return new JSONObject().put("tsid", Long.toString(sts)).put("sts", sts).put("startdate", sd).put("ts", minutes * 60)
				.put("dist", metres).put("fco", metres * 80000L).put("idlts", 60).put("idlfco", 10000000L).put("accts", minutes * 20)
				.put("accfco", metres * 30000L).put("declts", minutes * 15).put("fctts", minutes * 10).put("running", "n")
				.put("x_fuelunitcost", 1600).put("x_fueltype", 1).put("gmt", 9).put("lati", lat).put("longi", lng)
				.put("createdate", sd).put("updatedate", sd);
	}

	/** Registers the user's car (userWithVehicle()) and uploads its trips to the record cloud, as the app does after a drive. */
	protected void carWithTrips(JSONObject... trips) throws Exception {
		dongle = userWithVehicle();
		session = apiSession(USER, PASSWD);
		vehicle = serverVehicle(session);
		recordCloud("put", new JSONObject().put("reqid", "drivingdata,tripdata").put("params", new JSONObject())
				.put("drivingdata", new JSONArray()).put("tripdata", new JSONArray(trips)));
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

	/**
	 * On the record list of a part (the screen detail, whose records open the screen add) of the car
	 * of carWithTrips(), holding its record of today: adds one of last year, deletes today's through
	 * its menu and checks that it has left the list and the server (the parts API at path).
	 */
	protected void deleteTodaysRecord(Class<? extends Activity> detail, Class<? extends Activity> add, String path, String part) throws Exception {
		phone.tap("btn_add_history");
		waitForScreen(add, 5000);
		phone.tap("txt_year");
		String lastYear = String.valueOf(LocalDate.now().getYear() - 1), today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy년 MM월 dd일 / "));
		phone.tap(lastYear);
		phone.tap("btn_confirm");
		waitForScreen(detail, 10000);
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find(lastYear + "년") != null && phone.find(today) != null, 10000));
		phone.tap("img_menu_timeline"); // today's, the newest
		phone.tap("삭제");
		phone.tap("확인");
		assertTrue(phone.describe(), phone.waitFor(() -> phone.find(today) == null && phone.find(lastYear + "년") != null, 10000));
		JSONArray records = post(API + path, new JSONObject().put("reqid", "vitem_detail").put("params", new JSONObject()
				.put("usersession", session).put("vehicleid", vehicle.getString("vehicleid")).put("vitemname", part))).getJSONArray("vitems");
		assertEquals(1, records.length());
		assertTrue(records.getJSONObject(0).getString("changedate").startsWith(lastYear));
	}
}
