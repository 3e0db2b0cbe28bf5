/*
 * Declares two no-argument actions for implementers to provide.
 */
package com.miletec.carcloud.ui;

public interface HomeContainerTestInterface {
	void updateVehicleDataForcely();
	void toggleControlCard();
}
