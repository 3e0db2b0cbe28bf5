// Stand-in for the RFCOMM side of a Bluetooth device: a Robolectric shadow of BluetoothDevice (over
// Robolectric's own, which lacks createInsecureRfcommSocketToServiceRecord, the call
// BTClsConnection makes). The socket it returns connects to the EmulatedDongle put in range at this
// address, or fails to connect when there is none.
package standin.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowDongleDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;
	EmulatedDongle dongle;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ReflectionHelpers.setField(socket, "mDevice", device);
		ShadowDongleSocket shadowSocket = Shadow.extract(socket);
		shadowSocket.wire(dongle);
		return socket;
	}
}
