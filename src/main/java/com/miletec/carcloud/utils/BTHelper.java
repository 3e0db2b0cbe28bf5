/*
 * Collects Bluetooth devices currently connected through the headset and A2DP profiles. It asks
 * the adapter for each profile proxy and blocks until the proxy's listener reports. The listener
 * fills a shared list guarded by a status object and flags completion. The caller waits about 500
 * ms at most per profile, and it queries A2DP only after the headset profile has answered. Headset
 * entries also record whether an audio link is up, which getConnectedAudioHeadSetBTDev uses to
 * pick a device by name.
 */
package com.miletec.carcloud.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BTHelper {
    public static class BTDeviceInfo {
        public final String name;
        public final String addr;
        public final BluetoothDevice btdev;
        /**
         * Per-device flags: "connected" (always true), "profile" (the profile constant as an
         * Integer) and, for headset entries only, "audioconnected" (a Boolean).
         */
        public Properties props;

        public BTDeviceInfo(String name, String addr, BluetoothDevice btdev) {
            this.props = new Properties();

            this.name = name;
            this.addr = addr;
            this.btdev = btdev;
        }
    }

    public static BluetoothDevice getConnectedAudioHeadSetBTDev(Context ctx, BluetoothAdapter btAdapter, String devName) {
        List<BTDeviceInfo> devInfos = getConnectedAudioBTDeviceInfos(ctx, btAdapter);
        for (BTDeviceInfo devInfo : devInfos) {
            // Names must match exactly, and devName must not be null. The first device with that
            // name and a live audio link wins; A2DP entries never carry "audioconnected", so they
            // never match.
            if (devName.equals(devInfo.name)) {
                if (Boolean.TRUE.equals(devInfo.props.get("audioconnected"))) {
                    return devInfo.btdev;
                }
            }
        }
        return null;
    }

    @WorkerThread
    public static List<BTDeviceInfo> getConnectedAudioBTDeviceInfos(Context ctx, BluetoothAdapter btAdapter) {
        final List<BTDeviceInfo> btdevArray = new ArrayList<BTDeviceInfo>();
        final SyncStatusObj syncObj = new SyncStatusObj(false);

        // The method blocks while waiting for the proxy callbacks, so it refuses to run on the
        // main thread.
        if (Looper.getMainLooper() == Looper.myLooper())
            throw new IllegalStateException("must call from worker thread");

        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onServiceConnected(final int profileType, final BluetoothProfile proxy) {
                for (BluetoothDevice nativeDev : proxy.getConnectedDevices()) {
                    BTDeviceInfo devInfo = new BTDeviceInfo(nativeDev.getName(), nativeDev.getAddress(), nativeDev);
                    if (proxy instanceof BluetoothHeadset) {
                        final BluetoothHeadset headset = (BluetoothHeadset) proxy;
                        devInfo.props.put("audioconnected", new Boolean(headset.isAudioConnected(nativeDev)));
                        devInfo.props.put("connected", true);
                    } else if (proxy instanceof BluetoothA2dp) {
                        final BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                        devInfo.props.put("connected", true);
                    } else {
                        devInfo.props.put("connected", true);
                    }
                    devInfo.props.put("profile", profileType);
                    synchronized (syncObj) {
                        btdevArray.add(devInfo);
                    }
                }
                // Each proxy is closed as soon as its devices are copied, so none outlives the
                // query.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profileType, proxy);

                // The flag is set and notify is called under the lock, so a waiter that has
                // checked the flag but not yet entered wait() is still woken.
                synchronized (syncObj) {
                    syncObj.changeNotifyStatus(true);
                    syncObj.notify();
                }
            }

            @Override
            public void onServiceDisconnected(int profileType) {
            }
        };

        // query the headset profile first, then A2DP, waiting up to 500ms for each
        if (btAdapter.getProfileProxy(ctx, listener, BluetoothProfile.HEADSET)) {
            try {
                // Five waits of 100 ms bound each profile to about 500 ms. If the headset listener
                // has not reported by then, A2DP is skipped and only what was collected is
                // returned.
                for (int i = 0; i < 5; i++) {
                    if (syncObj.notifyStatus()) break;
                    synchronized (syncObj) {
                        if (syncObj.notifyStatus() == false)
                            syncObj.wait(100);
                    }
                }
            } catch (Exception ignored) {
            }

            if (syncObj.notifyStatus()) {
                // Clears the flag so the next wait tracks the A2DP callback, because one listener
                // and one status object serve both profiles.
                syncObj.changeNotifyStatus(false);
                if (btAdapter.getProfileProxy(ctx, listener, BluetoothProfile.A2DP)) {
                    try {
                        for (int i = 0; i < 5; i++) {
                            if (syncObj.notifyStatus()) break;
                            synchronized (syncObj) {
                                if (syncObj.notifyStatus() == false)
                                    syncObj.wait(100);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Returns a copy taken under the lock, because a late callback can still add to btdevArray
        // after a timeout.
        synchronized (syncObj) {
            return new ArrayList<BTDeviceInfo>(btdevArray);
        }
    }
}
