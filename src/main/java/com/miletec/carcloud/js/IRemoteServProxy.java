/*
 * Declares invoking a function by integer id with JSON-list arguments, returning a string.
 */
package com.miletec.carcloud.js;

import android.os.RemoteException;

public abstract interface IRemoteServProxy {
	public String invokeFun(int sid, String argsJSONList)  throws RemoteException;
}
