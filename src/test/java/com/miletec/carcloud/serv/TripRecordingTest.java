package com.miletec.carcloud.serv;

import com.miletec.carcloud.host.PhoneTest;
import com.miletec.carcloud.lib.CZLocalMethodLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A drive the dongle reports is stored as a trip that the screens' queries return, then uploaded and marked synced. */
public class TripRecordingTest extends PhoneTest {
	@Test
	public void driveIsStoredQueriedAndUploaded() throws Exception {
		EmulatedDongle dongle = linkedOnMainScreen();
		phone.at(37.5665, 126.978);

		serv.setCfgIntProperty("cfg.interval_locdata", 1000); // a driving point a second

		dongle.start();
		assertTrue(phone.waitFor(() -> count("select 1 from vehiclestatus where running='y'") == 1, 10000));
		dongle.tick();
		assertTrue(phone.waitFor(() -> count("select 1 from drivingdata where ts=10") == 1, 10000));
		dongle.tick();
		dongle.stop();
		// the status row is the last one the stop writes
		assertTrue(phone.waitFor(() -> count("select 1 from vehiclestatus where running='n'") == 1, 10000));

		// the history screen's queries for today
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		JSONObject range = new JSONObject().put("startdate", day.format(new Date()))
				.put("enddate", day.format(new Date(System.currentTimeMillis() + 86400000L)));
		JSONArray trips = CZLocalMethodLib.invokeJSONMethod("qrigth", range, serv).getJSONArray("ighs");
		assertEquals(1, trips.length());
		assertEquals(125, trips.getJSONObject(0).getInt("dist"));
		assertEquals(20, trips.getJSONObject(0).getInt("ts"));
		JSONObject parked = CZLocalMethodLib.invokeJSONMethod("qrlastloc", new JSONObject(), serv);
		assertEquals(0, parked.getInt("result"));
		assertEquals(37.5665, parked.getJSONObject("lastloc").getDouble("lati"), 1e-6);
		assertEquals(1, count("select 1 from drivingdata where ts=0"));

		// the record upload: rows marked synced, the trip on the server
		assertTrue(phone.waitFor(() -> count("select 1 from tripdata where synced='n' union all select 1 from drivingdata where synced='n'") == 0, 15000));
		JSONArray onServer = post(API + "/v21/vrecords.json.jsp", new JSONObject().put("reqid", "tripdata").put("params", new JSONObject()
				.put("usersession", apiSession(USER, PASSWD)).put("vehicleid", serv.getSyncedServerStringProperty("vehicle", "vehicleid"))))
				.getJSONArray("tripdata");
		assertEquals(1, onServer.length());
		assertEquals(trips.getJSONObject(0).getString("tsid"), onServer.getJSONObject(0).getString("tsid"));
		assertEquals(125, onServer.getJSONObject(0).getInt("dist"));
	}
}
