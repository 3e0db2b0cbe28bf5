/*
 * Implements BTConnection over a classic Bluetooth RFCOMM socket. connect cancels any running
 * discovery and opens an unauthenticated socket to the given address through _getRemoteSocket.
 * Only after that socket connects does it store the socket, the address and the connected flag.
 * disconnect closes the socket and moves the address into the last-connected slot. The stream
 * getters read from the stored socket, so they work only between a successful connect and the next
 * disconnect.
 */
package com.miletec.cruzplus.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTClsConnection extends BTConnection {
    private static final boolean trace = false;
    private String TAG = getClass().getSimpleName();

    /**
     * Fixed service UUID used to find the remote device's RFCOMM service record.
     */
    private final static UUID _UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket _bt_socket = null;
    private boolean _connected;

    /**
     * Matches the first two octets of the address against four prefixes. The match is
     * case-sensitive, so addresses must use upper-case hex, as in "EC:1B:...".
     */
    public static boolean isClassicDevice(String mac) {
        return
        (mac.startsWith("00:13"))
        || (mac.startsWith("00:19"))
        || (mac.startsWith("EC:1B"))
        || (mac.startsWith("88:6B"))
        ;
    }

    public String getName() {
        return (_bt_socket == null) ? null : _bt_socket.getRemoteDevice().getName();
    }

    public void disconnect() {
        if(_bt_socket != null) {
            try {
                _bt_socket.close();
            } catch(Exception ignored) {
            }
            _bt_socket = null;
            // The address is kept as the last-connected one before being cleared, so
            // getLastConnectedAddress still reports it after disconnect.
            _bt_lastConnectedAddress = _bt_address;
            _bt_address = null;
        }

        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Synchronized so that concurrent connect calls run one at a time and cannot both pass the
     * _connected check. It blocks until the socket connects or fails.
     */
    public synchronized void connect(final String address) throws IOException {
        if(_connected) {
            throw new IOException("already connected");
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // stop any running discovery before connecting
        if(bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            try {
                bluetoothAdapter.cancelDiscovery();
            } catch(Exception ignored) {
            }
        }

        if(bluetoothAdapter == null)
            throw new IOException("getAdapter failed");

        BluetoothSocket bt_socket = null;
        try {
            try {
                bt_socket = _getRemoteSocket(bluetoothAdapter, address);
                bt_socket.connect();
                _bt_socket = bt_socket;
            } catch (IOException e) {
                throw e;
            }
        } catch (Throwable e) {
            _bt_address = null;
            _connected = false;
            try {
                if(bt_socket != null) {
                    bt_socket.close();
                }
            } catch(Exception ignored) {
            }
            try {
                if(_bt_socket != null) {
                    _bt_socket.close();
                }
            } catch(Exception ignored) {
            }
            _bt_socket = null;
            throw e;
        }

        // State is published only after a successful connect, so a failed attempt leaves
        // isConnected false and getAddress null.
        _bt_address = address;
        _connected = true;
    }

    protected BluetoothSocket getSocket() {
        return _bt_socket;
    }

    /**
     * Valid only while connected, since _bt_socket is null otherwise; the same holds for
     * getOutputStream.
     */
    public InputStream getInputStream() throws IOException {
        return _bt_socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return _bt_socket.getOutputStream();
    }

    /**
     * Builds an unauthenticated RFCOMM socket for the fixed UUID without connecting it. Subclasses
     * can override this to open the socket differently.
     */
    protected BluetoothSocket _getRemoteSocket(final BluetoothAdapter bluetoothAdapter,
                                               final String address) throws IOException {

        BluetoothSocket bt_socket = null;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bt_socket = device.createInsecureRfcommSocketToServiceRecord(_UUID);
        return bt_socket;
    }
}
