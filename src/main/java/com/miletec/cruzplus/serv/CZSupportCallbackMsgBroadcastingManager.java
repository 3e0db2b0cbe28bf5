package com.miletec.cruzplus.serv;

import android.os.RemoteException;

/**
 * Keeps the support service's registered log callbacks and sends each log line to all of them.
 */
public class CZSupportCallbackMsgBroadcastingManager extends RemoteCallbackBroadcaster<ICZSupportCallback> {
    @Override
    protected void send(ICZSupportCallback cb, int msgCode, String msg) throws RemoteException {
        cb.messageCallback(msgCode, msg);
    }
}
