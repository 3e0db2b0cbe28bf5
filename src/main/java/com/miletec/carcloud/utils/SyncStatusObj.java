/*
 * Wraps a single mutable notified flag, false unless the constructor is given true, set via
 * changeNotifyStatus and read via notifyStatus.
 */
package com.miletec.carcloud.utils;

public class SyncStatusObj {
	private boolean notified;
		
	public SyncStatusObj(boolean notified) {
		super();
		this.notified = notified;
	}
	
	public SyncStatusObj() {
		super();
		this.notified = false;
	}
	
	public void changeNotifyStatus(boolean notified) {
		this.notified = notified;
	}
	
	public boolean notifyStatus() {
		return this.notified;
	}		
}
