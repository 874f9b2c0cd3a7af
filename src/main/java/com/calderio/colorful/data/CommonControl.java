/*
 * Process-wide holder of one Context, used to ask the system's BluetoothManager which light, if
 * any, is linked over GATT.
 */
package com.calderio.colorful.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;

public class CommonControl {
	private static final CommonControl sInstance = new CommonControl();
	private Context context;

	public static CommonControl getInstance() {
		return sInstance;
	}

	/**
	 * Must run before getFirstConnectedDevice, which dereferences context. MainActivity passes the
	 * application context, so this singleton never holds an activity.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Returns the address of the first light connected over GATT, or null when there is none.
	 */
	public String getFirstConnectedDevice() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
		// When several lights are linked, list order alone decides which one is used.
		return devices.isEmpty() ? null : devices.get(0).getAddress();
	}
}
