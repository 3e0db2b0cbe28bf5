/*
 * Callback with one no-argument method, onReclicked, for implementers to receive.
 */
package com.miletec.carcloud.ui;

public interface ReclickListener {
	void onReclicked();
}
