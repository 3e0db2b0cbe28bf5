/*
 * Checks the audio-triggered link. The service is set up with the vehicle's dongle in range, its
 * own auto-connect turned off and the Bluetooth audio option turned on, with the chosen audio name
 * given. The test then broadcasts either a headset-profile connection or a bare ACL link for a
 * device with that name. Each test waits up to 20 s for the dongle to be linked.
 */
package com.miletec.carcloud.serv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.miletec.carcloud.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;

import standin.device.EmulatedDongle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With auto-connect off, the dongle is linked when the car audio chosen in the settings connects. */
public class AudioBTConnectTest extends PhoneTest {
	/**
	 * The phone-side view of the car audio. Its name, set through the shadow, is what has to match
	 * cfg.bt_audio_sid.
	 */
	private BluetoothDevice carAudio;

	private void carAudioChosen() throws Exception {
		EmulatedDongle.putInRange("cruzplus-3000", DONGLE_MAC, 105);
		serv = bindService();
		serv.setSyncedServerProperties("vehicle", new JSONObject().put("vehicleid", "101").put("devaddr", DONGLE_MAC)
				.put("accessid", "*0000").put("devtype", "cruzplus").toString());
		// With the service's own auto-connect off, a link can be credited to the audio event
		// rather than to the service connecting on its own.
		serv.setCfgIntProperty("cfg.autoconnect", 0);
		serv.setCfgIntProperty("cfg.bt_autoconnect", 1);
		serv.setCfgStringProperty("cfg.bt_audio_sid", "MY CAR");
		BluetoothAdapter adapter = phone.app.getSystemService(BluetoothManager.class).getAdapter();
		// The audio device has a different address from the dongle; only its name ties it to the
		// setting.
		carAudio = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
		shadowOf(carAudio).setName("MY CAR");
	}

	@Test
	public void headsetConnectionOfTheCarAudioLinksTheDongle() throws Exception {
		carAudioChosen();
		// Carries both the device and STATE_CONNECTED, as a real headset-profile change would.
		phone.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, carAudio).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		assertTrue(phone.waitFor(this::dongleLinked, 20000));
	}

	/** A car audio without the headset profile is only seen by its ACL link. */
	@Test
	public void aclLinkOfTheCarAudioLinksTheDongle() throws Exception {
		carAudioChosen();
		phone.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, carAudio));
		assertTrue(phone.waitFor(this::dongleLinked, 20000));
	}
}
