/*
 * Wraps the remote service in an IRemoteServProxy whose invokeFun forwards the function id and
 * JSON argument list to JSONFunRequest.
 */
package com.miletec.carcloud.js;

import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;

public class IRemoteServProxyFactory {
	
	public static IRemoteServProxy newInstance(final ICruzplusService iremoteServ) {
			
		return new IRemoteServProxy() {			
			private ICruzplusService iserv = iremoteServ;
						
			public String invokeFun(int sid, String argsJSONList) throws RemoteException {
				// A null service surfaces as RemoteException, the type callers already handle.
				if(this.iserv == null) throw new RemoteException("no remoteServObj");
				
				return iserv.JSONFunRequest(sid, 0, 0, argsJSONList, null);
			}
		};
	}
}
