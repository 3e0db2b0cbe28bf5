// Stand-in for an RFCOMM link to the dongle: a Robolectric shadow of BluetoothSocket (over
// Robolectric's own). A socket made by ShadowDongleDevice connects only to an EmulatedDongle in
// range and carries its bytes through BytePipe, whose ends, unlike the PipedInputStream and
// PipedOutputStream of Robolectric's socket, keep working after the app thread that last used
// them has ended. Other sockets behave as Robolectric's.
package standin.device;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowDongleSocket extends ShadowBluetoothSocket {
	private EmulatedDongle dongle;
	private BytePipe toApp;
	private BytePipe fromApp;

	void wire(EmulatedDongle dongle) {
		this.dongle = dongle;
		toApp = new BytePipe();
		fromApp = new BytePipe();
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (toApp != null && dongle == null) {
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		}
		super.connect();
		if (toApp != null) dongle.serve(fromApp, toApp);
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return toApp == null ? super.getInputStream() : toApp.in;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return fromApp == null ? super.getOutputStream() : fromApp.out;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		if (toApp != null) {
			toApp.close();
			fromApp.close();
		}
	}
}
