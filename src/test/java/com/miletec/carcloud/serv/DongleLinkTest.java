/*
 * Runs under its own Robolectric runner with a phone that has only CarCloudServiceTask. connect()
 * binds the service, registers a callback that records every message code, stores the vehicle,
 * starts the service with start_connecting and then requests the link. The tests read the ordered
 * list of codes and the service's status properties.
 */
package com.miletec.carcloud.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miletec.carcloud.host.Phone;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.EmulatedDongle;

/**
 * The background service, started and bound as the launcher does, links to the vehicle's
 * dongle over classic Bluetooth, identifies it, authorizes with the vehicle's access code and polls
 * its vehicle data; a wrong access code is refused with message 106.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleLinkTest {
	/**
	 * Used both for the dongle put in range and as the vehicle's devaddr; the two have to agree
	 * for the service to find the dongle.
	 */
	private static final String MAC = "00:13:EF:01:02:03";
	private static final String ACTION = "com.miletec.cruzplus.serv.ICruzplusService";

	/**
	 * Codes are added from the service callback and read inside waitFor conditions; the
	 * synchronized list keeps those calls from overlapping. Codes are kept in arrival order with
	 * duplicates, so indexOf finds the first one.
	 */
	private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
	private Phone phone;
	private ICruzplusService serv;

	/** The service bound and told to connect to the dongle with the given vehicle access code. */
	private void connect(String accessid) throws Exception {
		EmulatedDongle.putInRange("cruzplus-3000", MAC, 105);
		phone = new Phone(CarCloudServiceTask.class);
		Intent intent = AppHelper.findServiceIntent(phone.app, ACTION, "com.miletec.carcloud");
		// serv is set only when onServiceConnected is delivered.
		phone.app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				serv = ICruzplusService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// idle() lets the bind complete; without it, serv would still be null at registerCallback.
		phone.idle();
		// Registered before the vehicle is stored and the link is started, so no early code is
		// missed.
		serv.registerCallback(new ICruzplusServiceCallback.Stub() {
			@Override
			public void messageCallback(int code, String msg) {
				messages.add(code);
			}
		});
		serv.setSyncedServerProperties("vehicle", new JSONObject().put("vehicleid", "101").put("devaddr", MAC)
				.put("accessid", accessid).put("devtype", "cruzplus").toString());
		// new Intent(intent) copies the bind intent, so the cmd extra is added only to this start.
		phone.app.startService(new Intent(intent).putExtra("cmd", "start_connecting"));
		serv.requestService(1, null);
	}

	private String lastVehicleData() {
		try {
			// Rethrown unchecked so it can be called from the waitFor lambda.
			return serv.getLastReceivedVehicleSyncData();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void linksAuthorizesAndPolls() throws Exception {
		try {
			connect("*0000");
			// 107 together with non-null vehicle data means the dongle was both authorized and
			// polled, within 20 s.
			assertTrue(phone.waitFor(() -> messages.contains(107) && lastVehicleData() != null, 20000));
			assertEquals(1, serv.getStaIntProperty("comm_linked"));
			assertEquals(2, serv.getStaIntProperty("comm.state"));
			assertEquals("CZ3000", serv.getStaStringProperty("sta.devcode"));
			// The first 102 must come before the first 103.
			assertTrue(messages.indexOf(102) < messages.indexOf(103));
			assertTrue(new JSONObject(serv.getLastReceivedVehicleSyncData()).has("vems0"));
		} finally {
			// Request 2 ends the link whatever the assertions did.
			serv.requestService(2, null);
		}
	}

	@Test
	public void wrongAccessCodeIsRefused() throws Exception {
		// Any code other than the vehicle's "*0000" should be refused.
		connect("1234");
		assertTrue(phone.waitFor(() -> messages.contains(106), 20000));
		// A refused link never sends 103; code 2 follows within 5 s and comm_linked reads 0.
		assertFalse(messages.contains(103));
		assertTrue(phone.waitFor(() -> messages.contains(2), 5000));
		assertEquals(0, serv.getStaIntProperty("comm_linked"));
	}
}
