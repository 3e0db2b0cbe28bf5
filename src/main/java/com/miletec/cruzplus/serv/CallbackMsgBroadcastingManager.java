package com.miletec.cruzplus.serv;

import android.os.RemoteException;

/**
 * Keeps the service's registered UI callbacks and sends each message to all of them.
 */
public class CallbackMsgBroadcastingManager extends RemoteCallbackBroadcaster<ICruzplusServiceCallback> {
    @Override
    protected void send(ICruzplusServiceCallback cb, int msgCode, String msg) throws RemoteException {
        cb.messageCallback(msgCode, msg);
    }
}
