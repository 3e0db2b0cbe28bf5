/*
 * Runs classic Bluetooth device discovery on a given adapter and relays its broadcasts to a
 * listener. startDiscovery registers one receiver for the started, found and finished actions and
 * then starts the inquiry. The receiver forwards each event to the matching listener method.
 * stopDiscovery unregisters and cancels, while destroy only unregisters, so one of them must
 * follow a successful start to release the receiver.
 */
package com.miletec.cruzplus.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BTEasyDiscoverer {
    private BluetoothAdapter _bluetoothAdapter;
    private Context _context;
    private DiscoveryEventListener _discoveryEventListener;

    /**
     * One receiver is registered under three separate filters, and a single unregisterReceiver
     * call removes all of those registrations.
     */
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                _discoveryEventListener.onFoundDevice(device);
            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                _discoveryEventListener.onDiscoveryStarted();
            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                _discoveryEventListener.onDiscoveryFinished();
            }
        }
    };

    public BTEasyDiscoverer(Context context,
                            BluetoothAdapter bluetoothAdapter,
                            DiscoveryEventListener discoveryEventListener) {
        _bluetoothAdapter = bluetoothAdapter;
        _context = context;
        _discoveryEventListener = discoveryEventListener;
    }

    public static BluetoothAdapter getDefaultBTAdapter(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Thrown by startDiscovery when the adapter is switched off.
     */
    public static class DeviceDisabledException extends Exception {
        private static final long serialVersionUID = 8535359858789448329L;

        public DeviceDisabledException(String message) {
            super(message);
        }
    }

    /**
     * Throws when the adapter is off and returns false without registering anything when discovery
     * is already running. Otherwise it registers the receiver, requests the start and returns
     * true.
     */
    public boolean startDiscovery() throws DeviceDisabledException {
        if(!_bluetoothAdapter.isEnabled()) {
            throw new DeviceDisabledException("adapter disabled");
        }
        if(_bluetoothAdapter.isDiscovering()) {
            return false;
        }

        IntentFilter finishFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        _context.registerReceiver(_broadcastReceiver, finishFilter);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        _context.registerReceiver(_broadcastReceiver, filter);
        IntentFilter startFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        _context.registerReceiver(_broadcastReceiver, startFilter);
        _bluetoothAdapter.startDiscovery();
        return true;
    }

    public void stopDiscovery() {
        // With the adapter off, this returns before unregistering, so destroy is still needed to
        // release the receiver.
        if(!_bluetoothAdapter.isEnabled()) {
            return;
        }

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is only logged here.
            _context.unregisterReceiver(_broadcastReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        _bluetoothAdapter.cancelDiscovery();
    }

    public boolean isDiscovering() {
        if(_bluetoothAdapter.isEnabled()) {
            return _bluetoothAdapter.isDiscovering();
        }
        return false;
    }

    /**
     * Unregisters without touching the adapter. The exception for a receiver that is not
     * registered is ignored, so repeated calls have no further effect.
     */
    public void destroy() {
        try {
            _context.unregisterReceiver(_broadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callbacks come from the broadcast receiver, which runs on the main thread because no handler
     * is given at registration.
     */
    public interface DiscoveryEventListener {
        void onDiscoveryFinished();
        void onDiscoveryStarted();
        void onFoundDevice(BluetoothDevice device);
    }
}
