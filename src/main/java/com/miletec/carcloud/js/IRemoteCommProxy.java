/*
 * Declares one call that sends a text message, returning a string or throwing IOException.
 */
package com.miletec.carcloud.js;

import java.io.IOException;

public interface IRemoteCommProxy {
	public String writeCommln(final String msg) throws IOException;
}
