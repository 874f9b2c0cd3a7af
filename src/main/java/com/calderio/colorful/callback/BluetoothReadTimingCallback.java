/*
 * BluetoothUtil passes raw characteristic reads, tagged with the light's address, through this
 * contract.
 */
package com.calderio.colorful.callback;

/**
 * Receives the value read from a light's characteristic.
 */
public interface BluetoothReadTimingCallback {
	void onDataRead(String address, byte[] data);
}
