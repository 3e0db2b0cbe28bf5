/*
 * Abstract Bluetooth connection contract: subclasses implement connect, disconnect and the
 * streams, and keep the two address fields current for the getters here.
 */
package com.miletec.cruzplus.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BTConnection {
    private String TAG = getClass().getSimpleName();

    protected String _bt_address = null;
    /**
     * Address of the previous connection, kept after disconnect clears _bt_address.
     */
    protected String _bt_lastConnectedAddress = null;

    public String getAddress() {
        return _bt_address;
    }

    public String getLastConnectedAddress() {
        return _bt_lastConnectedAddress;
    }

    public abstract String getName();
    public abstract void disconnect();
    public abstract boolean isConnected();
    public abstract void connect(final String address) throws IOException;
    public abstract InputStream getInputStream() throws IOException;
    public abstract OutputStream getOutputStream() throws IOException;
}
