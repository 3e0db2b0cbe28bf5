// Stand-in for the phone's Bluetooth radio scanning for the dongle: a Robolectric shadow of
// BluetoothAdapter (over Robolectric's own) whose startDiscovery finds every EmulatedDongle put in
// range, with the broadcasts a real scan sends: ACTION_DISCOVERY_STARTED, one ACTION_FOUND a
// device (extras EXTRA_DEVICE, EXTRA_NAME, EXTRA_RSSI) and ACTION_DISCOVERY_FINISHED.
package standin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowDongleAdapter extends ShadowBluetoothAdapter {
	final List<EmulatedDongle> inRange = new ArrayList<>();

	@Implementation
	@Override
	protected boolean startDiscovery() {
		super.startDiscovery();
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (EmulatedDongle d : inRange) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, d.device)
					.putExtra(BluetoothDevice.EXTRA_NAME, d.name)
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		super.cancelDiscovery();
		return true;
	}
}
