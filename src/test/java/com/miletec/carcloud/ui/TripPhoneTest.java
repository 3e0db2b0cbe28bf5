package com.miletec.carcloud.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.miletec.carcloud.fp.ScrStartupActivitySupporter;
import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests of the trip screens: drives through the dongle, and trips another phone of the user uploaded. */
public abstract class TripPhoneTest extends PhoneTest {
	protected ICruzplusService serv;

	/** The text of the visible view with this id name, or null. */
	protected String text(String id) {
		View v = phone.find(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** What the app put on the map of the visible MapView with this id name: "mMarkers" or "mPolylines" of the stand-in. */
	protected List<?> onMap(String id, String what) throws Exception {
		Field map = MapView.class.getDeclaredField("mMap");
		Field items = GoogleMap.class.getDeclaredField(what);
		map.setAccessible(true);
		items.setAccessible(true);
		return (List<?>) items.get(map.get(phone.find(id)));
	}

	/** Rows the local store (czlocaldata.db) gives for the query, through the service as the screens ask it. */
	protected int count(String sql) {
		try {
			if (serv == null) serv = bindService();
			JSONArray rows = CarCloudAppSupporter.runSQLQuery(serv, sql, null);
			return rows == null ? 0 : rows.length();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Drives the dongle's car ticks intervals along a road that the phone's GPS follows, a driving
	 * point stored each interval; returns once the service has stored the finished trip.
	 */
	protected void drive(EmulatedDongle dongle, int ticks) throws Exception {
		if (serv == null) serv = bindService();
		assertTrue(phone.waitFor(() -> count("select 1 from vehiclestatus") > 0 && polling(), 30000));
		serv.setCfgIntProperty("cfg.interval_locdata", 1000);
		int trips = count("select 1 from tripdata where running='n'");
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		dongle.start();
		for (int i = 0; i <= ticks; i++) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(37.4979 + i * 0.002);
			here.setLongitude(127.0276 + i * 0.001);
			here.setTime(System.currentTimeMillis());
			here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(here);
			int points = count("select 1 from drivingdata");
			assertTrue(phone.waitFor(() -> count("select 1 from drivingdata") > points, 10000));
			if (i < ticks) dongle.tick();
		}
		dongle.stop();
		assertTrue(phone.waitFor(() -> count("select 1 from tripdata where running='n'") > trips, 15000));
	}

	/** Linked, synced and polling the dongle. */
	protected boolean polling() {
		try {
			return serv.getLastReceivedVehicleSyncData() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A 20-minute trip of distM metres at 12 km/L, daysAgo days ago at 08:00, with a driving point a
	 * minute, that another phone of the user of userWithVehicle() drove and uploaded (E7). Returns its tsid.
	 */
	protected static String putTripOnServer(int daysAgo, long distM) throws Exception {
		JSONObject login = post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "login,oilprice,servcfg,servspec")
				.put("params", new JSONObject().put("id", USER).put("passwd", PASSWD)));
		JSONObject v = post(API + "/v21/login.json.jsp", new JSONObject().put("reqid", "accessible,vehicles").put("params",
				new JSONObject().put("usersession", login.getJSONObject("userstatus").getString("usersession"))))
				.getJSONArray("vehicles").getJSONObject(0);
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
		JSONObject put = VssHelper.invokeWebMethod("http://" + v.getString("cloudaddr") + "/vss/base/put.json.jsp",
				login.getJSONObject("servspec").getString("vsskey"), new JSONObject().put("reqid", "drivingdata,tripdata")
						.put("params", new JSONObject().put("vehicleid", v.getString("vehicleid")).put("domain", v.getString("domain"))
								.put("vaccesskey", v.getString("vaccesskey")))
						.put("drivingdata", points).put("tripdata", new JSONArray().put(trip)));
		assertTrue(put.toString(), put.optInt("rescode", -1) == 0);
		return tsid;
	}
}
