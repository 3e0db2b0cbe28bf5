package com.miletec.cruzplus.serv;

import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

/**
 * Keeps a service's registered callbacks and sends each message to all of them. Safe to call from
 * any thread; a callback whose process died is dropped by the list itself.
 */
public abstract class RemoteCallbackBroadcaster<T extends IInterface> {
    private RemoteCallbackList<T> _callbacks = null;

    /**
     * Must run before callbacks can be registered.
     */
    public synchronized void create() {
        if (_callbacks == null) {
            _callbacks = new RemoteCallbackList<T>();
        }
    }

    /**
     * Unregisters every callback; later calls do nothing until create() runs again.
     */
    public synchronized void destroy() {
        if (_callbacks != null) {
            _callbacks.kill();
            _callbacks = null;
        }
    }

    public synchronized void register(T cb) {
        if (_callbacks != null) {
            _callbacks.register(cb);
        }
    }

    public synchronized void unregister(T cb) {
        if (_callbacks != null) {
            _callbacks.unregister(cb);
        }
    }

    /**
     * A callback that fails is skipped; the others still get the message. msg may be null.
     */
    public synchronized void broadcastMessage(int msgCode, String msg) {
        if (_callbacks == null) {
            return;
        }
        int n = _callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    send(_callbacks.getBroadcastItem(i), msgCode, msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            _callbacks.finishBroadcast();
        }
    }

    protected abstract void send(T cb, int msgCode, String msg) throws RemoteException;
}
