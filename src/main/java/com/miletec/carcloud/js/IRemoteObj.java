/*
 * Declares one accessor returning an underlying instance as a plain Object.
 */
package com.miletec.carcloud.js;

public abstract interface IRemoteObj {
	public Object getInstance();
}
