/*
 * Singleton that turns timer and clock edits into nine-byte frames written to one GATT
 * characteristic, and reads that characteristic back through a single registered callback.
 * transfer is the only path to the radio: it looks up or opens the connection for an address, then
 * writes, reads or gives up. Connection changes come back through gattCallback, which discovers
 * services on connect and drops and closes the client on disconnect. Because the entry is removed,
 * the next call for that address reconnects.
 */
package com.calderio.colorful.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.widget.Toast;

import com.calderio.colorful.R;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;

import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Bluetooth LE link to the lights: one BluetoothGatt per address, opened on first use. The
 * trailing boolean of each call is true for the user's own edits, which toast when the light
 * can't be written; a sync call fails silently and is retried by its caller.
 */
public class BluetoothUtil {
	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final BluetoothUtil sInstance = new BluetoothUtil();

	private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
	private volatile BluetoothReadTimingCallback bluetoothReadTimingCallback;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The two-argument remove drops the entry only if it still maps to this client, so
				// a newer connection for the same address is kept.
				gatts.remove(gatt.getDevice().getAddress(), gatt);
				gatt.close();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Read once into a local so that the null check and the call see the same listener,
			// even if the setter runs on another thread meanwhile.
			BluetoothReadTimingCallback callback = bluetoothReadTimingCallback;
			// A failed read is dropped, so the caller hears nothing and must ask again.
			if (callback != null && status == BluetoothGatt.GATT_SUCCESS) {
				callback.onDataRead(gatt.getDevice().getAddress(), characteristic.getValue());
			}
		}
	};

	public static BluetoothUtil getInstance() {
		return sInstance;
	}

	public void setBluetoothReadTimingCallback(BluetoothReadTimingCallback bluetoothReadTimingCallback) {
		this.bluetoothReadTimingCallback = bluetoothReadTimingCallback;
	}

	/**
	 * Writes a timer slot; hour, minute and second 255 ask the light for slot index instead.
	 */
	public void sendTimingStatus(Context context, String address, int hour, int minute, int second, int weeks, int index, boolean showError) {
		// Each int is cut to its low byte, so values must be 0 to 255. The 255 request marker is
		// sent as 0xff, and 256 would wrap to 0.
		transfer(context, address, showError, new byte[]{0x7e, 0x08, (byte) 0x82, (byte) hour, (byte) minute, (byte) second,
				(byte) index, (byte) weeks, (byte) 0xef});
	}

	/**
	 * Writes the phone's clock, day 0 being Sunday.
	 */
	public void sendSystemTime(Context context, String address, boolean showError) {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so a Wednesday sends 3, matching the bit order of
		// the week mask.
		transfer(context, address, showError, new byte[]{0x7e, 0x07, (byte) 0x83, (byte) now.get(Calendar.HOUR_OF_DAY),
				(byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), (byte) (now.get(Calendar.DAY_OF_WEEK) - 1),
				(byte) 0xff, (byte) 0xef});
	}

	/**
	 * Reads the characteristic; the value goes to the callback's onDataRead.
	 */
	public void readTimingInformation(Context context, String address, boolean showError) {
		transfer(context, address, showError, null);
	}

	/**
	 * Writes frame to the light at address, or reads from it when frame is null.
	 */
	private void transfer(Context context, String address, boolean showError, byte[] frame) {
		BluetoothGatt gatt = address == null ? null : gatts.get(address);
		// A fresh client has not discovered services yet, so getService below returns null and
		// this same call falls into the no-light branch. Only a later call, made after
		// discoverServices completes, reaches the light.
		if (gatt == null && address != null) {
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
			gatts.put(address, gatt);
		}
		// A null address never connects, so it always ends in the toast or in silent failure.
		BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
		if (characteristic == null) {
			if (showError) {
				Toast.makeText(context, R.string.no_light_connected, Toast.LENGTH_SHORT).show();
			}
		} else if (frame == null) {
			// This is asynchronous: the value arrives later in onCharacteristicRead.
			gatt.readCharacteristic(characteristic);
		} else {
			// The write sends the characteristic's stored value, so setValue must come first.
			characteristic.setValue(frame);
			gatt.writeCharacteristic(characteristic);
		}
	}
}
