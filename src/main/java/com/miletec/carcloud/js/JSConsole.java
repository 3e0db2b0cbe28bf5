/*
 * Declares a log call and a sleep taking milliseconds, for implementers to supply.
 */
package com.miletec.carcloud.js;

public abstract interface JSConsole {		
	public void log(final String msg);
	public void sleep(final int msecs);
}
