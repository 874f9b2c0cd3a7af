/*
 * Stand-in for the Bluetooth LE light, a device that can't be had here. It connects to the app
 * through Robolectric's Bluetooth shadows and keeps the light's two timer slots and its clock, as
 * its firmware does, answering each frame that the app writes.
 */
package light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.UUID;

public class Light {
	/** Each slot: hour, minute, second, flags and weeks (bit 7 on, bits 0 to 6 Sunday to Saturday). */
	public final int[][] slots = new int[2][4];
	/** Hour, minute, second, day (0 is Sunday). */
	public final int[] clock = new int[4];
	private BluetoothDevice device;
	private BluetoothGatt gatt;

	public static Light connect(Context context, String address) {
		Light light = new Light();
		BluetoothManager manager = context.getSystemService(BluetoothManager.class);
		light.device = manager.getAdapter().getRemoteDevice(address);
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, light.device);
		shadowOf(light.device).setGattConnectionInterceptor(gatt -> {
			light.gatt = gatt;
			BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(light.new Firmware());
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).notifyConnection(address);
		});
		return light;
	}

	/** The light goes away: no longer connected, and no new connection reaches it. */
	public void disconnect() {
		ShadowBluetoothManager.reset();
		shadowOf(device).setGattConnectionInterceptor(null);
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(device.getAddress());
		}
	}

	/** The light's characteristic: each frame written is handled as the firmware does. */
	private class Firmware extends BluetoothGattCharacteristic {
		Firmware() {
			super(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), PROPERTY_READ | PROPERTY_WRITE,
					PERMISSION_READ | PERMISSION_WRITE);
		}

		/**
		 * Android's BluetoothGattCharacteristic.setValue only stores the bytes given. Here a slot
		 * frame is replaced by a reply built from the stored slot, so the app's next read returns
		 * that reply, not its own frame.
		 */
		@Override
		public boolean setValue(byte[] frame) {
			if (frame.length == 9 && frame[0] == 0x7e && frame[2] == (byte) 0x82) {
				int[] slot = slots[frame[6]];
				// Hour, minute and second all 255 ask for the slot; any other frame stores it.
				if (frame[3] != -1 || frame[4] != -1 || frame[5] != -1) {
					for (int i = 0; i < 4; i++) {
						slot[i] = frame[i < 3 ? 3 + i : 7] & 0xff;
					}
				}
				frame = new byte[]{0x7e, 0x08, (byte) 0x82, (byte) slot[0], (byte) slot[1], (byte) slot[2], frame[6],
						(byte) slot[3], (byte) 0xef};
			} else if (frame.length == 9 && frame[0] == 0x7e && frame[2] == (byte) 0x83) {
				// The reply to a clock frame is the frame itself.
				for (int i = 0; i < 4; i++) {
					clock[i] = frame[3 + i] & 0xff;
				}
			}
			return super.setValue(frame);
		}
	}
}
